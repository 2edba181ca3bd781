// Stand-in for Firebase Authentication's error (not served): the email already belongs to another provider.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {

    FirebaseAuthUserCollisionException() {
        super("An account already exists with the same email address but different sign-in credentials."
                + " Sign in using a provider associated with this email address.");
    }
}
