/*
 * Adapts a list of MLSSocialPerson objects into rows built from an icon-and-text layout, showing
 * each person's name in bold beside one shared placeholder image. getView creates or recycles a
 * row, keeping its widgets in a ViewHolder stored as the view's tag, and fills the text through
 * formattedText.
 */
package com.tortevex.android.ui.social;

import android.graphics.drawable.Drawable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.social.MLSSocialPerson;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.util.List;

public class MLPSocialLikesAdapter extends ArrayAdapter<MLSSocialPerson> {

	static class ViewHolder {
		TextView text;
		ImageView icon;
	}

	private LayoutInflater mInflater;

	private Drawable drawable;

	/**
	 * The constructor to setup the adapter.
	 * 
	 * @param context
	 *            the {@link MLPBaseActivity}
	 * @param data
	 *            the people who liked the item
	 */
	public MLPSocialLikesAdapter(final MLPBaseActivity context,
			final List<MLSSocialPerson> data) {
		// Resource id 0 is passed because getView is overridden and inflates its own layout, so
		// ArrayAdapter never builds views from this id.
		super(context, 0, data);

		mInflater = LayoutInflater.from(context);
		// The placeholder is loaded once per adapter and the same drawable is set on every row's
		// icon.
		drawable = context.getResources().getDrawable(
				R.drawable.mlp_table_cell_photo_placeholder);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		MLSSocialPerson person = getItem(position);
		View view;
		ViewHolder holder;

		// Only new rows hide text2 and imageView1 and get a holder; a recycled row keeps both
		// through its tag, so convertView must be a row this adapter made.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.mlp_list_item_icon_text, null);
			view.findViewById(R.id.text2).setVisibility(View.GONE);
			view.findViewById(R.id.imageView1).setVisibility(View.GONE);

			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.icon = (ImageView) view.findViewById(R.id.icon);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.icon.setImageDrawable(drawable);
		holder.text.setText(formattedText(person), TextView.BufferType.SPANNABLE);

		// getDimension returns pixels as a float and the cast truncates, so 10.5 becomes 10; the
		// padding is reapplied on every bind.
		int lrPadding = (int) getContext().getResources()
				.getDimension(R.dimen.default_lr_margin);
		int tbPadding = (int) getContext().getResources()
				.getDimension(R.dimen.default_tb_margin);
		view.setPadding(lrPadding, tbPadding, lrPadding, tbPadding);

		return view;
	}

	/**
	 * Return the person's name in bold.
	 * 
	 * @param person
	 *            the person
	 * @return the formatted text
	 */
	private CharSequence formattedText(final MLSSocialPerson person) {
		StyleableSpannableStringBuilder builder = new StyleableSpannableStringBuilder();
		builder.appendWithStyle(person.getName(), new StyleSpan(
				android.graphics.Typeface.BOLD));
		return builder;
	}
}
