// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

/**
 * The host's client halves, as single-player runs its client beside the server in one process: one Minecraft
 * per joined player. All of them run on one client thread, and only while the server thread waits for them
 * (runTasks), so client and server work take turns. As NetworkRegistry's client hook it carries payloads,
 * opened menus and their contents to a player's client. The console's screen verbs act through it.
 */
public final class LocalClients implements NetworkRegistry.ClientHook {
    private record Client(ServerPlayer player, Minecraft minecraft) {}
    private record Mouse(Screen screen, int x, int y) {}
    // Where each client's mouse is: where the last hover or positional click left it while that screen stays
    // open, else off the screen (-1, -1), so nothing shows hovered. Used on the client thread only.
    private static final Map<Minecraft, Mouse> MICE = new WeakHashMap<>();
    // The keys the key verb presses by name, with their GLFW key codes.
    private static final Map<String, Integer> KEYS = Map.of("backspace", GLFW.GLFW_KEY_BACKSPACE, "delete", GLFW.GLFW_KEY_DELETE,
            "tab", GLFW.GLFW_KEY_TAB, "enter", GLFW.GLFW_KEY_ENTER, "escape", GLFW.GLFW_KEY_ESCAPE,
            "left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT, "home", GLFW.GLFW_KEY_HOME, "end", GLFW.GLFW_KEY_END);

    private final Map<UUID, Client> clients = new LinkedHashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        return thread;
    });

    /** Becomes NetworkRegistry's client hook. */
    public LocalClients() { NetworkRegistry.client = this; }

    /** The player's client connects: its own Minecraft with a LocalPlayer of the same profile. */
    public synchronized Minecraft join(ServerPlayer player) {
        // The window here is always 1920x1080, so GUI positions from describe and the click verbs
        // are laid out for that size, whereas Minecraft's follows the real window.
        Minecraft minecraft = new Minecraft(new Window(1920, 1080));
        ClientLevel level = new ClientLevel(player.level().dimension(), player.registryAccess());
        minecraft.player = new LocalPlayer(minecraft, level, player.getGameProfile(), new ClientPacketListener(player));
        clients.put(player.getUUID(), new Client(player, minecraft));
        return minecraft;
    }

    public synchronized void leave(ServerPlayer player) {
        if (get(player) != null) clients.remove(player.getUUID());
    }

    /** The client of that server player, or null. */
    public synchronized Minecraft get(ServerPlayer player) {
        Client client = clients.get(player.getUUID());
        return client != null && client.player() == player ? client.minecraft() : null;
    }

    private synchronized List<Client> all() { return List.copyOf(clients.values()); }

    /** Server thread: runs every client's queued tasks on the client thread and waits for them; true when any ran. */
    public boolean runTasks() {
        List<Client> all = all();
        if (all.isEmpty()) return false;
        return CompletableFuture.supplyAsync(() -> {
            boolean ran = false;
            for (Client client : all) ran |= client.minecraft().runAllTasks();
            return ran;
        }, thread).join();
    }

    /** Queues each client's tick (run by the next runTasks). */
    public void tick() { for (Client client : all()) client.minecraft().execute(client.minecraft()::tick); }

    public void stop() {
        if (NetworkRegistry.client == this) NetworkRegistry.client = null;
        thread.shutdownNow();
    }

    // The hook.

    @Override public ServerPlayer sender() {
        Minecraft current = Minecraft.getInstance();
        for (Client client : all()) if (client.minecraft() == current) return client.player();
        return null;
    }

    @Override public void deliver(ServerPlayer target, Consumer<Player> handling) {
        Minecraft minecraft = get(target);
        if (minecraft != null) minecraft.execute(() -> handling.accept(minecraft.player));
    }

    @Override public void openMenu(ServerPlayer target, MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft minecraft = get(target);
        if (minecraft != null) minecraft.execute(() -> open(minecraft, type, containerId, title, extraData));
    }

    @Override public void closeMenu(ServerPlayer target) {
        Minecraft minecraft = get(target);
        if (minecraft != null) minecraft.execute(() -> minecraft.player.clientSideCloseContainer());
    }

    // The client menu from its type and the extra data, then the screen registered for the type.
    private static <T extends AbstractContainerMenu> void open(Minecraft minecraft, MenuType<T> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Optional<MenuScreens.ScreenConstructor<T, ?>> factory = MenuScreens.getScreenFactory(type);
        if (factory.isEmpty()) {
            LogUtils.getLogger().warn("Failed to create screen for menu type: {}", BuiltInRegistries.MENU.getKey(type));
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        T menu = extraData == null ? type.create(containerId, inventory) : type.create(containerId, inventory, extraData);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(factory.get().create(menu, inventory, title));
    }

    // The console's screen verbs, run as client tasks; each returns what the console shows.

    /**
     * A frame of the open screen with the mouse where it is: title, visible widgets (position and size), filled slots
     * (where their item is drawn) and the carried stack, then what else it draws outside the widgets (tooltips too).
     */
    public static List<String> describe(Minecraft minecraft) {
        Screen screen = minecraft.screen;
        GuiGraphics graphics = render(minecraft);
        List<String> lines = new ArrayList<>();
        lines.add(minecraft.player.getName().getString() + "'s screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        List<AbstractWidget> widgets = visibleWidgets(screen);
        for (AbstractWidget widget : widgets) {
            String at = " at " + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight();
            if (widget instanceof AbstractButton) lines.add("  button [" + widget.getMessage().getString() + "]" + at + (widget.active ? "" : " inactive"));
            else if (widget instanceof EditBox box) lines.add("  edit box [" + box.getValue() + "]" + at + (box.isFocused() ? " focused" : ""));
            else if (widget instanceof MultiLineEditBox box) lines.add("  text area [" + box.getValue().replace("\n", "\\n") + "]" + at + (box.isFocused() ? " focused" : ""));
            else lines.add("  " + widget.getClass().getSimpleName() + " [" + widget.getMessage().getString() + "]" + at);
        }
        Set<String> listedItems = new LinkedHashSet<>();
        if (screen instanceof AbstractContainerScreen<?> container) {
            AbstractContainerMenu menu = container.getMenu();
            for (Slot slot : menu.slots) if (slot.isActive() && slot.hasItem()) {
                String at = (container.getGuiLeft() + slot.x) + "," + (container.getGuiTop() + slot.y);
                lines.add("  slot " + slot.index + ": " + stack(slot.getItem()) + " at " + at);
                listedItems.add(at);
            }
            if (!menu.getCarried().isEmpty()) {
                Mouse mouse = mouse(minecraft);
                lines.add("  carried: " + stack(menu.getCarried()));
                listedItems.add(mouse.x() - 8 + "," + (mouse.y() - 8));
            }
        }
        Set<GuiGraphics.Drawn> shown = new LinkedHashSet<>(graphics.drawn());
        for (GuiGraphics.Drawn drawn : shown) {
            if (drawn.kind().equals("item") && listedItems.contains(drawn.x() + "," + drawn.y())) continue;
            if (drawn.kind().equals("text") && widgets.stream().anyMatch(widget -> inside(widget, drawn.x(), drawn.y()))) continue;
            lines.add("  " + drawn.kind() + " \"" + drawn.text() + "\" at " + drawn.x() + "," + drawn.y());
        }
        return lines;
    }

    /** Presses the visible, active button with that label (as a left click at its centre); null when done, else why not. */
    public static String click(Minecraft minecraft, String label) {
        Screen screen = minecraft.screen;
        render(minecraft);
        List<AbstractButton> buttons = new ArrayList<>();
        for (AbstractWidget widget : visibleWidgets(screen)) if (widget instanceof AbstractButton button) buttons.add(button);
        List<AbstractButton> named = buttons.stream().filter(button -> button.getMessage().getString().equals(label)).toList();
        if (named.isEmpty()) named = buttons.stream().filter(button -> button.getMessage().getString().equalsIgnoreCase(label)).toList();
        if (named.isEmpty()) return "No button [" + label + "] on the screen";
        List<AbstractButton> active = named.stream().filter(button -> button.active).toList();
        if (active.isEmpty()) return "The button [" + label + "] is inactive";
        AbstractButton button = active.get(0);
        // Only the press is sent, with no mouseReleased afterwards, whereas a real mouse click
        // (and the positional click below) also releases the button.
        screen.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
        return active.size() == 1 ? null : "Pressed the first of " + active.size() + " buttons [" + label + "]";
    }

    /** Moves the mouse to that GUI position; it stays there while this screen is open. */
    public static String hover(Minecraft minecraft, int x, int y) {
        MICE.put(minecraft, new Mouse(minecraft.screen, x, y));
        return null;
    }

    /** A mouse click at that GUI position (button 0 left, 1 right), as the mouse does: moved there, pressed, released. */
    public static String click(Minecraft minecraft, int x, int y, int button) {
        hover(minecraft, x, y);
        render(minecraft);
        minecraft.screen.mouseClicked(x, y, button);
        if (minecraft.screen != null) minecraft.screen.mouseReleased(x, y, button);
        return null;
    }

    /** Presses a key as the keyboard does: a name from KEYS, or with "ctrl+" a letter (text is typed with type); "shift+" holds Shift. */
    public static String key(Minecraft minecraft, String name) {
        String[] parts = name.toLowerCase(Locale.ROOT).split("\\+", -1);
        String key = parts[parts.length - 1];
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) modifiers |= parts[i].equals("ctrl") ? GLFW.GLFW_MOD_CONTROL : parts[i].equals("shift") ? GLFW.GLFW_MOD_SHIFT : -1;
        Integer code = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key.matches("[a-z]") ? Integer.valueOf(GLFW.GLFW_KEY_A + key.charAt(0) - 'a') : KEYS.get(key);
        if (code == null || modifiers < 0) return "Unknown key: " + name;
        render(minecraft);
        // The scancode is always 0 and no keyReleased follows, whereas the keyboard handler in
        // Minecraft passes the key's real scancode and also reports the release.
        minecraft.screen.keyPressed(code, 0, modifiers);
        return null;
    }

    /** Types the text into the focused edit box, or else the first visible one (focusing it). */
    public static String type(Minecraft minecraft, String text) {
        Screen screen = minecraft.screen;
        render(minecraft);
        GuiEventListener target = screen.getFocused() instanceof AbstractWidget focused && focused.visible && isTextField(focused) ? focused : null;
        for (AbstractWidget widget : visibleWidgets(screen)) if (target == null && isTextField(widget)) target = widget;
        if (target == null) return "No edit box on the screen";
        if (screen.getFocused() != target) screen.setFocused(target);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return null;
    }

    /** Clicks a slot of the open menu as the screen does: left, right, or shift (a quick move). */
    public static String slot(Minecraft minecraft, int index, String how) {
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)) return "The open screen has no slots";
        AbstractContainerMenu menu = screen.getMenu();
        if (index < 0 || index >= menu.slots.size() || !menu.getSlot(index).isActive()) return "No slot " + index + " on the screen";
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, index, how.equals("right") ? 1 : 0,
                how.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, minecraft.player);
        return null;
    }

    /** Closes the screen as the Escape key does. */
    public static String close(Minecraft minecraft) {
        Screen screen = minecraft.screen;
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        return minecraft.screen == screen ? "The screen stayed open" : null;
    }

    private static GuiGraphics render(Minecraft minecraft) {
        GuiGraphics graphics = new GuiGraphics(minecraft);
        Mouse mouse = mouse(minecraft);
        minecraft.screen.render(graphics, mouse.x(), mouse.y(), 0.0F);
        return graphics;
    }

    private static Mouse mouse(Minecraft minecraft) {
        Mouse mouse = MICE.get(minecraft);
        return mouse != null && mouse.screen() == minecraft.screen ? mouse : new Mouse(minecraft.screen, -1, -1);
    }

    private static List<AbstractWidget> visibleWidgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) if (child instanceof AbstractWidget widget && widget.visible) widgets.add(widget);
        return widgets;
    }

    private static boolean isTextField(AbstractWidget widget) { return widget instanceof EditBox || widget instanceof MultiLineEditBox; }

    private static boolean inside(AbstractWidget widget, int x, int y) {
        return x >= widget.getX() && y >= widget.getY() && x < widget.getX() + widget.getWidth() && y < widget.getY() + widget.getHeight();
    }

    private static String stack(ItemStack stack) { return stack.getCount() + " " + stack.getHoverName().getString(); }
}
