// Stand-in for Realm Java's RealmModel marker.
package io.realm;

public interface RealmModel {
}
