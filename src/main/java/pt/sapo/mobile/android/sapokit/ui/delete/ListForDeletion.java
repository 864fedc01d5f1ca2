/*
 * Shows a multi-choice list where the user can delete the checked rows or cancel, and both buttons
 * close the screen. onCreate requests a custom-title window, inflates the layout, finds the two
 * buttons and calls fillView, and onStart then wires the buttons. On Eliminate, the checked
 * positions go to getCheckedItemsIds, and deleteItems runs only if that returns a non-empty array;
 * subclasses supply all three steps.
 */
package pt.sapo.mobile.android.sapokit.ui.delete;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.R;

public abstract class ListForDeletion extends ListActivity {

    private static String TAG = "ListForDeletion";

    private Button btnEliminate;

    private Button btnCancel;

    protected Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() - Start");
        // Window features must be requested before setContentView or Android throws, so this order
        // is fixed.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.list_of_items_for_deletion);

        this.btnEliminate = (Button) findViewById(R.id.ok_button);
        this.btnCancel = (Button) findViewById(R.id.cancel_button);
        fillView();
        // Without multiple choice mode, getCheckedItemPositions returns null and Eliminate deletes
        // nothing.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached here, after onCreate has filled the fields, and again each time
        // the screen becomes visible.
        Log.d(TAG, "onStart() - Start");
        /** Register Button Listener */
        this.btnEliminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick() - Button Eliminate was clicked ");
                SparseBooleanArray checkedItemPositionsList = getListView().getCheckedItemPositions();
                if (checkedItemPositionsList != null) {
                    Log.v(TAG, "onClick: size of Checked Item: " + checkedItemPositionsList.size());
                    // Entries may map to false for rows that were unchecked, so the size logged
                    // above can exceed the real selection.
                    long eliminateItems[] = getCheckedItemsIds(checkedItemPositionsList);

                    if ((eliminateItems != null) && (eliminateItems.length > 0)) {
                        deleteItems(eliminateItems);
                    } else {
                        Log.v(TAG, "onClick: no items to delete ");
                    }
                } else {
                    Log.v(TAG, "onClick: size of Checked Item: checkedItemPositionsList = null");
                }
                // Reached after a delete, an empty selection or a null array alike, so Eliminate
                // always closes the screen.
                goBackToFavouritesList();
            }
        });

        /** Register Button Listener */
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick() - Button Cancel was clicked ");
                goBackToFavouritesList();
            }
        });
    }

    private void goBackToFavouritesList() {
        Log.d(TAG, "goBackToFavouritesList ");
        finish();
    }

    protected abstract void fillView();

    protected abstract void deleteItems(long[] eliminateItems);

    protected abstract long[] getCheckedItemsIds(SparseBooleanArray checkedItemPositionsList);

}
