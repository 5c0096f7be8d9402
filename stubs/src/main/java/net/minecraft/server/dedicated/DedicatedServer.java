// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.dedicated;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.LocalClients;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * The server with a console: lines are queued from any thread and run on the server thread each tick. Each joined
 * player also gets a client half (LocalClients), which the console's screen verbs act on.
 */
public class DedicatedServer extends MinecraftServer {
    /** A console line is done once it ran, then this many ticks, each followed by all server and client tasks. */
    private static final int SETTLE_TICKS = 2;
    private static final Map<String, String> VERBS = new LinkedHashMap<>();
    static {
        VERBS.put("give", "give <player> <item> [count]");
        VERBS.put("place", "place <player> <block> <x> <y> <z> [north|east|south|west]");
        VERBS.put("use", "use <player> <x> <y> <z> [sneak]");
        VERBS.put("useitem", "useitem <player>");
        VERBS.put("break", "break <player> <x> <y> <z>");
        VERBS.put("interact", "interact <player> <x> <y> <z>");
        VERBS.put("hold", "hold <player> <hotbar slot 0-8>");
        VERBS.put("inv", "inv <player>");
        VERBS.put("screen", "screen <player>");
        VERBS.put("click", "click <player> <button label> | click <player> <x> <y> [right]");
        VERBS.put("hover", "hover <player> <x> <y>");
        VERBS.put("type", "type <player> <text>");
        VERBS.put("key", "key <player> [ctrl+][shift+]<backspace|delete|tab|enter|escape|left|right|home|end> | key <player> ctrl+<letter>");
        VERBS.put("slot", "slot <player> <index> [right|shift]");
        VERBS.put("close", "close <player>");
    }
    private static final String USAGE = "Console: /<command> | <player> /<command> | join <player> [op] | leave <player> | "
            + String.join(" | ", VERBS.values()) + " | stop";
    private record ConsoleInput(String line, CompletableFuture<Void> done) {}
    private record Settling(CompletableFuture<Void> done, int tick) {}
    private static final class Usage extends RuntimeException {
        Usage() { super(null, null, false, false); }
    }
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();
    private final List<Settling> settling = new ArrayList<>();
    private final LocalClients clients = new LocalClients();

    public DedicatedServer(Thread serverThread, Path worldPath) { super(serverThread, worldPath); }

    /** Queues a console line and, off the server thread, waits until it is done (see SETTLE_TICKS) or the server stopped. */
    public void handleConsoleInput(String line) {
        // Blocks until the line is done when called off the server thread, polling every 50 ms;
        // the game's handleConsoleInput(String, CommandSourceStack) only queues the line and
        // returns at once.
        ConsoleInput input = new ConsoleInput(line, new CompletableFuture<>());
        consoleInput.add(input);
        while (!isSameThread() && !input.done().isDone() && getRunningThread().isAlive()) {
            try {
                input.done().get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                // the server is still at it
            } catch (Exception interrupted) {
                return;
            }
        }
    }

    public void handleConsoleInputs() {
        for (ConsoleInput input; (input = consoleInput.poll()) != null; ) {
            try {
                runConsoleLine(input.line());
            } catch (RuntimeException failure) {
                LogUtils.getLogger().error("Console line failed: {}", input.line(), failure);
                print("Failed: " + input.line() + " (" + failure + ")");
            }
            // Each line's future completes SETTLE_TICKS ticks later in runAllTasks, or when the
            // server stops; the game's console input carries no future at all.
            settling.add(new Settling(input.done(), getTickCount() + SETTLE_TICKS));
        }
    }

    @Override public void tickServer(BooleanSupplier hasTimeLeft) {
        super.tickServer(hasTimeLeft);
        // A dedicated server in the game runs no client; here each joined player's client half
        // ticks right after the server's tick.
        clients.tick();
    }

    @Override public void tickChildren(BooleanSupplier hasTimeLeft) {
        super.tickChildren(hasTimeLeft);
        handleConsoleInputs();
    }

    /** The server's tasks and the clients' tasks, in turns until neither has any left; then the console lines that settled. */
    @Override public void runAllTasks() {
        // Alternates the server's and the clients' task queues until clients.runTasks() returns
        // false, so work one side posts for the other still runs this tick; the game's runAllTasks
        // drains only the server's queue.
        do super.runAllTasks(); while (clients.runTasks());
        settling.removeIf(line -> line.tick() <= getTickCount() && line.done().complete(null));
    }

