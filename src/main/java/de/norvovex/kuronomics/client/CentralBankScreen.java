/*
 * Shows the central bank's state from the menu's current BankSnapshot and turns clicks into
 * BankAction packets sent to the server. The screen has two modes, chosen by whether the
 * snapshot's category is empty: an overview that lists the metrics, and a paged history for one
 * category with five rows per page. updateControls runs after init and on every container tick, so
 * button labels, positions and enabled states follow whatever snapshot the menu holds. The metric
 * list is filtered and cached per snapshot object, and the drawing, hit-testing and tooltip code
 * all read that same list, so a row index means the same thing everywhere.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.economy.Money;
import de.norvovex.kuronomics.menu.CentralBankMenu;
import de.norvovex.kuronomics.network.BankAction;
import de.norvovex.kuronomics.network.BankSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CentralBankScreen extends AbstractContainerScreen<CentralBankMenu> {
    private static final ScreenBackground BACKGROUND =
            new ScreenBackground("central_bank", 300, 210);
    private static final int TEXT = 0xFF39444C;
    private static final int MUTED = 0xFF667078;
    private static final int GREEN = 0xFF34733B;
    private static final int RED = 0xFFAA3030;
    private Button previous, next, back, period;
    /**
     * The snapshot that visibleMetrics was built from, compared by reference to tell when the menu
     * has received a new snapshot.
     */
    private BankSnapshot metricSnapshot;

    public CentralBankScreen(CentralBankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 300;
        this.imageHeight = 210;
        // Moving the inventory label far below the panel keeps the inherited label from being
        // drawn.
        this.inventoryLabelY = 10_000;
    }

    /**
     * Every button sits on the same row, 182 pixels below topPos, so it must be called after
     * topPos has been set in init.
     */
    private Button button(String text, int x, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), b -> action.run())
                .bounds(leftPos + x, topPos + 182, width, 20)
                .build(builder -> new TerminalButton(builder, TerminalButton.BANK)));
    }

    private void send(String action) {
        // Each call creates a new random UUID, so two clicks on the same action send different
        // ids.
        PacketDistributor.sendToServer(new BankAction(menu.containerId, action, UUID.randomUUID()));
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel with 14 extra pixels below it for the status line, and never lets it
        // go above the screen. For example, a height of 240 gives (240 - 210 - 14) / 2 = 8.
        topPos = Math.max(0, (height - imageHeight - 14) / 2);
        previous = button("<", 16, 24, () -> send("previous"));
        next = button(">", 44, 24, () -> send("next"));
        period = button("Today", 16, 112, () -> send("period"));
        // The category is read when the button is clicked, not when it is built, so the same
        // button sends "refresh" in the overview and "main" in history mode.
        back = button("Refresh", 136, 70, () -> send(menu.state.category().isEmpty() ? "refresh" : "main"));
        button("Close", 214, 70, () -> send("close"));
        updateControls();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateControls();
    }

    private void updateControls() {
        // The buttons only exist after init has run; until then there is nothing to update.
        if (previous == null) return;
        BankSnapshot s = menu.state;
        boolean history = !s.category().isEmpty();
        previous.visible = next.visible = history;
        previous.active = s.page() > 0;
        // Next is enabled only while rows remain beyond the current page of five. On page 1 with
        // total 12, 2 * 5 = 10 < 12, so it is active; with total 10 it is not.
        next.active = (s.page() + 1) * 5 < s.total();
        // In history mode the period button shrinks and moves right of the < and > buttons, which
        // cover x 16–40 and 44–68.
        period.setX(leftPos + (history ? 77 : 16));
        period.setWidth(history ? 51 : 112);
        period.setMessage(Component.literal(s.window()
                ? (history ? s.historyDays() + " days" : "Last " + s.historyDays() + " days")
                : "Today"));
        back.setMessage(Component.literal(history ? "Back" : "Refresh"));
    }

    private String clip(String text, int width) {
        // The width of the ellipsis is subtracted first, so the clipped text plus "…" still fits
        // within width.
        return font.width(text) <= width ? text
                : font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    private void text(GuiGraphics g, String value, int x, int y, int color) {
        g.drawString(font, value, x, y, color, false);
    }

    private void right(GuiGraphics g, String value, int x, int y, int color) {
        text(g, value, x - font.width(value), y, color);
    }

    private int amountColor(String value) {
        // Colour depends only on the leading sign character; any value without a sign is shown
        // muted.
        return value.startsWith("-") ? RED : value.startsWith("+") ? GREEN : MUTED;
    }

    private List<BankSnapshot.Metric> visibleMetrics = List.of();

    /**
     * The list is rebuilt only when menu.state is a different object. A tax_refunds metric with no
     * payments is hidden, which shifts every later row's index.
     */
    private List<BankSnapshot.Metric> metrics() {
        if (metricSnapshot != menu.state) {
            metricSnapshot = menu.state;
            visibleMetrics = menu.state.metrics().stream()
                    .filter(m -> !m.id().equals("tax_refunds") || m.payments() > 0)
                    .toList();
        }
        return visibleMetrics;
    }

    private int metricAt(double x, double y) {
        // Takes panel-relative coordinates. Rows are 12 pixels high from y 81, so y 100 gives (100
        // - 81) / 12 = 1. Anything below the last metric returns -1.
        if (x < 14 || x >= 286 || y < 81) return -1;
        int index = (int) ((y - 81) / 12);
        return index < metrics().size() ? index : -1;
    }

    private void centered(GuiGraphics g, String value, int center, int y, int color) {
        text(g, value, center - font.width(value) / 2, y, color);
    }

    private String categoryLabel() {
        // Searches the unfiltered metrics, so a hidden metric still has its label here. If no
        // metric matches, it falls back to "History".
        return menu.state.metrics().stream().filter(m -> m.id().equals(menu.state.category()))
                .map(BankSnapshot.Metric::label).findFirst().orElse("History");
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int x, int y) {
        BACKGROUND.draw(g, leftPos, topPos);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        BankSnapshot s = menu.state;
        // Drawing here is relative to leftPos/topPos. This is why hover checks subtract those
        // offsets from the mouse position.
        centered(g, "Central Bank" + (s.window() && s.category().isEmpty()
                ? " · Last " + s.historyDays() + " days" : ""), 150, 12, TEXT);
        if (s.partial()) text(g, "*", 278, 12, 0xFFA66B15);
        text(g, "STATE TREASURY", 16, 31, MUTED);
        String position = clip(s.position(), 150);
        right(g, position, 284, 31, s.rank() >= 3 ? 0xFFB86D10 : 0xFF326AA5);
        centered(g, Money.format(s.balance()), 150, 47, s.balance() < 0 ? RED : GREEN);
        text(g, "Today · net change", 16, 65, MUTED);
        // Unlike amountColor, this tests for a minus sign anywhere in the value, and anything else
        // is shown green.
        right(g, s.dailyNet(), 276, 65, s.dailyNet().contains("-") ? RED : GREEN);
        if (s.category().isEmpty()) {
            List<BankSnapshot.Metric> metrics = metrics();
            for (int i = 0; i < metrics.size(); i++) {
                BankSnapshot.Metric m = metrics.get(i);
                int y = 82 + i * 12;
                // Uses the same hit test as mouseClicked, so the highlighted row is the one a
                // click would open.
                boolean hovered = metricAt(mouseX - leftPos, mouseY - topPos) == i;
                if (hovered) g.fill(14, y - 1, 286, y + 11, 0xFFF5F4F0);
                text(g, m.label(), 20, y + 1, TEXT);
                right(g, m.net(), 276, y + 1, amountColor(m.net()));
                if (hovered) text(g, "›", 278, y + 1, MUTED);
            }
        } else {
            text(g, clip(categoryLabel() + " · " + (s.window()
                    ? "Last " + s.historyDays() + " days" : "Today"), 210), 16, 76, TEXT);
            // Page count is ceil(total / 5), with at least 1. A total of 0 shows 1/1, and a total
            // of 11 gives (11 + 4) / 5 = 3.
            right(g, (s.page() + 1) + "/" + Math.max(1, (s.total() + 4) / 5), 284, 76, MUTED);
            if (s.history().isEmpty())
                g.drawCenteredString(font, "No activity in this period", 150, 120, MUTED);
            for (int i = 0; i < s.history().size(); i++) {
                BankSnapshot.Row row = s.history().get(i);
                int y = 86 + i * 18;
                badge(g, row, 17, y);
                String value = row.net();
                int valueWidth = font.width(value);
                // Wider amounts leave less room for the name, but the name always keeps at least
                // 30 pixels.
                text(g, clip(row.name(), Math.max(30, 240 - valueWidth)), 38, y, TEXT);
                right(g, value, 282, y, amountColor(value));
                // A row whose incoming amount is the formatted zero only has outgoing flow, and
                // the reverse. Only rows with both directions show the two amounts.
                String detail = row.incoming().equals("$0,00")
                        ? "Received from bank · " + row.payments() + " payments"
                        : row.outgoing().equals("$0,00")
                        ? "Paid to bank · " + row.payments() + " payments"
                        : "In " + row.incoming() + "  ·  Out " + row.outgoing();
                text(g, clip(detail, 244), 38, y + 9, MUTED);
            }
        }
    }

    private void badge(GuiGraphics g, BankSnapshot.Row row, int x, int y) {
        if (row.kind().equals("PLAYER")) {
            // Without a connection or a player-list entry, the owner's UUID picks a default skin.
            PlayerInfo info = minecraft.getConnection() == null ? null
                    : minecraft.getConnection().getPlayerInfo(row.owner());
            PlayerFaceRenderer.draw(g, info == null ? DefaultPlayerSkin.get(row.owner()) : info.getSkin(), x, y, 16);
        } else {
            int color = row.archived() ? 0xFF7A8187 : row.kind().equals("COMPANY") ? 0xFF426B89 : 0xFF956F33;
            g.fill(x, y, x + 16, y + 16, color);
            // Archived rows override the kind and show a grey "…" badge.
            String letter = row.archived() ? "…" : row.kind().equals("COMPANY") ? "C" : "B";
            g.drawCenteredString(font, letter, x + 8, y + 4, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Only a left click in the overview on a metric row opens its category. Every other click
        // reaches the buttons through super.
        if (button == 0 && menu.state.category().isEmpty()) {
            int index = metricAt(x - leftPos, y - topPos);
            if (index >= 0) {
                send("cat_" + metrics().get(index).id());
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float tick) {
        super.render(g, x, y, tick);
        renderTooltip(g, x, y);
        BankSnapshot s = menu.state;
        // The daily-limit tooltip covers the treasury line and appears only when the snapshot is
        // limited.
        if (x >= leftPos + 16 && x < leftPos + 284 && y >= topPos + 31 && y < topPos + 41 && s.limited()) {
            g.renderTooltip(font, Component.literal("Daily remaining · Pay: "
                    + Money.format(s.payRemaining()) + " · Debit: " + Money.format(s.debitRemaining())), x, y);
        }
        if (s.category().isEmpty()) {
            List<BankSnapshot.Metric> metrics = metrics();
            for (int i = 0; i < metrics.size(); i++) {
                // These bounds match metricAt's 12-pixel rows starting at y 81.
                if (x >= leftPos + 14 && x < leftPos + 286 && y >= topPos + 81 + i * 12 && y < topPos + 93 + i * 12) {
                    BankSnapshot.Metric m = metrics.get(i);
                    g.renderTooltip(font, List.of(
                            Component.literal(m.label() + " · " + m.payments() + " payments"),
                            Component.literal("Bank income: " + m.incoming()),
                            Component.literal("Bank expenses: " + m.outgoing()),
                            Component.literal("Click to view totals by account")), Optional.empty(), x, y);
                }
            }
        } else {
            for (int i = 0; i < s.history().size(); i++) {
                // Each 18-pixel band starts one pixel above the row drawn at 86 + i * 18 and spans
                // the badge and the detail line.
                if (x >= leftPos + 14 && x < leftPos + 286 && y >= topPos + 85 + i * 18 && y < topPos + 103 + i * 18) {
                    BankSnapshot.Row row = s.history().get(i);
                    g.renderTooltip(font, List.of(
                            Component.literal(row.name() + " · " + row.payments() + " payments"),
                            Component.literal("Paid to bank: " + row.incoming()),
                            Component.literal("Received from bank: " + row.outgoing()),
                            Component.literal("Net to bank: " + row.net())), Optional.empty(), x, y);
                }
            }
        }
        // This area surrounds the "*" drawn at (278, 12) when the history is partial.
        if (s.partial() && x >= leftPos + 270 && x < leftPos + 288 && y >= topPos + 8 && y < topPos + 25)
            g.renderTooltip(font, Component.literal("Partial history: earlier activity was recorded before this categorized view existed."), x, y);
        if (!s.status().isEmpty()) {
            // The status is drawn below the panel, in the 14 pixels kept free in init. It is moved
            // up if needed so it stays above the bottom edge of the screen.
            String statusText = clip(s.status(), width - 16);
            text(g, statusText, Math.max(8, leftPos + 8), Math.min(topPos + imageHeight + 4,
                    height - font.lineHeight - 2), 0xFFFFAAAA);
        }
    }
}
