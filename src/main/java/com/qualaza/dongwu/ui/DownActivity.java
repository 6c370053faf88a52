/*
 * Lets the user choose audio programs from one category and queue them for download. onCreate
 * reads the category name from the intent and sets the header. For the "all" category it also
 * builds a strip of period tabs. It then fetches the program list over HTTP. A selection is kept
 * in three places that must change together: the adapter's position-keyed flags, preparedDownMaps
 * keyed by audio id, and the page's id list in idsMap, which keeps each period's picks across tab
 * switches. After every change, generateDownList rebuilds the DownloadEntity list, and the
 * download button hands that list to DownloadManager, asking first when Wi-Fi is off.
 */
package com.qualaza.dongwu.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.DownLVAdapter;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.download.DownloadStatus;
import com.qualaza.dongwu.entity.ConfigUrl;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.net.DongwuHttpStack;
import com.android.volley.Request;
import com.android.volley.Response;
import com.qualaza.dongwu.ui.base.BaseActivity;
import com.qualaza.dongwu.utils.PlayerUtils;
import com.qualaza.dongwu.utils.ScreenUtils;
import com.qualaza.dongwu.widget.ColumnHorizontalScrollView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

public class DownActivity extends BaseActivity implements View.OnClickListener {
	private ColumnHorizontalScrollView mPeriodHSL;
	private LinearLayout mRadioGroupContentLL;
	private ImageView backIV, topIV, select_all_IV;
	private ListView downProgramLV;
	private Button downloadBtn;
	private RelativeLayout progressRL, hslRL,topRL;
	private DownLVAdapter downLVAdapter;
	private String cateName;
	private ArrayList<Program> downLists = new ArrayList<Program>();
	/**
	 * Holds the selected audio ids for each page. For the "all" category the keys are period pages
	 * 1..N; otherwise only key 1 exists.
	 */
	private SparseArray<ArrayList<String>> idsMap;
	/**
	 * Holds every program picked for download on any page, keyed by audio id, so picking the same
	 * program twice stores it once.
	 */
	private HashMap<String, Program> preparedDownMaps = new HashMap<String,Program>();
	/**
	 * Rebuilt by generateDownList from preparedDownMaps, but only while at least one program is
	 * prepared.
	 */
	private ArrayList<DownloadEntity> entities;
	/**
	 * Filled from the local download table: completedIds holds only entities with COMPLETED
	 * status, while downloadIds holds every stored entity, and programs in downloadIds cannot be
	 * toggled.
	 */
	private ArrayList<String> completedIds = new ArrayList<String>();
	private ArrayList<String> downloadIds = new ArrayList<String>();
	
