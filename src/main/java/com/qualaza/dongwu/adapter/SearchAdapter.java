/*
 * Binds search-result programs to list rows and lets a row's play icon start playback. The base
 * adapter's currPosition marks the playing row, which gets a highlighted background and an
 * animated icon, while the isPlayed array, one entry per position, colors already-played titles.
 * Each row's click listener is stored on the row view and re-pointed at the current position on
 * every bind, so recycled rows play the right program. A click on a program not already saved as
 * the current one records it in preferences, hands the whole list to the player and highlights the
 * row through setPosition.
 */
package com.qualaza.dongwu.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.ProgramBaseAdapter;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;

import java.util.ArrayList;

public class SearchAdapter extends ProgramBaseAdapter<Program>{
	/**
	 * One flag per list position, all false at construction; keys are list positions, not program
	 * ids.
	 */
	private SparseBooleanArray isPlayed;
	
	public SearchAdapter(PlayBaseActivity playContext, ArrayList<Program> list) {
		super(playContext, list);
		initPlayState();
	}

	/**
	 * Returns the array itself, so flags written by callers show on the next bind.
	 */
	public SparseBooleanArray getIsPlayed() {
		return isPlayed;
	}
	
	private void initPlayState(){
		// Sized to the list at construction; positions added later have no entry and read as false
		// from SparseBooleanArray.get.
		isPlayed = new SparseBooleanArray(mList.size());
		for( int i = 0; i < mList.size(); i++ ){
			getIsPlayed().put(i, false);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		PlayOnClick playOnClickListener = null;
		
		if (convertView == null) {
			holder = new Holder();

			convertView = mInflater.inflate(R.layout.program_item, null);
			holder.programIV = (ImageView) convertView.findViewById(R.id.programIV);
			// Search rows never show the program image; it is hidden once, when the row is
			// inflated.
			holder.programIV.setVisibility(View.GONE);
			holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			holder.listPlayIV = (ImageView) convertView.findViewById(R.id.listPlayIV);
			
			playOnClickListener = new PlayOnClick();
			holder.listPlayIV.setOnClickListener(playOnClickListener);
			
			// The listener is kept as a keyed tag under the play icon's view id, beside the holder
			// in the plain tag, so a recycled row gives back both.
			convertView.setTag(holder.listPlayIV.getId(), playOnClickListener);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
			playOnClickListener = (PlayOnClick) convertView.getTag(holder.listPlayIV.getId());
		}

		Program program = this.mList.get(position);
		holder.titleTV.setText(program.getTitle());
		// Shows only the text before the first space, e.g. a value "a b" shows "a"; a value with
		// no space is shown whole.
		holder.dateTV.setText(program.getPubDate().split(" ")[0]);
		// Recycled rows keep their listener, so it must be re-pointed at this position on every
		// bind.
		playOnClickListener.setProgramPosition(position);
		
		if (getIsPlayed().get(position)){
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(R.color.isplayed_color));
		} else {
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(R.color.white));
		}
		
		// The playing row overrides the played or plain title color, swaps the icon for an
		// animation and highlights the background.
		if (currPosition == position) {
			
			holder.titleTV.setTextColor(mPlayContext.getResources().getColor(R.color.playing_color));
			// Clears the foreground image so only the animated background shows.
			holder.listPlayIV.setImageResource(0);
			holder.listPlayIV.setBackgroundResource(R.anim.main_program_playing);
			
			AnimationDrawable animationDrawable = (AnimationDrawable)holder.listPlayIV.getBackground();	
			// The animation runs only while the saved "is_play" preference is true; otherwise it
			// stays on its current frame.
			Boolean isPlay = App.getPreferenceUtils().getPreferenceBoolean("is_play");
			if(isPlay) {
				animationDrawable.start();
			} else {
				animationDrawable.stop();
			}
			
			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
			
		} else {
			
			holder.listPlayIV.setBackgroundResource(0);
			holder.listPlayIV.setBackgroundResource(R.drawable.main_program_play);
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}
		return convertView;
	}
	
	@Override
	public String getProgramId(Program p) {
		// Programs are matched by audio id, which both getCurrPosition and the click listener rely
		// on.
		return p.getAudioId();
	}

	static class Holder {
		ImageView listPlayIV;
		ImageView programIV;
		TextView titleTV;
		TextView dateTV;
	}
	
	/**
	 * One listener per row view; it reads the adapter's list at click time using the last bound
	 * position.
	 */
	class PlayOnClick implements View.OnClickListener {
		int position;
		
		public void setProgramPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Program program = mList.get(position);
			String programId = program.getAudioId();
			
			// Clicking the program already saved as current does nothing; a null audio id always
			// passes this check.
			if (programId == null || !programId.equals(App.getPreferenceUtils().getPreferenceStr("program_id"))) {
				// Order: highlight the row, switch the activity's icon, save the module and id,
				// then give the list to the app and the player.
				setPosition(position);
				mPlayContext.pauseIcon();
				App.getPreferenceUtils().savePreferenceStr("which_module", "Search");
				App.getPreferenceUtils().savePreferenceStr("program_id", programId);
				App.getInstance().setCurrPlayList(mList);
				PlayerManager.getInstance(mPlayContext).play(programId, mList);
			}
		}
	}

}
