/* Stand-in for the outside utility library's styled text builder: appends and styles text with character spans. */
package com.lolay.android.util;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * SpannableStringBuilder with helpers to append styled text and to style parts of existing text.
 */
public class StyleableSpannableStringBuilder extends SpannableStringBuilder {

	public StyleableSpannableStringBuilder() {
		super();
	}

	/**
	 * Appends the text with every style spanning it. Null text appends nothing.
	 */
	public StyleableSpannableStringBuilder appendWithStyle(CharSequence text, CharacterStyle... styles) {
		if (text != null) {
			int start = length();
			append(text);
			for (CharacterStyle style : styles) {
				setSpan(style, start, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return this;
	}

	public StyleableSpannableStringBuilder appendBold(CharSequence text) {
		return appendWithStyle(text, styleSpanBold());
	}

	public static StyleSpan styleSpanBold() {
		return new StyleSpan(Typeface.BOLD);
	}

	public static RelativeSizeSpan relativeSizeSpan(float proportion) {
		return new RelativeSizeSpan(proportion);
	}

	public static RelativeSizeSpan relativeSizeSpan75Percent() {
		return relativeSizeSpan(0.75f);
	}

	/**
	 * Copy of the text (keeping its spans) with the first occurrence of the substring styled; unchanged when absent.
	 */
	public static CharSequence applyStyleToSubstring(CharSequence text, String substring, CharacterStyle... styles) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int start = substring == null || substring.length() == 0 ? -1 : text.toString().indexOf(substring);
		if (start >= 0) {
			for (CharacterStyle style : styles) {
				builder.setSpan(style, start, start + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Copy of the text with the part between the first two tokens styled and both tokens removed; unchanged when
	 * there are not two tokens.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... styles) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String string = text.toString();
		int start = string.indexOf(token);
		int end = start < 0 ? -1 : string.indexOf(token, start + token.length());
		if (end >= 0) {
			builder.delete(end, end + token.length());
			builder.delete(start, start + token.length());
			int styledEnd = end - token.length();
			for (CharacterStyle style : styles) {
				builder.setSpan(style, start, styledEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Formats the HTML format string with the arguments (String arguments HTML-escaped) and parses the result.
	 */
	public static Spanned formatSpanned(String format, Object... args) {
		Object[] escaped = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			escaped[i] = args[i] instanceof String ? TextUtils.htmlEncode((String) args[i]) : args[i];
		}
		return Html.fromHtml(String.format(format, escaped), Html.FROM_HTML_MODE_LEGACY);
	}
}
