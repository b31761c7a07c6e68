/*
 * Reads an input stream fully into a string for the playlist parsers, and merges a fresh media
 * playlist into an older one. The reading methods fill a 512 KiB buffer per read, collect the
 * bytes in memory and decode them once with the platform default charset. The timed ones give up
 * between reads once the deadline passes and then return empty text.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.log.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class M3u8Util {
    static final String TAG = "M3u8Util";

    /**
     * Reads until end of stream with no time limit. An IOException ends reading and, like a
     * timeout below, returns an empty string. The bytes are decoded once at the end with the
     * platform default charset.
     */
    public static String GetStringFromStream(String headString, InputStream in) {
        StringBuffer ret = new StringBuffer();
        ret.append("");
        if (headString != null) {
            ret.append(headString);
        }
        int needRead = 524288;
        byte[] buffer = new byte[needRead];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int readed = 0;
        while (readed != -1) {
            try {
                readed = in.read(buffer, 0, needRead);
                if (readed != -1) {
                    bytes.write(buffer, 0, readed);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        ret.append(bytes.toString());
        return ret.toString();
    }

    /**
     * timeOut is in seconds, since the deadline is now plus 1000 × timeOut ms. The deadline is
     * checked only before each read, so a read that blocks can run past it. An IOException is
     * logged and reading goes on with the next read.
     */
    public static String GetStringFromStream(InputStream in, long timeOut) {
        MLog.i(TAG, "getM3u8FromStream ");
        StringBuffer ret = new StringBuffer();
        int needRead = 524288;
        byte[] buffer = new byte[needRead];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int readed = 0;
        long curTime = System.currentTimeMillis();
        long timeOut_ms = (1000 * timeOut) + curTime;
        while (readed != -1) {
            if (curTime > timeOut_ms) {
                MLog.i(TAG, "getM3u8FromStream  timeOut! ");
                // Partial data is discarded, so a timeout yields "" rather than a truncated
                // playlist.
                bytes.reset();
                break;
            }
            try {
                readed = in.read(buffer, 0, needRead);
                if (readed != -1 && readed > 0) {
                    bytes.write(buffer, 0, readed);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            curTime = System.currentTimeMillis();
        }
        ret.append(bytes.toString());
        MLog.i(TAG, "getM3u8FromStream  end ");
        return ret.toString();
    }

    /**
     * Follows the same reading and timeout rules as GetStringFromStream(InputStream, long), but
     * returns the buffer instead of a String.
     */
    public static StringBuffer GetStringBufferFromStream(InputStream in, long timeOut) {
        MLog.i(TAG, "getM3u8FromStream ");
        StringBuffer ret = new StringBuffer();
        int needRead = 524288;
        byte[] buffer = new byte[needRead];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int readed = 0;
        long curTime = System.currentTimeMillis();
        long timeOut_ms = (1000 * timeOut) + curTime;
        while (readed != -1) {
            if (curTime > timeOut_ms) {
                MLog.i(TAG, "getM3u8FromStream  timeOut! ");
                bytes.reset();
                break;
            }
            try {
                readed = in.read(buffer, 0, needRead);
                if (readed != -1 && readed > 0) {
                    bytes.write(buffer, 0, readed);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            curTime = System.currentTimeMillis();
        }
        ret.append(bytes.toString());
        MLog.i(TAG, "getM3u8FromStream  end ");
        return ret;
    }

    /**
     * Splits segments between two parsed media playlists: a segment of newInfo that oldInfo
     * already has (by HasItem) is removed from newInfo, and any other is appended to oldInfo.
     * Afterwards newInfo lists only the new segments, and oldInfo has gained them.
     */
    public static void PickSame(M3u8Info newInfo, M3u8Info oldInfo) {
        // Iterating over a clone keeps the indices valid while RemoveItem shrinks newInfo's list.
        // If newInfo is not a media playlist, the clone is empty and nothing happens.
        M3u8Info newInfoClone = newInfo.Clone();
        int size = newInfoClone.m3u8Url_.list_.size();
        for (int i = 0; i < size; i++) {
            if (oldInfo.m3u8Url_.HasItem(newInfoClone.m3u8Url_.list_.get(i).url_, newInfoClone.m3u8Url_.list_.get(i).duration_)) {
                newInfo.m3u8Url_.RemoveItem(newInfoClone.m3u8Url_.list_.get(i).url_);
            } else {
                oldInfo.m3u8Url_.AddItem(newInfoClone.m3u8Url_.list_.get(i).url_, newInfoClone.m3u8Url_.list_.get(i).duration_);
            }
        }
        MLog.i(TAG, "PickSame size:" + newInfo.m3u8Url_.list_.size() + "; duration:" + newInfo.m3u8Url_.allDuration_);
    }
}
