// Stand-in for Minecraft 1.21.10's FriendlyByteBuf (intermediary class_2540): not the real thing.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** Hands every call on to the wrapped netty buffer. */
public class class_2540 {
    /** Host side: the wrapped buffer (e.g. to read what an encoder wrote). */
    public final ByteBuf source;

    /**
     * Not itself a ByteBuf, unlike vanilla FriendlyByteBuf, which extends netty's ByteBuf.
     */
    public class_2540(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }
    public long readLong() { return source.readLong(); }
    /** writeBytes */
    public class_2540 method_52983(byte[] b) { source.writeBytes(b); return this; }
    /** readBytes */
    public class_2540 method_52979(byte[] b) { source.readBytes(b); return this; }
    /** skipBytes */
    public class_2540 method_52994(int n) { source.skipBytes(n); return this; }
    /** writeLong */
    public class_2540 method_52974(long v) { source.writeLong(v); return this; }
}
