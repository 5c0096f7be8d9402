/*
 * Draws the client screen for the mod's machine menus (ATM, printer, shop, vending and pass
 * reader) and turns button presses into MachineAction packets for the server. init builds the
 * widgets for the current menu kind and ATM page, and renderBg, renderLabels and render draw the
 * texture, text and mailbox tooltips from fields the menu holds. Pressing an ATM page button only
 * sends a "page" action; the cursor position is stored in static fields first so that the next
 * init can move the pointer back to it. Inbox paging never contacts the server: mailboxPage holds
 * it locally, with three entries per page and rows 39 pixels apart.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.block.MachineKind;
import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.mailbox.MailboxDetail;
import de.norvovex.kuronomics.mailbox.MailboxEventType;
import de.norvovex.kuronomics.mailbox.MailboxView;
import de.norvovex.kuronomics.menu.MachineMenu;
import de.norvovex.kuronomics.network.MachineAction;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Every coordinate below is relative to the screen's top-left corner (leftPos, topPos) unless it
 * is added to those explicitly.
 */
public final class MachineScreen extends AbstractContainerScreen<MachineMenu> {
    /**
     * Eight ARGB colors for one machine family: fill, border and text for the normal, hovered and
     * disabled states.
     */
    private record ButtonPalette(int background, int hover, int disabled, int border, int hoverBorder,
                                 int disabledBorder, int text, int disabledText) {}

    private static final ButtonPalette SHOP_BUTTONS = new ButtonPalette(
            0xFF9A775A, 0xFFB18C6B, 0xFF6E5B4B, 0xFFD1B494, 0xFFE4C9A7,
            0xFF8B7664, 0xFF2E2119, 0xFFB8A899);
    private static final ButtonPalette ATM_BUTTONS = new ButtonPalette(
            0xFF5369AF, 0xFF6B80C3, 0xFF4A527C, 0xFF9FAEE0, 0xFFC1CFFF,
            0xFF6D769E, 0xFFF5F7FF, 0xFFBBC4DF);
    private static final ButtonPalette VENDING_BUTTONS = new ButtonPalette(
            0xFF89524B, 0xFFA46358, 0xFF67413D, 0xFFC18A76, 0xFFD8A18B,
            0xFF86625A, 0xFFF8EDE2, 0xFFC7ABA3);
    private static final ButtonPalette PRINTER_BUTTONS = new ButtonPalette(
            0xFF755FA5, 0xFF8B75B9, 0xFF5C5278, 0xFFB9A5D7, 0xFFD2BEEB,
            0xFF817493, 0xFFF8F2FF, 0xFFC8BBD6);

    /**
     * Replaces the vanilla button sprite with a one-pixel border rectangle, an inset background
     * and text colored by the palette.
     */
    private static final class MachineButton extends Button {
        private final ButtonPalette palette;

