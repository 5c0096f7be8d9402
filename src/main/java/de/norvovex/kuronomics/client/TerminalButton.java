/*
 * Flat, colour-themed button used by the terminal screens. It replaces vanilla rendering with two
 * filled rectangles and text, taking every colour from a Palette record of ARGB values.
 * renderWidget picks border, fill and text colours by active and hover state, then calls
 * renderString, which draws BANK buttons with centred unshadowed text and leaves other palettes to
 * the default.
 */
package de.norvovex.kuronomics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

final class TerminalButton extends Button {
	record Palette(int background, int hover, int disabled, int border, int hoverBorder, int disabledBorder, int text,
			int disabledText) {
	}

	static final Palette REAL_ESTATE = new Palette(
			0xFF3E695C, 0xFF4E7D6D, 0xFF55665F,
			0xFF85B39F, 0xFFAAD2C0, 0xFF71857B,
			0xFFF2FFF7, 0xFFCBD8CF
	);
	static final Palette SERVER_SHOP = new Palette(
			0xFF8C7964, 0xFF998670, 0xFF827869,
			0xFFAE9B84, 0xFFBBA98F, 0xFF978A77,
			0xFFF4E0C5, 0xFFC4B5A2
	);
	static final Palette JOB = new Palette(
			0xFF384F6B, 0xFF4B688A, 0xFF526070,
			0xFF7893B2, 0xFFA5BFDD, 0xFF708095,
			0xFFF3F8FF, 0xFFC7D2E1
	);
	static final Palette BANK = new Palette(
			0xFFF0EFEC, 0xFFF8F7F4, 0xFFE4E2DE,
			0xFFC8C5BF, 0xFFD5D2CB, 0xFFCECBC5,
			0xFF514F4B, 0xFF938F88
	);

	private final Palette palette;

	TerminalButton(final Builder builder, final Palette palette) {
		super(builder);
		this.palette = palette;
	}

	@Override
	public void renderString(final GuiGraphics graphics, final Font font, final int color) {
		// Identity check, so only the shared BANK instance gets the custom text.
		if (this.palette != BANK) {
			super.renderString(graphics, font, color);
			return;
		}
		graphics.drawString(
				font,
				this.getMessage(),
				this.getX() + (this.getWidth() - font.width(this.getMessage())) / 2,
				this.getY() + (this.getHeight() - 8) / 2,
				color,
				false
		);
	}

	@Override
	protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		// Disabled buttons never show the hover colours, even when hovered or focused.
		final boolean highlighted = this.active && this.isHoveredOrFocused();
		final int border = !this.active ? this.palette.disabledBorder()
				: highlighted ? this.palette.hoverBorder() : this.palette.border();
		final int background = !this.active ? this.palette.disabled()
				: highlighted ? this.palette.hover() : this.palette.background();
		// The full rectangle in the border colour, then a fill inset by one pixel, leaves a
		// one-pixel border.
		graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), border);
		graphics.fill(
				this.getX() + 1,
				this.getY() + 1,
				this.getX() + this.getWidth() - 1,
				this.getY() + this.getHeight() - 1,
				background
		);
		this.renderString(
				graphics,
				Minecraft.getInstance().font,
				this.active ? this.palette.text() : this.palette.disabledText()
		);
	}
}
