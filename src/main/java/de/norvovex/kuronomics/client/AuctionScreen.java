/*
 * Draws an auction house panel with five tabs (browse, sell, own listings, own bids and an inbox)
 * and turns clicks and typed values into AuctionAction packets sent to the server. The screen
 * never changes auction data itself; it reads the menu's AuctionSnapshot on every tick and frame,
 * and updateVisibility re-derives which widgets are shown and enabled from it. init builds every
 * widget once per layout, with tab-specific ones hidden rather than removed. Search text is
 * debounced in containerTick, while bids, claims and cancels read the row currently shown at that
 * button's index. Local parse errors are shown in place of the server status until the next
 * successful action.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.menu.AuctionMenu;
import de.norvovex.kuronomics.network.AuctionAction;
import de.norvovex.kuronomics.network.AuctionSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Container screen bound to AuctionMenu; all per-row buttons are fixed at three and matched to
 * snapshot rows by index, so the server is expected to page results in groups of at most three.
 */
public final class AuctionScreen extends AbstractContainerScreen<AuctionMenu> {
    /**
     * Four backgrounds of the same 340x250 size as the panel; renderBg picks one from the current
     * tab and inbox section.
     */
    private static final ScreenBackground CATALOG_BACKGROUND =
            new ScreenBackground("auction_catalog", 340, 250);
    private static final ScreenBackground SELL_BACKGROUND =
            new ScreenBackground("auction_sell", 340, 250);
    private static final ScreenBackground CLAIMS_BACKGROUND =
            new ScreenBackground("auction_claims", 340, 250);
    private static final ScreenBackground HISTORY_BACKGROUND =
            new ScreenBackground("auction_history", 340, 250);

    /**
     * Widget groups kept so updateVisibility can toggle them together; init clears them before
     * rebuilding so a resize does not leave stale buttons in the lists.
     */
    private final List<Button> sellControls = new ArrayList<>();
    private final List<Button> tabControls = new ArrayList<>();
    private final List<Button> pageControls = new ArrayList<>();
    private final List<Button> bidButtons = new ArrayList<>();
    private final List<Button> cancelButtons = new ArrayList<>();
    private final List<Button> inboxControls = new ArrayList<>();
    private final List<Button> claimButtons = new ArrayList<>();
    /**
     * Text fields for the sell form, the bid amount and the search filter; they stay null until
     * init runs, which updateVisibility checks through starting.
     */
    private net.minecraft.client.gui.components.EditBox starting;
    private net.minecraft.client.gui.components.EditBox increment;
    private net.minecraft.client.gui.components.EditBox cycles;
    private net.minecraft.client.gui.components.EditBox bidAmount;
    private net.minecraft.client.gui.components.EditBox search;
    /**
     * pendingSearch is the latest typed text, sentSearch the last text sent to the server; keeping
     * sentSearch lets init restore the field after a resize without resending.
     */
    private String pendingSearch = "", sentSearch = "";
    /**
     * Ticks left before pendingSearch is sent; the responder resets it to 6 on each edit, so only
     * a pause in typing triggers a request.
     */
    private int searchDelay;
    /**
     * Client-side validation message; while non-blank it replaces the server status in
     * renderLabels.
     */
    private String localError = "";

    /**
     * Sizes the panel to 340x250 so leftPos and topPos centre the same area the backgrounds draw.
     */
    public AuctionScreen(AuctionMenu menu, net.minecraft.world.entity.player.Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 340;
        imageHeight = 250;
        // Hide the default inventory label.
        inventoryLabelY = 10000;
    }

