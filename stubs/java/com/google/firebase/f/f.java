// Stand-in for firebase-common's LibraryVersion (package-private there): a library's name and version.
package com.google.firebase.f;

public abstract class f {
    public abstract String a();

    public abstract String b();
}
