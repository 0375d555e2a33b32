package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One section of the home tab: a title and the items shown under it. The JSON keys are "title"
 * and "itemsList", taken from the accessors; unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Homescreen {
	private ItemsList itemsList;
	private String title;

	public ItemsList getItemsList() {
		return itemsList;
	}

	public void setItemsList(ItemsList itemsList) {
		this.itemsList = itemsList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
