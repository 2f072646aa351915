/*
 * Deletes files on an AsyncTask worker thread and sends one combined result to a callback on the
 * main thread.
 */
package com.mivorio.dev844351.app1016293;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The &= operator does not short-circuit, so every file is tried even after one fails;
			// with no paths the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// With a null callback the task deletes the files and reports nothing.
		if (callback != null) {
			callback.onDeleteResult(deleted);
		}
	}
}
