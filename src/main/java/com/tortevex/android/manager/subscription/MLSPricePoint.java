/*
 * Describes one purchasable price option inside an MLSPricingResource's pricepoints list. Values
 * come from JSON through Jackson and are only read back through getters. Prices and labels stay as
 * the server's formatted strings, so no arithmetic is done on them here.
 */
package com.tortevex.android.manager.subscription;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped, so extra server fields do not break deserialization of the
 * enclosing pricing resource.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSPricePoint implements Serializable {

	@JsonProperty
	private int id;
	
	@JsonProperty
	private String name;
	
	@JsonProperty
	private boolean valid;
	
	@JsonProperty
	private String price;
	
	@JsonProperty
	private String priceTotal;
	
	@JsonProperty
	private String termName;
	
	@JsonProperty
	private String labelTerm;
	
	@JsonProperty
	private String labelMonthlyPrice;
	
	@JsonProperty
	private String labelStrikeThru;
	
	@JsonProperty
	private String labelUpsell;
	
	/**
	 * This is a primitive int, so a missing key leaves it at 0 rather than null.
	 */
	@JsonProperty
	private int renewalPeriod;
	
	@SuppressWarnings("unused")
	private MLSPricePoint() {}  // empty constructor for jackson
	
	public MLSPricePoint(int id, String name, boolean valid, String price,
			String priceTotal, String termName, String labelTerm,
			String labelMonthlyPrice, String labelStrikeThru,
			String labelUpsell, int renewalPeriod) {
		super();
		this.id = id;
		this.name = name;
		this.valid = valid;
		this.price = price;
		this.priceTotal = priceTotal;
		this.termName = termName;
		this.labelTerm = labelTerm;
		this.labelMonthlyPrice = labelMonthlyPrice;
		this.labelStrikeThru = labelStrikeThru;
		this.labelUpsell = labelUpsell;
		this.renewalPeriod = renewalPeriod;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceTotal() {
		return priceTotal;
	}

	public String getTermName() {
		return termName;
	}

	@JsonIgnore
	public boolean isMonthlyTerm() {
		return "Months".equalsIgnoreCase(termName);
	}
	
	public String getLabelTerm() {
		return labelTerm;
	}

	public String getLabelMonthlyPrice() {
		return labelMonthlyPrice;
	}

	public String getLabelStrikeThru() {
		return labelStrikeThru;
	}

	public String getLabelUpsell() {
		return labelUpsell;
	}

	public int getRenewalPeriod() {
		return renewalPeriod;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
