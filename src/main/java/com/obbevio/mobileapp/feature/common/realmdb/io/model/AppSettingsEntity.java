package com.obbevio.mobileapp.feature.common.realmdb.io.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Table Application Settings Entity.
 */

public class AppSettingsEntity extends RealmObject {

    /**
     * Rows are looked up by apiName in fetchApiData, and DefaultRealmSynchronizer always sets this
     * to "1", so a sync replaces the stored row.
     */
    @PrimaryKey
    private String primaryKey;
    private String apiName;
    private String endpointPath;
    private String jsonData;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getEndpointPath() {
        return endpointPath;
    }

    public void setEndpointPath(String endpointPath) {
        this.endpointPath = endpointPath;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
