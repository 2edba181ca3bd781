// Stand-in for Firebase Authentication (not served; a sign-in service, not rebuilt): signs in on the device,
// the same account always as the same uid, and answers through completed Tasks.
package com.google.firebase.auth;

import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    /** The provider each email first signed in with, as the auth server remembers it (for this process). */
    private static final Map<String, String> providerByEmail = new HashMap<>();

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        // Always a new uid, unlike Firebase, which returns the anonymous user already signed in.
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), null, null, null);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims = credential.claims();
        String email = claims.optString("email", null);
        synchronized (providerByEmail) {
            String provider = email == null ? null : providerByEmail.get(email);
            if (provider != null && !provider.equals(credential.provider)) {
                return Tasks.forException(new FirebaseAuthUserCollisionException());
            }
            if (email != null) providerByEmail.put(email, credential.provider);
        }
        String account = claims.optString("sub", credential.token);
        String uid = credential.provider.charAt(0) + "-"
                + UUID.nameUUIDFromBytes((credential.provider + ":" + account).getBytes()).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, email, claims.optString("name", null), claims.optString("picture", null));
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
