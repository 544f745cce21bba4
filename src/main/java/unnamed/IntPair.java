package unnamed;

/**
 * A pair of integer values
 */
public class IntPair implements Comparable<IntPair> {

    /**
     * Both fields are public and mutable; callers read and write them directly.
     */
    public int first;
    public int second;
}
