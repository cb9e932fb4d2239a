/*
 * Holds one layout id as a static int constant, assigned in the static initializer.
 */
package app.ids;

public final class LayoutIds {

    public final static int layoutId;

    static {
        // raw resource id
        layoutId = 2131230879;
    }
}
