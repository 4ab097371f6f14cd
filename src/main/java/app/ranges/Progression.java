/*
 * An int arithmetic progression from first by step, with last moved to the final value actually
 * reached so iteration stops on it; iterating walks it with an IntRangeIterator.
 */
package app.ranges;

import java.util.Iterator;

public class Progression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public Progression(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // -step is used below, and Integer.MIN_VALUE has no positive counterpart.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = first;
        this.last = lastReached(first, last, step);
        this.step = step;
    }

    /**
     * The last value of first, first + step, ... that does not pass bound, for example (1, 6, 2)
     * gives 5; an empty progression keeps bound. Uses modular differences so no overflow occurs.
     */
    private static int lastReached(int first, int bound, int step) {
        if (step > 0) {
            return first >= bound ? bound : bound - floorMod(floorMod(bound, step) - floorMod(first, step), step);
        }
        return first <= bound ? bound : bound + floorMod(floorMod(first, -step) - floorMod(bound, -step), -step);
    }

    private static int floorMod(int value, int modulus) {
        int rest = value % modulus;
        return rest >= 0 ? rest : rest + modulus;
    }

    public boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public Iterator iterator() {
        return new IntRangeIterator(this.first, this.last, this.step);
    }
}
