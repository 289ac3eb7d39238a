// Stand-in for Fabric API's PacketSender (only passed to listeners, never used by the mod): not the real thing.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Declares no methods here, while Fabric API's PacketSender has methods for sending packets.
 */
public interface PacketSender {
}
