import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;

/**
 * Runs the MIDlet under MicroEmulator's headless device with a memory record store, as
 * org.microemu.app.Headless does, and drives it frame by frame: keys through keyPressed, frames
 * through GameCanvas.update, each frame painted.
 */
public abstract class GameHarness {

	static Common emulator;

	static Image screen;

	/** The MIDlet that last told the emulator it has ended. */
	static MIDlet ended;

	Application application;

	@Before
	public final void boot() throws Exception {
		if (emulator == null) {
			final EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			// The suite's jar manifest gives MIDlet-Version in the emulator; here the build passes it.
			// A MIDlet that ends is kept instead of starting the emulator's launcher in its place.
			emulator = new Common(context) {
				public String getAppProperty(String key) {
					return "MIDlet-Version".equals(key) ? System.getProperty("midlet.version") : super.getAppProperty(key);
				}

				public void notifyDestroyed(MIDletContext midletContext) {
					ended = midletContext.getMIDlet();
				}
			};
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "128", "128" })),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			screen = Image.createImage(128, 128);
		}
		try {
			RecordStore.deleteRecordStore("a");
		} catch (Exception e) {
		}
		start();
	}

	/**
	 * Creates the MIDlet, which joins its canvas, without startApp's loop thread. The screens'
	 * statics are set back to what a new start of the suite has.
	 */
	final void start() throws Exception {
		GameCanvas.transition = -1;
		GameCanvas.player = null;
		GameCanvas.gameMode = 0;
		GameCanvas.level = 0;
		for (final String name : new String[] { "menuIndex", "selectedItem", "ready" }) {
			final Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0));
		}
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		application = new Application();
		MIDletBridge.setCurrentMIDlet(application);
	}

	static void frame() {
		GameCanvas.update();
		Application.canvas.paint(screen.getGraphics());
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static void press(int keyCode) {
		Application.canvas.keyPressed(keyCode);
		frame();
		Application.canvas.keyReleased(keyCode);
	}

	/** Runs frames until the screen state is reached, and fails after a limit. */
	static void reach(int state) {
		for (int i = 0; i < 400 && GameCanvas.screenState != state; i++) {
			frame();
		}
		assertEquals(state, GameCanvas.screenState);
	}

	/** Holds a key down for a number of frames. */
	static void hold(int keyCode, int count) {
		Application.canvas.keyPressed(keyCode);
		frames(count);
		Application.canvas.keyReleased(keyCode);
	}

	/** Title, sound on, intro, main menu. */
	static void toMenu() {
		reach(1);
		press(FIRE);
		reach(100);
	}

	/** From the menu, Play takes the campaign straight to level select, and FIRE plays the level. */
	static Actor playLevel() {
		toMenu();
		press(FIRE);
		reach(11);
		press(FIRE);
		reach(21);
		return awaitPlayer(null);
	}

	/** Takes the player to the top of the map, which ends the level, and skips the tally. */
	static void climbOut(Actor player) {
		player.posY = 52;
		hold(UP, 3);
		tally();
	}

	/** The attract scene and the results tally after a game, skipped with FIRE. */
	static void tally() {
		reach(14);
		press(FIRE);
		reach(12);
		for (int i = 0; i < 6 && GameCanvas.screenState == 12; i++) {
			press(FIRE);
		}
	}

	/** Runs frames until a game has started in the current play state. */
	static Actor awaitPlayer(Actor previous) {
		for (int i = 0; i < 100 && (GameCanvas.player == previous || GameCanvas.player == null); i++) {
			frame();
		}
		frames(2);
		return GameCanvas.player;
	}

	/** Reads a private static field of GameCanvas, for what no screen shows a test. */
	static Object hidden(String name) throws Exception {
		final Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static final int FIRE = -6, BACK = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, POUND = 35;
}
