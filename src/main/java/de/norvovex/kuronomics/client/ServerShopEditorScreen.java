/*
 * Client screen for editing a server shop, with two layouts chosen by the menu's snapshot flag: an
 * overview of up to six offer cards per page, and a detail editor for one offer. Button clicks,
 * and clicks on empty cards, turn into ServerShopAction packets carrying the snapshot's revision
 * and a fresh random UUID; the screen never changes shop data itself. Each tick, containerTick
 * compares menu.state with what it last saw. It rebuilds all widgets when the overview flag flips,
 * and refills the editor fields when the selected index or total changes. Before sending, the
 * editor parses its six fields, marks the first bad one red, and shows that error instead of the
 * server status.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.menu.ServerShopEditorMenu;
import de.norvovex.kuronomics.network.ServerShopAction;
import de.norvovex.kuronomics.network.ServerShopSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerShopEditorScreen extends AbstractContainerScreen<ServerShopEditorMenu> {
  /**
   * The sizes match the imageWidth that init picks for each layout: 300 for the editor and 330 for
   * the overview.
   */
  private static final ScreenBackground BACKGROUND =
      new ScreenBackground("server_shop_editor", 300, 250);
  private static final ScreenBackground OVERVIEW =
      new ScreenBackground("server_shop", 330, 250);
  /**
   * One button per card slot, with the list index equal to the card's position in
   * snapshot.offers(); filled only in the overview layout.
   */
  private final List<Button> editButtons = new ArrayList<>();
  private final List<Button> moveUp = new ArrayList<>();
  private final List<Button> moveDown = new ArrayList<>();
  private boolean overview;
  private Button previousPage;
  private Button nextPage;

  /**
   * Created only in the editor layout, so they stay null until an editor init has run, which
   * refreshFields checks through quantity.
   */
  private EditBox quantity, buy, sell, stock, rotationDuration, rotationCount;
  /**
   * The sentinels differ from any real index or total, so a comparison against fresh state counts
   * as a change; containerTick resets seenSelected on a layout switch.
   */
  private int seenSelected = Integer.MIN_VALUE;
  private int seenTotal = Integer.MIN_VALUE;
  /**
   * A client-side validation message; while non-blank it replaces the server status in the editor,
   * and it is cleared after a successful send or a layout switch.
   */
  private String localError = "";

  public ServerShopEditorScreen(ServerShopEditorMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    imageWidth = 300;
    imageHeight = 250;
    inventoryLabelX = 240;
    inventoryLabelY = 159;
  }

  /**
   * Places a 20 px tall button relative to leftPos/topPos and routes the click through send, so in
   * the editor these actions validate the fields first, except cancel, back and remove.
   */
  private Button button(String text, int x, int y, int width, String action) {
    return addRenderableWidget(
        Button.builder(Component.literal(text), b -> send(action))
            .bounds(leftPos + x, topPos + y, width, 20)
            .build(builder -> new TerminalButton(
                builder, TerminalButton.SERVER_SHOP)));
  }

  /**
   * Input is capped at 20 characters, and the hint shows in dark gray only while the box is empty.
   */
  private EditBox field(int x, int y, int width, String hint) {
    EditBox box = new EditBox(
        font, leftPos + x, topPos + y, width, 18, Component.literal(hint));
    box.setMaxLength(20);
    box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
    return addRenderableWidget(box);
  }

  @Override
  protected void init() {
    // The flag is read and imageWidth set before super.init, because the parent centers leftPos
    // from imageWidth; the wrong width would shift every widget.
    overview = menu.state.overview();
    imageWidth = overview ? 330 : 300;
    super.init();
    // Pushes the inventory label off-screen in the overview
    inventoryLabelY = overview ? 10_000 : 159;
    // rebuildWidgets runs init again, so stale buttons are dropped here; otherwise card indexes
    // would point at old widgets.
    editButtons.clear();
    moveUp.clear();
    moveDown.clear();
    if (overview) {
      for (int i = 0; i < 6; i++) {
        final int row = i;
        // Two columns 161 px apart and three rows 64 px apart: for card i = 3, column 1 and row 1
        // give x = 174 and y = 133.
        int x = 13 + i % 2 * 161;
        int y = 69 + i / 2 * 64;
        editButtons.add(overviewButton("Edit", x, y, 70, () -> offerAction("edit", row)));
        moveUp.add(overviewButton("↑", x + 76, y, 32, () -> offerAction("move_up", row)));
        moveDown.add(overviewButton("↓", x + 112, y, 32, () -> offerAction("move_down", row)));
      }
      previousPage = button("<", 209, 229, 30, "page_previous");
      nextPage = button(">", 291, 229, 30, "page_next");
      button("Done", 9, 229, 58, "cancel");
      // Sets card visibility and arrow states before the first frame, rather than waiting for the
      // next tick.
      updateOverview();
      return;
    }

    quantity = field(77, 43, 49, "Quantity");
    buy = field(155, 43, 55, "Buy price");
    sell = field(235, 43, 55, "Sell price");
    stock = field(155, 69, 74, "Shared stock");
    // No hints here, because renderLabels draws "Seconds" and "Count" above these boxes.
    rotationDuration = field(77, 108, 70, "");
    rotationCount = field(155, 108, 45, "");

    button("Mode", 8, 5, 48, "mode")
        .setTooltip(Tooltip.create(Component.literal("Cycle who may buy or sell.")));
    button("Stock", 236, 67, 54, "stock_mode")
        .setTooltip(Tooltip.create(Component.literal("Switch between infinite and shared stock.")));
    button("Rotation", 10, 106, 60, "rotation")
        .setTooltip(Tooltip.create(Component.literal("Enable or disable timed offer rotation.")));
    button("Pool", 220, 106, 70, "pool")
        .setTooltip(Tooltip.create(Component.literal(
            "Toggle every offer in this shop into or out of the rotation pool.")));
    button("<", 10, 137, 28, "previous");
    button(">", 42, 137, 28, "next");
    button("Remove", 242, 198, 50, "remove")
        .setTooltip(Tooltip.create(Component.literal("Remove this entry from the shop immediately.")));
    button("Back", 8, 222, 54, "back")
        .setTooltip(Tooltip.create(Component.literal("Return to the overview and discard unsaved changes.")));
    button("Save", 242, 222, 50, "save")
        .setTooltip(Tooltip.create(Component.literal(
            "Save this item and shop settings, then return to the overview.")));
    // Fills the boxes from the snapshot and records the selected index and total, so the next tick
    // does not refill them again.
    refreshFields();
  }

  /**
   * Runs the given Runnable directly instead of send, so these 18 px card buttons skip field
   * parsing and never set localError.
   */
  private Button overviewButton(String label, int x, int y, int width, Runnable action) {
    return addRenderableWidget(Button.builder(Component.literal(label), b -> action.run())
        .bounds(leftPos + x, topPos + y, width, 18)
        .build(builder -> new TerminalButton(builder, TerminalButton.SERVER_SHOP)));
  }

  /**
   * Ignores card rows that hold no offer. The packet carries placeholder numbers and names the
   * offer by its id, not by its index.
   */
  private void offerAction(String action, int index) {
    if (index >= menu.state.offers().size()) return;
    PacketDistributor.sendToServer(new ServerShopAction(
        menu.containerId, action, 1, 0, 0, 0, menu.state.revision(), 0, 0,
        menu.state.offers().get(index).id(), UUID.randomUUID()));
  }

  /**
   * Card i on page p is global position p*6+i: on page 1 with total 7, card 0 is position 6, so up
   * is active and down is not, because 7 < 7 is false.
   */
  private void updateOverview() {
    ServerShopSnapshot snapshot = menu.state;
    for (int i = 0; i < editButtons.size(); i++) {
      boolean present = i < snapshot.offers().size();
      Button editButton = editButtons.get(i);
      Button moveUpButton = moveUp.get(i);
      moveDown.get(i).visible = present;
      moveUpButton.visible = present;
      editButton.visible = present;
      moveUp.get(i).active = snapshot.page() * 6 + i > 0;
      moveDown.get(i).active = snapshot.page() * 6 + i + 1 < snapshot.total();
    }
    previousPage.active = snapshot.page() > 0;
    // With total 12, min(12, 9999)/6 is 2, so next stays active on pages 0 and 1; page 2 then
    // holds no offers and shows only empty cards to add to.
    nextPage.active = snapshot.page()
        < Math.min(snapshot.total(), 9999) / 6;
  }

  private void renderOverview(GuiGraphics graphics) {
    ServerShopSnapshot snapshot = menu.state;
    graphics.drawCenteredString(font, "Edit " + snapshot.name(), 165, 9, 0xFFFFCC33);
    graphics.drawCenteredString(font, "Click an empty slot to add an item", 165, 20, 0xFF777777);
    // Each card's text starts 34 px above its buttons, which init places at y 69 plus the row
    // offset.
    for (int i = 0; i < snapshot.offers().size(); i++) {
      ServerShopSnapshot.OfferView offer = snapshot.offers().get(i);
      int x = 13 + i % 2 * 161;
      int y = 35 + i / 2 * 64;
      graphics.renderItem(offer.item(), x, y);
      graphics.drawString(font, font.plainSubstrByWidth(
          offer.item().getHoverName().getString(), 122), x + 21, y, 0xFF333333, false);
      graphics.drawString(font, "x" + offer.quantity() + " · "
          + (offer.stockMode().equals("INFINITE") ? "Infinite" : "Stock " + offer.stock()),
          x + 21, y + 11, 0xFF777777, false);
      // The PLAYER_SELLS mode hides the buy price and PLAYER_BUYS hides the sell price; any other
      // mode string shows both.
      if (!snapshot.mode().equals("PLAYER_SELLS")) {
        graphics.drawString(font, Money.format(offer.buyPrice()), x, y + 22, 0xFF229922, false);
      }
      if (!snapshot.mode().equals("PLAYER_BUYS")) {
        String price = Money.format(offer.sellPrice());
        // The sell price is right-aligned to 145 px from the card's left edge, by subtracting its
        // rendered width.
        graphics.drawString(font, price, x + 145 - font.width(price), y + 22, 0xFF176B3A, false);
      }
    }
    // Uses the same cap and division as updateOverview, so the page count agrees with the
    // next-page limit: a total of 12 shows "1 / 3".
    int pages = Math.min(snapshot.total(), 9999) / 6 + 1;
    graphics.drawCenteredString(font, (snapshot.page() + 1) + " / " + pages,
        265, 235, 0xFF777777);
    if (!snapshot.status().isBlank()) {
      graphics.drawCenteredString(font, font.plainSubstrByWidth(
          snapshot.status(), 310), 165, 218, 0xFF777777);
    }
  }

  @Override
  public boolean mouseClicked(double x, double y, int button) {
    if (overview && button == 0) {
      // Only the left button counts, and only card slots past the last offer are hit-tested: with
      // 4 offers, cards 4 and 5 are checked. Each card covers 153 by 58 px.
      for (int i = menu.state.offers().size(); i < 6; i++) {
        int cardX = leftPos + 8 + i % 2 * 161;
        int cardY = topPos + 31 + i / 2 * 64;
        if (x >= cardX && x < cardX + 153
            && y >= cardY && y < cardY + 58) {
          send("new");
          // Consuming the click keeps it from also reaching widgets or slots underneath.
          return true;
        }
      }
    }
    return super.mouseClicked(x, y, button);
  }

  /**
   * Any RuntimeException from Money.parseDisplay, or a negative result, turns the box red and
   * becomes one labelled IllegalArgumentException that send catches.
   */
  private long parse(EditBox box, String label) {
    try {
      long value = Money.parseDisplay(box.getValue());
      if (value < 0) throw new IllegalArgumentException();
      return value;
    } catch (RuntimeException ex) {
      box.setTextColor(0xFFFF5555);
      throw new IllegalArgumentException(label + " must be a valid non-negative amount.");
    }
  }

  private int parseQuantity() {
    try {
      int value = Integer.parseInt(quantity.getValue().strip());
      if (value <= 0) throw new NumberFormatException();
      return value;
    } catch (NumberFormatException ex) {
      quantity.setTextColor(0xFFFF5555);
      throw new IllegalArgumentException("Quantity must be a positive whole number.");
    }
  }

  private long parseStock() {
    try {
      long value = Long.parseLong(stock.getValue().strip());
      if (value < 0) throw new NumberFormatException();
      return value;
    } catch (NumberFormatException ex) {
      stock.setTextColor(0xFFFF5555);
      throw new IllegalArgumentException("Shared stock must be zero or more.");
    }
  }

  private long parseRotationDuration() {
    try {
      long value = Long.parseLong(rotationDuration.getValue().strip());
      if (value <= 0) throw new NumberFormatException();
      // Seconds become milliseconds, so 90 is sent as 90000. An overflowing product throws
      // ArithmeticException and is reported like a bad number.
      return Math.multiplyExact(value, 1_000L);
    } catch (NumberFormatException | ArithmeticException ex) {
      rotationDuration.setTextColor(0xFFFF5555);
      throw new IllegalArgumentException("Rotation seconds must be a positive whole number.");
    }
  }

  private int parseRotationCount() {
    try {
      int value = Integer.parseInt(rotationCount.getValue().strip());
      if (value <= 0) throw new NumberFormatException();
      return value;
    } catch (NumberFormatException ex) {
      rotationCount.setTextColor(0xFFFF5555);
      throw new IllegalArgumentException("Active offers must be a positive whole number.");
    }
  }

  private void send(String action) {
    try {
      // Outside the editor, or for cancel, back and remove, nothing is parsed, and the packet
      // carries quantity 1 and zeros.
      boolean fields = !overview && !Set.of("cancel", "back", "remove").contains(action);
      // Old red highlights are cleared first. Parsing stops at the first failure, so only that
      // field turns red.
      if (fields) resetFieldColors();
      int parsedQuantity = fields ? parseQuantity() : 1;
      long parsedBuy = fields ? parse(buy, "Buy price") : 0, parsedSell = fields ? parse(sell, "Sell price") : 0;
      long parsedStock = fields ? parseStock() : 0;
      long duration = fields ? parseRotationDuration() : 0;
      int count = fields ? parseRotationCount() : 0;
      // The zero UUID marks an action that names no particular offer, unlike offerAction, which
      // sends the offer's id.
      PacketDistributor.sendToServer(new ServerShopAction(
          menu.containerId, action, parsedQuantity,
          parsedBuy, parsedSell, parsedStock, menu.state.revision(), duration, count,
          new UUID(0, 0), UUID.randomUUID()));
      // Reached only after every parse succeeded and the packet went out.
      localError = "";
    } catch (IllegalArgumentException | ArithmeticException ex) {
      // Falls back to a generic hint when the exception has no message, such as an
      // ArithmeticException without text.
      localError = ex.getMessage() == null ? "Check the highlighted values." : ex.getMessage();
    }
  }

  private void resetFieldColors() {
    quantity.setTextColor(0xFFE0E0E0);
    buy.setTextColor(0xFFE0E0E0);
    sell.setTextColor(0xFFE0E0E0);
    stock.setTextColor(0xFFE0E0E0);
    rotationDuration.setTextColor(0xFFE0E0E0);
    rotationCount.setTextColor(0xFFE0E0E0);
  }

  @Override
  protected void containerTick() {
    super.containerTick();
    // When the server switches layouts, rebuildWidgets reruns init, which reads the new flag and
    // lays out the other set of widgets.
    if (overview != menu.state.overview()) {
      localError = "";
      seenSelected = Integer.MIN_VALUE;
      rebuildWidgets();
    }
    if (overview) {
      updateOverview();
      return;
    }
    // Refilling only on a change to the selection or total keeps the user's typing from being
    // overwritten on every tick.
    if (seenSelected != menu.state.selected() || seenTotal != menu.state.total()) {
      refreshFields();
    }
  }

  private void refreshFields() {
    // Returns early when the editor boxes were never created.
    if (quantity == null) return;
    // With no offer selected, the fields fall back to defaults for a new entry.
    if (menu.state.offers().isEmpty()) {
      quantity.setValue("1");
      buy.setValue("0.00");
      sell.setValue("0.00");
      stock.setValue("0");
    } else {
      ServerShopSnapshot.OfferView offer = menu.state.offers().getFirst();
      quantity.setValue(Integer.toString(offer.quantity()));
      // Prices are stored in hundredths: BigDecimal.valueOf(1250, 2) gives "12.50".
      buy.setValue(BigDecimal.valueOf(offer.buyPrice(), 2).toPlainString());
      sell.setValue(BigDecimal.valueOf(offer.sellPrice(), 2).toPlainString());
      stock.setValue(Long.toString(offer.stock()));
    }
    // The stored milliseconds become seconds with a floor of 1, so 0 shows "1" and 90000 shows
    // "90"; the count is also floored at 1.
    rotationDuration.setValue(Long.toString(Math.max(1,
        menu.state.rotationDuration() / 1_000L)));
    rotationCount.setValue(Integer.toString(Math.max(1,
        menu.state.rotationCount())));
    seenSelected = menu.state.selected();
    seenTotal = menu.state.total();
  }

  @Override
  protected void renderBg(GuiGraphics graphics, float tick, int mouseX, int mouseY) {
    if (overview) {
      OVERVIEW.draw(graphics, leftPos, topPos);
      return;
    }
    BACKGROUND.draw(graphics, leftPos, topPos);
    // The inventory outlines sit 70 px right and 168 px below the panel's top-left corner.
    drawInventorySlots(graphics, leftPos + 70, topPos + 168);
  }

  @Override
  protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    if (overview) {
      renderOverview(graphics);
      return;
    }
    ServerShopSnapshot state = menu.state;
    graphics.drawCenteredString(
        font, "Edit " + state.name(), imageWidth / 2, 5, 0xFFFFCC33);
    graphics.drawCenteredString(
        font, "Mode: " + state.mode().replace('_', ' '),
        imageWidth / 2, 17, 0xFF55DD55);
    graphics.drawString(font, "Item", 24, 79, 0xFF777777, false);
    graphics.drawString(font, "Quantity", 77, 31, 0xFF777777, false);
    graphics.drawString(font, "Buy price", 155, 31, 0xFF229922, false);
    graphics.drawString(font, "Sell price", 235, 31, 0xFFCC3333, false);
    // The stock label follows the first offer in the snapshot, and INFINITE when there is none.
    String stockMode = state.offers().isEmpty()
        ? "INFINITE"
        : state.offers().getFirst().stockMode();
    graphics.drawString(font, "Stock: " + stockMode, 77, 73,
        stockMode.equals("INFINITE") ? 0xFF229922 : 0xFFAA7700, false);
    // "All pooled" appears only when the total is non-zero and every offer in this snapshot's list
    // has rotationPool set.
    boolean pool = state.total() > 0 && state.offers().stream()
        .allMatch(ServerShopSnapshot.OfferView::rotationPool);
    graphics.drawString(font, state.rotationEnabled() ? "Rotation on" : "Rotation off",
        10, 96, state.rotationEnabled() ? 0xFF229922 : 0xFFCC3333, false);
    graphics.drawString(font, "Seconds", 77, 96, 0xFF777777, false);
    graphics.drawString(font, "Count", 155, 96, 0xFF777777, false);
    graphics.drawString(font, pool ? "All pooled" : "Pool off", 220, 96,
        pool ? 0xFFAA7700 : 0xFF777777, false);
    // An empty list, or a first offer with an empty item, counts as a new offer; otherwise the
    // index is shown one-based.
    graphics.drawString(font, state.offers().isEmpty()
            || state.offers().getFirst().item().isEmpty()
        ? "New offer" : "Offer " + (state.selected() + 1) + " / " + state.total(),
        10, 127, 0xFF777777, false);
    String warning = localError.isBlank() ? state.status() : localError;
    if (!warning.isBlank()) {
      // Green only for a server status that mentions "selected" (case-insensitive); local errors
      // and all other statuses are red.
      graphics.drawCenteredString(font, font.plainSubstrByWidth(warning, 280), imageWidth / 2, 159,
          localError.isBlank() && warning.toLowerCase(Locale.ROOT).contains("selected")
              ? 0xFF229922 : 0xFFCC3333);
    }
  }

  /**
   * Three rows of 9 main-inventory outlines at an 18 px pitch, then a hotbar row 58 px down, which
   * leaves a 4 px gap after the 54 px grid.
   */
  private void drawInventorySlots(GuiGraphics graphics, int x, int y) {
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        graphics.renderOutline(x + col * 18 - 1, y + row * 18 - 1, 18, 18, 0xFF888888);
      }
    }
    for (int col = 0; col < 9; col++) {
      graphics.renderOutline(x + col * 18 - 1, y + 58 - 1, 18, 18, 0xFF777777);
    }
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Keep the inventory key from closing the screen while typing
    if (getFocused() instanceof EditBox box
        && box.isFocused()
        && minecraft != null
        && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    // The parent draws the background first, then widgets and slots; the tooltip goes on top.
    super.render(graphics, mouseX, mouseY, partialTick);
    renderTooltip(graphics, mouseX, mouseY);
  }
}
