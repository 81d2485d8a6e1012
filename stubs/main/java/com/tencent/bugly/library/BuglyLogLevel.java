/*
 * Stand-in for the Bugly crash SDK (not served by any registry here): its log levels.
 */
package com.tencent.bugly.library;

public class BuglyLogLevel {
    public static final int LEVEL_DEBUG = 1;
}
