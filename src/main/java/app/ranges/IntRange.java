/*
 * A closed int range first..last that adds membership, value equality and a first..last text form
 * to Progression.
 */
package app.ranges;

public final class IntRange extends Progression {
    /**
     * 1 > 0, so this range is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public final boolean contains(int value) {
        return this.first <= value && value <= this.last;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // All empty ranges count as equal whatever their bounds, so 1..0 equals 5..2;
            // non-empty ranges must match on first and last, and step is never compared.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                IntRange other2 = (IntRange) other;
                if (this.first != other2.first || this.last != other2.last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Empty ranges share -1 so the hash agrees with equals; 2..5 hashes to 2*31+5 = 67.
        if (this.isEmpty()) {
            return -1;
        } else {
            return this.first * 31 + this.last;
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
