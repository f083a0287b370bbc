// Stand-in for Firebase's InstanceIdResult: Google's push servers can't be reached from this host.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
