package com.quadarix.middleware.interfaces.forjs;

public interface ITestSpeedManage {
	

	/**
	 *    <method> 
	 *        	<name>setSourceList</name> 
	 *          	<input> 
	 *               <arg name="list" required="false" type="string">地址列表</arg> 
	 *       			 </input> 
	 *          	</method>
	 *     <method> 
	 *           <name>start</name> 
	 *          	 <input> 
	 *      </input> 
	 *   </method>
	 *    <method> 
	 *            <name>stop</name> 
	 *          	 <input>
	 *         </input> 
	 *    </method>
	 */
	void setSourceList(String list);
	
	void start();

	void stop();

}
