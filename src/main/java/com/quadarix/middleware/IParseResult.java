package com.quadarix.middleware;

import com.quadarix.middleware.beans.MediaInfo;

/**
 * Status 0 is success; on failure the media is null and the error code tells why.
 */
public interface IParseResult {
	int getParserStatus();

	MediaInfo getMediaInfo();

	int getErrCode();
}
