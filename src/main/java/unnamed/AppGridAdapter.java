/*
 * Backs the start screen's grid of app tiles. getView fills a recycled or newly inflated tile with
 * its AppItem's name and icon, and starts one background download per icon URL the first time it
 * sees that URL. The icons map is shared by getView and IconTask.onPostExecute, which both run on
 * the UI thread. A finished download stores its bitmap and calls notifyDataSetChanged, so the grid
 * asks for its views again and getView then finds the icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import global.photoblend.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start screen's app tiles: each shows its app's name and its icon, which is loaded once from
 * the icon's URL off the UI thread. Until then, or when it fails, the tile shows the placeholder.
 */
public class AppGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<AppItem> apps;
    private final Bitmap placeholder;
    /** Icons by URL; a URL maps to null while its icon loads or after its load failed. */
    private final HashMap<String, Bitmap> icons = new HashMap<>();

    public AppGridAdapter(Context context, ArrayList<AppItem> apps, Bitmap placeholder) {
        this.context = context;
        this.apps = apps;
        this.placeholder = placeholder;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_app_item, parent, false);
        AppItem app = apps.get(position);
        ((TextView) tile.findViewById(R.id.app_name)).setText(app.getName());
        String url = app.getIcon();
        // The test is containsKey, not a null check: a URL that is loading or has failed already
        // maps to null, so it is never requested twice. An app without an icon gives a null URL,
        // which HashMap accepts as a key; new URL(null) then throws, and that tile keeps the
        // placeholder.
        if (!icons.containsKey(url)) {
            icons.put(url, null);
            new IconTask(url).execute();
        }
        Bitmap icon = icons.get(url);
        ((ImageView) tile.findViewById(R.id.app_icon))
                .setImageBitmap(icon != null ? icon : placeholder);
        return tile;
    }

    private class IconTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        IconTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            try {
                InputStream in = new URL(url).openStream();
                Bitmap icon = BitmapFactory.decodeStream(in);
                in.close();
                return icon;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap icon) {
            // On a failed download the null entry stays and no refresh is triggered, so the tile
            // keeps the placeholder and the download is not retried.
            if (icon != null) {
                icons.put(url, icon);
                notifyDataSetChanged();
            }
        }
    }
}
