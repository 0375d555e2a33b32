/*
 * Runs an Android service that streams audio through one MediaPlayer and stays in the foreground
 * while a stream is loaded. Clients bind and get AudioPlaybackBinder, register one callback, then
 * call setAudioPath. That resets the player, posts a notification that reopens the video screens,
 * and prepares asynchronously. play, pause and stop then drive the player and take or drop audio
 * focus. Player listeners forward prepared, completion, error and buffering events to the
 * callback, which is cleared on unbind. Once no client is bound, the service stops itself on
 * unbind if nothing plays, or else when playback completes.
 */
package com.valtelor.ltapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;

import java.io.IOException;

public class AudioPlaybackService extends Service {

    private static final String TAG = "AudioPlaybackService";
    /**
     * notify and startForeground both use this id, so a single notification is shown for the
     * service.
     */
    private static final int NOTIFICATION_ID = 28346;

    /**
     * Set false by each setAudioPath and true by either prepared listener. Buffering updates reach
     * the client only while it is true, so none arrive before the current stream is prepared.
     */
    private boolean isAudioPlaybackPrepared = false;

    /**
     * Null until the first setAudioPath. It is updated before loading, so it holds the URL even
     * when setting the data source fails.
     */
    private String mCurrentMediaUrl = null;
    private AudioManager mAudioManager = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Created once in onCreate and returned for every bind, so all clients drive the same player.
     */
    private AudioPlaybackBinder mBinder = null;
    /**
     * Only one callback is held, and a later addCallbackInterface replaces the earlier one. Its
     * null state also decides in onCompletion whether the service stops itself.
     */
    private AudioPlaybackCallbackInterface mAudioPlaybackCallbackInterface = null;
    
    /******************************** LIFECYCLE ***********************************************/

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created.");
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        // The seek variant of setAudioPath swaps this listener out for one prepare, and
        // OnPreparedSeekToListener puts it back.
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

        assert (getApplicationContext() != null);
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        mBinder = new AudioPlaybackBinder();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed.");
        super.onDestroy();

        // After this the field is null, and getCurrentPlaybackPosition returns 0 in that case.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        // Abandoning focus also unregisters the focus listener, so it no longer pauses or starts
        // the player.
        releaseAudioFocus();

        // Stop service as foreground.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started.");
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service bound.");
        // Every client receives this same binder instance.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "Service rebound.");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Service unbound.");
        // Make sure the callback interface is no longer available.
        mAudioPlaybackCallbackInterface = null;
        // If audio is currently not playing.
        if (!mediaPlayer.isPlaying()) {
            // Stopping only when idle lets a playing stream go on in the foreground after the
            // activity unbinds. The callback is now null, so the completion listener stops the
            // service when that stream ends.
            stopSelf();
        }
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /******************************** PRIVATE METHODS *****************************************/

    /**
     * Move the service into a started and foreground state so that the notification
     * is shown to the user. This will keep the service alive even after unbinding
     * from the activity.
     */
    private void startForegroundService (String activityTitle, Intent videoActivityIntent) {
        // Mark the intent as not new.
        videoActivityIntent.putExtra("is_new_intent", false);

        // Create notification builder.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.app_title))
                .setContentText(activityTitle);

        // Extract extras used to generate the back intent in the stack.
        long videoId = videoActivityIntent.getLongExtra("video_id", -1);

        // Create back intent stack.
        Intent videoActivityIntentCopy = new Intent(this, VideoDetailActivity.class);
        // The detail screen is rebuilt from the video id alone, and -1 is passed on when the
        // incoming intent carries no id.
        videoActivityIntentCopy.putExtra("video_id", videoId);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);

        // Add the stack to the app's task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Manifest parents of the player activity go first, then main, detail and the player
        // itself. Back from the player therefore leads to detail and then to main.
        stackBuilder.addParentStack(VideoPlayerActivity.class);
        stackBuilder.addNextIntent(mainActivityIntent);
        stackBuilder.addNextIntent(videoActivityIntentCopy);
        stackBuilder.addNextIntent(videoActivityIntent);

        // Create and attach pending intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new path's extras replace those of the
        // earlier pending intent.
        notificationBuilder.setContentIntent(resultPendingIntent);

        // Build notification.
        Notification notification = notificationBuilder.build();

