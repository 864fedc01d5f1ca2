package pt.ss.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import pt.ss.androidlib.R;

/**
 * Static helpers around the support design Snackbar. Each returns the snackbar that was shown, or
 * null when nothing was shown.
 */
public class Snackbar {

  /** The duration to use for the displayed toast. */
  public static int LENGTH_LONG = android.support.design.widget.Snackbar.LENGTH_LONG;
  /**
   * Both constants are the support Snackbar's own values and can be passed directly as duration.
   */
  public static int LENGTH_SHORT = android.support.design.widget.Snackbar.LENGTH_SHORT;

  /**
   * Show a notification in a Snackbar\Toast with the indicated action.
   * 
   * @param context
   *            The context, used to get the texts from ids.
   * @param parentView
   *            View parent the parent view, in order to attach the snackbar on
   *            the view hierarchy of the window.
   * @param messageId
   *            The message that will be displayed in the toast.
   * @param duration
   *            How long to display the message.
   * @param action
   *            The text of the action.
   * @param listener
   *            The listener called when the action is clicked.
   * @return the snackbar that was showed on screen.
   */
  public static android.support.design.widget.Snackbar showText(Context context, View parentView, int messageId,
      int duration, String action, View.OnClickListener listener) throws Resources.NotFoundException {
    // getText throws Resources.NotFoundException for an unknown id, before any snackbar is
    // created.
    return showText(parentView, context.getResources().getText(messageId), duration, action, listener, 0);
  }

  /**
   * Show a notification in a Snackbar\Toast with the indicated action.
   * We use this method when the information to be presented in the toast isn't
   * an Android resource.
   * 
   * @param parentView
   *            View parent the parent view, in order to attach the snackbar on
   *            the view hierarchy of the window.
   * @param message
   *            The message that will be displayed in the toast. Nothing is shown if empty.
   * @param duration
   *            How long to display the message.
   * @param action
   *            The text of the action.
   * @param listener
   *            The listener called when the action is clicked.
   * @param backgroundResource
   *            The background drawable, used only when there is no listener; 0 for none.
   * @return the snackbar that was showed on screen.
   */
  public static android.support.design.widget.Snackbar showText(View parentView, CharSequence message,
      int duration, String action, View.OnClickListener listener, int backgroundResource) {
    android.support.design.widget.Snackbar toast = null;
    // A null or empty message, or a null parent, shows nothing and returns null, so callers must
    // check the result.
    if (message != null && message.length() > 0 && parentView != null) {
      toast = android.support.design.widget.Snackbar.make(parentView, message, duration);
      // With a null action text or a null listener, the support Snackbar hides the action button.
      toast.setAction(action, listener);
      toast.setActionTextColor(Color.WHITE);
      
      // Only snackbars without a listener get the custom background and the centred text. With an
      // action, both stay at their defaults.
      if (listener == null) {
        View snackbarView = toast.getView();
        if(backgroundResource != 0) {
          snackbarView.setBackgroundResource(backgroundResource);
        }
        
        // The cast has no null check, so the snackbar layout must contain this id.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
      }
      // Styling is applied before show(), so the snackbar appears already styled.
      toast.show();
    }

    return toast;
  }

  /**
   * Show a notification in a Snackbar\Toast.
   * We use this method when the information to be presented in the toast isn't
   * an Android resource.
   * 
   * @param parentView
   *            View parent the parent view, in order to attach the snackbar on
   *            the view hierarchy of the window.
   * @param message
   *            The message that will be displayed in the toast. Nothing is shown if empty.
   * @param duration
   *            How long to display the message.
   * @param backgroundResource
   *            The background drawable; 0 for none.
   * @return the snackbar that was showed on screen.
   */
  public static android.support.design.widget.Snackbar showText(View parentView, String message, int duration,
      int backgroundResource) {
    // Null action and listener always select the no-action branch, so a nonzero backgroundResource
    // is applied.
    return Snackbar.showText(parentView, message, duration, null, null, backgroundResource);
  }

  /**
   * Show a notification in a Snackbar\Toast.
   * 
   * @param context
   *            The context, used to get the texts from ids.
   * @param parentView
   *            View parent the parent view, in order to attach the snackbar on
   *            the view hierarchy of the window.
   * @param messageId
   *            The message that will be displayed in the toast.
   * @param duration
   *            How long to display the message.
   * @param backgroundResource
   *            The background drawable; 0 for none.
   * @return the snackbar that was showed on screen.
   */
  public static android.support.design.widget.Snackbar showText(Context context, View parentView, int messageId,
      int duration, int backgroundResource) {
    // Resolves the text first; an unknown id throws Resources.NotFoundException and nothing is
    // shown.
    return showText(parentView, context.getResources().getText(messageId), duration, null, null, backgroundResource);
  }
}
