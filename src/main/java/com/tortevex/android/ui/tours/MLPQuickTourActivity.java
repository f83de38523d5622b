/*
 * Shows a swipeable gallery of five fixed tour images. onCreate combines the "IsModal" intent
 * extra with a stored dismissed flag to decide which controls appear. goToDashboardClicked saves
 * that flag, returns RESULT_CANCELED and finishes. The inner ImageAdapter reads the outer imageIDs
 * array, so the gallery shows those drawables in array order.
 */
package com.tortevex.android.ui.tours;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.widgets.EcoGallery;

public class MLPQuickTourActivity extends MLPBaseActivity {
	
    private static final String TAG = MLPQuickTourActivity.class.getSimpleName();
    
    public static Intent createStartActivityIntent(Context context) {
        Intent startActivityIntent = new Intent(context.getApplicationContext(), MLPQuickTourActivity.class);
        return startActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        Log.d(TAG, "entering...");

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.mlp_tour_quick);
        
        // Defaults to false when the launcher omits the extra.
        boolean modal = getIntent().getBooleanExtra("IsModal", false);
        Log.d(TAG, "modal " + modal);
        ImageButton goToDashboard = (ImageButton) this.findViewById(R.id.btnGoToDashboard);
        // Only a non-modal launch before dismissal hides the title bar and shows the dashboard
        // button. A modal launch skips both this branch and the next one.
        if (!this.getMLPApplication().getStoreManager().getQuickTourDismissed() && !modal) {
            this.findViewById(R.id.mlp_title_layout).setVisibility(View.GONE);
            goToDashboard.setVisibility(View.VISIBLE);
        }
        if (!modal) {
            // Shown on every non-modal launch, whether or not the tour was dismissed.
            this.findViewById(R.id.mlp_button_position_layout).setVisibility(View.VISIBLE);
        }
        this.setTitleText(R.string.mlp_tour_quick);
        this.setTitleTextVisibility(View.VISIBLE);
        this.setTitleBackButtonVisibility(View.VISIBLE);
        
        EcoGallery gallery = (EcoGallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getMLPApplication().getTracker().logPage("Android: Tour: Quick");
    }

    public void goToDashboardClicked(View view) {
        Log.d(TAG, "goToDashboardClicked: enter");
        // Saving true makes the check in onCreate false on later launches, so the title bar stays
        // visible.
        this.getMLPApplication().getStoreManager().saveQuickTourDismissed(true);      
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Array order is the gallery order, and its length is the adapter's count.
     */
    Integer[] imageIDs = {
    	R.drawable.mlp_quicktour_1,
    	R.drawable.mlp_quicktour_2,
    	R.drawable.mlp_quicktour_3,
    	R.drawable.mlp_quicktour_4,
    	R.drawable.mlp_quicktour_5
    };
    
    public class ImageAdapter extends BaseAdapter {
    	
    	private Context context;
    	
        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageIDs.length;
        }

        @Override
        public Object getItem(int position) {
            // The item and its id are both just the position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	Log.d(TAG, "Getting image for position " + position);
        	
            ImageView imageView;
            // Reuses a recycled view when the gallery offers one, instead of allocating a new
            // ImageView.
            if (convertView != null)
            {
                imageView = (ImageView) convertView;
            }
            else
            {
                imageView = new ImageView(this.context);
            }
            
            try
            {
            	imageView.setImageResource(imageIDs[position]);
            }
            catch (OutOfMemoryError e)
            {
            	// On an OutOfMemoryError, it requests a collection and retries once; if that
            	// second attempt also fails, the error propagates to the caller.
            	Log.d(TAG, "OutOfMemoryError occurred; try an explicit garbage collection.");
            	System.gc();
            	imageView.setImageResource(imageIDs[position]);
            }

            // FILL_PARENT with FIT_XY stretches each image to the full view without keeping its
            // aspect ratio.
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            
            return imageView;
        }
    }	
}
