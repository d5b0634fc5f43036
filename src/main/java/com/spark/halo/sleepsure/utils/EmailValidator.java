package com.spark.halo.sleepsure.utils;

import java.util.regex.Pattern;

/**
 * Checks for the sign-in forms: the e-mail address and the password rules (8 to 32 characters,
 * with at least one capital letter, small letter, number and special character).
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static boolean isValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean isValidLength(String password) {
        return password != null && password.length() >= 8 && password.length() <= 32;
    }

    public static boolean containsRequiredChars(String password) {
        if (password == null) {
            return false;
        }
        boolean upper = false, lower = false, digit = false, special = false;
        for (char c : password.toCharArray()) {
            if (c >= 'A' && c <= 'Z') upper = true;
            else if (c >= 'a' && c <= 'z') lower = true;
            else if (c >= '0' && c <= '9') digit = true;
            else if (!Character.isWhitespace(c)) special = true;
        }
        return upper && lower && digit && special;
    }
}
