/*
 * Shows an identity document as a card: the layout and texture depend on whether the stack is the
 * driver's-license item, and the field values come from the stack's data tag. The texture is
 * chosen once, in the constructor. Labels and values are read from the data and redrawn every
 * frame.
 */
package de.norvovex.kuronomics.client;

import de.norvovex.kuronomics.item.DocumentItem;
import de.norvovex.kuronomics.item.Prices;
import de.norvovex.kuronomics.menu.DocumentMenu;
import de.norvovex.kuronomics.registry.ModContent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class DocumentScreen extends AbstractContainerScreen<DocumentMenu> {
    private final ResourceLocation texture;

    public DocumentScreen(DocumentMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 188;
        this.imageHeight = 116;
        // Document 4 is the driver's license, all others use the ID card layout
        this.texture = ResourceLocation.fromNamespaceAndPath("kuronomics", "textures/screens/" + (menu.document.is(ModContent.DOCUMENTS.get(4).get()) ? "drivers_license_screen" : "id_card_screen") + ".png");
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int x, int y) {
        g.blit(texture, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
        CompoundTag data = Prices.data(menu.document);
        boolean license = menu.document.is(ModContent.DOCUMENTS.get(4).get());
        // The keys and labels arrays are paired by index, with three fields for a license and four
        // for the ID card.
        String[] keys = license ? new String[]{"name", "date", "status"} : new String[]{"name", "ship", "status", "date"};
        String[] labels = license ? new String[]{"Name:", "Date:", "Occ.:"} : new String[]{"Name:", "City:", "Occ.:", "Date Created:"};
        for (int i = 0; i < keys.length; i++) {
            // The fourth field on the ID card goes lower and further left. The others stack 18
            // pixels apart from y 17.
            int line = i == 3 ? 80 : 17 + 18 * i;
            g.drawString(font, labels[i], i == 3 ? 16 : 61, line, 0xFF3C3C3C, false);
            // The status field holds a job id, which is converted to a display name before
            // drawing.
            String value = keys[i].equals("status") ? DocumentItem.jobDisplayName(data.getString(keys[i])) : data.getString(keys[i]);
            if (keys[i].equals("status")) {
                // Long job names are scaled down to fit 78 pixels instead of being cut; a
                // 156-pixel name gets scale 0.5. Math.max guards against an empty name.
                float scale = Math.min(1.0f, 78.0f / Math.max(1, font.width(value)));
                g.pose().pushPose();
                // The vertical offset centres the smaller text on the row's normal line height.
                g.pose().translate(106.0F, line + (font.lineHeight - font.lineHeight * scale) / 2f, 0.0F);
                g.pose().scale(scale, scale, 1);
                g.drawString(font, value, 0, 0, 0xFF6666FF, false);
                g.pose().popPose();
            } else g.drawString(font, font.plainSubstrByWidth(value, 78), 106, line, 0xFF6666FF, false);
        }
    }
}
