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

    /**
     * Orders by the first value, then by the second.
     */
    @Override
    public int compareTo(IntPair other) {
        int order = Integer.compare(first, other.first);
        return order != 0 ? order : Integer.compare(second, other.second);
    }
}
