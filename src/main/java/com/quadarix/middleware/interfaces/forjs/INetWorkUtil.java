package com.quadarix.middleware.interfaces.forjs;

public interface INetWorkUtil {

	/**
	 * <?xml version="1.0" encoding="utf-8" ?>
	 * <erlang>
	 * 	  <service name= "netWork" expose="true">  
	 * 	 	<method> 
	 * 	  	<name>setNetWork</name> 
	 * 	  		<input> 
	 * 	  		</input> 
	 * 	  		<output enable="true"> 
	 * 	  		</output> 
	 *  		</method>
	 *  	</service>
	 * </erlang>
	 * 
	 */
	
	void setNetWork();

}
