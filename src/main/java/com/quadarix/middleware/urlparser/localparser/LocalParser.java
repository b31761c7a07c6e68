/*
 * Adapts a URL-parsing request to a Lua engine. Parser reads a script path from the "luas" shared
 * preferences, initializes the engine singleton with it, runs the page parse and turns the
 * engine's string reply into an IParseResult. A reply starting with "err" is split into
 * "key:value" pairs, and its errmsg text is mapped to a negative error code. Any other reply is
 * read as a JSON array into a MediaInfo. Parser reads preferences through the context stored by
 * init, so init has to run first.
 */
package com.quadarix.middleware.urlparser.localparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadarix.middleware.IParseResult;
import com.quadarix.middleware.beans.HotPointInfo;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.beans.MovieInfo;
import com.quadarix.middleware.beans.UrlInfo;
import com.quadarix.middleware.urlAgent.luaModule.LuaEngine;
import com.quadarix.middleware.urlparser.IUrlParserAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalParser implements IUrlParserAdapter {
	public LocalParser() {
		Log.i(TAG, "LocalParser ===== ");
	}

	@Override
	public void init(Context context) {
		mContext = context;
	}

	@Override
	public IParseResult Parser(String url, final int curTimestamp) {
		// Stays -11 when the engine cannot be initialized from the stored path, and that failure
		// result is returned as is.
		IParseResult result = getErrResult(-11);
		String path = getLocalPath();
		if (isReady(path)) {
			LuaEngine le = LuaEngine.GetInstance();
			le.SetTimeBase(curTimestamp);
			le.SetAppInfo("LUA_ARCHITECTURE_3.0.0_ADVINCED", "OpenSDK");
			String ret = le.PaserPage(url, 20);
			
			Log.i(TAG, "result:" + ret);
			if (ret.startsWith("err")) {
				int errCode = -2;
				String msg = "";
				// An error reply such as "err#errno:3#errmsg:http time out" splits into "errno:3"
				// and "errmsg:http time out". Pairs without a colon are skipped, and a value
				// holding its own colon keeps only the text before it.
				String[] arr = ret.split("#");
				for (int i = 0; i < arr.length; i++) {
					String[] arr2 = arr[i].split(":");
					if (arr2.length > 1) {
						String k = arr2[0];
						String v = arr2[1];
						if (k.equals("errno")) {
							// the number is parsed but not used
							Integer.valueOf(v);
						} else if (k.equals("errmsg")) {
							msg = v;
						}
					}
				}
				// Every message but "parse fail" must match exactly, while "parse fail" may appear
				// anywhere in the text. An unmatched or missing errmsg falls back to -2; in the
				// example above, "http time out" gives -3.
				if (msg.equals("video src not suport")) {
					errCode = -7;
				} else if (msg.equals("not enough lua vm")) {
					errCode = -12;
				} else if (msg.equals("http time out")) {
					errCode = -3;
				} else if (msg.equals("run time err, null pointer")
						|| msg.equals("invalid url")) {
					errCode = -5;
				} else if (msg.contains("parse fail")
						|| msg.equals("empty json object")) {
					errCode = -9;
				} else {
					errCode = -2;
				}

				result = getErrResult(errCode);
			} else {
				// A success always reports status 0 and error code 0; JSON that cannot be read is
				// a parse failure, -9.
				final MediaInfo minfo = unserializeResult(ret);
				if (minfo == null) {
					return getErrResult(-9);
				}
				result = new IParseResult() {

					@Override
					public int getParserStatus() {
						return 0;
					}

					@Override
					public MediaInfo getMediaInfo() {
						return minfo;
					}

					@Override
					public int getErrCode() {
						return 0;
					}

				};
			}

		}
		return result;
	}

	private boolean isReady(String path) {
		// Init runs on every Parser call with the current preference value, and its return decides
		// whether the engine parses at all.
		return LuaEngine.GetInstance().Init(path);
	}

	/**
	 * Failure results report status 1, no media and the given code.
	 */
	private IParseResult getErrResult(final int code) {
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
				return code;
			}

		};
	}

	/**
	 * Only element 0 of the array is read, and absent keys leave fields at their defaults. If any
	 * exception occurs, null is returned.
	 */
	private MediaInfo unserializeResult(String jsonstring) {
		MediaInfo media = new MediaInfo();
		MovieInfo movie = new MovieInfo();
		ArrayList<HotPointInfo> hotInfos = new ArrayList<HotPointInfo>();
		ArrayList<UrlInfo> urlInfos = new ArrayList<UrlInfo>();

		try {
			JSONArray jsonArray = new JSONArray(jsonstring);
			// An empty array makes getJSONObject throw, which the catch below turns into null and
			// Parser into -9.
			JSONObject jObject = jsonArray.getJSONObject(0);
			// unserialize MovieInfo start
			if (jObject.has("page")) {
				movie.setFromPage(jObject.getString("page"));
			}

			if (jObject.has("curext")) {
				movie.setMediaType(jObject.getString("curext"));
			}

			if (jObject.has("http_agent")) {
				// Only the value 1 turns the agent on; any other number leaves the MovieInfo
				// default.
				final int flag = jObject.getInt("http_agent");

				if (flag == 1) {
					movie.setUseAgent(true);
				}
			}

			if (jObject.has("HEAD")) {
				final JSONObject headObject = jObject.getJSONObject("HEAD");

				Iterator<String> it = headObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					movie.addHeader(key, headObject.getString(key));
				}
			}
			// unserialize MovieInfo end

			// unserialize HotPointInfos start
			JSONArray pointlist;
			if (jObject.has("points")) {
				pointlist = jObject.getJSONArray("points");
				for (int i = 0; i < pointlist.length(); i++) {
					HotPointInfo points = new HotPointInfo();
					JSONObject pointObject = pointlist.getJSONObject(i);
					if (pointObject.has("type")) {
						points.setType(pointObject.getString("type"));
					}
					if (pointObject.has("time")) {
						points.setTime(pointObject.getInt("time"));
					}
					if (pointObject.has("info")) {
						points.setInfo(pointObject.getString("info"));
					}
					hotInfos.add(points);
				}
			}
			// unserialize HotPointInfos end

			// unserialize UrlInfos start
			if (jObject.has("urllist")) {
				JSONArray urllist = jObject.getJSONArray("urllist");
				for (int i = 0; i < urllist.length(); i++) {
					UrlInfo uinfo = new UrlInfo();
					JSONObject urlbeanobject = urllist.getJSONObject(i);

					if (urlbeanobject.has("bittype")) {
						uinfo.setBitType(urlbeanobject.getString("bittype"));
					}
					if (urlbeanobject.has("duration")) {
						uinfo.setDuration(urlbeanobject.getInt("duration"));
					}
					if (urlbeanobject.has("bitrate")) {
						uinfo.setBitrate(urlbeanobject.getInt("bitrate"));
					}

					if (urlbeanobject.has("dullist")) {
						JSONArray dullist = urlbeanobject
								.getJSONArray("dullist");

						// Each entry with a url overwrites the previous one, so the UrlInfo keeps
						// the last url in dullist.
						for (int j = 0; j < dullist.length(); j++) {
							String url = "";
							JSONObject dul = dullist.getJSONObject(j);

							if (dul.has("url")) {
								url = dul.getString("url");
								uinfo.setUrl(url);
							}
						}
					}
					urlInfos.add(uinfo);
				}
			}
			// unserialize UrlInfos end

			media.setmInfo(movie);
			media.sethInfos(hotInfos);
			media.setuInfos(urlInfos);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return media;
	}

	private String getLocalPath() {
		SharedPreferences localPreference = mContext.getSharedPreferences(
				"luas", Context.MODE_PRIVATE);
		// With no stored path, the empty string goes to the engine's Init, whose result decides
		// readiness.
		return localPreference.getString("luaPath", "");
	}

	public static final String TAG = "LocalParser";
	Context mContext;

}
