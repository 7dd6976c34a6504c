// Stand-in for Minecraft 26.2's LocalPlayer: the client's player and its connection.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private final ClientLevel level;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.level = level;
        this.connection = connection;
    }

    public ClientLevel level() {
        return level;
    }

    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
