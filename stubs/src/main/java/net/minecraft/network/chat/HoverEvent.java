// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @Nullable public <T> T getValue(Action<T> action) { return this.action == action ? action.type.cast(value) : null; }

    @Override public boolean equals(Object o) { return this == o || o instanceof HoverEvent other && action == other.action && value.equals(other.value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        /**
         * Only show_text exists in this stub; the game also defines show_item and show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", Component.class);
        private final String name;
        private final Class<T> type;

        private Action(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
