/**
 * Thrown by the inflater for data that is not a valid deflate stream.
 */
public final class DataFormatException extends Exception {
    /**
     * The message names what failed, such as a block type or a code.
     */
    public DataFormatException(String message) {
        super(message);
    }
}
