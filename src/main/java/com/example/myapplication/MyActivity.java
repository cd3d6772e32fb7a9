/*
 * Shows the user's photo and age screen, with a server-reported age error figure and a rotating
 * advertisement banner at the bottom. onCreate reads the "state" and ad-list extras; unless state
 * is "0" it loads the stored avatar and age, and starts a Timer whose messages drive the Handler
 * that cycles ad images. Picking or taking a photo writes it to mFileTemp, which is then handed to
 * CropImage, and the cropped file is decoded into the static bitmap. Uploading compresses that
 * bitmap to JPEG and posts it with the age and device id; getJson stores the returned picture path
 * and age.
 */
package com.example.myapplication;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.entity.AdvertisementInfo;
import com.example.util.AsyncUploadTask;
import com.example.util.AsyncUploadTask.AsyncUploadListener;
import com.example.util.NetworkHandler;
import com.example.util.PreferenceUtils;
import com.example.util.SelectPicPopupWindow;
import com.example.util.SessionHandler;
import com.pz.guessage.R;
import com.pz.guessage.WebActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ShowToast" })
public class MyActivity extends ActionBarActivity implements OnClickListener {
	// File name inside getFilesDir() that the camera writes into, via the content provider, when
	// external storage is not mounted.
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	private static final String APP_URL = "http://api.example/";
	private ImageView mAdd;
	private ImageView mMyImage;
	private Button mError;
	private Button mChat;
	private Button mAge;
	private Button mUploading;
	private File mFileTemp;
	private EditText mEAge;
	private final String IMAGE_TYPE = "image/*";
	// Request codes 0, 1 and 2 (gallery, camera, crop) are what onActivityResult switches on, so
	// they must stay distinct.
	private final static int CROP_PICTURE = 2;
	long exitTime = 0;
	int commit = 0;
	private String packName = null;

	private String name;
	// Static, so it outlives this instance: set from the crop result, checked before uploading,
	// and recycled and cleared in onDestroy.
	public static Bitmap bitmap;

	private static final int SELECT_PICTURE = 0;
	// 拍照
	private static final int SELECT_CAMERA = 1;

	private ImageView advertisement;
	private RelativeLayout layout;
	private RelativeLayout adLayout;
	private List<AdvertisementInfo> listInfos;
	// Index of the next ad the Handler will show; it is reset to 0 once it reaches
	// advertisementCount.
	private int advertisementIndex = 0;
	private int advertisementCount = 0;
	private Timer mTimer;

	private TextView zhuohangMy;

