/*
 * Holds only public static integer arrays under fixed names and has no methods, so other code uses
 * the values by reading these fields directly.
 */
package app.util;

final public class RoundedButtonAttrs
{
    final public static int[] seriesAttrs =
            {
                    2130969485,
                    2130969509
            };

    final public static int[] dialogAttrs =
            {
                    2130968938,
                    2130968939,
                    2130968940,
                    2130968941
            };
    /**
     * It has zero entries, so any loop over it does nothing.
     */
    final public static int[] emptyAttrs = {};
    final public static int[] pickerAttrs =
            {
                    2130969059
            };
    final public static int[] toolbarAttrs =
            {
                    2130968704,
                    2130968705,
                    2130968706
            };
}
