/*
 * Callbacks telling a host when a fragment starts and finishes loading.
 */
package com.valtelor.ltapp.view.fragment;

public interface OnFragmentContentChangedListener {
	
	public void onLoadStarted();
	public void onLoadFinished();
	
}
