/*
 * Shows the bitmap that another screen left in AppState.fullBitmap at full size, with a banner ad
 * when online, and lets the user share the file at AppState.sharedImagePath or go back to Splash.
 * Both values are read from shared static state, so the caller must set them before starting this
 * activity.
 */
package global.photoblend.strat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import global.photoblend.R;

import java.io.File;

import unnamed.AppState;

public class Fullview_Activity extends Activity {

	ImageView fullImage, shareButton;
	Bundle transitionOptions;

	@SuppressLint("NewApi") @Override
	public void onBackPressed() {
		// Broadcasts ACTION_CLOSE before finishing so that receivers registered for that action
		// elsewhere can react; the press itself only finishes this activity.
		sendBroadcast(new Intent("ACTION_CLOSE"));
		finish();		
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullview);
		
        // Find the Ad Container
        RelativeLayout adContainer = findViewById(R.id.adView);

        if(AppState.isOnline(this))
        {
        	adContainer.setVisibility(View.VISIBLE);
        	AdView bnr = new AdView(this, AppState.bannerPlacementId, AdSize.BANNER_320_50);
    
        adContainer.addView(bnr);
        bnr.loadAd();
        }
        else {
        	adContainer.setVisibility(View.GONE);
		}
		fullImage = findViewById(R.id.ivfull);
		shareButton = findViewById(R.id.bshare);

		// A null bitmap leaves the ImageView empty and only shows a toast; the share button still
		// uses the stored path.
		if (AppState.fullBitmap != null) {
			fullImage.setImageBitmap(AppState.fullBitmap);
		} else {
			Toast.makeText(getApplicationContext(), "Image Not Loaded...",
					Toast.LENGTH_SHORT).show();
		}
		transitionOptions = ActivityOptions.makeCustomAnimation(
				getApplicationContext(), R.anim.animation3, R.anim.animation4)
				.toBundle();

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent();
				File imageFileToShare = new File(AppState.sharedImagePath);

				// The shared stream is a file URI built from the stored path, and the chooser lets
				// the user pick the receiving app.
				Uri uri = Uri.fromFile(imageFileToShare);
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

				Intent chooserIntent = Intent.createChooser(shareIntent,
						"Share image using");
				Toast.makeText(getApplicationContext(), "Share Image",
						Toast.LENGTH_SHORT).show();
				startActivity(chooserIntent);

			}
		});
		
		findViewById(R.id.home1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Starts Splash on top of this activity without finishing it.
				startActivity(new Intent(Fullview_Activity.this,Splash.class));
				
			}
		});

	}

}
