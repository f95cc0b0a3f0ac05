import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements the application
 */
public final class Application extends MIDlet implements Runnable {

	/**
	 * Application instance
	 */
	public static Application  instance;


	/**
	 * Canvas instance
	 */
	public static GameCanvas   canvas;


	/**
	 * Flag to indicate whether the application was marked as exited
	 */
	private static boolean     exited;


	/**
	 * Flag to indicate whether the application was paused
	 */
	public static boolean      paused;


	/**
	 * Minimum time between two updates, in milliseconds
	 */
	private static int         frameDelay = 100;


	/**
	 * Implements the application
	 */
	public Application() {
		instance = this;
		exited   = false;
		canvas   = new GameCanvas();
		GameCanvas.reset();
	}


	/**
	 * Main loop
	 */
	public final void run() {
		long time = System.currentTimeMillis();
		while (exited == false) {
			if (paused == false) {
				GameCanvas.update();
				while ((time + frameDelay) > System.currentTimeMillis()) Thread.yield();
				// The frame timer restarts after the wait, so updates run at most once per
				// frameDelay.
				time = System.currentTimeMillis();
			}
			// This sleep also runs while paused, so the loop never spins at full speed.
			try { Thread.sleep(10); } catch (Exception ex) {}
			Thread.yield();
		}
	}


	/**
	 * Application state control (required by MIDP)
	 */
	public final void startApp() throws MIDletStateChangeException {
		paused = false;
		// This guard keeps a repeated startApp from starting a second loop thread.
		if (started == false) {
			started = true;
			Display.getDisplay(this).setCurrent(canvas);
			(new Thread(this)).start();
		}
	}


	/**
	 * Application state control (required by MIDP)
	 */
	public final void pauseApp() {
		paused = true;
	}


	/**
	 * Application state control (required by MIDP)
	 */
	public final void destroyApp(boolean unconditional) {
		exited = true;
	}


	/**
	 * Flag to indicate whether the application was initialized
	 */
	private static boolean started = false;


	/**
	 * Data offsets
	 */
	public static int[] offsets;


	/**
	 * Resources data
	 */
	public static byte[] chunkData;


	/**
	 * Loads a chunk of data of the specified index
	 * @param index index
	 * @return data
	 */
	public static final byte[] loadChunk(int index) throws Exception {
		// The resource is read once and kept whole; later calls only copy from it.
		if (offsets == null) {
			System.gc();
			Thread.yield();
			final DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/a"));
			// The header is a 16-bit little-endian offset count, low byte first: bytes 3 and 0
			// give three offsets, which describe two chunks.
			offsets = new int[(stream.readByte() & 255) + ((stream.readByte() & 255) << 8)];
			offsets[0] = 0;
			// Each following pair is a chunk length, summed into offsets: lengths 10 and 20 give
			// offsets 0, 10, 30.
			for (int i = 1; i < offsets.length; i++) offsets[i] = offsets[i - 1] + (stream.readByte() & 255) + ((stream.readByte() & 255) << 8);
			chunkData = new byte[offsets[offsets.length - 1] - offsets[0]];
			// read may return fewer bytes than asked, so this repeats until the buffer is full.
			for (int i = 0, j; i < chunkData.length; i += ((j = stream.read(chunkData, i, chunkData.length - i)) > 0) ? j : 0);
			stream.close();
		}
		// An index past the last chunk returns null.
		if (index + 1 >= offsets.length) return null;
		final byte[] data = new byte[offsets[index + 1] - offsets[index]];
		System.arraycopy(chunkData, offsets[index], data, 0, offsets[index + 1] - offsets[index]);
		return data;
	}


}
