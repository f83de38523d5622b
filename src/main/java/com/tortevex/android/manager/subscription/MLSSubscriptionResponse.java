/*
 * Holds the server's reply to a subscription purchase. Jackson fills it through the private
 * no-argument constructor, and the values are then read only through getters. Dates stay as the
 * server's strings and are not parsed here. pricePaid is a BigDecimal, so the amount keeps its
 * exact decimal digits without binary floating-point error.
 */
package com.tortevex.android.manager.subscription;

import java.math.BigDecimal;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSSubscriptionResponse {
	
	@JsonProperty
	private String terms;
	
	/**
	 * The primitive int and boolean fields default to 0 and false when their keys are missing, so
	 * a zero period cannot be told apart from an absent one.
	 */
	@JsonProperty
	private int period;
	
	@JsonProperty
	private String periodTermLabel;
	
	@JsonProperty
	private String startDate;
	
	@JsonProperty
	private String endDate;
	
	@JsonProperty
	private String serviceType;
	
	@JsonProperty
	private BigDecimal pricePaid;
	
	@JsonProperty
	private boolean autoRenew;
	
	@JsonProperty
	private String paymentRef;
	
	@JsonProperty
	private String ccExpMonth;
	
	@JsonProperty
	private String ccExpYear;
	
	@JsonProperty
	private String ccNumLast4;
	
	@JsonProperty
	private String ccType;

	/**
	 * Jackson needs this constructor to build the object. It leaves every field at its default
	 * until the JSON values are set.
	 */
	@SuppressWarnings("unused")
	private MLSSubscriptionResponse() {}
	
	public MLSSubscriptionResponse(String terms, int period,
			String periodTermLabel, String startDate, String endDate,
			String serviceType, BigDecimal pricePaid, boolean autoRenew,
			String paymentRef, String ccExpMonth, String ccExpYear,
			String ccNumLast4, String ccType) {
		super();
		this.terms = terms;
		this.period = period;
		this.periodTermLabel = periodTermLabel;
		this.startDate = startDate;
		this.endDate = endDate;
		this.serviceType = serviceType;
		this.pricePaid = pricePaid;
		this.autoRenew = autoRenew;
		this.paymentRef = paymentRef;
		this.ccExpMonth = ccExpMonth;
		this.ccExpYear = ccExpYear;
		this.ccNumLast4 = ccNumLast4;
		this.ccType = ccType;
	}

	public String getTerms() {
		return terms;
	}

	public int getPeriod() {
		return period;
	}

	public String getPeriodTermLabel() {
		return periodTermLabel;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getServiceType() {
		return serviceType;
	}

	public BigDecimal getPricePaid() {
		return pricePaid;
	}

	public boolean isAutoRenew() {
		return autoRenew;
	}

	public String getPaymentRef() {
		return paymentRef;
	}

	public String getCcExpMonth() {
		return ccExpMonth;
	}

	public String getCcExpYear() {
		return ccExpYear;
	}

	public String getCcNumLast4() {
		return ccNumLast4;
	}

	public String getCcType() {
		return ccType;
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
