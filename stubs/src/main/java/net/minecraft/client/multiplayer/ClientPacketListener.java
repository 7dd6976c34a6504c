// Stand-in for Minecraft 26.2's ClientPacketListener: the client end of the connection, handling
// the server's packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final IntegratedServer server;
    private float tickRate = 20;

    public ClientPacketListener(Minecraft minecraft, IntegratedServer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    /** Reaches the server, which answers on a later tick. */
    public void send(Packet packet) {
        // Unlike Minecraft's, which writes the packet to a network connection, this hands it
        // straight to the integrated server.
        server.receive(packet);
    }

    public void handlePacket(Packet packet) {
        switch (packet) {
            case ClientboundOpenScreenPacket open -> handleOpenScreen(open);
            case ClientboundContainerSetContentPacket content -> handleContainerContent(content);
            case ClientboundContainerSetSlotPacket slot -> handleContainerSetSlot(slot);
            case ClientboundContainerClosePacket close -> handleContainerClose(close);
            case ClientboundSetTimePacket time -> handleSetTime(time);
            case ClientboundTickingStatePacket ticking -> handleTickingState(ticking);
            default -> throw new IllegalArgumentException("Unexpected packet " + packet);
        }
    }

    public void handleSetTime(ClientboundSetTimePacket packet) {
        minecraft.level.setGameTime(packet.gameTime());
    }

    public void handleTickingState(ClientboundTickingStatePacket packet) {
        tickRate = packet.tickRate();
    }

    public float tickRate() {
        return tickRate;
    }

    /** The connection ends; Minecraft drops the level and player afterwards. */
    public void close() {
        server.disconnect();
    }

    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        LocalPlayer player = minecraft.player;
        AbstractContainerMenu menu = packet.getType().create(packet.getContainerId(), player.getInventory(), packet.getContainer());
        player.containerMenu = menu;
        // Every menu type gets a ContainerScreen here; Minecraft instead picks the screen for the
        // menu type through MenuScreens.
        minecraft.gui.setScreen(new ContainerScreen(menu, player.getInventory(), packet.getTitle()));
    }

    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.getContainerId()) {
            minecraft.player.clientSideCloseContainer();
        }
    }

    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (packet.getContainerId() == -1) {
            menu.setCarried(packet.getItem());
        } else if (menu(packet.getContainerId()) != null && packet.getSlot() >= 0) {
            menu(packet.getContainerId()).setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        }
    }

    private AbstractContainerMenu menu(int containerId) {
        LocalPlayer player = minecraft.player;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }
}
