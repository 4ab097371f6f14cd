/*
 * Marker for read-only int iterators and iterables such as IntRangeIterator; it declares nothing
 * and only tags implementers as not supporting modification.
 */
package markers;

public interface IntIterable {
}
