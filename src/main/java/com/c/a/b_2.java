package com.c.a;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class b_2 extends d implements com.b.a.a.b_2 {
    // Parent container
    public com.b.a.a.e a;
    // Uses a 16 byte header
    protected boolean c;
    // Offset of the header in the source
    private long j;
    // Four letter box type
    protected String b;

    public b_2(String type) {
        this.b = type;
    }

    @Override
    public final com.b.a.a.e a() {
        return a;
    }

    @Override
    public final void a(com.b.a.a.e parentBox) {
        a = parentBox;
    }

    @Override
    public long b() {
        long contentSize = n();
        // Header is 16 bytes if c is set or content plus 8 reaches 2^32. Example: content
        // 4294967290 gives 4294967290 + 16 = 4294967306.
        return contentSize + ((c || contentSize + 8 >= 4294967296L) ? 16 : 8);
    }

    @Override
    public final String c() {
        return b;
    }

    protected final ByteBuffer m() {
        ByteBuffer wrap;
        if (c || b() >= 4294967296L) {
            // Large form: a 32-bit size of 1, the type, then an 8-byte size slot from position 8.
            // The type needs at least four bytes.
            wrap = ByteBuffer.wrap(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 1, this.b.getBytes()[0], this.b.getBytes()[1], this.b.getBytes()[2], this.b.getBytes()[3], (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
            ((Buffer) wrap).position(8);
            com.b.a.f.a(wrap, b());
        } else {
            wrap = ByteBuffer.wrap(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, this.b.getBytes()[0], this.b.getBytes()[1], this.b.getBytes()[2], this.b.getBytes()[3]});
            com.b.a.f.b(wrap, b());
        }
        ((Buffer) wrap).rewind();
        return wrap;
    }

    @Override
    public void a(e dataChannel, ByteBuffer header, long contentSize, com.b.a.b_2 boxParser) throws IOException {
        this.j = dataChannel.b() - ((long) header.remaining());
        // A box read with a 16-byte header keeps it when written again, even if 8 would fit.
        this.c = header.remaining() == 16;
        a(dataChannel, contentSize, boxParser);
    }

    @Override
    public void a(WritableByteChannel sink) throws IOException {
        ByteBuffer header = m();
        sink.write(header);
        b(sink);
    }

    @Override
    public final void a(e dataChannel, long contentSize, com.b.a.b_2 boxParser) throws IOException {
        this.e_3 = dataChannel;
        this.g = dataChannel.b();
        // Ranges are read from the content after the header, as the unbacked path writes them;
        // the header's own offset is j.
        this.h = this.g;
        dataChannel.a(dataChannel.b() + contentSize);
        this.i = dataChannel.b();
        this.d = boxParser;
    }
}
