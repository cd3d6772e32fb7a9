package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.example.AppTestBase;
import com.example.util.MyApplication;
import com.example.util.PreferenceUtils;
import com.pz.guessage.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView myAge = activity.findViewById(R.id.myAge);
		waitFor(() -> myAge.getText().length() > 0);
		return activity;
	}

	@Test
	public void launchShowsTheServedRound() throws Exception {
		MainActivity activity = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertEquals("我的容颜值*岁", ((TextView) activity.findViewById(R.id.myAge)).getText().toString());
		String uid = PreferenceUtils.getUserId(activity);
		JSONObject round = new JSONObject(call("guess.php", uid, null));
		assertEquals(uid, round.getJSONObject("userinfo").getString("userid"));
		String first = round.getJSONArray("guess_info").getJSONObject(0).getString("img_path");
		Request<?> shown = (Request<?>) ((ImageView) activity.findViewById(R.id.showImage)).getTag();
		assertEquals("http://quiz-server.example/" + first, shown.getUrl());
	}
}
