package com.valtelor.ltapp.view.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.Subtitle;
import com.valtelor.ltapp.model.SubtitleLine;
import com.valtelor.ltapp.request.GetCategoriesAllRequest;
import com.valtelor.ltapp.request.GetVideoDialogTextRequest;
import com.valtelor.ltapp.request.PostTrackingRequest;
import com.valtelor.ltapp.request.PostVideoRatingRequest;
import com.valtelor.ltapp.service.AudioPlaybackCallbackInterface;
import com.valtelor.ltapp.service.AudioPlaybackService;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.utility.SubtitleManager;
import com.valtelor.ltapp.view.adapter.CategoriesListAdapter;
import com.valtelor.ltapp.view.adapter.SubtitlesListAdapter;
import com.valtelor.ltapp.view.fragment.VideosListFragment;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Plays one video or audio item, with an optional ad before or after it. Video plays in the
 * VideoView. Audio plays in AudioPlaybackService, bound here, which reports back through the
 * callback interface. When playback ends, tracking is sent and the text, rate or details
 * navigation follows.
 */
public class VideoPlayerActivity extends SherlockActivity implements AudioPlaybackCallbackInterface {

    // Log identifier.
    public static final String TAG = VideoPlayerActivity.class.getSimpleName();

    // Saved instance state keys.
    public static final String KEY_VIDEO_PLAYER_POSITION = "video_player_position";
    public static final String KEY_IS_TRACKING_DATA_SENT = "is_tracking_data_sent";

    // Intent extra keys.
    public static final String EXTRA_IS_NEW_INTENT = "is_new_intent";
    public static final String EXTRA_VIDEO_CLIP_TYPE = "video_clip_type";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_URL_VIDEO_HIGH = "url_video_high";
    public static final String EXTRA_URL_VIDEO_LOW = "url_video_low";
    public static final String EXTRA_URL_AUDIO_HIGH = "url_audio_high";
    public static final String EXTRA_URL_AUDIO_LOW = "url_audio_low";
    public static final String EXTRA_START_AUDIO = "start_audio";
    public static final String EXTRA_AD_ID = "ad_id";
    public static final String EXTRA_URL_AD = "url_ad";
    public static final String EXTRA_AD_BEFORE = "ad_before";
    public static final String EXTRA_LANGUAGE = "language";
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_VIDEO_TITLE = "video_title";

    // Cache keys.
    private static final String KEY_JSON_CACHE_RATE = "rate";
    private static final String KEY_JSON_CACHE_CATEGORIES_ALL = "categories_all";
    private static final String KEY_JSON_CACHE_VIDEO_DIALOG_TEXT = "video_dialog_text";
    private static final String KEY_JSON_CACHE_TRACKING = "tracking";

    // UI elements.
    private VideoView mVideoView = null;
    private View mPlaceHolder = null;
    private View mBottomControls = null;
    private View mControls = null;
    private SeekBar mSeekBar = null;
    private ImageButton mPlayButton = null;
    private ImageButton mQualityButton = null;
    private TextView mTimeElapsedTextView = null;
    private TextView mTimeTotalTextView = null;
    private TextView mSubtitlesTextView = null;
    private ProgressBar mProgressBar = null;

    // Playback state variables.
    private boolean isSeeking = false;
    private boolean isPaused = false;
    private boolean isUserPaused = false;
    private boolean isBuffering = false;
    private boolean isSubtitleShowing = true;
    private boolean isTrackingDataSent = false;
    private boolean isNewIntent = true;
    private boolean startAudio = false;

    // Timekeeping variables.
    private int mCurrentMediaPosition = 0;
    private int mCurrentBufferingPosition = 0;
    private int mSubtitleLineIndex = 0;
    private long mSubtitleLineDuration = 0;
    private long mControlsLastActionTime = 0;

    // Media related variables.
    private long mVideoId = -1;
    private long mAdId = -1;
    private String mLanguage = null;
    private String mVideoClipType = null;
    private String mCurrentMediaUrl = null;
    private String mTitle = null;
    private String mAdUrl = null;
    private String mPermission = null;
    private String mVideoUrlHigh = null;
    private String mVideoUrlLow = null;
    private String mAudioUrlHigh = null;
    private String mAudioUrlLow = null;
    private String mDialogText = null;
    private String mCurrentSubtitlesLanguage = null;

    // Miscellaneous.
    private boolean isAdBefore;
    private SpiceManager mSpiceManager = null;
    private SubtitleManager mSubtitleManager = null;
    private CategoriesListAdapter mCategoriesListAdapter = null;
    private SubtitlesListAdapter mSubtitlesListAdapter = null;
    private AudioPlaybackService.AudioPlaybackBinder mAudioPlaybackBinder = null;

    // Runnable for updating the play progress and elapsed time text.
    private Runnable timeThread = new Runnable() {
        @Override
        public void run() {
            // This loop ticks once a second while not paused and stops rescheduling once isPaused
            // is set. A last action time of 0 means the auto-hide timer is off.
            if (!isPaused) {
                // If auto-hide timer value has been automatically started.
                if (mControlsLastActionTime > 0) {
                    // If controls are visible and have been idle for at least 3 seconds.
                    if ((SystemClock.elapsedRealtime() - mControlsLastActionTime) > 3000 && !isSeeking) {
                        hideControls();
                    }
                }
                // Get current play position for audio or video.
                if (isAudioUrl()) {
                    // For audio, the binder must already be connected when this runs.
                    mCurrentMediaPosition = mAudioPlaybackBinder.getCurrentPlaybackPosition();
                } else {
                    mCurrentMediaPosition = mVideoView.getCurrentPosition();
                }

                mSeekBar.setProgress(mCurrentMediaPosition);
                updateElapsedTimeText(mCurrentMediaPosition);
                if (!isPaused) {
                    mVideoView.postDelayed(VideoPlayerActivity.this.timeThread, 1000);
                }
            }
        }
    };

    // Runnable for updating the subtitles.
    private Runnable subtitlesThread = new Runnable() {
        @Override
        public void run() {
            // The delay comes from updateSubtitles. While seeking or with subtitles off, the loop
            // keeps rescheduling with the last delay.
            if (!isPaused) {
                // Get current play position for audio or video.
                if (isAudioUrl()) {
                    mCurrentMediaPosition = mAudioPlaybackBinder.getCurrentPlaybackPosition();
                } else {
                    mCurrentMediaPosition = mVideoView.getCurrentPosition();
                }

                // If not using seek bar and subtitles are turned on.
                if (!isSeeking && isSubtitleShowing) {
                    updateSubtitles(mCurrentMediaPosition);
                }
                if (!isPaused) {
                    mVideoView.postDelayed(VideoPlayerActivity.this.subtitlesThread, mSubtitleLineDuration);
                }
            }
        }
    };

