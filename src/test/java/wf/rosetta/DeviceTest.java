/*
 * Runs pages through Engine and drives the device features they reach: a contact picker backed by
 * a fake address book, a barcode scanner fed a drawn camera frame, the camera, location fixes, the
 * accelerometer, the vibrator, media players and gallery saves. Each launched activity is handled
 * in a fixed order: the engine starts it for a result, started() builds it from that intent, the
 * test acts on it, and finish() hands its result back to the engine's activity. Several tests
 * share static state (Variable fields, the scanner's overlay bitmap, ShadowMediaPlayer's media
 * info and create listener), so each test resets what it reads before using it.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.hardware.CameraCaptureActivity;
import wf.rosetta_nomap.hardware.ContactsActivity;
import wf.rosetta_nomap.hardware.Preview;
import wf.rosetta_nomap.ui.PostLoadImageView;
import wf.rosetta_nomap.ui.barcode.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/** The device's address book: the legacy People table, one person with an e-mail method. */
	public static class People extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Three path segments ask for a person's contact methods and always get the one e-mail
			// row, whatever id is in the path; one segment lists everybody; two segments pick the
			// person whose id is the second segment.
			List<String> path = uri.getPathSegments();
			if (path.size() == 3) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "kind", "data" });
				c.addRow(new Object[] { 1, 1, "ann@example.com" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name", "number" });
			// For example a path of person and 7 returns only the first row, and a path ending in
			// 8 returns only the second, whose number is null.
			if (path.size() == 1 || path.get(1).equals("7"))
				c.addRow(new Object[] { 7, "Ann Lee", "555-0101" });
			if (path.size() == 1 || path.get(1).equals("8"))
				c.addRow(new Object[] { 8, "Bo Chan", null });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: no type, no inserted row and nothing deleted or updated.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Builds the activity the engine started for a result, checking its class. */
	static <A extends Activity> A started(Engine e, Class<A> type) {
		// Takes the intent off the queue of activities started for a result, so each call consumes
		// one start; the class check fails early if the engine started something else.
		IntentForResult next = shadowOf(e.activity).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the activity's views exist when the helper
		// returns.
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** Hands the finished activity's result back to the engine. */
	static void finish(Engine e, Activity done) {
		// Fails if the activity never called finish(), which would mean it produced no result.
		assertTrue(done.isFinishing());
		// Passing the activity's own intent back lets the shadow match it to the request code the
		// engine used when starting it.
		shadowOf(e.activity).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	/** A 640x480 NV21 preview frame showing a QR code of the text. */
	static byte[] qrFrame(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 stores a full-size luma plane and then half as many interleaved chroma bytes: 640 *
		// 480 * 3 / 2 = 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 is the neutral chroma value, so the chroma plane adds no colour; the luma bytes are
		// all overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// Offsets centre the 300-pixel code in the frame: (640 - 300) / 2 = 170 across and
				// (480 - 300) / 2 = 90 down.
				int qx = x - 170, qy = y - 90;
				boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && m.get(qx, qy);
				// Only the luma plane is written: dark modules become 0 and everything else 255,
				// giving a black-on-white image.
				frame[y * 640 + x] = (byte) (dark ? 0 : 255);
			}
		return frame;
	}

	/** Runs the scanner the engine started on a frame showing the text and returns its result. */
	static BarcodeCaptureActivity scan(Engine e, String text) throws Exception {
		BarcodeCaptureActivity scanner = started(e, BarcodeCaptureActivity.class);
		Preview preview = Engine.all(scanner.getWindow().getDecorView(), Preview.class).get(0);
		// No real surface appears under Robolectric, so the surface callbacks are called by hand;
		// the size given matches the frame drawn by qrFrame.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
		// Delivers the frame to the preview callback the scanner registered, which is expected to
		// decode it and finish the scanner.
		shadowOf(preview.mCamera).invokePreviewCallback(qrFrame(text));
		finish(e, scanner);
		return scanner;
	}

	/** Picks the person at that place in the picker that the page's contact input starts. */
	static void pickContact(Engine e, int position) {
		// The page's first image button is taken as its contact input.
		Engine.all(e.root(), ImageButton.class).get(0).performClick();
		ContactsActivity picker = started(e, ContactsActivity.class);
		ListView list = picker.getListView();
		// Makes the list build its item views so getChildAt returns the row at that position.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		finish(e, picker);
	}

	@Test
	public void contactPickerSubmitsTheFieldsNamed() {
		Robolectric.setupContentProvider(People.class, "contacts");
		Engine e = Engine.launch("device/contact.html", "Send");
		pickContact(e, 0);
		e.waitForText("Ann Lee");
		e.click("Send");
		e.waitForText("to_name=Ann Lee");
		e.waitForText("to_phone=555-0101");
		e.waitForText("to_email=ann@example.com");
		// Position 0 is the person with id 7; the echo page must list name, phone and e-mail but
		// not the id.
		assertFalse(e.texts().contains("to_id=7"));
		e.close();
	}

	@Test
	public void contactWithoutANumberSendsItEmptyInAQueryAndInAMultipartForm() {
		Robolectric.setupContentProvider(People.class, "contacts");
		for (String page : new String[] { "device/contact.html", "device/contact_multipart.html" }) {
			Engine e = Engine.launch(page, "Send");
			// Position 1 has a null number, so the phone field has to be sent with an empty value
			// in both encodings.
			pickContact(e, 1);
			e.waitForText("Bo Chan");
			e.click("Send");
			e.waitForText("to_phone=");
			e.close();
		}
	}

	@Test
	public void barcodeScanFillsTheField() throws Exception {
		// The overlay bitmap is static; clearing it makes the wait below see the image loaded by
		// this test and not by an earlier one.
		BarcodeCaptureActivity.sBgBitmap = null;
		Engine e = Engine.launch("device/barcode.html", "Send");
		e.click("Scan");
		Engine.waitFor(() -> BarcodeCaptureActivity.sBgBitmap != null, "the overlay image");
		View scanner = scan(e, "RS-42").getWindow().getDecorView();
		// The scanner must show its Done button and an overlay image drawn from a bitmap.
		assertEquals("Done", Engine.all(scanner, Button.class).get(0).getText().toString());
		assertTrue(Engine.all(scanner, ImageView.class).stream().anyMatch(v -> v.getDrawable() instanceof BitmapDrawable));
		e.waitForText("RS-42");
		e.click("Send");
		e.waitForText("code=RS-42");
		e.close();
	}

	@Test
	public void popupScannersSubmitTheForm() throws Exception {
		Engine e = Engine.launch("device/barcode_popup.html", "Send");
		e.click("Send");
		scan(e, "RS-7");
		// The second scanner is started after the first result comes back; peek leaves it queued
		// so scan() can take it with started().
		Engine.waitFor(() -> shadowOf(e.activity).peekNextStartedActivityForResult() != null, "the file input's scanner");
		// The form is posted with the first scan's value, so the second code never shows in the
		// echo.
		scan(e, "T-1");
		e.waitForText("code=RS-7");
		e.close();
	}

	/** Takes a picture of that size in the camera that the page's first camera input starts, and hands it back. */
	static void takePicture(Engine e, int width, int height) {
		ImageButton button = Engine.all(e.root(), ImageButton.class).get(0);
		// Kept before the click so the wait at the end can tell, by reference, when the thumbnail
		// replaces the camera icon.
		Object cameraIcon = button.getDrawable();
		button.performClick();
		CameraCaptureActivity camera = started(e, CameraCaptureActivity.class);
		Preview preview = Engine.all(camera.getWindow().getDecorView(), Preview.class).get(0);
		preview.surfaceCreated(preview.getHolder());
		// The camera activity gets a 480x320 surface regardless of the picture size passed in.
		preview.surfaceChanged(preview.getHolder(), 0, 480, 320);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank bitmap of the given size compressed at quality 90; different sizes give JPEGs of
		// different lengths, which is what lets a retaken picture be told apart.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		camera.onPictureTaken(jpeg.toByteArray(), preview.mCamera);
		// The result names the captured file, which is then handed to the engine by finish().
		assertEquals("camera.jpg", shadowOf(camera).getResultIntent().getStringExtra("imagefile"));
		finish(e, camera);
		Engine.waitFor(() -> button.getDrawable() != cameraIcon, "the thumbnail");
	}

	/** The size of the photo part that the echo page lists. */
	static String photoBytes(Engine e) {
		// One-element array because the lambda cannot assign a local variable but can fill an
		// array slot.
		String[] part = new String[1];
		// The size must start with 1 to 9, so a zero-byte part never matches and the wait goes on.
		Engine.waitFor(() -> (part[0] = e.texts().stream().filter(t -> t.matches("photo: capture_\\d+\\.jpg \\([1-9]\\d* bytes\\)"))
				.findFirst().orElse(null)) != null, "the photo part on the echo page");
		// The greedy pattern removes everything up to the last parenthesis: "photo: capture_3.jpg
		// (812 bytes)" becomes "812 bytes)".
		return part[0].replaceAll(".*\\(", "");
	}

	@Test
	public void cameraPictureIsPostedWithTheFormAndARetakenOneReplacesIt() {
		Engine e = Engine.launch("device/camera.html", "Send");
		takePicture(e, 64, 48);
		e.click("Send");
		String first = photoBytes(e);
		// Back returns to the form so the camera input can be used again for the retake.
		ElementsTest.back(e);
		takePicture(e, 32, 24);
		e.click("Send");
		// A 32x24 JPEG is smaller than the 64x48 one, so an unchanged size would mean the first
		// picture was posted again.
		assertNotEquals(first, photoBytes(e));
		e.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedCameraPictureLandsInTheGalleryAndShowsByItsName() {
		Engine e = Engine.launch("device/camera_local.html", "Send");
		takePicture(e, 64, 48);
		e.click("Send");
		e.waitForText("keep=wf://application/photo/photo0.jpg");
		List<InsertStatement> inserts = shadowOf(e.activity.getContentResolver()).getInsertStatements();
		// The capture must also be inserted into the external images table of the media store.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		e.close();
		// A new engine on another page reads the photo by the name the first page saved it under.
		Engine saved = Engine.launch("device/camera_saved.html", "Saved photo");
		// The image view loads only once it has been measured and drawn, so the page is drawn
		// before waiting.
		ElementsTest.draw(saved);
		PostLoadImageView image = Engine.find(saved.root(), PostLoadImageView.class);
		Engine.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, "the saved photo");
		Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals("the portrait capture, turned", "48x64", photo.getWidth() + "x" + photo.getHeight());
		saved.close();
	}

	@Test
	public void cameraLeftWithHomeStopsListeningToTheAccelerometerUntilItComesBack() {
		Engine e = Engine.launch("device/camera.html", "Send");
		SensorManager sm = (SensorManager) e.activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer the camera would have nothing to register, and the listener
		// counts below would not change.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Engine.all(e.root(), ImageButton.class).get(0).performClick();
		// Built through a controller instead of started() so the test can drive each lifecycle
		// step.
		ActivityController<CameraCaptureActivity> camera = Robolectric.buildActivity(CameraCaptureActivity.class,
				shadowOf(e.activity).getNextStartedActivityForResult().intent).setup();
		assertEquals(1, shadowOf(sm).getListeners().size());
		camera.pause().stop();
		assertEquals(0, shadowOf(sm).getListeners().size());
		camera.restart().resume();
		assertEquals(1, shadowOf(sm).getListeners().size());
		// Destroyed so the camera activity does not stay alive past the test.
		camera.pause().stop().destroy();
		e.close();
	}

	/**
	 * Forgets earlier fixes, sets the device clock to the real time (the engine counts the time
	 * since the last sync from it), enables the network provider and returns the location manager.
	 */
	static LocationManager freshLocation(Engine e) {
		// Robolectric's clock starts near zero; setting it to wall time keeps the engine's
		// time-since-sync arithmetic in the real range.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Variable.cLastCurrentLocation = null;
		Variable.LastGPSSyncTime = 0;
		LocationManager lm = (LocationManager) e.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	/**
	 * Builds a network fix with the given accuracy in metres, stamped with the current wall time
	 * and elapsed time so it reads as just taken.
	 */
	static Location fix(double lat, double lng, float accuracy) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void gpsVariableTakesTheLocationFix() {
		Engine e = Engine.launch("device/gps.html", "Where");
		LocationManager lm = freshLocation(e);
		e.click("Where");
		// A fix is only delivered to registered listeners, so the test waits until the engine has
		// asked for updates.
		Engine.waitFor(() -> Variable.cIsLocationStarted, "location updates");
		shadowOf(lm).simulateLocation(fix(22.25, 114.5, 30));
		e.waitForText("at=22.25,114.5");
		// After one accepted fix the engine is expected to stop listening.
		Engine.waitFor(() -> !Variable.cIsLocationStarted, "location updates stopped after the fix");
		e.close();
	}

	@Test
	public void nearFilterKeepsRowsWithinTheDistance() {
		Engine e = Engine.launch("device/gps.html", "Near");
		LocationManager lm = freshLocation(e);
		// Pier is about 0.001 degrees off in each direction, roughly 150 m from the fix; Airport
		// is about 0.06 degrees north and 0.59 west, roughly 61 km away.
		DBProvider.insert("Pier", "22.251,114.501");
		DBProvider.insert("Airport", "22.31,113.91");
		e.click("Near");
		Engine.waitFor(() -> Variable.cIsLocationStarted, "location updates");
		shadowOf(lm).simulateLocation(fix(22.25, 114.5, 30));
		e.waitForText("Pier");
		assertFalse(e.texts().contains("Airport"));
		e.close();
	}

	@Test
	public void inaccurateFixIsSkipped() {
		Engine e = Engine.launch("device/gps.html", "Where");
		LocationManager lm = freshLocation(e);
		e.click("Where");
		Engine.waitFor(() -> Variable.cIsLocationStarted, "location updates");
		shadowOf(lm).simulateLocation(fix(10, 10, 5000));
		// Lets the main looper handle the inaccurate fix before the clock moves.
		shadowOf(Looper.getMainLooper()).idle();
		// Moves the clock on by 61 seconds, past a full minute, before the accurate fix arrives.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		shadowOf(lm).simulateLocation(fix(22.25, 114.5, 30));
		e.waitForText("at=22.25,114.5");
		e.close();
	}

	@Test
	public void accelerometerVariableTakesTheSensorReading() {
		Engine e = Engine.launch("device/sensors.html", "Tilt");
		SensorManager sm = (SensorManager) e.activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		e.click("Tilt");
		// Events are only delivered to listeners already registered, so the test waits for the
		// engine to register.
		Engine.waitFor(() -> Variable.cIsAccelerometerStarted, "the accelerometer listener");
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0.5f, -1.25f, 9.75f }).setTimestamp(1).build());
		// The legacy listener API reports the axes negated.
		e.waitForText("g=-0.500000,1.250000,-9.750000");
		e.close();
	}

	@Test
	public void vibrateLinkBuzzes() {
		Engine e = Engine.launch("device/sensors.html", "Buzz");
		e.click("Buzz");
		Vibrator vibrator = (Vibrator) e.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Checked right after the click, so the vibration must be requested during the click
		// itself.
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		e.waitForText("buzz=1");
		e.close();
	}

	/** The media players the engine creates, with their shadows; the stream files are known. */
	static List<ShadowMediaPlayer> players() {
		// Each stream gets a 60-second duration and a preparation delay of 0 ms.
		for (String file : new String[] { "song.mp3", "radio.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Engine.SERVER.url("device/" + file)),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Copy-on-write because the listener may add shadows while a test is reading the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// The create listener is static, so each call replaces the one set by an earlier test and
		// starts a fresh list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	static void waitForState(List<ShadowMediaPlayer> players, int index, State state) {
		// The size check comes first so get(index) is never called before that player exists.
		Engine.waitFor(() -> players.size() > index && players.get(index).getState() == state,
				"player " + index + " " + state);
	}

	@Test
	public void backgroundAudioPlaysUntilTheStopButton() {
		List<ShadowMediaPlayer> players = players();
		Engine e = Engine.launch("device/audio.html", "Play");
		e.click("Play");
		waitForState(players, 0, State.STARTED);
		assertEquals(DataSource.toDataSource(Engine.SERVER.url("device/song.mp3")), players.get(0).getDataSource());
		e.click("Stop");
		// END means the player was released, not just paused.
		waitForState(players, 0, State.END);
		e.close();
	}

	@Test
	public void audioStopRunsThePagesOnStopBody() {
		List<ShadowMediaPlayer> players = players();
		Engine e = Engine.launch("device/audio_stop.html", "waiting");
		// The page starts its audio on load without any click.
		waitForState(players, 0, State.STARTED);
		e.waitForText("stopped");
		assertEquals(State.END, players.get(0).getState());
		e.close();
	}

	@Test
	public void inAppAudioStopsOnPause() {
		List<ShadowMediaPlayer> players = players();
		Engine e = Engine.launch("device/audio.html", "Radio");
		// The Radio stream stops when the activity pauses; the Play stream keeps playing through a
		// pause.
		e.click("Radio");
		waitForState(players, 0, State.STARTED);
		e.controller.pause();
		waitForState(players, 0, State.END);
		e.controller.resume();
		e.click("Play");
		// Index 1 because the released radio player stays at index 0 in the list.
		waitForState(players, 1, State.STARTED);
		e.controller.pause();
		assertEquals(State.STARTED, players.get(1).getState());
		e.controller.resume();
		e.click("Stop");
		waitForState(players, 1, State.END);
		e.close();
	}

	@Test
	public void audioPausesDuringACall() {
		List<ShadowMediaPlayer> players = players();
		Engine e = Engine.launch("device/audio.html", "Play");
		e.click("Play");
		waitForState(players, 0, State.STARTED);
		TelephonyManager phone = (TelephonyManager) e.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call releases the player; going idle again makes a new player, index 1.
		waitForState(players, 0, State.END);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitForState(players, 1, State.STARTED);
		e.click("Stop");
		waitForState(players, 1, State.END);
		e.close();
	}

	@Test
	public void playStartsAgainAfterACallWhileLoadingAndAfterTheEndAndStopFollowsAfterAnError() {
		List<ShadowMediaPlayer> players = players();
		// Registered after players(), so it replaces the 0-delay entry for this song and every
		// player created from it stays in PREPARING.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Engine.SERVER.url("device/song.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, -1)); // prepares only when the test says so
		Engine e = Engine.launch("device/audio.html", "Play");
		e.click("Play");
		waitForState(players, 0, State.PREPARING);
		TelephonyManager phone = (TelephonyManager) e.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A call during preparation releases that player too.
		waitForState(players, 0, State.END);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		e.click("Play");
		waitForState(players, 1, State.PREPARING);
		// Completes preparation by hand; the player must then start at once.
		players.get(1).invokePreparedListener();
		assertEquals(State.STARTED, players.get(1).getState());
		// Runs the looper past the 60-second duration so the first completed song reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the song ends
		e.click("Play");
		waitForState(players, 2, State.PREPARING);
		players.get(2).invokePreparedListener();
		// The third player fails after it was prepared, so nothing plays when Stop is clicked.
		players.get(2).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		e.click("Stop"); // nothing plays, so it follows its link
		e.waitForText("stopped=1");
		e.close();
	}

	@Test
	public void downloadPhotoSavesToTheGallery() {
		Engine e = Engine.launch("device/photo.html", "Save");
		e.click("Save");
		Engine.waitFor(() -> "The photo was saved.".equals(ShadowToast.getTextOfLatestToast()), "the saved toast");
		List<InsertStatement> inserts = shadowOf(e.activity.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		// The inserted row is named after the downloaded file.
		assertEquals("logo.png", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		e.click("Save missing");
		// The second link points at a file that cannot be saved, so only an error toast follows.
		Engine.waitFor(() -> "The photo could not be saved.".equals(ShadowToast.getTextOfLatestToast()), "the error toast");
		e.close();
	}

	@Test
	public void missingSensorsToastAndSendDefaults() {
		Engine e = Engine.launch("device/sensors.html", "Tilt");
		// No accelerometer was added to the sensor manager, so the page falls back to its
		// defaults.
		e.click("Tilt");
		e.waitForText("g=-1,-1,-1");
		assertEquals("The accelerometer is not available.", ShadowToast.getTextOfLatestToast());
		e.close();
		e = Engine.launch("device/gps.html", "Where");
		freshLocation(e);
		// freshLocation enabled the network provider; turning location off as a whole still leaves
		// no fix, so the page sends zeros.
		shadowOf((LocationManager) e.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		e.click("Where");
		e.waitForText("at=0.000000,0.000000");
		assertEquals("The location is not available.", ShadowToast.getTextOfLatestToast());
		e.close();
	}
}
