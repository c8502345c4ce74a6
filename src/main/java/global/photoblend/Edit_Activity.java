/*
 * Displays the bitmap that an earlier screen left in AppState.editBitmap. Each tap of the save
 * button writes it as a JPEG into AppState.folderName under external storage. onCreate must find
 * the bitmap already set, since saveImage is reachable only after that check has passed and the
 * button has been wired.
 */
package global.photoblend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppState;

/**
 * Shows the cropped photo that Splash hands over in AppState.editBitmap. Save writes it as a JPEG
 * under a new name into the creations folder, where the album lists it.
 */
public class Edit_Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        ImageView editImage = findViewById(R.id.ivedit);
        // Returning early leaves the inflated layout showing no image and the save button with no
        // listener, so there is nothing to save.
        if (AppState.editBitmap == null) {
            Toast.makeText(getApplicationContext(), "Image Not Loaded...",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        editImage.setImageBitmap(AppState.editBitmap);
        findViewById(R.id.bsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
    }

    private void saveImage() {
        File folder = new File(Environment.getExternalStorageDirectory(), AppState.folderName);
        // The result of mkdirs is ignored; if the folder cannot be made, createTempFile or the
        // stream throws, and the catch below reports it.
        folder.mkdirs();
        try {
            // createTempFile puts a random part between the prefix and the suffix and creates a
            // new file, so repeated saves never overwrite each other. SplashTest taps save twice
            // and finds two files.
            File file = File.createTempFile("photoblend_", ".jpg", folder);
            FileOutputStream out = new FileOutputStream(file);
            // 95 is the JPEG quality on the 0 to 100 scale that compress takes.
            AppState.editBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            Toast.makeText(getApplicationContext(), "Image Saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Image Not Saved", Toast.LENGTH_SHORT).show();
        }
    }
}
