/*
 * Wraps Filter entries for Jackson under the JSON key filters; if that key is missing, the list
 * stays null.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FiltersList {
	private List<Filter> filtersList;

	public List<Filter> getFilters() {
		return filtersList;
	}

	public void setFilters(List<Filter> filters) {
		this.filtersList = filters;
	}
}
