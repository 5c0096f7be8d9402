// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

// Which screen opens for which menu type, as registered through RegisterMenuScreensEvent.
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    // The game's own screens.
    static {
        // Only the merchant screen is registered here; the game registers a screen for each of its
        // own menu types.
        SCREENS.put(MenuType.MERCHANT, (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new);
    }

    // NeoForge posts this from the loader; here the host hands in the mod bus.
    public static void init(IEventBus modBus) {
        modBus.post(new RegisterMenuScreensEvent(SCREENS));
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
