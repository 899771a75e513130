/*
 * A Vector whose getString returns an element cast to String.
 */
import java.util.Vector;

public final class StringList extends Vector {
    public final String getString(final int n) {
        return (String)elementAt(n);
    }
}
