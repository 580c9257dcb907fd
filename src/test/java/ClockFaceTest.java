/*
 * Starts the clock headless, records one paint of its canvas, and checks that painting begins with
 * a full-screen back-colour fill and draws today's weekday, formatted in Russian, in the day
 * colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ClockFaceTest {

	@Test
	public void faceIsFilledWithBackColorAndShowsTodaysWeekdayInDayColor() throws Exception {
		ClockRun.start();
		assertEquals("Clock$ClockCanvas", ClockRun.display().getCurrent().getClass().getName());
		List<String> drawn = ClockRun.paint();
		assertEquals("fill 0 0,0 176x220", drawn.get(0));
		String weekday = new SimpleDateFormat("EEEE", new Locale("ru")).format(new Date());
		assertTrue(drawn.toString(), drawn.contains("text 16776960 " + weekday));
	}
}
