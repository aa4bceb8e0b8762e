/*
 * Feeds two HTTP replies through one byte stream to HttpDamlInputStream and checks that each
 * instance reads exactly its own body, so a second instance built on the same stream starts at the
 * next status line.
 */
package com.ibm.daml.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class HttpDamlInputStreamTest {

	private static String body(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1)
			out.write(c);
		return out.toString("UTF-8");
	}

	@Test
	public void chunkedAndSizedRepliesAreReadWholeOneAfterTheOther() throws Exception {
		// The chunk sizes are hex: 5 covers "<a>hi" and a (ten) covers " there</a>"; the sized
		// reply's 6 bytes are "<b/>" plus CRLF, which the test expects to keep as body.
		InputStream socket = new ByteArrayInputStream((
			"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n<a>hi\r\na\r\n there</a>\r\n0\r\n\r\n"
			+ "HTTP/1.1 200 OK\r\nContent-length: 6\r\n\r\n<b/>\r\n").getBytes("UTF-8"));
		HttpDamlInputStream first = new HttpDamlInputStream(socket, false);
		assertEquals("<a>hi there</a>", body(first));
		assertTrue(first.isHttp11());
		HttpDamlInputStream second = new HttpDamlInputStream(socket, false);
		assertEquals("<b/>\r\n", body(second));
		assertEquals(200, second.getResponseCode());
	}
}
