/*
 * Declares the mod's deferred registers for items, blocks, block entity types, menus, sounds and
 * one creative tab, and fills them through static fields and the static initializer. Cash items
 * are keyed by denomination, and cashValue builds a reverse item-to-value map on first use. Each
 * MachineKind constant gets a block, a block item and a block entity type under its id. The static
 * block also adds aliases from legacy ids onto the "kuronomics" namespace. register must hand
 * every register to the mod bus before the helpers that call get() on the deferred holders can
 * resolve them.
 */
package de.norvovex.kuronomics.registry;

import de.norvovex.kuronomics.LegacyCompatibility;
import de.norvovex.kuronomics.block.AuctionTerminalBlock;
import de.norvovex.kuronomics.block.AuctionTerminalBlockEntity;
import de.norvovex.kuronomics.block.JobTerminalBlock;
import de.norvovex.kuronomics.block.JobTerminalBlockEntity;
import de.norvovex.kuronomics.block.MachineBlock;
import de.norvovex.kuronomics.block.MachineBlockEntity;
import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.block.RealEstateTerminalBlock;
import de.norvovex.kuronomics.block.RealEstateTerminalBlockEntity;
import de.norvovex.kuronomics.block.ServerShopBlock;
import de.norvovex.kuronomics.block.ServerShopBlockEntity;
import de.norvovex.kuronomics.item.DocumentItem;
import de.norvovex.kuronomics.item.WalletItem;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.menu.CentralBankMenu;
import de.norvovex.kuronomics.menu.DocumentMenu;
import de.norvovex.kuronomics.menu.JobMenu;
import de.norvovex.kuronomics.menu.MachineMenu;
import de.norvovex.kuronomics.menu.MarketMenu;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.menu.ServerShopEditorMenu;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;
import de.norvovex.kuronomics.menu.WalletMenu;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModContent {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("kuronomics");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("kuronomics");
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "kuronomics");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "kuronomics");
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "kuronomics");
    /**
     * Keyed by the same path used for registration. It is private so lookups go through sound()
     * and play().
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SOUND_EVENTS = new HashMap<>();
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "kuronomics");

    /**
     * Keyed by denomination. LinkedHashMap keeps the insertion order 1, 5, 10, 50, 100, 500 from
     * the static block.
     */
    public static final Map<Integer, DeferredItem<Item>> CASH = new LinkedHashMap<>();
    /**
     * Built lazily by cashValue. It is volatile so the double-checked locking there publishes the
     * finished map safely to other threads.
     */
    private static volatile Map<Item, Integer> cashValues;

    /**
     * Both maps are filled in the static block with one entry for each MachineKind constant, so
     * block(kind) always finds an entry.
     */
    public static final Map<MachineKind, DeferredBlock<MachineBlock>> MACHINES = new EnumMap<>(MachineKind.class);
    public static final Map<MachineKind, DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>>> MACHINE_ENTITIES =
            new EnumMap<>(MachineKind.class);

    public static final DeferredBlock<ServerShopBlock> SERVER_SHOP_TERMINAL_BLOCK =
            BLOCKS.register("server_shop_terminal", ServerShopBlock::new);
    /**
     * The supplier calls SERVER_SHOP_TERMINAL_BLOCK.get(), so it only works once blocks have been
     * registered, which happens before block entity types. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ServerShopBlockEntity>> SERVER_SHOP_TERMINAL_ENTITY =
            ENTITIES.register("server_shop_terminal", () -> BlockEntityType.Builder.of(ServerShopBlockEntity::new, SERVER_SHOP_TERMINAL_BLOCK.get()).build(null));

    public static final DeferredBlock<AuctionTerminalBlock> AUCTION_TERMINAL_BLOCK =
            BLOCKS.register("auction_terminal", AuctionTerminalBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AuctionTerminalBlockEntity>> AUCTION_TERMINAL_ENTITY =
            ENTITIES.register("auction_terminal", () -> BlockEntityType.Builder.of(AuctionTerminalBlockEntity::new, AUCTION_TERMINAL_BLOCK.get()).build(null));
    public static final DeferredBlock<RealEstateTerminalBlock> REAL_ESTATE_TERMINAL_BLOCK =
            BLOCKS.register("real_estate_terminal", RealEstateTerminalBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RealEstateTerminalBlockEntity>> REAL_ESTATE_TERMINAL_ENTITY =
            ENTITIES.register("real_estate_terminal", () -> BlockEntityType.Builder.of(RealEstateTerminalBlockEntity::new, REAL_ESTATE_TERMINAL_BLOCK.get()).build(null));

    public static final DeferredBlock<JobTerminalBlock> JOB_TERMINAL_BLOCK =
            BLOCKS.register("job_terminal", JobTerminalBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JobTerminalBlockEntity>> JOB_TERMINAL_ENTITY =
            ENTITIES.register("job_terminal", () -> BlockEntityType.Builder.of(JobTerminalBlockEntity::new, JOB_TERMINAL_BLOCK.get()).build(null));

    /**
     * Position in this list equals the index passed to the DocumentItem constructor, so
     * DOCUMENTS.get(2) is "id_3" built with index 2.
     */
    public static final List<DeferredItem<DocumentItem>> DOCUMENTS = new ArrayList<>();
    public static final DeferredItem<Item> CHECK =
            ITEMS.registerSimpleItem("check_item", new Item.Properties().stacksTo(1));
    public static final DeferredItem<WalletItem> WALLET =
            ITEMS.register("wallet", () -> new WalletItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MACHINE_MENU =
            MENUS.register("machine", () -> IMenuTypeExtension.create(MachineMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<WalletMenu>> WALLET_MENU =
            MENUS.register("wallet", () -> IMenuTypeExtension.create(WalletMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<DocumentMenu>> DOCUMENT_MENU =
            MENUS.register("document", () -> IMenuTypeExtension.create(DocumentMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ServerShopTerminalMenu>> SERVER_SHOP_TERMINAL_MENU =
            MENUS.register("server_shop_terminal", () -> IMenuTypeExtension.create(ServerShopTerminalMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ServerShopEditorMenu>> SERVER_SHOP_EDITOR_MENU =
            MENUS.register("server_shop_editor", () -> IMenuTypeExtension.create(ServerShopEditorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<AuctionMenu>> AUCTION_MENU =
            MENUS.register("auction", () -> IMenuTypeExtension.create(AuctionMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<RealEstateMenu>> REAL_ESTATE_MENU =
            MENUS.register("real_estate", () -> IMenuTypeExtension.create(RealEstateMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<JobMenu>> JOB_MENU =
            MENUS.register("job_terminal", () -> IMenuTypeExtension.create(JobMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<MarketMenu>> MARKET_MENU =
            MENUS.register("market", () -> IMenuTypeExtension.create(MarketMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<CentralBankMenu>> CENTRAL_BANK_MENU =
            MENUS.register("central_bank", () -> IMenuTypeExtension.create(CentralBankMenu::new));

    static {
        // Only 1 gets a special name. For example, 1 becomes "dollar_coin" and 50 becomes
        // "dollar_50".
        for (int value : new int[]{1, 5, 10, 50, 100, 500})
            CASH.put(value, ITEMS.registerSimpleItem(value == 1 ? "dollar_coin" : "dollar_" + value));
        String[] ids = {"id1", "id2", "id_3", "id_4", "drivers_license"};
        for (int i = 0; i < ids.length; i++) {
            // i changes on each pass and cannot be captured by the lambda, so each pass captures
            // its own final copy.
            final int index = i;
            DOCUMENTS.add(ITEMS.register(ids[i], () -> new DocumentItem(new Item.Properties().stacksTo(1), index)));
        }
        for (MachineKind kind : MachineKind.values()) {
            // kind.id is reused as the path for the block, its block item and its block entity
            // type, so all three share one id.
            DeferredBlock<MachineBlock> block = BLOCKS.register(kind.id, () -> new MachineBlock(kind));
            MACHINES.put(kind, block);
            ITEMS.registerSimpleBlockItem(kind.id, block);
            // The builder lambda captures kind, so each machine's block entity is constructed
            // knowing its own kind.
            MACHINE_ENTITIES.put(kind, ENTITIES.register(kind.id,
                    () -> BlockEntityType.Builder.of((pos, state) -> new MachineBlockEntity(kind, pos, state), block.get()).build(null)));
        }
        // The terminal blocks are registered as fields above, but their block items are added
        // here.
        ITEMS.registerSimpleBlockItem("server_shop_terminal", SERVER_SHOP_TERMINAL_BLOCK);
        ITEMS.registerSimpleBlockItem("auction_terminal", AUCTION_TERMINAL_BLOCK);
        ITEMS.registerSimpleBlockItem("real_estate_terminal", REAL_ESTATE_TERMINAL_BLOCK);
        ITEMS.registerSimpleBlockItem("job_terminal", JOB_TERMINAL_BLOCK);
        // The ResourceLocation path matches the registration path, so each event is looked up
        // under kuronomics:<name>.
        for (String sound : new String[]{"atm_print", "atm_boot", "error", "cashreg", "id_accept", "id_incorrect"})
            SOUND_EVENTS.put(sound, SOUNDS.register(sound, () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("kuronomics", sound))));
        // The icon uses the 100 denomination item. displayItems adds every entry of ITEMS in
        // registration order, so new items appear in the tab without further changes.
        TABS.register("kuronomics", () -> CreativeModeTab.builder()
                .title(Component.literal("Kuronomics"))
                .icon(() -> new ItemStack(CASH.get(100).get()))
                .displayItems((parameters, output) -> ITEMS.getEntries().forEach(item -> output.accept(item.get())))
                .build());

        // Map the legacy registry ids onto the current ones
        Set<String> itemIds = new HashSet<>(List.of("check_item", "wallet", "dollar_coin", "dollar_5", "dollar_10", "dollar_50",
                "dollar_100", "dollar_500", "id1", "id2", "id_3", "id_4", "drivers_license",
                "server_shop_terminal", "real_estate_terminal", "job_terminal"));
        // Each machine id joins the fixed item paths, because every machine also got a block item
        // above.
        for (MachineKind kind : MachineKind.values()) {
            itemIds.add(kind.id);
        }
        // Each alias maps the legacy id for a path onto the current kuronomics id with the same
        // path.
        itemIds.forEach(path -> alias(ITEMS, path));
        // Each machine id is used for its block and for its block entity type, so both registries
        // need the alias.
        for (MachineKind kind : MachineKind.values()) {
            alias(BLOCKS, kind.id);
            alias(ENTITIES, kind.id);
        }
        alias(BLOCKS, "server_shop_terminal");
        alias(ENTITIES, "server_shop_terminal");
        alias(BLOCKS, "real_estate_terminal");
        alias(ENTITIES, "real_estate_terminal");
        alias(BLOCKS, "job_terminal"); alias(ENTITIES, "job_terminal");
        // These paths match the names passed to MENUS.register above.
        for (String path : List.of("machine", "wallet", "document", "server_shop_terminal", "server_shop_editor", "auction", "real_estate", "job_terminal")) {
            alias(MENUS, path);
        }
        // Reuses the keys stored during sound registration, so the aliases cover every registered
        // sound.
        SOUND_EVENTS.keySet().forEach(path -> alias(SOUNDS, path));
        // The tab's legacy path "kuronomy" differs from its current path "kuronomics", so this
        // alias cannot go through alias().
        TABS.addAlias(LegacyCompatibility.id("kuronomy"), ResourceLocation.fromNamespaceAndPath("kuronomics", "kuronomics"));
    }

    private ModContent() {
    }

    /**
     * Keeps the path unchanged and swaps only the source id, which comes from
     * LegacyCompatibility.id.
     */
    private static <T> void alias(DeferredRegister<T> register, String path) {
        register.addAlias(LegacyCompatibility.id(path), ResourceLocation.fromNamespaceAndPath("kuronomics", path));
    }

    /**
     * An unregistered name gets null from the map, and calling get() on it throws
     * NullPointerException.
     */
    public static SoundEvent sound(String name) {
        return SOUND_EVENTS.get(name).get();
    }

    /**
     * Resolves the deferred block, so it needs blocks to be registered already.
     */
    public static Block block(MachineKind kind) {
        return MACHINES.get(kind).get();
    }

    /**
     * A null player makes Level.playSound send the sound to every nearby player. It plays in the
     * block category at volume 0.25 and pitch 1.
     */
    public static void play(Level level, BlockPos pos, String name) {
        level.playSound(null, pos, sound(name), SoundSource.BLOCKS, 0.25f, 1f);
    }

    /**
     * Must run once while the mod is being constructed. Until then no deferred holder is bound,
     * and every get() above fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }

    /**
     * Returns the value of one item, ignoring the stack count. A stack of three dollar_50 returns
     * 50. Empty stacks and non-cash items return 0.
     */
    public static int cashValue(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Item-to-value lookup is built lazily once the registries are populated
        Map<Item, Integer> values = cashValues;
        if (values == null) {
            synchronized (ModContent.class) {
                values = cashValues;
                if (values == null) {
                    Map<Item, Integer> registered = new HashMap<>();
                    // item.get() needs the item registry to be filled, which is why this map is
                    // not built in the static block.
                    CASH.forEach((value, item) -> registered.put(item.get(), value));
                    // The immutable copy is fully built before the volatile write, so readers
                    // never see a half-filled map.
                    cashValues = values = Map.copyOf(registered);
                }
            }
        }
        return values.getOrDefault(stack.getItem(), 0);
    }
}
