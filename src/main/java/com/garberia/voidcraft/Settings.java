/*
 * Builds a per-player settings dialog and applies the clicks it sends back. openSettings reads the
 * player's current flags from the plugin's PlayerData and renders them as ON/OFF buttons, with a
 * body showing the configured minimum teleport Y against the player's own Y. Each button sends a
 * custom-click identifier. onCustomClick matches it, flips the matching PlayerData flag and
 * schedules the dialog to be rebuilt, so the buttons always show the new state. Both paths cast
 * the plugin to VoidCraft, so the constructor must receive that class.
 */
package com.garberia.voidcraft;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Dialog-based settings UI.
 *
 * Uses Dialog.create + PlayerCustomClickEvent for all interactions.
 */
public class Settings implements Listener {

    /**
     * Cast to VoidCraft in both openSettings and onCustomClick, so any other JavaPlugin passed
     * here makes those casts throw ClassCastException.
     */
    private final JavaPlugin plugin;

    // Custom click keys
    private static final Key HUD_KEY        = Key.key("voidcraft:settings/hud");
    private static final Key COMBAT_TIMER_KEY  = Key.key("voidcraft:settings/combat_timer");
    private static final Key SAFEZONE_KEY   = Key.key("voidcraft:settings/safezone");
    private static final Key TP_COOLDOWN_KEY = Key.key("voidcraft:settings/tp_cooldown");
    private static final Key TP_LOCK_KEY    = Key.key("voidcraft:settings/tp_lock");
    private static final Key TP_SOUND_KEY   = Key.key("voidcraft:settings/tp_sound");
    private static final Key HOME_CONFIRM_KEY = Key.key("voidcraft:settings/home_confirm");
    /**
     * CLOSE_KEY passes isSettingsKey but onCustomClick returns on it before toggling or reopening,
     * so the dialog just stays closed.
     */
    private static final Key CLOSE_KEY      = Key.key("voidcraft:settings/close");

    /**
     * Registration happens here, so every constructed instance receives every custom-click event.
     */
    public Settings(JavaPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Builds a new Dialog on each call from a snapshot of the player's flags, so labels only
     * change when this runs again.
     */
    public void openSettings(Player player) {
        VoidCraft vc = (VoidCraft) plugin;
        PlayerData pd = vc.getPlayerData();
        int minY = plugin.getConfig().getInt("teleport.min-y", 0);
        // Rounds to one decimal place, e.g. Y 64.2371 gives 642.371, rounds to 642 and then
        // becomes 64.2.
        double currentY = Math.round(player.getLocation().getY() * 10.0) / 10.0;
        // The comparison is strict, so standing exactly at minY is not restricted, while Y -0.5
        // with minY 0 is.
        boolean restricted = player.getLocation().getY() < minY;

        // ── Toggle buttons (each shows current state; click toggles) ─────────
        ActionButton hudBtn = ActionButton.create(
                Component.text("HUD — " + state(pd.isHudEnabled(player))),
                Component.text("Toggle the action bar HUD on or off."),
                200, DialogAction.customClick(HUD_KEY, null));

        // Like the HUD button above, each toggle is 200 wide and sends a null payload, because
        // onCustomClick only looks at the identifier.
        ActionButton combatBtn = ActionButton.create(
                Component.text("Combat Timer — " + state(pd.isHudCombatTimer(player))),
                Component.text("Show combat countdown in HUD."),
                200, DialogAction.customClick(COMBAT_TIMER_KEY, null));

        ActionButton safezoneBtn = ActionButton.create(
                Component.text("Safezone Indicator — " + state(pd.isHudSafezone(player))),
                Component.text("Show [SAFEZONE] when inside spawn."),
                200, DialogAction.customClick(SAFEZONE_KEY, null));

        ActionButton tpCooldownBtn = ActionButton.create(
                Component.text("TP Cooldown — " + state(pd.isHudTpCooldown(player))),
                Component.text("Show teleport cooldown in HUD."),
                200, DialogAction.customClick(TP_COOLDOWN_KEY, null));

        ActionButton tpLockBtn = ActionButton.create(
                Component.text("TP Lock Indicator — " + state(pd.isHudTpLock(player))),
                Component.text("Show TP lock timer in HUD."),
                200, DialogAction.customClick(TP_LOCK_KEY, null));

        ActionButton tpSoundBtn = ActionButton.create(
                Component.text("Teleport Sound — " + state(pd.isTeleportSound(player))),
                Component.text("Play a sound when you teleport."),
                200, DialogAction.customClick(TP_SOUND_KEY, null));

        // The ON/OFF suffix comes from state() when the dialog is built, which is why a click must
        // reopen the dialog to refresh it.
        ActionButton homeConfirmBtn = ActionButton.create(
                Component.text("Home Delete Confirm — " + state(pd.isHomeConfirmDelete(player))),
                Component.text("Ask for confirmation before deleting a home."),
                200, DialogAction.customClick(HOME_CONFIRM_KEY, null));

        // Not part of the toggle list; it is passed separately below as the dialog's exit action.
        ActionButton closeBtn = ActionButton.create(
                Component.text("Close"),
                Component.text("Close this menu."),
                200, DialogAction.customClick(CLOSE_KEY, null));

        // With minY 0 and the player at Y -3.4 this reads "Y Restriction: cannot teleport below
        // Y=0  |  Your Y: -3.4  ⚠ You are currently restricted."
        String yInfo = "Y Restriction: cannot teleport below Y=" + minY
                + "  |  Your Y: " + currentY
                + (restricted ? "  ⚠ You are currently restricted." : "");

        DialogBase base = DialogBase.builder(Component.text("Settings"))
                .body(List.of(DialogBody.plainMessage(Component.text(yInfo))))
                .build();

        // The seven toggles are laid out in 2 columns, which gives four rows with the last holding
        // one button, and closeBtn is the exit action.
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(List.of(
                        hudBtn, combatBtn, safezoneBtn, tpCooldownBtn, tpLockBtn,
                        tpSoundBtn, homeConfirmBtn),
                        closeBtn, 2)));

