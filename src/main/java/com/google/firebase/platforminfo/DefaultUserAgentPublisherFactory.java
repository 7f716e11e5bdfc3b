/*
 * A stateless singleton that the component framework calls to build the publisher, pulling the
 * LibraryVersion set out of the container it is given.
 */
package com.google.firebase.platforminfo;

final class DefaultUserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory
{
	/**
	 * One shared instance is enough because it holds no state.
	 */
	private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

	private DefaultUserAgentPublisherFactory() {}

	public static com.google.firebase.components.ComponentFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The set comes from the container, matching the Dependency.setOf declared in
	 * DefaultUserAgentPublisher.component(); the registrar is the process-wide instance.
	 */
	@Override
	public Object create(com.google.firebase.components.ComponentContainer dep)
	{
		// Each call builds a new DefaultUserAgentPublisher.
		return new DefaultUserAgentPublisher(dep.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
	}
}
