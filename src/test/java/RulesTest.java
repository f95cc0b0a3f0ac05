/*
 * Checks the game's rules by driving the static state of GameCanvas and Actor directly and reading
 * back fields, sprite layers and saveData bytes. Most tests start from arena, which rebuilds the
 * five sprite layers so only the player remains. They then place actors with unit or thing and run
 * them through tryMoveTo, update, step or the harness's frames and key presses. Because every test
 * shares the same static layers, score and save bytes, each one resets what it relies on before
 * asserting. The remaining tests call the screens' helpers directly: wrapping, menu loading, PNG
 * encoding and the fixed save slots.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on, on a campaign map cleared down to the player, or on the
 * screens' own helpers.
 */
public class RulesTest extends GameHarness {

	/** A campaign game whose layers hold only the player, standing at (80, 300). */
	static Actor arena() {
		toMenu();
		GameCanvas.nextState = 21;
		final Actor player = awaitPlayer(null);
		// Each layer gets a fresh 10-slot array, which drops every sprite the loaded level placed,
		// so the player has to be added back to layer 4 afterwards.
		for (int layer = 0; layer < 5; layer++) {
			GameCanvas.spriteLayers[layer] = new Actor[10];
		}
		GameCanvas.levelStream = null;
		player.posX = 80;
		player.posY = 300;
		GameCanvas.addSprite(player, 4);
		// The bottom edge checked in the first test comes from this value: the lowest y a move can
		// reach is cameraY + fieldHeight - 1.
		GameCanvas.cameraY = 220;
		return player;
	}

	/**
	 * Ground units go on layer 4 beside the player, which is the layer count(4, 5) scans for
	 * spawned soldiers.
	 */
	static Actor unit(int type, int x, int y) {
		final Actor unit = new Actor();
		unit.initGround(x, y, type);
		GameCanvas.addSprite(unit, 4);
		return unit;
	}

	/**
	 * The tests put solid blocks on layer 3 and pickups and mines on layer 1.
	 */
	static Actor thing(int type, int x, int y, int layer) {
		final Actor thing = new Actor();
		thing.initStatic(x, y, type);
		GameCanvas.addSprite(thing, layer);
		return thing;
	}

	/** Walks the player onto a new pickup, which is used up, and back, with the layer cleared. */
	static void pickUp(Actor player, int type) {
		// The pickup sits at x 100, and a move to x 90 with width 15 reaches it; the asserts
		// require that touching it kills it.
		final Actor item = thing(type, 100, 300, 1);
		assertTrue(player.tryMoveTo(90, 300, 15, 10, false));
		assertTrue(item.dead);
		// Moving the player back and emptying layer 1 makes every call start the same way, so
		// repeated pickups add up only in the player's stats.
		player.posX = 80;
		GameCanvas.spriteLayers[1] = new Actor[10];
	}

