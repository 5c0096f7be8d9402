/*
 * Terminal block that an operator binds to a server shop by UUID and that opens the server shop
 * menu for players. The binding is checked against ServerShopService whenever it is resolved, and
 * a shop that no longer exists is unbound on the spot and marked for saving. Because of this,
 * canOpenShop and openShop can clear the binding as a side effect. Operators at permission level 2
 * can open the terminal even when it is unbound, while other players need a live bound shop.
 */
package de.norvovex.kuronomics.block;

import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;
import de.norvovex.kuronomics.registry.ModContent;
import de.norvovex.kuronomics.servershop.ServerShop;
import de.norvovex.kuronomics.servershop.ServerShopService;
import de.norvovex.kuronomics.terminal.ShopTerminal;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ServerShopBlockEntity extends BlockEntity implements ShopTerminal {
    /**
     * Null means unbound; persisted under BoundShop.
     */
    private UUID boundShopId;

    public ServerShopBlockEntity(BlockPos pos, BlockState state) {super(ModContent.SERVER_SHOP_TERMINAL_ENTITY.get(), pos, state);}

    public Optional<UUID> boundShopId() {return Optional.ofNullable(boundShopId);}

    public Optional<ServerShop> boundShop(ServerLevel level) {
        if (boundShopId == null) return Optional.empty();
        var shop = new ServerShopService(level.getServer()).find(boundShopId);
        if (shop.isEmpty()) {boundShopId = null;setChanged();}
        return shop;
    }

    /**
     * Refuses non-operators and callers in another level. A null id unbinds, while an unknown shop
     * id returns false and keeps the current binding.
     */
    public boolean bind(ServerPlayer administrator, UUID shopId) {
        if (!administrator.hasPermissions(2) || administrator.serverLevel() != level) return false;
        if (shopId != null && new ServerShopService(administrator.server).find(shopId).isEmpty()) return false;
        boundShopId = shopId;
        setChanged();
        return true;
    }

    @Override public boolean isValidShopTerminal(ServerLevel server) {
        return level == server && !isRemoved() && server.isLoaded(worldPosition)
                && server.getBlockEntity(worldPosition) == this
                && server.getBlockState(worldPosition).is(ModContent.SERVER_SHOP_TERMINAL_BLOCK.get());
    }
    @Override public boolean canOpenShop(ServerPlayer player) {return player.hasPermissions(2) || boundShop(player.serverLevel()).isPresent();}
    @Override public void openShop(ServerPlayer player) {
        // An invalid terminal returns silently, unlike the unbound case, which tells the player.
        if (!isValidShopTerminal(player.serverLevel())) return;
        if (boundShop(player.serverLevel()).isEmpty() && !player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("No server shop setup").withStyle(ChatFormatting.RED));return;
        }
        ServerShopTerminalMenu.open(player, this);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (boundShopId != null) tag.putUUID("BoundShop", boundShopId);
    }

    /**
     * A missing tag clears any earlier binding instead of keeping it.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boundShopId = tag.hasUUID("BoundShop") ? tag.getUUID("BoundShop") : null;
    }
}
