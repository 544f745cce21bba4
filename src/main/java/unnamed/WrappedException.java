package unnamed;

/**
 * An exception that merely wraps another exception
 */
public class WrappedException extends BaseException {

    public WrappedException() {

        super();
    }

    /**
     * Passes the wrapped throwable unchanged to the base constructor.
     */
    public WrappedException(Throwable e) {

        super(e);
    }
}
