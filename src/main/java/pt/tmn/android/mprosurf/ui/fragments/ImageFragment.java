/*
 * Inflates fragment_image into GenericFragment's layout field and hands the URL stored under
 * IMAGE_ARG to the shared ImageLoader, which fills the layout's ImageView.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.generics.GenericFragment;

/**
 * One page of the image pager: shows the image at the "imageUrl" argument.
 */
public class ImageFragment extends GenericFragment {

	public static final String IMAGE_ARG = "imageUrl";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		layout = inflater.inflate(R.layout.fragment_image, container, false);
		// getArguments() must not be null here; GenericFragment.newInstance sets a Bundle, and the
		// caller adds IMAGE_ARG to it.
		ImageLoader.getInstance().displayImage(getArguments().getString(IMAGE_ARG),
				(ImageView) layout.findViewById(R.id.imageView));
		return layout;
	}
}
