/*
 * Picks a character decoding for an InputStream from its leading byte order mark and returns a
 * Reader positioned after that mark. handleFrom wraps the stream and getInputStreamReader does the
 * sniffing, so the stream must support mark and reset.
 */
package com.bravivia.mobile.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public final class ByteOrderMark {
	private InputStream _inputStream;
	
	private ByteOrderMark(InputStream inputStream) {
		_inputStream = inputStream;
	}
	
	public static ByteOrderMark handleFrom(InputStream inputStream) {
		return new ByteOrderMark(inputStream);
	}
	
	public Reader getInputStreamReader() throws IOException {
		
		// Always allow 3 bytes
		_inputStream.mark(3);
		
		int b = _inputStream.read();
		int b2 = _inputStream.read();
		if (b == 0xff && b2 == 0xfe) {
			return new InputStreamReader(_inputStream, Charset.forName("UTF_16LE"));
		
		} else if (b == 0xfe && b2 == 0xff) {
			return new InputStreamReader(_inputStream, Charset.forName("UTF_16BE"));
		}
		// Only reached when the first two bytes are not a UTF-16 mark; for EF BB BF 41 the UTF-8
		// reader starts at 41.
		int b3 = _inputStream.read();
		if (b == 0xef && b2 == 0xbb && b3 == 0xbf) {
			return new InputStreamReader(_inputStream, Charset.forName("UTF_8"));
		
		} else {
			// No byte order mark: rewind and use the default charset
			_inputStream.reset();
			return new InputStreamReader(_inputStream);
		}
	}
	
}
