/*
 * Client screen for a server-driven market: everything it shows comes from the MarketSnapshot in
 * menu.state, and its view string picks the background, widgets and labels. Buttons never change
 * state locally; each sends a MarketAction packet and waits for a new snapshot. update() runs on
 * init, every tick and every frame, and syncs each widget's visibility, enabled state, text and
 * position with the current snapshot. Offer actions carry the offer id and revision. Typing in the
 * search box is debounced in containerTick. Opening hours are checked against the local clock
 * shifted by the server's clock offset.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.menu.MarketMenu;
import de.norvovex.kuronomics.network.MarketAction;
import de.norvovex.kuronomics.network.MarketSnapshot;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MarketScreen extends AbstractContainerScreen<MarketMenu> {
    /**
     * The catalog, create and panel backgrounds share the full 360x226 size; ASSIGN matches the
     * smaller 220x100 size the constructor picks for the assign view.
     */
    private static final ScreenBackground CATALOG   = new ScreenBackground("market_catalog", 360, 226);
    private static final ScreenBackground CREATE    = new ScreenBackground("market_create", 360, 226);
    private static final ScreenBackground PANEL     = new ScreenBackground("market_panel", 360, 226);
    private static final ScreenBackground ASSIGN    = new ScreenBackground("company_shop_selection", 220, 100);
    /**
     * ROWS offers fit on one page, and row i starts ROW_Y + i * ROW_H below topPos, so the fourth
     * row (i = 3) sits at 61 + 102 = 163.
     */
    private static final int ROWS = 4, ROW_Y = 61, ROW_H = 34;
    private final List<Button> rows = new ArrayList<>(), tabs = new ArrayList<>(), filters = new ArrayList<>();
    private Button previous, next, owner, create, savePrice, restock, withdraw, remove, back, confirm, assign;
    private EditBox search, price, quantity;
    /**
     * lastView and lastDetail record which view and offer the inputs were last reset for;
     * pendingSearch is the text typed, and sentSearch is the last query sent to the server.
     */
    private String lastView = "", lastDetail = "", pendingSearch = "", sentSearch = "", localError = "";
    private int searchDelay;
    // Difference between the server clock and the local clock, used to evaluate opening hours.
    private long serverOffset;
    /**
     * The sentinel differs from any real server time, so the first update() always computes the
     * offset.
     */
    private long lastServerTime = Long.MIN_VALUE;

    public MarketScreen(MarketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The GUI size is fixed here from the view at opening; update() only moves and shows
        // widgets.
        boolean assigning = menu.state.view().equals("assign");
        imageWidth = assigning ? 220 : 360;
        imageHeight = assigning ? 100 : 226;
        inventoryLabelY = 10000;
    }

    /**
     * Coordinates are relative to the GUI origin, and every button is 20 px high. The FlatButton
     * factory makes labels that do not fit get clipped with an ellipsis.
     */
    private Button button(String text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), ignored -> action.run())
                .bounds(leftPos + x, topPos + y, width, 20).build(FlatButton::new));
    }

    private EditBox field(int x, int y, int width, String hint, int maximum) {
        EditBox f = new EditBox(font, leftPos + x, topPos + y, width, 18, Component.literal(hint));
        f.setTextShadow(false); f.setMaxLength(maximum); f.setHint(Component.literal(hint));
        return addRenderableWidget(f);
    }

    /**
     * init() also runs again on resize, so the widget lists are emptied and lastView/lastDetail
     * are cleared to force update() to reset the inputs.
     */
    @Override protected void init() {
        super.init(); rows.clear(); tabs.clear(); filters.clear(); lastView = ""; lastDetail = "";
        // Leaves 28 px below the GUI for the footer lines drawn in render(); with height 300 and
        // imageHeight 226 this gives (300 - 226 - 28) / 2 = 23, and it never goes below 0.
        topPos = Math.max(0, (height - imageHeight - 28) / 2);
        tabs.add(button("Catalog", 8, 6, 65, () -> send("catalog")));
        tabs.add(button("My Listings", 78, 6, 80, () -> send("mine")));
        tabs.add(button("Create", 163, 6, 65, () -> send("create_view")));
        search = field(8, 32, 170, "Search items or sellers", 128); search.setValue(menu.state.query());
        // Both start at the server's query, so nothing is resent until the text actually changes.
        pendingSearch = sentSearch = menu.state.query();
        // Debounce: the query is sent a few ticks after the last keystroke.
        search.setResponder(value -> { pendingSearch = value; searchDelay = 6; });
        // A filter's index (0, 1 or 2) is sent as the packet amount, and update() compares it with
        // s.filter().
        String[] names = {"All", "Players", "Companies"}; int[] x = {184, 236, 294}; int[] w = {48, 54, 58};
        for (int i = 0; i < 3; i++) { int filter = i;
            filters.add(button(names[i], x[i], 32, w[i], () -> send("filter", null, filter, 0, ""))); }
        // Each row button buys one item on left-click; its BuyButton wrapper routes right-click to
        // rowAction(row, true).
        for (int i = 0; i < ROWS; i++) { int row = i;
            Button.Builder b = Button.builder(Component.literal("Buy"), ignored -> rowAction(row, false))
                    .bounds(leftPos + 288, topPos + ROW_Y + i * ROW_H, 56, 20);
            rows.add(addRenderableWidget(b.build(b0 -> new BuyButton(b0, () -> rowAction(row, true)))));
        }
        previous = button("<", 8, 194, 28, () -> send("previous"));
        next = button(">", 324, 194, 28, () -> send("next"));
        // A single owner button serves the owned, create and assign views; update() sets its
        // label, size and position for each view.
        owner = button("Personal Account", 8, 32, 344, () -> send("owner"));
        price = field(200, 56, 100, "Unit price", 20);
        price.setHint(Component.literal("0").withStyle(style -> style.withColor(0x707070)));
        quantity = field(95, 82, 88, "Quantity", 10); quantity.setValue("1");
        quantity.setResponder(ignored -> localError = "");
        // The price is sent as raw text in the name slot, so parsing it is left to the server.
        create = button("Create Listing", 254, 96, 98, () -> send("create", null, 0, 0, price.getValue()));
        savePrice = button("Change Price", 200, 106, 145, () -> detailAction("price", 0, price.getValue()));
        restock    = button("Restock", 14, 106, 100, () -> detailAction("restock", parseQuantity(), ""));
        withdraw   = button("Withdraw", 14, 134, 100, () -> detailAction("withdraw", parseQuantity(), ""));
        remove     = button("Remove Listing", 242, 134, 103, () -> detailAction("remove_view", 0, ""));
        // In the remove confirmation, Back returns to editing the same listing; from edit or buy
        // it returns to My Listings.
        back       = button("Back", 123, 134, 100, () -> { if (menu.state.view().equals("remove")) detailAction("edit", 0, ""); else send("mine"); });
        // Confirm handles two actions: in the remove view it sends remove with amount 0, and
        // otherwise it sends buy with the typed quantity.
        confirm    = button("Confirm Purchase", 112, 140, 140, () -> detailAction(menu.state.view().equals("remove") ? "remove" : "buy", menu.state.view().equals("remove") ? 0 : parseQuantity(), ""));
        assign     = button("Assign Shop", 12, 66, 196, () -> send("assign"));
        update();
    }

    private void send(String action) { send(action, null, 0, 0, ""); }
    /**
     * Clears the local error before sending. A null id is replaced by a fixed UUID, and each
     * packet gets a fresh random UUID.
     */
    private void send(String action, UUID id, int amount, long revision, String name) {
        localError = "";
        PacketDistributor.sendToServer(new MarketAction(menu.containerId, action,
                id == null ? new UUID(0, 0) : id, amount, revision, name, UUID.randomUUID()));
    }
    private void detailAction(String action, int amount, String name) {
        // Sends nothing without a detail offer or when parseQuantity() returned -1. Because send()
        // is skipped, the error message that parseQuantity() set stays visible.
        MarketSnapshot.Offer o = menu.state.detail(); if (o != null && amount != -1) send(action, o.id(), amount, o.revision(), name);
    }
    // Returns -1 and sets an error message when the quantity is not a positive integer.
    private int parseQuantity() {
        try { int p = Integer.parseInt(quantity.getValue().strip()); if (p > 0) return p; }
        catch (NumberFormatException ignored) {}
        localError = "Enter a positive whole-number quantity."; return -1;
    }
    /**
     * Indexes past the current page's offers are ignored. In the owned view a left-click opens
     * edit and a right-click does nothing; elsewhere a left-click buys 1 at once and a right-click
     * opens buy_view.
     */
    private void rowAction(int index, boolean right) {
        if (index >= menu.state.offers().size()) return;
        MarketSnapshot.Offer o = menu.state.offers().get(index);
        if (menu.state.view().equals("owned")) { if (!right) send("edit", o.id(), 0, o.revision(), ""); }
        else send(right ? "buy_view" : "buy", o.id(), right ? 0 : 1, o.revision(), "");
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Only counts down in the catalog view, and the && chain decrements only while the counter
        // is positive. Typing at tick t sends at t + 6 if no further key is pressed, and only if
        // the text differs from the last query sent.
        if (menu.state.view().equals("catalog") && searchDelay > 0 && --searchDelay == 0 && !pendingSearch.equals(sentSearch)) {
            sentSearch = pendingSearch; send("search", null, 0, 0, sentSearch);
        }
        update();
    }

    /**
     * Takes the hour in the snapshot's time zone from server-corrected time. Equal opening and
     * closing means open all day; 8 and 20 means hours 8 to 19; 22 and 6 wraps midnight (hour >=
     * 22 or < 6). A disabled market is always closed.
     */
    private boolean open() {
        MarketSnapshot s = menu.state; int hour = Instant.ofEpochMilli(System.currentTimeMillis() + serverOffset)
            .atZone(ZoneId.of(s.zone())).getHour();
        return s.enabled() && (s.opening() == s.closing() || (s.opening() < s.closing()
            ? hour >= s.opening() && hour < s.closing() : hour >= s.opening() || hour < s.closing()));
    }

    private void update() {
        if (search == null) return;
        MarketSnapshot s = menu.state; String view = s.view(); MarketSnapshot.Offer detail = s.detail();
        // The offset is taken again only when a new server time arrives; between snapshots the
        // local clock carries it forward.
        if (lastServerTime != s.serverTime()) { lastServerTime = s.serverTime(); serverOffset = s.serverTime() - System.currentTimeMillis(); }
        String detailId = detail == null ? "" : detail.id().toString();
        // Inputs are reset only when the view or the selected offer changes, so text typed between
        // ticks survives repeated update() calls.
        if (!lastView.equals(view) || !lastDetail.equals(detailId)) {
            lastView = view; lastDetail = detailId; localError = "";
            // Edit and buy views start with the offer's formatted price; the create view starts
            // empty so the grey "0" hint shows.
            price.setValue(!view.equals("create") && detail != null ? Money.formatPrice(detail.price()) : "");
            quantity.setValue("1");
        }
        boolean catalog = view.equals("catalog"), owned = view.equals("owned"), listing = catalog || owned;
        boolean edit = view.equals("edit"), buying = view.equals("buy"), removing = view.equals("remove");
        tabs.forEach(b -> b.visible = !view.equals("assign"));
        search.setVisible(catalog);
        // The active filter's button is disabled to mark it as selected.
        for (int i = 0; i < filters.size(); i++) { filters.get(i).visible = catalog; filters.get(i).active = i != s.filter(); }
        // Switching owner makes sense only with more than one account, but in the assign view the
        // Assign button needs just one choice.
        owner.visible = owned || view.equals("create") || view.equals("assign"); owner.active = s.ownerChoices() > 1;
        owner.setMessage(Component.literal(clip((view.equals("assign") ? "" : "Seller: ") + s.ownerName(),
                view.equals("assign") ? 180 : view.equals("create") ? 224 : 320)));
        if (owner.visible) owner.setTooltip(Tooltip.create(Component.literal(s.ownerName())));
        owner.setPosition(leftPos + (view.equals("assign") ? 12 : 8), topPos + (view.equals("create") ? 96 : view.equals("assign") ? 36 : 32));
        owner.setWidth(view.equals("assign") ? 196 : view.equals("create") ? 240 : 344);
        price.setVisible(view.equals("create") || edit); price.setY(topPos + (edit ? 82 : 56));
        price.setWidth(edit ? 145 : 100); quantity.setVisible(edit || buying); quantity.setPosition(leftPos + (buying ? 128 : 95), topPos + (buying ? 88 : 82));
        create.visible = view.equals("create"); create.active = !s.selected().isEmpty();
        savePrice.visible = restock.visible = withdraw.visible = remove.visible = edit;
        savePrice.active = restock.active = detail != null && detail.edit();
        withdraw.active = remove.active = detail != null && detail.withdraw();
        quantity.setEditable(true);
        // Next is enabled while offers remain past this page; for page 0, a total of 4 gives 4 < 4
        // (false) and a total of 5 gives true. The long math avoids int overflow.
        previous.visible = next.visible = listing; previous.active = s.page() > 0; next.active = (s.page() + 1L) * ROWS < s.total();
        for (int i = 0; i < rows.size(); i++) { Button b = rows.get(i); b.visible = listing && i < s.offers().size();
            if (b.visible) { MarketSnapshot.Offer o = s.offers().get(i); b.setMessage(Component.literal(owned ? "Edit" : "Buy"));
                // Buy rows follow both the offer's own flag and the market's opening hours, so a
                // closed market disables every Buy.
                b.active = owned ? o.edit() : o.buy() && open();
                b.setTooltip(Tooltip.create(Component.literal(owned ? "Manage listing" : "Left-click: buy 1\nRight-click: choose quantity"))); } }
        back.visible = edit || buying || removing; back.setPosition(leftPos + (buying || removing ? 14 : 123), topPos + (buying || removing ? 140 : 134));
        confirm.visible = buying || removing; confirm.active = removing ? detail != null && detail.withdraw() : detail != null && detail.buy() && open();
        confirm.setMessage(Component.literal(removing ? "Remove Listing" : "Confirm Purchase"));
        assign.visible = view.equals("assign"); assign.active = s.ownerChoices() > 0;
    }

    @Override protected void renderBg(GuiGraphics g, float tick, int mouseX, int mouseY) {
        // Views other than those listed, such as catalog and owned, fall back to the catalog
        // background.
        ScreenBackground b = switch (menu.state.view()) { case "create" -> CREATE; case "edit", "buy", "remove" -> PANEL;
            case "assign" -> ASSIGN; default -> CATALOG; };
        b.draw(g, leftPos, topPos);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        MarketSnapshot s = menu.state; String view = s.view();
        if (view.equals("catalog") || view.equals("owned")) {
            // Label coordinates are relative to the GUI origin. The icon sits at ROW_Y + 1 + i *
            // ROW_H, which is the same hover box render() checks.
            for (int i = 0; i < s.offers().size(); i++) { MarketSnapshot.Offer o = s.offers().get(i); int y = ROW_Y - 5 + i * ROW_H;
                g.renderItem(o.item(), 12, y + 6); g.drawString(font, clip(o.item().getHoverName().getString(), 246), 34, y + 2, 0xFF252525, false);
                g.drawString(font, clip(Money.format(o.price()) + " · " + (o.stock() == 0 ? "Out of Stock" : "Stock: " + o.stock()), 246), 34, y + 12, 0xFF36543D, false);
                g.drawString(font, clip((o.seller().isCompany() ? "[C] " : "[P] ") + o.sellerName(), 245), 34, y + 22, 0xFF555555, false); }
            if (s.offers().isEmpty()) centered(g, "No matching listings", imageWidth / 2, 100, 0xFF555555);
            // Page count is the ceiling of total / ROWS, at least 1; a total of 9 gives (9 + 3) /
            // 4 = 3 pages.
            centered(g, (s.page() + 1) + " / " + Math.max(1, (s.total() + ROWS - 1) / ROWS), imageWidth / 2, 200, 0xFF333333);
            if (view.equals("owned")) g.drawString(font, "Listings: " + s.total() + " / " + s.limit(), 44, 200, 0xFF555555, false);
        } else if (view.equals("assign")) centered(g, "Company Shop", imageWidth / 2, 14, 0xFF333333);
        else if (view.equals("create")) { g.drawString(font, "Unit price", 204, 44, 0xFF333333, false);
            g.drawString(font, clip(s.selected().isEmpty() ? "Select an inventory stack" : s.selected().getHoverName().getString(), 150), 43, 58, 0xFF333333, false); }
        else if (s.detail() != null) { MarketSnapshot.Offer o = s.detail(); g.renderItem(o.item(), 20, 40);
            g.drawString(font, clip(o.item().getHoverName().getString(), 298), 44, 41, 0xFF333333, false);
            g.drawString(font, "Stock: " + o.stock() + " · " + clip(o.sellerName(), 190), 44, 54, 0xFF555555, false);
            if (view.equals("buy")) { g.drawString(font, "Unit price: " + Money.format(o.price()), 20, 70, 0xFF333333, false);
                g.drawString(font, "Quantity", 20, 92, 0xFF333333, false);
                // The total is shown only for a positive quantity. Parse failures and a
                // multiplyExact overflow are both RuntimeExceptions, so the preview line is simply
                // left out.
                try { int p = Integer.parseInt(quantity.getValue().strip()); if (p <= 0) throw new NumberFormatException();
                    g.drawString(font, p + " × " + Money.format(o.price()) + " = " + Money.format(Math.multiplyExact(o.price(), p)), 20, 118, 0xFF36543D, false); }
                catch (RuntimeException ignored) {}
            } else if (view.equals("edit")) { g.drawString(font, "Quantity", 14, 86, 0xFF333333, false); g.drawString(font, "Unit price", 204, 70, 0xFF333333, false); }
            else if (view.equals("remove")) { centered(g, "Remove this listing?", 180, 82, 0xFF993333); centered(g, "All remaining stock must fit in your inventory.", 180, 100, 0xFF555555); } }
        if (view.equals("catalog")) g.drawString(font, Money.format(s.balance()), 237, 12, 0xFF36543D, false);
    }

    @Override public void render(GuiGraphics g, int x, int y, float tick) {
        // update() runs before drawing so the widgets match the snapshot used in this frame.
        update(); super.render(g, x, y, tick); renderTooltip(g, x, y); MarketSnapshot s = menu.state;
        String hours = s.view().equals("assign") ? "" : (open() ? "Open · " : "Marketplace Closed · ")
                + String.format(Locale.ROOT, "%02d:00–%02d:00 %s", s.opening(), s.closing(), s.zone());
        // A local input error takes the place of the server's status message.
        String status = localError.isEmpty() ? s.status() : localError;
        int footerY = topPos + imageHeight + 4;
        // Keeps the first footer line on screen even when the GUI fills the window height.
        footerY = Math.max(0, Math.min(footerY, height - font.lineHeight - 2));
        int statusY = footerY + (hours.isEmpty() ? 0 : font.lineHeight + 3);
        // Footer text is clipped to the screen width minus an 8 px margin on each side, but never
        // below 40 px.
        int width = Math.max(40, this.width - 16);
        // Not enough room for two footer lines: merge the hours into the status line.
        if (!status.isEmpty() && statusY + font.lineHeight > height - 2) {
            status += hours.isEmpty() ? "" : " · " + hours; hours = ""; statusY = footerY;
        }
        if (!hours.isEmpty()) {
            centered(g, clip(hours, width), leftPos + imageWidth / 2, footerY, open() ? 0xFFAAC6A9 : 0xFFFFAAAA);
            // A clipped footer line shows its full text as a tooltip when the mouse is at that
            // line's height.
            if (font.width(hours) > width && y >= footerY && y < footerY + font.lineHeight)
                g.renderTooltip(font, Component.literal(hours), x, y);
        }
        if (!status.isEmpty()) {
            centered(g, clip(status, width), leftPos + imageWidth / 2, statusY, 0xFFFFAAAA);
            if (font.width(status) > width && y >= statusY && y < statusY + font.lineHeight)
                g.renderTooltip(font, Component.literal(status), x, y);
        }
        if (s.view().equals("catalog") || s.view().equals("owned")) {
            // Item hover boxes are 16x16 and match where renderLabels draws each row's icon.
            if (x >= leftPos + 12 && x < leftPos + 28) {
                for (int i = 0; i < s.offers().size(); i++) { int iy = topPos + ROW_Y + 1 + i * ROW_H;
                    if (y >= iy && y < iy + 16) g.renderTooltip(font, s.offers().get(i).item(), x, y); }
            }
        } else if (s.detail() != null && x >= leftPos + 20 && x < leftPos + 36 && y >= topPos + 40 && y < topPos + 56)
            g.renderTooltip(font, s.detail().item(), x, y);
    }

    /**
     * When the text is too wide, the cut-off width includes room for the ellipsis, so the result
     * never exceeds width.
     */
    private String clip(String value, int width) {
        return font.width(value) <= width ? value
            : font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }

    private void centered(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    // Right-click opens the quantity view instead of buying a single item.
    private final class BuyButton extends FlatButton {
        private final Runnable quantity;
        BuyButton(Builder builder, Runnable quantity) { super(builder); this.quantity = quantity; }
        @Override public boolean mouseClicked(double x, double y, int button) {
            // Handles only the right mouse button (1) on an active, visible button under the
            // cursor. It plays the click sound and returns true so the event is consumed; other
            // buttons fall through to normal handling.
            if (button == 1 && active && visible && clicked(x, y)) { playDownSound(minecraft.getSoundManager()); quantity.run(); return true; }
            return super.mouseClicked(x, y, button);
        }
    }

    private class FlatButton extends Button {
        FlatButton(Builder builder) { super(builder); }
        /**
         * Centers the clipped label, leaving 4 px padding on each side.
         */
        @Override public void renderString(GuiGraphics graphics, Font font, int color) {
            String text = clip(getMessage().getString(), getWidth() - 8);
            graphics.drawString(font, text, getX() + (getWidth() - font.width(text)) / 2,
                    getY() + (getHeight() - 8) / 2, color, false);
        }
    }
}
