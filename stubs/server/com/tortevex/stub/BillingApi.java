/* Stand-in for the app's backend subscription endpoints; it also plays the card billing service, which
 * declines every payment (UNPAID) unless a test approves payments on the server object. */
package com.tortevex.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.tortevex.stub.StubServer.Mode;

/**
 * Endpoints #45-#47 of the API catalogue: price points per pathway, the card on file and the purchase.
 * Premium status and subscriptions change only after an approved payment.
 */
final class BillingApi {

	static final String SERVICE_TYPE = "PS_WSFY_COMBO";
	/** Terms in months and their monthly prices. */
	private static final int[] TERMS = { 1, 3, 12 };
	private static final BigDecimal[] MONTHLY = { new BigDecimal("19.95"), new BigDecimal("14.95"), new BigDecimal("9.95") };
	private static final BigDecimal LIST_MONTHLY = new BigDecimal("29.95");

	private final StubServer server;
	private final State state;

	BillingApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("POST", "/api/rest/oauth/user/pricing", Mode.OAUTH, this::pricing);
		server.route("GET", "/api/rest/oauth/user/sub/billinginfo", Mode.OAUTH, this::billingInfo);
		server.route("POST", "/api/rest/oauth/user/sub/purchase", Mode.OAUTH, this::purchase);
	}

	/** Price point group of a pathway: {id, name}. */
	static String[] group(String pathway) {
		if (pathway == null || pathway.equals("direct") || pathway.equals("qms") || pathway.equals("social")) {
			return new String[] { "100", "Standard Combo" };
		}
		if (pathway.equals("wsfy")) {
			return new String[] { "300", "Who Searched For You Combo" };
		}
		if (pathway.startsWith("ps") || pathway.startsWith("view_")) {
			return new String[] { "200", "People Search Combo" };
		}
		return null;
	}

	private static String money(BigDecimal v) {
		return "$" + v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String term(int months) {
		return months + (months == 1 ? " Month" : " Months");
	}

	private ObjectNode pricePoint(int ppgId, int i) {
		int months = TERMS[i];
		BigDecimal total = MONTHLY[i].multiply(BigDecimal.valueOf(months));
		int save = 100 - MONTHLY[i].multiply(BigDecimal.valueOf(100)).divide(MONTHLY[0], 0, RoundingMode.HALF_UP).intValue();
		return Call.obj("id", ppgId + months, "name", term(months), "valid", true, "price", money(total),
				"priceTotal", money(total), "termName", "Months", "labelTerm", term(months),
				"labelMonthlyPrice", money(MONTHLY[i]), "labelStrikeThru", money(LIST_MONTHLY),
				"labelUpsell", save == 0 ? "Most flexible" : "Save " + save + "%", "renewalPeriod", months);
	}

	private Call.Reply pricing(Call c) {
		String[] group = group(c.text("pathway"));
		Call.check(group != null, "Unknown pathway " + c.text("pathway"));
		ArrayNode points = Call.arr();
		for (int i = 0; i < TERMS.length; i++) {
			points.add(pricePoint(Integer.parseInt(group[0]), i));
		}
		return Call.Reply.ok(Call.obj("ppgname", group[1], "ppgid", Integer.parseInt(group[0]), "dmastatus", 0,
				"chargeback", c.user.chargeback, "pricepoints", points));
	}

	private Call.Reply billingInfo(Call c) {
		if (c.user.billing == null) {
			// No card on file: the app hides one-click purchase.
			throw Call.status(404, "no_billing_info");
		}
		return Call.Reply.ok(c.user.billing);
	}

	private Call.Reply purchase(Call c) {
		JsonNode b = c.json();
		State.Member m = c.user;
		Call.check(!m.premium(), "You already have an active subscription");
		Call.check(c.text("serviceType") == null || SERVICE_TYPE.equals(c.text("serviceType")),
				"Unknown service type " + c.text("serviceType"));
		long ppId = Call.number(b, "pricePointId", -1);
		// Price point ids are the group id plus the months of the term (e.g. 203: people search, 3 months).
		long ppgId = ppId / 100 * 100;
		int i = ppgId >= 100 && ppgId <= 300 ? indexOf(ppId - ppgId) : -1;
		Call.check(i >= 0, "Unknown price point " + ppId);
		// The card to charge: the one on file (one-click) or the one entered, kept on file once paid.
		ObjectNode card = m.billing;
		if (b.path("oneClick").getBooleanValue()) {
			Call.check(card != null, "There is no card on file");
		} else {
			String number = c.text("ccNum") == null ? "" : c.text("ccNum").replaceAll("[ -]", "");
			String zip = c.text("ccZip") == null ? "" : c.text("ccZip").toUpperCase();
			String name = c.text("ccNameOnCard");
			Call.check(number.matches("\\d{15,16}") && luhn(number), "The card number is not valid");
			Call.check(expiryValid(c.text("ccExpMonth"), c.text("ccExpYear")), "The card expiration date is not valid");
			Call.check(c.text("ccSecurityCode") != null && c.text("ccSecurityCode").matches("\\d{3,4}"),
					"The security code is not valid");
			Call.check(zip.length() >= 5 && zip.length() <= 7, "The billing zip code is not valid");
			Call.check(name != null, "Please enter the name on the card");
			String[] names = name.trim().split("\\s+", 2);
			card = Call.obj("usernum", m.usernum, "ccFirstName", names[0], "ccLastName", names.length > 1 ? names[1] : "",
					"ccExpMonth", c.text("ccExpMonth"), "ccExpYear", c.text("ccExpYear"), "ccZip", zip,
					"ccNumLast4", number.substring(number.length() - 4), "ccType", cardType(number));
		}
		BigDecimal total = MONTHLY[i].multiply(BigDecimal.valueOf(TERMS[i]));
		if (!server.isPaymentsApproved()) {
			// The billing service did not approve the charge; nothing changes for the member.
			throw Call.refused("UNPAID: the card payment of " + money(total) + " was not approved");
		}
		m.billing = card;
		LocalDate start = LocalDate.now();
		DateTimeFormatter f = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		int months = TERMS[i];
		String period = months == 1 ? "1 month" : months + " months";
		ObjectNode r = Call.obj("terms", "Renews automatically every " + period + " at " + money(total) + " until cancelled.",
				"period", months, "periodTermLabel", period, "startDate", start.format(f),
				"endDate", start.plusMonths(months).format(f), "serviceType", SERVICE_TYPE, "pricePaid", total,
				"autoRenew", true, "paymentRef", String.format("MLP-%06d", state.nextPaymentRef++));
		for (String key : new String[] { "ccExpMonth", "ccExpYear", "ccNumLast4", "ccType" }) {
			r.put(key, card.path(key).getTextValue());
		}
		m.purchases.add(r);
		m.subscriptions.add("PS");
		m.subscriptions.add("WSFY");
		return Call.Reply.ok(r);
	}

	private static int indexOf(long months) {
		for (int i = 0; i < TERMS.length; i++) {
			if (TERMS[i] == months) {
				return i;
			}
		}
		return -1;
	}

	static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	static boolean expiryValid(String month, String year) {
		try {
			YearMonth exp = YearMonth.of(Integer.parseInt(year), Integer.parseInt(month));
			return !exp.isBefore(YearMonth.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	static String cardType(String number) {
		if (number.startsWith("4")) {
			return "VISA";
		}
		if (number.startsWith("34") || number.startsWith("37")) {
			return "AMEX";
		}
		if (number.startsWith("5")) {
			return "MASTERCARD";
		}
		return number.startsWith("6") ? "DISCOVER" : "OTHER";
	}
}
