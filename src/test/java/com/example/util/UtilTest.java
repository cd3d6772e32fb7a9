package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.example.AppTestBase;
import com.pz.guessage.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class UtilTest extends AppTestBase {

	private static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static int width(ImageView view) {
		return view.getDrawable().getIntrinsicWidth();
	}

	@Test
	public void imageRequestCachesInMemoryAndInFiles() throws Exception {
		MyApplication app = MyApplication.getInstance();
		NetworkHandler handler = NetworkHandler.getInstance(app);
		handler.wipeImageCache(true);
		String url = "http://quiz-server.example/upload/2_2.png";
		ImageView view = new ImageView(app);
		handler.imageRequest(url, view, R.drawable.jiazai);
		assertEquals(Color.rgb(158, 158, 158), pixel(view));
		waitFor(() -> width(view) == 120);
		ImageView again = new ImageView(app);
		handler.imageRequest(url, again, R.drawable.jiazai);
		assertEquals(120, width(again));
		assertNull(again.getTag());
		handler.wipeImageCache(false);
		handler.imageRequest(url, again, R.drawable.jiazai);
		assertEquals(120, width(again));
		handler.wipeImageCache(true);
		assertEquals(0, new File(FileUtil.getExternalPath(app), "volley").list().length);
		handler.imageRequest(url, again, R.drawable.jiazai);
		assertNotNull(again.getTag());
		waitFor(() -> width(again) == 120);
	}

	@Test
	public void imageRequestEncodesChineseAndShowsTheErrorImage() throws Exception {
		NetworkHandler handler = NetworkHandler.getInstance(MyApplication.getInstance());
		ImageView ad = new ImageView(MyApplication.getInstance());
		handler.imageRequest("http://service-host.example/ios_ad/pic/广告1.png", ad);
		waitFor(() -> width(ad) == 320);
		ImageView missing = new ImageView(MyApplication.getInstance());
		handler.imageRequest("http://quiz-server.example/upload/none.png", missing, R.drawable.jiazai);
		waitFor(() -> Color.red(pixel(missing)) > 200 && Color.green(pixel(missing)) < 80);
	}

	private static String upload(String port, byte[] file) throws Exception {
		String[] outcome = new String[1];
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("age", "41");
		params.put("device_id", "d1");
		AsyncUploadTask task = new AsyncUploadTask(MyApplication.getInstance(), "http://api.example/upload_file.php?from=app",
				params, new AsyncUploadTask.AsyncUploadListener() {
					public void uploadSuccess(String response) {
						outcome[0] = response;
					}

					public void uploadFailed() {
						outcome[0] = "failed";
					}
				});
		task.setFileParam("file", "file.jpg", file, "image/jpeg");
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", port);
		try {
			task.execute();
			waitFor(() -> outcome[0] != null);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		return outcome[0];
	}

	@Test
	public void uploadTaskSendsPartsWithTheSessionCookie() throws Exception {
		MyApplication app = MyApplication.getInstance();
		String uid = new JSONObject(call("guess.php", "0", null)).getJSONObject("userinfo").getString("userid");
		PreferenceUtils.setUserId(app, uid);
		JSONObject body = new JSONObject(upload(System.getProperty("http.proxyPort"), "photo bytes".getBytes(StandardCharsets.UTF_8)));
		assertEquals("1", body.getString("result"));
		JSONObject me = new JSONObject(call("guess.php", uid, null)).getJSONObject("userinfo");
		assertEquals(body.getString("pic_path"), me.getString("user_pic"));
		assertEquals("41", me.getString("user_age"));
		assertEquals("photo bytes", call(body.getString("pic_path"), uid, null));
		try (ServerSocket closed = new ServerSocket(0)) {
			String port = String.valueOf(closed.getLocalPort());
			closed.close();
			assertEquals("failed", upload(port, new byte[1]));
		}
	}

	@Test
	public void applicationReportsManifestAndDeviceFigures() {
		MyApplication app = MyApplication.getInstance();
		assertSame(app, org.robolectric.RuntimeEnvironment.getApplication());
		assertEquals(1, app.getAppVersionCode());
		assertEquals("1.0", app.getAppVersionName());
		assertEquals("guessage_channel", app.getUId());
		NetworkHandler.getInstance(app);
		File volley = new File(FileUtil.getExternalPath(app), "volley");
		assertTrue(volley.isDirectory());
		ShadowStatFs.registerStats(volley, 1000000, 700000, 600000);
		assertEquals(2343, app.getAvailableSpace());
		assertTrue(app.getTotalMemoryAvailable() > 0);
		assertTrue(app.getRuntimeMemory() > 0 && app.getFreeMemory() > 0);
	}
}
