/*
 * Wallet container screen: it draws a fixed 184 by 171 background texture, a "Wallet" title and
 * the player inventory label, then item tooltips over the slots.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.menu.WalletMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class WalletScreen extends AbstractContainerScreen<WalletMenu> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("kuronomics", "textures/screens/wallet_gui.png");

	public WalletScreen(final WalletMenu menu, final Inventory inventory, final Component title) {
		super(menu, inventory, title);
		this.imageWidth = 184;
		this.imageHeight = 171;
		// Places the player inventory label just above the inventory slots in the texture.
		this.inventoryLabelY = 78;
	}

	@Override
	protected void renderBg(final GuiGraphics g, final float tick, final int x, final int y) {
		// Texture size equals the image size, so the whole texture is drawn once at 1:1 scale.
		g.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
	}

	@Override
	protected void renderLabels(final GuiGraphics g, final int x, final int y) {
		g.drawString(this.font, "Wallet", 75, 17, 0xFF3C3C3C, false);
	}

	@Override
	public void render(final GuiGraphics g, final int x, final int y, final float tick) {
		super.render(g, x, y, tick);
		this.renderTooltip(g, x, y);
	}
}
