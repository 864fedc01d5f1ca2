package pt.sapo.mobile.android.sapokit.exception;

/**
 * A checked failure of a kit operation; the code says which kind (callers pass 0 or 1).
 */
public class SapoKitException extends Exception {

    private static final long serialVersionUID = 1L;

    public SapoKitException(String message) {
        super(message);
    }

    public SapoKitException(String message, int code) {
        super(message + " (code " + code + ")");
    }
}
