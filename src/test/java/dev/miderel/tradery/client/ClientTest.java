/*
 * Drives the real client against the mod's server running in the same JVM, with a client player
 * and a server-only player, bob. join places all the shops and the village once for the whole
 * class. Each test then acts through server-side use calls, mouse clicks at widget positions and
 * key presses, and reads back the strings a frame draws. The world, balances, rate windows and
 * open screens are shared static state, so close resets the screen, the raycast, the village title
 * and both players' rate windows after every test.
 */
package dev.miderel.tradery.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.client.screen.CounterBuyerScreen;
import dev.miderel.tradery.client.screen.CounterOwnerScreen;
import dev.miderel.tradery.client.screen.DisplayScreen;
import dev.miderel.tradery.client.screen.ShopLedgerScreen;
import dev.miderel.tradery.client.screen.TradeCrateScreen;
import dev.miderel.tradery.client.screen.VendingBuyerScreen;
import dev.miderel.tradery.client.screen.VendingOwnerScreen;
import dev.miderel.tradery.client.screen.VillageBoardScreen;
import dev.miderel.tradery.client.screen.VillagerTradeScreen;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillagerTrading;
import dev.miderel.tradery.village.Villages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_3929;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_5616;
import net.minecraft.class_811;
import net.minecraft.class_827;
import net.minecraft.class_918;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client as the game runs it, joined to the mod's server in the same JVM. Alex plays on the client;
 * Bob is on the server only. Screens open through the server's menus, widgets are clicked where they are drawn,
 * and what a frame draws is read back through a recording draw context.
 */
class ClientTest {
    /** Bob's vending machine and counter; Alex's counter, vending machine, display and crate; a village. */
    private static final class_2338 VENDOR = new class_2338(1, 0, 1), BOB_COUNTER = new class_2338(2, 0, 1),
            COUNTER = new class_2338(-1, 0, 1), OWN_VENDOR = new class_2338(-2, 0, 1),
            DISPLAY = new class_2338(1, 0, -1), CRATE = new class_2338(-1, 0, -1),
            BELL = new class_2338(0, 0, 3), BOARD = new class_2338(1, 0, 3);
    /**
     * The goods of bob's machine and counter at two per trade, so each trade adds 2 bread to the
     * player.
     */
    private static final class_1799 BREAD = new class_1799(class_1802.field_8229, 2);
    private static Main host;
    private static class_3222 player;
    private static class_3222 bob;
    private static class_310 mc;
    private static VendingBlockEntity vendor;

    @BeforeAll
    static void join(@TempDir Path dir) {
        // Starts the server in the temp directory with the client joined in this JVM.
        host = Main.start(dir, true);
        player = host.join("Alex");
        bob = host.join("Bob");
        mc = class_310.method_1551();
        vendor = place(bob, TraderyBlocks.VENDING_BLOCK_ITEM, VENDOR);
        // Bob's machine sells at price 0, so buying from it needs no money and tests count only
        // bread.
        vendor.setSettings(new VendingSettings(BREAD, PriceMode.CURRENCY, 0L, class_1799.field_8037, false,
                DisplayAnimation.STATIC));
        // 64 bread in stock is enough for 32 two-bread trades before the machine empties.
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        MarketCounterBlockEntity counter = place(bob, TraderyBlocks.MARKET_COUNTER_ITEM, BOB_COUNTER);
        // The counter's offer price of 150 shows as "1.50 c" in the hint test.
        counter.setSettings(new CounterSettings(List.of(new CounterOffer(BREAD, 150)), true));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        place(player, TraderyBlocks.MARKET_COUNTER_ITEM, COUNTER);
        place(player, TraderyBlocks.VENDING_BLOCK_ITEM, OWN_VENDOR);
        place(player, TraderyBlocks.DISPLAY_BLOCK_ITEM, DISPLAY);
        place(player, TraderyBlocks.TRADE_CRATE_ITEM, CRATE);
        // The bell and the board next to it form the village used by the board and hint tests.
        player.method_51469().method_8652(BELL, class_2246.field_16332.method_9564(), 3);
        player.method_51469().method_8652(BOARD, TraderyBlocks.VILLAGE_BOARD.get().method_9564(), 3);
        // Enough money for board donations and counter purchases.
        pay(player, 100_000);
        use(BOARD); // the village is known from its board on
        // Closes the board screen opened by use, so every test starts with no screen open.
        mc.field_1724.method_7346();
    }

