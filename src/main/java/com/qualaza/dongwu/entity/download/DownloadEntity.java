/*
 * Plain holder of one download row, filled by DownloadEntityController.query and saved by
 * addOrUpdate, with one field per table column except sort_index. DownloadTask changes status,
 * progress and fileSize as it runs and sends this same object to the handler. It is Serializable,
 * so it can travel in an Intent or Bundle with every field.
 */
package com.qualaza.dongwu.entity.download;

import com.qualaza.dongwu.download.DownloadStatus;

import java.io.Serializable;

/**
 * 下载项，one row of the download list (DownloadEntityController). Equal when the ids are equal,
 * so a copy read again from the database stands for the same download.
 */
public class DownloadEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * NOTHING until the first report, so an entity saved before its download starts stores that
	 * name.
	 */
	private DownloadStatus status = DownloadStatus.NOTHING;
	/** 已下载的字节数 */
	private long progress;
	/**
	 * Total bytes, 0 when the server gave no length; DownloadTask sets it to the bytes already on
	 * disk plus the content length.
	 */
	private long fileSize;
	/** 文件的完整路径 */
	private String path;
	private String title;
	private String pubDate;
	/** pubDate in epoch ms, the key of the pub_date sorts */
	private long pubDateMS;
	/** epoch ms as text */
	private String createTime;
	private String catid;
	private String url;
	private String webUrl;
	private String desc;
	private String issue;
	private String photo;
	private String bigPhoto;
	private String category;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public long getPubDateMS() {
		return pubDateMS;
	}

	public void setPubDateMS(long pubDateMS) {
		this.pubDateMS = pubDateMS;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCatid() {
		return catid;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public String getBigPhoto() {
		return bigPhoto;
	}

	public void setBigPhoto(String bigPhoto) {
		this.bigPhoto = bigPhoto;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts: copies with the same id are equal whatever their status or progress,
		// so a fresh copy from the database finds the same download in a list or set. An entity
		// with a null id equals nothing, not even itself.
		return o instanceof DownloadEntity && id != null && id.equals(((DownloadEntity) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash of the id, or 0 when the id is null.
		return id == null ? 0 : id.hashCode();
	}
}
