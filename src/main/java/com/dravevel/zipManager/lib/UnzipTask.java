/*
 * Extracts a zip archive into a destination folder on an AsyncTask worker thread, reporting start,
 * progress, errors and completion through the caller's status field and events. params[0] is the
 * archive path and params[1] the destination, which is joined directly to each entry name, so it
 * needs a trailing separator. Every entry passes isInsideFolder before anything is written.
 * Directory entries go through createDir, and file entries are streamed out in 8 KB chunks.
 * Cancellation is checked once per entry and once per chunk.
 */
package com.dravevel.zipManager.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

class UnzipTask extends AsyncTask<String, Integer, String> {

	private int _extractedFiles = 0;
    private long _totalBytes = 0;
    private long _extractedBytes = 0;
    /**
     * Becomes true at the first directory entry. Until then every file entry builds its parent
     * folders from its own name, and after that only when the parent folder is missing.
     */
    private boolean _areFoldersRecognizedByTargetZipFile;

	private Decompress _caller;

	public UnzipTask(Decompress caller) {
		super();
		_caller = caller;
		_areFoldersRecognizedByTargetZipFile = false;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		_caller._status = Decompress.INPROGRESS;
		_caller._events.onStarted();
	}

	@Override
	protected String doInBackground(String... params) {
		toTrace("params[1]: "+params[1]);

		// creating the folder
		createDir(params[1], "");

		FileInputStream inputStream = null;
		BufferedOutputStream out = null;
		try {

			toTrace("params[0]: "+params[0]);

			inputStream = new FileInputStream(params[0]);
			// The size of the compressed archive file, so it is measured in the same units as
			// zipIn.getBytesRead() in the progress formula.
			_totalBytes = inputStream.getChannel().size();
			ZipArchiveInputStream zipIn = new ZipArchiveInputStream(inputStream);
			ArchiveEntry zipEntry;
			int i = 0;

            toTrace("_totalBytes: "+_totalBytes);

			while ((zipEntry = zipIn.getNextEntry()) != null) {
                toTrace("while: "+i+" -----1 "+zipEntry);
                
				if (isCancelled()) {
					zipIn.close();
					return null;
				}

				// An entry such as "../x" under "/sd/out/" resolves to "/sd/x", so the whole
				// extraction stops with an IOException before anything is created outside the
				// folder.
				if (!isInsideFolder(params[1], zipEntry.getName())) {
					zipIn.close();
					throw new IOException("Entry is outside of the target folder: " + zipEntry.getName());
				}

				if (!zipEntry.isDirectory()) {
					// A file whose folder has no directory entry (or none seen yet) gets its parent
					// folders from the entry name: "a/b/c.txt" creates "a/" and then "a/b/".
					if(!_areFoldersRecognizedByTargetZipFile || !new File(params[1] + zipEntry.getName()).getParentFile().isDirectory())
					{
						String[] folderParts = zipEntry.getName().split("/");
						String fullFolderPath = "";
						
						for(int u = 0; u < folderParts.length; u++)
						{
							if(u < folderParts.length-1)
							{
								fullFolderPath += folderParts[u]+"/";
								
								toTrace("createDir: " + params[1] + fullFolderPath);
								createDir(params[1], fullFolderPath);
							}
						}
					} 

					FileOutputStream outputStream = new FileOutputStream(params[1] + zipEntry.getName());
					out = new BufferedOutputStream(outputStream);
					byte[] bytesIn = new byte[8192];
					int read = 0;

					while ((read = zipIn.read(bytesIn)) != -1) {
						if (isCancelled()) {
							out.flush();
							out.close();
							outputStream.close();
							zipIn.close();
							return null;
						}
						out.write(bytesIn, 0, read);
					}

					out.flush();
					out.close();
					outputStream.close();
					_extractedFiles++;

                    _extractedBytes = zipIn.getBytesRead();

                    toTrace("extractedBytes: "+_extractedBytes);
                    toTrace("_totalBytes: "+_totalBytes);

                    // The float cast avoids integer division to zero: 3,000,000 of 12,000,000
                    // archive bytes read gives 25.
                    publishProgress((int) ((float)_extractedBytes / _totalBytes * 100f));
				} else {
					// it's a directory
					_areFoldersRecognizedByTargetZipFile = true;

					createDir(params[1], zipEntry.getName());
					_extractedFiles++;
				}
				i++;
			}

			zipIn.close();

			// Sent after the loop so the caller always sees 100, even if the last computed
			// percentage fell short.
			publishProgress(100);
		} catch (Exception e) {
			Log.e("UnzipTask", "" + e);
			// Streams left open by the failure are released; closing the buffer closes its file.
			try {
				if (inputStream != null) inputStream.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
			// Runs on the worker thread, not the UI thread, and onPostExecute still follows with
			// taskFinished.
			_caller._events.onError("" + e);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		_caller._events.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// AsyncTask skips this after cancel() and calls onCancelled instead, so taskFinished
		// follows only a normal end or an error.
		_caller.taskFinished();

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		_caller._status = Decompress.READY;
	}

	/**
	 * Silently does nothing for names that resolve outside destinationFolder; mkdirs also creates
	 * any missing parents.
	 */
	private void createDir(String destinationFolder, String newFolderName) {
		if (!isInsideFolder(destinationFolder, newFolderName)) {
			return;
		}

		File newFolder = new File(destinationFolder + newFolderName);

		if ( !newFolder.isDirectory() ) {
			newFolder.mkdirs();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. An IOException
	 * counts as outside.
	 */
	private boolean isInsideFolder(String destinationFolder, String name) {
		try {
			String base = new File(destinationFolder).getCanonicalPath();
			String target = new File(destinationFolder + name).getCanonicalPath();
			// The appended separator keeps a sibling such as "/sd/out2" from matching the base
			// "/sd/out".
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void toTrace(String msg)
	{
		Log.i("UnzipTask", msg);
	}
}
