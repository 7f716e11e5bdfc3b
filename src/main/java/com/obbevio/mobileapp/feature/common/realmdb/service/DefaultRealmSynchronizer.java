/*
 * Stores each downloaded JSON body as an AppSettingsEntity row in one write transaction, through a
 * single lazily created synchronizer.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;

import com.obbevio.mobileapp.feature.common.realmdb.ApiEndpoint;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsEntity;

import io.realm.Realm;

public class DefaultRealmSynchronizer extends BaseRealmSynchronizer {

    private static RealmSynchronizer instance;

    private DefaultRealmSynchronizer(Context context) {
        super(context);
    }

    /**
     * The first call's context is kept for the life of the process; later contexts are ignored.
     */
    public static RealmSynchronizer getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultRealmSynchronizer(context);
        }
        return instance;
    }

    @Override
    public void saveToRealm(Realm realm, ApiEndpoint endPoint, String json) {
        AppSettingsEntity entity = new AppSettingsEntity();
        // Every endpoint writes under key "1", so each save overwrites the previous row whatever
        // its apiName.
        entity.setPrimaryKey("1");
        entity.setApiName(endPoint.getApiName());
        entity.setEndpointPath(endPoint.getPath());
        entity.setJsonData(json);

        realm.beginTransaction();
        // copyToRealmOrUpdate replaces the row that has the same primary key instead of failing on
        // the duplicate.
        realm.copyToRealmOrUpdate(entity);
        realm.commitTransaction();
    }
}
