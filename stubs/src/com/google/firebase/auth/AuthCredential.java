// Stand-in for Firebase Authentication's credential (not served): a provider's token. Tokens in the
// JWT form ("header.payload.signature", as the Google and Facebook stand-ins issue) carry the profile claims.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    JSONObject claims() {
        String[] parts = token.split("\\.");
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
