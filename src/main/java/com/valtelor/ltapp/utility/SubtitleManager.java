package com.valtelor.ltapp.utility;

import android.content.Context;
import android.util.Log;

import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Subtitle;
import com.valtelor.ltapp.model.SubtitleLine;
import com.valtelor.ltapp.model.SubtitlesList;
import com.valtelor.ltapp.request.GetAdSubtitlesRequest;
import com.valtelor.ltapp.request.GetVideoSubtitlesRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the subtitle tracks of the media being played and the timed lines of the chosen track.
 * Both downloads go through the caller's SpiceManager, which queues requests made before it is
 * started, so downloadSubtitles may be called in onCreate. Results are not cached. Every method
 * and listener runs on the main thread, so the fields need no locking.
 */
public class SubtitleManager {

	private static final String TAG = SubtitleManager.class.getSimpleName();

	private Context mContext = null;
	private SpiceManager mSpiceManager = null;

	/**
	 * Replaced, never changed in place, because SubtitlesListAdapter keeps the list it is given.
	 */
	private List<Subtitle> mSubtitleList = new ArrayList<Subtitle>();
	/**
	 * Sorted by start time. Empty until a track file has been downloaded and parsed.
	 */
	private List<SubtitleLine> mSubtitleLines = new ArrayList<SubtitleLine>();
	/**
	 * False from downloadSubtitles until its reply arrives.
	 */
	private boolean isSubtitleListLoaded = false;
	/**
	 * A language asked for before the track list arrived. It is loaded when the list arrives.
	 */
	private String mPendingLanguage = null;
	/**
	 * Raised by each new download. A reply carrying an older number is stale (for example the ad's
	 * tracks arriving after the video's were asked for) and is dropped.
	 */
	private int mSubtitleListGeneration = 0;
	private int mSubtitleLinesGeneration = 0;

