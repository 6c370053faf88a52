/*
 * Edit screen for downloads: the user selects rows, selects or clears all, deletes the selection
 * while cancelling those downloads, reorders rows by dragging and toggles the publish-date sort.
 * Three pieces of state must agree: lists holds the rows shown, entities holds the selected
 * entities, and the adapter's position-keyed selection array marks the rows. Every action that
 * changes rows or selection rewrites the other two to match, then refreshes the delete button and
 * the select-all icon.
 */
package com.qualaza.dongwu.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.EditDownLVAdapter;
import com.qualaza.dongwu.db.controller.DownloadEntityController;
import com.qualaza.dongwu.download.DownloadManager;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.ui.base.BaseActivity;
import com.qualaza.dongwu.widget.dslv.DragSortListView;

import java.util.ArrayList;

public class EditDownListActivity extends BaseActivity implements OnClickListener{
	
	private ImageView backIV;
	private RelativeLayout sortRL;
	private DragSortListView editDownLV;
	private ImageView select_all_IV;
	private Button delBtn;
	private EditDownLVAdapter adapter;
	
	/**
	 * lists holds the displayed rows; entities holds the selected entities in the order they were
	 * picked.
	 */
	private ArrayList<DownloadEntity> lists = new ArrayList<DownloadEntity>();
	private ArrayList<DownloadEntity> entities = new ArrayList<DownloadEntity>();
	
	/**
	 * Decides whether the select-all control selects or clears, and is flipped after each use.
	 */
	boolean allIsSelected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_down_list);
		
		init();
		initListData();
		App.getPreferenceUtils().savePreferenceBoolean("isTermination", false);
	}
	
	private void init(){
		backIV	 		 = (ImageView) findViewById(R.id.backIV);
		backIV.setOnClickListener(this);
		
		sortRL 			 = (RelativeLayout) findViewById(R.id.sortRL);
		sortRL.setOnClickListener(this);
		
		editDownLV 		 = (DragSortListView) findViewById(R.id.editDownLV);
		editDownLV.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadEntity currEntity = (DownloadEntity) parent.getItemAtPosition(position);
				SparseBooleanArray isSelecteds = adapter.getIsSelected();
				// The tap inverts the mark at that position and adds or removes the entity to
				// match.
				isSelecteds.put(position, !isSelecteds.get(position));
				if (isSelecteds.get(position)) {
					entities.add(currEntity);
				} else {
					entities.remove(currEntity);
				}
				updateDelBtnView();
				boolean isHasNotSelected = false;
				// Only keys stored in the array are checked, so a row with no stored mark does not
				// count as unselected.
				for (int i = 0; i < isSelecteds.size(); i++) {
					if (!isSelecteds.valueAt(i)) {
						isHasNotSelected = true;
						break;
					}
				}
				if (isHasNotSelected) {
					allIsSelected = false;
					select_all_IV.setImageResource(R.drawable.edit_down_list_select_no);
				} else {
					allIsSelected = true;
					select_all_IV.setImageResource(R.drawable.edit_down_list_select_all);
				}
				setDataChanged();
			}
		});
		
		editDownLV.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// A drop back onto the same position changes nothing.
				if (from != to) {
					DownloadEntity item = adapter.getItem(from);
					adapter.sort(item, to);
					ArrayList<DownloadEntity> remainLists = adapter.getList();
					if (remainLists != null && remainLists.size() > 0) {
						// Switches sorting to the stored index, then rewrites indexes 1-based in
						// displayed order. For example, three rows get "1", "2", "3". The selection
						// marks follow the selected rows to their new positions.
						App.getPreferenceUtils().savePreferenceStr("sort", "sort_index");
						for (int i = 0; i < remainLists.size(); i++) {
							DownloadEntityController.updateById(String.valueOf((i+1)), remainLists.get(i).getId());
							adapter.getIsSelected().put(i, entities.contains(remainLists.get(i)));
						}
					}
				}
				
			}
		});
		
		select_all_IV = (ImageView) findViewById(R.id.selectallIV);
		select_all_IV.setOnClickListener(this);
		
		delBtn = (Button) findViewById(R.id.delBtn);
		delBtn.setOnClickListener(this);
	}
	
	/**
	 * The adapter is created only when at least one entity exists, which is why the select-all and
	 * sort actions check it for null.
	 */
	private void initListData() {
		lists = (ArrayList<DownloadEntity>) DownloadEntityController.queryAllDownloadEntity();
		
		if (lists != null && lists.size() > 0) {
			adapter = new EditDownLVAdapter(this, lists);
			editDownLV.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIV:
			back();
			break;
			
		case R.id.selectallIV:
			if (adapter != null) {
				SparseBooleanArray isSelecteds = adapter.getIsSelected();
				// The icon shows the state after the toggle. The selection is cleared and then
				// rebuilt; for four rows with allIsSelected false, all four are marked, entities
				// holds four and the button reads "删除(4)".
				select_all_IV.setImageResource(!allIsSelected?R.drawable.edit_down_list_select_all:R.drawable.edit_down_list_select_no);
				entities.clear();
				for (int i = 0; i < lists.size(); i++) {
					if (allIsSelected) {
						isSelecteds.put(i, false);
						entities.remove(lists.get(i));
					} else {
						isSelecteds.put(i, true);
						entities.add(lists.get(i));
					}
				}
				updateDelBtnView();
				setDataChanged();
				allIsSelected = !allIsSelected;
			}
			break;
			
		case R.id.delBtn:
			// Deleted rows leave the adapter and their downloads are cancelled, and the selection
			// starts empty. The button hides until a new selection.
			if (entities.size() > 0) {
				delBtn.setVisibility(View.GONE);
				adapter.removeItems(entities);
				DownloadManager.getInstance(this).cancelAll(entities);
				entities = new ArrayList<DownloadEntity>();
				allIsSelected = false;
				select_all_IV.setImageResource(R.drawable.edit_down_list_select_no);
			}
			break;
		case R.id.sortRL:
			if (adapter != null) {
				ArrayList<DownloadEntity> pubDateLists;
				// Toggles between the two date orders; any other stored value, including
				// "sort_index" set by a drag, becomes "pub_date_desc".
				if ("pub_date_desc".equals(App.getPreferenceUtils().getPreferenceStr("sort"))){
					App.getPreferenceUtils().savePreferenceStr("sort", "pub_date_asc");
				}else {
					App.getPreferenceUtils().savePreferenceStr("sort", "pub_date_desc");
				}
				// The entities are queried again and become both lists and the adapter's rows, so
				// later positions refer to the new order.
				pubDateLists = (ArrayList<DownloadEntity>) DownloadEntityController.queryAllDownloadEntity();
				adapter.setList(lists = pubDateLists);
				// The selection marks follow the selected rows to their new positions.
				for (int i = 0; i < lists.size(); i++) {
					adapter.getIsSelected().put(i, entities.contains(lists.get(i)));
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The delete button appears only with a selection and shows its count; two selected rows give
	 * "删除(2)".
	 */
	private void updateDelBtnView() {
		if (entities.size() > 0) {
			delBtn.setVisibility(View.VISIBLE);
			delBtn.setText("删除("+entities.size()+")");
		} else {
			delBtn.setVisibility(View.GONE);
		}
	}

	private void setDataChanged() {
		// Redraws the rows so that changed selection marks show.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only analytics are recorded here; the list is loaded once in onCreate.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
