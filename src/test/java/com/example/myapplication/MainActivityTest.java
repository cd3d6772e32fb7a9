/*
 * Drives MainActivity end to end against the backend. Each test builds the activity with
 * Robolectric, waits until the round has loaded, then clicks views and answers dialogs. It checks
 * toasts, started intents and the backend's own view of the data. Helpers at the top wrap the
 * repeated steps. One test points the proxy port at a local HttpServer to serve odd replies for
 * its duration.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.example.AppTestBase;
import com.example.util.MyApplication;
import com.example.util.PreferenceUtils;
import com.pz.guessage.R;
import com.pz.guessage.WebActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	/**
	 * Returns once the age label has any text, which the tests treat as the sign that the round
	 * reply has been shown.
	 */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView myAge = activity.findViewById(R.id.myAge);
		waitFor(() -> myAge.getText().length() > 0);
		return activity;
	}

	static JSONObject firstPhoto(MainActivity activity) throws Exception {
		String uid = PreferenceUtils.getUserId(activity);
		// Reads the round straight from the backend as this device's user. This gives the first
		// photo's owner and age without reading them from the screen.
		return new JSONObject(call("guess.php", uid, null)).getJSONArray("guess_info").getJSONObject(0);
	}

	static void press(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// A condition that is always true just idles the looper once, so the click's handlers and
		// posted work run.
		waitFor(() -> true);
	}

	static AlertDialog waitForDialog(String prefix) throws Exception {
		// Only the latest dialog is checked, and it must be showing with a message that starts
		// with the prefix, so earlier dialogs never match.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(prefix));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String avgAge(String uid) throws Exception {
		// The mean age guessed for uid, as the backend reports it in userinfo.
		return new JSONObject(call("guess.php", uid, null)).getJSONObject("userinfo").getString("avgage");
	}

	static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void guess(MainActivity activity, String age) {
		((EditText) activity.findViewById(R.id.eAge)).setText(age);
		click(activity, R.id.submit);
	}

	private static AlertDialog playRound(MainActivity activity) throws Exception {
		// Ten guesses of 20, each confirmed, use up a round. Ten matches the guess_info length
		// checked in the launch test.
		for (int n = 0; n < 10; n++) {
			guess(activity, "20");
			press(waitForDialog("您猜的年龄是：20岁"), AlertDialog.BUTTON_POSITIVE);
		}
		// After the tenth confirmation, the end-of-round dialog is expected.
		return waitForDialog("本轮测试已完成");
	}

	@Test
	public void launchShowsTheServedRound() throws Exception {
		MainActivity activity = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		// No one has guessed this user yet, so the label shows the "*" placeholder.
		assertEquals("我的容颜值*岁", ((TextView) activity.findViewById(R.id.myAge)).getText().toString());
		String uid = PreferenceUtils.getUserId(activity);
		JSONObject round = new JSONObject(call("guess.php", uid, null));
		assertEquals(uid, round.getJSONObject("userinfo").getString("userid"));
		assertEquals(10, round.getJSONArray("guess_info").length());
		String first = round.getJSONArray("guess_info").getJSONObject(0).getString("img_path");
		// The image view's tag holds the Volley request that loaded it, so its URL shows which
		// photo is on screen.
		Request<?> shown = (Request<?>) ((ImageView) activity.findViewById(R.id.showImage)).getTag();
		// img_path is relative, and the app prefixes it with the server root.
		assertEquals("http://quiz-server.example/" + first, shown.getUrl());
	}

	@Test
	public void submitChecksTheRoundAndTheAge() throws Exception {
		MainActivity activity;
		// Inside this block the test expects that no round has arrived yet. Submit must then give
		// the network-error toast, and the all button must pass state "0".
		synchronized (backend) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			click(activity, R.id.submit);
			assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
			click(activity, R.id.all);
			assertEquals("0", shadowOf(activity).getNextStartedActivity().getStringExtra("state"));
		}
		TextView myAge = activity.findViewById(R.id.myAge);
		waitFor(() -> myAge.getText().length() > 0);
		// The expected toast is chosen by length. "" and "0" expect the enter-an-age prompt, while
		// "151" and "99999999999" expect the 1~150 range message.
		for (String age : new String[] { "", "0", "151", "99999999999" }) {
			guess(activity, age);
			assertEquals(age.length() > 1 ? "年龄在1~150之间" : "请输入年龄", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void roundWithoutPhotosAndEmptyAdsLeaveTheNetworkError() throws Exception {
		// A throwaway server on a free port. It answers the ad control with YES and the ad list
		// with an empty array. Any other path gets a user whose reply has no guess_info array.
		HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch adsServed = new CountDownLatch(1);
		odd.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.endsWith("showAdControl.php") ? "{\"result\":\"YES\"}" : path.endsWith("getAd.php") ? "[]"
					: "{\"userinfo\":{\"userid\":\"1\",\"user_pic\":\"\",\"user_age\":\"\",\"avgage\":\"*\"}}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Counted down only after the reply is closed, so the test resumes once the ad call
			// has finished.
			if (path.endsWith("getAd.php")) {
				adsServed.countDown();
			}
		});
		odd.start();
		String port = System.getProperty("http.proxyPort");
		// Every app request now goes to this server until the finally block restores the old port.
		System.setProperty("http.proxyPort", String.valueOf(odd.getAddress().getPort()));
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> adsServed.getCount() == 0);
			// Idles the looper for one more second, so that the photo-less round reply is also
			// handled.
			long end = System.currentTimeMillis() + 1000;
			waitFor(() -> System.currentTimeMillis() > end);
			click(activity, R.id.submit);
			// Even without photos, submit must report the network error.
			assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		} finally {
			System.setProperty("http.proxyPort", port);
			odd.stop(0);
		}
	}

	@Test
	public void guessIsRecordedAndTheRoundEnds() throws Exception {
		MainActivity activity = start();
		JSONObject first = firstPhoto(activity);
		String owner = first.getString("uid");
		String before = avgAge(owner);
		guess(activity, "150");
		AlertDialog shown = waitForDialog("您猜的年龄是：150岁");
		// The difference is the guess minus the true age. For example, a true age of 30 gives 120
		// in the dialog.
		int diff = 150 - first.getInt("age");
		assertEquals("您猜的年龄是：150岁\nTA的真实年龄是：" + first.getString("age") + "岁\n相差：" + diff,
				shadowOf(shown).getMessage().toString());
		// The guess is recorded on the server before the dialog is confirmed, since the owner's
		// mean age has already changed.
		assertNotEquals(before, avgAge(owner));
		press(shown, AlertDialog.BUTTON_POSITIVE);
		assertEquals("剩余:8", ((TextView) activity.findViewById(R.id.residue)).getText().toString());
		// The error label shows the difference as a decimal, for example 120.0 after this single
		// guess.
		assertEquals("误差：" + diff + ".0", ((TextView) activity.findViewById(R.id.error)).getText().toString());
		// Nine more guesses finish the round of ten.
		for (int n = 1; n < 10; n++) {
			guess(activity, "20");
			press(waitForDialog("您猜的年龄是：20岁"), AlertDialog.BUTTON_POSITIVE);
		}
		AlertDialog end = waitForDialog("本轮测试已完成，测试成绩为");
		// Declining a new round leaves submit unclickable.
		press(end, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.findViewById(R.id.submit).isClickable());
	}

	@Test
	public void confirmingTheEndStartsANewRound() throws Exception {
		MainActivity activity = start();
		// Accepting the end dialog starts a fresh MainActivity and finishes this one.
		press(playRound(activity), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportSendsThePhotoId() throws Exception {
		MainActivity activity = start();
		// The report is checked only through the success toast.
		click(activity, R.id.report);
		waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chatSendsAMessageToTheUploader() throws Exception {
		MainActivity activity = start();
		String owner = firstPhoto(activity).getString("uid");
		click(activity, R.id.chat);
		// Chat launches DialogActivity with the owner's uid in guess_id. The test builds that
		// activity from the intent itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(owner, intent.getStringExtra("guess_id"));
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		// nanoTime makes the text unique, so the inbox check cannot match an older message.
		String text = "你好" + System.nanoTime();
		((EditText) dialog.findViewById(R.id.dialog_content)).setText(text);
		click(dialog, R.id.dialog_send);
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// The owner's inbox, read straight from the backend, must contain the new text.
		assertTrue(call("getmessage.php", owner, null).contains(text));
	}

	@Test
	public void shareOpensTheShareSheet() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.transpond);
		MyApplication app = MyApplication.getInstance();
		// The board is found as the latest popup that the application shadow recorded.
		waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
		PopupWindow board = shadowOf(app).getLatestPopupWindow();
		assertTrue(board.isShowing());
		board.getContentView().findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("猜年龄，严禁上传裸照！http://share-host.example/guessage.html", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The link a tap on the ad opens, once its picture (320 px wide, unlike the placeholder) shows. */
	static String openedAd(android.app.Activity activity, ImageView ad) {
		Drawable shown = ad.getDrawable();
		// Returns "" until the ad is clickable and shows a loaded 320-pixel bitmap, so waitFor
		// keeps polling while the placeholder is up.
		if (!ad.hasOnClickListeners() || !(shown instanceof BitmapDrawable) || shown.getIntrinsicWidth() != 320) {
			return "";
		}
		// Each tap starts a new intent, which the next line takes from the shadow.
		ad.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("url");
	}

	/** Runs the WebActivity that the activity started and returns the page its WebView loaded. */
	static String shownPage(android.app.Activity activity) {
		WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The WebView is the only child of the content frame, because WebActivity sets it as the
		// whole content view.
		return shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	static int pixel(ImageView view) {
		// Samples pixel (1,1) to tell two ad pictures apart without comparing whole bitmaps.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** Destroys the activity and checks that the ad timers started since before have stopped. */
	static void assertTimersStopAtDestroy(ActivityController<?> controller, Set<Thread> before) throws Exception {
		List<Thread> timers = new ArrayList<Thread>();
		// java.util.Timer names its threads "Timer-" plus a number. Only threads absent from the
		// snapshot are taken as the ad timers.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
				timers.add(thread);
			}
		}
		// At least one timer must exist, or the checks after destroy would pass without testing
		// anything.
		assertFalse(timers.isEmpty());
		controller.pause().stop().destroy();
		for (Thread timer : timers) {
			// Waits up to five seconds for each timer thread to end after destroy.
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void adBarRotatesOpensAndCloses() throws Exception {
		// A snapshot of the existing threads, so timers left by earlier tests are not counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ImageView ad = activity.findViewById(R.id.advertisement);
		waitFor(() -> openedAd(activity, ad).endsWith("ad1"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear).getVisibility());
		int first = pixel(ad);
		// The rotation must move on to the ad2 link and show a different picture from the first
		// ad.
		waitFor(() -> openedAd(activity, ad).endsWith("ad2") && pixel(ad) != first);
		click(activity, R.id.imgbutton);
		// The close button hides the whole bar.
		assertEquals(View.GONE, activity.findViewById(R.id.linear).getVisibility());
		assertTimersStopAtDestroy(controller, before);
	}

	@Test
	public void updateIsOfferedOnceADay() throws Exception {
		MainActivity activity = start();
		// The first launch offers the update dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.1", shadowOf(update).getTitle().toString());
		press(update, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting opens the download address with ACTION_VIEW.
		assertEquals("http://quiz-server.example/download/guessage.apk", view.getDataString());
		ShadowAlertDialog.reset();
		// A second launch on the same day must offer nothing. The sleep and a looper idle give a
		// late dialog time to appear.
		start();
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backTwiceFinishes() throws Exception {
		MainActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns. The second one finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次返回键退出猜年龄", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksOpenTheStudioSiteAndThePersonalPage() throws Exception {
		MainActivity activity = start();
		click(activity, R.id.zhuohangMain);
		// The studio link opens in WebActivity.
		assertEquals("http://www.studio-site.example", shownPage(activity));
		// After load, all three buttons open MyActivity with state "1", the "*" average and a
		// two-item list. Before load, the submit test sees state "0" instead.
		for (int id : new int[] { R.id.all, R.id.uploading, R.id.personal }) {
			click(activity, id);
			Intent my = shadowOf(activity).getNextStartedActivity();
			assertEquals(MyActivity.class.getName(), my.getComponent().getClassName());
			assertEquals("1", my.getStringExtra("state"));
			assertEquals("*", my.getStringExtra("UserAvgAge"));
			assertEquals(2, ((java.util.List<?>) my.getSerializableExtra("list")).size());
		}
	}
}
