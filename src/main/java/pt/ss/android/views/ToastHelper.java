/*
 * Shows toasts backed by the toast_frame drawable; resource and length-less overloads delegate to
 * the text overload, defaulting to the short duration.
 */
package pt.ss.android.views;

import android.content.Context;
import android.view.View;

public class ToastHelper {
  
  public static void showToast(Context ctx, int resID) {
    ToastHelper.showToast(ctx, Toast.LENGTH_SHORT, resID);
  }
  
  public static void showToast(Context ctx, String text) {
    ToastHelper.showToast(ctx, Toast.LENGTH_SHORT, text);
  }

  public static void showToast(Context ctx, int length, int resID) {
    ToastHelper.showToast(ctx, length, ctx.getString(resID));
  }

  public static void showToast(Context ctx, int length, String text) {
    android.widget.Toast toast = android.widget.Toast.makeText(ctx, text, length);
    View mNextView = toast.getView();
    // The toast may have no view, so the background is set only when one exists.
    if(mNextView != null) {
      mNextView.setBackgroundResource(android.R.drawable.toast_frame);
    }
    toast.show();
    
  }

}
