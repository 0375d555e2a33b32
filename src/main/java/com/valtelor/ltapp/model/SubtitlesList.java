/*
 * Wraps Subtitle entries for Jackson; the JSON key is subtitles, from the accessors, and unknown
 * keys are skipped.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SubtitlesList {
	private List<Subtitle> subtitlesList;

	public List<Subtitle> getSubtitles() {
		return subtitlesList;
	}

	public void setSubtitles(List<Subtitle> subtitles) {
		this.subtitlesList = subtitles;
	}
}
