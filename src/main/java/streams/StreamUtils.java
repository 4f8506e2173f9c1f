/*
 * Stream copy helper with a fixed buffer.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public abstract class StreamUtils {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies all bytes from 'in' to 'out'. Neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int count;
		// read may fill less than the buffer, so only count bytes are written, and -1 ends the
		// loop. Example: 20000 bytes arrive as 8192, 8192 and 3616.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			total += count;
		}
		return total;
	}
}
