package com.velmetix;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velmetix.dataservice.ContextResultHandler;
import com.velmetix.dataservice.UserInfoService;
import com.velmetix.dataservice.UserLanguagesService;
import com.velmetix.model.AppState;
import com.velmetix.model.User;
import com.velmetix.services.AsyncRequestService;
import com.velmetix.services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for the tests and the start what the Android host does and Robolectric leaves out: it creates
 * the services that the app binds, and runs the jobs that the app schedules.
 */
public class AppHost {

    /** Creates the app's services and a Wi-Fi and a mobile network, connected or not, as a device has. */
    public static void start(Application app, boolean online) {
        setNetwork(app, online);
        // Robolectric does not create a service on bindService. Registering each created service's
        // binder is what lets the app's own bind calls connect.
        bind(app, AsyncRequestService.class);
        bind(app, SyncService.class);
    }

    /** Signs a pupil of the stand-in server in through the app's own services and makes it the active user. */
    public static User signIn(Application app, String username, String password, int buildingID) throws Exception {
        AppState appState = ((MyONApplication) app).getAppState();
        appState.setDomain("library.example.cn");
        User user = new User();
        user.setUsername(username);
        user.setBuildingID(buildingID);
        user.setHidden(false);
        // Each service works in the background and reports on the main looper. The wait comes
        // before the user is saved and selected, and the languages service starts only after that.
        new UserInfoService(user, appState, password, new ContextResultHandler(app)).start();
        waitForBackground(20000);
        appState.saveUser(user);
        appState.selectUser(user);
        new UserLanguagesService(user, appState, new ContextResultHandler(app)).start();
        waitForBackground(20000);
        return user;
    }

    /**
     * Gives Wi-Fi and mobile the same state. Tests call it again mid-test to go off or on line.
     */
    public static void setNetwork(Application app, boolean online) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // Written directly so getTypeName() reports WIFI or MOBILE for each network.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            Shadows.shadowOf(manager).setNetworkInfo(type, info);
        }
    }

    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Runs each pending job, as the job scheduler would once its latency has passed, until none is left. */
    public static void runJobs(Application app, int max) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A job may schedule another, which keeps the loop going. max caps the runs, so this can
        // return with jobs still pending.
        for (int i = 0; i < max && !scheduler.getAllPendingJobs().isEmpty(); i++) {
            JobInfo job = scheduler.getAllPendingJobs().get(0);
            // Cancelled before it runs, so the same entry is not taken again. A job that schedules
            // itself shows up as a new pending entry.
            scheduler.cancel(job.getId());
            Class<?> jobClass = Class.forName(job.getService().getClassName());
            JobService service = (JobService) Robolectric.setupService((Class<? extends Service>) jobClass);
            // The job gets null for its JobParameters.
            service.onStartJob(null);
            waitForBackground(20000);
        }
    }

    /** Lets the background tasks finish and delivers their results on the main looper. */
    public static void waitForBackground(long millis) throws InterruptedException {
        // Always sleeps and idles at least once. It stops when nothing is busy or after millis;
        // 20000 gives at most about 400 polls of 50 ms. The last idle delivers results posted
        // after the final check.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while (System.currentTimeMillis() < end && busy());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Busy while the AsyncTask pool has a running or queued task, or the main looper has pending
     * messages.
     */
    private static boolean busy() {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle();
    }
}
