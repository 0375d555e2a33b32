/*
 * Adds nothing to Filter, so a Tag binds exactly Filter's JSON properties.
 */
package com.valtelor.ltapp.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Tag extends Filter{
	
}
