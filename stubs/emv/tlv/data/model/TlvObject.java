/* Stand-in for the emv.tlv data-model library (not in the tree or a registry): a BER-TLV node as
 * used in EMV. A node has a tag (one or more bytes, as an int: 0x9F38 is the two bytes 9F 38) and
 * either a primitive value or child nodes. encode() writes tag, length (short form below 0x80,
 * else 0x81/0x82/0x83/0x84 and the length bytes) and value, the value of a node with children
 * being its children's encodings in order. new TlvObject() is a tagless root whose encoding is
 * just its children's, one after the other. parse() reads such bytes back: tags whose first byte
 * has 0x1F in its low bits continue while the next byte has 0x80 set, and constructed tags (0x20
 * in the first byte) have their value read as children. */
package emv.tlv.data.model;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TlvObject {
    /** Tag of the tagless root made by new TlvObject(). */
    public static final int NO_TAG = -1;

    private final int tag;
    private byte[] value;
    private final List<TlvObject> children = new ArrayList<TlvObject>();

    /** A tagless root: its encoding is its children's encodings concatenated. */
    public TlvObject() {
        this.tag = NO_TAG;
        this.value = null;
    }

    /** A node to which children are added (a constructed one if the tag says so). */
    public TlvObject(int tag) {
        this(tag, null);
    }

    public TlvObject(int tag, byte[] value) {
        if (tag < 0) {
            throw new IllegalArgumentException("Negative tag: " + tag);
        }
        checkTag(tagBytes(tag));
        this.tag = tag;
        this.value = value == null ? null : value.clone();
    }

    public int getTag() {
        return tag;
    }

    public boolean hasTag() {
        return tag != NO_TAG;
    }

    /** True when the first tag byte has the constructed bit (0x20). */
    public boolean isConstructed() {
        return tag != NO_TAG && (tagBytes(tag)[0] & 0x20) != 0;
    }

    /** The value bytes: the primitive value, or the children's encodings. */
    public byte[] getValue() {
        if (!children.isEmpty()) {
            return encodeChildren();
        }
        return value == null ? new byte[0] : value.clone();
    }

    public void setValue(byte[] value) {
        if (!children.isEmpty()) {
            throw new IllegalStateException("Node with children has no primitive value");
        }
        this.value = value == null ? null : value.clone();
    }

    public TlvObject add(TlvObject child) {
        if (child == null) {
            throw new NullPointerException("child");
        }
        if (child == this) {
            throw new IllegalArgumentException("A node cannot contain itself");
        }
        if (value != null && value.length > 0) {
            throw new IllegalStateException("Node with a primitive value cannot take children");
        }
        children.add(child);
        return this;
    }

    public List<TlvObject> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** The first node with this tag, searching children depth-first; null if none. */
    public TlvObject find(int searchTag) {
        for (TlvObject c : children) {
            if (c.tag == searchTag) {
                return c;
            }
            TlvObject inner = c.find(searchTag);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    public byte[] encode() {
        if (tag == NO_TAG) {
            return encodeChildren();
        }
        byte[] v = getValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = tagBytes(tag);
        out.write(t, 0, t.length);
        byte[] l = lengthBytes(v.length);
        out.write(l, 0, l.length);
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    private byte[] encodeChildren() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvObject c : children) {
            byte[] b = c.encode();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The tag as big-endian bytes with no leading zero bytes (tag 0 is the single byte 00). */
    static byte[] tagBytes(int tag) {
        int n = 1;
        while (n < 4 && (tag >>> (8 * n)) != 0) {
            n++;
        }
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (tag >>> (8 * (n - 1 - i)));
        }
        return b;
    }

    /** A multi-byte tag must announce itself (0x1F) and mark every byte but the last with 0x80. */
    private static void checkTag(byte[] t) {
        boolean multi = (t[0] & 0x1F) == 0x1F;
        if (!multi && t.length > 1) {
            throw new IllegalArgumentException("Tag first byte does not announce more bytes");
        }
        if (multi) {
            if (t.length < 2) {
                throw new IllegalArgumentException("Tag announces more bytes than it has");
            }
            for (int i = 1; i < t.length; i++) {
                boolean more = (t[i] & 0x80) != 0;
                if (more != (i < t.length - 1)) {
                    throw new IllegalArgumentException("Malformed multi-byte tag");
                }
            }
        }
    }

    static byte[] lengthBytes(int length) {
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        int n = 1;
        while (n < 4 && (length >>> (8 * n)) != 0) {
            n++;
        }
        byte[] b = new byte[n + 1];
        b[0] = (byte) (0x80 | n);
        for (int i = 0; i < n; i++) {
            b[1 + i] = (byte) (length >>> (8 * (n - 1 - i)));
        }
        return b;
    }

    /** Reads a run of TLV nodes into a tagless root. */
    public static TlvObject parse(byte[] data) {
        TlvObject root = new TlvObject();
        for (TlvObject o : parseList(data, 0, data.length)) {
            root.add(o);
        }
        return root;
    }

    public static List<TlvObject> parseList(byte[] data, int offset, int length) {
        List<TlvObject> result = new ArrayList<TlvObject>();
        int pos = offset;
        int end = offset + length;
        if (offset < 0 || length < 0 || end > data.length) {
            throw new IllegalArgumentException("Range outside the data");
        }
        while (pos < end) {
            int tagStart = pos;
            int first = data[pos++] & 0xFF;
            int tag = first;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= end) {
                        throw new IllegalArgumentException("Truncated tag at " + tagStart);
                    }
                    b = data[pos++] & 0xFF;
                    if (pos - tagStart > 4) {
                        throw new IllegalArgumentException("Tag longer than 4 bytes at " + tagStart);
                    }
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (pos >= end) {
                throw new IllegalArgumentException("Missing length at " + pos);
            }
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 4 || pos + n > end) {
                    throw new IllegalArgumentException("Bad length at " + (pos - 1));
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
                if (len < 0) {
                    throw new IllegalArgumentException("Length too large at " + tagStart);
                }
            } else if (len == 0x80) {
                throw new IllegalArgumentException("Indefinite length not supported at " + (pos - 1));
            }
            if (pos + len > end) {
                throw new IllegalArgumentException("Value runs past the data at " + tagStart);
            }
            TlvObject node;
            if ((first & 0x20) != 0) {
                node = new TlvObject(tag);
                for (TlvObject child : parseList(data, pos, len)) {
                    node.add(child);
                }
            } else {
                node = new TlvObject(tag, Arrays.copyOfRange(data, pos, pos + len));
            }
            result.add(node);
            pos += len;
        }
        return result;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        if (tag != NO_TAG) {
            sb.append(String.format("%X", tag)).append(':');
        }
        if (!children.isEmpty()) {
            sb.append(children.toString());
        } else {
            byte[] v = getValue();
            for (byte b : v) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
