/*
 * The screen that queued web messages are delivered to: the main Activity.
 */
package app.tracking;

public interface ShellTarget {
}
