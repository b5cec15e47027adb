// Stand-in for Paper's DialogAction (not Paper's code): a custom click sends its key back to the server.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

public record DialogAction(Key id, BinaryTagHolder additions) {
    public static DialogAction customClick(Key id, BinaryTagHolder additions) {
        return new DialogAction(id, additions);
    }
}
