/*
 * Receives one parse outcome; VideoCrackImp passes result 0 with cached media.
 */
package com.quadarix.middleware;

import com.quadarix.middleware.beans.MediaInfo;

public interface IParseCallback {
	void onParseEvent(int result, MediaInfo mf, int errorCode);
}
