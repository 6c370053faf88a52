/*
 * Shows the audio programs of one category, which is named by the intent extra "ser_category". If
 * the category equals the "all" string, a scrolling row of period tabs is built from the app's
 * period list, and each tab loads the list for its page number; any other category loads a single
 * list by name. Lists are fetched by GET from the configured new-lists URL, parsed with Gson and
 * bound to a ProgramAdapter along with the played program ids from history, which idsMap keeps per
 * page. Tapping an item plays it through PlayerManager and saves which module started playback;
 * playHandle reads that back to update the selected row, the next/prev state and the history.
 */
package com.qualaza.dongwu.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.ProgramAdapter;
import com.qualaza.dongwu.db.controller.HisProgramController;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.ad.InsideAd;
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
import com.qualaza.dongwu.widget.ColumnHorizontalScrollView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * 1.通过传递过来的节目类别对应的catename进行网络请求, 得到相应的数据源并填充列表 <br>
 * 或者<br>
 * 传递过来分期的参数，根据选择分期参数进行查询或切换。
 */
public class CategoryActivity extends PlayBaseActivity implements View.OnClickListener {

	private ImageView backIV;
	private String cateName;
	private TextView cateNameTV;
	private ImageView topIV;

	private RelativeLayout hslRL;
	private ColumnHorizontalScrollView mPeriodHSL;
	private LinearLayout mRadioGroupContentLL;

	private RelativeLayout columnAdRL;
	private InsideAd columnAd;
	private ImageView columnAdIV;
	private ImageView columnAdDelIV;

	private ProgramAdapter programAdapter;
	private ListView programLV;
	/**
	 * Programs of the page on screen; each response replaces it, and item taps pass it on as the
	 * play queue.
	 */
	private ArrayList<Program> lists = new ArrayList<Program>();

	private RelativeLayout categoryProgressRL;

	/**
	 * Set to the size of the period list in setupProgramList and changed by tab clicks; a click on
	 * the current period does not reload.
	 */
	private int currPageNum; // 表示期数

	// 播放是所需view的封装
	private RelativeLayout playRL;

	// 下载view
	private ImageView downIV;

	// 注意：ID从1开始
	private SparseArray<ArrayList<String>> idsMap;

	private RelativeLayout topRL;

	/**
	 * A tap restarts playback only when the tapped program differs from the saved "program_id";
	 * either way the intro page is shown.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Program currProgram = (Program) parent.getItemAtPosition(position);
			String programId = currProgram.getAudioId();
			// A null audio id always counts as a different program.
			if (programId == null || !programId.equals(App.getPreferenceUtils().getPreferenceStr("program_id"))) {
				programAdapter.setPosition(position);
				pauseIcon();

				// "which_module" later tells playHandle how to update this screen: "Main" for the
				// all-periods list, "Category" otherwise.
				if (getString(R.string.all).endsWith(cateName)) {
					App.getPreferenceUtils().savePreferenceStr("which_module", "Main");
				} else {
					App.getPreferenceUtils().savePreferenceStr("which_module", "Category");
				}

				// The same list object goes to both the app and the player.
				App.getInstance().setCurrPlayList(lists);
				PlayerManager.getInstance(CategoryActivity.this).play(programId, lists);
			}
			showProgramIntroPage(view);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

		// Must run before init, because init puts cateName in the title and initTopView picks the
		// header by it.
		initIntentData(getIntent());

		// Runs before the steps below, which use the view fields found here.
		init();
		initPlayInfo();

		showColumnAd();
		// Only builds tabs for the "all" category.
		setupPeriodList();

		// Sets currPageNum and starts the first fetch.
		setupProgramList();
	}

	/**
	 * 获取接收过来的数据 <br>
	 */
	private void initIntentData(Intent intent) {
		// Every later branch on the category compares against this value.
		cateName = intent.getStringExtra("ser_category");
	}

