/*
 * Runs a dedicated server in the test's own JVM on a given game folder and lets tests drive it
 * through console lines, while recording every system message each player and the console receive.
 * boot writes a company config if there is none, points the loader's paths at the folder, spins
 * the server with player and console message hooks and waits until it is ready; restart closes and
 * boots again on the same folder. The helpers build on run, call and onClient to click, type, read
 * screens, wait for messages and set up companies, estates and blocks.
 */
package de.norvovex.kuronomics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import de.norvovex.kuronomics.api.EconomyApi;
import de.norvovex.kuronomics.api.KuronomyApi;
import de.norvovex.kuronomics.company.CompanyConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The stand-in dedicated server with the mod, booted in the test JVM as net.minecraft.server.Main
 * boots it: the mod is loaded once per JVM, each TestServer is a server on its own game folder
 * (config/ and world/), and it can be restarted on that folder. Console lines run on the server
 * thread and return when done; the messages each player received are kept by name.
 */
public final class TestServer implements AutoCloseable {
    /** The name the console's own messages are kept under. */
    public static final String CONSOLE = "Server";
    /**
     * The default company config with its daily payday (a wall-clock minute) 12 hours from when the tests began, so
     * that none runs during a test; written for every server that has no company config of its own.
     */
    public static final String COMPANIES = CompanyConfig.DEFAULTS.replace("time = \"18:00\"",
            "time = \"" + LocalTime.now().plusHours(12).format(DateTimeFormatter.ofPattern("HH:mm")) + "\"");
    private final Path gameDir;
    /**
     * Plain text of each message by receiver name, used by messages, console and the waits; chat
     * keeps the same messages as components for button lookups. The lists are copy-on-write
     * because the server thread appends while the test thread reads.
     */
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, List<Component>> chat = new ConcurrentHashMap<>();
    /**
     * Replaced on each boot, so calls after restart reach the new server.
     */
    private DedicatedServer server;