	/**
	 * The period page now shown; setupProgramList starts it at the size of the period list.
	 */
	private int currPageNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down);
		initIntentData(getIntent());
		init();
		setupPeriodList();
		setupProgramList();
	}

	private void initIntentData(Intent intent) {
		cateName = intent.getStringExtra("ser_category");
	}

	private void init() {
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);
		initTopView();
		hslRL = (RelativeLayout) findViewById(R.id.hslRL);
		// 日期栏
		mPeriodHSL = (ColumnHorizontalScrollView) findViewById(R.id.periodHSL);
		mRadioGroupContentLL = (LinearLayout) findViewById(R.id.radioGroupContentLL);
		//下载清单
		downProgramLV = (ListView) findViewById(R.id.downProgramLV);
		downProgramLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Program currProgram = (Program) parent.getItemAtPosition(position);
				String currProgramId = currProgram.getAudioId();
				if(downloadIds.contains(currProgramId)){//如果在已下载列表中 则不可点击
					Toast.makeText(DownActivity.this, getString(R.string.already_download), Toast.LENGTH_SHORT).show();
				}else {
					// These flags are keyed by list position, not by audio id, so they belong to
					// the rows on screen.
					SparseBooleanArray isSelecteds = downLVAdapter.getIsSelected();
					//修改某项的选择状态
					isSelecteds.put(position, !isSelecteds.get(position));
					
					ArrayList<String> currIds;
					// For "all" the selections are tracked per period page; otherwise there is a
					// single list under key 1, as setupProgramList sets up.
					if(getString(R.string.all).equals(cateName)){
						currIds = idsMap.get(currPageNum);
					}else {
						currIds = idsMap.get(1);
					}
					//将准备下载的数据存入集合,准备下载列表
					if(isSelecteds.get(position)){
						preparedDownMaps.put(currProgramId, currProgram);
						if(!currIds.contains(currProgramId)){
							currIds.add(currProgramId);
						}
					}else {
						preparedDownMaps.remove(currProgramId);
						currIds.remove(currProgramId);
					}
					// Rebuilds the entities and the button count before redrawing, so picking a
					// third program turns "下载(2)" into "下载(3)".
					generateDownList();
					
					// Recomputes the select-all icon from this page's ids, so unticking one item
					// switches it back to "select none".
					setSelectedAllState(currIds);
					
					setDataChanged();
				}
			}
		});
		//全选
		select_all_IV = (ImageView) findViewById(R.id.selectallIV);
		select_all_IV.setOnClickListener(this);
		//下载
		downloadBtn = (Button) findViewById(R.id.downloadBtn);
		downloadBtn.setOnClickListener(this);
		
		progressRL = (RelativeLayout) findViewById(R.id.progressBarLayout);
	}
	
	/**
	 * 初始化头部view
	 */
	private void initTopView() {
		topRL = (RelativeLayout) findViewById(R.id.topRL);
		topIV = (ImageView) findViewById(R.id.topIV);
		// Chooses the header background and avatar by category name; a name that matches none of
		// these, "all" included, keeps the layout's defaults.
		if(getString(R.string.emotion).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.emotion_top_bg);
			topIV.setImageResource(R.drawable.emotion_avatar);
		}else if(getString(R.string.company).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.company_top_bg);
			topIV.setImageResource(R.drawable.company_avatar);
		}else if(getString(R.string.culture).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.culture_top_bg);
			topIV.setImageResource(R.drawable.culture_avatar);
		}else if(getString(R.string.manage).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.manage_top_bg);
			topIV.setImageResource(R.drawable.manage_avatar);
		}else if(getString(R.string.education).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.education_top_bg);
			topIV.setImageResource(R.drawable.education_avatar);
		}else if(getString(R.string.innovate).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.innovate_top_bg);
			topIV.setImageResource(R.drawable.innovate_avatar);
		}else if(getString(R.string.startup).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.startup_top_bg);
			topIV.setImageResource(R.drawable.startup_avatar);
		}else if(getString(R.string.investment).equals(cateName)){
			topRL.setBackgroundResource(R.drawable.investment_top_bg);
			topIV.setImageResource(R.drawable.investment_avatar);
		}
		
	}

	/**
	 * True while the select-all icon shows everything selected; the select-all click flips it and
	 * setSelectedAllState overwrites it.
	 */
	boolean allIsSelected = false;
	
	/**
	 * 初始化期列表
	 */
	private void setupPeriodList() {
		// 全部分类
		if (getString(R.string.all).equals(cateName)) {
			hslRL.setVisibility(View.VISIBLE);
			mRadioGroupContentLL.removeAllViews();
			mPeriodHSL.setParam(DownActivity.this, ScreenUtils.screenWidth(),
					mRadioGroupContentLL, null, null, null, null);
			// Each tab is a quarter of the screen plus 10 px wide; for example, on a 1080 px
			// screen each tab is 280 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.screenWidth() / 4 + 10,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = 2;
			// 对每一期添加按钮
			for (int i = 0; i < App.getInstance().getPeriodList().size(); i++) {
				TextView dateTV = new TextView(DownActivity.this);
				dateTV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Highlights only the clicked tab, scrolls it into view and loads its
						// page; the loop index i is the tab's position in the strip.
						for (int i = 0; i < mRadioGroupContentLL.getChildCount(); i++) {
							TextView currTV = (TextView) mRadioGroupContentLL
									.getChildAt(i);
							if (currTV != v) {
								currTV.setSelected(false);
								currTV.setBackgroundColor(0x40000000);
							} else {
								currTV.setSelected(true);
								currTV.setBackgroundColor(0xfff8b551);
								selectTab(i);
								// The tab text is the key into the period map, which gives its
								// page number; clicking the period already shown returns without
								// reloading.
								int pageNum = App.getInstance().getPeriodMap().get(currTV.getText());
								//如果用户点击的是当前第几期则不用再次加载
								if(pageNum == currPageNum) {
									return;
								}
								currPageNum = pageNum;
								getProgramListDataByPageNum(currPageNum);
								
							}
						}
					}
				});
				dateTV.setGravity(Gravity.CENTER);
				dateTV.setPadding(20, 10, 20, 10);
				dateTV.setBackgroundColor(0x40000000);
				dateTV.setText(App.getInstance().getPeriodList().get(i));
				dateTV.setTextAppearance(DownActivity.this,
						R.style.top_category_date_item_text);
				dateTV.setTextColor(Color.rgb(255, 255, 255));
				if (i == 0) {
					dateTV.setSelected(true);
					dateTV.setBackgroundColor(0xfff8b551);
				}
				mRadioGroupContentLL.addView(dateTV, i, params);
			}
		}
	}

	/**
	 * 滚动到选中期并改变选中状态
	 * @param tabIndex
	 */
	private void selectTab(int tabIndex) {
		
		for (int i = 0; i < mRadioGroupContentLL.getChildCount(); i++) {
			View checkView = mRadioGroupContentLL.getChildAt(tabIndex);
			int tvWidth = checkView.getMeasuredWidth();
			int l = checkView.getLeft();
			// This offset centres the tab: a tab 280 wide at left 840 on a 1080 screen gives 140 +
			// 840 - 540 = 440.
			int x = (tvWidth / 2) + l - ScreenUtils.screenWidth() / 2;
			mPeriodHSL.smoothScrollTo(x, 0);
		}
		// 判断是否选中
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

	
	private void setupProgramList(){
		//设置 默认当前最新期
		currPageNum = App.getInstance().getPeriodList().size();
		
		if(getString(R.string.all).equals(cateName)){
			// Creates one empty list for each page 1..N so each period keeps its own selections.
			idsMap = new SparseArray<ArrayList<String>>(currPageNum);
			for (int i = 1; i <= currPageNum; i++) {
				idsMap.put(i, new ArrayList<String>());
			}
			getProgramListDataByPageNum(currPageNum);
		}else {
			idsMap = new SparseArray<ArrayList<String>>(1);
			idsMap.put(1, new ArrayList<String>());
			getProgramListDataByPageNum(1);
		}
	}
	
	
	
	private void getProgramListDataByPageNum(final int currPageNum) {
		
		// Empties the rows at once, so the previous page is not shown while the new one loads.
		if(downLVAdapter != null){
			downLists.clear();
			downLVAdapter.setList(downLists);
		}
		
		// The HTTP stack calls this listener when a request starts, and the overlay is shown
		// through runOnUiThread; onDestroy clears the listener.
		App.getHttpStack().setOnStartListener(new DongwuHttpStack.OnStartListener() {
			
			@Override
			public void onStart(HttpUriRequest request) {
				DownActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressRL.setVisibility(View.VISIBLE);
					}
				});
				
				
			}
		});
		
		ConfigUrl configUrl = App.getInstance().getConfigUrl();
		// With no ConfigUrl the URL stays empty and is still passed to sendRequest.
		String url = "";
		if (configUrl != null) {
			if(getString(R.string.all).equals(cateName)){
				// For "all" the page number picks the period; otherwise the category name filters
				// the list.
				url = configUrl.getAudioNewListsUrl() + "&page=" + currPageNum;
			}else {
				url = configUrl.getAudioNewListsUrl() + "&catename=" + cateName;
			}
		}

		sendRequest(Request.Method.GET, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					progressRL.setVisibility(View.GONE);
					if (response != null && response.length() > 0) {
						// Encoding the string as ISO-8859-1 and decoding the bytes as UTF-8
						// recovers UTF-8 text whose bytes were read as Latin-1 characters.
						String responseStr = new String(response.getBytes("iso8859-1"), "UTF-8");
						Gson gson = new Gson();
						Programs programs = gson.fromJson(responseStr, Programs.class);
						downLists = programs.getPrograms();
						// Both id lists are appended from every stored entity on each response.
						ArrayList<DownloadEntity> lists = (ArrayList<DownloadEntity>) DownloadEntityController.queryAllDownloadEntity();
						for(DownloadEntity entity :lists){
							if(entity.getStatus() == DownloadStatus.COMPLETED) {
								completedIds.add(entity.getId());
							}
							downloadIds.add(entity.getId());
						}
						// Uses the parameter page number, which is 1 for a single category; this
						// matches the key that the click handlers use.
						ArrayList<String> currIds = idsMap.get(currPageNum);
						// Builds a new adapter on each response and hands it the page's saved id
						// list.
						downLVAdapter = new DownLVAdapter(DownActivity.this, downLists, completedIds,currIds);
						downProgramLV.setAdapter(downLVAdapter);
						setSelectedAllState(currIds);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.backIV:
			back();
			break;
		//全选
		case R.id.selectallIV:
			if(downLVAdapter != null){
				SparseBooleanArray isSelecteds = downLVAdapter.getIsSelected();
				// Sets the icon to the state after this click: if everything was selected it
				// changes to none, and the reverse.
				select_all_IV.setImageResource(allIsSelected?R.drawable.edit_down_list_select_no:R.drawable.edit_down_list_select_all);
				
				ArrayList<String> currIds;
				if(getString(R.string.all).equals(cateName)){
					currIds = idsMap.get(currPageNum);
				}else {
					currIds = idsMap.get(1);
				}
				
				for (int i = 0; i < downLists.size(); i++) {
					Program currProgram = downLists.get(i);
					String currProgramId = currProgram.getAudioId();
					// Skips programs that are already stored, so this loop never selects or
					// deselects them.
					if(!downloadIds.contains(currProgramId)){
						if(allIsSelected){
							isSelecteds.put(i, false);
							preparedDownMaps.remove(currProgramId);
							currIds.remove(currProgramId);
						}else {
							isSelecteds.put(i, true);
							preparedDownMaps.put(currProgramId, currProgram);
							if(!currIds.contains(currProgramId)){
								currIds.add(currProgramId);
							}
						}
					}
				}
				
				generateDownList();
				
				setDataChanged();
				
				// The flag is flipped only after the loop, so the branches above saw the old
				// state.
				allIsSelected = !allIsSelected;
			}
			break;
		//下载
		case R.id.downloadBtn:
			//判断wifi 是否连接
			boolean connected = App.getNetUtils().isWifiConnected();
			if(connected){
				downProgram();
			}else {
				showDialog();
			}
			break;

		default:
			break;
		}
	}
	
	private void showDialog(){
		// Either button closes the dialog; only OK goes on to downProgram.
		View dialogV = getLayoutInflater().inflate(R.layout.flow_dialog, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogV).create();
		dialog.show();
		View okBtn = dialogV.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				downProgram();
			}
		});
		View cancelBtn = dialogV.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
	}
	
	private void downProgram(){
		// Uses the entities that generateDownList built from the current selection.
		if(entities.size() > 0){
			// Saves "create_time" as the sort key, queues the entities, opens the manager screen
			// and removes this activity from the app's stack.
			App.getPreferenceUtils().savePreferenceStr("sort", "create_time");
			DownloadManager.getInstance(this).addAll(entities);
			forwardActivity(DownManagerActivity.class);
			App.getActivityManager().popActivity(this);
		}
	}
	
	private void generateDownList(){
		// When nothing is prepared the button is hidden and entities is not rebuilt.
		if(preparedDownMaps.size() > 0){
			downloadBtn.setVisibility(View.VISIBLE);
			downloadBtn.setText("下载(" + preparedDownMaps.size() + ")");
			entities = new ArrayList<DownloadEntity>();
			
			for(Map.Entry<String, Program> entry : preparedDownMaps.entrySet()){
				Program currProgram = entry.getValue();
				// Leaves out programs for which regroupEntity returns null, so the entity count
				// can be lower than the number shown on the button.
				DownloadEntity entity = PlayerUtils.regroupEntity(currProgram);
				if(entity != null){
					entities.add(entity);
				}
			}
		}else {
			downloadBtn.setVisibility(View.GONE);
		}
	}
	
	private void setSelectedAllState(ArrayList<String> currSelectedIds){
		// The page counts as fully selected when each program is either in the page's ids or
		// already stored; an empty list also counts as fully selected.
		boolean isSelectedAll = true;
		for(Program program : downLists){
			if(!currSelectedIds.contains(program.getAudioId()) && !downloadIds.contains(program.getAudioId())){
				isSelectedAll = false;
				break;
			}
		}
		if(isSelectedAll){
			allIsSelected = true;
			select_all_IV.setImageResource(R.drawable.edit_down_list_select_all);
		}else {
			allIsSelected = false;
			select_all_IV.setImageResource(R.drawable.edit_down_list_select_no);
		}
	}
	
	private void setDataChanged(){
		// Needs the adapter to exist; its only callers are the row click, which needs a loaded
		// list, and the select-all branch, which checks for the adapter.
		downLVAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StatService page tracking, paired with the call in onPause.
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
		// Clears the start listener so the HTTP stack no longer holds a callback into this
		// activity.
		App.getHttpStack().setOnStartListener(null);
	}
	

}