	private int width;
	private int imageHeight;
	private ImageButton imageButton;
	private final int IMAGE_CODE = 0; // 这里的IMAGE_CODE是自己任意定义的
	private RequestQueue mQueue;
	/*
	 * 全局变量
	 */
	Intent mainIntent;
	String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.activity_my);

		TextView tv = (TextView) findViewById(R.id.my_notuse);
		tv.requestFocus();
		init();
		setError();
		// 获得Intent对象。
		mainIntent = getIntent();
		// Prefixing "" turns a missing extra into the string "null", so the equals calls below
		// never see null; "null" is not "0", so it counts as online.
		state = "" + mainIntent.getStringExtra("state");
		listInfos = (List<AdvertisementInfo>) mainIntent
				.getSerializableExtra("list");

		// State "0" marks no network, and then the avatar, age, banner and banner sizing are all
		// skipped.
		if (!state.equals("0")) {
			String urlString = PreferenceUtils.getPicUrl(MyActivity.this);

			String userAvgAge = mainIntent.getStringExtra("UserAvgAge");
			String userAge = PreferenceUtils.getMyAge(MyActivity.this);
			// A stored age that is null, empty or the text "null" is shown as 0.
			if (userAge == null || userAge.equals("") || userAge.equals("null")) {
				userAge = "0";
			}
			if (userAvgAge.equals("*")) {
				mAge.setText("我的容颜值" + userAvgAge + "岁");
				mEAge.setText(userAge);
				setErrorAndAge();
			} else {
				mAge.setText("我的容颜值" + userAvgAge + "岁");
				mEAge.setText(userAge);
				setErrorAndAge();
			}
			// With no ads the banner is hidden; otherwise the count is fixed here for the
			// Handler's wrap-around.
			if (listInfos.size() == 0) {
				adLayout.setVisibility(ViewGroup.GONE);
			} else {
				advertisementCount = listInfos.size();
				adLayout.setVisibility(ViewGroup.VISIBLE);
				// 定时器
				mTimer = new Timer();
				// The task runs on the Timer's own thread, so it only posts message 1234 and the
				// Handler updates the views.
				TimerTask mTimerTask = new TimerTask() { // 要调用的任务
					@Override
					public void run() { // run()方法执行的就是你要重复调用的任务
						Message msg = new Message(); // 每一次都要重新创建一个Msg对象
						msg.what = 1234;
						mHandler.sendMessage(msg); // 发送消息
					}
				};
				// The first ad shows at once, then the next every 3000 ms.
				mTimer.schedule(mTimerTask, 0, 3000);
			}

			// 显示个人头像
			String mImageUrl = APP_URL + urlString;

			setImage(mMyImage, mImageUrl);
			/*
			 * 获得屏幕的宽度 和可变高度
			 */
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			width = wm.getDefaultDisplay().getWidth();

			// The banner is one fifth of the screen width tall, e.g. a 1080 px wide screen gives
			// 216 px.
			imageHeight = width / 5; // 设置图片的高度

			LayoutParams lp = (LayoutParams) adLayout.getLayoutParams();
			lp.height = imageHeight;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面("SplashScreen"为页面名称，可自定义)

		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在 onPause 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this);
	}

	/*
	 * 获取包名
	 */
	public void getPackName() {
		packName = getPackageName();
		Log.i("PackName", packName);

	}

	/*
	 * 统一误差按钮和年龄按钮的宽度
	 */
	public void setErrorAndAge() {
		// Gives both buttons the mean of their current widths, e.g. 200 and 300 px become 250 px
		// each.
		int age = mAge.getWidth();
		int error = mError.getWidth();
		int avg = (age + error) / 2;
		mError.setWidth(avg);
		mAge.setWidth(avg);
	}

	/*
	 * 获取裁切图片名字
	 */
	public void setCropImageName() {
		// Names the file from the current time as yyyyMMdd_hhmmss plus ".jpg", placed at the
		// external storage root when mounted, else in the app's files directory.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			name = new DateFormat().format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";
			mFileTemp = new File(Environment.getExternalStorageDirectory(),
					name);
			Log.i("mFileTemp", mFileTemp.toString());
		} else {
			name = new DateFormat().format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";
			mFileTemp = new File(getFilesDir(), name);
			Log.i("mFileTemp1", mFileTemp.toString());
		}
	}

	// Binds the views and registers this activity as the click handler for the background, add,
	// chat, upload, banner close button and link text.
	public void init() {
		zhuohangMy = (TextView) findViewById(R.id.zhuohangMy);
		layout = (RelativeLayout) findViewById(R.id.zhuye);
		mAdd = (ImageView) findViewById(R.id.mAdd);
		mMyImage = (ImageView) findViewById(R.id.mMyImage);
		mError = (Button) findViewById(R.id.mError);
		mChat = (Button) findViewById(R.id.mChat);
		mAge = (Button) findViewById(R.id.mAge);
		mUploading = (Button) findViewById(R.id.mUploading);
		mEAge = (EditText) findViewById(R.id.mEAge);
		layout.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mChat.setOnClickListener(this);
		mUploading.setOnClickListener(this);

		/*
		 * 底部广告
		 */
		advertisement = (ImageView) findViewById(R.id.advertisement);
		adLayout = (RelativeLayout) findViewById(R.id.linear);
		imageButton = (ImageButton) findViewById(R.id.imgbutton);
		// Keeps the close button drawn above the ad image that shares its layout.
		imageButton.bringToFront(); // 将前景设置到最上面
		imageButton.setOnClickListener(this);
		zhuohangMy.setOnClickListener(this);

	}

	// Fetches "avgscore" with a Volley GET that carries the session headers and shows it as the
	// error figure; a JSON failure is only printed, and the error listener does nothing.
	private void setError() {
		mQueue = Volley.newRequestQueue(this);
		StringRequest request = new StringRequest(Method.GET, APP_URL
				+ "upload.php?from=app", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("ageError", response);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(response);
					String ageError = jsonObject.getString("avgscore");
					mError.setText("眼神误差" + ageError + "岁");
					setErrorAndAge();

				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {

			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return SessionHandler.addHeader(MyActivity.this, super.getHeaders());
			}
		};

		mQueue.add(request);
	}

	// Created on the thread building the activity, so handleMessage runs there; for each timer
	// tick it shows ad advertisementIndex, rebinds the click, then advances, e.g. with 3 ads it
	// shows 0, 1, 2, 0.
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1234) {
				if (advertisementIndex == advertisementCount) {
					advertisementIndex = 0;
				}
				setImage(advertisement, listInfos.get(advertisementIndex).getPic());
				advertisement.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (state.equals("0")) {
							Toast.makeText(MyActivity.this, "网络异常", Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(MyActivity.this,
									WebActivity.class);
							intent.putExtra("url",
									listInfos.get(advertisementIndex - 1).getLink());
							startActivity(intent);
						}
					}
				});
				advertisementIndex++;
			}
		};
	};

	// CropImage gets the source path of mFileTemp with a 1:1 aspect, and its result comes back
	// under CROP_PICTURE.
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);
		Log.i("startCropImage", "1");
		// 裁剪图片的宽高比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, CROP_PICTURE);
	}

	// Loads the URL through NetworkHandler, showing the jiazai drawable as placeholder.
	public void setImage(ImageView imageView, String imageUrl) {
		NetworkHandler.getInstance(MyActivity.this).imageRequest(imageUrl,
				imageView, R.drawable.jiazai);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.imgbutton:
			adLayout.setVisibility(ViewGroup.GONE);
			break;
		// Tapping the background layout closes the screen.
		case R.id.zhuye:
			finish();
			break;
		case R.id.mChat:
			if (state.equals("0")) {
				Toast.makeText(MyActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			} else {
				it = new Intent(MyActivity.this, MessageActivity.class);
				// The ad list is forwarded as the same "list" extra this screen received.
				it.putExtra("list", (Serializable) listInfos);
				startActivity(it);
			}
			break;

		case R.id.mAdd:
			// 实例化SelectPicPopupWindow

			picPopupWindow = new SelectPicPopupWindow(MyActivity.this,
					itemsOnClick);
			// 显示窗口
			picPopupWindow.showAtLocation(
					MyActivity.this.findViewById(R.id.main), Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

			break;

		// 先检查判断是否有网络
		case R.id.mUploading:

			if (state.equals("0")) {
				Toast.makeText(MyActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			} else {
				// Uploading needs network state, a cropped photo and an age from 1 to 100, e.g.
				// "25" is sent while "0.5" or "120" only shows a toast.
				if (bitmap == null) {
					Toast.makeText(MyActivity.this, "请选择相片", 12).show();
				} else if (mEAge.getText().toString().equals("")
						|| mEAge.getText().toString() == null) {
					Toast.makeText(MyActivity.this, "请输入年龄", 12).show();
				} else {
					double age = Double.parseDouble(mEAge.getText().toString());
					if (age > 100 || age < 1) {
						Toast.makeText(MyActivity.this, "年龄要在1~100之间", Toast.LENGTH_LONG).show();
					} else {
						sendImage();
					}
				}
			}
			break;
		case R.id.zhuohangMy:
			Intent intent = new Intent(MyActivity.this, WebActivity.class);
			intent.putExtra("url", "http://www.company.example");
			startActivity(intent);

			break;
		}
	}

	/*
	 * 上传图片
	 */
	public void sendImage() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Prefixing "" turns a null device id into "null"; the id is also saved to preferences.
		String device_id = "" + tm.getDeviceId();
		PreferenceUtils.setDevice_id(this, device_id);
		final HashMap<String, String> map = new HashMap<String, String>();

		map.put("age", mEAge.getText().toString());
		map.put("device_id", device_id);
		Log.i("tag", map.toString());
		AsyncUploadTask task = new AsyncUploadTask(MyActivity.this, APP_URL
				+ "upload_file.php?from=app", map,
				new AsyncUploadListener() {

					@Override
					public void uploadSuccess(String response) {
						Log.i("tag222", response);
						// Only a "result" of "1" counts as success; a null from getJson shows the
						// failure toast.
						if ("1".equals(getJson(response))) {
							Toast.makeText(MyActivity.this, "上传成功", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(MyActivity.this, "上传失败", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void uploadFailed() {
						Toast.makeText(MyActivity.this, "网络错误请稍候再试", Toast.LENGTH_LONG).show();

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The form fields are the same age and device_id map built above.
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return SessionHandler.addHeader(MyActivity.this,
						super.getHeaders());
			}

		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 JPEG; the bytes are sent as form part "file" named file.jpg.
		bitmap.compress(CompressFormat.JPEG, 100, out);
		task.setFileParam("file", "file.jpg", out.toByteArray(), "image/jpeg");
		task.execute();
	}

	// 解析上传数据返回的json
	public String getJson(String response) {
		String returnStatus = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			String picUrl = jsonObject.getString("pic_path");
			PreferenceUtils.putPicUrl(MyActivity.this, picUrl);
			PreferenceUtils.putMyAge(MyActivity.this, mEAge.getText()
					.toString());
			returnStatus = jsonObject.getString("result");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnStatus;
	}

	// Copies in 1 KB chunks until read returns -1; closing both streams is left to the caller.
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/*
	 * 拍照裁切图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 从相册获取图片
		case SELECT_PICTURE:
			// Gallery result: the chosen content is copied into a fresh timestamped mFileTemp
			// before cropping; any exception, such as cancelled selection with null data, skips
			// the crop.
			try {
				// 为拍摄的图片指定一个存储的路径
				setCropImageName();

				// 读开启相册的流
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				// 写输出流
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				copyStream(inputStream, fileOutputStream);

				// 关闭资源
				fileOutputStream.close();
				inputStream.close();
				startCropImage();

			} catch (Exception e) {
			}
			break;
		// 从照相机获取照片
		case SELECT_CAMERA:
			// The camera has written to the mFileTemp chosen in the popup listener, unless it was
			// cancelled.
			if (resultCode == RESULT_OK) {
				startCropImage();
			}

			break;
		// 判断是否裁剪成功
		case CROP_PICTURE:
			// Only when the crop returns "image-path" is mFileTemp decoded and shown, and the
			// switch falls through to super; otherwise the method returns without calling super.
			if (data != null) {
				String path = data.getStringExtra("image-path");
				if (path != null) {
					bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
					mMyImage.setImageBitmap(bitmap);
					break;
				}
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Built anew on each add click and dismissed as soon as one of its items is tapped.
	SelectPicPopupWindow picPopupWindow;
	/*
	 * 选择图片
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			picPopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 产生调用照相机的Intent
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				// 判断存储卡是否可以用，可用进行存储
				try {
					String storageState = Environment.getExternalStorageState();
					Uri mImageCaptureUri;
					// The camera target matches setCropImageName's storage choice, except that the
					// internal file uses the fixed TEMP_PHOTO_FILE_NAME.
					if (Environment.MEDIA_MOUNTED.equals(storageState)) {
						name = new DateFormat().format("yyyyMMdd_hhmmss",
								Calendar.getInstance(Locale.CHINA)) + ".jpg";
						mFileTemp = new File(Environment
								.getExternalStorageDirectory(), name);
						mImageCaptureUri = Uri.fromFile(mFileTemp);
					} else {
						// Without mounted storage the camera writes through the content provider,
						// into the file that mFileTemp points at.
						mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
						mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
					}
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							mImageCaptureUri);
					intentFromCapture.putExtra("return-data", true);
					startActivityForResult(intentFromCapture, SELECT_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

				break;
			case R.id.btn_pick_photo:

				// 从相册选择照片
				Intent intentFromGallery = new Intent();
				// 设置文件类型
				intentFromGallery.setType(IMAGE_TYPE);
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, SELECT_PICTURE);
				break;
			default:
				break;
			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops further ad messages after the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}

		// Recycling and nulling the static bitmap means the next instance starts with no photo
		// selected.
		if ((bitmap != null) && (!bitmap.isRecycled())) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
