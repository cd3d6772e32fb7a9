/*
 * Small screen for sending a message to a photo's uploader; the target uid arrives in the guess_id
 * extra. The send button posts the trimmed text through Volley with the session header. The
 * activity closes only when the JSON reply carries result "1". Any other result, or a network
 * failure, shows a toast and keeps the screen open for another try.
 */
package com.example.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.util.SessionHandler;
import com.pz.guessage.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a message to the user whose uid comes in the guess_id extra.
 */
public class DialogActivity extends Activity implements View.OnClickListener
{
	private static final String APP_URL = "http://app.example/";
	private EditText content;
	private String guessId;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		guessId = getIntent().getStringExtra("guess_id");
		content = (EditText) findViewById(R.id.dialog_content);
		findViewById(R.id.dialog_send).setOnClickListener(this);
		// One queue per activity instance, created in onCreate so that it exists before the first
		// click.
		mQueue = Volley.newRequestQueue(this);
	}

	public void onClick(View view)
	{
		// Read once per click and captured as final. getParams is called later by Volley, so it
		// sends the text exactly as it was at the click.
		final String text = content.getText().toString().trim();
		StringRequest request = new StringRequest(Request.Method.POST, APP_URL
				+ "sendmessage.php?from=app", new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					// A reply that is not JSON, or that lacks result, is only logged. In that case
					// no toast appears and the screen stays open.
					if (new JSONObject(response).getString("result").equals("1")) {
						Toast.makeText(DialogActivity.this, "发送成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(DialogActivity.this, "请稍后再试", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(DialogActivity.this, "失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				Map<String, String> map = new HashMap<String, String>();
				// Only the target uid and the text are posted. The sender is known only through
				// the session header added below.
				map.put("guess_id", guessId);
				map.put("content", text);
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Merges the stored session header from SessionHandler into Volley's default
				// headers, as the other screens' requests do.
				return SessionHandler.addHeader(DialogActivity.this, super.getHeaders());
			}
		};
		mQueue.add(request);
	}
}
