/*
 * Logs the start and end of each crash-report upload under the BUGLY tag, passing every callback
 * argument through unchanged and taking no other action.
 */
package com.rallerel.utime.tencent;

import com.rallerel.utime.MainLog;
import com.tencent.feedback.upload.UploadHandleListener;

public class BuglyUploadHandleListener implements UploadHandleListener {
    @Override
    public void onUploadStart(int i) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "onUploadStart").put("i", i));
    }

    @Override
    public void onUploadEnd(int i, int i1, long l, long l1, boolean b, String s) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "onUploadEnd")
                .put("i", i).put("i1", i1).put("l", l).put("l1", l1).put("b", b).put("s", s));
    }
}
