/*
 * Looks up a drawable id by name in a package, falling back to a default.
 */
package pt.ss.android.views;

import android.content.Context;

public class DrawableUtils {

  public static int getDrawableId(Context context, String packageName, String drawableName, int defaultDrawable) {
    int iconId;
    
    if(drawableName != null && drawableName.length() > 0) {
      iconId = context.getResources().getIdentifier(drawableName, "drawable",
          packageName);
      
      // getIdentifier yields 0 when no drawable has that name in the package.
      if (iconId == 0) {
        iconId = defaultDrawable;
      }
      
    } else {
      iconId = defaultDrawable;
    }
    
    return iconId;
  }
}