        private MachineButton(Button.Builder builder, ButtonPalette palette) {
            super(builder);
            this.palette = palette;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // An inactive button always uses the disabled colors, even when the mouse is over it
            // or it has focus.
            boolean highlighted = active && isHoveredOrFocused();
            int border = !active ? palette.disabledBorder()
                    : highlighted ? palette.hoverBorder() : palette.border();
            int background = !active ? palette.disabled()
                    : highlighted ? palette.hover() : palette.background();
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
            g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1,
                    getY() + getHeight() - 1, background);
            renderString(g, Minecraft.getInstance().font,
                    active ? palette.text() : palette.disabledText());
        }
    }

    private final ResourceLocation texture;
    private EditBox amount;
    private int mailboxPage;
    /**
     * Integer.MIN_VALUE means no cursor restore is pending; the fields are static so a position
     * saved on one screen instance can be read by a later one.
     */
    private static int restoreMouseX = Integer.MIN_VALUE;
    private static int restoreMouseY = Integer.MIN_VALUE;
    /**
     * Updated on every render so send can capture the cursor position at the moment a page button
     * is clicked.
     */
    private int lastMouseX;
    private int lastMouseY;

    public MachineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = menu.layout.width(); imageHeight = menu.layout.height();
        // The inventory title sits 12 pixels above the first inventory slot row.
        inventoryLabelY = menu.layout.inventoryY() - 12;
        texture = ResourceLocation.fromNamespaceAndPath("kuronomics", "textures/screens/" + menu.layout.texture() + ".png");
    }

    /**
     * Each action carries a fresh random UUID; a "page" action also records the current cursor
     * position for restoreMouseAfterPageChange.
     */
    private void send(String action, long value) {
        if (action.equals("page")) { restoreMouseX = lastMouseX; restoreMouseY = lastMouseY; }
        PacketDistributor.sendToServer(new MachineAction(menu.containerId,
                action, value, UUID.randomUUID()));
    }
    /**
     * Adds a 20-pixel-high button at an offset from the screen corner, colored by the menu kind;
     * kinds without a palette throw here, so init must not call this for them.
     */
    private Button button(String label, int x, int y, int width, Runnable action) {
        ButtonPalette palette = switch (menu.kind) {
            case ATM -> ATM_BUTTONS; case SHOP, ADMIN_SHOP, SERVER_SHOP, COMPANY_SHOP -> SHOP_BUTTONS;
            case VENDING, ADMIN_VENDING, STACK_VENDING -> VENDING_BUTTONS;
            case PRINTER -> PRINTER_BUTTONS;
            default -> throw new IllegalStateException("No buttons for " + menu.kind);
        };
        return addRenderableWidget(Button.builder(Component.literal(label), b -> action.run())
                .bounds(leftPos + x, topPos + y, width, 20)
                .build(builder -> new MachineButton(builder, palette)));
    }
    @Override protected void init() { super.init();
        if (menu.kind == MachineKind.ATM) { switch (menu.page) {
            // On the overview page a suspended account gets only the Inbox button, without
            // Deposit, Withdraw and Check Management.
            case 0 -> { if (!menu.suspended) { button("Deposit",14,72,103,()->send("page",1)); button("Withdraw",14,99,103,()->send("page",2)); button("Check Management",14,126,103,()->send("page",3)); }
                button("Inbox",144,126,130,()->send("page",4)); }
            // Deposit offers six amounts and Withdraw eleven, laid out in columns of five: index i
            // goes to column i/5 and row i%5, so i=7 lands at x=73, y=84; amounts are grouped
            // German style, so 10000 shows as "10.000$".
            case 1,2 -> {long[] a = menu.page==1?new long[]{1,5,10,50,100,500}:new long[]{1,5,10,50,100,500,1000,5000,10000,50000,100000};
                for(int i=0;i<a.length;i++) {long v=a[i]; button(java.text.NumberFormat.getIntegerInstance(Locale.GERMANY).format(v)+"$",10+i/5*63,30+i%5*27,51,()->send(menu.page==1?"deposit":"withdraw",v));}
                // "Dp. All" sends deposit with value 0; the Back button is a separate statement
                // after the if, so both the deposit and the withdraw page get it.
                if(menu.page==1) button("Dp. All",73,138,51,()->send("deposit",0)); button("Back",176,138,51,()->send("page",0)); }
            case 3 -> {button("Redeem",34,55,40,()->send("redeem",0)); button("Confirm",250,55,40,()->send("validate",0)); button("Print",97,55,51,()->send("blank",0)); button("<",259,154,30,()->send("page",0));}
            // Previous and Next only change the local page index, clamped to 0 and
            // mailboxPages()-1; renderMailbox clamps it again if the list shrinks.
            case 4 -> { button("Previous",14,154,64,()->mailboxPage=Math.max(0,mailboxPage-1));
                button("Next",84,154,50,()->mailboxPage=Math.min(mailboxPages()-1,mailboxPage+1));
                button("Back",239,154,45,()->send("page",0)); }
            default -> {} }
        } else if (menu.kind == MachineKind.PRINTER && menu.manager) {
            // The price is shown with two implied decimals via BigDecimal.valueOf(price, 2), so
            // 1250 shows as "12.50"; a negative price shows as "0".
            amount = new EditBox(font, leftPos + 34, topPos + 10, 110, 20, Component.literal("Price"));
            amount.setMaxLength(18); addRenderableWidget(amount);
            amount.setValue(menu.price < 0 ? "0" : java.math.BigDecimal.valueOf(menu.price, 2).toPlainString());
            amount.setTooltip(Tooltip.create(Component.literal("Price in dollars. Enter 0 to disable printing.")));
            // When Money.parseDisplay throws IllegalArgumentException or ArithmeticException, no
            // packet is sent and the text turns red; a successful send resets it to light gray.
            button("✔",151,10,17,() -> { try { send("price", Money.parseDisplay(amount.getValue())); amount.setTextColor(0xFFE0E0E0); }
                catch (IllegalArgumentException | ArithmeticException ignored) { amount.setTextColor(0xFFFF5555);} }).setTooltip(Tooltip.create(Component.literal("Save printer price")));
        } else if ((menu.kind.shop() || menu.kind.vending()) && menu.manager) {
            // These manager buttons sit 3 pixels right of the texture, outside the drawn image;
            // Remove appears only when the menu allows removal and Collect only on vending
            // machines.
            if (menu.removalAllowed) button("X", imageWidth + 3, imageHeight - 30, 35, () -> send("remove", 0));
            if (menu.kind.vending()) button("$", imageWidth + 3, imageHeight - 52, 35, () -> send("collect", 0));
        }
        restoreMouseAfterPageChange();
    }

    /**
     * Consumes a pending cursor position once and clears the sentinel before scheduling, so a
     * later init does not move the pointer again.
     */
    private void restoreMouseAfterPageChange() {
        if (minecraft == null || restoreMouseX == Integer.MIN_VALUE) return;
        int x = restoreMouseX, y = restoreMouseY; restoreMouseX = Integer.MIN_VALUE; restoreMouseY = Integer.MIN_VALUE;
        // The stored coordinates are in GUI-scaled units, so they are multiplied by the GUI scale
        // to give the window pixel position GLFW expects.
        minecraft.execute(() -> GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(),
                x * minecraft.getWindow().getGuiScale(), y * minecraft.getWindow().getGuiScale()));
    }
    @Override protected void renderBg(GuiGraphics g, float t, int mx, int my) {
        // The texture is drawn at 1:1 with its size taken to equal the layout's width and height.
        g.blit(texture, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        // The inbox page covers the texture with a light panel and a gray top edge, bounded to
        // match the tooltip hit area checked in render.
        if (menu.kind == MachineKind.ATM && menu.page == 4) {
            g.fill(leftPos+8,topPos+7,leftPos+imageWidth-8,topPos+149,0xEEEBEBEB);
            g.fill(leftPos+8,topPos+7,leftPos+imageWidth-8,topPos+8,0xFF777777);
        }
        if (menu.layout.playerInventory()) drawInventorySlots(g, leftPos + menu.layout.inventoryX(), topPos + menu.layout.inventoryY());
    }
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        if (menu.kind == MachineKind.ATM) {
            // Used on the deposit, withdraw and check pages; the overview page picks its own,
            // slightly different red and green.
            int balanceColor = menu.balance < 0 ? 0xFF990033 : 0xFF339900;
            if(menu.page==0){ g.drawString(font,"Balance:",14,9,0xFF3C3C3C,false); g.drawString(font,Money.format(menu.balance),59,9,menu.balance<0?0xFF990000:0xFF009900,false);
                g.drawString(font,"Welcome,",14,27,0xFF3C3C3C,false); g.drawString(font,minecraft.player == null ? "" : minecraft.player.getName().getString(),59,27,0xFF009999,false);
                // Today's date from the local clock in ISO form, right-aligned 10 pixels from the
                // edge.
                String today = java.time.LocalDate.now().toString(); g.drawString(font,today,imageWidth-10-font.width(today),9,0xFF3C3C3C,false);
                if(menu.balance<0) g.drawString(font,"You are currently in debt.",14,45,0xFF660000,false);
                if(menu.suspended) { g.drawString(font,"Your account has been suspended.",59,72,0xFFFF0033,false); g.drawString(font,"Reason:",14,162,0xFF3C3C3C,false);
                    g.drawString(font, font.plainSubstrByWidth(menu.suspensionReason,270),14,171,0xFF996600,false);}}
            else if(menu.page==1||menu.page==2){g.drawString(font,menu.page==1?"Deposit":"Withdraw",10,12,0xFF3C3C3C,false); g.drawString(font,"Bal:",73,12,0xFF3C3C3C,false);
                g.drawString(font,Money.format(menu.balance),100,12,balanceColor,false);}
            else if(menu.page==3){g.drawString(font,"Check Management",7,10,0xFF333333,false); g.drawString(font,"Redeem Check:",7,37,0xFF3C3C3C,false);
                g.drawString(font,"Validate Check:",214,37,0xFF3C3C3C,false); g.drawString(font,"Balance:",133,10,0xFF3C3C3C,false);
                g.drawString(font,Money.format(menu.balance),178,10,balanceColor,false); g.drawString(font,"Print Empty Check:",97,37,0xFF3C3C3C,false);}
            else if(menu.page == 4) renderMailbox(g);
        } else if (menu.kind == MachineKind.PASS_READER && menu.slots.getFirst().hasItem()) {
            // The pass reader shows five string fields from the data tag of the item in the menu's
            // first slot; a missing key gives an empty string.
            CompoundTag data = Prices.data(menu.slots.getFirst().getItem());
            String[] keys={"name","ship","status","date","entry"}, labels={"Name:","City:","Occup:","Created:","Record:"}; int[] y={17,26,35,44,62};
            // The fifth row, Record, starts its label further left at x=19 and allows 170 pixels
            // of text instead of 130.
            for(int i=0;i<keys.length;i++){g.drawString(font,labels[i],i==4?19:64,y[i],0xFF3C3C3C,false); g.drawString(font,font.plainSubstrByWidth(data.getString(keys[i]),i==4?170:130),i==4?64:109,y[i],0xFF6666FF,false);} 
        } else if (menu.kind.shop() || menu.kind.vending()) {
            String heading = menu.kind.shop() ? "Shop" : "Vending Machine";
            // Shops show the balance and the stack mode above the slots; vending machines show the
            // profit to managers only, clipped to 140 pixels.
            if(menu.kind.shop()){ g.drawString(font,heading,(imageWidth - font.width(heading)) / 2,8,0xFF444444,false); g.drawString(font,Money.format(menu.balance),6,70,menu.balance<0?0xFF990033:0xFF00A000,false); g.drawString(font,menu.kind.wholeStack()?"stk":"x1",150,70,0xFF999999,false);}
            else {g.drawString(font,heading,(imageWidth - font.width(heading)) / 2,5,0xFF999999,false); if (menu.manager) g.drawString(font, font.plainSubstrByWidth("Profit: " + Money.format(menu.profit), 140), 8, 111, 0xFF999999, false); g.drawString(font,menu.kind.wholeStack()?"stk":"x1",159,111,0xFF999999,false);} }
    }

    /**
     * Rounds the entry count up to whole pages of three, with at least one page: 7 entries give
     * (7+2)/3 = 3 pages, and 0 entries give 1.
     */
    private int mailboxPages() { return Math.max(1, (menu.mailbox.size() + 2) / 3); }
    private void renderMailbox(GuiGraphics g) {
        // Keeps the page index valid when the mailbox list shrinks between frames.
        mailboxPage = Math.min(mailboxPage, mailboxPages() - 1);
        String heading = "Inbox";
        g.drawString(font, heading, (imageWidth - font.width(heading)) / 2, 12, 0xFF444444, false);
        if (menu.mailbox.isEmpty()) { g.drawCenteredString(font, "No messages yet.", imageWidth / 2, 79, 0xFF777777); return; }
        int first = mailboxPage * 3;
        for (int row = 0; row < 3 && first + row < menu.mailbox.size(); row++) {
            // Entry rows start at y=29 and are 39 pixels apart; render uses the same numbers to
            // map the mouse to an entry.
            MailboxView entry = menu.mailbox.get(first + row); int y = 29 + row * 39;
            g.drawString(font, title(entry.type()), 14, y, titleColor(entry.type()), false);
            // The timestamp is epoch milliseconds, shown in the system default time zone.
            String time = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(entry.createdAt()));
            g.drawString(font, time, imageWidth - 14 - font.width(time), y, 0xFF888888, false);
            renderMailboxSummary(g, entry, 14, y + 10, imageWidth - 28);
            // A stored balance takes the third line; the subject is shown there only when there is
            // no balance.
            if (entry.balance() != null) g.drawString(font, "Balance: " + Money.format(entry.balance()), 14, y + 19, 0xFFAA7700, false);
            else if (!entry.subject().isBlank()) g.drawString(font, font.plainSubstrByWidth(entry.subject(), imageWidth - 28), 14, y + 19, 0xFF888888, false);
            g.fill(14, y + 31, imageWidth - 14, y + 32, 0xFFD0D0D0);
        }
        String page = (mailboxPage + 1) + " / " + mailboxPages(); g.drawString(font, page, 145, 160, 0xFF777777, false);
    }

    /**
     * The switch has no default, so a new MailboxEventType constant must be given a title here
     * before this compiles.
     */
    private static String title(MailboxEventType type) { return switch (type) { case PAYDAY_REPORT -> "PayDay Report"; case DEPOSIT -> "Deposit received";
        case WITHDRAWAL -> "Withdrawal completed"; case PAYMENT_SENT -> "Payment sent"; case PAYMENT_RECEIVED -> "Payment received";
        case RENT_WARNING -> "Rent warning"; case AUCTION_OUTBID -> "Auction outbid"; case AUCTION_NO_BIDS -> "Auction ended";
        case AUCTION_WON -> "Auction won";
        case AUCTION_PAYMENT_COMPLETED -> "Auction paid"; case AUCTION_PAYMENT_TIMEOUT -> "Auction payment failed";
        case AUCTION_SOLD -> "Auction sold"; case AUCTION_RETURNED -> "Auction returned"; case AUCTION_CLAIM_READY -> "Claim ready"; case SYSTEM -> "System message"; }; }
    /**
     * Uses the same color groups as the ChatFormatting choice in mailboxTooltip, so a row and its
     * tooltip title match.
     */
    private static int titleColor(MailboxEventType type) { return switch (type) {
        case PAYDAY_REPORT -> 0xFFBB8800; case DEPOSIT, PAYMENT_RECEIVED, AUCTION_PAYMENT_COMPLETED, AUCTION_SOLD,
             AUCTION_CLAIM_READY -> 0xFF229922;
        case WITHDRAWAL, PAYMENT_SENT, RENT_WARNING, AUCTION_OUTBID, AUCTION_NO_BIDS,
             AUCTION_PAYMENT_TIMEOUT, AUCTION_RETURNED -> 0xFFBB2222;
        case AUCTION_WON -> 0xFFBB8800;
        case SYSTEM -> 0xFF666666; }; }
    /**
     * Draws a type-dependent prefix in red or gray, followed on the same line by a signed amount
     * when the entry has one.
     */
    private void renderMailboxSummary(GuiGraphics g, MailboxView entry, int x, int y, int width) {
        String prefix = switch (entry.type()) { case PAYDAY_REPORT -> "Net change: "; case DEPOSIT -> entry.subject().isBlank() ? "" : entry.subject() + " • ";
            case WITHDRAWAL -> entry.subject().isBlank() ? "" : entry.subject() + " • "; case PAYMENT_SENT -> "To " + entry.otherPlayer() + " • "; case PAYMENT_RECEIVED -> "From " + entry.otherPlayer() + " • "; case RENT_WARNING -> entry.subject() + " • ";
            case AUCTION_OUTBID, AUCTION_NO_BIDS, AUCTION_WON, AUCTION_PAYMENT_COMPLETED, AUCTION_PAYMENT_TIMEOUT,
                 AUCTION_SOLD, AUCTION_RETURNED, AUCTION_CLAIM_READY -> entry.subject() + " • ";
            case SYSTEM -> entry.subject(); };
        // The prefix is clipped 70 pixels short of the row width, leaving room for the amount
        // drawn right after it.
        String clipped = font.plainSubstrByWidth(prefix, Math.max(0, width - 70));
        g.drawString(font, clipped, x, y, entry.type() == MailboxEventType.RENT_WARNING
                || entry.type() == MailboxEventType.AUCTION_OUTBID || entry.type() == MailboxEventType.AUCTION_NO_BIDS
                || entry.type() == MailboxEventType.AUCTION_PAYMENT_TIMEOUT || entry.type() == MailboxEventType.AUCTION_RETURNED
                ? 0xFFAA2222 : 0xFF666666, false);
        if (entry.amount() == null) return;
        // Only PAYDAY_REPORT takes its sign from the amount; deposits and received payments are
        // always "+", withdrawals and sent payments "-", and the rest show none.
        String sign = switch (entry.type()) { case PAYDAY_REPORT -> entry.amount() >= 0 ? "+" : "-";
            case DEPOSIT, PAYMENT_RECEIVED -> "+"; case WITHDRAWAL, PAYMENT_SENT -> "-";
            case RENT_WARNING, AUCTION_OUTBID, AUCTION_NO_BIDS,
                 AUCTION_WON, AUCTION_PAYMENT_COMPLETED, AUCTION_PAYMENT_TIMEOUT, AUCTION_SOLD,
                 AUCTION_RETURNED, AUCTION_CLAIM_READY,
                 SYSTEM -> ""; };
        // A negative amount is negated for display, so -500 becomes 500 after the "-" sign;
        // Long.MIN_VALUE is left as is because negating it would overflow.
        long magnitude = entry.amount() < 0 && entry.amount() != Long.MIN_VALUE ? -entry.amount() : entry.amount();
        g.drawString(font, sign + Money.format(magnitude), x + font.width(clipped), y, 0xFFCC9900, false);
    }
    @Override public void render(GuiGraphics g, int mx, int my, float t) { lastMouseX = mx; lastMouseY = my; super.render(g,mx,my,t); renderTooltip(g,mx,my);
        // The row is (my - topPos - 29) / 39: a mouse at topPos+100 gives 71/39 = 1, the second
        // row, and entry mailboxPage*3+1; integer division truncates toward zero, so y offsets 27
        // and 28 also map to row 0.
        if (menu.kind == MachineKind.ATM && menu.page == 4 && mx >= leftPos+8 && mx < leftPos+imageWidth-8
                && my >= topPos+27 && my < topPos+145) { int row = (my-topPos-29)/39, index = mailboxPage*3+row;
            if (row >= 0 && row < 3 && index < menu.mailbox.size()) g.renderComponentTooltip(font, mailboxTooltip(menu.mailbox.get(index)), mx, my);}}
    /**
     * Draws the 3 by 9 main inventory grid at an 18-pixel pitch, then the hotbar 58 pixels down (a
     * 4-pixel gap) with a darker outline.
     */
    private void drawInventorySlots(GuiGraphics graphics, int x, int y) { for (int row=0;row<3;row++) for (int col=0;col<9;col++) graphics.renderOutline(x+col*18-1,y+row*18-1,18,18,0x88777777);
        for (int col=0;col<9;col++) graphics.renderOutline(x+col*18-1,y+58-1,18,18,0xAA666666); }
    /**
     * While an edit box has focus, the key bound to the inventory is consumed here so typing that
     * character into the price field does not fall through to the default container handling,
     * which closes the screen.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (getFocused() instanceof EditBox box && box.isFocused() && minecraft != null
                && minecraft.options.keyInventory.matches(key, scan)) return true;
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Builds the hover tooltip: colored title, gray subject if present, at most ten detail lines,
     * a count of the rest, and the balance if present; 13 details give ten lines plus "+ 3 more
     * entries".
     */
    private List<Component> mailboxTooltip(MailboxView entry) {
        List<Component> lines = new ArrayList<>();
        MutableComponent title = Component.literal(title(entry.type()));
        ChatFormatting color = switch (entry.type()) {
            case PAYDAY_REPORT -> ChatFormatting.GOLD;
            case DEPOSIT, PAYMENT_RECEIVED, AUCTION_PAYMENT_COMPLETED, AUCTION_SOLD,
                 AUCTION_CLAIM_READY -> ChatFormatting.GREEN;
            case WITHDRAWAL, PAYMENT_SENT, RENT_WARNING, AUCTION_OUTBID, AUCTION_NO_BIDS,
                 AUCTION_PAYMENT_TIMEOUT, AUCTION_RETURNED -> ChatFormatting.RED;
            case AUCTION_WON -> ChatFormatting.GOLD;
            case SYSTEM -> ChatFormatting.GRAY;
        };
        lines.add(title.withStyle(color));
        if (!entry.subject().isBlank()) lines.add(Component.literal(entry.subject()).withStyle(ChatFormatting.GRAY));
        for (MailboxDetail detail : entry.details().stream().limit(10).toList()) {
            // Incoming details are green, outgoing and warning ones red, info gray; a detail with
            // an amount gets it appended in gold after a colon.
            ChatFormatting detailColor = switch (detail.kind()) {
                case INCOMING -> ChatFormatting.GREEN;
                case OUTGOING, WARNING -> ChatFormatting.RED;
                case INFO -> ChatFormatting.GRAY;
            };
            MutableComponent line = Component.literal(detail.label()).withStyle(detailColor);
            if (detail.amount() != null) line.append(Component.literal(": " + Money.format(detail.amount()))
                    .withStyle(ChatFormatting.GOLD));
            lines.add(line);
        }
        if (entry.details().size() > 10) lines.add(Component.literal("+ " + (entry.details().size() - 10)
                + " more entries").withStyle(ChatFormatting.GRAY));
        if (entry.balance() != null) lines.add(Component.literal("Balance: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(Money.format(entry.balance())).withStyle(ChatFormatting.GOLD)));
        return lines;
    }
}
