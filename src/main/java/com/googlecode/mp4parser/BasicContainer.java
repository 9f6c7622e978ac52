/*
 * Holds the child boxes of an MP4 container, either added in memory with addBox or read lazily
 * from a DataSource. initContainer records the container's byte range and moves the source past
 * it. Afterwards, hasNext and next parse one child at a time from parsePosition up to endPosition.
 * lookahead holds a box read ahead, and the EOF sentinel marks the end or a read failure. getBoxes
 * wraps the list in a LazyList while more children may follow, and getByteBuffer either maps bytes
 * from the source or rebuilds them from the in-memory children.
 */
package com.googlecode.mp4parser;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.util.CastUtils;
import com.googlecode.mp4parser.util.LazyList;
import com.googlecode.mp4parser.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Container whose children are parsed from dataSource one at a time, between parsePosition and
 * endPosition, as they are iterated.
 */
public class BasicContainer implements Container, Closeable, Iterator {
    // Marks that no more child boxes follow
    private static final Box EOF =
            new AbstractBox("eof ") {
                // The sentinel has no content and is compared by identity in hasNext, nextBox and
                // getBoxes.
                @Override
                protected final long getContentSize() {
                    return 0;
                }

                @Override
                final protected void getContent(ByteBuffer byteBuffer) {
                }

                @Override
                protected final void _parseDetails(ByteBuffer byteBuffer) {
                }
            };
    private static Logger LOG = Logger.getLogger(BasicContainer.class);
    // Parses the child boxes
    protected BoxParser boxParser;
    // Source the child boxes are read from
    protected DataSource dataSource;
    // Child box read ahead by hasNext()
    Box lookahead = null;

    // Position of the next child box
    long parsePosition = 0;

    // Start of this container in the source
    long startPosition = 0;

    // End of this container in the source
    long endPosition = 0;

    /**
     * addBox replaces this list with a new one instead of changing it in place.
     */
    private List<Box> boxes = new ArrayList<Box>();

    public BasicContainer() {
    }

    @Override
    public final List<Box> getBoxes() {
        // While a source remains and reading has not ended, callers get a view that can load more
        // children; otherwise the plain list boxes.
        if (dataSource != null && lookahead != EOF) {
            return new LazyList<Box>(boxes, this);
        }
        return boxes;
    }

    @Override
    public Object next() {
        return nextBox();
    }

    /**
     * Adds up getSize over the children; an empty container yields 0.
     */
    protected final long getContainerSize() {
        long contentSize = 0;
        for (int i = 0; i < getBoxes().size(); i++) {
            Box box = boxes.get(i);
            contentSize += box.getSize();
        }
        return contentSize;
    }

    /**
     * Allocates a list only on a second match. For children [A, B, A2] where A and A2 match,
     * firstMatch becomes A, B is skipped, and A2 creates the list [A, A2]. One match gives a
     * singleton list and none gives the empty list; neither of those can be modified.
     */
    @Override
    public final <T extends Box> List<T> getBoxes(Class<T> clazz) {
        List matches = null;
        Box firstMatch = null;
        List<Box> boxes = getBoxes();
        for (int i = 0; i < boxes.size(); i++) {
            Box nextFirstMatch;
            Box box = boxes.get(i);
            if (clazz.isInstance(box)) {
                if (firstMatch != null) {
                    if (matches == null) {
                        matches = new ArrayList(2);
                        matches.add(firstMatch);
                    }
                    matches.add(box);
                    nextFirstMatch = firstMatch;
                } else {
                    nextFirstMatch = box;
                }
            } else {
                nextFirstMatch = firstMatch;
            }
            firstMatch = nextFirstMatch;
        }
        if (matches == null) {
            matches = firstMatch != null ? Collections.singletonList((T) firstMatch) : Collections.EMPTY_LIST;
        }
        return (List<T>) matches;
    }

    /**
     * Null is ignored. The current children are copied into a fresh ArrayList before appending, so
     * a plain list returned earlier by getBoxes is not changed.
     */
    public final void addBox(Box box) {
        if (box != null) {
            this.boxes = new ArrayList(getBoxes());
            box.setParent(this);
            this.boxes.add(box);
        }
    }

