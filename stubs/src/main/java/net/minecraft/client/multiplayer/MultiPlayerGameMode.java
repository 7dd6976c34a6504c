// Stand-in for Minecraft 26.2's MultiPlayerGameMode: the player's block uses and menu clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private final ClientLevel level;

    public MultiPlayerGameMode(ClientPacketListener connection, ClientLevel level) {
        this.connection = connection;
        this.level = level;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        try (BlockStatePredictionHandler prediction = level.predictionHandler().startPredicting()) {
            connection.send(new ServerboundUseItemOnPacket(hand, hit, prediction.currentSequence()));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * In singleplayer the client's menu works on the world's own containers, so applying the click
     * here is also the server's result and no click packet is needed.
     */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slot, button, input, player);
        }
    }
}
