/*
 * Collects what a purchase needs before MLSSubscriptionManager.subscribe serializes it. The
 * constructors fix the price point, pathway and tracking values, while the card fields start null
 * and are filled through setters. Those setters must run before subscribe, because the body is
 * written from the field values at that moment.
 */
package com.tortevex.android.manager.subscription;

import com.tortevex.android.manager.login.MLSPathwayType;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSSubscriptionRequest implements Serializable {

	@JsonProperty
	private String ccNum;
	
	@JsonProperty
	private String ccSecurityCode;
	
	@JsonProperty
	private String ccExpMonth;
	
	@JsonProperty
	private String ccExpYear;
	
	@JsonProperty
	private String ccNameOnCard;
	
	@JsonProperty
	private String ccZip;

	/**
	 * No setter or constructor changes this default, so each request built here sends the same
	 * service type.
	 */
	@JsonProperty
	private String serviceType = "PS_WSFY_COMBO";
	
	@JsonProperty
	private int pricePointId;
	
	@JsonProperty
	private String pathway;
	
	@JsonProperty
	private String omnitureVisitorId;
	
	/**
	 * Because this is a primitive, it is always written as true or false and never omitted.
	 */
	@JsonProperty
	private boolean oneClick;
	
	private String ppgName;
	
	private String pricePointName;
	
	/**
	 * Jackson creates instances through this constructor; the public constructors are for callers
	 * building a purchase.
	 */
	@SuppressWarnings("unused")
	private MLSSubscriptionRequest() {} // empty constructor for jackson
	
	public MLSSubscriptionRequest(boolean oneClick, int pricePointId, String pathway, String omnitureVisitorId, String ppgName, String pricePointName) {
		super();
		this.oneClick = oneClick;
		this.omnitureVisitorId = omnitureVisitorId;
		this.pricePointId = pricePointId;		
		this.pathway = pathway;
		this.ppgName = ppgName;
		this.pricePointName = pricePointName; 
	}

	/**
	 * The pathway is converted through getStringValue, so a null pathway throws
	 * NullPointerException here instead of falling back to a default.
	 */
	public MLSSubscriptionRequest(boolean oneClick, int pricePointId, MLSPathwayType pathway, String omnitureVisitorId, String ppgName, String pricePointName) {
		this(oneClick, pricePointId, pathway.getStringValue(), omnitureVisitorId, ppgName, pricePointName);
	}

	public String getServiceType() {
		return serviceType;
	}

	public int getPricePointId() {
		return pricePointId;
	}

	public String getPathway() {
		return pathway;
	}

	public String getOmnitureVisitorId() {
		return omnitureVisitorId;
	}

	public boolean isOneClick() {
		return oneClick;
	}

	public String getCcNum() {
		return ccNum;
	}

	public void setCcNum(String ccNum) {
		this.ccNum = ccNum;
	}

	public String getCcSecurityCode() {
		return ccSecurityCode;
	}

	public void setCcSecurityCode(String ccSecurityCode) {
		this.ccSecurityCode = ccSecurityCode;
	}

	public String getCcExpMonth() {
		return ccExpMonth;
	}

	public void setCcExpMonth(String ccExpMonth) {
		this.ccExpMonth = ccExpMonth;
	}

	public String getCcExpYear() {
		return ccExpYear;
	}

	public void setCcExpYear(String ccExpYear) {
		this.ccExpYear = ccExpYear;
	}

	public String getCcNameOnCard() {
		return ccNameOnCard;
	}

	public void setCcNameOnCard(String ccNameOnCard) {
		this.ccNameOnCard = ccNameOnCard;
	}

	public String getCcZip() {
		return ccZip;
	}

	public void setCcZip(String ccZip) {
		this.ccZip = ccZip;
	}

	public String getPpgName() {
		return ppgName;
	}

	public String getPricePointName() {
		return pricePointName;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
