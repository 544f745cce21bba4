package unnamed;

/**
 * Marker for objects that hold something for their callers.
 */
public interface Holder {
}
