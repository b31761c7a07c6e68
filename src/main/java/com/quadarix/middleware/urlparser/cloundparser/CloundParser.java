/*
 * Resolves a page URL into playable media by talking to a remote parsing service over one or more
 * rounds, then turns the final JSON reply into a MediaInfo wrapped in an IParseResult. Parser
 * clears the shared state and calls InteractiveWithApi. That method posts the page with the
 * collected params map, reads the reply's playFlag, and may fill params through parseParam and
 * getParamValue before substituting them into the reply or calling itself again with the reply's
 * page. Collected params and fetched source HTML cached in sourcehtmlMap carry over between rounds
 * of one parse, and are cleared at its start and on success. setParse(true) makes the next check
 * point return the STOPED marker and reset the flag.
 */
package com.quadarix.middleware.urlparser.cloundparser;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.MovieInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.urlparser.IUrlParserAdapter;
import com.quadarix.middleware.utils.NetWorkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the state of one parse in its fields, while requesttime is static and so is
 * shared by every instance.
 */
public class CloundParser implements IUrlParserAdapter {
    /**
     * Result markers returned in place of JSON; Parser detects them with ==, so InteractiveWithApi
     * returns these same field objects rather than equal copies.
     */
    private static final String SERVER_ERROR = "-9";
    private String JSON_ERROR = "-10";
    private String STOP_PARSE = "STOPED";
    /**
     * Values collected by getParamValue, keyed by param name; passed with every request and
     * substituted into ${name} placeholders by replaceParame.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Fetched HTML keyed by source URL, so several params read from one source fetch it only once
     * per parse; getSourceHtml reports a miss as "0".
     */
    private HashMap<String, String> sourcehtmlMap = new HashMap<String, String>();
    private boolean stopParse = false;
    /**
     * Page URL last reported by the service; becomes the url of the next round when playFlag is 2.
     */
    private String page = "";
    /**
     * Used as the value of any rule 0 param whose value is UA.
     */
    private String UserAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
    Context mContext;
    /**
     * Counts the rounds in the current chain; reset by Parser and by every successful return.
     */
    private static int requesttime = 0;
    private int REQUEST_METHOD_POST = 1;
    private int PARSETO_PLAY = 0;

    /**
     * Rule 0 takes a device-derived value, rule 1 extracts a value from fetched content, rule 2
     * uses the literal value from the reply.
     */
    private static final int PARAM_RULE_0 = 0;
    private static final int PARAM_RULE_1 = 1;
    private static final int PARAM_RULE_2 = 2;

    private static final String PARAM_RULE_0_MAC = "MAC";
    private static final String PARAM_RULE_0_UA = "UA";
    private static final String PARAM_RULE_0_IP = "IP";

    private static final String PARAM_RULE_1_VALUESOURCE_HEAD = "head";
    private static final String PARAM_RULE_1_VALUESOURCE_BODY = "body";

    private static final String PARAM_RULE_1_VALUEMODE_JSON = "json";
    private static final String PARAM_RULE_1_VALUEMODE_REG = "reg";
    private static final String PARAM_RULE_1_VALUEMODE_ALL = "all";

    /**
     * playFlag 0 means the reply is final, 1 means fill params and substitute them into the reply,
     * 2 means fill params and ask the service again.
     */
    private static final int PLAYFLAG_0 = 0;
    private static final int PLAYFLAG_1 = 1;
    private static final int PLAYFLAG_2 = 2;

    public static final String TAG = "CloundParser";

