/*
 * Receives the cancel action that DownloadService puts on its progress notifications, stops the
 * matching AWS transfer through AwsTransferUtilityHelper, then broadcasts a close-system-dialogs
 * intent that collapses the notification shade.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import helper.AwsTransferUtilityHelper;

public class CancelActionReceiver extends BroadcastReceiver {
    public static final String ACTION_CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ACTION_CANCEL_DOWNLOAD)){
            String bookId = intent.getStringExtra("book_id");
            // A book id of "0" cancels every transfer instead of one.
            if(!bookId.equals("0")){
                AwsTransferUtilityHelper.cancelTransferUtility(bookId);
            } else {
                AwsTransferUtilityHelper.cancelAllTransferUtility();
            }
        }
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }
}
