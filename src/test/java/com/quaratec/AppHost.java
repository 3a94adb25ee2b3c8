package com.quaratec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.activities.EditVideoFilterActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.User;
import com.quaratec.utility.ForumManager;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: plays the system's part under Robolectric (starting the screens the app asks for, the camera, the
 * media decoder), makes the users and posts the tests start from, waits for the backend stand-in, and clears the app's
 * process-wide state after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	/** The password of the users the tests sign up. */
	public static final String PASSWORD = "secret";

	/** Whether the test changed the server config, which endProcess sets back to what the backend stand-in seeds. */
	private static boolean configChanged;

	@After
	public void endProcess() throws Exception {
		if (configChanged)
			setServerConfig(new String(Files.readAllBytes(Paths.get("stubs/backend/config-params.json")), StandardCharsets.UTF_8));
		configChanged = false;
		// Parse.destroy() without its offline queue, which the app never starts.
		field(Parse.class, "eventuallyQueue").set(null, null);
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		// The config reader, the signed-in user and their follow lists, the forum list, the tutorial shown this run, the
		// frames the video editor took, the Twitter session.
		field(ParseSwitches.class, "sInstance").set(null, null);
		for (String name : new String[] {"mCurrentUser", "mCurrentUserFollowingList", "mCurrentUserPendingFollowingList"})
			field(UserUtils.class, name).set(null, null);
		field(UserUtils.class, "mIsUserGuest").set(null, true);
		field(ForumManager.class, "sForums").set(null, null);
		CoPhotoApplication.mShownTutorialThisVisit = false;
		EditVideoFilterActivity.imageListWithPath = null;
		TwitterCore.getInstance().getSessionManager().setActiveSession(null);
		// The app's event buses, without the screens of this test that never unregistered.
		for (Bus bus : new Bus[] {CoPhotoApplication.getSocialMediaBus(), CoPhotoApplication.getVideoCompressionBus()})
			for (String name : new String[] {"handlersByType", "producersByType"})
				((Map<?, ?>) field(Bus.class, name).get(bus)).clear();
	}

	/** The field of the type, made accessible. */
	public static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A request to the backend stand-in with its master key, e.g. for "config". */
	public static HttpURLConnection backend(String path) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
		http.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
		http.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
		return http;
	}

	/** Sets ParseConfig values on the backend stand-in for the rest of the test, e.g. {"platformSignInEnabled": false}. */
	public static void setServerConfig(String paramsJson) throws Exception {
		configChanged = true;
		send("PUT", "config", "{\"params\":" + paramsJson + "}");
	}

	/** Changes the object on the backend stand-in, as another device would: "PUT" with the fields to set, or "DELETE" with null. */
	public static void change(ParseObject object, String method, String json) throws IOException {
		send(method, "classes/" + object.getClassName() + "/" + object.getObjectId(), json);
	}

	/** Sends the request with the JSON body, if any, to the backend stand-in with its master key; fails unless it answers 200. */
	private static void send(String method, String path, String json) throws IOException {
		HttpURLConnection http = backend(path);
		http.setRequestMethod(method);
		if (json != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = http.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (http.getResponseCode() != 200)
			throw new AssertionError(method + " " + path + " refused: " + http.getResponseCode());
	}

	/** The config reader once its first fetch is in, as the splash screen leaves it. */
	public static ParseSwitches config() throws InterruptedException {
		ParseSwitches switches = ParseSwitches.getInstance();
		waitUntil(() -> switches.getParseConfig() != null, 10000);
		return switches;
	}

	/** A new user, signed up as the app's email sign-up makes one and signed in; the password is PASSWORD. */
	public static User signUp() throws ParseException {
		User user = new User();
		String name = "u" + System.nanoTime();
		user.setUsername(name);
		user.setPassword(PASSWORD);
		user.setEmail(name + "@example.com");
		user.put("registered", true);
		user.signUp();
		return user;
	}

	/** A new user as signUp makes one, whose account is private. */
	public static User signUpPrivate() throws ParseException {
		User user = signUp();
		user.put("private", true);
		user.save();
		return user;
	}

	/** A new user as signUp makes one, signed out again. */
	public static User member() throws ParseException {
		User user = signUp();
		ParseUser.logOut();
		return user;
	}

	public static ParseUser logIn(ParseUser user) throws ParseException {
		return ParseUser.logIn(user.getUsername(), PASSWORD);
	}

	/** A JPEG of the given size, as a camera or gallery has it. */
	public static void jpeg(File file, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A photo post of the current user, made as CreatePostActivity makes one, not saved yet. */
	public static Media photo(String caption) throws IOException {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		jpeg(jpg, 64, 64);
		return Media.newPhotoMedia(RuntimeEnvironment.getApplication(), caption, jpg.getPath(), null, null);
	}

	/** A photo post of the current user with tags of the given users, saved. */
	public static Media post(String caption, User... tagged) throws Exception {
		Media media = photo(caption);
		for (User user : tagged)
			media.createNewTags(user, new Point(10, 10), 64);
		media.save();
		return media;
	}

	/** Calls the cloud function as the current user, with its parameters as key, value, key, value... */
	@SuppressWarnings("unchecked")
	public static <T> T call(String function, Object... keysAndValues) throws ParseException {
		HashMap<String, Object> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return (T) ParseCloud.callFunction(function, params);
	}

	/** The current user's like of the post, sent as the post card sends it. */
	public static void like(Media media) throws ParseException {
		call("likeMedia", "mediaId", media.getObjectId(), "unlike", false, "mediaOwnerId", media.getFromUser().getObjectId());
	}

	/** The current user's comment on the post, sent as the comment screen sends it. */
	public static MediaComments comment(Media media, String text) throws ParseException {
		return call("mediaComment", "mediaId", media.getObjectId(), "comment", text, "mediaOwnerId", media.getFromUser().getObjectId());
	}

	/** The current user follows the user (a request when the user is private), as a follow button does. */
	public static void follow(ParseUser user) throws ParseException {
		call("followUser", "followedUser", user.getObjectId(), "unfollow", false);
	}

	/** The object as the backend now holds it, or null once it is gone. */
	@SuppressWarnings("unchecked")
	public static <T extends ParseObject> T stored(T object) throws ParseException {
		try {
			return (T) ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
		} catch (ParseException e) {
			if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
				return null;
			throw e;
		}
	}

	/** The list the backend now holds in the object's field, empty when it holds none. */
	public static List<Object> stored(ParseObject object, String field) throws ParseException {
		List<Object> list = stored(object).getList(field);
		return list == null ? new ArrayList<>() : list;
	}

	/** The ids of the users the user follows, as the backend holds them. */
	public static List<String> following(ParseUser user) throws ParseException {
		List<String> ids = new ArrayList<>();
		for (ParseUser followed : user.<ParseUser>getRelation("tracking").getQuery().find())
			ids.add(followed.getObjectId());
		return ids;
	}

	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen with a window that has focus, as a device gives it. */
	public static Activity focused(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	/** The home screen of the current user, who has seen the suggested-users dialog. */
	public static Activity home() throws ClassNotFoundException {
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		return start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
	}

	/** Runs the main looper until the condition holds; fails after the timeout, or when the condition throws. */
	public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeoutMs; ; idle()) {
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
		}
	}

	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** Runs the main looper's clock on by the time, e.g. until a snackbar times out. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text of the view's TextView with the id, or null when it has none. */
	public static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Scrolls the list to the row and returns its view. */
	public static View row(RecyclerView list, int position) throws InterruptedException {
		list.scrollToPosition(position);
		waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the view in the list's row at the position; returns the screen it asked for. */
	public static Intent tap(RecyclerView list, int position, int viewId) throws InterruptedException {
		row(list, position);
		while (started() != null);
		Intent[] started = new Intent[1];
		waitUntil(() -> {
			list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
			return (started[0] = started()) != null;
		}, 5000);
		return started[0];
	}

	/** The id of the object the app handed to the screen. */
	public static String shown(Intent intent) {
		return ((ParseObject) SharedState.get(intent.getStringExtra(SharedState.PARAM_SHARED_STATE_KEY))).getObjectId();
	}

	/** Opens the "..." menu of the screen's card (its button) and picks the option. */
	public static void option(Activity screen, View card, int button, int option) throws InterruptedException {
		card.findViewById(button).performClick();
		idle();
		screen.getFragmentManager().findFragmentByTag("FragmentDialogMediaAction").getView().findViewById(option).performClick();
		idle();
	}

	/** Picks the spam reason in the report dialog and lets the undo snackbar run out. */
	public static void reportAsSpam() {
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		idleFor(5000);
	}

	/** Picks Done in the screen's toolbar menu. */
	public static void done(Activity screen, int toolbar) throws InterruptedException {
		idle();
		((Toolbar) screen.findViewById(toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
	}

	/** Hands the finished screen's result to the screen that started it. */
	public static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Plays a service's login or share page: once it is shown, the user agrees and the page redirects to url. */
	public static void redirect(String url) throws InterruptedException {
		WebView[] page = new WebView[1];
		waitUntil(() -> {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0 && page[0] == null; i--)
				page[0] = webView(dialogs.get(i).getWindow().getDecorView());
			return page[0] != null;
		}, 20000);
		shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], url);
	}

	/** Facebook's login or share page, which the screen opened: it answers with the redirect to url, and its result goes back. */
	public static void facebookAnswers(Activity screen, String url) throws InterruptedException {
		ActivityController<FacebookActivity> page = Robolectric.buildActivity(FacebookActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
		shadowOf(page.get()).setCallingActivity(screen.getComponentName());
		page.setup();
		redirect(url);
		returnResult(page.get(), screen);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The crop screen shows the picture. */
	public static boolean cropShown(Activity picker) {
		ImageView shown = picker.findViewById(com.edmodo.cropper.R.id.ImageView_image);
		return shown != null && shown.getDrawable() != null;
	}

	/**
	 * Picks "Take photo" or "Take video" in the media dialog the screen shows and plays the camera the picker opens: it
	 * writes an 800x600 JPEG or a 2 s clip where the picker asked. Returns the picker.
	 */
	private static Activity camera(Activity screen, boolean video) throws Exception {
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(video ? 2 : 0).itemView.performClick();
		Activity picker = start(shadowOf(screen).getNextStartedActivityForResult().intent);
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(picker.getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
				((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
		if (video)
			record(shot);
		else
			jpeg(shot, 800, 600);
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return picker;
	}

	/** Takes a photo through the picker, saves it from the crop screen, and the picker's result goes back to the screen. */
	public static void takePhoto(Activity screen) throws Exception {
		Activity picker = camera(screen, false);
		waitUntil(() -> cropShown(picker), 10000);
		picker.findViewById(R.id.save).performClick();
		waitUntil(picker::isFinishing, 10000);
		returnResult(picker, screen);
	}

	/** Takes a video through the picker; the picker's result goes back to the screen. */
	public static void takeVideo(Activity screen) throws Exception {
		returnResult(camera(screen, true), screen);
	}

	/** Records a 2 s clip into the file. */
	public static File record(File file) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
				"-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		return file;
	}

	/** Waits for the compressed clip the screen downloads, and plays the device's decoder for it (its thumbnails). */
	public static File decodes(Activity screen) throws InterruptedException {
		File[] compressed;
		for (int i = 0; (compressed = screen.getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_"))).length == 0 && i < 600; i++)
			Thread.sleep(50);
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(compressed[0].getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return compressed[0];
	}

	/** The next screen the app asked for, not started; null when it asked for none. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, or returns null when it asked for none. */
	public static Activity next() throws ClassNotFoundException {
		Intent intent = started();
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/** Follows every screen the app starts until none has come for quietMs; returns the foreground one. */
	public static Activity settle(Activity screen, long quietMs) throws Exception {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMs) {
			idle();
			Activity next = next();
			if (next != null) {
				screen = next;
				quietSince = System.currentTimeMillis();
			}
		}
		return screen;
	}
}
