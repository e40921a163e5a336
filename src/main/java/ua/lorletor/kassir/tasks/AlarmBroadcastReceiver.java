package ua.lorletor.kassir.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;

import ua.lorletor.kassir.ExpImpActivity;
import ua.lorletor.kassir.db.StaticReports;
import ua.lorletor.kassir.dropbox.Auth;
import ua.lorletor.kassir.dropbox.UploadToDropbox;
import ua.lorletor.kassir.utils.WiFiManager;

/**
 * Runs the scheduled task named in the "taskname" extra. Tasks are matched by a substring of their
 * display name, so renaming a task stops it from matching.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    Context mCont;
    boolean weAreTurnWiFi = false;

    @Override
    public void onReceive(Context context, final Intent intent) {

        mCont = context;
        // The task runs on a thread of its own: checkNetwork may wait about 90 s, far longer than
        // a receiver may hold the main thread.
        new Thread(new Runnable() {
            public void run() {
                File mFile;
                String taskname = intent.getStringExtra("taskname");
                boolean saveToDropBox = intent.getBooleanExtra("saveToDropBox", false);
                if (taskname.contains("Архивация")) {
                    Log.d("BACKUP", "START");
                    mFile = ExpImpActivity.BackUpDbStat();
                    if (mFile != null) {
                        if (saveToDropBox) {
                            if (checkNetwork()) {
                                // Backups stay on the device after upload. Sales reports
                                // pass true and are deleted afterwards.
                                saveToDropBox(mFile, Auth.ROOT_DIR + "/Backup/", false);
                            }
                        }
                    }
                } else if (taskname.contains("Отчет о продажах")) {
                    mFile = StaticReports.Prodagi(mCont);
                    if (mFile != null) {
                        if (saveToDropBox) {
                            if (checkNetwork()) {
                                saveToDropBox(mFile, Auth.ROOT_DIR + "/Reports/", true);
                            }
                        }
                    }
                } else if (taskname.contains("Загрузка заказов")) {
                    if (checkNetwork()) {
                        // TODO Вызываем класс синхронизации.
                        if (weAreTurnWiFi) WiFiManager.turnOfWiFi();
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread (onReceive's own, not the main one). With no network it turns
     * Wi-Fi on and polls 45 times at 2 s, about 90 s in all. It also records that Wi-Fi was
     * turned on here.
     */
    public boolean checkNetwork() {
        // Если, подключения к сети нет
        if (!isNetworkAvailable()) {
            // то включаем WiFi
            WiFiManager.turnOnWiFi();
            weAreTurnWiFi = true;

            // и в цикле проверяем подключение к сети
            for (int i = 0; i < 45; i++) {
                try {
                    // т.к. на подключении тоже уходит время,
                    // то сделал паузу в две секунды
                    Thread.sleep(2000);
                    if (isNetworkAvailable()) {
                        // если во время этих 45-ти попыток мы все же
                        // подключились, то возвращаем true и выходим
                        return true;
                    }
                    // если не вышли, то попробуем еще раз
                } catch (InterruptedException e) {
                    // An interrupted sleep still uses up one of the 45 attempts, without checking
                    // the network.
                    e.printStackTrace();
                }

            }
            // если же 45 попыток исчерпаны, то выключим WiFi и вернем false
            WiFiManager.turnOfWiFi();
            return false;
        }
        // если же сеть изначально была подключена,
        // то вернем сразу true
        return true;
    }

    public void saveToDropBox(final File file, final String dir, final boolean delFile) {
        final DropboxAPI<AndroidAuthSession> mApi = Auth.getMAPI(mCont);
        // The upload, its dialog and its AsyncTask are made on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                UploadToDropbox upload = new UploadToDropbox(mCont, mApi, dir, file,
                        weAreTurnWiFi, delFile);
                upload.execute();
            }
        });
    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mCont
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
