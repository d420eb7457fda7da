/*
 * A checked exception that carries only a message and no cause.
 */
package app.util.pair;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
