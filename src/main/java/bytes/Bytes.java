/*
 * Wraps a private copy of a byte array so that callers cannot change the stored bytes. Data is
 * copied on creation and again by toByteArray. equals and hashCode compare by content, and
 * toString prints the bytes as hex.
 */
package bytes;

import com.google.crypto.tink.subtle.Hex;

import java.util.Arrays;

public final class Bytes {
    private final byte[] bytes;

    private Bytes(byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        this.bytes = copy;
        System.arraycopy(data, offset, copy, 0, length);
    }

    public static Bytes copyOf(byte[] data) {
        if (data != null) {
            return copyOfRange(data, 0, data.length);
        }
        throw new NullPointerException("data must be non-null");
    }

    /**
     * newOffset and newLength pick a slice of data: offset 2 with length 3 copies data[2], data[3]
     * and data[4]. A negative length fails when the copy is allocated, and a range past the end of
     * data makes System.arraycopy throw.
     */
    public static Bytes copyOfRange(byte[] data, int newOffset, int newLength) {
        if (data != null) {
            return new Bytes(data, newOffset, newLength);
        }
        throw new NullPointerException("data must be non-null");
    }

    public byte[] toByteArray() {
        byte[] stored = this.bytes;
        byte[] copy = new byte[stored.length];
        System.arraycopy(stored, 0, copy, 0, stored.length);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bytes)) {
            return false;
        }
        return Arrays.equals(((Bytes) obj).bytes, this.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public String toString() {
        return "Bytes(" + Hex.encode(this.bytes) + ")";
    }
}
