// Stand-in for ProgressListener of the Dropbox Core SDK v1 for Android (com.dropbox.client2), which no registry serves.
package com.dropbox.client2;

public abstract class ProgressListener {

	// Milliseconds between two progress reports.
	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
