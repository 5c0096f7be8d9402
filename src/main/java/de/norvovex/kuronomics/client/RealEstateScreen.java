/*
 * Runs the client side of a property market in a container screen whose content comes from
 * `menu.state`, a snapshot of market data. The screen never edits that snapshot itself. Each click
 * or typed search instead sends a `RealEstateAction` packet to the server, and the screen redraws
 * whatever snapshot is current. `init` builds every widget once at fixed offsets from
 * `leftPos`/`topPos`. `updateVisibility` runs after `init` and on every tick, and shows, hides and
 * enables widgets based on the tab, whether a listing detail is open, and availability. `renderBg`
 * and `renderLabels` draw the textures and text for that same view, and `containerTick` debounces
 * the search box and fills the form from a newly opened detail.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.economy.tax.MarketplaceTaxService;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateEventType;
import de.norvovex.kuronomics.estate.market.inbox.RealEstateInboxView;
import de.norvovex.kuronomics.menu.RealEstateMenu;
import de.norvovex.kuronomics.network.RealEstateAction;
import de.norvovex.kuronomics.network.RealEstateSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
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

/** Client screen for the real-estate market. */
public final class RealEstateScreen extends AbstractContainerScreen<RealEstateMenu> {
    /**
     * The width and height must equal the PNG's pixel size, because `draw` uses them as both the
     * drawn region and the full texture size.
     */
    private static final ScreenBackground BACKGROUND = new ScreenBackground("real_estate", 360, 230);
    private static final ScreenBackground DETAIL_BACKGROUND = new ScreenBackground("real_estate_detail", 344, 178);
    private static final ScreenBackground UNAVAILABLE_BACKGROUND = new ScreenBackground("real_estate_unavailable", 344, 178);
    private static final ScreenBackground INBOX_ROW_BACKGROUND = new ScreenBackground("real_estate_inbox_row", 344, 28);
    private static final ScreenBackground CARD_BACKGROUND = new ScreenBackground("real_estate_card", 344, 30);
    /**
     * `CATALOG_ROWS` is the page size for the Catalog and My Listings tabs; the inbox uses 5.
     * Cards start at y 62 and are spaced 33 apart but are 30 tall, which leaves a 3-pixel gap.
     */
    private static final int CATALOG_ROWS = 4;
    private static final int CARD_TOP = 62;
    private static final int CARD_STEP = 33;
    private static final int CARD_HEIGHT = 30;
    /**
     * These are upper limits. A catalog price is shrunk further when it would be wider than 78
     * pixels.
     */
    private static final float CATALOG_PRICE_SCALE = 1.25F;
    private static final float DETAIL_PRICE_SCALE = 1.75F;
    private static final int DARK_BLUE = 0xFF1F4F70;
    private static final int TEXT = 0xFF333333;
    private static final int MUTED = 0xFF667784;
    private static final int PRICE_GREEN = 0xFF238A45;
    private static final int ERROR_RED = 0xFFBB2222;
    /**
     * Widgets are grouped so `updateVisibility` can toggle each group together. Positions matter:
     * index 2 of `sellButtons` is Create and index 2 of `detailButtons` is Close.
     */
    private final List<Button> tabs = new ArrayList<>();
    private final List<Button> pageButtons = new ArrayList<>();
    private final List<Button> rowButtons = new ArrayList<>();
    private final List<Button> sellButtons = new ArrayList<>();
    private final List<Button> detailButtons = new ArrayList<>();
    private EditBox search;
    private EditBox listingName;
    private EditBox location;
    private EditBox price;
    private EditBox description;
    private Button sortButton;
    private Button buyButton;
    /**
     * `pendingSearch` is the latest typed text, `sentSearch` is the last query sent, and
     * `searchDelay` counts the ticks left before sending.
     */
    private String pendingSearch = "";
    private String sentSearch = "";
    private String localError = "";
    private int searchDelay;
    /**
     * Holds the id of the listing whose values were last copied into the form fields. Fields are
     * overwritten only when a different listing arrives, so edits in progress survive repeated
     * snapshots of the same listing.
     */
    private UUID loadedDetail;

