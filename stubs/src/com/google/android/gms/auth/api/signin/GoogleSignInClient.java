// Stand-in for Google Sign-In's client (play-services-auth; a sign-in service, not rebuilt): in place of the
// account picker, the sign-in Intent carries the device's first Google account (AccountManager, type
// "com.google"), with an unsigned JWT-form ID token whose claims name the account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length > 0) {
            try {
                intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT, account(accounts[0].name));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return intent;
    }

    private GoogleSignInAccount account(String email) throws JSONException {
        String id = String.valueOf(UUID.nameUUIDFromBytes(email.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        JSONObject json = new JSONObject()
                .put("id", id).put("email", email).put("displayName", name).put("obfuscatedIdentifier", id)
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600).put("grantedScopes", new JSONArray());
        if (options.isIdTokenRequested()) {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", options.getServerClientId()).put("sub", id).put("email", email).put("name", name);
            // This ID token has an empty signature part, unlike a real Google ID token, which is
            // signed.
            json.put("tokenId", encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".");
        }
        // the public factory GoogleSignInAccount keeps for its own JSON form
        return GoogleSignInAccount.zaa(json.toString());
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