    // Listener for when video is ready to play.
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Hide audio placeholder image.
            mPlaceHolder.setVisibility(View.INVISIBLE);

            // Disable the seek bar and quality button while an ad is playing.
            if (mCurrentMediaUrl.equals(mAdUrl)) {
                mQualityButton.setVisibility(View.INVISIBLE);
                mSeekBar.setEnabled(false);
            } else {
                mQualityButton.setVisibility(View.VISIBLE);
                mSeekBar.setEnabled(true);
            }

            // This effectively loads the subtitles in the default subtitle track.
            loadInitialSubtitleLanguage();
            // getDuration is in ms. The total-time text takes whole seconds, while the seek bar
            // max stays in ms so it matches getCurrentPosition.
            setTotalTimeText(mVideoView.getDuration() / 1000);
            mSeekBar.setMax(mVideoView.getDuration());
            hideProgressBar();
            resumePlayback();
            showSubtitles();
            // The buffering listener is attached to the MediaPlayer handed to this callback. It is
            // therefore set again on every prepare, including after a quality switch.
            mp.setOnBufferingUpdateListener(onBufferingUpdateListener);
            // Restart updating the subtitles from the new stream's position, as after a seek.
            restartSubtitles(mVideoView.getCurrentPosition());
        }
    };

    // Listener for when video has ended.
    private MediaPlayer.OnCompletionListener onCompletitionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Ad-handling code.
            if (mCurrentMediaUrl.equals(mAdUrl)) {
                // The ad played before the media, start the media now.
                if (isAdBefore) {
                    Log.i(TAG, "Starting to play video/audio track.");
                    // Load subtitles for the selected video.
                    mSubtitleManager.downloadSubtitles(mVideoId, false);
                    mVideoView.setVisibility(View.GONE);
                    showProgressBar();
                    setCurrentPlaybackUrl(startAudio);
                    mCurrentMediaPosition = 0;
                    if (startAudio) {
                        mAudioPlaybackBinder.setAudioPath(mCurrentMediaUrl, mTitle, getIntent());
                    } else {
                        mVideoView.setVideoPath(mCurrentMediaUrl);
                        mVideoView.requestFocus();
                        mVideoView.setVisibility(View.VISIBLE);
                        mVideoView.start();
                    }
                } else {
                    // An ad played after the media ends in the dialogs, with tracking already sent
                    // before the ad.
                    showDialogs();
                }
            }
            // Media-handling code.
            else {
                // The ad was already played before the media, track played media and show dialogs.
                if (isAdBefore) {
                    Log.i(TAG, "Attempting to send tracking data and show dialogs.");
                    sendTrackingData();
                    showDialogs();
                }
                // If there is an ad to play after the media.
                else if (mAdUrl != null) {
                    Log.i(TAG, "Attempting to send tracking data and show dialogs.");
                    // Track played media before the ad.
                    sendTrackingData();
                    Log.i(TAG, "Starting to play ad.");
                    // Load ad subtitles.
                    mSubtitleManager.downloadSubtitles(mAdId, true);
                    mVideoView.setVisibility(View.GONE);
                    showProgressBar();
                    mCurrentMediaUrl = mAdUrl;
                    // The position is reset only after tracking has used it. The timer then tracks
                    // the ad from zero.
                    mCurrentMediaPosition = 0;
                    mVideoView.setVideoPath(mCurrentMediaUrl);
                    mVideoView.requestFocus();
                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.start();
                }
                // Otherwise show dialogs.
                else {
                    Log.i(TAG, "Attempting to send tracking data and show dialogs.");
                    sendTrackingData();
                    showDialogs();
                }
            }
        }
    };

    // Listener for when the video cannot be prepared.
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "Cannot play this video file.");
            hideProgressBar();
            // Returning false leaves the error unhandled. VideoView then runs its default error
            // handling, which ends by calling the completion listener.
            return false;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (!isAudioUrl()) {
                // Converts the buffered percentage into a position in ms for the secondary
                // progress. For example, 25% of 600000 ms gives 150000. The int product stays in
                // range for durations up to about 5.9 hours.
                mCurrentBufferingPosition = (mVideoView.getDuration() * percent) / 100;
                mSeekBar.setSecondaryProgress(mCurrentBufferingPosition);

                // This clears the spinner shown by onStopTrackingTouch after a seek outside the
                // buffered range.
                if (isBuffering) {
                    hideProgressBar();
                }
            }
        }
    };

    // Listener for when the video screen is touched.
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Get the start time for the auto-hide timer.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mControlsLastActionTime = SystemClock.elapsedRealtime();

                // Show or hide the controls depending on whether or not they are visible.
                if (controlsAreVisible()) {
                    hideControls();
                } else {
                    showControls();
                }
            }
            // Consume the touch event.
            return true;
        }
    };

    // Listener for when the play/pause controls are tapped.
    private View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Get the start time for the auto-hide timer.
            mControlsLastActionTime = SystemClock.elapsedRealtime();

            if (isAudioUrl()) {
                if (!mAudioPlaybackBinder.isPlaybackPaused()) {
                    isUserPaused = true;
                    pausePlayback();
                } else {
                    isUserPaused = false;
                    resumePlayback();
                }
            } else {
                if (mVideoView != null) {
                    if (mVideoView.isPlaying()) {
                        isUserPaused = true;
                        pausePlayback();
                    } else {
                        isUserPaused = false;
                        resumePlayback();
                    }
                }
            }
        }
    };

    // Listener for the quality button.
    private View.OnClickListener onQualityButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pausePlayback();

            CharSequence[] qualityArray = getResources().getTextArray(R.array.dialog_streaming_quality);
            // Only non-null URLs become options. Their order is fixed: video high, video low,
            // audio high, audio low. This must match the first four entries of the quality string
            // array.
            int size = 0;
            // The index stays -1, meaning no item is checked, when the current URL is none of the
            // four, as during the ad.
            int index = -1;

            // Find out how many options we will show.
            if (mVideoUrlHigh != null) {
                size++;
            }
            if (mVideoUrlLow != null) {
                size++;
            }
            if (mAudioUrlHigh != null) {
                size++;
            }
            if (mAudioUrlLow != null) {
                size++;
            }

            final String[] visualArray = new String[size];
            final String[] urlsArray = new String[size];

            int i = 0;
            if (mVideoUrlHigh != null) {
                if (mCurrentMediaUrl.equals(mVideoUrlHigh)) {
                    index = i;
                }
                visualArray[i] = qualityArray[0].toString();
                urlsArray[i] = mVideoUrlHigh;
                i++;
            }
            if (mVideoUrlLow != null) {
                if (mCurrentMediaUrl.equals(mVideoUrlLow)) {
                    index = i;
                }
                visualArray[i] = qualityArray[1].toString();
                urlsArray[i] = mVideoUrlLow;
                i++;
            }
            if (mAudioUrlHigh != null) {
                if (mCurrentMediaUrl.equals(mAudioUrlHigh)) {
                    index = i;
                }
                visualArray[i] = qualityArray[2].toString();
                urlsArray[i] = mAudioUrlHigh;
                i++;
            }
            if (mAudioUrlLow != null) {
                if (mCurrentMediaUrl.equals(mAudioUrlLow)) {
                    index = i;
                }
                visualArray[i] = qualityArray[3].toString();
                urlsArray[i] = mAudioUrlLow;
            }

            // Display the dialog and handle the different cases of switching between media types
            // and/or quality.
            AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
            builder.setTitle(getText(R.string.text_video_player_streaming_quality));
            builder.setSingleChoiceItems(visualArray, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing the current URL does nothing and leaves the dialog open. After a
                    // real switch, playback resumes from the new stream's prepared callback, not
                    // from here.
                    if (!mCurrentMediaUrl.equals(urlsArray[which])) {
                        String lastMediaUrl = mCurrentMediaUrl;
                        mCurrentMediaUrl = urlsArray[which];
                        showProgressBar();
                        // Hide the subtitles.
                        hideSubtitles();
                        hideControls();
                        dialog.dismiss();

                        // User has switched from a video stream.
                        if (lastMediaUrl.equals(mVideoUrlHigh) || lastMediaUrl.equals(mVideoUrlLow)) {
                            // User has switched to a different video quality.
                            if (!mCurrentMediaUrl.equals(mAudioUrlHigh) && !mCurrentMediaUrl.equals(mAudioUrlLow)) {
                                if (mCurrentMediaUrl.equals(mVideoUrlHigh) || mCurrentMediaUrl.equals(mVideoUrlLow)) {
                                    // Re-stream the video from the last position.
                                    int lastMediaPosition = mVideoView.getCurrentPosition();
                                    mVideoView.stopPlayback();
                                    mVideoView.setVideoPath(mCurrentMediaUrl);
                                    // VideoView keeps a seek issued before preparation and applies
                                    // it once the new stream is prepared.
                                    mVideoView.seekTo(lastMediaPosition);
                                }
                            }
                            // User has switched to an audio stream.
                            else {
                                int lastMediaPosition = mVideoView.getCurrentPosition();
                                mVideoView.stopPlayback();
                                // The last video position is handed to the service so that audio
                                // continues from the same point.
                                mAudioPlaybackBinder.setAudioPath(mCurrentMediaUrl, mTitle, getIntent(), lastMediaPosition);
                            }
                        }
                        // User has switched from an audio stream.
                        else if (lastMediaUrl.equals(mAudioUrlHigh) || lastMediaUrl.equals(mAudioUrlLow)) {
                            // User has switched to a video stream.
                            if (mCurrentMediaUrl.equals(mVideoUrlHigh) || mCurrentMediaUrl.equals(mVideoUrlLow)) {
                                int lastMediaPosition = mAudioPlaybackBinder.getCurrentPlaybackPosition();
                                mAudioPlaybackBinder.stop();
                                mVideoView.setVideoPath(mCurrentMediaUrl);
                                mVideoView.seekTo(lastMediaPosition);
                            }
                            // User has switched to audio with different quality.
                            else if (mCurrentMediaUrl.equals(mAudioUrlHigh) || mCurrentMediaUrl.equals(mAudioUrlLow)) {
                                int lastMediaPosition = mAudioPlaybackBinder.getCurrentPlaybackPosition();
                                mAudioPlaybackBinder.stop();
                                mAudioPlaybackBinder.setAudioPath(mCurrentMediaUrl, mTitle, getIntent(), lastMediaPosition);
                            }
                        }
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog resumes playback, since nothing was changed.
                    resumePlayback();
                }
            });
            alert.show();
        }
    };

    // Listener for the subtitles button.
    private View.OnClickListener onSubtitlesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pausePlayback();
            List<Subtitle> subtitleList = mSubtitleManager.getSubtitleList();

            if (subtitleList.size() != 0) {
                // Defaults to the first language when the current one is not in the list.
                int position = 0;
                CharSequence positiveButtonText = null;
                // Look for the index of the currently selected language in the list.
                for (int i = 0; i < subtitleList.size(); i++) {
                    Subtitle s = subtitleList.get(i);
                    if (s.getLanguage().equals(mCurrentSubtitlesLanguage)) {
                        position = i;
                        break;
                    }
                }
                // Display the text on the button depending on whether or not the subtitles are
                // showing.
                if (isSubtitleShowing) {
                    positiveButtonText = getText(R.string.text_subtitles_off);
                } else {
                    positiveButtonText = getText(R.string.text_subtitles_on);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(getText(R.string.text_preference_subtitle_language));
                // Change the adapter, set the current position and show the list.
                mSubtitlesListAdapter.setAdapterList(subtitleList);
                builder.setSingleChoiceItems(mSubtitlesListAdapter, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        Subtitle s = (Subtitle) mSubtitlesListAdapter.getItem(position);
                        mCurrentSubtitlesLanguage = s.getLanguage();
                        // Load the subtitles in the selected language.
                        if (mCurrentMediaUrl.equals(mAdUrl)) {
                            mSubtitleManager.loadSubtitle(mCurrentSubtitlesLanguage);
                        } else {
                            mSubtitleManager.loadSubtitle(mCurrentSubtitlesLanguage);
                        }
                        dialog.dismiss();
                        resumePlayback();
                    }
                });
                builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        resumePlayback();
                    }
                });
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSubtitleShowing) {
                            hideSubtitles();
                            mSubtitlesTextView.setVisibility(View.INVISIBLE);
                        } else {
                            showSubtitles();
                            mSubtitlesTextView.setVisibility(View.VISIBLE);
                        }
                        dialog.dismiss();
                        resumePlayback();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
            // If no subtitle languages are available, display a Toast notification.
            else {
                assert getApplicationContext() != null;
                Toast.makeText(getApplicationContext(), getText(R.string.text_video_player_no_subtitles), Toast.LENGTH_LONG).show();
                resumePlayback();
            }
        }
    };

    // Listener for the media play progress seek bar.
    private SeekBar.OnSeekBarChangeListener onSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private int lastSeekedPosition = 0;
        private boolean isAllBuffered = true;

        // User has started dragging the seek bar.
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            // The subtitle loop is stopped during a drag so that it cannot show lines for the old
            // position. onStopTrackingTouch posts it again.
            mVideoView.removeCallbacks(subtitlesThread);
            // Always pause the video when seeking.
            if (isAudioUrl()) {
                mAudioPlaybackBinder.pause();
            } else {
                mVideoView.pause();
            }
            // Clear previous text for initial seeking when video paused.
            mSubtitlesTextView.setText("");
        }

        // User has released the dragged seek bar, or if the seek bar was tapped.
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            if (isBuffering) {
                hideControls();
                showProgressBar();
            }
            if (isAudioUrl()) {
                // lastSeekedPosition is also updated by a plain tap, because onProgressChanged
                // with fromUser fires before this callback.
                mAudioPlaybackBinder.seekTo(lastSeekedPosition);
            } else {
                mVideoView.seekTo(lastSeekedPosition);
            }
            // Resume playback only if user had not previously paused.
            if (!isUserPaused) {
                if (isAudioUrl()) {
                    mAudioPlaybackBinder.play();
                } else {
                    mVideoView.start();
                }
            }
            if (isAudioUrl()) {
                mCurrentMediaPosition = mAudioPlaybackBinder.getCurrentPlaybackPosition();
            } else {
                mCurrentMediaPosition = mVideoView.getCurrentPosition();
            }
            // The subtitle index is recomputed from the new position. Otherwise updateSubtitles
            // would keep walking lines from before the seek.
            mSubtitleLineIndex = mSubtitleManager.getSubtitleLineIndex(mCurrentMediaPosition);
            mVideoView.post(subtitlesThread);
        }

        // Called as seek bar is dragged.
        public void onProgressChanged(SeekBar seekBar, int currentPlayPosition, boolean fromUser) {
            if (fromUser) {
                lastSeekedPosition = currentPlayPosition;

                seekBar.setProgress(currentPlayPosition);
                updateElapsedTimeText(currentPlayPosition);

                // Seek directly only within the buffered data.
                if ((currentPlayPosition < mCurrentBufferingPosition && isAllBuffered) ||
                        (currentPlayPosition > mCurrentMediaPosition && currentPlayPosition < mCurrentBufferingPosition)) {
                    // Seeking is quick enough if the stream data has already been buffered.
                    if (!isAudioUrl()) {
                        mVideoView.seekTo(currentPlayPosition);
                    }
                } else {
                    // Set this boolean to false so that we always seek through the buffered data
                    // from now on.
                    isAllBuffered = false;
                    // Makes onStopTrackingTouch hide the controls and show the spinner until the
                    // next buffering update.
                    isBuffering = true;
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Treat the binder as a local object (Same process).
            mAudioPlaybackBinder = (AudioPlaybackService.AudioPlaybackBinder) service;
            mAudioPlaybackBinder.addCallbackInterface(VideoPlayerActivity.this);

            // If we are returning to a running service.
            if (!isNewIntent) {
                // Set the instance variables to the values stored in the service.
                mCurrentMediaUrl = mAudioPlaybackBinder.getCurrentMediaUrl();
                onAudioPlaybackPreparedListener();
            }
            else {
                // Audio cannot be started in onCreate because the binder only exists from this
                // point on. Video paths are set in onCreate instead.
                if (isAudioUrl()) {
                    mAudioPlaybackBinder.setAudioPath(mCurrentMediaUrl, mTitle, getIntent());
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mAudioPlaybackBinder = null;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        mBottomControls = findViewById(R.id.activity_video_player_layout_bottom_controls);
        mControls = findViewById(R.id.activity_video_player_layout_controls);
        // Set the listener for touching the screen.
        mControls.setOnTouchListener(onTouchListener);

        mSeekBar = (SeekBar) findViewById(R.id.activity_video_player_seekbar);
        mSeekBar.setOnSeekBarChangeListener(onSeekBarListener);

        mPlayButton = (ImageButton) findViewById(R.id.activity_video_player_button_play);
        mPlayButton.setOnClickListener(onPlayButtonListener);

        mQualityButton = (ImageButton) findViewById(R.id.activity_video_player_button_quality);
        mQualityButton.setOnClickListener(onQualityButtonListener);

        ImageButton subtitlesButton = (ImageButton) findViewById(R.id.activity_video_player_button_subtitles);
        subtitlesButton.setOnClickListener(onSubtitlesButtonListener);

        mTimeElapsedTextView = (TextView) findViewById(R.id.activity_video_player_text_time_elapsed);
        mTimeTotalTextView = (TextView) findViewById(R.id.activity_video_player_text_time_total);

        mSubtitlesTextView = (TextView) findViewById(R.id.activity_video_player_text_subtitles);
        mSubtitlesTextView.setTextSize(SharedPreferencesManager.getSubtitlesFontSize(getApplicationContext()));

        mProgressBar = (ProgressBar) findViewById(R.id.activity_video_player_progressbar);

        mPlaceHolder = findViewById(R.id.activity_video_player_layout_audio_placeholder);

        mVideoView = (VideoView) findViewById(R.id.activity_video_player_view);
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnCompletionListener(onCompletitionListener);
        mVideoView.setOnErrorListener(onErrorListener);

        showProgressBar();

        // Stash video data from intent.
        isNewIntent = getIntent().getBooleanExtra(EXTRA_IS_NEW_INTENT, true);
        mVideoClipType = getIntent().getStringExtra(EXTRA_VIDEO_CLIP_TYPE);
        mVideoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, -1);
        mTitle = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        mVideoUrlHigh = getIntent().getStringExtra(EXTRA_URL_VIDEO_HIGH);
        mVideoUrlLow = getIntent().getStringExtra(EXTRA_URL_VIDEO_LOW);
        mAudioUrlHigh = getIntent().getStringExtra(EXTRA_URL_AUDIO_HIGH);
        mAudioUrlLow = getIntent().getStringExtra(EXTRA_URL_AUDIO_LOW);
        startAudio = getIntent().getBooleanExtra(EXTRA_START_AUDIO, false);
        mAdId = getIntent().getLongExtra(EXTRA_AD_ID, -1);
        mAdUrl = getIntent().getStringExtra(EXTRA_URL_AD);
        isAdBefore = getIntent().getBooleanExtra(EXTRA_AD_BEFORE, false);
        mPermission = getIntent().getStringExtra(EXTRA_PERMISSION);

        mSpiceManager = new SpiceManager(TorahSpiceService.class);
        mSubtitlesListAdapter = new SubtitlesListAdapter(getApplicationContext());
        mCategoriesListAdapter = new CategoriesListAdapter(getApplicationContext());
        mCategoriesListAdapter.setAdapterType(CategoriesListAdapter.TYPE_DIALOG);
        mSubtitleManager = new SubtitleManager(getApplicationContext(), mSpiceManager);

        String applicationLanguage = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

        // Load the list of all categories and the dialog text if this activity is new.
        if (savedInstanceState == null) {
            mLanguage = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
            String deviceId = TorahApplication.getDeviceId(getApplicationContext());
            String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());

            // In RoboSpice a cache duration of ALWAYS_EXPIRED (-1) treats cached data as expired. The request
            // always hits the network and stores the result under the key. The restore branch
            // below passes ALWAYS_RETURNED (0), which accepts cached data of any age, to reuse these results without
            // a new fetch.
            mSpiceManager.execute(new GetCategoriesAllRequest(TorahApplication.convertFromJavaLocale(applicationLanguage)), KEY_JSON_CACHE_CATEGORIES_ALL,
                    DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
            mSpiceManager.execute(new GetVideoDialogTextRequest(TorahApplication.convertFromJavaLocale(applicationLanguage), authToken, deviceId), KEY_JSON_CACHE_VIDEO_DIALOG_TEXT,
                    DurationInMillis.ALWAYS_EXPIRED, new VideoDialogTextRequestListener());
        }
        // Otherwise retrieve the currently cached data.
        else {
            mLanguage = savedInstanceState.getString(EXTRA_LANGUAGE);
            mSpiceManager.getFromCache(CategoriesList.class, KEY_JSON_CACHE_CATEGORIES_ALL, DurationInMillis.ALWAYS_RETURNED, new CategoriesRequestListener());
            mSpiceManager.getFromCache(String.class, KEY_JSON_CACHE_VIDEO_DIALOG_TEXT, DurationInMillis.ALWAYS_RETURNED, new VideoDialogTextRequestListener());
        }

        // If we are opening a new video/audio, restart the audio service and set the media path.
        if (isNewIntent) {
            // Stopping and then starting the service resets it for the new media. Because the
            // service is started and not only bound, it keeps running after unbindService in
            // onDestroy.
            Intent intent = new Intent(VideoPlayerActivity.this, AudioPlaybackService.class);
            stopService(intent);
            startService(intent);

            // If an ad is supposed to be playing, play the ad then the video or audio clip.
            if (isAdBefore) {
                // The ad is never an audio URL, so the ad always goes to the VideoView below.
                mCurrentMediaUrl = mAdUrl;
                // Load the subtitles for the ad.
                mSubtitleManager.downloadSubtitles(mAdId, true);
            }
            // No ad, start playing video or audio clip.
            else {
                // Load subtitles for the selected video.
                mSubtitleManager.downloadSubtitles(mVideoId, false);
                setCurrentPlaybackUrl(startAudio);
            }

            // Audio URLs are handed to the service in onServiceConnected. Only video is set here.
            if (!isAudioUrl()) {
                mVideoView.setVideoPath(mCurrentMediaUrl);
            }
        }
        // If we are returning to a running audio playback, load the subtitles and the audio url.
        else {
            mSubtitleManager.downloadSubtitles(mVideoId, false);
            // Resuming a running service is always treated as audio. onServiceConnected later
            // replaces this URL with the one held by the service.
            setCurrentPlaybackUrl(true);
        }

        Intent serviceIntent = new Intent(VideoPlayerActivity.this, AudioPlaybackService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release the runnables.
        timeThread = null;
        subtitlesThread = null;

        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mSubtitlesTextView.setTextSize(SharedPreferencesManager.getSubtitlesFontSize(getApplicationContext()));
        hideControls();
        isPaused = false;
        // Start updating the play progress and elapsed time text.
        mVideoView.postDelayed(timeThread, 1000);

        // Check if the current play position and the last recorded position are not the same, and
        // seek to the last recorded position.
        if (!isAudioUrl()) {
            if (mVideoView.getCurrentPosition() != mCurrentMediaPosition) {
                mVideoView.seekTo(mCurrentMediaPosition);
            }

            // Restore the play button image view.
            if (!mVideoView.isPlaying()) {
                mPlayButton.setImageResource(R.drawable.ic_play);
            }
        } else {
            if (mAudioPlaybackBinder != null && mAudioPlaybackBinder.isPlaybackPaused()) {
                mPlayButton.setImageResource(R.drawable.ic_play);
            }
            // Audio is not prepared again on return, so the subtitle loop that stopped while
            // paused is restarted here from the current position.
            if (mAudioPlaybackBinder != null) {
                restartSubtitles(mAudioPlaybackBinder.getCurrentPlaybackPosition());
            }
        }

        // Resume playing the ad if we were still watching it.
        if (mCurrentMediaUrl.equals(mAdUrl)) {
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stash the current position and pause the video playback.
        isPaused = true;
        // The position is only stashed for video. Audio keeps playing in the service while the
        // activity is paused.
        if (!isAudioUrl() && mVideoView.isPlaying()) {
            mCurrentMediaPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mSpiceManager.start(this);

        String applicationLanguage = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

        // If the application language changed, fetch the categories and the dialog text again.
        if (!mLanguage.equals(applicationLanguage)) {
            mLanguage = applicationLanguage;
            String deviceId = TorahApplication.getDeviceId(getApplicationContext());
            String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());

            mSpiceManager.execute(new GetCategoriesAllRequest(TorahApplication.convertFromJavaLocale(applicationLanguage)), KEY_JSON_CACHE_CATEGORIES_ALL,
                    DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
            mSpiceManager.execute(new GetVideoDialogTextRequest(TorahApplication.convertFromJavaLocale(applicationLanguage), authToken, deviceId), KEY_JSON_CACHE_VIDEO_DIALOG_TEXT,
                    DurationInMillis.ALWAYS_EXPIRED, new VideoDialogTextRequestListener());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Video reports when the player is left, while the SpiceManager still runs. Audio reports
        // only when paused, since a playing audio stream reports through its completion callback.
        if (isFinishing()) {
            if (!isAudioUrl()) {
                sendTrackingData();
            } else if (mAudioPlaybackBinder.isPlaybackPaused()) {
                sendTrackingData();
            }
        }

        mSpiceManager.shouldStop();
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_TRACKING_DATA_SENT, isTrackingDataSent);
        outState.putString(EXTRA_LANGUAGE, mLanguage);
        // Audio position lives in the service, so only the video position is saved.
        if (!isAudioUrl()) {
            outState.putInt(KEY_VIDEO_PLAYER_POSITION, mCurrentMediaPosition);
        }
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        isTrackingDataSent = savedInstanceState.getBoolean(KEY_IS_TRACKING_DATA_SENT);
        if (!isAudioUrl()) {
            mCurrentMediaPosition = savedInstanceState.getInt(KEY_VIDEO_PLAYER_POSITION);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // When an audio stream is ready, this is the method responsible for selecting the startup UI
    // items and setting up the controls.
    @Override
    public void onAudioPlaybackPreparedListener() {
        // The placeholder image stands in for video while audio plays.
        mPlaceHolder.setVisibility(View.VISIBLE);
        mQualityButton.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(true);

        loadInitialSubtitleLanguage();
        setTotalTimeText(mAudioPlaybackBinder.getTotalPlaybackTime() / 1000);
        mSeekBar.setMax(mAudioPlaybackBinder.getTotalPlaybackTime());

        hideProgressBar();
        resumePlayback();
        showSubtitles();
        // Restart updating the subtitles from the new stream's position, as after a seek.
        restartSubtitles(mAudioPlaybackBinder.getCurrentPlaybackPosition());
    }

    // When the entire length of an audio stream has played, this is the method responsible for
    // handling communication with the backend and streaming ads.
    @Override
    public void onAudioPlaybackCompletitionListener() {
        // The ad was already played before the media, track played media and show dialogs.
        if (isAdBefore) {
            Log.i(TAG, "Attempting to send tracking data and show dialogs.");
            sendTrackingData();
            showDialogs();
        }
        // If there is an ad to play after the media.
        else if (mAdUrl != null) {
            Log.i(TAG, "Attempting to send tracking data and show dialogs.");
            // Track played media before the ad.
            sendTrackingData();
            Log.i(TAG, "Starting to play ad.");
            // Load ad subtitles.
            mSubtitleManager.downloadSubtitles(mAdId, true);
            mVideoView.setVisibility(View.GONE);
            showProgressBar();
            mCurrentMediaUrl = mAdUrl;
            mCurrentMediaPosition = 0;
            mVideoView.setVideoPath(mCurrentMediaUrl);
            mVideoView.requestFocus();
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.start();
        }
        // Otherwise show dialogs.
        else {
            Log.i(TAG, "Attempting to send tracking data and show dialogs.");
            sendTrackingData();
            showDialogs();
        }
    }

    @Override
    public void onAudioPlaybackErrorListener() {
        Log.e(TAG, "Cannot play this audio file.");
        hideProgressBar();
    }

    @Override
    public void onAudioPlaybackBufferingListener(int percent) {
        if (isAudioUrl()) {
            // The same percent-to-ms conversion as for video, using the service's total time.
            mCurrentBufferingPosition = (mAudioPlaybackBinder.getTotalPlaybackTime() * percent) / 100;
            mSeekBar.setSecondaryProgress(mCurrentBufferingPosition);

            if (isBuffering) {
                hideProgressBar();
            }
        }
    }

    private boolean controlsAreVisible() {
        // The action bar visibility is the single source of truth for whether the controls are
        // shown.
        return getSupportActionBar().isShowing();
    }

    // Use system methods to hide/show the non-fullscreen ActionBar and status bar for API level 11
    // and higher.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showControls() {
        // Controls stay hidden while the spinner shows. The play button is never shown during the
        // ad.
        if (!isBuffering) {
            mControls.setVisibility(View.VISIBLE);
            mBottomControls.setVisibility(View.VISIBLE);

            if (!mCurrentMediaUrl.equals(mAdUrl)) {
                mPlayButton.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The subtitles sit above the bottom controls while these are visible. hideControls
            // moves them back to the bottom edge.
            params.addRule(RelativeLayout.ABOVE, R.id.activity_video_player_layout_bottom_controls);
            mSubtitlesTextView.setLayoutParams(params);

            getSupportActionBar().show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mVideoView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            }
        }
    }

    // Use system methods to hide/show the non-fullscreen ActionBar and status bar for API level 11
    // and higher.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideControls() {
        // Resetting the timestamp to 0 stops the auto-hide check in timeThread until the next
        // touch or button press.
        mControlsLastActionTime = 0;
        mBottomControls.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mSubtitlesTextView.setLayoutParams(params);

        getSupportActionBar().hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mVideoView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        }
    }

    private void pausePlayback() {
        // The button image shows the action available next: play while paused, pause while
        // playing.
        mPlayButton.setImageResource(R.drawable.ic_play);
        if (isAudioUrl()) {
            mAudioPlaybackBinder.pause();
        } else {
            mVideoView.pause();
        }
    }

    private void resumePlayback() {
        mPlayButton.setImageResource(R.drawable.ic_pause);
        if (isAudioUrl()) {
            mAudioPlaybackBinder.play();
        } else {
            mVideoView.start();
        }
    }

    /**
     * mCurrentMediaUrl must be set before this is called. The ad URL counts as video. A null audio
     * URL simply never matches.
     */
    private boolean isAudioUrl() {
        if (mCurrentMediaUrl.equals(mAudioUrlHigh) || mCurrentMediaUrl.equals(mAudioUrlLow)) {
            return true;
        }
        return false;
    }

    private void showProgressBar() {
        // isBuffering also blocks showControls, and it is cleared by the next buffering update.
        isBuffering = true;
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        isBuffering = false;
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showSubtitles() {
        // Only the flag is set here. The subtitle loop fills the text on its next run.
        isSubtitleShowing = true;
    }

    private void hideSubtitles() {
        isSubtitleShowing = false;
        mSubtitlesTextView.setText("");
    }

    /**
     * Restarts the subtitle loop from the line at the given playback position.
     */
    private void restartSubtitles(int position) {
        mVideoView.removeCallbacks(subtitlesThread);
        mSubtitleLineIndex = mSubtitleManager.getSubtitleLineIndex(position);
        mVideoView.post(subtitlesThread);
    }

    /**
     * The argument shadows the startAudio field. The high URL is chosen only with the high-quality
     * preference and only when present. Otherwise the low URL is chosen if present. If neither
     * applies, the result is null.
     */
    private void setCurrentPlaybackUrl(boolean startAudio) {
        if (startAudio) {
            boolean isHighQuality = SharedPreferencesManager.getPlaybackQuality(getApplicationContext());
            if (mAudioUrlHigh != null) {
                if (isHighQuality) {
                    mCurrentMediaUrl = mAudioUrlHigh;
                } else {
                    if (mAudioUrlLow != null) {
                        mCurrentMediaUrl = mAudioUrlLow;
                    } else {
                        mCurrentMediaUrl = null;
                    }
                }
            } else {
                if (mAudioUrlLow != null) {
                    mCurrentMediaUrl = mAudioUrlLow;
                } else {
                    mCurrentMediaUrl = null;
                }
            }
        } else {
            boolean isHighQuality = SharedPreferencesManager.getPlaybackQuality(getApplicationContext());
            if (mVideoUrlHigh != null) {
                if (isHighQuality) {
                    mCurrentMediaUrl = mVideoUrlHigh;
                } else {
                    if (mVideoUrlLow != null) {
                        mCurrentMediaUrl = mVideoUrlLow;
                    } else {
                        mCurrentMediaUrl = null;
                    }
                }
            } else {
                if (mVideoUrlLow != null) {
                    mCurrentMediaUrl = mVideoUrlLow;
                } else {
                    mCurrentMediaUrl = null;
                }
            }
        }
    }

    private void updateElapsedTimeText(int currentPlayPosition) {
        // Compute and format elapsed time.
        int totalSeconds = currentPlayPosition / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Set the time elapsed text view.
        if (minutes <= 9 && seconds <= 9) {
            mTimeElapsedTextView.setText("0" + minutes + ":0" + seconds);
        } else if (minutes <= 9 && seconds > 9) {
            mTimeElapsedTextView.setText("0" + minutes + ":" + seconds);
        } else if (minutes > 9 && seconds <= 9) {
            mTimeElapsedTextView.setText(minutes + ":0" + seconds);
        } else if (minutes > 9 && seconds > 9) {
            mTimeElapsedTextView.setText(minutes + ":" + seconds);
        }
    }

    /**
     * Takes whole seconds, not ms, and formats them as mm:ss with no hours field.
     */
    private void setTotalTimeText(int duration) {
        int totalMinutes = duration / 60;
        int totalSeconds = duration % 60;

        if (totalMinutes <= 9 && totalSeconds <= 9) {
            mTimeTotalTextView.setText("0" + totalMinutes + ":0" + totalSeconds);
        } else if (totalMinutes <= 9 && totalSeconds > 9) {
            mTimeTotalTextView.setText("0" + totalMinutes + ":" + totalSeconds);
        } else if (totalMinutes > 9 && totalSeconds <= 9) {
            mTimeTotalTextView.setText(totalMinutes + ":0" + totalSeconds);
        } else if (totalMinutes > 9 && totalSeconds > 9) {
            mTimeTotalTextView.setText(totalMinutes + ":" + totalSeconds);
        }
    }

    // Show the current subtitle line according to its timing information and set the delay until
    // the next update.
    private void updateSubtitles(long currentVideoPosition) {
        // The index only advances when a line is displayed. The delay set here decides when
        // subtitlesThread runs next.
        SubtitleLine subtitleLine = mSubtitleManager.getSubtitleLine(mSubtitleLineIndex);
        // No subtitles were found, or the next subtitles have not been found yet.
        if (subtitleLine == null) {
            mSubtitlesTextView.setText("");
            // With no line available, the text is blanked and the check is retried in one second.
            mSubtitleLineDuration = 1000;
        }
        // There is subtitle information to display.
        else {
            String text = subtitleLine.getContent();
            long duration = subtitleLine.getDuration();
            long startTime = subtitleLine.getStartTime();

            // The current subtitle line has already started.
            if (startTime < currentVideoPosition) {
                mSubtitlesTextView.setText(Html.fromHtml(text));
                // This shows the rest of a line already in progress. For example, a line starting
                // at 5000 with duration 2000, checked at 5600, schedules the next check in 1400
                // ms. If the line has already ended, the delay is negative and the handler runs
                // the next check at once.
                mSubtitleLineDuration = (startTime + duration) - currentVideoPosition;
                mSubtitleLineIndex++;
            }
            // The current video position lines up with the next position of a subtitle line.
            else if (startTime == currentVideoPosition) {
                mSubtitlesTextView.setText(Html.fromHtml(text));
                mSubtitleLineDuration = duration;
                mSubtitleLineIndex++;
            }
            // Skip subtitle line checking until it is time to display the next subtitle line.
            else if (startTime > currentVideoPosition) {
                // While the user has paused, the last line stays visible instead of being blanked.
                if (!isUserPaused) {
                    mSubtitlesTextView.setText("");
                }
                // Waits exactly until the next line starts. For example, a line starting at 8000
                // checked at 6500 gives 1500 ms.
                mSubtitleLineDuration = startTime - currentVideoPosition;
            }
        }
    }

    // When starting from the beginning, load the subtitles in the application language if it is
    // available, otherwise in the first available language.
    private void loadInitialSubtitleLanguage() {
        // This only runs when starting from the beginning. It falls back to the first listed
        // language when the application language has no track. With an empty list, the application
        // language is loaded anyway.
        if (mCurrentMediaPosition == 0) {
            mCurrentSubtitlesLanguage = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
            String languageCode = TorahApplication.convertFromJavaLocale(mCurrentSubtitlesLanguage);
            List<Subtitle> subtitleList = mSubtitleManager.getSubtitleList();
            boolean found = false;
            for (Subtitle s : subtitleList) {
                if (languageCode.equals(s.getAbreviatedLanguage())) {
                    mCurrentSubtitlesLanguage = s.getLanguage();
                    found = true;
                    break;
                }
            }
            if (!found && subtitleList.size() > 0) {
                mCurrentSubtitlesLanguage = subtitleList.get(0).getLanguage();
            }
            mSubtitleManager.loadSubtitle(mCurrentSubtitlesLanguage);
        }
    }

    // Show the dialog that allows the user to rate videos.
    private void showRateDialog(final boolean finishActivity) {
        Log.i(TAG, "Showing rate dialog.");

        // Pause video playback if we are streaming video.
        if (!isAudioUrl()) {
            pausePlayback();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
        builder.setTitle(getString(R.string.text_video_rate_dialog_title));
        builder.setAdapter(mCategoriesListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long categoryId = mCategoriesListAdapter.getItemId(which);
                String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
                String deviceId = TorahApplication.getDeviceId(getApplicationContext());

                mSpiceManager.execute(new PostVideoRatingRequest(mVideoId, categoryId, authToken, deviceId), KEY_JSON_CACHE_RATE,
                        DurationInMillis.ALWAYS_EXPIRED, new RateRequestListener());
                dialog.dismiss();
                // The rate request is queued before the activity finishes. Its toast uses the
                // application context.
                if (finishActivity) {
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (finishActivity) {
                    finish();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Show the dialog text received from the server.
    private void showTextDialog() {
        Log.i(TAG, "Showing text dialog.");

        // Pause playback.
        pausePlayback();

        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
        builder.setMessage(mDialogText);
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Finish the activity if the rate dialog is not supposed to be displayed.
                if (!SharedPreferencesManager.displayRateDialog(getApplicationContext())) {
                    finish();
                }
                // Addresses are not rated, finish the activity.
                else if (mVideoClipType != null && mVideoClipType.toLowerCase().equals("Address".toLowerCase())) {
                    finish();
                }
                // Otherwise ask the user to rate the video, then finish the activity.
                else {
                    showRateDialog(true);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Clear the dialog text so that it is shown only once.
        mDialogText = null;
    }

    private void showDialogs() {
        // Only show dialogs if the media has been played.
        if (mCurrentMediaPosition > 0) {
            // Return to the video details if the user is watching a video in preview or ppv mode.
            if (mPermission.equals("ppv") || mPermission.equals("preview")) {
                navigateUpToVideoDetails(true);
            }
            // Show the available dialogs.
            else {
                // First attempt to display the dialog text.
                if (mDialogText != null) {
                    showTextDialog();
                }
                // Finish the activity if the rate dialog is not supposed to be displayed.
                else if (!SharedPreferencesManager.displayRateDialog(getApplicationContext())) {
                    finish();
                }
                // Addresses are not rated, finish the activity.
                else if (mVideoClipType != null && mVideoClipType.toLowerCase().equals("Address".toLowerCase())) {
                    finish();
                }
                // Otherwise ask the user to rate the video, then finish the activity.
                else {
                    showRateDialog(true);
                }
            }
        }
    }

    private void sendTrackingData() {
        // Tracking is sent at most once per activity. The flag is saved and restored with the
        // instance state, so it survives recreation. Nothing is sent while the ad is the current
        // URL.
        if (!mCurrentMediaUrl.equals(mAdUrl) && !isTrackingDataSent) {
            Log.i(TAG, "Sending video tracking data to the web server.");

            String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
            String deviceId = TorahApplication.getDeviceId(getApplicationContext());
            // Whole seconds, truncated. For example, 61900 ms reports 61.
            long playTimeLength = mCurrentMediaPosition / 1000;

            // Tracking has no response listener.
            mSpiceManager.execute(new PostTrackingRequest(deviceId, mVideoId, playTimeLength, authToken), KEY_JSON_CACHE_TRACKING,
                    DurationInMillis.ALWAYS_EXPIRED, null);

            // Do not send the top viewed report unless the user has watched at least 10% of the
            // video.
            if (mCurrentMediaPosition > (mVideoView.getDuration() * 10) / 100) {
                long seconds = mCurrentMediaPosition / 1000;

                Tracker t = ((TorahApplication) getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Video Player")
                        .setAction("User Viewed Video with ID")
                        .setLabel(String.valueOf(mVideoId))
                        .setValue(seconds)
                        .build());
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Video Player")
                        .setAction("User Viewed Video with Clip Type")
                        .setLabel(mTitle)
                        .setValue(seconds)
                        .build());
            }

            // Set tracking data as sent and do not send it again.
            isTrackingDataSent = true;
        }
    }

    // Return to the video details, clearing the activities above it, and finish this activity.
    private void navigateUpToVideoDetails(boolean showRestrictedDialog) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", mVideoId);
        intent.putExtra("show_restricted_dialog", showRestrictedDialog);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing details instance in the task
        // instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_video_player, menu);
        // Get the SearchView only for API levels higher than 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.activity_video_player_action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryRefinementEnabled(true);
        }

        // Hide the rate menu button if there are no categories.
        MenuItem rateMenuItem = menu.findItem(R.id.activity_video_player_action_rate);
        // The categories arrive asynchronously, so the rate item stays hidden until the adapter
        // has been filled.
        if (mCategoriesListAdapter.getCount() == 0) {
            rateMenuItem.setVisible(false);
        } else {
            rateMenuItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUpToVideoDetails(false);

                return true;

            case R.id.activity_video_player_action_donate:
                intent = new Intent(this, DonateActivity.class);
                startActivity(intent);

                return true;

            case R.id.activity_video_player_action_share:
                // Pause the video.
                if (!isAudioUrl()) {
                    pausePlayback();
                }

                String videoShareText = SharedPreferencesManager.getVideoShareText(getApplicationContext());
                videoShareText = TorahApplication.parseVideoShareText(getApplicationContext(), videoShareText, mTitle);

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, videoShareText);
                startActivity(Intent.createChooser(sharingIntent, getText(R.string.text_share_video_dialog)));

                return true;

            case R.id.activity_video_player_action_search:
                // From Honeycomb on, the SearchView action view handles search. Older versions use
                // the search dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    onSearchRequested();
                }

                return true;

            case R.id.activity_video_player_action_rate:
                showRateDialog(false);

                return true;

            case R.id.activity_video_player_action_favorites:
                intent = new Intent(this, VideosListActivity.class);
                intent.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_FAVORITES);
                startActivity(intent);

                return true;

            case R.id.activity_video_player_action_feedback:
                intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);

                return true;

            case R.id.activity_video_player_action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class CategoriesRequestListener implements RequestListener<CategoriesList> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Hide the progress bar that was initially shown.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onRequestSuccess(CategoriesList categories) {
            mProgressBar.setVisibility(View.INVISIBLE);

            // Fill the rating list with the categories.
            if (categories != null) {
                mCategoriesListAdapter.setAdapterList(categories.getCategories());
                // The menu was built while the adapter was empty: rebuild it to show the rate item.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private class VideoDialogTextRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException.getCause() instanceof HttpClientErrorException) {
                HttpClientErrorException e = (HttpClientErrorException) spiceException.getCause();
                // On 403 the stored token is reset and MainActivity is opened with a refresh flag.
                // If MainActivity is already in the task, CLEAR_TOP finishes the activities above
                // it, this one included.
                if (e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    SharedPreferencesManager.resetAuthToken(getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("needs_refresh", true);
                    intent.putExtra("needs_refresh_toast", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onRequestSuccess(String dialogText) {
            mDialogText = dialogText;
        }
    }

    private class RateRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_video_rate_error), Toast.LENGTH_LONG).show();

            if (spiceException.getCause() instanceof HttpClientErrorException) {
                HttpClientErrorException e = (HttpClientErrorException) spiceException.getCause();
                // The same 403 handling applies as for the dialog text request, shown after the
                // failure toast.
                if (e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    SharedPreferencesManager.resetAuthToken(getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("needs_refresh", true);
                    intent.putExtra("needs_refresh_toast", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onRequestSuccess(String response) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_video_rate_success), Toast.LENGTH_LONG).show();
        }
    }
}
