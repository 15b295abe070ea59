/*
 * Replacement for the Amount class of the Once library (jonathanfinerty.once), which no registry
 * here serves. Written for this project from its callers.
 */
package jonathanfinerty.once;

public final class Amount {

    private Amount() {
    }

    /** Passes when a tag was marked done exactly n times. */
    public static CountChecker exactly(final int n) {
        return new CountChecker() {
            @Override
            public boolean check(int count) {
                return count == n;
            }
        };
    }
}
