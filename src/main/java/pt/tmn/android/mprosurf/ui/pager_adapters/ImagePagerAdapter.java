/*
 * Builds one ImageFragment per image URL in the gallery list for a ViewPager, creating pages on
 * demand through getItem.
 */
package pt.tmn.android.mprosurf.ui.pager_adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import pt.tmn.android.mprosurf.ui.fragments.ImageFragment;
import pt.tmn.android.mprosurf.ui.generics.GenericFragment;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private List<String> gallery;

	public ImagePagerAdapter(FragmentManager fm, List<String> gallery) {
		super(fm);
		this.gallery = gallery;
	}

	@Override
	public Fragment getItem(final int position) {
		// The page position doubles as the fragment's stack level.
		final Fragment fragment = GenericFragment.newInstance(position,
				ImageFragment.class);
		// Valid positions run from 0 to gallery.size() minus 1, as getCount reports.
		fragment.getArguments().putString("imageUrl", gallery.get(position));
		return fragment;
	}

	@Override
	public int getCount() {
		return gallery.size();
	}
}
