/*
 * Stand-in for the Spotify Android SDK's AuthenticationResponse; not the real SDK. It holds the
 * result type and access token that the login screen hands back.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {

    public enum Type {
        TOKEN, CODE, ERROR, EMPTY, UNKNOWN
    }

    private final Type type;
    private final String accessToken;

    public AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
