package pt.sapo.mobile.android.sapokit.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.sapo.mobile.android.sapokit.about.interfaces.AboutFragmentInterface;

/**
 * The about screen: the application's name and version, read from the package manager, and a
 * short about text. The hosting activity must implement {@link AboutFragmentInterface}; it is told
 * when the screen starts and stops being filled.
 */
public class AboutFragment extends Fragment {

	private static final String ABOUT_TEXT =
			"Notícias, etapas, resultados em direto e rankings da liga, sempre à mão.";

	private int padding;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AboutFragmentInterface host = (AboutFragmentInterface) getActivity();
		host.startLoading();

		// The library ships no layout, so the views are built here.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		layout.setPadding(padding, padding, padding, padding);

		PackageManager pm = getActivity().getPackageManager();
		layout.addView(newTextView(pm.getApplicationLabel(getActivity().getApplicationInfo()), 22));
		try {
			PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			layout.addView(newTextView("Versão " + info.versionName, 16));
		} catch (PackageManager.NameNotFoundException e) {
			// The running package is always known to the package manager.
		}
		layout.addView(newTextView(ABOUT_TEXT, 16));

		host.stopLoading();
		return layout;
	}

	private TextView newTextView(CharSequence text, int sizeSp) {
		TextView textView = new TextView(getActivity());
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		textView.setPadding(0, 0, 0, padding / 2);
		return textView;
	}
}
