package com.lz;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.bravilin.network.AsyncHttpClient;
import com.bravilin.network.HttpUtil;
import com.lz.share.DeviceClient;

/** The app as Android runs it: the real EZApplication, a phone with memory to spare. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTextToast.class, qualifiers = "w360dp-h640dp") // a phone screen: what a finger can reach on it
public abstract class AppCase {
	@Before
	public void phone() {
		Screens.phone();
		// Each test is a new process: static state of the app's session and device part starts afresh, and the
		// card setting points at no card on this network until a test starts one.
		ReflectionHelpers.setStaticField(HttpUtil.class, "instance", null);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(AsyncHttpClient.class, "mQueue").clear(); // no request in flight
		DeviceClient.host = "127.0.0.1";
		Screens.restartDevicePart();
	}

	/**
	 * Android never calls Application.onTerminate on a device; Robolectric does at teardown, and this app's
	 * onTerminate ends the process. Robolectric skips it when no application is registered.
	 */
	@After
	@SuppressWarnings("deprecation")
	public void leaveProcessRunning() {
		RuntimeEnvironment.application = null;
		// The app's CrashHandler, set in EZApplication.onCreate, ends the process: threads left from this
		// test must not reach it during the next one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The update service's card-watching loop ends with the process too: left running, it would poll the
		// next test's card client from its own thread.
		com.lz.service.UpdatePhotoService.isRunning = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (java.util.Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.lz.service.UpdatePhotoService$"))) {
				thread.interrupt();
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
