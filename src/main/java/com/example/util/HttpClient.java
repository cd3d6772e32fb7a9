/*
 * Builds one multipart upload by hand. Callers must call connectForMultipart first, then any
 * number of addFormPart and addImagePart, then finishMultipart, and only then getResponse. Each
 * part is written straight to the connection's stream as soon as it is added, so parts cannot be
 * reordered or removed afterwards. One instance serves a single request.
 */
package com.example.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data POST over HttpURLConnection, sent with the user's session cookie.
 */
public class HttpClient {
	private static final String LINE_END = "\r\n";
	private final Context context;
	private final String url;
	/**
	 * Fixed at construction and reused in the Content-Type header and in every delimiter, so all
	 * of them match.
	 */
	private final String boundary = "GuessAge" + System.currentTimeMillis();
	private HttpURLConnection connection;
	private OutputStream out;

	public HttpClient(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void connectForMultipart() throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// Sends the same session cookie that the Volley requests get through SessionHandler.
		connection.setRequestProperty("Cookie", SessionHandler.getCookie(context));
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.connect();
		// Once the output stream is open, no request header can be changed, so all headers must be
		// set above.
		out = connection.getOutputStream();
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	public void addFormPart(String name, String value) throws IOException {
		// Each part is a delimiter line, a disposition line, a content type, a blank line, the
		// value and a line end. Text is encoded as UTF-8, so Chinese values keep their bytes.
		write("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
				+ "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END + value + LINE_END);
	}

	public void addImagePart(String name, String fileName, byte[] data, String type) throws IOException {
		write("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"" + LINE_END + "Content-Type: " + type + LINE_END + LINE_END);
		// The raw bytes go out unencoded, between the part headers and the trailing line end.
		out.write(data);
		write(LINE_END);
	}

	public void finishMultipart() throws IOException {
		// The closing delimiter ends in two extra dashes. Closing the stream completes the body
		// before the response is read.
		write("--" + boundary + "--" + LINE_END);
		out.close();
	}

	/**
	 * The response body as text; a status other than 2xx throws.
	 */
	public String getResponse() throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} finally {
			// Disconnecting in finally releases the connection whether reading succeeded or threw.
			connection.disconnect();
		}
	}
}
