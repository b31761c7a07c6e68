/*
 * Extends the script-facing interface with setup, script update, a stored default callback and a
 * parse that takes its own callback.
 */
package com.quadarix.middleware;

import android.content.Context;

import com.quadarix.middleware.interfaces.forjs.IMoretvVideoCrack;

public interface IVideoCrack extends IMoretvVideoCrack {

	void init(Context context);

	void update();

	void setCallback(IParseCallback callback);

	void parser(String url, IParseCallback callback);
}
