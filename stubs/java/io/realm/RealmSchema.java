// Stand-in for Realm Java's RealmSchema and RealmObjectSchema: the stand-in store keeps no schema,
// so a migration's field changes need no work.
package io.realm;

public class RealmSchema {
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }

    public static class RealmObjectSchema {
        public RealmObjectSchema setNullable(String field, boolean nullable) {
            return this;
        }
    }
}
