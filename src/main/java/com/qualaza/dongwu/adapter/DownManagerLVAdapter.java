/*
 * Shows the download list: each row gives a title, a date, a status icon, progress text and a play
 * button. getView inflates one row per position and keeps it in viewMap. It also records the row
 * under the entity id in idViewMap, so updateView can repaint one row's progress without rebinding
 * the list. Each row carries two click listeners, stored as view tags keyed by their child's id.
 * DownOnClick pauses or resumes the download through DownloadManager. PlayOnClick turns every
 * entry into a Program and starts playback through PlayerManager.
 */
package com.qualaza.dongwu.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.ProgramBaseAdapter;
import com.qualaza.dongwu.db.controller.HisProgramController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;
import com.qualaza.dongwu.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下载管理ListView适配器
 *
 * */
public class DownManagerLVAdapter extends ProgramBaseAdapter<DownloadEntity> {

	/**
	 * Keyed by adapter position; getView returns the cached row for a position and ignores the
	 * convertView it is given, so each position keeps its own inflated row.
	 */
	SparseArray<View> viewMap;			//存放View的集合
	/**
	 * Keyed by entity id and holding the row that last bound that entity; updateView reads it to
	 * refresh a single row.
	 */
	HashMap<String, View> idViewMap;	//存放唯一ID对应View的集合
	/**
	 * Indexed by list position and filled once by initPlayState.
	 */
	private SparseBooleanArray isPlayed;

	public DownManagerLVAdapter(PlayBaseActivity playContext, ArrayList<DownloadEntity> data){

		super(playContext, data);

		viewMap = new SparseArray<View>(data.size());
		idViewMap = new HashMap<String, View>();
		initPlayState();
	}

	public SparseBooleanArray getIsPlayed() {
		return isPlayed;
	}

	/**
	 * A position is marked played when HisProgramController.queryById finds a history record for
	 * the entity's id; otherwise it is false.
	 */
	private void initPlayState(){
		isPlayed = new SparseBooleanArray(mList.size());
		for (int i = 0; i < mList.size(); i++) {

			String currProgramId = mList.get(i).getId();
			if (HisProgramController.queryById(currProgramId) != null) {
				getIsPlayed().put(i, true);
			} else {
				getIsPlayed().put(i, false);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		DownOnClick downOnClickListener = null;
		PlayOnClick playOnClickListener = null;
		if(viewMap.get(position) == null) { // 缓存不存在，则inflater
			convertView = mInflater.inflate(R.layout.down_manager_lv_item, parent, false);
			holder = new Holder();
			holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			holder.progressTV = (TextView) convertView.findViewById(R.id.progressTV);
			holder.selectedIV = (ImageView) convertView.findViewById(R.id.selectedIV);

			downOnClickListener = new DownOnClick();
			holder.selectedIV.setOnClickListener(downOnClickListener);
			// The listener is stored under selectedIV's resource id as the tag key, so it can be
			// fetched again when the cached row is reused.
			convertView.setTag(holder.selectedIV.getId(), downOnClickListener);

			holder.listPlayIV = (ImageView) convertView.findViewById(R.id.listPlayIV);

			playOnClickListener = new PlayOnClick();
			holder.listPlayIV.setOnClickListener(playOnClickListener);
			convertView.setTag(holder.listPlayIV.getId(), playOnClickListener);

			viewMap.put(position, convertView);
			// The holder goes in the plain tag, separate from the two id-keyed listener tags.
			convertView.setTag(holder);
		} else {
			convertView = viewMap.get(position);
			holder = (Holder) convertView.getTag();
			downOnClickListener = (DownOnClick) convertView.getTag(holder.selectedIV.getId());
			playOnClickListener = (PlayOnClick) convertView.getTag(holder.listPlayIV.getId());
		}

		DownloadEntity currEntity = mList.get(position);
		// Later binds overwrite the entry, so the id always points at the most recently bound row.
		idViewMap.put(currEntity.getId(), convertView);

		// Both listeners read mList at click time through this position, not through a captured
		// entity.
		downOnClickListener.setProgramPosition(position);
		playOnClickListener.setProgramPosition(position);

		holder.titleTV.setText(currEntity.getTitle());
		// Keeps only the text before the first space of the publish date; without a space the
		// whole string is shown.
		holder.dateTV.setText(currEntity.getPubDate().split(" ")[0]);
		updateData(holder, currEntity);

		// 如果已经播放过，标题颜色偏为为灰色
		if (getIsPlayed().get(position)) {
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(
					R.color.isplayed_color));
		} else {
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(
					R.color.white));
		}

		//动画图标显示
		if(currPosition == position){       //如果为正在播放的音频
			//标题设为正在播放的颜色
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(R.color.playing_color));
			// Clears the foreground image so the animated background is visible.
			holder.listPlayIV.setImageResource(0);
			holder.listPlayIV.setBackgroundResource(R.anim.main_program_playing);
			// The cast holds only while main_program_playing is an animation-list drawable.
			AnimationDrawable animationDrawable = (AnimationDrawable)holder.listPlayIV.getBackground();

			// The stored is_play flag decides whether the playing row animates or shows a still
			// frame.
			Boolean isPlay = App.getPreferenceUtils().getPreferenceBoolean("is_play");
			if(isPlay){
				//显示为放音动画
				animationDrawable.start();
			} else {
				//显示静态图标
				animationDrawable.stop();
			}
			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
		} else {    //不为正在播放的音频，标题图标还原
			// Resets to the static play icon and normal background, because this row may have been
			// the playing row on an earlier bind.
			holder.listPlayIV.setBackgroundResource(0);
			holder.listPlayIV.setBackgroundResource(R.drawable.main_program_play);
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		return convertView;
	}