    @Override
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Performs one round and returns the reply JSON, possibly with placeholders filled, or one of
     * the markers. Every branch inside the loop returns, so only the first element of the reply
     * array decides the outcome.
     */
    public String InteractiveWithApi(String url, int method, int parseTo) {
        String result = SERVER_ERROR;
        if (!stopParse) {
            requesttime++;
            // limits the number of chained requests
            if (requesttime >= 5) {
                // Parser starts the count at 0, so calls one to four send requests and the fifth
                // nested call returns "-9" without one.
                requesttime = 0;
                return result;
            }
            try {
                try {
                    // The page URL is UTF-8 URL-encoded into the query string, and the params
                    // gathered so far go to RequestUrl with the POST method flag.
                    String requestUrl = "http://parser.example/getUrl?page=" + java.net.URLEncoder.encode(url, "UTF-8");
                    result = RequestUrl.getResponseByMethod(requestUrl, params,
                            REQUEST_METHOD_POST);
                } catch (UnsupportedEncodingException e) {
                    return SERVER_ERROR;
                }

                if (!stopParse) {
                    if (result.equals("Error"))// 请求出错
                        return result = SERVER_ERROR;
                    // A reply that is not a JSON array throws JSONException, which the outer catch
                    // turns into "-10".
                    JSONArray responseJsonArray = new JSONArray(result);

                    if (!stopParse) {
                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            JSONObject jObject = responseJsonArray
                                    .getJSONObject(i);
                            if (jObject.has("page")) {
                                // page is stored before status and playFlag are checked, so a
                                // playFlag 2 recursion picks it up even from this same element.
                                page = jObject.getString("page");
                            }
                            if (jObject.has("status")) {
                                int status = jObject.getInt("status");
                                // Status 404 or 999 ends the parse as a server error.
                                if (status == 404 || status == 999) {
                                    return SERVER_ERROR;
                                }
                            }
                            if (jObject.has("playFlag")) {
                                int playFlag = jObject.getInt("playFlag");
                                if (playFlag == PLAYFLAG_0) {
                                    // Final reply: state is reset and the JSON goes back
                                    // unchanged.
                                    requesttime = 0;
                                    params.clear();
                                    sourcehtmlMap.clear();
                                    return result;
                                } else if (playFlag == PLAYFLAG_1) {
                                    if (jObject.has("param")) {
                                        JSONObject paramObject = jObject
                                                .getJSONObject("param");
                                        // parseParam fills params; if any key fails, the round
                                        // ends as "-9".
                                        boolean paramOk = parseParam(paramObject);
                                        if (!paramOk) {
                                            return SERVER_ERROR;
                                        }
                                        // Example: a reply containing ${vid} with params {vid=123}
                                        // gets 123 in its place; any remaining ${ means the reply
                                        // named a param that was not collected, giving "-10".
                                        result = replaceParame(result);
                                        if (result.contains("${")) {
                                            result = JSON_ERROR;
                                            return result;
                                        }
                                        requesttime = 0;
                                        params.clear();
                                        sourcehtmlMap.clear();
                                        return result;
                                    }
                                    result = JSON_ERROR;
                                    return result;
                                } else if (playFlag == PLAYFLAG_2) {
                                    if (jObject.has("param")) {
                                        JSONObject paramObject = jObject
                                                .getJSONObject("param");
                                        // Params gathered here travel with the next request; the
                                        // nested call increments requesttime, which bounds the
                                        // recursion.
                                        parseParam(paramObject);
                                        return InteractiveWithApi(
                                                page, REQUEST_METHOD_POST,
                                                PARSETO_PLAY);
                                    } else {
                                        result = JSON_ERROR;
                                        return result;
                                    }
                                } else {
                                    result = JSON_ERROR;
                                    return result;
                                }
                            } else {
                                // No playFlag: the reply is returned as is and the counter reset,
                                // but params and the cache are left filled until the next Parser
                                // call.
                                requesttime = 0;
                                return result;
                            }
                        }
                        // Reached only for an empty reply array.
                        result = SERVER_ERROR;

                    } else {
                        // A stop was requested while the request was in flight, so the flag is
                        // reset and STOPED returned.
                        stopParse();
                        result = STOP_PARSE;
                    }
                } else {
                    stopParse();
                    result = STOP_PARSE;
                }
            } catch (JSONException e) {
                result = JSON_ERROR;
            }
        } else {
            stopParse();
            result = STOP_PARSE;
        }
        return result;

    }

    // Resets the stop flag once a stop request has been handled
    private void stopParse() {
        stopParse = false;

    }

    /**
     * Each key of the param object names one param and maps to its rule object. Stops at the first
     * key whose getParamValue fails, leaving already resolved values in params. A value that is
     * not an object throws JSONException and gives false.
     */
    public boolean parseParam(JSONObject params) {
        String[] keys = getNames(params);
        try {
            for (int i = 0; i < keys.length; i++) {
                JSONObject paramsJson = params.getJSONObject(keys[i]
                        .toString());
                boolean paramResult = getParamValue(paramsJson, keys[i]);
                if (!paramResult) {
                    return paramResult;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the keys in iterator order into an array sized by length(); an empty object gives an
     * empty array, so parseParam's loop does nothing and it returns true.
     */
    public static String[] getNames(JSONObject jo) {
        int length = jo.length();
        if (length == 0) {
            return new String[0];
        } else {
            Iterator<String> iterator = jo.keys();
            String[] names = new String[length];
            int i = 0;
            while (iterator.hasNext()) {
                names[i] = iterator.next();
                i += 1;
            }
            return names;
        }
    }

    /**
     * Resolves one param from its rule object, puts the value in params and returns true on
     * success. An object without rule, or a JSONException such as a missing source, valueMode or
     * value field, returns false.
     */
    public boolean getParamValue(JSONObject paramsJson, String param) {
        boolean result = false;
        try {
            if (paramsJson.has("rule")) {
                int rule = paramsJson.getInt("rule");
                if (rule == PARAM_RULE_1) {
                    String source = paramsJson.getString("source");
                    String valueMode = paramsJson.getString("valueMode");
                    // The json value mode is not resolved here and always fails the param.
                    if (valueMode.equals(PARAM_RULE_1_VALUEMODE_JSON)) {
                        return result;
                    } else if (valueMode.equals(PARAM_RULE_1_VALUEMODE_REG)) {
                        String loopSourceReg = paramsJson.getString("value");
                        if (stopParse) {
                            stopParse();
                            return result;
                        }
                        String sourcehtml = getSourceHtml(source);
                        // Cache miss: the source is fetched, and the stop flag is checked both
                        // before and after the request.
                        if (sourcehtml.equals("0")) {
                            // connect and get response
                            if (stopParse) {
                                stopParse();
                                return result;
                            }
                            sourcehtml = RequestUrl.getResponseDefult(source);
                            if (stopParse) {
                                stopParse();
                                return result;
                            }
                            String paramvalue = paramValueFromRegex(sourcehtml,
                                    loopSourceReg);
                            // When the regex finds nothing, the sourceBakup URL is fetched and
                            // matched once with the same regex.
                            if ((paramvalue == "" || paramvalue == null)
                                    && paramsJson.has("sourceBakup")) {
                                String backupHtml = RequestUrl.getResponseDefult(paramsJson
                                        .getString("sourceBakup"));
                                paramvalue = paramValueFromRegex(backupHtml,
                                        loopSourceReg);
                                // 重试一次请求
                            }
                            // The primary source's HTML is cached, even when the value came from
                            // the backup, so later params reading this source skip the fetch.
                            sourcehtmlMap.put(source, sourcehtml);
                            params.put(param, paramvalue);
                            // An empty value is still stored in params but makes this param fail.
                            if (paramvalue.equals("")) {
                                return result;
                            }
                        } else {
                            // Cache hit: the stored HTML is matched without a new request, with
                            // the same backup fallback.
                            String paramvalue = paramValueFromRegex(sourcehtml,
                                    loopSourceReg);
                            if (paramvalue == ""
                                    || (paramvalue == null && paramsJson
                                            .has("sourceBakup"))) {
                                sourcehtml = RequestUrl.getResponseDefult(paramsJson
                                        .getString("sourceBakup"));
                                paramvalue = paramValueFromRegex(sourcehtml,
                                        loopSourceReg);
                            }
                            params.put(param, paramvalue);
                            if (paramvalue.equals("")) {
                                return result;
                            }

                        }
                    } else if (valueMode.equals(PARAM_RULE_1_VALUEMODE_ALL)) {

                        // The whole response body of source becomes the value; it is neither
                        // cached nor checked for emptiness.
                        String paramResult = RequestUrl
                                .getResponseDefult(source);
                        params.put(param, paramResult);

                    } else {
                        return result;
                    }

                }
                if (rule == PARAM_RULE_2) {
                    String value = paramsJson.getString("value");
                    params.put(param, value);

                }
                // MAC comes from NetWorkUtil and UA from the UserAgent field.
                if (rule == PARAM_RULE_0) {
                    String value = paramsJson.getString("value");
                    if (value.equals(PARAM_RULE_0_MAC)) {
                        params.put(param, NetWorkUtil.getMacAddress(null));
                    }
                    if (value.equals(PARAM_RULE_0_UA)) {
                        params.put(param, UserAgent);
                    }
                    if (value.equals(PARAM_RULE_0_IP)) {

                    }
                }
                // Any rule number that got this far without an early return counts as success.
                result = true;
                return result;
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Returns capture group 1 of the last match, or "" when nothing matches. Example: regex
     * id=(\d+) over "id=1 id=2" gives "2". The regex needs at least one capture group, or group(1)
     * throws.
     */
    public String paramValueFromRegex(String sourcehtml, String regex) {
        String resultString = "";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(sourcehtml);
        while (matcher.find()) {
            resultString = matcher.group(1);
        }
        return resultString;
    }

    /**
     * Replaces every ${key} in the string with that key's params value; placeholders for keys
     * absent from params stay in the text.
     */
    public String replaceParame(String string) {
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            string = string.replace("${" + entry.getKey().toString() + "}",
                    entry.getValue().toString());
        }
        return string;
    }

    /**
     * Copies every params entry into a BasicHttpParams as string values.
     */
    private BasicHttpParams setHttpParam() {
        BasicHttpParams bParams = new BasicHttpParams();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            bParams.setParameter(entry.getKey().toString(), entry.getValue()
                    .toString());
        }
        return bParams;
    }

    /**
     * Linear search of sourcehtmlMap by source URL; "0" signals that nothing is cached for it.
     */
    private String getSourceHtml(String source) {
        String result = "0";
        Iterator iter = sourcehtmlMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getKey().toString().equals(source)) {
                result = entry.getValue().toString();
                return result;
            }
        }
        return result;
    }

    /**
     * Passing true asks the running parse to stop; the next check point that sees it resets it
     * through stopParse and returns STOPED or false.
     */
    public void setParse(boolean parse) {
        stopParse = parse;
    }

    @Override
    public IParseResult Parser(String url, int curTimestamp) {
        // Each parse starts with a zero counter and empty params and cache, so nothing leaks in
        // from an earlier parse.
        requesttime = 0;
        params.clear();
        sourcehtmlMap.clear();
        String result = InteractiveWithApi(url, 0, 0);
        Log.i(TAG,"cloud,result:"+result);
        UrlJsonInfo urljsoninfo = null;
        // Short-circuit || means buildObject runs only when the result is not a marker; a reply
        // whose conversion fails is reported as a failure as well.
        if (result == SERVER_ERROR
                || result == JSON_ERROR || result == STOP_PARSE
                || !(urljsoninfo = Json2Object.buildObject(result)).isParseScucess()) {
            // Failure result with parser status 1, no media and error code -2.
            return new IParseResult() {

                @Override
                public int getParserStatus() {

                    return 1;
                }

                @Override
                public MediaInfo getMediaInfo() {

                    return null;
                }

                @Override
                public int getErrCode() {

                    return -2;
                }

            };
        } else {
            // The movie records the requested page URL and takes its media type from the reply's
            // curext.
            final MediaInfo mediaInfo = new MediaInfo();
            MovieInfo mInfo = new MovieInfo();
            mInfo.setFromPage(url);
            mInfo.setMediaType(urljsoninfo.getCurext());
            mediaInfo.setmInfo(mInfo);
            ArrayList<UrlInfo> urlInfos = new ArrayList<UrlInfo>();
            for(Urlbean u:urljsoninfo.getUrllist()){
                UrlInfo uInfo = new UrlInfo();
                uInfo.setDuration(u.getDuration());
                uInfo.setBitType(u.getBittype());
                // Only the first segment URL of each quality is used, so every urllist entry needs
                // a non-empty dullist.
                uInfo.setUrl(u.getDurlbeanlist().get(0).getUrl());
                uInfo.setBitrate(u.getBitrate());
                urlInfos.add(uInfo);
            }
            mediaInfo.setuInfos(urlInfos);
            ArrayList<HotPointInfo> hotPointInfos = new ArrayList<HotPointInfo>();
            for(Points p:urljsoninfo.getPoints()){
                HotPointInfo hInfo = new HotPointInfo();
                hInfo.setInfo(p.getInfo());
                hInfo.setTime(p.getTime());
                hInfo.setType(p.getType());
                hotPointInfos.add(hInfo);
            }
            mediaInfo.sethInfos(hotPointInfos);
            // Success result with status 0 and error code 0.
            return new IParseResult() {

                @Override
                public int getParserStatus() {

                    return 0;
                }

                @Override
                public MediaInfo getMediaInfo() {

                    return mediaInfo;
                }

                @Override
                public int getErrCode() {

                    return 0;
                }

            };
        }
    }

}
