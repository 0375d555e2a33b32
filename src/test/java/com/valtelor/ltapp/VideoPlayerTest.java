/*
 * Tests VideoPlayerActivity and AudioPlaybackService under Robolectric, where nothing really
 * plays. The player's intent comes from the real detail screen. The test then plays the device's
 * part: it fires the VideoView's prepared and completion listeners, seeks, advances the main
 * looper's clock, and calls the MediaPlayer's buffering listener. Subtitle output is captured into
 * mShown by a TextWatcher that prepare attaches once per player, and waitSubtitle drains it.
 * Bodies the app posts are read back from the server and filtered by this test's random device id.
 * Every screen opened is tracked so its SpiceManager can be stopped afterwards.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.octo.android.robospice.SpiceManager;
import com.valtelor.ltapp.service.AudioPlaybackService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.DonateActivity;
import com.valtelor.ltapp.view.activity.FeedbackActivity;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player (P1-P12), issue 6 item 3 and the audio service (AS1-AS3), each started as the user
 * starts it: the player gets the intent that the detail screen sends, and the VideoView's device
 * events are delivered here. Every test runs on its own device id, so the server's per-device popup
 * count starts afresh.
 */
public class VideoPlayerTest extends TestHost {

	/**
	 * Random per test; posted uses it to pick this test's bodies out of the server's shared
	 * record.
	 */
	private String mDevice;
	/**
	 * Every detail screen and player this test built; tearDownScreens stops their SpiceManagers.
	 */
	private final List<Activity> mActivities = new ArrayList<Activity>();
	/** The texts that the subtitle view showed, from the first prepare on. */
	private final List<String> mShown = new ArrayList<String>();
	/** The MediaPlayer that the last prepare handed to the player. */
	private MediaPlayer mPlayer;
	/** The audio service of the AS tests. */
	private AudioPlaybackService mService;

	/**
	 * The Hebrew line that video 101's Hebrew track shows around two seconds in, as waited for
	 * after seeking to 2000 ms.
	 */
	private static final String HEBREW_1 = "\u05d1\u05e8\u05d5\u05db\u05d9\u05dd \u05d4\u05d1\u05d0\u05d9\u05dd "
			+ "\u05dc\u05d9\u05de\u05d9\u05dd \u05d4\u05e0\u05d5\u05e8\u05d0\u05d9\u05dd.";

