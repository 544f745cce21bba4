/*
 * Checked exception base, with or without a wrapped cause.
 */
package unnamed;

/**
 * Base of the app's own exceptions.
 */
public class BaseException extends Exception {

    public BaseException() {

        super();
    }

    public BaseException(Throwable e) {

        super(e);
    }
}
