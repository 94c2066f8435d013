package com.garvelio.youtube;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garvelio.R;
import com.garvelio.dropbox.DropBox;
import com.garvelio.utils.Log;
import com.garvelio.utils.Utils;
import com.garvelio.youtube.utils.YTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues upload requests and runs them one at a time on a single background thread. Progress and
 * results go to the main-thread handler, which shows toasts and notifications.
 */
public class YoutubeService extends Service implements Handler.Callback
{

    /**
     * to which account you want to upload the file.
     */
    public final static int TO_YOUTUBE = 2;
    /**
     * TO_NAVCAM selects the first YoutubeMethods flag as true. Every account value except
     * TO_DROPBOX, including a missing one, takes the YouTube path.
     */
    public final static int TO_NAVCAM = 3;
    public final static int TO_DROPBOX = 4;

    /**
     * Variables to differentiate file path in different cases
     */
    public final static String INTENT_EXTRA_UPLOAD_FILE = "upload_file";
    public final static String INTENT_EXTRA_APP_FILE = "app_file";

    /**
     * Intent extra keys for the target account, the tags and the title of the uploaded file
     */
    public final static String INTENT_EXTRA_TO_WHICH_ACCOUNT = "toWhichAcnt";
    public final static String INTENT_EXTRA_TAG = "tag";
    public final static String INTENT_EXTRA_TITLE = "title";

    /**
     * Bundle key for the progress value of a SHOW_PROGRESS message, passed as the progress
     * argument of sendNotification.
     */
    public final static String FILE_TRANSFERED = "fileTransfered";

    public final static int SHOW_PROGRESS = 1;

    /**
     * Shared by every in-progress upload, so only one ongoing notification shows at a time.
     * Finished uploads get their own id from nTask.
     */
    public final static int ONGOING_NOTIFICATION_ID = 999;

    /**
     * Static so other classes can post SHOW_PROGRESS messages. It is recreated in each onCreate
     * and bound to the thread that runs onCreate.
     */
    public static Handler handler;


    /**
     * Below variable are used as keys to get the differentiate the send notifications
     */
    private final static int SHOW_TOAST = 0;
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String NOTIFICATION_TEXT = "notification_text";
    private static final String NOTIFICATION_ONGOING = "notification_ongoing";

    /**
     * youtube upload thread
     */
    private Thread uploadThread;

    /**
     * Intent List working as a queue
     */
    private List<Intent> uploadingIntentList;

    /**
     * no of upload in queue
     */
    private static int task = 0;

    /**
     * Never reset, so each handled upload gets a distinct notification id, e.g. 1, 2, 3.
     */
    private static int nTask = 0;

    public final static int MAX_REQUEST_LIMIT = 6;

    private String videoTitle;

    private int toWhichAcnt;

    /**
     * The id of the latest start request, so the service stops only once it has been handled.
     */
    private int lastStartId;

    
    /**
     * Requests started but not finished: raised in onStartCommand, lowered after each upload.
     */
    public static int getTask()
    {
        return task;
    }

    /**
     * starts when service is started for the first time
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("YoutubeService", "onCreate, uploadingIntentList = "+ uploadingIntentList);
        handler = new Handler(this);
        uploadingIntentList = new ArrayList<Intent>();
        Log.d("YoutubeService", "onCreate, uploadingIntentList size = "+ uploadingIntentList.size());
    }

    /**
     * With START_REDELIVER_INTENT, a killed process is restarted with its pending intent, which
     * counts again in task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        task++;
        Log.d("YoutubeService", "onStartCommand");
        lastStartId = startId;
        addUpload(intent);
        return Service.START_REDELIVER_INTENT;
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.d("YoutubeService", "onStart, no of upload in queue = "+ task);
        super.onStart(intent, startId);
        
    }

    /**
     * add the upload to the queue, starting the upload thread if the queue was empty.
     */
    private synchronized void addUpload(Intent intent)
    {
        // Only an intent added to an empty queue starts the thread. Later ones are picked up by
        // the running loop, which always reads index 0. Adding, and the loop's choice to go on
        // or to end, hold this service, so a thread that is ending takes no new intent.
        if(uploadingIntentList.size() == 0)
        {
            Log.d("YoutubeService", "uploadingIntentList size is 0 starting upload thread.");
            uploadingIntentList.add(intent);
            startUploadThread();
        }
        else
        {
            Log.d("YoutubeService", "uploadingIntentList size is greater than 0 add upload intent.");
            uploadingIntentList.add(intent);
        }
    }

