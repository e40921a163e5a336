// Stand-in for the exception of the same name in the Dropbox Core SDK v1 for Android, which no registry serves.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

	public DropboxIOException(IOException cause) {
		super(cause);
	}
}
