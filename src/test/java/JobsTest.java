/*
 * Drives the game from the MIDlet's start through GameHarness, one test per feature. Before each
 * test the harness empties record store "a" and resets the screen statics, then the test presses
 * keys, runs frames until a screenState is reached, and checks GameCanvas statics and saveData
 * bytes. Calling start() again in the middle of a test builds a new Application on the same record
 * store, which is how the tests see what survives a restart. The last tests run the MIDlet's own
 * loop thread and use await and tap, which sleep, instead of calling frame.
 */
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test for each thing the game offers a player, from the MIDlet's start.
 */
public class JobsTest extends GameHarness {

	@Test
	public void startGoesFromTitleThroughSoundPromptAndIntroToMenuAndBackExits() throws Exception {
		reach(1);
		// BACK at the sound prompt stores 1 in save byte 5, which later tests and the "Sound off"
		// message show to mean sound off; FIRE stores 0.
		press(BACK);
		assertEquals(1, GameCanvas.saveData[5]);
		reach(3);
		reach(100);

		start();
		press(BACK);
		reach(10);
		// The harness's notifyDestroyed keeps the ending MIDlet in ended instead of launching
		// anything, so this checks that state 10 ended this Application.
		assertSame(application, ended);

		start();
		reach(1);
		press(FIRE);
		assertEquals(0, GameCanvas.saveData[5]);
		reach(3);
		press(BACK);
		reach(10);
	}

	@Test
	public void menuOpensSubmenusGoesBackAndSavesOptionRows() throws Exception {
		toMenu();
		// Options is the third root entry of the menu chunk; its Sound and Vibration rows are
		// option lists whose row numbers, 5 and 6, are the save bytes they edit.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(1, GameCanvas.saveData[5]);
		press(LEFT);
		press(LEFT);
		assertEquals(0, GameCanvas.saveData[5]);
		press(DOWN);
		press(RIGHT);
		assertEquals(1, GameCanvas.saveData[6]);
		press(BACK);
		press(UP);
		press(FIRE);
		press(DOWN);
		// Endless scores carries action 8 in the menu chunk, and that action is the screen state
		// reached.
		press(FIRE);
		reach(8);
		press(FIRE);
		reach(100);
		press(BACK);
		press(BACK);
		press(FIRE);
		reach(10);

		start();
		// The vibration byte was saved to the record store, so the new Application reads it back.
		assertEquals(1, GameCanvas.saveData[6]);
	}

	@Test
	public void levelSelectSlidesBetweenUnlockedLevelsAndFirePlaysTheLevelFromTheData() {
		// Save byte 1180 holds the highest level index that can be selected; with 2, a third RIGHT
		// stays on level 2.
		GameCanvas.saveData[1180] = 2;
		toMenu();
		press(FIRE);
		reach(11);
		press(RIGHT);
		frames(5);
		press(RIGHT);
		frames(5);
		assertEquals(2, GameCanvas.level);
		press(RIGHT);
		frames(5);
		assertEquals(2, GameCanvas.level);
		press(LEFT);
		frames(5);
		assertEquals(1, GameCanvas.level);
		press(FIRE);
		reach(21);
		final Actor player = awaitPlayer(null);
		// These values match level 1's chunk in MakeData: colour 1, width 176, height 720.
		assertEquals(176, GameCanvas.levelWidth);
		assertEquals(720, GameCanvas.levelHeight);
		assertEquals(1, GameCanvas.colorIndex);
		assertEquals(80, player.posX);

		hold(RIGHT, 6);
		assertTrue(player.posX > 90);
		final Actor sleeper = GameCanvas.spriteLayers[4][0];
		assertEquals(5, sleeper.type);
		assertFalse(sleeper.awake);
		press(FIRE);
		assertTrue(sleeper.awake);
	}

	@Test
	public void reachingTheTopFinishesTheLevelUnlocksTheNextAndKeepsScoreAndResumeCode() {
		final Actor player = playLevel();
		// A resume code is 1 or 2 plus twice (3 × level + difficulty); after level 0 is won it
		// becomes 2 + 2 × (3 × 1 + 0) = 8, which points at level 1.
		assertEquals(1, GameCanvas.saveData[0]);
		GameCanvas.addScore(1500);
		climbOut(player);
		reach(11);
		assertEquals(1, GameCanvas.saveData[1180]);
		assertEquals(1, GameCanvas.level);
		// Score slots are 3 bytes from offset 25 and names 18 bytes from offset 190, five entries
		// for each level.
		assertEquals(1500, GameCanvas.readInt24(25));
		assertEquals("Player", GameCanvas.readSavedString(190, 18));
		assertEquals(2 + 2 * 3, GameCanvas.saveData[0]);
	}

