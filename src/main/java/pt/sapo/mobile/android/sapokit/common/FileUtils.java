package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.exception.SapoKitException;

/**
 * <p>
 * This class functions as a facility to access different types of files.
 * </p>
 */
public class FileUtils {
	private static final String TAG = "FileUtils";
	
	/**
	 * <p>
	 * This method is used to convert the given {@code String} representing a
	 * JSON, to make it easier to read, organized and human-readable, and to
	 * write it into a file.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param filename
	 *            A String representing the name of the file you wish to write.
	 * @param jsonString
	 *            A String representing the JSON string to be converted.
	 * @throws SapoKitException
	 *             If any error occurs during the parsing, file creation or
	 *             output.
	 */
	public static void writeJSONStringToAndroidFile(Context context,
			final String filename, final String jsonString) throws SapoKitException {

		String jsonToWrite;
		try {
			JSONObject jsonContent = new JSONObject(jsonString);

			// The JSON is re-serialized with four spaces of indentation per nesting level, so
			// {"a":{"b":1}} is written over several indented lines.
			jsonToWrite = jsonContent.toString(4);
		} catch (JSONException e) {
			Log.e(TAG,
					"writeJSONStringToAndroidFile() - Error in converting String to JSON",
					e);
			
			// Parse failures use code 1, the same code as the write failures below. A string that
			// is not a JSON object, such as a top-level array, also ends here.
			throw new SapoKitException(e.getMessage(), 1);
		}

		writeStringToAndroidFile(context, filename, jsonToWrite);
	}
	
	/**
	 * <p>
	 * This method is used to write a {@code String} into a file.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param filename
	 *            A String representing the name of the file you wish to write.
	 * @param textFile
	 *            A String representing the String to be written.
	 * @throws SapoKitException
	 *             If any error occurs during the file creation or writing.
	 */
	public static void writeStringToAndroidFile(final Context context,
			final String filename, final String textFile) throws SapoKitException {

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {

			// MODE_PRIVATE replaces any existing content of the file; nothing is appended.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// UTF-8 is named explicitly so the bytes do not depend on the device's default
			// charset. The readers in this class decode with the same charset.
			osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));

			osw.write(textFile);

