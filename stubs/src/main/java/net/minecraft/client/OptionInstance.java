// Stands in for the game's option value holder.
package net.minecraft.client;

import java.util.function.Function;

public final class OptionInstance<T> {
    private final Function<String, T> parser;
    private volatile T value;

    OptionInstance(T initial, Function<String, T> parser) {
        this.value = initial;
        this.parser = parser;
    }

    public T get() {
        return value;
    }

    /**
     * This stub takes any value, while the game first checks the value against the option's
     * allowed values.
     */
    public void set(T value) {
        this.value = value;
    }

    void parse(String text) {
        value = parser.apply(text);
    }
}