        // Notify user and move service to foreground state.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
        // Taking over the notification with the same id keeps the service alive after unbinding.
        // stopForeground(true) in stop, onDestroy and the load-error paths undoes it.
        startForeground(NOTIFICATION_ID, notification);
    }

    private boolean requestAudioFocus () {
        // Asks for lasting focus on the music stream; play calls this without checking the result.
        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void releaseAudioFocus () {
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    
    /******************************** INNER CLASSES *******************************************/

    public class AudioPlaybackBinder extends Binder implements AudioPlaybackInterface {

        @Override
        public void play() {
            // Requesting focus registers the focus listener, so a later AUDIOFOCUS_GAIN restarts
            // this playback.
            requestAudioFocus();
            mediaPlayer.start();
        }

        @Override
        public void pause() {
            mediaPlayer.pause();
            // Focus is dropped on pause, so a later focus gain cannot restart audio the user
            // paused.
            releaseAudioFocus();
        }

        @Override
        public void stop() {
            // Leaving the foreground removes the notification, so the service can be destroyed
            // once unbound.
            stopForeground(true);
            // A stopped player must be prepared again, and only setAudioPath does that, through
            // reset.
            mediaPlayer.stop();
            releaseAudioFocus();
        }

        @Override
        public void seekTo(int milliseconds) {
            mediaPlayer.seekTo(milliseconds);
        }

        @Override
        public void setAudioPath(String urlAddress, String activityTitle, Intent videoActivityIntent) {
            // Cleared first so buffering updates are withheld until the new stream is prepared.
            isAudioPlaybackPrepared = false;
            mCurrentMediaUrl = urlAddress;

            // Display notification before media starts preparing.
            startForegroundService(activityTitle, videoActivityIntent);

            // reset returns the player to idle from any state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                // Replaces a seek handler still installed by a pending seek-to prepare.
                mediaPlayer.setOnPreparedListener(onPreparedListener);
                mediaPlayer.setDataSource(urlAddress);
                // Returns at once; onPreparedListener later sets the prepared flag and notifies
                // the client.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.i(TAG, "Could not set media player data source.");
                e.printStackTrace();
                // Nothing will play: the notification goes and the client hears of the error.
                stopForeground(true);
                // Calling the listener directly reuses its null check on the callback. Its false
                // result is dropped, so no completion event follows, unlike a real player error.
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Override
        public void setAudioPath(String urlAddress, String activityTitle, Intent videoActivityIntent, int seekTo) {
            isAudioPlaybackPrepared = false;
            mCurrentMediaUrl = urlAddress;

            // Display notification before media starts preparing.
            startForegroundService(activityTitle, videoActivityIntent);

            mediaPlayer.reset();
            try {
                // A fresh listener per call carries the position. It fires once and then
                // reinstalls the shared onPreparedListener.
                OnPreparedSeekToListener onPreparedSeekToListener = new OnPreparedSeekToListener();
                onPreparedSeekToListener.setSeekToPosition(seekTo);
                // Example: with seekTo 90000 the client is told the stream is prepared, then the
                // player jumps to 1:30. A position read inside the prepared callback may still be
                // the start.
                mediaPlayer.setOnPreparedListener(onPreparedSeekToListener);
                mediaPlayer.setDataSource(urlAddress);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.i(TAG, "Could not set media player data source.");
                e.printStackTrace();
                // Without this the seek listener set above would stay installed for the next
                // prepare.
                mediaPlayer.setOnPreparedListener(onPreparedListener);
                // Nothing will play: the notification goes and the client hears of the error.
                stopForeground(true);
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Override
        public int getCurrentPlaybackPosition() {
            // Returns 0 once onDestroy has nulled the player.
            return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public String getCurrentMediaUrl() {
            return mCurrentMediaUrl;
        }

        @Override
        public int getTotalPlaybackTime() {
            // Duration in milliseconds, meaningful only once the stream is prepared.
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaybackPaused() {
            // Any not-playing state counts as paused, including stopped, idle and still preparing.
            return !mediaPlayer.isPlaying();
        }

        @Override
        public void addCallbackInterface(AudioPlaybackCallbackInterface audioPlaybackCallbackInterface) {
            // Passing null detaches the client, and every use of the field checks for null.
            mAudioPlaybackCallbackInterface = audioPlaybackCallbackInterface;
        }
    }

    private class OnPreparedSeekToListener implements MediaPlayer.OnPreparedListener {

        /**
         * Stays 0 unless set, which seeks to the start.
         */
        private int position = 0;

        @Override
        public void onPrepared(MediaPlayer mp) {
            isAudioPlaybackPrepared = true;
            if (mAudioPlaybackCallbackInterface != null) {
                mAudioPlaybackCallbackInterface.onAudioPlaybackPreparedListener();
            }
            // Swapping back before seeking makes later prepares on this player use the normal
            // listener.
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.seekTo(position);
        }

        public void setSeekToPosition(int position) {
            this.position = position;
        }
    }

    /****************************** MEDIA PLAYER CALLBACKS ************************************/

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // With a bound client the service only reports completion and keeps running. Without
            // one, nothing else would stop it, so it stops itself.
            if (mAudioPlaybackCallbackInterface != null) {
                mAudioPlaybackCallbackInterface.onAudioPlaybackCompletitionListener();
            }
            // User has unbound from service when audio finished playback.
            else {
                stopSelf();
            }
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            isAudioPlaybackPrepared = true;
            if (mAudioPlaybackCallbackInterface != null) {
                mAudioPlaybackCallbackInterface.onAudioPlaybackPreparedListener();
            }
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mAudioPlaybackCallbackInterface != null) {
                mAudioPlaybackCallbackInterface.onAudioPlaybackErrorListener();
            }
            // Returning false marks the error as unhandled, so MediaPlayer then calls the
            // completion listener too.
            return false;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // percent runs from 0 to 100 as reported by MediaPlayer.
            if (isAudioPlaybackPrepared) {
                if (mAudioPlaybackCallbackInterface != null) {
                    mAudioPlaybackCallbackInterface.onAudioPlaybackBufferingListener(percent);
                }
            }
        }
    };

    /**************************** AUDIO FOCUS REQUEST CALLBACK *******************************/

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Lost audio focus for a short time, but it will be gaining it again soon.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Focus is kept here, so the matching AUDIOFOCUS_GAIN resumes playback.
                mediaPlayer.pause();
            }
            // Temporarily turn volume down to compensate for temporary loss of audio focus.
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Plays at 30% volume until focus is regained.
                mediaPlayer.setVolume(0.3f, 0.3f);
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Restores full volume after ducking and resumes after a transient pause. Pause
                // and stop abandon focus, so this fires only while playback holds focus.
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mediaPlayer.pause();
                // Abandoning focus on permanent loss means no later gain restarts playback; play
                // must request focus again.
                mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
            }
        }
    };

}
