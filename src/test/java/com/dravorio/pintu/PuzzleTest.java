/*
 * Runs the puzzle feature, reached from the device hub's settings tab, on five one-colour JPEGs in
 * the camera folder listed by a media-library provider. Each test decodes the saved JPEG and
 * checks its size and the colours at chosen points. cameraAlbum builds the album and resets the
 * picker's statics before each test. picker() opens the camera album and records the display that
 * the size checks use, so it must run first. Colours are compared per channel with a tolerance
 * because JPEG compression shifts them.
 */
package com.dravorio.pintu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.Display;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.lz.AppCase;
import com.lz.EZApplication;
import com.lz.R;
import com.lz.Screens;
import com.lz.beauty.BucketLoader;
import com.lz.imageview.ImageUtils2;
import com.lz.imageview.PhotoHostActive;

/** Puzzles from the device settings: pick photos by album, then a template puzzle or a stitched picture, saved as JPEG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest extends AppCase {
	/** The photos of the camera album, in the order the picker lists them (the library's newest row first). */
	private final File[] photos = new File[5];
	/**
	 * Set by picker(); the expected output sizes are worked out from its width and height.
	 */
	private Display display;

	@Before
	public void cameraAlbum() {
		// Statics survive from test to test under Robolectric; emptied so no album of an earlier
		// test is left over.
		BucketLoader.buckets = new ArrayList<>();
		MubanActivity.styleIndex = 0;
		// The first entry of pendingFiles serves as the storage root that holds DCIM/Camera.
		File camera = new File(EZApplication.pendingFiles.get(0), "DCIM/Camera");
		int[] colors = { Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN };
		// The even photos p0, p2, p4 are 300x400 in blue, green and cyan; the odd ones p1, p3 are
		// 400x300 in red and yellow.
		for (int i = 0; i < photos.length; i++) {
			// portrait 300x400 first, then landscape 400x300, alternating
			photos[i] = Screens.picture(new File(camera, "p" + i + ".jpg"), i % 2 == 0 ? 300 : 400, i % 2 == 0 ? 400 : 300, colors[i]);
		}
		// Rows are inserted from p4 down to p0, so p0 gets the highest _id and is the newest row,
		// which the picker lists first.
		File[] rows = new File[photos.length];
		for (int i = 0; i < photos.length; i++) {
			rows[i] = photos[photos.length - 1 - i];
		}
		Screens.mediaStore(rows);
	}

	/** Device hub → settings tab → puzzle: the picker, with the camera album opened. */
	private PintuFolderSelectActivity picker() throws Exception {
		PhotoHostActive host = Screens.deviceHub();
		display = host.getWindowManager().getDefaultDisplay();
		Screens.tap(host.findViewById(R.id.alvetia_setting));
		Activity setting = Screens.tab(host);
		Screens.tap(setting.findViewById(R.id.st_puzzle));
		PintuFolderSelectActivity picker = (PintuFolderSelectActivity) Screens.next(setting, 0);
		GridView folders = (GridView) picker.findViewById(R.id.fold_gridview);
		shadowOf(folders).populateItems();
		// The folder at grid position 1 must be the camera album, whose caption starts with its
		// name and its photo count of 5.
		assertTrue(((TextView) folders.getChildAt(1).findViewById(R.id.fold_details)).getText().toString().startsWith("Camera(5)"));
		Screens.tapItem(folders, 1);
		return picker;
	}

	/** Taps the photos at these places of the opened album's list. */
	private static void pick(Activity picker, int... indexes) {
		// Each row is found by its tag, which is the position as a string.
		ListView list = (ListView) picker.findViewById(R.id.img_gridview);
		for (int index : indexes) {
			shadowOf(list).populateItems();
			shadowOf(Looper.getMainLooper()).idle(); // the list lays its rows out anew after each tap
			Screens.tap(list.findViewWithTag(String.valueOf(index)));
		}
	}

	/**
	 * Exactly one JPEG with the prefix must be in the save directory: pj_ for a stitched picture,
	 * pt_ for a template puzzle.
	 */
	private static File saved(String prefix) {
		File[] files = ImageUtils2.getSaveDir().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".jpg"));
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void stitchedPictureIsScreenWideWithThePhotosStackedBetween15PixelMargins() throws Exception {
		PintuFolderSelectActivity picker = picker();
		pick(picker, 0, 1);
		Screens.tap(picker.findViewById(R.id.pintu_tab_joint_button));
		Activity joint = Screens.next(picker, 0);
		assertTrue(joint instanceof PinjieActivity);
		Screens.tap(joint.findViewById(R.id.btn_save));
		assertTrue(joint.isFinishing());

		File file = saved("pj_");
		Bitmap out = BitmapFactory.decodeFile(file.getPath());
		// Each photo is scaled to the screen width less two 15 px margins, keeping its aspect. At
		// 360 px wide, fit is 330, the portrait p0 is 330*400/300 = 440 high, and the landscape p1
		// is 330*300/400 = 247 high after integer division.
		int width = display.getWidth(), fit = width - 30;
		int top = fit * 400 / 300, bottom = fit * 300 / 400;
		assertEquals(width, out.getWidth());
		// Three 15 px white margins: above, between and below the two photos.
		assertEquals(15 + top + 15 + bottom + 15, out.getHeight());
		// Seven pixels in falls inside the left margin; 15+top+7 falls inside the gap between the
		// photos.
		assertColor(Color.WHITE, out.getPixel(7, out.getHeight() / 2));
		assertColor(Color.BLUE, out.getPixel(width / 2, 15 + top / 2));
		assertColor(Color.WHITE, out.getPixel(width / 2, 15 + top + 7));
		assertColor(Color.RED, out.getPixel(width / 2, 15 + top + 15 + bottom / 2));
		// The saved file must also be found in the media provider that cameraAlbum registered.
		assertNotEquals(-1, ImageUtils2.getMediaId(joint.getContentResolver(), file));
	}

	/**
	 * The save is deferred: nothing is in the save directory right after the tap, and after 1.5 s
	 * of main-looper time the file exists and the screen is finishing.
	 */
	@Test
	public void templatePuzzleIsSavedAtItsTemplateSizeAfterTheDelay() throws Exception {
		PintuFolderSelectActivity picker = picker();
		pick(picker, 0, 1);
		Screens.tap(picker.findViewById(R.id.pintu_tab_template_button));
		MubanActivity template = (MubanActivity) Screens.next(picker, 0);
		Screens.tap(template.findViewById(R.id.btn_save));
		assertEquals(0, ImageUtils2.getSaveDir().list().length);
		Screens.next(template, 1500);
		assertTrue(template.isFinishing());

		Bitmap out = BitmapFactory.decodeFile(saved("pt_").getPath());
		// The template output is 80% of the display width by 70% of its height, truncated: a
		// 360x640 display gives 288x448.
		assertEquals((int) (display.getWidth() * 0.8), out.getWidth());
		assertEquals((int) (display.getHeight() * 0.7), out.getHeight());
		// With template 0, set in cameraAlbum, blue (p0) is checked a quarter of the way down and
		// red (p1) three quarters down.
		assertColor(Color.BLUE, out.getPixel(out.getWidth() / 2, out.getHeight() / 4));
		assertColor(Color.RED, out.getPixel(out.getWidth() / 2, out.getHeight() * 3 / 4));
	}

	@Test
	public void aPuzzleNeedsAtLeastTwoPhotosAndTakesAtMostFour() throws Exception {
		PintuFolderSelectActivity picker = picker();
		pick(picker, 0);
		// The disabled button still takes the tap, because performClick ignores the enabled state;
		// its handler shows the at-least-2 toast and starts nothing.
		assertFalse(picker.findViewById(R.id.pintu_tab_template_button).isEnabled());
		Screens.tap(picker.findViewById(R.id.pintu_tab_template_button));
		assertEquals(picker.getString(R.string.at_least_some_photo, "2"), ShadowToast.getTextOfLatestToast());
		assertNull(Screens.next(picker, 0));

		// Five taps in all; the fifth, on p4, is refused, so the counter reads 4/4 and p4's path
		// is not among the selected files.
		pick(picker, 1, 2, 3, 4);
		assertEquals(picker.getString(R.string.album_current_select, "4/4"), ((TextView) picker.findViewById(R.id.test_middle)).getText().toString());
		assertEquals(4, picker.getSharefilesName().size());
		assertFalse(picker.getSharefilesName().contains(photos[4].getPath()));
		assertTrue(picker.findViewById(R.id.pintu_tab_joint_button).isEnabled());
	}

	/**
	 * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each must
	 * differ by less than 16 to allow for JPEG artefacts.
	 */
	private static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
					Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 16);
		}
	}
}
