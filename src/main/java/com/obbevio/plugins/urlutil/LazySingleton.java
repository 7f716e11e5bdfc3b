/*
 * Holds one lazily created instance; getInstance is synchronized so concurrent first calls create
 * only one.
 */
package com.obbevio.plugins.urlutil;

public class LazySingleton {
    private static LazySingleton instance;

    private LazySingleton() {}

    public static synchronized LazySingleton getInstance() {
        if (instance == null) {
            instance = new LazySingleton();
        }
        return instance;
    }
}
