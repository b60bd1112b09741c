package org.apache.tika.parser.odf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Buffers a repeated element (such as a table row or cell) and replays it as
 * many times as its repeat count asks, bounded by a shared replayed-character
 * budget.
 *
 * <p>Repeated elements without content are not written right away: they are
 * held and only written once an element with content follows within the same
 * parent. Empty repeats that trail to the end of the parent are dropped. Held
 * empties are capped at maxRepeat pending entries and by the handler's overall
 * allowance of written empty elements.
 */
class RepeatedElementHandler extends ContentHandlerDecorator {

    /**
     * Replayed-character ceiling shared by every handler that draws from the
     * same {@link Budget}.
     */
    static final long MAX_REPLAYED_CHARS = 10_000_000;

    /**
     * Shared replayed-character budget.
     */
    static final class Budget {
        private final Metadata metadata;
        private long replayedChars;
        private boolean warned;

        Budget(Metadata metadata) {
            this.metadata = metadata;
        }

        /**
         * Take this many replayed characters if the aggregate ceiling allows;
         * returns whether the block may still be replayed. One block replays all
         * or not at all, so a block never appears partially repeated.
         */
        boolean take(long chars) {
            if (replayedChars + chars <= MAX_REPLAYED_CHARS) {
                replayedChars += chars;
                return true;
            }
            warn();
            return false;
        }

        /**
         * Take as much of the budget as is left (possibly nothing), returning how
         * much was taken. Used by the empty path, where partial output is
         * acceptable.
         */
        long takeUpTo(long chars) {
            // Once the ceiling is reached this takes nothing, and callers write nothing.
            long take = Math.min(chars, MAX_REPLAYED_CHARS - replayedChars);
            replayedChars += take;
            if (take < chars) {
                warn();
            }
            return take;
        }

        private void warn() {
            if (!warned && metadata != null) {
                metadata.add(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING,
                        "OpenDocument repeated cells/rows exceeded " + MAX_REPLAYED_CHARS +
                                " replayed characters; the rest were written once");
            }
            // This is set even with no metadata, so the warning is added at most once per budget.
            warned = true;
        }
    }

    /**
     * A run of identical empty elements held until content follows in the same parent.
     */
    private static final class EmptyRun {
        final String uri;
        final String localName;
        final String name;
        final Attributes atts;
        int count;

        EmptyRun(String uri, String localName, String name, Attributes atts, int count) {
            this.uri = uri;
            this.localName = localName;
            this.name = name;
            this.atts = atts;
            this.count = count;
        }
    }

    private interface Event {
        void replay(ContentHandler h) throws SAXException;
    }

    private static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

    private final ContentHandler out;
    private final String element;
    private final String parent;
    private final int maxRepeat;
    /**
     * Remaining number of empty elements this handler may still write.
     */
    private long emptyLeft;
    /**
     * Tag written inside each written empty element, or null to write the
     * empty element as a bare leaf.
     */
    private final String emptyChild;
    private final Budget budget;
    private int nextRepeat;
    private List<Event> buffer;
    private String bufferUri;
    private String bufferName;
    private Attributes bufferAtts;
    private int depth;
    private int repeat;
    private boolean hasContent;
    private long chars;
    private long elements;
    private final Deque<EmptyRun> pendingEmpty = new ArrayDeque<>();
    private long pendingCount;

    /**
     * @param maxEmptyWritten upper bound on the empty elements this handler
     *                        writes.
     * @param emptyChild      tag to write inside each empty element, or null for
     *                        a bare leaf.
     */
    RepeatedElementHandler(ContentHandler out, String element, String parent,
                           int maxRepeat, long maxEmptyWritten, String emptyChild,
                           Budget budget) {
        super(out);
        this.out = out;
        this.element = element;
        this.parent = parent;
        this.maxRepeat = maxRepeat;
        this.emptyLeft = maxEmptyWritten;
        this.emptyChild = emptyChild;
        this.budget = budget;
    }

    /**
     * Replays whatever this handler is currently buffering, once, and stops
     * buffering it.
     */
    void flushBuffered() throws SAXException {
        if (buffer != null) {
            // Buffering stops before the replay, so later events pass straight through.
            List<Event> partial = buffer;
            buffer = null;
            for (Event e : partial) {
                e.replay(out);
            }
        }
    }

    /**
     * The replayed-character budget this handler draws from.
     */
    Budget budget() {
        return budget;
    }

