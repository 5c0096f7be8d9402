/*
 * Static table of screen geometry per machine type. of picks the panel size, background texture
 * name and player inventory origin, choosing by page for the ATM. slotX and slotY place machine
 * slots, laying vending and shop slots out in grids.
 */
package de.norvovex.kuronomics.menu;

import de.norvovex.kuronomics.block.MachineKind;

public record MachineLayout(int width, int height, String texture, int inventoryX, int inventoryY, boolean playerInventory) {
	public static MachineLayout of(MachineKind kind, int page) {
		// Pages 1 and 2 hide the player inventory and page 3 shows it; any other page gets the
		// main ATM screen.
		if (kind == MachineKind.ATM) return switch (page) {
		case 1 -> new MachineLayout(237, 176, "atm_deposit", 0, 0, false);
		case 2 -> new MachineLayout(237, 176, "atm_withdraw", 0, 0, false);
		case 3 -> new MachineLayout(303, 190, "atm_checks", 72, 96, true);
		default -> new MachineLayout(299, 188, "atm", 0, 0, false);
		};
		if (kind.vending()) return new MachineLayout(175, 213, kind == MachineKind.VENDING ? "vending_gui" : kind == MachineKind.STACK_VENDING ? "stack_vending_gui" : "creative_vending_gui", 8, 126, true);
		if (kind.shop()) return new MachineLayout(176, 166, kind == MachineKind.SHOP || kind == MachineKind.COMPANY_SHOP ? "shop_gui_common" : kind == MachineKind.ADMIN_SHOP ? "shop_gui" : "shop_gui_server", 8, 84, true);
		if (kind == MachineKind.PRINTER) return new MachineLayout(176, 120, "printer_gui", 8, 38, true);
		return new MachineLayout(255, 169, "check_pass", 48, 85, true);
	}

	public static int slotX(MachineKind kind, int slot) {
		// ATM slots index a four-entry table, so valid ATM slots are 0 to 3. Vending uses 7
		// columns 18 pixels apart, so vending slot 8 is column 1 at x 43.
		if (kind == MachineKind.ATM) return new int[]{8, 260, 224, 161}[slot];
		if (kind.vending()) return 25 + (slot % 7) * 18;
		if (kind.shop()) return 7 + (slot % 9) * 18;
		if (kind == MachineKind.PRINTER) return 7;
		return 29;
	}

	public static int slotY(MachineKind kind, int slot) {
		if (kind == MachineKind.ATM) return slot == 1 ? 83 : 56;
		// Vending rows are 27 pixels apart, so vending slot 8 is row 1 at y 49; shop rows are 18
		// apart with 9 columns.
		if (kind.vending()) return 22 + (slot / 7) * 27;
		if (kind.shop()) return 26 + (slot / 9) * 18;
		if (kind == MachineKind.PRINTER) return 12;
		return 27;
	}
}
