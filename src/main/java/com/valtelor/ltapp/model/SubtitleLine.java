package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One timed line of a subtitle file. startTime and duration are in milliseconds from the start of
 * the media. content is HTML, since the player shows it through Html.fromHtml; the lines of a
 * multi-line cue are joined with "<br>".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SubtitleLine {
	private String content;
	private long duration;
	private long startTime;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
