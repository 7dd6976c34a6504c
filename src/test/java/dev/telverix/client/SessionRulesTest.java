package dev.telverix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.telverix.TelveRix;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

class SessionRulesTest {
    private Main game;

    private String after(String commands) {
        for (String line : commands.split("\n")) game.execute(line);
        return TelveRix.session().status();
    }

    private static void receive(Packet packet) {
        Minecraft.getInstance().player.connection.handlePacket(packet);
    }

    private static void cursor(ItemStack stack) {
        receive(new ClientboundContainerSetSlotPacket(-1, 0, -1, stack));
    }

    private static void stoneOnChest(boolean stone) {
        Minecraft.getInstance().level.setBlock(new BlockPos(2, 65, 0), (stone ? Blocks.STONE : Blocks.AIR).defaultBlockState());
    }

    private void start(Path dir) throws Exception {
        game = new Main(dir, new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void quit() {
        game.execute("quit");
    }

    @Test
    void storageButtonsRefuseWhileHoldingOrBusy(@TempDir Path dir) throws Exception {
        start(dir);
        after("inventory\nclick 270 100");
        cursor(new ItemStack(Items.BREAD));
        assertEquals("Put away the held item before caching", after("click 298 19"));
        cursor(ItemStack.EMPTY);
        stoneOnChest(true);
        after("click 298 19\nwait 6");
        assertEquals("Finish current storage operation before stacking", after("click 280 19"));
        assertEquals("Wait for the current storage operation", after("click 298 19"));
    }

    @Test
    void pausedQueueResumesOnceTheCursorIsEmpty(@TempDir Path dir) throws Exception {
        start(dir);
        game.execute("use 2 64 0");
        game.execute("key escape");
        stoneOnChest(true);
        after("inventory\nclick 270 100\nclick 150 35 shift");
        receive(new ClientboundOpenScreenPacket(77, MenuType.GENERIC_9x3, Component.literal("Chest"),
                Minecraft.getInstance().level.getContainer(new BlockPos(2, 64, 0))));
        cursor(new ItemStack(Items.BREAD));
        assertEquals("Queue paused: real cursor is occupied; check items before resuming", after("wait 122"));
        assertEquals("Storage queue paused; clear the cursor or resync before adding transfers", after("click 249 191"));
        cursor(ItemStack.EMPTY);
        stoneOnChest(false);
        assertEquals("Storage did not respond; retry 1/3 (1 pending)", after("click 249 191"));
        after("wait 22");
        assertEquals("1 Diamond Pickaxe", Minecraft.getInstance().player.getInventory().getItem(8).toString());
    }
}
