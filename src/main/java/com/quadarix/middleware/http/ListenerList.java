/*
 * A Vector of listeners whose add ignores an object that is already present.
 */
package com.quadarix.middleware.http;

import java.util.Vector;

public class ListenerList extends Vector
{
	public boolean add(Object obj)
	{
		if (0 <= indexOf(obj))
			return false;
		return super.add(obj);
	}
}
