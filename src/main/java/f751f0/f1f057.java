package f751f0;

/** Thrown by a body that is not implemented. */
public class f1f057 extends Error {
    public f1f057(String message) {
        super(message);
    }
}
