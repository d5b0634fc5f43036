/*
 * Checks the form validators and the date and dial helpers directly, without sending anything.
 * Each assertion pairs an accepted input with one that breaks a single rule.
 */
package com.spark.halo.sleepsure.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the sign-in, password and device-code forms check before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    @Test
    public void emailAddresses() {
        // A plus sign and subdomains pass. A domain with no dot, a space, the empty string and
        // null all fail.
        assertTrue(EmailValidator.isValid("parent.one+baby@mail.example.com"));
        assertFalse(EmailValidator.isValid("parent@mail"));
        assertFalse(EmailValidator.isValid("parent mail@example.com"));
        assertFalse(EmailValidator.isValid(""));
        assertFalse(EmailValidator.isValid(null));
    }

    @Test
    public void passwordLengthAndCharacters() {
        // Seven characters fail and eight pass, and further down 32 pass while 33 fail, so the
        // accepted length is 8 to 32 inclusive.
        assertFalse(EmailValidator.isValidLength("Ab1!xyz"));
        assertTrue(EmailValidator.isValidLength("Ab1!xyzw"));
        // A char array starts as '\0', so the replace gives 32 'a's.
        assertTrue(EmailValidator.isValidLength(new String(new char[32]).replace('\0', 'a')));
        assertFalse(EmailValidator.isValidLength(new String(new char[33]).replace('\0', 'a')));

        // Each failing case drops exactly one of four classes: lowercase, uppercase, digit or the
        // '!' symbol.
        assertTrue(EmailValidator.containsRequiredChars("Ab1!xyzw"));
        assertFalse(EmailValidator.containsRequiredChars("ab1!xyzw"));
        assertFalse(EmailValidator.containsRequiredChars("AB1!XYZW"));
        assertFalse(EmailValidator.containsRequiredChars("Abc!xyzw"));
        assertFalse(EmailValidator.containsRequiredChars("Ab1cxyzw"));
    }

    @Test
    public void deviceCodeParts() {
        // The input is MMDDYY. 0229 only passes in leap 2024, month 13 fails, and a seventh
        // character fails.
        assertTrue(Validator.isValidDate("022924"));
        assertFalse(Validator.isValidDate("022923"));
        assertFalse(Validator.isValidDate("133124"));
        assertFalse(Validator.isValidDate("0431244"));
        assertTrue(Validator.isDigitsOnly("01234"));
        assertFalse(Validator.isDigitsOnly("01a34"));
        assertTrue(Validator.isUpperCaseLetters("AZ"));
        assertFalse(Validator.isUpperCaseLetters("Az"));
        // The empty string counts as not uppercase letters.
        assertFalse(Validator.isUpperCaseLetters(""));
    }

    @Test
    public void dialValuesAndOptionalDates() {
        // "3" and "2" combine to 35.0, and an empty first part gives 0.0.
        assertEquals(35.0, DateUtils.combineToValue("3", "2"), 0);
        assertEquals(0.0, DateUtils.combineToValue("", "2"), 0);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.ENGLISH);
        // -1 is returned when the flag is off, or when the text is empty even with the flag on.
        assertEquals(-1, DateUtils.parseTimeMillisIfEnabled("03/07/2024", format, false));
        assertEquals(-1, DateUtils.parseTimeMillisIfEnabled("", format, true));
        // The zone is fixed only here, because the -1 cases don't depend on it.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Midnight of 7 March 2024 UTC is 1709769600000 ms. That is 1704067200 s for 1 January
        // plus 66 days, and the parser adds 1000 ms.
        assertEquals(1709769600000L + 1000, DateUtils.parseTimeMillis("03/07/2024", format));
    }
}
