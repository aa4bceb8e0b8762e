package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A class to handle HTTP-protocol stream input for HTTP v1.0 and v1.1
 * responses, including chunked transfer encoding.
 */
public class HttpDamlInputStream extends FilterInputStream {

	/**
	 * Matched case-insensitively against the start of a header line; the number is whatever
	 * follows the colon, trimmed, so "Content-Length: 42" gives 42.
	 */
	private static final String HTTP_HEADER_CONTENT_LEN = "Content-length:";

	/**
	 * Honoured only after an HTTP/1.1 status line; the value must equal "chunked", ignoring case,
	 * to switch on chunk mode.
	 */
	private static final String HTTP_HEADER_TRANSFER_ENCODING = "Transfer-Encoding:";

	private static final String EXCPT_INVALID_INIT_HTTP_RESPONSE = "com.ibm.daml.jndi.HttpDamlInputStream.INVALID_INIT_HTTP_RESPONSE";
	private static final String EXCPT_HTTP_HEADER_EOF = "com.ibm.daml.jndi.HttpDamlInputStream.HTTP_HEADER_EOF";
	private static final String EXCPT_INVALID_CONTENT_LENGTH = "com.ibm.daml.jndi.HttpDamlInputStream.INVALID_CONTENT_LENGTH";
	private static final String EXCPT_HTTP_CHUNK_LENGTH = "com.ibm.daml.jndi.HttpDamlInputStream.HTTP_CHUNK_LENGTH";
	private static final String CLASS_NAME = HttpDamlInputStream.class
			.getName();

	// flag indicating this is the first line in the initial HTTP message
	private boolean bFirstLineOfInitialPiece = true;
	// true if the response is HTTP/1.1
	private boolean bResponseIsHttp11 = false;
	// true if the response has chunked encoding
	private boolean bChunkedEncoding = false;

	// set to true if the server duplicates the HTTP header in each response
	// piece
	private boolean bMultipiece = false;

	// true if the first piece has already been read
	private boolean bFirstPieceRead = false;

	// true if the http header for the current piece has been 
	// read.
	private boolean bHttpHeaderRead = false;

	// input stream content length
	private int inputContentLength;

	// buffered content of the current response piece
	private InputStream inbuf = null;

	// First code reported in the HTTP initial response
	private int httpResponseCode = -1;
	
	// First message reported in the HTTP initial response
	private String httpResponseMessage = null;

	/**
	 * Construct an HTTP input stream.
	 * 
	 * @param in The underlying socket input stream
	 */
	public HttpDamlInputStream(InputStream in) {
		super(in);
		// record the input stream for debugging
		Logger.getInstance().logText(Level.DEBUG_MAX, CLASS_NAME,
				"HttpDamlInputStream",
				"input stream = " + in.hashCode());
	}

	/**
	 * Construct an HTTP input stream.
	 * 
	 * @param in The underlying socket input stream
	 * @param bMultipiece True if the server duplicates the HTTP header 
	 * for each response message (dn)
	 */
	public HttpDamlInputStream(InputStream in, boolean bMultipiece) {
		this(in);
		// Set after this(in) so the delegated constructor cannot overwrite it; defaults to false
		// otherwise.
		this.bMultipiece = bMultipiece;
	}