    private TestServer(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static TestServer start(Path gameDir) {
        TestServer test = new TestServer(gameDir);
        test.boot();
        return test;
    }

    private void boot() {
        Path companies = gameDir.resolve("config/economy/economy_companies.toml");
        try {
            // Written only when absent, so a test's own company config, and the file from an
            // earlier boot, are kept across restart.
            if (!Files.exists(companies)) {
                Files.createDirectories(companies.getParent());
                Files.writeString(companies, COMPANIES);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // The paths must point at this game folder before the loader runs and before the server is
        // created, so config is read and written there.
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLLoader.load(Dist.CLIENT);
        server = MinecraftServer.spin(thread -> new DedicatedServer(thread, gameDir.resolve("world")) {
            @Override protected ServerPlayer createPlayer(GameProfile profile) {
                return new ServerPlayer(this, overworld(), profile) {
                    // Records after normal delivery, under the profile name, which is the key
                    // tests use.
                    @Override public void sendSystemMessage(Component message) {
                        super.sendSystemMessage(message);
                        received(profile.getName(), message);
                    }
                };
            }

            @Override public void sendSystemMessage(Component message) {
                super.sendSystemMessage(message);
                received(CONSOLE, message);
            }
        });
        // Polls every 5 ms; if the server thread died before becoming ready, waiting would never
        // end, so it fails at once.
        while (!server.isReady()) {
            if (!server.getRunningThread().isAlive()) throw new IllegalStateException("The server did not start; see its log");
            LockSupport.parkNanos(5_000_000);
        }
    }

    private void received(String name, Component message) {
        messages.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(message.getString());
        chat.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(message);
    }

    public DedicatedServer server() { return server; }

    public Path gameDir() { return gameDir; }

    /** A console line, as typed at the server's console ("/cmd", "name /cmd", "join name [op]", the verbs); returns once it is done. */
    public void run(String line) { server.handleConsoleInput(line); }

    /** Runs a console line and returns what the console printed for it (the screen verbs print there). */
    public List<String> console(String line) {
        // Counts the console lines before running and returns only the new ones; messages returns
        // a copy, so the sublist does not change underneath.
        int before = messages(CONSOLE).size();
        run(line);
        List<String> all = messages(CONSOLE);
        return all.subList(before, all.size());
    }

    /** Runs the console lines one by one and returns what the console printed for each, in order. */
    public List<String> console(String... lines) { return Arrays.stream(lines).flatMap(line -> console(line).stream()).toList(); }

    /** What the player's open screen shows, as the screen verb prints it: title, widgets and slots, then each text and item it draws. */
    public List<String> screen(String name) { return console("screen " + name); }

    /** Whether the player's screen draws a text, or an item of a name, that starts with these words. */
    public boolean shows(String name, String words) {
        // Matches the screen verb's two-space indented text and item lines, comparing only the
        // opening words after the quote.
        return screen(name).stream().anyMatch(line -> line.startsWith("  text \"" + words) || line.startsWith("  item \"" + words));
    }

    /** Whether the player's screen draws exactly this text. */
    public boolean showsExactly(String name, String text) { return screen(name).stream().anyMatch(line -> line.startsWith("  text \"" + text + "\" at ")); }

    /** Runs code on the server thread and returns its result. */
    public <T> T call(Supplier<T> task) { return server.isSameThread() ? task.get() : CompletableFuture.supplyAsync(task, server).join(); }

    /** The joined player of that name, or null. */
    public ServerPlayer player(String name) { return call(() -> server.getPlayerList().getPlayerByName(name)); }

    /** The id the server gives the player of that name (offline mode), joined or not. */
    public static UUID offline(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** The joined player's account balance, as the economy API reports it. */
    public EconomyApi.Balance balance(String name) {
        // Runs on the server thread; if the API reports no balance for the player's id,
        // orElseThrow fails the call.
        return call(() -> KuronomyApi.economy(server).balance(EconomyApi.player(player(name).getUUID())).orElseThrow());
    }

    /** Runs code on the player's client half (its thread, Minecraft.getInstance() being that client) and returns its result. */
    public <T> T onClient(String name, Function<Minecraft, T> task) {
        // The client is looked up on the server thread; the task itself then runs on that client's
        // own thread.
        Minecraft minecraft = call(() -> server.client(server.getPlayerList().getPlayerByName(name)));
        CompletableFuture<T> result = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                result.complete(task.apply(Minecraft.getInstance()));
            } catch (RuntimeException | Error failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.join();
    }

    /** As the player clicks into the index-th visible edit box of the open screen, selects its text (Ctrl+A) and types over it. */
    public void fill(String name, int box, String text) {
        // Clicks one pixel inside the box's top-left corner; box counts only visible edit boxes in
        // child order, and an index past them throws.
        String at = onClient(name, minecraft -> minecraft.screen.children().stream()
                .filter(child -> child instanceof EditBox edit && edit.visible).map(EditBox.class::cast)
                .map(edit -> (edit.getX() + 1) + " " + (edit.getY() + 1)).toList().get(box));
        run("click " + name + " " + at);
        run("key " + name + " ctrl+a");
        run("type " + name + " " + text);
    }

    /** A mouse click (button 0 left, 1 right) at x, y from the top-left corner of the open container screen's panel. */
    public void clickAt(String name, int x, int y, int button) {
        String at = onClient(name, minecraft -> {
            var screen = (AbstractContainerScreen<?>) minecraft.screen;
            return (screen.getGuiLeft() + x) + " " + (screen.getGuiTop() + y);
        });
        // Any button other than 1 is sent as a left click.
        run("click " + name + " " + at + (button == 1 ? " right" : ""));
    }

    /** The text of every message the player (or CONSOLE) received so far. */
    public List<String> messages(String name) { return List.copyOf(messages.getOrDefault(name, List.of())); }

    /** The newest message the player (or CONSOLE) received. */
    public String last(String name) { return messages(name).getLast(); }

    /** Waits up to ten seconds for the player (or CONSOLE) to receive that message; fails the test when it does not come. */
    public void waitFor(String name, String text) {
        // Polls every 10 ms, rereading a fresh copy each time; the failing assertion lists the
        // messages received so far.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!messages(name).contains(text)) {
            assertTrue(System.nanoTime() < deadline, name + " never received \"" + text + "\": " + messages(name));
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** Waits up to ten seconds for the condition (something the server does a few ticks later); fails the test when it does not hold. */
    public static void awaitTrue(BooleanSupplier condition) {
        // Checks every 20 ms for ten seconds; the condition runs on the test thread, so it must
        // make its own server-thread calls.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); LockSupport.parkNanos(20_000_000L))
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
    }

    /** The command of the newest chat button "[label]" the player (or CONSOLE) received, which clicking it sends; null if there is none. */
    public String button(String name, String label) {
        List<Component> received = chat.getOrDefault(name, List.of());
        // Searches newest first, so a later button with the same label wins over an older one.
        for (int i = received.size() - 1; i >= 0; i--) {
            // visit stops at the first part whose trimmed text is the bracketed label and which
            // has a click event, returning that event's value; other parts give empty and the walk
            // goes on.
            Optional<String> command = received.get(i).visit((style, text) -> text.strip().equals("[" + label + "]") && style.getClickEvent() != null
                    ? Optional.of(style.getClickEvent().getValue()) : Optional.empty(), Style.EMPTY);
            if (command.isPresent()) return command.get();
        }
        return null;
    }

    /** Forces the player's PayDay and returns the messages the player received from then until its new balance was told. */
    public List<String> payday(String name) {
        int before = messages(name).size();
        run("/payday now " + name);
        // Waits for a message starting with New balance: after the command, which closes the
        // PayDay messages for that player.
        awaitTrue(() -> messages(name).subList(before, messages(name).size()).stream().anyMatch(line -> line.startsWith("New balance:")));
        // Returns everything from the command on, the balance line included.
        return messages(name).subList(before, messages(name).size());
    }

    /** The player gets the default founding cost ($10.000) and founds the company at once. */
    public void found(String ceo, String company) {
        run("/bal add " + ceo + " 10000");
        run(ceo + " /company found " + company + " confirm");
    }

    /** The CEO invites the player, who clicks the invite's [Join Company] button. */
    public void hire(String ceo, String player) {
        run(ceo + " /company hire " + player);
        String join = button(player, "Join Company");
        // Fails, with the found command or null as its message, if no join button came or it runs
        // another command.
        assertTrue(join != null && join.startsWith("/company join "), join);
        run(player + " " + join);
    }

    /**
     * Defines the WorldGuard region "plot" with these corners around the spawn, lets the players join there (the first an
     * operator, as "Alice op") and has the first register the region as an estate on these terms ("price [rent]").
     */
    public void estate(String corners, String terms, String... players) {
        run("/rg define plot " + corners);
        for (String player : players) run("join " + player);
        // players[0] may carry an op suffix, so only its first word names the acting player: Alice
        // op becomes Alice.
        run(players[0].split(" ")[0] + " /estate setprice " + terms);
    }

    /** Puts coal ore at pos and lets the player break it as the game does when he mines it; true when it is gone. */
    public boolean destroys(String name, BlockPos pos) {
        // All three steps run in one server-thread task, so no tick passes between placing and
        // breaking.
        return call(() -> {
            ServerPlayer player = player(name);
            // Flag 3 updates neighbours and sends the change to clients.
            player.serverLevel().setBlock(pos, Blocks.COAL_ORE.defaultBlockState(), 3);
            player.gameMode.destroyBlock(pos);
            return player.serverLevel().getBlockState(pos).isAir();
        });
    }

    /** Puts natural coal ore at pos and lets the player break it with the break verb; true when it is gone. */
    public boolean breaks(String name, BlockPos pos) {
        call(() -> server.overworld().setBlock(pos, Blocks.COAL_ORE.defaultBlockState(), 3));
        // Unlike destroys, the break runs as a console verb, between two separate server-thread
        // calls.
        run("break " + name + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        return call(() -> server.overworld().getBlockState(pos).isAir());
    }

    /** Stops the server (saving everything) and starts a new one on the same folder. */
    public void restart() {
        close();
        // Cleared so that tests after a restart see only what the new server sent.
        messages.clear();
        chat.clear();
        boot();
    }

    /**
     * halt(true) waits for the server thread to stop, which saves the world, so a later boot on
     * this folder reads it.
     */
    @Override public void close() { server.halt(true); }
}
