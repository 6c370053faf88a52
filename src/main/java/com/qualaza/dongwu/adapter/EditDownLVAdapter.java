/*
 * Shows downloads in edit mode with a per-row selection icon and supports removing or moving
 * entries. Selection is kept by position in isSelected, which getView reads to pick the icon. Rows
 * are recycled through convertView with a plain holder tag.
 */
package com.qualaza.dongwu.adapter;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.MainBaseAdapter;
import com.qualaza.dongwu.entity.download.DownloadEntity;
import com.qualaza.dongwu.ui.base.BaseActivity;

import java.util.ArrayList;

public class EditDownLVAdapter extends MainBaseAdapter<DownloadEntity> {
	
	/**
	 * Indexed by position; removeItems resets it to all false.
	 */
	private SparseBooleanArray isSelected;

	public EditDownLVAdapter(BaseActivity context, ArrayList<DownloadEntity> data) {
		
		super(context, data);
		
		//初始化选择状态
		initSelectState();
	}
	
	/**
	 * 获取选择列表
	 * 
	 * */
	public SparseBooleanArray getIsSelected(){
		
		return isSelected;
	}
	
	/**
	 * 初始化选择状态
	 * 
	 * */
	private void initSelectState(){
		
		isSelected = new SparseBooleanArray(mList.size());
		
		for(int i = 0; i < mList.size(); i++) {
			
			getIsSelected().put(i, false);
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
		
		// Reuses the recycled row and its holder rather than inflating again.
		if(convertView == null) {       //convertView为null，进行初始化
			
			convertView = mInflater.inflate(R.layout.edit_down_lv_item, null);
			
			holder = new Holder();
			holder.selectedIV = (ImageView)convertView.findViewById(R.id.selectedIV);
			holder.titleTV = (TextView)convertView.findViewById(R.id.titleTV);
			holder.dateTV = (TextView)convertView.findViewById(R.id.dateTV);
			
			convertView.setTag(holder);
		} else {        //convertView不为null，可直接利用
		
			holder = (Holder)convertView.getTag();
		}
		
		DownloadEntity currEntity = mList.get(position);
		
		holder.titleTV.setText(currEntity.getTitle());
		holder.dateTV.setText(currEntity.getPubDate().split(" ")[0]);

		// Positions never set, or set false, show the normal icon.
		int resId = getIsSelected().get(position) ? R.drawable.edit_down_list_selected: R.drawable.edit_down_list_normal;
		holder.selectedIV.setImageResource(resId);
		
		return convertView;
	}

	public void removeItems(ArrayList<DownloadEntity> entities) {
		// Selection is cleared before removal because positions shift once entries are gone.
		this.initSelectState();
		mList.removeAll(entities);
		notifyDataSetChanged();
	}

	public void sort(DownloadEntity item, int to) {
		// Removes the first equal entry, then inserts at an index into the shortened list, e.g.
		// moving A to 2 in [A,B,C] gives [B,C,A]. If item is absent, the list grows by one.
		mList.remove(item);
		mList.add(to, item);
		notifyDataSetChanged();
	}
	
	static class Holder{
		
		ImageView selectedIV;
		TextView titleTV;
		TextView dateTV;
	}
}