	/**
	 * 初始化控件 <br>
	 */
	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);

		cateNameTV = (TextView) findViewById(R.id.cateNameTV);
		cateNameTV.setText(cateName);

		downIV = (ImageView) findViewById(R.id.downIV);
		downIV.setOnClickListener(this);

		initTopView();

		hslRL = (RelativeLayout) findViewById(R.id.hslRL);
		mPeriodHSL = (ColumnHorizontalScrollView) findViewById(R.id.periodHSL);
		mRadioGroupContentLL = (LinearLayout) findViewById(R.id.radioGroupContentLL);

		columnAdRL = (RelativeLayout) findViewById(R.id.columnAdRL);
		columnAdIV = (ImageView) findViewById(R.id.columnAdIV);
		columnAdIV.setOnClickListener(this);

		columnAdDelIV = (ImageView) findViewById(R.id.colseIV);
		columnAdDelIV.setOnClickListener(this);

		programLV = (ListView) findViewById(R.id.programLV);
		programLV.setOnItemClickListener(itemClickListener);

		categoryProgressRL = (RelativeLayout) findViewById(R.id.categoryProgressBarLayout);

		playRL = (RelativeLayout) findViewById(R.id.playRL);
		// Player controls are added only if the network is up at this moment; otherwise playRL
		// stays empty and the play icons get no listeners here.
		if (App.getNetUtils().isNetworkAvailable()) {
			playRL.addView(generatePlayerView());
			playIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After toggling playback, the row of the saved program id is highlighted
					// again so that the list matches the player.
					programPlayOperate();
					programAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr(
							"program_id"));
				}
			});
			programIntroPlayIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					programPlayOperate();
					programAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr(
							"program_id"));
				}
			});
		}
	}

	private void initTopView() {
		topRL = (RelativeLayout) findViewById(R.id.topRL);
		topIV = (ImageView) findViewById(R.id.topIV);

		// The header is chosen by exact name match; a category not listed keeps the layout's
		// default header.
		if (getString(R.string.emotion).equals(cateName)) { // 情感
			topRL.setBackgroundResource(R.drawable.emotion_top_bg);
			topIV.setImageResource(R.drawable.emotion_avatar);
		} else if (getString(R.string.company).equals(cateName)) { // 企业
			topRL.setBackgroundResource(R.drawable.company_top_bg);
			topIV.setImageResource(R.drawable.company_avatar);
		} else if (getString(R.string.culture).equals(cateName)) { // 文化
			topRL.setBackgroundResource(R.drawable.culture_top_bg);
			topIV.setImageResource(R.drawable.culture_avatar);
		} else if (getString(R.string.manage).equals(cateName)) { // 管理
			topRL.setBackgroundResource(R.drawable.manage_top_bg);
			topIV.setImageResource(R.drawable.manage_avatar);
		} else if (getString(R.string.education).equals(cateName)) { // 教育
			topRL.setBackgroundResource(R.drawable.education_top_bg);
			topIV.setImageResource(R.drawable.education_avatar);
		} else if (getString(R.string.innovate).equals(cateName)) { // 创新
			topRL.setBackgroundResource(R.drawable.innovate_top_bg);
			topIV.setImageResource(R.drawable.innovate_avatar);
		} else if (getString(R.string.startup).equals(cateName)) { // 创业
			topRL.setBackgroundResource(R.drawable.startup_top_bg);
			topIV.setImageResource(R.drawable.startup_avatar);
		} else if (getString(R.string.investment).equals(cateName)) { // 投资
			topRL.setBackgroundResource(R.drawable.investment_top_bg);
			topIV.setImageResource(R.drawable.investment_avatar);
		}
	}

	/**
	 * 显示栏目广告 <br>
	 */
	private void showColumnAd() {
		columnAd = App.getInstance().getColumnAd();
		// The ad needs a non-empty image URL; tab clicks use the same test before showing or
		// hiding it.
		if (columnAd != null && columnAd.getImageUrl() != null && columnAd.getImageUrl().length() > 0) {
			ImageLoader.getInstance().displayImage(columnAd.getImageUrl(), columnAdIV,
					App.getInstance().getOptionsForProgramPhoto(0));
			columnAdRL.setVisibility(View.VISIBLE);
		} else {
			columnAdRL.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置期数列表菜单 <br>
	 */
	private void setupPeriodList() {
		// Other categories return here and keep hslRL as the layout sets it.
		if (!getString(R.string.all).equals(cateName)) {
			return;
		}
		hslRL.setVisibility(View.VISIBLE);

		mRadioGroupContentLL.removeAllViews();
		mPeriodHSL.setParam(this, ScreenUtils.screenWidth(), mRadioGroupContentLL, null, null, null, null);
		// Each tab is a quarter of the screen width plus 10 px; on a 1080 px screen that is 280
		// px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.screenWidth() / 4 + 10,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = 2;
		for (int i = 0; i < App.getInstance().getPeriodList().size(); i++) {
			TextView dateTV = new TextView(this);
			// The click handler scans all tabs: the clicked one becomes selected and orange, and
			// the rest are reset to translucent black.
			dateTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < mRadioGroupContentLL.getChildCount(); i++) {
						TextView currTV = (TextView) mRadioGroupContentLL.getChildAt(i);
						if (currTV != v) {
							currTV.setSelected(false);
							currTV.setBackgroundColor(0x40000000);
						} else {
							currTV.setSelected(true);
							currTV.setBackgroundColor(0xfff8b551);

							// Here i is the index of the clicked tab, so this centres it.
							selectTab(i);

							// The tab's label is mapped to a page number through periodMap.
							int pageNum = App.getInstance().getPeriodMap().get(currTV.getText());
							if (pageNum == currPageNum) {
								return;
							}
							currPageNum = pageNum;
							if (columnAd != null && columnAd.getImageUrl() != null
									&& columnAd.getImageUrl().length() > 0) {
								// The ad shows only for the latest period, whose page equals the
								// size of the list; with 12 periods that is page 12.
								if (currPageNum == App.getInstance().getPeriodList().size()) {
									// 最新一期显示广告
									if (columnAdRL.getVisibility() != View.VISIBLE) {
										columnAdRL.setVisibility(View.VISIBLE);
									}
								} else {
									if (columnAdRL.getVisibility() != View.GONE) {
										columnAdRL.setVisibility(View.GONE);
									}
								}
							}

							getProgramListDataByPageNum(currPageNum);
						}
					}
				}
			});
			dateTV.setGravity(Gravity.CENTER);
			dateTV.setPadding(20, 10, 20, 10);
			dateTV.setBackgroundColor(0x40000000);
			dateTV.setText(App.getInstance().getPeriodList().get(i));
			dateTV.setTextAppearance(this, R.style.top_category_date_item_text);
			dateTV.setTextColor(Color.rgb(255, 255, 255));
			// The first tab starts selected.
			if (i == 0) {
				dateTV.setSelected(true);
				dateTV.setBackgroundColor(0xfff8b551);
			}
			mRadioGroupContentLL.addView(dateTV, i, params);
		}
	}

	/**
	 * 设置选中条目(中间) <br>
	 * 
	 * @param tabIndex
	 *            :选中条目索引值
	 */
	private void selectTab(int tabIndex) {
		for (int i = 0; i < mRadioGroupContentLL.getChildCount(); i++) {
			View checkView = mRadioGroupContentLL.getChildAt(tabIndex);
			int tvWidth = checkView.getMeasuredWidth();
			int tvLeft = checkView.getLeft();
			// Centres the tab: with left 840, width 280 and a 1080 px screen, the scroll goes to
			// 840 + 140 - 540 = 440.
			int newScrollX = tvLeft + tvWidth / 2 - ScreenUtils.screenWidth() / 2;
			mPeriodHSL.smoothScrollTo(newScrollX, 0);
		}

		// Sets only the selected state; the caller sets the colours.
		for (int j = 0; j < mRadioGroupContentLL.getChildCount(); j++) {
			View checkView = mRadioGroupContentLL.getChildAt(j);
			boolean ischeck;
			if (j == tabIndex) {
				ischeck = true;
			} else {
				ischeck = false;
			}
			checkView.setSelected(ischeck);
		}
	}

	/**
	 * 加载该分类节目列表 <br>
	 */
	private void setupProgramList() {
		// Starts on the latest period, whose page number equals the size of the period list.
		currPageNum = App.getInstance().getPeriodList().size();

		List<HisProgram> hisPrograms = HisProgramController.queryAllHisProgram();
		if (getString(R.string.all).equals(cateName)) {
			// One list of played audio ids for each page from 1 to N, built from the history.
			idsMap = new SparseArray<ArrayList<String>>(currPageNum);
			for (int i = 1; i <= currPageNum; i++) {
				idsMap.put(i, new ArrayList<String>());
			}

			for (HisProgram hisProgram : hisPrograms) {
				// History entries whose page number is outside 1..N get null here and are skipped.
				ArrayList<String> ids = idsMap.get(hisProgram.getPageNum());
				if (ids != null) {
					ids.add(hisProgram.getAudioId());
				}
			}

			getProgramListDataByPageNum(currPageNum);
		} else {
			// Other categories keep all history ids under key 1, the same key the fetch below
			// uses.
			idsMap = new SparseArray<ArrayList<String>>(1);
			idsMap.put(1, new ArrayList<String>());

			for (HisProgram hisProgram : hisPrograms) {
				idsMap.get(1).add(hisProgram.getAudioId());
			}

			getProgramListDataByPageNum(1);
		}
	}

	/**
	 * 根据期数获取节目列表，并加载对应节目列表UI <br>
	 * 
	 * @param currPageNum
	 */
	private void getProgramListDataByPageNum(final int currPageNum) {
		// 清空lists
		if (programAdapter != null) {
			// Empties the visible list at once so the old period does not stay on screen while
			// loading. A new list, so the play queue handed out earlier keeps its programs.
			lists = new ArrayList<Program>();
			programAdapter.setList(lists);
		}

		// ProgressBar显示
		App.getHttpStack().setOnStartListener(new DongwuHttpStack.OnStartListener() {
			@Override
			public void onStart(HttpUriRequest request) {
				CategoryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						categoryProgressRL.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		// Stays empty if no ConfigUrl has been loaded.
		String url = "";
		ConfigUrl configUrl = App.getInstance().getConfigUrl();
		if (configUrl != null) {
			if (getString(R.string.all).equals(cateName)) {
				// The "all" list is paged by period; other categories are filtered by name.
				url = configUrl.getAudioNewListsUrl() + "&page=" + currPageNum;
			} else {
				url = configUrl.getAudioNewListsUrl() + "&catename=" + cateName;
			}
		}

		// 网络请求（GET）
		sendRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// The spinner is hidden for any response, even an empty one, which leaves the
					// cleared list on screen.
					categoryProgressRL.setVisibility(View.GONE);

					if (response != null && response.length() > 0) {
						// Turns the string back into its ISO-8859-1 bytes and reads them as UTF-8,
						// which rebuilds text whose UTF-8 bytes were read as Latin-1.
						String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
						Gson gson = new Gson();
						Programs programs = gson.fromJson(responseStr, Programs.class);
						lists = programs.getPrograms();

						// A new adapter for each response, given the played ids of this page;
						// other categories always fetch page 1, which matches key 1.
						programAdapter = new ProgramAdapter(CategoryActivity.this, lists, idsMap
								.get(currPageNum));
						programLV.setAdapter(programAdapter);
						programAdapter.setCateName(cateName);
						// Highlights the program that is playing now, if it is on this page.
						programAdapter.setPositionWithProgramId(App.getPreferenceUtils().getPreferenceStr(
								"program_id"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void playHandle(Program currProgram) {
		// Written by the item click handler, so it tells which list started the current playback.
		String moduleName = App.getPreferenceUtils().getPreferenceStr("which_module");
		if ("Main".equals(moduleName)) {
			String currProgramId = currProgram.getAudioId();

			// 注意：期数从1开始
			int currPageNumForPlayList = 0;
			// 之前点击的期数
			String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
			// Without a saved issue the page stays 0, which idsMap has no key for, so no id is
			// added, and the history row stores page 0.
			if (issue != null && issue.length() > 0) {
				currPageNumForPlayList = PlayerUtils.getPageNumWithIssue(issue);
				// If the playing program belongs to another period than the one shown, no row
				// stays selected.
				if (currPageNumForPlayList != currPageNum) {
					// 播放的节目不在当前期时，取消当前列表中选中Item状态
					programAdapter.setPosition(-1);
				} else {
					setCurrProgramItemStyle(currProgramId);
				}

				String totalCount = App.getPreferenceUtils().getPreferenceStr("save_program_total_count");
				setNextPrevStateForMain(issue, totalCount);
			}

			ArrayList<String> currIds = idsMap.get(currPageNumForPlayList);
			if (currIds != null && !currIds.contains(currProgramId)) {
				currIds.add(currProgramId);
			}

			// Saves the page number too, so that setupProgramList can file this id under its
			// period next time.
			HisProgramController.addOrUpdate(new HisProgram(currProgramId, currProgram.getTitle(),
					currProgram.getAudioUrl(), currProgram.getPubDate(), currPageNumForPlayList));
		} else if ("Category".equals(moduleName)) {
			String currProgramId = currProgram.getAudioId();

			// Marks the row as played and selects it, like setCurrProgramItemStyle.
			int currPosition = programAdapter.getCurrPosition(currProgramId);
			programAdapter.getIsPlayed().put(currPosition, true);
			programAdapter.setPosition(currPosition);

			setNextPrevStateForSearch();

			// 注意：期数从1开始
			String issue = App.getPreferenceUtils().getPreferenceStr("curr_issue");
			// History is written only when the issue of the program is known.
			if (issue != null && issue.length() > 0) {
				int currPageNumForPlayList = PlayerUtils.getPageNumWithIssue(issue);

				HisProgramController.addOrUpdate(new HisProgram(currProgramId, currProgram.getTitle(),
						currProgram.getAudioUrl(), currProgram.getPubDate(), currPageNumForPlayList));
			}
		} else if ("Search".equals(moduleName) || "DownManager".equals(moduleName)) {
			// Programs started from search or downloads change only the next/prev state here.
			setNextPrevStateForSearch();
		}
	}

	/**
	 * 设置音频节目列表条目样式 <br>
	 * 
	 * @param currProgramId
	 *            :当前点击音频节目ID
	 */
	private void setCurrProgramItemStyle(String currProgramId) {
		// Looks up the row of the id, marks it played and makes it the selected row.
		int currPosition = programAdapter.getCurrPosition(currProgramId);
		programAdapter.getIsPlayed().put(currPosition, true);
		programAdapter.setPosition(currPosition);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;
		case R.id.downIV:
			// Passes the category on to the download screen.
			forwardActivity(DownActivity.class, "ser_category", cateName);
			break;
		case R.id.columnAdIV:
			// A tap on the ad does nothing without a link URL.
			if (columnAd != null && columnAd.getLinkUrl() != null && columnAd.getLinkUrl().length() > 0) {
				forwardActivity(WebViewActivity.class, "ser_web_view", columnAd.getLinkUrl());
			}
			break;
		case R.id.colseIV:
			// Hides the ad only on this screen; a later click on the latest period's tab shows it
			// again.
			columnAdRL.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Baidu statistics need onResume and onPause in pairs.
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
		// Clears the listener so that the shared HTTP stack no longer calls into this activity.
		App.getHttpStack().setOnStartListener(null);
	}

}
