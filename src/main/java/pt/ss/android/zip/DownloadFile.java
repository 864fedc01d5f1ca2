package pt.ss.android.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import pt.ss.android.logger.Logger;
import pt.ss.android.server.ProgressAsyncTask;

public class DownloadFile {
    
    /**
     * 8 KiB buffer, used only by copyStream. The progress download uses its own 1024-byte buffer.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    
	/**
	 * Download a file into the indicated file, publishing the progress to the task.
     * @param task 
     *            The task that receives the progress and may cancel the download.
	 * @param strUrl
	 *            The url to get the data.
     * @param zipFile 
     *            The file where the data is written.
	 */
    public static void download(ProgressAsyncTask<?, Integer, ?> task, String strUrl, File zipFile) {
        
        // Both streams start null, so the finally block closes only the ones actually opened.
        InputStream input = null;
        OutputStream output = null;
        
        try {
            URL url = new URL(strUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            
            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();
            Logger.i(task, "The file has " + fileLength + " bytes.");
            
            output = new FileOutputStream(zipFile);
            
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            long percentage;
            // Cancellation is checked after each read, so a cancelled task stops after at most one
            // more chunk. The partly written file is left in place.
            while ((count = input.read(data)) != -1 && !task.isCancelled()) {
                total += count;

                // Computed in long so that 100 * total cannot overflow int. For example, 3072 of
                // 10240 bytes gives 30. Without a length (-1) no progress is published.
                if (fileLength > 0) {
                    percentage = (100 * total / fileLength);
                    
                    // publishing the progress....
                    task.updateProgress((int)percentage);
                }
                output.write(data, 0, count);
            }
            
        } catch (IOException e) {
            // IO failures are rethrown unchecked after the finally block has closed both streams.
            throw new RuntimeException(e);
            
        } finally {
            if (input != null) {
            	try {
            		input.close();
				} catch (Exception e) {
					//ignore
				}
            }
            if (output != null) {
            	try {
            		// Errors while closing are ignored, so they cannot replace an exception that
            		// is already propagating.
            		output.flush();
            		output.close();
				} catch (Exception e) {
					//ignore
				}
            }
        }
    }
	
	/**
	 * Copies into a temporary file in tempFolder and moves it to path only after the whole copy
	 * succeeds, so a failed copy leaves no partial data at path.
	 */
	public static void download(String url, File path, File tempFolder){
		InputStream in = null;
		OutputStream image = null;
        File tempFile = null;
		
        try {
        	tempFile = File.createTempFile("download", ".tmp", tempFolder);
        	
			in = new URL(url).openStream();
			image = new BufferedOutputStream(new FileOutputStream(tempFile));
			
			copyStream(in, image);
			// Closed before the move, so a failing final write is an error and no partial file
			// reaches path.
			image.close();
			
			if (!tempFile.renameTo(path)) {
				throw new IOException("Could not move " + tempFile + " to " + path);
			}
			// Clearing tempFile stops the finally block from deleting the renamed file.
			tempFile = null;
			
        } catch (IOException e) {
            throw new RuntimeException(e);
            
        } finally {
        	// Any failure, the move included, deletes the temporary file.
        	if(tempFile != null){
        		try {
					tempFile.delete();
				} catch (Exception e) {
					//ignore
				}
            }
        	if(in != null){
        		try {
					in.close();
				} catch (Exception e) {
					//ignore
				}
            }
            if(image != null){
            	try {
            		image.close();
				} catch (Exception e) {
					//ignore
				}
            }
        }
		
	}

	public static void copyStream(InputStream is, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// A fresh buffer is allocated for each call.
		copyStream(is, out, buffer, BUFFER_SIZE);
	}
	
	/**
	 * Reads up to size bytes per pass, so size must not exceed buffer.length. Neither stream is
	 * closed here; the caller owns both.
	 */
	public static void copyStream(InputStream is, OutputStream out, byte[] buffer, int size)
            throws IOException {
        int read;
        
        try {
            while ((read = is.read(buffer, 0, size)) != -1) {
                out.write(buffer, 0, read);
            }
            
        } catch (IOException e) {
            throw e;
        }
        
    }
}
