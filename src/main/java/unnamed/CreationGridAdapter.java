/*
 * Each getView decodes its file twice: once for its size only, then as a subsampled bitmap. A
 * large photo therefore costs about a thumbnail's memory per tile. Recycled tiles are reused as
 * they are, and every bind decodes again.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The album's tiles, one a file path of the caller's own list, which add() fills. Each tile shows
 * its file as a thumbnail, or nothing when the file is no image.
 */
public class CreationGridAdapter extends ArrayAdapter<String> {

    private final int layout;

    public CreationGridAdapter(Context context, int layout, ArrayList<String> paths) {
        super(context, layout, paths);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView tile = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        String path = getItem(position);
        // Reads the size first, then decodes at about 256 pixels on the longer side.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For 1000x800, 1000/256 gives 3, and the decoder rounds that down to 2. For a file under
        // 512 pixels on its longer side the size is 1, so it decodes at full size. For a file that
        // is not an image, outWidth and outHeight are -1, the integer division gives 0, max gives
        // 1, and the second decode returns null, which clears the tile.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 256);
        options.inJustDecodeBounds = false;
        tile.setImageBitmap(BitmapFactory.decodeFile(path, options));
        return tile;
    }
}
