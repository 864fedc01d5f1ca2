package pt.ss.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import pt.ss.android.logger.Logger;

public class FontUtils {
	
	/** Hold of reference for fonts already loaded. */
	public static Map<String, SoftReference<Typeface>> fontCache = 
			new HashMap<String, SoftReference<Typeface>>();

	/**
	 * Change the font of the indicated view to the one given by the customFont
	 * attribute of the attribute set. If the font could not be loaded, this method will do nothing.
	 * 
	 * @param view
	 * 		The view where the custom font will be set.
	 * @param context
	 * 		The context of the indicated view.
	 * @param attrs
	 * 		The attribute set.
	 * @param styleable
	 * 		The styleable.
	 * @param customFont
	 * 		The id of the custom font to get from the attributeSet.
	 */
	public static void setCustomFont(View view, Context context, 
			AttributeSet attrs, int[] styleable, int customFont) {
		
		// The font name is read out before recycle(), because a recycled TypedArray must not be
		// read again.
		TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
        String font = ta.getString(customFont);
        setCustomFont(view, context, font);
        ta.recycle();
	}
	
	/**
	 * Change the font of the given view to the indicated font.
	 * This method uses the fonts cache system, so it should be fast.
	 * If the font could not be loaded, this method will do nothing and return false.
	 * 
	 * @param view
	 * 		The view where the font will be changed. This view can be a subclass of {@link EditText},
	 * 		{@link TextView} or {@link Button}. If not method will do nothing.
	 * @param context
	 * 		The context of the view.
	 * @param fontName
	 * 		The path to the font file, relative to the <code>assets\fonts</code> folder.
	 * @return <code>true</code> if the custom font was set or <code>false</code> otherwise.
	 */
	public static boolean setCustomFont(View view, Context context, String fontName) {
		boolean hasFont = false;
		// A null or empty name skips loading entirely and returns false.
		if(!TextUtils.isEmpty(fontName)) {
			try {
				Typeface typeface = getFont(context, fontName);
				// EditText is tested before TextView because it is a subclass of TextView.
				if(view instanceof EditText) {
					((EditText)view).setTypeface(typeface);
				} else if(view instanceof TextView) {
					((TextView)view).setTypeface(typeface);
				} else if(view instanceof Button) {
					((Button)view).setTypeface(typeface);
				}
				hasFont = true;
			} catch(Exception exp) {
				// A missing or unreadable asset surfaces here as an exception from
				// createFromAsset. It is logged, and the method returns false.
				Logger.w("FontUtils", "Impossible to access typeface: " + fontName + ". Error: " + exp.getMessage());
			}
		}
		return hasFont;
	}

	/**
	 * Get a font, loading it from the assets if it is not in the cache.
	 * 
	 * @param context
	 * 		The context.
	 *  @param fontName
	 * 		The font name.
	 * @return The font loaded.
	 */
	private static Typeface getFont(Context context, String fontName) {
		Typeface typeface;
		
		// HashMap is not thread-safe, so the lookup and the insert share one lock on the map.
		synchronized (fontCache) {
			if(fontCache.get(fontName) != null && 
					fontCache.get(fontName).get() != null) {
				
				typeface = fontCache.get(fontName).get();
				
			} else {
			
				// The asset is loaded while the lock is held, so callers asking for other fonts
				// wait. A name such as "title.ttf" loads "fonts/title.ttf".
				typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/" + fontName);

				// This also replaces an entry whose typeface has already been collected.
				fontCache.put(fontName, 
						new SoftReference<Typeface>(typeface));
			}
		}
		
		
		return typeface;
	}
}
