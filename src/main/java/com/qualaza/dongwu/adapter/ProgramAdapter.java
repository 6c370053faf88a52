/*
 * Lists programs with a photo, title, date and play button. It greys out titles whose audio id
 * appears in the played-id list given at construction. The row at the base adapter's currPosition
 * is highlighted with a playing animation. Rows are recycled through convertView, so the click
 * listener kept in an id-keyed tag gets its position reset on each bind. A play click records
 * which_module as Main or Category from cateName. It then passes mList itself to App and
 * PlayerManager.
 */
package com.qualaza.dongwu.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.ProgramBaseAdapter;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;

import java.util.ArrayList;

/**
 * 节目Adapter
 *
 * */
public class ProgramAdapter extends ProgramBaseAdapter<Program> {

	/**
	 * Indexed by position and built once from playedIds in the constructor.
	 */
	private SparseBooleanArray isPlayed;
	/**
	 * Must be set through setCateName before a play click, since String.endsWith throws on a null
	 * argument.
	 */
	private String cateName;

	/**
	 * 构造方法
	 *
	 * @param playedIds 已播放节目ID列表
	 * */
	public ProgramAdapter(PlayBaseActivity playContext,
						  ArrayList<Program> data, ArrayList<String> playedIds) {

		super(playContext, data);

		initPlayState(playedIds);
	}

	/**
	 * 获取ListView中的节目数据播放状态
	 *
	 * */
	public SparseBooleanArray getIsPlayed() {
		return isPlayed;
	}

	/**
	 * 循环已播放节目列表，根据唯一标识配对
	 *
	 * @param playedIds 已播放节目ID列表
	 * */
	private void initPlayState(ArrayList<String> playedIds) {
		// Matching uses equals through playedIds.contains, one scan of the played list per
		// program.
		isPlayed = new SparseBooleanArray(mList.size());
		for (int i = 0; i < mList.size(); i++) {

			// 用audioid对比
			if (playedIds.contains(mList.get(i).getAudioId())) {
				getIsPlayed().put(i, true);
			} else {
				getIsPlayed().put(i, false);
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;
		PlayOnClick playOnClickListener = null;

		if (convertView == null) { // convertView为null，进行初始化

			convertView = mInflater.inflate(R.layout.program_item, null);
			holder = new Holder();
			holder.programIV = (ImageView) convertView
					.findViewById(R.id.programIV);
			holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			holder.listPlayIV = (ImageView) convertView
					.findViewById(R.id.listPlayIV);

			playOnClickListener = new PlayOnClick();
			holder.listPlayIV.setOnClickListener(playOnClickListener);
			convertView.setTag(holder.listPlayIV.getId(), playOnClickListener);

			convertView.setTag(holder);
		} else { // convertView不为null，可直接利用
			holder = (Holder) convertView.getTag();
			playOnClickListener = (PlayOnClick) convertView
					.getTag(holder.listPlayIV.getId());
		}

		Program program = mList.get(position);

		// Loads the photo asynchronously with ic_program as placeholder, using options from App
		// and the base adapter's animateFirstListener.
		ImageLoader.getInstance().displayImage(
				program.getPhoto(),
				holder.programIV,
				App.getInstance().getOptionsForProgramPhoto(
						R.drawable.ic_program), animateFirstListener);
		holder.titleTV.setText(program.getTitle());
		holder.dateTV.setText(program.getPubDate().split(" ")[0]);

		// The recycled listener may still hold another row's position, so it is reset on every
		// bind.
		playOnClickListener.setProgramPosition(position);

		// 如果已经播放过，标题颜色偏为为灰色
		if (getIsPlayed().get(position)) {
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(
					R.color.isplayed_color));
		} else {
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(
					R.color.white));
		}

		// 动画图标显示
		if (currPosition == position) { // 如果为正在播放的音频
			// 标题设为正在播放的颜色
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(
					R.color.playing_color));
			// Clears the foreground image so the animated background shows; the cast below needs
			// an animation-list resource.
			holder.listPlayIV.setImageResource(0);
			holder.listPlayIV.setBackgroundResource(R.anim.main_program_playing);
			AnimationDrawable animationDrawable = (AnimationDrawable) holder.listPlayIV
					.getBackground();

			// The stored is_play flag chooses between running and stopped animation.
			Boolean isPlay = App.getPreferenceUtils().getPreferenceBoolean(
					"is_play");
			if (isPlay) {
				// 显示为放音动画
				animationDrawable.start();
			} else {
				// 显示静态图标
				animationDrawable.stop();
			}

			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
		} else { // 不为正在播放的音频，标题图标还原
			// Restores the static icon and normal background in case this recycled row was the
			// playing one.
			holder.listPlayIV.setBackgroundResource(0);
			holder.listPlayIV.setBackgroundResource(R.drawable.main_program_play);
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		return convertView;
	}

	@Override
	public String getProgramId(Program t) {
		// Programs are identified by audio id, matching playedIds and the program_id comparison on
		// click.
		return t.getAudioId();
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	class PlayOnClick implements View.OnClickListener {

		int position;

		public void setProgramPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// A repeat click on the program stored as program_id does nothing.
			String programId = mList.get(position).getAudioId();
			// 如果是重复点击，则什么都不做
			if (programId != null
					&& programId.equals(App.getPreferenceUtils()
					.getPreferenceStr("program_id"))) {
				return;
			}

			setPosition(position);
			mPlayContext.pauseIcon();

			// Records Main when the localized all string ends with cateName, otherwise Category.
			if (mPlayContext.getString(R.string.all).endsWith(cateName)) {
				App.getPreferenceUtils().savePreferenceStr("which_module",
						"Main");
			} else {
				App.getPreferenceUtils().savePreferenceStr("which_module",
						"Category");
			}

			App.getInstance().setCurrPlayList(mList);
			PlayerManager.getInstance(mPlayContext).play(programId, mList);
		}

	}

	static class Holder {
		ImageView programIV;
		TextView titleTV;
		TextView dateTV;

		ImageView listPlayIV; //播放/暂停键
	}
}
