/*
 * Wraps Tag entries for Jackson under the JSON key tags, taken from the accessors; other keys are
 * skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TagsList {
	private List<Tag> tagsList;

	public List<Tag> getTags() {
		return tagsList;
	}

	public void setTags(List<Tag> tags) {
		this.tagsList = tags;
	}
}