    public RealEstateScreen(RealEstateMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 360;
        this.imageHeight = 230;
        // Moves the inventory label far below the screen so it is never seen.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // `init` runs again on resize, so the lists are cleared to drop old widgets. Resetting
        // `loadedDetail` makes the new fields refill from any open detail.
        tabs.clear(); pageButtons.clear(); rowButtons.clear(); sellButtons.clear(); detailButtons.clear();
        loadedDetail = null;
        // Tabs go left to right, each starting after the previous width plus a 4-pixel gap, giving
        // x = 8, 70, 156, 235.
        int x = 8;
        String[] names = {"Catalog", "Sell Property", "My Listings", "Inbox"};
        int[] widths = {58, 82, 75, 50};
        for (int i = 0; i < names.length; i++) {
            int tab = i;
            tabs.add(button(names[i], x, 6, widths[i], () -> send("tab", tab)));
            x += widths[i] + 4;
        }
        search = field(8, 36, 142, 24, "Search name, place, seller");
        search.setValue(menu.state.query());
        // Both start at the snapshot's query, so reopening the screen does not resend the same
        // search.
        pendingSearch = sentSearch = menu.state.query(); searchDelay = 0;
        // Every keystroke restarts a 7-tick delay; `containerTick` sends the search only when the
        // delay runs out.
        search.setResponder(value -> { pendingSearch = value; searchDelay = 7; });
        sortButton = button("Newest", 154, 36, 100, this::cycleSort);
        pageButtons.add(button("<", 256, 200, 28, () -> send("previous", 0)));
        pageButtons.add(button(">", 324, 200, 28, () -> send("next", 0)));
        // Adds one Details button per card row, placed 5 pixels below each card top (62 + 5 = 67).
        for (int i = 0; i < CATALOG_ROWS; i++) { int row = i; rowButtons.add(button("Details", 292, 67 + i * CARD_STEP, 59, () -> details(row))); }
        listingName = field(104, 92, 208, 28, "Listing name");
        location = field(104, 115, 208, 28, "Location");
        price = field(104, 138, 208, 24, "Sale price");
        description = field(104, 161, 208, 42, "Description (optional)");
        sellButtons.add(button("<", 8, 55, 28, () -> send("property_previous", 0)));
        sellButtons.add(button(">", 324, 55, 28, () -> send("property_next", 0)));
        // Centered on the 360-wide image: (360 − 130) / 2 = 115.
        sellButtons.add(button("Create Listing", (imageWidth - 130) / 2, 185, 130, this::create));
        detailButtons.add(button("Save changes", 189, 184, 92, this::update));
        // Added between Save and Close, so the list order stays Save, Cancel, Close.
        Button cancel = button("Cancel listing", 285, 184, 67, this::cancel);
        cancel.setTooltip(Tooltip.create(Component.literal("Remove the listing and unlock the property.")));
        detailButtons.add(cancel);
        detailButtons.add(button("Close", 292, 36, 60, () -> send("close_details", 0)));
        buyButton = button("Buy", 280, 159, 72, this::buy);
        updateVisibility();
    }

