/*
 * Round-trips a small byte array through FileManager in the app's private files directory: write,
 * read back, save, read again, delete, then read the missing file.
 */
package pt.ss.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void writesReadsAndDeletesPrivateFiles() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dados.bin");
        FileManager manager = new FileManager();
        manager.createStoragePrivateFile(file, new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {7, 8, 9}, FileManager.openFile(file));
        // saveFile takes only the file, and the contents are expected to stay 7, 8, 9 afterwards.
        FileManager.saveFile(file);
        assertArrayEquals(new byte[] {7, 8, 9}, FileManager.openFile(file));
        manager.deleteFile(file);
        assertFalse(file.exists());
        // Reading a deleted file gives null rather than an exception.
        assertNull(FileManager.openFile(file));
    }
}
