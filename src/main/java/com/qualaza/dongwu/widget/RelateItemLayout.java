/*
 * A LinearLayout holding one padded TextView with a related program's title. It also keeps the
 * Program itself, which a click handler reads back with getRelateProgram.
 */
package com.qualaza.dongwu.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaza.dongwu.entity.program.Program;

/**
 * One related program on the player's second page: its title shown, the program kept for the click.
 */
public class RelateItemLayout extends LinearLayout {

	private TextView relateTV;
	private Program relateProgram;

	public RelateItemLayout(Context context) {
		super(context);
		// 10 dp of padding on every side, 30 px at density 3.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		relateTV = new TextView(context);
		relateTV.setPadding(pad, pad, pad, pad);
		addView(relateTV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setRelateTV(String title) {
		relateTV.setText(title);
	}

	public void setRelateProgram(Program program) {
		// The title and the program are set separately, and nothing here checks that they match.
		relateProgram = program;
	}

	public Program getRelateProgram() {
		return relateProgram;
	}
}
