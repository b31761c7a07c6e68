// Replaces the maker's helper library cn.seldanix.process_utils, which no registry serves: only what the adapters call.
package cn.seldanix.process_utils;

import java.lang.reflect.Method;

public class ReflectionMethodInvoker {
	private Class<?> mClass;
	private Object mProxy;

	public ReflectionMethodInvoker(Class<?> clazz, Object proxy) {
		mClass = clazz;
		mProxy = proxy;
	}

	public Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = mClass.getMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	public Object invoke(Method method, Object... args) throws Exception {
		return method.invoke(mProxy, args);
	}
}
