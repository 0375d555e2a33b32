/*
 * Wraps Date entries for Jackson under the JSON key dates, taken from the accessors; unrecognised
 * keys are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DatesList {
	private List<Date> datesList;

	public List<Date> getDates() {
		return datesList;
	}

	public void setDates(List<Date> dates) {
		this.datesList = dates;
	}
}
