/*
 * Stand-in for the Spotify Android SDK's AuthenticationRequest; not the real SDK. It only carries
 * what the login screen needs, and is Serializable so it can travel in an Intent extra.
 */
package com.spotify.sdk.android.authentication;

import java.io.Serializable;

public class AuthenticationRequest implements Serializable {

    public final String clientId;
    public final AuthenticationResponse.Type type;
    public final String redirectUri;
    public final String[] scopes;

    AuthenticationRequest(String clientId, AuthenticationResponse.Type type, String redirectUri,
                          String[] scopes) {
        this.clientId = clientId;
        this.type = type;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    public static class Builder {

        private final String clientId;
        private final AuthenticationResponse.Type type;
        private final String redirectUri;
        private String[] scopes;

        public Builder(String clientId, AuthenticationResponse.Type type, String redirectUri) {
            this.clientId = clientId;
            this.type = type;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(clientId, type, redirectUri, scopes);
        }
    }
}
