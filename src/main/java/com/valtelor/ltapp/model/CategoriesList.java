/*
 * Wraps Category entries for Jackson; the JSON key is categories, taken from the accessors, not
 * the field, and unknown keys are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CategoriesList {
	private List<Category> categoriesList;

	public List<Category> getCategories() {
		return categoriesList;
	}

	public void setCategories(List<Category> categories) {
		this.categoriesList = categories;
	}
}
