// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    /**
     * The message is fixed English text here, while the game builds it from the translatable key
     * argument.uuid.invalid.
     */
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));

    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int end = reader.getCursor();
        String input = reader.getString();
        while (end < input.length() && "0123456789abcdefABCDEF-".indexOf(input.charAt(end)) >= 0) end++;
        try {
            UUID uuid = UUID.fromString(input.substring(reader.getCursor(), end));
            reader.setCursor(end);
            return uuid;
        } catch (IllegalArgumentException invalid) {
            throw ERROR_INVALID_UUID.createWithContext(reader);
        }
    }
}
