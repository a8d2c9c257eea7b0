/*
 * Rounds a number to given decimals: round(1.2345, 2) gives 1.23.
 */
package tv.melsadex.sdk.util;

public class NumberUtils {

    public static double round(double number, double nbOfDecimal) {
        int nb = (int) Math.pow(10, nbOfDecimal);
        return (double) Math.round(number * nb) / nb;
    }
}
