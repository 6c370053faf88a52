/*
 * Holds the server endpoint addresses and the channel name list, and builds them from a JSON
 * string. getConfigUrl first normalises the text with TextUtils.string2Json. It then reads each
 * address under a fixed key and last decodes the channel array. The fields are filled one at a
 * time in that order, so a missing key stops the filling there and leaves every later field null.
 */
package com.qualaza.dongwu.entity;

import com.qualaza.dongwu.utils.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 接口配置*/
public class ConfigUrl implements Serializable{
	private static final long serialVersionUID = 1L;
	/**频道列表*/
	private ArrayList<String> categorys;
	/**开屏广告接口*/
	private String openingAdUrl; 
	/**开始的音频广告*/
	private String startAudioADUrl; 
	/** 播放过程中的音频广告*/
	private String midAudioADUrl;
	/** 头版栏目顶部广告*/
	private String columnAdUrl;
	/**节目顶部广告*/
	private String showAdUrl; 
	/**相关音频列表或者最新节目列表*/
	private String audioNewListsUrl; 
	/** 版本信息接口*/ 
	private String versionInfoUrl;
	/**分享地址*/
	private String shareUrl;
	/**搜索接口*/
	private String searchUrl;
	/** 相关音频列表*/
	private String relateListUrl;
	/**发表新评论接口*/
	private String addCommentUrl;
	/** 获取评论内容*/
	private String getCommentUrl;
	
	public String getOpeningAdUrl() {
		return openingAdUrl;
	}
	public void setOpeningAdUrl(String openingAdUrl) {
		this.openingAdUrl = openingAdUrl;
	}
	public String getStartAudioADUrl() {
		return startAudioADUrl;
	}
	public void setStartAudioADUrl(String startAudioADUrl) {
		this.startAudioADUrl = startAudioADUrl;
	}
	public String getMidAudioADUrl() {
		return midAudioADUrl;
	}
	public void setMidAudioADUrl(String midAudioADUrl) {
		this.midAudioADUrl = midAudioADUrl;
	}
	public String getColumnAdUrl() {
		return columnAdUrl;
	}
	public void setColumnAdUrl(String columnAdUrl) {
		this.columnAdUrl = columnAdUrl;
	}
	public String getShowAdUrl() {
		return showAdUrl;
	}
	public void setShowAdUrl(String showAdUrl) {
		this.showAdUrl = showAdUrl;
	}
	public String getAudioNewListsUrl() {
		return audioNewListsUrl;
	}
	public void setAudioNewListsUrl(String audioNewListsUrl) {
		this.audioNewListsUrl = audioNewListsUrl;
	}
	public String getSearchUrl() {
		return searchUrl;
	}
	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	} 
	public String getVersionInfoUrl() {
		return versionInfoUrl;
	}
	public void setVersionInfoUrl(String versionInfoUrl) {
		this.versionInfoUrl = versionInfoUrl;
	} 
	public String getShareUrl() {
		return shareUrl;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	public String getRelateListUrl() {
		return relateListUrl;
	}
	public void setRelateListUrl(String relateListUrl) {
		this.relateListUrl = relateListUrl;
	}
	public ArrayList<String> getCategorys() {
		return categorys;
	}
	public void setCategorys(ArrayList<String> categorys) {
		this.categorys = categorys;
	}
	
	public String getAddCommentUrl() {
		return addCommentUrl;
	}
	public void setAddCommentUrl(String addCommentUrl) {
		this.addCommentUrl = addCommentUrl;
	}
	public String getGetCommentUrl() {
		return getCommentUrl;
	}
	public void setGetCommentUrl(String getCommentUrl) {
		this.getCommentUrl = getCommentUrl;
	}
	/**
	 * 解析字符串获取对象ConfigUrl
	 * @param configUrlJsonStr   json字符串
	 * @return 解析得到的ConfigUrl，解析出错时可能只填充了部分字段
	 */
	public static ConfigUrl getConfigUrl(String configUrlJsonStr) {
		ConfigUrl configUrl = null;
		try {
			// The object is created before any parsing, so when parsing fails a partly filled
			// object is returned rather than null.
			configUrl = new ConfigUrl();
			configUrlJsonStr = TextUtils.string2Json(configUrlJsonStr);
			// Text that is not a JSON object after the string2Json step throws JSONException here,
			// and every field stays null.
			JSONObject json = new JSONObject(configUrlJsonStr);
			// getString throws JSONException for an absent key, so the first missing key ends
			// parsing. The keys must match the server exactly, including the mix of snake_case and
			// camelCase names.
			configUrl.setOpeningAdUrl(json.getString("opening_ad_url"));
			configUrl.setStartAudioADUrl(json.getString("startAudioADUrl"));
			configUrl.setMidAudioADUrl(json.getString("midAudioADUrl"));
			configUrl.setColumnAdUrl(json.getString("columnAdUrl"));
			configUrl.setShowAdUrl(json.getString("showAdUrl"));
			configUrl.setAudioNewListsUrl(json.getString("audioNewListsUrl"));
			configUrl.setSearchUrl(json.getString("search_url"));
			configUrl.setVersionInfoUrl(json.getString("versionInfoUrl"));
			configUrl.setShareUrl(json.getString("shareUrl"));
			configUrl.setRelateListUrl(json.getString("relateListUrl"));
			configUrl.setAddCommentUrl(json.getString("addCommentUrl"));
			configUrl.setGetCommentUrl(json.getString("getCommentUrl"));
			try {
				ArrayList<String> categorys = new ArrayList<String>();
				// 频道列表按iso8859-1读入，需转回UTF-8
				String categoryStr = new String(json.getString("categorys").getBytes("iso8859-1"), "UTF-8");
				JSONArray categoryJA = new JSONArray(categoryStr);
				for (int i = 0; i < categoryJA.length(); i++) {
					// Each element is turned into a string and parsed again as an object, and only
					// its catename is kept, in array order. A missing catename throws
					// JSONException and leaves categorys unset.
					JSONObject tempJson = new JSONObject(categoryJA.getString(i));
					categorys.add(tempJson.getString("catename"));
				}
				// This is set only after the whole array has been read, so categorys is either
				// complete or null.
				configUrl.setCategorys(categorys);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// The result is never null; on failure it holds only the fields that were set before the
		// key that failed.
		return configUrl;
	}
}
