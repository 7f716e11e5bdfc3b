/*
 * Loads the native library named runtime when the class initializes, after a() has filled the
 * static byte table a and set b, and declares one native method d taking an int and returning a
 * long.
 */
package com.jalvetro.dexguard.runtime.detection;

public class HookDetector
{
    private static byte[] a = null;
    private static int b;
    private static int d = 1;
    private static int c;

    static {
        a();
        System.loadLibrary("runtime");
        // With d at 1 this is ((1 | 3) << 1) - (1 ^ 3) = 6 - 2 = 4, so odd is false and c stays 4
        // after the modulo.
        c = ((d | 3) << 1) - (d ^ 3);
        boolean odd = c % 2 != 0;
        c %= 128;
        // Opaque predicate; never true with d == 1.
        if (odd) {
            int length = ((Object[]) null).length;
        }
    }

    private static void a() {
        a = new byte[]{16, -41, 123, -28, -32, -12, 18, -12, 11, -10, 3, 5,
                -16, 22, 2, 69, 1, -15, -71, 1, -48, 41, -40, -3, 47, -44,
                49, -2, 1, 3, -1, -43, -1, 51, -48, 53, -32, 3, -14, -6,
                10, -3, 12, -4, 8, 72, 1, 1, 1, -15, -71, -32, -12, 18,
                -12, 11, -10, 3, 5, -16, 18, -4, 8, 72, -15, -71, 0, 56,
                -67, 4, 14, -19, 73, -50, -12, 11, -13, 4, 7, 6, 55, -73,
                9, 2, -3, 15, 2, 55, -41, -23, 2, -3, 15, 2, 35, -47, 10,
                6, -2, 3, -14, -12, 11, -10, 3, 78, 1, 1, 1, 1, 1, 1, 1,
                -15, -71, 1, -7, 3, -43, 50, 0, 0, 0, -45, -36, 4, 3, -7,
                7, 2, 69, -78, 5, 76, 1, 1, 1, -15, -71, -36, 4, 3, -7, 3,
                -4, 8, 72, -78, 5, 76, 1, 1, -15, -71};
        b = 125;
    }

    /**
     * The class initializer runs before any static call, so a, b and c are already set when this
     * is first invoked.
     */
    private static native long d(int paramInt);
}
