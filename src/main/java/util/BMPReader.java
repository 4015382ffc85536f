package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BMPReader {
	 static final int pbfType = 0;
	 static final int pbfSize = 2;
	 static final int pbfReserved1 = 2 * 3;
	 static final int pbfReserved2 = 2 * 4;
	 static final int pbfOffBits = 2 * 5;
	 static final int bf_size = 2 * 7;
	 static final int pbiSize = 0;
	 static final int pbiWidth = 4;
	 static final int pbiHeight = 8;
	 static final int pbiPlanes = 12;
	 static final int pbiBitCount = 14;
	 static final int pbiCompression = 16;
	 static final int pbiSizeImage = 20;
	 static final int pbiXPelsPerMeter = 24;
	 static final int pbiYPelsPerMeter = 28;
	 static final int pbiClrUsed = 32;
	 static final int pbiClrImportant = 36;
	 static final int bi_size = 40;
	int bfType;
	int bfSize;
	int bfReserved1;
	int bfReserved2;
	int bfOffBits;
	int biSize;
	int biWidth;
	int biHeight;
	int biPlanes;
	int biBitCount;
	int biCompression;
	int biSizeImage;
	int biXPelsPerMeter;
	int biYPelsPerMeter;
	int biClrUsed;
	int biClrImportant;
	ByteArrayManipulator fileheader;
	ByteArrayManipulator infoheader;
	File file;
	private int rgbquad[];
	private int pix[];
	private int wid;
	private int hei;
	private int widthbytes;

	private class ByteArrayManipulator {

		private int len;
		private int h2;
		private int l2;
		private int h4;
		private int l4;
		private int h8;
		private int l8;
		private byte bytes[];
		byte[] getBytes() {
			return bytes;
		}
		// h* and l* hold the offsets of the high and low halves of 2-, 4- and 8-byte values
		ByteArrayManipulator(boolean bigEndian) {
		 
			h2 = bigEndian ? 1 : 0;
			if (!Resources.flag) {
				h2 = h2 != 0 ? 0 : 1;
			}
			l2 = 1 - h2;
			h4 = 2 * h2;
			l4 = 2 * l2;
			h8 = 2 * h4;
			l8 = 2 * l4;

		}
		ByteArrayManipulator(int length, boolean bigEndian) {
		 
			this(bigEndian);
			len = length;
			bytes = new byte[length];

		}

		ByteArrayManipulator(byte[] data, boolean bigEndian) {
		 
			this(bigEndian);
			bytes = data;
			len = bytes.length;

		}

		void set1(byte value, int i) {
		 
			bytes[i] = value;

		}

		void set1(int i, int j) {
		 
			bytes[j] = (byte) i;

		}

		void set2(int i, int j) {
		 
			bytes[j + h2] = (byte) (i >> 8);
			bytes[j + l2] = (byte) i;

		}

		void set4(int i, int j) {
		 
			set2(i >> 16, j + h4);
			set2(i, j + l4);

		}

		void set8(long l, int i) {
		 
			set4((int) (l >> 32), i + h8);
			set4((int) l, i + l8);

		}

		byte get1(int i) {
		 
			return bytes[i];

		}

		int getS1(int i) {
		 
			return bytes[i];

		}

		int getU1(int i) {
		 
			return getS1(i) & 0xff;

		}

		int getS2(int i) {
		 
			return bytes[i + h2] << 8 | bytes[i + l2] & 0xff;

		}

		int getU2(int i) {
		 
			return getS2(i) & 0xffff;

		}

		int getS4(int i) {
		 
			return getS2(i + h4) << 16 | getU2(i + l4);

		}

		long getU4(int i) {
		 
			return getS4(i) & 0xffffffffL;

		}

		long getS8(int i) {
		 
			return (long) getS4(i + h8) << 32 | getU4(i + l8);

		}

		void dump() {

			int j = 0;
			try {
				while (true) {
					if ((j & 7) == 7) {
						if (Resources.flag)
							continue;
						System.out.println("");
					}
					j++;
				}
			}

			catch (IndexOutOfBoundsException e) {
			}

		}

	}

	public String toString() {
		
		return String.valueOf(String.valueOf((new StringBuffer(xorString(""))).append(fileToHex2(pbfType)).append("\n").append(xorString("")).append(fileToHex4(pbfSize)).append("\n").append(xorString("")).append(fileToHex2(pbfReserved1)).append("\n").append(xorString("")).append(fileToHex2(pbfReserved2)).append("\n").append(xorString("")).append(fileToHex4(pbfOffBits)).append("\n").append(xorString("")).append(infoToHex4(pbiSize)).append("\n").append(xorString("")).append(infoToHex4(pbiWidth)).append("\n").append(xorString("")).append(infoToHex4(pbiHeight)).append("\n").append(xorString("")).append(infoToHex2(pbiPlanes)).append("\n").append(xorString("")).append(infoToHex2(pbiBitCount)).append("\n").append(xorString("")).append(infoToHex4(pbiCompression)).append("\n").append(xorString("")).append(infoToHex4(pbiSizeImage)).append("\n").append(xorString("")).append(infoToHex4(pbiXPelsPerMeter)).append("\n").append(xorString("")).append(infoToHex4(pbiYPelsPerMeter)).append("\n").append(xorString("")).append(infoToHex4(pbiClrUsed)).append("\n").append(xorString("")).append(infoToHex4(pbiClrImportant))));

	}

	String fileToHex2(int i) {
		
		return toHex2(fileheader.getU2(i));

	}

	String fileToHex4(int i) {
		
		return toHex4(fileheader.getS4(i));

	}

	String infoToHex2(int i) {
		
		return toHex2(infoheader.getU2(i));

	}

	String infoToHex4(int i) {
		
		return toHex4(infoheader.getS4(i));

	}

	String toHex2(int i) {
		
		boolean altPath = Resources.flag;
		String s = Integer.toString(i & 65535, 16);
		while (s.length() < 4) 
		{
			
			s = "0".concat(String.valueOf(String.valueOf(s)));
			if (altPath)
				return s;
			if (altPath)
				break;
		}
		s = xorString("").concat(s).concat(xorString("")).concat(String.valueOf(String.valueOf(i)));
		return s;

	}

	String toHex4(int i) {
		
		boolean altPath = Resources.flag;
		long l = i & 0xffffffffL;
		String s = Long.toString(l, 16);
		while (s.length() < 8) 
		{
		
			s = "0".concat(String.valueOf(String.valueOf(s)));
			if (altPath)
				return s;
			if (altPath)
				break;
		}
		s = String.valueOf(String.valueOf(s)).concat(xorString("")).concat(String.valueOf(String.valueOf(l)));
		return s;
	}

	public BMPReader(File file) {
		this.file = file;
	}

	public void read() throws IOException {
		
		FileInputStream stream = new FileInputStream(file);

		try {
			long available = file.length();
			readFileHeader(stream);
			readInfoHeader(stream);
			if (bfOffBits > available || (long) widthbytes * hei > available)
				throw new IOException("bitmap data exceeds file size");
			readRGBQuad(stream);
			readBitmap(stream);
		} finally {
			stream.close();
		}

	}

	public int[] getPix() {
		
		return pix;

	}

	public int getWidth() {
		
		return wid;

	}

	public int getHeight() {
		
		return hei;

	}

	void readFileHeader(InputStream stream) throws IOException {
		
		boolean altPath = Resources.flag;
		fileheader = new ByteArrayManipulator(bf_size, false);
		boolean readOk = readFully(stream, fileheader.getBytes());
		if (!altPath) {
			if (!readOk)
				throw new IOException(xorString(""));
			bfType = fileheader.getU2(pbfType);
			bfSize = fileheader.getS4(pbfSize);
			bfOffBits = fileheader.getS4(pbfOffBits);
		}
		// 19778 is the "BM" signature
		if (altPath || bfType != 19778)
			throw new IOException(xorString(""));

	}

	void readInfoHeader(InputStream stream) throws IOException {
		
		boolean altPath = Resources.flag;
		infoheader = new ByteArrayManipulator(bi_size, false);
		boolean readOk = readFully(stream, infoheader.getBytes());
		if (!altPath) {
			if (!readOk)
				throw new IOException(xorString(""));
			biSize = infoheader.getS4(pbiSize);
			biWidth = infoheader.getS4(pbiWidth);
			biHeight = infoheader.getS4(pbiHeight);
			biBitCount = infoheader.getU2(pbiBitCount);
			biCompression = infoheader.getS4(pbiCompression);
			if (biSize != bi_size)
				throw new IOException(xorString(""));
			wid = biWidth;
			hei = biHeight;
			if (wid < 0 || hei < 0 || wid > Integer.MAX_VALUE - 7 || (long) wid * hei > Integer.MAX_VALUE)
				throw new IOException("invalid bitmap dimensions");
			// each row is padded to a multiple of 4 bytes
			long rowSize = ((long) wid * biBitCount + 31 & ~0x1fL) >>> 3;
			if (rowSize > Integer.MAX_VALUE)
				throw new IOException("invalid bitmap dimensions");
			widthbytes = (int) rowSize;
			if (biBitCount != 1 && biBitCount != 4 && biBitCount != 8 && biBitCount != 24)
				throw new IOException(xorString("").concat(String.valueOf(String.valueOf(biBitCount))));
		}
		if (biCompression == 0)
 
			;
		else
			throw new IOException(xorString(""));
	}

	void readRGBQuad(InputStream stream) throws IOException {
		
		boolean altPath = Resources.flag;
		int i = bfOffBits - bf_size - bi_size;
		int j = i;

		 
		if (!altPath) {
			if (j <= 0)
				return;
		}
		byte palette[] = new byte[j];
		boolean readOk = readFully(stream, palette);
		if (!altPath) {
			if (!readOk)
				throw new IOException(xorString(""));
		}
		// each palette entry takes 4 bytes
		int k = i >> 2;
		rgbquad = new int[k];
		for (int l = 0; l < k; l++) {
			rgbquad[l] = getRGB(palette, l << 2);
			if (altPath)
				break;
		}
	}

	void readBitmap(InputStream stream) throws IOException {
		
		boolean altPath = Resources.flag;
		int i = wid * hei;
		int j = i;
		pix = new int[j];
		byte rowBytes[] = new byte[widthbytes];
		int row[] = new int[wid + 7];
		// rows are stored bottom-up, so pix is filled from the last row upwards
		do {
			
			if (j > 0) {
				
				j -= wid;
				boolean readOk = readFully(stream, rowBytes);
				if (!altPath) {
					if (!readOk)
						throw new IOException(xorString(""));
				}
				int k = biBitCount;
				switch (k) {
				case 1:
					for (int x = 0; x < wid;) {
						
						int bits = rowBytes[x >>> 3];
						for (int bit = 0; bit < 8; bit++) {
							
							row[x++] = paletteColor(bits >>> 7 & 1);
							bits <<= 1;
							if (altPath)
								break;
							if (altPath)
								break;
						}

					}

					break;
				case 4:
					for (int x = 0; x < wid;) {
						
						int bits = rowBytes[x >>> 1];
						row[x++] = paletteColor(bits >>> 4 & 0xf);
						row[x++] = paletteColor(bits & 0xf);
						if (altPath)
							break;
						if (altPath)
							break;
					}

					break;
				case 8:
					for (int x = 0; x < wid;) {
						
						row[x] = paletteColor(rowBytes[x] & 0xff);
						x++;
						if (altPath)
							break;
						if (altPath)
							break;
					}

					break;

				default:
					for (int x = 0, offset = x; x < wid;) {
						
						row[x] = getRGB(rowBytes, offset);
						offset += 3;
						x++;
						if (altPath)
							break;
						if (altPath)
							break;
					}

					break;
				}
				for (int x = 0; x < wid;) {
					
					pix[j + x] = row[x];
					x++;
					if (altPath)
						break;
					if (altPath)
						break;
				}

				if (altPath)
					break;
			} else {
				
				break;
			}
			if (altPath)
				break;
		} while (true);
	}

	int getRGB(byte bytes[], int i) {
		
		return 0xff000000 | bytes[i + 2] << 16 & 0xff0000 | bytes[i + 1] << 8 & 0xff00 | bytes[i] & 0xff;

	}

	private int paletteColor(int index) throws IOException {
		if (rgbquad == null || index < 0 || index >= rgbquad.length)
			throw new IOException("palette index out of range: " + index);
		return rgbquad[index];
	}

	boolean readFully(InputStream stream, byte buffer[]) throws IOException {
		
		return readFully(stream, buffer, 0, buffer.length);

	}

	boolean readFully(InputStream stream, byte buffer[], int offset, int length) throws IOException {
		
		boolean altPath = Resources.flag;
		do {
		
			if (length <= 0)
				break;
			int count = stream.read(buffer, offset, length);
			if (altPath)
				return (count & 1) != 0;
			if (!altPath) {
				if (count < 0)
					return false;
				length -= count;
				offset += count;
			}
			if (altPath)
				break;
		} while (true);
		return true;
	}
	private static String xorString(String x) 
	{
		char[] x2 = x.toCharArray();
		boolean b = false;
		int i = 0,len = x2.length,i1 = len;
		if (i1 == 1)
		{
			b = false;
		}
		else
		{
			b = true;
		}
		
		while(true)
		{
			if(b)
			{
				if(i< i1)
				{
					b = false;
					continue;
				}
				else
				{
					return new String(x2);
				}
			}
			
			x2[i] = (char) (x2[i]^keys[i%(keys.length)]);
			i++;
			if(i1 != 0)
			{
				b = true;
			}
			else
			{
				i1 = i;
			}
		}
	}
	private static char[] keys = new char[]{'U', 'a', '\u000e', '0', '\u0003'};

}