	/**
	 * Copies progress and status into the first mList entry with the same id, so a later getView
	 * shows the same state. Then it repaints the cached row directly, if one exists.
	 */
	public void updateView(DownloadEntity entity) {
		String entityId = entity.getId();
		for (int i = 0; i < mList.size(); i++) {
			DownloadEntity currDownloadEntity = mList.get(i);
			if (entityId.equals(currDownloadEntity.getId())) {
				currDownloadEntity.setProgress(entity.getProgress());
				currDownloadEntity.setStatus(entity.getStatus());
				break;
			}
		}
		View view = idViewMap.get(entityId);
		if (view != null) {
			Holder holder = (Holder) view.getTag();
			holder.selectedIV = (ImageView) view.findViewById(R.id.selectedIV);
			holder.progressTV = (TextView) view.findViewById(R.id.progressTV);
			// The incoming entity is drawn, so its file size is used for the percentage.
			updateData(holder, entity);
		}
	}

	/**
	 * Sets the status icon and progress text. Percent is progress*100L/fileSize in long arithmetic
	 * and truncated, e.g. 512 of 2048 gives 25%, and 2047 of 2048 gives 99%. For DOWNLOADING or
	 * PAUSE with a file size of 0 or less, the previous text is kept. Statuses other than the four
	 * handled here change nothing.
	 */
	private void updateData(Holder holder, DownloadEntity currEntity) {
		if (currEntity.getStatus() == DownloadStatus.COMPLETED) {
			holder.selectedIV.setImageResource(R.drawable.down_manager_completed);
			holder.progressTV.setText(mPlayContext.getString(R.string.downloaded));
		} else if (currEntity.getStatus() == DownloadStatus.DOWNLOADING) {
			holder.selectedIV.setImageResource(R.drawable.down_manager_paused);
			if (currEntity.getFileSize() > 0) {
				holder.progressTV.setText(
					mPlayContext
						.getString(R.string.down_completed)
						+ (currEntity
						.getProgress() * 100L / currEntity
						.getFileSize()) + "%");
			}
		} else if (currEntity.getStatus() == DownloadStatus.WAITING) {
			holder.selectedIV
				.setImageResource(R.drawable.down_manager_paused);
			if (currEntity.getFileSize() > 0) {
				holder.progressTV.setText(mPlayContext
					.getString(R.string.down_completed)
					+ (currEntity
					.getProgress() * 100L / currEntity
					.getFileSize()) + "%");
			} else {
				holder.progressTV
					.setText(mPlayContext
						.getString(R.string.down_nothing));
			}

		} else if (currEntity.getStatus() == DownloadStatus.PAUSE) {
			holder.selectedIV.setImageResource(R.drawable.down_manager_downloading);
			if (currEntity.getFileSize() > 0) {
				holder.progressTV.setText(mPlayContext
					.getString(R.string.down_completed)
					+ (currEntity
					.getProgress() * 100L / currEntity
					.getFileSize()) + "%");
			}
		}
	}

	@Override
	public String getProgramId(DownloadEntity t) {
		// Downloads are identified by the entity id.
		return t.getId();
	}

	/**
	 * WAITING and DOWNLOADING are paused. PAUSE is resumed when some bytes exist and handed to
	 * addOrPause when progress is 0. Every other status is ignored.
	 */
	class DownOnClick implements View.OnClickListener {

		int position;

		public void setProgramPosition(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			DownloadEntity entity = mList.get(position);
			// Status is read at click time; updateView keeps it current in mList.
			DownloadStatus currStatus = entity.getStatus();
			switch (currStatus) {
				case WAITING:
				case DOWNLOADING:
					DownloadManager.getInstance(mPlayContext).pause(entity);
					break;
				case PAUSE:
					if (entity.getProgress() > 0) {
						DownloadManager.getInstance(mPlayContext).resume(entity);
					} else {
						DownloadManager.getInstance(mPlayContext).addOrPause(entity);
					}
					break;
				default:
					break;
			}
		}
	}

	class PlayOnClick implements View.OnClickListener {

		int position;

		public void setProgramPosition(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// A click on the program already stored as program_id returns early, so playback is
			// not restarted.
			String programId = mList.get(position).getId();
			//如果是重复点击，则什么都不做
			if (programId != null && programId.equals(App.getPreferenceUtils().getPreferenceStr("program_id"))) {
				return;
			}
			setPosition(position);
			mPlayContext.pauseIcon();

            // Tags the playback source so other code can tell playback started from the download
            // list.
            App.getPreferenceUtils().savePreferenceStr("which_module", "DownManager");

            //缓存正在播放的节目ID
			App.getPreferenceUtils().savePreferenceStr("program_id", programId);
			// The whole list is converted in adapter order, so the playlist matches the rows.
			ArrayList<Program> lists = new ArrayList<Program>();
			for (DownloadEntity entity : mList) {
				Program program = PlayerUtils.regroupProgram(entity);
				lists.add(program);
			}
			App.getInstance().setCurrPlayList(lists);
			PlayerManager.getInstance(mPlayContext).play(programId, lists);
		}
	}

	static class Holder {
		TextView titleTV;
		TextView dateTV;
		TextView progressTV;
		ImageView selectedIV;
		ImageView listPlayIV;    // 播放暂停键
	}
}
