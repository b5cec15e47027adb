// Stand-in for Paper's DialogRegistryEntry (not Paper's code): a dialog's base and type, set through its Builder.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    final class Builder implements DialogRegistryEntry {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }

        @Override public DialogBase base() { return base; }
        @Override public DialogType type() { return type; }
    }
}
