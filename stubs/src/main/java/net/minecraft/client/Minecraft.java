// Stand-in for Minecraft 26.2's Minecraft: the client, its screen, input and the world it has joined.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private IntegratedServer singleplayerServer;
    private final Thread thread = Thread.currentThread();

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Whether the caller runs on the client's own thread, the one that made it. */
    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Joins the save folder's world with a new player standing at (x, y, z). */
    public void joinSingleplayer(Path savePath, ClientLevel world, double x, double y, double z) {
        level = world;
        singleplayerServer = new IntegratedServer(savePath, world);
        ClientPacketListener connection = new ClientPacketListener(this, singleplayerServer);
        player = new LocalPlayer(this, world, connection);
        player.setPos(x, y, z);
        singleplayerServer.addPlayer(player);
        gameMode = new MultiPlayerGameMode(connection, world);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server joined, or null in singleplayer. */
    public ServerData getCurrentServer() {
        return null;
    }

    /** One client tick: the server's packets that arrived, then the current screen's tick. */
    public void tick() {
        if (singleplayerServer != null && player != null) {
            for (Packet packet : singleplayerServer.tick()) {
                if (player == null) break;
                player.connection.handlePacket(packet);
            }
        }
        if (gui.screen() != null) gui.screen().tick();
    }

    /** Leaves the world: the connection closes while level and player still exist, then both go. */
    public void disconnect() {
        if (player != null) player.connection.close();
        gui.setScreen(null);
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
    }
}
