// Replaces org.keplerproject.luajava, an outside library that no registry serves; this stand-in runs over LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * One Lua state with a value stack like the C API's: positive indexes count from the bottom (1),
 * negative ones from the top (-1).
 */
public class LuaState {
	public static final int LUA_GLOBALSINDEX = -10002;

	private Globals globals = new Globals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
	}

	private LuaValue value(int idx) {
		if (idx == LUA_GLOBALSINDEX)
			return globals;
		return stack.get(idx < 0 ? stack.size() + idx : idx - 1);
	}

	/**
	 * LuaJ's standard globals.
	 */
	public void openLibs() {
		globals = JsePlatform.standardGlobals();
	}

	/**
	 * Runs the file: 0 on success, else pushes the error message and returns 1.
	 */
	public int LdoFile(String fileName) {
		try {
			globals.loadfile(fileName).call();
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 1;
		}
	}

	/**
	 * Encrypted scripts cannot be read here: pushes a message saying so and returns 1.
	 */
	public int LdoEncFile(String fileName) {
		stack.add(LuaValue.valueOf("encrypted scripts cannot be read here: " + fileName));
		return 1;
	}

	/**
	 * Pushes t[name], where t is the value at idx.
	 */
	public void getField(int idx, String name) {
		stack.add(value(idx).get(name));
	}

	/**
	 * Pops the top into t[name], where t is the value at idx.
	 */
	public void setField(int idx, String name) {
		LuaValue t = value(idx);
		t.set(name, stack.remove(stack.size() - 1));
	}

	public void pushString(String str) {
		stack.add(LuaValue.valueOf(str));
	}

	/**
	 * Calls the function that lies below the nargs arguments, removes it and them, and pushes
	 * nresults results.
	 */
	public void call(int nargs, int nresults) throws LuaException {
		int base = stack.size() - nargs - 1;
		LuaValue f = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nargs]);
		stack.subList(base, stack.size()).clear();
		Varargs r;
		try {
			r = f.invoke(args);
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		for (int i = 1; i <= nresults; i++)
			stack.add(r.arg(i));
	}

	/**
	 * True for strings and numbers.
	 */
	public boolean isString(int idx) {
		return value(idx).isstring();
	}

	public boolean isNil(int idx) {
		return value(idx).isnil();
	}

	/**
	 * The value as a string (numbers are converted), or null when it is neither.
	 */
	public String toString(int idx) {
		LuaValue v = value(idx);
		return v.isstring() ? v.tojstring() : null;
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}

	/**
	 * The global of that name.
	 */
	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	public void close() {
		stack.clear();
		globals = null;
	}
}