    @Override public void stopServer() {
        try {
            super.stopServer();
        } finally {
            clients.stop();
            settling.forEach(line -> line.done().complete(null));
            consoleInput.forEach(input -> input.done().complete(null));
        }
    }

    /** One console line, on the server thread. */
    public void runConsoleLine(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().substring(words[0].length()).trim();
        if (words[0].isEmpty()) return;
        // Only lines starting with a slash run as commands; the game's console runs every line as
        // a command, with or without the slash, and has no join, leave, per-player or verb lines.
        if (words[0].startsWith("/")) getCommands().performPrefixedCommand(createCommandSourceStack(), line.trim());
        else if (words[0].equals("stop") && words.length == 1) halt(false);
        else if (words[0].equals("join") && (words.length == 2 || words.length == 3 && words[2].equals("op"))) join(words[1], words.length == 3);
        else if (words[0].equals("leave") && words.length == 2) leave(words[1]);
        else if (rest.startsWith("/")) {
            ServerPlayer player = getPlayerList().getPlayerByName(words[0]);
            if (player == null) print(words[0] + " is not online");
            else getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        } else if (VERBS.containsKey(words[0]) && words.length >= 2) {
            ServerPlayer player = getPlayerList().getPlayerByName(words[1]);
            if (player == null) print(words[1] + " is not online");
            else try {
                runVerb(words[0], player, rest.substring(words[1].length()).trim());
            } catch (Usage usage) {
                print("Usage: " + VERBS.get(words[0]));
            }
        } else print(USAGE);
    }

