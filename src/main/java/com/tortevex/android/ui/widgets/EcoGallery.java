/*
 * A Gallery subclass that only forwards the two XML-inflation constructors, so it behaves exactly
 * like the platform Gallery.
 */
package com.tortevex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal gallery of the quick tour, inflated from the mlp_tour_quick layout.
 */
public class EcoGallery extends Gallery {

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
