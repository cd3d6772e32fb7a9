/*
 * Backs a list of messages where each row shows the sender's picture and the message text; the
 * picture is loaded through NetworkHandler from a path relative to the server base address.
 * Tapping a row's reply view opens DialogActivity for that message's sender. showMessage opens a
 * dialog with a text field, and its send button calls sendMsg. sendMsg posts the field's text and
 * the sender id to the server with Volley and shows a toast for the result. The message field is
 * shared between the two calls, so sendMsg reads whatever the latest dialog holds.
 */
package com.example.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.entity.Message_info;
import com.example.myapplication.DialogActivity;
import com.pz.guessage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends BaseAdapter {

	private static final String APP_URL = "http://app.example/";
	Context context;
	LayoutInflater inflater;
	/**
	 * The constructor replaces this with the caller's list, so later changes the caller makes to
	 * that list are what the adapter shows.
	 */
	List<Message_info> list = new ArrayList<Message_info>();
	private String SendMessage;
	private EditText message;
	private RequestQueue mQueue;

	public MyAdapter(Context context, List<Message_info> list) {

		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given; the holder stored in its tag
		// avoids repeated findViewById calls on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.MessageImage = (ImageView) convertView.findViewById(R.id.image);
			holder.MessageText = (TextView) convertView.findViewById(R.id.message);
			holder.MessageReply = (TextView) convertView.findViewById(R.id.reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Message_info info = list.get(position);
		String pic_url = APP_URL + info.getPic();
		setImage(holder.MessageImage, pic_url);
		holder.MessageText.setText(info.getContent());
		// The listener is set on every bind so that a recycled row opens the dialog for its
		// current item, not the one it first showed.
		holder.MessageReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DialogActivity.class);
				intent.putExtra("guess_id", list.get(position).getFrom_uid());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public void setImage(ImageView imageView, String url) {
		NetworkHandler.getInstance(context).imageRequest(url, imageView, R.drawable.jiazai);
	}

	/**
	 * Needs showMessage to have run first, since message is assigned only there. The request queue
	 * is created on first use and then reused.
	 */
	public void sendMsg(final int position) {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}
		SendMessage = message.getText().toString().trim();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				APP_URL + "sendmessage.php?from=app", new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						Log.i("sendMessage", arg0);
						Log.i("message", SendMessage);

						Log.i("sendMsgPostion", String.valueOf(position));
						try {
							JSONObject object = new JSONObject(arg0);
							String result = object.getString("result");
							// Only a result of "1" counts as sent; any other value asks the user
							// to try later, and unparsable JSON only logs the error.
							if (result.equals("1")) {
								Toast.makeText(context, "发送成功", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, "请稍后再试", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.i("sendMessageError", arg0.toString());
						Toast.makeText(context, "失败", Toast.LENGTH_LONG).show();

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("guess_id", list.get(position).getFrom_uid());
				Log.i("guess_id", list.get(position).getFrom_uid());
				params.put("content", SendMessage);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return SessionHandler.addHeader(context, super.getHeaders());
			}
		};
		mQueue.add(stringRequest);
	}

	public void showMessage(final int position) {
		message = new EditText(context);
		AlertDialog.Builder build = new AlertDialog.Builder(context).setTitle("想对我说点什么？").setView(message)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("showMessage", String.valueOf(position));
						sendMsg(position);
					}
				}).setNegativeButton("取消", null);
		build.show();
	}

	public static class ViewHolder {
		public ImageView MessageImage;
		public TextView MessageText;
		public TextView MessageReply;
	}
}
