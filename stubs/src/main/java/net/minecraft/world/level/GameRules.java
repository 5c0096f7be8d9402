// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.world.level;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new TreeMap<>(Comparator.comparing(Key::getId));
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        synchronized (GAME_RULE_TYPES) { GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule())); }
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (GAME_RULE_TYPES) {
            if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    /** Each registered rule with its type, by name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        synchronized (GAME_RULE_TYPES) { GAME_RULE_TYPES.forEach((key, type) -> visitor.visit((Key) key, (Type) type)); }
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {}
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Rules registered after this GameRules was built start at their default.
        return (T) rules.computeIfAbsent(key, ignored -> { synchronized (GAME_RULE_TYPES) { return GAME_RULE_TYPES.get(key).createRule(); } });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) { this.id = id; this.category = category; }

        public String getId() { return id; }

        public Category getCategory() { return category; }

        @Override public String toString() { return id; }

        @Override public boolean equals(Object other) { return this == other || other instanceof Key<?> key && key.id.equals(id); }

        @Override public int hashCode() { return id.hashCode(); }
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static class Type<T extends Value<T>> {
        private final Supplier<ArgumentType<?>> argument;
        private final Function<Type<T>, T> constructor;

        Type(Supplier<ArgumentType<?>> argument, Function<Type<T>, T> constructor) { this.argument = argument; this.constructor = constructor; }

        public RequiredArgumentBuilder<CommandSourceStack, ?> createArgument(String name) { return Commands.argument(name, argument.get()); }

        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        public Value(Type<T> type) { this.type = type; }

        protected abstract void updateFromArgument(CommandContext<CommandSourceStack> context, String paramName);

        /**
         * Does not run the rule's change callback afterwards, unlike Minecraft, which notifies the
         * server.
         */
        public void setFromArgument(CommandContext<CommandSourceStack> context, String paramName) { updateFromArgument(context, paramName); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(BoolArgumentType::bool, type -> new BooleanValue(type, defaultValue)); }

        @Override protected void updateFromArgument(CommandContext<CommandSourceStack> context, String paramName) {
            value = BoolArgumentType.getBool(context, paramName);
        }

        public boolean get() { return value; }

        /**
         * The server argument is ignored and no change callback runs, unlike Minecraft, which
         * notifies its rule listeners.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }

        @Override public String toString() { return Boolean.toString(value); }
    }
}
