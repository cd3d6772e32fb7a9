/*
 * Immutable row of the inbox, filled from one element of the message list that the server returns.
 */
package com.example.entity;

/**
 * A message sent to the user: the sender's uid, the text and the sender's picture path.
 */
public class Message_info {
	private String from_uid;
	private String content;
	/**
	 * Path of the sender's picture, taken from the pic key of the message JSON.
	 */
	private String pic;

	public Message_info(String from_uid, String content, String pic) {
		this.from_uid = from_uid;
		this.content = content;
		this.pic = pic;
	}

	public String getFrom_uid() {
		return from_uid;
	}

	public String getContent() {
		return content;
	}

	public String getPic() {
		return pic;
	}
}
