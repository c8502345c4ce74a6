package global.photoblend.strat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import global.photoblend.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppState;
import unnamed.CreationGridAdapter;

/**
 * Lists every file in the app folder on external storage as a grid. Tapping one opens
 * Fullview_Activity.
 */
public class MyCreationActivity extends Activity {
	CreationGridAdapter creationAdapter;
	TextView emptyText;
	GridView creationGrid;
	  
	ArrayList<String> filePaths;
	private Bitmap selectedBitmap;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creation);
		LinearLayout adContainer=findViewById(R.id.adviewer);
		if(AppState.isOnline(this))
		{
			adContainer.setVisibility(View.VISIBLE);
			NativeExpressAdView adView = findViewById(R.id.adView1);
	        adView.loadAd(new AdRequest.Builder()
	                .build());
		}
		else {
			adContainer.setVisibility(View.GONE);
		}
		emptyText=findViewById(R.id.img_mycreation);
		
		// here is filepath array which shows the collage through grid
		// adaper easily
		filePaths = new ArrayList<String>();
 
		 // here bind grid view with its id in xml layout
		creationGrid = findViewById(R.id.grv_mycreation);
 
		//below line initialize our adapter for grid view
		creationAdapter = new CreationGridAdapter(this, R.layout.grid_mycreation_gridadpater,
				filePaths);
		creationAdapter.notifyDataSetChanged();
		// adapter for grid view that shows the collages in grid
		creationGrid.setAdapter(creationAdapter);
		
		// below line is onitemclicklistener use to set setOnItemClickListener on creationGrid
		creationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getApplicationContext(),
						Fullview_Activity.class);
				// The grid position indexes filePaths, so the adapter order must match that list.
				// decodeFile gives null for a file that is not an image, and Fullview_Activity
				// reports that with a toast.
				selectedBitmap = BitmapFactory.decodeFile(filePaths.get(position));
				// here i set selectedbitmap in Appstate fullBitmap
				// for sharing and showing in Fullview_activity
				AppState.fullBitmap = selectedBitmap;
				
				// below line is use for image show from folder of app
				AppState.sharedImagePath = filePaths.get(position);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
 
		//  try block is used here for geting the data file of the app made folder then list 
		// of file inside folder we show in grid view
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			// The folder is created first, so a fresh install lists an empty directory instead of
			// a missing one.
			File folder = new File(path+"/"+AppState.folderName);
			 folder.mkdirs();
			String mainPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/"+ AppState.folderName;
			// listFiles returns null when the path is not a readable directory. The loop then
			// throws, the catch swallows it, and the empty text is shown.
			File list[] = new File(mainPath).listFiles();
 
			for (int i = 0; i < list.length; i++) {
				creationAdapter.add(list[i].getAbsolutePath());
			}
 
		} catch (Exception e) {
 
		}
 
		// this is if block if there is not any photoblend collages then by using bellow code it display no image 
		// text on screen
		if (!filePaths.isEmpty()) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}

	}
}
