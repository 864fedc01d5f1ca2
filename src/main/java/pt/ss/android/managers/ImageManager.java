package pt.ss.android.managers;

import android.graphics.Bitmap;
import android.os.Environment;

public class ImageManager
{

    public static Bitmap scaleImage( Bitmap image, int width, int height )
    {

        // Filter false scales without smoothing. rescaleBitmap is the smoothed variant.
        return Bitmap.createScaledBitmap( image, width, height, false );
    }

    /**
     * Gets the current telephone external storage directory path.
     * 
     * @return The telephone external storage directory path.
     */
    public static String getStorageDirectory()
    {

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Generates a Bitmap with the specified width and height from originalImage
     * 
     * @param originalImage
     *            The Bitmap drawn on canvas
     * @param width
     *            The desired width
     * @param height
     *            The desired height
     * @return new Bitmap drawn with specified width and height
     */
    public static Bitmap rescaleBitmap( Bitmap originalImage, int width,
            int height )
    {

        // Filter true smooths while scaling. If the size already matches, the platform may return
        // the source bitmap itself.
        return Bitmap.createScaledBitmap( originalImage, width, height, true );
    }
}
