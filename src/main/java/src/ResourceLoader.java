/*
 * Loads packed binary resources from the class path into static tables and decodes images. Each
 * table loader reads a four-byte big-endian length, reads that many bytes into a buffer, then
 * parses the buffer through the shared reader set up by openStream and released by closeStream.
 * The clear methods null out the same groups of tables that each loader fills. Because the stream
 * fields are static and shared, loader calls must not overlap.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	/**
	 * Shared by every loader; openStream replaces them and closeStream nulls them, so parsing is
	 * only valid between those two calls.
	 */
	private static ByteArrayInputStream dataStream;
	private static DataInputStream reader;
	private static InputStream resourceStream;
	private static Random random = new Random();
	static short[] mapSize;
	static int backgroundColor;
	static short[][] tileInfo;
	static byte[][][] tileTypes;
	static short[][][][] tileFrames;
	static byte[][] tileMap;
	static short[][] colorTable;
	static String[] stringTable;
	static byte[][] blobTable;
	static byte[][] rawBlocks;
	static byte[][] rawRecords;
	static byte[][][] nestedBlocks;
	static short[][] spriteRects;
	static short[][] spriteBounds;
	static short[][] pointTable;
	static short[][][] animationFrames;
	static byte[][][] keyframeData;
	static byte[][][][] bitTableA;
	static byte[][][][] bitTableB;
	static byte[][][] voxelBytes;
	static short[][][] voxelShorts;
	static String[][] stringGrid;
	static byte[][] byteGrid;
	static short[][] shortGrid;

	private static void openStream(byte[] data) {
		try {
			dataStream = new ByteArrayInputStream(data);
			reader = new DataInputStream(dataStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this the reader is null, so any further read needs a new openStream first.
	 */
	private static void closeStream() {
		try {
			dataStream.close();
			reader.close();
			dataStream = null;
			reader = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the map tables for garbage collection but leaves backgroundColor as it is.
	 */
	public static void clearTables() {
		mapSize = null;
		tileInfo = null;
		tileTypes = null;
		tileFrames = null;
		tileMap = null;
		colorTable = null;
	}

	/**
	 * The buffer holds, in order: a short-prefixed list of map size shorts, the background colour
	 * int, tile info rows, tile type groups, tile frame groups and the tile map. If the resource
	 * cannot be read, the method returns before touching any table; a parse error leaves tables
	 * assigned so far replaced.
	 */
	public static void loadMapTables(String filename) {
		byte[] header = new byte[4];
		int size = 0;
		byte[] buffer;
		try {
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			// The first four bytes are read as a big-endian int giving the payload length, so
			// bytes 00 00 01 00 mean 256 bytes follow.
			size = reader.readInt();
			closeStream();
			buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			openStream(buffer);
			// At least two entries are needed, since the tile map below takes its row count from
			// index 1 and its column count from index 0.
			mapSize = new short[reader.readShort()];
			for (int i = 0; i < mapSize.length; ++i)
				mapSize[i] = reader.readShort();
			backgroundColor = reader.readInt();
			tileInfo = new short[reader.readShort()][];
			for (int i = 0; i < tileInfo.length; ++i) {
				// Each tile info row is always five shorts; only the row count comes from the
				// stream.
				tileInfo[i] = new short[5];
				for (int j = 0; j < tileInfo[i].length; ++j) {
					tileInfo[i][j] = reader.readShort();
				}
			}
			tileTypes = new byte[reader.readShort()][][];
			for (int i = 0; i < tileTypes.length; i++) {
				tileTypes[i] = new byte[reader.readShort()][];
				for (int j = 0; j < tileTypes[i].length; j++) {
					byte type = reader.readByte();
					// Type 0 stores just the type byte; type 1 stores the type and two zeros
					// without reading more; type 2 stores the type and two bytes read from the
					// stream. Any other type byte leaves the entry null.
					switch (type) {
					case 0:
						tileTypes[i][j] = new byte[1];
						tileTypes[i][j][0] = type;
						break;
					case 1:
						tileTypes[i][j] = new byte[3];
						tileTypes[i][j][0] = type;
						tileTypes[i][j][1] = 0;
						tileTypes[i][j][2] = 0;
						break;
					case 2:
						tileTypes[i][j] = new byte[3];
						tileTypes[i][j][0] = type;
						for (int k = 1; k < tileTypes[i][j].length; ++k) {
							tileTypes[i][j][k] = reader.readByte();
						}
						break;
					}
				}
			}
			// Has to come after tileTypes because its shape copies tileTypes and each frame's
			// width depends on the entry's type byte: five shorts for type 1, four for types 0 and
			// 2.
			tileFrames = new short[tileTypes.length][][][];
			for (int i = 0; i < tileFrames.length; ++i) {
				tileFrames[i] = new short[tileTypes[i].length][][];
				for (int j = 0; j < tileFrames[i].length; ++j) {
					tileFrames[i][j] = new short[reader.readShort()][];
					for (int k = 0; k < tileFrames[i][j].length; ++k) {
						switch (tileTypes[i][j][0]) {
						case 0:
							tileFrames[i][j][k] = new short[4];
							break;
						case 1:
							tileFrames[i][j][k] = new short[5];
							break;
						case 2:
							tileFrames[i][j][k] = new short[4];
							break;
						}
						for (int l = 0; l < tileFrames[i][j][k].length; ++l) {
							tileFrames[i][j][k][l] = reader.readShort();
						}
					}
				}
			}
			// Read row-major, so mapSize {20, 15} gives 15 rows of 20 bytes, 300 bytes in all.
			tileMap = new byte[mapSize[1]][mapSize[0]];
			for (int i = 0; i < tileMap.length; ++i) {
				for (int j = 0; j < tileMap[i].length; ++j) {
					tileMap[i][j] = reader.readByte();
				}
			}
			closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as loadMapTables up to the tile frames, with an added type 3 that stores the
	 * type plus three read bytes and has four-short frames. It then reads a colour table instead
	 * of a tile map and leaves tileMap as it is.
	 */
	public static void loadTablesWithPalette(String filename) {
		byte[] header = new byte[4];
		int size = 0;
		byte[] buffer;
		try {
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			openStream(buffer);
			mapSize = new short[reader.readShort()];
			for (int i = 0; i < mapSize.length; ++i)
				mapSize[i] = reader.readShort();
			backgroundColor = reader.readInt();
			tileInfo = new short[reader.readShort()][];
			for (int i = 0; i < tileInfo.length; ++i) {
				tileInfo[i] = new short[5];
				for (int j = 0; j < tileInfo[i].length; ++j) {
					tileInfo[i][j] = reader.readShort();
				}
			}
			tileTypes = new byte[reader.readShort()][][];
			for (int i = 0; i < tileTypes.length; i++) {
				tileTypes[i] = new byte[reader.readShort()][];
				for (int j = 0; j < tileTypes[i].length; j++) {
					byte type = reader.readByte();
					switch (type) {
					case 0:
						tileTypes[i][j] = new byte[1];
						tileTypes[i][j][0] = type;
						break;
					case 1:
						tileTypes[i][j] = new byte[3];
						tileTypes[i][j][0] = type;
						tileTypes[i][j][1] = 0;
						tileTypes[i][j][2] = 0;
						break;
					case 2:
						tileTypes[i][j] = new byte[3];
						tileTypes[i][j][0] = type;
						for (int k = 1; k < tileTypes[i][j].length; ++k) {
							tileTypes[i][j][k] = reader.readByte();
						}
						break;
					case 3:
						tileTypes[i][j] = new byte[4];
						tileTypes[i][j][0] = type;
						for (int k = 1; k < tileTypes[i][j].length; ++k) {
							tileTypes[i][j][k] = reader.readByte();
						}
						break;
					}
				}
			}
			tileFrames = new short[tileTypes.length][][][];
			for (int i = 0; i < tileFrames.length; ++i) {
				tileFrames[i] = new short[tileTypes[i].length][][];
				for (int j = 0; j < tileFrames[i].length; ++j) {
					tileFrames[i][j] = new short[reader.readShort()][];
					for (int k = 0; k < tileFrames[i][j].length; ++k) {
						switch (tileTypes[i][j][0]) {
						case 0:
							tileFrames[i][j][k] = new short[4];
							break;
						case 1:
							tileFrames[i][j][k] = new short[5];
							break;
						case 2:
							tileFrames[i][j][k] = new short[4];
							break;
						case 3:
							tileFrames[i][j][k] = new short[4];
							break;
						}
						for (int l = 0; l < tileFrames[i][j][k].length; ++l) {
							tileFrames[i][j][k][l] = reader.readShort();
						}
					}
				}
			}
			// The row count is read; each row is always four shorts.
			colorTable = new short[reader.readShort()][4];
			for (int i = 0; i < colorTable.length; ++i) {
				for (int j = 0; j < colorTable[i].length; ++j) {
					colorTable[i][j] = reader.readShort();
				}
			}
			closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a short-prefixed list of readUTF strings, then three byte tables whose rows each carry
	 * a short length, then a two-level table with short counts at every level. The counts are
	 * signed shorts, so each must lie in 0..32767; a negative one throws
	 * NegativeArraySizeException, which the IOException handler does not catch.
	 */
	public static void loadStrings(String filename) {
		byte[] header = new byte[4];
		int size = 0;
		byte[] buffer;
		try {
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			openStream(buffer);
			stringTable = new String[reader.readShort()];
			for (int i = 0; i < stringTable.length; ++i) {
				stringTable[i] = reader.readUTF();
			}
			blobTable = new byte[reader.readShort()][];
			for (int i = 0; i < blobTable.length; ++i) {
				blobTable[i] = new byte[reader.readShort()];
				for (int j = 0; j < blobTable[i].length; ++j) {
					blobTable[i][j] = reader.readByte();
				}
			}
			rawBlocks = new byte[reader.readShort()][];
			for (int i = 0; i < rawBlocks.length; ++i) {
				rawBlocks[i] = new byte[reader.readShort()];
				for (int j = 0; j < rawBlocks[i].length; ++j) {
					rawBlocks[i][j] = reader.readByte();
				}
			}
			rawRecords = new byte[reader.readShort()][];
			for (int i = 0; i < rawRecords.length; ++i) {
				rawRecords[i] = new byte[reader.readShort()];
				for (int j = 0; j < rawRecords[i].length; ++j) {
					rawRecords[i][j] = reader.readByte();
				}
			}
			nestedBlocks = new byte[reader.readShort()][][];
			for (int i = 0; i < nestedBlocks.length; ++i) {
				nestedBlocks[i] = new byte[reader.readShort()][];
				for (int j = 0; j < nestedBlocks[i].length; ++j) {
					nestedBlocks[i][j] = new byte[reader.readShort()];
					for (int k = 0; k < nestedBlocks[i][j].length; ++k) {
						nestedBlocks[i][j][k] = reader.readByte();
					}
				}
			}
			closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void clearStrings() {
		stringTable = null;
		blobTable = null;
		rawBlocks = null;
		rawRecords = null;
		nestedBlocks = null;
	}

	public static void clearSpriteData() {
		spriteRects = null;
		spriteBounds = null;
		pointTable = null;
		animationFrames = null;
		keyframeData = null;
	}

	/**
	 * Fills five tables in stream order: rects of five shorts, bounds and points of four shorts
	 * each, animation groups of four-short frames and keyframe groups of two-byte pairs. Only row
	 * and group counts come from the stream.
	 */
	public static void loadSpriteRects(String filename) {
		byte[] header = new byte[4];
		int size = 0;
		byte[] buffer;
		try {
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			openStream(buffer);
			spriteRects = new short[reader.readShort()][5];
			for (int i = 0; i < spriteRects.length; ++i) {
				for (int j = 0; j < spriteRects[i].length; ++j) {
					spriteRects[i][j] = reader.readShort();
				}
			}
			spriteBounds = new short[reader.readShort()][4];
			for (int i = 0; i < spriteBounds.length; ++i) {
				for (int j = 0; j < spriteBounds[i].length; ++j) {
					spriteBounds[i][j] = reader.readShort();
				}
			}
			pointTable = new short[reader.readShort()][4];
			for (int i = 0; i < pointTable.length; ++i) {
				for (int j = 0; j < pointTable[i].length; ++j) {
					pointTable[i][j] = reader.readShort();
				}
			}
			animationFrames = new short[reader.readShort()][][];
			for (int i = 0; i < animationFrames.length; ++i) {
				animationFrames[i] = new short[reader.readShort()][4];
				for (int j = 0; j < animationFrames[i].length; ++j) {
					for (int k = 0; k < animationFrames[i][j].length; ++k) {
						animationFrames[i][j][k] = reader.readShort();
					}
				}
			}
			keyframeData = new byte[reader.readShort()][][];
			for (int i = 0; i < keyframeData.length; ++i) {
				keyframeData[i] = new byte[reader.readShort()][2];
				for (int j = 0; j < keyframeData[i].length; ++j) {
					for (int k = 0; k < keyframeData[i][j].length; ++k) {
						keyframeData[i][j][k] = reader.readByte();
					}
				}
			}
			closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null and prints the path when the image cannot be created, so callers must check for
	 * null.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(path);
			return null;
		}
	}

	/**
	 * If readLengthPrefixed returns null, data.length throws inside this try, so the method still
	 * prints the path and returns null.
	 */
	public static Image loadImageBytes(String path) {
		try {
			byte[] data = readLengthPrefixed(path);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(path);
			return null;
		}
	}

	// Reads a resource prefixed with a little-endian length.
	private static byte[] readLengthPrefixed(String path) {
		byte[] data = null;
		try {
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			byte[] buf = new byte[4];
			for (int i = 0; i < 4; ++i) {
				buf[i] = in.readByte();
			}
			// Assembled low byte first, so bytes 10 27 00 00 give 0x2710, 10000 bytes.
			int size = (buf[3] & 0xFF) << 24 | (buf[2] & 0xFF) << 16 | (buf[1] & 0xFF) << 8 | buf[0] & 0xFF;
			data = new byte[size];
			in.readFully(data);
			in.close();
		} catch (Exception e) {
			System.out.println("getStream err!");
		}
		return data;
	}

	// Reads a resource prefixed with a big-endian length that counts the prefix itself.
	private static byte[] readDataBlock(String path) {
		try {
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			byte[] buf = new byte[4];
			for (int i = 0; i < 4; ++i) {
				buf[i] = in.readByte();
			}
			// Assembled high byte first, and the four prefix bytes are subtracted, so a prefix of
			// 00 00 00 10 leaves 12 data bytes to read.
			int size = (buf[0] & 0xFF) << 24 | (buf[1] & 0xFF) << 16 | (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
			byte[] data = new byte[size - 4];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getColorData err!");
			return null;
		}
	}

	// Overwrites the image bytes from offset 41 on with the colour data before decoding.
	public static Image loadImageWithPalette(String imgPath, String dataPath) {
		byte[] imgData = readLengthPrefixed(imgPath);
		byte[] colorData = readDataBlock(dataPath);
		// Requires imgData to hold at least 41 plus colorData.length bytes, or the copy goes out
		// of bounds.
		for (int i = 0; i < colorData.length; ++i) {
			imgData[i + 41] = colorData[i];
		}
		return Image.createImage(imgData, 0, imgData.length);
	}

	public static int randomInt(int bound) {
		// Clearing the sign bit makes the value non-negative, so the result lies in 0..bound-1 for
		// positive bound; nextInt of -7 becomes 2147483641, and modulo 10 gives 1. A bound of zero
		// throws ArithmeticException.
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	public static int randomRange(int min, int max) {
		return (random.nextInt() & Integer.MAX_VALUE) % (min - max) + min;
	}

	public static int randomSigned(int bound) {
		// With no masking the remainder takes the sign of nextInt, so the result lies between
		// -(bound-1) and bound-1; -7 % 5 gives -2.
		return random.nextInt() % bound;
	}

	public static void clearNestedTables() {
		bitTableA = null;
		bitTableB = null;
	}

	/**
	 * bitTableA reads three levels of counts with 13-byte leaves. bitTableB takes its outer length
	 * from bitTableA instead of the stream, then reads two levels of counts with 17-byte leaves,
	 * so the two tables must be read in this order.
	 */
	public static void loadBitTables(String filename) {
		byte[] header = new byte[4];
		int size = 0;
		byte[] buffer;
		try {
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			openStream(buffer);
			bitTableA = new byte[reader.readShort()][][][];
			for (int i = 0; i < bitTableA.length; ++i) {
				bitTableA[i] = new byte[reader.readShort()][][];
				for (int j = 0; j < bitTableA[i].length; ++j) {
					bitTableA[i][j] = new byte[reader.readShort()][];
					for (int k = 0; k < bitTableA[i][j].length; ++k) {
						bitTableA[i][j][k] = new byte[13];
						for (int l = 0; l < bitTableA[i][j][k].length; ++l) {
							bitTableA[i][j][k][l] = reader.readByte();
						}
					}
				}
			}
			bitTableB = new byte[bitTableA.length][][][];
			for (int i = 0; i < bitTableB.length; ++i) {
				bitTableB[i] = new byte[reader.readShort()][][];
				for (int j = 0; j < bitTableB[i].length; ++j) {
					bitTableB[i][j] = new byte[reader.readShort()][];
					for (int k = 0; k < bitTableB[i][j].length; ++k) {
						bitTableB[i][j][k] = new byte[17];
						for (int l = 0; l < bitTableB[i][j][k].length; ++l) {
							bitTableB[i][j][k][l] = reader.readByte();
						}
					}
				}
			}
			closeStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void clearVoxelBytes() {
		voxelBytes = null;
	}

	/**
	 * Reading and parsing share one try that catches every Exception, so any failure is printed
	 * and voxelBytes keeps whatever it last held or was just given.
	 */
	public static void loadVoxelBytes(String filename) {
		int size = 0;
		try {
			byte[] header = new byte[4];
			resourceStream = null;
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			byte[] buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
			openStream(buffer);
			// Java evaluates the three dimension expressions left to right, so the first short is
			// the outer length; sizes 2, 3, 4 consume 24 bytes.
			voxelBytes = new byte[reader.readShort()][reader.readShort()][reader.readShort()];
			for (int i = 0; i < voxelBytes.length; ++i) {
				for (int j = 0; j < voxelBytes[i].length; ++j) {
					for (int k = 0; k < voxelBytes[i][j].length; ++k) {
						voxelBytes[i][j][k] = reader.readByte();
					}
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearVoxelShorts() {
		voxelShorts = null;
	}

	public static void loadVoxelShorts(String filename) {
		int size = 0;
		try {
			byte[] header = new byte[4];
			resourceStream = null;
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			byte[] buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
			openStream(buffer);
			// Same layout as loadVoxelBytes, but each cell is a two-byte short, so sizes 2, 3, 4
			// consume 48 bytes.
			voxelShorts = new short[reader.readShort()][reader.readShort()][reader.readShort()];
			for (int i = 0; i < voxelShorts.length; ++i) {
				for (int j = 0; j < voxelShorts[i].length; ++j) {
					for (int k = 0; k < voxelShorts[i][j].length; ++k) {
						voxelShorts[i][j][k] = reader.readShort();
					}
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearStringGrid() {
		stringGrid = null;
	}

	public static void loadStringGrid(String filename) {
		int size = 0;
		try {
			byte[] header = new byte[4];
			resourceStream = null;
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			byte[] buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
			openStream(buffer);
			// The first short is the row count and the second the column count; every row has the
			// same number of readUTF strings.
			stringGrid = new String[reader.readShort()][reader.readShort()];
			for (int i = 0; i < stringGrid.length; ++i) {
				for (int j = 0; j < stringGrid[i].length; ++j) {
					stringGrid[i][j] = reader.readUTF();
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearByteGrid() {
		byteGrid = null;
	}

	public static void loadByteGrid(String filename) {
		int size = 0;
		try {
			byte[] header = new byte[4];
			resourceStream = null;
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			byte[] buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
			openStream(buffer);
			// Rows then columns, one byte per cell, read row by row.
			byteGrid = new byte[reader.readShort()][reader.readShort()];
			for (int i = 0; i < byteGrid.length; ++i) {
				for (int j = 0; j < byteGrid[i].length; ++j) {
					byteGrid[i][j] = reader.readByte();
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearShortGrid() {
		shortGrid = null;
	}

	public static void loadShortGrid(String filename) {
		int size = 0;
		try {
			byte[] header = new byte[4];
			resourceStream = null;
			resourceStream = new Object().getClass().getResourceAsStream(filename);
			resourceStream.read(header);
			openStream(header);
			size = reader.readInt();
			closeStream();
			byte[] buffer = new byte[size];
			new DataInputStream(resourceStream).readFully(buffer);
			resourceStream.close();
			openStream(buffer);
			// Rows then columns, each cell a big-endian short.
			shortGrid = new short[reader.readShort()][reader.readShort()];
			for (int i = 0; i < shortGrid.length; ++i) {
				for (int j = 0; j < shortGrid[i].length; ++j) {
					shortGrid[i][j] = reader.readShort();
				}
			}
			closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
