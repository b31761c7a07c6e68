package com.quadarix.middleware;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as this library's host, with hessian (com.caucho) loaded once, by the app class loader.
 * Hessian's SerializerFactory loads the classes named in its META-INF/hessian/serializers through the
 * parent class loaders; a second copy in the sandbox loader then fails as "does not implement Serializer".
 * A device has one class loader, so this is the host's concern only.
 */
public class HostTestRunner extends RobolectricTestRunner {

	public HostTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.caucho.")
				.build();
	}
}
