// Replaces org.keplerproject.luajava, an outside library that no registry serves; this stand-in runs over LuaJ.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

/**
 * A Lua value held by Java.
 */
public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/**
	 * The value as a string (numbers are converted), or null when it is neither.
	 */
	public String getString() {
		return value.isstring() ? value.tojstring() : null;
	}
}