	@Before
	public void setUpPlayer() {
		mDevice = "player-" + UUID.randomUUID();
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, mDevice);
		// The player tests run signed in with this token; tests that need another account replace
		// it.
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
	}

	/**
	 * Silences the screens' pending requests, so that no answer reaches a screen after its test
	 * has ended.
	 */
	@After
	public void tearDownScreens() {
		for (Activity activity : mActivities) {
			// The field is read by reflection; a null manager, or one not started, is skipped.
			SpiceManager spiceManager = ReflectionHelpers.getField(activity, "mSpiceManager");
			if (spiceManager != null && spiceManager.isStarted()) {
				spiceManager.shouldStop();
			}
		}
		// Lets whatever stopping posted run before TestHost's teardown waits for the looper to go
		// idle.
		ShadowLooper.idleMainLooper();
		// Only tests that called service() own an extra service. as3 clears mService after
		// destroying its service itself, so that service is not destroyed twice.
		if (mService != null) {
			mService.onDestroy();
		}
	}

	@Test
	public void p1_startPlaysVideoInChosenQuality() {
		Intent intent = playerIntent(102, false);
		VideoPlayerActivity player = start(intent).get();
		// The path is set before any prepare. With video_player_quality unset, the high stream is
		// chosen; the next start, after the preference is set to false, picks _low.
		assertEquals(sBaseUrl + "media/102_high.mp4", video(player).getVideoPath());
		prepare(player);
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		// The 60000 ms duration that prepare sets shows as 01:00.
		assertEquals("01:00", text(player, R.id.activity_video_player_text_time_total));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.activity_video_player_progressbar).getVisibility());

		// commit writes synchronously, so the player started next reads the new value.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("video_player_quality", false).commit();
		assertEquals(sBaseUrl + "media/102_low.mp4", video(start(intent).get()).getVideoPath());
	}

	@Test
	public void p2_adPlaysBeforeOrAfterTheVideo() {
		VideoPlayerActivity player = start(playerIntent(101, false)).get();
		// Video 101 has an ad before it, so the first path is the ad's stream.
		assertEquals(sBaseUrl + "media/ad_901.mp4", video(player).getVideoPath());
		prepare(player);
		// While the ad plays, quality and seeking are unavailable, and a touch does not bring up
		// the play button.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.activity_video_player_button_quality).getVisibility());
		assertFalse(player.findViewById(R.id.activity_video_player_seekbar).isEnabled());
		touch(player);
		assertEquals(View.GONE, player.findViewById(R.id.activity_video_player_button_play).getVisibility());

		// Completion of the ad swaps in the video's path and starts it; only the next prepare
		// enables quality and seeking.
		complete(player);
		assertEquals(sBaseUrl + "media/101_high.mp4", video(player).getVideoPath());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		prepare(player);
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_player_button_quality).getVisibility());
		assertTrue(player.findViewById(R.id.activity_video_player_seekbar).isEnabled());
		// The ad alone sends no track body.
		assertTrue(posted("track").isEmpty());

		// With the ad after it, the video ends, is tracked, and the ad plays before the dialogs.
		player = start(playerIntent(101, false).putExtra("ad_before", false)).get();
		assertEquals(sBaseUrl + "media/101_high.mp4", video(player).getVideoPath());
		// Lets this player's requests finish before prepare, so none of their answers lands in the
		// middle of the end sequence.
		settle(player);
		prepare(player);
		// Playing to 30000 ms means play_timelength is later reported as 30 seconds.
		at(player, 30000);
		complete(player);
		assertEquals(sBaseUrl + "media/ad_901.mp4", video(player).getVideoPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posted("track").size() == 1;
			}
		});
		assertEquals(30L, ((Number) posted("track").get(0).get("play_timelength")).longValue());
		prepare(player);
		assertEquals(View.INVISIBLE, player.findViewById(R.id.activity_video_player_button_quality).getVisibility());
		// The ad after the video ends in the share popup, and no second track body is sent for it.
		at(player, 15000);
		complete(player);
		assertEquals("Enjoyed this lecture? Share it with a friend.", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, posted("track").size());
	}

	@Test
	public void p3_playButtonPausesAndResumes() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		View play = player.findViewById(R.id.activity_video_player_button_play);
		// Each click toggles the shadow's state between PAUSE and START.
		play.performClick();
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		play.performClick();
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
	}

	@Test
	public void p4_touchShowsControlsThatHideAfterThreeSeconds() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		View bottom = player.findViewById(R.id.activity_video_player_layout_bottom_controls);
		// Controls start hidden. Each touch toggles the bottom controls, the play button and the
		// action bar together.
		assertEquals(View.GONE, bottom.getVisibility());
		touch(player);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_player_button_play).getVisibility());
		assertTrue(player.getSupportActionBar().isShowing());
		touch(player);
		assertEquals(View.GONE, bottom.getVisibility());
		assertFalse(player.getSupportActionBar().isShowing());

		// Shown controls hide on a timer: they are still up after 2 s and gone after 4.5 s, which
		// brackets three seconds.
		touch(player);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, bottom.getVisibility());
		assertFalse(player.getSupportActionBar().isShowing());
	}

	@Test
	public void p5_seekBarMovesPlaybackAndResyncsSubtitles() {
		VideoPlayerActivity player = start(playerIntent(101, false)).get();
		playAfterAd(player);
		// At 6000 ms the English track shows its later line; seeking back to 2000 ms must bring
		// the first line back.
		at(player, 6000);
		waitSubtitle(player, "Let us begin.");
		SeekBar bar = (SeekBar) player.findViewById(R.id.activity_video_player_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// With 100% buffered, any target is loaded, so releasing the bar leaves no spinner.
		bufferingUpdate(100);
		drag.onStartTrackingTouch(bar);
		// Touching the bar pauses the video. With the whole stream buffered, each progress change
		// seeks at once.
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		drag.onProgressChanged(bar, 2000, true);
		assertEquals(2000, view(player).getCurrentPosition());
		drag.onStopTrackingTouch(bar);
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.activity_video_player_progressbar).getVisibility());
		waitSubtitle(player, "Welcome to the Days of Awe.");
	}

	@Test
	public void p5_seekPastBufferShowsSpinnerUntilBuffered() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		// 10% of 60 s is 6000 ms buffered, so 30000 ms lies beyond the buffer.
		bufferingUpdate(10);
		SeekBar bar = (SeekBar) player.findViewById(R.id.activity_video_player_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		View spinner = player.findViewById(R.id.activity_video_player_progressbar);
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 30000, true);
		// A target past the buffer is not sought while dragging. It is sought on release, with the
		// spinner shown.
		assertEquals(0, view(player).getCurrentPosition());
		drag.onStopTrackingTouch(bar);
		assertEquals(30000, view(player).getCurrentPosition());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// At 60% the buffer reaches 36000 ms, past the 30000 ms position, so the spinner hides and
		// the secondary progress becomes 60% of 60000.
		bufferingUpdate(60);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertEquals(36000, bar.getSecondaryProgress());
	}

	@Test
	public void p6_qualityDialogSwitchesStreamAtSamePosition() {
		// The test's own service, so its MediaPlayer can later be handed to bufferingUpdate.
		AudioPlaybackService service = service();
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		at(player, 10000);
		View quality = player.findViewById(R.id.activity_video_player_button_quality);
		quality.performClick();
		AlertDialog dialog = dialog();
		assertEquals("Streaming quality", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("Video (high quality)", "Video (low quality)", "Audio (high quality)",
				"Audio (low quality)"), rows(dialog));
		// The checked row is the stream now playing: 0 for high-quality video.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Opening the dialog pauses the video, and cancelling resumes it once the main looper
		// runs.
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

		quality.performClick();
		// Switching to low video sets the new path and seeks to the old 10000 ms before the stream
		// is prepared.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(sBaseUrl + "media/102_low.mp4", video(player).getVideoPath());
		assertEquals(10000, view(player).getCurrentPosition());
		prepare(player);

		quality.performClick();
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		// Choosing audio stops the VideoView and hands playback to the service, which resumes from
		// the same position.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(ShadowVideoView.STOP, video(player).getCurrentVideoState());
		final AudioPlaybackService.AudioPlaybackBinder audio = audio();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !audio.isPlaybackPaused() && audio.getCurrentPlaybackPosition() >= 10000;
			}
		});
		assertEquals(sBaseUrl + "media/102_low.mp3", audio.getCurrentMediaUrl());
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_player_layout_audio_placeholder).getVisibility());
		// The audio stream's buffering reaches the seek bar.
		mPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
		bufferingUpdate(50);
		// 50% of the 60 s audio gives 30000 ms of secondary progress.
		assertEquals(30000, ((SeekBar) player.findViewById(R.id.activity_video_player_seekbar)).getSecondaryProgress());

		// The picked audio quality stays picked; the other one switches the audio.
		quality.performClick();
		assertEquals(3, dialog().getListView().getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !audio.isPlaybackPaused() && audio.getCurrentMediaUrl().endsWith("102_high.mp3");
			}
		});
		quality.performClick();
		assertEquals(2, dialog().getListView().getCheckedItemPosition());
		// Going back to video pauses the service. The video resumes at or after 10000 ms, because
		// the audio moved on while it played.
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(audio.isPlaybackPaused());
		assertEquals(sBaseUrl + "media/102_high.mp4", video(player).getVideoPath());
		assertTrue(view(player).getCurrentPosition() >= 10000);
	}

	@Test
	public void p7_subtitlesShowTheChosenTrackAndTurnOff() {
		VideoPlayerActivity player = start(playerIntent(101, false)).get();
		playAfterAd(player);
		at(player, 2000);
		waitSubtitle(player, "Welcome to the Days of Awe.");
		View button = player.findViewById(R.id.activity_video_player_button_subtitles);
		button.performClick();
		AlertDialog dialog = dialog();
		assertEquals("Subtitle language", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("English", "Hebrew"), rows(dialog));
		// English, row 0, is checked. Picking Hebrew restarts the paused video.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		at(player, 6000);
		waitSubtitle(player, "\u05e0\u05ea\u05d7\u05d9\u05dc.");

		button.performClick();
		// The positive button toggles subtitles, and its label shows which way it will switch.
		Button off = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Subtitles off", off.getText().toString());
		off.performClick();
		ShadowLooper.idleMainLooper();
		TextView text = subtitles(player);
		assertEquals(View.INVISIBLE, text.getVisibility());
		seek(player, 2000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Clearing the view records empty strings, which are not subtitles. Once they are removed,
		// nothing may have shown while subtitles were off, even after a seek and two seconds.
		mShown.removeAll(Arrays.asList(""));
		assertEquals(Arrays.asList(), mShown);

		button.performClick();
		Button on = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Subtitles on", on.getText().toString());
		on.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, text.getVisibility());
		// Turned back on, the chosen Hebrew track shows its line for the 2000 ms position.
		waitSubtitle(player, HEBREW_1);
	}

	@Test
	public void p7_subtitlesRestartWithEachStream() {
		VideoPlayerActivity player = start(playerIntent(101, false)).get();
		prepare(player);
		// During the ad, the ad's own line shows at one second.
		at(player, 1000);
		waitSubtitle(player, "This lecture is brought to you by our friends.");
		// After the ad, the video's subtitles start from its first line.
		complete(player);
		prepare(player);
		at(player, 2000);
		waitSubtitle(player, "Welcome to the Days of Awe.");
		// After a quality switch, a line shows and stays for its duration.
		player.findViewById(R.id.activity_video_player_button_quality).performClick();
		shadowOf(dialog()).clickOnItem(1);
		prepare(player);
		at(player, 6000);
		waitSubtitle(player, "Let us begin.");
		// One more second of clock must leave the same text in place.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Let us begin.", subtitles(player).getText().toString());
	}

	@Test
	public void p7_videoWithoutSubtitlesShowsToast() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		// Waits until the subtitle request is answered, so the toast reflects an answer with no
		// tracks rather than a request still pending.
		settle(player);
		player.findViewById(R.id.activity_video_player_button_subtitles).performClick();
		assertEquals("No subtitles for this video", ShadowToast.getTextOfLatestToast());
		// Unlike the subtitle dialog, the toast leaves the video playing.
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
	}

	@Test
	public void i6_3_initialSubtitleTrackFollowsAppLanguage() {
		// iw is the language code that Java and Android use for Hebrew, so the Hebrew track is the
		// one first chosen.
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		Intent intent = playerIntent(101, false);
		// The tracks are there when the video is prepared.
		VideoPlayerActivity player = start(intent).get();
		prepare(player);
		complete(player);
		// Settling between the ad's end and the video's prepare makes sure the track request has
		// been answered first.
		settle(player);
		prepare(player);
		at(player, 2000);
		waitSubtitle(player, HEBREW_1);
		player.findViewById(R.id.activity_video_player_button_subtitles).performClick();
		// Row 1, Hebrew, is checked.
		assertEquals(1, dialog().getListView().getCheckedItemPosition());

		// The video is prepared before the tracks arrive.
		player = start(intent).get();
		playAfterAd(player);
		at(player, 2000);
		waitSubtitle(player, HEBREW_1);
	}

	@Test
	public void p8_endSendsTrackingThenPopupTextThenRateDialog() {
		ActivityController<VideoPlayerActivity> controller = start(playerIntent(102, false));
		VideoPlayerActivity player = controller.get();
		// The player's requests and its rate item are in place before the end, so the end sequence
		// finds them ready.
		settle(player);
		waitRateItem(player);
		prepare(player);
		at(player, 30000);
		complete(player);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posted("track").size() == 1;
			}
		});
		// The track body carries the video id and the 30 seconds watched.
		assertEquals(102L, ((Number) posted("track").get(0).get("video_id")).longValue());
		assertEquals(30L, ((Number) posted("track").get(0).get("play_timelength")).longValue());
		AlertDialog popup = dialog();
		assertEquals("Enjoyed this lecture? Share it with a friend.", shadowOf(popup).getMessage().toString());
		// The popup leaves the video paused.
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog rate = dialog();
		assertEquals("Rate this video", shadowOf(rate).getTitle().toString());
		assertEquals(Arrays.asList("Family", "Inspiration", "Learning"), rows(rate));
		// Row indexes do not map to category ids in order: row 2 posts category 2 here, while row
		// 0 posts 3 in p9. Picking a row finishes the player.
		shadowOf(rate).clickOnItem(2);
		assertTrue(player.isFinishing());
		// The rating is awaited only after the player is destroyed. The post still arrives, and no
		// second track body is sent.
		controller.pause().stop().destroy();
		waitRated(102, 2);
		assertEquals(1, posted("track").size());
	}

	@Test
	public void p8_endRules() {
		// A preview goes back to the details, which offer the purchase.
		Intent intent = playerIntent(102, false).putExtra("permission", "preview");
		// 5000 ms counts as played; the 0 ms case at the end does not.
		VideoPlayerActivity player = end(intent, 5000);
		Intent details = started(player);
		assertEquals(VideoDetailActivity.class.getName(), details.getComponent().getClassName());
		// The details screen is asked to show its restricted dialog for video 102.
		assertEquals(102L, details.getLongExtra("video_id", -1));
		assertTrue(details.getBooleanExtra("show_restricted_dialog", false));
		assertTrue(player.isFinishing());

		// An address is not rated: the popup text, then the end.
		SharedPreferencesManager.setAuthToken(mApp, "token-member");
		player = end(playerIntent(104, false), 5000);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
		// getLatestAlertDialog still returns the dismissed popup, so its not showing proves that
		// no new dialog opened.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The third player on this device gets no popup text; with rate_dialog off it just ends.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("rate_dialog", false).commit();
		player = end(playerIntent(102, false), 5000);
		assertTrue(player.isFinishing());
		// The latest dialog is still the dismissed one from before, so no dialog opened for this
		// end.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Nothing played: no dialog and no end.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("rate_dialog", true).commit();
		// Ending at position 0 counts as nothing played, so the player stays open and shows
		// nothing.
		player = end(playerIntent(102, false), 0);
		assertFalse(player.isFinishing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void p9_rateFromMenuPostsChosenCategory() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		waitRateItem(player);
		assertTrue(shadowOf(player).clickMenuItem(R.id.activity_video_player_action_rate));
		AlertDialog rate = dialog();
		assertEquals("Rate this video", shadowOf(rate).getTitle().toString());
		assertEquals(Arrays.asList("Family", "Inspiration", "Learning"), rows(rate));
		shadowOf(rate).clickOnItem(0);
		// Row 0, Family, posts category 3.
		waitRated(102, 3);
		waitToast(R.string.text_video_rate_success);
		assertFalse(player.isFinishing());
	}

	@Test
	public void p9_rejectedRatingSignsOut() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		waitRateItem(player);
		// The rating is sent with this token. Its error answer makes the app drop the token and
		// return to MainActivity with needs_refresh set.
		SharedPreferencesManager.setAuthToken(mApp, "token-revoked");
		shadowOf(player).clickMenuItem(R.id.activity_video_player_action_rate);
		shadowOf(dialog()).clickOnItem(0);
		waitToast(R.string.text_video_rate_error);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		Intent main = started(player);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("needs_refresh", false));
	}

	@Test
	public void p10_shareSendsTitleAndShareText() {
		// Both placeholders are filled in: the title from the video and the store address from the
		// app's package name.
		SharedPreferencesManager.setVideoShareText(mApp, "Watch {{video_title}}: {{market_url}}");
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		prepare(player);
		assertTrue(shadowOf(player).clickMenuItem(R.id.activity_video_player_action_share));
		// Sharing pauses the video before the chooser opens.
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		Intent chooser = started(player);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share video via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Lights of Kislev", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Watch Lights of Kislev: http://play.google.com/store/apps/details?id=com.valtelor.ltapp",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void p11_menuOpensScreens() {
		VideoPlayerActivity player = start(playerIntent(102, false)).get();
		int[] items = { R.id.activity_video_player_action_donate, R.id.activity_video_player_action_favorites,
				R.id.activity_video_player_action_feedback, R.id.activity_video_player_action_settings };
		Class<?>[] screens = { DonateActivity.class, VideosListActivity.class, FeedbackActivity.class,
				SettingsActivity.class };
		// started pops each click's intent, so every iteration reads its own.
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(player).clickMenuItem(items[i]));
			Intent intent = started(player);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (screens[i] == VideosListActivity.class) {
				// Favorites opens the list screen with fragment_type 1.
				assertEquals(1, intent.getIntExtra("fragment_type", -1));
			}
		}
		// None of the menu screens finishes the player.
		assertFalse(player.isFinishing());
	}

	@Test
	public void p12_upGoesToDetailsAndLeavingReportsAndUnbinds() {
		ActivityController<VideoPlayerActivity> controller = start(playerIntent(102, false));
		VideoPlayerActivity player = controller.get();
		prepare(player);
		at(player, 20000);
		assertTrue(shadowOf(player).clickMenuItem(android.R.id.home));
		Intent details = started(player);
		assertEquals(VideoDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(102L, details.getLongExtra("video_id", -1));
		assertFalse(details.getBooleanExtra("show_restricted_dialog", true));
		// The flags are compared whole: exactly CLEAR_TOP and SINGLE_TOP, which bring back an
		// existing details screen rather than stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, details.getFlags());
		assertTrue(player.isFinishing());
		// Pausing pauses the video but reports nothing yet; the report is sent on stop.
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
		assertTrue(posted("track").isEmpty());
		// Leaving reports the time watched, once, and unbinds from the audio service.
		controller.stop();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posted("track").size() == 1;
			}
		});
		// 20 seconds, from the 20000 ms position.
		assertEquals(20L, ((Number) posted("track").get(0).get("play_timelength")).longValue());
		controller.destroy();
		// destroy sends no second report.
		assertEquals(1, posted("track").size());
		assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(
				ReflectionHelpers.getField(player, "mServiceConnection")));
	}

	@Test
	public void as1_audioButtonPlaysAudioInTheService() {
		// Registers a fresh service before the player binds to it.
		service();
		Intent intent = playerIntent(102, true);
		// The audio button's intent asks for audio from the start.
		assertTrue(intent.getBooleanExtra("start_audio", false));
		VideoPlayerActivity player = start(intent).get();
		AudioPlaybackService.AudioPlaybackBinder audio = waitPlaying();
		assertEquals(sBaseUrl + "media/102_high.mp3", audio.getCurrentMediaUrl());
		// In audio mode no video path is ever set.
		assertNull(video(player).getVideoPath());
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_player_layout_audio_placeholder).getVisibility());
		// The duration comes from the service's MediaPlayer, whose media info TestHost sets to
		// 60000 ms for server URLs.
		assertEquals("01:00", text(player, R.id.activity_video_player_text_time_total));

		View play = player.findViewById(R.id.activity_video_player_button_play);
		play.performClick();
		assertTrue(audio.isPlaybackPaused());
		play.performClick();
		assertFalse(audio.isPlaybackPaused());

		AudioManager manager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last audio focus request is called as the system would call it.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(manager).getLastAudioFocusRequest().listener;
		// A transient loss of focus pauses the audio, and regaining focus resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(audio.isPlaybackPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(audio.isPlaybackPaused());
	}

	@Test
	public void as1_audioAfterAdShowsTheVideosLines() {
		service();
		VideoPlayerActivity player = start(playerIntent(101, true)).get();
		prepare(player);
		// After the ad, the video's audio plays in the service, and the English subtitles follow
		// the audio's position.
		at(player, 5000);
		complete(player);
		waitPlaying();
		waitSubtitle(player, "Welcome to the Days of Awe.");
	}

	/** Audio plays on while the player is away; back in it, the subtitles go on. */
	@Test
	public void as1_subtitlesGoOnAfterReturningToThePlayer() {
		service();
		ActivityController<VideoPlayerActivity> controller = start(playerIntent(101, true));
		VideoPlayerActivity player = controller.get();
		prepare(player);
		complete(player);
		waitPlaying();
		waitSubtitle(player, "Welcome to the Days of Awe.");
		controller.pause();
		// The audio keeps going through four seconds of clock. On resume it is near 6 s, where the
		// second English line shows.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		controller.resume();
		waitSubtitle(player, "Let us begin.");
	}

	@Test
	public void as2_notificationLeadsBackIntoThePlayer() {
		AudioPlaybackService service = service();
		ActivityController<VideoPlayerActivity> first = start(playerIntent(102, true));
		AudioPlaybackService.AudioPlaybackBinder audio = waitPlaying();
		assertEquals(28346, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Lectures", shadowOf(notification).getContentTitle().toString());
		assertEquals("Lights of Kislev", shadowOf(notification).getContentText().toString());
		// The notification's PendingIntent holds a back stack of three intents: main, the video's
		// details, then the player.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(3, stack.length);
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(VideoDetailActivity.class.getName(), stack[1].getComponent().getClassName());
		assertEquals(102L, stack[1].getLongExtra("video_id", -1));
		assertEquals(VideoPlayerActivity.class.getName(), stack[2].getComponent().getClassName());
		// getBooleanExtra defaults to true here, so the assertion passes only if is_new_intent is
		// present and false.
		assertFalse(stack[2].getBooleanExtra("is_new_intent", true));

		// The user leaves the player; the audio plays on.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Robolectric's MediaPlayer restarts its clock on a start() while playing, which Android
		// ignores and the returning player does; a pause and play keeps the position in its offset.
		View play = first.get().findViewById(R.id.activity_video_player_button_play);
		play.performClick();
		play.performClick();
		first.pause().stop().destroy();
		// onUnbind is called by hand, as the system would after the last client leaves. The
		// service must not stop itself while audio plays.
		service.onUnbind(new Intent(mApp, AudioPlaybackService.class));
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertFalse(audio.isPlaybackPaused());
		// Drains the stops recorded when the first player left, so the later assertNull sees only
		// what the new player does.
		while (shadowOf(mApp).getNextStoppedService() != null) {
		}

		// The notification's player attaches to the running audio.
		VideoPlayerActivity player = start(stack[2]).get();
		// 10 s of idling plus this 1.1 s gives the elapsed text 00:11.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(mApp).getNextStoppedService());
		assertTrue(audio.getCurrentPlaybackPosition() > 10000);
		assertEquals("00:11", text(player, R.id.activity_video_player_text_time_elapsed));
		assertEquals(View.VISIBLE, player.findViewById(R.id.activity_video_player_layout_audio_placeholder).getVisibility());
		player.findViewById(R.id.activity_video_player_button_play).performClick();
		assertTrue(audio.isPlaybackPaused());
	}

	@Test
	public void as3_endOfAudioReportsToThePlayerOrStopsTheService() {
		AudioPlaybackService service = service();
		VideoPlayerActivity player = start(playerIntent(102, true)).get();
		settle(player);
		waitPlaying();
		// 61 s carries past the 60 s audio, so playback ends and the player reports at least 59 s,
		// allowing for slack, and then shows the popup.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posted("track").size() == 1;
			}
		});
		assertTrue(((Number) posted("track").get(0).get("play_timelength")).longValue() >= 59);
		assertEquals("Enjoyed this lecture? Share it with a friend.", shadowOf(dialog()).getMessage().toString());

		// Left while playing, the service plays on, then stops itself at the end.
		ActivityController<VideoPlayerActivity> second = start(playerIntent(102, true));
		// With no player attached, another 61 s runs the audio to its end. The service stops
		// itself and the track count stays at one.
		waitPlaying();
		second.pause().stop().destroy();
		service.onUnbind(new Intent(mApp, AudioPlaybackService.class));
		assertFalse(shadowOf(service).isStoppedBySelf());
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1, posted("track").size());

		// Cleared so that tearDownScreens does not destroy this service a second time.
		mService = null;
		service.onDestroy();
		// Destroying the service leaves the foreground state and removes its notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	// ---------------------------------------------------------------- helpers

	/** An audio service of this test's own, bound wherever the app binds it. */
	private AudioPlaybackService service() {
		// Registering this binder for the plain service intent means later binds, from the app and
		// from audio(), reach this instance, whose state the test inspects.
		mService = Robolectric.setupService(AudioPlaybackService.class);
		Intent intent = new Intent(mApp, AudioPlaybackService.class);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				mService.onBind(intent));
		return mService;
	}

	/**
	 * Binds as a client and runs the main looper until the service reports it is not paused, then
	 * returns the binder for further checks.
	 */
	private AudioPlaybackService.AudioPlaybackBinder waitPlaying() {
		final AudioPlaybackService.AudioPlaybackBinder audio = audio();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !audio.isPlaybackPaused();
			}
		});
		return audio;
	}

	/** Plays the video up to the position and lets it end. */
	private VideoPlayerActivity end(Intent intent, int ms) {
		// Runs the steps of a real end in order: requests settled, menu ready, stream prepared,
		// position reached, then completion. One looper pass then lets the end's dialogs or finish
		// take place.
		VideoPlayerActivity player = start(intent).get();
		settle(player);
		waitRateItem(player);
		prepare(player);
		at(player, ms);
		complete(player);
		ShadowLooper.idleMainLooper();
		return player;
	}

	/** Waits until the rate item of the player's menu is visible. */
	private static void waitRateItem(final VideoPlayerActivity player) {
		// ActionBarSherlock keeps the menu in the object that getSherlock returns. mMenu is null
		// until the menu is built, and the wait allows for that.
		final Object sherlock = ReflectionHelpers.callInstanceMethod(SherlockActivity.class, player, "getSherlock");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Menu menu = ReflectionHelpers.getField(sherlock, "mMenu");
				return menu != null && menu.findItem(R.id.activity_video_player_action_rate).isVisible();
			}
		});
	}

	private void waitRated(final long videoId, final long categoryId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Any rate body with this video, this category and content type video counts.
				// posted has already removed other devices' bodies.
				for (Map<String, Object> body : posted("rate")) {
					if (((Number) body.get("content_id")).longValue() == videoId
							&& ((Number) body.get("category_id")).longValue() == categoryId
							&& "video".equals(body.get("content_type"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * For a video with an ad before it, the first prepare and completion play the ad, and the
	 * second prepare starts the video itself.
	 */
	private void playAfterAd(VideoPlayerActivity player) {
		prepare(player);
		complete(player);
		prepare(player);
	}

	private void bufferingUpdate(int percent) {
		// The listener is read from the field the app set on the MediaPlayer, so mPlayer must be
		// the object the app holds: the last one passed to onPrepared, or the service's.
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(mPlayer, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(mPlayer, percent);
	}

	private static String text(VideoPlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static void touch(VideoPlayerActivity player) {
		// A lone ACTION_UP at (10, 10) with no DOWN before it; the controls react to it as a tap,
		// as p4 shows.
		long now = SystemClock.uptimeMillis();
		player.findViewById(R.id.activity_video_player_layout_controls)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The intent that the detail screen of the video sends on a tap on the poster or the audio button. */
	private Intent playerIntent(long videoId, boolean audio) {
		// Opens the real detail screen, waits for its title to arrive from the server, and clicks
		// the poster or the audio button. The intent the screen starts is returned without
		// launching it.
		Intent intent = new Intent(mApp, VideoDetailActivity.class);
		intent.putExtra("video_id", videoId);
		final VideoDetailActivity detail = track(launch(VideoDetailActivity.class, intent));
		final TextView title = (TextView) detail.findViewById(R.id.fragment_video_text_title);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		detail.findViewById(audio ? R.id.fragment_video_image_play_audio : R.id.fragment_video_layout_play_video)
				.performClick();
		Intent player = started(detail);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		return player;
	}

	private ActivityController<VideoPlayerActivity> start(Intent intent) {
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent);
		// The activity is recorded before setup, which is where its requests start.
		track(controller.get());
		return controller.setup();
	}

	private <T extends Activity> T track(T activity) {
		mActivities.add(activity);
		return activity;
	}

	private static VideoView view(Activity player) {
		return (VideoView) player.findViewById(R.id.activity_video_player_view);
	}

	private static ShadowVideoView video(Activity player) {
		return shadowOf(view(player));
	}

	/** The VideoView's stream is ready (60 s), as the device reports it. */
	private void prepare(Activity player) {
		// A fresh MediaPlayer for each prepare, so complete and bufferingUpdate act on the most
		// recently prepared stream.
		mPlayer = new MediaPlayer();
		TextView text = subtitles(player);
		// The tag marks a view that already has the watcher, so a second prepare on the same
		// player does not add another watcher and record every text twice.
		if (text.getTag() == null) {
			text.setTag(mShown);
			text.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					mShown.add(s.toString());
				}
			});
		}
		// The duration is set before onPrepared runs, so the player reads 60000 ms in it.
		video(player).setDuration(60000);
		video(player).getOnPreparedListener().onPrepared(mPlayer);
	}

	private void complete(Activity player) {
		video(player).getOnCompletionListener().onCompletion(mPlayer);
	}

	/** The video has played up to the given position. */
	private static void at(Activity player, int ms) {
		// seekTo sets the shadow's position directly, and 1.1 s of clock lets the player's timed
		// updates run with it.
		view(player).seekTo(ms);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
	}

	/** The user drags the seek bar to the position. */
	private static void seek(Activity player, int ms) {
		SeekBar bar = (SeekBar) player.findViewById(R.id.activity_video_player_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, ms, true);
		drag.onStopTrackingTouch(bar);
	}

	/** Lets the player's clock run until the condition holds. */
	private static void runUntil(final Callable<Boolean> condition) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Unlike waitFor alone, each poll also advances the clock by 100 ms, so timed
				// subtitle changes come due.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return condition.call();
			}
		});
	}

	private static TextView subtitles(Activity player) {
		return (TextView) player.findViewById(R.id.activity_video_player_text_subtitles);
	}

	/** Waits until the subtitle view has shown the text since the last such wait. */
	private void waitSubtitle(final Activity player, final String text) {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mShown.contains(text);
			}
		});
		// Clearing means the next wait sees only texts shown after this one.
		mShown.clear();
	}

	/** Waits until every request of the screen has been answered and its answer handled. */
	private static void settle(Activity activity) {
		final SpiceManager spiceManager = ReflectionHelpers.getField(activity, "mSpiceManager");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both counts at zero means no request is queued or in flight.
				return spiceManager.getRequestToLaunchCount() == 0 && spiceManager.getPendingRequestCount() == 0;
			}
		});
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails at once if no dialog exists or the latest one has been dismissed.
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	/** The rows that a dialog's list shows. */
	private static List<String> rows(AlertDialog dialog) {
		ListView list = dialog.getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh and walked with StartApp's collector.
			StartApp.collect(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	/** The POST bodies of one kind that this test's device sent. */
	private List<Map<String, Object>> posted(String what) {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> body : sServer.recorded(what)) {
			// A body carries the device either as device_header or as device_id, and a match on
			// either counts.
			if (mDevice.equals(body.get("device_header")) || mDevice.equals(body.get("device_id"))) {
				mine.add(body);
			}
		}
		return mine;
	}

	/** The audio service as a client sees it. */
	private AudioPlaybackService.AudioPlaybackBinder audio() {
		final IBinder[] out = new IBinder[1];
		// Binds with a throwaway connection. The shadow calls onServiceConnected on the main
		// looper, which is idled before the binder is read.
		mApp.bindService(new Intent(mApp, AudioPlaybackService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				out[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		return (AudioPlaybackService.AudioPlaybackBinder) out[0];
	}
}
