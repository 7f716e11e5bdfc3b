package com.google.firebase.f;

final class c_2 implements com.google.firebase.components.g
{
	/**
	 * One shared instance is enough because it holds no state.
	 */
	private static final c_2 a = new c_2();

	private c_2() {}

	public static com.google.firebase.components.g a()
	{
		return a;
	}

	@Override
	public Object a(com.google.firebase.components.e dep)
	{
		// Each call builds a new b_2.
		return new b_2(dep.b(f.class), d.b());
	}
}
