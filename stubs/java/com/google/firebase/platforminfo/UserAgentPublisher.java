// Stand-in for firebase-common's UserAgentPublisher (firebase-common is left off the class path, as
// the app holds its own DefaultUserAgentPublisher and KotlinDetector): publishes the user agent string.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
