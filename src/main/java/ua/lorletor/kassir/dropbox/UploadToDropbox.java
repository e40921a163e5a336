/*
 * Uploads one local file to a Dropbox folder on a background thread, replacing any file of the
 * same name, then reports the outcome in a toast. The constructor captures the file, its length
 * and the target folder, and builds a horizontal progress dialog whose cancel button aborts the
 * pending request. doInBackground builds and runs the upload request and turns each Dropbox
 * exception into a message in mErrorMsg. onPostExecute dismisses the dialog and shows the success
 * text or that message. It can also switch Wi-Fi off, and it deletes the local file when asked to
 * and the upload succeeded.
 */
package ua.lorletor.kassir.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ua.lorletor.kassir.utils.WiFiManager;

public class UploadToDropbox extends AsyncTask<Void, Long, Boolean> {

    private final ProgressDialog mDialog;
    private DropboxAPI<?> mApi;
    private String mPath;
    private File mFile;
    /**
     * Length taken once at construction and used as the divisor for progress percentages.
     */
    private long mFileLen;
    /**
     * Set by doInBackground only on failure and shown by onPostExecute when the result is false;
     * it stays null if no request was built and nothing was thrown.
     */
    private String mErrorMsg;
    private Context mContext;
    private boolean canDisableWiFi;
    private boolean deleteFileAfterUpload;

    /**
     * Written on the background thread in doInBackground and read on the UI thread by the dialog's
     * cancel button, which aborts it.
     */
    private DropboxAPI.UploadRequest mRequest;

    public UploadToDropbox(Context context, DropboxAPI<?> api,
                           String dropboxPath, File file, boolean turnOfWifi, boolean deleteFileAfter) {
        // The application context outlives any activity, so the toast shown after the task ends
        // does not depend on the caller's screen; the dialog still uses the given context.
        mContext = context.getApplicationContext();
        canDisableWiFi = turnOfWifi;
        deleteFileAfterUpload = deleteFileAfter;
        mFileLen = file.length();
        mApi = api;
        mPath = dropboxPath;
        mFile = file;
        mDialog = new ProgressDialog(context);
        // Progress is shown as a percentage in the range 0 to 100.
        mDialog.setMax(100);
        mDialog
                .setMessage("Загружаем " + file.getName());
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Aborting makes the running upload fail; the catch for
                // DropboxPartialFileException below maps such a failure to the cancelled-by-user
                // message.
                mRequest.abort();
            }
        });

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            // mPath is joined to the file name with no separator added, so it must end with a
            // slash, e.g. "/Backup/" plus "db.bak" gives "/Backup/db.bak".
            String path = mPath + mFile.getName();

            // Builds the request without sending anything; the listener is called at most every
            // 500 ms and forwards the bytes sent so far to onProgressUpdate through
            // publishProgress.
            mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
                    new ProgressListener() {
                        @Override
                        public long progressInterval() {
                            return 500;
                        }

                        @Override
                        public void onProgress(long bytes, long total) {
                            publishProgress(bytes);
                        }
                    });

            // upload() blocks until the whole file is sent or an exception is thrown, so true is
            // returned only after a complete upload.
            if (mRequest != null) {
                mRequest.upload();
                return true;
            }

        } catch (DropboxUnlinkedException e) {

            mErrorMsg = "Приложение не аутентифицировано.";

        } catch (DropboxFileSizeException e) {

            mErrorMsg = "Слишком большой файл";

        } catch (DropboxPartialFileException e) {

            mErrorMsg = "Загрузка отменена пользователем";

        } catch (DropboxServerException e) {

            if (e.error == DropboxServerException._401_UNAUTHORIZED) {

            } else if (e.error == DropboxServerException._403_FORBIDDEN) {

            } else if (e.error == DropboxServerException._404_NOT_FOUND) {

            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
            }
            // The server's user-facing message is preferred, and the raw error text is the
            // fallback.
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }

        } catch (DropboxIOException e) {

            mErrorMsg = "Ошибка сети. ";

        } catch (DropboxParseException e) {

            mErrorMsg = "Ошибка Dropbox .  ";

        } catch (DropboxException e) {
            // The specific Dropbox exceptions above extend DropboxException, so this general case
            // has to come after them.
            mErrorMsg = "Unknown error. ";

        } catch (FileNotFoundException e) {
            mErrorMsg = "Файл не найден: " + mFile.getName();
        } finally {
            // The stream is closed on every path, success or failure, and a failure to close is
            // ignored.
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }
        // Reached after any caught exception, or when the request builder returned null.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Rounds to the nearest percent: 250 of 1000 bytes gives 100.0 * 250 / 1000 + 0.5 = 25.5,
        // cast to 25.
        int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        if (result) {
            showToast("Файл успешно загружен");
        } else {
            showToast(mErrorMsg);
        }
        // Wi-Fi is switched off whether or not the upload succeeded, whenever the caller asked for
        // it.
        if (canDisableWiFi) {
            WiFiManager.turnOfWiFi();
        }

        // The file is deleted only after a successful upload.
        if (deleteFileAfterUpload && result) {
            mFile.delete();
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

}
