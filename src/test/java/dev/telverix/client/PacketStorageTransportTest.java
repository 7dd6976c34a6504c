/*
 * Checks the open-request limit: nine recorded interactions inside 300 ms block any further open,
 * and the block lifts once that much time has passed.
 */
package dev.telverix.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PacketStorageTransportTest {
    @Test
    void atMostNineOpensPerThreeHundredMilliseconds() throws Exception {
        PacketStorageTransport.disconnected();
        PacketStorageTransport.serverTickRate(1000);
        PacketStorageTransport transport = new PacketStorageTransport(null);
        for (int i = 0; i < 8; i++) PacketStorageTransport.recordInteraction();
        Thread.sleep(5);
        assertTrue(transport.canRequestOpen());
        PacketStorageTransport.recordInteraction();
        Thread.sleep(5);
        // Eight interactions still leave room for an open; the ninth fills the window, so
        // canRequestOpen turns false.
        assertFalse(transport.canRequestOpen());
        Thread.sleep(300);
        assertTrue(transport.canRequestOpen());
        PacketStorageTransport.disconnected();
    }
}
