/*
 * Wraps Homescreen entries for Jackson; the JSON key is homescreens, from the accessor names, not
 * the field name.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HomescreensList {
	private List<Homescreen> homescreenList;

	public List<Homescreen> getHomescreens() {
		return homescreenList;
	}

	public void setHomescreens(List<Homescreen> homescreens) {
		this.homescreenList = homescreens;
	}
}
