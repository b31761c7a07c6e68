package com.quadarix.middleware.interfaces.forjs;

public interface ILogUpload {

	
	//	上传日志到服务器	s1	标签	,	s2	内容
	void uploadLog(String tag, String content);
	
	
}
