package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One subtitle track offered for a video or an ad. language is the display name shown in the
 * picker, abreviatedLanguage the language code, and url the address of the subtitle file. The
 * accessors keep the single-b spelling, so the cached JSON key is "abreviatedLanguage".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Subtitle {
	private String abreviatedLanguage;
	private String language;
	private String url;

	public String getAbreviatedLanguage() {
		return abreviatedLanguage;
	}

	public void setAbreviatedLanguage(String abreviatedLanguage) {
		this.abreviatedLanguage = abreviatedLanguage;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
