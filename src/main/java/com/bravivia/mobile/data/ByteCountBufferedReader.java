/*
 * Wraps a Reader and keeps a running total of the characters it hands back through read and
 * readLine, which callers poll with getTotalBytesRead. Each override adds the returned count only
 * when it is not -1, so end of stream leaves the total unchanged.
 */
package com.bravivia.mobile.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

class ByteCountBufferedReader extends BufferedReader
{
	private int totalBytesRead = 0;

	public ByteCountBufferedReader(Reader in)
	{
		super(in);
	}

	@Override
	public synchronized int read() throws IOException
	{
		int bytesRead = super.read();
		if(bytesRead != -1)
			this.totalBytesRead += 1;
		return bytesRead;
	}

	@Override
	public int read(char[] cbuf) throws IOException
	{
		// Calls BufferedReader's three-argument read directly, not the override below, so the
		// chunk is counted once, here.
		int bytesRead = super.read(cbuf, 0, cbuf.length);
		if(bytesRead != -1)
			this.totalBytesRead += bytesRead;
		return bytesRead;

	}
	@Override
	public synchronized int read(char[] cbuf, int off, int len) throws IOException
	{
		int bytesRead = super.read(cbuf, off, len);
		if(bytesRead != -1)
			this.totalBytesRead += bytesRead;
		return bytesRead;

	}

	@Override
	public int read(CharBuffer target) throws IOException
	{
		// Reader.read(CharBuffer) reads through the three-argument read above, which counts.
		int bytesRead = super.read(target);

		return bytesRead;
	
	}
	
	@Override
	public String readLine() throws IOException
	{
		String line = super.readLine();
		// Adds the line's length without its terminator, so reading "ab\n" adds 2.
		if(line != null)
			this.totalBytesRead += line.length();
		
		return line;
	}

	public int getTotalBytesRead()
	{
		return this.totalBytesRead;
	}
}
