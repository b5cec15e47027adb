// Stand-in for Paper's Dialog (not Paper's code): a base (title, body, inputs) and a type (its buttons).
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public final class Dialog {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    /**
     * Every empty() call returns one shared builder, and a base or type never set stays null.
     */
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        return new Dialog(builder.base(), builder.type());
    }

    public DialogBase base() { return base; }
    public DialogType type() { return type; }
}
