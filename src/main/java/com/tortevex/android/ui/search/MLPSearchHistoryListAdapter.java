/*
 * Renders each past search as one row. A row has a placeholder image and a styled first line with
 * full name and age, followed by city and state when present. A second line holds the search date,
 * and a separate text shows the count of new matches when there are any. Rows reuse recycled views
 * through a ViewHolder kept in the view's tag, and ArrayAdapter keeps the given list as its
 * backing data.
 */
package com.tortevex.android.ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;

import java.util.List;

public class MLPSearchHistoryListAdapter extends ArrayAdapter<MLSSearchRequest> {
    private LayoutInflater mInflater;
    /**
     * Decoded once in the constructor and shared by every row.
     */
    private Bitmap placeHolderIcon;

    public MLPSearchHistoryListAdapter(Context context, List<MLSSearchRequest> objects) {
        // The resource id of 0 is never inflated because getView inflates its own layout.
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        placeHolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mlp_table_cell_photo_placeholder);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MLSSearchRequest request = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            // Only inflated when there is no recycled view; the holder caches the three child
            // lookups so they happen once per row view.
            convertView = mInflater.inflate(R.layout.mlp_list_item_icon_text, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text2 = (TextView) convertView.findViewById(R.id.text2);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(formattedNameAgeLocation(request), TextView.BufferType.SPANNABLE);
        holder.icon.setImageBitmap(placeHolderIcon);
        // For example, a count of 2 shows "2 New".
        if(request.getNewMatchCount() > 0) {
        	holder.text2.setText(String.format("%d New", request.getNewMatchCount()));
        } else {
            // recycled views may still show a previous count
            holder.text2.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        TextView text2;
        ImageView icon;
    }

    private CharSequence formattedNameAgeLocation(MLSSearchRequest request) {
        StyleableSpannableStringBuilder name = new StyleableSpannableStringBuilder();

        name.appendWithStyle(request.getFullNameAge(),
                new StyleSpan(Typeface.BOLD),
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.title_blue)));
        // City and state follow on the same line after a comma, and only when present.
        if (request.getCityState() != null) {
            name.append(", ").append(request.getCityState());
        }
        // The date goes on its own line in small green text, formatted by MLPUtility.
        name.append(System.getProperty("line.separator"));
        name.appendWithStyle(MLPUtility.formatMdYYYY(request.getDate()),
                new TextAppearanceSpan(getContext(), android.R.style.TextAppearance_Small),
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.font_green)));

        return name;
    }

}
