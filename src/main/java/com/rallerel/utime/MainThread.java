package com.rallerel.utime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared worker pools.
 */
public class MainThread {

    /**
     * Short background jobs (file clean-up, downloads' follow-up work).
     */
    public static final ExecutorService COMMON_THREAD = Executors.newCachedThreadPool();

    /**
     * Uploads; uploadFileListAsync runs up to 9 of them at once.
     */
    public static final ExecutorService UPLOAD_THREAD = Executors.newFixedThreadPool(9);
}
