/*
 * Static checks on text the user types: blank tests, an email format match and a password-strength
 * pattern. The email and password checks return false for null.
 */
package com.velvinix.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks for what the user types: account emails and passwords.
 */
public class InputValidator {
    /**
     * 8 to 16 characters with at least one English letter and one digit.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9]).{8,16}$");

    /**
     * Unlike isInvalid, a string of only spaces counts as not empty here.
     */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isInvalid(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isValidEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isInvalidEmail(String s) {
        return !isValidEmail(s);
    }

    /**
     * The two lookaheads need a letter and a digit anywhere in the string: "abcd1234" passes and
     * "abcdefgh" fails.
     */
    public static boolean isValidPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }
}