    /**
     * Sets the repeat count of the next repeated element, capped at maxRepeat.
     * Ignored while a block is being buffered.
     */
    void repeatNext(int repeats) {
        if (buffer == null) {
            nextRepeat = Math.min(repeats, maxRepeat);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        if (buffer != null) {
            depth++;
            elements++;
            // An image counts as content, so a cell holding only an image is replayed rather than
            // held as empty.
            if (localName.equals("img")) {
                hasContent = true;
            }
            // Attributes are copied because SAX parsers may reuse the object after startElement
            // returns.
            AttributesImpl copy = new AttributesImpl(atts);
            buffer.add(h -> h.startElement(uri, localName, name, copy));
            return;
        }
        if (localName.equals(element)) {
            buffer = new ArrayList<>();
            depth = 0;
            // A count of zero or less still writes the element once.
            repeat = Math.max(1, nextRepeat);
            hasContent = false;
            chars = 0;
            // The repeated element itself counts as one element.
            elements = 1;
            nextRepeat = 0;
            AttributesImpl copy = new AttributesImpl(atts);
            bufferUri = uri;
            bufferName = name;
            bufferAtts = copy;

            buffer.add(h -> h.startElement(uri, localName, name, copy));
            return;
        }
        // Entering or leaving the parent drops held empties, which is how trailing empties are
        // discarded.
        if (localName.equals(parent)) {
            clearPending();
        }
        // Any other element cancels a pending repeat count, so the count applies only to the
        // element right after it.
        nextRepeat = 0;
        super.startElement(uri, localName, name, atts);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (buffer != null) {
            buffer.add(h -> h.endElement(uri, localName, name));
            // Post-decrement: the end tag that arrives at depth 0 closes the repeated element
            // itself; deeper end tags only close nested elements.
            if (depth-- > 0) {
                return;
            }
            List<Event> done = buffer;
            buffer = null;
            // With no non-whitespace text and no image, the block is held as an empty run rather
            // than written.
            if (!hasContent) {
                hold(bufferUri, localName, bufferName, bufferAtts, repeat);
                return;
            }
            // Held empties come first, so they keep their place before this block.
            writePendingEmpty();

            // Replay the buffered block `repeat` times, but only if the shared
            // budget allows this whole block; otherwise it is written once.
            int times = repeat;
            // The first copy is free, so only the extra copies are charged, at one unit per
            // character and per element. A block of 20 characters and 3 elements repeated 5 times
            // costs 23 * 4 = 92.
            if (times > 1 && !budget.take((chars + elements) * (times - 1))) {
                times = 1;
            }
            for (int i = 0; i < times; i++) {
                for (Event e : done) {
                    e.replay(out);
                }
            }
            return;
        }
        if (localName.equals(parent)) {
            clearPending();
        }
        super.endElement(uri, localName, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (buffer != null) {
            // The array is copied because the parser may reuse ch after the callback returns.
            char[] copy = new char[length];
            System.arraycopy(ch, start, copy, 0, length);
            if (!hasContent) {
                for (char c : copy) {
                    if (!Character.isWhitespace(c)) {
                        hasContent = true;
                        break;
                    }
                }
            }
            chars += length;
            buffer.add(h -> h.characters(copy, 0, copy.length));
            return;
        }
        super.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (buffer != null) {
            char[] copy = new char[length];
            System.arraycopy(ch, start, copy, 0, length);
            buffer.add(h -> h.ignorableWhitespace(copy, 0, copy.length));
            return;
        }
        super.ignorableWhitespace(ch, start, length);
    }

    private void hold(String uri, String localName, String name, Attributes atts, int count) {
        // Keep at most maxRepeat (and no more than emptyLeft) empties pending.
        int take = (int) Math.min(count, Math.min(maxRepeat, emptyLeft) - pendingCount);
        if (take <= 0) {
            return;
        }
        // Consecutive attribute-less runs are merged into one entry.
        EmptyRun last = pendingEmpty.peekLast();
        // Only attribute-less runs are merged, since runs with attributes must keep their own
        // attributes.
        if (last != null && last.atts.getLength() == 0 && atts.getLength() == 0) {
            last.count += take;
        } else {
            pendingEmpty.addLast(new EmptyRun(uri, localName, name, atts, take));
        }
        pendingCount += take;
    }

    private void clearPending() {
        pendingEmpty.clear();
        pendingCount = 0;
    }

    /**
     * Writes the held empty elements, as many as the shared budget pays for, and
     * drops the rest.
     */
    private void writePendingEmpty() throws SAXException {
        // Each written element costs one unit, two when it carries an empty child.
        int perElement = emptyChild == null ? 1 : 2;
        // Dividing by perElement keeps only whole elements. With 5 pending, perElement 2 and 7
        // units left, takeUpTo returns 7 and n is 3.
        long n = budget.takeUpTo(pendingCount * perElement) / perElement;
        emptyLeft -= n;
        for (EmptyRun e : pendingEmpty) {
            // n runs down across all runs, and whatever the budget did not cover is dropped.
            for (int i = 0; i < e.count && n > 0; i++, n--) {
                super.startElement(e.uri, e.localName, e.name, e.atts);
                if (emptyChild != null) {
                    super.startElement(e.uri, emptyChild, emptyChild, EMPTY_ATTRIBUTES);
                    super.endElement(e.uri, emptyChild, emptyChild);
                }
                super.endElement(e.uri, e.localName, e.name);
            }
        }
        // Pending entries are cleared even when only some were written.
        clearPending();
    }
}
