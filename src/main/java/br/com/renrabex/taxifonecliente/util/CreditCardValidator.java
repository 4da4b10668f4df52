package br.com.renrabex.taxifonecliente.util;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;

/**
 * Recognises a card brand from the number's prefix and checks the number's length and Luhn check
 * digit. The number holds digits only.
 * <p>
 * getType gives the brand only for a complete, valid number of a brand the company accepts, and ""
 * otherwise;
 * getNumberMaxLength gives the longest number of the brand recognised from the prefix, or 0 when
 * no brand is recognised yet.
 */
public class CreditCardValidator {

    private static final String TAG = CreditCardValidator.class.getSimpleName();

    public static final String VISA = "Visa";
    public static final String MASTERCARD = "Mastercard";
    public static final String AMEX = "Amex";
    public static final String DINERS = "Diners";
    public static final String ELO = "Elo";
    public static final String HIPERCARD = "Hipercard";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";

    /**
     * Elo prefixes, as single six-digit values or inclusive ranges. Checked before Visa and
     * Discover, whose prefixes they overlap.
     */
    private static final int[][] ELO_RANGES = {
            {401178, 401179}, {431274, 431274}, {438935, 438935}, {451416, 451416},
            {457393, 457393}, {457631, 457632}, {504175, 504175}, {506699, 506778},
            {509000, 509999}, {627780, 627780}, {636297, 636297}, {636368, 636368},
            {650031, 650033}, {650035, 650051}, {650405, 650439}, {650485, 650538},
            {650541, 650598}, {650700, 650718}, {650720, 650727}, {650901, 650978},
            {651652, 651679}, {655000, 655019}, {655021, 655058}
    };

    private final String number;
    private String brand;
    private boolean valid;

    public CreditCardValidator(String number) {
        this.number = number == null ? "" : number;
    }

    /**
     * Recognises the brand and checks length and check digit. Must be called before getType.
     */
    public void validate() {
        brand = findBrand(number);
        valid = brand != null && number.matches("[0-9]+") && isLengthValid(brand, number.length())
                && isLuhnValid(number) && isBrandAccepted(brand);
    }

    /**
     * The company's accepted brands (config bandeiras_ccred); with no config or no list, any brand.
     */
    private static boolean isBrandAccepted(String brand) {
        ConfigResponse config = Preferences.getConfigResponse();
        if (config == null || config.getBandeirasCCred().isEmpty()) {
            return true;
        }
        for (String accepted : config.getBandeirasCCred()) {
            if (accepted.trim().equalsIgnoreCase(brand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The brand name of a complete, valid number, or "" otherwise. Never null.
     */
    public String getType() {
        return valid ? brand : "";
    }

    /**
     * The largest number of digits of the brand recognised from the prefix, or 0 for none.
     */
    public int getNumberMaxLength() {
        String b = brand != null ? brand : findBrand(number);
        if (b == null) {
            return 0;
        }
        int[] lengths = lengthsOf(b);
        return lengths[lengths.length - 1];
    }

    private static String findBrand(String number) {
        if (number.length() >= 6 && number.substring(0, 6).matches("[0-9]{6}")) {
            int prefix6 = Integer.parseInt(number.substring(0, 6));
            for (int[] range : ELO_RANGES) {
                if (prefix6 >= range[0] && prefix6 <= range[1]) {
                    return ELO;
                }
            }
            if (prefix6 == 606282 || prefix6 == 637095 || prefix6 == 637568 || prefix6 == 637599
                    || prefix6 == 637609 || prefix6 == 637612) {
                return HIPERCARD;
            }
        }
        if (number.startsWith("3841")) {
            return HIPERCARD;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        if (prefixBetween(number, 2, 51, 55) || prefixBetween(number, 4, 2221, 2720)) {
            return MASTERCARD;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMEX;
        }
        if (prefixBetween(number, 3, 300, 305) || number.startsWith("36") || number.startsWith("38")) {
            return DINERS;
        }
        if (prefixBetween(number, 4, 3528, 3589)) {
            return JCB;
        }
        if (number.startsWith("6011") || prefixBetween(number, 3, 644, 649) || number.startsWith("65")) {
            return DISCOVER;
        }
        return null;
    }

    private static boolean prefixBetween(String number, int digits, int from, int to) {
        if (number.length() < digits || !number.substring(0, digits).matches("[0-9]+")) {
            return false;
        }
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= from && prefix <= to;
    }

    /**
     * Accepted lengths per brand, in increasing order.
     */
    private static int[] lengthsOf(String brand) {
        switch (brand) {
            case VISA:
                return new int[]{13, 16, 19};
            case AMEX:
                return new int[]{15};
            case DINERS:
                return new int[]{14, 16};
            case HIPERCARD:
                return new int[]{13, 16, 19};
            case JCB:
                return new int[]{16, 19};
            case DISCOVER:
                return new int[]{16, 19};
            default:
                return new int[]{16};
        }
    }

    private static boolean isLengthValid(String brand, int length) {
        for (int l : lengthsOf(brand)) {
            if (l == length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Luhn: from the right, every second digit is doubled (minus 9 above 9); the sum must be a
     * multiple of 10.
     */
    private static boolean isLuhnValid(String number) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * Self-test for debug builds: checks well-known test numbers and logs every mismatch.
     */
    public static void runAllTests() {
        String[][] cases = {
                {"4111111111111111", VISA},
                {"4012888888881881", VISA},
                {"5555555555554444", MASTERCARD},
                {"2223000048400011", MASTERCARD},
                {"378282246310005", AMEX},
                {"30569309025904", DINERS},
                {"6011111111111117", DISCOVER},
                {"3530111333300000", JCB},
                {"6062825624254001", HIPERCARD},
                {"4111111111111112", ""},
                {"411111111111", ""},
                {"", ""}
        };
        int failures = 0;
        for (String[] c : cases) {
            CreditCardValidator validator = new CreditCardValidator(c[0]);
            validator.validate();
            if (!validator.getType().equals(c[1])) {
                failures++;
                Log.e(TAG, "teste falhou: " + c[0] + " deu \"" + validator.getType() + "\", esperado \"" + c[1] + "\"");
            }
        }
        Log.d(TAG, "testes do validador: " + (cases.length - failures) + " de " + cases.length + " ok");
    }
}
