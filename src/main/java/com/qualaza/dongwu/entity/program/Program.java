/*
 * Program model that Gson fills from list answers and that Android passes between components as a
 * Parcelable. Gson skips transient fields, so flag, the positions, duration and status never come
 * from JSON; the Parcel carries both kinds. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order, because a Parcel holds no field names. A new field has to be
 * added at the same place in both.
 */
package com.qualaza.dongwu.entity.program;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualaza.dongwu.player.PlayerStatus;

/**
 * 节目。Gson fills the fields from the list answers (the JSON keys are the field names); the
 * transient fields are playback state kept while the program is played, and travel only in the
 * Parcel.
 */
public class Program implements Parcelable {
	private String audioId;
	private String catId;
	private String catName;
	private String title;
	private String description;
	private String audioUrl;
	private String webUrl;
	private String pubDate;
	/** 期数 */
	private String issue;
	private String photo;
	private String bigThumb;
	private String category;

	/**
	 * On an object from Gson, flag and the int positions start at 0 and status at null.
	 */
	private transient int flag;
	private transient int progressPosition;
	private transient int currPosition;
	private transient int duration;
	/**
	 * Stored in the Parcel by name, so a null status travels as a null string.
	 */
	private transient PlayerStatus status;

	public Program() {
	}

	private Program(Parcel in) {
		audioId = in.readString();
		catId = in.readString();
		catName = in.readString();
		title = in.readString();
		description = in.readString();
		audioUrl = in.readString();
		webUrl = in.readString();
		pubDate = in.readString();
		issue = in.readString();
		photo = in.readString();
		bigThumb = in.readString();
		category = in.readString();
		flag = in.readInt();
		progressPosition = in.readInt();
		currPosition = in.readInt();
		duration = in.readInt();
		// Read last, as writeToParcel writes it last.
		String statusName = in.readString();
		// valueOf throws if the written name is not a PlayerStatus constant.
		status = statusName == null ? null : PlayerStatus.valueOf(statusName);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(audioId);
		dest.writeString(catId);
		dest.writeString(catName);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(audioUrl);
		dest.writeString(webUrl);
		dest.writeString(pubDate);
		dest.writeString(issue);
		dest.writeString(photo);
		dest.writeString(bigThumb);
		dest.writeString(category);
		dest.writeInt(flag);
		dest.writeInt(progressPosition);
		dest.writeInt(currPosition);
		dest.writeInt(duration);
		// readString returns the null written here, and the constructor maps it back to a null
		// status.
		dest.writeString(status == null ? null : status.name());
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Parcelable requires this public static CREATOR; Android finds it by reflection to rebuild
	 * Program objects and arrays.
	 */
	public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
		@Override
		public Program createFromParcel(Parcel in) {
			return new Program(in);
		}

		@Override
		public Program[] newArray(int size) {
			return new Program[size];
		}
	};

	public String getAudioId() {
		return audioId;
	}

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	/**
	 * catName and pubDate have no setters, so only Gson or a Parcel fills them.
	 */
	public String getCatName() {
		return catName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getBigThumb() {
		return bigThumb;
	}

	public void setBigThumb(String bigThumb) {
		this.bigThumb = bigThumb;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getProgressPosition() {
		return progressPosition;
	}

	public void setProgressPosition(int progressPosition) {
		this.progressPosition = progressPosition;
	}

	public int getCurrPosition() {
		return currPosition;
	}

	public void setCurrPosition(int currPosition) {
		this.currPosition = currPosition;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public PlayerStatus getStatus() {
		return status;
	}

	public void setStatus(PlayerStatus status) {
		this.status = status;
	}
}
