/*
 * Wraps Event entries for Jackson under the JSON key events, taken from the accessors; other keys
 * are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EventsList {
	private List<Event> eventsList;

	public List<Event> getEvents() {
		return eventsList;
	}

	public void setEvents(List<Event> events) {
		this.eventsList = events;
	}
}
