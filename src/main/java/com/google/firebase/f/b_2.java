package com.google.firebase.f;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class b_2 implements h
{
	private final d b;
	private final String a;

	b_2(Set<f> libs, d ctl)
	{
		a = a(libs);
		b = ctl;
	}

	/**
	 * Each entry is written as a()/b(), with single spaces between entries and none at the end, in
	 * the set's iteration order. An empty set gives "".
	 */
	private static String a(Set<f> libs)
	{
		StringBuilder v = new StringBuilder();
		for (Iterator<f> i = libs.iterator(); i.hasNext(); )
		{
			f lv = i.next();
			v.append(lv.a()).append('/').append(lv.b());
			if (i.hasNext()) {
				v.append(' ');
			}
		}
		return v.toString();
	}

	public static Component<h> b()
	{
		return Component.builder(h.class)
			.add(Dependency.setOf(f.class))
			.factory(c_2.a())
			.build();
	}

	@Override
	public String a()
	{
		// The prefix in a is fixed when the object is built, but b.a() is read on every call. The
		// empty check avoids a trailing space.
		if (b.a().isEmpty()) {
			return a;
		}
		return a + " " + a(b.a());
	}
}
