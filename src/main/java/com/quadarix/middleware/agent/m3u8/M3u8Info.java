/*
 * Parses an M3U8 playlist from a stream or string into one of two models: a master playlist's
 * variants in m3u8Index_, or a media playlist's segments and other lines in m3u8Url_. M3u8_type
 * records which model was filled, and ItemCount, IsLive, Clone, Reset, toString and print each act
 * on that model only. Relative URIs are resolved against the playlist's location before they are
 * stored, and the text read is kept in txtContent_.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class M3u8Info {
    public static final String M3u8_PreFix = "#EXTM3U";
    public static final int M3u8_Type_Index = 1;
    public static final int M3u8_Type_Unknown = -1;
    public static final int M3u8_Type_Url = 2;
    static final String TAG = "M3u8Info";
    public String Content_Type = "application/octet-stream";
    public M3u8Index m3u8Index_ = null;
    public M3u8Url m3u8Url_ = null;
    /**
     * Set by ParserString: Index when a #EXT-X-STREAM-INF line is seen, Url when an #EXTINF line
     * is seen; the last such line met decides.
     */
    public int M3u8_type = M3u8_Type_Unknown;
    private StringBuffer txtContent_ = new StringBuffer();

    public M3u8Info() {
        this.M3u8_type = M3u8_Type_Unknown;
        this.m3u8Index_ = new M3u8Index();
        this.m3u8Url_ = new M3u8Url();
    }

    /**
     * Reads the whole stream with M3u8Util, passing 60000 when timeOut is 0, and returns
     * ParserString's count; an empty read or an IOException from parsing returns 0.
     */
    public int ParserStream(InputStream in, String location, long timeOut) {
        MLog.i(TAG, "ParserStream =======>");
        int ret = 0;
        String m3u8Str = M3u8Util.GetStringFromStream(in, timeOut == 0 ? 60000 : timeOut);
        if (m3u8Str == null || m3u8Str.equals("")) {
            MLog.i(TAG, "ParserStream fail =======> ret : " + ret);
        } else {
            try {
                ret = ParserString(m3u8Str, location);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        MLog.i(TAG, "ParserStream end=======>");
        return ret;
    }

    /**
     * Returns the number of variants for a master playlist, the number of segments for a media
     * playlist, and 0 when the text lacks the #EXTM3U prefix or holds neither tag. txtContent_,
     * the live flag and the type are reset first, but the lists in m3u8Index_ and m3u8Url_ are
     * not, so a second parse appends to them unless Reset was called.
     */
    public int ParserString(String m3u8Str, String location) throws IOException {
        MLog.i(TAG, "ParserString =======>");
        if (m3u8Str.startsWith(M3u8_PreFix)) {
            this.txtContent_.delete(0, this.txtContent_.length());
            StringReader sr = new StringReader(m3u8Str);
            BufferedReader br = new BufferedReader(sr);
            String tmp = br.readLine();
            this.m3u8Url_.bIsLive_ = true;
            this.M3u8_type = M3u8_Type_Unknown;
            // -1 means no #EXT-X-MEDIA-SEQUENCE has been seen yet, and segments then get sequence
            // -1; otherwise they get consecutive numbers from the tag's value.
            long seqTmp = -1;
            while (tmp != null) {
                if (tmp.startsWith("#EXT-X-TARGETDURATION")) {
                    this.m3u8Url_.AddContent(tmp);
                    this.m3u8Url_.maxDuration = StringUtils.StringToInt(tmp.substring(tmp.indexOf("#EXT-X-TARGETDURATION")));
                } else if (tmp.startsWith("#EXT-X-STREAM-INF")) {
                    this.M3u8_type = M3u8_Type_Index;
                    // Matched after ':' or ',' so AVERAGE-BANDWIDTH is passed over; none gives -1.
                    String attrs = tmp.replace(':', ',');
                    int band = attrs.indexOf(",BANDWIDTH=") == -1 ? -1 : StringUtils.StringToInt(attrs.substring(attrs.indexOf(",BANDWIDTH=")));
                    this.txtContent_.append(tmp);
                    // The line after a stream-info tag is taken as the variant URL; if it is empty
                    // or a tag it is still consumed but not stored.
                    tmp = br.readLine();
                    if (!(tmp == null || tmp.equals("") || tmp.startsWith("#"))) {
                        if (!tmp.startsWith("http://") && !tmp.startsWith("https://")) {
                            if (tmp.startsWith("/")) {
                                tmp = location.substring(0, location.indexOf("/", location.indexOf("//") + 2)) + tmp;
                            } else {
                                tmp = location.substring(0, location.lastIndexOf("/") + 1) + tmp;
                            }
                        }
                        this.m3u8Index_.AddItem(tmp, band);
                    }
                } else if (tmp.startsWith("#EXTINF:")) {
                    this.M3u8_type = M3u8_Type_Url;
                    String[] tList = tmp.split(":");
                    // Without a value after ':' the tag is not added to m3u8Url_, and its URL line
                    // is stored later as ordinary content.
                    if (tList.length > 1) {
                        double duration = StringUtils.StringToDouble(tList[1]);
                        this.txtContent_.append(tmp);
                        this.m3u8Url_.AddContent(tmp);
                        tmp = br.readLine();
                        if (!(tmp == null || tmp.equals("") || tmp.startsWith("#"))) {
                            if (!tmp.startsWith("http://") && !tmp.startsWith("https://")) {
                                if (tmp.startsWith("/")) {
                                    tmp = location.substring(0, location.indexOf("/", location.indexOf("//") + 2)) + tmp;
                                } else {
                                    tmp = location.substring(0, location.lastIndexOf("/") + 1) + tmp;
                                }
                            }
                            // With a sequence base, e.g. "#EXT-X-MEDIA-SEQUENCE:5", the following
                            // segments get 5, 6, 7 and so on.
                            if (seqTmp != -1) {
                                this.m3u8Url_.AddItem(tmp, duration, seqTmp);
                                seqTmp++;
                            } else {
                                this.m3u8Url_.AddItem(tmp, duration);
                            }
                        } else {
                            MLog.i(TAG, "============ get err : " + tmp);
                        }
                    }
                } else if (tmp.indexOf("#EXT-X-ENDLIST") != -1) {
                    this.m3u8Url_.AddContent(tmp);
                    this.m3u8Url_.bIsLive_ = false;
                } else if (tmp.indexOf("#EXT-X-MEDIA-SEQUENCE:") != -1) {
                    // Numbering starts at 0 if the tag has no value or StringToLong throws
                    // NumberFormatException.
                    seqTmp = 0;
                    this.m3u8Url_.AddContent(tmp);
                    String[] tList = tmp.split(":");
                    if (tList.length > 1) {
                        try {
                            seqTmp = StringUtils.StringToLong(tList[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    this.m3u8Url_.AddContent(tmp);
                }
                // In the two branches that read ahead, tmp is now the URL line, or null at the end
                // of the text.
                if (tmp != null) {
                    this.txtContent_.append(tmp + "\r\n");
                }
                tmp = br.readLine();
            }
        }
        int size;
        MLog.i(TAG, "ParserString end=======>");
        if (this.M3u8_type == M3u8_Type_Index) {
            size = this.m3u8Index_.list_.size();
        } else if (this.M3u8_type == M3u8_Type_Url) {
            // allDuration_ becomes the sum of the stored segment durations.
            this.m3u8Url_.ReCalcDuration();
            MLog.i(TAG, "this m3u8 allDuration is =======>" + this.m3u8Url_.allDuration_);
            size = this.m3u8Url_.list_.size();
        } else {
            size = 0;
        }
        return size;
    }

    public int ItemCount() {
        int ret = 0;
        if (this.M3u8_type == M3u8_Type_Index) {
            ret = this.m3u8Index_.list_.size();
        } else if (this.M3u8_type == M3u8_Type_Url) {
            ret = this.m3u8Url_.list_.size();
        }
        return ret;
    }

    public boolean IsLive() {
        boolean ret = false;
        if (this.M3u8_type == M3u8_Type_Url) {
            ret = this.m3u8Url_.bIsLive_;
        }
        return ret;
    }

    /**
     * Copies only the type and a clone of the matching model; txtContent_ and Content_Type keep
     * their defaults, and the other model is a fresh empty one.
     */
    public M3u8Info Clone() {
        M3u8Info ret = new M3u8Info();
        ret.M3u8_type = this.M3u8_type;
        if (this.M3u8_type == M3u8_Type_Index) {
            ret.m3u8Index_ = this.m3u8Index_.Clone();
        } else if (this.M3u8_type == M3u8_Type_Url) {
            ret.m3u8Url_ = this.m3u8Url_.Clone();
        }
        return ret;
    }

    /**
     * Clears only the model of the current type, then marks the type unknown.
     */
    public void Reset() {
        if (this.M3u8_type == M3u8_Type_Index) {
            this.m3u8Index_.Reset();
        } else if (this.M3u8_type == M3u8_Type_Url) {
            this.m3u8Url_.Reset();
        }
        this.M3u8_type = M3u8_Type_Unknown;
    }

    @Override
    public String toString() {
        String ret = "";
        if (this.M3u8_type == M3u8_Type_Index) {
            return this.m3u8Index_.toString();
        }
        if (this.M3u8_type == M3u8_Type_Url) {
            if (this.m3u8Url_.bIsLive_) {
                return this.m3u8Url_.toString();
            }
            return this.m3u8Url_.toString();
        }
        return ret;
    }

    public void print() {
        if (this.M3u8_type == M3u8_Type_Index) {
            this.m3u8Index_.print();
        } else if (this.M3u8_type == M3u8_Type_Url) {
            if (this.m3u8Url_.bIsLive_) {
                this.m3u8Url_.print();
            } else {
                this.m3u8Url_.print();
            }
        }
    }
}
