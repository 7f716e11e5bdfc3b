// Stand-in for Realm Java's RealmResults: a snapshot of the matching stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<? extends E> items) {
        super(items);
    }
}
