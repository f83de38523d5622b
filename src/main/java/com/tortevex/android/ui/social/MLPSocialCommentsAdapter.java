/*
 * Renders social comments as list rows, each with a shared placeholder image and two lines of
 * text: the commenter's name in bold, then the comment body. getView inflates a generic
 * icon-and-text row only when no recycled view is given. It hides two unused children, stores the
 * text and icon views in a ViewHolder kept as the row's tag, and refills those views for every
 * position.
 */
package com.tortevex.android.ui.social;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.social.MLSSocialComment;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.util.List;

public class MLPSocialCommentsAdapter extends ArrayAdapter<MLSSocialComment> {
	private LayoutInflater mInflater;
	/**
	 * Loaded once in the constructor and set on every row, so all rows share this one drawable
	 * instance.
	 */
	private Drawable drawable;

	public MLPSocialCommentsAdapter(MLPBaseActivity context, List<MLSSocialComment> comments) {
		// Resource id 0 is passed because getView inflates its own layout rather than using the
		// ArrayAdapter default.
		super(context, 0, comments);
		mInflater = LayoutInflater.from(context);
        drawable = context.getResources().getDrawable(R.drawable.mlp_table_cell_photo_placeholder);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MLSSocialComment comment = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mlp_list_item_icon_text, null);
			
			// Hiding these only at inflation is enough, because recycled rows keep the visibility
			// set here.
			convertView.findViewById(R.id.text2).setVisibility(View.GONE);
			convertView.findViewById(R.id.imageView1).setVisibility(View.GONE);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.icon.setImageDrawable(drawable);
		holder.text.setText(formattedText(comment), TextView.BufferType.SPANNABLE);
		
        int paddingLR = (int) getContext().getResources().getDimension(R.dimen.default_lr_margin);
        int paddingTB = (int) getContext().getResources().getDimension(R.dimen.default_tb_margin);
        convertView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        
		return convertView;
	}
	
	
	/**
	 * The sender's name goes first, then a newline, then the text; for example "Ann" and "Nice
	 * shot" become "Ann\nNice shot" with only "Ann" bold. getFrom() must not return null, or this
	 * throws.
	 */
	private CharSequence formattedText(MLSSocialComment comment) {
            StyleableSpannableStringBuilder sb = new StyleableSpannableStringBuilder();
            sb.appendWithStyle(comment.getFrom().getName(), new StyleSpan(Typeface.BOLD));
            sb.append("\n");
            sb.append(comment.getText());
            return sb;
	}

	static class ViewHolder {
		TextView text;
		ImageView icon;
	}
}
