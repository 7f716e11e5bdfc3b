package com.google.firebase.f;

final class c_2 implements com.google.firebase.components.ComponentFactory
{
	/**
	 * One shared instance is enough because it holds no state.
	 */
	private static final c_2 a = new c_2();

	private c_2() {}

	public static com.google.firebase.components.ComponentFactory a()
	{
		return a;
	}

	@Override
	public Object create(com.google.firebase.components.ComponentContainer dep)
	{
		// Each call builds a new b_2.
		return new b_2(dep.setOf(f.class), d.b());
	}
}
