package com.c.a;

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
 * Container whose children are parsed from e_3 one at a time, between g and i, as they are
 * iterated.
 */
public class d implements com.b.a.a.e, Closeable, Iterator {
    // Marks that no more child boxes follow
    private static final com.b.a.a.b_2 a =
            new a_2("eof ") {
                @Override
                protected final long a_() {
                    return 0;
                }

                @Override
                final protected void b(ByteBuffer byteBuffer) {
                }

                @Override
                protected final void a(ByteBuffer byteBuffer) {
                }
            };
    private static com.c.a.c.f b = com.c.a.c.f.a(d.class);
    // Parses the child boxes
    protected com.b.a.b_2 d;
    // Source the child boxes are read from
    protected e e_3;
    // Child box read ahead by hasNext()
    com.b.a.a.b_2 f_2 = null;

    // Position of the next child box
    long g = 0;

    // Start of this container in the source
    long h = 0;

    // End of this container in the source
    long i = 0;

    private List<com.b.a.a.b_2> c = new ArrayList<com.b.a.a.b_2>();

    public d() {
    }

    @Override
    public final List<com.b.a.a.b_2> d() {
        // While a source remains and reading has not ended, callers get a view that can load more
        // children; otherwise the plain list c.
        if (e_3 != null && f_2 != a) {
            return new com.c.a.c.e<com.b.a.a.b_2>(c, this);
        }
        return c;
    }

    @Override
    public Object next() {
        return a();
    }

    protected final long n() {
        // Sum of child sizes including their headers; for example, children of 8 and 24 bytes give
        // 32.
        long contentSize = 0;
        for (int i = 0; i < d().size(); i++) {
            com.b.a.a.b_2 box = c.get(i);
            contentSize += box.b();
        }
        return contentSize;
    }

    @Override
    public final <T extends com.b.a.a.b_2> List<T> a(Class<T> clazz) {
        // No list is allocated for zero or one match. Those results are immutable; only two or
        // more matches give an ArrayList.
        List matches = null;
        com.b.a.a.b_2 firstMatch = null;
        List<com.b.a.a.b_2> boxes = d();
        for (int i = 0; i < boxes.size(); i++) {
            com.b.a.a.b_2 nextFirstMatch;
            com.b.a.a.b_2 box = boxes.get(i);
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

    public final void a(com.b.a.a.b_2 box) {
        if (box != null) {
            // A null box is ignored. Children are copied into a new ArrayList before the append,
            // and the new box gets this container as parent.
            this.c = new ArrayList(d());
            box.a(this);
            this.c.add(box);
        }
    }

    public void a(e dataChannel, long contentSize, com.b.a.b_2 boxParser) throws IOException {
        this.e_3 = dataChannel;
        h = dataChannel.b();
        g = h;
        dataChannel.a(dataChannel.b() + contentSize);
        i = dataChannel.b();
        d = boxParser;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        // Reads one child ahead into f_2. After a failure the sentinel makes every later call
        // return false without touching the source.
        if (f_2 == a) {
            return false;
        }
        if (f_2 != null) {
            return true;
        }
        try {
            f_2 = a();
            return true;
        } catch (NoSuchElementException exception) {
            f_2 = a;
            return false;
        }
    }

    private com.b.a.a.b_2 a() {
        com.b.a.a.b_2 box;
        if (f_2 != null && f_2 != a) {
            box = f_2;
            f_2 = null;
        } else if (e_3 == null || g >= i) {
            f_2 = a;
            throw new NoSuchElementException();
        } else {
            try {
                // Seek and parse stay under the source's lock, so containers sharing it cannot
                // move its position in between.
                synchronized (e_3) {
                    e_3.a(g);
                    box = d.a(e_3, this);
                    g = e_3.b();
                }
            } catch (EOFException exception) {
                // Read errors, truncated input included, end iteration instead of propagating.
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
        // Shows only children already in c and never reads more from the source.
        for (int i = 0; i < c.size(); i++) {
            if (i > 0) {
                stringBuilder.append(";");
            }
            stringBuilder.append(c.get(i).toString());
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public final void b(WritableByteChannel writableByteChannel) throws IOException {
        for (com.b.a.a.b_2 box : d()) {
            box.a(writableByteChannel);
        }
    }

    @Override
    public final ByteBuffer a(long rangeStart, long size) throws IOException {
        long boxEnd;
        if (e_3 == null) {
            // Not backed by a source: write the overlapping child boxes into a buffer
            ByteBuffer allocate = ByteBuffer.allocate(com.c.a.c.b_2.a(size));
            // Example: children of 10 and 20 bytes, rangeStart 5, size 10. The first gives its
            // bytes 5-9 and the second its first 5 bytes.
            long boxStart = 0;
            long rangeEnd = size + rangeStart;
            for (com.b.a.a.b_2 box : c) {
                boxEnd = boxStart + box.b();
                if (boxEnd <= rangeStart || boxStart >= rangeEnd) {
                    boxStart = boxEnd;
                } else {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    WritableByteChannel newChannel = Channels.newChannel(byteArrayOutputStream);
                    box.a(newChannel);
                    newChannel.close();
                    if (boxStart >= rangeStart && boxEnd <= rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray());
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart && boxEnd > rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray(), com.c.a.c.b_2.a(rangeStart - boxStart), com.c.a.c.b_2.a((box.b() - (rangeStart - boxStart)) - (boxEnd - rangeEnd)));
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart && boxEnd <= rangeEnd) {
                        allocate.put(byteArrayOutputStream.toByteArray(), com.c.a.c.b_2.a(rangeStart - boxStart), com.c.a.c.b_2.a(box.b() - (rangeStart - boxStart)));
                        boxStart = boxEnd;
                    } else if (boxStart < rangeStart || boxEnd <= rangeEnd) {
                        boxStart = boxEnd;
                    } else {
                        allocate.put(byteArrayOutputStream.toByteArray(), 0, com.c.a.c.b_2.a(box.b() - (boxEnd - rangeEnd)));
                        boxStart = boxEnd;
                    }
                }
            }
            return (ByteBuffer) ((Buffer) allocate).rewind();
        }
        ByteBuffer buffer;
        synchronized (e_3) {
            // Offsets are relative to h, the container start.
            buffer = e_3.a(h + rangeStart, size);
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        e_3.close();
    }
}
