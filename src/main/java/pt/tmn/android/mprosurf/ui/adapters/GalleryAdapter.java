/*
 * Binds each grid cell to one Gallery item's image, loaded through the shared ImageLoader, so the
 * loader must be initialised before the grid is shown. Cells are recycled through convertView, and
 * the image view is looked up again on every bind.
 */
package pt.tmn.android.mprosurf.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.gallery.Gallery;
import pt.tmn.android.mprosurf.utils.AppUtils;

/**
 * The gallery grid: a cell per image. Positions index the given list.
 */
public class GalleryAdapter extends BaseAdapter {

	/**
	 * Side in pixels of the resized image each cell asks for.
	 */
	private static final int CELL_SIZE = 160;

	private final LayoutInflater inflater;
	private final ArrayList<Gallery> gallery;

	public GalleryAdapter(Context context, ArrayList<Gallery> gallery) {
		this.inflater = LayoutInflater.from(context);
		this.gallery = gallery;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells and getItem is not reached.
		return gallery == null ? 0 : gallery.size();
	}

	@Override
	public Gallery getItem(int position) {
		return gallery.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_gallery, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.galleryImageView);
		String imageUrl = getItem(position).imageUrl;
		// An item without an image URL passes null instead of a sized URL; any other item asks for
		// a CELL_SIZE by CELL_SIZE version of its URL.
		ImageLoader.getInstance().displayImage(
				imageUrl == null ? null : AppUtils.getImageGenUrlForDimensions(imageUrl, CELL_SIZE, CELL_SIZE), imageView);
		return convertView;
	}
}
