/*
 * Feeds a ListView with one row per station from a caller-owned list of Point objects. getView
 * inflates a main_cell row, or reuses a recycled one, and fills in the name, bike counts, address
 * and a distance and walking-time line. It then picks the icon and the count colours from the two
 * counts. The list is held by reference, so changes the caller makes to it show once the view
 * redraws.
 */
package com.brivadex.ubike;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {

	/**
	 * Static, so every adapter uses the inflater fetched by the most recent constructor call.
	 */
	private static LayoutInflater inflater = null;

	private Activity act;
	private ArrayList<Point> dataList;

	public DataAdapter(Activity act, ArrayList<Point> dataList) {
		this.act = act;
		this.dataList = dataList;
		this.inflater = (LayoutInflater) this.act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		if (newView == null) {
			// Inflated only when the ListView has no recycled row; a reused row keeps its old
			// texts and colours until the code below overwrites them.
			newView = inflater.inflate(R.layout.main_cell, null);
		}

		TextView nameTextView = (TextView) newView
				.findViewById(R.id.nameTextView);
		TextView nowTextView = (TextView) newView
				.findViewById(R.id.nowTextView);
		TextView emptyTextView = (TextView) newView
				.findViewById(R.id.emptyTextView);
		TextView disTextView = (TextView) newView
				.findViewById(R.id.disTextView);
		TextView addrTextView = (TextView) newView
				.findViewById(R.id.addrTextView);
		ImageView iconImageView = (ImageView) newView
				.findViewById(R.id.iconImageView);

		Point point = dataList.get(position);
		DecimalFormat df = new DecimalFormat("####.00");
		String dis = df.format(point.dis);
		// The "####.00" pattern drops the leading zero below 1 km: 0.5 formats as ".50", which is
		// padded here to "0.50", while 2.3 gives "2.30" (length 4) and is left alone.
		if (dis.length() == 3) {
			dis = "0" + dis;
		}
		// walking time estimate: about 15 minutes per kilometre
		int min = (int) (point.dis * 15);
		// The line is built from two optional parts, the distance up to 10 km and the walking time
		// up to 60 minutes. Example: 2.3 km gives min 34 and both parts; 6 km gives min 90 and the
		// distance only; 12 km fails both tests (min 180) and falls back to the over-10-km text.
		String disString = "";
		if (point.dis <= 10) {
			disString = "距離" + dis + "公里";
		}
		if (min <= 60) {
			disString += "，步行約" + min + "分";
		}
		if (disString.equals("")) {
			disString = "距離超過10公里";
		}
		nameTextView.setText(point.name);
		nowTextView.setText(point.now);
		emptyTextView.setText(point.empty);
		disTextView.setText(disString);
		addrTextView.setText("位置：" + point.addr);

		// now and empty must hold integer text, or parseInt throws. Every branch sets the icon and
		// both colours, so a recycled row never keeps the previous station's look. Order: both
		// positive is green, both zero is gray, no bikes is orange, no free slots is red, and
		// anything left over (a negative count) is gray.
		if (Integer.parseInt(point.now) > 0 && Integer.parseInt(point.empty) > 0) {
			iconImageView.setImageResource(R.drawable.green_icon);
			nowTextView.setTextColor(newView.getResources().getColor(
					R.color.green));
			emptyTextView.setTextColor(newView.getResources().getColor(
					R.color.green));
		} else if (Integer.parseInt(point.now) == 0
				&& Integer.parseInt(point.empty) == 0) {
			iconImageView.setImageResource(R.drawable.gray_icon);
			nowTextView
					.setTextColor(newView.getResources().getColor(R.color.gray));
			emptyTextView.setTextColor(newView.getResources().getColor(
					R.color.gray));
		} else if (Integer.parseInt(point.now) == 0) {
			iconImageView.setImageResource(R.drawable.orange_icon);
			nowTextView.setTextColor(newView.getResources().getColor(R.color.red));
			emptyTextView.setTextColor(newView.getResources().getColor(
					R.color.green));
		} else if (Integer.parseInt(point.empty) == 0) {
			nowTextView.setTextColor(newView.getResources()
					.getColor(R.color.green));
			emptyTextView.setTextColor(newView.getResources().getColor(R.color.red));
			iconImageView.setImageResource(R.drawable.red_icon);
		} else {
			iconImageView.setImageResource(R.drawable.gray_icon);
			nowTextView
					.setTextColor(newView.getResources().getColor(R.color.gray));
			emptyTextView.setTextColor(newView.getResources().getColor(
					R.color.gray));
		}

		return newView;
	}

}