	public SubtitleManager(Context context, SpiceManager spiceManager) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mSpiceManager = spiceManager;
	}

	/**
	 * Asks for the subtitle tracks of an ad (isAd true) or a video. The new set replaces the
	 * current one at once: the track list is empty and no line is shown until the reply arrives.
	 */
	public void downloadSubtitles(long id, boolean isAd) {
		mSubtitleListGeneration++;
		mSubtitleLinesGeneration++;
		mSubtitleList = new ArrayList<Subtitle>();
		mSubtitleLines = new ArrayList<SubtitleLine>();
		isSubtitleListLoaded = false;

		String authToken = SharedPreferencesManager.getAuthToken(mContext);
		String deviceId = TorahApplication.getDeviceId(mContext);

		SpiceRequest<SubtitlesList> request;
		if (isAd) {
			request = new GetAdSubtitlesRequest(id, authToken, deviceId);
		} else {
			request = new GetVideoSubtitlesRequest(id, authToken, deviceId);
		}
		// No cache key: the tracks are always fetched and never stored.
		mSpiceManager.execute(request, new SubtitlesListRequestListener(mSubtitleListGeneration));
	}

	/**
	 * Never null. Empty until the tracks asked for by downloadSubtitles have arrived.
	 */
	public List<Subtitle> getSubtitleList() {
		return mSubtitleList;
	}

	/**
	 * Loads the lines of the track whose getLanguage() equals language. Before the track list has
	 * arrived the language is remembered and loaded when it does. The current lines are dropped at
	 * once, so nothing is shown until the new file is parsed.
	 */
	public void loadSubtitle(String language) {
		mSubtitleLinesGeneration++;
		mSubtitleLines = new ArrayList<SubtitleLine>();

		if (!isSubtitleListLoaded) {
			mPendingLanguage = language;
			return;
		}
		mPendingLanguage = null;

		Subtitle subtitle = findSubtitle(language);
		if (subtitle == null) {
			Log.i(TAG, "No subtitle track for language " + language + ".");
			return;
		}
		downloadSubtitleLines(subtitle);
	}

	/**
	 * The index of the line showing at positionMs or, if none is, of the next line to start. It is
	 * the number of lines when every line has ended, and 0 when nothing is loaded.
	 */
	public int getSubtitleLineIndex(int positionMs) {
		for (int i = 0; i < mSubtitleLines.size(); i++) {
			SubtitleLine line = mSubtitleLines.get(i);
			if (line.getStartTime() + line.getDuration() > positionMs) {
				return i;
			}
		}
		return mSubtitleLines.size();
	}

	/**
	 * Null when nothing is loaded or index is outside the loaded lines.
	 */
	public SubtitleLine getSubtitleLine(int index) {
		if (index < 0 || index >= mSubtitleLines.size()) {
			return null;
		}
		return mSubtitleLines.get(index);
	}

	private Subtitle findSubtitle(String language) {
		if (language == null) {
			return null;
		}
		for (Subtitle subtitle : mSubtitleList) {
			if (language.equals(subtitle.getLanguage())) {
				return subtitle;
			}
		}
		return null;
	}

	private void downloadSubtitleLines(Subtitle subtitle) {
		if (subtitle.getUrl() == null) {
			return;
		}
		mSpiceManager.execute(new SubtitleFileRequest(subtitle.getUrl()),
				new SubtitleLinesRequestListener(mSubtitleLinesGeneration));
	}

	private class SubtitlesListRequestListener implements RequestListener<SubtitlesList> {

		private int mGeneration;

		public SubtitlesListRequestListener(int generation) {
			mGeneration = generation;
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			// The list stays empty, and a pending language stays pending for the next download.
			Log.e(TAG, "Could not load the subtitle tracks.");
		}

		@Override
		public void onRequestSuccess(SubtitlesList result) {
			if (mGeneration != mSubtitleListGeneration) {
				return;
			}
			List<Subtitle> subtitles = null;
			if (result != null) {
				subtitles = result.getSubtitles();
			}
			mSubtitleList = subtitles != null ? subtitles : new ArrayList<Subtitle>();
			isSubtitleListLoaded = true;

			if (mPendingLanguage != null) {
				String language = mPendingLanguage;
				mPendingLanguage = null;
				Subtitle subtitle = findSubtitle(language);
				// The player asks for the application language (a Java code such as "iw") before
				// the list arrives: take the track of that language in server form, as the player
				// does when the list is already there, else the first track.
				if (subtitle == null) {
					String languageCode = TorahApplication.convertFromJavaLocale(language);
					for (Subtitle s : mSubtitleList) {
						if (languageCode.equals(s.getAbreviatedLanguage())) {
							subtitle = s;
							break;
						}
					}
				}
				if (subtitle == null && !mSubtitleList.isEmpty()) {
					subtitle = mSubtitleList.get(0);
				}
				if (subtitle != null) {
					downloadSubtitleLines(subtitle);
				}
			}
		}
	}

	private class SubtitleLinesRequestListener implements RequestListener<SubtitleLine[]> {

		private int mGeneration;

		public SubtitleLinesRequestListener(int generation) {
			mGeneration = generation;
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			Log.e(TAG, "Could not load the subtitle file.");
		}

		@Override
		public void onRequestSuccess(SubtitleLine[] result) {
			// A newer loadSubtitle or downloadSubtitles has been asked for since.
			if (mGeneration != mSubtitleLinesGeneration || result == null) {
				return;
			}
			List<SubtitleLine> lines = new ArrayList<SubtitleLine>(result.length);
			Collections.addAll(lines, result);
			mSubtitleLines = lines;
		}
	}

	/**
	 * Downloads one SRT file and parses it on RoboSpice's thread.
	 */
	private static class SubtitleFileRequest extends SpiceRequest<SubtitleLine[]> {

		private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

		private String url;

		public SubtitleFileRequest(String url) {
			super(SubtitleLine[].class);
			setRetryPolicy(null);
			this.url = url;
		}

		@Override
		public SubtitleLine[] loadDataFromNetwork() throws Exception {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			try {
				int responseCode = urlConnection.getResponseCode();
				if (responseCode < 200 || responseCode > 299) {
					throw new IOException("Subtitle file answered " + responseCode + ": " + url);
				}
				InputStream inputStream = urlConnection.getInputStream();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
				}
				inputStream.close();
				List<SubtitleLine> lines = parseSrt(new String(outputStream.toByteArray(), "UTF-8"));
				return lines.toArray(new SubtitleLine[lines.size()]);
			} finally {
				urlConnection.disconnect();
			}
		}

		/**
		 * SRT: blocks separated by blank lines, each an index line, a "hh:mm:ss,mmm -->
		 * hh:mm:ss,mmm" line and one or more text lines. The text lines are joined with "<br>".
		 * Blocks without a valid timing line are skipped. The result is sorted by start time.
		 */
		static List<SubtitleLine> parseSrt(String text) {
			List<SubtitleLine> lines = new ArrayList<SubtitleLine>();
			if (text.startsWith("\uFEFF")) {
				text = text.substring(1);
			}
			String[] rows = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");

			int i = 0;
			while (i < rows.length) {
				String row = rows[i].trim();
				int arrow = row.indexOf("-->");
				if (arrow < 0) {
					i++;
					continue;
				}
				long start = parseTime(row.substring(0, arrow));
				long end = parseTime(row.substring(arrow + 3));
				i++;
				StringBuilder content = new StringBuilder();
				while (i < rows.length && rows[i].trim().length() > 0) {
					if (content.length() > 0) {
						content.append("<br>");
					}
					content.append(rows[i].trim());
					i++;
				}
				if (start >= 0 && end >= 0) {
					SubtitleLine line = new SubtitleLine();
					line.setStartTime(start);
					line.setDuration(Math.max(0, end - start));
					line.setContent(content.toString());
					lines.add(line);
				}
			}

			Collections.sort(lines, new Comparator<SubtitleLine>() {
				@Override
				public int compare(SubtitleLine a, SubtitleLine b) {
					return a.getStartTime() < b.getStartTime() ? -1 : (a.getStartTime() == b.getStartTime() ? 0 : 1);
				}
			});
			return lines;
		}

		/**
		 * Milliseconds for the first "h:mm:ss,mmm" (or with a dot) in the text, or -1.
		 */
		private static long parseTime(String text) {
			Matcher matcher = TIME_PATTERN.matcher(text);
			if (!matcher.find()) {
				return -1;
			}
			long hours = Long.parseLong(matcher.group(1));
			long minutes = Long.parseLong(matcher.group(2));
			long seconds = Long.parseLong(matcher.group(3));
			String fraction = matcher.group(4);
			long millis = Long.parseLong(fraction);
			// ",5" means 500 ms and ",05" 50 ms.
			for (int n = fraction.length(); n < 3; n++) {
				millis *= 10;
			}
			return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
		}
	}
}
