// Stand-in for the maker's UI toolkit: prepares a URL for Connector.open (returns it unchanged).
package lib.gui.core;

public class UrlUtil {
    public static String prepare(String url) {
        return url;
    }
}
