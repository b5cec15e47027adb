// Stand-in for Paper's DialogBody (not Paper's code): a plain message in a dialog.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component contents) {
    public static DialogBody plainMessage(Component contents) { return new DialogBody(contents); }
}
