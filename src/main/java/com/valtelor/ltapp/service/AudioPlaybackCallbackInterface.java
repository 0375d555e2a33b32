/*
 * Receives playback events from the service: prepared, finished, failed, and buffering progress as
 * a percent.
 */
package com.valtelor.ltapp.service;

public interface AudioPlaybackCallbackInterface {
    
    void onAudioPlaybackPreparedListener();
    void onAudioPlaybackCompletitionListener();
    void onAudioPlaybackErrorListener();
    void onAudioPlaybackBufferingListener(int percent);

}
