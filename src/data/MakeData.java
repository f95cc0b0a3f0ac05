import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

/**
 * Writes the game's data resource /a: 220 chunks behind a table of their lengths, as
 * Application.loadChunk reads them. Run: java src/data/MakeData.java target/classes/a
 * (the build runs it). Images are blank placeholders: rectangles of one palette colour.
 */
public class MakeData {

	static final byte[][] chunks = new byte[220][];

	static ByteArrayOutputStream bytes;

	static DataOutputStream out;

	public static void main(String[] args) throws Exception {
		strings();
		menu();
		images();
		actors();
		levels();
		// Tone data for the phone's Sound(data, 1): shot, blast, throw, bonus, big blast.
		for (int i = 0; i < 5; i++) {
			chunk(215 + i, new int[] { 2, 74, 58, 64 + i, 4, 0 });
		}
		begin();
		out.writeByte((chunks.length + 1) & 255);
		out.writeByte((chunks.length + 1) >> 8);
		for (int i = 0; i < chunks.length; i++) {
			final int length = (chunks[i] == null) ? 0 : chunks[i].length;
			out.writeByte(length & 255);
			out.writeByte(length >> 8);
		}
		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i] != null) {
				out.write(chunks[i]);
			}
		}
		new File(args[0]).getAbsoluteFile().getParentFile().mkdirs();
		final FileOutputStream file = new FileOutputStream(args[0]);
		file.write(bytes.toByteArray());
		file.close();
	}

	static void begin() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	static void end(int index) {
		chunks[index] = bytes.toByteArray();
	}

	static void put(int... values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			out.writeByte(values[i]);
		}
	}

	static void chunk(int index, int[] values) throws Exception {
		begin();
		put(values);
		end(index);
	}

	// Strings: chunk 45 + table, a short count, then writeUTF strings.

	static void table(int table, String[] strings) throws Exception {
		begin();
		out.writeShort(strings.length);
		for (int i = 0; i < strings.length; i++) {
			out.writeUTF(strings[i]);
		}
		end(45 + table);
	}

	static void strings() throws Exception {
		table(0, new String[] { "About", "Shooter\nVersion ", "\nAn arcade shooter for 128-pixel phones." });
		table(1, new String[] { "Landing", "Dunes", "Oasis", "Village", "Bridge", "Forest", "Camp", "Ridge", "Fortress", "Headquarters" });
		// What each soft key does where the label shows: Back, Exit, Select, OK, Menu, Skip, Fire,
		// Yes, No.
		table(2, new String[] { "Back", "Exit", "Select", "OK", "Menu", "Skip", "Fire", "Yes", "No" });
		table(3, new String[] { "Go back to where you left off?" });
		table(4, new String[] { "Shooter\n\nGame\nThe developers\n\nPlaceholder art and data\nMakeData\n\nThank you for playing!" });
		table(5, new String[] { "Loading...", "Restart", "Continue", "Sound", "Vibration", "Quit", "On", "Off", "Quit to menu", "Keep playing",
				"Sound on", "Sound off", "Mission failed", "Well fought!", "Rapid fire", "Combo!", "Bonus", "+1000" });
		table(6, new String[] { "Mission report", "Score", "Rank", "Recruit", "Private", "Sergeant", "Captain", "General",
				"The endless game is open: see Play.", "Difficulty can now be chosen: see Play.", "Hard difficulty is open." });
		table(7, new String[] { "You placed ", " with score ", ". ", "Enter your name:", "Player" });
		table(8, new String[] { "Help", "Reach the top of each map alive.\n\n2 4 6 8 or arrows: move\n1 3 7 9: move diagonally\n"
				+ "5 or left key: fire\n0: change weapon\n#: sound on or off\nRight key: pause menu\n\n"
				+ "The grenade aims a cursor first: move it, then fire again. Pick up crates for health and ammo. Quick kills make combos." });
		table(9, new String[] { "Play", "Campaign", "Endless", "Difficulty", "Easy", "Normal", "Hard", "Scores", "Options", "Sound", "Sound on",
				"Sound off", "Vibration", "Campaign scores", "Endless scores", "Name", "Help", "About", "Credits", "Exit", "Yes", "No",
				"Vibration on", "Vibration off" });
		table(10, new String[] { "Turn sound on?" });
	}

	// Menu tree: minus the root's size, then {string id, action} depth first; -n opens a submenu
	// of n entries, -(n + 20) an option list whose row number is the save byte it edits.

	static void menu() throws Exception {
		chunk(5, new int[] { -7,
				0, -3, // row 1
					1, 11, 2, 20, 3, -23, // row 2: difficulty
						4, 0, 5, 0, 6, 0,
				7, -2, // row 3
					1, 7, 2, 8,
				8, -3, // row 4
					9, -22, // row 5: sound
						10, 0, 11, 0,
					12, -22, // row 6: vibration
						22, 0, 23, 0,
					15, 16,
				16, 6, 17, 4, 18, 5,
				19, -2, // row 7: exit confirm
					20, 10, 21, 101 });
	}

	// Images: index -> {set, frame}; per set a frame-size table (17 + set) and a palette
	// (29 + set); the pixels of image i are a zlib stream in chunk 56 + i.

	static final int[][] imageTable = new int[159][];

	static final int[] setSizes = new int[12];

	static final ByteArrayOutputStream[] sizeTables = new ByteArrayOutputStream[12];

	static void image(int index, int set, int width, int height, int colour) throws Exception {
		imageTable[index] = new int[] { set, setSizes[set]++ };
		if (sizeTables[set] == null) {
			sizeTables[set] = new ByteArrayOutputStream();
		}
		sizeTables[set].write(width);
		sizeTables[set].write(height);
		final byte[] rows = new byte[(width + 1) * height];
		for (int y = 0; y < height; y++) {
			for (int x = 1; x <= width; x++) {
				rows[y * (width + 1) + x] = (byte) colour;
			}
		}
		final Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		final byte[] buffer = new byte[rows.length + 64];
		final int length = deflater.deflate(buffer);
		deflater.end();
		final byte[] pixels = new byte[length];
		System.arraycopy(buffer, 0, pixels, 0, length);
		chunks[56 + index] = pixels;
	}

	static void images(int first, int count, int set, int width, int height, int colour) throws Exception {
		for (int i = first; i < first + count; i++) {
			image(i, set, width, height, colour);
		}
	}

	/** Colours as 0xARGB words, 4 bits each. */
	static void palette(int index, int[] colours) throws Exception {
		begin();
		for (int i = 0; i < colours.length; i++) {
			out.writeShort(colours[i]);
		}
		end(index);
	}

	static void images() throws Exception {
		// Set 0: screens. 0 white, 1 yellow, 2 red, 3 green, 4 blue, 5 grey, 6 olive, 7 orange.
		palette(29, new int[] { 0xFFFF, 0xFFF0, 0xFF00, 0xF0C0, 0xF04F, 0xF888, 0xF560, 0xFF80 });
		image(0, 0, 100, 60, 6); // title
		image(1, 0, 90, 20, 7); // logo
		image(2, 0, 30, 92, 5); // corner art
		image(3, 0, 5, 5, 1); // menu cursor
		image(4, 0, 3, 3, 1); // falling bit
		image(5, 0, 12, 12, 0); // flash
		image(6, 0, 128, 96, 6); // level map
		image(85, 0, 5, 8, 1); // ammo icon
		image(86, 0, 7, 7, 2); // aim cursor

		// Set 1: the world, themed by the level's colour (41 + colour, 29 + 1 for colour 4).
		// 0 floor, 1 stone, 2 wood, 3 dark, 4 red, 5 yellow, 6 green, 7 blue, 8 white.
		final int[] floors = { 0xF253, 0xF442, 0xFDC8, 0xFEEF, 0xFAAA };
		for (int theme = 0; theme < 5; theme++) {
			palette(theme < 4 ? 41 + theme : 30, new int[] { floors[theme], 0xF777, 0xF963, 0xF333, 0xFD22, 0xFEE2, 0xF2A2, 0xF44D, 0xFFFF });
		}
		image(118, 1, 16, 16, 0); // floor tile
		// Statics 0..25 as 119 + type: {width, height, colour}.
		final int[][] statics = { { 24, 16, 1 }, { 14, 14, 2 }, { 14, 5, 3 }, { 20, 9, 2 }, { 92, 30, 1 }, { 92, 34, 2 }, { 16, 8, 3 },
				{ 16, 6, 3 }, { 9, 9, 4 }, { 9, 9, 5 }, { 9, 9, 8 }, { 8, 10, 4 }, { 7, 4, 3 }, { 16, 4, 3 }, { 20, 6, 3 }, { 92, 10, 3 },
				{ 20, 28, 1 }, { 16, 14, 1 }, { 16, 10, 2 }, { 92, 10, 3 }, { 24, 18, 2 }, { 20, 8, 3 }, { 24, 12, 2 }, { 9, 9, 7 },
				{ 9, 9, 5 }, { 24, 30, 6 } };
		for (int type = 0; type < statics.length; type++) {
			image(119 + type, 1, statics[type][0], statics[type][1], statics[type][2]);
		}
		// Extra images k of unitStats rows: flags and a tower top; the rest unused.
		image(145, 1, 6, 12, 4);
		image(146, 1, 6, 12, 7);
		image(147, 1, 12, 8, 3);
		images(148, 8, 1, 4, 4, 3);

		// Set 2: bodies of base 0: stand 0..7, step 8..15, lying 16..19.
		palette(31, new int[] { 0xF452, 0xF673, 0xF811 });
		images(7, 8, 2, 9, 8, 0);
		images(15, 8, 2, 9, 8, 1);
		images(23, 4, 2, 13, 6, 2);

		// Set 3: overlays of types 1..7 (player with weapons 0, 1, 2, melee, then enemies 5, 6, 7);
		// frames 0..3 face up, right, down, left, and 4..7 fire the same ways.
		palette(32, new int[] { 0xF36C, 0xF59F, 0xFA96, 0xFCB8, 0xFC33, 0xFE66, 0xF444, 0xF777 });
		final int[] overlayColours = { 0, 0, 0, 0, 2, 4, 6 };
		for (int type = 1; type <= 7; type++) {
			images(frameBase[type], 4, 3, 11, 10, overlayColours[type - 1]);
			if (type != 6) {
				images(frameBase[type] + 4, 4, 3, 11, 10, overlayColours[type - 1] + 1);
			}
		}

		// Set 4: the tank (type 9): body, three track frames, turret and firing turret.
		palette(33, new int[] { 0xF563, 0xF222, 0xF785, 0xFFA4 });
		image(79, 4, 66, 22, 0);
		images(80, 3, 4, 58, 5, 1);
		image(83, 4, 18, 14, 2);
		image(84, 4, 18, 14, 3);

		// Set 5: effects 0..27 as 87 + type: shots, explosion, blast, and three drops.
		palette(34, new int[] { 0xFFF4, 0xFF80, 0xFF40, 0xFC20, 0xF888, 0xF811, 0xF452 });
		images(87, 8, 5, 3, 3, 0);
		final int[] shrinking = { 12, 10, 8, 6, 9, 7, 5, 3 };
		for (int i = 0; i < 8; i++) {
			image(95 + i, 5, shrinking[i], shrinking[i], 1 + i % 4);
		}
		for (int i = 0; i < 12; i++) {
			image(103 + i, 5, 11, 7 - i % 4, 5 + i / 8);
		}

		// Set 6: thrown bodies.
		palette(35, new int[] { 0xF36C, 0xFA96, 0xF444 });
		for (int i = 0; i < 3; i++) {
			image(115 + i, 6, 9, 14, i);
		}

		// Set 7: the truck (type 10) and its two wheel frames.
		palette(36, new int[] { 0xF674, 0xF222 });
		image(156, 7, 70, 20, 0);
		images(157, 2, 7, 10, 5, 1);

		begin();
		for (int i = 0; i < imageTable.length; i++) {
			put(imageTable[i]);
		}
		end(3);
		for (int set = 0; set < sizeTables.length; set++) {
			if (sizeTables[set] != null) {
				chunks[17 + set] = sizeTables[set].toByteArray();
			}
		}
		// Level markers on the map image 6, one {x, y} per level.
		chunk(4, new int[] { 14, 84, 34, 70, 22, 52, 48, 40, 70, 56, 92, 44, 110, 30, 84, 18, 56, 14, 30, 8 });
	}

	/** Actor.frameBase: each base's first image. */
	static final int[] frameBase = { 7, 27, 35, 43, 51, 59, 67, 71, 79, 83, 156 };

	// Actor tables: chunk 0 frame offsets, 1 animations, 2 effect states, 6 static stats.

	static void actors() throws Exception {
		begin();
		out.writeByte(11);
		// Base 0: legs 9x8 centred under a 15x10 box; lying frames wider and lower.
		out.writeByte(20);
		for (int frame = 0; frame < 20; frame++) {
			out.writeByte(frame < 16 ? 0 : -2);
			out.writeByte(frame < 16 ? 6 : 8);
		}
		// Types 1..7: the torso over the legs; {dx, dy, muzzleDx, muzzleDy}, muzzles of the firing
		// frames just outside the top, right, bottom and left edge of the box, so that a unit's own
		// grenade does not meet the unit.
		final int[][] muzzles = { { 4, 11 }, { 12, -4 }, { 4, 0 }, { -4, -4 } };
		for (int type = 1; type <= 7; type++) {
			out.writeByte(type == 6 ? 4 : 8);
			for (int frame = 0; frame < (type == 6 ? 4 : 8); frame++) {
				put(-1, 8, muzzles[frame % 4][0], muzzles[frame % 4][1]);
			}
		}
		// Base 8: the tank body over its tracks, and the track frames.
		put(4, 0, -12);
		for (int frame = 1; frame < 4; frame++) {
			put(4, 14);
		}
		// Type 9: the turret; its cannon fires down from the middle of the box.
		put(2, 24, 2, 33, 0, 24, 2, 33, 0);
		// Base 10: the truck body.
		put(1, 0, 0, 0, 0);
		end(0);

		begin();
		out.writeByte(11);
		// Base 0: stand facing keypad 1, 2, 3, 4, 6, 7, 8, 9; walk the same ways, 3 pixels a frame
		// (2 and 2 on diagonals); lie down.
		final int[] keys = { 1, 2, 3, 4, 6, 7, 8, 9 };
		out.writeByte(17);
		for (int k = 0; k < 8; k++) {
			put(3, k, 0, 0);
		}
		for (int k = 0; k < 8; k++) {
			final int dx = (keys[k] - 1) % 3 - 1;
			final int dy = (keys[k] - 1) / 3 - 1;
			final int speed = (dx != 0 && dy != 0) ? 2 : 3;
			put(6, k, dx * speed, dy * speed, 8 + k, dx * speed, dy * speed);
		}
		put(12, 16, 0, 0, 17, 0, 0, 18, 0, 0, 19, 0, 0);
		// Bases 1..7 have no animations.
		put(0, 0, 0, 0, 0, 0, 0);
		// Base 8, the tank: stand, none, left, right; base 9 none.
		put(4, 3, 0, 0, 0, 0, 3, 0, -2, 0, 3, 0, 2, 0);
		put(0);
		// Base 10, the truck: stand, drive left.
		put(2, 3, 0, 0, 0, 3, 0, -5, 0);
		end(1);

		// Effects: {next, dx, dy, last frame}; shot headings 0..7 loop, then four-step effects
		// (explosion 8, blast 12, drops 16, 20, 24) that end after their fourth step.
		begin();
		for (int type = 0; type < 8; type++) {
			put(type, 0, 0, 0);
		}
		for (int type = 8; type < 28; type++) {
			if (type % 4 == 3) {
				put(-1, 0);
			} else {
				put(type + 1, 0, 0, 1);
			}
		}
		end(2);

		// Statics: {xShift, width, height, successor[, extra image k, dx, dy]}; a successor equal
		// to the type makes it indestructible, one without a row leaves an image-only wreck.
		final int[][] stats = new int[27][];
		stats[0] = new int[] { 0, 24, 10, 0 }; // concrete block
		stats[1] = new int[] { 0, 14, 9, 2 }; // crate
		stats[3] = new int[] { 0, 20, 7, 14 }; // sandbags
		stats[4] = new int[] { 0, 92, 20, 15, 0, 4, -30 }; // bunker, sends out soldiers
		stats[5] = new int[] { 0, 92, 22, 19, 1, 80, -34 }; // barracks, sends out soldiers
		stats[7] = new int[] { 0, 16, 5, 7 }; // wire: hurts, shots pass
		stats[8] = new int[] { 0, 9, 9, 8 }; // health
		stats[9] = new int[] { 0, 9, 9, 9 }; // ammo for weapon 1
		stats[10] = new int[] { 0, 9, 9, 10 }; // ammo for weapon 2
		stats[11] = new int[] { 0, 8, 7, 11 }; // barrel
		stats[12] = new int[] { 0, 7, 4, 12 }; // mine
		stats[16] = new int[] { 0, 20, 14, 21, 2, 4, -28 }; // tower
		stats[17] = new int[] { 0, 16, 10, 17 }; // wall
		stats[18] = new int[] { 0, 16, 6, 13 }; // fence
		stats[20] = new int[] { 0, 24, 12, 22 }; // hut
		stats[22] = new int[] { 0, 24, 8, 14 }; // broken hut
		stats[23] = new int[] { 0, 9, 9, 23 }; // bonus
		stats[24] = new int[] { 0, 9, 9, 24 }; // bonus, second look
		stats[25] = new int[] { 0, 24, 10, 25 }; // blocker under the tree (26)
		begin();
		out.writeByte(stats.length);
		for (int type = 0; type < stats.length; type++) {
			if (stats[type] == null) {
				out.writeByte(0);
			} else {
				out.writeByte(stats[type].length);
				put(stats[type]);
			}
		}
		end(6);
	}

	// Levels 7 + level: colour, width, height, gap to the first record; then records {type, x
	// [, copies to the right for 17, 7 and 18], gap up to the next}. Written here as {y, type, x
	// [, copies]} from the bottom up; the player starts at the bottom centre and wins near the top.

	static final int SOLDIER = 5, RUNNER = 6, GUNNER = 7, TANK = 9, TRUCK = 10, AWAKE = 20;

	static final int CONCRETE = 40, CRATE = 41, SANDBAGS = 43, BUNKER = 44, BARRACKS = 45, WIRE = 47, HEALTH = 48, AMMO = 49,
			GRENADES = 50, BARREL = 51, MINE = 52, TOWER = 56, WALL = 57, FENCE = 58, HUT = 60, BONUS = 63, TREE = 65;

	/** A truck that drives left, then lets out its soldiers. */
	static int truck(int soldiers) {
		return TRUCK + 1 + soldiers;
	}

	static void level(int level, int colour, int width, int height, int[][] records) throws Exception {
		begin();
		out.writeByte(colour);
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(gap(height, records[0][0]));
		for (int i = 0; i < records.length; i++) {
			put(records[i][1], records[i][2]);
			if (records[i].length > 3) {
				out.writeByte(records[i][3]);
			}
			out.writeByte(gap(records[i][0], (i + 1 < records.length) ? records[i + 1][0] : 0));
		}
		end(7 + level);
	}

	static int gap(int from, int to) {
		if (to > from || from - to > 127) {
			throw new IllegalArgumentException("gap " + from + " to " + to);
		}
		return from - to;
	}

	static void levels() throws Exception {
		level(0, 0, 176, 640, new int[][] {
				{ 600, CRATE, 30 }, { 600, CRATE, 130 }, { 570, AMMO, 100 }, { 550, SOLDIER, 40 }, { 550, SOLDIER, 120 },
				{ 510, SANDBAGS, 60 }, { 510, BARREL, 100 }, { 480, GRENADES, 150 }, { 450, SOLDIER + AWAKE, 80 },
				{ 410, FENCE, 10, 3 }, { 410, FENCE, 120, 2 }, { 370, CRATE, 90 }, { 370, HEALTH, 140 }, { 330, GUNNER, 70 },
				{ 280, HUT, 30 }, { 280, SOLDIER, 130 }, { 240, CONCRETE, 76 }, { 200, SOLDIER, 30 }, { 200, SOLDIER, 140 },
				{ 150, BONUS, 85 }, { 110, WALL, 0, 3 }, { 110, WALL, 112, 3 }, { 80, SOLDIER + AWAKE, 85 } });
		level(1, 1, 176, 720, new int[][] {
				{ 680, CRATE, 20 }, { 680, SANDBAGS, 130 }, { 640, SOLDIER, 50 }, { 640, AMMO, 150 }, { 600, WIRE, 0, 4 },
				{ 600, RUNNER, 140 }, { 560, GUNNER, 90 }, { 520, MINE, 60 }, { 520, MINE, 110 }, { 490, truck(2), 100 },
				{ 440, HEALTH, 30 }, { 440, BARREL, 140 }, { 400, SOLDIER + AWAKE, 40 }, { 400, SOLDIER, 120 }, { 350, FENCE, 96, 4 },
				{ 310, GRENADES, 20 }, { 310, HUT, 120 }, { 260, GUNNER, 40 }, { 260, SOLDIER, 130 }, { 210, CONCRETE, 40 },
				{ 210, CONCRETE, 112 }, { 160, RUNNER, 80 }, { 160, BONUS, 150 }, { 110, SOLDIER + AWAKE, 60 },
				{ 110, GUNNER + AWAKE, 120 } });
		level(2, 2, 176, 760, new int[][] {
				{ 720, CRATE, 40 }, { 720, HEALTH, 140 }, { 680, SOLDIER, 100 }, { 640, BARREL, 30 }, { 640, BARREL, 40 },
				{ 600, BUNKER, 42 }, { 540, AMMO, 10 }, { 540, GRENADES, 160 }, { 500, TOWER, 20 }, { 500, HUT, 130 },
				{ 450, GUNNER, 80 }, { 400, WIRE, 60, 3 }, { 360, SOLDIER, 20 }, { 360, RUNNER, 150 }, { 310, TREE, 76 },
				{ 260, SOLDIER + AWAKE, 40 }, { 260, SOLDIER + AWAKE, 120 }, { 210, WALL, 0, 2 }, { 210, WALL, 128, 2 },
				{ 160, BONUS, 84 }, { 110, GUNNER, 30 }, { 110, GUNNER, 140 } });
		level(3, 3, 176, 800, new int[][] {
				{ 760, SANDBAGS, 20 }, { 760, SANDBAGS, 136 }, { 720, AMMO, 84 }, { 680, SOLDIER, 40 }, { 680, SOLDIER, 120 },
				{ 620, TANK, 52 }, { 560, HEALTH, 10 }, { 560, GRENADES, 160 }, { 520, MINE, 30 }, { 520, MINE, 140 },
				{ 480, HUT, 20 }, { 480, HUT, 132 }, { 430, GUNNER + AWAKE, 80 }, { 380, FENCE, 0, 3 }, { 380, FENCE, 112, 3 },
				{ 330, TRUCK, 100 }, { 280, SOLDIER, 30 }, { 280, RUNNER, 60 }, { 230, TREE, 20 }, { 230, TREE, 130 },
				{ 180, BARREL, 88 }, { 140, SOLDIER + AWAKE, 50 }, { 140, SOLDIER + AWAKE, 110 }, { 100, BONUS, 20 } });
		level(4, 4, 176, 840, new int[][] {
				{ 800, CRATE, 30 }, { 800, CRATE, 130 }, { 760, HEALTH, 84 }, { 720, RUNNER, 40 }, { 720, RUNNER, 130 },
				{ 660, BARRACKS, 84 }, { 600, AMMO, 20 }, { 560, WIRE, 0, 3 }, { 520, GUNNER, 100 }, { 480, TOWER, 40 },
				{ 480, BARREL, 130 }, { 430, SOLDIER, 20 }, { 430, SOLDIER, 150 }, { 380, truck(3), 100 }, { 320, GRENADES, 84 },
				{ 280, MINE, 50 }, { 280, MINE, 84 }, { 280, MINE, 118 }, { 240, HUT, 60 }, { 200, SOLDIER + AWAKE, 30 },
				{ 200, GUNNER + AWAKE, 140 }, { 150, WALL, 0, 3 }, { 150, WALL, 112, 3 }, { 100, BONUS, 84 }, { 90, RUNNER, 80 } });
		level(5, 0, 176, 880, new int[][] {
				{ 840, SANDBAGS, 30 }, { 840, SANDBAGS, 126 }, { 800, SOLDIER, 80 }, { 760, AMMO, 20 }, { 760, GRENADES, 150 },
				{ 720, BUNKER, 0 }, { 660, GUNNER, 130 }, { 620, FENCE, 0, 4 }, { 580, TANK, 90 }, { 520, HEALTH, 20 },
				{ 480, BARREL, 60 }, { 480, BARREL, 68 }, { 480, HUT, 120 }, { 430, SOLDIER + AWAKE, 40 }, { 430, RUNNER, 130 },
				{ 380, TREE, 40 }, { 380, TOWER, 120 }, { 330, truck(2), 100 }, { 280, WIRE, 48, 4 }, { 230, SOLDIER, 20 },
				{ 230, GUNNER, 140 }, { 180, MINE, 84 }, { 140, BONUS, 30 }, { 100, SOLDIER + AWAKE, 60 },
				{ 100, SOLDIER + AWAKE, 110 } });
		level(6, 1, 176, 920, new int[][] {
				{ 880, CRATE, 20 }, { 880, HEALTH, 150 }, { 840, RUNNER, 80 }, { 800, BARRACKS, 0 }, { 740, AMMO, 140 },
				{ 700, GUNNER, 30 }, { 700, GUNNER, 130 }, { 650, WALL, 0, 4 }, { 650, WALL, 128, 2 }, { 600, truck(4), 100 },
				{ 540, GRENADES, 20 }, { 500, TANK, 10 }, { 440, MINE, 120 }, { 440, MINE, 140 }, { 400, HUT, 20 },
				{ 400, HUT, 60 }, { 350, SOLDIER + AWAKE, 100 }, { 350, RUNNER, 150 }, { 300, TREE, 76 }, { 250, BUNKER, 84 },
				{ 190, HEALTH, 20 }, { 150, FENCE, 0, 2 }, { 150, FENCE, 128, 2 }, { 110, GUNNER + AWAKE, 80 }, { 80, BONUS, 150 } });
		level(7, 2, 176, 960, new int[][] {
				{ 920, SANDBAGS, 70 }, { 880, SOLDIER, 20 }, { 880, SOLDIER, 150 }, { 840, AMMO, 84 }, { 800, WIRE, 0, 3 },
				{ 800, WIRE, 112, 3 }, { 760, GUNNER, 80 }, { 710, TOWER, 20 }, { 710, TOWER, 136 }, { 660, GRENADES, 84 },
				{ 620, TANK, 52 }, { 560, HEALTH, 10 }, { 560, HEALTH, 160 }, { 520, BARREL, 40 }, { 520, BARREL, 130 },
				{ 480, RUNNER, 30 }, { 480, RUNNER, 140 }, { 430, BUNKER, 42 }, { 370, truck(3), 100 }, { 320, HUT, 30 },
				{ 320, HUT, 122 }, { 270, SOLDIER + AWAKE, 60 }, { 270, GUNNER + AWAKE, 110 }, { 220, MINE, 40 }, { 220, MINE, 130 },
				{ 180, TREE, 76 }, { 130, BONUS, 20 }, { 100, SOLDIER + AWAKE, 40 }, { 100, SOLDIER + AWAKE, 130 } });
		level(8, 3, 176, 1000, new int[][] {
				{ 960, CRATE, 40 }, { 960, CRATE, 120 }, { 920, RUNNER, 84 }, { 880, AMMO, 20 }, { 880, GRENADES, 150 },
				{ 840, BARRACKS, 84 }, { 780, GUNNER, 30 }, { 740, WALL, 0, 3 }, { 740, WALL, 128, 2 }, { 700, TANK, 60 },
				{ 640, HEALTH, 84 }, { 600, SOLDIER + AWAKE, 20 }, { 600, SOLDIER + AWAKE, 150 }, { 550, FENCE, 40, 5 },
				{ 500, truck(4), 100 }, { 440, BARREL, 30 }, { 440, MINE, 84 }, { 440, BARREL, 140 }, { 400, BUNKER, 0 },
				{ 340, GRENADES, 140 }, { 300, RUNNER, 40 }, { 300, RUNNER, 120 }, { 260, TREE, 20 }, { 260, TOWER, 130 },
				{ 210, GUNNER + AWAKE, 84 }, { 170, HUT, 40 }, { 170, HEALTH, 140 }, { 130, BONUS, 84 },
				{ 100, SOLDIER + AWAKE, 30 }, { 100, SOLDIER + AWAKE, 140 } });
		level(9, 4, 176, 1100, new int[][] {
				{ 1060, SANDBAGS, 20 }, { 1060, SANDBAGS, 136 }, { 1020, AMMO, 84 }, { 980, SOLDIER, 40 }, { 980, SOLDIER, 130 },
				{ 940, BUNKER, 0 }, { 880, GRENADES, 150 }, { 840, TANK, 100 }, { 780, HEALTH, 20 }, { 740, WIRE, 32, 5 },
				{ 700, truck(5), 100 }, { 640, GUNNER + AWAKE, 40 }, { 640, GUNNER + AWAKE, 130 }, { 600, BARRACKS, 84 },
				{ 540, MINE, 30 }, { 540, MINE, 50 }, { 500, BARREL, 10 }, { 500, HUT, 110 }, { 450, RUNNER, 60 },
				{ 450, RUNNER, 110 }, { 400, TANK, 10 }, { 340, HEALTH, 150 }, { 300, WALL, 0, 4 }, { 300, WALL, 112, 3 },
				{ 260, TOWER, 84 }, { 210, SOLDIER + AWAKE, 20 }, { 210, SOLDIER + AWAKE, 150 }, { 170, TREE, 76 },
				{ 130, BONUS, 30 }, { 130, GRENADES, 140 }, { 90, GUNNER + AWAKE, 80 } });
	}
}
