import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {

	@BeforeClass
	public static void start() throws Exception {
		ClockRun.start();
	}

	@Test
	public void key5SpeaksTheHourThenTheMinute() throws Exception {
		// At 21:47 key 5 speaks twenty, one and the hour form for 21, then forty, seven and the
		// minute form for 47: six clips, all within the 2.5 second wait.
		ClockRun.quietlyTo(21, 47);
		ClockRun.key(Canvas.KEY_NUM5);
		assertEquals(asList("sound/20.amr", "sound/1.amr", "sound/1h.amr", "sound/40.amr", "sound/7.amr",
			"sound/5m.amr"), ClockRun.played(2500));
	}

	@Test
	public void key0StopsTheClipAndNothingFollows() throws Exception {
		ClockRun.quietlyTo(21, 47);
		ClockRun.key(Canvas.KEY_NUM5);
		// Waiting until the first clip has started makes key 0 land in mid-speech, so that clip is
		// the only one heard.
		ClockRun.waitFor(() -> ClockRun.clips.size() == 1);
		ClockRun.key(Canvas.KEY_NUM0);
		assertEquals(asList("sound/20.amr"), ClockRun.played(1000));
	}

	@Test
	public void hourChimesTheKurantAndOneBoomForEachHourOfATwelveHourDial() throws Exception {
		// At 15:00 a twelve-hour dial gives the kurant and then three booms.
		ClockRun.quietlyTo(14, 59);
		ClockRun.settings(() -> ClockRun.choose("Оповещение", true, true));
		ClockRun.setClock(15, 0);
		List<String> expected = new ArrayList<String>(asList("kurant.amr"));
		expected.addAll(nCopies(3, "boom.amr"));
		assertEquals(expected, ClockRun.played(2000));

		ClockRun.quietlyTo(23, 59);
		ClockRun.settings(() -> ClockRun.choose("Оповещение", true, true));
		ClockRun.setClock(0, 0);
		// expected is reused, so at 0:00 it holds the kurant followed by twelve booms.
		expected.addAll(nCopies(9, "boom.amr"));
		assertEquals(expected, ClockRun.played(4500));

		ClockRun.quietlyTo(0, 59);
		// With the second Оповещение flag off, 1:00 gives a single boom and no kurant.
		ClockRun.settings(() -> ClockRun.choose("Оповещение", true, false));
		ClockRun.setClock(1, 0);
		assertEquals(asList("boom.amr"), ClockRun.played(1000));
	}

	@Test
	public void eachHalfHourChimesOnce() throws Exception {
		// 5:30 and 6:30 each give exactly one boom, whatever the hour.
		for (int hour = 5; hour <= 6; hour++) {
			ClockRun.quietlyTo(hour, 29);
			ClockRun.settings(() -> ClockRun.choose("Оповещение", true, true));
			ClockRun.setClock(hour, 30);
			assertEquals(asList("boom.amr"), ClockRun.played(1200));
		}
	}

	@Test
	public void alarmVibratesOnceAndRepeatsTheWakeupClipForThreeMinutes() throws Exception {
		final List<Object> vibrations = new ArrayList<Object>();
		// Wraps the emulator's device in a proxy that records each vibrate argument and forwards
		// every call, so vibrations can be counted without changing behaviour.
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class[] { Device.class }, (proxy, method, args) -> {
				if (method.getName().equals("vibrate")) {
					vibrations.add(args[0]);
				}
				return method.invoke(device, args);
			}));
		// Speech cut short by key 0 must not come back when the alarm ends.
		ClockRun.key(Canvas.KEY_NUM5);
		ClockRun.key(Canvas.KEY_NUM0);
		ClockRun.quietlyTo(6, 59);
		ClockRun.settings(() -> {
			ClockRun.choose("Будильник", true);
			ClockRun.setText("часы", "7");
			ClockRun.setText("минуты", "0");
			ClockRun.setText("Вибрация, мс", "200");
		});
		ClockRun.setClock(7, 0);
		List<String> clips = ClockRun.played(1600);
		// The single recorded vibration carries the 200 ms set on the form, while the wakeup clip
		// has already repeated at least three times.
		assertEquals(asList(200), vibrations);
		assertTrue(clips.toString(), clips.size() >= 3);
		assertEquals(nCopies(clips.size(), "wakeup.amr"), clips);

		// As if the alarm had started three minutes ago: the clip playing now is the last.
		ClockRun.declared(ClockRun.canvas, "startWakeup")
			.set(ClockRun.canvas, System.currentTimeMillis() - 3 * 60 * 1000);
		// The first wait lets the clip now playing end; after that no clip starts and no second
		// vibration follows.
		ClockRun.played(400);
		assertEquals(asList(), ClockRun.played(1000));
		assertEquals(1, vibrations.size());
	}
}
