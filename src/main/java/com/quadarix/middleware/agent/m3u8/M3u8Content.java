/*
 * Stores a playlist as its text lines in order, plus the positions of the lines that are URLs. A
 * URL can then be read or replaced by its order among URLs while the other lines stay put, and
 * toString joins all lines with CRLF.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.log.MLog;

import java.util.ArrayList;

public class M3u8Content {
    static final String TAG = "M3u8Content";
    private ArrayList<String> Content_ = new ArrayList<>();
    /**
     * Each entry is an index into Content_; the nth entry marks the line holding the nth URL.
     */
    private ArrayList<Integer> UrlList_ = new ArrayList<>();

    /**
     * Returns "" when index is outside UrlList_ or its stored position is outside Content_, e.g.
     * getItem(2) when only two URLs were added.
     */
    public String getItem(int index) {
        String ret = "";
        if (index < 0 || index > UrlList_.size() - 1) {
            return ret;
        }
        int fIndex = UrlList_.get(index).intValue();
        if (fIndex >= 0 && fIndex <= Content_.size() - 1) {
            return Content_.get(fIndex);
        }
        return ret;
    }

    public void setItem(int index, String newUrl) {
        if (index < 0 || index > UrlList_.size() - 1) {
            return;
        }
        int fIndex = UrlList_.get(index).intValue();
        if (fIndex >= 0 && fIndex <= Content_.size() - 1) {
            Content_.set(fIndex, newUrl);
        }
    }

    public void addItem(String newUrl, boolean bUrl) {
        Content_.add(newUrl);
        if (bUrl) {
            UrlList_.add(Integer.valueOf(Content_.size() - 1));
        }
    }

    public void clearItem() {
        Content_.clear();
        UrlList_.clear();
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        String lineEndFlag = "\r\n";
        int size = Content_.size();
        for (int i = 0; i < size; i++) {
            ret.append(Content_.get(i) + lineEndFlag);
        }
        return ret.toString();
    }

    public void print() {
        int size = Content_.size();
        for (int i = 0; i < size; i++) {
            MLog.i(TAG, "====>" + Content_.get(i));
        }
    }
}
