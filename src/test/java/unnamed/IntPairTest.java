/*
 * Sorts four pairs, one of them duplicated. It checks that ties on the first value are settled by
 * the second, negative before positive, and that equal pairs compare as 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** Pairs order by their first value, then by their second. */
public class IntPairTest {

    private static IntPair pair(int first, int second) {
        IntPair pair = new IntPair();
        pair.first = first;
        pair.second = second;
        return pair;
    }

    @Test
    public void ordersByFirstThenSecond() {
        // (2, 1) appears twice, so both copies must survive the sort side by side.
        IntPair[] pairs = {pair(2, 1), pair(1, 5), pair(1, -3), pair(2, 1)};
        Arrays.sort(pairs);
        int[][] sorted = new int[pairs.length][];
        for (int i = 0; i < pairs.length; i++) sorted[i] = new int[]{pairs[i].first, pairs[i].second};
        assertEquals("[[1, -3], [1, 5], [2, 1], [2, 1]]", Arrays.deepToString(sorted));
        assertEquals(0, pair(2, 1).compareTo(pair(2, 1)));
    }
}
