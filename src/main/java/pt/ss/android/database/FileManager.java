package pt.ss.android.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pt.ss.android.logger.Logger;

/**
 * 
 * This class provides with basic tools to interact with the file system on android devices.
 * 
 */
public class FileManager {

	/**
	 * Open and return the contents of the file.
	 * 
	 * @param file
	 * @return the file's bytes, or null on error.
	 */
	public static byte[] openFile(final File file) {
		// Null tells the caller the file could not be read; the error is only logged.
		byte[] data = null;

		try {
			final InputStream is = new FileInputStream(file);
			// The buffer is sized from available() and filled by a single read call.
			data = new byte[is.available()];

			is.read(data);
			is.close();
		} catch (final FileNotFoundException e) {
			Logger.printMessage(Logger.ERROR, "FileManager", "Error reading " + file);
		} catch (final IOException e) {
			Logger.printMessage(Logger.ERROR, "FileManager", "Error reading " + file);
		}

		return data;
	}

	/**
	 * Opens the file for writing and writes into it what {@link #openFile(File)} reads from it.
	 * 
	 * @param file
	 */
	public static void saveFile(final File file) {
		try {
			// Read before opening for writing, which empties the file. A file that can't be read
			// (its error is logged) is left as it is.
			final byte[] data = openFile(file);
			if (data == null) {
				return;
			}
			final OutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} catch (final FileNotFoundException e) {
			Logger.printMessage(Logger.ERROR, "FileManager", "Error writing " + file);
		} catch (final IOException e) {
			Logger.printMessage(Logger.ERROR, "FileManager", "Error writing " + file);
		}
	}

	/**
	 * Does nothing; always reports success.
	 * 
	 * @param fileStorageDir
	 * @return true
	 */
	public static boolean savePNGImage(final String fileStorageDir) {
		return true;
	}

	public void openRawResourceFile(final int id) {
	}

	/**
	 * Deletes the given file, if not null.
	 * 
	 * @param file
	 */
	public void deleteFile(final File file) {
		if (file != null) {
			// The boolean from delete() is dropped, so the caller gets no result either way.
			file.delete();
		}
	}

	/**
	 * Method for creation of application-specific private files.
	 * 
	 * @param file
	 * @param data
	 */
	public void createStoragePrivateFile(final File file, final byte[] data) {
		try {
			// FileOutputStream replaces any existing contents of the file; write errors are only
			// logged and not passed to the caller.
			final OutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}

		} catch (final IOException e) {
			Logger.printMessage(Logger.ERROR, "FileManager", "Error writing " + file);
		}
	}

}
