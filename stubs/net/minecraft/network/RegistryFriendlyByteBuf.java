// Stand-in for Minecraft's RegistryFriendlyByteBuf: the packet wire format over a Netty buffer, limits enforced.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) { this.source = source; }

    public void writeByte(int value) { source.writeByte(value); }
    public byte readByte() { return source.readByte(); }
    public void writeBoolean(boolean value) { source.writeBoolean(value); }
    public boolean readBoolean() { return source.readBoolean(); }
    public void writeLong(long value) { source.writeLong(value); }
    public long readLong() { return source.readLong(); }
    public void writeDouble(double value) { source.writeDouble(value); }
    public double readDouble() { return source.readDouble(); }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. At most five bytes. */
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public byte[] readByteArray(int maximum) {
        int length = readVarInt();
        // Limits throw IllegalArgumentException in this stub, where Minecraft throws Netty's
        // DecoderException; a negative length is also rejected here.
        if (length < 0 || length > maximum) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maximum);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public void writeUtf(String text, int maximum) {
        // Only the character count is checked here; Minecraft also rejects text whose UTF-8 form
        // exceeds three bytes per allowed character, throwing EncoderException.
        if (text.length() > maximum) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maximum + ")");
        writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A character takes up to three bytes, so the byte length is checked first, then the characters. */
    public String readUtf(int maximum) {
        String text = new String(readByteArray(maximum * 3), StandardCharsets.UTF_8);
        if (text.length() > maximum) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maximum + ")");
        return text;
    }
}
