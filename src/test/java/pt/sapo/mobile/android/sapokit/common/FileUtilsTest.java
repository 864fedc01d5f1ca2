/*
 * Checks FileUtils against the app's private files folder. Accented text must come back unchanged
 * whether it is read from a written file or from a UTF-8 byte stream. Reads with an age limit
 * return a file younger than the limit, but return null for an older file and delete it. A later
 * plain read of that deleted file then throws SapoKitException.
 */
package pt.sapo.mobile.android.sapokit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.sapo.mobile.android.sapokit.exception.SapoKitException;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accentedTextIsReadBackAsWritten() throws Exception {
        // The non-ASCII characters are repeated 100 times, so a long text is read back; the wrong
        // charset or split bytes would make the comparison fail.
        String text = "ação no coração da prova; ".repeat(100);
        FileUtils.writeStringToAndroidFile(context, "texto.txt", text);
        assertEquals(text, FileUtils.readAndroidFileToString(context, "texto.txt"));
        assertEquals(text, FileUtils.readInputStreamToString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void tooOldFileIsDeletedAndMissingFileFails() throws Exception {
        FileUtils.writeStringToAndroidFile(context, "velho.txt", "{}");
        File file = context.getFileStreamPath("velho.txt");
        // Back-dates the file by 7200000 ms, two hours. A three-hour limit (3 * 3600000) still
        // reads it, but a one-hour limit finds it too old.
        file.setLastModified(System.currentTimeMillis() - 7200000);
        assertEquals("{}", FileUtils.readAndroidFileToString(context, "velho.txt", 3 * 3600000));
        // The read that finds the file too old also removes it, which the next assertion confirms.
        assertNull(FileUtils.readAndroidFileToString(context, "velho.txt", 3600000));
        assertFalse(file.exists());
        try {
            FileUtils.readAndroidFileToString(context, "velho.txt");
            throw new AssertionError("missing file read");
        } catch (SapoKitException expected) {
        }
    }
}
