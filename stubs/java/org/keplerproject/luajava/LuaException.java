// Replaces org.keplerproject.luajava, an outside library that no registry serves; this stand-in runs over LuaJ.
package org.keplerproject.luajava;

/**
 * A Lua error that reached Java.
 */
public class LuaException extends Exception {
	public LuaException(String msg) {
		super(msg);
	}
}
