// Stands in for the game's registry holder: a reference to a registered value.
package net.minecraft.core;

@FunctionalInterface
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
