// Stand-in for Firebase Authentication. The Firebase Auth server is not reachable here: no user is
// signed in, and signing in or creating an account fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseAuth {
	private static FirebaseAuth instance;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	/** Always null: no user is signed in. */
	public FirebaseUser getCurrentUser() {
		return null;
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		return unreachable();
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		return unreachable();
	}

	private static Task<AuthResult> unreachable() {
		return Tasks.forException(new IOException("The Firebase Authentication server is not reachable."));
	}
}
