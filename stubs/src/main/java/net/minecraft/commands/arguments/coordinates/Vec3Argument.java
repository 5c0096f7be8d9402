// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Stand-in for absolute coordinates only (no ~ or ^): x y z, a whole x or z taken at the block's centre. */
public class Vec3Argument implements ArgumentType<Vec3> {
    /**
     * The message is fixed English text here, while the game uses the translatable key
     * argument.pos3d.incomplete.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Vec3.class); }

    /**
     * This yields the final Vec3 while parsing, while the game's argument yields coordinates that
     * getVec3 resolves against the command source.
     */
    @Override public Vec3 parse(StringReader reader) throws CommandSyntaxException {
        double x = coordinate(reader, true);
        expectSpace(reader);
        double y = coordinate(reader, false);
        expectSpace(reader);
        return new Vec3(x, y, coordinate(reader, true));
    }

    private static double coordinate(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        return centerCorrect && reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0 ? value + 0.5 : value;
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw ERROR_NOT_COMPLETE.createWithContext(reader);
        reader.skip();
    }
}