    /**
     * No child is parsed here. For example, a source at position 100 with contentSize 50 gives
     * startPosition and parsePosition 100 and endPosition 150, and leaves the source at 150 for
     * whoever reads next.
     */
    public void initContainer(DataSource dataChannel, long contentSize, BoxParser boxParser) throws IOException {
        this.dataSource = dataChannel;
        startPosition = dataChannel.position();
        parsePosition = startPosition;
        dataChannel.position(dataChannel.position() + contentSize);
        endPosition = dataChannel.position();
        this.boxParser = boxParser;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        // Reads one child ahead into lookahead. After a failure the sentinel makes every later call
        // return false without touching the source.
        if (lookahead == EOF) {
            return false;
        }
        if (lookahead != null) {
            return true;
        }
        try {
            lookahead = nextBox();
            return true;
        } catch (NoSuchElementException exception) {
            lookahead = EOF;
            return false;
        }
    }

    /**
     * Hands out a read-ahead box first and clears lookahead. With no source, or with parsePosition
     * at or past endPosition, it sets EOF and throws instead of reading.
     */
    private Box nextBox() {
        Box box;
        if (lookahead != null && lookahead != EOF) {
            box = lookahead;
            lookahead = null;
        } else if (dataSource == null || parsePosition >= endPosition) {
            lookahead = EOF;
            throw new NoSuchElementException();
        } else {
            try {
                // Parsing moves the shared source position, so the seek, the parse and reading
                // back the new position happen under one lock. Without it, another user of the
                // same source could shift the position between these steps.
                synchronized (dataSource) {
                    dataSource.position(parsePosition);
                    box = boxParser.parseBox(dataSource, this);
                    parsePosition = dataSource.position();
                }
            } catch (EOFException exception) {
                // Both end of file and other I/O errors become NoSuchElementException; hasNext
                // turns this into the EOF state, while callers of next receive it directly.
                throw new NoSuchElementException();
            } catch (IOException exception) {
                throw new NoSuchElementException();
            }
        }
        return box;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getClass().getSimpleName()).append("[");
        // Shows only children already in boxes and never reads more from the source.
        for (int i = 0; i < boxes.size(); i++) {
            if (i > 0) {
                stringBuilder.append(";");
            }
            stringBuilder.append(boxes.get(i).toString());
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public final void writeContainer(WritableByteChannel writableByteChannel) throws IOException {
        // Writes each child through getBox, in the order getBoxes returns them.
        for (Box box : getBoxes()) {
            box.getBox(writableByteChannel);
        }
    }

    /**
     * Without a source, it walks the children with running offsets and copies only the overlap of
     * each child with the range. For example, with children of size 10 and 20, rangeStart 5 and
     * size 20: the first child gives bytes 5 to 9 (5 bytes), and the second falls to the last
     * branch and gives its first 20 minus (30 minus 25), which is 15 bytes, filling all 20.
     */
    @Override
    public final ByteBuffer getByteBuffer(long rangeStart, long size) throws IOException {
        long boxEnd;
        if (dataSource == null) {
            // Not backed by a source: write the overlapping child boxes into a buffer
            ByteBuffer allocate = ByteBuffer.allocate(CastUtils.l2i(size));
            long boxStart = 0;
            long rangeEnd = size + rangeStart;
            for (Box box : boxes) {
                boxEnd = boxStart + box.getSize();
                if (boxEnd <= rangeStart || boxStart >= rangeEnd) {
                    boxStart = boxEnd;
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    WritableByteChannel newChannel = Channels.newChannel(byteArrayOutputStream);
                    box.getBox(newChannel);
                    newChannel.close();
                    if (boxStart >= rangeStart && boxEnd <= rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray());
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart && boxEnd > rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray(), CastUtils.l2i(rangeStart - boxStart), CastUtils.l2i((box.getSize() - (rangeStart - boxStart)) - (boxEnd - rangeEnd)));
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart && boxEnd <= rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray(), CastUtils.l2i(rangeStart - boxStart), CastUtils.l2i(box.getSize() - (rangeStart - boxStart)));
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart || boxEnd <= rangeEnd) {
                        boxStart = boxEnd;
                    } else {
                        allocate.put(byteArrayOutputStream.toByteArray(), 0, CastUtils.l2i(box.getSize() - (boxEnd - rangeEnd)));
                        boxStart = boxEnd;
                    }
                }
            }
            // rewind sets the position to 0 so the caller reads from the first copied byte; the
            // cast to Buffer calls Buffer.rewind, whose result is cast back.
            return (ByteBuffer) ((Buffer) allocate).rewind();
        }
        ByteBuffer buffer;
        // The map uses the same lock as nextBox, so it cannot run between a seek and a parse
        // there.
        synchronized (dataSource) {
            // Offsets are relative to startPosition, the container start.
            buffer = dataSource.map(startPosition + rangeStart, size);
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        // Closes the DataSource given to initContainer.
        dataSource.close();
    }
}
