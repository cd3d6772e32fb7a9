/*
 * Runs the age-guessing screen: it loads the current user and a batch of photos from the quiz
 * server, the player types a guess for each photo, and each guess is scored against the real age,
 * posted back, and followed by a dialog that advances to the next photo until the tenth ends the
 * round. Alongside this it asks a control endpoint whether ads are enabled, fetches the ad list
 * and rotates it with a Timer that hands each tick to a main-thread Handler. It also checks for an
 * app update at most once a day. Every network call goes through the one Volley queue that init
 * creates, so init must run before any request. photoIndex, list, num and dAbsSum carry the
 * round's progress between a guess request, its response and the NEXT dialog.
 */
package com.example.myapplication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.entity.AdvertisementInfo;
import com.example.entity.Guess_info;
import com.example.entity.User_info;
import com.example.util.NetworkHandler;
import com.example.util.PreferenceUtils;
import com.example.util.SessionHandler;
import com.pz.guessage.R;
import com.pz.guessage.WebActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ShowToast", "HandlerLeak" })
public class MainActivity extends ActionBarActivity implements View.OnClickListener
{
	// Average error text written on each NEXT click and formatted with df; showEnd shows it as the
	// round's score.
	private String errorNum = null;
	// Used only for the remaining-count label, surplus - photoIndex - 1, so at photoIndex 0 the
	// label reads 8.
	private int surplus = 9;
	// Divisor for the running average error; it starts at 1 and is incremented after each NEXT, so
	// the first average divides by 1.
	private int num = 1;
	// Position in list of the photo on screen; sendAge, sendReport and the chat button all read
	// list at this index.
	private int photoIndex = 0;
	private Button residue;
	private Button error;
	private ImageView showImage;
	// Running total of absolute differences between guessed and real ages, added to in sendAge.
	private float dAbsSum = 0;
	private String dAgeString = null;
	// Static, so it is shared by all instances; null means the user load failed or hasn't
	// answered, which blocks submitting and changes what goTo sends.
	private static User_info user_info;
	private List<Guess_info> list;
	private ImageView myImage, transpond, homePage;
	private Button submit, uploading, report, chat;
	private TextView myAge, zhuohang;
	private ImageButton imageButton;
	private EditText eAge;
	private String age;
	private DecimalFormat df;
	private LinearLayout layout;
	// Time of the last back press that showed the exit toast; 0 makes the first press always show
	// it.
	private long exitTime = 0;
	private ImageView advertisement;
	private List<AdvertisementInfo> listInfos;
	private RequestQueue mQueue;
	private int width;
	private int imageHeight;
	private RelativeLayout adLayout;
	// Set only when the control endpoint answers YES; the rotation timer is started only while
	// this is true.
	private boolean judgeAdvertisement;
	private String packName = null;
	// Index of the next ad to show; it is incremented after each display, so the ad on screen sits
	// at advertisementIndex - 1.
	private int advertisementIndex = 0;
	AlertDialog dialog;
	private Guess_info guess_info;
	// Prefix added to every relative path the quiz server returns and to its script names.
	private static final String APP_URL = "http://quiz-server.example/";
	String fenxiangurl;
	// Refreshed from listInfos.size() on every timer tick; the handler wraps advertisementIndex
	// back to 0 when it reaches this count.
	private int advertisementCount = 0;
	// Stays null until an ad list is parsed; onDestroy cancels it only if it was created.
	private Timer mTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		TextView textView = (TextView) findViewById(R.id.main_notuse);
		textView.requestFocus();
		// init must run first: it creates mQueue and looks up the views that the requests below
		// and their callbacks touch.
		init();

		// Starts the user and photo load. getPackName must then run before checkUpdate and
		// setAdvertisement, since both put packName into their URLs.
		acquire();
		// 获取包名
		getPackName();
		// 检查更新
		checkUpdate();
		// 设置广告
		setAdvertisement();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();

