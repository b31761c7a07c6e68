package com.quadarix.middleware.urlparser.cloundparser;

import com.quadarix.middleware.beans.HotPointInfo;

/** A hot point of the cloud parser's answer: the same fields as HotPointInfo. */
public class Points extends HotPointInfo {
}
