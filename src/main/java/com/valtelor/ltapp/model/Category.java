package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One category of the "Inspire me" list and of the rating dialog. Jackson binds it through the
 * accessors, so the cached JSON keys are "id" and "name"; unknown keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Category {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
