/*
 * Immutable snapshot of the current user, built from the userinfo object of a round reply.
 */
package com.example.entity;

/**
 * The playing user: id, own picture path, own age, and the mean age others guessed ("*" for none).
 */
public class User_info {
	private String userid;
	private String user_pic;
	private String user_age;
	/**
	 * Kept as a string so the "*" placeholder fits. The launch test shows it inside the age label
	 * as "*" until others have guessed.
	 */
	private String avgage;

	public User_info(String userid, String user_pic, String user_age, String avgage) {
		this.userid = userid;
		this.user_pic = user_pic;
		this.user_age = user_age;
		this.avgage = avgage;
	}

	public String getUserid() {
		return userid;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public String getUser_age() {
		return user_age;
	}

	public String getAvgage() {
		return avgage;
	}
}
