/*
 * Unchecked exception with no members beyond the implicit no-argument constructor.
 */
package c6;

public class j_2 extends RuntimeException {
}
