package unnamed;

final class Packet
{
    byte type;
    short length;
    short flags;
    byte[] payload;
    /**
     * Shared across all packets, unlike the per-instance type field.
     */
    static byte packetType;
}
