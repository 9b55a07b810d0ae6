/*
 * Downloads a book zip into the app's files directory and reports its progress both as a local
 * broadcast and as an ongoing notification with a cancel button. onHandleIntent decodes a Book and
 * an optional Aws object from JSON extras, posts the first notification, and starts an S3 transfer
 * whose listener drives progress, completion, cancel and error handling. A second path streams the
 * zip from the server through Retrofit and copies it chunk by chunk, with the same reporting. The
 * notification builder and manager fields are set by createDownloadNotification and used by every
 * later handler, so it must run first. Each book's notification is keyed by an int derived from
 * its id, so updates for one book replace only that book's notification.
 */
package service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.Gson;

import connection.RetrofitHelperKt;

import helper.AwsTransferUtilityHelper;
import helper.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import model.Aws;
import model.Book;
import model.Download;

import net.obtavel.edubook.MainActivity;
import net.obtavel.edubook.MyApplication;
import net.obtavel.edubook.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public class DownloadService extends IntentService {
    private Call<ResponseBody> callRequest;
    /**
     * Calls that setCancelDownload searches; each call's request tag is an Object array holding
     * that call's Book at index 0.
     */
    private List<Call<ResponseBody>> mArrayCallRequests = new ArrayList<>();
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Total size in whole megabytes, truncated: 10,485,760 bytes gives 10, and anything under
     * 1,048,576 bytes gives 0.
     */
    private int totalFileSize;

    /**
     * Static, so it is shared by every instance; it is replaced with the helper's instance each
     * time an S3 download starts.
     */
    private static TransferUtility transferUtility;

    public interface RetrofitInterface {
        @Streaming
        @POST("AppApi/DownloadBook")
        Call<ResponseBody> downloadBookCall(@Body RequestBody requestBody);
    }

    /**
     * Hands the created call back before it executes, so the caller can keep it and cancel it
     * later.
     */
    interface RequestCallInterface {
        void returnCallRequest(Call<ResponseBody> callRequest);
    }

    interface DownloadInterface {
        void onComplete();

        void onProgress(int progress, Download downloadInfo);

        void onFailed();
    }

    /**
     * IntentService needs a name for its worker thread; intents are handled one at a time on that
     * thread.
     */
    public DownloadService() {
        super("Download Service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The book_object extra is required here; aws_object may be absent.
        Book bookObject = new Gson().fromJson(intent.getStringExtra("book_object"), Book.class);
        Aws awsObject = null;
        if (intent.hasExtra("aws_object")) {
            awsObject = new Gson().fromJson(intent.getStringExtra("aws_object"), Aws.class);

        }

        // The notification is created before anything else because every handler below updates
        // notificationBuilder. Without an Aws object no transfer starts, and only this first
        // notification is posted.
        createDownloadNotification(bookObject);
        if (awsObject != null) {
            initDownloadAmazon(bookObject, awsObject);
        }

    }


    /**
     * Cancels the first call whose tagged Book has the given id, then also cancels callRequest.
     */
    private void setCancelDownload(String bId) {
        for (Call<ResponseBody> call : mArrayCallRequests) {
            Object[] tagObject = (Object[]) call.request().tag();
            Book book = (Book) tagObject[0];

            if (book.getId().equals(bId)) {
                call.cancel();
                break;
            }
        }
        callRequest.cancel();
    }


    /****
     * Amazon S3 download methods and handlers
     */

    private void initDownloadAmazon(Book bookObject, Aws awsObject) {
        // Any exception while setting up the transfer, whether from the helper or from starting
        // the download, ends as a download error.
        try {
            transferUtility = AwsTransferUtilityHelper.getInstance(awsObject, MyApplication.Companion.getAppContext());

            final String finalBookFileName;
            // A new version downloads beside the old file: id 12 with coupon A writes 12_A.zip
            // while 12.zip may still exist.
            String bookFileName = bookObject.getId() + ".zip";
            if (bookObject.getHasNewVersion()) {
                bookFileName = bookObject.getId() + "_" + bookObject.getCoupon() + ".zip";
            }

            File file = new File(getFilesDir(), bookFileName);
            TransferObserver observer = transferUtility.download(awsObject.getBucketName(), awsObject.getBookPath(), file);
            final int transferId = observer.getId();

            // Copied into a final local so the anonymous listener can capture it.
            finalBookFileName = bookFileName;
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED, CANCELED and FAILED are handled; other states, such as
                    // IN_PROGRESS or WAITING, pass through without any action.
                    if (TransferState.COMPLETED == state) {
                        //On Complete
                        if(bookObject.getHasNewVersion()){
                            // Swap versions: delete the file at the book's stored path, then
                            // rename the versioned zip to id.zip, so 12_A.zip becomes 12.zip.
                            File oldFile = new File(getFilesDir(), bookObject.getPath());
                            if(oldFile.exists()){
                                oldFile.delete();
                                LogHelper.INSTANCE.write("delete old file" + bookObject.getPath());
                            }

                            File newpath = new File(getFilesDir(), finalBookFileName);
                            String bookZipPath = bookObject.getId() + ".zip";
                            File oldpath = new File(getFilesDir(), bookZipPath);
                            if (newpath.exists()) {
                                newpath.renameTo(oldpath);
                                LogHelper.INSTANCE.write("Rename from " + finalBookFileName + " to " + bookZipPath);
                            }
                        }
                        onDownloadComplete(bookObject);
                    } else if (TransferState.CANCELED == state) {
                        //On cancel
                        LogHelper.INSTANCE.write("State CANCELED");
                        downloadCancel(bookObject);
                    } else if (TransferState.FAILED == state) {
                        //On failure
                        LogHelper.INSTANCE.write("State FAILED");
                        downloadError(bookObject);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Worked example: bytesTotal 10,485,760 gives totalFileSize 10, and
                    // bytesCurrent 3,145,728 gives a current size of 3.0 MB and a progress of 30.
                    totalFileSize = (int) (bytesTotal / Math.pow(1024, 2));
                    Download download = new Download();
                    download.setTotalFileSize(totalFileSize);
                    download.setBookId(bookObject.getId());

                    download.setTransferId(transferId);
                    // Rounds to two decimals: 1,500,000 bytes is 1.4305 MB, times 100 rounds to
                    // 143, divided by 100 gives 1.43.
                    double downloadedBytes = Math.round((double) bytesCurrent / Math.pow(1024, 2) * 100.0) / 100.0;
                    download.setCurrentFileSize(downloadedBytes);
                    int progress = (int) ((float) bytesCurrent / (float) bytesTotal * 100);
                    download.setProgress(progress);
                    sendNotification(download, bookObject);

                }

                @Override
                public void onError(int id, Exception ex) {
                    // A transfer error is reported the same way as the FAILED state.
                    downloadError(bookObject);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            downloadError(bookObject);
        }
    }


    /****
     * Direct server download methods and handlers
     */
    private void initDownload(Book bookObject, RequestCallInterface requestCall) {
        // Long timeouts, because a full book zip is streamed in a single response.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(240, TimeUnit.SECONDS)
                .readTimeout(240, TimeUnit.SECONDS)
                .build();

        // The custom call factory puts a one-slot tag array on every request; that slot later
        // holds the Book, so setCancelDownload can match calls to books.
        DownloadService.RetrofitInterface retrofitInterface = new Retrofit.Builder()
                .baseUrl("https://bookstore.example/api/")
                .client(okClient)
                .callFactory(
                        new okhttp3.Call.Factory() {
                            @Override
                            public okhttp3.Call newCall(Request request) {
                                // The tag array carries the call and, later, the book it downloads
                                request = request.newBuilder().tag(new Object[]{null}).build();
                                okhttp3.Call okCall = okClient.newCall(request);
                                ((Object[]) request.tag())[0] = okCall;
                                return okCall;
                            }
                        }
                )
                .build()
                .create(DownloadService.RetrofitInterface.class);


        // A JSON failure is only logged, and the request then goes out with whichever keys were
        // already put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_id", bookObject.getId());
            jsonObject.put("coupon", bookObject.getCoupon());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // addCommonParams adds the shared request fields, and its result replaces the object.
        jsonObject = RetrofitHelperKt.addCommonParams(jsonObject);

        Call<ResponseBody> callDownloadFile = retrofitInterface.downloadBookCall(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()));
        // Retrofit builds and caches the raw call when request() is read, so this is the same
        // tagged request that execute sends; storing the Book overwrites the OkHttp call the
        // factory placed in slot 0.
        Object[] arrayObject = (Object[]) callDownloadFile.request().tag();
        arrayObject[0] = bookObject;
        if (requestCall != null) {
            requestCall.returnCallRequest(callDownloadFile);
        }
        try {
            // execute blocks this worker thread until the response arrives; Retrofit gives a null
            // body for a non-success response, and downloadFile treats that as an error.
            ResponseBody responseBody = callDownloadFile.execute().body();
            downloadFile(responseBody, bookObject, null);
        } catch (IOException e) {
            e.printStackTrace();
            // Cancellation arrives as an IOException; a message containing "CANCEL" is treated as
            // a user cancel, and any other failure, one without a message too, as a download error.
            if (String.valueOf(e.getMessage()).contains("CANCEL")) {
                LogHelper.INSTANCE.write("CANCEL TRY/CATCH");
                downloadCancel(bookObject);
            } else {
                downloadError(bookObject);
            }
        }
    }


    /**
     * Copies the body into the versioned or plain zip, sending progress as it goes, then swaps
     * versions and reports completion. It returns true only when a body was written, and false
     * when the body is null.
     */
    private boolean downloadFile(ResponseBody body, Book bookObject, DownloadInterface downloadCallback) throws IOException {
        int count;

        // The body is read in 4 KB chunks through an 8 KB buffered stream.
        byte[] data = new byte[4096];
        String bookFileName = bookObject.getId() + ".zip";
        if (bookObject.getHasNewVersion()) {
            bookFileName = bookObject.getId() + "_" + bookObject.getCoupon() + ".zip";
        }

        Log.d("DOWNLOAD FILENAME", bookFileName);
        long fileSize = 0;
        if (body != null) {
            fileSize = body.contentLength();
            InputStream input = new BufferedInputStream(body.byteStream(), 8192);
            File outputFile = new File(getFilesDir(), bookFileName);
            OutputStream output = new FileOutputStream(outputFile);

            // timeCount counts the reports sent so far. A report goes out once the elapsed time
            // passes the next whole second; after a slow read, reports go out on consecutive
            // chunks until timeCount catches up.
            long total = 0;
            long startTime = System.currentTimeMillis();
            int timeCount = 1;

            while ((count = input.read(data)) != -1) {
                total += count;
                totalFileSize = (int) (fileSize / (Math.pow(1024, 2)));
                // Percent from long arithmetic: 524,288 of 1,048,576 bytes gives 50. contentLength
                // is -1 when the length is unknown (or 0), and progress then stays 0.
                int progress = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;


                long currentTime = System.currentTimeMillis() - startTime;
                Download download = new Download();
                download.setTotalFileSize(totalFileSize);
                download.setBookId(bookObject.getId());
                // Report progress at most once per second
                if (currentTime > 1000 * timeCount) {
                    double downloadedBytes = Math.round((double) total / Math.pow(1024, 2) * 100.0) / 100.0;
                    download.setCurrentFileSize(downloadedBytes);
                    download.setProgress(progress);
                    sendNotification(download, bookObject);
                    timeCount++;
                    if (downloadCallback != null) {
                        downloadCallback.onProgress(progress, download);

                    }
                }
                output.write(data, 0, count);
            }
            // Same version swap as the S3 path: delete the old file, then rename id_coupon.zip to
            // id.zip.
            if(bookObject.getHasNewVersion()){
                File oldFile = new File(getFilesDir(), bookObject.getPath());
                if(oldFile.exists()){
                    oldFile.delete();
                    LogHelper.INSTANCE.write("delete old file" + bookObject.getPath());
                }

                File newpath = new File(getFilesDir(), bookFileName);
                String bookZipPath = bookObject.getId() + ".zip";
                File oldpath = new File(getFilesDir(), bookZipPath);
                if (newpath.exists()) {
                    newpath.renameTo(oldpath);
                    LogHelper.INSTANCE.write("Rename from " + bookFileName + " to " + bookZipPath);
                }
            }

            onDownloadComplete(bookObject);
            if (downloadCallback != null) {
                downloadCallback.onComplete();
            }

            output.flush();
            output.close();
            input.close();
            return true;
        } else {
            // A null body counts as an error; the callback, when present, is told as well.
            downloadError(bookObject);
            if (downloadCallback != null) {
                downloadCallback.onFailed();
                return false;
            }
        }
        return false;

    }

    /**
     * Progress -1 tells broadcast receivers the download ended without a file. The notification
     * drops its progress bar, cancel button and ongoing flag, so the user can dismiss it.
     */
    private void downloadError(Book bookObject) {
        Download download = new Download();
        download.setBookId(bookObject.getId());
        download.setProgress(-1);
        sendBroadcastIntent(download);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.mActions.clear();
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentText("Download Error (" + bookObject.getTitle() + ")");
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Download Error (" + bookObject.getTitle() + ")"));
        notificationManager.notify(stringToBigInteger(bookObject.getId()), notificationBuilder.build());
    }

    /**
     * Sends the same -1 progress as downloadError; only the notification text tells a cancel apart
     * from an error.
     */
    private void downloadCancel(Book bookObject) {
        Download download = new Download();
        download.setBookId(bookObject.getId());
        download.setProgress(-1);
        sendBroadcastIntent(download);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.mActions.clear();
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentText("Download Canceled (" + bookObject.getTitle() + ")");
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Download Canceled (" + bookObject.getTitle() + ")"));
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(stringToBigInteger(bookObject.getId()), notificationBuilder.build());
    }


    /**
     * Broadcasts the progress, then rebuilds the notification. The cancel intent carries the book
     * id, which CancelActionReceiver uses to cancel just this book's transfer.
     */
    private void sendNotification(Download download, Book bookObject) {
        sendBroadcastIntent(download);
        Intent intent = new Intent(MyApplication.Companion.getAppContext(), CancelActionReceiver.class);
        intent.setAction(CancelActionReceiver.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("book_id", bookObject.getId());
        // Each book's notification id is its request code, so every book keeps its own cancel action.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(MyApplication.Companion.getAppContext(), stringToBigInteger(bookObject.getId()), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Actions are cleared first because addAction appends, and each update would otherwise add
        // another Cancel button.
        notificationBuilder.mActions.clear();
        notificationBuilder.addAction(R.drawable.ic_close_pressed, getString(R.string.cancel), cancelIntent);
        notificationBuilder.setProgress(100, download.getProgress(), false);
        // The current size is in megabytes, while the total is the book's own size field as
        // stored.
        notificationBuilder.setContentText("Downloading " + bookObject.getTitle() + "\n" + download.getCurrentFileSize() + "/" + bookObject.getSize());
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Downloading " + bookObject.getTitle() + "\n" + download.getCurrentFileSize() + "/" + bookObject.getSize()));
        notificationManager.notify(stringToBigInteger(bookObject.getId()), notificationBuilder.build());
    }


    /**
     * Sent as a local broadcast under MainActivity's progress action, so only receivers inside
     * this app get the Download.
     */
    private void sendBroadcastIntent(Download download) {
        Intent intent1 = new Intent(MainActivity.Companion.getMESSAGE_PROGRESS());
        intent1.putExtra("download", download);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent1);
    }

    /**
     * Progress 100 marks completion for receivers. Sound and vibration are cleared so the final
     * update makes no noise.
     */
    private void onDownloadComplete(Book bookObject) {
        Download download = new Download();
        download.setBookId(bookObject.getId());
        download.setProgress(100);
        sendBroadcastIntent(download);

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        // Removes any notification with id 0; the book's own notification is updated below, not
        // removed.
        notificationManager.cancel(0);
        notificationBuilder.mActions.clear();
        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(new long[]{0L});
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("Book Downloaded (" + bookObject.getTitle() + ")");
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Book Downloaded (" + bookObject.getTitle() + ")"));
        notificationManager.notify(stringToBigInteger(bookObject.getId()), notificationBuilder.build());
    }

    /**
     * Reads the id's bytes in the platform default charset as a big-endian two's-complement number
     * and keeps its low 32 bits, e.g. "1" is byte 49 and gives 49. Different ids can therefore map
     * to the same int.
     */
    private int stringToBigInteger(String str) {
        BigInteger in = new BigInteger(str.getBytes());
        return in.intValue();
    }

    private void createDownloadNotification(Book bookObject) {
        // Resets both shared fields for this book; the builder uses the app's notification channel
        // id.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "net.obtavel.edubook.ANDROID")
                // Set the title, text, and icon
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), android.R.drawable.stat_sys_download))
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Downloading " + bookObject.getTitle())
                .setTicker("Downloading Book")
                .setColor(ContextCompat.getColor(MyApplication.Companion.getAppContext(), R.color.colorPrimary))
                .setOngoing(true)
                .setSound(null)
                .setVibrate(new long[]{0L})
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        // setPriority takes a PRIORITY_ constant on every version, not an importance constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // Build the notification and issue it with notification manager.
        notificationManager.notify(stringToBigInteger(bookObject.getId()), notificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The download notifications are keyed by book, so all of them are cleared.
        if (notificationManager != null) notificationManager.cancelAll();
    }
}
