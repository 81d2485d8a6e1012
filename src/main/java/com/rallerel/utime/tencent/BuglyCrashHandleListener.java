/*
 * Receives crash-handling callbacks from the Bugly SDK and records each one, with all its
 * arguments, in the app log under the BUGLY tag. None of the callbacks shape the crash report:
 * every method returns a fixed value no matter what it is given.
 */
package com.rallerel.utime.tencent;

import com.rallerel.utime.MainLog;
import com.tencent.feedback.eup.CrashHandleListener;

public class BuglyCrashHandleListener implements CrashHandleListener {

    @Override
    public byte[] getCrashExtraData(boolean b, String s, String s1, String s2, int i, long l) {
        // Each argument is logged under its parameter name, so a log entry mirrors the callback
        // signature.
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "getCrashExtraData")
                .put("b", b).put("s", s).put("s1", s1).put("s2", s2).put("i", i).put("l", l));
        return new byte[0];
    }

    @Override
    public String getCrashExtraMessage(boolean b, String s, String s1, String s2, int i, long l) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "getCrashExtraMessage")
                .put("b", b).put("s", s).put("s1", s1).put("s2", s2).put("i", i).put("l", l));
        return null;
    }

    @Override
    public void onCrashHandleStart(boolean b) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "onCrashHandleStart").put("b", b));
    }

    @Override
    public boolean onCrashHandleEnd(boolean b) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "onCrashHandleEnd").put("b", b));
        // False on every call; only the log entry above depends on the argument.
        return false;
    }

    @Override
    public boolean onCrashSaving(boolean b, String s, String s1, String s2, int i, long l, String s3, String s4, String s5, String s6) {
        MainLog.getInstance().save(new MainLog.LogMap("BUGLY", "onCrashSaving").put("b", b).put("s", s)
                .put("s1", s1).put("s2", s2).put("s3", s3).put("s4", s4).put("s5", s5).put("s6", s6)
                .put("i", i).put("l", l));
        return false;
    }
}
