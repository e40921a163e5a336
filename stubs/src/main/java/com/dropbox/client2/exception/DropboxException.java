// Stand-in for the exception of the same name in the Dropbox Core SDK v1 for Android, which no registry serves.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException() {
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
