/*
 * Reports the Kotlin runtime's version as KotlinVersion.CURRENT prints it, or null when the Kotlin
 * library is absent from the class path.
 */
package com.google.firebase.platforminfo;

import kotlin.KotlinVersion;

public final class KotlinDetector
{
	// Returns null when the class is not available at runtime.
	public static String detectVersion()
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
