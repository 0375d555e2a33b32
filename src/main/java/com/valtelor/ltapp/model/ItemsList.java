/*
 * Wraps Item entries for Jackson under the JSON key items, taken from the accessors; other keys
 * are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemsList {
	private List<Item> itemsList;

	public List<Item> getItems() {
		return itemsList;
	}

	public void setItems(List<Item> items) {
		this.itemsList = items;
	}
}
