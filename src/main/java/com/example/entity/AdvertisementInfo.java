/*
 * Immutable value for one bottom-bar ad. It is Serializable so that a list of ads can be passed in
 * an Intent extra or a Bundle.
 */
package com.example.entity;

import java.io.Serializable;

/**
 * One ad of the bottom bar: its title, picture URL and the link a tap opens.
 */
public class AdvertisementInfo implements Serializable {
	/**
	 * Fixed version id, so ads serialized by one build can still be read back by another build
	 * with the same fields.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String pic;
	private String link;

	public AdvertisementInfo(String title, String pic, String link) {
		this.title = title;
		this.pic = pic;
		this.link = link;
	}

	public String getPic() {
		return pic;
	}

	public String getLink() {
		return link;
	}
}
