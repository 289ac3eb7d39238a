// Stand-in for Minecraft 1.21.10's ItemStack (intermediary class_1799): not the real thing.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An item, a count and its components (the item's defaults, then what was set on the stack). */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);
    private static final class_2583 LORE_STYLE = class_2583.field_24360.method_10977(class_124.field_1064).method_10978(true);

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item.method_8389();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.components);
    }

    /** isEmpty */
    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }
    /** getItem */
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    /** set: returns the previous value */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** copy */
    public class_1799 method_7972() {
        // Copying an empty stack gives a new empty stack here, where Minecraft returns the shared
        // EMPTY instance.
        class_1799 c = new class_1799(item, count);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    /** getHoverName: the custom name, else the item's translated name */
    public class_2561 method_7964() {
        class_2561 name = method_58694(class_9334.field_49631);
        // Minecraft also checks the item_name component before falling back to the item's own
        // name; this stub does not.
        return name != null ? name : class_2561.method_43471(method_7909().descriptionId);
    }

    /** getTooltipLines: the name (a custom one in italics unless it says otherwise), then the lore lines in dark purple italics unless they say otherwise;
     *  Fabric API's tooltip callbacks then change the list in place */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 flag) {
        // Minecraft's tooltip can hold more than the name and lore, such as attribute modifiers
        // and, with advanced tooltips, durability and the item id; this stub builds only those two
        // parts before the callbacks run.
        List<class_2561> lines = new ArrayList<>();
        class_2561 custom = method_58694(class_9334.field_49631);
        lines.add(custom == null ? method_7964() : class_2561.method_43473().method_27692(class_124.field_1056).method_10852(custom));
        class_9290 lore = method_58694(class_9334.field_49632);
        if (lore != null) for (class_2561 l : lore.comp_2400()) lines.add(class_2561.method_43473().method_27696(LORE_STYLE).method_10852(l));
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    @Override public String toString() { return count + " " + method_7909(); }

    /**
     * Host side (the runner's {@code give}): a stack of the registered item {@code id} with components from a JSON
     * object (null or blank for none). Keys, with or without "minecraft:":
     * custom_data (object, as a compound tag), item_model (id), custom_model_data (a number, or
     * {floats:[..], flags:[..], strings:[..], colors:[..]}), custom_name (text, § codes kept as written),
     * lore (array of texts), damage (int), max_damage (int), dyed_color (int rgb).
     * An unknown item id or component key throws IllegalArgumentException.
     */
    public static class_1799 parse(String id, int count, String json) {
        class_2960 key = class_2960.method_60654(id);
        class_1792 item = class_1802.REGISTRY.method_63535(key);
        if (item == class_1802.field_8162 && !key.method_12832().equals("air")) throw new IllegalArgumentException("Unknown item: " + id);
        class_1799 s = new class_1799(item, count);
        if (json == null || json.isBlank()) return s;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            switch (e.getKey().replaceFirst("^minecraft:", "")) {
                case "custom_data" -> s.method_57379(class_9334.field_49628, class_9279.method_57456(class_2487.fromJson(v.getAsJsonObject())));
                case "item_model" -> s.method_57379(class_9334.field_54199, class_2960.method_60654(v.getAsString()));
                case "custom_model_data" -> s.method_57379(class_9334.field_49637, v.isJsonPrimitive()
                        ? new class_9280(List.of(v.getAsFloat()), List.of(), List.of(), List.of())
                        : new class_9280(list(v, "floats", JsonElement::getAsFloat), list(v, "flags", JsonElement::getAsBoolean),
                        list(v, "strings", JsonElement::getAsString), list(v, "colors", JsonElement::getAsInt)));
                case "custom_name" -> s.method_57379(class_9334.field_49631, class_2561.method_43470(v.getAsString()));
                case "lore" -> s.method_57379(class_9334.field_49632, new class_9290(list(v, null, x -> (class_2561) class_2561.method_43470(x.getAsString()))));
                case "damage" -> s.method_57379(class_9334.field_49629, v.getAsInt());
                case "max_damage" -> s.method_57379(class_9334.field_50072, v.getAsInt());
                case "dyed_color" -> s.method_57379(class_9334.field_49644, new class_9282(v.getAsInt()));
                default -> throw new IllegalArgumentException("Unknown component: " + e.getKey());
            }
        }
        return s;
    }

    private static <T> List<T> list(JsonElement v, String field, java.util.function.Function<JsonElement, T> f) {
        JsonObject o = field == null ? null : v.getAsJsonObject();
        JsonArray a = field == null ? v.getAsJsonArray() : o.has(field) ? o.getAsJsonArray(field) : new JsonArray();
        List<T> out = new ArrayList<>();
        for (JsonElement x : a) out.add(f.apply(x));
        return out;
    }
}
