/*
 * getInstance lazily creates and then keeps returning one stateless instance, which prints as
 * "unit".
 */
package net.zetetic.strip.core;

public class Unit {
    private static Unit instance;

    public static Unit getInstance() {
        if (Unit.instance == null) {
            Unit.instance = new Unit();
        }
        return Unit.instance;
    }

    @Override
    public String toString() {
        return "unit";
    }
}
