/*
 * Renders search result profiles as rows with a thumbnail and a styled name block: bold blue full
 * name and age, with city and state on a smaller second line when present. A thumbnail is fetched
 * through the image downloader only when the profile has one and a downloader was supplied;
 * otherwise the bundled placeholder image is shown. Rows reuse recycled views through a ViewHolder
 * kept in the view's tag.
 */
package com.tortevex.android.ui.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLSAsyncImageDownloader;
import com.tortevex.android.ui.R;

import java.util.ArrayList;

public class MLPSearchProfileListAdapter extends ArrayAdapter<MLSSearchProfile> {

    private LayoutInflater mInflater;
    private Bitmap placeHolderIcon;
    
    final private static String TAG = "MLPSearchProfileListAdapter";

    private MLSAsyncImageDownloader imageDownloader;

    /**
     * Requires an MLPBaseActivity because getView passes the context to the downloader as one; a
     * null downloader is accepted and only logged.
     */
    public MLPSearchProfileListAdapter(MLPBaseActivity context, ArrayList<MLSSearchProfile> objects, MLSAsyncImageDownloader imageDownloader) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        placeHolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mlp_table_cell_photo_placeholder);
        if(imageDownloader == null) {
            Log.w(TAG, "imageDownloader is null, image will not be retrieved!!!");
        }
        this.imageDownloader = imageDownloader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // single search result profile
        MLSSearchProfile profile = getItem(position);

        ViewHolder holder;

        // Recycled rows keep their holder, so the child lookups run once per inflated view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mlp_list_item_icon_text, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(formattedNameAgeLocation(profile), TextView.BufferType.SPANNABLE);
        // A fetch needs both a thumbnail and a downloader; the download targets the row's
        // ImageView, which may belong to a recycled row.
        if(profile.getThumbnail() != null && imageDownloader != null) {
            imageDownloader.download(profile.getThumbnail(), holder.icon, ((MLPBaseActivity)getContext()));
        } else {
            holder.icon.setImageBitmap(placeHolderIcon);
        }

        // Padding comes from dimension resources and is set again on every call, so fresh and
        // recycled rows get the same spacing; getDimension returns pixels as a float, truncated
        // here to int.
        int paddingLR = (int)getContext().getResources().getDimension(R.dimen.default_lr_margin);
        int paddingTB = (int)getContext().getResources().getDimension(R.dimen.default_tb_margin);
        convertView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    private CharSequence formattedNameAgeLocation(MLSSearchProfile profile) {
        StyleableSpannableStringBuilder name = new StyleableSpannableStringBuilder();

        name.appendWithStyle(profile.getFullNameAge(),
                new StyleSpan(Typeface.BOLD),
                new ForegroundColorSpan(getContext().getResources().getColor(R.color.title_blue)));
        // Without a city and state the row has only the name line.
        if (profile.getCityState() != null) {
            name.append(System.getProperty("line.separator"));
            name.appendWithStyle(profile.getCityState(),
                    new TextAppearanceSpan(getContext(), android.R.style.TextAppearance_Small));
        }
        return name;
    }

}
