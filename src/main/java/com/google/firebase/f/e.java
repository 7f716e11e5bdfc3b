package com.google.firebase.f;

import b.i_2;

public final class e
{
	// Returns null when the class is not available at runtime.
	public static String a()
	{
		// Only NoClassDefFoundError is caught; other errors propagate.
		try
		{
			return i_2.a.toString();
		}
		catch (NoClassDefFoundError e) {}
		return null;
	}
}
