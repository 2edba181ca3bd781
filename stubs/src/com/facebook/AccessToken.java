// Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt).
package com.facebook;

public class AccessToken {

    /** The Intent extra of the login result that carries the token (see LoginButton). */
    public static final String EXTRA_TOKEN = "com.facebook.access_token";

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
