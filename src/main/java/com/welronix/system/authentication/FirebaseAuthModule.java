package com.welronix.system.authentication;

import android.util.Base64;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** This class is used to authenticate the device with firebase.  It uses the
 * unique device id as an email to sign in with a generated password.
*/
public class FirebaseAuthModule {

    public static final String AUTHENTICATION_COMPLETED_NOTIFICATION = "AuthenticationCompleted";

    private final FirebaseAuth _auth;
    private FirebaseUser _currentUser;
    private boolean _authenticating;
    public boolean authenticationHasCompleted;

    public String token;	//Current Firebase authentication token

    private static FirebaseAuthModule instance;

    //Base format for the fake email to authenticate with Firebase.
    private static final String fakeEmailFormat = "%s@game.example";

    //Base format for the password to authenticate to firebase
    private static final String emailHashFormat = "<PASSWORD_SALT_PREFIX>%s<PASSWORD_SALT_SUFFIX>";

    public static synchronized FirebaseAuthModule getInstance() {
        if (instance == null) {
            instance = new FirebaseAuthModule();
        }
        return instance;
    }

    public FirebaseAuthModule() {
        this._auth = FirebaseAuth.getInstance();
    }

    /** Gets the unique identifier for the current Firebase user.
     * @return uId, or null if no user is signed in
     */
    public String userId() {
        FirebaseUser tUser = this._auth.getCurrentUser();
        if (tUser == null) {
            return null;
        }
        return tUser.getUid();
    }

    /**
     * Returns the current Firebase user
     */
    public FirebaseUser getCurrentUser() {
        return updateCurrentUser(_auth.getCurrentUser());
    }

    /** Uses the unique device id as an email with a generated password to
     *  sign into firebase */
    public void signInWithFakeEmail() {
        if (this._authenticating) {
            return;
        }

        Log.d("Signing in anonymously");
        this._authenticating = true;

        final String email = generateFakeEmail();
        final String password = this.generatePassword(email);

        if (password == null) {
            Assert.failSeverely("Failed to generate a password for Firebase Auth");
            this.finishAuthentication();
            return;
        }

        this._auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d("Email sign-in successful");
                    updateCurrentUser(task.getResult().getUser());
                    updateToken();
                    return;
                }

                if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                    FirebaseAuthInvalidUserException e = (FirebaseAuthInvalidUserException)task.getException();
                    if (e.getErrorCode().equals("ERROR_USER_NOT_FOUND")) {
                        createAccount(email, password);
                        return;
                    }
                }

                Log.e("Email sign-in failed", task.getException());
                updateCurrentUser(null);
                updateToken();
            });
    }

    /** Creates the account with the generated email and password when sign-in
     *  found no user for that email */
    private void createAccount(String email, String password) {
        this._auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d("Email account creation successful");
                    updateCurrentUser(task.getResult().getUser());
                    updateToken();
                } else {
                    Log.e("Email account creation failed", task.getException());
                    updateCurrentUser(null);
                    updateToken();
                }
            });
    }
    /** Returns the unique device id appended to a base format */
    private String generateFakeEmail() {
        return String.format(FirebaseAuthModule.fakeEmailFormat,
                             ConcreteApplication.getConcreteApplication().getPersistentID().substring("androidID:".length()));
    }

    /**
     * Returns a generated password for Firebase Authentication.
     * @param emailString The generated email of the device
     * @return password that will allow you to sign into Firebase, or null if SHA-1 is unavailable
     */
    private String generatePassword(String emailString)  {
        String tOpenKey = String.format(FirebaseAuthModule.emailHashFormat, emailString);
        try {
            MessageDigest tMessageDigest = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(tMessageDigest.digest(tOpenKey.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            Log.e("No Such Algorithm SHA-1", e);
        }
        return null;
    }

    private FirebaseUser updateCurrentUser(FirebaseUser user) {
        _currentUser = user;
        return user;
    }

    /** Gets the current auth token from the Firebase User, then finishes the
     *  authentication once the token is known */
    private void updateToken() {
        if (_currentUser == null) {
            this.token = null;
            finishAuthentication();
            return;
        }

        _currentUser.getIdToken(false)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    this.token = task.getResult().getToken();
                    finishAuthentication();
                    return;
                }

                Log.e("Failed to get Firebase auth token", task.getException());
                this.token = null;
                finishAuthentication();
            });
    }

    private void finishAuthentication() {
        this.authenticationHasCompleted = true;
        this._authenticating = false;
        NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_COMPLETED_NOTIFICATION, this);
    }
}
