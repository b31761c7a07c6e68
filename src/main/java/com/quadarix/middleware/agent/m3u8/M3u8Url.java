/*
 * Models a media playlist: list_ holds the segments with their durations and optional sequence
 * numbers, while content keeps every playlist line in order with segment URLs marked, so toString
 * reproduces the playlist. AddItem updates list_, content and the running allDuration_ together.
 * Each Item's index is its position among content's URLs, which SetItemUrl uses to change both
 * copies of a URL.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.agent.http.HttpUtil;

import java.util.ArrayList;

public class M3u8Url {
    static final String TAG = "M3u8Url";
    /**
     * Sum of the durations passed to AddItem since the last Reset or ReCalcDuration.
     */
    public double allDuration_;
    private M3u8Content content = null;
    public ArrayList<Item> list_ = null;
    /**
     * Set from #EXT-X-TARGETDURATION by M3u8Info; -1 when absent.
     */
    public int maxDuration = -1;
    public boolean bIsLive_ = false;

    public class Item {
        public double duration_;
        public int index = -1;
        public long sequence_ = -1;
        public String url_;

        Item(String url, double duration, int order) {
            this.url_ = url;
            this.duration_ = duration;
            this.sequence_ = -1;
            this.index = order;
        }

        Item(String url, double duration, long sequence, int order) {
            this.url_ = url;
            this.duration_ = duration;
            this.sequence_ = sequence;
            this.index = order;
        }
    }

    M3u8Url() {
        this.list_ = new ArrayList<>();
        this.content = new M3u8Content();
        Reset();
    }

    /**
     * Copies the segments, sequence numbers and live flag only; the clone's content holds just the
     * segment URLs, and maxDuration stays -1.
     */
    public M3u8Url Clone() {
        M3u8Url ret = new M3u8Url();
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            Item it = this.list_.get(i);
            ret.AddItem(it.url_, it.duration_, it.sequence_);
        }
        ret.bIsLive_ = this.bIsLive_;
        return ret;
    }

    public void Reset() {
        this.list_.clear();
        this.content.clearItem();
        this.allDuration_ = 0.0d;
        this.bIsLive_ = false;
        this.maxDuration = -1;
    }

    public void AddContent(String data) {
        this.content.addItem(data, false);
    }

    public void AddItem(String url_, double duration) {
        // index equals list_.size() before the add, which matches the URL's position in content
        // while both grow together.
        Item item = new Item(url_, duration, this.list_.size());
        this.allDuration_ += duration;
        this.list_.add(item);
        this.content.addItem(url_, true);
    }

    public void AddItem(String url_, double duration, long sequence) {
        Item item = new Item(url_, duration, sequence, this.list_.size());
        this.allDuration_ += duration;
        this.list_.add(item);
        this.content.addItem(url_, true);
    }

    public void SetItemUrl(Item item, String url) {
        item.url_ = url;
        this.content.setItem(item.index, url);
    }

    /**
     * Removes the first item with this URL from list_ only; content and allDuration_ are left as
     * they are.
     */
    public void RemoveItem(String url) {
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            if (url.equals(this.list_.get(i).url_)) {
                this.list_.remove(i);
                return;
            }
        }
    }

    public void ReCalcDuration() {
        this.allDuration_ = 0.0d;
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            this.allDuration_ += this.list_.get(i).duration_;
        }
    }

    /**
     * Matches on URL alone, ignoring duration and sequence.
     */
    public boolean HasLiveItem(Item newItem) {
        int i = 0;
        boolean ret = false;
        int size = this.list_.size();
        while (i < size) {
            Item it = this.list_.get(i);
            if (newItem.url_.equals(it.url_)) {
                ret = true;
                break;
            }
            i++;
        }
        return ret;
    }

    /**
     * True when some item has the same URL and the same duration. When both URLs have a query, it
     * is also true if HttpUtil.GetBasesUrl gives the same base for both, or if the parts of those
     * bases after their last '/' are equal.
     */
    public boolean HasItem(String url, double duration) {
        boolean ret = false;
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            Item it = this.list_.get(i);
            String url_My = it.url_;
            double duration_My = it.duration_;
            if (url_My.equals(url) && duration_My == duration) {
                return true;
            }
            if (url.indexOf("?") != -1 && url_My.indexOf("?") != -1) {
                String baseUrl = HttpUtil.GetBasesUrl(url);
                String baseUrl_My = HttpUtil.GetBasesUrl(url_My);
                if (baseUrl.equals(baseUrl_My)) {
                    return true;
                }
                try {
                    String fileName = baseUrl.substring(baseUrl.lastIndexOf("/") + 1, baseUrl.length());
                    String fileName_My = baseUrl_My.substring(baseUrl_My.lastIndexOf("/") + 1, baseUrl_My.length());
                    if (fileName.equals(fileName_My)) {
                        return true;
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return this.content.toString();
    }

    public void print() {
        this.content.print();
    }
}
