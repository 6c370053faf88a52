/*
 * List adapter for programs in a download picker, showing a state icon, a title and a date per
 * row. At construction it marks each position as completed or selected by checking whether that
 * program's audio id appears in the given id lists. The two SparseBooleanArrays are exposed so
 * callers can flip states and refresh the list. They are keyed by position and built only once, so
 * they go stale if mList changes length or order.
 */
package com.qualaza.dongwu.adapter;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.MainBaseAdapter;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.ui.base.BaseActivity;

import java.util.ArrayList;

public class DownLVAdapter extends MainBaseAdapter<Program> {
	/**
	 * Keyed by row position, not audio id; get() on a position never stored returns false.
	 */
	private SparseBooleanArray isCompleted;
	private SparseBooleanArray isSelected;

	public DownLVAdapter(BaseActivity activity, ArrayList<Program> list,
			ArrayList<String> completedIds, ArrayList<String> selectedIds) {
		super(activity, list);
		initCompletedState(completedIds);
		initSelectState(selectedIds);
	}

	public SparseBooleanArray getIsCompleted() {
		return isCompleted;
	}

	/**
	 * Matching uses String.equals through contains, costing list size times id count. An empty id
	 * list leaves every row false.
	 */
	private void initCompletedState(ArrayList<String> completedIds) {
		isCompleted = new SparseBooleanArray(mList.size());
		for (int i = 0; i < mList.size(); i++) {
			if (completedIds.contains(mList.get(i).getAudioId())) {
				getIsCompleted().put(i, true);
			} else {
				getIsCompleted().put(i, false);
			}
		}
	}

	public SparseBooleanArray getIsSelected() {
		return isSelected;
	}

	private void initSelectState(ArrayList<String> selectedIds) {
		// Built the same way as the completed state.
		isSelected = new SparseBooleanArray(mList.size());
		for (int i = 0; i < mList.size(); i++) {
			if (selectedIds.contains(mList.get(i).getAudioId())) {
				getIsSelected().put(i, true);
			} else {
				getIsSelected().put(i, false);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.down_lv_item, null);
			holder = new Holder();
			holder.selectedIV = (ImageView) convertView
					.findViewById(R.id.selectedIV);
			holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Program program = mList.get(position);
		int res;
		// Completed wins over selected: a row in both lists shows the completed icon.
		if (getIsCompleted().get(position)) {
			res = R.drawable.down_manager_completed;
		} else if (getIsSelected().get(position)) {
			res = R.drawable.edit_down_list_selected;
		} else {
			res = R.drawable.edit_down_list_normal;
		}
		holder.selectedIV.setImageResource(res);
		holder.titleTV.setText(program.getTitle());
		// Keeps the text before the first space, e.g. "a b" shows "a", and a value without spaces
		// shows whole. A value made only of spaces leaves an empty array and throws.
		holder.dateTV.setText(program.getPubDate().split(" ")[0]);
		return convertView;
	}

	static class Holder {
		ImageView selectedIV;
		TextView titleTV, dateTV;
	}

}
