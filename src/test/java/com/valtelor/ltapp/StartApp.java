/*
 * Boots the app from SplashActivity against the content server, follows the intent the splash
 * starts to MainActivity, and waits until each of four pager pages shows at least two texts before
 * printing them. tab finds each page's fragment by the tag that FragmentPagerAdapter gives it.
 * collect walks that page's view tree depth-first, skipping hidden views and asking list adapters
 * for every row.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: opens the launcher against the replacement server, lets the splash download
 * chain run to MainActivity, and prints what each of the four tabs shows.
 */
public class StartApp extends TestHost {

	@Test
	public void start() {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper's clock by a second, so the splash's timed
				// steps run without real waiting.
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return splash.get().isFinishing();
			}
		});
		// started pops the intent the splash launched; its class is checked before MainActivity is
		// built from it, extras included.
		Intent main = started(splash.get());
		assertTrue(main.getComponent().getClassName().endsWith("MainActivity"));
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 4; i++) {
					// A page with fewer than two texts counts as not yet loaded; a page with no
					// view yields an empty list.
					if (tab(activity, i).size() < 2) {
						return false;
					}
				}
				return true;
			}
		});
		String[] tabs = { "Home", "All videos", "Inspire", "News" };
		for (int i = 0; i < tabs.length; i++) {
			System.out.println("== " + tabs[i] + " tab: " + tab(activity, i));
		}
	}

	/** The texts that the main pager's page shows. */
	static List<String> tab(MainActivity activity, int position) {
		Fragment page = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.activity_main_viewpager + ":" + position);
		List<String> texts = new ArrayList<String>();
		collect(page.getView(), texts);
		return texts;
	}

	/** Collects the texts that a view shows, with every row of its lists and pagers. */
	static void collect(View view, List<String> texts) {
		// A hidden or gone view adds nothing, and neither does anything beneath it.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Texts that are empty or whitespace-only after trimming are dropped.
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), texts);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
