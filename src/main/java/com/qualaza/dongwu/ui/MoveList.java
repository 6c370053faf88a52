/*
 * Lets the user reorder the audio list passed in the intent under "Move_List", either by dragging
 * rows or by sorting on publish time, newest first or oldest first. The adapter wraps the same
 * audioList that the sorts and the XML export read. Every drop and every sort-button click
 * therefore rewrites myAudioList.xml from the current order. The done image sets the static flag
 * Main.isMoveOver and finishes the activity.
 */
package com.qualaza.dongwu.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.object.Audio;
import com.qualaza.dongwu.object.AudioList;
import com.qualaza.dongwu.utils.DraggableListView;
import com.qualaza.dongwu.utils.DraggableListView.DropListener;
import com.qualaza.dongwu.utils.DraggableListView.RemoveListener;
import com.qualaza.dongwu.utils.FileIOUtils;
import com.qualaza.dongwu.utils.XMLHandler;
import com.qualaza.dongwu.wrapper.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MoveList extends ListActivity implements OnClickListener {
	private MoveAudiosAdapter adapter = null;
	private List<Audio> audioList;
	private ImageView complete_image = null;
	private ImageView order1;
	private ImageView order2;

	/**
	 * Dragging row 4 to row 1 removes that item and inserts it at 1, which moves the old rows 1 to
	 * 3 down by one; the new order is then saved as XML.
	 */
	private DropListener onDrop = new DraggableListView.DropListener() {
		public void drop(int from, int to) {
			Audio item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
			
	   		String xmlStr = new XMLHandler().getMyAudioListXMLStr(adapter.getList());
			if(xmlStr != null) {
				FileIOUtils ioUtils = new FileIOUtils(MoveList.this);
				ioUtils.saveFile("myAudioList.xml", xmlStr);
			}
		}
	};

	/**
	 * Removal changes only the adapter and its list; unlike a drop, it does not rewrite
	 * myAudioList.xml.
	 */
	private RemoveListener onRemove = new DraggableListView.RemoveListener() {
		public void remove(int which) {
			adapter.remove(adapter.getItem(which));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupFullscreen();
		setContentView(R.layout.move_list);

		order1 = (ImageView) findViewById(R.id.order1);
		order1.setOnClickListener(this);
		order2 = (ImageView) findViewById(R.id.order2);
		order2.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The extra must be present, because its list is read at once and becomes the adapter's
		// backing list.
		AudioList data = (AudioList) intent.getSerializableExtra("Move_List");
		audioList = data.getAudioList();
		
		complete_image = (ImageView) findViewById(R.id.complete_image);
		complete_image.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Main.isMoveOver = true;
				MoveList.this.finish();
			}
		});
		
		adapter = new MoveAudiosAdapter();
		setListAdapter(adapter);

		DraggableListView tlv = (DraggableListView) getListView();
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		tlv.getAdapter();

	}
	
	private void upOrderAudioList() {
		// 对audioList降序排序
		List<Audio> lists = adapter.getList();
		// A pubTime that does not match "yyyy-MM-dd HH:mm:ss" counts as the oldest (the epoch).
		Collections.sort(lists, new Comparator<Audio>() {

			// Both dates are parsed on every comparison. For audio1 at 2013-04-30 and audio2 at
			// 2013-05-02, the result is positive, so audio2 sorts first, giving newest first.
			public int compare(Audio audio1, Audio audio2) {
				String pubTime1 = audio1.getPubTime(); // 发布时间
				String pubTime2 = audio2.getPubTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt1 = new Date(0);
				Date dt2 = new Date(0);
				
				try {
					dt1 = sdf.parse(pubTime1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					dt2 = sdf.parse(pubTime2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// 降序排序
				return dt2.compareTo(dt1);
			}
		});
		// The list was sorted directly rather than through the adapter, so the adapter is set
		// again to make the view show the new order.
		setListAdapter(adapter);
	}
	
	private void downOrderAudioList() {
		// 对audioList升序排序
		List<Audio> lists = adapter.getList();
		// Uses the same parsing as upOrderAudioList with the operands swapped, so here times that
		// fail to parse count as the epoch and sort first.
		Collections.sort(lists, new Comparator<Audio>() {

			public int compare(Audio audio1, Audio audio2) {
				String pubTime1 = audio1.getPubTime(); // 发布时间
				String pubTime2 = audio2.getPubTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt1 = new Date(0);
				Date dt2 = new Date(0);
				
				try {
					dt1 = sdf.parse(pubTime1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					dt2 = sdf.parse(pubTime2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// 升序排序
				return dt1.compareTo(dt2);
			}
		});
		setListAdapter(adapter);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		// order1 sorts newest first and then swaps to order2, so the two images act as one toggle
		// between the two directions.
		case R.id.order1:
			upOrderAudioList();
			order1.setVisibility(View.GONE);
			order2.setVisibility(View.VISIBLE);
			break;
			
		case R.id.order2:
			downOrderAudioList();
			order1.setVisibility(View.VISIBLE);
			order2.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Runs for every click, including ids other than the two order buttons, and saves the list
		// in its current order.
		String xmlStr = new XMLHandler().getMyAudioListXMLStr(adapter.getList());
		if(xmlStr != null) {
			FileIOUtils ioUtils = new FileIOUtils(MoveList.this);
			ioUtils.saveFile("myAudioList.xml", xmlStr);
		}
	}
	
	private void setupFullscreen() {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	class MoveAudiosAdapter extends ArrayAdapter<Audio> {
		MoveAudiosAdapter() {
			// ArrayAdapter edits the list it is given, so remove and insert in the drop listener
			// change the same list that getList returns.
			super(MoveList.this, R.layout.move_item, audioList);
		}
		
		public List<Audio> getList() {
			return audioList;
		}

		public View getView(int position, View convertView,ViewGroup parent) {
			View row = convertView;

			// A recycled row is reused as is, and only its text and image are replaced below.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.move_item, parent, false);
			}

			TextView title = (TextView) row.findViewById(R.id.title);
			TextView pubTime = (TextView) row.findViewById(R.id.pubTime);
			ImageView image = (ImageView) row.findViewById(R.id.photo);

			title.setText(audioList.get(position).getTitle());
			pubTime.setText(audioList.get(position).getPubTime());

			// 设置显示图片
			if(audioList.get(position).getPhoto() != null && !audioList.get(position).getPhoto().equals("")) {
				ImageLoader imageLoader = new ImageLoader(MoveList.this);
				imageLoader.DisplayImage(audioList.get(position).getPhoto(), image);
			} else {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(image);
				image.setImageResource(R.drawable.ic_program);
			}

			return row;
		}
	}
}