    @AfterEach
    void close() {
        VillageTitle.reset(); // a title stays up for seconds of wall-clock time
        mc.field_1724.method_7346();
        // Clears the raycast target left behind by lookAt.
        mc.field_1765 = null;
        // Rate windows are static and per player, so without this, click-heavy tests could run
        // into ACTIONS_PER_WINDOW during the next test.
        VendingTrades.forget(player);
        VendingTrades.forget(bob);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The player places a block item from the main hand, as the game does; returns its block entity. */
    @SuppressWarnings("unchecked")
    private static <T> T place(class_3222 who, Supplier<class_1792> item, class_2338 pos) {
        // The stack goes into the main hand and is used at pos. The block entity found at pos is
        // then returned, cast unchecked to the caller's type.
        class_1799 stack = new class_1799(item.get());
        who.method_6122(class_1268.field_5808, stack);
        ((class_1747) item.get()).method_7712(new class_1750(who, class_1268.field_5808, stack, hit(pos)));
        return (T) who.method_51469().method_8321(pos);
    }

    private static class_3965 hit(class_2338 pos) {
        // The same hit result serves placing, using and the client's raycast.
        return new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
    }

    /** The server handles a use of the block, as for the game's use packet. */
    private static void use(class_2338 pos) {
        use(player, pos);
    }

    private static void use(class_3222 who, class_2338 pos) {
        class_3218 level = who.method_51469();
        // Calls the block's own use handler on the server with the main hand; the tests then find
        // any screen it opens already on the client.
        level.method_8320(pos).method_26204().method_9534(level.method_8320(pos), level, pos, who,
                class_1268.field_5808, hit(pos));
    }

    /** The game's raycast lands on the block. */
    private static void lookAt(class_2338 pos) {
        mc.field_1765 = hit(pos);
    }

    private static void pay(class_3222 who, long balance) {
        EconomyService economy = EconomyService.INSTANCE;
        // Sets the balance rather than adding to it, so a test can restore a known amount.
        economy.setBalance(economy.account(who.method_5667()), balance, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static int bread() {
        return player.method_31548().method_18861(class_1802.field_8229);
    }

    /** A mouse click on the widget where it is drawn; hidden or inactive widgets don't take it. */
    private static void click(class_339 widget) {
        // Clicks one pixel inside the widget's top-left corner with button 0.
        mc.field_1755.method_25402(widget.method_46426() + 1, widget.method_46427() + 1, 0);
    }

    /** Clicks into the box and types the text into it, key by key. */
    private static void type(class_342 box, String text) {
        click(box);
        // Each character goes through the screen's character handler as if it had been typed.
        text.chars().forEach(c -> mc.field_1755.method_25400((char) c, 0));
    }

    private static <T> List<T> widgets(Class<T> type) {
        // Widgets come back in the screen's children order. Tests pick buttons by index, so
        // changing the order of creation changes which button gets clicked.
        return mc.field_1755.method_25396().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static void pressHudKey() {
        // Binds TOGGLE_HUD to the key built from code 72 and records one press of it; the host
        // tick then lets the press be handled.
        class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(72);
        TraderyKeyMappings.TOGGLE_HUD.method_1422(key);
        class_304.method_1420(key);
        host.tick();
    }

    /** Everything one frame draws as text: the open screen, else the HUD. */
    private static String frame() {
        List<String> texts = new ArrayList<>();
        // A draw context that records each drawn string and then draws it as usual.
        class_332 graphics = new class_332() {
            @Override
            public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
                texts.add(text.getString());
                return super.method_51439(font, text, x, y, color, shadow);
            }

            @Override
            public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
                // This form is recorded through String.valueOf; the counter test looks for "Line["
                // in this output to find the result line.
                texts.add(String.valueOf(text));
                return super.method_51430(font, text, x, y, color, shadow);
            }
        };
        // With a screen open only the screen is drawn, so HUD tests make sure no screen is open
        // first.
        if (mc.field_1755 != null) {
            mc.field_1755.method_25394(graphics, 0, 0, 0);
        } else {
            HudRenderCallback.EVENT.invoker().onHudRender(graphics, 0);
        }
        // One entry per drawn string, joined with newlines, which tests split back into lines.
        return String.join("\n", texts);
    }

    @Test
    void eachMenuOpensItsScreenWithItsWidgets() {
        // Every menu type must have a registered screen, so method_17541 must not return null for
        // it.
        for (Supplier<?> type : List.of(TraderyMenus.VENDING_BUYER, TraderyMenus.VENDING_OWNER, TraderyMenus.DISPLAY,
                TraderyMenus.VILLAGER_TRADE, TraderyMenus.VILLAGE_BOARD, TraderyMenus.COUNTER_OWNER,
                TraderyMenus.COUNTER_BUYER, TraderyMenus.SHOP_LEDGER, TraderyMenus.TRADE_CRATE)) {
            assertNotNull(class_3929.method_17541((net.minecraft.class_3917<?>) type.get()));
        }
        // A villager spawned for the villager trade screen.
        class_1646 villager = new class_1646(class_1299.field_6077, player.method_51469());
        player.method_51469().method_8649(villager);
        Map<Runnable, Class<?>> opens = Map.of(
                () -> use(BOB_COUNTER), CounterBuyerScreen.class,
                () -> use(COUNTER), CounterOwnerScreen.class,
                () -> use(VENDOR), VendingBuyerScreen.class,
                () -> use(OWN_VENDOR), VendingOwnerScreen.class,
                () -> use(DISPLAY), DisplayScreen.class,
                () -> TraderyBlocks.SHOP_LEDGER.get().method_7836(player.method_51469(), player, class_1268.field_5808),
                ShopLedgerScreen.class,
                () -> use(CRATE), TradeCrateScreen.class,
                () -> use(BOARD), VillageBoardScreen.class,
                // as VillagerMixin does when a player starts trading
                () -> VillagerTrading.open(player, villager), VillagerTradeScreen.class);
        // Map.of has no fixed order, so each case opens and closes its own screen.
        opens.forEach((open, screen) -> {
            open.run();
            assertInstanceOf(screen, mc.field_1755);
            // Client and server must agree on field_7763 of the open menu.
            assertEquals(player.field_7512.field_7763, mc.field_1724.field_7512.field_7763);
            // every screen but the crate's (plain slots) has widgets; a frame draws its title
            assertTrue(screen == TradeCrateScreen.class || !mc.field_1755.method_25396().isEmpty(), screen.getName());
            assertFalse(frame().isEmpty());
            mc.field_1724.method_7346();
        });
    }

    @Test
    void buyingOnTheCounterSendsTheClickAndShowsTheResult() {
        use(BOB_COUNTER);
        mc.method_1574(); // a client tick: the buttons follow the synced stock and balance
        int before = bread();
        // Before any click, no result line is drawn.
        assertFalse(frame().contains("Line["), "no result yet");
        // BUY_ONE buys a single trade, which is two bread.
        click(widgets(class_4185.class).get(CounterBuyerMenu.BUY_ONE));
        assertEquals(before + 2, bread());
        // The server must have sent the result payload back to this player.
        assertTrue(ServerPlayNetworking.sent(player).stream()
                .anyMatch(sent -> sent.id().equals(TraderyPayloads.VendingResultPayload.TYPE)));
        assertTrue(frame().contains("Line["), "the result line");
    }

    @Test
    void counterPricesAreSentAsTypedAndAnUnparsablePriceIsNot() {
        MarketCounterBlockEntity counter = (MarketCounterBlockEntity) player.method_51469().method_8321(COUNTER);
        // Starts from empty settings, so the samples set below become offers 0 and 1.
        counter.setSettings(CounterSettings.EMPTY);
        use(COUNTER);
        List<class_1799> goods = List.of(BREAD, new class_1799(class_1802.field_8279));
        for (int i = 0; i < goods.size(); i++) { // the owner sets the samples on the server's menu
            // Each sample is placed on the cursor and clicked into its sample slot on the server's
            // menu; the cursor is emptied afterwards.
            player.field_7512.method_34254(goods.get(i).method_7972());
            player.field_7512.method_7593(CounterOwnerMenu.SAMPLE_START + i, 0, class_1713.field_7790, player);
        }
        player.field_7512.method_34254(class_1799.field_8037);
        host.tick(); // the samples reach the screen, which shows their price boxes
        List<class_342> boxes = widgets(class_342.class);
        // Prices are typed as decimals: 1.5 is stored as 150 and 2 as 200.
        type(boxes.get(0), "1.5");
        type(boxes.get(1), "2");
        List<class_4185> buttons = widgets(class_4185.class);
        // The last button saves the typed prices.
        click(buttons.get(buttons.size() - 1));
        assertEquals(class_1802.field_8229, counter.settings().offer(0).goods().method_7909());
        assertEquals(150L, counter.settings().offer(0).price());
        assertEquals(200L, counter.settings().offer(1).price());

        // ".x" does not parse, so offer 1 keeps 200 and the screen draws the bad-input key.
        type(boxes.get(1), ".x");
        click(buttons.get(buttons.size() - 1));
        assertEquals(200L, counter.settings().offer(1).price());
        assertTrue(frame().contains("tradery.error.bad"));
    }

    @Test
    void vendingPriceIsSentAsTypedAndAnUnparsablePriceIsNot() {
        VendingBlockEntity own = (VendingBlockEntity) player.method_51469().method_8321(OWN_VENDOR);
        // Copies bob's settings so the player owns a configured machine, and using it opens the
        // owner screen.
        own.setSettings(vendor.settings());
        use(OWN_VENDOR);
        class_342 box = widgets(class_342.class).get(0);
        List<class_4185> buttons = widgets(class_4185.class);
        // "2.5" is stored as 250, while "1.2.3" is rejected below and leaves it unchanged.
        type(box, "2.5");
        click(buttons.get(buttons.size() - 1));
        assertEquals(250L, own.settings().price());
        type(box, "1.2.3");
        click(buttons.get(buttons.size() - 1));
        assertEquals(250L, own.settings().price());
        assertTrue(frame().contains("tradery.error.bad"));
    }

    @Test
    void theVillageBoardDonatesAndRenamesThroughItsPackets() {
        pay(player, 100_000);
        use(BOARD);
        tab(1);
        type(widgets(class_342.class).get(0), "150"); // enough to become the patron, who may rename
        mc.method_1574(); // the screen's tick enables the button for a valid amount
        click(widgets(class_4185.class).get(1)); // deliver, fund, rent, rename, specializations
        // 100,000 minus 15,000: the typed 150 is charged as 15,000 stored units, the same scale as
        // 1.5 becoming 150.
        assertEquals(85_000, EconomyService.INSTANCE.account(player.method_5667())
                .balance(EconomyService.INSTANCE.defaultCurrency()));
        // Tab 3 holds the rename field, the second text box on the screen.
        tab(3);
        type(widgets(class_342.class).get(1), "Breadton");
        click(widgets(class_4185.class).get(3));
        assertEquals("Breadton", Villages.displayName(Villages.near(player.method_51469(), BOARD)).getString());
        // The first drawn string is the screen's title.
        assertTrue(frame().startsWith("Breadton"), "the synced name is the title");
    }

    /** Clicks the board's tab: 69 wide with 2 between, from 8 in, 18 down in the 300×208 panel. */
    private static void tab(int index) {
        // Clicks 10 to the right of the tab's left edge and 5 below its top, in a 300×208 panel
        // centred in a 427×240 screen. For tab 1 that is x = 63 + 8 + 71 + 10 = 152 and y = 16 +
        // 18 + 5 = 39.
        mc.field_1755.method_25402((427 - 300) / 2 + 8 + index * 71 + 10, (240 - 208) / 2 + 18 + 5, 0);
    }

    @Test
    void lookingAtABellOrAShopShowsItsHintAndTheKeyTogglesThem() {
        // No screen is open, so the frame is the HUD; looking at the bell puts the village name
        // first.
        lookAt(BELL);
        host.tick();
        assertTrue(frame().startsWith(Villages.displayName(Villages.near(player.method_51469(), BELL)).getString()));
        lookAt(BOB_COUNTER);
        // The counter hint lines are the owner's name, a label key, the price 150 shown as "1.50
        // c", and the key hints, with keys left untranslated.
        assertEquals(List.of("Bob", "tradery.hint.for", "1.50 c", "tradery.hint.counter_keys"), List.of(frame().split("\n")));
        lookAt(VENDOR);
        assertEquals(List.of("Bob", "tradery.jade.sells", "tradery.hint.buy_keys"), List.of(frame().split("\n")));
        // The first press hides the hints and the second shows them again.
        pressHudKey();
        assertEquals("", frame());
        pressHudKey();
        assertFalse(frame().isEmpty());
    }

    @Test
    void aVillageTitleAShopBeamAndAnOwnerNoticeAreShown() throws InterruptedException {
        // A second village far from the first, so its title is its own.
        class_2338 bell = new class_2338(100, 0, 100);
        player.method_51469().method_8652(bell, class_2246.field_16332.method_9564(), 3);
        player.method_51469().method_8652(bell.method_10084(), TraderyBlocks.VILLAGE_BOARD.get().method_9564(), 3);
        // The player stands beside it so its title appears; the finally block moves the player
        // back for later tests.
        player.method_5814(100, 0, 98);
        try {
            use(bell.method_10084());
            mc.field_1724.method_7346();
            // Forty ticks and a short sleep give the title time to fade in, since it also runs on
            // wall-clock time.
            for (int i = 0; i < 40; i++) {
                host.tick();
            }
            Thread.sleep(50);
            assertTrue(frame().startsWith("plains village (100, 100)"), "fading in over the HUD");
        } finally {
            player.method_5814(0, 0, 0);
        }

        TraderyBlocks.SHOP_LEDGER.get().method_7836(player.method_51469(), player, class_1268.field_5808);
        // The ledger's first button asks for a beam toward a shop.
        click(widgets(class_4185.class).get(0));
        assertEquals(null, mc.field_1755, "the ledger closes to show the beam");
        assertTrue(ShopBeams.active() > 0);
        assertTrue(mc.field_1724.messages.get(mc.field_1724.messages.size() - 1).getString().startsWith("tradery.ledger.beam"));

        MarketCounterBlockEntity counter = (MarketCounterBlockEntity) player.method_51469().method_8321(COUNTER);
        // A free offer on the player's counter lets bob buy without any balance, so the sale
        // notice reaches the owner's chat.
        counter.setSettings(new CounterSettings(List.of(new CounterOffer(BREAD, 0)), true));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 8));
        use(bob, COUNTER);
        // Bob clicks the buy button directly on the server's menu, as his client's packet would.
        bob.field_7512.method_7604(bob, CounterBuyerMenu.buttonId(0, CounterBuyerMenu.BUY_ONE));
        assertEquals("tradery.notify.sale", mc.field_1724.messages.get(mc.field_1724.messages.size() - 1).getString());
    }