	@Test
	public void endlessGameSendsWavesAndAPlacingScoreGoesThroughNameEntryToTheEndlessTable() {
		GameCanvas.saveData[1180] = 3;
		toMenu();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		reach(20);
		final Actor player = awaitPlayer(null);
		assertEquals(128, GameCanvas.levelWidth);
		for (int i = 0; i < 50 && GameCanvas.spriteLayers[4][1] == null; i++) {
			frame();
		}
		final Actor enemy = (GameCanvas.spriteLayers[4][0] == player) ? GameCanvas.spriteLayers[4][1] : GameCanvas.spriteLayers[4][0];
		assertTrue(enemy.type == 5 || enemy.type == 6);
		// Emptying the enemy budget makes the next frame start wave 1 with a budget of 5 and a
		// vehicle of type 8 to 10 in layer 1.
		GameCanvas.enemyBudget = 0;
		frame();
		assertEquals(1, GameCanvas.waveNumber);
		assertEquals(5, GameCanvas.enemyBudget);
		assertTrue(GameCanvas.spriteLayers[1][0].type >= 8 && GameCanvas.spriteLayers[1][0].type <= 10);

		GameCanvas.addScore(700);
		// This damage ends the game; the score of 700 places, so the tally leads to name entry,
		// state 15.
		player.pendingDamage = 99;
		tally();
		reach(15);
		((TextField) GameCanvas.nameForm.get(1)).setString("Ace");
		Application.canvas.commandAction(GameCanvas.selectCommand, GameCanvas.nameForm);
		assertEquals(8, GameCanvas.screenState);
		// The endless table follows the ten level tables: slot 10 × 5 = 50, so the score is at 25
		// + 150 and the name at 190 + 50 × 18 = 1090.
		assertEquals(700, GameCanvas.readInt24(25 + 50 * 3));
		assertEquals("Ace", GameCanvas.readSavedString(190 + 10 * 90, 18));
	}

