package com.quadarix.middleware.interfaces.forjs;

/**
 * <?xml version="1.0" encoding="utf-8" ?>
 * <erlang>
 * 	  <service name= "moretvVideoCrack" expose="true">  
 * 	 	<method> 
 * 	  	<name>parser</name> 
 * 	  		<input> 
 * 	  			<arg name="url" required="true" type="string">要破解的url</arg> 
 * 		  		<arg name="type" required="true" type="long">短视频的对应type值</arg>
 * 	  		</input> 
 * 	  		<output enable="true">【json】	返回的url失效时间，失效后重新产生新的串</output>
 *  		</method>
 *  	</service>
 * </erlang>
 * 
 */
public interface IMoretvVideoCrack {

	void parser(String url, long type);

}
