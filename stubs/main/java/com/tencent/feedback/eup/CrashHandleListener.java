/*
 * Stand-in for the Bugly crash SDK (not served by any registry here): the listener that the app
 * hands to BuglyBuilder, with the members the app implements.
 */
package com.tencent.feedback.eup;

public interface CrashHandleListener {
    byte[] getCrashExtraData(boolean isNativeCrashed, String crashType, String crashAddress, String crashStack, int crashSubType, long crashTime);

    String getCrashExtraMessage(boolean isNativeCrashed, String crashType, String crashAddress, String crashStack, int crashSubType, long crashTime);

    void onCrashHandleStart(boolean isNativeCrashed);

    boolean onCrashHandleEnd(boolean isNativeCrashed);

    boolean onCrashSaving(boolean isNativeCrashed, String crashType, String crashAddress, String crashStack, int crashSubType, long crashTime, String userId, String deviceId, String crashUuid, String processName);
}
