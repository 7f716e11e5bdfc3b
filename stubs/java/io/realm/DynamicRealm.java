// Stand-in for Realm Java's DynamicRealm, handed to a RealmMigration.
package io.realm;

public class DynamicRealm {
    private final String path;

    DynamicRealm(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
