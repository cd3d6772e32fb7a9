/*
 * Immutable holder for one photo of a guessing round, built from the server's JSON. Every value,
 * the age included, is kept as the raw string it arrived as.
 */
package com.example.entity;

/**
 * One photo of a round: its id, its uploader's uid and true age, and its picture path.
 */
public class Guess_info {
	private String id;
	private String uid;
	/**
	 * The true age as text, for example "25". Callers must parse it before doing any arithmetic
	 * with a guess.
	 */
	private String age;
	private String img_path;
	private String upload_time;
	private String rotate;

	public Guess_info(String id, String uid, String age, String img_path, String upload_time, String rotate) {
		this.id = id;
		this.uid = uid;
		this.age = age;
		this.img_path = img_path;
		this.upload_time = upload_time;
		this.rotate = rotate;
	}

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getAge() {
		return age;
	}

	public String getImg_path() {
		return img_path;
	}
}
