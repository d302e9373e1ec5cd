/*
 * Declares an empty, final, package-private class that has no members.
 */
package unnamed;

final class EmptyHolder {
}
