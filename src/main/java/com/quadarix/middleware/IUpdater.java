/*
 * VideoCrackImp calls check, then download, then install, stopping at the first false.
 */
package com.quadarix.middleware;

import android.content.Context;

public interface IUpdater {

	void init(Context cxt);

	boolean check();

	boolean download();

	boolean install();
}
