/*
 * Rewrites an M3U8 playlist so every variant and segment URI points through an agent. Each URI is
 * made absolute against location, URL-encoded with the platform default charset and appended to
 * agentInfo with extra query parameters. The result is an M3u8File holding the rewritten lines,
 * the type found, whether #EXT-X-ENDLIST ended the list, and the HTTP type and return code passed
 * in.
 */
package com.quadarix.middleware.agent.m3u8;

import com.quadarix.middleware.log.MLog;
import com.quadarix.middleware.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

public class M3u8Parser {
    public static final String M3u8_PreFix = "#EXTM3U";
    public static final int M3u8_Type_Index = 1;
    public static final int M3u8_Type_Unknown = -1;
    public static final int M3u8_Type_Url = 2;
    static final String TAG = "M3u8Parser";

    /**
     * Returns null when the text does not start with #EXTM3U. Lines after #EXT-X-ENDLIST are
     * dropped.
     */
    public static M3u8File parserString(String m3u8Str, String location, String agentInfo, String httpType, int retCode) throws IOException {
        MLog.i(TAG, "ParserString start =======>");
        M3u8File ret = null;
        if (m3u8Str.startsWith(M3u8_PreFix)) {
            ret = new M3u8File();
            ret.sethttpType(httpType);
            ret.setRetCode(retCode);
            // Running total of earlier segment durations, sent as preDur; e.g. durations 10 and 6
            // give preDur=0.0 and then preDur=10.0.
            double allDuration = 0.0d;
            StringReader sr = new StringReader(m3u8Str);
            BufferedReader br = new BufferedReader(sr);
            String tmp = br.readLine();
            while (tmp != null) {
                if (tmp.startsWith("#EXT-X-STREAM-INF")) {
                    ret.setType(M3u8_Type_Index);
                    ret.addLine(tmp);
                    tmp = br.readLine();
                    if (!(tmp == null || tmp.equals("") || tmp.startsWith("#"))) {
                        tmp = toAbsUrl(tmp, location);
                        // Variant URLs end with curExt=m3u8; segment URLs below end with
                        // curExt=ts.
                        tmp = agentInfo + URLEncoder.encode(toAbsUrl(tmp, location)) + "&curExt=m3u8";
                        ret.addLine(tmp);
                    }
                } else if (tmp.startsWith("#EXTINF:")) {
                    ret.setType(M3u8_Type_Url);
                    ret.addLine(tmp);
                    String[] tList = tmp.split(":");
                    if (tList.length > 1) {
                        double duration = StringUtils.StringToDouble(tList[1]);
                        // The line after #EXTINF is read as the segment URI; if it is empty or a
                        // tag it is consumed without being written.
                        String nextLine = br.readLine();
                        if (!(nextLine == null || nextLine.equals("") || nextLine.startsWith("#"))) {
                            ret.addLine(agentInfo + URLEncoder.encode(toAbsUrl(nextLine, location)) + "&preDur=" + allDuration + "&duration=" + duration + "&curExt=ts");
                            allDuration += duration;
                        }
                    }
                } else if (tmp.indexOf("#EXT-X-ENDLIST") != -1) {
                    ret.setIsLive(false);
                    ret.addLine(tmp);
                    break;
                } else {
                    ret.addLine(tmp);
                }
                tmp = br.readLine();
            }
        }
        MLog.i(TAG, "ParserString end =======>");
        return ret;
    }

    /**
     * Leaves null, empty and http(s) URLs as they are. A root-relative path keeps only the scheme
     * and host of location, and any other path is joined to location's directory.
     */
    private static String toAbsUrl(String url, String location) {
        String ret = url;
        if (ret == null || ret.equals("") || ret.startsWith("http://") || ret.startsWith("https://")) {
            return ret;
        }
        if (ret.startsWith("/")) {
            return location.substring(0, location.indexOf("/", location.indexOf("//") + 2)) + ret;
        }
        return location.substring(0, location.lastIndexOf("/") + 1) + ret;
    }
}
