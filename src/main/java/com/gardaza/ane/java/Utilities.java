/*
 * File and URI helpers: an empty-string check, the extension of a URI's last path segment, and a
 * byte-for-byte copy of one file into another.
 */
package com.gardaza.ane.java;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** The extension of the URI's last path segment without its dot, or "" when it has none. */
	public static String getFileExt(Uri uri) {
		String name = uri.getLastPathSegment();
		// Only the last dot counts, so "clip.tar.gz" gives "gz". A name with no dot, or no last
		// segment at all, gives -1 and so "".
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static void fileCopy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// Opened inside the outer try, so the input stream is still closed when the output
			// file cannot be opened.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
