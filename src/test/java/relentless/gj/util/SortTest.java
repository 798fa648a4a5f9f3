/*
 * Checks Sort: main prints its integer args unsorted, then sorted, one per line. sort must match
 * Arrays.sort, which keeps equal objects in order, on random arrays of every size from 0 to 99.
 */
package relentless.gj.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import relentless.gj.TestFiles;

public class SortTest {

    @Test
    public void mainPrintsTheIntegersUnsortedThenSorted() throws Exception {
        assertEquals("Unsorted: \n3\n-1\n2\nSorted: \n-1\n2\n3\n",
                     TestFiles.stdout(() -> Sort.main(new String[] {"3", "-1", "2"})));
    }

    @Test
    public void sortsInOrderKeepingEqualItemsInTheirOrder() {
        // A fixed seed makes every run build the same arrays.
        Random random = new Random(17);
        // Only the first character is compared, so many items tie; the ":i" suffix records the
        // original order, which a stable sort keeps.
        Sort.Comparator byKey = (a, b) -> ((String) a).substring(0, 1).compareTo(((String) b).substring(0, 1));
        for (int n = 0; n < 100; n++) {
            String[] items = new String[n];
            for (int i = 0; i < n; i++) {
                items[i] = random.nextInt(10) + ":" + i;
            }
            String[] expected = items.clone();
            Arrays.sort(expected, (a, b) -> byKey.compare(a, b));
            Sort.sort(items, byKey);
            assertArrayEquals(expected, items);
        }
    }
}
