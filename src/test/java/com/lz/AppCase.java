package com.lz;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app as Android runs it: the real EZApplication, a phone with memory to spare. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTextToast.class)
public abstract class AppCase {
	@Before
	public void phone() {
		Screens.phone();
	}

	/**
	 * Android never calls Application.onTerminate on a device; Robolectric does at teardown, and this app's
	 * onTerminate ends the process. Robolectric skips it when no application is registered.
	 */
	@After
	@SuppressWarnings("deprecation")
	public void leaveProcessRunning() {
		RuntimeEnvironment.application = null;
	}
}
