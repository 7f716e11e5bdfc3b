// Stand-in for Realm Java's RealmObject: a plain object; once stored it keeps a link to its table.
package io.realm;

import java.util.List;

public abstract class RealmObject implements RealmModel {
    transient Realm.Store store;

    /**
     * Does nothing for an object that is not stored and needs no transaction; Realm Java throws in
     * both cases.
     */
    public void deleteFromRealm() {
        if (store != null) {
            store.remove(this);
        }
    }
}
