package com.tortevex.android.ui.search;

import java.util.Calendar;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.subscription.MLSPricePoint;
import com.tortevex.android.manager.subscription.MLSPricingResource;
import com.tortevex.android.manager.subscription.MLSSubscriptionRequest;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.stub.StubServer;

/**
 * Members the search and WSFY tests make on the stand-in through the app's own managers: registered in
 * Austin, TX (zip 78701) at age {@link #AGE}, under names no other test uses.
 */
public final class Members {

	public static final int AGE = 40;
	public static final String PASSWORD = "secret1";
	private static int counter;

	private Members() {
	}

	private static MLPApplication app() {
		return (MLPApplication) RuntimeEnvironment.getApplication();
	}

	/** The base followed by letters no other call gives. */
	public static String unique(String base) {
		StringBuilder b = new StringBuilder(base);
		for (char c : Long.toString(System.nanoTime() * 100 + counter++, 26).toCharArray()) {
			b.append((char) (Character.isDigit(c) ? 'a' + c - '0' : c + 10));
		}
		return b.toString();
	}

	/** Registers a member, with an optional search made before registering (logged as the member's); returns the e-mail. */
	public static String register(String first, String last, MLSSearchRequest search) throws Exception {
		String email = unique("m") + "@example.com";
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -AGE);
		birth.add(Calendar.DAY_OF_MONTH, -10);
		app().getLoginManager().registration(email, PASSWORD, first, last, MLSPathwayType.Direct, "78701", false,
				birth.getTime(), null, search == null ? null : Collections.singletonList(search), null);
		return email;
	}

	public static MLSSearchRequest criteria(String first, String last) {
		return new MLSSearchRequest(first, last, AGE, "TX", null, null);
	}

	/**
	 * Buys the subscription for the logged-in member as the subscription screen does (subscribe, then the
	 * profile login), with the billing service approving this one payment.
	 */
	public static void makePremium(StubServer server) throws Exception {
		MLSPricingResource pricing = app().getSubscriptionManager().pricingResource(MLSPathwayType.Direct);
		MLSPricePoint point = pricing.getPricePoints().get(0);
		MLSSubscriptionRequest request = new MLSSubscriptionRequest(false, point.getId(), MLSPathwayType.Direct, null,
				pricing.getPpgName(), point.getName());
		request.setCcNameOnCard("Pat Payer");
		request.setCcNum("4111111111111111");
		request.setCcExpMonth("12");
		request.setCcExpYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
		request.setCcSecurityCode("123");
		request.setCcZip("78701");
		server.setPaymentsApproved(true);
		try {
			app().getSubscriptionManager().subscribe(request);
		} finally {
			server.setPaymentsApproved(false);
		}
		app().getProfileManager().login();
	}

	/** Logs in through the login and profile managers (no screen), as the login screen's task does. */
	public static long login(String email) throws Exception {
		app().getLoginManager().login(email, PASSWORD);
		app().getProfileManager().login();
		return app().getProfileManager().getSubjectProfile().getUserId();
	}

	public static void logout() {
		app().getLoginManager().logout();
		app().getProfileManager().logout();
	}
}
