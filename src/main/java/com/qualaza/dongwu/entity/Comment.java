/*
 * Holds one comment as four strings filled through setters; addtime stays text, so showing it
 * means parsing the seconds and multiplying by 1000 for a Java Date.
 */
package com.qualaza.dongwu.entity;

/**
 * 评论。addtime is epoch seconds as text.
 */
public class Comment {
	private String username;
	private String content;
	private String addtime;
	private String avatar;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
