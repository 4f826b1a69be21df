/*
 * Parses a compiled nine-patch chunk in native byte order: a flag byte, three count bytes, eight
 * skipped bytes, four padding ints, four more skipped bytes, then the x-division, y-division and
 * color ints.
 */
package net.talveren.android.tracker.ad;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NinePatchChunk
{

	public Rect padding = new Rect();
	public int[] xDivisions;
	public int[] yDivisions;
	public int[] colors;

	public static NinePatchChunk parse(byte [] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// A zero flag byte yields null rather than a chunk.
		if (buffer.get() == 0) return null;

		NinePatchChunk chunk = new NinePatchChunk();
		chunk.xDivisions = new int[buffer.get()];
		chunk.yDivisions = new int[buffer.get()];
		chunk.colors = new int[buffer.get()];

		// Division counts must be even and nonzero, e.g. 2 or 4, while 0 or 3 throws. Counts are
		// signed bytes, so one above 127 fails earlier, at array creation.
		validateDivisions(chunk.xDivisions.length);
		validateDivisions(chunk.yDivisions.length);

		// skip 8 bytes
		buffer.getInt();
		buffer.getInt();

		chunk.padding.left = buffer.getInt();
		chunk.padding.right = buffer.getInt();
		chunk.padding.top = buffer.getInt();
		chunk.padding.bottom = buffer.getInt();

		// skip 4 bytes
		buffer.getInt();

		readInts(chunk.xDivisions, buffer);
		readInts(chunk.yDivisions, buffer);
		readInts(chunk.colors, buffer);
		return chunk;
	}

	private static void validateDivisions(int i)
	{
		if ((i == 0) || ((i & 1) != 0)) throw new RuntimeException("invalid nine-patch: " + i);
	}

	private static void readInts(int [] c, ByteBuffer buffer)
	{
		int len = c.length;
		for (int i = 0; i < len; i++) {
			c[i] = buffer.getInt();
		}
	}
}
