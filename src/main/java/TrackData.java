/*
 * Parses one track from a stream of consecutive track blocks and precomputes per-row lookup
 * tables. The constructor reads blocks up to trackIndex and keeps only the last one, then moves
 * position past the first row whose front-tile value is zero. readBlock builds the tile and row
 * tables, derives slope hints, and places spawns sorted by distance. spawnsAt scans those spawns
 * from a shared cursor, and prepare rewinds that cursor and every table.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class TrackData {

	public PackedArrayCursor frontTiles;
	public PackedArrayCursor backTiles;
	public PackedArrayCursor sideTiles;

	public PackedArrayCursor heights;
	public PackedArrayCursor widths;
	public PackedArrayCursor colours;
	public PackedArrayCursor types;
	public PackedArrayCursor markers;

	/**
	 * Per spawn: [0] is the lateral offset and [1] is the distance at 40 units per row; the array
	 * is kept sorted by [1].
	 */
	public int[][] spawns;

	private int cursor;
	/**
	 * Per row: -5 means no hint, -2 to 2 is a curve strength set ten rows early, and 0 means the
	 * hint was cleared near a marker.
	 */
	public byte[] slopes;

	public int position;
	public int theme;
	public int mode;
	public int level;

	public TrackData(InputStream inputStream, int trackIndex) {

		// FORMAT:
		// int themeLevel
		// int numSpawns
		// short numAreas
		// {
		// 	int hTILE_FRONT
		// 	int {hTILE_BACK, hTILE_SIDE}
		// }[numAreas-1]
		// short numHeights
		// int[numHeights-1] heights
		// short numWidths
		// int[numWidths-1] widths
		// short numColours
		// int[numColours-1] colours
		// short numTypes
		// int[numTypes-1] types
		// short numMarkers
		// int[numMarkers-1] markers

		DataInputStream dataInputStream = new DataInputStream(inputStream);

		// The post-increment from -1 reads trackIndex + 1 blocks, so trackIndex 0 reads exactly
		// one block.
		int block = -1;
		while (block++ < trackIndex)
			readBlock(dataInputStream);

		try {
			inputStream.close();
		} catch (Exception exception) {
		}

		// If row 3 is the first row with front value 0, position ends at 4.
		while (frontTiles.valueAt(position++, false) != 0)
			;
	}

	public void prepare() {
		cursor = 0;

		for (int i = 0; i < slopes.length; i++) {
			if (slopes[i] < -50) {
				slopes[i] += 64;
			}
		}

		frontTiles.reset();
		backTiles.reset();
		sideTiles.reset();

		heights.reset();
		widths.reset();
		colours.reset();
		types.reset();
		markers.reset();
	}

	private void readBlock(DataInputStream dataInputStream) {
		// Any read failure is swallowed, so this block's fields are set only as far as parsing
		// got.
		try {

			int themeLevel = dataInputStream.readInt();
			int numSpawns = dataInputStream.readInt();
			int src, dst;

			// For example, 0x00010203 gives mode 1, level 2 and theme 3.
			mode = themeLevel >> 16;
			level = (themeLevel & 0xFF00) >> 8;
			theme = themeLevel & 0xFF;

			// Stored counts include one extra entry, and the five tables below follow the same
			// rule.
			int numAreas = dataInputStream.readShort() - 1;

			int x = 0;
			int[] front = new int[numAreas];
			int[] back = new int[numAreas];
			int[] side = new int[numAreas];
			for (int i = 0; i < numAreas; i++) {
				src = dataInputStream.readInt();
				dst = dataInputStream.readInt();

				x += (src >> 12);

				// Each entry keeps the run length in rows above bit 20 and the value below it:
				// front takes src's low 12 bits, while back and side take dst's high and low
				// halves.
				front[i] = ((src >> 12) << 0x14) | (src & 0xFFF);
				back[i] = ((src >> 12) << 0x14) | (dst >> 0x10);
				side[i] = ((src >> 12) << 0x14) | (dst & 0xFFFF);
			}

			frontTiles = buildTable(front);
			backTiles = buildTable(back);
			sideTiles = new PackedArrayCursor(side);

			slopes = new byte[x];

			for (int i = 0; i < x; i++) {
				slopes[i] = -5;
			}
			int step = 0;
			for (int i = 0; i < x; i += step) {
				int slope = 0;
				boolean scanning = true;

				// Front values centre on 256, so raw 0 and 1 give -256 and -255, which end a run
				// just as 0 does.
				int curve = frontTiles.valueAt(i, false) - 256;

				slope = curve;

				step = 1;

				if (Math.abs(slope) > 0) {

					// scan forward until the slope ends or changes direction
					while (scanning) {

						// step also counts the read that ends the run, so the next pass starts one
						// row past that row.
						curve = frontTiles.valueAt(i + step++, false) - 256;

						if (curve == -256 || curve == -255 || curve == 0 || ((slope < 0) && (curve > 0))
								|| ((slope > 0) && (curve < 0))) {
							scanning = false;
						} else {
							if ((curve != 0) && (Math.abs(curve) > Math.abs(slope))) {
								slope = curve;
							}
						}
					}
				}

				try {
					if (slope != -256 && slope != -255 && slope != 0) {
						// Raw values 280, 300, 290 and 256 at rows 20 to 23 give slope 44, so
						// slopes[10] becomes 2. Magnitudes under 15 leave -5, and for rows below
						// 10 the negative index is dropped by the catch.
						if (slope <= -30)
							slopes[i - 10] = -2;
						else if (slope <= -15)
							slopes[i - 10] = -1;
						else if (slope >= 30)
							slopes[i - 10] = 2;
						else if (slope >= 15)
							slopes[i - 10] = 1;
					}
				} catch (Exception e) {
				}
			}

			int[] hs = new int[dataInputStream.readShort() - 1];
			for (int i = 0; i < hs.length; i++) {
				hs[i] = dataInputStream.readInt();
			}

			heights = new PackedArrayCursor(hs);

			int[] ws = new int[dataInputStream.readShort() - 1];
			for (int i = 0; i < ws.length; i++) {
				ws[i] = dataInputStream.readInt();
			}

			widths = new PackedArrayCursor(ws);

			int[] cs = new int[dataInputStream.readShort() - 1];
			for (int i = 0; i < cs.length; i++) {
				cs[i] = dataInputStream.readInt();
			}

			colours = new PackedArrayCursor(cs);

			int[] ts = new int[dataInputStream.readShort() - 1];
			for (int i = 0; i < ts.length; i++) {
				ts[i] = dataInputStream.readInt();
			}

			types = new PackedArrayCursor(ts);

			int[] ms = new int[dataInputStream.readShort() - 1];
			for (int i = 0; i < ms.length; i++) {
				ms[i] = dataInputStream.readInt();
			}

			markers = new PackedArrayCursor(ms);

			// A marker clears the hint ten rows earlier, or the row before that if the hint there
			// is already set.
			for (int i = 0; i < x; i++) {
				if (markers.valueAt(i, false) != 0) {
					try {
						if (slopes[i - 10] != -5)
							slopes[i - 10 - 1] = 0;
						else
							slopes[i - 10] = 0;
					} catch (Exception e) {
					}
				}
			}

			placeSpawns(numSpawns, x);

			sortSpawns(spawns, 0, spawns.length - 1);
			cursor = 0;
		} catch (Exception exception) {
		}
	}

	/**
	 * Spreads each change between neighbouring areas over the first area's length; the last entry
	 * serves only as an end point.
	 */
	private PackedArrayCursor buildTable(int[] values) {
		Vector array = new Vector();

		for (int i = 0; i < values.length - 1; i++) {
			int current = values[i] & 0xFFF;
			int next = values[i + 1] & 0xFFF;

			if (next != current) {
				int offset = (values[i] & 0xFFF00000) >> 20;

				// interpolate between current and next over offset steps
				for (int j = 0; j < offset; j++) {
					// With current 100, next 200 and offset 4, this yields 100, 125, 150 and 175,
					// each stored as a one-row entry.
					int add = next - current;
					add *= 256;
					add *= j;
					add /= offset;
					add >>= 8;
					add += current;

					array.addElement(new Integer(add & 0x00000FFF | 0x00100000));
				}
			} else {// constant
				// Equal neighbours keep the packed entry with its full run length.
				array.addElement(new Integer(values[i]));
			}
		}

		int[] array2 = new int[array.size()];
		for (int i = 0; i < array.size(); i++) {
			array2[i] = ((Integer) array.elementAt(i)).intValue();
		}
		array = null;

		return new PackedArrayCursor(array2);
	}

	/**
	 * x is the spawn count and y is the track length in rows. Each spawn is redrawn until canSpawn
	 * accepts it, and outside mode 1 also until its row is unused.
	 */
	private void placeSpawns(int x, int y) {
		int n = 0;
		int m = 0;
		spawns = new int[x][4];
		// spawns[i][0] -> x
		// spawns[i][1] -> y

		boolean continueRunning = true;

		for (int i = 0; i < x; i++) {
			n = 0;
			m = 0;

			continueRunning = true;

			while (continueRunning) {
				continueRunning = true;
				boolean validSpot = true;

				n = 3328 + (RaceCanvas.nextRandomInt() % 2560);

				if ((RaceCanvas.nextRandomInt() % 2) == 0) {
					n = -n;
				}

				m = RaceCanvas.nextRandomInt() % (y * 40);

				// Snaps the distance down to the start of its row, so 97 becomes 80.
				if (mode != 1) {
					m /= 40;
					m *= 40;

					if (i > 0) {
						for (int j = i - 1; j >= 0; j--) {
							if (spawns[j][1] == m) {
								validSpot = false;
								break;
							}
						}
					}
				}

				if (validSpot) {
					continueRunning = !canSpawn(n, m);
				}
			}

			spawns[i][0] = n;
			spawns[i][1] = m;
		}
	}

	/**
	 * A negative x checks the back type byte and a positive x the front; rows with type 0, 4, 64
	 * or 65, or with a nonzero height, are rejected.
	 */
	private boolean canSpawn(int x, int y) {
		int t;

		if (x < 0) { // BACK
			t = (types.valueAt((y / 40), false) & 0xFF00) >> 8;
		} else { // FRONT
			t = types.valueAt((y / 40), false) & 0xFF;
		}

		if (t == 0 || t == 4 || t == 64 || t == 65) {
			return false;
		}

		if (heights.valueAt((y / 40), false) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Quicksorts in place on [1] using a middle pivot, swapping whole entries.
	 */
	private void sortSpawns(int[][] array, int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0) {
			int pivot = array[(lo0 + hi0) >> 1][1];
			while (lo <= hi) {
				while ((lo < hi0) && (array[lo][1] < pivot)) {
					++lo;
				}
				while ((hi > lo0) && (array[hi][1] > pivot)) {
					--hi;
				}
				if (lo <= hi) {
					int[] tmp = array[lo];
					array[lo] = array[hi];
					array[hi] = tmp;
					++lo;
					--hi;
				}
			}
			if (lo0 < hi) {
				sortSpawns(array, lo0, hi);
			}
			if (lo < hi0) {
				sortSpawns(array, lo, hi0);
			}
		}
	}

	/**
	 * Scans from cursor and stops at the first spawn past row. With moveCursor the cursor jumps to
	 * the first match, and an empty result leaves it unchanged.
	 */
	public Vector spawnsAt(int row, boolean moveCursor) {
		// if moveCursor, move cursor to the first matching spawn
		Vector nearSpawns = new Vector();
		int i = cursor;
		boolean scanning = true;
		int spawnRow = 0;
		boolean moved = false;

		while (scanning && i < spawns.length) {
			spawnRow = spawns[i][1] / 40;
			if (spawnRow == row) {
				nearSpawns.addElement(spawns[i]);
				if (moveCursor && !moved) {
					cursor = i;
					moved = true;
				}
			} else if (spawnRow > row)
				scanning = false;
			i++;
		}
		return nearSpawns;
	}
}
