/*
 * Drives the settings form of one headless clock that all these tests share. Each test opens the
 * form from the canvas, edits it through ClockRun, then confirms or cancels, so each ends back on
 * the canvas and test order does not matter, though the saved settings carry over between tests.
 * The tests check that Ok applies and clamps edits, Отмена drops them, and Выход stores them in
 * the memory record store for the next start. They also check that the about screen times out and
 * that pause and resume keep the current screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		ClockRun.start();
	}

	/**
	 * Reads a choice group's selection into an array sized to its item count, so it can be
	 * compared directly with the flags given to ClockRun.choose.
	 */
	private static boolean[] flags(String label) {
		ChoiceGroup group = (ChoiceGroup) ClockRun.item(label);
		boolean[] flags = new boolean[group.size()];
		group.getSelectedFlags(flags);
		return flags;
	}

	@Test
	public void okPutsTheEditsInForceWithTheVolumeKeptWithin100() throws Exception {
		ClockRun.settings(() -> {
			ClockRun.setText("Подсветка, мс", "2000");
			ClockRun.choose("Оповещение", false, true);
			ClockRun.choose("Секунды", false);
			ClockRun.choose("День недели", false);
			ClockRun.choose("Будильник", true);
			ClockRun.setText("часы", "7");
			ClockRun.setText("минуты", "30");
			ClockRun.setText("Громкость, %", "150");
			ClockRun.setText("Вибрация, мс", "500");
		});
		// With seconds and weekday turned off, the face is drawn only from 12x20 image regions,
		// ten of them, and no string at all.
		List<String> drawn = ClockRun.paint();
		assertEquals(10, Collections.frequency(drawn, "frame 12x20"));
		assertFalse(drawn.toString(), drawn.toString().contains("text"));

		ClockRun.openSettings();
		assertEquals("2000", ClockRun.text("Подсветка, мс"));
		assertArrayEquals(new boolean[] { false, true }, flags("Оповещение"));
		assertArrayEquals(new boolean[] { false }, flags("Секунды"));
		assertArrayEquals(new boolean[] { false }, flags("День недели"));
		assertArrayEquals(new boolean[] { true }, flags("Будильник"));
		assertEquals("7", ClockRun.text("часы"));
		assertEquals("30", ClockRun.text("минуты"));
		// The volume entered as 150 comes back as 100, so Ok clamps it before storing it.
		assertEquals("100", ClockRun.text("Громкость, %"));
		assertEquals("500", ClockRun.text("Вибрация, мс"));

		// A cleared field keeps its value, and Ok still closes the form with the other edits.
		ClockRun.setText("часы", "");
		ClockRun.setText("Громкость, %", "40");
		ClockRun.command("Ok");
		ClockRun.openSettings();
		assertEquals("7", ClockRun.text("часы"));
		assertEquals("40", ClockRun.text("Громкость, %"));
		ClockRun.command("Отмена");
	}

	@Test
	public void cancelDropsTheEdits() throws Exception {
		ClockRun.openSettings();
		String volume = ClockRun.text("Громкость, %");
		// Inverting whatever seconds flag earlier tests left makes this a real change, so the
		// check after Отмена cannot pass by accident.
		boolean[] seconds = flags("Секунды");
		ClockRun.setText("Громкость, %", "7");
		ClockRun.choose("Секунды", !seconds[0]);
		ClockRun.command("Отмена");

		ClockRun.openSettings();
		assertEquals(volume, ClockRun.text("Громкость, %"));
		assertArrayEquals(seconds, flags("Секунды"));
		ClockRun.command("Отмена");
	}

	@Test
	public void exitSavesTheSettingsThatTheNextStartLoads() throws Exception {
		ClockRun.settings(() -> {
			ClockRun.setText("Подсветка, мс", "3000");
			ClockRun.choose("День недели", false);
			ClockRun.setText("Вибрация, мс", "250");
		});
		ClockRun.command("Выход");
		// Выход ends the MIDlet, so the bridge no longer reports a Clock as current.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Clock);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		ClockRun.shown();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Clock);
		ClockRun.openSettings();
		assertEquals("3000", ClockRun.text("Подсветка, мс"));
		assertArrayEquals(new boolean[] { false }, flags("День недели"));
		assertEquals("250", ClockRun.text("Вибрация, мс"));
		ClockRun.command("Отмена");
	}

	@Test
	public void aboutShowsTheLogoAndItsLinesThenTheClockAfterFiveSeconds() throws Exception {
		ClockRun.waitFor(() -> ClockRun.display().getCurrent() == ClockRun.canvas);
		ClockRun.command("О программе");
		ClockRun.waitFor(() -> ClockRun.display().getCurrent() != ClockRun.canvas);
		List<String> drawn = ClockRun.paint();
		assertTrue(drawn.toString(), drawn.contains("image 64x64"));
		assertTrue(drawn.toString(), drawn.contains("text 0 Иванов И.И."));
		assertTrue(drawn.toString(), drawn.contains("text 0 Энск, 2005"));
		// The about screen must still be up at 4.5 seconds and gone by 5.5 seconds, which brackets
		// a five-second timeout.
		Thread.sleep(4500);
		assertTrue(ClockRun.display().getCurrent() != ClockRun.canvas);
		Thread.sleep(1000);
		assertSame(ClockRun.canvas, ClockRun.display().getCurrent());
	}

	@Test
	public void resumeShowsWhatWasCurrentAtThePause() throws Exception {
		ClockRun.openSettings();
		Displayable form = ClockRun.display().getCurrent();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// The pause is followed straight by a resume; the sleep gives any screen change from
		// startApp time to happen before the check.
		Thread.sleep(300);
		assertSame(form, ClockRun.display().getCurrent());
		ClockRun.command("Отмена");
	}
}
