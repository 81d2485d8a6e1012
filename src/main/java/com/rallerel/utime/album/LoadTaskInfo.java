/*
 * One pending thumbnail load: its uploaded filter, capture-date filter and completion flag.
 */
package com.rallerel.utime.album;

class LoadTaskInfo {
    final boolean all;
    final String captureDate;

    boolean loaded = false;

    public LoadTaskInfo(boolean all, String captureDate) {
        this.all = all;
        this.captureDate = captureDate;
    }

}
