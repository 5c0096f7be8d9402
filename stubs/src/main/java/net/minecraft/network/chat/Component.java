// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    FormattedCharSequence getVisualOrderText();

    @Override default String getString() { return FormattedText.super.getString(); }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    @Override default <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = getContents().visit(acceptor, style);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(acceptor, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override default <T> Optional<T> visit(ContentConsumer<T> acceptor) {
        Optional<T> result = getContents().visit(acceptor);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(acceptor);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    /** The game's JSON text form: a bare string for plain text, else an object with text/translate, style and extra. */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here; the game encodes and decodes through its
         * component codec with registry-aware ops.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return serialize(component).toString(); }

        @Nullable public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : deserialize(element);
        }

        private static JsonElement serialize(Component component) {
            Style style = component.getStyle();
            ComponentContents contents = component.getContents();
            if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) return new JsonPrimitive(plain.text());
            JsonObject json = new JsonObject();
            if (contents instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.getKey());
                if (translatable.getFallback() != null) json.addProperty("fallback", translatable.getFallback());
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        if (arg instanceof Component text) with.add(serialize(text));
                        else if (arg instanceof Number number) with.add(number);
                        else if (arg instanceof Boolean bool) with.add(bool);
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            } else {
                // Contents other than plain text and translatable become an empty text here; the
                // game writes score, selector, keybind and nbt contents in their own forms.
                json.addProperty("text", contents instanceof PlainTextContents plain ? plain.text() : "");
            }
            if (style.getColor() != null) json.addProperty("color", style.getColor().toString());
            // Unset fields are left out; an explicit false is kept (item names switch italics off that way).
            if (!style.withBold(null).equals(style)) json.addProperty("bold", style.isBold());
            if (!style.withItalic(null).equals(style)) json.addProperty("italic", style.isItalic());
            if (!style.withUnderlined(null).equals(style)) json.addProperty("underlined", style.isUnderlined());
            if (style.isStrikethrough()) json.addProperty("strikethrough", true);
            if (style.isObfuscated()) json.addProperty("obfuscated", true);
            if (style.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.getClickEvent().getAction().toString());
                click.addProperty("value", style.getClickEvent().getValue());
                json.add("clickEvent", click);
            }
            // Only show_text hover events are written; the game also writes show_item and
            // show_entity.
            if (style.getHoverEvent() != null && style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT) instanceof Component hover) {
                JsonObject event = new JsonObject();
                event.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
                event.add("contents", serialize(hover));
                json.add("hoverEvent", event);
            }
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(serialize(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                JsonArray array = json.getAsJsonArray();
                if (array.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                MutableComponent first = deserialize(array.get(0));
                for (int i = 1; i < array.size(); i++) first.append(deserialize(array.get(i)));
                return first;
            }
            if (!json.isJsonObject()) throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            JsonObject object = json.getAsJsonObject();
            MutableComponent component;
            if (object.has("text")) {
                component = literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (object.has("with")) {
                    for (JsonElement arg : object.getAsJsonArray("with")) {
                        if (arg instanceof JsonPrimitive primitive && primitive.isNumber()) args.add(primitive.getAsNumber());
                        else if (arg instanceof JsonPrimitive primitive && primitive.isBoolean()) args.add(primitive.getAsBoolean());
                        else args.add(deserialize(arg));
                    }
                }
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                component = MutableComponent.create(new TranslatableContents(object.get("translate").getAsString(), fallback, args.toArray()));
            } else {
                // Objects without text or translate are rejected here, while the game also reads
                // score, selector, keybind and nbt components.
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.EMPTY;
            if (object.has("color")) style = style.withColor(parseColor(object.get("color").getAsString()));
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough") && object.get("strikethrough").getAsBoolean()) style = style.applyFormat(ChatFormatting.STRIKETHROUGH);
            if (object.has("obfuscated") && object.get("obfuscated").getAsBoolean()) style = style.applyFormat(ChatFormatting.OBFUSCATED);
            if (object.has("clickEvent")) {
                JsonObject click = object.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT));
                style = style.withClickEvent(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (object.has("hoverEvent")) {
                JsonObject hover = object.getAsJsonObject("hoverEvent");
                if (HoverEvent.Action.SHOW_TEXT.getName().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, deserialize(hover.get("contents"))));
                }
            }
            component.setStyle(style);
            if (object.has("extra")) for (JsonElement sibling : object.getAsJsonArray("extra")) component.append(deserialize(sibling));
            return component;
        }

        private static TextColor parseColor(String color) {
            if (color.startsWith("#")) {
                try {
                    // Values outside 0 to 0xFFFFFF are masked by fromRgb here, so #-1 parses to -1
                    // and becomes 0xFFFFFF; the game rejects them as out of range.
                    return TextColor.fromRgb(Integer.parseInt(color.substring(1), 16));
                } catch (NumberFormatException invalid) {
                    throw new JsonParseException("Invalid color value: " + color);
                }
            }
            for (ChatFormatting formatting : ChatFormatting.values()) {
                if (formatting.isColor() && formatting.getName().equals(color)) return TextColor.fromLegacyFormat(formatting);
            }
            throw new JsonParseException("Invalid color name: " + color);
        }
    }
}
