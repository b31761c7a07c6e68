/*
 * Extends the script-facing core with lifecycle calls: init takes a Context plus the utility and
 * player implementations and reports success as a boolean.
 */
package com.quadarix.middleware.interfaces;

import android.content.Context;

import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.quadarix.middleware.thirdImps.MediaPlayerImp;
import com.quadarix.middleware.thirdImps.UtilsImp;

public interface IInerJavaScriptCore extends IJavaScriptCore {


	
	boolean init(Context context,UtilsImp interfaceImp,MediaPlayerImp mediaImp);
	
	void unInit();

}
