// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.level;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private static final ObjectiveCriteria PLAY_TIME = ObjectiveCriteria.byName("minecraft.custom:minecraft.play_time").orElseThrow();
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    // Sends menu contents to this player's client half, where its player applies them to the menu with that id.
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] initialData) {
            List<ItemStack> contents = items.stream().map(ItemStack::copy).toList();
            ItemStack held = carried.copy();
            int id = menu.containerId, state = menu.getStateId();
            toClient(id, open -> open.initializeContents(state, contents, held));
        }

        @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            int state = menu.getStateId();
            toClient(menu.containerId, open -> open.setItem(slot, state, stack));
        }

        @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) { toClient(menu.containerId, open -> open.setCarried(stack)); }

        // Empty here, so data-slot values such as furnace progress never reach the client half;
        // the game sends each change to the client as a container data packet.
        @Override public void sendDataChange(AbstractContainerMenu menu, int id, int value) {}

        private void toClient(int containerId, Consumer<AbstractContainerMenu> update) {
            NetworkRegistry.ClientHook client = NetworkRegistry.client;
            if (client != null) client.deliver(ServerPlayer.this, player -> {
                AbstractContainerMenu open = containerId == 0 ? player.inventoryMenu : player.containerMenu;
                if (open.containerId == containerId) update.accept(open);
            });
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), gameProfile);
        this.server = server;
        this.gameMode = server.createGameModeForPlayer(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", Tag.TAG_ANY_NUMERIC)) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }

    /** Ticked with the level: keeps the open menu in sync and closes it once it is no longer valid. */
    @Override public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    /** Ticked through the connection: the player's own update, counting play time on play-time objectives. */
    public void doTick() {
        super.tick();
        server.getScoreboard().forAllObjectives(PLAY_TIME, ScoreHolder.forNameOnly(getScoreboardName()), score -> score.add(1));
    }

    /** Prints "[<name>] <text>", each part that runs or suggests a command when clicked followed by it: "[Join Company] (/company join ...)". */
    @Override public void sendSystemMessage(Component component) {
        // The game sends the message to the player's client as a system chat packet; here it only
        // goes to standard output.
        StringBuilder text = new StringBuilder("[" + getGameProfile().getName() + "] ");
        ClickEvent[] button = {null};
        component.visit((style, part) -> {
            ClickEvent click = style.getClickEvent();
            if (button[0] != null && !button[0].equals(click)) text.append(" (").append(button[0].getValue()).append(')');
            button[0] = click != null && (click.getAction() == ClickEvent.Action.RUN_COMMAND || click.getAction() == ClickEvent.Action.SUGGEST_COMMAND) ? click : null;
            text.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        if (button[0] != null) text.append(" (").append(button[0].getValue()).append(')');
        System.out.println(text);
    }

    /**
     * Always true here, while the game returns the sendCommandFeedback game rule, so turning that
     * rule off does not silence command feedback in this stub.
     */
    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    /**
     * The actionBar flag is ignored, so action-bar text is printed like chat instead of shown
     * above the hotbar as in the game.
     */
    @Override public void displayClientMessage(Component component, boolean actionBar) { sendSystemMessage(component); }

    /**
     * Empty: the game sends the sound to this player's client only.
     */
    @Override public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    @Override public boolean isCreative() { return gameMode.isCreative(); }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Changes the game mode here and, as the game's CHANGE_GAME_MODE event does, on the player's client; false when it already was. */
    public boolean setGameMode(GameType gameMode) {
        if (!this.gameMode.changeGameModeForPlayer(gameMode)) return false;
        NetworkRegistry.ClientHook client = NetworkRegistry.client;
        if (client != null) client.deliver(this, local -> Minecraft.getInstance().gameMode.setLocalMode(gameMode));
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(),
                getName().getString(), getDisplayName(), server, this);
    }

    private void nextContainerCounter() { containerCounter = containerCounter % 100 + 1; }

    public void initInventoryMenu() { initMenu(inventoryMenu); }

    private void initMenu(AbstractContainerMenu menu) { menu.setSynchronizer(containerSynchronizer); }

    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    /** NeoForge: opens the server half of the menu, and the client half built from the extra data; then the contents follow. */
    @Override public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // When no menu comes back, the game tells a spectator that it can't open the container;
        // here the empty result is returned silently.
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf extraData = null;
        if (extraDataWriter != null) extraDataWriter.accept(extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess()));
        NetworkRegistry.ClientHook client = NetworkRegistry.client;
        if (client != null) client.openMenu(this, menu.getType(), containerCounter, provider.getDisplayName(), extraData);
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** To the client, as ClientboundMerchantOffersPacket: its merchant menu with that id shows them. */
    @Override public void sendMerchantOffers(int containerId, MerchantOffers offers) {
        MerchantOffers sent = offers.copy();
        NetworkRegistry.ClientHook client = NetworkRegistry.client;
        if (client != null) client.deliver(this, player -> {
            if (player.containerMenu.containerId == containerId && player.containerMenu instanceof MerchantMenu menu) menu.setOffers(sent);
        });
    }

    @Override public void closeContainer() {
        NetworkRegistry.ClientHook client = NetworkRegistry.client;
        if (client != null) client.closeMenu(this);
        doCloseContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
