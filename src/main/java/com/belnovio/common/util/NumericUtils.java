/*
 * Static BigDecimal helpers: builders and arithmetic that pass through to BigDecimal, comparisons
 * and sign tests, and a converter that writes an amount in Spanish words. The converter splits the
 * whole part into billions, millions and thousands, and spells each group with centenas and
 * decenas from the three word tables. No state is kept, and everything except the sign tests and
 * safeBg throws on null.
 */
package com.belnovio.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic and comparisons. Comparisons go by value (compareTo), so 1.0 equals 1.00.
 * Divisions keep 34 significant digits (MathContext.DECIMAL128); callers round the result with
 * bgRound where they need a fixed number of decimals.
 */
public class NumericUtils {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    public static BigDecimal newBg(int value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal newBg(long value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal newBg(double value) {
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 and not the long binary
        // expansion of the double.
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal newBg(String value) {
        // Surrounding spaces are trimmed so " 12.50 " parses; text that is no number throws.
        return new BigDecimal(value.trim());
    }

    /**
     * The value with the given number of decimals: newBg(0, 2) is 0.00.
     */
    public static BigDecimal newBg(long value, int decimals) {
        // Raising the scale of a whole number needs no rounding, so this is exact for decimals of
        // 0 or more.
        return BigDecimal.valueOf(value).setScale(decimals);
    }

    /**
     * Null as zero.
     */
    public static BigDecimal safeBg(BigDecimal value) {
        return value == null ? ZERO : value;
    }

    public static BigDecimal bgAdd(BigDecimal a, BigDecimal b, BigDecimal... more) {
        // a and b are required; more may be empty.
        BigDecimal result = a.add(b);
        for (BigDecimal value : more) {
            result = result.add(value);
        }
        return result;
    }

    /**
     * Subtracts from a every following value.
     */
    public static BigDecimal bgDel(BigDecimal a, BigDecimal b, BigDecimal... more) {
        BigDecimal result = a.subtract(b);
        for (BigDecimal value : more) {
            result = result.subtract(value);
        }
        return result;
    }

    public static BigDecimal bgMuliply(BigDecimal a, BigDecimal b) {
        return a.multiply(b);
    }

    public static BigDecimal bgMuliply(BigDecimal a, int b) {
        return a.multiply(BigDecimal.valueOf(b));
    }

    public static BigDecimal bgDivide(BigDecimal a, BigDecimal b) {
        // 1 / 3 gives 0.333... with 34 digits instead of throwing for a quotient that never ends;
        // a zero divisor still throws.
        return a.divide(b, MathContext.DECIMAL128);
    }

    public static BigDecimal bgDivide(BigDecimal a, int b) {
        return bgDivide(a, BigDecimal.valueOf(b));
    }

    public static BigDecimal bgMod(BigDecimal a, BigDecimal b) {
        // The remainder keeps the sign of a: -7 and 3 give -1.
        return a.remainder(b);
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static BigDecimal bgRound(BigDecimal value, int decimals) {
        // Half up goes away from zero: 2.345 gives 2.35 and -2.345 gives -2.35.
        return value.setScale(decimals, RoundingMode.HALF_UP);
    }

    /**
     * Rounds with one of the BigDecimal.ROUND_* modes.
     */
    public static BigDecimal bgRound(BigDecimal value, int decimals, int roundingMode) {
        return value.setScale(decimals, RoundingMode.valueOf(roundingMode));
    }

    /**
     * The given percent of an amount: bgAmountOfPercent(12, 25) is 3.
     */
    public static BigDecimal bgAmountOfPercent(BigDecimal amount, BigDecimal percent) {
        // Example: 12 * 25 = 300, then 300 / 100 = 3.
        return bgDivide(amount.multiply(percent), ONE_HUNDRED);
    }

    /**
     * What percent part is of total: bgPercentOf(3, 4) is 75; of a zero total (an empty list) it
     * is 0.
     */
    public static BigDecimal bgPercentOf(BigDecimal part, BigDecimal total) {
        // Example: 3 * 100 = 300, then 300 / 4 = 75.
        return total.signum() == 0 ? ZERO : bgDivide(part.multiply(ONE_HUNDRED), total);
    }

    public static boolean eq(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, unlike BigDecimal.equals; a null argument throws.
        return a.compareTo(b) == 0;
    }

    public static boolean ne(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) != 0;
    }

    public static boolean gt(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) > 0;
    }

    public static boolean gte(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0;
    }

    public static boolean lt(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) < 0;
    }

    public static boolean lte(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) <= 0;
    }

