package com.beltatra.utils;

import java.util.ArrayList;

/**
 * Reuses byte buffers for stream copies. acquire hands out a pooled buffer of at least the asked
 * size, or a new one; release puts it back (at most 8 are kept).
 */
public final class BufferPool {
	private static final int MAX_POOLED = 8;
	private static final BufferPool instance = new BufferPool();
	private final ArrayList<byte[]> buffers = new ArrayList<byte[]>();

	public static BufferPool getInstance() {
		return instance;
	}

	public synchronized byte[] acquire(int size) {
		for (int i = 0; i < buffers.size(); i++) {
			if (buffers.get(i).length >= size) {
				return buffers.remove(i);
			}
		}
		return new byte[size];
	}

	public synchronized void release(byte[] buffer) {
		if (buffer != null && buffers.size() < MAX_POOLED && !buffers.contains(buffer)) {
			buffers.add(buffer);
		}
	}
}
