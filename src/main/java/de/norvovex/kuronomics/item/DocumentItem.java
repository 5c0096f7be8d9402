/*
 * Turns a pass item into an identity document bound to one player, stored in the stack's custom
 * data. On the server, using an unbound pass binds it to the user, and a sneaking owner refreshes
 * it; any other use opens DocumentMenu. Binding writes the owner's UUID and name, an issue date, a
 * city or license label, the job status from JobService and the account entry. The tooltip reads
 * the same keys back.
 */
package de.norvovex.kuronomics.item;

import de.norvovex.kuronomics.economy.EconomyService;
import de.norvovex.kuronomics.economy.data.Account;
import de.norvovex.kuronomics.economy.data.EconomyLedger;
import de.norvovex.kuronomics.event.EconomyEvents;
import de.norvovex.kuronomics.jobs.JobService;
import de.norvovex.kuronomics.menu.DocumentMenu;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class DocumentItem extends Item {
    private final int color;

    public DocumentItem(Item.Properties properties, int color) {
        super(properties);
        this.color = color;
    }

    @Override
    public Component getName(ItemStack stack) {
        // copy() gives a mutable component, so the light-purple style is applied without changing
        // the component that super returns.
        return super.getName(stack).copy().withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Prices.data hands back a copy of the tag, so this read cannot alter the stack.
            CompoundTag old = Prices.data(stack);
            // && binds tighter than ||. Anyone may bind a pass whose uuid is empty, but only its
            // owner refreshes it, and only while sneaking. Every other case, such as someone
            // else's pass or the owner standing, falls through to the menu.
            if (old.getString("uuid").isEmpty() || player.isShiftKeyDown() && old.getString("uuid").equals(player.getStringUUID()))
            {
                EconomyService economy = new EconomyService(EconomyLedger.get(serverPlayer.server));
                Account account = economy.account(player.getUUID());
                CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
                    t.putString("uuid", player.getStringUUID());
                    t.putString("name", player.getGameProfile().getName());
                    // The date is written only once, so refreshing a pass keeps its first issue
                    // date, in ISO yyyy-MM-dd form.
                    if (!t.contains("date")) t.putString("date", LocalDate.now().toString());
                    // Values of color below 4 pick a city name from config. Any other value labels
                    // the pass as a driver's license.
                    t.putString("ship", color < 4 ? EconomyEvents.config().city(color) : "Driver's License");
                    t.putString("status", JobService.get(serverPlayer.server).displayName(account));
                    t.putString("entry", account.entry());
                });
                player.displayClientMessage(Component.literal("Pass successfully validated.").withStyle(ChatFormatting.GREEN), true);
                level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1F, 1F);
            }
            else DocumentMenu.open(serverPlayer, stack);
        }
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag data = Prices.data(stack);
        for (String key : new String[] {"name", "date", "ship", "status", "entry"}) {
            // status is stored with a job summary attached, which jobDisplayName strips before
            // display.
            String value = key.equals("status") ? jobDisplayName(data.getString(key)) : data.getString(key);
            // Blank values are skipped, so an unbound pass shows no extra lines.
            if (!value.isBlank()) tooltip.add(Component.literal(value).withStyle(ChatFormatting.BLUE));
        }
    }

    /**
     * Cuts status at the " | STATIC | " marker if present, otherwise at " | TASK_BASED | ". For
     * example, "Farmer | TASK_BASED | 3 tasks" becomes "Farmer". Text with neither marker is
     * returned unchanged.
     */
    public static String jobDisplayName(String status) {
        int staticMode = status.indexOf(" | STATIC | ");
        int taskMode = status.indexOf(" | TASK_BASED | ");
        int summaryStart = staticMode >= 0 ? staticMode : taskMode;
        return summaryStart >= 0 ? status.substring(0, summaryStart) : status;
    }
}