    /** Logs a player in with the offline-mode UUID (op: permission level 4), with its client half. */
    public ServerPlayer join(String name, boolean op) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            print("Invalid player name: " + name);
            return null;
        }
        ServerPlayer online = getPlayerList().getPlayerByName(name);
        if (online != null) {
            print(name + " is already online");
            return online;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) getPlayerList().op(profile);
        ServerPlayer player = createPlayer(profile);
        Minecraft client = clients.join(player);
        getPlayerList().placeNewPlayer(new Connection(), player);
        client.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        player.initInventoryMenu();
        LogUtils.getLogger().info("{} joined the game", name);
        return player;
    }

    protected ServerPlayer createPlayer(GameProfile profile) { return new ServerPlayer(this, overworld(), profile); }

    public void leave(String name) {
        ServerPlayer player = getPlayerList().getPlayerByName(name);
        if (player == null) print(name + " is not online");
        else {
            player.connection.disconnect(Component.literal("Disconnected"));
            clients.leave(player);
        }
    }

    /** The player's client half (null when it has none). */
    public Minecraft client(ServerPlayer player) { return clients.get(player); }

    private void print(String text) { sendSystemMessage(Component.literal(text)); }

    // The verbs: what a player's client does, acted out on the server as its packets would be, or on the client.

    private void runVerb(String verb, ServerPlayer player, String args) {
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        switch (verb) {
            case "give" -> {
                // Caps the count at 2624 for every item; the game's /give instead allows up to 100
                // times the item's stack size.
                int count = a.length == 2 ? number(a[1], 1, 64 * 41) : 1;
                give(player, item(arg(a, 0, 1, 2)), count);
            }
            case "place" -> {
                BlockPos pos = pos(check(a, a.length == 4 || a.length == 5), 1);
                Direction facing = a.length == 5 ? horizontal(a[4]) : null;
                place(player, block(a[0]), pos, facing);
            }
            case "use" -> use(player, pos(check(a, a.length == 3 || a.length == 4 && word(a[3], "sneak")), 0), a.length == 4);
            case "useitem" -> useItem(check(player, a.length == 0));
            case "break" -> destroy(player, pos(check(a, a.length == 3), 0));
            case "interact" -> interact(player, pos(check(a, a.length == 3), 0));
            case "hold" -> hold(player, number(arg(a, 0, 1, 1), 0, Inventory.getSelectionSize() - 1));
            case "inv" -> inventory(check(player, a.length == 0));
            case "screen" -> onScreen(check(player, a.length == 0), minecraft -> {
                LocalClients.describe(minecraft).forEach(this::print);
                return null;
            });
            case "click" -> {
                if (args.matches("-?\\d+\\s+-?\\d+(\\s+right)?")) {
                    int x = number(a[0], Integer.MIN_VALUE, Integer.MAX_VALUE), y = number(a[1], Integer.MIN_VALUE, Integer.MAX_VALUE);
                    onScreen(player, minecraft -> LocalClients.click(minecraft, x, y, a.length == 3 ? 1 : 0));
                } else onScreen(check(player, !args.isEmpty()), minecraft -> LocalClients.click(minecraft, args));
            }
            case "hover" -> {
                int x = number(arg(a, 0, 2, 2), Integer.MIN_VALUE, Integer.MAX_VALUE), y = number(a[1], Integer.MIN_VALUE, Integer.MAX_VALUE);
                onScreen(player, minecraft -> LocalClients.hover(minecraft, x, y));
            }
            case "type" -> onScreen(check(player, !args.isEmpty()), minecraft -> LocalClients.type(minecraft, args));
            case "key" -> {
                String key = arg(a, 0, 1, 1);
                onScreen(player, minecraft -> LocalClients.key(minecraft, key));
            }
            case "slot" -> {
                int index = number(arg(a, 0, 1, 2), 0, Integer.MAX_VALUE);
                String how = a.length == 2 && (a[1].equals("right") || word(a[1], "shift")) ? a[1] : "left";
                onScreen(player, minecraft -> LocalClients.slot(minecraft, index, how));
            }
            case "close" -> onScreen(check(player, a.length == 0), LocalClients::close);
            default -> throw new Usage();
        }
    }

    private static <T> T check(T value, boolean valid) {
        if (!valid) throw new Usage();
        return value;
    }

    // The first argument, when the count is within [min, max].
    private static String arg(String[] a, int index, int min, int max) { return check(a, a.length >= min && a.length <= max)[index]; }

    private static boolean word(String given, String word) {
        if (!given.equals(word)) throw new Usage();
        return true;
    }

    private static int number(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text);
            return check(value, value >= min && value <= max);
        } catch (NumberFormatException notNumber) {
            throw new Usage();
        }
    }

    private static BlockPos pos(String[] a, int from) {
        check(a, a.length >= from + 3);
        return new BlockPos(number(a[from], -30_000_000, 30_000_000), number(a[from + 1], -30_000_000, 30_000_000), number(a[from + 2], -30_000_000, 30_000_000));
    }

    private static Direction horizontal(String name) {
        for (Direction direction : Direction.values()) if (direction.getStepY() == 0 && direction.getName().equals(name)) return direction;
        throw new Usage();
    }

    private Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key != null && BuiltInRegistries.ITEM.containsKey(key) && !key.equals(BuiltInRegistries.ITEM.getDefaultKey())) return BuiltInRegistries.ITEM.get(key);
        print("Unknown item: " + id);
        return null;
    }

    private Block block(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key != null && BuiltInRegistries.BLOCK.containsKey(key) && !key.equals(BuiltInRegistries.BLOCK.getDefaultKey())) return BuiltInRegistries.BLOCK.get(key);
        print("Unknown block: " + id);
        return null;
    }

    private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    // As the server checks a player's reach for block packets.
    private boolean reaches(ServerPlayer player, BlockPos pos) {
        if (player.canInteractWithBlock(pos, 1.0)) return true;
        print(at(pos) + " is out of " + player.getGameProfile().getName() + "'s reach (standing at " + at(player.blockPosition()) + ")");
        return false;
    }

    /** As /give: whole stacks into the inventory, what does not fit dropped. */
    private void give(ServerPlayer player, Item item, int count) {
        if (item == null) return;
        ItemStack given = new ItemStack(item, count);
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= stack.getCount();
            if (!player.getInventory().add(stack) || !stack.isEmpty()) player.drop(stack, false);
        }
        print("Gave " + count + " [" + given.getHoverName().getString() + "] to " + player.getGameProfile().getName());
    }

    /** Places the block as its item does, clicked into that spot with the player facing that way (default: as it faces). */
    private void place(ServerPlayer player, Block block, BlockPos pos, Direction facing) {
        if (block == null || !reaches(player, pos)) return;
        if (!(block.asItem() instanceof BlockItem item)) {
            print(BuiltInRegistries.BLOCK.getKey(block) + " has no item to place it with");
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockState there = level.getBlockState(pos);
        if (!there.canBeReplaced()) {
            print("There is already " + BuiltInRegistries.BLOCK.getKey(there.getBlock()) + " at " + at(pos));
            return;
        }
        if (facing != null) player.setYRot(facing.get2DDataValue() * 90.0F);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Direction.UP, pos, false);
        InteractionResult result = CommonHooks.onPlaceItemIntoWorld(new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, new ItemStack(item), hit));
        if (!result.consumesAction()) print(player.getGameProfile().getName() + " could not place " + BuiltInRegistries.BLOCK.getKey(block) + " at " + at(pos));
    }

    /** A right-click on the block's face toward the player: per hand, the block (with that hand's item), then the item itself. */
    private void use(ServerPlayer player, BlockPos pos, boolean sneak) {
        if (!reaches(player, pos)) return;
        Vec3 from = player.position().add(-pos.getX() - 0.5, 1.62 - pos.getY() - 0.5, -pos.getZ() - 0.5);
        Direction face = Direction.UP;
        for (Direction direction : Direction.values())
            if (direction.getStepX() * from.x + direction.getStepY() * from.y + direction.getStepZ() * from.z
                    > face.getStepX() * from.x + face.getStepY() * from.y + face.getStepZ() * from.z) face = direction;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        boolean sneaking = player.isShiftKeyDown();
        player.setShiftKeyDown(sneak);
        try {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                InteractionResult result = player.gameMode.useItemOn(player, player.serverLevel(), stack, hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) return;
                if (!stack.isEmpty() && player.gameMode.useItem(player, player.serverLevel(), stack, hand).consumesAction()) return;
            }
        } finally {
            player.setShiftKeyDown(sneaking);
        }
    }

    /** A right-click into the air: the main hand's item, then the off hand's. */
    private void useItem(ServerPlayer player) {
        if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            print(player.getGameProfile().getName() + " holds nothing to use");
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty() && player.gameMode.useItem(player, player.serverLevel(), stack, hand).consumesAction()) return;
        }
    }

    /** A right-click on the entity standing at that block, per hand (ServerboundInteractPacket): Player.interactOn. */
    private void interact(ServerPlayer player, BlockPos pos) {
        if (!reaches(player, pos)) return;
        Entity target = null;
        // Finds the target by block position, keeping the last match in iteration order; the
        // game's interact packet names the entity by its id.
        for (Entity entity : player.serverLevel().getAllEntities()) if (entity != player && entity.blockPosition().equals(pos)) target = entity;
        if (target == null) {
            print("There is no entity at " + at(pos));
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = player.interactOn(target, hand);
            if (result.consumesAction() || result == InteractionResult.FAIL) return;
        }
    }

    private void destroy(ServerPlayer player, BlockPos pos) {
        if (!reaches(player, pos)) return;
        BlockState state = player.serverLevel().getBlockState(pos);
        if (state.isAir()) print("There is no block at " + at(pos));
        // As digging: a block of negative hardness (bedrock-like) never finishes breaking outside creative mode.
        else if (!player.isCreative() && state.getDestroySpeed(player.serverLevel(), pos) < 0 || !player.gameMode.destroyBlock(pos))
            print(player.getGameProfile().getName() + " could not break " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at(pos));
    }

    /** Selects the hotbar slot, on the server and on the player's client. */
    private void hold(ServerPlayer player, int slot) {
        player.getInventory().selected = slot;
        clients.deliver(player, local -> local.getInventory().selected = slot);
    }

    /** Every filled slot (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand) with the stack's data components. */
    private void inventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        print(player.getGameProfile().getName() + "'s inventory (holding slot " + inventory.selected + "):");
        boolean empty = true;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            empty = false;
            CompoundTag saved = (CompoundTag) stack.save(registryAccess());
            print("  " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " [" + stack.getHoverName().getString() + "]"
                    + (saved.contains("components") ? " " + saved.getCompound("components") : ""));
        }
        if (empty) print("  (empty)");
    }

    /** Runs the action on the player's client when it has a screen open; prints what it returns. */
    private void onScreen(ServerPlayer player, Function<Minecraft, String> action) {
        Minecraft minecraft = clients.get(player);
        String name = player.getGameProfile().getName();
        if (minecraft == null) {
            print(name + " has no client");
            return;
        }
        minecraft.execute(() -> {
            String result = minecraft.screen == null ? name + " has no screen open" : action.apply(minecraft);
            if (result != null) print(result);
        });
    }
}