		// The ad strip's height is a fifth of the screen width; a 1080 px wide screen gives 216
		// px.
		imageHeight = width / 5;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adLayout.getLayoutParams();
		// Edits the existing params object in place, so the new height applies when the layout is
		// next measured.
		lp.height = imageHeight;

	}

	public void onPause()
	{
		super.onPause();
		// Closes the page tracking that onResume opened with the analytics agent.
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mTimer != null)
		{
			mTimer.cancel();
		}
	}

	public void getPackName()
	{
		this.packName = this.getPackageName();
		Log.i("PackName", packName);
	}

	protected void onResume()
	{
		// Reads the picture path that acquire's callback last stored, so the user's image is shown
		// again on every resume.
		String picUrl = PreferenceUtils.getPicUrl(this);

		setImage(myImage, APP_URL + picUrl);

		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first event of a press counts; auto-repeat events from holding the key are left
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
		{
			// A first press, or one more than 2000 ms after the last, shows the toast and records
			// its time; a second press within 2000 ms finishes. Presses at 0 ms and 1500 ms exit,
			// while presses at 0 ms and 2500 ms show the toast twice.
			if (System.currentTimeMillis() - exitTime > 2000)
			{
				String applicationName = getResources().getString(
						R.string.app_name);
				String msg = "再按一次返回键退出" + applicationName;
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
			}
			// Both branches consume the back key, so the default back handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setAdvertisement()
	{
		// Asks the control endpoint, keyed by this package's name, whether ads should be shown.
		String url = "http://service-host.example/ios_ad/showAdControl.php?name="
				+ packName;

		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String optString = jsonObject.optString("result", "NO");
							// Any answer other than YES, a missing result included, hides the
							// strip; a network error leaves the visibility as the layout set it.
							if (optString.equals("YES")) {
								adLayout.setVisibility(View.VISIBLE);
								judgeAdvertisement = true;
								getAdvertisementInfo();
							} else {
								adLayout.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				});
		mQueue.add(request);
	}

	public void getAdvertisementJson(String json)
	{
		// Replaces listInfos with a new list. A malformed entry throws out of the loop, keeping
		// the entries read before it, and then no timer is started.
		listInfos = new ArrayList<AdvertisementInfo>();
		AdvertisementInfo info = null;
		JSONArray array;
		try
		{
			array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject job = array.getJSONObject(i);
				info = new AdvertisementInfo(job.getString("title"),
						job.getString("pic"), job.getString("link"));
				listInfos.add(info);
			}
			if (judgeAdvertisement && !listInfos.isEmpty())
			{
				mTimer = new Timer();
				TimerTask mTimerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Runs on the Timer's own thread, so it only posts message 1234; the view
						// changes happen in mHandler on the main thread.
						advertisementCount = listInfos.size();
						Message msg = new Message();
						msg.what = 1234;
						mHandler.sendMessage(msg);
					}
				};
				// The first tick runs at once, then one every 3000 ms until onDestroy cancels the
				// timer.
				mTimer.schedule(mTimerTask, 0, 3000);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	// Created while the activity is being constructed on the main thread, so it is bound to the
	// main looper and may touch views.
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1234)
			{
				// Wraps the rotation: with 3 ads it shows 0, 1, 2, 0, 1 and so on.
				if (advertisementIndex == advertisementCount)
				{
					advertisementIndex = 0;
				}
				setImage(advertisement, listInfos.get(advertisementIndex)
						.getPic());
				// The listener is replaced on every tick so that a click always follows the ad
				// currently shown.
				advertisement.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this,
								WebActivity.class);
						// Reads index - 1 because the index is incremented right after display;
						// after ad 0 is shown the index is 1, so a click opens ad 0's link.
						intent.putExtra("url", listInfos
								.get(advertisementIndex - 1).getLink());
						startActivity(intent);
					}
				});
				advertisementIndex++;
			}
		}
	};

	// Called only after the control endpoint answered YES; its response goes to
	// getAdvertisementJson.
	public void getAdvertisementInfo()
	{
		String url = "http://service-host.example/ios_ad/getAd.php";
		StringRequest request;

		request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			public void onResponse(String response) {
				getAdvertisementJson(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		});

		mQueue.add(request);
	}

	private void getJson(String response)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(response);
			// Resets the previous results before parsing, so a failure part-way leaves no stale
			// user from an earlier load.
			guess_info = null;
			user_info = null;
			list = new ArrayList<Guess_info>();
			JSONObject object = jsonObject.getJSONObject("userinfo");
			user_info = new User_info(object.getString("userid"),
					object.getString("user_pic"), object.getString("user_age"),
					object.getString("avgage"));
			JSONArray jArray = jsonObject.getJSONArray("guess_info");
			for (int i = 0; i < jArray.length(); i++)
			{
				JSONObject job = jArray.getJSONObject(i);
				guess_info = new Guess_info(job.getString("id"),
						job.getString("uid"), job.getString("age"),
						job.getString("img_path"),
						job.getString("upload_time"), job.getString("rotate"));
				list.add(guess_info);
			}
			// Shows the photo at photoIndex, which is 0 in a new activity, and the user's own
			// picture.
			String showUrl = list.get(photoIndex).getImg_path();
			String mUrl = user_info.getUser_pic();
			String showImageUrl = APP_URL + showUrl;
			String mImageUrl = APP_URL + mUrl;

			setImage(myImage, mImageUrl);
			setImage(showImage, showImageUrl);

		} catch (JSONException e)
		{
			// Any parse failure, even after user_info was built, resets it to null; acquire's
			// callback and the submit button treat null as "not loaded".
			user_info = null;
			e.printStackTrace();
		}
	}

	public void setImage(ImageView imageView, String imageUrl)
	{
		Log.i("imageurl", imageUrl);
		// Loads the image asynchronously through NetworkHandler and shows the jiazai drawable
		// until it arrives.
		NetworkHandler.getInstance(this).imageRequest(imageUrl, imageView,
				R.drawable.jiazai);
	}

	public void init()
	{
		zhuohang = (TextView) findViewById(R.id.zhuohangMain);
		layout = (LinearLayout) findViewById(R.id.all);
		uploading = (Button) findViewById(R.id.uploading);
		submit = (Button) findViewById(R.id.submit);
		residue = (Button) findViewById(R.id.residue);
		error = (Button) findViewById(R.id.error);
		report = (Button) findViewById(R.id.report);
		chat = (Button) findViewById(R.id.chat);
		homePage = (ImageView) findViewById(R.id.personal);

		transpond = (ImageView) findViewById(R.id.transpond);
		myImage = (ImageView) findViewById(R.id.myImage);
		showImage = (ImageView) findViewById(R.id.showImage);
		advertisement = (ImageView) findViewById(R.id.advertisement);
		adLayout = (RelativeLayout) findViewById(R.id.linear);
		imageButton = (ImageButton) findViewById(R.id.imgbutton);
		// Both calls raise the close button and the ad strip above their siblings so they draw
		// over the content they overlap.
		imageButton.bringToFront();
		adLayout.bringToFront();

		eAge = (EditText) findViewById(R.id.eAge);
		myAge = (TextView) findViewById(R.id.myAge);

		layout.setOnClickListener(this);
		uploading.setOnClickListener(this);
		submit.setOnClickListener(this);
		residue.setOnClickListener(this);
		error.setOnClickListener(this);
		report.setOnClickListener(this);
		chat.setOnClickListener(this);
		transpond.setOnClickListener(this);
		homePage.setOnClickListener(this);
		imageButton.setOnClickListener(this);
		zhuohang.setOnClickListener(this);
		// "#.0" keeps one decimal place, so 4 becomes "4.0" and 13/3 becomes "4.3".
		df = new DecimalFormat("#.0");
		listInfos = new ArrayList<AdvertisementInfo>();
		mQueue = Volley.newRequestQueue(this);
	}

	public void goTo()
	{

		// With no loaded user, MyActivity gets only state "0"; otherwise it gets state "1", the ad
		// list and the user's average age.
		if (user_info == null)
		{
			Intent intent = new Intent(this, MyActivity.class);
			intent.putExtra("state", "0");
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, MyActivity.class);
			// listInfos is always an ArrayList (made in init or getAdvertisementJson), which is
			// Serializable, so the cast holds.
			intent.putExtra("list", (Serializable) listInfos);
			intent.putExtra("state", "1");
			intent.putExtra("guanggao", "0");
			intent.putExtra("UserAvgAge", user_info.getAvgage());
			startActivity(intent);
		}
		
	}

	public void acquire()
	{
		// Fetches the user record and the batch of photos to guess; the session headers are added
		// by getHeaders below.
		String url = APP_URL + "guess.php?from=app";
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					public void onResponse(String s) {
						Log.i("main", s);
						getJson(s);
						// getJson leaves user_info null when parsing failed, and then nothing is
						// written to preferences.
						if (user_info == null) {
							return;
						}
						Log.i("prefence", user_info.getUserid());
						// Saves id, picture path and age; onResume reads the picture path back on
						// later resumes.
						PreferenceUtils.setUserId(MainActivity.this,
								user_info.getUserid());
						myAge.setText("我的容颜值" + user_info.getAvgage() + "岁");
						PreferenceUtils.putPicUrl(MainActivity.this,
								user_info.getUser_pic());
						PreferenceUtils.putMyAge(MainActivity.this,
								user_info.getUser_age());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.e("TAG", arg0.getMessage(), arg0);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Merges the session headers from SessionHandler into Volley's default headers.
				return SessionHandler.addHeader(MainActivity.this, super.getHeaders());
			}
		};
		mQueue.add(stringRequest);
	}

	public void showNext()
	{
		// Shows the guess, the real age of the current photo and their absolute difference; the
		// NEXT button is the only way to advance.
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(
						"您猜的年龄是：" + age + "岁\n" + "TA的真实年龄是：" + list.get(photoIndex).getAge()
								+ "岁\n" + "相差：" + dAgeString)
				.setPositiveButton("NEXT",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Averages the total error over guesses so far: differences 4 then
								// 6 give "4.0" after the first NEXT and 10 / 2 = "5.0" after the
								// second.
								errorNum = df.format(dAbsSum / num);
								num++;
								String imageUrl;
								// The tenth photo (index 9) ends the round: it reloads that photo,
								// updates the labels and opens showEnd instead of advancing.
								if (photoIndex == 9) {
									imageUrl = APP_URL
											+ list.get(photoIndex).getImg_path();

									setImage(showImage, imageUrl);
									residue.setText("剩余:" + (surplus - photoIndex - 1));
									error.setText("误差：" + errorNum);
									showEnd();
								} else {
									imageUrl = APP_URL
											+ list.get(photoIndex + 1).getImg_path();
									setImage(showImage, imageUrl);

									residue.setText("剩余:" + (surplus - photoIndex - 1));
									error.setText("误差：" + errorNum);
									// photoIndex changes only here, so the photo a guess is scored
									// and reported against stays fixed until NEXT is pressed.
									photoIndex++;
								}

							}
						}).show();
	}

	public void showEnd()
	{
		// The positive button starts a new MainActivity and finishes this one, so every instance
		// field starts over; the negative button only disables submit.
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(
						"本轮测试已完成，测试成绩为" + errorNum + "分，" + "是否要继续下一轮测试")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this,
								MainActivity.class);
						startActivity(intent);
						MainActivity.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit.setClickable(false);
					}
				}).show();
	}

	public void sendAge()
	{

		age = eAge.getText().toString().trim();
		// An empty entry or a literal "0" gets the "enter an age" toast before any range check.
		if (!age.equals("") && !age.equals("0"))
		{
			// Accepts 1 to 150 inclusive; any other value gets the range toast and sends nothing.
			if (Double.parseDouble(age) <= 150 && Double.parseDouble(age) >= 1)
			{
				// Guess 30 against a real age of 25 gives 5, and guess 20 gives -5; either way 5
				// is added to dAbsSum and dAgeString becomes "5".
				int dAge = Integer.parseInt(age)
						- Integer.parseInt(list.get(photoIndex).getAge());
				int dAbsAge = Math.abs(dAge);
				// The total is updated before the post is sent, so it includes this guess whatever
				// the server answers.
				dAbsSum += dAbsAge;
				dAgeString = String.valueOf(dAbsAge);

				StringRequest request = new StringRequest(Request.Method.POST, APP_URL
						+ "dealguess.php?from=app",
						new Response.Listener<String>() {
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(response);
									// Only result "1" clears the input and opens the NEXT dialog;
									// any other result shows a toast and the photo does not
									// advance.
									if(jsonObject.getString("result").equals("1")){
										eAge.setText("");
										if (photoIndex < 10) {
											showNext();
										}
									}else{
										Toast.makeText(MainActivity.this, "bbb", Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									Toast.makeText(MainActivity.this, "网络有问题，请稍候再试", Toast.LENGTH_LONG).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								Toast.makeText(MainActivity.this, "网络有问题，请稍候再试", Toast.LENGTH_LONG).show();
								Log.i("sendAgeError", arg0.toString());
							}
						}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						// The form body carries the current photo's id, the guess as typed and the
						// absolute difference as score, read when Volley builds the request.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("guess_id", list.get(photoIndex).getId());
						map.put("guess_age", age);
						map.put("score", dAgeString);

						return map;
					}

					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						return SessionHandler.addHeader(MainActivity.this, super.getHeaders());
					}
				};
				mQueue.add(request);
			}
			else
			{
				Toast.makeText(MainActivity.this, "年龄在1~150之间",
						Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(MainActivity.this, "请输入年龄", Toast.LENGTH_LONG)
					.show();
		}

	}

	public void sendReport()
	{
		// Reports the photo currently shown; a result of "1" counts as success, and any other
		// result asks the user to try again.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, APP_URL
				+ "report.php?from=app", new Response.Listener<String>() {
			public void onResponse(String response) {

				try {
					JSONObject jsonObject = new JSONObject(response);
					if(jsonObject.getString("result").equals("1")){
						Toast.makeText(MainActivity.this, "举报成功", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(MainActivity.this, "请稍后再试", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(MainActivity.this, "举报失败，等稍后再试",
						Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("guess_id", list.get(photoIndex).getId());

				return map;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return SessionHandler.addHeader(MainActivity.this, super.getHeaders());
			}
		};
		mQueue.add(stringRequest);
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.imgbutton:
			adLayout.setVisibility(View.GONE);
			break;
		case R.id.all:
			goTo();
			break;
		case R.id.uploading:
			goTo();
			break;
		case R.id.submit:
			// Guesses are refused until acquire has produced a user, because sendAge scores
			// against list, which arrives in the same response.
			if (user_info == null)
			{
				Toast.makeText(MainActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			}
			else
			{
				sendAge();
			}
			break;
		case R.id.zhuohangMain:
			Intent webIntent = new Intent(this, WebActivity.class);
			webIntent.putExtra("url", "http://www.studio-site.example");
			startActivity(webIntent);
			break;
		case R.id.report:
			sendReport();
			break;
		case R.id.chat:
			Intent chatIntent = new Intent(this, DialogActivity.class);
			// Passes the current photo's uploader uid under the key "guess_id".
			chatIntent.putExtra("guess_id", list.get(photoIndex).getUid());
			startActivity(chatIntent);

			break;
		case R.id.transpond:

			// Fetches the link to share; the response body itself is used as that link.
			String shareHostUrl = "http://share-host.example/sharehost.html";
			StringRequest shareRequest = new StringRequest(Request.Method.GET, shareHostUrl,
					new Response.Listener<String>()
					{

						@Override
						public void onResponse(String response)
						{
							Log.i("wzc", "wzc_url" + response);
							fenxiangurl = response;

							String shareContent = "猜年龄，严禁上传裸照！" + fenxiangurl;

							// Builds the share text from the fetched link and opens the GuessShare
							// popup at the bottom of the window with both the text and the link.
							GuessShare shareBoard = new GuessShare(
									MainActivity.this);
							shareBoard.showAtLocation(MainActivity.this
									.getWindow().getDecorView(), Gravity.BOTTOM,
									0, 0, shareContent, fenxiangurl);
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError arg0)
						{
						}
					});
			mQueue.add(shareRequest);
			break;
		case R.id.personal:
			goTo();
			break;
		}
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate()
	{
		long time = PreferenceUtils.getLastCheckTime(this);
		Log.i("Time", String.valueOf(time));
		String channelId = getMetaDataValue(this, "UMENG_CHANNEL");
		// Checks only when more than 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the
		// stored time; a check at time T allows the next one after T + 86,400,000.
		String url = "http://service-host.example/update/checkupdate.php?"
				+ "package=" + packName + "&UMENG_CHANNEL=" + channelId;
		// 每隔一天更新一次
		if (System.currentTimeMillis() > time + 24 * 60 * 60 * 1000)
		{

			StringRequest request = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							try {
								final JSONObject jsonObject = new JSONObject(response);
								final int version = jsonObject.optInt("version");
								// optInt gives 0 when "version" is missing, so no dialog appears;
								// getVersionCode also falls back to 0, so then any positive server
								// version prompts.
								if (version > getVersionCode(MainActivity.this)) {
									String des = jsonObject
											.optString("update_info");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.this);
									builder.setTitle("发现新版本"
											+ jsonObject
													.optString("version_name"));
									builder.setMessage(des);
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													String url = jsonObject
															.optString("url");
													getBrowser(MainActivity.this,
															url);
												}
											});
									builder.setNegativeButton("取消", null);
									builder.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
						}
					});
			mQueue.add(request);
			// The time is stored when the request is queued, not when it answers, so a failed
			// check still waits a full day.
			PreferenceUtils
					.putLastCheckTime(this, System.currentTimeMillis());
		}
	}

	// Returns the manifest meta-data value as text, or null when the key is absent or the package
	// lookup fails.
	public static String getMetaDataValue(Context context, String name)
	{
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try
		{
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null)
			{
				value = applicationInfo.metaData.get(name);
			}
			if (value == null)
			{
				return null;
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		return value.toString();
	}

	// 根据url调取手机浏览器下载
	public static void getBrowser(Context context, String url)
	{
		// A null context or URL returns without doing anything.
		if (context == null || url == null)
		{
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);

		// 查询能打开该链接的应用，优先使用第一个系统自带的应用
		List<ResolveInfo> resInfos = context.getPackageManager()
				.queryIntentActivities(intent, 0);

		// Picks the first app with the system flag and targets it directly. If none is found, the
		// intent stays implicit and the system chooses the handler.
		for (ResolveInfo resolveInfo : resInfos)
		{
			if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			{
				// 如果当前恰为系统自带浏览器，直接打开并返回
				intent.setComponent(new ComponentName(
						resolveInfo.activityInfo.packageName,
						resolveInfo.activityInfo.name));
				context.startActivity(intent);
				return;
			}
		}
		// 如果上面没有找到系统自带浏览器，直接打开
		context.startActivity(intent);
	}

	/**
	 * 获取当前应用的版本号
	 */
	public static int getVersionCode(Context context)
	{
		// Stays 0 when the package lookup fails, so callers compare against 0.
		int versionCode = 0;
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}
}
