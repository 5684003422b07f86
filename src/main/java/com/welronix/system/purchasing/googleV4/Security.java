package com.welronix.system.purchasing.googleV4;

import android.util.Base64;

import com.welronix.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the
 * application on the device. Here this code is executed on the device.
 *
 * Verification does not return true if the signature verification failed.
 */
public class Security {
    private static final String TAG = "purchasing/googleV4/Security";

    /** Algorithm of the key factory used to build the public key */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    /** The indicator to ensure that signatures are valid when being verified */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature, and returns
     * whether it was. The data is in JSON format and signed by Google.
     *
     * @param base64PublicKey the Base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the
     *     private key
     * @return whether verification passed
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null data fails before the key is built.
        if (signedData == null) {
            Log.tagW(TAG, "data is null");
            return false;
        }
        // An invalid key throws IllegalArgumentException out of verifyPurchase instead of
        // returning false.
        PublicKey key = Security.generatePublicKey(base64PublicKey);
        return Security.verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which
            // also propagates to the caller.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // The decoded bytes must be an X.509-encoded RSA public key.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.tagE(TAG, "Invalid key specification.", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return whether verification passed
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the default charset, which is UTF-8 on Android. The bytes must match
            // the ones that were signed.
            sig.update(signedData.getBytes());
            byte[] rawSignature = Base64.decode(signature, Base64.DEFAULT);
            boolean result = sig.verify(rawSignature);

            // Verify against a bogus signature as well; a genuine result must differ from it.
            Signature fail = Signature.getInstance(SIGNATURE_ALGORITHM);
            fail.initVerify(publicKey);
            fail.update(signedData.getBytes());
            byte[] failSignature = Base64.decode("fail", Base64.DEFAULT);
            boolean poisonCupResult = fail.verify(failSignature);
            // True only when the real signature verifies and the bogus one does not. If both pass
            // or both fail, the result is false.
            if (result == poisonCupResult) {
                Log.tagW(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.tagE(TAG, "NoSuchAlgorithmException.", e);
        } catch (InvalidKeyException e) {
            Log.tagE(TAG, "Invalid key specification.", e);
        } catch (SignatureException e) {
            Log.tagE(TAG, "Signature exception.", e);
        } catch (IllegalArgumentException e) {
            // Here a malformed Base64 signature is caught and gives false, unlike a malformed key
            // in generatePublicKey.
            Log.tagE(TAG, "Base64 decoding failed.", e);
        }
        // Every caught exception ends as a failed verification.
        return false;
    }
}
