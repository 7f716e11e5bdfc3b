// Stand-in for firebase-common's UserAgentPublisher (package-private there, so the first commit's
// com.google.firebase.f files cannot reach it): publishes the user agent string.
package com.google.firebase.f;

public interface h {
    String a();
}
