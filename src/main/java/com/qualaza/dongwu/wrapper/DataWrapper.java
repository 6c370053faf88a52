/*
 * Turns text fetched from the server into app objects (audio lists, a config of URLs, ad objects,
 * an opening-screen ad and a version map) and reads audio lists saved locally as XML. Each JSON
 * parser first runs its input through string2Json and then reads fields with getString. On a
 * JSONException it prints the stack trace and returns what it has, which may be null, empty or
 * partly filled. Instance methods need the Context given to the constructor to reach files through
 * FileIOUtils, while the static parsers share no state. getDownloadAudioList drops entries whose
 * audio files are gone and rewrites the stored list.
 */
package com.qualaza.dongwu.wrapper;

import android.content.Context;

import com.qualaza.dongwu.object.Advertisement;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.ConfigBean;
import com.qualaza.dongwu.object.StartAdverties;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.XMLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataWrapper {
	/**
	 * Used only by instance methods, to build a FileIOUtils for each file access.
	 */
	private Context context;
	
	public DataWrapper(Context context){
		this.context = context;
	}
	
	/**
	 * 加载目录数据，若有网络，则下载并保存在本地；若无网络，则读取本地数据
	 * @param url
	 * @param filename保存的音频文件名
	 * @param isNetworkConneted 网络是否连接
	 * @return
	 */
	public List<Audio> loadAudioList(String url,String filename,boolean isNetworkConneted){
		List<Audio> audioList = null;
		FileIOUtils fiu = new FileIOUtils(context);
		String jsonStr = "";
		// The two sources do not back each other up: a null or empty result from either one makes
		// the method return null.
		if(isNetworkConneted){
			jsonStr = fiu.downloadAndSaveFile(url, filename);
		}else{
			jsonStr = fiu.loadLocalFile(filename);
		}
    	if(jsonStr != null && jsonStr.length() > 0){
    		audioList = getAudioList(jsonStr);
    	}
    	return audioList;
	}
	
	/**
	 * 将接口返回的Json数据解析成音频列表对象
	 * @param jsonStr
	 * @return
	 */
	public static List<Audio> getAudioList(String jsonStr){
		// Stays null when the text cannot be parsed or the array is empty, so callers must check
		// for null rather than for an empty list.
		List<Audio> audioList = null;
		// string2Json throws on a null argument; only loadAudioList guards against null before
		// calling this.
		jsonStr = string2Json(jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing "audioList" key throws JSONException, which the catch below turns into a
            // null result.
            JSONArray audioArray = jsonObject.getJSONArray("audioList");
            // 如果目录列表不为空
            if (audioArray.length() > 0) {
            	audioList = new ArrayList<Audio>();
                for (int i = 0; i < audioArray.length(); i++) {
                    Audio audio = new Audio();
                    // Each element must be a JSON object; anything else throws ClassCastException,
                    // which the JSONException catch does not handle.
                    JSONObject audioJSONObject = (JSONObject) audioArray.opt(i);
                    
                    // All eight keys are required. A missing one throws and ends the loop, so the
                    // method returns only the entries built before it.
                    String audioID = audioJSONObject.getString("audioID");
                    String catID = audioJSONObject.getString("catID");
                    String catName = audioJSONObject.getString("catName");
                    String title = audioJSONObject.getString("title");
                    String audioURL = audioJSONObject.getString("audioURL");
                    String pubTime = audioJSONObject.getString("pubDate");
                    String description = audioJSONObject.getString("description"); 
                    String photo = audioJSONObject.getString("photo");
                    
                    // IDs arrive as strings, so "12" becomes 12. A non-numeric ID throws
                    // NumberFormatException, which is not caught here.
                    audio.setAudioId(Integer.parseInt(audioID));
                    audio.setCatId(Integer.parseInt(catID));
                    // Only category name, title and description have &quot; turned back into a
                    // quote character. URLs, time and photo are stored as received.
                    audio.setCatName(catName.replaceAll("&quot;", "\""));
                    audio.setTitle(title.replaceAll("&quot;", "\""));
                    audio.setAudioURL(audioURL);
                    audio.setPubTime(pubTime);
                    audio.setDescription(description.replaceAll("&quot;", "\""));
                    audio.setPhoto(photo);
                    // webURL is the only optional field and stays unset when absent.
                    if(audioJSONObject.has("webURL")){
                    	audio.setWebURL(audioJSONObject.getString("webURL"));
                    }
                    
                    audioList.add(audio);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return audioList;
	}
	
	/**
	 * 将从服务端获取的数据中，多余的字符过滤掉转换成JSON格式
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static String string2Json(String jsonStr) {
		// Uses literal replace, not regex, so each character is removed wherever it appears. For
		// example, "a<tab>b" becomes "ab" and a line break between two JSON fields disappears.
		jsonStr = jsonStr.replace("\\", "");
		jsonStr = jsonStr.replace("\b", "");
		jsonStr = jsonStr.replace("\f", "");
		jsonStr = jsonStr.replace("\n", "");
		jsonStr = jsonStr.replace("\r", "");
		jsonStr = jsonStr.replace("\t", "");
		return jsonStr;
	}
	
	/**
	 * Returns null for null or empty input. All seven keys are required, and because the setters
	 * run only after every read, a missing key yields an empty ConfigBean.
	 */
	public static ConfigBean getConfigData(String jsonStr) {
		ConfigBean configBean = null;
		if (jsonStr != null && jsonStr.length() > 0) {
			jsonStr = string2Json(jsonStr);
			try {
				configBean = new ConfigBean();
				JSONObject jsonObject = new JSONObject(jsonStr);
				String sourceURL = jsonObject.getString("audioListsUrl");
				
				String photoAdURL = jsonObject.getString("photoADUrl");
				String startAudioADUrl = jsonObject.getString("startAudioADUrl");
				String midAudioADUrl = jsonObject.getString("midAudioADUrl");
				String versionCheckUrl  = jsonObject.getString("versionInfoUrl"); 
				String openAdUrl = jsonObject.getString("opening_ad_url"); 
				String searchUrl = jsonObject.getString("search_url");
				
				configBean.setAudioListsUrl(sourceURL);
				configBean.setPhotoADUrl(photoAdURL);
				configBean.setStartAudioADUrl(startAudioADUrl);
				configBean.setMidAudioADUrl(midAudioADUrl);
				configBean.setVersionInfoUrl(versionCheckUrl);
				// The JSON key "opening_ad_url" is stored through setStartAdUrl.
				configBean.setStartAdUrl(openAdUrl);
				configBean.setSearchUrl(searchUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return configBean;
	}
	
	/**
	 * 获取我的收藏列表
	 * @return
	 */
	public List<Audio> getMyAudioList(){
		// Favourites are kept as an XML file, not as JSON.
		return loadAudioListFile("myAudioList.xml");
	}
	
	/**
	 * 读取保存的音频列表文件，读不到或解析失败时返回null
	 */
	private List<Audio> loadAudioListFile(String fileName){
		FileIOUtils fiu = new FileIOUtils(context);
		InputStream inputStream = fiu.getFileInputStream(fileName);
		List<Audio> audioList = null;
		try {
			// Any parsing error is caught, so a missing or malformed file gives null.
			audioList =  new XMLHandler().getAudioList(inputStream, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally, whether or not parsing succeeded.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return audioList;
	}
	
	/**
	 * 获取已下载的音频列表
	 * @return
	 */
	public List<Audio> getDownloadAudioList(){
		// The same helper checks that each file exists and writes back the pruned list.
		FileIOUtils fiu = new FileIOUtils(context);
		// A read failure gives null, so nothing is filtered and the stored list is left untouched.
		List<Audio> audioList = loadAudioListFile("downloadAudioList.xml");
		
		//过滤掉已删除的音频文件
		if(audioList != null){
			List<Audio> newAudioList = new ArrayList<Audio>();
			boolean isNeedReWrite = false;
			for(int i=0; i<audioList.size(); i++){
				Audio audio = audioList.get(i);
				String audioURL = audio.getAudioURL();
				// The local file name is whatever follows the last slash: "/media/track01.mp3"
				// gives "track01.mp3", and a URL with no slash is used whole because lastIndexOf
				// returns -1.
				String filename = audioURL.substring(audioURL.lastIndexOf("/") + 1);
				boolean isExist = fiu.audioFileIsExists(filename);
				if(!isExist){
					isNeedReWrite = true;
				}else{
					newAudioList.add(audio);
				}
			}
			
			//更新音频列表
			if(isNeedReWrite){
				XMLHandler xmlHandler = new XMLHandler();
				String xmlStr = xmlHandler.getMyAudioListXMLStr(newAudioList);
				// If serialization returns null, the stored file keeps its old contents, but the
				// pruned list is still returned.
				if(xmlStr != null){
					fiu.saveFile("downloadAudioList.xml", xmlStr);
				}
				
				return newAudioList;
			}
		}
		
		// Reached when loading failed (null) or every audio file still exists.
		return audioList;
	}
	/**
     * 取得广告对象方法
     * @param jsonStr
     * @return
     */
    public static Advertisement getAdverse(String jsonStr) {
        // Non-empty input always gives a non-null Advertisement. If any of the three keys is
        // missing, it comes back with nothing set.
        Advertisement ad = null;
        if (jsonStr != null && jsonStr.length() > 0) {
            jsonStr = string2Json(jsonStr);
            try {
            	ad = new Advertisement();
                JSONObject jsonObject = new JSONObject(jsonStr);
                String id = jsonObject.getString("id");
                String imageUrl = jsonObject.getString("imageUrl");
                String linkUrl = jsonObject.getString("linkUrl");
                
                ad.setId(id);
                ad.setImageUrl(imageUrl);
                ad.setLinkUrl(linkUrl);
             
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ad;
    }
    
    /**
     * 取得音频广告对象方法
     * @param jsonStr
     * @return
     */
    public static Advertisement getAudioAdverse(String jsonStr) {
        Advertisement ad = null;
        if (jsonStr != null && jsonStr.length() > 0) {
            jsonStr = string2Json(jsonStr);
            try {
            	// Only audioUrl is read, so other Advertisement fields stay unset.
            	ad = new Advertisement();
                JSONObject jsonObject = new JSONObject(jsonStr);
                String audioUrl = jsonObject.getString("audioUrl");
                
                ad.setAudioUrl(audioUrl);
                
             
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ad;
    }
    
    /**
     * 取得开屏广告对象
     * @param jsonStr
     * @return
     */
    public static StartAdverties getOpeningAd(String jsonStr,String screen){
    	StartAdverties open=null;
    	if(jsonStr!=null&&jsonStr.length()>0){
    		// Created before parsing, so any non-empty input returns a non-null object, even when
    		// parsing fails.
    		open = new StartAdverties();
    		jsonStr = string2Json(jsonStr);
    		try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				String adId =jsonObject.getString("id");
				String imgUrl =jsonObject.getString("imgUrl");
				String displayTime =jsonObject.getString("displayTime");
				// imgUrl is itself parsed as a second JSON object whose keys are screen
				// identifiers, and the screen argument picks which image URL is used. A missing
				// key throws before any setter runs.
				imgUrl = string2Json(imgUrl);
				JSONObject imgUrlObject = new JSONObject(imgUrl);
				String adUrl = imgUrlObject.getString(screen);
			
				open.setId(adId);
				open.setAdUrl(adUrl);
				open.setDisplayTime(displayTime);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return open;
    }
    
    /**
     * 获取版本信息
     * @param jsonStr
     * @return
     */
    public static Map<String, String> getVersionInfo(String jsonStr){
    	// Every value, including versionCode, is kept as a string. Because puts happen one at a
    	// time, a missing "description" leaves a map holding only versionCode and downloadUrl.
    	Map<String, String> infoMap = null;
        if (jsonStr != null && jsonStr.length() > 0) {
            jsonStr = string2Json(jsonStr);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                infoMap = new HashMap<String, String>();
                infoMap.put("versionCode", jsonObject.getString("versionCode"));
                infoMap.put("downloadUrl", jsonObject.getString("downloadUrl"));
                infoMap.put("description", jsonObject.getString("description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
       }
    	return infoMap;
    }
}
