/*
 * Stores a 4x4 bitmap under one key and checks lookup by that key, a miss for another key, and
 * nothing left after clear.
 */
package pt.ss.android.loader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

    @Test
    public void keepsBitmapsUntilCleared() {
        MemoryCache<String> cache = new MemoryCache<String>();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.put("logo", bitmap);
        // get hands back the same instance, not a copy.
        assertSame(bitmap, cache.get("logo"));
        assertNull(cache.get("outro"));
        cache.clear();
        assertNull(cache.get("logo"));
    }
}
