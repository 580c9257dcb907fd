import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Clock in MicroEmulator headless, as the README's start does but with a memory record
 * store, and drives it the way its user and MicroEmulator's soft keys would.
 */
class ClockRun {

	/** The player name of each clip in the order the speaker's stand-in started them. */
	static final List<String> clips = new ArrayList<String>();

	/** The clock's canvas, made by the MIDlet's start. */
	static Displayable canvas;

	static void start() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(out, true) {
			public void println(String line) {
				super.println(line);
				if (line.startsWith("speaker:")) {
					synchronized (clips) {
						clips.add((String) field(canvas, "playerName"));
					}
				}
			}
		});
		Headless.main(new String[] {
			"--rms", "memory", "--appclassloader", "system", "Clock", "--propertiesjad", "Clock.jad" });
		shown();
	}

	/** Waits for the MIDlet's first screen and takes it as the canvas. */
	static void shown() throws Exception {
		waitFor(() -> display() != null && display().getCurrent() instanceof Canvas);
		canvas = display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A private field of owner, or a static one where owner is a class. */
	static Field declared(Object owner, String name) throws Exception {
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object field(Object owner, String name) {
		try {
			return declared(owner, name).get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Chooses the command with this label on the current screen, as a soft key would. */
	static void command(String label) throws Exception {
		Displayable current = display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(current)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, current);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current);
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** The item of the current form with this label. */
	static Item item(String label) {
		Form form = (Form) display().getCurrent();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i).getLabel().equals(label)) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item " + label);
	}

	static String text(String label) {
		return ((TextField) item(label)).getString();
	}

	static void setText(String label, String value) {
		((TextField) item(label)).setString(value);
	}

	static void choose(String label, boolean... flags) {
		((ChoiceGroup) item(label)).setSelectedFlags(flags);
	}

	/** Opens Параметры from the clock. */
	static void openSettings() throws Exception {
		waitFor(() -> display().getCurrent() == canvas);
		command("Параметры");
		waitFor(() -> display().getCurrent() instanceof Form);
	}

	/** Opens Параметры, makes the edits and presses Ok. */
	static void settings(Runnable edits) throws Exception {
		openSettings();
		edits.run();
		command("Ok");
		waitFor(() -> display().getCurrent() == canvas);
	}

	/** Turns the chimes off, moves the clock to hour:minute and lets a tick take it in silence. */
	static void quietlyTo(int hour, int minute) throws Exception {
		settings(() -> choose("Оповещение", false, false));
		setClock(hour, minute);
		played(600);
	}

	/** Moves the default time zone so that the clock reads hour:minute:05 now. */
	static void setClock(int hour, int minute) {
		int day = 24 * 3600 * 1000;
		int offset = (int) (((hour * 60 + minute) * 60 + 5) * 1000L - System.currentTimeMillis() % day);
		offset = (offset % day + day + day / 2) % day - day / 2;
		TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
		assertTrue(Calendar.getInstance().get(Calendar.MINUTE) == minute);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Waits ms milliseconds, then takes the clips started since the last call. */
	static List<String> played(long ms) throws Exception {
		Thread.sleep(ms);
		synchronized (clips) {
			List<String> result = new ArrayList<String>(clips);
			clips.clear();
			return result;
		}
	}

	/** What a screen paints: the colour of each fill and each string drawn, and every frame. */
	static class Recording extends Graphics {
		final List<String> drawn = new ArrayList<String>();
		int color;
		Font font = Font.getDefaultFont();

		public void setColor(int rgb) {
			color = rgb;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public Font getFont() {
			return font;
		}

		public void fillRect(int x, int y, int width, int height) {
			drawn.add("fill " + color + " " + x + "," + y + " " + width + "x" + height);
		}

		public void drawString(String text, int x, int y, int anchor) {
			drawn.add("text " + color + " " + text);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			drawn.add("image " + image.getWidth() + "x" + image.getHeight());
		}

		public void drawRegion(Image image, int sx, int sy, int width, int height, int transform,
				int x, int y, int anchor) {
			drawn.add("frame " + width + "x" + height);
		}
	}

	static List<String> paint() {
		Recording graphics = new Recording();
		display().paint(graphics);
		return graphics.drawn;
	}
}
