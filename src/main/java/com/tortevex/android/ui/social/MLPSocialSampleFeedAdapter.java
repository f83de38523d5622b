/*
 * Feeds a list with a fixed set of sample rows, one layout per network, with no data behind them.
 * Each row has its own view type, so the list recycles a row's view only into that same position,
 * and an inflated view can be returned untouched.
 */
package com.tortevex.android.ui.social;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortevex.android.ui.R;

/**
 * The fixed sample feed shown on the get-started screen: one sample row per network. The rows
 * carry no data; a tap on any of them is handled by the list's click listener in
 * {@link MLPSocialActivity}, which starts the get-started flow.
 */
public class MLPSocialSampleFeedAdapter extends BaseAdapter {

	/**
	 * Row layouts in display order. A row's position is also its view type.
	 */
	private static final int[] ROW_LAYOUTS = {
		R.layout.mlp_social_feed_facebook_row,
		R.layout.mlp_social_feed_twitter_row,
		R.layout.mlp_social_feed_linkedin_row
	};

	private LayoutInflater inflater;

	public MLPSocialSampleFeedAdapter(MLPSocialActivity activity) {
		super();
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return ROW_LAYOUTS.length;
	}

	/**
	 * The layout id of the row.
	 */
	@Override
	public Object getItem(int position) {
		// Returns the layout resource id, boxed as an Integer.
		return ROW_LAYOUTS[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions; there are no other keys.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type per row, so a recycled view is never handed to a row with a different layout.
		return ROW_LAYOUTS.length;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list only hands back a recycled view of the same type, i.e. the same layout.
		if (convertView == null) {
			// Inflated against the parent for its layout parameters but not attached; the list
			// attaches it.
			convertView = inflater.inflate(ROW_LAYOUTS[position], parent, false);
		}
		return convertView;
	}
}
