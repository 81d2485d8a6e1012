/*
 * Fetch stage of a photo task: not started, in progress, fetched, failed.
 */
package com.rallerel.utime.album;

enum PhotoGetStatus {
    NONE,
    GETTING,
    GOT,
    GET_FAILED,
}
