package ua.lorletor.kassir;

import android.content.Context;
import android.content.Intent;

/**
 * Constants and a broadcast helper used across the package.
 */
public final class CommonUtilities {
	
    // give your server registration url here
    static final String SERVER_URL = "http://gcm-server.example";
    
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM89";

    /**
     * Receivers filter on this exact string, so any change must match on both sides.
     */
    static final String DISPLAY_MESSAGE_ACTION ="ua.lorletor.kassir.DISPLAY_MESSAGE";//пакет + action

    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
 
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