	@Test
	public void backOrLeavingTheScreenOpensThePauseMenuAndPoundTogglesSound() {
		final Actor player = playLevel();
		press(POUND);
		assertEquals(1, GameCanvas.saveData[5]);
		assertEquals("Sound off", GameCanvas.message);

		// Hiding the canvas pauses play, so holding UP does not move the player until BACK resumes
		// it.
		Application.canvas.hideNotify();
		Application.canvas.showNotify();
		int y = player.posY;
		hold(UP, 3);
		assertEquals(y, player.posY);
		press(BACK);
		hold(UP, 3);
		assertTrue(player.posY < y);

		press(BACK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(0, GameCanvas.saveData[5]);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		reach(100);
	}

	@Test
	public void scoreTablesShowTheTenLevelsAndTheEndlessTable() throws Exception {
		toMenu();
		press(DOWN);
		press(FIRE);
		press(FIRE);
		reach(7);
		press(LEFT);
		// LEFT from the first campaign table wraps to level 9; two RIGHT presses then wrap through
		// 0 to 1.
		assertEquals(9, hidden("listScroll"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, hidden("listScroll"));
		assertEquals("Campaign scores", hidden("title"));
		press(FIRE);
		reach(100);
		press(DOWN);
		press(FIRE);
		reach(8);
		assertEquals(10, hidden("listScroll"));
		assertEquals("Endless scores", hidden("title"));
	}

	@Test
	public void nameEntryRefusesABlankNameAndSavesANewOne() throws Exception {
		toMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		reach(16);
		final TextField field = (TextField) GameCanvas.nameForm.get(1);
		assertEquals("Player", field.getString());
		field.setString("   ");
		// A name of spaces is refused and the form stays at state 16; a real name closes the form,
		// returns to the menu and is read again after a restart.
		Application.canvas.commandAction(GameCanvas.selectCommand, GameCanvas.nameForm);
		assertEquals(16, GameCanvas.screenState);
		field.setString("Ace");
		Application.canvas.commandAction(GameCanvas.selectCommand, GameCanvas.nameForm);
		assertEquals(100, GameCanvas.screenState);
		assertNull(GameCanvas.nameForm);

		start();
		assertEquals("Ace", GameCanvas.playerName);
	}

	@Test
	public void aboutShowsTheVersionHelpScrollsAndCreditsScrollByThemselves() throws Exception {
		toMenu();
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		reach(4);
		final String[] about = (String[]) hidden("textLines");
		// The version comes from the midlet.version property that the harness returns for
		// MIDlet-Version.
		assertEquals("Version 1.0.0", about[1]);
		press(FIRE);
		reach(100);
		press(UP);
		press(FIRE);
		reach(6);
		hold(DOWN, 4);
		assertTrue((Integer) hidden("listScroll") > 0);
		press(FIRE);
		reach(100);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		reach(5);
		frames(20);
		assertEquals(40, hidden("listScroll"));
		reach(100);
	}

	@Test
	public void aSavedResumeCodeOffersToReplayOrToReturnToLevelSelect() throws Exception {
		// Worked codes: 1 + 2 × (3 × 4 + 1) = 27 replays level 4 at difficulty 1; 2 + 2 × 6 = 14
		// opens level select at level 2; BACK at the prompt instead goes to state 3 with level 0.
		final int[] codes = { 1 + 2 * (3 * 4 + 1), 2 + 2 * (3 * 2), 2 + 2 * (3 * 2) };
		final int[] keys = { FIRE, FIRE, BACK };
		final int[] states = { 21, 11, 3 };
		final int[] levels = { 4, 2, 0 };
		final int[] difficulties = { 1, 0, 0 };
		for (int i = 0; i < codes.length; i++) {
			GameCanvas.saveData[0] = (byte) codes[i];
			GameCanvas.saveRecord();
			start();
			reach(1);
			press(FIRE);
			reach(2);
			press(keys[i]);
			reach(states[i]);
			assertEquals(levels[i], GameCanvas.level);
			assertEquals(difficulties[i], GameCanvas.saveData[2]);
		}
	}

	@Test
	public void theMidletRunsOnAfterAPauseAndTheExitConfirmEndsItAndItsLoop() throws Exception {
		try {
			application.startApp();
			await(1);
			application.pauseApp();
			application.startApp();
			tap(FIRE);
			await(3);
			tap(FIRE);
			await(100);
			tap(BACK);
			tap(FIRE);
			await(10);
			// The pause lets the loop thread see the exit; frameCount back at 0 shows that the
			// loop has stopped.
			Thread.sleep(500);
			assertSame(application, ended);
			assertEquals(0, GameCanvas.frameCount);
		} finally {
			// destroyApp runs even on failure, so the loop thread does not keep running into later
			// tests.
			application.destroyApp(true);
		}
	}

	@Test
	public void settingsNameScoresUnlockedLevelsAndResumeCodeOutliveARestart() throws Exception {
		toMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		reach(16);
		((TextField) GameCanvas.nameForm.get(1)).setString("Ace");
		Application.canvas.commandAction(GameCanvas.selectCommand, GameCanvas.nameForm);
		GameCanvas.level = 3;
		// Recording a score at level 3 raises byte 1180 to 4 and writes score slot 3 × 5 = 15.
		GameCanvas.recordLevel(900, 3);
		final byte[] saved = GameCanvas.saveData;

		start();
		// The restart reads the record into a new array whose bytes match the old one.
		assertNotSame(saved, GameCanvas.saveData);
		assertArrayEquals(saved, GameCanvas.saveData);
		assertEquals(1, GameCanvas.saveData[6]);
		assertEquals(4, GameCanvas.saveData[1180]);
		assertEquals(900, GameCanvas.readInt24(25 + 15 * 3));
		assertEquals("Ace", GameCanvas.playerName);
	}

	/** Waits for the MIDlet's own loop to reach a state. */
	static void await(int state) throws Exception {
		// This waits up to 200 × 50 ms, and also until any transition has finished, since
		// screenState can change before the transition is done.
		for (int i = 0; i < 200 && (GameCanvas.screenState != state || GameCanvas.transition > 0); i++) {
			Thread.sleep(50);
		}
		assertEquals(state, GameCanvas.screenState);
	}

	/** A key press and release that the running loop sees. */
	static void tap(int keyCode) throws Exception {
		Application.canvas.keyPressed(keyCode);
		// The key stays down long enough for the loop thread to run at least one frame while it is
		// held.
		Thread.sleep(250);
		Application.canvas.keyReleased(keyCode);
	}
}
