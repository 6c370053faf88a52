/*
 * Shows the downloaded programs, lets the user resume or pause all downloads, opens the edit
 * screen and plays a chosen download through PlayerManager. onCreate binds the views and loads the
 * list. onResume registers mDownloadWatcher with DownloadManager and reloads the list from the
 * database, so changes made on the edit screen appear on return. onPause removes the watcher, so
 * download status redraws reach the adapter only while the screen is in front. Playback state is
 * shared through preferences: "program_id" names the current program and "which_module" tells
 * playHandle which screen started playback.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.DownManagerLVAdapter;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.db.controller.HisProgramController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.download.DownloadWatcher;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.HisProgram;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;
import com.qualaza.dongwu.utils.PlayerUtils;
import com.qualaza.dongwu.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public class DownManagerActivity extends PlayBaseActivity implements OnClickListener{
	
	private ImageView backIV;
	private LinearLayout startLL,pauseLL,editLL;
	private ListView downManagerProgramLV;
	private DownManagerLVAdapter downManagerAdapter;
	
	private RelativeLayout playRL;
	private ArrayList<DownloadEntity> entities;
		
	/**
	 * Branches on the stored "which_module". "Main" updates next/previous state only when
	 * "curr_issue" is non-empty, and "Search" and "Category" share the search handling. For
	 * "DownManager", a null program returns with nothing changed.
	 */
	@Override
	public void playHandle(Program currProgram) {
		String moduleName = App.getPreferenceUtils().getPreferenceStr("which_module");
		if ("Main".equals(moduleName)) {
			String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
			if (issue != null && issue.length() > 0) {
				String totalCount = App.getPreferenceUtils().getPreferenceStr("save_program_total_count");
				setNextPrevStateForMain(issue, totalCount);
			}
		} else if ("Search".equals(moduleName) || "Category".equals(moduleName)) {
			setNextPrevStateForSearch();
		} else if ("DownManager".equals(moduleName)) {
			if (currProgram == null) {
				return;
			}
			String currProgramId = currProgram.getAudioId();
			
			// The adapter maps the audio id to a row index, and that index is the key used to mark
			// the row as played and to highlight it.
			int currPosition = downManagerAdapter.getCurrPosition(currProgramId);
			downManagerAdapter.getIsPlayed().put(currPosition, true);
			downManagerAdapter.setPosition(currPosition);
			setNextPrevStateForSearch();
			// A history entry is written only when "curr_issue" is non-empty; its page number is
			// derived from that issue string.
			String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
			if (issue != null && issue.length() > 0) {
				int currPageNumForPlayList = PlayerUtils.getPageNumWithIssue(issue);
				HisProgramController.addOrUpdate(new HisProgram(currProgramId,currProgram.getTitle(),currProgram.getAudioUrl(),currProgram.getPubDate(),currPageNumForPlayList));
			}
		}
	}

	/**
	 * Forwards each download status change from DownloadManager to the list redraw; it is
	 * registered in onResume and removed in onPause.
	 */
	private DownloadWatcher mDownloadWatcher = new DownloadWatcher() {
		@Override
		public void onDownloadStatusChanged(
				LinkedHashMap<String, DownloadEntity> downloadQueue,
				DownloadEntity currDE) {
			updateDownloadStatus(downloadQueue, currDE);
		}
	};
	private void updateDownloadStatus(
			LinkedHashMap<String, DownloadEntity> downloadQueue,
			DownloadEntity currDE) {
		// A null queue is ignored, so no row is redrawn.
		if (downloadQueue == null) {
			return;
		}
		// With KEY_IS_UPDATE_BY_ID set, only the changed entity is redrawn. Otherwise every queued entity
		// is redrawn in queue order.
		if (App.getPreferenceUtils().getPreferenceBoolean(PreferenceUtils.KEY_IS_UPDATE_BY_ID)) {
			if(downManagerAdapter != null){
				downManagerAdapter.updateView(currDE);
			}
		} else {
			for (Entry<String, DownloadEntity> entry : downloadQueue.entrySet()) {
				DownloadEntity currDownEntity = entry.getValue();
				if(downManagerAdapter != null){
					downManagerAdapter.updateView(currDownEntity);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_manager);
		init();
		
		initPlayInfo();
		initListData();
		App.getPreferenceUtils().savePreferenceBoolean("isTermination", false);
	}

	/**
	 * Binds the header buttons and the list, then adds the player view to playRL before attaching
	 * the listeners to playIV and programIntroPlayIV.
	 */
	private void init(){
		backIV			 = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);
		
		startLL = (LinearLayout) findViewById(R.id.startLL);
		startLL.setOnClickListener(this);
		
		pauseLL = (LinearLayout) findViewById(R.id.pauseLL);
		pauseLL.setOnClickListener(this);
		
		editLL = (LinearLayout) findViewById(R.id.editLL);
		editLL.setOnClickListener(this);
		
		downManagerProgramLV = (ListView) findViewById(R.id.downManagerProgramLV);
		downManagerProgramLV.setOnItemClickListener(itemClickListener);
		
		playRL = (RelativeLayout) findViewById(R.id.playRL);
		playRL.addView(generatePlayerView());
		playIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				programPlayOperate();
				// After the play operation, the row whose id matches the stored "program_id" is
				// highlighted.
				downManagerAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr("program_id"));
			}
		});
		programIntroPlayIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				programPlayOperate();
				downManagerAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr("program_id"));
			}
		});
		
	}
	
	/**
	 * Builds a new adapter from every stored download entity on each call; the player bar is shown
	 * only when at least one entity exists.
	 */
	private void initListData() {
		
		entities = (ArrayList<DownloadEntity>) DownloadEntityController.queryAllDownloadEntity();
		downManagerAdapter = new DownManagerLVAdapter(DownManagerActivity.this, entities);
		downManagerProgramLV.setAdapter(downManagerAdapter);
		if (entities != null && entities.size() > 0) {
			playRL.setVisibility(View.VISIBLE);
			downManagerAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr("program_id"));
			
			// Without network, queue the downloaded programs for local playback
			if (!App.getNetUtils().isNetworkAvailable()) {
				// With no network, every entity becomes a program in the playlist and
				// "which_module" is set so later playHandle calls take the DownManager branch.
				String programId = App.getPreferenceUtils().getPreferenceStr("program_id");
				App.getPreferenceUtils().savePreferenceStr("which_module", "DownManager");
				
				Program currProgram = null;
				ArrayList<Program> lists = new ArrayList<Program>();
				for (DownloadEntity entity : entities) {
					Program program  = PlayerUtils.regroupProgram(entity);
					lists.add(program);
					// The entity whose id equals the stored "program_id" becomes the current
					// program and resumes at the stored "curr_position".
					if (entity.getId().equals(programId)) {
						currProgram = program;
						currProgram.setCurrPosition(App.getPreferenceUtils().getPreferenceInt("curr_position"));
					}
				}
				App.getInstance().setCurrPlayList(lists);
				// With no match, playback starts at the first entity; for three entities and no
				// matching id, lists.get(0) is played.
				if (currProgram == null) {
					currProgram = lists.get(0);
				}
				PlayerManager.getInstance(DownManagerActivity.this).play(currProgram, lists);
			}
		} else {
			playRL.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Start and pause act on all downloads at once through DownloadManager, and edit opens
		// EditDownListActivity.
		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;
		case R.id.startLL:
			DownloadManager.getInstance(this).resumeAll();
			break;
		case R.id.pauseLL:
			DownloadManager.getInstance(this).pauseAll();
			break;
			
		case R.id.editLL:
			forwardActivity(EditDownListActivity.class);
			break;

		default:
			break;
		}
		
	}
	
	
	/**
	 * Starts playback only when the tapped program differs from the stored "program_id" or has no
	 * id, so tapping the row already playing does not restart it. The intro page opens in both
	 * cases.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position,
				long id) {
			DownloadEntity entity = (DownloadEntity) parent.getItemAtPosition(position);
			String programId = entity.getId();
			
			if (programId == null 
					||!programId.equals(App.getPreferenceUtils().getPreferenceStr("program_id"))) {
				downManagerAdapter.setPosition(position);
				pauseIcon();
				App.getPreferenceUtils().savePreferenceStr("which_module", "DownManager");
				App.getPreferenceUtils().savePreferenceStr("program_id", programId);
				// The playlist is rebuilt from every entity in list order, and playback is started
				// by program id within it.
				ArrayList<Program> lists = new ArrayList<Program>();
				for (DownloadEntity downEntity : entities) {
					Program program  = PlayerUtils.regroupProgram(downEntity);
					lists.add(program);
				}
				App.getInstance().setCurrPlayList(lists);
				PlayerManager.getInstance(DownManagerActivity.this).play(programId,lists);
			}
			showProgramIntroPage(view);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		DownloadManager.getInstance(this).addObserver(mDownloadWatcher);
		initListData();
		// "isTermination" is reset to false in onCreate; when it is true on resume, the player
		// items are restored.
		if (App.getPreferenceUtils().getPreferenceBoolean("isTermination")) {
			initPlayerItemValueWhenTermination();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Removing the watcher here pairs with the addObserver call in onResume.
		DownloadManager.getInstance(this).removeObserver(mDownloadWatcher);
	}
}
