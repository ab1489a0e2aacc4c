// Stands in for the game's chat text component: text with a style and appended siblings.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings (colour codes included, as in the game). */
    String getString();

    Style getStyle();

    /** This component with its style and siblings. */
    MutableComponent copy();

    /** This component's own text only, without style or siblings. */
    MutableComponent plainCopy();
}
