/*
 * Box of an ISO/MP4 file that holds other boxes: its size is the container size plus an 8- or
 * 16-byte header, getBox writes that header and then the container, and parse records where the
 * content lies in the data source and moves the channel past it. parse sets largeBox and the
 * inherited source and position fields, which getSize and getHeader then read.
 */
package com.googlecode.mp4parser;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class AbstractContainerBox extends BasicContainer implements Box {
    // Parent container
    public Container parent;
    // Uses a 16 byte header
    protected boolean largeBox;
    // Offset of the header in the source
    private long offset;
    // Four letter box type
    protected String type;

    public AbstractContainerBox(String type) {
        this.type = type;
    }

    @Override
    public final Container getParent() {
        return parent;
    }

    @Override
    public final void setParent(Container parentBox) {
        parent = parentBox;
    }

    @Override
    public long getSize() {
        long contentSize = getContainerSize();
        // Header is 16 bytes if largeBox is set or content plus 8 reaches 2^32. Example: content
        // 4294967290 gives 4294967290 + 16 = 4294967306.
        return contentSize + ((largeBox || contentSize + 8 >= 4294967296L) ? 16 : 8);
    }

    @Override
    public final String getType() {
        return type;
    }

    protected final ByteBuffer getHeader() {
        ByteBuffer wrap;
        // Same 2^32 limit as getSize: the long form puts 1 in the 32-bit size field, then the
        // type, then the real size as 64 bits at position 8.
        if (largeBox || getSize() >= 4294967296L) {
            wrap = ByteBuffer.wrap(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 1, this.type.getBytes()[0], this.type.getBytes()[1], this.type.getBytes()[2], this.type.getBytes()[3], (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
            ((Buffer) wrap).position(8);
            IsoTypeWriter.writeUInt64(wrap, getSize());
        } else {
            // Short form: the 32-bit size overwrites the first four zero bytes, then comes the
            // type; the buffer is rewound so the caller writes all of it.
            wrap = ByteBuffer.wrap(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, this.type.getBytes()[0], this.type.getBytes()[1], this.type.getBytes()[2], this.type.getBytes()[3]});
            IsoTypeWriter.writeUInt32(wrap, getSize());
        }
        ((Buffer) wrap).rewind();
        return wrap;
    }

    @Override
    public void parse(DataSource dataChannel, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        // The header has been read already, so its start is the position minus its length:
        // position 108 with an 8-byte header gives offset 100.
        this.offset = dataChannel.position() - ((long) header.remaining());
        // A 16-byte header was the long form, so largeBox keeps getSize and getHeader writing the
        // long form again.
        this.largeBox = header.remaining() == 16;
        initContainer(dataChannel, contentSize, boxParser);
    }

    @Override
    public void getBox(WritableByteChannel sink) throws IOException {
        ByteBuffer header = getHeader();
        // Header first, since the size it holds covers the content written after it.
        sink.write(header);
        writeContainer(sink);
    }

    @Override
    public final void initContainer(DataSource dataChannel, long contentSize, BoxParser boxParser) throws IOException {
        this.dataSource = dataChannel;
        this.parsePosition = dataChannel.position();
        // Ranges are read from the content after the header, as the unbacked path writes them;
        // the header's own offset is kept in offset.
        this.startPosition = this.parsePosition;
        // Content is not read here; the channel skips it so the next box can be parsed: position
        // 200 with contentSize 50 leaves endPosition at 250.
        dataChannel.position(dataChannel.position() + contentSize);
        this.endPosition = dataChannel.position();
        this.boxParser = boxParser;
    }
}
