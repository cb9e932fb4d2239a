/*
 * Unchecked exception that can be created with or without a message.
 */
package c6;

public final class q_2 extends RuntimeException {
    public q_2() {
    }

    public q_2(String str) {
        super(str);
    }
}
