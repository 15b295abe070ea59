/*
 * Replacement for the CountChecker interface of the Once library (jonathanfinerty.once), which no
 * registry here serves. Written for this project from its callers.
 */
package jonathanfinerty.once;

public interface CountChecker {
    /** Whether the number of times a tag was marked done passes this check. */
    boolean check(int count);
}
