// Stand-in for Realm Java's RealmMigrationNeededException.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String path, String message) {
        super(message + " (" + path + ")");
    }
}