    /**
     * Sends a simple action with a fresh random UUID per call, so two clicks of the same button
     * produce two packets with distinct identifiers.
     */
    private void send(String operation, int value, long starting, long increment) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionAction(
                menu.containerId, operation, value, starting, increment, UUID.randomUUID()));
    }

    /**
     * Creates an AuctionButton 20 pixels tall at a panel-relative position and registers it for
     * rendering and input; the caller keeps the returned button for later visibility changes.
     */
    private Button button(String text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), b -> action.run())
                .bounds(leftPos + x, topPos + y, width, 20).build(AuctionButton::new));
    }

    /** A contained button with a clear default, hover and unavailable state. */
    private static final class AuctionButton extends Button {
        private AuctionButton(Builder builder) {
            super(builder);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            // Inactive wins over hover, so a disabled button never shows hover colours.
            int border = !active ? 0xFF76524B : isHoveredOrFocused() ? 0xFFD19A63 : 0xFFAE754D;
            int fill = !active ? 0xFF603634 : isHoveredOrFocused() ? 0xFFA44D46 : 0xFF8B3C38;
            // The border is drawn first as a full rectangle and the fill 1 pixel inside it,
            // leaving only the outline visible.
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
            graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1,
                    getY() + getHeight() - 1, fill);
            // Label text is dimmed when the button is inactive.
            renderString(graphics, net.minecraft.client.Minecraft.getInstance().font,
                    active ? 0xFFF4E9DF : 0xFFC4AAAA);
        }
    }

    @Override
    protected void init() {
        // init can run again on window resize, so every list is emptied before widgets are
        // recreated.
        super.init();
        sellControls.clear();
        tabControls.clear();
        pageControls.clear();
        bidButtons.clear();
        cancelButtons.clear();
        inboxControls.clear();
        claimButtons.clear();
        // Tab index equals array position: 0 Auctions, 1 Sell, 2 My Auctions, 3 My Bids, 4 Inbox,
        // matching the tab numbers the rest of the screen compares against.
        String[] labels = {"Auctions", "Sell", "My Auctions", "My Bids", "Inbox"};
        int[] tabWidths = {59, 42, 76, 56, 47};
        // Centres the tab strip: widths sum to 280 plus four 3-pixel gaps gives 292, and (340 -
        // 292) / 2 = 24 is the first tab's x.
        int tabX = (imageWidth - java.util.Arrays.stream(tabWidths).sum()
                - 3 * (tabWidths.length - 1)) / 2;
        for (int index = 0; index < labels.length; index++) {
            // Captured in a final local because the lambda cannot use the changing loop variable.
            final int tab = index;
            tabControls.add(button(labels[index], tabX, 6, tabWidths[index],
                    () -> send("tab", tab, 0, 0)));
            tabX += tabWidths[index] + 3;
        }
        // Paging buttons start at these positions, but updateVisibility moves them every tick
        // depending on the tab.
        pageControls.add(button("<", 8, 130, 28, () -> send("previous", 0, 0, 0)));
        pageControls.add(button(">", 40, 130, 28, () -> send("next", 0, 0, 0)));
        // One Bid button per visible row, 30 pixels apart to match the row spacing in
        // renderLabels.
        for (int row = 0; row < 3; row++) {
            final int selectedRow = row;
            bidButtons.add(button("Bid", 289, 38 + row * 30, 42, () -> bid(selectedRow)));
        }
        // Remove buttons share rows with the Bid buttons; the two are never visible together since
        // bids show on tabs 0 and 3 and removal only on tab 2.
        for (int row = 0; row < 3; row++) {
            final int selectedRow = row;
            Button removeButton = button("X", 310, 38 + row * 30, 21,
                    () -> cancel(selectedRow));
            removeButton.setTooltip(Tooltip.create(Component.literal(
                    "Remove this auction. The listing fee is not refunded.")));
            cancelButtons.add(removeButton);
        }
        inboxControls.add(button("Claims", 8, 33, 62,
                () -> send("inbox_section", 0, 0, 0)));
        inboxControls.add(button("History", 74, 33, 66,
                () -> send("inbox_section", 1, 0, 0)));
        // Claim buttons use 25-pixel spacing to match the claim rows drawn by renderInbox.
        for (int row = 0; row < 3; row++) {
            final int selectedRow = row;
            claimButtons.add(button("Claim", 279, 57 + row * 25, 52, () -> claim(selectedRow)));
        }
        search = field(8, 131, 92, "Search auctions");
        search.setMaxLength(32);
        // The stored text is restored before the responder is attached, so rebuilding the screen
        // does not trigger a new search.
        search.setValue(sentSearch);
        // Every edit restarts the 6-tick countdown handled in containerTick.
        search.setResponder(value -> { pendingSearch = value; searchDelay = 6; });
        bidAmount = field(225, 131, 106, "Bid amount");
        starting = field(55, 65, 85, "Starting bid");
        starting.setValue("1.00");
        increment = field(242, 65, 85, "Minimum increase");
        increment.setValue("1.00");
        // Cycles is limited to five characters and preset to the server's minimum so an untouched
        // form starts valid.
        cycles = field(70, 90, 50, "Cycles");
        cycles.setMaxLength(5);
        cycles.setValue(Integer.toString(menu.state.minCycles()));

        // Sell type 0 is an item and 1 a property; renderLabels and updateVisibility check
        // sellAssetType against those same numbers.
        sellControls.add(button("Item", 8, 120, 42, () -> send("sell_type", 0, 0, 0)));
        sellControls.add(button("Property", 54, 120, 62, () -> send("sell_type", 1, 0, 0)));
        sellControls.add(button("Next", 120, 120, 42, () -> send("property_next", 0, 0, 0)));
        sellControls.add(button("Clear", 166, 120, 48, () -> send("clear", 0, 0, 0)));
        sellControls.add(button("Create listing", 218, 120, 114, this::list));
        updateVisibility();
    }

    /**
     * Builds an EditBox 18 pixels tall at a panel-relative position with a grey hint and an
     * 18-character limit, which callers may override after creation.
     */
    private net.minecraft.client.gui.components.EditBox field(int x, int y, int width, String hint) {
        var box = new net.minecraft.client.gui.components.EditBox(font, leftPos + x, topPos + y, width, 18, Component.literal(hint));
        box.setMaxLength(18);
        box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Validates and sends the sell form; on success it resets the three fields' colours and clears
     * the local error, on failure it marks all three red because the failing field is not
     * identified.
     */
    private void list() {
        try {
            // All three values are parsed before anything is sent, so a parse failure sends
            // nothing. The cycle count travels in the integer value slot.
            send("list", Integer.parseInt(cycles.getValue()), Money.parseDisplay(starting.getValue()),
                    Money.parseDisplay(increment.getValue()));
            starting.setTextColor(0xFFE0E0E0); increment.setTextColor(0xFFE0E0E0); cycles.setTextColor(0xFFE0E0E0);
            localError = "";
        } catch (RuntimeException exception) {
            starting.setTextColor(0xFFFF5555); increment.setTextColor(0xFFFF5555); cycles.setTextColor(0xFFFF5555);
            localError = "Enter valid positive listing values.";
        }
    }

    /**
     * Bids on the row at the given index; an index beyond the current snapshot rows does nothing,
     * since the page may have changed after the button was drawn.
     */
    private void bid(int index) {
        if (index < 0 || index >= menu.state.auctions().size()) return;
        try {
            var auction = menu.state.auctions().get(index);
            // A blank amount field means bidding exactly the row's minimum next bid, so one click
            // is enough for the smallest raise.
            long amount = bidAmount.getValue().isBlank()
                    ? auction.minimumNextBid()
                    : Money.parseDisplay(bidAmount.getValue());
            // Sends the row's revision and auction id along with the amount, so the request refers
            // to the exact listing the player saw.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionAction(
                    menu.containerId, "bid", 0, 0, 0, auction.revision(), amount,
                    auction.id(), UUID.randomUUID()));
            bidAmount.setTextColor(0xFFE0E0E0);
            localError = "";
        } catch (RuntimeException exception) {
            bidAmount.setTextColor(0xFFFF5555);
            localError = "Enter a valid bid amount.";
        }
    }

    /**
     * Claims the inbox entry at this index, ignoring indexes outside the current claim list.
     */
    private void claim(int index) {
        if (index < 0 || index >= menu.state.claims().size()) return;
        var claim = menu.state.claims().get(index);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionAction(
                menu.containerId, "claim", 0, 0, 0, 0, 0, claim.id(), UUID.randomUUID()));
    }

    /**
     * Requests removal of the row's auction with its revision and id; updateVisibility only
     * enables this when no bid exists, but the check here is only on the index.
     */
    private void cancel(int index) {
        if (index < 0 || index >= menu.state.auctions().size()) return;
        var auction = menu.state.auctions().get(index);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionAction(
                menu.containerId, "cancel", 0, 0, 0, auction.revision(), 0,
                auction.id(), UUID.randomUUID()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Search is only active on tabs 0, 2 and 3; on other tabs the countdown pauses instead of
        // running down.
        boolean searchableTab = menu.state.tab() == 0
                || menu.state.tab() == 2
                || menu.state.tab() == 3;
        // Short-circuit order matters: the decrement only happens while a countdown is running,
        // and the request goes out on the tick it hits zero only if the text changed. Typing "ab"
        // and deleting back to the last sent text therefore sends nothing.
        if (searchableTab && searchDelay > 0 && --searchDelay == 0 && !pendingSearch.equals(sentSearch)) {
            sentSearch = pendingSearch;
            // The search text travels as the extra final argument of this AuctionAction
            // constructor.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionAction(
                    menu.containerId, "search", 0, 0, 0, -1, 0, new UUID(0, 0),
                    UUID.randomUUID(), sentSearch));
        }
        // Called every tick so widget state follows snapshot updates from the server without extra
        // callbacks.
        updateVisibility();
    }

    private void updateVisibility() {
        // Widgets do not exist before init, so nothing can be updated yet.
        if (starting == null) return;
        boolean creating = menu.state.tab() == 1;
        starting.setVisible(creating); increment.setVisible(creating); cycles.setVisible(creating);
        // The current tab's button is disabled, marking it as selected.
        for (int index = 0; index < tabControls.size(); index++) {
            tabControls.get(index).active = menu.state.tab() != index;
        }
        for (Button control : sellControls) control.visible = creating;
        // Size checks guard the index lookups into sellControls; index 1 is Property and index 2
        // is Next, as added in init.
        if (sellControls.size() >= 2) {
            Button property = sellControls.get(1);
            property.active = creating && menu.state.propertyAvailable();
            // The Property button explains itself with a tooltip only when property sales are
            // unavailable.
            property.setTooltip(menu.state.propertyAvailable() ? null
                    : Tooltip.create(Component.translatable("kuronomics.property.unavailable")));
        }
        if (sellControls.size() >= 3) {
            // Next only cycles properties when selling a property and there is more than one to
            // choose from.
            sellControls.get(2).active = creating
                    && menu.state.sellAssetType() == 1
                    && menu.state.propertyCount() > 1;
        }
        boolean filterableTab = menu.state.tab() == 0
                || menu.state.tab() == 2
                || menu.state.tab() == 3;
        search.setVisible(filterableTab);
        // Paging is hidden on the Sell tab; the inbox places the pair at x 8 and 40, y 136, while
        // other tabs use x 104 and 136, y 130, beside the search field.
        for (int index = 0; index < pageControls.size(); index++) {
            Button page = pageControls.get(index);
            page.visible = menu.state.tab() != 1;
            page.setY(topPos + (menu.state.tab() == 4 ? 136 : 130));
            page.setX(leftPos + (menu.state.tab() == 4
                    ? (index == 0 ? 8 : 40)
                    : (index == 0 ? 104 : 136)));
        }
        // Bidding is offered on Auctions and My Bids, and a Bid button is shown only for rows that
        // exist on the current page.
        boolean bidTab = menu.state.tab() == 0 || menu.state.tab() == 3;
        bidAmount.setVisible(bidTab);
        for (int index = 0; index < bidButtons.size(); index++) {
            Button bid = bidButtons.get(index);
            bid.visible = bidTab && index < menu.state.auctions().size();
            // A property row cannot be bid on while properties are unavailable, regardless of what
            // canBid reports.
            boolean unavailable = bid.visible
                    && menu.state.auctions().get(index).assetType().equals("PROPERTY")
                    && !menu.state.propertyAvailable();
            bid.active = bid.visible && !unavailable && menu.state.auctions().get(index).canBid();
            // Disabled Bid buttons get a tooltip mapped from the server's block reason; enabled or
            // hidden ones get none.
            bid.setTooltip(!bid.visible || bid.active ? null : Tooltip.create(Component.literal(
                    switch (menu.state.auctions().get(index).bidBlockReason()) {
                        case "OWN_AUCTION" -> "Unavailable ):";
                        case "MISSING_FUNDS" -> "Missing funds";
                        case "ACCOUNT_UNAVAILABLE" -> "Your account is unavailable";
                        default -> "This auction is unavailable";
                    })));
            // The property-unavailable tooltip replaces the block-reason tooltip set just above.
            if (unavailable) {
                bid.setTooltip(Tooltip.create(Component.translatable("kuronomics.property.unavailable")));
            }
        }
        for (int index = 0; index < cancelButtons.size(); index++) {
            Button remove = cancelButtons.get(index);
            // Remove is shown only on My Auctions for rows still in the ACTIVE state.
            remove.visible = menu.state.tab() == 2
                    && index < menu.state.auctions().size()
                    && menu.state.auctions().get(index).state().equals("ACTIVE");
            if (remove.visible) {
                boolean unavailable = menu.state.auctions().get(index).assetType().equals("PROPERTY")
                        && !menu.state.propertyAvailable();
                // Removal is enabled only while currentBid is 0, and the tooltip explains which
                // case applies.
                boolean removable = !unavailable
                        && menu.state.auctions().get(index).currentBid() == 0;
                remove.active = removable;
                remove.setTooltip(Tooltip.create(Component.literal(removable
                        ? "Remove this auction. The listing fee is not refunded."
                        : "Auctions cannot be removed after the first bid.")));
                if (unavailable) {
                    remove.setTooltip(Tooltip.create(Component.translatable("kuronomics.property.unavailable")));
                }
            }
        }
        boolean inboxTab = menu.state.tab() == 4;
        for (Button control : inboxControls) control.visible = inboxTab;
        for (int index = 0; index < claimButtons.size(); index++) {
            Button claim = claimButtons.get(index);
            // Claim buttons appear only in the inbox's Claims section (section 0) and only for
            // existing claim rows.
            claim.visible = inboxTab && menu.state.inboxSection() == 0
                    && index < menu.state.claims().size();
            boolean unavailable = claim.visible
                    && menu.state.claims().get(index).assetType().equals("PROPERTY")
                    && !menu.state.propertyAvailable();
            claim.active = claim.visible && !unavailable;
            claim.setTooltip(unavailable
                    ? Tooltip.create(Component.translatable("kuronomics.property.unavailable")) : null);
            // Property claims get a longer label so the player can tell them from item claims.
            if (claim.visible) {
                claim.setMessage(Component.literal(
                        menu.state.claims().get(index).assetType().equals("PROPERTY")
                                ? "Claim Property" : "Claim"));
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        // Sell uses its own background and the inbox switches by section; every other tab shares
        // the catalog background.
        ScreenBackground background = switch (menu.state.tab()) {
            case 1 -> SELL_BACKGROUND;
            case 4 -> menu.state.inboxSection() == 0
                    ? CLAIMS_BACKGROUND : HISTORY_BACKGROUND;
            default -> CATALOG_BACKGROUND;
        };
        background.draw(graphics, leftPos, topPos);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates below are relative to the panel's top-left corner.
        AuctionSnapshot state = menu.state;
        if (state.tab() == 1) {
            // On the Sell tab, a property sale shows the chosen property name, drawn in a warning
            // colour when no property is eligible.
            if (state.sellAssetType() == 1) {
                graphics.drawString(font, "Property", 17, 39, 0xFFAA7700, false);
                graphics.drawString(font, font.plainSubstrByWidth(state.selectedPropertyName(), 245),
                        73, 39, state.propertyCount() > 0 ? 0xFF333333 : 0xFFAA3333, false);
                graphics.drawString(font, state.propertyCount() + " eligible", 265, 39, 0xFF777777, false);
            } else if (!state.selected().isEmpty()) {
                graphics.renderItem(state.selected(), 17, 37);
                graphics.drawString(font, state.selected().getCount() + "x "
                        + font.plainSubstrByWidth(state.selected().getHoverName().getString(), 270),
                        38, 42, 0xFF333333, false);
            } else {
                graphics.drawString(font, "Click an inventory stack to select it", 17, 42,
                        0xFFFFD36B, true);
            }
            graphics.drawString(font, "Start:", 17, 70, 0xFF777777, false);
            graphics.drawString(font, "Minimum increase:", 150, 70, 0xFF777777, false);
            graphics.drawString(font, "Duration:", 17, 95, 0xFF777777, false);
            // The duration hint shows minutes per cycle and the allowed range, using the same
            // snapshot values that seed the Cycles field.
            graphics.drawString(font, "cycles (" + state.cycleMinutes() + " min each, "
                    + state.minCycles() + "-" + state.maxCycles() + ")", 124, 95, 0xFF777777, false);
            String listingFee = "Listing fee: " + Money.format(state.fee());
            graphics.drawString(font, listingFee, 17, 109, 0xFFAA7700, false);
            String tax = "Sale tax: " + taxRate(state.saleTaxBasisPoints()) + " of final bid";
            // The tax text sits 15 pixels after the fee text, but moves left if needed so it
            // always ends by x 326.
            graphics.drawString(font, tax, Math.min(326 - font.width(tax),
                    32 + font.width(listingFee)), 109, 0xFFBB2222, false);
        } else if (state.tab() == 4) {
            renderInbox(graphics, state);
        } else {
            // The empty message reflects why: an active search filter, an empty bid list on My
            // Bids, or no listings at all.
            if (state.auctions().isEmpty()) {
                boolean searching = search != null && !search.getValue().isBlank();
                graphics.drawCenteredString(font, searching ? "No matching auctions."
                        : state.tab() == 3 ? "No bids yet."
                        : "No auctions.", imageWidth / 2, 76, 0xFF777777);
            }
            for (int row = 0; row < state.auctions().size(); row++) {
                var auction = state.auctions().get(row); int y = 36 + row * 30;
                // A coloured bar at the left edge marks each row's participation: one colour for
                // HIGHEST, one for OUTBID and a third for anything else.
                int participationColor = auction.participation().equals("HIGHEST") ? 0xFF229922
                        : auction.participation().equals("OUTBID") ? 0xFFBB2222 : 0xFFCC9900;
                graphics.fill(8, y - 2, 11, y + 26, participationColor);
                boolean ended = !auction.state().equals("ACTIVE");
                // On My Auctions and My Bids, ended rows also get a full outline coloured by
                // outcome: completed and won, awaiting payment while highest, or any other result.
                if ((menu.state.tab() == 2
                        || menu.state.tab() == 3)
                        && ended
                        && !auction.participation().equals("ACTIVE")) {
                    int endColor = auction.state().equals("COMPLETED")
                            && auction.participation().equals("HIGHEST") ? 0xFF229922
                            : auction.state().equals("AWAITING_PAYMENT")
                            && auction.participation().equals("HIGHEST") ? 0xFFCC9900
                            : 0xFFBB2222;
                    graphics.renderOutline(8, y - 2, 324, 28, endColor);
                }
                if (auction.assetType().equals("ITEM")) {
                    graphics.renderItem(auction.item(), 14, y + 3);
                } else {
                    graphics.drawString(font, "⌂", 18, y + 6, 0xFFAA7700, false);
                }
                String assetLabel = auction.assetType().equals("ITEM")
                        ? auction.item().getCount() + "x " + auction.assetName()
                        : auction.assetName();
                graphics.drawString(font, ellipsize(assetLabel, 94), 35, y + 1,
                        auction.assetType().equals("PROPERTY") ? 0xFFAA7700 : 0xFF333333, false);
                // The second line depends on tab and state: ended rows on My Bids show won, lost
                // or finished; ended rows on My Auctions map the end state to a phrase; active own
                // listings with a bid show the bidder; everything else shows the seller.
                String identity = ended && menu.state.tab() == 3
                        ? (auction.state().equals("COMPLETED") && auction.participation().equals("HIGHEST")
                            ? "Won • paid"
                            : auction.participation().equals("OUTBID") ? "Lost • finished" : "Finished")
                        : ended && menu.state.tab() == 2
                        ? switch (auction.state()) {
                                case "COMPLETED" -> "Sold • paid";
                                case "AWAITING_PAYMENT" -> "Finished • payment pending";
                                case "FAILED_NO_BIDS" -> "Finished • no bids";
                                case "FAILED_PAYMENT", "FAILED_PAYMENT_TIMEOUT" -> "Finished • payment failed";
                                case "FAILED_INVALID_ASSET" -> "Finished • invalid asset";
                                default -> "Finished";
                            }
                        : menu.state.tab() == 2 && auction.currentBid() > 0L
                        ? "Bidder " + auction.highestBidderName()
                        : "by " + auction.sellerName();
                graphics.drawString(font, ellipsize(identity, 94), 35, y + 13, 0xFF777777, false);
                if (ended) {
                    graphics.drawString(font, "Expired", 235, y + 13, 0xFF777777, false);
                } else {
                    // Both countdown parts round up. With 61,000 ms left and 5-minute cycles:
                    // (61000 + 59999) / 60000 = 2m and (61000 + 299999) / 300000 = 1c.
                    long millis = Math.max(0, auction.deadline() - System.currentTimeMillis());
                    // Cycle length is clamped to at least one minute so a zero or negative
                    // cycleMinutes cannot cause a division by zero.
                    long cycleMillis = Math.max(60_000L, menu.state.cycleMinutes() * 60_000L);
                    String countdown = ((millis + 59_999L) / 60_000L) + "m/"
                            + ((millis + cycleMillis - 1) / cycleMillis) + "c";
                    graphics.drawString(font, ellipsize(countdown, 49), 235, y + 13, 0xFF777777, false);
                }
                // Rows without bids show the starting bid as the current amount.
                long amount = auction.currentBid() > 0
                        ? auction.currentBid() : auction.startingBid();
                String bidLabel = menu.state.tab() == 2
                        ? "Gross " + Money.format(amount) : "Current " + Money.format(amount);
                graphics.drawString(font, font.plainSubstrByWidth(bidLabel, 90), 140, y + 1, 0xFFAA7700, false);
                // Own listings with a bid show the gross amount, the net after sale tax computed
                // locally through MarketplaceTaxService and the tax rate; other rows show the next
                // minimum bid and the highest bidder.
                if (menu.state.tab() == 2 && auction.currentBid() > 0L) {
                    var breakdown = de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.calculate(
                            de.norvovex.kuronomics.economy.tax.MarketplaceTaxService.SourceType.AUCTION_SALE,
                            auction.currentBid(), auction.saleTaxBasisPoints());
                    graphics.drawString(font, font.plainSubstrByWidth(
                            "Net " + Money.format(breakdown.net()), 90), 140, y + 13, 0xFF229922, false);
                    graphics.drawString(font, "Tax " + taxRate(auction.saleTaxBasisPoints()),
                            235, y + 1, 0xFFBB2222, false);
                } else {
                    graphics.drawString(font, font.plainSubstrByWidth(
                            "Next " + Money.format(auction.minimumNextBid()), 90), 140, y + 13, 0xFFCC9900, false);
                    graphics.drawString(font, font.plainSubstrByWidth(
                            auction.highestBidderName(), 49), 235, y + 1, participationColor, false);
                }
            }
            // Rounds up to whole pages of three rows: a total of 7 gives (7 + 2) / 3 = 3 pages,
            // and a total of 0 still shows 1.
            int pages = Math.max(1, (state.total() + 2) / 3);
            graphics.drawString(font, (state.page() + 1) + " / " + pages, 172, 136, 0xFF777777, false);
        }
        if (state.tab() == 4) {
            // Claims pages hold three rows and history pages two, so the page count divisor
            // follows the section.
            int rowsPerPage = state.inboxSection() == 0 ? 3 : 2;
            int pages = Math.max(1, (state.total() + rowsPerPage - 1) / rowsPerPage);
            graphics.drawString(font, (state.page() + 1) + " / " + pages, 75, 142, 0xFF777777, false);
        }
        // Status colour is decided by text prefix: only known success messages are green, while
        // local errors and any other server message are red.
        String visibleStatus = localError.isBlank() ? state.status() : localError;
        boolean positive = localError.isBlank()
                && (visibleStatus.startsWith("Listed") || visibleStatus.startsWith("Bid accepted")
                || visibleStatus.startsWith("Claimed") || visibleStatus.startsWith("Auction removed"));
        if (!visibleStatus.isBlank()) {
            // Inbox status is narrower and placed beside the paging buttons; other tabs use nearly
            // the full panel width below the controls.
            graphics.drawCenteredString(font, font.plainSubstrByWidth(visibleStatus,
                    state.tab() == 4 ? 140 : 320),
                    imageWidth / 2, state.tab() == 4 ? 142 : 151,
                    positive ? 0xFF229922 : 0xFFBB2222);
        }
    }

    /**
     * Draws the inbox: section 0 lists claimable assets in 25-pixel rows matching the Claim
     * buttons, any other section lists past results in 29-pixel rows.
     */
    private void renderInbox(GuiGraphics graphics, AuctionSnapshot state) {
        if (state.inboxSection() == 0) {
            graphics.drawString(font, "Claimable auction assets", 148, 39, 0xFF229922, false);
            if (state.claims().isEmpty()) {
                graphics.drawCenteredString(font, "No assets ready to claim.",
                        imageWidth / 2, 82, 0xFF777777);
            }
            for (int row = 0; row < state.claims().size(); row++) {
                var claim = state.claims().get(row);
                int y = 58 + row * 25;
                if (claim.assetType().equals("ITEM")) {
                    graphics.renderItem(claim.item(), 16, y);
                } else {
                    graphics.drawString(font, "⌂", 20, y + 5, 0xFFAA7700, false);
                }
                String label = claim.assetType().equals("ITEM")
                        ? claim.item().getCount() + "x " + claim.assetName()
                        : "Property: " + claim.assetName();
                graphics.drawString(font, font.plainSubstrByWidth(label, 190),
                        38, y, claim.assetType().equals("PROPERTY") ? 0xFFAA7700 : 0xFF333333, false);
                // Claim reasons starting with "Purchased" are drawn green; any other reason uses a
                // different colour.
                graphics.drawString(font, claim.reason(), 38, y + 11,
                        claim.reason().startsWith("Purchased") ? 0xFF229922 : 0xFFBB8800, false);
            }
        } else {
            graphics.drawString(font, "Recent auction results", 148, 39, 0xFFAA7700, false);
            if (state.results().isEmpty()) {
                graphics.drawString(font, "No recent results.", 16, 65, 0xFF777777, false);
            }
            for (int row = 0; row < state.results().size(); row++) {
                var result = state.results().get(row);
                int y = 57 + row * 29;
                if (result.assetType().equals("ITEM")) {
                    graphics.renderItem(result.item(), 16, y);
                } else {
                    graphics.drawString(font, "⌂", 20, y + 5, 0xFFAA7700, false);
                }
                String name = result.assetType().equals("ITEM")
                        ? result.item().getCount() + "x " + result.assetName()
                        : result.assetName();
                graphics.drawString(font, ellipsize(name, 95), 38, y,
                        result.assetType().equals("PROPERTY") ? 0xFFAA7700 : 0xFF333333, false);
                graphics.drawString(font, "Seller: "
                        + font.plainSubstrByWidth(result.sellerName(), 55), 38, y + 11, 0xFF777777, false);
                // Known result codes get short labels; unknown codes fall back to the raw code
                // with underscores turned into spaces.
                String status = switch (result.status()) {
                    case "COMPLETED" -> "Sold";
                    case "FAILED_NO_BIDS" -> "No bids";
                    case "FAILED_PAYMENT", "FAILED_PAYMENT_TIMEOUT" -> "Payment failed";
                    case "FAILED_INVALID_ASSET" -> "Invalid asset";
                    case "CANCELLED" -> "Removed";
                    default -> result.status().replace('_', ' ');
                };
                int statusColor = result.status().equals("COMPLETED") ? 0xFF229922
                        : result.status().equals("CANCELLED") ? 0xFF777777 : 0xFFBB2222;
                graphics.drawString(font, status, 138, y, statusColor, false);
                // The literal "No winner" is shown as is, without the "Winner: " prefix.
                String winner = result.winnerName().equals("No winner")
                        ? "No winner" : "Winner: " + result.winnerName();
                graphics.drawString(font, font.plainSubstrByWidth(winner, 75), 138, y + 11, 0xFF777777, false);
                String amount = result.finalBid() > 0 ? Money.format(result.finalBid()) : "No bid";
                graphics.drawString(font, amount, 245, y, 0xFFCC9900, false);
                // Age in whole minutes, clamped to 0 so a clock ahead of endedAt never shows a
                // negative value.
                long minutesAgo = Math.max(0, (System.currentTimeMillis() - result.endedAt()) / 60_000L);
                String payment = switch (result.paymentStatus()) {
                    case "PAID" -> "Paid";
                    case "FAILED" -> "Payment failed";
                    case "REFUNDED" -> "Refunded";
                    case "NO_PAYMENT" -> "No payment";
                    case "NOT_CHARGED" -> "Not charged";
                    // Unknown payment codes are shown lowercased, with underscores turned into
                    // spaces.
                    default -> result.paymentStatus().replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
                };
                int paymentColor = result.paymentStatus().equals("PAID") ? 0xFF229922
                        : result.paymentStatus().equals("FAILED") ? 0xFFBB2222 : 0xFF777777;
                graphics.drawString(font, font.plainSubstrByWidth(
                        payment + " • " + minutesAgo + "m ago", 114),
                        218, y + 11, paymentColor, false);
            }
        }
    }

    /**
     * Converts basis points to a percent string: 250 becomes 2.50 and then "2.5%", and 1000
     * becomes "10%" since toPlainString avoids the 1E+1 form stripTrailingZeros would produce.
     */
    private static String taxRate(int basisPoints) {
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Returns the text unchanged if it fits; otherwise clips it to leave room for "..." within the
     * width, never asking for a negative width.
     */
    private String ellipsize(String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        String suffix = "...";
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width(suffix))) + suffix;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a text field has focus, the inventory key is consumed, so typing that letter does
        // not close the screen.
        if (getFocused() instanceof net.minecraft.client.gui.components.EditBox
                && getFocused().isFocused()
                && minecraft != null
                && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The balance is drawn after the panel, just below its bottom edge, on a translucent
        // backdrop sized to the text.
        super.render(graphics, mouseX, mouseY, delta);
        String balance = ellipsize("Balance: " + Money.format(menu.state.balance()),
                imageWidth - 16);
        int balanceX = leftPos + 8;
        int balanceY = topPos + imageHeight + 4;
        graphics.fill(balanceX - 4, balanceY - 2, balanceX + font.width(balance) + 4,
                balanceY + font.lineHeight + 2, 0xB0000000);
        // A negative balance is drawn in a different colour from zero or positive balances.
        graphics.drawString(font, balance, balanceX, balanceY,
                menu.state.balance() >= 0 ? 0xFF96D9A4 : 0xFFFF9292, true);
        // Tooltips are rendered last so they draw over the balance strip.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
