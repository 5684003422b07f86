package com.welronix.util;

import android.util.Patterns;

/**
 * Checks email addresses that players type in, with the platform's email address pattern.
 */
public class EmailValidationUtil {
	private EmailValidationUtil() {
	}

	/**
	 * Returns whether the text, ignoring surrounding spaces, is a well-formed email address. null
	 * is not.
	 */
	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Like validateEmail, but an empty or blank field also passes, since the address is optional
	 * there.
	 */
	public static boolean emailIsValidOrEmpty(String email) {
		return email == null || email.trim().length() == 0 || validateEmail(email);
	}
}
