/*
 * Control surface a client gets from the bound service: the setAudioPath overloads load a stream
 * URL and show a notification, seekTo and the positions are in milliseconds, and one callback
 * receives the player's events.
 */
package com.valtelor.ltapp.service;

import android.content.Intent;

public interface AudioPlaybackInterface {

    void play();
    void pause();
    void stop();
    void seekTo(int milliseconds);
    void setAudioPath(String urlAddress, String activityTitle, Intent videoActivityIntent, int seekTo);
    void setAudioPath(String urlAddress, String activityTitle, Intent videoActivityIntent);
    String getCurrentMediaUrl();
    int getCurrentPlaybackPosition();
    int getTotalPlaybackTime();
    boolean isPlaybackPaused();
    void addCallbackInterface(AudioPlaybackCallbackInterface audioPlaybackCallbackInterface);

}
