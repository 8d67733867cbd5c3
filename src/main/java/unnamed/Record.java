/*
 * A plain holder of name, value and label strings, also typed as a Listener.
 */
package unnamed;

public final class Record implements Listener {

  String name;
  String value;
  String label;
}
