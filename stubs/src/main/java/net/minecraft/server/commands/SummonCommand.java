// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** /summon <entity> <pos>: a new entity of that type there. */
public class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Position is required and there is no NBT argument; in the game both are optional, pos
        // defaulting to the sender's.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(context -> spawnEntity(context.getSource(),
                                ResourceLocationArgument.getId(context, "entity"), Vec3Argument.getVec3(context, "pos"))))));
    }

    private static int spawnEntity(CommandSourceStack source, ResourceLocation type, Vec3 pos) throws CommandSyntaxException {
        // No summonable-type or spawnable-bounds checks, which the game makes.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.containsKey(type) ? BuiltInRegistries.ENTITY_TYPE.get(type).create(source.getLevel()) : null;
        if (entity == null) throw ERROR_FAILED.create();
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!source.getLevel().addFreshEntity(entity)) throw ERROR_FAILED.create();
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }
}
