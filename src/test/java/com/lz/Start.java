package com.lz;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;

import com.lz.alvetia.MyScrollLayout;
import com.lz.share.DeviceClient;

import org.junit.Test;

import standin.BackendServer;
import standin.DeviceServer;

/**
 * The start command (mvn test -Dtest=Start): starts the stand-ins, launches the launcher activity as Android
 * would and follows the screens it opens, printing what each one shows.
 */
public class Start extends AppCase {
	@Test
	public void start() throws Exception {
		BackendServer.start().demo();
		DeviceServer device = DeviceServer.start(DeviceServer.makeSampleCard(Files.createTempDirectory("card").toFile()), true,
				Screens.DEVICE_ADDRESS, 80);
		DeviceClient.host = device.host();
		Activity screen = Screens.launcher();
		System.out.println(Screens.describe(screen));
		screen = Screens.next(screen, 1000);
		System.out.println(Screens.describe(screen));
		MyScrollLayout pages = (MyScrollLayout) screen.findViewById(R.id.ScrollLayout);
		for (int page = 1; page < pages.getChildCount(); page++) {
			pages.snapToPage(page);
			System.out.println("page " + page);
		}
		screen = Screens.next(screen, 500);
		System.out.println(Screens.describe(screen));
		device.stop();
	}
}
