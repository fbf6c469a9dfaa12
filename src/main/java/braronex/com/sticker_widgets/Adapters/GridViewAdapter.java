/*
 * Feeds a GridView one ImageView per icon, resolving each icon's image name to a drawable resource
 * of the app's own package and loading it through Picasso. The adapter keeps the caller's list
 * itself rather than a copy, so callers change that list and then call notifyDataSetChanged.
 */
package braronex.com.sticker_widgets.Adapters;

import braronex.com.sticker_widgets.Models.IconModel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows each icon's bundled drawable, straight from the list it is given.
 */
public class GridViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<IconModel> icons;

    public GridViewAdapter(Context context, List<IconModel> icons) {
        this.context = context;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different icon once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only ImageViews are ever returned, so a recycled view can be cast and reused.
        ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(context);

        // Looks the name up at run time, e.g. "sticker_apple" gives the id of drawable
        // sticker_apple if the app has one.
        int imgId = context.getResources().getIdentifier(icons.get(position).getImage(), "drawable", context.getPackageName());
        // 0: no drawable has that name; a null path clears the cell.
        (imgId != 0 ? Picasso.with(context).load(imgId) : Picasso.with(context).load((String) null)).into(imageView);

        return imageView;
    }
}
