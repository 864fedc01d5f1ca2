package pt.ss.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class DialogHelper {

	/**
	 * Show an alert dialog with specified title, message and icon.
	 * 
	 * @param context
	 *            The context where this dialog will be opened.
	 * @param title
	 *            The dialog title.
	 * @param message
	 *            The dialog message.
	 * @param iconResource
	 *            The dialog icon.
	 * @return The dialog.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, 
      String message, int iconResource) {

		// The dialog is fully configured before show(), so the title, message and icon are already
		// in place when it first appears.
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setIcon(iconResource);
		alert.show();
		
		return alert;
	}

	/**
	 * Show an alert using the indicated view and style.
	 * 
	 * @param context
	 *            The context where this dialog will be opened.
	 * @param view
	 *            The dialog custom view.
	 * @param style
	 *            The dialog style.
	 * @return The dialog with the custom view.
	 */
	public static Dialog showAlert(Context context, View view, int style) {

		// The style is a theme resource id passed straight to the Dialog constructor, and the
		// given view becomes the dialog's whole content.
		Dialog dialogCustom = new Dialog(context, style);
		dialogCustom.setContentView(view);
		dialogCustom.show();
		
		return dialogCustom;
	}
}
