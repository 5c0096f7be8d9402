// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IMenuTypeExtension<T> {
    public static final MenuType<MerchantMenu> MERCHANT = register("merchant", MerchantMenu::new);
    private final MenuType.MenuSupplier<T> constructor;

    /**
     * This stub takes no feature flags; Minecraft's MenuType constructor also takes the
     * FeatureFlagSet the menu type requires.
     */
    public MenuType(MenuType.MenuSupplier<T> constructor) { this.constructor = constructor; }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String key, MenuType.MenuSupplier<T> factory) {
        return Registry.register(BuiltInRegistries.MENU, key, new MenuType<>(factory));
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    /** NeoForge: the client half of a menu, built from the extra data the server wrote when opening it. */
    @Override public T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(containerId, inventory, extraData) : create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