	/**
	 * Parse the HTTP Response header.
	 * Set httpResponseCode,
	 * set or clear the bResponseIsHttp11 field
	 * set or clear the bChunkedEncoding field
	 * set the Content-length
	 */
	private InputStream parseHTTPResponseHeader(InputStream in)
			throws IOException {
		Logger.getInstance().logText(Level.DEBUG_MAX,
				CLASS_NAME, "parseHTTPResponseHeader",
				"InitialPiece=" + bFirstLineOfInitialPiece);

		// read the header from the input stream
		DataInputStream lineReader = new DataInputStream(in);
		String line = null;
		boolean bFoundFirstLine = false;

		// if the TT is enabled, then put out the header
		StringWriter sw = null;
		PrintWriter pw = null;
		boolean ttEnabled = Logger.getInstance().isEnabled(CLASS_NAME,
				Level.DEBUG_MAX);
		if (ttEnabled) {
			sw = new StringWriter(1000);
			pw = new PrintWriter(sw);
		}

		// reset the HTTP version and encoding flags for the initial response
		if (bFirstLineOfInitialPiece) {
			bResponseIsHttp11 = false;
			bChunkedEncoding = false;
		}
		// Marked read before any line is consumed, so an exception part way through still leaves
		// the header counted as read for this piece.
		bHttpHeaderRead = true;
		// reset the input content length field
		inputContentLength = -1;

		// loop over the HTTP header lines
		while (true) {
			line = lineReader.readLine();

			// A blank line ends the header; null means the stream ended, told apart below by
			// whether any line was seen.
			if ((line == null) || (line.length() == 0)) {
				break;
			}

			bFoundFirstLine = true;

			// if tracing, put out the header line
			if (ttEnabled) {
				pw.println("[" + line + "]");
			}

			if (bFirstLineOfInitialPiece) {
				// if the line starts with "http", then parse the initial
				// response line, otherwise make sure the word "http"
				// is in the initial response line
				if (line.toLowerCase().startsWith("http")) {
					// get the HTTP Response code. The response line is format
					// "HTTP/1.0 code" where code is a numeric response code,
					// followed by an optional status message
					String[] tokens = line.split(" ");
					if (tokens.length >= 2) {
						// parse the HTTP response code
						try {
							httpResponseCode = Integer.parseInt(tokens[1]);
							if (tokens.length >= 3) {
								String substr = tokens[1];
								// Takes everything after the code and one space, so "HTTP/1.1 404
								// Not Found" gives "Not Found" with its inner spaces kept; indexOf
								// finds the first occurrence, so a version string containing the
								// code digits would shift the cut.
								httpResponseMessage = line.substring(line.indexOf(substr)+substr.length()+1);
							}
						} catch (NumberFormatException e) {
							Logger
									.getInstance()
									.logText(
											Level.DEBUG_MIN,
											CLASS_NAME,
											"parseHTTPResponseHeader",
											"Invalid HTTP Response Code in initial HTTP response line \""
													+ line + "\"");
						}
					}

				} else if (line.toLowerCase().indexOf("http") == -1) {
					// server did not send an HTTP response header
					Logger.getInstance().logText(Level.DEBUG_MAX,
							CLASS_NAME, "parseHTTPResponseHeader",
							"Invalid initial HTTP response line \"" + line
									+ "\"");

					throw new DAMLHttpException(
							EXCPT_INVALID_INIT_HTTP_RESPONSE,
							new Object[] { line });

				}
				// If "http/1.1" occurs anywhere in the line, the response
				// is HTTP/1.1; otherwise it is HTTP/1.0.
				bResponseIsHttp11 = line.toLowerCase().indexOf("http/1.1") != -1;
				if (ttEnabled) {
					pw.println("Initial response header, HTTP 1.1 = "
							+ bResponseIsHttp11
							+ ", HTTP Response Code = "
							+ httpResponseCode
							+ ", HTTP Response Message = "
							+ httpResponseMessage);
				}

				// After finding the initial response line, look for
				// Content-length and other lines without the HTTP/1.x
				// checks.
				bFirstLineOfInitialPiece = false;
			} else if (line
					.toLowerCase().startsWith(HTTP_HEADER_CONTENT_LEN.toLowerCase())) {
				// parse a content length header
				String strLength = line.substring(HTTP_HEADER_CONTENT_LEN
						.length());
				strLength = strLength.trim();
				try {
					inputContentLength = Integer.parseInt(strLength);
					if (ttEnabled) {
						pw.println("Found content-length = "
								+ inputContentLength);

					}
				} catch (NumberFormatException e) {
					Logger.getInstance().logText(Level.DEBUG_MAX,
							CLASS_NAME, "parseHTTPResponseHeader",
							"Invalid content-length \"" + strLength + "\"");
					throw new DAMLHttpException(
							EXCPT_INVALID_CONTENT_LENGTH,
							new Object[] { strLength });
				}

			} else if (bResponseIsHttp11
					&& line.toLowerCase().startsWith(
							HTTP_HEADER_TRANSFER_ENCODING.toLowerCase())) {
				// if the line contains the Transfer-Encoding: chunked
				// header, then we are in chunk mode
				// for non-HTTP/1.1 connections, ignore (could be some other
				// transfer encoding)
				String strEncoding = line.substring(HTTP_HEADER_TRANSFER_ENCODING
						.length());
				strEncoding = strEncoding.trim();
				bChunkedEncoding = strEncoding.equalsIgnoreCase("chunked");
				if (ttEnabled) {
					pw.println("Found Transfer-Encoding: chunked = "
							+ bChunkedEncoding);
				}
			}
		}

		// finished parsing the HTTP header
		if (ttEnabled) {
			pw.flush();
			String strTT = sw.toString();
			if (strTT.length() != 0) {
				Logger.getInstance().logText(Level.DEBUG_MAX,
						CLASS_NAME, "parseHTTPResponseHeader", strTT);
			}
		}

		// line is null only when the loop ended at end of stream rather than at the blank line.
		if (line == null) {
			if (bFoundFirstLine) {
				// EOF in the middle of the response header
				Logger
						.getInstance()
						.logText(Level.DEBUG_MIN,
								CLASS_NAME,
								"parseHTTPResponseHeader",
								"EOF occurred while reading HTTP header");

				throw new DAMLHttpException(EXCPT_HTTP_HEADER_EOF);
			}

			// EOF before the start of the HTTP response header. Return an
			// empty stream.
			Logger
					.getInstance()
					.logText(Level.DEBUG_MAX,
							CLASS_NAME,
							"parseHTTPResponseHeader",
							"EOF occurred at start of reading HTTP header - returning empty stream");
			// Nothing arrived at all, so the returned reader yields immediate end of stream and
			// later reads see an empty body.
			lineReader = new DataInputStream(new ByteArrayInputStream(
					new byte[] {}));
		}

		Logger.getInstance().logText(Level.DEBUG_MAX, CLASS_NAME,
				"parseHTTPResponseHeader",
				"exit");
		return lineReader;
	}

