/*
 * Drives a ListForDeletion screen through a subclass that fills a three-row multiple-choice list,
 * records the ids handed to deleteItems, and maps each position to an id by adding 100. Rows are
 * toggled by clicks, then the ok or cancel button is pressed. The tests check the button labels,
 * the ids deleted and that the screen finishes.
 */
package pt.sapo.mobile.android.sapokit.ui.delete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import pt.sapo.mobile.android.sapokit.ui.R;

@RunWith(RobolectricTestRunner.class)
public class ListForDeletionTest {

    public static class Favourites extends ListForDeletion {
        /**
         * Null until deleteItems runs; pressing cancel leaves it null.
         */
        long[] deleted;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A custom title needs a theme with a plain title bar, as the app's theme has none.
            setTheme(android.R.style.Theme);
            // setTheme has to come before super.onCreate, since the theme must be set before the
            // window is built there.
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void fillView() {
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                    new String[] {"Peniche", "Ericeira", "Nazaré"}));
        }

        @Override
        protected void deleteItems(long[] ids) {
            deleted = ids;
        }

        @Override
        protected long[] getCheckedItemsIds(SparseBooleanArray checked) {
            // Unchecked rows can stay in the array with a false value, so ids is sized for every
            // entry and trimmed to the n true ones. After clicks on rows 0, 2, 1, 1 the entries
            // are 0 true, 1 false, 2 true, which gives {100, 102} with n 2.
            long[] ids = new long[checked.size()];
            int n = 0;
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) ids[n++] = 100 + checked.keyAt(i);
            }
            return Arrays.copyOf(ids, n);
        }
    }

    @Test
    public void eliminateDeletesTheCheckedItems() {
        Favourites screen = Robolectric.buildActivity(Favourites.class).setup().get();
        ListView list = screen.getListView();
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        // Row 1 is clicked twice, checked and then unchecked again, so only rows 0 and 2 stay
        // checked.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        Button eliminate = (Button) screen.findViewById(R.id.ok_button);
        // The labels come from the library's string resources in the default locale.
        assertEquals("Eliminar", eliminate.getText().toString());
        eliminate.performClick();
        // The ids come back in position order, 100 then 102, not in click order.
        assertArrayEquals(new long[] {100, 102}, screen.deleted);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelDeletesNothing() {
        Favourites screen = Robolectric.buildActivity(Favourites.class).setup().get();
        screen.getListView().performItemClick(null, 0, 0);
        Button cancel = (Button) screen.findViewById(R.id.cancel_button);
        assertEquals("Cancelar", cancel.getText().toString());
        cancel.performClick();
        assertNull(screen.deleted);
        assertTrue(screen.isFinishing());
    }
}
