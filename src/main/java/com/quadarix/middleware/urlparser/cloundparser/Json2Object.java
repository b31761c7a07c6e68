/*
 * Converts the parsing service's JSON reply into a UrlJsonInfo tree of quality entries, their
 * segment lists and hot points, and offers helpers that pick a quality or URL from that tree.
 * buildObject reads only the first array element; a JSON error marks the result as unsuccessful
 * but keeps whatever was filled before it. Segment URLs on one specific host are replaced, through
 * a single non-following HTTP request, by their redirect target. The private helpers convert
 * between quality names and codes 0 to 3 and choose an available code closest to a preference.
 */
package com.quadarix.middleware.urlparser.cloundparser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json2Object {
    /**
     * createTime records when the reply was converted. Missing keys leave defaults, and a
     * JSONException at any point stops conversion and clears parseScucess, so Parser treats the
     * reply as failed.
     */
    public static UrlJsonInfo buildObject(String jsonstring) {
        UrlJsonInfo urljsoninfo = new UrlJsonInfo();
        urljsoninfo.setCreateTime(System.currentTimeMillis());
        JSONArray jsonarray;
        try {
            jsonarray = new JSONArray(jsonstring);
            // An empty array throws here and so yields an unsuccessful result.
            JSONObject jObject = jsonarray.getJSONObject(0);
            if (jObject.has("page")) {
                urljsoninfo.setPage(jObject.getString("page"));
            }
            if (jObject.has("curext")) {
                urljsoninfo.setCurext(jObject.getString("curext"));
            }
            if (jObject.has("streamMode")) {
                urljsoninfo.setStreamMode(jObject.getInt("streamMode"));
            }
            // HEAD entries are copied into heads as string pairs.
            if (jObject.has("HEAD")) {

                JSONObject headObject = jObject.getJSONObject("HEAD");
                Iterator<String> it = headObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    urljsoninfo.addHead(key, headObject.getString(key));
                }
            }
            if (jObject.has("points")) {
                JSONArray pointlist = jObject.getJSONArray("points");
                for (int j = 0; j < pointlist.length(); j++) {
                    Points points = new Points();
                    JSONObject pointObject = pointlist.getJSONObject(j);
                    if (pointObject.has("type")) {
                        points.setType(pointObject.getString("type"));
                    }
                    if (pointObject.has("time")) {
                        points.setTime(pointObject.getInt("time"));
                    }
                    if (pointObject.has("info")) {
                        points.setInfo(pointObject.getString("info"));
                    }
                    urljsoninfo.addPoint(points);
                }
            }
            if (jObject.has("urllist")) {
                JSONArray urllist = jObject.getJSONArray("urllist");
                for (int i = 0; i < urllist.length(); i++) {
                    Urlbean urlbean = new Urlbean();
                    JSONObject urlbeanobject = urllist.getJSONObject(i);
                    if (urlbeanobject.has("dulnum")) {
                        urlbean.setDulnum(urlbeanobject.getInt("dulnum"));
                    }
                    if (urlbeanobject.has("bittype")) {
                        urlbean.setBittype(urlbeanobject.getString("bittype"));
                    }
                    if (urlbeanobject.has("duration")) {
                        urlbean.setDuration(urlbeanobject.getInt("duration"));
                    }
                    if (urlbeanobject.has("bitrate")) {
                        urlbean.setBitrate(urlbeanobject.getInt("bitrate"));
                    }
                    if (urlbeanobject.has("size")) {
                        urlbean.setSize(urlbeanobject.getInt("size"));
                    }
                    if (urlbeanobject.has("dullist")) {
                        JSONArray dullist = urlbeanobject
                                .getJSONArray("dullist");
                        for (int j = 0; j < dullist.length(); j++) {
                            Durlbean dulbean = new Durlbean();
                            JSONObject dulbeanobject = dullist.getJSONObject(j);
                            if (dulbeanobject.has("duration")) {
                                dulbean.setDuration(dulbeanobject
                                        .getInt("duration"));
                            }
                            if (dulbeanobject.has("index")) {
                                dulbean.setIndex(dulbeanobject.getInt("index"));
                            }
                            if (dulbeanobject.has("url")) {
                                String url = dulbeanobject.getString("url");
                                // Segments on this host are resolved to their redirect target
                                // during conversion, which costs one network request per such
                                // segment.
                                if (url.startsWith("http://video.ifeng.com")) {
                                    url = getIfengVideo302Address(url);
                                }
                                dulbean.setUrl(url);
                            }
                            if (dulbeanobject.has("size")) {
                                dulbean.setSize(dulbeanobject.getInt("size"));
                            }
                            urlbean.addUrlbean(dulbean);
                        }

                    }

                    urljsoninfo.AddUrllist(urlbean);
                }
            }
        } catch (JSONException e) {
            urljsoninfo.setParseScucess(false);
        }
        return urljsoninfo;
    }

    /**
     * Quality names in list order, one per entry.
     */
    public static String[] getBittypes(ArrayList<Urlbean> urllist) {
        String[] bittype = new String[urllist.size()];
        for (int i = 0; i < urllist.size(); i++) {
            bittype[i] = urllist.get(i).getBittype();
        }
        return bittype;
    }

    /**
     * Result layout: [0] chosen quality, [1] first segment URL of the chosen entry, then bittype
     * and bitrate pairs from index 2. Example: two entries give length 6, namely chosen, url, bt0,
     * br0, bt1, br1. Priority 0 picks the lowest bitrate and 1 the highest, with ties keeping the
     * earlier entry. Any other priority keeps the first entry and leaves the pair slots null. The
     * list must not be empty.
     */
    public static String[] getBitypeWithPriority(ArrayList<Urlbean> urllist,
                                                 int priority) {
        System.out.println("size:" + urllist.size());

        String[] bittype = new String[2 * (urllist.size() + 1)];
        int maxbitrate = urllist.get(0).getBitrate();
        ArrayList<Durlbean> dullist = urllist.get(0).getDurlbeanlist();
        bittype[0] = urllist.get(0).getBittype();
        switch (priority) {
            case 0:
                for (int i = 0; i < urllist.size(); i++) {
                    bittype[i * 2 + 2] = urllist.get(i).getBittype();
                    bittype[i * 2 + 3] = Integer.toString(urllist.get(i)
                            .getBitrate());
                    if (urllist.get(i).getBitrate() < maxbitrate) {
                        bittype[0] = urllist.get(i).getBittype();
                        maxbitrate = urllist.get(i).getBitrate();
                        dullist = urllist.get(i).getDurlbeanlist();
                    }
                }
                break;
            case 1:// max bitrate
                for (int i = 0; i < urllist.size(); i++) {
                    bittype[i * 2 + 2] = urllist.get(i).getBittype();
                    bittype[i * 2 + 3] = Integer.toString(urllist.get(i)
                            .getBitrate());
                    if (urllist.get(i).getBitrate() > maxbitrate) {
                        bittype[0] = urllist.get(i).getBittype();
                        maxbitrate = urllist.get(i).getBitrate();
                        dullist = urllist.get(i).getDurlbeanlist();
                    }
                }
                break;
            default:
                break;

        }

        bittype[1] = dullist.get(0).getUrl();
        return bittype;

    }

    /**
     * Starts from the first entry's first segment URL and overwrites it for each entry whose
     * bittype matches, so with duplicate names the last match wins. Needs a non-empty list whose
     * entries have segments.
     */
    public static String getUrlByBittype(ArrayList<Urlbean> urllist,
                                         String bittype) {
        String url = urllist.get(0).getDurlbeanlist().get(0).getUrl();
        for (int i = 0; i < urllist.size(); i++) {
            if (urllist.get(i).getBittype().equals(bittype))
                url = urllist.get(i).getDurlbeanlist().get(0).getUrl();
        }
        return url;
    }

    /**
     * Redirect following is disabled so that a 302 Location can be read. A relative Location is
     * joined to the host, an absolute http one replaces the url, and any other status, missing
     * header or exception returns the url unchanged. Connect timeout is 5000 ms.
     */
    private static String getIfengVideo302Address(String url) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        httpClient.setRedirectHandler(new RedirectHandler() {

            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {
                return false;
            }

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {
                return null;
            }
        });

        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
            } else {
                if (response.getStatusLine().getStatusCode() == 302) {
                    String url302 = response.getFirstHeader("Location").getValue().trim();
                    if (url302.startsWith("/")) {
                        url = "http://video.ifeng.com" + url302;
                    } else if (url302.startsWith("http")) {
                        url = url302;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Releases the client's connections whether or not the request succeeded.
        httpClient.getConnectionManager().shutdown();
        return url;
    }

    /**
     * 简单实现将原先的0-3的标识码放到一个list里
     *
     * @param s
     * @return 由小到大
     */
    private static ArrayList<Integer> sortBittypes(String s[]) {
        // Unknown names are dropped and duplicates kept; for example {"SD", "XD", "foo"} gives [0,
        // 2].
        ArrayList<Integer> bitrate = new ArrayList<Integer>();
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals("XD")) {
                bitrate.add(0);
            } else if (s[i].equals("HD")) {
                bitrate.add(1);
            } else if (s[i].equals("SD")) {
                bitrate.add(2);
            } else if (s[i].equals("ST")) {
                bitrate.add(3);
            }
        }
        Collections.sort(bitrate);
        return bitrate;
    }

    /**
     * @param bitTypeList
     * @param bittypenum
     * @return the bittype the device prefer
     */
    private static int getProperBitType(ArrayList<Integer> bitTypeList, int bittypenum) {

        for (int i = bittypenum; i <= 3; i++) {
            for (int j = 0; j < bitTypeList.size(); j++) {
                if (bitTypeList.get(j).equals(i)) {
                    bittypenum = bitTypeList.get(j);
                    return bittypenum;
                }
            }
        }
        for (int i = bittypenum; i >= 0; i--) {
            for (int j = 0; j < bitTypeList.size(); j++) {
                if (bitTypeList.get(j).equals(i)) {
                    bittypenum = bitTypeList.get(j);
                    return bittypenum;
                }
            }
        }
        return bitTypeList.get(0);
    }

    /**
     * Maps a bit type name to its 0-3 code; unknown names map to 0.
     */
    private static int mapBittype2num(String bittype) {
        int result = 0;
        if (bittype.equals("XD")) {
            result = 0;
        } else if (bittype.equals("HD")) {
            result = 1;
        } else if (bittype.equals("SD")) {
            result = 2;
        } else if (bittype.equals("ST")) {
            result = 3;
        }
        return result;
    }

    /**
     * Inverse of mapBittype2num for 0 to 3; any other number maps to XD.
     */
    private static String mapNum2Bittype(int num) {
        String bittype = null;
        if (num == 0) {
            bittype = "XD";
        } else if (num == 1) {
            bittype = "HD";
        } else if (num == 2) {
            bittype = "SD";
        } else if (num == 3) {
            bittype = "ST";
        } else {
            bittype = "XD";
        }

        return bittype;
    }

}
