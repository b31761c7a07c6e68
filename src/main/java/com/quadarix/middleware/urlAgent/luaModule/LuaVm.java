/*
 * Runs a set of Lua scripts in one luajava state and lets Java call global Lua functions by name.
 * setPath must come first. init then reads conf.json from that directory, parses its module lists
 * and entrance script name, and loads base, system and site modules and finally the entrance
 * script, using the encrypted loader when the configuration asks for it. checkConf only verifies
 * that every listed script file exists. callFunction invokes a loaded function and, when
 * needUpdate is set, reruns init afterwards, so a pending reload takes effect before the next
 * call.
 */
package com.quadarix.middleware.urlAgent.luaModule;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaVm
{	
	private final String TAG = "LuaVm";
	
	private LuaState L = null;
	public boolean running = false;
	/**
	 * Set from the configuration's Encrypted key; it picks LdoEncFile over LdoFile for every
	 * module and for the entrance script.
	 */
	public boolean encrypted = false;
	/**
	 * True until init succeeds; init does nothing while it is false, so setting it forces the next
	 * init or callFunction to reload everything.
	 */
	public boolean needUpdate = false;
	/**
	 * Set only after the entrance script loads; init clears it before reloading.
	 */
	public boolean ready = false;
	
	private int index = 0;
	/**
	 * Ends with a slash once setPath has run; every script and configuration path is this prefix
	 * plus a file name.
	 */
	private String dirBase = "";
	private String errmsg = "";
	private String entranceScript = "";
	
	private final String configure = "conf.json";	/* json for configure */
	
	private boolean debug = false;

	private String[] sysModule = null;
	private String[] baseModule = null;

	private String[] bigSite = null;
	private String[] middleSite = null;
	private String[] smallSite = null;
	private String[] liveSite = null;

	LuaVm ( int _index )
	{
		/*
		 * initialize the state
		 */
		index = _index;

		// Takes the state already registered under this index in LuaStateFactory rather than
		// creating one, then opens the standard Lua libraries in it.
		L = LuaStateFactory.getExistingState(index);
		L.openLibs();
		
		// Makes the first init load the configuration and scripts.
		needUpdate = true;
	}

	private void showLog ( String tag, String msg )
	{
		// Both logging helpers print only when debug is true.
		if ( debug )
		{
			Log.i(tag, msg);
		}
	}

	private void showErr ( String tag, String msg )
	{
		if ( debug )
		{
			Log.e(tag, msg);
		}
	}

	private String loadConf ()
	{
		// Stays empty when the file is missing or reading fails, which callers treat as no
		// configuration.
		String confStr = "";

		try
		{
			/* parse configuration */
			File conf = new File(dirBase + configure);
			if ( !conf.exists() )
			{
				showErr(TAG, "missed configure conf.json!");
				return confStr;
			}

			InputStream ins = new FileInputStream(conf);
			if ( ins != null )
			{
				InputStreamReader inputreader = new InputStreamReader(ins);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				// Lines are joined with no separator, so a file with the lines {, "a":1 and }
				// becomes {"a":1}; JSON parsing is unaffected, but a string value split across
				// lines loses its line break.
				while ( ( line = buffreader.readLine() ) != null )
					confStr = confStr + line;

				ins.close();
			}
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		catch ( final Throwable e )
		{}
		return confStr;
	}

	/**
	 * Copies a JSON array into a string array of the same length; an element that cannot be read
	 * as a string leaves its slot null.
	 */
	private String[] setModule ( JSONArray arr )
	{
		final int len = arr.length();

		final String[] mod = new String[len];
		for ( int i = 0; i < len; i++ )
		{
			try
			{
				mod[i] = arr.getString(i);
			}
			catch ( final JSONException e )
			{
				e.printStackTrace();
			}
		}
		return mod;
    }

	private boolean parseConf ( String confStr )
	{
		boolean parsed = false;

		if ( !confStr.equals("") )
		{
			try
			{
				JSONObject conf = new JSONObject(confStr);

				// Is the Lua encrypted <true, false>
				if ( conf.has("Encrypted") )
				{
					// Only the exact string true turns encryption on; any other value turns it
					// off, and a missing key keeps the previous setting.
					if (conf.getString("Encrypted").equals("true"))
						encrypted = true;
					else
						encrypted = false;
				}
					
				/* parse system module */
				JSONArray sysModuleArr = conf.getJSONObject("SysModule").getJSONArray("Android");
				/* parse base module */
				JSONArray baseModuleArr = conf.getJSONArray("BaseModule");
				/* parse site module */
				JSONArray bigSiteArr = conf.getJSONArray("BigSite");
				JSONArray middleSiteArr = conf.getJSONArray("MiddleSite");
				JSONArray smallSiteArr = conf.getJSONArray("SmallSite");
				JSONArray liveSiteArr = conf.getJSONArray("LiveSite");
				/* entrance */
				entranceScript = conf.getString("Entrance");

				// Module fields are replaced only after every lookup above has succeeded, so a
				// missing key throws, returns false and leaves the earlier lists in place.
				sysModule = setModule(sysModuleArr);
				baseModule = setModule(baseModuleArr);
				bigSite = setModule(bigSiteArr);
				middleSite = setModule(middleSiteArr);
				smallSite = setModule(smallSiteArr);
				liveSite = setModule(liveSiteArr);

				parsed = true;
			}
			catch ( final JSONException e )
			{
				e.printStackTrace();
			}
		}

		return parsed;
	}

	private boolean loadLibs() throws LuaException
	{
		boolean loaded = false;

		/* load base module */
		loadBaseModule ();

		/* load system module */
		int ret = 0;
		// Base modules are loaded first but their result is not checked; only a system module
		// failure stops loading here.
		ret = loadSysModule();

		if ( ret == 0 )
		{
			/* load site module */
			ret |= loadSiteModule();

			/* load entrance */
			if ( encrypted )
				ret = L.LdoEncFile(dirBase + entranceScript);
			else
				ret = L.LdoFile(dirBase + entranceScript);
			
			// At this point success depends on the entrance script alone; on failure the error
			// value on the stack top is logged and popped to keep the stack balanced.
			if ( ret != 0 )
			{
				showErr(TAG, "load entrance lua error, script: " + entranceScript);
				errmsg = "load entrance lua error";
				if ( L.isString(-1) )
					showErr(TAG, L.toString(-1));
				L.pop(1);
			}
			else
			{
				errmsg = "success";
				ready = true;
				loaded = true;
			}
		}

        return loaded;
    }

	private int loadSysModule()
	{
		return loadModule(sysModule, true);
	}

	private int loadBaseModule()
	{
		return loadModule(baseModule, true);
	}

	private int loadSiteModule()
	{
		loadModule(bigSite, false);
		loadModule(middleSite, false);
		loadModule(smallSite, false);
		loadModule(liveSite, false);
		return 0;
	}

	/**
	 * Loads each listed script in order and returns the bitwise OR of their status codes, so any
	 * failure gives a non-zero result. In strict mode loading stops at the first failure;
	 * otherwise later scripts still load.
	 */
	private int loadModule(String[] mod, boolean strict) {
		int ret = 0;
		try {
			for (int i = 0; i < mod.length; ++i) {
				String name = mod[i];
				int code;
				if ( encrypted )
					code = L.LdoEncFile(dirBase + name);
				else
					code = L.LdoFile( dirBase + name);
				ret |= code;

				if (code != 0) {
					showErr(TAG, "load module error, script: " + name);
					// Pops the error value left by the failed load into the global result so it
					// can be read back as a string for the log.
					L.setField(LuaState.LUA_GLOBALSINDEX, "result");
					LuaObject lobj = L.getLuaObject("result");
					String res = lobj.getString();
					showErr("lua err: ", res);

					if (strict)
						break;
				} else {
					showLog(TAG, "load module success, script: " + name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns true only if every listed file exists under dirBase; an empty array returns false,
	 * and an element that cannot be read is skipped.
	 */
	private boolean checkModule ( JSONArray jarr )
	{
		boolean ret = false;

		for ( int i = 0; i < jarr.length(); i++ )
		{
			try
			{
				String lua = jarr.getString(i);
				ret = checkExist(dirBase + lua);
				if ( !ret )
				{
					showErr(TAG, "missed lua script: " + lua);
					return false;
				}
			}
			catch ( final JSONException e )
			{
				e.printStackTrace();
			}
		}

		return ret;
	}

	private boolean checkExist ( String file )
	{
		File fd = new File(file);
		return fd.exists();
	}

	public void setPath ( String base )
	{
		// Adds a trailing slash when it is missing, so /data/lua and /data/lua/ both give
		// /data/lua/.
		if (base.endsWith("/"))
			dirBase = base;
		else
			dirBase = base + "/";
	}

	public boolean init()
	{
		boolean result = false;

		/* set dir */
		if ( dirBase == "" )
		{
			errmsg = "invalid path";
			return result;
		}

		// After a successful load nothing is redone until needUpdate is set again.
		if (!needUpdate)
			return true;

		/* reset */
		ready = false;

		/* parse conf */
		String confStr = loadConf();
		if ( confStr == "" )
			return result;
		showLog(TAG, confStr);
		
		if ( !parseConf(confStr) )
		{
			showErr(TAG, "parse conf error! use default configuration!");
			return result;
		}
		
		/* load lua scripts */
		try
		{
			result = loadLibs();
		}
		catch ( LuaException e )
		{
			e.printStackTrace();
		}

		if ( result )
		{
			errmsg = "success";
			needUpdate = false;
		}
		return result;
	}

	public boolean setJavaHttpObject(Object obj, String luaValue)
	{
		boolean result = false;
		return result;
	}

	public boolean reloadScript ( String file )
	{
		boolean result = false;

		/* set dir */
		if ( dirBase == "" )
		{
			errmsg = "invalid path";
			return result;
		}

		int ret = 0;
		// Runs one script in the same state with the plain loader whatever encrypted says, so its
		// globals replace any earlier ones of the same name.
		ret = L.LdoFile(dirBase + file);

		if ( ret == 0 )
		{
			errmsg = "success";
			result = true;
		}

		return result;
	}

	public boolean checkConf ( String path )
	{
		boolean result = false;
		
		// Changes dirBase as a side effect; the Encrypted and Entrance values below also overwrite
		// the current settings, while the module lists stay as they are.
		setPath(path);
		
		/* parse conf */
		String confStr = loadConf();
		if ( confStr.equals("") )
		{
			return result;
		}
		
		boolean ret = false;
		try
		{
			JSONObject conf = new JSONObject(confStr);

			// Is the Lua encrypted <true, false>
			if ( conf.has("Encrypted") )
			{
				if (conf.getString("Encrypted").equals("true"))
					encrypted = true;
				else
					encrypted = false;
			}
			
			/* parse system module */
			JSONArray sysModuleArr = conf.getJSONObject("SysModule").getJSONArray("Android");
			/* parse base module */
			JSONArray baseModuleArr = conf.getJSONArray("BaseModule");
			/* parse site module */
			JSONArray bigSiteArr = conf.getJSONArray("BigSite");
			JSONArray middleSiteArr = conf.getJSONArray("MiddleSite");
			JSONArray smallSiteArr = conf.getJSONArray("SmallSite");
			JSONArray liveSiteArr = conf.getJSONArray("LiveSite");
			/* entrance */
			entranceScript = conf.getString("Entrance");

			// Lists are checked in the order base, system, big, middle, small, live, stopping at
			// the first missing file; after a JSON error, whatever the last check gave is
			// returned.
			ret = checkModule(baseModuleArr);
			if ( !ret )
			{
				return result;
			}
			ret = checkModule(sysModuleArr);
			if ( !ret )
			{
				return result;
			}
			ret = checkModule(bigSiteArr);
			if ( !ret )
			{
				return result;
			}
			ret = checkModule(middleSiteArr);
			if ( !ret )
			{
				return result;
			}
			ret = checkModule(smallSiteArr);
			if ( !ret )
			{
				return result;
			}
			ret = checkModule(liveSiteArr);
			if ( !ret )
			{
				return result;
			}

		}
		catch ( final JSONException e )
		{
			e.printStackTrace();
		}

		return ret;
	}
	
	public String callFunction(String func, String[] args) throws LuaException
	{
		showLog(TAG, "callFunction, func => " + func);
		
		String ret = "#";

		// Pushes the global named func, then each argument as a string, and calls it with one
		// result expected.
		L.getField(LuaState.LUA_GLOBALSINDEX, func);

		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				L.pushString(args[i]);
			}

			L.call(args.length, 1);
		}
		else
		{
			L.call(0, 1);
		}

		// A string result is returned as it is; nil or any other type is popped and reported as
		// err#errno:6#errmsg: followed by a message, so callers tell failures apart by the err#
		// prefix.
		if (L.isString(-1))
		{
			ret = L.toString(-1);
			L.pop(1);
		}
		else
		{
			if (L.isNil(-1))
			{
				String errmsg = "Lua call function return nil, func: " + func;
				showErr(TAG, errmsg);
				ret = "err#errno:6#errmsg:" + errmsg;
				L.pop(1);
			}
			else
			{
				String errmsg = "call lua function err, func: " + func;
				showErr(TAG, errmsg);
				ret = "err#errno:6#errmsg:" + errmsg;
				L.pop(1);
			}
		}
		
		// A reload requested during the call runs now, after the result has been taken.
		if ( needUpdate )
		{
			init();
		}

		return ret;
	}
	
	public void closeVm()
	{
		L.close();
	}

}
