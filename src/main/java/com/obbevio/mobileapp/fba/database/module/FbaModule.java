/*
 * Declares an empty Realm module through the RealmModule annotation, listing no model classes.
 */
package com.obbevio.mobileapp.fba.database.module;

import io.realm.annotations.RealmModule;

@RealmModule
public class FbaModule {
}
