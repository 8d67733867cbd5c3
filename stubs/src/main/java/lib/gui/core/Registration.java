// Licence check stand-in (replaces the maker's licence check): always "not registered, no trial".
package lib.gui.core;

public class Registration {
    public static boolean isRegistered() {
        return false;
    }

    public static boolean isTrial() {
        return false;
    }
}
