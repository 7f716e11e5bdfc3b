// Stand-in for Realm Java's RealmList: an ordinary list of the object or value type.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
