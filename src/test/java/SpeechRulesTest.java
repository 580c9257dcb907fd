/*
 * Checks Clock's static speech rules without the emulator. unitMeans picks a unit form from a
 * number's last two digits. hour2word and min2word append clip names to the private static say
 * vector, which clips empties before each call and then returns.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SpeechRulesTest {

	@Test
	public void unitMeansPicksTheFormByTheLastTwoDigits() {
		// A first argument of 1 gives hour forms and 2 gives minute forms; 11 to 14 take the 5m
		// form like 0, 5 and 20, while 21 and 32 follow their last digit.
		assertEquals("1h", Clock.unitMeans(1, 1));
		assertEquals("2h", Clock.unitMeans(1, 4));
		for (int n : new int[] { 0, 5, 11, 14, 20 }) {
			assertEquals("5m", Clock.unitMeans(2, n));
		}
		assertEquals("1m", Clock.unitMeans(2, 21));
		assertEquals("2m", Clock.unitMeans(2, 32));
		assertEquals("5m", Clock.unitMeans(2, 45));
		assertEquals("5m", Clock.unitMeans(2, 50));
	}

	@Test
	public void hoursAndMinutesNameTheirClips() throws Exception {
		assertEquals(asList("0.amr", "5h.amr"), clips(true, 0));
		assertEquals(asList("0.amr", "5m.amr"), clips(false, 0));
		assertEquals(asList("2.amr", "2h.amr"), clips(true, 2));
		assertEquals(asList("20.amr", "1.amr", "1h.amr"), clips(true, 21));
		assertEquals(asList("1a.amr", "1m.amr"), clips(false, 1));
		// Minutes one and two use their own 1a and 2e clips, while hour 2 uses the plain 2.amr.
		assertEquals(asList("50.amr", "2e.amr", "2m.amr"), clips(false, 52));
		assertEquals(asList("30.amr", "5m.amr"), clips(false, 30));
		assertEquals(asList("13.amr", "5m.amr"), clips(false, 13));
	}

	private static List<?> clips(boolean hour, int n) throws Exception {
		Vector<?> say = (Vector<?>) ClockRun.field(Clock.class, "say");
		say.removeAllElements();
		if (hour) {
			Clock.hour2word(n);
		} else {
			Clock.min2word(n);
		}
		return say;
	}
}
