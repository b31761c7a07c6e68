/*
 * Runs Lua scripts that decide which pages to fetch and how to read them, using a fixed pool of
 * Lua VMs held by a lazily created single instance. GetInstance builds the pool, and Init gives
 * each VM the script path and initializes it. SetAppInfo and SetTimeBase push values into every VM
 * through global Lua functions. PaserPage claims an idle VM and calls Lua main with a URL, then
 * loops: runRule runs each returned JSON rule, fetching the listed URLs over HTTP or Hessian and
 * handing the results to the Lua function the rule names. The loop ends when a rule says end or a
 * string starting with err appears.
 */
package com.quadarix.middleware.urlAgent.luaModule;

import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaEngine {
	public static LuaEngine ins = null;
	private final String TAG = "LuaEngine";
	/**
	 * Codes placed in the errno field of the strings built by makeErrMsg.
	 */
	public class Lua_Error {
		public final static String SUCESS = "0100";
		public final static String FAIL = "0101";
		public final static String TIMEOUT = "0102";
		public final static String CHANGED = "0103";
		public final static String NET_ERR = "0104";
		public final static String UNUSED = "0105";
		public final static String NOT_SUPPORT = "0106";
		public final static String INIT_FAIL = "0107";
		public final static String SYNTAX_ERR = "0108";
		public final static String JAVA_EXCEPTION = "0109";
	};

	private boolean encrypted = false;
	/**
	 * Set by StopParse and checked once per loop pass in PaserPage. The first parse that sees it
	 * stops and clears it, so one call stops one parse.
	 */
	private boolean needStop = false;
	/**
	 * Pool size, read by initLuaVmList when GetInstance first builds the pool and by the loops in
	 * SetAppInfo, SetTimeBase and PaserPage.
	 */
	public static int luaVm_count = 3;
	
	// lua vms
	LuaVm[] LuaVmList = null;

	private int luaVm_curIndex = 0;
	
	/**
	 * information for set
	 */
	private String version = "";
	private String device = "";

	private String src_path = "";

	/**
	 * for debug
	 */
	private boolean debug = false;

	private boolean ready = false;

	private LuaEngine() {
		initLuaVmList();
	}
	
	/**
	 * Registers one Lua state per VM with LuaStateFactory before creating the LuaVm wrappers, and
	 * gives each wrapper its index. CloseLua later removes the states by the same indices.
	 */
	private void initLuaVmList() {
		for (int i = 0; i < luaVm_count; i++) {
			LuaStateFactory.insertLuaState(LuaStateFactory.newLuaState());
		}
		LuaVmList = new LuaVm[luaVm_count];
		for (int i = 0; i < LuaVmList.length; i++) {
			LuaVmList[i] = new LuaVm(i);
		}
		
		luaVm_curIndex = 0;
	}
	
	private void setPath(String base) {
		for (int i = 0; i < LuaVmList.length; i++) {
			LuaVmList[i].setPath(base);
		}
	}

	/**
	 * Returns false at the first VM whose init fails; the VMs before it stay initialized. The
	 * encrypted flag is copied only when it is true.
	 */
	private boolean init() {
		boolean ret = true;
		showLog(TAG, "lua init");

		for (int i = 0; i < LuaVmList.length; i++) {
			if (encrypted) {
				LuaVmList[i].encrypted = true;
			}
			
			boolean initRet = LuaVmList[i].init();
			if (!initRet) {
				return false;
			}
		}
		
		return ret;
	}

	/**
	 * Turns a LuaException into a FAIL message that carries the exception text, and a null VM into
	 * a JAVA_EXCEPTION message. realIndex is used only in that message; with luaVm_curIndex 0 and
	 * 3 VMs it is (0+3)%3 = 0.
	 */
	private String callFunction(LuaVm vm, String name, String[] args) {
		String ret = "";
		int realIndex = (luaVm_curIndex + luaVm_count) % luaVm_count;

		try {
			if (vm != null) {
				ret = vm.callFunction(name, args);
			} else {
				ret = makeErrMsg(Lua_Error.JAVA_EXCEPTION, String.format("null pointer to lua vm, index: %d", realIndex));
			}
		} catch (LuaException e) {
			e.printStackTrace();
			ret = makeErrMsg(Lua_Error.FAIL, "call lua function err", e.getMessage());
		}

		return ret;
	}

	/**
	 * make err msg
	 * 
	 * @param errno
	 *            : error no
	 * @param msg
	 *            : error msg
	 * 
	 * @return err message
	 */
	private String makeErrMsg(String errno, String msg) {
		// For example, makeErrMsg(Lua_Error.NET_ERR, "invalid url") gives
		// err#errno:0104#errmsg:invalid url.
		String fmt = "err#errno:%s#errmsg:%s";
		return String.format(fmt, errno, msg);
	}

	/**
	 * make err msg
	 * 
	 * @param errno
	 *            : error no
	 * @param msg
	 *            : error msg
	 * @param detail
	 *            : detail
	 * @return err message
	 */
	private String makeErrMsg(String errno, String msg, String detail) {
		// The detail field comes before errmsg in the output, even though detail is the last
		// parameter.
		String fmt = "err#errno:%s#detail:%s#errmsg:%s";
		return String.format(fmt, errno, detail, msg);
	}

	private void setAppInfo() {
		Log.i("luajava version", version);
		Log.i("luajava device", device);
		for (int i = 0; i < luaVm_count; i++) {
			LuaVm vm = LuaVmList[i];
			// One array serves both calls; the device value overwrites the version after
			// g_setVersion returns.
			String[] dv = { version };
			callFunction(vm, "g_setVersion", dv);
			dv[0] = device;
			callFunction(vm, "g_setDevice", dv);
		}
	}

	public static LuaEngine GetInstance() {
		if (ins == null) {
			ins = new LuaEngine();
		}
		return ins;
	}

	public void SetAppInfo(String _version, String _device) {
		version = _version;
		device = _device;

		setAppInfo();
	}

	public void SetTimeBase(int _timebase) {
		String[] arg = { String.valueOf(_timebase) };

		for (int i = 0; i < luaVm_count; i++) {
			LuaVm vm = LuaVmList[i];
			callFunction(vm, "g_setTimebase", arg);
		}
	}

	public boolean Init(String scriptPath) {
		setPath(scriptPath);
		return init();
	}

	/**
	 * Only the first VM checks the configuration.
	 */
	public boolean CheckConf(String src_path) {
		return LuaVmList[0].checkConf(src_path);
	}
	
	public void StopParse() {
		needStop = true;
	}

	/**
	 * 
	 * @param url
	 *            : the url
	 * @param timeOut
	 *            : time out
	 * 
	 * @return result
	 */
	public String PaserPage(String url, int timeOut) {
		// Returns the getFinalResult output, an err string, or the empty string when stopped. The
		// VM is chosen under the engine lock, so two callers cannot claim the same VM. When all
		// VMs are busy it returns an error at once instead of waiting.
		LuaVm vm = null;

		// get lua vm to use
		synchronized (this) {
			int id = -1;
			for (int i = 0; i < luaVm_count; i++) {
				if (!LuaVmList[i].running) {
					id = i;
					break;
				}
			}
			
			if (id == -1) {
				String msg = makeErrMsg(Lua_Error.JAVA_EXCEPTION, "not enough lua vm");
				Log.e(TAG, msg);
				return msg;
			}
			
			vm = LuaVmList[id];
			vm.running = true;
		}
		
		// A new session for each parse, so cookies collected for one page are not sent while
		// parsing another.
		EasyHttpSession HttpSession = new EasyHttpSession();
		HttpSession.clearCookie();

		String[] params = { url };
		String ret = "";

		if (vm != null && params != null) {
			ret = callFunction(vm, "main", params);
		} else {
			return "err";
		}

		// Each pass hands the last Lua output to runRule. The loop ends on end, on an err prefix
		// or on a stop request, and each of these exits clears vm.running so the VM returns to the
		// pool.
		while (true) {
			if (ret.equals("end")) {
				break;
			}

			if (needStop) {
				needStop = false;
				vm.running = false;
				return "";
			}

			if (ret.startsWith("err")) {
				showErr(TAG, ret);
				vm.running = false;
				return ret;
			}

			showLog(TAG, ret);

			ret = runRule(vm, ret, HttpSession);
		}

		if (ret.startsWith("err")) {
			showErr(TAG, ret);
			vm.running = false;
			return ret;
		} else {
			ret = callFunction(vm, "getFinalResult", null);

			// A VM that reports needUpdate is reinitialized after its result is read and before
			// running is cleared, so no other caller picks it up during the reload.
			synchronized (this) {
				if (vm.needUpdate) {
					vm.init();
				}
			}
			
			showLog(TAG, ret);
			// An empty string, [] or {} is reported as CHANGED instead of being returned as a
			// result.
			if (ret.equals("") || ret.equalsIgnoreCase("[]") || ret.equals("{}")) {
				ret = makeErrMsg(Lua_Error.CHANGED, "empty json object");
			}
			
			vm.running = false;
			return ret;
		}
	}

	public void CloseLua() {
		showLog(TAG, "close all lua vm");
		
		for (int i = 0; i < LuaVmList.length; i++) {
			LuaVmList[i].closeVm();
			LuaStateFactory.removeLuaState(i);
		}
	}

	/**
	 * run one rule
	 * 
	 * @param curRule
	 *            : current rule
	 * @param HttpSession
	 *            : Easy Http Session(get page)
	 * 
	 * @return next Rule
	 */
	private String runRule(LuaVm vm, String curRule, EasyHttpSession HttpSession) {
		String ret = "";

		System.gc();

		if (HttpSession == null) {
			return makeErrMsg(Lua_Error.JAVA_EXCEPTION, "run time err, null pointer");
		}
		
		try {
			JSONObject jobj = new JSONObject(curRule);

			String nextRule = jobj.getString("nextRule");
			// An empty value or end means the script is finished; err carries a code and message
			// from Lua, which are turned into the engine's err format.
			if (nextRule.equals("") || nextRule.equals("end")) {
				return "end";
			}

			if (nextRule.equals("err")) {
				if (jobj.has("detail")) {
					return makeErrMsg(jobj.getString("errno"), jobj.getString("errinfo"), jobj.getString("detail"));
				} else {
					return makeErrMsg(jobj.getString("errno"), jobj.getString("errinfo"));
				}
			}

			// Headers from the previous rule are dropped, but the user agent and version set by
			// earlier rules stay on the session.
			HttpSession.clearHeader();
			
			String type = jobj.getString("type");
			JSONArray urls = jobj.getJSONArray("urls");
			String protocol = jobj.getString("protocol");
			String method = jobj.getString("method");

			if (urls.length() < 1) {
				return makeErrMsg(Lua_Error.NET_ERR, "invalid url");
			}

			for (int urlIndex = 0; urlIndex < urls.length(); urlIndex++) {
				String url = urls.getString(urlIndex);
				String[] arg = new String[3];

				if (protocol.equals("http")) {

					showLog(TAG, "url: " + url);

					if (jobj.has("header")) {
						JSONObject header = jobj.getJSONObject("header");
						Iterator<?> it = header.keys();
						while (it.hasNext()) {
							String k = it.next().toString();
							String v = header.getString(k);
							
							// The user-agent and version keys go to their own setters; every other
							// key goes into the header map.
							if (k.toLowerCase().equals("user-agent")) {
								HttpSession.setUserAgent(v);
							} else if (k.toLowerCase().equals("version")) {
								HttpSession.setVersion(v);
							} else {
								HttpSession.setHeader(k, v);
							}
						}
					}

					if (type.equals("data")) {
						HttpSession.setMethod(method);
					} else if (type.equals("check")) {
						// The check type fetches only the first two bytes through a GET Range
						// request, which is enough to test whether the URL answers.
						HttpSession.setMethod("get");
						HttpSession.setHeader("Range", "bytes=0-1");
					} else {
						return makeErrMsg(Lua_Error.NET_ERR, "invalid http method");
					}

					HttpResponse getResponse = HttpSession.getResponse(url);
					int status = HttpSession.getStatus(getResponse);

					// Any 2xx status counts as success. On failure Lua gets flag 0 plus either the
					// response headers or, for 600 (no response at all), a failed marker.
					if (status >= 200 && status < 300) {
						String html = HttpSession.getContent(getResponse);
						arg[0] = "1";
						arg[1] = html.toString();
						arg[2] = HttpSession.getSerializedHeader(getResponse);
						
						showLog(TAG, String.format("html len = %d", html.length()));
					} else {
						showErr(TAG, String.format("got http err when reading %s, status: %d", url, status));
						arg[0] = "0";
						arg[1] = "";
						if (status != 600) {
							arg[2] = HttpSession.getSerializedHeader(getResponse);
						} else {
							arg[2] = "{\"failed\": 1}";
						}
					}
					
				} else if (protocol.equals("iqiyiHessian")) {
					JSONObject iqiyiData = jobj.getJSONObject("iqiyiData");
					String aid = iqiyiData.getString("albumid");
					String tid = iqiyiData.getString("tvId");
					String epi = iqiyiData.getString("epiStr");
					
					String content = getHessianContent(url, aid, tid, epi);
					if (content.startsWith("err")) {
						showErr(TAG, "hessian err: " + content);
						arg[0] = "0";
						arg[1] = "";
					} else {
						showLog(TAG, String.format("hessian len = %d", content.length()));
						arg[0] = "1";
						arg[1] = content;
					}
					
					// Hessian results carry a fixed hessian marker in place of response headers.
					arg[2] = "{\"hessian\": 1}";
					
					showLog("LuaEngine getHessianContent", content);
				} else {
					return makeErrMsg(Lua_Error.NET_ERR, "protocol not supported");
				}

				ret = callFunction(vm, nextRule, arg);
				// With three URLs, a subloop answer for the first moves on to the second. The
				// answer for the last URL is returned whatever it is.
				if (ret.equals("subloop") || ret.equals("[]")) {
					continue;
				} 
				
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			ret = makeErrMsg(Lua_Error.CHANGED, "invalid json");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			ret = makeErrMsg(Lua_Error.TIMEOUT, "http time out");
		} catch (Exception e) {
			e.printStackTrace();
			ret = makeErrMsg(Lua_Error.FAIL, "unknown exception");
		}

		return ret;
	}

	// Hessian remote interface for album data
	public interface AlbumInterface {
		public Object getAlbum(int num1, int num2, int num3, int num4);

		public Object getAlbum(String num1, String num2, String num3, String num4);
	}

	/**
	 * Builds a new proxy for each call with chunked POST turned off. Any exception or a null
	 * result returns the plain err marker.
	 */
	private String getHessianContent(String url, String aid, String tid, String epi) {
		String ret = null;
		HessianProxyFactory factory = new HessianProxyFactory();
		Object object = null;

		try {
			showLog(TAG, "url: " + url + ", aid: " + aid + ", tid: " + tid + ", epi: " + epi);

			factory.setChunkedPost(false);
			AlbumInterface album = (AlbumInterface) factory.create(AlbumInterface.class, url);

			object = album.getAlbum(aid, tid, epi, "0");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// callers treat a result starting with "err" as a failed request
		if (object == null) {
			return "err";
		}

		ret = object.toString();
		return ret;
	}

	/**
	 * Both log helpers print only when debug is true.
	 */
	private void showLog(String tag, String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	private void showErr(String tag, String msg) {
		if (debug) {
			Log.e(tag, msg);
		}
	}
	
	public static void SetLuaVmNum(int i) {
		luaVm_count = i;
	}
}
