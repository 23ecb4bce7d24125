package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{
	public static ImageCache2	instance;
	private static Packet[][]	latinGlyphs;
	private static int			latinStart;
	private static int			latinEnd;
	private static Packet[][]	secondGlyphs;
	private static int			secondStart;
	private static int			secondEnd;
	private static Packet[][]	thirdGlyphs;
	private static int			thirdStart;
	private static int			thirdEnd;
	private static Packet[][]	indexedGlyphs;
	private static int[]		extraCodes;
	private static int[]		spaceWidths;
	private static short		cacheSize = 64;
	private static Image[]		cachedImages = null;
	private static char[]		cachedChars = null;
	private static byte[]		cachedSlots = null;
	private static short		cacheNext = 0;
	private static int			useCounter = 0;
	private static byte[]		entryCounts;
	private static int[][]		entryUseCounts;
	private static int[][]		entryColors;
	private static byte[][]		entryStyleFlags;
	private static short[][]	entrySlots;
	private static int			totalSize;
	private static final int[]	pixelBuffer = new int[4096];
	private static final byte[]	bitMasks = { 1, 2, 4, 8, 16, 32, 64, -128 };

	private static int loadFont(final long memoryBudget) {
		if (latinGlyphs != null) {
			return -1;
		}
		instance = new ImageCache2();
		totalSize = 0;
		final ImageCache imageCache = new ImageCache();
		latinGlyphs = new Packet[2][];
		secondGlyphs = new Packet[2][];
		thirdGlyphs = new Packet[2][];
		indexedGlyphs = new Packet[2][];
		spaceWidths = new int[2];
		try {
			final InputStream s = imageCache.getClass().getResourceAsStream("/font.fnt");
			final DataInputStream dataInputStream = new DataInputStream(s);
			final short firstSkip = dataInputStream.readShort();
			final short secondSkip = dataInputStream.readShort();
			if (MapCanvas.screenClass == 2) {
				dataInputStream.read(new byte[firstSkip]);
			}
			else if (MapCanvas.screenClass == 3 || MapCanvas.screenClass == 4) {
				dataInputStream.read(new byte[secondSkip]);
			}
			// one glyph set per style: 0 regular, 1 bold
			for (int style = 0; style < 2; style++) {
				Packet.defaultType = (byte)(dataInputStream.readByte() - 1 + 128);
				latinStart = dataInputStream.readShort();
				latinEnd = dataInputStream.readShort();
				final int latinCount = latinEnd - latinStart + 1;
				latinGlyphs[style] = new Packet[latinCount];
				for (int k = 0; k < latinCount; k++) {
					latinGlyphs[style][k] = new Packet();
					readGlyph(latinGlyphs[style][k], dataInputStream);
				}
				secondStart = dataInputStream.readShort();
				secondEnd = dataInputStream.readShort();
				final int secondCount = secondEnd - secondStart + 1;
				secondGlyphs[style] = new Packet[secondCount];
				for (int k = 0; k < secondCount; k++) {
					secondGlyphs[style][k] = new Packet();
					readGlyph(secondGlyphs[style][k], dataInputStream);
				}
				thirdStart = dataInputStream.readShort();
				thirdEnd = dataInputStream.readShort();
				final int thirdCount = thirdEnd - thirdStart + 1;
				thirdGlyphs[style] = new Packet[thirdCount];
				for (int k = 0; k < thirdCount; k++) {
					thirdGlyphs[style][k] = new Packet();
					readGlyph(thirdGlyphs[style][k], dataInputStream);
				}
				final short extraCount = dataInputStream.readShort();
				indexedGlyphs[style] = new Packet[extraCount];
				extraCodes = new int[extraCount];
				for (int k = 0; k < extraCount; k++) {
					extraCodes[k] = dataInputStream.readShort();
					indexedGlyphs[style][k] = new Packet();
					readGlyph(indexedGlyphs[style][k], dataInputStream);
				}
				spaceWidths[style] = 3 * charWidth('a', (byte)style) >> 2;
			}
		}
		catch (IOException e) {
			return -1;
		}
		final int n = latinEnd - latinStart + 1 + secondEnd - secondStart + 1 + thirdEnd - thirdStart + 1 + extraCodes.length + 1;
		totalSize *= Packet.defaultType << 1;
		final long remaining;
		if ((remaining = memoryBudget - totalSize * cacheSize / n) < 1494016L) {
			cacheSize = (short)Math.max(1L, 64L * remaining / 524288L);
		}
		else {
			cacheSize = 256;
		}
		totalSize = n * 18 + 2 * cacheSize + totalSize * cacheSize / n;
		cachedImages = new Image[cacheSize];
		cachedChars = new char[cacheSize];
		cachedSlots = new byte[cacheSize];
		entryCounts = new byte[n];
		entryUseCounts = new int[n][];
		entryColors = new int[n][];
		entryStyleFlags = new byte[n][];
		entrySlots = new short[n][];
		return totalSize;
	}

	public static int cacheStrings(final String[] array, final int[] array2, final byte[] array3, final long n) {
		final int n2 = loadFont(n);
		for (int i = 0, length = array.length; i < length; ++i) {
			for (int j = 0; j < array[i].length(); ++j) {
				final char char1;
				final Packet packet;
				if ((packet = getGlyph(char1 = array[i].charAt(j), array3[i])) != null) {
					renderGlyph(packet, char1, array2[i], array3[i]);
				}
			}
		}
		return n2;
	}

	private static void readGlyph(final Packet packet, final DataInputStream dataInputStream) throws IOException {
		packet.type = (byte)(dataInputStream.readByte() + 128);
		totalSize += packet.type;
		if (Packet.defaultType * packet.type > 255) {
			packet.length = (short)(((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF));
			packet.flags = (short)(((dataInputStream.readByte() & 0xFF) << 8) | (dataInputStream.readByte() & 0xFF));
		}
		else {
			packet.length = (short)(dataInputStream.readByte() + 128);
			packet.flags = (short)(dataInputStream.readByte() + 128);
		}
		final int n = packet.flags - packet.length + 1;
		int n2 = n >> 3;
		if (n % 8 != 0) {
			n2++;
		}
		packet.data = new byte[n2];
		for (int i = 0, length = packet.data.length; i < length; ++i) {
			packet.data[i] = (byte)-dataInputStream.readByte();
		}
	}

	private static int cacheIndex(final char c) {
		final int latinWidth = latinEnd - latinStart + 1;
		final int thirdOffset = latinWidth + secondEnd - secondStart + 1;
		if (c >= latinStart && c <= latinEnd) {
			return c - latinStart;
		}
		if (c >= secondStart && c <= secondEnd) {
			return c - secondStart + latinWidth;
		}
		if (c >= thirdStart && c <= thirdEnd) {
			return c - thirdStart + thirdOffset;
		}
		final int n;
		if ((n = findExtraIndex(c)) != -1) {
			return n + thirdOffset + thirdEnd - thirdStart + 1;
		}
		return -1;
	}

	private static int findExtraIndex(final char c) {
		for (int i = 0, length = extraCodes.length; i < length; ++i) {
			if (c == extraCodes[i]) {
				return i;
			}
		}
		return -1;
	}

	private static Packet getGlyph(final char c, final byte b) {
		if (c >= latinStart && c <= latinEnd) {
			return latinGlyphs[b][c - latinStart];
		}
		if (c >= secondStart && c <= secondEnd) {
			return secondGlyphs[b][c - secondStart];
		}
		if (c >= thirdStart && c <= thirdEnd) {
			return thirdGlyphs[b][c - thirdStart];
		}
		final int n;
		if ((n = findExtraIndex(c)) != -1) {
			return indexedGlyphs[b][n];
		}
		return null;
	}

	public static int charWidth(final char c, final byte b) {
		if (c == ' ') {
			return spaceWidths[b];
		}
		if (c == '\n') {
			return 0;
		}
		final Packet packet;
		if ((packet = getGlyph(c, b)) != null) {
			return packet.type;
		}
		return 0;
	}

	public static int stringWidth(final String s) {
		return stringWidth(s, (byte)0);
	}

	public static int stringWidth(final String str, final byte b) {
		int i = 0;
		final char[] charArray = str.toCharArray();
		int j = -1;
		byte k = b;
		final boolean followBold = b == 0;
		boolean bold = false;
		boolean inColor = false;
		final int length = charArray.length;
		while (++j < length) {
			final char c;
			if ((c = charArray[j]) == '\u0001') {
				bold = !bold;
				continue;
			}
			if (c == '\u0002') {
				inColor = !inColor;
				if (inColor) {
					j += 6;
				}
				continue;
			}
			if (c == '\u0003') {
				int l = j;
				final StringBuffer sb = new StringBuffer();
				while (++l < length && charArray[l] != '\u0003') {
					sb.append(charArray[l]);
				}
				i += tagWidth(sb.toString());
				j = l;
				continue;
			}
			if (c != '\u0004') {
				if (c == '<') {
					final StringBuffer sb2 = new StringBuffer();
					for (int i2 = j; i2 < length; ++i2) {
						sb2.append(charArray[i2]);
						final String string;
						if ((string = sb2.toString()).equals("<b>")) {
							bold = true;
							j = i2;
							break;
						}
						if (string.equals("</b>")) {
							bold = false;
							j = i2;
							break;
						}
						if (string.equals("<color=")) {
							j = i2 + 7;
							break;
						}
						if (string.equals("</color>")) {
							j = i2;
							break;
						}
						if (string.equals("<image=")) {
							final StringBuffer sb3 = new StringBuffer();
							while (++i2 < length && charArray[i2] != '>') {
								sb3.append(charArray[i2]);
							}
							i += tagWidth(sb3.toString());
							j = i2;
							break;
						}
						if (string.equals("<separator>")) {
							j = i2;
							break;
						}
					}
					continue;
				}
				if (followBold) {
					k = bold ? (byte)1 : (byte)0;
				}
				i += charWidth(c, k);
			}
		}
		return i;
	}

	public static void drawMarker(final Graphics graphics, final int n, final int n2) {
		final Packet packet;
		if ((packet = getGlyph('*', (byte)0)) != null) {
			drawGlyph(graphics, packet, '*', n, n2 - (Packet.defaultType - Packet.defaultType >> 1), 0, (byte)0);
		}
	}

	private static void drawFormatted(final Graphics graphics, final String str, final int n, int y, final int baseColor, final byte b) {
		if (str != null && !str.equals("")) {
			int n3 = n;
			int color = baseColor;
			boolean inColor = false;
			byte b2 = b;
			final char[] charArray = str.toCharArray();
			int n5 = -1;
			final int length = charArray.length;
			while (++n5 < length) {
				char c;
				if ((c = charArray[n5]) == '<') {
					final StringBuffer sb = new StringBuffer();
					for (int j = n5; j < length; ++j) {
						sb.append(charArray[j]);
						final String s;
						if ((s = sb.toString()).equals("<b>")) {
							n5 = j;
							c = '\u0001';
							break;
						}
						if (s.equals("</b>")) {
							n5 = j;
							c = '\u0001';
							break;
						}
						if (s.equals("<color=")) {
							n5 = j;
							c = '\u0002';
							break;
						}
						if (s.equals("</color>")) {
							n5 = j;
							c = '\u0002';
							break;
						}
						if (s.equals("<image=")) {
							n5 += 6;
							c = '\u0003';
							break;
						}
						if (s.equals("<separator>")) {
							n5 = j;
							c = '\u0004';
							break;
						}
					}
				}
				if (c == '\u0001' && b == 0) {
					b2 = (b2 == 1) ? (byte)0 : (byte)1;
					continue;
				}
				if (c == '\u0002') {
					inColor = !inColor;
					if (inColor) {
						try {
							color = Integer.parseInt(str.substring(n5 + 1, n5 + 7), 16);
							n5 += 7;
							continue;
						}
						catch (Exception e) {
							color = baseColor;
							continue;
						}
					}
					color = baseColor;
					continue;
				}
				if (c == '\u0003') {
					int j = n5;
					final StringBuffer sb2 = new StringBuffer();
					final int length2 = charArray.length;
					while (++j < length2 && charArray[j] != '\u0003' && charArray[j] != '>') {
						sb2.append(charArray[j]);
					}
					final String str2 = sb2.toString();
					final Image image;
					if ((image = instance.getImage(str2)) != null) {
						final int half;
						graphics.drawImage(image, n3 + 3,
								y + ((half = Packet.defaultType - image.getHeight() >> 1) + (Packet.defaultType - image.getHeight() - (half << 1))),
								0);
					}
					n3 += tagWidth(str2);
					n5 = j;
					continue;
				}
				if (c != '\u0004') {
					if ('\n' != c) {
						final Packet packet;
						if ((packet = getGlyph(c, b2)) != null) {
							drawGlyph(graphics, packet, c, n3, y - (Packet.defaultType - Packet.defaultType >> 1), color, b2);
							n3 += packet.type;
							continue;
						}
						if (c == ' ') {
							n3 += spaceWidths[b2];
						}
						continue;
					}
					n3 = n;
					y += Packet.defaultType;
				}
			}
		}
	}

	public static void drawText(final Graphics graphics, final String s, final int n, final int n2) {
		drawFormatted(graphics, s, n, n2, 0, (byte)0);
	}

	public static void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
		drawFormatted(graphics, s, n, n2, n3, (byte)0);
	}

	public static void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final byte b) {
		drawFormatted(graphics, s, n, n2, n3, b);
	}

	public static void drawText(final Graphics graphics, final String s, final int n, final int n2, final byte b) {
		drawFormatted(graphics, s, n, n2, 0, b);
	}

	public static int tagWidth(final String s) {
		final Image image;
		if ((image = instance.getImage(s)) != null) {
			return image.getWidth() + 6;
		}
		return 3;
	}

	public static int tagHeight(final String s) {
		final Image image;
		if ((image = instance.getImage(s)) != null) {
			return image.getHeight();
		}
		return 0;
	}

	public static int lineHeight() {
		return Packet.defaultType;
	}

	public static boolean isPrintable(final char c) {
		if (c >= ' ' && c <= '~' && (c != '<' & c != '>')) {
			return true;
		}
		if ((c >= '\u0430' && c <= '\u044f') || (c >= '\u0410' && c <= '\u042f') || c == '\u0451' || c == '\u0401') {
			return true;
		}
		return false;
	}

	private static Image renderGlyph(final Packet packet, final char cachedChar, final int n, final byte b) {
		final int n2 = packet.type * Packet.defaultType;
		final int argb = n | 0xff000000;
		for (int i = 0; i < n2; ++i) {
			pixelBuffer[i] = 0;
			if (i >= packet.length && i <= packet.flags) {
				final int n4 = i - packet.length;
				if ((packet.data[n4 >> 3] & bitMasks[n4 % 8]) != 0) {
					pixelBuffer[i] = argb;
				}
			}
		}
		final Image image = Image.createRGBImage(pixelBuffer, packet.type, Packet.defaultType, true);
		short n5 = cacheNext;
		if (cacheNext < cacheSize) {
			cacheNext++;
		}
		else {
			// cache is full: reuse the first slot whose character has a variant used no more than average
			n5 = -1;
			final int averageUse = useCounter / cacheSize;
			for (short n6 = 0; n6 < cacheSize; n6++) {
				final int index = cacheIndex(cachedChars[n6]);
				final int n8 = entryUseCounts[index].length;
				for (short j = 0; j < n8; j++) {
					if (averageUse >= entryUseCounts[index][j]) {
						n5 = n6;
						entrySlots[index][cachedSlots[n6]] = -1;
						n6 = cacheSize;
						break;
					}
				}
			}
		}
		cachedImages[n5] = image;
		cachedChars[n5] = cachedChar;
		boolean found = false;
		final int n10 = cacheIndex(cachedChar);
		useCounter++;
		for (byte b2 = 0; b2 < entryCounts[n10]; b2++) {
			if (entryColors[n10][b2] == n && entryStyleFlags[n10][b2] == b) {
				entryUseCounts[n10][b2]++;
				entrySlots[n10][b2] = n5;
				cachedSlots[n5] = b2;
				found = true;
			}
		}
		if (!found) {
			final int[] array2 = new int[entryCounts[n10] + 1];
			if (entryUseCounts[n10] != null) {
				System.arraycopy(entryUseCounts[n10], 0, array2, 0, entryCounts[n10]);
			}
			array2[entryCounts[n10]] = 1;
			entryUseCounts[n10] = array2;
			final int[] array3 = new int[entryCounts[n10] + 1];
			if (entryColors[n10] != null) {
				System.arraycopy(entryColors[n10], 0, array3, 0, entryCounts[n10]);
			}
			array3[entryCounts[n10]] = n;
			entryColors[n10] = array3;
			final byte[] array5 = new byte[entryCounts[n10] + 1];
			if (entryStyleFlags[n10] != null) {
				System.arraycopy(entryStyleFlags[n10], 0, array5, 0, entryCounts[n10]);
			}
			array5[entryCounts[n10]] = b;
			entryStyleFlags[n10] = array5;
			final short[] array7 = new short[entryCounts[n10] + 1];
			if (entrySlots[n10] != null) {
				System.arraycopy(entrySlots[n10], 0, array7, 0, entryCounts[n10]);
			}
			array7[entryCounts[n10]] = n5;
			entrySlots[n10] = array7;
			cachedSlots[n5] = entryCounts[n10]++;
		}
		return image;
	}

	private static void drawGlyph(final Graphics graphics, final Packet packet, final char c, final int n, final int n2, final int n3, final byte b) {
		final int cacheIndex = cacheIndex(c);
		Image image = null;
		if (cacheIndex != -1) {
			short n4 = -1;
			for (short n5 = 0; n5 < entryCounts[cacheIndex]; n5++) {
				if (entryColors[cacheIndex][n5] == n3 && entryStyleFlags[cacheIndex][n5] == b) {
					entryUseCounts[cacheIndex][n5]++;
					useCounter++;
					n4 = entrySlots[cacheIndex][n5];
					break;
				}
			}
			if (n4 != -1) {
				image = cachedImages[n4];
			}
		}
		Image image2 = image;
		if (image == null) {
			image2 = renderGlyph(packet, c, n3, b);
		}
		graphics.drawImage(image2, n, n2, 20);
	}
}
