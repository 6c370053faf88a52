/*
 * Feeds a ListView with rows for a list of Audio items in one of two layouts. In the catalogue
 * layout, the row button saves the item to a favourites list written as XML. In the my-list
 * layout, the row button starts a background download and a label shows whether the item is
 * downloaded or downloading. Rows are inflated once per position and cached in viewMap, so
 * convertView is never reused. The shared downloading list drives both that label and the limit of
 * three concurrent downloads, and setSelectItem picks the one row drawn with the highlighted
 * background.
 */
package com.qualaza.dongwu.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.thread.DownloadAudioThread;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.WebUtil;
import com.qualaza.dongwu.utils.XMLHandler;
import com.qualaza.dongwu.wrapper.DataWrapper;
import com.qualaza.dongwu.wrapper.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音频列表适配器
 */
public class AudioListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<Audio> audioList;
	/**
	 * Only R.layout.list or R.layout.mylist get a wired button; any other layout shows just title,
	 * date and photo.
	 */
	private int itemResource;// 列表项布局资源
	private Handler mHandler;
	/**
	 * Held by reference and read at click time, so a list passed to setDownloadingAudioList
	 * governs later clicks.
	 */
	private List<Audio> downloadingAudioList;
	/**
	 * Row cache keyed by position; entries are never removed, so text set in getView stays as it
	 * was at first build.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectItem = -1;

	public AudioListAdapter(Context context, List<Audio> audioList,
			int itemResource, Handler mHandler,
			List<Audio> downloadingAudioList) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.audioList = audioList;
		this.itemResource = itemResource;
		this.mHandler = mHandler;
		this.downloadingAudioList = downloadingAudioList;
	}

	public List<Audio> getDownloadingAudioList() {
		return this.downloadingAudioList;
	}

	public int getCount() {
		return audioList.size();
	}

	/**
	 * Returns the position itself rather than the Audio, so callers get an index.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// 生产每一列表项
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView addBt;
		// A cached row is returned as is, which is why convertView is ignored and each position
		// keeps its own View.
		View rowView = viewMap.get(position);
		if (rowView == null) {
			rowView = mInflater.inflate(itemResource, null);

			final Audio audio = audioList.get(position);

			TextView titleTextView = (TextView) rowView
					.findViewById(R.id.title);
			titleTextView.setText(audio.getTitle());

			TextView pubDateTextView = (TextView) rowView
					.findViewById(R.id.pubTime);
			// Shows the first ten characters of the publish time; a shorter value throws
			// StringIndexOutOfBoundsException.
			pubDateTextView.setText(audio.getPubTime().substring(0, 10));

			ImageView imageView = (ImageView) rowView.findViewById(R.id.photo);
			// A null or empty photo leaves the layout's default image in place.
			if (audio.getPhoto() != null && !audio.getPhoto().equals("")) {
				ImageLoader imageLoader = new ImageLoader(context);
				imageLoader.DisplayImage(audio.getPhoto(), imageView);
			}

			if (itemResource == R.layout.list) {
				addBt = (ImageView) rowView.findViewById(R.id.addBt);
				addBt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addAudioToMyList(audio);
					}
				});
				addBt.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Returning false leaves the event unconsumed, so the click listener still
						// fires.
						if (view == addBt && event.getAction() == MotionEvent.ACTION_DOWN) // 按下
						{
							addBt.setImageResource(R.drawable.button_addtolist_hover);
						} else if (view == addBt && event.getAction() == MotionEvent.ACTION_UP) // 松开
						{
							addBt.setImageResource(R.drawable.button_addtolist);
						}
						return false;
					}
				});
			} else if (itemResource == R.layout.mylist) {
				final TextView downloadInfoView = (TextView) rowView
						.findViewById(R.id.downloadInfo);
				if (isDownloaded(audio)) {
					downloadInfoView.setText(" | 已下载");
				}

				// Checked after the downloaded case, so when both hold the label reads
				// downloading.
				if (isDownloading(audio)) {
					downloadInfoView.setText(" | 下载中...");
				}

				addBt = (ImageView) rowView.findViewById(R.id.downloadBt);
				addBt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadAudio(audio, downloadInfoView);
					}
				});
				addBt.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (view == addBt && event.getAction() == MotionEvent.ACTION_DOWN) // 按下
						{
							addBt.setImageResource(R.drawable.button_download_hover);
						} else if (view == addBt && event.getAction() == MotionEvent.ACTION_UP) // 松开
						{
							addBt.setImageResource(R.drawable.button_download);
						}
						return false;
					}
				});
			}
			// Cached only after the listeners are attached, so every cached row is fully wired.
			viewMap.put(position, rowView);
		}
		// The background is reapplied on every call, cached rows included, so a new selection
		// shows once the list redraws.
		if (position == selectItem) {
			rowView.setBackgroundResource(R.drawable.list_item_bg_on);
		} else {
			rowView.setBackgroundResource(R.drawable.list_item_bg_off);
		}
		return rowView;
	}

	/**
	 * 下载语音
	 * 
	 * @param audio
	 */
	private void downloadAudio(Audio audio, TextView downloadInfoView) {
		// 判断是否有SD卡
		if (FileIOUtils.hasSDCard) {
			// 判断网络是否可用
			if (WebUtil.isNetworkAvailable(context)) {
				// The checks run in order: SD card, network, concurrency cap, then duplicate
				// state. Because the cap comes first, with three downloads active even an already
				// downloaded item gets the cap message.
				boolean downloadIsComplete = this.isDownloaded(audio);
				boolean downloading = this.isDownloading(audio);
				// Size 2 lets one more download start; size 3 refuses.
				if (downloadingAudioList.size() >= 3) {
					showMsg("最多同时只能下载3个，请稍后...");
				} else {
					if (!downloadIsComplete && !downloading) {
						// 未下载，未在下载列表中，开始下载
						downloadingAudioList.add(audio);
						// The audio is listed before the thread starts, so a second click while it
						// runs reports it as downloading.
						DownloadAudioThread downloadAudio = new DownloadAudioThread(
								context, mHandler, audio.getAudioId(),
								audio.getAudioURL(), downloadInfoView);
						downloadAudio.start();
					} else {
						if (downloadIsComplete) {
							showMsg("此音频已下载");
						} else {
							showMsg("此音频正在下载中");
						}
					}

				}
			} else {
				showMsg("没有可用的网络连接，下载失败");
			}
		} else {
			showMsg("您的设备不存在SD卡，不支持下载功能");
		}
	}

	/**
	 * 判断音频是否已经下载
	 * 
	 * @param audio
	 * @return
	 */
	private boolean isDownloaded(Audio audio) {
		// The file name is the text after the last slash, e.g. a/b/c.mp3 gives c.mp3; with no
		// slash, lastIndexOf is -1 and the whole URL is used.
		boolean containFlag = false;
		// 获取audio的文件名
		String fileName = audio.getAudioURL().substring(
				audio.getAudioURL().lastIndexOf("/") + 1);
		FileIOUtils fileIOUtils = new FileIOUtils(context);
		boolean exists = fileIOUtils.audioIsDownLoaed(fileName);
		if (exists) {
			containFlag = true;
		}
		return containFlag;
	}

	private boolean isDownloading(Audio audio) {
		boolean containFlag = false;
		// A null list counts as nothing downloading. A match needs both audioId and catId, so the
		// same id in another category is a different item.
		if (downloadingAudioList != null) {
			for (int i = 0; i < downloadingAudioList.size(); i++) {
				int audioId = downloadingAudioList.get(i).getAudioId();
				int catId = downloadingAudioList.get(i).getCatId();
				if (audioId == audio.getAudioId()
						&& catId == audio.getCatId()) {
					containFlag = true;
					break;
				}
			}
		}

		return containFlag;
	}

	/**
	 * 添加语音到收藏列表
	 * 
	 * @param audio
	 */
	private void addAudioToMyList(Audio audio) {
		DataWrapper dw = new DataWrapper(context);
		// This local list shadows the adapter's field: it holds the saved favourites and is null
		// when none exist.
		List<Audio> audioList = dw.getMyAudioList();

		String msg = "";
		boolean containFlag = false;
		if (audioList != null) {
			// 遍历判断是否已经存在
			for (int i = 0; i < audioList.size(); i++) {
				int audioId = audioList.get(i).getAudioId();
				int catId = audioList.get(i).getCatId();
				if (audioId == audio.getAudioId()
						&& catId == audio.getCatId()) {
					containFlag = true;
					break;
				}
			}

			// New favourites go to index 0, so the saved list is newest first.
			if (!containFlag) {
				// 未添加过，加入列表中
				audioList.add(0, audio);
			}

		} else {
			// 第一次添加
			audioList = new ArrayList<Audio>();
			// The first save creates a list holding only this item.
			audioList.add(audio);
		}

		// Only a new item rewrites myAudioList.xml with the whole list. A null XML string is
		// reported as an error and nothing is written.
		if (!containFlag) {
			// 未添加过
			XMLHandler xmlHandler = new XMLHandler();
			String xmlStr = xmlHandler.getMyAudioListXMLStr(audioList);
			if (xmlStr != null) {
				FileIOUtils fileIOUtils = new FileIOUtils(context);
				boolean result = fileIOUtils.saveFile("myAudioList.xml",
						xmlStr);
				if (result) {
					msg = "添加成功";
				} else {
					msg = "添加失败";
				}
			} else {
				msg = "操作发生异常，请稍后重试";
			}
		} else {
			msg = "此音频已存在收藏列表里";
		}

		showMsg(msg);
	}

	private void showMsg(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes effect on each row's next getView; pass -1 to clear the highlight.
	 */
	public void setSelectItem(int position) {
		selectItem = position;
	}
	
	public void setDownloadingAudioList(List<Audio> downloadingAudioList) {
		this.downloadingAudioList = downloadingAudioList;
	}
}
