/*
 * Runs MainActivity under Robolectric and checks each feature through its widgets. Before every
 * test a fresh activity is set up, and collect walks its view tree to find the toolbar buttons,
 * the help button, the EditView and the banner. Images are written as PNG files into the app's
 * cache and handed to the activity as gallery or camera results. Strokes are sent as touch events
 * given in image coordinates, and an effect is judged by comparing the pixels of view.createBitmap
 * before and after it. Dialogs, toasts and started intents are read back through Robolectric's
 * shadows.
 */
package info.melreno.android.mozvig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each feature of the app, started as a launcher would start it. Toolbar order: load, camera, save,
 * mozaic, vig, eraser, small, normal, big, move, send.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These are indexes into tools, which hold because collect meets the image buttons in toolbar
	 * order.
	 */
	static final int LOAD = 0, CAMERA = 1, SAVE = 2, MOZAIC = 3, VIG = 4, ERASER = 5, SMALL = 6, NORMAL = 7, BIG = 8, MOVE = 9, SEND = 10;

	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * This is filled by collect and must be cleared before collecting again after a recreate, or
	 * the indexes would point at the old buttons.
	 */
	List<ImageButton> tools = new ArrayList<>();
	Button help;
	EditView view;
	AdView ad;

	@Before
	public void start() {
		// setup takes the activity through create, start and resume, so the views exist and are
		// laid out before collect runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		collect(activity.findViewById(android.R.id.content));
	}

	void collect(View v) {
		if(v instanceof ImageButton) tools.add((ImageButton)v);
		else if(v instanceof Button) help = (Button)v;
		else if(v instanceof EditView) view = (EditView)v;
		else if(v instanceof AdView) ad = (AdView)v;
		// Children are visited in index order, depth first, which is what puts the image buttons
		// into tools in layout order.
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) collect(((ViewGroup)v).getChildAt(i));
	}

	static File image(String name, int w, int h, boolean noise) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise on every run, so pixel counts do not vary between
		// runs.
		Random random = new Random(7);
		int[] px = new int[w * h];
		// Without noise, the pixels alternate by index. With an even width every row starts black,
		// so the image is one-pixel vertical stripes, black at even x and white at odd x.
		for(int i = 0; i < px.length; i++)
			px[i] = noise ? 0xff000000 | random.nextInt(0x1000000) : ((i % 2 == 0) ? 0xff000000 : 0xffffffff);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		File f = new File(cacheDir(), name);
		// The cache folder may not exist yet in a fresh test application.
		f.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static File cacheDir() {
		return RuntimeEnvironment.getApplication().getCacheDir();
	}

	/**
	 * This checks the gallery intent the load button starts, then answers it with the file's URI
	 * as if the user had chosen it.
	 */
	void pick(File f) {
		tools.get(LOAD).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		assertEquals(1, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// A finger stroke from (x0, y0) to (x1, y1) in image coordinates, with the image fitted and centred.
	void stroke(float x0, float y0, float x1, float y1) {
		// This repeats the centring that fitImage does, so it only holds while the picture has not
		// been moved. The image coordinates are added unscaled, so it also needs the fitted scale
		// to be 1.
		float ox = (view.getWidth() - view.getImageRect().width() * view.getImageViewScale()) / 2;
		float oy = (view.getHeight() - view.getImageRect().height() * view.getImageViewScale()) / 2;
		touch(MotionEvent.ACTION_DOWN, ox + x0, oy + y0);
		touch(MotionEvent.ACTION_MOVE, ox + x1, oy + y1);
		touch(MotionEvent.ACTION_UP, ox + x1, oy + y1);
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// This is a single-pointer event with both times set to now and no meta keys;
		// dispatchTouchEvent brings it to onTouchEvent.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * The array is row-major with the bitmap's width as stride, so pixel (x, y) is at y * width +
	 * x.
	 */
	static int[] pixels(Bitmap bmp) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	// How many pixels of rows y0..y1 (width 200) differ from before.
	static int changed(int[] before, int[] after, int y0, int y1) {
		int n = 0;
		for(int i = y0 * 200; i < (y1 + 1) * 200; i++) if(before[i] != after[i]) n++;
		return n;
	}

	@Test
	public void startShowsToolbarHelpAndBannerWithToolsDisabled() {
		assertEquals(11, tools.size());
		assertEquals(View.VISIBLE, ((View)help.getParent()).getVisibility());
		assertEquals("Help", help.getText().toString());
		assertNotNull(ad);
		for(int i : new int[] { SAVE, MOZAIC, VIG, ERASER, SMALL, NORMAL, BIG, MOVE, SEND })
			assertFalse("tool " + i, tools.get(i).isEnabled());
		assertTrue(tools.get(LOAD).isEnabled());
		assertTrue(tools.get(CAMERA).isEnabled());
		assertEquals(2, view.getTouchWidth());
		// a stroke with no image changes nothing and throws nothing
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		// createBitmap gives null with no image, so null shows that nothing was loaded by the
		// strokes either.
		assertNull(view.createBitmap());
	}

	@Test
	public void helpButtonAndMenuOpenTheHelpPage() {
		help.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView)shadowOf(dlg).getView()).getLastLoadedUrl());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismiss is posted to the main looper and only runs once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dlg.isShowing());

		shadowOf(activity).clickMenuItem(R.id.action_help);
		// The menu item opens a new dialog rather than showing the dismissed one again.
		assertNotSame(dlg, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void galleryPickLoadsTheImageAndEnablesTools() throws Exception {
		pick(image("a.png", 200, 100, true));
		assertEquals(200, view.getImageRect().width());
		assertEquals(100, view.getImageRect().height());
		// The help panel is hidden as soon as an image is loaded.
		assertEquals(View.GONE, ((View)help.getParent()).getVisibility());
		for(ImageButton b : tools) assertTrue(b.isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void galleryPickResizesRefusesOrIgnores() throws Exception {
		// over LV2Pixels: loaded at half size, the notice gives the original size
		pick(image("big.png", 1800, 1600, false));
		// The height is not checked here; the camera test shows 1600 becoming 800.
		assertEquals(900, view.getImageRect().width());
		assertTrue(dialogMessage(), dialogMessage().contains("1800 x 1600"));

		// over MAXPixels: refused with a dialog, the current image stays
		pick(image("huge.png", 5000, 4000, false));
		assertTrue(dialogMessage(), dialogMessage().contains("5000 x 4000") && dialogMessage().contains("too large"));
		assertEquals(900, view.getImageRect().width());

		// no image: ignored
		File text = new File(cacheDir(), "note.txt");
		try(FileOutputStream out = new FileOutputStream(text)) { out.write("no image".getBytes()); }
		pick(text);
		assertEquals(900, view.getImageRect().width());
	}

	@Test
	public void cameraLoadsItsOutputFileOnOk() throws Exception {
		tools.get(CAMERA).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(2, started.requestCode);
		// The activity tells the camera where to write, and the test later puts its picture at
		// that path.
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File target = new File(out.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), target.getParentFile());
		assertTrue(target.getName(), target.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		// A cancelled capture must not load anything, even though a file name was handed out.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(view.getImageRect());

		tools.get(CAMERA).performClick();
		started = shadowOf(activity).getNextStartedActivityForResult();
		out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		target = new File(out.getPath());
		target.getParentFile().mkdirs();
		// The 1800 x 1600 size goes over the resize limit, so this run also covers halving for
		// camera pictures.
		assertTrue(image("big.png", 1800, 1600, true).renameTo(target));
		// the activity is recreated while the camera app is open
		controller.recreate();
		activity = controller.get();
		// The recreated activity has new views, so tools is emptied and collect also sets view to
		// the new EditView.
		tools.clear();
		collect(activity.findViewById(android.R.id.content));
		// The result carries no data, so loading passes only if the activity keeps the output path
		// over its recreation.
		shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(900, view.getImageRect().width());
		assertEquals(800, view.getImageRect().height());
		assertTrue(dialogMessage().contains("1800 x 1600"));
		assertTrue(tools.get(MOZAIC).isEnabled());
	}

	@Test
	public void mozaicStrokePixelatesWhatItCovers() throws Exception {
		pick(image("a.png", 200, 100, true));
		int[] before = pixels(view.createBitmap());
		tools.get(MOZAIC).performClick();
		stroke(40, 50, 160, 50);
		int[] after = pixels(view.createBitmap());
		int same = 0, all = 0;
		// The stroke's centre rows, 46 to 54, are checked in the middle 80 columns, away from the
		// round ends.
		for(int y = 46; y <= 54; y++)
			for(int x = 60; x < 140; x++, all++)
				if(after[y * 200 + x] == after[y * 200 + x + 1]) same++;
		// On random noise, neighbours almost never match, while inside 4 x 4 blocks three of every
		// four neighbouring pairs do, so more than half matching shows pixelation.
		assertTrue(same + " of " + all, same > all / 2);
		// Rows 0 to 30 and 70 to 99 show that the effect stays near the stroke's row.
		assertEquals(0, changed(before, after, 0, 30));
		assertEquals(0, changed(before, after, 70, 99));
	}

	@Test
	public void vigStrokeBlursWhatItCovers() throws Exception {
		pick(image("stripes.png", 200, 100, false));
		int[] before = pixels(view.createBitmap());
		tools.get(VIG).performClick();
		stroke(40, 50, 160, 50);
		int[] after = pixels(view.createBitmap());
		for(int x = 60; x < 140; x++) {
			// The low byte is blue; across the stripes it jumps by 255 before, so a step under 40
			// shows the blur.
			int step = Math.abs((after[50 * 200 + x] & 0xff) - (after[50 * 200 + x + 1] & 0xff));
			assertTrue("step " + step + " at " + x, step < 40);
		}
		assertEquals(0, changed(before, after, 0, 30));
	}

	@Test
	public void eraserTakesBackTheEffectChosenBeforeIt() throws Exception {
		pick(image("a.png", 200, 100, true));
		int[] before = pixels(view.createBitmap());
		tools.get(MOZAIC).performClick();
		// Strokes on rows 25 and 75 give each effect its own band, so each can be checked apart.
		stroke(20, 25, 180, 25);
		tools.get(VIG).performClick();
		stroke(20, 75, 180, 75);

		tools.get(ERASER).performClick();
		assertEquals(EditView.EditMode.VIG_ERASE, view.getEditMode());
		// The eraser stroke starts and ends farther out than the vig stroke did, so the round ends
		// of the vig stroke are cleared too.
		stroke(10, 75, 190, 75);
		int[] after = pixels(view.createBitmap());
		assertEquals(0, changed(before, after, 70, 80));
		// Rows 20 to 30 hold 2200 pixels, and more than 1000 of them must still be pixelated after
		// erasing vig.
		assertTrue(changed(before, after, 20, 30) > 1000);

		// Choosing mozaic again leaves VIG_ERASE, so the next eraser click erases mozaic.
		tools.get(MOZAIC).performClick();
		tools.get(ERASER).performClick();
		assertEquals(EditView.EditMode.MOZAIC_ERASE, view.getEditMode());
		stroke(10, 25, 190, 25);
		// With both layers cleared, the whole export must equal the original picture.
		assertEquals(0, changed(before, pixels(view.createBitmap()), 0, 99));
	}

	@Test
	public void bigBrushCoversMoreThanSmall() throws Exception {
		pick(image("a.png", 200, 100, true));
		int[] before = pixels(view.createBitmap());
		// Each brush gets its own half of the picture, so the two halves can be counted apart.
		tools.get(SMALL).performClick();
		stroke(20, 25, 180, 25);
		tools.get(BIG).performClick();
		assertEquals(3, view.getTouchWidth());
		stroke(20, 75, 180, 75);
		int[] after = pixels(view.createBitmap());
		int small = changed(before, after, 0, 49), big = changed(before, after, 50, 99);
		// small > 0 shows that the small brush still paints; big must cover more than twice as
		// many changed pixels.
		assertTrue(small + " < " + big, small > 0 && big > 2 * small);
	}

	@Test
	public void moveDragsThePictureAndDisablesTools() throws Exception {
		pick(image("a.png", 200, 100, true));
		int[] before = pixels(view.createBitmap());
		tools.get(MOVE).performClick();
		// In move mode the effect tools are disabled, but MOVE stays enabled so the mode can be
		// left.
		assertFalse(tools.get(MOZAIC).isEnabled());
		assertTrue(tools.get(MOVE).isEnabled());
		// In move mode this drag of 20 pixels down moves the picture and paints nothing.
		stroke(100, 50, 100, 70);
		assertEquals(0, changed(before, pixels(view.createBitmap()), 0, 99));

		tools.get(MOVE).performClick();
		assertTrue(tools.get(MOZAIC).isEnabled());
		// the picture is 20 lower now: a stroke at the old row 50 lands on row 30
		stroke(20, 50, 180, 50);
		int[] after = pixels(view.createBitmap());
		assertTrue(changed(before, after, 28, 32) > 500);
		// The old row 50 is left untouched, so the stroke really landed 20 rows higher in the
		// image.
		assertEquals(0, changed(before, after, 48, 52));

		// a pinch to twice the distance zooms to twice the scale
		tools.get(MOVE).performClick();
		float scale = view.getImageViewScale();
		// One finger at 140 is recorded first, as a real pinch begins.
		touch(MotionEvent.ACTION_DOWN, 140, 100);
		// The pointer index is packed into the action with the shift. The fingers are 40 apart, so
		// the distance 40 is recorded with no zoom.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180);
		// Moving them to 120 and 200 makes the distance 80, and 80 / 40 = 2 doubles the scale.
		pinch(MotionEvent.ACTION_MOVE, 120, 200);
		assertEquals(2 * scale, view.getImageViewScale(), 0.001);
	}

	void pinch(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The first pointer keeps id 0; every y stays 0, so the distance is the x difference
		// alone.
		props[1].id = 1;
		coords[0].x = x0;
		coords[1].x = x1;
		long t = SystemClock.uptimeMillis();
		// After the coordinates come metaState, buttonState, x and y precision 1, deviceId,
		// edgeFlags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void saveWritesNumberedJpegsAndSendSharesOne() throws Exception {
		pick(image("a.png", 200, 100, true));
		tools.get(SAVE).performClick();
		String day = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "info.melreno.android.mozvig");
		// Files are named mv, the day as yyyyMMdd, then a counter from 1.
		File first = new File(dir, "mv" + day + "_1.jpg");
		assertEquals(first.getPath(), ShadowToast.getTextOfLatestToast());
		Bitmap saved = BitmapFactory.decodeFile(first.getPath());
		assertEquals(200, saved.getWidth());
		// The saved file has the image's own size, not the size shown on screen.
		assertEquals(100, saved.getHeight());

		tools.get(SEND).performClick();
		// Send saves another file first, which takes the next number, and then shares it.
		File second = new File(dir, "mv" + day + "_2.jpg");
		assertTrue(second.exists());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void versionAndInfoDialogs() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_version);
		assertEquals("MozVig version 1.0", dialogMessage());

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// The info item is hidden while there is no image.
		assertFalse(menu.findItem(R.id.action_info).isVisible());

		pick(image("a.png", 200, 100, true));
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_info).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_info);
		assertEquals("Image size: 200 x 100", dialogMessage());

		pick(image("wide.png", 640, 100, true));
		shadowOf(activity).clickMenuItem(R.id.action_info);
		assertEquals("Image size: 640 x 100, shown at 50 percent", dialogMessage());
	}

	void back() {
		// Both a down and an up are sent, as a real key press gives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksBeforeFinishing() {
		back();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Negative keeps the activity; the click only takes effect after the looper is idled.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecyclePassesThroughAndDestroyFreesTheImage() throws Exception {
		pick(image("a.png", 200, 100, true));
		controller.pause().resume().pause().stop().destroy();
		// This passes only if destroying the activity frees the view's image.
		assertNull(view.getImageRect());
	}
}
