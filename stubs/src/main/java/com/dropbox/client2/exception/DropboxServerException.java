// Stand-in for the exception of the same name in the Dropbox Core SDK v1 for Android, which no registry serves.
// The local stand-in store has no server, so nothing throws it.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public int error;
	public Error body = new Error();

	public static class Error {
		public String userError;
		public String error;
	}
}
