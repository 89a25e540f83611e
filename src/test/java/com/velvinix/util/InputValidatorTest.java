/*
 * Checks the account-field rules used at registration.
 */
package com.velvinix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Test
    public void accountFieldsFollowTheRegistrationRules() {
        assertTrue(InputValidator.isEmpty(""));
        // isInvalid rejects blank text that isEmpty lets through, because only a zero-length
        // string counts as empty.
        assertTrue(InputValidator.isInvalid("   "));
        assertFalse(InputValidator.isEmpty("  "));
        assertTrue(InputValidator.isValidEmail("user@example.com"));
        assertTrue(InputValidator.isInvalidEmail("user@"));
        // 8 to 16 characters with a letter and a digit.
        assertTrue(InputValidator.isValidPassword("abc12345"));
        // Seven characters is too short, a password with no digit or no letter fails, and 17
        // characters is too long.
        assertFalse(InputValidator.isValidPassword("abc1234"));
        assertFalse(InputValidator.isValidPassword("abcdefghi"));
        assertFalse(InputValidator.isValidPassword("12345678"));
        assertFalse(InputValidator.isValidPassword("abc1234567890abcd"));
    }
}
