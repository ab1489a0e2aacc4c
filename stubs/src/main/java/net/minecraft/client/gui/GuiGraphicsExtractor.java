// Stands in for the game's GUI draw context: records what is drawn (fills, text with position and colour,
// scissor, pose) as one line per operation.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> ops = new ArrayList<>();
    private final Pose pose = new Pose();

    public List<String> ops() {
        return ops;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        ops.add(String.format("fill %d,%d %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        ops.add(String.format("text %d,%d #%08X \"%s\"%s", x, y, color, text.replaceAll("§.", ""), shadow ? " shadow" : ""));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        ops.add(String.format("scissor %d,%d %d,%d", x1, y1, x2, y2));
    }

    public void disableScissor() {
        ops.add("scissor off");
    }

    public Pose pose() {
        return pose;
    }

    /** The pose stack (a 2D matrix stack in the game). */
    public class Pose {
        public void pushMatrix() {
            ops.add("pose push");
        }

        public void popMatrix() {
            ops.add("pose pop");
        }

        public void scale(float x, float y) {
            ops.add("pose scale " + x + "," + y);
        }
    }
}
