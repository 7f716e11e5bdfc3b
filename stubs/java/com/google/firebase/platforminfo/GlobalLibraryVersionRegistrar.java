// Stand-in for firebase-common's GlobalLibraryVersionRegistrar (package-private there): the
// process-wide set of library versions registered outside the component system.
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
    /**
     * There is no registerVersion here, so the set stays empty, unlike firebase-common.
     */
    private final Set<LibraryVersion> versions = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