	static int count(int layer, int type) {
		int count = 0;
		// Every non-null slot whose type matches is counted, whether or not that actor is dead.
		for (int i = 0; i < GameCanvas.spriteLayers[layer].length; i++) {
			if (GameCanvas.spriteLayers[layer][i] != null && GameCanvas.spriteLayers[layer][i].type == type) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void movesStayInTheFieldAndPushOutOfOneBoxButNotTwo() {
		final Actor player = arena();
		// With the last argument true, a target outside the field is refused. With false, it is
		// clamped instead: x -5 becomes 0.
		assertFalse(player.tryMoveTo(-5, 300, 15, 10, true));
		assertTrue(player.tryMoveTo(-5, 300, 15, 10, false));
		assertEquals(0, player.posX);
		assertTrue(player.tryMoveTo(170, 300, 15, 10, false));
		// The right edge is clamped so the 15-wide box ends at 176, giving x 161.
		assertEquals(176 - 15, player.posX);
		assertTrue(player.tryMoveTo(80, 20, 15, 10, false));
		// Asking for y 20 clamps to the top limit, 15 + 10 - 1 = 24.
		assertEquals(15 + 10 - 1, player.posY);
		assertTrue(player.tryMoveTo(80, 350, 15, 10, false));
		assertEquals(GameCanvas.cameraY + GameCanvas.fieldHeight - 1, player.posY);

		thing(0, 80, 250, 3);
		// Ending inside the block at (80, 250) fails in strict mode. In lenient mode the move is
		// pushed out downward to y 260 and x 85 is kept.
		assertFalse(player.tryMoveTo(85, 255, 15, 10, true));
		assertTrue(player.tryMoveTo(85, 255, 15, 10, false));
		assertEquals(85, player.posX);
		assertEquals(260, player.posY);
		// From (70, 247) the push goes sideways instead, to x 65 = 80 - 15, and y 247 is kept.
		assertTrue(player.tryMoveTo(70, 247, 15, 10, false));
		assertEquals(80 - 15, player.posX);
		assertEquals(247, player.posY);

		player.posX = 85;
		player.posY = 280;
		// A second block at y 268 means pushing out of one box lands in the other. The move is
		// then refused and the player stays at y 280.
		thing(0, 80, 268, 3);
		assertFalse(player.tryMoveTo(85, 255, 15, 10, false));
		assertEquals(280, player.posY);
	}

	@Test
	public void theFirstActorAlongEachHeadingIsHitAndMarked() {
		final Actor player = arena();
		// Each row gives a facing, then a near unit and a far unit on the same line from the
		// player at (80, 300).
		final int[][] placed = { { 2, 80, 270, 80, 240 }, { 8, 80, 330, 80, 360 }, { 6, 120, 300, 150, 300 }, { 4, 40, 300, 10, 300 } };
		for (int d = 0; d < placed.length; d++) {
			final Actor near = unit(5, placed[d][1], placed[d][2]);
			final Actor far = unit(5, placed[d][3], placed[d][4]);
			player.facing = placed[d][0];
			// Input 8 is held for up to three updates, which stops as soon as the near unit takes
			// damage.
			Actor.inputKey = 8;
			for (int i = 0; i < 3 && near.pendingDamage == 0; i++) {
				player.update();
			}
			Actor.inputKey = 0;
			assertEquals(1, near.pendingDamage);
			assertEquals(0, far.pendingDamage);
			assertTrue(GameCanvas.hintTick > GameCanvas.frameCount);
			// The aim point is set 7 right of the struck unit's x.
			assertEquals(near.posX + 7, player.targetX);
			// Killing both units and resetting bonusTimer keeps each heading independent of the
			// one before.
			near.dead = true;
			far.dead = true;
			frame();
			Actor.bonusTimer = 0;
		}

		final Actor target = unit(5, 130, 255);
		final Actor aside = unit(5, 20, 255);
		final Actor shot = new Actor();
		shot.targetX = 150;
		shot.targetY = 230;
		// The projectile starts at (87, 290) and heads for (150, 230), so it passes the unit at
		// (130, 255) and not the one at x 20.
		shot.initProjectile(87, 290, 14, 1);
		assertEquals(2, shot.type);
		shot.weapon = 2;
		shot.remaining = 90;
		GameCanvas.addSprite(shot, 2);
		for (int i = 0; i < 10 && shot.type >= 0; i++) {
			shot.update();
		}
		assertEquals(-6, shot.type);
		assertEquals(12, target.pendingDamage);
		assertEquals(0, aside.pendingDamage);
	}

	@Test
	public void statsDecideWhatBreaksAndWhatItBreaksInto() {
		arena();
		GameCanvas.shakeTicks = 0;
		final Actor crate = thing(1, 20, 200, 3);
		final Actor hut = thing(20, 60, 200, 3);
		final Actor block = thing(0, 120, 200, 3);
		crate.pendingDamage = 5;
		hut.pendingDamage = 5;
		block.pendingDamage = 5;
		// Eleven steps give the pending damage time to be applied and resolved.
		for (int i = 0; i < 11; i++) {
			crate.step();
			hut.step();
			block.step();
		}
		assertTrue(GameCanvas.shakeTicks > 0);
		assertTrue(crate.dead);
		// The destroyed crate leaves an actor of type 2 in the first slot of layer 0.
		assertEquals(2, GameCanvas.spriteLayers[0][0].type);
		assertFalse(hut.dead);
		// Five damage does not kill the type 20 thing; it turns into type 22 with health 2.
		assertEquals(22, hut.type);
		assertEquals(2, hut.health);
		assertEquals(4, block.health);

		final Actor bunker = thing(4, 20, 150, 3);
		bunker.pendingDamage = 9;
		for (int i = 0; i < 11; i++) {
			bunker.step();
		}
		assertEquals(1, GameCanvas.levelCount[7]);
	}

	@Test
	public void pickupsHealGiveCappedAmmoAndScoreAndMinesBlow() {
		final Actor player = arena();
		for (int i = 0; i < 4; i++) {
			pickUp(player, 9);
		}
		// Four type-9 pickups select weapon 1 and leave its ammo at 24.
		assertEquals(1, player.weapon);
		assertEquals(24, player.ammo[1]);
		for (int i = 0; i < 4; i++) {
			pickUp(player, 10);
		}
		assertEquals(2, player.weapon);
		assertEquals(12, player.ammo[2]);

		player.health = 15;
		for (int i = 0; i < 2; i++) {
			pickUp(player, 8);
		}
		// Two type-8 pickups bring health from 15 to 30.
		assertEquals(30, player.health);

		thing(23, 100, 300, 1);
		player.tryMoveTo(90, 300, 15, 10, false);
		assertEquals(1000, GameCanvas.score);

		GameCanvas.spriteLayers[1] = new Actor[10];
		final Actor bystander = unit(5, 120, 250);
		final Actor mine = thing(12, 60, 250, 1);
		// The bystander walks from x 120 to 62 over the mine at 60. The blast gives it 12 damage
		// and leaves the player at (80, 300) untouched.
		bystander.tryMoveTo(62, 250, 15, 10, false);
		assertTrue(mine.dead);
		assertEquals(12, bystander.pendingDamage);
		assertEquals(0, player.pendingDamage);
	}

	@Test
	public void quickKillsGrowAComboThatMultipliesTheScore() {
		arena();
		// With killGap at 100, all four kills fall inside the gap and keep one combo going.
		Actor.killGap = 100;
		for (int i = 0; i < 4; i++) {
			final Actor soldier = unit(5, 10 + 20 * i, 200);
			soldier.health = 0;
			soldier.update();
			assertTrue(soldier.dead);
		}
		// The first two kills score 10 each, and the third and fourth are multiplied by 2 and 3,
		// for 70 in all.
		assertEquals(10 + 10 + 10 * 2 + 10 * 3, GameCanvas.score);
		assertEquals(4, Actor.comboCount);
		assertEquals(2, count(2, -2));

		// With the gap shortened to 20, the next kill starts a new combo at 1. At difficulty 2
		// this type-7 kill adds 40 * 2 to the 70.
		Actor.killGap = 20;
		final Actor late = unit(7, 60, 150);
		late.health = 0;
		GameCanvas.difficulty = 2;
		late.update();
		assertEquals(1, Actor.comboCount);
		assertEquals(70 + 40 * 2, GameCanvas.score);
	}

	@Test
	public void zeroCyclesWeaponsWithAmmoAndTheGrenadeAimsBeforeItFlies() {
		final Actor player = arena();
		player.ammo[2] = 3;
		// Key code 48 cycles weapons, skipping any without ammo. With 3 grenades it goes to 2,
		// where the player becomes type 3, then back to 0, then to 2 again.
		press(48);
		assertEquals(2, player.weapon);
		assertEquals(3, player.type);
		press(48);
		assertEquals(0, player.weapon);
		press(48);
		press(FIRE);
		assertTrue(Actor.aiming);
		// Firing the grenade first only starts aiming, so nothing is on layer 2 yet.
		assertNull(GameCanvas.spriteLayers[2][0]);
		final int x = player.targetX;
		press(RIGHT);

		// RIGHT moves the aim point by 5 while aiming, and the player stays at y 300.
		assertEquals(x + 5, player.targetX);
		assertEquals(300, player.posY);
		frames(12);
		press(FIRE);
		assertFalse(Actor.aiming);
		final Actor grenade = GameCanvas.spriteLayers[2][0];
		assertEquals(2, grenade.weapon);
		// The second fire throws the grenade and uses up one round, 3 to 2.
		assertEquals(2, player.ammo[2]);
		for (int i = 0; i < 20 && grenade.type >= 0; i++) {
			frame();
		}
		assertEquals(-6, grenade.type);
		// The grenade bursts (type -6) at the aimed x.
		assertEquals(x + 5, grenade.posX);
	}

	@Test
	public void enemiesWakeChaseShootAndFallBack() {
		final Actor player = arena();
		final Actor sentry = unit(5, 80, 220);
		sentry.awake = false;
		// The sleeping sentry faces 8 toward the player below it, and one frame is enough to wake
		// it.
		sentry.facing = 8;
		final Actor chaser = unit(5, 10, 270);
		frame();
		assertTrue(sentry.awake);
		for (int i = 0; i < 200 && sentry.thinkTimer >= 0; i++) {
			// Health is reset every frame so that enemy fire never ends the game during the loop.
			player.health = 30;
			frame();
			assertEquals(220, sentry.posY);
		}
		assertTrue(GameCanvas.frameCount > 10);
		assertTrue(chaser.posX > 10);
		frames(5);
		// Once its thinkTimer has run out, the sentry stops holding y 220 and moves up, away from
		// the player.
		assertTrue(sentry.posY < 220);
	}

	@Test
	public void trucksAndAwakeSpawnersLetOutSoldiers() throws Exception {
		arena();
		GameCanvas.nextSpawnY = 200;
		final Actor truck = new Actor();
		// Two bytes read as type 10 at x 60, and y comes from nextSpawnY (200).
		truck.readFrom(new DataInputStream(new ByteArrayInputStream(new byte[] { 13, 60 })));
		assertEquals(10, truck.type);
		assertEquals(60, truck.posX);
		assertEquals(200, truck.posY);
		GameCanvas.addSprite(truck, 4);
		for (int i = 0; i < 100 && count(4, 5) < 2; i++) {
			GameCanvas.player.health = 30;
			frame();
		}
		// The truck has driven to x 0 by the time it has let out two soldiers.
		assertEquals(0, truck.posX);
		assertEquals(2, count(4, 5));

		final Actor bunker = thing(4, 40, 120, 3);
		frames(2);
		assertEquals(2, count(4, 5));
		// A bunker lets out nothing in two frames while asleep. Once awake, it adds a soldier in a
		// single frame.
		bunker.awake = true;
		frame();
		assertEquals(3, count(4, 5));
	}

	@Test
	public void scoresGoInOrderWithTiesBelowAndTheFifthDropsOut() {
		GameCanvas.level = 3;
		final String[] names = { "A", "B", "C", "D", "E", "F", "G" };
		final int[] values = { 300, 500, 400, 500, 100, 50, 600 };
		for (int i = 0; i < names.length; i++) {
			GameCanvas.playerName = names[i];
			GameCanvas.recordLevel(values[i], 3);
		}
		final String[] expectedNames = { "G", "B", "D", "C", "A" };
		final int[] expectedValues = { 600, 500, 500, 400, 300 };
		for (int i = 0; i < 5; i++) {
			// Level 3's table holds five 3-byte scores from byte 25 + 3 * 5 * 3, with names in
			// 18-byte slots from byte 190 + 3 * 90. Of seven entries the two lowest drop out, and
			// B's earlier 500 stays above D's.
			assertEquals(expectedValues[i], GameCanvas.readInt24(25 + (3 * 5 + i) * 3));
			assertEquals(expectedNames[i], GameCanvas.readSavedString(190 + 3 * 90 + i * 18, 18));
		}
		assertEquals(4, GameCanvas.saveData[1180]);
		// A later record passing 1 does not lower the unlock byte from 4.
		GameCanvas.recordLevel(1000, 1);
		assertEquals(4, GameCanvas.saveData[1180]);
	}

	@Test
	public void aGameStartSavesAnOddResumeCodeAndTheEndlessGameClearsIt() throws Exception {
		toMenu();
		GameCanvas.saveData[2] = 1;
		GameCanvas.level = 4;
		GameCanvas.nextState = 21;
		final Actor player = awaitPlayer(null);
		// saveData[2] = 1 and level 4 give the resume code 1 + 2 * (3 * 4 + 1) = 27, which is odd.
		assertEquals(1 + 2 * (3 * 4 + 1), GameCanvas.saveData[0]);
		assertEquals(2, GameCanvas.difficulty);
		GameCanvas.nextState = 20;
		awaitPlayer(player);
		// Starting the endless game sets the resume code to 0, and start() keeps it at 0.
		assertEquals(0, GameCanvas.saveData[0]);
		start();
		assertEquals(0, GameCanvas.saveData[0]);
	}

	@Test
	public void textWrapsAtNewlinesThenSpacesThenInsideLongWords() {
		assertNull(GameCanvas.wrapText(""));
		assertArrayEquals(new String[] { "one", "two" }, GameCanvas.wrapText("one\ntwo"));
		// A carriage return counts as a space, and spaces at the ends are trimmed.
		assertArrayEquals(new String[] { "a b" }, GameCanvas.wrapText(" a\rb "));
		final String text = "the quick brown fox jumps over the lazy dog and keeps on running far away";
		final String[] lines = GameCanvas.wrapText(text);
		assertTrue(lines.length > 2);
		final StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(GameCanvas.smallFont.stringWidth(lines[i]) <= 126);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Rejoining with single spaces gives back the text, so each break uses up exactly one
		// space.
		assertEquals(text, joined.toString());
		final String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		final String[] pieces = GameCanvas.wrapText(word);
		assertTrue(pieces.length > 1);
		final StringBuffer rejoined = new StringBuffer();
		for (int i = 0; i < pieces.length; i++) {
			assertTrue(GameCanvas.smallFont.stringWidth(pieces[i]) < 126);
			rejoined.append(pieces[i]);
		}
		// A word too wide for one line is cut into pieces that concatenate back with nothing lost.
		assertEquals(word, rejoined.toString());
	}

	@Test
	public void theMenuTreeIsReadDepthFirstAndTrimmedToWhatIsUnlocked() throws Exception {
		toMenu();
		int[][][] menu = (int[][][]) hidden("menuData");
		assertEquals(8, menu.length);
		assertEquals(7, menu[0].length);
		assertEquals(11, menu[0][0][1]);
		assertEquals(-3, menu[0][1][1]);
		assertEquals(-4, menu[0][2][1]);
		assertEquals(-7, menu[0][6][1]);
		assertEquals(-25, menu[4][0][1]);
		assertEquals(-26, menu[4][1][1]);
		assertArrayEquals(new int[] { 20, 10 }, menu[7][0]);
		assertEquals(3, menu[2].length);

		final int[][] unlocked = { { 3, 0 }, { 10, 0 }, { 10, 10 } };
		final int[][] lengths = { { 2, 3 }, { 3, 2 }, { 3, 3 } };
		for (int i = 0; i < unlocked.length; i++) {
			// Bytes 1180 and 1181 set what is unlocked, and state 100 with eight frames reloads
			// the menu so it is trimmed to match.
			GameCanvas.saveData[1180] = (byte) unlocked[i][0];
			GameCanvas.saveData[1181] = (byte) unlocked[i][1];
			GameCanvas.nextState = 100;
			frames(8);
			menu = (int[][][]) hidden("menuData");
			assertEquals(-1, menu[0][0][1]);
			assertEquals(lengths[i][0], menu[1].length);
			assertEquals(lengths[i][1], menu[2].length);
		}
		assertEquals(-22, menu[1][2][1]);
	}

	@Test
	public void encodePngWrapsPaletteAlphaAndPixelsIntoAPngThatDecodes() throws Throwable {
		final byte[] palette = { (byte) 0xF0, 0x0F, (byte) 0x8F, 0x00 };
		// Each two-pixel row is a PNG filter byte 0 and then two palette indices: row 0 is 0 then
		// 1, and row 1 is 1 then 1.
		final byte[] rows = { 0, 0, 1, 0, 1, 1 };
		final Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		final byte[] buffer = new byte[64];
		// The deflated data is written from offset 3 of the buffer, to check that encodePng
		// honours the given offset and length.
		final int length = deflater.deflate(buffer, 3, buffer.length - 3);
		final byte[] png = GameCanvas.encodePng(2, 2, buffer, 3, length, palette, 0, 2);
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(2, image.getWidth());
		assertEquals(0xFF0000FF, image.getRGB(0, 0));
		assertEquals(0x88FF0000, image.getRGB(1, 0));
		assertEquals(0x88FF0000, image.getRGB(1, 1));
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
		// After the 8-byte signature, each chunk is a length, a type, the data and a CRC over type
		// plus data, so the next chunk starts size + 12 bytes on.
		for (int at = 8; at < png.length; ) {
			final int size = in.readInt();
			final CRC32 crc = new CRC32();
			crc.update(png, at + 4, size + 4);
			in.skipBytes(size + 4);
			assertEquals((int) crc.getValue(), in.readInt());
			at += size + 12;
		}
	}

	@Test
	public void savedNumbersAndNamesKeepToTheirSlots() {
		GameCanvas.writeInt24(70000, 25);
		// Only the low 24 bits are kept, so 0x1000001 reads back as 1.
		GameCanvas.writeInt24(0x1000001, 28);
		assertEquals(70000, GameCanvas.readInt24(25));
		assertEquals(1, GameCanvas.readInt24(28));
		GameCanvas.writeSavedString("Ace", 190);
		assertEquals("Ace", GameCanvas.readSavedString(190, 18));
		// The name stays inside its 18-byte slot, so the slot that follows it reads empty.
		assertEquals("", GameCanvas.readSavedString(208, 18));
	}

	@Test
	public void dyingFadesOutToTheRestartOrQuitMenu() throws Exception {
		Actor player = playLevel();
		for (int round = 0; round < 2; round++) {
			player.pendingDamage = 99;
			// Up to 80 frames are run until the restart-or-quit menu opens, which shows as
			// menuIndex leaving -1.
			for (int i = 0; i < 80 && ((Integer) hidden("menuIndex")).intValue() < 0; i++) {
				frame();
			}
			assertEquals(0, hidden("menuIndex"));
			assertEquals(-1, GameCanvas.nextState);
			if (round == 0) {
				// On the first death, FIRE on the first entry restarts with a new player at full
				// health. On the second, DOWN then FIRE quits to state 100.
				press(FIRE);
				final Actor previous = player;
				player = awaitPlayer(player);
				assertNotSame(previous, player);
				assertEquals(30, player.health);
			}
		}
		press(DOWN);
		press(FIRE);
		reach(100);
	}

	@Test
	public void eachAttractSceneEndsByItselfInTheTally() {
		toMenu();
		GameCanvas.nextState = 21;
		awaitPlayer(null);
		for (int scene = 0; scene < 4; scene++) {
			GameCanvas.nextState = 14;
			reach(14);
			// Setting the phase picks each of the four scenes in turn, and each must reach state
			// 12 with no input.
			GameCanvas.phase = scene;
			reach(12);
		}
	}

	@Test
	public void finishingTheLastLevelOpensTheNextDifficultyAndAsksANameForItsTable() {
		GameCanvas.saveData[1180] = 9;
		GameCanvas.level = 9;
		toMenu();
		press(FIRE);
		press(FIRE);
		reach(11);
		press(FIRE);
		reach(21);
		final Actor player = awaitPlayer(null);
		GameCanvas.addScore(2000);
		climbOut(player);
		reach(15);
		assertEquals(11, GameCanvas.saveData[1180]);
		// Finishing raises the unlock byte from 9 to 11 and stores the even code 2 + 2 * 27 = 56.
		assertEquals(2 + 2 * 27, GameCanvas.saveData[0]);
		Application.canvas.commandAction(GameCanvas.selectCommand, GameCanvas.nameForm);
		assertEquals(7, GameCanvas.screenState);
		// The 2000 goes into the first slot of table 45 / 5 = 9, the finished level.
		assertEquals(2000, GameCanvas.readInt24(25 + 45 * 3));
	}
}