    /**
     * starts youtube uploading thread if its not alive already
     */
    private void startUploadThread()
    {
        // Keeps at most one upload thread alive.
        if(uploadThread == null || !uploadThread.isAlive())
        {
            uploadThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // prepare youtube service looper;
                    Looper.prepare();

                    // The head intent is removed only at the end of onHandleIntent, so the loop
                    // advances one intent per pass and exits when the list is empty.
                    while (!uploadThread.isInterrupted())
                    {
                        Intent intent;
                        synchronized (YoutubeService.this)
                        {
                            if (uploadingIntentList.size() == 0)
                            {
                                uploadThread = null;
                                break;
                            }
                            intent = uploadingIntentList.get(0);
                        }
                        if(intent != null)
                        {
                            onHandleIntent(intent);
                        }
                    }
                }

            });
            uploadThread.start();
        }
    }


    /**
     * Handles the head of the queue on the upload thread. It posts an uploading message, uploads,
     * posts the result, removes the head and stops the service once the queue is empty.
     */
    protected void onHandleIntent(Intent intent)
    {
        nTask++;

        Log.d("YoutubeService", "notification id = "+nTask);

        ArrayList<String> tags = intent.getStringArrayListExtra(INTENT_EXTRA_TAG);
        String title = intent.getStringExtra(INTENT_EXTRA_TITLE);

        String uploadFilePath = intent.getStringExtra(INTENT_EXTRA_UPLOAD_FILE);
        String appFilePath = intent.getStringExtra(INTENT_EXTRA_APP_FILE);

        // -1 when the extra is absent.
        toWhichAcnt = intent.getIntExtra(INTENT_EXTRA_TO_WHICH_ACCOUNT, -1);

        Message msg = new Message();

        // uploadFilePath must not be null; new File(null) throws NullPointerException.
        File file = new File(uploadFilePath);

        // A blank title such as "  " falls back to the file name, e.g. "clip.mp4".
        if(title == null || title.trim().equalsIgnoreCase(""))
        {
            // title can be equal to file name
            title = file.getName();
        }

        // Kept in a field because handleMessage reads it on the handler thread for the current
        // upload.
        videoTitle = title;

        Bundle data = new Bundle();
        data.putInt(NOTIFICATION_ID, nTask);
        data.putBoolean(NOTIFICATION_ONGOING, true);
        data.putInt(INTENT_EXTRA_TO_WHICH_ACCOUNT, toWhichAcnt);
        data.putString(NOTIFICATION_TEXT, videoTitle+" "+getString(R.string.uploading));
        msg.setData(data);
        // Ongoing set to true makes handleMessage show the uploading toast and the shared ongoing
        // notification.
        handler.sendMessage(msg);

        int result = 0;

        if(toWhichAcnt != TO_DROPBOX)
        {
            result = uploadToYouTube(file, tags, videoTitle, toWhichAcnt);
        }
        else
        {
            result = uploadToDropBox(file, tags, videoTitle, toWhichAcnt);
        }

        Log.d("YoutubeService", "result = "+result);
        
        String msgText = "";

        // The success codes of YouTube and of Dropbox are the only ones that delete the app copy.
        // Any code not listed leaves msgText empty.
        switch (result)
        {
            case YoutubeMethods.RESULT_ERROR:
            {
                msgText = videoTitle + ", " + getString(R.string.error_while_uploading);
                break;
            }
            case YoutubeMethods.RESULT_SUCCESS:
            {
                deleteUploadedAppFile(appFilePath);
                msgText = videoTitle + ", " + getString(R.string.succesfully_uploaded);
                break;

            }
            case YoutubeMethods.RESULT_ERROR_CHANNEL_NOT_AVAIL:
            {
                msgText = videoTitle + ", " + getString(R.string.no_youtube_channel_available);
                break;

            }
            case YoutubeMethods.RESULT_ERROR_FILE_NOT_AVAIL:
            {
                msgText = videoTitle + ", " + getString(R.string.no_file_available);
                break;
            }
            case YoutubeMethods.RESULT_ERROR_NO_INTERNET_CONNECTION:
            {
                msgText = videoTitle + ", " + getString(R.string.no_internet_connection);
                break;
            }
            case DropBox.RESULT_SUCCESS:
            {
                deleteUploadedAppFile(appFilePath);
                msgText = videoTitle + ", " + getString(R.string.uploaded);
                break;
            }
            default:
                break;
        }


        /**
         * send final message after uploading and show a toast
         */
        Message toastMsg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt(NOTIFICATION_ID, nTask);
        bundle.putBoolean(NOTIFICATION_ONGOING, false);
        bundle.putInt(INTENT_EXTRA_TO_WHICH_ACCOUNT, toWhichAcnt);
        bundle.putString(NOTIFICATION_TEXT, msgText);
        toastMsg.setData(bundle);
        // Ongoing set to false makes handleMessage cancel the shared notification and post the
        // result under this upload's own id.
        handler.sendMessage(toastMsg);

        // The head is removed only after the result is posted; the loop in startUploadThread
        // depends on this removal to move on.
        synchronized (this)
        {
            --task;
            uploadingIntentList.remove(0);

            // YTUtils.deleteFile runs only once every started request has finished.
            if(task == 0)
            {
                YTUtils.deleteFile(this);
            }

            // Stops only when nothing is queued, and not if a start came after the latest one
            // seen, so pending uploads are not cut off.
            if(uploadingIntentList.size() == 0)
            {
                stopSelf(lastStartId);
            }
        }
    }

    /**
     * Returns DropBox.RESULT_SUCCESS when DropBox.uploadFile reports success, else 0. Tags and
     * account are not used here.
     */
    private int uploadToDropBox(File file, ArrayList<String> tags, String videoTitle, int toWhichAcnt)
    {
        int response = 0;
        DropBox dropBox = DropBox.getInstanceOf(this);

        Log.d("YoutubeService", "uploading to dropbox = "+file.getPath());

        if(dropBox.uploadFile(videoTitle, file.getAbsolutePath()))
        {
            response = DropBox.RESULT_SUCCESS;
        }
        return response;
    }

    /**
     * Returns RESULT_ERROR_FILE_NOT_AVAIL when the file is missing, otherwise the code from
     * YoutubeMethods.upload. The uploaded file is the one YTUtils.getFile returns for the same
     * name, not the given path.
     */
    private int uploadToYouTube(File file, ArrayList<String> tags, String title, int toWhichAcnt)
    {
        int response = 0;
        
        if(file.exists())
        {
            File cachedFile = YTUtils.getFile(this, file.getName());

            Log.d("YoutubeService", "uploading file path = "+cachedFile.getPath());

            YoutubeMethods youtubeMethods;
            if(toWhichAcnt == TO_NAVCAM)
            {
                youtubeMethods = new YoutubeMethods(this,true, tags, title);
            }
            else
            {
                youtubeMethods = new YoutubeMethods(this, false, tags, title);
            }
            response = youtubeMethods.upload(cachedFile);
        }
        else
        {
            response = YoutubeMethods.RESULT_ERROR_FILE_NOT_AVAIL;
        }
        
        return response;
    }

    /**
     * after uploading successfully delete the original video saved in the app folder on your phone.
     */
    private boolean deleteUploadedAppFile(String appFilePath)
    {
        boolean deleted = false;
        // Only paths containing the savedvideo string are deleted; others are kept. appFilePath
        // must not be null.
        if(appFilePath.contains(getString(R.string.savedvideo)))
        {
            File file = new File(appFilePath);
            if(file.exists())
            {
                deleted = file.delete();
            }
        }

        return deleted;
    }

    /**
     * Returning false lets the plain Handler's own handleMessage run too, which does nothing.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        Bundle data = msg.getData();
        switch (msg.what)
        {
            case SHOW_TOAST:
            {
                String valueOfNotificationText = data.getString(NOTIFICATION_TEXT);
                boolean isNotificationOnGoing = data.getBoolean(NOTIFICATION_ONGOING);
                int toWhichAcnt = data.getInt(INTENT_EXTRA_TO_WHICH_ACCOUNT);
                int notificationId = data.getInt(NOTIFICATION_ID);

                // Falls back to the title when the account value matches none.
                String prefixOfMsg = videoTitle;

                if(toWhichAcnt == TO_NAVCAM)
                {
                    prefixOfMsg = getString(R.string.navcam_account);
                }
                else if(toWhichAcnt == TO_YOUTUBE)
                {
                    prefixOfMsg = getString(R.string.youtube_account);
                }
                else if(toWhichAcnt == TO_DROPBOX)
                {
                    prefixOfMsg = getString(R.string.drop_box);
                }

                if(isNotificationOnGoing)
                {
                    /**
                     * uploading is on going
                     * show user that last upload is still on going
                     */
                    Utils.showToast(this, videoTitle+getString(R.string.video_uploading_to_your) + prefixOfMsg);
                }
                else
                {
                    /**
                     * Uploading is completed, show user whether its success or fail
                     */
                    Utils.showToast(this, String.format("%s %s", prefixOfMsg, valueOfNotificationText));
                    /**
                     * Stop the ongoing notification
                     */
                    YTUtils.stopNotification(this, ONGOING_NOTIFICATION_ID);
                }

                // Ongoing messages reuse ONGOING_NOTIFICATION_ID so a new upload replaces the
                // previous one. Finished ones keep their own id, so every result stays listed.
                String titleOfNotification = "";
                if(toWhichAcnt == TO_NAVCAM)
                {
                    titleOfNotification = getString(R.string.app_name);
                }
                else if(toWhichAcnt == TO_YOUTUBE)
                {
                    titleOfNotification = getString(R.string.you_tube);
                }
                else if(toWhichAcnt == TO_DROPBOX)
                {
                    titleOfNotification = getString(R.string.drop_box);
                }

                /**
                 * Show notification to user about ongoing uploading  or completed uploading
                 */
                YTUtils.sendNotification(this, isNotificationOnGoing, isNotificationOnGoing ? ONGOING_NOTIFICATION_ID : notificationId, titleOfNotification, valueOfNotificationText, R.drawable.ic_launcher, -1);
                break;
            }
            case SHOW_PROGRESS:
            {
                // 0 when the sender left the key out.
                int file_transfered = data.getInt(FILE_TRANSFERED);

                String titleOfNotification = videoTitle;
                // Reads the field set by the upload thread for the current upload, not a value
                // from the message.
                if(toWhichAcnt == TO_NAVCAM)
                {
                    titleOfNotification = getString(R.string.app_name);
                }
                else if(toWhichAcnt == TO_YOUTUBE)
                {
                    titleOfNotification = getString(R.string.you_tube);
                }
                else if(toWhichAcnt == TO_DROPBOX)
                {
                    titleOfNotification = getString(R.string.drop_box);
                }

                /**
                 * Show notification to user about the ongoing upload progress
                 */
                YTUtils.sendNotification(this, true, ONGOING_NOTIFICATION_ID, titleOfNotification, videoTitle+" "+getString(R.string.uploading), R.drawable.ic_launcher, file_transfered);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * This method is called when it sensed that user phone is running low on memory.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d("YoutubeService","service low memory,");
    }

    /**
     * This method is called when service is getting destroyed.
     */
    @Override
    public void onDestroy()
    {
        Log.d("YoutubeService","service destroying, task in queue = "+task);
        Log.d("YoutubeService","service destroying, ntask = "+nTask);
        Log.d("YoutubeService","stop any ongoing notification");
        // Removes the ongoing notification so it does not outlast the service.
        YTUtils.stopNotification(this, ONGOING_NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

}
