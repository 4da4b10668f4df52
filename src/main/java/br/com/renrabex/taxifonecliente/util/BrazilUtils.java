/*
 * Converts between Brazilian state names and their two-letter codes, and checks whether a string
 * is a valid CPF number. The two state lookups are independent static chains of 27 comparisons.
 * Each returns an empty string, never null, for null or unmatched input. The CPF check first
 * normalizes punctuated input and rejects wrong lengths and repeated-digit strings. It then
 * recomputes both check digits with mod-11 weighted sums and compares them with the last two
 * characters.
 */
package br.com.renrabex.taxifonecliente.util;

public class BrazilUtils {

    public BrazilUtils() {}

    /**
     * Maps a state name to its code by a case-insensitive comparison after
     * StringUtils.removeAccents is applied to both the input and each listed name, so the same
     * normalization governs both sides of every comparison.
     */
    public static String stateNameToCode(String stateName)
    {
        // Null yields an empty string rather than an exception, the same result as an unknown
        // name.
        if (stateName == null)
        {
            return "";
        }

        // Stays empty when no branch matches, so callers must treat an empty result as not found.
        String stateCode = "";
        String normalizedStateName = StringUtils.removeAccents(stateName);
        // Matches are whole-string equality, so "Mato Grosso" cannot capture "Mato Grosso do Sul"
        // and the order of the branches does not affect the result.
        if (normalizedStateName.equalsIgnoreCase(StringUtils.removeAccents("Acre")))
        {
            stateCode = "AC";
        }
        else if (normalizedStateName.equalsIgnoreCase(StringUtils.removeAccents("Alagoas")))
        {
            stateCode = "AL";
        }
        else if (normalizedStateName.equalsIgnoreCase(StringUtils.removeAccents("Amapá")))
        {
            stateCode = "AP";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Amazonas")))
        {
            stateCode = "AM";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Bahia")))
        {
            stateCode = "BA";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Ceará")))
        {
            stateCode = "CE";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Distrito Federal")))
        {
            stateCode = "DF";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Espírito Santo")))
        {
            stateCode = "ES";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Goiás")))
        {
            stateCode = "GO";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Maranhão")))
        {
            stateCode = "MA";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Mato Grosso")))
        {
            stateCode = "MT";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Mato Grosso do Sul")))
        {
            stateCode = "MS";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Minas Gerais")))
        {
            stateCode = "MG";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Pará")))
        {
            stateCode = "PA";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Paraíba")))
        {
            stateCode = "PB";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Paraná")))
        {
            stateCode = "PR";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Pernambuco")))
        {
            stateCode = "PE";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Piauí")))
        {
            stateCode = "PI";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Rio de Janeiro")))
        {
            stateCode = "RJ";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Rio Grande do Norte")))
        {
            stateCode = "RN";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Rio Grande do Sul")))
        {
            stateCode = "RS";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Rondônia")))
        {
            stateCode = "RO";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Roraima")))
        {
            stateCode = "RR";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Santa Catarina")))
        {
            stateCode = "SC";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("São Paulo")))
        {
            stateCode = "SP";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Sergipe")))
        {
            stateCode = "SE";
        }
        else if (normalizedStateName.equalsIgnoreCase( StringUtils.removeAccents("Tocantins")))
        {
            stateCode = "TO";
        }

        return stateCode;
    }

    /**
     * Reverse lookup that compares the code case-insensitively, so "sp" and "SP" both give "São
     * Paulo", which is returned with its accents.
     */
    public static String stateCodeToName(String stateCode)
    {
        // Null, or any code outside the 27 listed, yields an empty string.
        if (stateCode == null)
        {
            return "";
        }

        String stateName = "";

        if (stateCode.equalsIgnoreCase("AC"))
        {
            stateName = "Acre";
        }
        else if (stateCode.equalsIgnoreCase("AL"))
        {
            stateName = "Alagoas";
        }
        else if (stateCode.equalsIgnoreCase("AP"))
        {
            stateName = "Amapá";
        }
        else if (stateCode.equalsIgnoreCase("AM"))
        {
            stateName = "Amazonas";
        }
        else if (stateCode.equalsIgnoreCase("BA"))
        {
            stateName = "Bahia";
        }
        else if (stateCode.equalsIgnoreCase("CE"))
        {
            stateName = "Ceará";
        }
        else if (stateCode.equalsIgnoreCase("DF"))
        {
            stateName = "Distrito Federal";
        }
        else if (stateCode.equalsIgnoreCase("ES"))
        {
            stateName = "Espírito Santo";
        }
        else if (stateCode.equalsIgnoreCase("GO"))
        {
            stateName = "Goiás";
        }
        else if (stateCode.equalsIgnoreCase("MA"))
        {
            stateName = "Maranhão";
        }
        else if (stateCode.equalsIgnoreCase("MT"))
        {
            stateName = "Mato Grosso";
        }
        else if (stateCode.equalsIgnoreCase("MS"))
        {
            stateName = "Mato Grosso do Sul";
        }
        else if (stateCode.equalsIgnoreCase("MG"))
        {
            stateName = "Minas Gerais";
        }
        else if (stateCode.equalsIgnoreCase("PA"))
        {
            stateName = "Pará";
        }
        else if (stateCode.equalsIgnoreCase("PB"))
        {
            stateName = "Paraíba";
        }
        else if (stateCode.equalsIgnoreCase("PR"))
        {
            stateName = "Paraná";
        }
        else if (stateCode.equalsIgnoreCase("PE"))
        {
            stateName = "Pernambuco";
        }
        else if (stateCode.equalsIgnoreCase("PI"))
        {
            stateName = "Piauí";
        }
        else if (stateCode.equalsIgnoreCase("RJ"))
        {
            stateName = "Rio de Janeiro";
        }
        else if (stateCode.equalsIgnoreCase("RN"))
        {
            stateName = "Rio Grande do Norte";
        }
        else if (stateCode.equalsIgnoreCase("RS"))
        {
            stateName = "Rio Grande do Sul";
        }
        else if (stateCode.equalsIgnoreCase("RO"))
        {
            stateName = "Rondônia";
        }
        else if (stateCode.equalsIgnoreCase("RR"))
        {
            stateName = "Roraima";
        }
        else if (stateCode.equalsIgnoreCase("SC"))
        {
            stateName = "Santa Catarina";
        }
        else if (stateCode.equalsIgnoreCase("SP"))
        {
            stateName = "São Paulo";
        }
        else if (stateCode.equalsIgnoreCase("SE"))
        {
            stateName = "Sergipe";
        }
        else if (stateCode.equalsIgnoreCase("TO"))
        {
            stateName = "Tocantins";
        }

        return stateName;
    }

    /**
     * Returns true only for an 11-character string whose last two digits equal the check digits
     * recomputed from its first nine and first ten digits; any exception during the calculation
     * counts as invalid.
     */
    public static boolean isCPF(String CPF){
        boolean cpfValido = false;
        // Whitespace is trimmed and dots and hyphens are stripped only when the input is longer
        // than 11 characters, e.g. "111.444.777-35" becomes "11144477735"; an input of exactly 11
        // characters is used as given.
        if(CPF != null && CPF.length() > 11) CPF = CPF.trim().replaceAll("\\.", "").replaceAll("-", "");
        // Strings of one repeated digit are rejected up front because they satisfy the checksum:
        // eleven 1s give sums 54 and 65, both with remainder 10, so both computed digits are 1.
        if ((CPF==null) || CPF.length()!=11 || CPF.matches("^(0{11}|1{11}|2{11}|3{11}|4{11}|5{11}|6{11}|7{11}|8{11}|9{11})$"))
            cpfValido = false;
        else
        {
            try
            {
                int sm = 0;
                int peso = 10;
                int r;
                char dig10, dig11;
                // For the first check digit, the first nine digits are weighted from 10 down to 2,
                // and subtracting 48, the character code of '0', turns each digit character into
                // its value; for 11144477735 the sum is 162.
                for(int i=0; i<9; i++)
                {
                    int num = CPF.charAt(i) - 48;
                    sm = sm + (num * peso);
                    peso = peso - 1;
                }

                // 162 % 11 is 8, so r is 3 and the tenth digit must be '3'; a remainder of 0 or 1
                // gives an r of 11 or 10, and both map to '0'.
                r = 11 - (sm % 11);
                if ((r == 10) || (r == 11))
                    dig10 = '0';
                else dig10 = (char)(r + 48); // converte no respectivo caractere numerico

                sm = 0;
                // The second check digit repeats the scheme over the first ten digits, including
                // the tenth just checked, with weights from 11 down to 2; for the example the sum
                // is 204.
                peso = 11;
                for(int i=0; i<10; i++)
                {
                    int num = CPF.charAt(i) - 48;
                    sm = sm + (num * peso);
                    peso = peso - 1;
                }

                // 204 % 11 is 6, so r is 5 and the eleventh digit must be '5', which makes
                // 11144477735 valid.
                r = 11 - (sm % 11);
                if ((r == 10) || (r == 11))
                    dig11 = '0';
                else dig11 = (char)(r + 48);

                // Both digits must match, or cpfValido keeps its initial false.
                if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10)))
                    cpfValido = true;
            } catch(Exception e)
            {   cpfValido = false;}
        }
        return(cpfValido);
    }
}
