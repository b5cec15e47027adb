// Stand-in for Paper's DialogBase (not Paper's code): title, body, inputs and whether Escape closes the dialog.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs, boolean canCloseWithEscape) {

    public static Builder builder(Component title) { return new Builder(title); }

    /**
     * Unlike Paper's builder, this one has no external title, pause or after-action settings; only
     * body, inputs and the Escape flag can be set.
     */
    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();
        private boolean canCloseWithEscape = true;

        private Builder(Component title) { this.title = title; }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public DialogBase build() { return new DialogBase(title, body, inputs, canCloseWithEscape); }
    }
}
