/*
 * Holds the generated id and the indexed synced flag shared by statistic rows, to which subclasses
 * add their own columns.
 */
package com.velmetix.model;

import com.j256.ormlite.field.DatabaseField;

public abstract class ReadingStatistic {
    // -- properties -------------------------------------
    @DatabaseField(generatedId = true)
    private Integer statisticID;

    /**
     * Boxed, so an unset flag is null, which an SQL test for false does not match.
     */
    @DatabaseField(index = true)
    private Boolean synced;

    // -- accessors --------------------------------------
    public Integer getStatisticID() {
        return statisticID;
    }

    public void setStatisticID(Integer statisticID) {
        this.statisticID = statisticID;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }
}
