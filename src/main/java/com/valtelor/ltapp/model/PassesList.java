/*
 * Wraps Pass entries for Jackson under the JSON key passes, taken from the accessors; other keys
 * are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PassesList {
	private List<Pass> passesList;

	public List<Pass> getPasses() {
		return passesList;
	}

	public void setPasses(List<Pass> passes) {
		this.passesList = passes;
	}
}
