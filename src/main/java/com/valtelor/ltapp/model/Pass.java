package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One pass offered for purchase. The price is kept as display text (for example "$9.99"), and the
 * sku is the in-app billing product id.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Pass {
	private String name;
	private String period;
	private String price;
	private String sku;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}
}
