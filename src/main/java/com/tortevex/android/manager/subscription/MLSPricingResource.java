/*
 * Carries the user pricing answer: a group name and id, a status number, the MLSPricePoint options
 * and a chargeback flag. The annotations map the lowercase JSON keys onto these fields.
 */
package com.tortevex.android.manager.subscription;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSPricingResource implements Serializable {
	
	@JsonProperty("ppgname")
	private String ppgName;

	@JsonProperty("dmastatus")
	private int dmaStatus;

	@JsonProperty("ppgid")
	private int ppgId;
	
	@JsonProperty("pricepoints")
	private List<MLSPricePoint> pricePoints;
	
	/**
	 * This is a boxed Boolean, so it is null when the key is absent. Unboxing a null result from
	 * isChargeback throws NullPointerException.
	 */
	@JsonProperty
	private Boolean chargeback;
	
	@SuppressWarnings("unused")
	private MLSPricingResource() {} // empty constructor for jackson
	
	public MLSPricingResource(String ppgName, int dmaStatus, int ppgId,
			List<MLSPricePoint> pricePoints, Boolean chargeback) {
		this.ppgName = ppgName;
		this.dmaStatus = dmaStatus;
		this.ppgId = ppgId;
		this.pricePoints = pricePoints;
		this.chargeback = chargeback;
	}

	public String getPpgName() {
		return ppgName;
	}

	public int getDmaStatus() {
		return dmaStatus;
	}

	public int getPpgId() {
		return ppgId;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show in this object.
	 */
	public List<MLSPricePoint> getPricePoints() {
		return pricePoints;
	}

	public Boolean isChargeback() {
		return chargeback;
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
