// Replaces org.keplerproject.luajava, an outside library that no registry serves; this stand-in runs over LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Lua states by index.
 */
public class LuaStateFactory {
	private static final List<LuaState> states = new ArrayList<LuaState>();

	public static LuaState newLuaState() {
		return new LuaState();
	}

	/**
	 * Puts the state in the first free slot and returns its index.
	 */
	public static synchronized int insertLuaState(LuaState L) {
		int i = states.indexOf(null);
		if (i == -1) {
			states.add(L);
			return states.size() - 1;
		}
		states.set(i, L);
		return i;
	}

	public static synchronized LuaState getExistingState(int index) {
		return states.get(index);
	}

	public static synchronized LuaState removeLuaState(int index) {
		return states.set(index, null);
	}
}
