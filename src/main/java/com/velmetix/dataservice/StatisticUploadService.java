/*
 * POSTs a prepared statistics JSON string. When the reply's status is "success", it marks the
 * statistics gathered at construction as synced and saves each one back through AppState. The
 * constructor drains three AppState iterators into one list, and runRequest sends the string as
 * UTF-8 JSON. markSynced runs inside processJSONObject, so every save finishes before updateUI
 * reports success or failure.
 */
package com.velmetix.dataservice;

import com.velmetix.model.AppState;
import com.velmetix.model.BookOpenedStatistic;
import com.velmetix.model.PageReadStatistic;
import com.velmetix.model.ReadingStatistic;
import com.velmetix.model.BookClosedStatistic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.j256.ormlite.dao.CloseableIterator;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the statistics JSON built by SyncService. Once the server accepts it, every opened,
 * page-read and finished closed statistic that was unsynced when the service was made is marked
 * synced.
 */
public class StatisticUploadService extends DataService {

    private String statistics;

    private AppState appState;

    /**
     * Filled only in the constructor; markSynced works on these same objects rather than on a
     * fresh query.
     */
    private List<ReadingStatistic> unsynced = new ArrayList<ReadingStatistic>();

    public StatisticUploadService(String statistics, AppState appState, ContextResultHandler resultHandler) {
        super(resultHandler);

        this.statistics = statistics;
        this.appState = appState;

        // Taken now, on the thread that built the JSON, so statistics saved while the upload is
        // on its way are not marked synced with it.
        collect(appState.getBookOpenedStatistics(false), this.unsynced);
        collect(appState.getPageReadStatistics(false), this.unsynced);
        collect(appState.getBookFinishedStatistics(false), this.unsynced);
    }

    public String getRequestURL() {
        return this.appState.buildMobileAPIRoot(null) + "/statistics.json?platform=android";
    }

    public void runRequest(URL url) {
        DataRequest<Object> request = new DataRequest<Object>(new DataHandler() {
            private boolean accepted;

            public void processJSONObject(JSONObject jObject) throws JSONException {
                // A reply without a "status" key throws JSONException, which DataRequest turns
                // into failure; any other status leaves accepted false and nothing is marked.
                this.accepted = jObject.getString("status").equals("success");

                if (this.accepted) {
                    // Called here, the saves run on DataRequest's background thread rather than in
                    // updateUI on the main thread.
                    markSynced();
                }
            }

            public void updateUI(boolean success) {
                // A reply that is not a JSON object never sets accepted, so it reports failure as
                // well.
                if (success && this.accepted) {
                    getResultHandler().success();
                } else {
                    getResultHandler().failure();
                }
            }
        }, "application/json", this.statistics.getBytes(StandardCharsets.UTF_8));

        AsyncTaskInstrumentation.execute(request, url);
    }

    private void markSynced() {
        for (ReadingStatistic statistic : this.unsynced) {
            // The flag is set on the object before the matching AppState save writes it back.
            statistic.setSynced(true);

            if (statistic instanceof BookOpenedStatistic) {
                this.appState.saveBookOpenedStatistic((BookOpenedStatistic) statistic);
            } else if (statistic instanceof PageReadStatistic) {
                this.appState.savePageReadStatistic((PageReadStatistic) statistic);
            } else {
                // Any entry that is neither an opened nor a page-read statistic is saved as a
                // BookClosedStatistic.
                this.appState.saveBookClosedStatistic((BookClosedStatistic) statistic);
            }
        }
    }

    /**
     * Appends every remaining element to the list, then closes the iterator with closeQuietly once
     * it is exhausted.
     */
    private static void collect(CloseableIterator<? extends ReadingStatistic> iterator, List<ReadingStatistic> statistics) {
        while (iterator.hasNext()) {
            statistics.add(iterator.next());
        }

        iterator.closeQuietly();
    }
}
