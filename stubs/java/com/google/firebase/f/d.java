// Stand-in for firebase-common's GlobalLibraryVersionRegistrar (package-private there): the
// process-wide set of library versions registered outside the component system.
package com.google.firebase.f;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class d {
    private static final d INSTANCE = new d();
    private final Set<f> versions = new HashSet<>();

    public static d b() {
        return INSTANCE;
    }

    public Set<f> a() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
