/*
 * Hooks the client's packet handlers and forwards server time, tick rate, disconnects and
 * container events to TelveRix. Open, content and slot packets go to the active TerminalSession
 * when TelveRix.session() returns one, and otherwise to TelveRix's manual handlers, never both.
 * Close packets are split: a HEAD hook covers the manual case and a TAIL hook covers the session
 * case. The TAIL hooks are reached only once vanilla has applied the packet on the game thread, so
 * receivers see the updated client state.
 */
package dev.telverix.mixin;

import dev.telverix.TelveRix;
import dev.telverix.client.TerminalSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Inject(method = "handleSetTime", at = @At("TAIL"))
    private void telveRix$serverTime(ClientboundSetTimePacket packet, CallbackInfo ci) {
        // The raw game time from the packet is handed on unchanged.
        TerminalSession.serverTime(packet.gameTime());
    }

    @Inject(method = "handleTickingState", at = @At("TAIL"))
    private void telveRix$serverTickRate(ClientboundTickingStatePacket packet, CallbackInfo ci) {
        TerminalSession.serverTickRate(packet.tickRate());
    }

    /**
     * HEAD makes the disconnect signal fire before any of vanilla's close logic runs.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void telveRix$disconnected(CallbackInfo ci) {
        TelveRix.disconnected();
    }

    @Inject(method = "handleOpenScreen", at = @At("TAIL"))
    private void telveRix$onOpen(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        TerminalSession session = TelveRix.session();

        // An active session claims the open, so the manual path is skipped by the early return.
        if (session != null) {
            session.serverOpened();

            return;
        }

        TelveRix.manualOpened();
    }

    /**
     * Runs at HEAD, before vanilla closes the container, and only on the game thread when no
     * session is active: the network thread's call is rescheduled there and reaches HEAD again.
     */
    @Inject(method = "handleContainerClose", at = @At("HEAD"))
    private void telveRix$beforeManualClose(ClientboundContainerClosePacket packet, CallbackInfo ci) {
        if (Minecraft.getInstance().isSameThread() && TelveRix.session() == null) {
            TelveRix.manualClosed();
        }
    }

    /**
     * Runs at TAIL, after vanilla has closed the container; the manual case was already handled at
     * HEAD, so only a session is told here.
     */
    @Inject(method = "handleContainerClose", at = @At("TAIL"))
    private void telveRix$onClose(ClientboundContainerClosePacket packet, CallbackInfo ci) {
        TerminalSession session = TelveRix.session();

        if (session != null) {
            // The session gets the id of the container the server closed.
            session.serverClosed(packet.getContainerId());
        }
    }

    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void telveRix$onContent(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        TerminalSession session = TelveRix.session();

        if (session != null) {
            // Same routing as opening: the session takes the full contents, otherwise the manual
            // handler does.
            session.serverContents(packet);

            return;
        }

        TelveRix.manualContents(packet);
    }

    @Inject(method = "handleContainerSetSlot", at = @At("TAIL"))
    private void telveRix$onSlot(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        TerminalSession session = TelveRix.session();

        if (session != null) {
            // Single-slot updates follow the same session-first routing as full contents.
            session.serverSlot(packet);

            return;
        }

        TelveRix.manualSlot(packet);
    }
}
