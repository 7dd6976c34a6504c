// Stand-in for Minecraft 26.2's MenuType: which menu a server opens, and how the client builds it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inventory, container) -> new ChestMenu(id, inventory, container, 3));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inventory, container) -> new ChestMenu(id, inventory, container, 6));
    public static final MenuType<ShulkerBoxMenu> SHULKER_BOX = new MenuType<>(ShulkerBoxMenu::new);

    private final Factory<T> factory;

    private MenuType(Factory<T> factory) {
        this.factory = factory;
    }

    /** In singleplayer the client's menu works on the world's own container. */
    public T create(int containerId, Inventory inventory, Container container) {
        return factory.create(containerId, inventory, container);
    }

    private interface Factory<T> {
        T create(int containerId, Inventory inventory, Container container);
    }
}
