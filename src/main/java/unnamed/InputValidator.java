/*
 * Static checks for sign-in and account input. formatPhoneNumber reuses isValidPhone, so it only
 * reformats numbers that pass the same check.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks for the sign-in and account fields. Phone numbers are US numbers: ten digits, optionally
 * after a 1 or +1, with the spaces, dashes and brackets of a formatted number allowed.
 */
public class InputValidator {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        // Strips whitespace, brackets, dots and dashes, then requires an optional plus, an
        // optional 1 and exactly ten digits. So "+1 (555) 123-4567" passes as "+15551234567",
        // while nine digits fail.
        return !TextUtils.isEmpty(phone) && phone.replaceAll("[\\s().-]", "").matches("\\+?1?\\d{10}");
    }

    /**
     * At least 7 characters.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 7;
    }

    public static boolean isEmail(String input) {
        return isValidEmail(input);
    }

    public static boolean isPhone(String input) {
        return isValidPhone(input);
    }

    /**
     * Formats a valid number as "(555) 123-4567"; anything else is returned unchanged.
     */
    public static String formatPhoneNumber(String phone) {
        if (!isValidPhone(phone)) {
            return phone;
        }
        String digits = phone.replaceAll("\\D", "");
        // Keeps the last ten digits, which drops a leading country 1: "15551234567" becomes
        // "5551234567" and then "(555) 123-4567".
        digits = digits.substring(digits.length() - 10);
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
