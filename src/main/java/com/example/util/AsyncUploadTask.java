/*
 * Runs a multipart upload on a background thread and reports the outcome on the UI thread through
 * AsyncUploadListener. The constructor supplies the target and the text fields, and setFileParam,
 * if called before execute, adds one file part. doInBackground sends the text parts, then the file
 * part, then finishes the body and returns the response. onPostExecute routes a non-null response
 * to uploadSuccess and a null one to uploadFailed.
 */
package com.example.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncUploadTask extends AsyncTask<Object, Void, Object>{
	private String url;
	private HashMap<String, String> textParams;
	private String fileParamName;
	private String fileName;
	private byte[] fileData;
	private String fileType;
	private Context mContext;
	private AsyncUploadListener listener;

	public interface AsyncUploadListener {
		public void uploadSuccess(String response);

		public void uploadFailed();
	}

	public AsyncUploadTask(Context context, String url, HashMap<String, String> textParams,
			AsyncUploadListener listener) {
		this.url = url;
		this.textParams = textParams;
		this.listener = listener;
		this.mContext = context;
	}

	/**
	 * 
	 * @param fileParamName
	 *            name for file
	 * @param fileName
	 *            name of file
	 * @param fileData
	 *            actual data of file
	 * @param fileType
	 *            type of file (jpeg, etc.)
	 */
	public void setFileParam(String fileParamName, String fileName, byte[] fileData, String fileType) {
		this.fileParamName = fileParamName;
		this.fileName = fileName;
		this.fileData = fileData;
		this.fileType = fileType;
	}

	/**
	 * Any exception, including one from the connection, is caught and turned into a null result,
	 * which onPostExecute reports as uploadFailed.
	 */
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			HttpClient client = new HttpClient(mContext, url);

			client.connectForMultipart();

			// Form fields go out in the HashMap's key order, which need not match the order they
			// were put in.
			if (textParams != null) {
				ArrayList<String> names = new ArrayList<String>(textParams.keySet());
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					String value = textParams.get(name);
					client.addFormPart(name, value);
				}
			}

			// The file part is added only when setFileParam gave a non-empty part name; the file
			// name, data and type are not checked here.
			if (!TextUtils.isEmpty(fileParamName)) {
				client.addImagePart(fileParamName, fileName, fileData, fileType);
			}

			client.finishMultipart();

			return client.getResponse();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			if (result != null) {
				listener.uploadSuccess((String) result);
			} else {
				listener.uploadFailed();
			}
		}
	}

	protected Map<String, String> getParams() throws AuthFailureError {
		return null;
	}

	public Map<String, String> getHeaders() throws AuthFailureError {
		return Collections.emptyMap();
	}
}
