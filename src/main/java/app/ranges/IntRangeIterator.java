/*
 * Walks an int arithmetic progression from start toward last by step, giving primitive ints
 * through nextInt and boxed values through next.
 */
package app.ranges;

import markers.IntIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator, IntIterable {
    public final int last;
    public boolean pending;
    public int nextValue;
    public final int step;

    public IntRangeIterator(int start, int last, int step) {
        this.step = step;
        this.last = last;
        // A positive step needs start <= last, and a zero or negative one needs start >= last;
        // otherwise the iterator starts exhausted with nextValue parked at last, so (5, 1, 1)
        // yields nothing.
        boolean bl = step > 0 ? start <= last : start >= last;
        this.pending = bl;
        this.nextValue = !bl ? last : start;
    }

    @Override
    public final boolean hasNext() {
        return this.pending;
    }

    public final int nextInt() {
        int value = this.nextValue;
        // Reaching last clears pending instead of stepping, so last is yielded once and a later
        // call throws; (1, 5, 2) yields 1, 3, 5.
        if (value == this.last) {
            if (!this.pending) {
                throw new NoSuchElementException();
            }
            this.pending = false;
        } else {
            this.nextValue += this.step;
        }
        return value;
    }

    @Override
    public final Object next() {
        return this.nextInt();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
