package pt.tmn.android.mprosurf.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.generics.GenericGAActivity;
import pt.tmn.android.mprosurf.ui.pager_adapters.ImagePagerAdapter;

/**
 * This class is responsible for showing a list of Images in a ViewPager, starting at the
 * given position.
 *
 */
public class ImageListActivity extends GenericGAActivity implements View.OnClickListener {

    /**
     * The Cons GALLERY_ARG, key of the image URL list extra.
     */
    public static final String GALLERY_ARG = "imageUrl";

    /**
     * The Cons POSITION_ARG, key of the initial position extra.
     */
    public static final String POSITION_ARG = "position";

    /**
     * The Cons TITLE, key of the title extra.
     */
    public static final String TITLE = "title";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gallery);

        initSettings();
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                break;

            default:

                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    /**
     * This method handles the views onClick actions, doing the actions binded
     * to the clicked object.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // The calendar button in the title bar opens the calendar screen.
            case R.id.calendarButton:

                Intent calendarIntent = new Intent(this, CalendarActivity.class);
                startActivity(calendarIntent);

                break;

            default:

                break;

        }

    }

   /**
     * This method will initiate all of the screen settings, this will set any extra setting
     * that we have to apply on the instance of the activity.
     */
    private void initSettings() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * This method intents to init all the UI elements of the instanced activity, applying values, settings, etc...
     */
    private void initUI() {

        setupActionBar();

        View view = getSupportActionBar().getCustomView();

        ((TextView) view.findViewById(R.id.titleTextView)).setText(getIntent().getStringExtra(TITLE));
        view.findViewById(R.id.logoImageView).setVisibility(View.GONE);
        // Unlike CalendarActivity, which hides this button, the gallery wires it to onClick.
        view.findViewById(R.id.calendarButton).setOnClickListener(this);

        // GALLERY_ARG must hold a Serializable List of images, and it is passed on through a raw
        // cast. The starting page comes from POSITION_ARG, defaulting to 0, and is applied only
        // after the adapter is set.
        ViewPager viewPager = (ViewPager) findViewById(R.id.imagesViewPager);
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), (List) getIntent().getSerializableExtra(GALLERY_ARG)));

        ((ViewPager) findViewById(R.id.imagesViewPager)).setCurrentItem(getIntent().getIntExtra(POSITION_ARG, 0));
    }

    /**
     * This method returns the GA tracker Screen name.
     */
    @Override
    protected String getScreenName() {
        // The screen name is fixed, whatever title was passed in the TITLE extra.
        return "Gallery";
    }
}
