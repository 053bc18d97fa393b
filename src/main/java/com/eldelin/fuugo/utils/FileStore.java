/*
 * Reads and writes whole UTF-8 text files in the app's private files directory. Any IO failure
 * becomes null or false, not an exception. WriteParams bundles one write's arguments so that
 * WriteTask can run several writes in order on an AsyncTask background thread.
 */
package com.eldelin.fuugo.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files in the app's private storage.
 */
public final class FileStore {

	/** The file's text, or null when it cannot be read */
	public static String read(Context context, String fileName) {
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Decoding happens only after all bytes are read, so a multi-byte character split
			// across two chunks still decodes whole.
			return out.toString("UTF-8");
		} catch (IOException exception) {
			return null;
		}
	}

	public static boolean write(Context context, String content, String fileName) {
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException exception) {
			return false;
		}
	}

	public static final class WriteParams {
		final Context context;
		final String content;
		final String fileName;

		public WriteParams(Context context, String content, String fileName) {
			this.context = context;
			this.content = content;
			this.fileName = fileName;
		}
	}

	/** Writes each file off the main thread */
	public static final class WriteTask extends AsyncTask<WriteParams, Void, Void> {
		@Override
		protected Void doInBackground(WriteParams... params) {
			for (WriteParams param : params) {
				// The boolean result is dropped; a failed write does not stop the later params
				// from being written.
				write(param.context, param.content, param.fileName);
			}
			return null;
		}
	}
}
