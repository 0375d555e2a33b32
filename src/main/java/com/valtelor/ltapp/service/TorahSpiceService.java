package com.valtelor.ltapp.service;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

/**
 * The RoboSpice service behind every SpiceManager in the app. It runs the Spring Android requests
 * and caches their results as JSON through the Jackson 1 persister, so cached models are read
 * back through their bean accessors. It must be declared as a service in the manifest.
 */
public class TorahSpiceService extends JacksonSpringAndroidSpiceService {

}
