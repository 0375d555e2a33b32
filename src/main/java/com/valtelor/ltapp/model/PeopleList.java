/*
 * Wraps Person entries for Jackson under the JSON key people, taken from the accessors; other keys
 * are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PeopleList {
	private List<Person> peopleList;

	public List<Person> getPeople() {
		return peopleList;
	}

	public void setPeople(List<Person> people) {
		this.peopleList = people;
	}
}
