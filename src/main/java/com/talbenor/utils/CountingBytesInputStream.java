/*
 * Wraps an InputStream and counts the bytes delivered through read(). Bulk reads inherited from
 * InputStream loop over read() and are counted too, while skip delegates without counting.
 */
package com.talbenor.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapped InputStream providing means for counting how many bytes have been read
 *
 */
public class CountingBytesInputStream extends InputStream {
	
	private long mReaded = 0;
	private InputStream mInStream;

	public CountingBytesInputStream(InputStream is) {
		mInStream = is;
	}

	public int read() throws IOException {
		int data = mInStream.read();
		if (data>=0)
			++mReaded;
		return data;
	}

	public void close() throws IOException {
		super.close();
		mInStream.close();
	}

	public boolean markSupported() {
		return false;
	}

	public long skip(long n) throws IOException {
		return mInStream.skip(n);
	}

	public long readBytes() {
		return mReaded;
	}
}
