package pt.ss.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import pt.ss.android.connectivity.ConnectionUtils;
import pt.ss.android.logger.Logger;

/**
 * In-memory LRU cache of downloaded bitmaps, keyed by image URL, with downloads run as AsyncTasks.
 */
public class Cache {

	/** The cache that stores bitmaps that have been previously loaded*/
	private LruCache<String, Bitmap> mBitmapCache;

	/** The maximun width in pixels of the bitmap */
	private int mMaxWidth;

	/** The maximun height in pixels of the bitmap */
	private int mMaxHeight;

	/** Keeps track of the images already in progress to avoid duplicate downloads */
	private final ArrayList<String> mCurrentTasks;

	public Cache(final int size, final int maxWidth, final int maxHeight) {

		// updateValues builds a new LruCache, so calling it again later drops every cached bitmap.
		updateValues(size, maxWidth, maxHeight);

		mCurrentTasks = new ArrayList<String>();

	}

	/**
	 * Updates the values of the memory cache and the maximun width and hieght of images.
	 * 
	 * @param newMemorySize
	 * @param newWidth
	 * @param newHeight
	 */
	public void updateValues(final int newMemorySize, final int newWidth, final int newHeight) {

		// Sets the new values
		mMaxWidth = newWidth;
		mMaxHeight = newHeight;

		// Creates the new memory cache
		mBitmapCache = new LruCache<String, Bitmap>(newMemorySize) {

			// Counts 4 bytes per pixel, so the cache size is in bytes: a 200x200 bitmap costs
			// 160,000.
			@Override
			protected int sizeOf(final String key, final Bitmap b) {

				// return number of bytes occupied by the given bitmap
				return (b.getHeight() * b.getWidth()) * 4;
			}
		};
	}

	/**
	 * Puts the bitmap in the memory cache if no bitmap is stored under the key yet.
	 * 
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToCache(final String key, final Bitmap bitmap) {

		// bitmap was just downloaded
		if (getBitmapFromCache(key) == null) {

			// puts the bitmap in the memory cache
			mBitmapCache.put(key, bitmap);
		}

	}

	/**
	 * Gets the bitmap in the memory cache that has the given key.
	 * 
	 * @param key
	 * @return null if the bitmap is not in the cache.
	 */
	private Bitmap getBitmapFromCache(final String key) {

		// get bitmap from cache
		return mBitmapCache.get(key);
	}

	/**
	 * Loads a bitmap in an asyncronous task
	 * 
	 * @param context
	 * @param imageKey
	 * @param imageView
	 * @param isScrolling
	 * @param resId
	 */
	public void loadBitmap(final Context context, final String imageKey, final ImageView imageView, final boolean isScrolling,
			final int resId) {

		// The view remembers the last key asked for it, so a download for an older key that ends
		// later does not replace its image.
		imageView.setTag(imageKey);

		// gets the bitmap from the cache
		final Bitmap bitmap = getBitmapFromCache(imageKey);

		// Bitmap was in the cahce we set it here
		if (bitmap != null) {

			// A cache hit is set at once and starts no download.
			imageView.setImageBitmap(bitmap);

		} else {

			// The placeholder stays until a download finishes; if the view is scrolling, offline,
			// or the key is already loading, no download starts.
			imageView.setImageResource(resId);

			// if the view is scrolling or the image url is in a download queue we wont download it.
			if (isScrolling == false && mCurrentTasks.contains(imageKey) == false && ConnectionUtils.isOnline(context)) {

				// downloads the images in the url inside the imageview
				final BitmapLoaderTask task = new BitmapLoaderTask(imageKey, imageView);

				// The key enters mCurrentTasks in onPreExecute and leaves in onPostExecute, both
				// on the main thread, so the list is touched only there.
				task.execute();

			}
		}

	}

	public void clear() {
		mBitmapCache.evictAll();
	}

	/**
	 * Asynchronous task to download a bitmap.
	 */
	private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageView imageView;
		private final String mImageKey;


		public BitmapLoaderTask(final String imageKey, final ImageView imageView) {

			// attaches the image view
			this.imageView = imageView;
			mImageKey = imageKey;

		}

		@Override
		protected void onPreExecute() {
			// Add this task to the currently undergoing download images 
			mCurrentTasks.add(mImageKey);
		}

		@Override
		protected Bitmap doInBackground(final Void... params) {

			URL imageUrl;
			HttpURLConnection connection = null;
			Bitmap b = null;
			Bitmap bitmap = null;

			try {

				// Only spaces are escaped; the key is otherwise used as the URL as given.
				Logger.printMessage(Logger.INFO, "Cache", "Loading image from " + mImageKey.replace(" ", "%20"));

				// Gets the image url
				imageUrl = new URL(mImageKey.replace(" ", "%20"));

				// Buils the connection to the image
				connection = (HttpURLConnection) imageUrl.openConnection();
				connection.connect();

				b = BitmapFactory.decodeStream(connection.getInputStream());

				// The decoded image is stretched to exactly mMaxWidth by mMaxHeight, ignoring
				// aspect ratio.
				if (b != null) {

					// resize the bitmap
					b = Bitmap.createScaledBitmap(b, mMaxWidth, mMaxHeight, false);

					// Runs on the background thread; LruCache is thread-safe.
					addBitmapToCache(mImageKey, b);

					bitmap = b;

				}
			} catch (final Exception e) {

				if (e != null) {
					e.printStackTrace();
				}
			} finally {
				// Disconnecting also closes the input stream, whether the decode succeeded or not.
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Null on any failure, so the view keeps its placeholder.
			return bitmap;

		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// Remove this task to the currently undergoing download images 
			mCurrentTasks.remove(mImageKey);

			if (bitmap != null && mImageKey.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}

		}

	}
}
