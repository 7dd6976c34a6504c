// Stand-in for Minecraft 26.2's ItemStack: a count of one item, with an optional custom name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** An empty stack is an empty map; any other is {id, count, name if custom}. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            T map = ops.emptyMap();
            if (stack.isEmpty()) return DataResult.success(map);
            // Minecraft writes a custom name inside a components map, not as a plain name string
            // as here.
            DataResult<T> result = ops.mergeToMap(map, "id", ops.createString(stack.getItem().toString()))
                    .flatMap(m -> ops.mergeToMap(m, "count", ops.createInt(stack.getCount())));
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            return name == null ? result : result.flatMap(m -> ops.mergeToMap(m, "name", ops.createString(name.getString())));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<T> id = ops.get(input, "id");
            // Any map without an id gives EMPTY here; Minecraft's optional codec takes only an
            // empty map for that.
            if (id.isError()) return DataResult.success(EMPTY);
            return id.flatMap(ops::getStringValue).flatMap(key -> {
                Item item = Items.byId(key);
                if (item == null) return DataResult.error(() -> "Unknown item: " + key);
                // Count is required here and not range-checked; Minecraft's codec defaults it to 1
                // and bounds it.
                return ops.get(input, "count").flatMap(ops::getNumberValue).map(count -> {
                    ItemStack stack = new ItemStack(item, count.intValue());
                    ops.get(input, "name").flatMap(ops::getStringValue).result()
                            .ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
                    return stack;
                });
            });
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public int getMaxStackSize() {
        // Reads only the item's default; Minecraft also honours a max stack size component on the
        // stack.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(getItem().name());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getHoverName().getString();
    }
}
