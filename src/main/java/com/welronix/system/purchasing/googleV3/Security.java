/*
 * Checks that signed purchase data carries a valid RSA signature. verifyPurchase rejects null
 * data, builds a PublicKey from the Base64 X.509 key text through generatePublicKey, and passes it
 * to verify, which checks the Base64 signature with SHA1withRSA. Failures inside verify are logged
 * and reported as false, while key-parsing errors come out of generatePublicKey as exceptions.
 */
package com.welronix.system.purchasing.googleV3;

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

public class Security {
    private static final String TAG = "purchasing/googleV3/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Only a null signedData is screened here. A malformed key string throws out of
     * generatePublicKey instead of giving false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (signedData == null) {
            Log.tagW(TAG, "data is null");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Decodes the Base64 text to bytes and reads them as an X.509-encoded RSA public key. A
     * missing RSA provider becomes a RuntimeException, and a malformed key becomes an
     * IllegalArgumentException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.tagE(TAG, "Invalid key specification.", e);
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // String.getBytes uses the platform default charset, so the signature must have been
            // made over those same bytes.
            sig.update(signedData.getBytes());
            boolean verified = sig.verify(Base64.decode(signature, Base64.DEFAULT));
            //Then, we do a known failure.  This signature should always fail, so if it gives the same result
            //as the original, something is up, so we fail.
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            // The method returns true only when this second check and the first one give different
            // answers. If both give the same answer, including both false, the purchase is
            // rejected.
            if (verified == sig.verify(Base64.decode("fail", Base64.DEFAULT))) {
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
            Log.tagE(TAG, "Base64 decoding failed.", e);
        }
        return false;
    }
}
