package com.google.firebase.f;

import kotlin.KotlinVersion;

public final class e
{
	// Returns null when the class is not available at runtime.
	public static String a()
	{
		// Only NoClassDefFoundError is caught; other errors propagate.
		try
		{
			return KotlinVersion.CURRENT.toString();
		}
		catch (NoClassDefFoundError e) {}
		return null;
	}
}
