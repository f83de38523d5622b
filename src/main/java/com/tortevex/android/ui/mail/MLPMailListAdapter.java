/*
 * Turns mail messages into list rows showing sender or recipient, sent date, subject and a
 * thumbnail. getView reuses recycled row views through a ViewHolder stored as the view's tag, and
 * fills each row with relative-size, colored spans built by the three format helpers. The
 * isSentMail flag, fixed at construction, picks whether a row names the recipient or the sender
 * and whether unread mail is highlighted.
 */
package com.tortevex.android.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.mail.MLSMailMessage;
import com.tortevex.android.ui.MLSAsyncImageDownloader;
import com.tortevex.android.ui.R;

import java.util.ArrayList;

public class MLPMailListAdapter extends ArrayAdapter<MLSMailMessage> {

	private LayoutInflater mInflater;
	
	/**
	 * Allows asynchronous downloading of images
	 */
	private MLSAsyncImageDownloader imageDownloader;

	/**
	 * Default icon
	 */
	private Bitmap placeHolderIcon;

	/**
	 * Track what mail box is currently visible
	 */
	private boolean isSentMail;

	public MLPMailListAdapter(Context context, ArrayList<MLSMailMessage> mail, MLSAsyncImageDownloader imageDownloader, boolean isSentMail) {
		// Resource id 0 because getView inflates its own row layout instead of using
		// ArrayAdapter's default view.
		super(context, 0, mail);
        mInflater = LayoutInflater.from(context);

		// Default user/photo thumbnail
		placeHolderIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.mlp_table_cell_photo_placeholder);

		this.imageDownloader = imageDownloader;

		this.isSentMail = isSentMail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MLSMailMessage message = this.getItem(position);
		
		ViewHolder holder;
		
		// A new row is inflated only when there is no recycled view; its child views are looked up
		// once and cached in a ViewHolder tag, which the else branch reads back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mlp_mail_item, null);

			holder = new ViewHolder();

			holder.subject = (TextView) convertView.findViewById(R.id.subject_text);
			holder.sender = (TextView) convertView.findViewById(R.id.sender_text);
			holder.sentDate = (TextView) convertView.findViewById(R.id.sentdate_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every bound field is reset on each call, so a recycled row never keeps text from its
		// previous message.
		holder.sender.setText(formattedSenderText(message), TextView.BufferType.SPANNABLE);
		holder.sentDate.setText(formattedSentDateText(message), TextView.BufferType.SPANNABLE);
		holder.subject.setText(formattedSubjectText(message), TextView.BufferType.SPANNABLE);

		// Always the shared placeholder decoded in the constructor, which also clears whatever
		// bitmap a recycled row held.
		holder.icon.setImageBitmap(placeHolderIcon);
		
		return convertView;
	}

	/*************************
	 * Private implementation
	 *************************/
	
	static class ViewHolder {
		TextView subject;
		TextView sender;
		TextView sentDate;
		ImageView icon;
	}

	private CharSequence formattedSenderText(MLSMailMessage mailMessage) {
		StyleableSpannableStringBuilder formattedText = new StyleableSpannableStringBuilder();
		// Unread inbox mail shows the sender in title_blue; read inbox mail shows the sender and
		// sent mail shows the recipient, both in the default text color. In the sent box the read
		// flag is ignored. The line is drawn at 85% of the base text size.
		if (mailMessage.isRead() == false && isSentMail == false) {
			formattedText.appendWithStyle(mailMessage.getSender(), new RelativeSizeSpan(0.85f), new ForegroundColorSpan(getContext().getResources().getColor(R.color.title_blue)));
		} else {
			formattedText.appendWithStyle(isSentMail ? mailMessage.getRecipient() : mailMessage.getSender(), new RelativeSizeSpan(0.85f));
		}
		return formattedText;
	}
	private CharSequence formattedSentDateText(MLSMailMessage mailMessage) {
		StyleableSpannableStringBuilder formattedText = new StyleableSpannableStringBuilder();
		// Sent date at 70% of the base size in the mlp_mail_sentdate color.
		formattedText.appendWithStyle(mailMessage.getSentDateText(), new RelativeSizeSpan(0.7f), new ForegroundColorSpan(getContext().getResources().getColor(R.color.mlp_mail_sentdate)));
		return formattedText;
	}
	private CharSequence formattedSubjectText(MLSMailMessage mailMessage) {
		StyleableSpannableStringBuilder formattedText = new StyleableSpannableStringBuilder();
		// Subject at 75% of the base size in the mlp_mail_subject color.
		formattedText.appendWithStyle(mailMessage.getSubject(), new RelativeSizeSpan(0.75f), new ForegroundColorSpan(getContext().getResources().getColor(R.color.mlp_mail_subject)));
		return formattedText;
	}

}
