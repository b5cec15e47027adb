// Stand-in for Paper's TextDialogInput (not Paper's code): a text field with a label, initial text and length limit.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, boolean labelVisible, String initial, int maxLength, int width)
        implements DialogInput {

    /**
     * Paper's builder also takes multiline options; this one has none, so every input built here
     * is a single line.
     */
    public static final class Builder {
        private final String key;
        private final Component label;
        private boolean labelVisible = true;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public TextDialogInput build() { return new TextDialogInput(key, label, labelVisible, initial, maxLength, width); }
    }
}
