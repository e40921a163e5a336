// Stand-in for DropboxAPI of the Dropbox Core SDK v1 for Android (com.dropbox.client2), which no registry serves
// and whose service is retired. Only the members the app calls. An upload really stores the file, in the local
// folder <external storage>/Dropbox followed by the Dropbox path.
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<S extends AndroidAuthSession> {

	private final S mSession;

	public DropboxAPI(S session) {
		mSession = session;
	}

	public S getSession() {
		return mSession;
	}

	// Replaces the file stored under path; an unlinked session may not upload.
	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		if (!mSession.isLinked())
			throw new DropboxUnlinkedException();
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Dropbox" + path);
		return new UploadRequest(file, is, length, listener);
	}

	public static class UploadRequest {
		private final File mFile;
		private final InputStream mIn;
		private final long mLength;
		private final ProgressListener mListener;
		private volatile boolean mAborted;

		UploadRequest(File file, InputStream in, long length, ProgressListener listener) {
			mFile = file;
			mIn = in;
			mLength = length;
			mListener = listener;
		}

		public void abort() {
			mAborted = true;
		}

		// Copies the stream into the file; an aborted upload leaves no file.
		public void upload() throws DropboxException {
			try {
				mFile.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(mFile);
				long done = 0;
				try {
					byte[] buf = new byte[8192];
					int n;
					while (!mAborted && (n = mIn.read(buf)) > 0) {
						out.write(buf, 0, n);
						done += n;
						if (mListener != null)
							mListener.onProgress(done, mLength);
					}
				} finally {
					out.close();
					mIn.close();
				}
				if (mAborted) {
					mFile.delete();
					throw new DropboxPartialFileException();
				}
			} catch (IOException e) {
				throw new DropboxIOException(e);
			}
		}
	}
}
