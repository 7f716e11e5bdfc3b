// Stand-in for firebase-common's LibraryVersion (package-private there): a library's name and version.
package com.google.firebase.platforminfo;

public abstract class LibraryVersion {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
