/*
 * Records one timed reading of a page by a user, inheriting its generated id and synced flag from
 * ReadingStatistic. Page and user are stored as foreign ids, and finishedTime is indexed for
 * queries by time.
 */
package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class PageReadStatistic extends ReadingStatistic {
    // -- properties -------------------------------------
    @DatabaseField(foreign = true, index = true)
    private Page page;

    @DatabaseField(foreign = true, index = true)
    private User user;

    /**
     * Boxed, so a row saved without a duration reads back null rather than 0.
     */
    @DatabaseField
    private Long duration;

    @DatabaseField(index=true)
    private Date finishedTime;

    // -- accessors --------------------------------------
    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Date getFinishedTime() {
        return this.finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
