/*
 * Stand-in for the phone's javax.microedition.media.Manager, which plays AMR clips; MicroEmulator's
 * own Manager has no AMR player. It comes before microemu-midp on the classpath of the start and
 * of the tests, and stays out of the MIDlet's jar. The speaker's stand-in is one line on standard
 * output for each clip that starts, with the clip's length.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	/** Payload bytes after the header byte of an AMR-NB frame, by its frame type. */
	private static final int[] FRAME_SIZES = {
		12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0
	};

	private static final String MAGIC = "#!AMR\n";

	public static Player createPlayer(InputStream stream, String type)
			throws IOException, MediaException {
		if (!"audio/amr".equals(type)) {
			throw new MediaException("Unsupported content type: " + type);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = stream.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		byte[] clip = bytes.toByteArray();
		if (!new String(clip, 0, Math.min(clip.length, MAGIC.length()), "ISO-8859-1").equals(MAGIC)) {
			throw new MediaException("Not an AMR-NB clip");
		}
		int frames = 0;
		for (int i = MAGIC.length(); i < clip.length; i += 1 + FRAME_SIZES[(clip[i] >> 3) & 0x0F]) {
			frames++;
		}
		return new AmrPlayer(frames * 20);
	}

	/**
	 * Plays for the clip's length on its own thread, then tells each listener END_OF_MEDIA,
	 * unless stop() or close() came first.
	 */
	private static final class AmrPlayer implements Player, VolumeControl, Runnable {
		private final long lengthMs;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private int level = 100;
		private boolean muted;

		AmrPlayer(long lengthMs) {
			this.lengthMs = lengthMs;
		}

		public synchronized void realize() {
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public synchronized void start() {
			prefetch();
			if (state == PREFETCHED) {
				state = STARTED;
				System.out.println("speaker: AMR clip, " + lengthMs + " ms");
				new Thread(this).start();
			}
		}

		public synchronized void run() {
			long end = System.currentTimeMillis() + lengthMs;
			try {
				for (long left = lengthMs; state == STARTED && left > 0;
						left = end - System.currentTimeMillis()) {
					wait(left);
				}
			} catch (InterruptedException e) {
				return;
			}
			if (state == STARTED) {
				state = PREFETCHED;
				Vector notified = (Vector) listeners.clone();
				for (int i = 0; i < notified.size(); i++) {
					((PlayerListener) notified.elementAt(i))
						.playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(lengthMs * 1000));
				}
			}
		}

		public synchronized void stop() {
			if (state == STARTED) {
				state = PREFETCHED;
				notifyAll();
			}
		}

		public synchronized void deallocate() {
			stop();
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public synchronized void close() {
			state = CLOSED;
			listeners.removeAllElements();
			notifyAll();
		}

		public long setMediaTime(long now) throws MediaException {
			throw new MediaException("Not supported");
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public synchronized int getState() {
			return state;
		}

		public long getDuration() {
			return lengthMs * 1000;
		}

		public String getContentType() {
			return "audio/amr";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String name) {
			return "VolumeControl".equals(name) ? this : null;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}
	}
}
