/*
 * List adapter that renders comment rows: avatar, user name, text and post time. A row view is
 * inflated only when no recycled view is offered, and its child views are cached in a Holder
 * stored as the view's tag. The avatar loads through the shared ImageLoader with App's photo
 * options, using ic_program as the fallback image.
 */
package com.qualaza.dongwu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.R;
import com.qualaza.dongwu.adapter.base.MainBaseAdapter;
import com.qualaza.dongwu.entity.Comment;
import com.qualaza.dongwu.ui.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentAdapter extends MainBaseAdapter<Comment> {

	/**
	 * No year in the pattern, and it uses the device's default locale and time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm",
			Locale.getDefault());

	public CommentAdapter(BaseActivity context, ArrayList<Comment> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled convertView already carries its Holder, so findViewById runs only once per
		// row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item, null);
			holder = new Holder();
			holder.usernameIV = (ImageView) convertView
					.findViewById(R.id.usernameIV);
			holder.usernameTV = (TextView) convertView
					.findViewById(R.id.usernameTV);
			holder.contentTV = (TextView) convertView
					.findViewById(R.id.contentTV);
			holder.dateTV = (TextView) convertView.findViewById(R.id.dateTV);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Comment comment = mList.get(position);
		ImageLoader.getInstance().displayImage(comment.getAvatar(),
				holder.usernameIV,
				App.getInstance().getOptionsForProgramPhoto(R.drawable.ic_program),
				animateFirstListener);
		holder.usernameTV.setText(comment.getUsername());
		holder.contentTV.setText(comment.getContent());
		// addtime is a string of seconds, multiplied by 1000 for milliseconds, e.g. "90" gives
		// 90000. parseLong returns a long, so the product cannot overflow an int. A null or
		// non-numeric value throws NumberFormatException.
		String date = sdf.format(new Date(Long.parseLong(comment.getAddtime())
				* 1000));
		holder.dateTV.setText(date);
		return convertView;
	}

	static class Holder {
		ImageView usernameIV;
		TextView usernameTV, contentTV, dateTV;
	}

}