	public int getResponseCode() {
		return httpResponseCode;
	}
	
	public String getResponseMessage() {
		return httpResponseMessage;
	}

	/**
	 * Return the requested content length. If the content length is unknown,
	 * then return -1. Parse the HTTP header, if not already parsed.
	 * 
	 * @return the requested content length or -1 if unknown
	 */
	public int getContentLength() throws IOException {
		// Parses only when no header has been read for the current piece and no buffered content
		// remains, so calling this mid-piece does not consume body bytes as header lines.
		if (!bHttpHeaderRead && (inbuf == null || inbuf.available() == 0)) {
			Logger.getInstance().logText(Level.DEBUG_MAX,
					CLASS_NAME, "getContentLength", "Reading HTTP header");

			in = parseHTTPResponseHeader(in);
		}
		Logger.getInstance().logText(Level.DEBUG_MAX,
				CLASS_NAME, "getContentLength",
				"inputContentLength=" + inputContentLength);
		return inputContentLength;
	}

	/**
	 * Read the next request content piece. If chunked encoding is enabled, then
	 * read the chunk size line. Otherwise, read the piece according to the
	 * content-length header. If there is no content-length header and the
	 * response is not chunked, then return EOF.
	 * 
	 * @throws IOException
	 */
	private InputStream readContentPiece() throws IOException {

		if (!bChunkedEncoding) {
			// for non-chunked responses -
			// if we've already gotten the first piece and this is
			// an HTTP 1.1 response or it isn't a multi-piece response
			// then return EOF.
			if (bFirstPieceRead && (bResponseIsHttp11 || !bMultipiece)) {
				Logger
						.getInstance()
						.logText(Level.DEBUG_MAX,
								CLASS_NAME,
								"readContentPiece",
								"non-recon & not first piece, returning EOF");

				return new ByteArrayInputStream(new byte[] {});
			}

			// read the HTTP header if we have not yet

			if (!bHttpHeaderRead) {
				in = parseHTTPResponseHeader(in);
			}
			if (bMultipiece) {
				// next piece will have a duplicate header
				bHttpHeaderRead = false;
			}
		}
		// Set before the chunked branch too, so chunked responses also count as having read their
		// first piece.
		bFirstPieceRead = true;

		// If we get here, then we have parsed the HTTP header, and the
		// inputContentLength indicates the length of the request content.
		// If chunked, then the input content length indicates the number of
		// bytes
		// left in the current chunk.
		int contentLength = inputContentLength;

		if (bChunkedEncoding) {
			// read the chunk-size line
			Logger.getInstance().logText(Level.DEBUG_MAX,
					CLASS_NAME, "readContentPiece",
					"reading and parsing chunk size");

			// read the number of bytes equal to the string representation of
			// a signed 32 bit count of the size of the chunk data in
			// hexadecimal
			// followed by CRLF, e.g. "123456\r\n".
			final int HEX_SIZE_LENGTH = 20;
			// Chunk-size lines longer than 20 bytes are cut off here and the rest is read as chunk
			// data.
			byte[] hexLength = new byte[HEX_SIZE_LENGTH];
			int zLength = 0;
			for (int i = 0; i < hexLength.length; ++i) {
				// The cast turns end of stream (-1) and a real 0xFF byte into the same value, so
				// either ends the size line.
				byte byt = (byte) super.read();
				if (byt == -1) {
					if (i == 0) {
						// EOF before the chunk-size line
						Logger.getInstance().logText(Level.DEBUG_MAX,
								CLASS_NAME, "readContentPiece",
								"EOF on first byte, returning EOF");

						return new ByteArrayInputStream(new byte[] {});
					}
					break;
				} else if (byt == '\n') {
					break;
				}
				hexLength[i] = byt;
				++zLength;
			}

			// if chunk-size line contained carriage return, skip it
			if (0 < zLength && hexLength[zLength - 1] == '\r') {
				--zLength;
			}

			// get and convert to decimal
			String strLength = new String(hexLength, 0, zLength);
			try {
				// Parsed as hex, so "1a" gives 26; a chunk extension after ';' fails to parse and
				// throws. A size of 0 reads nothing and returns an empty piece, which callers see
				// as end of stream.
				contentLength = Integer.parseInt(strLength, 16);
			} catch (NumberFormatException e) {
				Logger.getInstance().logText(Level.DEBUG_MAX,
						CLASS_NAME, "readContentPiece",
						"invalid HTTP chunk length \"" + strLength + "\"");
				throw new DAMLHttpException(EXCPT_HTTP_CHUNK_LENGTH,
						new Object[] { strLength });
			}

			Logger.getInstance().logText(
					Level.DEBUG_MAX,
					CLASS_NAME,
					"readContentPiece",
					"chunk length \"" + strLength + "\" = "
							+ contentLength);

		} else if (inputContentLength == -1) {
			// Content-Length header is unknown, so return EOF
			Logger
					.getInstance()
					.logText(
							Level.DEBUG_MIN,
							CLASS_NAME,
							"readContentPiece",
							"missing or invalid \"Content-length\" HTTP header, returning EOF");

			return new ByteArrayInputStream(new byte[] {});
		}
		// read length is unknown if there is no Content-length header
		boolean readLenNeedsCalc = contentLength == -1;
		// make an initial input buffer of the requested content-length
		byte[] readbuf = new byte[((readLenNeedsCalc || contentLength > 8000) ? 8000
				: contentLength)];

		// Read the input stream up to length or EOF into piece buffer.
		ByteArrayOutputStream reqContentBuf = new ByteArrayOutputStream();
		boolean ttEnabled = Logger.getInstance().isEnabled(CLASS_NAME,
				Level.DEBUG_MAX);
		// Kept to compare the bytes actually received against the declared length after the loop.
		int expectedLength = contentLength;

		while (true) {
			// reduce the number of bytes to read so we don't read past the
			// chunk length
			int readsize = readLenNeedsCalc ? readbuf.length : ((contentLength < readbuf.length) ? contentLength
					: readbuf.length);
			if (readsize <= 0) {
				break;
			}

			int readlen = super.read(readbuf, 0, readsize);
			if (readlen < 0) {
				// Early end of stream leaves a short piece, which is logged below but not treated
				// as an error.
				break;
			}

			// if tracing, show the line content

			if (ttEnabled) {
				String strChunk = new String(readbuf, 0, readlen, "UTF-8");
				Logger.getInstance().logText(Level.DEBUG_MAX,
						CLASS_NAME, "readContentPiece", strChunk);
			}

			reqContentBuf.write(readbuf, 0, readlen);
			contentLength -= readlen;
		}

		if (bChunkedEncoding) {
			// skip the CRLF that ends the chunk data
			super.read();
			super.read();
		}
		if (reqContentBuf.size() != expectedLength) {
			Logger.getInstance().logText(
					Level.DEBUG_MAX,
					CLASS_NAME,
					"readContentPiece",
					"piece length = " + reqContentBuf.size());

		}
		return new ByteArrayInputStream(reqContentBuf.toByteArray());

	}

