// Stand-in for Paper's DialogType (not Paper's code): a multi-action dialog's buttons, its exit button and columns.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(List<ActionButton> actions, ActionButton exitAction, int columns) {
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new DialogType(List.copyOf(actions), exitAction, columns);
    }
}
