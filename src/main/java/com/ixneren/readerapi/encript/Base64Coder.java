package com.ixneren.readerapi.encript;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Encodes / decodes a string to and from a Base64 encoded string.
 * <p>
 * The encoded output only contains the lower and upper case alphabet,
 * decimals, the symbols + and /, the equal symbol for padding and line
 * breaks.
 */
public class Base64Coder {

	/** The Base64 alphabet, followed by the padding symbol. */
	private static byte[] ALPHABET = {
			(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
			(byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
			(byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
			(byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
			(byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
			(byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
			(byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
			(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
			(byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
			(byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
			(byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '=',
	};

	/* bytes version */
	/* ---------------------------*/
	/* b2 b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int firstSextet(byte[] buf, int idx) {
		return (buf[idx] & 0xfc/*
									 * 11111100
									 */) >> 2; // first 6 bits of first byte
	}

	/* b2 b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int secondSextet(byte[] buf, int idx) {
		return ((buf[idx] & 0x03/*
										 * 00000011
										 */) << 4 // last 2 bits of first byte
				| ((buf[idx + 1] & 0xf0/*
										 * 11110000
										 */) >>> 4)); // first 4 bits of
														// second byte
	}

	/* b2 b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int thirdSextet(byte[] buf, int idx) {
		return ((buf[idx + 1] & 0x0f/*
										 * 00001111
										 */) << 2 // last 4 bits of
													// second byte
				| ((buf[idx + 2] & 0xc0/*
										 * 11000000
										 */) >>> 6)); // first 2 bits of third
														// byte
	}

	/* b2 b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int fourthSextet(byte[] buf, int idx) {
		return (buf[idx + 2] & 0x3f/*
										 * 00111111
										 */); // last 6 bits of third byte
	}

	/**
	 * Encode a String to a BASE64 string, reading its chars as ISO-8859-1.
	 * A line break is inserted every 76 output characters.
	 * 
	 * @param string
	 *            the String to encode.
	 * @return the BASE64 encoded String.
	 */
	public static String encode(String string) {
		final byte[] bytes;

		try {
			bytes = string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Unable to convert properly char to bytes");
		}

		final InputStream inputStream = new ByteArrayInputStream(bytes);
		final OutputStream outputStream = new ByteArrayOutputStream();

		final int BUFFER_SIZE = 1024;
		try {
			byte buf[] = new byte[BUFFER_SIZE];
			int lineSize = 0;
			int firstPos = 0;

			for (;;) {
				int count = inputStream.read(buf, firstPos, BUFFER_SIZE
						- firstPos);
				if (count <= 0) {
					break;
				} else {
					count += firstPos;
					firstPos = 0;
				}
				if (count < 3) {
					// less than 3 bytes available
					firstPos += count;
					continue;
				}

				for (int i = 0; i + 3 <= count; i += 3) {
					int b1 = firstSextet(buf, i);
					int b2 = secondSextet(buf, i);
					int b3 = thirdSextet(buf, i);
					int b4 = fourthSextet(buf, i);

					// insert a line break after 76 output characters
					switch (lineSize) {
					case 73:
						outputStream.write(ALPHABET[b1]);
						outputStream.write(ALPHABET[b2]);
						outputStream.write(ALPHABET[b3]);
						outputStream.write((byte) '\n');
						outputStream.write(ALPHABET[b4]);

						lineSize = 1;
						break;
					case 74:
						outputStream.write(ALPHABET[b1]);
						outputStream.write(ALPHABET[b2]);
						outputStream.write((byte) '\n');
						outputStream.write(ALPHABET[b3]);
						outputStream.write(ALPHABET[b4]);

						lineSize = 2;
						break;
					case 75:
						outputStream.write(ALPHABET[b1]);
						outputStream.write((byte) '\n');
						outputStream.write(ALPHABET[b2]);
						outputStream.write(ALPHABET[b3]);
						outputStream.write(ALPHABET[b4]);
						lineSize = 3;
						break;
					case 76:
						outputStream.write((byte) '\n');
						outputStream.write(ALPHABET[b1]);
						outputStream.write(ALPHABET[b2]);
						outputStream.write(ALPHABET[b3]);
						outputStream.write(ALPHABET[b4]);
						lineSize = 4;
						break;
					default:
						outputStream.write(ALPHABET[b1]);
						outputStream.write(ALPHABET[b2]);
						outputStream.write(ALPHABET[b3]);
						outputStream.write(ALPHABET[b4]);
						lineSize += 4;
						break;
					}
				}
				// move the bytes left over to the start of the buffer
				int shift = count % 3;
				for (int i = 0; i < 3; i++) {
					buf[i] = (i < shift ? buf[count - shift + i] : 0);
				}
				firstPos = shift;
			}

			// end of stream
			switch (firstPos) {
			case 2:
				outputStream.write(ALPHABET[firstSextet(buf, 0)]);
				outputStream.write(ALPHABET[secondSextet(buf, 0)]);
				outputStream.write(ALPHABET[thirdSextet(buf, 0)]);
				outputStream.write((byte) '=');
				break;
			case 1:
				outputStream.write(ALPHABET[firstSextet(buf, 0)]);
				outputStream.write(ALPHABET[secondSextet(buf, 0)]);
				outputStream.write((int) '=');
				outputStream.write((int) '=');
				break;
			default:
				break;
			}
		} catch (IOException e) { // never happens on arrays !
		}
		return outputStream.toString();
	}

	/* b1 b0 */
	/* 876543 21 87654321 */
	private static final int decodeByte1(byte[] buf, int idx) {
		return ((buf[idx] & 0x3f/*
										 * 00111111
										 */) << 2 // 6 bits of the first byte
				| ((buf[idx + 1] & 0x30/*
										 * 00110000
										 */) >>> 4)); // 2 bits (#5 and #6)
														// of the second byte
	}

	/* b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int decodeByte2(byte[] buf, int idx) {
		return ((buf[idx + 1] & 0x0f/*
										 * 00001111
										 */) << 4 // 4 last bits of the second
													// byte
				| ((buf[idx + 2] & 0x3c/*
										 * 00111100
										 */) >>> 2)); // first 4 bits of the
														// third byte
	}

	/* b1 b0 */
	/* 876543 21 87654321 87654321 */
	private static final int decodeByte3(byte[] buf, int idx) {
		return ((buf[idx + 2] & 0x03/*
										 * 00000011
										 */) << 6 // 2 last bits of the third
													// byte
				| (buf[idx + 3] & 0x3f/*
										 * 00111111
										 */)); // 6 bits of the fourth byte
	}

	// Maps a Base64 char to its value; '=' maps to 0x41, other chars to -1.
	private static final int decodeChar(int ch) {
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 26;
		} else if (ch >= '0' && ch <= '9') {
			return ch - '0' + 52;
		}
		switch (ch) {
		case '+':
			return 0x3e;
		case '/':
			return 0x3f;
		case '=':
			return 0x41;
		default:
			return -1;
		}
	}

	/**
	 * Decode a BASE64 encoded String.
	 * <p>
	 * The input String should only contain readable symbols (64 symbols of the
	 * lower and upper case ISO-8859-1 alphabet, decimals 0-9 and special chars
	 * '+' and '/') and the '=' symbol.
	 * </p>
	 * 
	 * @param string
	 *            the String to decode.
	 * @return the decoded String.
	 */
	public static String decode(String string) {

		final byte[] bytes;

		try {
			bytes = string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Unable to convert properly char to bytes");
		}

		final InputStream inputStream = new ByteArrayInputStream(bytes);
		final OutputStream outputStream = new ByteArrayOutputStream();

		try {
			byte buf[] = new byte[1024];
			byte quad[] = new byte[4];
			int qd_pos = 0;

			stop_read: for (;;) {

				int count = inputStream.read(buf);
				if (count <= 0) {
					break;
				}
				int i = 0;
				while (i < count) {
					while (qd_pos < 4) {
						if (i >= count) {
							continue stop_read;
						}
						int x = decodeChar(buf[i++]);
						if (x >= 0) {
							quad[qd_pos++] = (byte) x;
						}
					}
					if (quad[2] == 0x41) {
						outputStream.write(decodeByte1(quad, 0));
						qd_pos = 0;
						break;
					}
					if (quad[3] == 0x41) {
						outputStream.write(decodeByte1(quad, 0));
						outputStream.write(decodeByte2(quad, 0));
						qd_pos = 0;
						break;
					}
					outputStream.write(decodeByte1(quad, 0));
					outputStream.write(decodeByte2(quad, 0));
					outputStream.write(decodeByte3(quad, 0));
					qd_pos = 0;
				}
			}
			if (qd_pos != 0) {
				throw new RuntimeException("Invalid length.");
			}
			outputStream.flush();
		} catch (IOException e) { // never happens on arrays !
		}
		try {
			return ((ByteArrayOutputStream) outputStream).toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unable to convert properly char to bytes");
		}
	}
	/**
	 * Just to test the class.
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(Base64Coder.encode(""));
		System.out.println(Base64Coder.decode(""));
	}
}
