package dev.telverix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * The stand-in client started as the player starts it, with the mod loaded by the agent, driven by
 * Main's typed commands. The terminal's grid cell i is at cell(i); inventory index n at slot(n).
 */
public final class Game implements AutoCloseable {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Main main;

    public Game(Path gameDirectory) throws IOException {
        main = new Main(gameDirectory, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the commands, one a line, and returns what they printed. */
    public String run(String commands) {
        printed.reset();
        for (String line : commands.split("\n")) main.execute(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    String screen() {
        return run("screen");
    }

    /** Opens the inventory and clicks its chest icon. */
    public String openTerminal() {
        return run("inventory\nclick 270 100");
    }

    /** Clicks C and waits until every container in reach is read. */
    String scan() {
        return run("click 298 19\nwait 30");
    }

    static String cell(int index) {
        return (114 + 18 * (index % 12)) + " " + (35 + 18 * (index / 12));
    }

    static String slot(int inventoryIndex) {
        return (141 + 18 * (inventoryIndex % 9)) + " " + (inventoryIndex < 9 ? 213 : 137 + 18 * (inventoryIndex / 9));
    }

    /** A packet from the server, handled at once. */
    public static void receive(Packet packet) {
        minecraft().player.connection.handlePacket(packet);
    }

    /** Stone on the chest at 2 64 0 keeps it from opening, so the server does not answer. */
    public static void stoneOnChest(boolean stone) {
        minecraft().level.setBlock(new BlockPos(2, 65, 0), (stone ? Blocks.STONE : Blocks.AIR).defaultBlockState());
    }

    public static Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    static ItemStack item(int x, int y, int z, int slot) {
        return minecraft().level.getContainer(new BlockPos(x, y, z)).getItem(slot);
    }

    public static ItemStack inventory(int index) {
        return minecraft().player.getInventory().getItem(index);
    }

    @Override
    public void close() {
        main.execute("quit");
    }
}