        player.showDialog(dialog);
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        // Clicks from a connection that is not in the game phase have no Player to act on, so they
        // are dropped.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;
        Player player = connection.getPlayer();
        Key key = event.getIdentifier();

        // Custom clicks from other dialogs share this event and are left untouched.
        if (!isSettingsKey(key)) return;

        if (key.equals(CLOSE_KEY)) return;

        VoidCraft vc = (VoidCraft) plugin;
        // The reopen below goes through runTask, so openSettings runs on the main server thread on
        // a later tick instead of inside this event call.
        PlayerData pd = vc.getPlayerData();

        // Toggle the flag, then re-open the dialog
        if (key.equals(HUD_KEY)) pd.setHudEnabled(player, !pd.isHudEnabled(player));
        else if (key.equals(COMBAT_TIMER_KEY)) pd.setHudCombatTimer(player, !pd.isHudCombatTimer(player));
        else if (key.equals(SAFEZONE_KEY)) pd.setHudSafezone(player, !pd.isHudSafezone(player));
        else if (key.equals(TP_COOLDOWN_KEY)) pd.setHudTpCooldown(player, !pd.isHudTpCooldown(player));
        else if (key.equals(TP_LOCK_KEY)) pd.setHudTpLock(player, !pd.isHudTpLock(player));
        else if (key.equals(TP_SOUND_KEY)) pd.setTeleportSound(player, !pd.isTeleportSound(player));
        else if (key.equals(HOME_CONFIRM_KEY)) pd.setHomeConfirmDelete(player, !pd.isHomeConfirmDelete(player));

        // Re-open so the player sees their change applied
        Bukkit.getScheduler().runTask(plugin, () -> openSettings(player));
    }

    /**
     * A linear equality test over all eight keys; a new key must be added here and to the toggle
     * chain, or its clicks are ignored or do nothing.
     */
    private boolean isSettingsKey(Key key) {
        return key.equals(HUD_KEY) || key.equals(COMBAT_TIMER_KEY) || key.equals(SAFEZONE_KEY)
                || key.equals(TP_COOLDOWN_KEY) || key.equals(TP_LOCK_KEY)
                || key.equals(TP_SOUND_KEY) || key.equals(HOME_CONFIRM_KEY)
                || key.equals(CLOSE_KEY);
    }

    private String state(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * Holds no per-player state, so there is nothing to release when a player quits.
     */
    public void handleQuit(Player player) {}
}
