/*
 * Stand-in for the Bugly crash SDK (not served by any registry here): told when a report is
 * uploaded; this stand-in "uploads" by writing the report to a file (see Bugly).
 */
package com.tencent.feedback.upload;

public interface UploadHandleListener {
    void onUploadStart(int requestKey);

    void onUploadEnd(int requestKey, int responseKey, long sent, long received, boolean success, String message);
}
