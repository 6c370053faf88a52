/*
 * Adds a highlighted current position to the list adapter and lets subclasses map items to program
 * ids, so that position can be found by id.
 */
package com.qualaza.dongwu.adapter.base;

import com.qualaza.dongwu.ui.base.PlayBaseActivity;

import java.util.ArrayList;

public abstract class ProgramBaseAdapter<T> extends MainBaseAdapter<T> {
	protected PlayBaseActivity mPlayContext;
	/**
	 * -1 means no row is highlighted; setPosition stores any value without a range check.
	 */
	protected int currPosition = -1;
	abstract public String getProgramId(T o);

	public ProgramBaseAdapter(PlayBaseActivity playContext, ArrayList<T> list) {
		super(playContext, list);
		mPlayContext = playContext;
	}

	public void setPosition(int position) {
		this.currPosition = position;
		notifyDataSetChanged();
	}

	public void setPositionWithProgramId(String sourceProgramId) {
		int position = getCurrPosition(sourceProgramId);
		setPosition(position);
	}
	
	/**
	 * Linear scan returning the first matching index, or -1 when none matches, which clears the
	 * highlight in setPositionWithProgramId; a null id throws NullPointerException on a non-empty
	 * list.
	 */
	public int getCurrPosition(String sourceProgramId){
		int position = -1;
		
		for (int i = 0; i < mList.size(); i++) {
			T o = mList.get(i);
			String programId = getProgramId(o);
			if (sourceProgramId.equals(programId)) {
				position = i;
				break;
			}
		}
		return position;
	}
}