    /**
     * The sign checks take null as no amount: none of them holds for null.
     */
    public static boolean eqZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    public static boolean gtZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    public static boolean gteZero(BigDecimal value) {
        return value != null && value.signum() >= 0;
    }

    public static boolean ltZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static boolean lteZero(BigDecimal value) {
        return value != null && value.signum() <= 0;
    }

    /**
     * Indexed by value: each of 0 to 29 is one word, with 0 empty so a round hundred adds nothing.
     */
    private static final String[] UNIDADES = { "", "UN", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE", "OCHO",
            "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISEIS", "DIECISIETE", "DIECIOCHO",
            "DIECINUEVE", "VEINTE", "VEINTIUN", "VEINTIDOS", "VEINTITRES", "VEINTICUATRO", "VEINTICINCO",
            "VEINTISEIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE" };
    /**
     * Indexed by the tens digit; 0 to 2 stay empty because values below 30 come from UNIDADES.
     */
    private static final String[] DECENAS = { "", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA",
            "OCHENTA", "NOVENTA" };
    /**
     * Indexed by the hundreds digit; exactly 100 is handled apart as CIEN.
     */
    private static final String[] CENTENAS = { "", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS",
            "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS" };

    /**
     * An amount in Spanish words, in two parts: the words of the whole part ("MIL DOSCIENTOS TREINTA
     * Y CUATRO") and the cents as "NN/100" (rounded half up), so that callers write
     * "MIL DOSCIENTOS TREINTA Y CUATRO PESOS 56/100 M.N.".
     */
    public static String[] convertirNumeroALetra(BigDecimal amount) {
        // The sign is dropped, and rounding comes first so cents carry: 0.995 becomes 1.00, giving
        // UN and 00/100.
        BigDecimal rounded = amount.abs().setScale(2, RoundingMode.HALF_UP);
        long enteros = rounded.longValue();
        // Example: 1234.56 leaves 0.56, moved two places to 56.
        int centavos = rounded.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        // Zero needs its own word because letra(0) joins two empty table entries into an empty
        // string.
        String letra = enteros == 0 ? "CERO" : letra(enteros);
        return new String[] { letra, String.format("%02d/100", centavos) };
    }

    private static String letra(long n) {
        // Every group's count is spelled by letra again, so counts above 999 nest.
        if (n >= 1_000_000_000_000L) {
            return grupo(n / 1_000_000_000_000L, "BILLON", "BILLONES") + resto(n % 1_000_000_000_000L);
        }
        if (n >= 1_000_000) {
            return grupo(n / 1_000_000, "MILLON", "MILLONES") + resto(n % 1_000_000);
        }
        if (n >= 1000) {
            long miles = n / 1000;
            // One thousand is MIL, not UN MIL; 21000 gives VEINTIUN MIL and 1234 gives MIL
            // DOSCIENTOS TREINTA Y CUATRO.
            return (miles == 1 ? "MIL" : letra(miles) + " MIL") + resto(n % 1000);
        }
        return centenas((int) n);
    }

    private static String grupo(long cantidad, String singular, String plural) {
        // Example: 2 gives DOS MILLONES and 1 gives UN MILLON.
        return cantidad == 1 ? "UN " + singular : letra(cantidad) + " " + plural;
    }

    private static String resto(long n) {
        // Empty for 0, so round amounts get no trailing space: 2000 gives DOS MIL.
        return n == 0 ? "" : " " + letra(n);
    }

    private static String centenas(int n) {
        // Only exactly 100 is CIEN; 101 goes on to CIENTO UN.
        if (n == 100) {
            return "CIEN";
        }
        String c = CENTENAS[n / 100];
        String d = decenas(n % 100);
        // Joins with a space only when both parts exist: 200 gives DOSCIENTOS and 7 gives SIETE.
        return c.isEmpty() ? d : d.isEmpty() ? c : c + " " + d;
    }

    private static String decenas(int n) {
        if (n < 30) {
            return UNIDADES[n];
        }
        // Example: 45 gives CUARENTA Y CINCO; 40 gives CUARENTA with no Y.
        return DECENAS[n / 10] + (n % 10 == 0 ? "" : " Y " + UNIDADES[n % 10]);
    }
}
