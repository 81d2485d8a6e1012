/*
 * Stand-in for the Bugly crash SDK (not served by any registry here): its log levels.
 */
package com.tencent.bugly.library;

public class BuglyLogLevel {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
}