	public boolean isHttp11() {
		return bResponseIsHttp11;
	}

	/**
	 * Read a single byte. Read the next response piece if necessary.
	 */
	public int read() throws IOException {
		// An empty piece buffer triggers loading the next one; if that also comes back empty, read
		// returns -1.
		if (inbuf == null || inbuf.available() == 0) {
			if (inbuf != null) {
				Logger.getInstance().logText(Level.DEBUG_MAX,
						CLASS_NAME, "read", "end of "
								+ (this.bChunkedEncoding ? "chunk" : "piece"));
				inbuf.close();
			}
			inbuf = readContentPiece();
		}
		return inbuf.read();
	}

	/**
	 * Read bytes. Read the next response piece if necessary.
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		// Same refill rule as read(): a new piece is loaded only once the current one is
		// exhausted.
		if (inbuf == null || inbuf.available() == 0) {
			if (inbuf != null) {
				Logger.getInstance().logText(Level.DEBUG_MAX,
						CLASS_NAME, "read", "End of " + (this.bChunkedEncoding ? "chunk"
								: "piece"));
				inbuf.close();
			}

			inbuf = readContentPiece();
		}
		return inbuf.read(b, off, len);
	}

	/**
	 * Return false, since marking is not supported for HTTP input streams.
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * Close the input socket.
	 */
	public void close() throws IOException {
		// the underlying socket is closed only for non-HTTP/1.1 responses

		Logger.getInstance().logText(
				Level.DEBUG_MAX,
				CLASS_NAME,
				"close",
				"MultiPiece=" + bMultipiece
						+ (bResponseIsHttp11 ? ", HTTP 1.1, skipping socket close"
								: ", HTTP 1.0, closing socket"));

		if (inbuf != null) {
			inbuf.close();
			inbuf = null;
		}
		// Under HTTP/1.1 the socket stays open for reuse, and only the buffered piece is released.
		if ((!bResponseIsHttp11)) {
			Logger.getInstance().logText(Level.DEBUG_MAX,
					CLASS_NAME, "close", "closing socket");

			super.close();
		}
	}
}
