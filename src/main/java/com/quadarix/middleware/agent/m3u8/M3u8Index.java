/*
 * Holds the variants of a master playlist as URL and bandwidth pairs and rebuilds a master
 * playlist from them: toString writes the #EXTM3U header, then a stream-info line and a URL per
 * entry. AddAgent rewrites entries in place to point through an agent address. Clone copies
 * entries into new Item objects, so later URL changes on one side leave the other alone.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.log.MLog;

import java.net.URLEncoder;
import java.util.ArrayList;

public class M3u8Index {
    static final String TAG = "M3u8Index";
    public ArrayList<Item> list_ = null;

    public class Item {
        public int band_;
        public String url_;

        Item(String url, int band) {
            this.url_ = url;
            this.band_ = band;
        }
    }

    M3u8Index() {
        this.list_ = new ArrayList<>();
        Reset();
    }

    public M3u8Index Clone() {
        M3u8Index ret = new M3u8Index();
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            Item it = this.list_.get(i);
            ret.AddItem(it.url_, it.band_);
        }
        return ret;
    }

    public void Reset() {
        this.list_.clear();
    }

    public void AddItem(String url_, int band) {
        this.list_.add(new Item(url_, band));
    }

    /**
     * Removes only the first entry whose URL equals url; url must not be null.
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

    public void AddAgent(String agentAddr) {
        int size = this.list_.size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                Item it = this.list_.get(i);
                if (it.url_.startsWith(agentAddr)) {
                    return;
                }
                it.url_ = agentAddr + URLEncoder.encode(it.url_);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        String lineEndFlag = "\r\n";
        ret.append("#EXTM3U" + lineEndFlag);
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            Item it = this.list_.get(i);
            ret.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + it.band_ + "," + lineEndFlag);
            ret.append(it.url_ + lineEndFlag);
        }
        return ret.toString();
    }

    public void print() {
        MLog.i(TAG, "==#EXTM3U");
        int size = this.list_.size();
        for (int i = 0; i < size; i++) {
            Item it = this.list_.get(i);
            MLog.i(TAG, "==#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + it.band_);
            MLog.i(TAG, it.url_);
        }
    }
}
