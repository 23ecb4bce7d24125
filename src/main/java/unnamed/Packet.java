/*
 * Holds one packet's type, length, flags and payload bytes.
 */
package unnamed;

final class Packet
{
    byte type;
    short length;
    short flags;
    byte[] data;
    static byte defaultType;
}
