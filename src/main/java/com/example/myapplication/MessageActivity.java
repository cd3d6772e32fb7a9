/*
 * Inbox screen. onCreate sends one GET with Volley, turns the JSON array reply into Message_info
 * rows, and binds them to the ListView through MyAdapter. A tap on a row passes its position to
 * the adapter's showMessage. Nothing is cached, so each launch fetches the list again.
 */
package com.example.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.entity.Message_info;
import com.example.util.MyAdapter;
import com.example.util.SessionHandler;
import com.pz.guessage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the messages sent to this user; a tap on a row opens the reply dialog.
 */
public class MessageActivity extends Activity
{
	private static final String APP_URL = "http://app.example/";
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		listView = (ListView) findViewById(R.id.message_list);
		StringRequest request = new StringRequest(Request.Method.GET, APP_URL
				+ "getmessage.php?from=app", new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					// A body that is not a JSON array is only logged. The list then stays empty
					// and no toast appears.
					showMessages(new JSONArray(response));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(MessageActivity.this, "网络错误请稍候再试", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The GET names no user itself, so the session header is the only thing that tells
				// the server whose messages to return.
				return SessionHandler.addHeader(MessageActivity.this, super.getHeaders());
			}
		};
		// A new queue is created just for this single request.
		Volley.newRequestQueue(this).add(request);
	}

	private void showMessages(JSONArray array) throws JSONException
	{
		List<Message_info> list = new ArrayList<Message_info>();
		// Every element must carry from_uid, content and pic. A single missing key throws, which
		// aborts the whole list, so no row is shown.
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject job = array.getJSONObject(i);
			list.add(new Message_info(job.getString("from_uid"),
					job.getString("content"), job.getString("pic")));
		}
		// Declared final because the click listener below keeps a reference to it to find the
		// tapped row.
		final MyAdapter adapter = new MyAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.showMessage(position);
			}
		});
	}
}
