/*
 * Adds nothing to Filter, so an Event binds exactly Filter's JSON properties.
 */
package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Event extends Filter{
	
}
