package com.valtelor.ltapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.valtelor.ltapp.service.AudioPlaybackService;
import com.valtelor.ltapp.service.TorahSpiceService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tests and runs: starts the replacement content server on 127.0.0.1, points
 * the app's server setting at it before HttpManager loads, and does what Android does for the app:
 * binds TorahSpiceService, AudioPlaybackService and the billing stand-in when the app binds them,
 * and registers the server's media URLs with Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {

	protected static ContentServer sServer;
	protected static String sBaseUrl;
	/** The device's ANDROID_ID, which a device always has and Robolectric leaves unset. */
	protected static final String DEVICE = "device-test";

	static {
		sBaseUrl = System.getProperty("ltapp.server");
		if (sBaseUrl == null) {
			sServer = new ContentServer(new File("stubs/contentserver/content.json"));
			sBaseUrl = sServer.start();
			System.setProperty("ltapp.server", sBaseUrl);
		}
	}

	protected Application mApp;
	private final List<Service> mServices = new ArrayList<Service>();

	@Before
	public void setUpHost() {
		mApp = RuntimeEnvironment.getApplication();
		// Android does not call onServiceDisconnected on unbind; Robolectric does unless told not to.
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		bind(new Intent(mApp, TorahSpiceService.class), Robolectric.setupService(TorahSpiceService.class));
		bind(new Intent(mApp, AudioPlaybackService.class), Robolectric.setupService(AudioPlaybackService.class));
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "BillingStandIn"), new BillingStandIn(mApp));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// DataSource has no toString of its own: its URL is in the field dataSource.
				Object url = ReflectionHelpers.getField(source, "dataSource");
				return String.valueOf(url).startsWith(sBaseUrl) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
			}
		});
	}

	private void bind(Intent intent, Service service) {
		mServices.add(service);
		IBinder binder = service.onBind(intent);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	@After
	public void tearDownHost() {
		// A request still running would hand its result to the next test's main looper, where no
		// application is: its result, and whatever that starts, is delivered in this test.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !running("com.valtelor.ltapp.") && shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
		for (Service service : mServices) {
			service.onDestroy();
		}
	}

	/**
	 * True while another thread (a RoboSpice worker, an AsyncTask) runs code of a class whose name
	 * starts with the given one.
	 */
	public static boolean running(String className) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread()
						&& frame.getClassName().startsWith(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the view is shown. */
	public static void waitShown(final View view) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Waits until the latest toast says the given string resource. */
	public void waitToast(final int stringId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mApp.getString(stringId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The activity that the given one started last, or null. */
	public static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts an activity the way the system does with the given intent, and makes it visible. */
	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		return controller.setup().get();
	}
}
