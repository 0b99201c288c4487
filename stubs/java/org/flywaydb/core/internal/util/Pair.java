/* Stand-in for the host program's API: an immutable pair. */
package org.flywaydb.core.internal.util;

/**
 * This class defines no equals or hashCode, unlike the real Pair, so two pairs with equal parts
 * are still different objects.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
