/*
 * Sets the contract for filling an open Realm from a database's endpoints, with a receiver for
 * status.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.os.ResultReceiver;

import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbInfo;

import io.realm.Realm;

public interface RealmSynchronizer {
    void synchronize(PreloadableDbInfo dbInfo, Realm realm, ResultReceiver receiver);
}
