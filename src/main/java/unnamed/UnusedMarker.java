/*
 * Declares an empty final class visible only within its package.
 */
package unnamed;

final class UnusedMarker {
}
