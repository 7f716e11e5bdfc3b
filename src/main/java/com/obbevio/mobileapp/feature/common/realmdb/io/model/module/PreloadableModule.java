package com.obbevio.mobileapp.feature.common.realmdb.io.model.module;

import io.realm.annotations.RealmModule;

/**
 * An fake module for all preloadable Realm database
 */
@RealmModule(classes = {}, library = false)
public class PreloadableModule {
    //do not add any module here
}
