package com.evledor.mobile.android.util;

import java.nio.ByteBuffer;

/**
 * Utility methods for 'ByteBuffers'.
 *
 */
public abstract class ByteBufferUtils {
    private static final String TAG = "c";

    /**
     * an extraction that doesn't consume
     * @param byteBuffer
     * @return
     */
    public static byte[] toByteArray (ByteBuffer byteBuffer) {
        // Sized from remaining(), so only the bytes between position and limit are copied; a null
        // buffer throws here, unlike remaining() below.
        byte[] result = new byte[byteBuffer.remaining()];
        // Reads through a duplicate, so the caller's position does not move.
        byteBuffer.duplicate().get(result);
        return result;
    }

    /**
     * Returns the amount remaining (in bytes) for the given ByteBuffer
     * @param byteBuffer
     * @return
     */
    public static int remaining(ByteBuffer byteBuffer) {
        // Null counts as zero bytes.
        return byteBuffer == null ? 0 : byteBuffer.remaining();
    }

    /**
     * Returns true when the given 'byteBuffer' has elements remaining in it.
     * @param byteBuffer
     * @return false if supplied buffer is null OR len 0
     */
    public static boolean hasRemaining(ByteBuffer byteBuffer) {
        int remaining = remaining(byteBuffer);
        return remaining != 0;
    }

    /**
     * Supports conversion of a given string to towards UTF_8, and then into a ByteBuffer
     * @param msgAsString
     * @return
     */
    public static ByteBuffer toByteBuffer(String msgAsString) {
        // Returns null when conversion fails, and also when getBytes throws below.
        String utf8 = StringUtils.convertToUTF8(msgAsString);
        if (utf8 == null) {
            CLogger.error(TAG, "toByteBuffer -- failed to convert input to " + StringUtils.Charsets.UTF_8);
            return null;
        }

        ByteBuffer result = null;
        try {
            byte[] bytes = utf8.getBytes(StringUtils.Charsets.UTF_8);
            result = ByteBuffer.wrap(bytes);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "toByteBuffer -- failed to make ByteBuffer", e);
        }
        return result;
    }

    /**
     * Provides a String version of the given ByteBuffer
     * Does not consume the given ByteBuffer
     * @param byteBuffer buffer under consideration (must be in get mode)
     * @return
     */
    public static String bufferToString(ByteBuffer byteBuffer) {
        // The view has its own position, so reading it leaves the caller's buffer unconsumed.
        ByteBuffer roinput = byteBuffer.asReadOnlyBuffer();
        byte[] bytes = toByteArray(roinput);
        // Decodes with the platform default charset, not explicitly UTF-8.
        return new String(bytes);
    }
}
