package com.example.myapplication;

import static com.example.myapplication.MainActivityTest.click;
import static com.example.myapplication.MainActivityTest.guess;
import static com.example.myapplication.MainActivityTest.openedAd;
import static com.example.myapplication.MainActivityTest.press;
import static com.example.myapplication.MainActivityTest.start;
import static com.example.myapplication.MainActivityTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.example.AppTestBase;
import com.example.util.PreferenceUtils;
import com.pz.guessage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MyActivityTest extends AppTestBase {

	@Before
	public void noPhotoChosen() {
		MyActivity.bitmap = null;
	}

	/** The personal page as MainActivity opens it once the round has loaded. */
	private static MyActivity open() throws Exception {
		MainActivity main = start();
		click(main, R.id.personal);
		return Robolectric.buildActivity(MyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void writePicture(OutputStream stream, int width, int height) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (OutputStream out = stream) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the CropImage that the page started and hands its result back. */
	private static void crop(MyActivity my) {
		IntentForResult started = shadowOf(my).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(my).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
	}

	private static IntentForResult choose(MyActivity my, int button) {
		click(my, R.id.mAdd);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return shadowOf(my).getNextStartedActivityForResult();
	}

	private static void pickPhoto(MyActivity my) throws Exception {
		IntentForResult pick = choose(my, R.id.btn_pick_photo);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picture = new File(my.getCacheDir(), "picked.png");
		writePicture(new FileOutputStream(picture), 200, 100);
		shadowOf(my).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(my);
	}

	private static void assertSquarePhoto(MyActivity my) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) my.findViewById(R.id.mMyImage)).getDrawable()).getBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(100, shown.getHeight());
	}

	@Test
	public void openShowsPhotoAgeScoreAndAds() throws Exception {
		MainActivity main = start();
		int age = MainActivityTest.firstPhoto(main).getInt("age");
		guess(main, "150");
		waitForDialog("您猜的年龄是");
		waitFor(() -> openedAd(main, main.findViewById(R.id.advertisement)).endsWith("ad1"));
		click(main, R.id.personal);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		MyActivity my = controller.get();
		assertEquals("我的容颜值*岁", text(my, R.id.mAge));
		assertEquals("0", text(my, R.id.mEAge));
		Request<?> photo = (Request<?>) ((ImageView) my.findViewById(R.id.mMyImage)).getTag();
		assertEquals("http://api.example/" + PreferenceUtils.getPicUrl(my), photo.getUrl());
		waitFor(() -> text(my, R.id.mError).equals("眼神误差" + (150 - age) + ".0岁"));
		ImageView ad = my.findViewById(R.id.advertisement);
		waitFor(() -> openedAd(my, ad).endsWith("ad1"));
		MainActivityTest.assertTimersStopAtDestroy(controller, before);
	}

	@Test
	public void withoutARoundChatAndUploadSayNetworkError() {
		MyActivity my = Robolectric.buildActivity(MyActivity.class, new Intent().putExtra("state", "0")).setup().get();
		for (int id : new int[] { R.id.mChat, R.id.mUploading }) {
			ShadowToast.reset();
			click(my, id);
			assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void pickedPhotoIsCroppedToASquare() throws Exception {
		MyActivity my = open();
		pickPhoto(my);
		assertSquarePhoto(my);
		CropImage unreadable = Robolectric.buildActivity(CropImage.class,
				new Intent().putExtra("image-path", new File(my.getCacheDir(), "none.jpg").getPath())).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
	}

	@Test
	public void cameraPhotoIsCroppedToASquare() throws Exception {
		// First without a storage card (the host's default state), then with one mounted.
		for (boolean mounted : new boolean[] { false, true }) {
			if (mounted) {
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			}
			MyActivity my = open();
			IntentForResult capture = choose(my, R.id.btn_take_photo);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			writePicture(my.getContentResolver().openOutputStream(output), 100, 300);
			shadowOf(my).receiveResult(capture.intent, Activity.RESULT_OK, null);
			crop(my);
			assertSquarePhoto(my);
			shadowOf(my).clearNextStartedActivities();
			IntentForResult cancelled = choose(my, R.id.btn_take_photo);
			shadowOf(my).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
			assertNull(shadowOf(my).getNextStartedActivityForResult());
		}
	}

	@Test
	public void uploadChecksThenSendsPhotoAndAge() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MyActivity my = open();
		EditText age = my.findViewById(R.id.mEAge);
		click(my, R.id.mUploading);
		assertEquals("请选择相片", ShadowToast.getTextOfLatestToast());
		pickPhoto(my);
		for (String value : new String[] { "", "0", "101", "99999999999" }) {
			age.setText(value);
			click(my, R.id.mUploading);
			assertEquals(value.isEmpty() ? "请输入年龄" : "年龄要在1~100之间", ShadowToast.getTextOfLatestToast());
		}
		age.setText("30");
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			click(my, R.id.mUploading);
			waitFor(() -> "网络错误请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		click(my, R.id.mUploading);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String path = PreferenceUtils.getPicUrl(my);
		assertEquals("30", PreferenceUtils.getMyAge(my));
		assertTrue(path.startsWith("upload/" + PreferenceUtils.getUserId(my) + "_"));
		assertTrue(call("guess.php", "0", null).contains("\"img_path\":\"" + path + "\""));
	}

	@Test
	public void messagesAreListedAndAnswered() throws Exception {
		MyActivity my = open();
		String me = PreferenceUtils.getUserId(my);
		String text = "你好" + System.nanoTime();
		assertEquals("1", new JSONObject(call("sendmessage.php", "1", "guess_id=" + me + "&content=" + text)).getString("result"));
		click(my, R.id.mChat);
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
		ListView list = messages.findViewById(R.id.message_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals(text, ((TextView) row.findViewById(R.id.message)).getText().toString());
		ImageView senderPhoto = row.findViewById(R.id.image);
		waitFor(() -> senderPhoto.getDrawable().getIntrinsicWidth() == 120);
		row.findViewById(R.id.reply).performClick();
		Intent reply = shadowOf(messages).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("1", reply.getStringExtra("guess_id"));
		long dispatchers = -1;
		for (String answer : new String[] { text + "回复", text + "再回复" }) {
			list.performItemClick(row, 0, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(answer);
			ShadowToast.reset();
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(call("getmessage.php", "1", null).contains(answer));
			long now = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
			assertTrue(dispatchers < 0 || dispatchers == now);
			dispatchers = now;
		}
	}

	@Test
	public void linksCloseThePageAndOpenTheCompanySite() throws Exception {
		MyActivity my = open();
		click(my, R.id.zhuohangMy);
		assertEquals("http://www.company.example", MainActivityTest.shownPage(my));
		click(my, R.id.zhuye);
		assertTrue(my.isFinishing());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