			osw.flush();
			osw.close();

		} catch (FileNotFoundException e) {

			Log.e(TAG,
					"writeStringToAndroidFile() - File not found: "
							+ e.getMessage());
			throw new SapoKitException(e.getMessage(), 1);
		} catch (IOException e) {

			Log.e(TAG,
					"writeStringToAndroidFile() - Impossible to write to file: "
							+ e.getMessage());
			throw new SapoKitException(e.getMessage(), 1);
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * <p>
	 * This method is used to append a {@code String} to a file stored on the
	 * SD Card.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param filename
	 *            A String representing the name of the file you wish to write.
	 * @param textFile
	 *            A String representing the String to be written.
	 * @throws SapoKitException
	 *             If any error occurs during the file creation or writing.
	 */
	public static void writeStringToSdcardFile(Context context, String filename,
			String textFile) throws SapoKitException {

		OutputStreamWriter osw = null;
		FileOutputStream fos = null;

		try {
			File sdCardFile = Environment.getExternalStorageDirectory();

			// Only the root of external storage is checked. When it is unmounted or read-only, the
			// method throws before creating anything.
			if (!sdCardFile.canWrite()) {
				Log.e(TAG,
						"writeStringToSdcardFile() - Impossible to write to file.");
				throw new SapoKitException("Impossible to write to file.");
			}

			File txtFile = new File(sdCardFile, filename);

			// The true argument opens the file in append mode, so repeated calls add text to the
			// same file on external storage.
			fos = new FileOutputStream(txtFile, true);

			if (fos != null) {

				osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));

				osw.write(textFile);

				osw.flush();
				osw.close();
			}
		} catch (FileNotFoundException e) {

			Log.e(TAG,
					"writeStringToSdcardFile() - File not found: "
							+ e.getMessage());
			throw new SapoKitException(e.getMessage(), 1);
		} catch (IOException e) {

			Log.e(TAG,
					"writeStringToSdcardFile() - Impossible to write to file: "
							+ e.getMessage());
			throw new SapoKitException(e.getMessage(), 1);
		} finally {

			if (fos != null) {

				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			if (osw != null) {

				try {
					osw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * <p>
	 * Delegate method for
	 * {@link #readAndroidFileToString(Context, String, long)}, with the maximum
	 * time set to {@code 0}. In this case, the file is read in any case.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param fileName
	 *            A String representing the name of the file you wish to read.
	 * @return A String with the content of the file.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading.
	 */
	public static String readAndroidFileToString(Context context,
			String fileName) throws SapoKitException {
		// Passing 0 skips the age check, so this overload throws on a missing file rather than
		// returning null.
		return readAndroidFileToString(context, fileName, 0);
	}

	/**
	 * <p>
	 * This method reads data from a text file to a String, where the data was
	 * stored on a private Android location.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param fileName
	 *            A String representing the name of the file you wish to read.
	 * @param millisecondsToHold
	 *            A {@code long} with the maximum age in milliseconds of the
	 *            file; an older file is deleted instead of read. A value of
	 *            {@code 0} or less disables this check.
	 * @return A String with the content of the file, or {@code null} if the
	 *         file does not exist or was deleted for being too old.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading.
	 */
	public static String readAndroidFileToString(Context context,
			String fileName, long millisecondsToHold) throws SapoKitException {

		FileInputStream fis = null;
		InputStreamReader isr = null;
		String fileFinalContent = null;

		try {
			// When the age check is off (0 or less), a missing file is not special-cased:
			// openFileInput fails and the caller gets a SapoKitException with code 0 instead of
			// null.
			if (millisecondsToHold > 0) {

				File file = context.getFileStreamPath(fileName);

				if (!file.exists()) {

					Log.w(TAG,
							"readAndroidFileToString() - File '" + fileName
									+ "' does not exist");
					return null;
				}

				long datetime = file.lastModified();
				long fileMilliseconds = new Date(datetime).getTime();
				long currentTime = System.currentTimeMillis();

				boolean deleted = false;

				// For example, with millisecondsToHold 3600000 (one hour) and a file last modified
				// 90 minutes ago, the difference of 5400000 exceeds the limit, so the file is
				// deleted and null is returned.
				if (currentTime - fileMilliseconds > millisecondsToHold) {
					deleted = file.delete();
				}

				Log.w(TAG,
						"readAndroidFileToString() - File '" + fileName
								+ "' was" + (deleted ? "" : " not")
								+ " deleted.");

				// If the deletion fails, the stale file is still read and returned.
				if (deleted) {
					return null;
				}
			}

			fis = context.openFileInput(fileName);

			char[] inputBuffer = new char[1024];
			StringBuilder content = new StringBuilder();

			isr = new InputStreamReader(fis, Charset.forName("UTF-8"));

			for (int n; (n = isr.read(inputBuffer)) != -1;) content.append(inputBuffer, 0, n);
			isr.close();

			fileFinalContent = content.toString();
		} catch (Exception e) {
			Log.e(TAG,
					"readAndroidFileToString() - Impossible to read file "
							+ fileName + " from system.", e);
			// Every read failure, including a missing file when the age check is off, becomes code
			// 0.
			throw new SapoKitException(e.getMessage(), 0);
		} finally {

			if (isr != null) {

				try {
					isr.close();
				} catch (IOException e) {
				}
			}

			if (fis != null) {

				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return fileFinalContent;
	}
	
	/**
	 * <p>
	 * This method reads data from a {@link File} and returns it as a String.
	 * </p>
	 * 
	 * <p>
	 * <b>Note: </b>Convenience method when accessing other applications files,
	 * (ex.: SD card).
	 * </p>
	 * 
	 * @param file
	 *            An Android {@link File} object.
	 * @return A String with the contents of a given {@link File}.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading.
	 */
	public static String readFileToString(File file) throws SapoKitException {
		return readFileToString(file.getAbsolutePath());
	}
	
	/**
	 * <p>
	 * This method retrieves data from an external file local path.
	 * </p>
	 * 
	 * <p>
	 * <b>Note: </b>Convenience method when accessing other applications files,
	 * (ex.: SD card).
	 * </p>
	 * 
	 * @param filePath
	 *            A String with the full file path.
	 * @return A String with the contents of a given {@link File}.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading.
	 */
	public static String readFileToString(String filePath)
			throws SapoKitException {

		String fileFinalContent = null;

		FileInputStream fis = null;

		try {

			try {
				fis = new FileInputStream(filePath);
				fileFinalContent = readInputStreamToString(fis);
			} catch (IOException e) {
				Log.e(TAG, "readFileToString() - Impossible to open file "
						+ filePath + " from system: " + e.getMessage());
				throw new SapoKitException(e.getMessage(), 0);
			}
		} finally {

			// On normal paths readInputStreamToString has already closed fis. A second close of a
			// FileInputStream has no effect.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return fileFinalContent;
	}
	
	/**
	 * <p>
	 * Utility method for reading {@link InputStream}s to Strings.
	 * </p>
	 * 
	 * @param inputStream
	 *            An {@link InputStream} object.
	 * @return A String with the contents of a given {@link InputStream}.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading.
	 */
	public static String readInputStreamToString(InputStream inputStream)
			throws SapoKitException {

		String inputStreamAsString = null;

		InputStreamReader isr = null;

		try {
			char[] chars = new char[1024];
			StringBuilder content = new StringBuilder();
			isr = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			for (int n; (n = isr.read(chars)) != -1;) content.append(chars, 0, n);
			inputStreamAsString = content.toString();
		} catch (Exception e) {
			Log.e(TAG,
					"readInputStreamToString() - Impossible to read InputStream from system: "
							+ e.getMessage());
			throw new SapoKitException(e.getMessage(), 0);
		} finally {
			if (isr != null) {
				try {
					// Closing the reader also closes the given stream, so the caller's stream is
					// closed after this returns, whether or not reading succeeded.
					isr.close();
				} catch (IOException e) {
				}
			}
		}

		return inputStreamAsString;
	}
	
	/**
	 * <p>
	 * Utility method for deleting several files from the application at once.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param filenames
	 *            One or more String representing the name of the file(s) you
	 *            wish to delete.
	 */
	public static void deleteFiles(Context context, String... filenames) {

		for (String filename : filenames) {
			// The results of delete are ignored, and names that do not exist are skipped silently.
			context.getFileStreamPath(filename).delete();
		}
	}
	
	/**
	 * <p>
	 * Utility method for deleting several files from the application at once.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param filenames
	 *            One or more String representing the name of the file(s) you
	 *            wish to delete.
	 * @return An int reflecting the number of deleted files.
	 */
	public static int deleteFiles(Context context, ArrayList<String> filenames) {

		int numberOfDeletedFiles = 0;

		for (String filename : filenames) {
			// Only successful deletions are counted. For example, three names where one file does
			// not exist return 2.
			if (context.getFileStreamPath(filename).delete()) {
				numberOfDeletedFiles++;
			}
		}

		return numberOfDeletedFiles;
	}
	
	/**
	 * <p>
	 * Given a directory, represented by a {@link File}, this method recursively
	 * deletes its children and then the directory.
	 * </p>
	 * 
	 * @param f
	 *            An Android {@link File} representing the file or directory you
	 *            wish to delete.
	 * @return {@code true} if the file was deleted; {@code false} otherwise.
	 */
	public static boolean delete(File f) {
		// Children go first because File.delete removes a directory only when it is empty. The
		// return value reflects only f itself, not whether every child was removed.
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				delete(c);
		}
		return f.delete();
	}
	
	
	/**
	 * <p>
	 * This method allows you to zip a series of file and store them on the SD
	 * card.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param zipFilename
	 *            A String representing the name of the file you wish to write.
	 * @param filesToZip
	 *            A series of {@link File}s that you want to zip.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading or writing., or
	 *             if you lack permission to write to the SDCard.
	 */
	public static void zipFilesToSdCard(Context context, String zipFilename,
			File... filesToZip) throws SapoKitException {

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream in = null;

		try {
			final byte buf[] = new byte[1024];

			File sdCardFile = Environment.getExternalStorageDirectory();

			if (!sdCardFile.canWrite()) {
				Log.e(TAG,
						"zipFilesToSdCard() - Impossible to write to file.");
				// The catch below also catches this exception and rethrows it with code 2, keeping
				// its message.
				throw new SapoKitException("Impossible to write to file.");
			}

			File zipFile = new File(sdCardFile, zipFilename);

			// An existing archive with the same name is overwritten, not appended to.
			fos = new FileOutputStream(zipFile);

			zos = new ZipOutputStream(fos);
			zos.setLevel(Deflater.DEFAULT_COMPRESSION);

			for (File fileToZip : filesToZip) {

				in = new FileInputStream(fileToZip);

				// Each entry is named by the file's path as given, so the archive mirrors that
				// directory structure.
				zos.putNextEntry(new ZipEntry(fileToZip.getPath()));

				int len;
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}

				zos.closeEntry();

				// Each input is closed before the next one is opened. The finally block only
				// closes the input that was open when a failure occurred.
				in.close();
			}

		} catch (Exception e) {
			Log.e(TAG, "zipFilesToSdCard() - Impossible to ZIP file.");
			// All zip failures, including the storage check above, are reported with code 2.
			throw new SapoKitException(e.getMessage(), 2);
		} finally {

			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * <p>
	 * This method allows you to zip a series of file and store them on the
	 * application files directory.
	 * </p>
	 * 
	 * @param context
	 *            A Context object.
	 * @param zipFilename
	 *            A String representing the name of the file you wish to write.
	 * @param filesToZip
	 *            A series of {@link File}s that you want to zip.
	 * @throws SapoKitException
	 *             If any error occurs during the file reading or writing.
	 */
	public static void zipFilesToAppStorage(Context context, String zipFilename,
			File... filesToZip) throws SapoKitException {

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream in = null;

		try {
			final byte buf[] = new byte[1024];

			fos = context.openFileOutput(zipFilename, Context.MODE_PRIVATE);

			zos = new ZipOutputStream(fos);

			zos.setLevel(Deflater.DEFAULT_COMPRESSION);

			for (File fileToZip : filesToZip) {

				in = new FileInputStream(fileToZip);

				zos.putNextEntry(new ZipEntry(fileToZip.getPath()));

				int len;
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}

				zos.closeEntry();

				in.close();
			}

		} catch (Exception e) {

			Log.e(TAG,
					"zipFilesToAppStorage() - Impossible to ZIP file.");
			throw new SapoKitException(e.getMessage(), 2);
		} finally {

			if (in != null) {

				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (zos != null) {

				try {
					// closeEntry finishes any entry left open by a failure in the middle of a
					// copy, before the archive is closed.
					zos.closeEntry();
					zos.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * <p>
	 * Utility method for copying contents from one {@link File} to the other.
	 * </p>
	 * 
	 * @param fromStream
	 *            A {@link FileInputStream} stream.
	 * @param toStream
	 *            A {@link FileOutputStream} stream.
	 * @throws IOException
	 *             If an IO error occurs while reading, writing or flushing.
	 */
	public static void cp(FileInputStream fromStream, FileOutputStream toStream)
			throws IOException {
		try {
			final byte buf[] = new byte[8192];

			int len;
			// The copy moves 8 KB at a time and stops when read returns 0 or -1.
			while ((len = fromStream.read(buf)) > 0) {
				toStream.write(buf, 0, len);
			}
		} finally {
			// The output is flushed even when the copy fails. Neither stream is closed here, so
			// the caller keeps ownership of both.
			if (toStream != null) {
				toStream.flush();
			}
		}
	}
}
