/*
 * Keeps a foreground service alive with a low-priority ongoing notification, and on request pushes
 * stored reading statistics and refreshes user profiles. syncUsers gathers book-opened, page-read
 * and book-closed records into one nested JSON payload and hands it to StatisticUploadService. It
 * then takes the first user eligible for a daily refresh and chains three requests: user info,
 * then languages, then the profile image. The image success callback calls syncUsers again, so the
 * cycle repeats until no eligible user is returned or a step fails. Bound clients reach the live
 * instance through SyncBinder, and the static instance field is also pointed at it in onCreate.
 */
package com.velmetix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.ImageService;
import com.velmetix.dataservice.StatisticUploadService;
import com.velmetix.dataservice.UserInfoService;
import com.velmetix.dataservice.UserLanguagesService;
import com.velmetix.model.AppState;
import com.velmetix.model.BookClosedStatistic;
import com.velmetix.model.BookOpenedStatistic;
import com.velmetix.model.PageReadStatistic;
import com.velmetix.model.User;
import com.velmetix.util.NetworkUtils;
import com.j256.ormlite.dao.CloseableIterator;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * Returned from every onBind, so all bound clients share this one binder and, through
     * getService, the same service object.
     */
    private SyncBinder syncBinder = new SyncBinder();
    public static SyncService instance;
    public static boolean isRunning;
    /**
     * syncUsers replaces this with a fresh, started manager each time it finds a current user. The
     * nested callbacks read the field when they fire, so they use whichever manager was assigned
     * most recently.
     */
    private AsyncRequestServiceManager requestServiceManager;
    public static final String REQUEST_TAG = "SyncServiceRequest";
    AppState appState;
    /**
     * Both foreground paths pass this id, so a repeated startForeground call replaces the existing
     * notification instead of adding a second one.
     */
    private static final int SYNC_NOTIFICATION = 2;

    @Override
    public IBinder onBind(Intent intent){
        return syncBinder;
    }

    public class SyncBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // syncUsers reads this field for its current-user check, and Android runs onCreate before
        // handing the binder to any client.
        appState = ((MyONApplication) getApplication()).getAppState();
        // Build a notification
        Intent notificationIntent;
        // API 26 and later need the notification channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else {
            // Before API 26 no channel is needed, and this notification opens
            // BookRepositoryActivity when tapped. The channel path below sets no content intent.
            notificationIntent = new Intent(this, BookRepositoryActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.download_notification)
                    .setContentTitle("myON data sync")
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(SYNC_NOTIFICATION, notification);
        }

    }

    /**
     * On API 26 and later, creates a channel at IMPORTANCE_NONE and starts the foreground
     * notification on it. Calling createNotificationChannel again with the same id does not add a
     * duplicate channel, so running this from both onCreate and onStartCommand creates only one
     * channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "myon_background_sync_id";
        String channelName = "Sync Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.download_notification)
                .setContentTitle("myON data sync")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(SYNC_NOTIFICATION, notification);
    }

    /**
     * Runs for every start request, not just the first. On API 26 and later a service started with
     * startForegroundService must call startForeground soon after, so the promotion is repeated
     * here as well as in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startMyOwnForeground();
        } else {
            // Build a notification
            Intent notificationIntent;
            notificationIntent = new Intent(this, BookRepositoryActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.download_notification)
                    .setContentTitle("myON data sync")
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(SYNC_NOTIFICATION, notification);
        }

        // START_STICKY makes the system recreate the service after killing its process and may
        // pass a null intent. The intent is never read here, so a null one has no effect.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // On every destroy, this sends an explicit broadcast with action "restartservice" to the
        // Restarter receiver class.
        Intent restartIntent = new Intent();
        restartIntent.setAction("restartservice");
        restartIntent.setClass(this, Restarter.class);
        this.sendBroadcast(restartIntent);
    }

    /**
     * Does nothing without a network connection or when getAUser returns null. Otherwise it
     * uploads statistics and then starts the per-user refresh chain. Each call builds a new
     * request manager and rebuilds the whole payload.
     */
    public void syncUsers() {
        // Only complete a sync if we have an internet connection
        if (NetworkUtils.haveNetworkConnection(this)) {
            final User user = appState.getAUser();
            // Do not sync users if there is no networkconnection or a current user
            if(user != null) {
                requestServiceManager = new AsyncRequestServiceManager(this, REQUEST_TAG);
                requestServiceManager.start();

                // Prep the JSON object to hold the stats
                AppState appState = ((MyONApplication) getApplication()).getAppState();
                try {
                    // Payload shape: the authentication token maps to book ID strings, and each
                    // book ID maps to "book_opened", "page_read" and "book_closed" arrays. Each
                    // loop finds or creates the user and book objects, so records for the same
                    // user and book share one book object across all three loops.
                    JSONObject stats = new JSONObject();
                    // Get unsynced book openings
                    CloseableIterator<BookOpenedStatistic> bookOpenedStatistics = appState.getBookOpenedStatistics(false);

                    while (bookOpenedStatistics.hasNext()) {
                        JSONObject userStats;
                        JSONObject bookStats;
                        JSONArray bookOpeningStats;

                        BookOpenedStatistic bookOpenedStatistic = bookOpenedStatistics.next();

                        // The book and user are refreshed before their ID and token are read to
                        // build the keys.
                        appState.refreshBook(bookOpenedStatistic.getBook());
                        appState.refreshUser(bookOpenedStatistic.getUser());
                        userStats = stats.has(bookOpenedStatistic.getUser().getAuthenticationToken()) ? stats.getJSONObject(bookOpenedStatistic.getUser().getAuthenticationToken()) : null;

                        if (userStats == null) {
                            userStats = new JSONObject();
                            stats.put(bookOpenedStatistic.getUser().getAuthenticationToken(), userStats);
                        }
                        bookStats = userStats.has(bookOpenedStatistic.getBook().getBookID().toString()) ? userStats.getJSONObject(bookOpenedStatistic.getBook().getBookID().toString()) : null;

                        if (bookStats == null) {
                            bookStats = new JSONObject();
                            userStats.put(bookOpenedStatistic.getBook().getBookID().toString(), bookStats);
                        }
                        bookOpeningStats = bookStats.has("book_opened") ? bookStats.getJSONArray("book_opened") : null;

                        if (bookOpeningStats == null) {
                            bookOpeningStats = new JSONArray();
                            bookStats.put("book_opened", bookOpeningStats);
                        }

                        JSONObject bookOpenedTimestamp = new JSONObject();
                        // Converts milliseconds to fractional seconds without rounding. For
                        // example, 1500 ms becomes 1.5.
                        double timestamp = bookOpenedStatistic.getOpenedTime().getTime() / 1000.0;

                        bookOpenedTimestamp.put("timestamp", timestamp);
                        bookOpeningStats.put(bookOpenedTimestamp);
                    }

                    CloseableIterator<PageReadStatistic> pageReadStatistics = appState.getPageReadStatistics(false);

                    while (pageReadStatistics.hasNext()) {
                        JSONObject userStats;
                        JSONObject bookStats;
                        JSONArray pageReadingStats;

                        PageReadStatistic pageReadStatistic = pageReadStatistics.next();

                        // The page is refreshed first because the book is reached through it in
                        // the next call.
                        appState.refreshPage(pageReadStatistic.getPage());
                        appState.refreshBook(pageReadStatistic.getPage().getBook());
                        appState.refreshUser(pageReadStatistic.getUser());
                        userStats = stats.has(pageReadStatistic.getUser().getAuthenticationToken()) ? stats.getJSONObject(pageReadStatistic.getUser().getAuthenticationToken()) : null;

                        if (userStats == null) {
                            userStats = new JSONObject();
                            stats.put(pageReadStatistic.getUser().getAuthenticationToken(), userStats);
                        }
                        bookStats = userStats.has(pageReadStatistic.getPage().getBook().getBookID().toString()) ? userStats.getJSONObject(pageReadStatistic.getPage().getBook().getBookID().toString()) : null;

                        if (bookStats == null) {
                            bookStats = new JSONObject();
                            userStats.put(pageReadStatistic.getPage().getBook().getBookID().toString(), bookStats);
                        }
                        pageReadingStats = bookStats.has("page_read") ? bookStats.getJSONArray("page_read") : null;

                        if (pageReadingStats == null) {
                            pageReadingStats = new JSONArray();
                            bookStats.put("page_read", pageReadingStats);
                        }

                        JSONObject pageReadTimes = new JSONObject();
                        // Milliseconds are rounded to whole seconds, with halves rounding up. For
                        // example, 2600 becomes 3, 2400 becomes 2, and 500 becomes 1.
                        long duration = Math.round(pageReadStatistic.getDuration() / 1000.0);
                        double timestamp = pageReadStatistic.getFinishedTime().getTime() / 1000.0;

                        // The page ordinal is sent under the key spread_id.
                        pageReadTimes.put("spread_id", pageReadStatistic.getPage().getOrdinal());
                        pageReadTimes.put("number_of_seconds", duration);
                        pageReadTimes.put("timestamp", timestamp);
                        pageReadingStats.put(pageReadTimes);
                    }

                    // Get unsynced book statistics
                    CloseableIterator<BookClosedStatistic> bookClosedStatistics = appState.getBookFinishedStatistics(false);

                    while (bookClosedStatistics.hasNext()) {
                        JSONObject userStats;
                        JSONObject bookStats;
                        JSONArray bookClosingStats;

                        BookClosedStatistic bookClosedStatistic = bookClosedStatistics.next();

                        appState.refreshBook(bookClosedStatistic.getBook());
                        appState.refreshUser(bookClosedStatistic.getUser());
                        userStats = stats.has(bookClosedStatistic.getUser().getAuthenticationToken()) ? stats.getJSONObject(
                                bookClosedStatistic.getUser().getAuthenticationToken()) : null;

                        if (userStats == null) {
                            userStats = new JSONObject();
                            stats.put(bookClosedStatistic.getUser().getAuthenticationToken(), userStats);
                        }
                        bookStats = userStats.has(bookClosedStatistic.getBook().getBookID().toString()) ? userStats.getJSONObject(bookClosedStatistic.getBook().getBookID().toString()) : null;

                        if (bookStats == null) {
                            bookStats = new JSONObject();
                            userStats.put(bookClosedStatistic.getBook().getBookID().toString(), bookStats);
                        }
                        bookClosingStats = bookStats.has("book_closed") ? bookStats.getJSONArray("book_closed") : null;

                        if (bookClosingStats == null) {
                            bookClosingStats = new JSONArray();
                            bookStats.put("book_closed", bookClosingStats);
                        }

                        JSONObject bookClosedTimestamp = new JSONObject();
                        double timestamp = bookClosedStatistic.getClosedTime().getTime() / 1000.0;

                        bookClosedTimestamp.put("timestamp", timestamp);
                        bookClosingStats.put(bookClosedTimestamp);
                    }

                    // Uploads only when at least one user key was added, so a store with no
                    // records sends nothing. The upload runs on its own, and the user refresh
                    // below does not wait for it.
                    if (stats.length() > 0) {
                        StatisticUploadService service = new StatisticUploadService(stats.toString(), appState, new ContextResultHandler<>(this));

                        service.start();
                    }

                } catch (JSONException e) {
                    // A JSONException abandons the whole payload, but the user refresh below still
                    // runs.
                    Log.d("Synce User info", "statistics not uploaded", e);
                }

                //sync users
                List<User> userList = appState.getSyncEligibleUsersDaily(1000 * 60 * 60 * 24);
                if (userList.size() > 0) {
                    // Only the first eligible user is handled per call. The image step at the end
                    // of the chain calls syncUsers again to pick up the next one.
                    final User u = userList.get(0);
                    UserInfoService userInfoService = new UserInfoService(u, appState, null, new ContextResultHandler(this) {
                        @Override
                        public void handleStartProgress(Context context) {
                            Log.d("Synce UserImage", u.getUsername());
                        }

                        @Override
                        public void handleStopProgress(Context context) {
                            Log.d("Synce UserImage", u.getUsername());
                        }

                        // The chain advances only on success: user info, then languages, then the
                        // image. A failure at the languages step just logs, ending the chain for
                        // this round.
                        @Override
                        public void handleSuccess(Context context) {
                            // The user is refreshed and then saved so the fetched info is
                            // persisted before the next request is queued.
                            appState.refreshUser(u);
                            appState.saveUser(u);

                            // Now get the languages the user speaks
                            UserLanguagesService userLanguagesService = new UserLanguagesService(u, appState, new ContextResultHandler(SyncService.this) {
                                @Override
                                public void handleStartProgress(Context context) {
                                    Log.d("Synce UserImage", u.getUsername());
                                }

                                @Override
                                public void handleStopProgress(Context context) {
                                    Log.d("Synce UserImage", u.getUsername());
                                }

                                @Override
                                public void handleSuccess(Context context) {
                                    // The profile image URL is requested with the current display
                                    // metrics, and the result arrives as raw bitmap bytes.
                                    ImageService imgService = new ImageService(u.getProfileImageURL(), getResources().getDisplayMetrics(), new ContextResultHandler<ImageService.ImageServiceResult>(SyncService.this) {
                                        @Override
                                        public void handleSuccess(ImageService.ImageServiceResult result, Context context) {
                                            Log.d("Synce UserImage", u.getUsername());
                                            u.setProfileImage(result.bitmapBytes);
                                            // The sync timestamp is set and saved before syncUsers
                                            // re-queries the eligible users.
                                            u.setLastSyncTimestamp(new Date());
                                            appState.saveUser(u);
                                            // Re-enters the whole method. This rebuilds and
                                            // re-uploads statistics, creates a new request
                                            // manager, and moves on to whichever user now comes
                                            // first.
                                            syncUsers();
                                        }
                                    });
                                    requestServiceManager.startRequest(imgService, REQUEST_TAG);
                                }

                                @Override
                                public void handleFailure(Context context) {
                                    Log.d("Synce UserImage", u.getUsername());
                                }
                            });
                            requestServiceManager.startRequest(userLanguagesService, REQUEST_TAG);
                        }

                        @Override
                        public void handleFailure(Context context) {
                            Log.d("Synce UserImage", u.getUsername());
                            // All users are deleted only if the network is still up when the
                            // failure arrives. A failure caused by losing the connection leaves
                            // local users in place.
                            if (NetworkUtils.haveNetworkConnection(getContext())) {
                                appState.deleteAllUsers();
                            }
                        }
                    });
                    requestServiceManager.startRequest(userInfoService, REQUEST_TAG);
                }
            }
        }
    }
}
