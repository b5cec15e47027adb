/*
 * Covers chest shops end to end with console lines. It creates a shop and its sign, adds and
 * stocks a listing, buys, and checks plain chests after shop use, then withdraws earnings and
 * removes the listing and the shop. Further tests cover a sale that fills the earnings store,
 * matching items by display name, and a shop in a world that is not loaded staying in shops.yml.
 * The last two cover break protection, double chests, admin removal, remote browsing from the
 * safezone and the admin clear button.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ShopTest extends PluginHarness {

    /** Alice makes the shop "Gems" out of a chest at 0 64 3 in front of her. */
    private void createShop() throws InterruptedException {
        // Looking at the chest makes it the target of /shop create. The name is typed into the
        // shop_name field, and click 1 confirms it.
        run("join Alice", "Alice place 0 64 3 chest", "Alice look 0 64 3", "Alice /shop create", "Alice input shop_name Gems", "Alice click 1");
    }

    @Test
    void listDepositBuyWithdrawAndDelete() throws Exception {
        start();
        createShop();
        // The sign sits on the block above the chest, 0 65 3, and shows the shop name, the owner
        // and a hint.
        shows(run("show world"), "block 0 65 3 OAK_WALL_SIGN [Gems / Alice / Right-click to browse / ]");
        // Diamonds to sell, and an emerald to name as payment.
        run("Alice give diamond 11", "Alice give dirt 2", "Alice give emerald 1");
        // The clicks choose diamond as the item sold and emerald as payment, as the Set Amounts
        // dialog shows. 2 is typed as the amount sold per purchase, and the listing starts with no
        // stock.
        shows(run("Alice use 0 64 3", "Alice slot 26", "Alice slot 1", "Alice slot 27", "Alice slot 11", "Alice slot 29",
                "Alice slot 15", "Alice slot 22", "Alice input sell_amount 2", "Alice click 1"),
                "[Alice dialog] Set Amounts\n  Selling: diamond\n  Payment: emerald", "[Alice] Listing added! Deposit stock to make it available.");
        // Depositing the 11 diamonds at 2 per unit adds 5 units, using 10, and one diamond comes
        // back to Alice's slot 0 along with her dirt and emerald.
        shows(run("Alice slot 3", "Alice slot 54", "Alice slot 0", "Alice slot 55", "Alice slot 1", "Alice slot 53", "show Alice"),
                "[Alice] Deposited! Added 5 unit(s) of stock.", "  0: DIAMOND x1\n  1: DIRT x2\n  2: EMERALD x1");

        // Alice sets spawn where Bob stands, so he is inside the safezone and may use /shops.
        run("join Bob", "Bob give emerald 2", "op Alice", "Alice /setspawn");
        shows(run("Bob /shops", "Bob slot 0"), "[Bob inventory] Gems (27)\n  0: DIAMOND x2 (Price: 1x emerald; Stock: 5; ; Click to buy)");
        // Button 2 in the buy dialog goes back to the shop without buying.
        shows(run("Bob slot 0", "Bob click 2"), "[Bob dialog] Buy Item", "[Bob inventory] Gems (27)");
        // One of Bob's two emeralds pays for 2 diamonds, stock falls from 5 to 4, and Alice is
        // notified.
        shows(run("Bob slot 0", "Bob click 1", "show Bob"), "[Bob] Bought 2x diamond for 1x emerald!",
                "[Alice] [Shop] Bob bought 2x diamond from Gems", "Stock: 4", "  0: EMERALD x1\n  1: DIAMOND x2");
        // After a shop, and after an escaped amounts dialog, a plain chest takes items and gives nothing back twice.
        shows(run("Bob close", "set world 9 64 9 chest", "Bob use 9 64 9", "Bob slot 27", "Bob slot 0", "Bob close", "Bob use 9 64 9"),
                "[Bob inventory] Chest (27)\n  0: EMERALD x1");
        // Alice starts a second listing and leaves its amounts dialog with esc, the escaped case
        // the next check covers.
        run("Alice use 0 64 3", "Alice slot 26", "Alice slot 1", "Alice slot 27", "Alice slot 11", "Alice slot 28", "Alice slot 15", "Alice slot 22", "Alice esc");
        // Slot 28 is Alice's second inventory slot, the two dirt, which end up in the chest. She
        // keeps only the diamond and the emerald.
        shows(run("Alice use 9 64 9", "Alice slot 28", "Alice slot 11", "Alice close", "show Alice"), "inventory:\n  0: DIAMOND x1\n  2: EMERALD x1");

        // The earnings hold Bob's single emerald, and withdrawing puts it with Alice's, making two
        // in slot 2.
        shows(run("Alice close", "Alice use 0 64 3", "Alice slot 26", "Alice slot 5", "Alice slot 53", "show Alice"),
                "[Alice inventory] Earnings — Gems (54)\n  0: EMERALD x1", "[Alice] All earnings withdrawn!", "2: EMERALD x2");
        // Removing the listing returns its 4 units of 2, 8 diamonds, which join her one to make 9.
        shows(run("Alice slot 24", "Alice slot 0", "show Alice"), "[Alice] Listing removed. Stock returned.", "0: DIAMOND x9");
        // Deleting the shop returns stock and earnings, and the next line checks that the sign is
        // gone.
        shows(run("Alice slot 26", "Alice slot 22", "show world"), "[Alice] Shop deleted. Stock and earnings returned.");
        hides(run("show world"), "OAK_WALL_SIGN");
    }

    @Test
    void sellingStopsWhenTheEarningsAreFull() throws Exception {
        // One listing costs 128 emeralds per diamond and has 3 in stock, and the earnings already
        // hold 49 full stacks.
        StringBuilder yml = new StringBuilder("shops:\n  s1:\n    owner: " + uuid("Alice") + "\n    name: Gems\n"
                + "    location: {world: world, x: 0, y: 64, z: 3}\n    listings:\n      '0': {sell-item: {==: org.bukkit.inventory.ItemStack, "
                + "type: DIAMOND, amount: 1}, sell-amount: 1, price-item: {==: org.bukkit.inventory.ItemStack, type: EMERALD, amount: 1}, "
                + "price-amount: 128, stock: 3}\n    earnings:\n");
        // 49 stacks of 64 emeralds each.
        for (int i = 0; i < 49; i++) yml.append("    - {==: org.bukkit.inventory.ItemStack, type: EMERALD, amount: 64}\n");
        data("x").getParentFile().mkdirs();
        Files.writeString(data("shops.yml").toPath(), yml);
        start();
        // Bob's two stacks of 64 pay for exactly one unit, and this sale fills the earnings.
        shows(run("set world 0 64 3 chest", "join Alice", "join Bob", "Bob give emerald 64", "Bob give emerald 64",
                "Bob use 0 64 3", "Bob slot 0", "Bob click 1"), "[Bob] Bought 1x diamond for 128x emerald!",
                "[Alice] [Shop] Gems earnings chest is full! Withdraw to resume sales.");
        // With the earnings full, the next purchase is refused.
        shows(run("Bob slot 0"), "[Bob] This shop can't accept payment right now.");
        // The payment that crossed the limit is kept whole.
        shows(run("Alice use 0 64 3", "Alice slot 26"), "Withdraw Earnings (51 stacks)");
    }

    @Test
    void itemsMatchWithTheirNamesAndAShopInAWorldThatIsNotLoadedStays() throws Exception {
        // An item with a display name: the listing sells a diamond named Star for an emerald named
        // Token.
        String item = "{==: org.bukkit.inventory.ItemStack, type: %s, amount: 1, name: %s}";
        data("x").getParentFile().mkdirs();
        Files.writeString(data("shops.yml").toPath(), "shops:\n  s1:\n    owner: " + uuid("Alice") + "\n    name: Gems\n"
                + "    location: {world: world, x: 0, y: 64, z: 3}\n    listings:\n      '0': {sell-item: " + item.formatted("DIAMOND", "Star")
                + ", sell-amount: 1, price-item: " + item.formatted("EMERALD", "Token") + ", price-amount: 1, stock: 2}\n"
                + "  s2:\n    owner: " + uuid("Alice") + "\n    name: Far\n    location: {world: mining, x: 5, y: 70, z: 5}\n");
        start();
        // Bob's plain emerald is not a Token, so he cannot afford the listing.
        shows(run("set world 0 64 3 chest", "join Alice", "join Bob", "Bob give emerald 1", "Bob use 0 64 3", "Bob slot 0"),
                "[Bob dialog] Buy Item\n  Buying: 1x Star\n  Price:  1x Token\n  \n  You cannot afford this.");
        // Alice's plain diamond is not a Star, so the deposit matches nothing and hands it back.
        shows(run("Alice give diamond 1", "Alice use 0 64 3", "Alice slot 26", "Alice slot 3", "Alice slot 54", "Alice slot 0", "Alice slot 53"),
                "[Alice] No items matched your listings. All returned.");
        // s2 lies in world mining, which is not loaded, yet it keeps its location after the shops
        // are saved.
        assertEquals("mining", YamlConfiguration.loadConfiguration(data("shops.yml")).getString("shops.s2.location.world"));
    }

    @Test
    void removeProtectionAdminRemoveAndDoubleChest() throws Exception {
        start();
        createShop();
        // Bob looks at Alice's chest, so /shop remove and /shop info act on it.
        run("join Bob", "Bob look 0 64 3");
        // Bob's break of the shop chest is refused with a pointer to /shop remove, /shop remove is
        // refused because he is not the owner, and info still works for him.
        shows(run("Bob break 0 64 3", "Bob /shop remove", "Bob /shop info"), "[Bob] Use /shop remove to remove your shop first.",
                "[Bob] That is not your shop.", "[Bob] Gems — Owner: Alice — Listings: 0");
        // West of the shop chest: refused for someone else; the owner's shop grows and moves to the new left half.
        shows(run("Bob place -1 64 3 chest"), "[Bob] You cannot attach a chest to someone else's shop.", "Bob could not place CHEST (cancelled)");
        // The chest at -1 64 3 joins Alice's shop, which grows from 27 to 54 slots. The sign now
        // stands at -1 65 3.
        shows(run("Alice place -1 64 3 chest", "tick 1", "Alice use 0 64 3", "show world"), "[Alice] Your shop is now a double chest! More listing slots are available.",
                "[Alice inventory] Gems (54)", "block -1 65 3 OAK_WALL_SIGN [Gems / Alice");
        // Notifications toggle for all of Alice's shops at once, and a second shop on the same
        // chest is refused.
        shows(run("Alice /shop notifications", "Alice /shop create"), "[Alice] Notifications disabled for all your shops.",
                "[Alice] There is already a shop at that chest.");
        // Admin remove takes coordinates and needs op. Removing through the -1 64 3 half leaves no
        // shop at 0 64 3 either, where Bob is looking.
        shows(run("Bob /shop admin remove -1 64 3", "op Bob", "Bob /shop admin remove -1 64 3", "Bob /shop info"),
                "[Bob] No permission.", "[Bob] Shop \"Gems\" deleted. All items discarded.", "[Bob] No shop there.");
    }

    @Test
    void browseInsideTheSafezoneAndTheAdminClearButton() throws Exception {
        start();
        createShop();
        // No spawn is set yet, so Bob at 50 64 50 is outside any safezone.
        run("join Bob", "Bob move 50 64 50");
        shows(run("Bob /shops"), "[Bob] You must be inside the safezone to browse shops remotely.");
        // Once spawn is set and Bob stands at 1 64 1, the list shows Gems as a single chest, and
        // entry 0 opens its 27-slot view.
        shows(run("op Alice", "Alice /setspawn", "Bob move 1 64 1", "Bob /shops", "Bob slot 0"),
                "[Bob inventory] Browse Shops (1) (54)\n  0: CHEST x1 \"⚔ Gems\" (Owner: Alice; Listings: 0; Type: Single Chest; Click to open this shop)",
                "[Bob inventory] Gems (27)");
        // Alice opens her shop first. Bob, now op, gets the admin view of the same chest, and its
        // slot 20 clears the shop while Alice still has it open.
        shows(run("op Bob", "Bob close", "Alice use 0 64 3", "Bob use 0 64 3", "Bob slot 20"), "[Bob inventory] ⚙ Gems (Admin View) (27)",
                "[Bob] Shop \"Gems\" cleared. All items discarded.");
        // Alice's view of the cleared shop gives nothing away.
        hides(run("Alice slot 26", "Alice close", "show Alice"), "Shop Settings");
    }
}
