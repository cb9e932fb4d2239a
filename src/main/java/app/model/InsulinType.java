/*
 * Holds a medication's name and an integer kind, both fixed at construction; only the name has a
 * getter.
 */
package app.model;

/**
 * A medication name from the middleware's list with its kind, as kept in DataManager's insulin list.
 */
public class InsulinType {

    private String name;
    private int kind;

    public InsulinType(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }
}
