/*
 * Search screen: the typed text is URL-encoded as UTF-8, sent to the configured search URL, and
 * the decoded program list fills a ListView through SearchAdapter. Tapping a result stores Search
 * as the playing module together with the program id, makes the results the app's current play
 * list, and asks PlayerManager to play it. playHandle, called for each program that starts, keeps
 * the adapter's highlighted row, played marks and prev/next buttons in step, and adds a history
 * record when an issue is saved. A start listener on the shared HTTP stack shows the spinner for
 * requests and is removed in onDestroy.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.SearchAdapter;
import com.qualaza.dongwu.db.controller.HisProgramController;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.program.HisProgram;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.net.DongwuHttpStack;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.player.PlayerManager;
import com.qualaza.dongwu.ui.base.PlayBaseActivity;
import com.qualaza.dongwu.utils.PlayerUtils;
import com.qualaza.dongwu.utils.ScreenUtils;
import com.qualaza.dongwu.widget.ClearableAutoCompleteTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;

public class SearchActivity extends PlayBaseActivity implements View.OnClickListener {

	private ImageView backIV;
	/**
	 * 搜索标题框
	 */
	private ClearableAutoCompleteTextView searchET;
	/**
	 * 当前播放数据
	 */
	private ArrayList<Program> lists = new ArrayList<Program>();
	/**
	 * 显示搜索结果的ListView
	 */
	private ListView searchProgramLV;
	private ImageView avatarIV;
	/**
	 * 等待进度条
	 */
	private RelativeLayout progressRL;
	/**
	 * 网络正常情况下的播放RL
	 */
	private RelativeLayout playRL;
	/**
	 * ListView适配器
	 */
	private SearchAdapter searchAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// 初始化控件
		init();
		// 初始化播放信息
		initPlayInfo();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);
		searchET = (ClearableAutoCompleteTextView) findViewById(R.id.searchET);
		searchET.addTextChangedListener(textChangedListener);
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				// 响应键盘上的搜索键
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏键盘
					ScreenUtils.hide(SearchActivity.this, searchET);
					// An empty query sends nothing, yet the action still reports handled, so the
					// keyboard is hidden either way.
					if (!"".equals(searchET.getText().toString())) {
						// 获取搜索结果列表
						getSearchList(searchET.getText().toString());
					}
					flag = true;
				}
				return flag;
			}
		});
		avatarIV = (ImageView) findViewById(R.id.avatarIV);
		searchProgramLV = (ListView) findViewById(R.id.searchProgramLV);
		searchProgramLV.setOnItemClickListener(itemClickListener);
		progressRL = (RelativeLayout) findViewById(R.id.progressBarLayout);
		playRL = (RelativeLayout) findViewById(R.id.playRL);
		playRL.addView(generatePlayerView());
		// The player bar is built now but hidden until a search returns results.
		playRL.setVisibility(View.GONE);
		playIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				programPlayOperate();
				// After toggling play, the adapter re-reads the stored program_id so the
				// highlighted row follows what is playing.
				searchAdapter.setPositionWithProgramId(App
						.getPreferenceUtils().getPreferenceStr(
								"program_id"));
			}
		});
		programIntroPlayIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				programPlayOperate();
				searchAdapter.setPositionWithProgramId(App
						.getPreferenceUtils().getPreferenceStr(
								"program_id"));
			}
		});
	}

	/**
	 * 获取搜索列表
	 * 
	 * @param searchText
	 */
	private void getSearchList(String searchText) {
		try {
			// The listener is installed on the app-wide HTTP stack, so it fires for any request
			// started while it is set; onStart is posted to the UI thread before touching
			// progressRL.
			App.getHttpStack().setOnStartListener(
					new DongwuHttpStack.OnStartListener() {
						@Override
						public void onStart(HttpUriRequest request) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressRL.setVisibility(View.VISIBLE);
								}
							});
						}
					});
			ConfigUrl configUrl = App.getInstance().getConfigUrl();
			if(configUrl != null) {
				// 设置UTF-8的编码，用于中文搜索
				sendRequest(Request.Method.GET, configUrl.getSearchUrl() + "?key="
						+ URLEncoder.encode(searchText, "UTF-8"),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								progressRL.setVisibility(View.GONE);
								// A literal "null" body is treated the same as an empty one: no
								// results.
								if (response != null && response.length() > 0
										&& !"null".equals(response)) {
									try {
										avatarIV.setVisibility(View.GONE);
										// Chars are turned back into bytes one per char via
										// ISO-8859-1 and re-decoded as UTF-8, restoring Chinese
										// titles.
										String responseStr = new String(response
												.getBytes("iso8859-1"), "UTF-8");
										Gson gson = new Gson();
										Programs programs = gson.fromJson(
												responseStr, Programs.class);
										lists = programs.getPrograms();
										searchAdapter = new SearchAdapter(
												SearchActivity.this, lists);
										searchProgramLV
												.setAdapter(searchAdapter);
										// 设置播放状态
										searchAdapter
												.setPositionWithProgramId(App
														.getPreferenceUtils()
														.getPreferenceStr(
																"program_id"));
										playRL.setVisibility(View.VISIBLE);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else {
									avatarIV.setVisibility(View.VISIBLE);
									// No results: a new empty list and an adapter over it replace
									// the previous ones (the play queue keeps the old list), and the
									// player bar is hidden.
									lists = new ArrayList<Program>();
									searchAdapter = new SearchAdapter(
											SearchActivity.this, lists);
									searchProgramLV.setAdapter(searchAdapter);
									playRL.setVisibility(View.GONE);
								}
							}
						});
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.backIV:
			back();
			break;
		}
	}

	/**
	 * 显示Item内容
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 拿到item相关数据
			String programId = ((Program) parent.getItemAtPosition(position))
					.getAudioId();
			// 启动播放Service服务
			if (programId != null
					&& programId.equals(App.getPreferenceUtils()
							.getPreferenceStr("program_id"))) {
				// 当点击自身，不做任何处理
			} else {
				// Reached only for a program other than the stored program_id; tapping the playing
				// row skips restarting it.
				searchAdapter.setPosition(position);
				// 当播放其它节目时，播放按钮图片机场NotPlay状态
				pauseIcon();
				// 设置播放哪一个模块的节目
				App.getPreferenceUtils()
						.savePreferenceStr("which_module", "Search");
				// 存储ProgramId数据
				App.getPreferenceUtils().savePreferenceStr("program_id",
						programId);
				// This list instance becomes the play queue; a later search assigns a new list to
				// lists, so the queue already handed over keeps the old results.
				App.getInstance().setCurrPlayList(lists);
				PlayerManager.getInstance(SearchActivity.this).play(programId,
						lists);
			}
			// Runs in both branches, so tapping the playing row just opens its intro page.
			showProgramIntroPage(view);
		}
	};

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared start listener so later requests from other screens no longer touch
		// this activity's progressRL.
		App.getHttpStack().setOnStartListener(null);
	}

	@Override
	public void playHandle(Program currProgram) {
		// 设置当前播放状态
		String moduleName = App.getPreferenceUtils().getPreferenceStr(
				"which_module");
		// In the Main module only the prev/next state is updated here, and only when an issue is
		// saved; history is recorded by MainActivity.
		if ("Main".equals(moduleName)) {
			String issue = App.getPreferenceUtils().getPreferenceStr(
					"curr_issue");
			if (issue != null && issue.length() > 0) {
				String totalCount = App.getPreferenceUtils().getPreferenceStr(
						"save_program_total_count");
				// 设置上节目、下节目按钮的状态
				setNextPrevStateForMain(issue, totalCount);
			}
		} else if ("Search".equals(moduleName)) {
			String currProgramId = currProgram.getAudioId();
			// A screen that has not searched yet has no list to mark.
			if (searchAdapter != null) {
				// 获取当前播放位置
				int currPosition = searchAdapter.getCurrPosition(currProgramId);
				// 置为已播放
				searchAdapter.getIsPlayed().put(currPosition, true);
				// The same position is used as the played-map key and as the highlighted row.
				searchAdapter.setPosition(currPosition);
			}
			// 设置上节目、下节目按钮的状态
			setNextPrevStateForSearch();
			String issue = App.getPreferenceUtils().getPreferenceStr(
					"curr_issue");
			// History is written only when curr_issue is non-empty; without it no record is saved,
			// whereas MainActivity stores page 0.
			if (issue != null && issue.length() > 0) {
				// 存储节目历史记录
				int currPageNumForPlayList = PlayerUtils
						.getPageNumWithIssue(issue);
				HisProgramController.addOrUpdate(new HisProgram(currProgramId,
						currProgram.getTitle(), currProgram.getAudioUrl(),
						currProgram.getPubDate(), currPageNumForPlayList));
			}
		} else if ("DownManager".equals(moduleName)
				|| "Category".equals(moduleName)) {
			setNextPrevStateForSearch();
		}
	}

	private TextWatcher textChangedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear button is shown only while the field holds text.
			if (TextUtils.isEmpty(s)) {
				searchET.hideClearButton();
			} else {
				searchET.showClearButton();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
