/*
 * Builds a user-agent string from two sets of library versions. The set handed in at construction
 * is rendered once. The registrar's set is rendered again on every getUserAgent call and added
 * after a space. component() declares the set dependency and names the factory that calls the
 * constructor.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher
{
	private final GlobalLibraryVersionRegistrar gmsLibraryVersions;
	private final String javaSDKVersionUserAgent;

	DefaultUserAgentPublisher(Set<LibraryVersion> libs, GlobalLibraryVersionRegistrar registrar)
	{
		javaSDKVersionUserAgent = toUserAgent(libs);
		gmsLibraryVersions = registrar;
	}

	/**
	 * Each entry is written as name/version, with single spaces between entries and none at the
	 * end, in the set's iteration order. An empty set gives "".
	 */
	private static String toUserAgent(Set<LibraryVersion> libs)
	{
		StringBuilder userAgent = new StringBuilder();
		for (Iterator<LibraryVersion> i = libs.iterator(); i.hasNext(); )
		{
			LibraryVersion lib = i.next();
			userAgent.append(lib.getLibraryName()).append('/').append(lib.getVersion());
			if (i.hasNext()) {
				userAgent.append(' ');
			}
		}
		return userAgent.toString();
	}

	public static Component<UserAgentPublisher> component()
	{
		return Component.builder(UserAgentPublisher.class)
			.add(Dependency.setOf(LibraryVersion.class))
			.factory(DefaultUserAgentPublisherFactory.getInstance())
			.build();
	}

	@Override
	public String getUserAgent()
	{
		// The component libraries' part is fixed when the object is built, but the registered
		// versions are read on every call. The empty check avoids a trailing space.
		if (gmsLibraryVersions.getRegisteredVersions().isEmpty()) {
			return javaSDKVersionUserAgent;
		}
		// Example: the component libraries give "alpha/2 beta/5" and the registrar holds gamma/7,
		// so the result is "alpha/2 beta/5 gamma/7". An empty component set with gamma/7
		// registered gives " gamma/7".
		return javaSDKVersionUserAgent + " " + toUserAgent(gmsLibraryVersions.getRegisteredVersions());
	}
}