    @Test
    void aClickOnAShopTradesWithoutAScreen() {
        lookAt(VENDOR);
        // While the vendor key is held, the pre-attack returns false, so the attack goes through.
        player.method_6122(class_1268.field_5808, new class_1799(TraderyBlocks.VENDOR_KEY.get()));
        host.tick(); // the held key reaches the client
        assertFalse(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(mc, mc.field_1724, 1),
                "an admin's vendor key breaks the machine");
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        host.tick();
        int before = bread();
        // Empty-handed, a click trades and returns true, which stops mining.
        assertTrue(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(mc, mc.field_1724, 1), "no mining");
        // Two ticks separate the clicks, and each trade adds two bread, so two clicks give +4.
        host.tick();
        host.tick();
        assertTrue(ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(mc, mc.field_1724, 1));
        assertEquals(before + 4, bread(), "a click some ticks later trades again");
        // A plain use returns field_5811 so the buyer screen opens as usual; a sneaking use trades
        // instead, returns field_5814 and opens no screen.
        assertEquals(class_1269.field_5811, UseBlockCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687,
                class_1268.field_5808, hit(VENDOR)), "a plain use opens the shop as usual");
        mc.field_1724.method_5660(true);
        try {
            assertEquals(class_1269.field_5814, UseBlockCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687,
                    class_1268.field_5808, hit(VENDOR)));
        } finally {
            mc.field_1724.method_5660(false);
        }
        assertEquals(before + 6, bread());
        assertEquals(null, mc.field_1755);
    }

    @Test
    void theRenderersDrawTheShownItems() {
        List<class_1799> drawn = new ArrayList<>();
        // An item renderer that records the stacks it is given instead of drawing them.
        class_918 items = new class_918() {
            @Override
            public void method_23179(class_1799 stack, class_811 mode, boolean left, class_4587 matrices,
                    class_4597 buffers, int light, int overlay, class_1087 model) {
                drawn.add(stack);
            }
        };
        // Builds the block entity renderers from a context holding the recording item renderer.
        Map<class_2591<?>, class_827<?>> renderers = class_5616.method_32145(new class_5614.class_5615(items));
        ((DisplayBlockEntity) player.method_51469().method_8321(DISPLAY)).setShown(new class_1799(class_1802.field_8279));
        for (class_2338 pos : List.of(VENDOR, BOB_COUNTER, DISPLAY)) {
            lookAt(pos);
            render(renderers, mc.field_1687.method_8321(pos));
        }
        // The vendor and the counter draw bread and the display draws its shown item, in that
        // order.
        assertEquals(List.of(class_1802.field_8229, class_1802.field_8229, class_1802.field_8279),
                drawn.stream().map(class_1799::method_7909).toList());
        VendingSettings shown = vendor.settings();
        // With animation NONE the machine's goods are not drawn at all; the settings are restored
        // afterwards for later tests.
        vendor.setSettings(shown.withAnimation(DisplayAnimation.NONE));
        render(renderers, vendor);
        vendor.setSettings(shown);
        assertEquals(3, drawn.size(), "the goods are hidden");
    }

    /**
     * Looks up the renderer by the entity's type and renders once with a new class_4587, passing
     * null and zeros for the rest.
     */
    @SuppressWarnings("unchecked")
    private static void render(Map<class_2591<?>, class_827<?>> renderers, class_2586 entity) {
        ((class_827<class_2586>) renderers.get(entity.method_11017())).method_3569(entity, 0, new class_4587(), null, 0, 0);
    }
}
