/*
 * Client screen for a server shop terminal. It shows up to six offers from the menu's
 * ServerShopSnapshot in a two-column card grid, each with Buy and Sell buttons, plus page arrows
 * and, for administrators, a shop binding panel. Every click sends a ServerShopAction carrying the
 * container id, the snapshot revision and a new random UUID, and trades also carry the offer's id.
 * init builds all widgets for the current window size. updateVisibility then shows, enables and
 * labels them from the snapshot, and it runs from init, on every container tick and from the
 * toggle, so buttons follow state updates without being rebuilt.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.menu.ServerShopTerminalMenu;
import de.norvovex.kuronomics.network.ServerShopAction;
import de.norvovex.kuronomics.network.ServerShopSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerShopTerminalScreen extends AbstractContainerScreen<ServerShopTerminalMenu> {
	/**
	 * Sizes match imageWidth and imageHeight; the 128-wide binding panel width is also used to
	 * centre the panel in compact mode.
	 */
	private static final ScreenBackground BACKGROUND = new ScreenBackground("server_shop", 330, 250);
	private static final ScreenBackground BINDING_BACKGROUND = new ScreenBackground("server_shop_binding", 128, 119);
	private final List<Button> adminButtons = new ArrayList<>();
	private final List<Button> buyButtons = new ArrayList<>();
	private final List<Button> sellButtons = new ArrayList<>();
	private final List<Button> pageButtons = new ArrayList<>();
	private Button adminToggle;
	/**
	 * True when an administrator's window is too narrow for the side panel, so the panel overlays
	 * the catalog and is opened with the toggle; compactAdminOpen tracks that overlay.
	 */
	private boolean compactAdmin;
	private boolean compactAdminOpen;

	public ServerShopTerminalScreen(final ServerShopTerminalMenu menu, final Inventory inventory, final Component title) {
		super(menu, inventory, title);
		this.imageWidth = 330;
		this.imageHeight = 250;
		// Pushes the inherited player inventory label far below the image, out of view.
		this.inventoryLabelY = 10000;
	}

	private void send(final String action) {
		// Non-trade actions send index 1, zeros and no offer id; only the action string, revision
		// and request UUID vary.
		PacketDistributor.sendToServer(new ServerShopAction(this.menu.containerId, action, 1, 0, 0, 0, this.menu.state.revision(), 0, 0, new UUID(0, 0), UUID.randomUUID()));
	}

	private void trade(final String action, final int index) {
		// Card slots are always 0 to 5 but the offer list may be shorter, so a click on a slot
		// with no offer sends nothing.
		if (index < 0 || index >= this.menu.state.offers().size()) return;
		final ServerShopSnapshot.OfferView offer = this.menu.state.offers().get(index);
		PacketDistributor.sendToServer(new ServerShopAction(this.menu.containerId, action, index, 0, 0, 0, this.menu.state.revision(), 0, 0, offer.id(), UUID.randomUUID()));
	}

	/**
	 * Coordinates are relative to the image's top-left corner; every such button is 20 high and
	 * sends its fixed action string.
	 */
	private Button button(final String text, final int x, final int y, final int w, final String action) {
		return this.addRenderableWidget(Button.builder(Component.literal(text), b -> this.send(action)).bounds(this.leftPos + x, this.topPos + y, w, 20).build(builder -> new TerminalButton(builder, TerminalButton.SERVER_SHOP)));
	}

	@Override
	protected void init() {
		super.init();
		// init runs again on resize, so the lists are cleared to drop references to old widgets,
		// and the compact overlay starts closed.
		this.adminButtons.clear();
		this.buyButtons.clear();
		this.sellButtons.clear();
		this.pageButtons.clear();
		this.compactAdminOpen = false;
		// For example, width 500 is less than 330 + 272 = 602, so an administrator gets the
		// compact layout.
		this.compactAdmin = this.menu.state.administrator() && this.width < this.imageWidth + 272;
		for (int i = 0; i < 6; i++) {
			final int index = i;
			// Column from i % 2, row from i / 2: for i = 3, cardX = 8 + 161 = 169 and y = 69 + 64
			// = 133.
			final int cardX = 8 + (i % 2) * 161;
			final int y = 69 + (i / 2) * 64;
			this.buyButtons.add(this.addRenderableWidget(Button.builder(Component.literal("Buy"), b -> this.trade("buy", index)).bounds(this.leftPos + cardX + 5, this.topPos + y, 62, 18).build(builder -> new TerminalButton(builder, TerminalButton.SERVER_SHOP))));
			this.sellButtons.add(this.addRenderableWidget(Button.builder(Component.literal("Sell"), b -> this.trade("sell", index)).bounds(this.leftPos + cardX + 86, this.topPos + y, 62, 18).build(builder -> new TerminalButton(builder, TerminalButton.SERVER_SHOP))));
		}
		// Hidden until updateVisibility at the end of init decides from the snapshot.
		this.buyButtons.forEach(button -> button.visible = false);
		this.sellButtons.forEach(button -> button.visible = false);
		this.pageButtons.add(this.button("<", 209, 229, 30, "previous"));
		this.pageButtons.add(this.button(">", 291, 229, 30, "next"));
		// Depends on compactAdmin, so it must come after it is set above.
		final int panelX = this.adminPanelX();
		this.adminButtons.add(this.button("<", panelX + 8, 65, 25, "choice_previous"));
		this.adminButtons.add(this.button(">", panelX + 95, 65, 25, "choice_next"));
		this.adminButtons.add(this.button("Bind", panelX + 8, 91, 53, "bind"));
		this.adminButtons.add(this.button("Unbind", panelX + 67, 91, 53, "unbind"));
		// Only flips local state and refreshes visibility; no packet is sent.
		this.adminToggle = this.addRenderableWidget(Button.builder(Component.literal("Bind..."), b -> {
			this.compactAdminOpen = !this.compactAdminOpen;
			this.updateVisibility();
		}).bounds(this.leftPos + 270, this.topPos + 4, 53, 20).build(builder -> new TerminalButton(builder, TerminalButton.SERVER_SHOP)));
		this.updateVisibility();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// The snapshot can change between frames, so visibility and enabled state are recomputed
		// each tick.
		this.updateVisibility();
	}

	private int adminPanelX() {
		// Compact: centred over the image, (330 - 128) / 2 = 101; otherwise at 334, just right of
		// the 330-wide image.
		return this.compactAdmin ? (this.imageWidth - 128) / 2 : 334;
	}

	private void updateVisibility() {
		final boolean adminPanel = this.menu.state.administrator() && (!this.compactAdmin || this.compactAdminOpen);
		for (final Button button : this.adminButtons) button.visible = adminPanel;
		if (this.adminToggle != null) {
			this.adminToggle.visible = this.menu.state.administrator() && this.compactAdmin;
			this.adminToggle.setMessage(Component.literal(this.compactAdminOpen ? "Close" : "Bind..."));
		}
		for (int i = 0; i < 6; i++) {
			final boolean present = i < this.menu.state.offers().size();
			// Cards are hidden while the compact overlay is open. Mode PLAYER_SELLS hides Buy,
			// PLAYER_BUYS hides Sell, and any other mode shows both.
			final boolean catalogVisible = !this.compactAdmin || !this.compactAdminOpen;
			final boolean buys = catalogVisible && present && !this.menu.state.mode().equals("PLAYER_SELLS");
			final boolean sells = catalogVisible && present && !this.menu.state.mode().equals("PLAYER_BUYS");
			final Button buy = this.buyButtons.get(i);
			final Button sale = this.sellButtons.get(i);
			buy.visible = buys;
			// The offer lookup runs only when buys is true, which implies the index is present, so
			// it stays in range.
			buy.active = buys && this.menu.state.offers().get(i).canBuy();
			sale.visible = sells;
			sale.active = sells && this.menu.state.offers().get(i).canSell();
			// A visible but disabled button explains why in its tooltip; otherwise the tooltip is
			// cleared with null.
			buy.setTooltip(buys && !buy.active ? Tooltip.create(Component.literal(this.menu.state.offers().get(i).buyBlockReason())) : null);
			sale.setTooltip(sells && !sale.active ? Tooltip.create(Component.literal(this.menu.state.offers().get(i).sellBlockReason())) : null);
		}
		// Ceiling division by six with at least one page: total 13 gives 18 / 6 = 3 pages, total 0
		// gives 1.
		final int pages = Math.max(1, (this.menu.state.total() + 5) / 6);
		if (this.pageButtons.size() == 2) {
			this.pageButtons.get(0).active = this.menu.state.page() > 0;
			this.pageButtons.get(1).active = this.menu.state.page() + 1 < pages;
		}
	}

	@Override
	protected void renderBg(final GuiGraphics g, final float tick, final int mouseX, final int mouseY) {
		BACKGROUND.draw(g, this.leftPos, this.topPos);
		// Drawn at y 31, under the panel buttons at 65 and 91, with the same panel x as those
		// buttons.
		if (this.menu.state.administrator() && (!this.compactAdmin || this.compactAdminOpen)) BINDING_BACKGROUND.draw(g, this.leftPos + this.adminPanelX(), this.topPos + 31);
	}

	@Override
	protected void renderLabels(final GuiGraphics g, final int mouseX, final int mouseY) {
		final ServerShopSnapshot state = this.menu.state;
		// Names beginning with "No " are drawn red, others gold.
		g.drawCenteredString(this.font, state.name(), this.imageWidth / 2, 9, state.name().startsWith("No ") ? 0xFFFF5555 : 0xFFFFCC33);
		for (int i = 0; i < state.offers().size() && i < 6; i++) {
			// Skips the cards while the compact overlay is open, so no card text shows through the
			// panel.
			if (this.compactAdmin && this.compactAdminOpen) break;
			final ServerShopSnapshot.OfferView offer = state.offers().get(i);
			final int x = 13 + (i % 2) * 161;
			final int y = 35 + (i / 2) * 64;
			g.renderItem(offer.item(), x, y);
			g.drawString(this.font, this.ellipsize(offer.item().getHoverName().getString(), 124), x + 21, y, 0xFF333333, false);
			final String quantity = "x" + offer.quantity();
			// Infinite offers show "Infinite" in grey; others show their stock count in amber.
			final String stock = offer.stockMode().equals("INFINITE") ? "Infinite" : "Stock " + offer.stock();
			g.drawString(this.font, quantity + " \u2022 " + stock, x + 21, y + 11, offer.stockMode().equals("INFINITE") ? 0xFF777777 : 0xFFAA7700, false);
			if (!state.mode().equals("PLAYER_SELLS")) g.drawString(this.font, Money.format(offer.buyPrice()), x, y + 22, 0xFF229922, false);
			if (!state.mode().equals("PLAYER_BUYS")) {
				final String sell = Money.format(offer.sellPrice());
				// Right-aligned so the sell price ends at x + 145, opposite the buy price on the
				// left.
				g.drawString(this.font, sell, x + 145 - this.font.width(sell), y + 22, 0xFF176B3A, false);
			}
		}
		final int pages = Math.max(1, (state.total() + 5) / 6);
		g.drawCenteredString(this.font, (state.page() + 1) + " / " + pages, 265, 235, 0xFF777777);
		if (state.rotationEnabled()) {
			// Remaining milliseconds rounded up to whole seconds and clamped at 0: 1500 ms gives
			// 2s, and a passed time gives 0.
			final long seconds = Math.max(0, (state.nextRotationAt() - System.currentTimeMillis() + 999) / 1000);
			g.drawCenteredString(this.font, "Rotates in " + seconds + "s", this.imageWidth / 2, 18, 0xFFAAAAAA);
		}
		if (state.administrator() && (!this.compactAdmin || this.compactAdminOpen)) {
			// floorMod keeps any selected index in range: -1 with three choices picks index 2.
			final String selected = state.choices().isEmpty() ? "No shops" : state.choices().get(Math.floorMod(state.selected(), state.choices().size()));
			final int center = this.adminPanelX() + 64;
			g.drawCenteredString(this.font, "Shop Edit", center, 39, 0xFFFFCC33);
			g.drawCenteredString(this.font, this.ellipsize(selected, 105), center, 65, 0xFFAA7700);
		}
		// Text containing "bound" in any case is drawn green, any other non-blank status red.
		if (!state.status().isBlank()) g.drawCenteredString(this.font, this.ellipsize(state.status(), 310), this.imageWidth / 2, 218, state.status().toLowerCase(Locale.ROOT).contains("bound") ? 0xFF228822 : 0xFFCC3333);
		// Negative balances are drawn red.
		g.drawString(this.font, this.ellipsize("Balance: " + Money.format(state.balance()), 190), 9, 235, state.balance() >= 0 ? 0xFF176B3A : 0xFFCC3333, false);
	}

	private String ellipsize(final String text, final int width) {
		if (this.font.width(text) <= width) return text;
		final String dots = "...";
		// Trims to the width left after the dots; if the width is smaller than the dots, only
		// "..." remains.
		return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width(dots))) + dots;
	}

	@Override
	public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
		// The parent draws the background before the widgets; the tooltip comes last so it draws over everything.
		super.render(g, mouseX, mouseY, partialTick);
		this.renderTooltip(g, mouseX, mouseY);
	}
}
