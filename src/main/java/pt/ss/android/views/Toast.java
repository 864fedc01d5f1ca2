package pt.ss.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Static helpers around android.widget.Toast. They return the shown toast, or null when the
 * message is empty.
 */
public class Toast {
  
  /** The duration to use for the displayed toast. */
  public static int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;
  /**
   * Both constants equal the platform Toast values, so either class's constants may be passed.
   */
  public static int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;

	/**
   * Show a notification in a toast with the text of the indicated resource.
   * 
   * @param context
   *          The application context.
   * @param messageId
   *          The message that will be displayed in the toast.
   * @param duration
   *          How long to display the message.
	 * @return the toast that was showed on screen.
	 */
  public static android.widget.Toast showText(Context context, int messageId,
      int duration) throws Resources.NotFoundException {
    // The resource text is resolved here, so an unknown id throws before any toast is created.
    return showText(context, context.getResources().getText(messageId),
        duration);
  }

	/**
	 * Show a notification in a toast, most of time the only reason to use this
	 * is if the content being shown isn't a resource id.
   * 
   * @param context
   *          The application context.
   * @param message
   *          The message that will be displayed in the toast. Nothing is shown if empty.
   * @param duration
   *          How long to display the message.
	 * @return the toast that was showed on screen.
	 */
	public static android.widget.Toast showText(Context context,
			CharSequence message, int duration) {
		android.widget.Toast toast = null;
    // A null or empty message shows nothing and returns null.
    if (message != null && message.length() > 0) {
			toast = android.widget.Toast.makeText(context, message, duration);

			// getView() can return null, so the background and gravity changes are both guarded.
			View view = toast.getView();
			if (view != null) {
				// Replaces the default background with the platform toast_frame drawable.
				view.setBackgroundResource(android.R.drawable.toast_frame);

				TextView textview = (TextView) view
						.findViewById(android.R.id.message);
				if (textview != null) {
					textview.setGravity(Gravity.CENTER);
				}
			}
			toast.show();
		}

		return toast;
	}
}
