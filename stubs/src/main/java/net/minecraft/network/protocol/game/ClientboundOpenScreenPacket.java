// Stand-in for Minecraft 26.2's ClientboundOpenScreenPacket: the server opened a menu. In singleplayer
// it also carries the world's container, since the client's menu works on it directly.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.MenuType;

public class ClientboundOpenScreenPacket implements Packet {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;
    private final Container container;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, Container container) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.container = container;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    public Container getContainer() {
        return container;
    }
}
