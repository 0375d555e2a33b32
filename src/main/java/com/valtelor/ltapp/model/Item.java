/*
 * Models one content entry that Jackson binds from server JSON, ignoring unknown keys. Jackson
 * matches JSON keys to the public getter and setter names, so the boolean exposed by isFavorite
 * and setFavorite binds to the key favorite. Nested collections arrive as wrapper objects such as
 * DatesList, EventsList, PeopleList and TagsList, each holding its own inner array. The string
 * constants give the expected values of the type, clip type and permission properties for code
 * that branches on them.
 */
package com.valtelor.ltapp.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Item {
	//Server Types
	public static final String TYPE_VIDEO     = "video";
	public static final String TYPE_PLAYLIST  = "playlist";
	public static final String TYPE_NEWS_ARTICLE   = "article";
	
	/**
	 * Expected clipType value; matching it requires an exact, case-sensitive string comparison.
	 */
	public static final String CLIP_TYPE_ADDRESS = "Address";
	
	/**
	 * Expected permission values; any other string, or a null permission when the key is absent,
	 * matches none of them.
	 */
	public static final String PERMISSION_VIEW    = "view";
	public static final String PERMISSION_PREVIEW = "preview";
	public static final String PERMISSION_PPV     = "ppv";
	
	/**
	 * Primitive fields keep 0 or false when the JSON omits their key, so a missing id or adId
	 * reads as 0 and a missing adBefore reads as false.
	 */
	private long  adId;
	private boolean adBefore;
	private String clipType;
	private String dateCivil;
	private String dateHebrew;
	/**
	 * A wrapper object rather than a list: the JSON nests an object under datesList whose own
	 * dates key holds the array, as DatesList's accessors bind it.
	 */
	private DatesList datesList;
	private String description;
	private int diskNumber;
	/**
	 * Same nesting as datesList: an object under eventsList whose events key holds the array.
	 */
	private EventsList eventsList;
	private long id;
	private String imageUrl;
	/**
	 * Bound through isFavorite and setFavorite, so the JSON key is favorite, not isFavorite.
	 */
	private boolean  isFavorite;
	/**
	 * A plain list of strings bound straight from a JSON array, unlike the wrapper-typed fields
	 * around it.
	 */
	private List<String> locationsList;
	private PeopleList peopleList;
	private String permission;
	private int programNumber;
	private int runningTime;
	private String subtitle;
	/**
	 * Nested like datesList: an object under tagsList whose tags key holds the array.
	 */
	private TagsList tagsList;
	private String title;
	private String type;
	private String urlAd;
	/**
	 * Each URL is a separate string that stays null when its key is absent, so a caller has to
	 * check each one it uses.
	 */
	private String urlAudioHigh;
	private String urlAudioLow;
	private String urlVideoHigh;
	private String urlVideoLow;
	
	public long getAdId() {
		return adId;
	}

	public void setAdId(long adId) {
		this.adId = adId;
	}
	
	public boolean isAdBefore() {
		return adBefore;
	}

	public void setAdBefore(boolean adBefore) {
		this.adBefore = adBefore;
	}
	
	public String getClipType() {
		return clipType;
	}

	public void setClipType(String clipType) {
		this.clipType = clipType;
	}
	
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
	
	public DatesList getDatesList() {
		return datesList;
	}

	public void setDatesList(DatesList datesList) {
		this.datesList = datesList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getDiskNumber() {
		return diskNumber;
	}

	public void setDiskNumber(int diskNumber) {
		this.diskNumber = diskNumber;
	}
	
	public EventsList getEventsList() {
		return eventsList;
	}

	public void setEventsList(EventsList eventsList) {
		this.eventsList = eventsList;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public List<String> getLocationsList() {
		return locationsList;
	}

	public void setLocationsList(List<String> locationsList) {
		this.locationsList = locationsList;
	}

	public PeopleList getPeopleList() {
		return peopleList;
	}

	public void setPeopleList(PeopleList peopleList) {
		this.peopleList = peopleList;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}
	
	public int getProgramNumber() {
		return programNumber;
	}

	public void setProgramNumber(int programNumber) {
		this.programNumber = programNumber;
	}
	
	public int getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public TagsList getTagsList() {
		return tagsList;
	}

	public void setTagsList(TagsList tagsList) {
		this.tagsList = tagsList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getUrlAd() {
		return urlAd;
	}

	public void setUrlAd(String urlAd) {
		this.urlAd = urlAd;
	}
	
	public String getUrlAudioHigh() {
		return urlAudioHigh;
	}

	public void setUrlAudioHigh(String urlAudioHigh) {
		this.urlAudioHigh = urlAudioHigh;
	}

	public String getUrlAudioLow() {
		return urlAudioLow;
	}

	public void setUrlAudioLow(String urlAudioLow) {
		this.urlAudioLow = urlAudioLow;
	}
	
	public String getUrlVideoHigh() {
		return urlVideoHigh;
	}

	public void setUrlVideoHigh(String urlVideoHigh) {
		this.urlVideoHigh = urlVideoHigh;
	}

	public String getUrlVideoLow() {
		return urlVideoLow;
	}

	public void setUrlVideoLow(String urlVideoLow) {
		this.urlVideoLow = urlVideoLow;
	}
}
