package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One entry of a filter list: a tag, event, date or person. Date, Event, Person and Tag extend it
 * without adding fields, and the filter requests create it directly. Absent numbers default to 0.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Filter {
	/**
	 * The two date texts are set for dates only.
	 */
	private String dateCivil;
	private String dateHebrew;
	private long id;
	private String name;
	/**
	 * Set by the filter requests: 0 tag, 1 event, 2 date, 3 person.
	 */
	private int type;
	private int videosCount;

	public String getDateCivil() {
		return dateCivil;
	}

	public void setDateCivil(String dateCivil) {
		this.dateCivil = dateCivil;
	}

	public String getDateHebrew() {
		return dateHebrew;
	}

	public void setDateHebrew(String dateHebrew) {
		this.dateHebrew = dateHebrew;
	}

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getVideosCount() {
		return videosCount;
	}

	public void setVideosCount(int videosCount) {
		this.videosCount = videosCount;
	}
}