    /**
     * Coordinates are relative to the screen's top-left. Every button is 20 tall and is built as a
     * `TerminalButton`.
     */
    private Button button(String text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), ignored -> action.run())
                .bounds(leftPos + x, topPos + y, width, 20)
                .build(builder -> new TerminalButton(builder, TerminalButton.REAL_ESTATE)));
    }
    /**
     * `max` is the character limit; the hint is shown in dark grey while the box is empty.
     */
    private EditBox field(int x, int y, int width, int max, String hint) {
        EditBox box = new EditBox(font, leftPos + x, topPos + y, width, 18, Component.literal(hint)); box.setMaxLength(max); box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY)); return addRenderableWidget(box);
    }

    /**
     * Short form for navigation actions: amount 0, revision −1, target `NONE` and empty strings.
     */
    private void send(String action, int value) {
        send(action, value, 0, -1, RealEstateAction.NONE, "", "", "");
    }

    private void send(String action, int value, long amount, long revision, UUID target, String first, String second, String third) {
        // Each packet carries a fresh random UUID alongside the action fields.
        PacketDistributor.sendToServer(new RealEstateAction(menu.containerId, action, value, amount, revision, target, UUID.randomUUID(), first, second, third));
    }
    /**
     * Requests the next of five sort modes, wrapping 4 → 0. The label changes only once the
     * snapshot reports the new sort.
     */
    private void cycleSort() { send("sort", (menu.state.sort() + 1) % 5); }
    /**
     * A row beyond the current listing count sends nothing.
     */
    private void details(int row) { if (row < menu.state.listings().size()) send("details", 0, 0, -1, menu.state.listings().get(row).id(), "", "", ""); }

    /**
     * If `parseDisplay` throws, the local error is shown and nothing is sent. On success, any
     * local error is cleared before the server answers.
     */
    private void create() {
        try { long amount = Money.parseDisplay(price.getValue()); send("create", 0, amount, -1, RealEstateAction.NONE, listingName.getValue(), location.getValue(), description.getValue()); clearLocalError(); }
        catch (RuntimeException invalid) { fieldError("Enter a valid positive sale price."); }
    }

    /**
     * Sends the open listing's id and revision with the edited fields, and does nothing if no
     * detail is open.
     */
    private void update() {
        RealEstateSnapshot.ListingView detail = menu.state.detail(); if (detail == null) return;
        try { long amount = Money.parseDisplay(price.getValue()); send("update", 0, amount, detail.revision(), detail.id(), listingName.getValue(), location.getValue(), description.getValue()); clearLocalError(); }
        catch (RuntimeException invalid) { fieldError("Enter a valid positive sale price."); }
    }

    /**
     * Like `update`, cancel and buy send the revision of the detail being shown.
     */
    private void cancel() { RealEstateSnapshot.ListingView detail = menu.state.detail(); if (detail != null) send("cancel", 0, 0, detail.revision(), detail.id(), "", "", ""); }
    private void buy() { RealEstateSnapshot.ListingView detail = menu.state.detail(); if (detail != null) send("buy", 0, 0, detail.revision(), detail.id(), "", "", ""); }
    /**
     * The local error tints the price red and replaces the server status line in `renderLabels`
     * until it is cleared.
     */
    private void fieldError(String message) { localError = message; price.setTextColor(0xFFFF5555); }
    private void clearLocalError() { localError = ""; price.setTextColor(0xFFE0E0E0); }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The search countdown runs only on the Catalog tab, because the `&&` chain skips the
        // decrement elsewhere. It sends only when it reaches zero and the text differs from the
        // last query sent. For example, typing "farm" and pausing for 7 ticks sends one "farm"
        // search.
        if (menu.state.tab() == 0 && searchDelay > 0 && --searchDelay == 0 && !pendingSearch.equals(sentSearch)) { sentSearch = pendingSearch; send("search", 0, 0, -1, RealEstateAction.NONE, sentSearch, "", ""); }
        RealEstateSnapshot.ListingView detail = menu.state.detail();
        // Copies a detail into the form only when its id changes, formatting the price with
        // `formatPrice`. Clearing `loadedDetail` when the detail closes lets reopening the same
        // listing refill the fields.
        if (detail != null && !detail.id().equals(loadedDetail)) { loadedDetail = detail.id(); listingName.setValue(detail.name()); location.setValue(detail.location()); price.setValue(Money.formatPrice(detail.price())); description.setValue(detail.description()); }
        else if (detail == null && loadedDetail != null) { loadedDetail = null; }
        // Visibility is refreshed on every tick, because the snapshot can change at any time.
        updateVisibility();
    }

    private void updateVisibility() {
        // Returns early if called before `init` has created the widgets.
        if (search == null) return;
        int tab = menu.state.tab(); boolean detail = menu.state.detail() != null; boolean sell = tab == 1;
        for (int i=0;i<tabs.size();i++) {
            // The current tab's button is disabled. While the market is unavailable, only Inbox
            // (index 3) stays enabled and the other tabs get a tooltip.
            tabs.get(i).active = i != tab && (i == 3 || menu.state.available());
            tabs.get(i).setTooltip(i != 3 && !menu.state.available() ? Tooltip.create(Component.translatable("kuronomics.property.unavailable")) : null);
        }
        search.setVisible(tab == 0 && !detail); sortButton.visible = tab == 0 && !detail;
        search.setEditable(menu.state.available());
        sortButton.active = menu.state.available();
        sortButton.setMessage(Component.literal(switch (menu.state.sort()) { case 1 -> "Price: low-high"; case 2 -> "Price: high-low"; case 3 -> "Size: small-large"; case 4 -> "Size: large-small"; default -> "Newest"; }));
        // Paging applies to Catalog, My Listings and Inbox. Next is enabled while (page + 1) ×
        // pageSize < total: page 1 with size 4 and total 9 gives 8 < 9, so it is enabled; with
        // total 8 it is not.
        boolean paged = (tab == 0 || tab == 2 || tab == 3) && !detail; int pageSize = tab == 3 ? 5 : CATALOG_ROWS;
        for (int i=0;i<pageButtons.size();i++) { Button b=pageButtons.get(i); b.visible=paged; b.active=paged && (i==0?menu.state.page()>0:(menu.state.page()+1)*pageSize < menu.state.total()); }
        // Row buttons appear only for rows that actually hold a listing.
        for (int i=0;i<rowButtons.size();i++) { boolean visible=(tab==0 || tab==2)&&!detail&&i<menu.state.listings().size(); rowButtons.get(i).visible=visible; rowButtons.get(i).active=visible; }
        // The property arrows need more than one property, while Create (index 2) needs only one.
        for (int i=0;i<sellButtons.size();i++) { Button b=sellButtons.get(i); b.visible=sell && !detail; b.active=b.visible && menu.state.available() && menu.state.property()!=null && (i==2 || menu.state.propertyCount()>1); }
        // A detail opened on My Listings is editable, and Close shows for any detail. Buy shows
        // only for a Catalog detail and is disabled for the owner. `detail()` is read only after
        // `visible` confirms a detail is open.
        boolean edit=detail&&tab==2; for(Button b:detailButtons) b.visible=detail&&(b==detailButtons.get(2)||edit); buyButton.visible=detail&&tab==0; buyButton.active=buyButton.visible&&menu.state.available()&&!menu.state.detail().owner();
        buyButton.setTooltip(buyButton.visible && !buyButton.active ? Tooltip.create(Component.literal(menu.state.detail().owner() ? "You cannot buy your own property." : "This listing is unavailable.")) : null);
        // The form shows when editing a listing or on the Sell tab with a property. It is editable
        // only if the market is also available.
        boolean formVisible = edit || (sell && menu.state.available() && menu.state.property()!=null); listingName.setVisible(formVisible); location.setVisible(formVisible); price.setVisible(formVisible); description.setVisible(formVisible);
        boolean formEditable = menu.state.available() && (edit || sell && menu.state.property()!=null); listingName.setEditable(formEditable); location.setEditable(formEditable); price.setEditable(formEditable); description.setEditable(formEditable);
    }

    @Override protected void renderBg(GuiGraphics g,float tick,int mouseX,int mouseY){
        // The main background is always drawn, then one overlay: the detail panel, the Sell panel
        // (or its unavailable variant), five inbox rows, or one card per listing.
        BACKGROUND.draw(g, leftPos, topPos);
        if (menu.state.detail() != null) DETAIL_BACKGROUND.draw(g, leftPos + 8, topPos + 34);
        else if (menu.state.tab() == 1) (menu.state.available() ? DETAIL_BACKGROUND : UNAVAILABLE_BACKGROUND).draw(g, leftPos + 8, topPos + 34);
        else if (menu.state.tab() == 3) for(int i=0;i<5;i++) INBOX_ROW_BACKGROUND.draw(g, leftPos + 8, topPos + 39 + i * 30);
        else for(int i=0;i<menu.state.listings().size();i++) CARD_BACKGROUND.draw(g, leftPos + 8, topPos + CARD_TOP + i * CARD_STEP);
    }

    @Override protected void renderLabels(GuiGraphics g,int mouseX,int mouseY){
        RealEstateSnapshot snapshot=menu.state;
        // Unavailability overrides every other view. On the Sell tab, only the translated heading
        // is shown.
        if (!snapshot.available()) { g.drawCenteredString(font, Component.translatable("kuronomics.property.unavailable"), imageWidth/2, 64, ERROR_RED); if (snapshot.tab()!=1) g.drawCenteredString(font, "Property market browsing is unavailable.", imageWidth/2, 81, 0xFF777777); }
        else if(snapshot.detail()!=null) renderDetail(g,snapshot.detail());
        else switch(snapshot.tab()){case 0,2->renderListings(g); case 1->renderSell(g); case 3->renderInbox(g);}
        // The page count is rounded up and at least 1: total 9 with size 4 gives (9 + 3) / 4 = 3,
        // and total 0 gives 1. A negative balance is drawn red. The status line prefers the local
        // error, and server status is green only if it contains "success".
        if(snapshot.detail()==null&&(snapshot.tab()==0||snapshot.tab()==2||snapshot.tab()==3)){int size=snapshot.tab()==3?5:CATALOG_ROWS;int pages=Math.max(1,(snapshot.total()+size-1)/size);g.drawCenteredString(font,(snapshot.page()+1)+" / "+pages,306,206,MUTED);if(snapshot.tab()==0||snapshot.tab()==3) g.drawString(font,ellipsize("Balance: "+Money.format(snapshot.balance()),225),8,206,snapshot.balance()>=0?PRICE_GREEN:ERROR_RED,false);} String message=localError.isBlank()?snapshot.status():localError; boolean success=localError.isBlank() && message.contains("success"); if(!message.isBlank()) g.drawCenteredString(font,font.plainSubstrByWidth(message,320),imageWidth/2,220,success?PRICE_GREEN:ERROR_RED);
    }

    /**
     * The empty-list message depends on the tab and on whether a search query is set.
     */
    private void renderListings(GuiGraphics g){RealEstateSnapshot s=menu.state;if(s.listings().isEmpty()){g.drawCenteredString(font,s.tab()==2?"You have no active listings":(s.query().isBlank()?"No properties currently listed":"No matching properties"),imageWidth/2,111,MUTED);}
        // The price scale is min(1.25, 78 / text width), right-aligned to end at x 285 and
        // vertically centered in the 30-pixel card. For example, a width of 80 gives scale 0.975,
        // a drawn width of 78 and x = 207.
        for(int i=0;i<s.listings().size();i++){RealEstateSnapshot.ListingView l=s.listings().get(i);int y=CARD_TOP+4+i*CARD_STEP;g.drawString(font,ellipsize(l.name(),102),44,y,DARK_BLUE,false);g.drawString(font,ellipsize(l.location(),102),44,y+13,MUTED,false);String amount=Money.format(l.price());float priceScale=Math.min(CATALOG_PRICE_SCALE,78F/Math.max(1,font.width(amount)));int amountX=285-Math.round(font.width(amount)*priceScale);g.drawString(font,ellipsize("by "+l.seller(),52),151,y,MUTED,false);g.drawString(font,ellipsize(l.width()+" × "+l.length(),52),151,y+13,MUTED,false);float priceY=CARD_TOP+i*CARD_STEP+(CARD_HEIGHT-9F*priceScale)/2F;drawScaledString(g,amount,amountX,priceY,PRICE_GREEN,priceScale);}}
    /**
     * Shows the selected property's name, its position among the seller's properties, and its
     * size; the form labels follow.
     */
    private void renderSell(GuiGraphics g){RealEstateSnapshot s=menu.state;if(s.property()==null){g.drawCenteredString(font,"You have no eligible properties",imageWidth/2,111,ERROR_RED);return;}RealEstateSnapshot.PropertyView p=s.property();g.drawCenteredString(font,font.plainSubstrByWidth(p.name(),245),imageWidth/2,42,DARK_BLUE);g.drawCenteredString(font,(s.propertyIndex()+1)+" / "+s.propertyCount()+"  •  "+p.width()+" × "+p.length(),imageWidth/2,57,MUTED);
        renderTaxPreview(g,s.taxBasisPoints(),17,78);g.drawString(font,"Name",17,97,MUTED,false);g.drawString(font,"Location",17,120,MUTED,false);g.drawString(font,"Sale price",17,143,MUTED,false);g.drawString(font,"Description",17,166,MUTED,false);}
    /**
     * The basis points shown with two decimals and trailing zeros stripped: 250 → "2.5%", 500 →
     * "5%". If the price field does not parse, gross, tax and net stay as dashes.
     */
    private void renderTaxPreview(GuiGraphics g,int taxBps,int x,int y){String rate=BigDecimal.valueOf(taxBps,2).stripTrailingZeros().toPlainString()+"%";String gross="—",tax="—",net="—";try{long amount=Money.parseDisplay(price.getValue());var b=MarketplaceTaxService.calculate(MarketplaceTaxService.SourceType.REAL_ESTATE_SALE,amount,taxBps);gross=Money.format(b.gross());tax=Money.format(b.tax());net=Money.format(b.net());}catch(RuntimeException ignored){}drawFinancials(g,x,y,gross,"Tax "+rate+" "+tax,net);}
    /**
     * On My Listings, the detail shows form labels and a tax breakdown of the stored price rather
     * than the typed one. Otherwise it shows read-only seller, location, size, description and an
     * enlarged price.
     */
    private void renderDetail(GuiGraphics g,RealEstateSnapshot.ListingView v){g.drawString(font,ellipsize(v.name(),255),17,43,DARK_BLUE,false);if(menu.state.tab()==2){g.drawString(font,"Name",17,97,MUTED,false);g.drawString(font,"Location",17,120,MUTED,false);g.drawString(font,"Price",17,143,MUTED,false);g.drawString(font,"Description",17,166,MUTED,false);String rate=BigDecimal.valueOf(v.taxBasisPoints(),2).stripTrailingZeros().toPlainString()+"%";var b=MarketplaceTaxService.calculate(MarketplaceTaxService.SourceType.REAL_ESTATE_SALE,v.price(),v.taxBasisPoints());drawFinancials(g,17,69,Money.format(b.gross()),"Tax "+rate+" "+Money.format(b.tax()),Money.format(b.net()));}else{g.drawString(font,ellipsize("Seller: "+v.seller(),200),17,65,MUTED,false);g.drawString(font,ellipsize("Location: "+v.location(),325),17,80,MUTED,false);g.drawString(font,"Size: "+v.width()+" × "+v.length(),17,95,MUTED,false);g.drawString(font,ellipsize(v.description().isBlank()?"No description":v.description(),325),17,119,TEXT,false);drawScaledString(g,Money.format(v.price()),17,151,PRICE_GREEN,DETAIL_PRICE_SCALE); }}

    /**
     * Scales the text about its top-left point; push and pop keep the transform from affecting
     * later drawing.
     */
    private void drawScaledString(GuiGraphics g, String text, float x, float y, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Places the three segments one after another, with 10-pixel gaps measured from their rendered
     * widths.
     */
    private void drawFinancials(GuiGraphics g, int x, int y, String gross, String tax, String net) {
        String grossText = "Gross " + gross;
        g.drawString(font, grossText, x, y, PRICE_GREEN, false);
        int taxX = x + font.width(grossText) + 10;
        g.drawString(font, tax, taxX, y, ERROR_RED, false);
        g.drawString(font, "Net " + net, taxX + font.width(tax) + 10, y, PRICE_GREEN, false);
    }
    /**
     * The title color follows the event type, and this switch must cover every enum constant.
     * Amounts are right-aligned at x 344, red for purchases and green otherwise.
     */
    private void renderInbox(GuiGraphics g){RealEstateSnapshot s=menu.state;if(s.inbox().isEmpty()){g.drawCenteredString(font,"No market notifications",imageWidth/2,105,0xFF777777);return;}for(int i=0;i<s.inbox().size();i++){RealEstateInboxView e=s.inbox().get(i);int y=44+i*30;int color=switch(e.type()){case PROPERTY_LISTED,PROPERTY_SOLD->0xFF228822;case PROPERTY_PURCHASED,LISTING_CANCELLED,LISTING_INVALIDATED,PROPERTY_TRANSFER_FAILED->ERROR_RED;case PRICE_CHANGED->0xFFAA7700;};g.drawString(font,ellipsize(e.listingName(),155),16,y,color,false);g.drawString(font,ellipsize(e.message(),210),16,y+12,0xFF777777,false);if(e.amount()!=null){String amount=Money.format(e.amount());g.drawString(font,amount,344-font.width(amount),y,e.type()==RealEstateEventType.PROPERTY_PURCHASED?ERROR_RED:PRICE_GREEN,false);}if(!e.otherPlayer().isBlank())g.drawString(font,ellipsize(e.otherPlayer(),90),253,y+12,0xFF777777,false);}}
    /**
     * Cuts the text so the cut part plus "..." fits within `width`, with the cut width never below
     * zero.
     */
    private String ellipsize(String text,int width){if(font.width(text)<=width)return text;String dots="...";return font.plainSubstrByWidth(text,Math.max(0,width-font.width(dots)))+dots;}
    /**
     * Swallows the inventory key while a text field has focus, so typing that letter does not
     * close the screen.
     */
    @Override public boolean keyPressed(int keyCode,int scanCode,int modifiers){if(getFocused() instanceof EditBox box&&box.isFocused()&&minecraft!=null&&minecraft.options.keyInventory.matches(keyCode,scanCode))return true;return super.keyPressed(keyCode,scanCode,modifiers);}
    /**
     * Tooltips are drawn after the widgets so they appear on top.
     */
    @Override public void render(GuiGraphics g,int mouseX,int mouseY,float partialTick){super.render(g,mouseX,mouseY,partialTick);renderTooltip(g,mouseX,mouseY);}
}
