/*
 * Runs a talking desk clock for MIDP phones: a full-screen canvas draws the time, date and weekday
 * from bitmap digit strips, chimes on the hour and half hour, rings a daily alarm and speaks the
 * current time from queued sound clips. A timer calls ClockCanvas.schedule every 500 ms; schedule
 * starts sounds through createPlayer, and playerUpdate chains the next clip when one ends, using
 * boomCounter, playerName and the shared say queue. Settings are edited on a Form, read from a
 * record store when the canvas is built and written back only when Exit is chosen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Clock extends MIDlet {

	public static final int E398_MENU_SOFT_KEY = -23;
	public static final int E398_LEFT_SOFT_KEY = -21;
	public static final int E398_RIGHT_SOFT_KEY = -22;
	
	public static final int E398_UP_KEY = -1;
	public static final int E398_DOWN_KEY= -6;
	public static final int E398_LEFT_KEY = -2;
	public static final int E398_RIGHT_KEY = -5;	
	public static final int E398_FIRE_KEY = -20;	
	public static final int E398_STAR_KEY = 42;	
	public static final int E398_HASH_KEY = 35;	

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to element 0.
	 */
	public static final String days[] = {
		"воскресенье","понедельник","вторник","среда",
		"четверг","пятница","суббота"};
	
	private Display display = null;
	private Displayable saveDisplayable = null;
	private Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, 
							 Font.STYLE_PLAIN,
							 Font.SIZE_SMALL);
	/**
	 * Resource names of the hour chime, the single strike and the alarm sound, read from
	 * application properties and passed to createPlayer.
	 */
	private static String kurant;
	private static String boom;
	private static String wakeup;
	private int backColor;
	private int dayColor;
	/**
	 * Queue of sound file names for spoken time; sayTime fills it and playerUpdate plays and
	 * removes its head one clip at a time.
	 */
	private static Vector say = new Vector();
	
	public Clock() {
		display = Display.getDisplay(this);
		wakeup = getAppProperty("wakeup");
		kurant = getAppProperty("kurant");
		boom = getAppProperty("boom");
		// Both colours are parsed as decimal integers, so a missing or non-decimal property makes
		// the constructor throw NumberFormatException.
		backColor = Integer.parseInt(getAppProperty("backcolor"));
		dayColor = Integer.parseInt(getAppProperty("daycolor"));
	}

	/**
	 * The first start builds the canvas, which makes itself current; after a pause the screen
	 * saved by pauseApp is restored instead.
	 */
	public void startApp() {
		if (saveDisplayable == null) {
			new ClockCanvas(this);
		} else {
			display.setCurrent(saveDisplayable);
		}
	}
    
	public void pauseApp() {
		saveDisplayable = display.getCurrent();
	}
    
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	public void quitApp() {
		destroyApp(false);
		notifyDestroyed();
	}
	// Now use only 1 & 2 types
	private static final String means[][] = 
	{
		{ "1h", "2h", "5h"},
		{ "1m", "2m", "5m"}
	};

	
	/**
	 * Picks one of three unit forms from the last two digits: form 1 when they end in 1, form 2
	 * when they end in 2 to 4, form 3 otherwise, with 11 to 14 counted as form 3. For example 21
	 * gives form 1, 13 gives form 3, 104 gives form 2.
	 */
	public static String unitMeans(int type, int number) {
		int n = number % 100;
		int form;
		// Zero and 5 to 20 take form 3; from 21 on only the last digit decides.
		if (n == 0) {
			form = 3;
		} else if (n == 1) {
			form = 1;
		} else if (n <= 4) {
			form = 2;
		} else if (n <= 20) {
			form = 3;
		} else {
			int last = n % 10;
			if (last == 0) {
				form = 3;
			} else if (last == 1) {
				form = 1;
			} else if (last <= 4) {
				form = 2;
			} else {
				form = 3;
			}
		}
		// type 1 reads the first row of means, type 2 the second; any other type indexes outside
		// the table.
		return means[type - 1][form - 1];
	}

	private static final String EXT = ".amr"; 
	private static final String[] arr_0 = { "0" };
	private static final String[] arr_1_2 = { "1a", "2e"};

	/**
	 * Index is the value minus one, so arr_1_19[0] is the clip for 1.
	 */
	private static final String[] arr_1_19 = { 
		"1", "2", "3", "4", "5", 
		"6", "7", "8", "9", "10", 
		"11", "12", "13", "14", "15", 
		"16", "17", "18", "19"
	};
	private static final String[] arr_20_90= {
		"20", "30", "40", "50"
	};
	
	public static String words;
	
	/**
	 * Appends the clip names for a number below 60 to say: a tens clip for 20 to 59, then a units
	 * clip. When gender is nonzero, 1 and 2 take the clips from arr_1_2 instead of arr_1_19.
	 */
	public static void semantic(int number, int gender) {
		words = "";

		// For 47 this queues arr_20_90[2] plus EXT and leaves 7 for the units step; 40 leaves 0,
		// so no units clip follows.
		if (number > 19) { 
			words = words + " " + arr_20_90[number / 10 - 2] + EXT;
			say.addElement(arr_20_90[number / 10 - 2] + EXT);
			number %= 10;
		}
		if (number != 0) {
			if (number < 3 && gender != 0) {
				say.addElement(arr_1_2[number - 1] + EXT);
			} else {
				say.addElement(arr_1_19[number - 1] + EXT);				
			}
		}
	}
	
	/**
	 * Queues the full phrase for an hour: the number clips followed by the unit clip chosen by
	 * unitMeans. Zero is spoken as the zero clip plus the form 3 unit.
	 */
	public static void hour2word(int n) {
		if  (n == 0) {
			say.addElement(arr_0[0] + EXT);
			say.addElement(unitMeans(1, n) + EXT);
		} else {
			semantic(n, 0);
			say.addElement(unitMeans(1, n).trim() + EXT);
		}
	}
	/**
	 * Like hour2word, but with the second unit row and gender 1, so a minute value ending in 1 or
	 * 2 uses the arr_1_2 clips.
	 */
	public static void min2word(int n) {
		if  (n == 0) {
			say.addElement(arr_0[0] + EXT);
			say.addElement(unitMeans(2, n) + EXT);
		} else {
			semantic(n, 1);
			say.addElement(unitMeans(2, n).trim() + EXT);
		}
	}

	private static class ClockCanvas extends Canvas 
		implements CommandListener, PlayerListener {
		private Player player;
		private String playerName;
		private Timer timer;
		private Image largeDigits;
		private Image smallDigits;

		/**
		 * Minute and hour seen by the previous schedule call; chimes fire only when the current
		 * value differs from these.
		 */
		private long lastMinute;
		private long lastHour;
		/**
		 * Number of strikes still to play after the current clip; playerUpdate decrements it as
		 * each strike ends.
		 */
		private int  boomCounter;
		
		private Command commandOk;
		private Command commandCancel;
		private Command commandExit;
		private Command commandAbout;
		private Command commandProperties;
		/**
		 * Backlight duration in ms used when a key is released or the canvas is shown; key presses
		 * and menus use a much longer value.
		 */
		private int     lightTime;
		private boolean anyHour;
		private boolean any30minut;

		private TextField editLightTime;
		private ChoiceGroup editReminders;
		private boolean paintDayName;
		private ChoiceGroup editPaintDayName;
		private String RS_NAME = "ClockProperties";
		private boolean enableWakeup;
		private int wakeupHour;
		private int wakeupMin;
		private ChoiceGroup editEnableWakeup;
		private TextField editWakeupHour;
		private TextField editWakeupMin;
		/**
		 * Minute stamp of the last alarm, encoded as day of month times 1440 plus hour times 60
		 * plus minute, so each alarm minute fires only once.
		 */
		private long lastWakeup;
		private long startWakeup;
		private boolean drawSec;
		private ChoiceGroup editDrawSec;
		private int volume;
		private TextField editVolume;
		private VolumeControl volumecontrol;
		private int vib;
		private TextField editVib;
		private final Clock clock;
		
		/**
		 * Sets defaults, loads images and saved settings, then makes the canvas current and starts
		 * the 500 ms timer last, so schedule never runs before the settings are loaded.
		 */
		public ClockCanvas(Clock clock) {
			this.clock = clock;
			timer = new Timer();
			lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
			lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			boomCounter = 0;
			commandOk = new Command("Ok", Command.OK, 0);
			commandCancel = new Command("Отмена", Command.CANCEL, 0);
			commandExit = new Command("Выход", Command.ITEM, 2);
			commandAbout = new Command("О программе", Command.ITEM, 2);
			commandProperties = new Command("Параметры", Command.ITEM, 2);
			lightTime = 1000;
			anyHour = true;
			any30minut = true;
			paintDayName = true;

			enableWakeup = false;
			wakeupHour = 12;
			wakeupMin = 0;
			// Example: day 5 at 07:30 gives 5*1440 + 7*60 + 30 = 7650. Starting with the current
			// minute means an alarm set for the start minute does not ring until the next day.
			lastWakeup = 
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH) 
				* 60 //min
				* 24 //hour
				+ Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
				+ Calendar.getInstance().get(Calendar.MINUTE);
			
			drawSec = true;
			volume = 100;
			vib = 0;

			setFullScreenMode(true); 
			addCommand(commandProperties);
			addCommand(commandAbout);
			addCommand(commandExit);
			setCommandListener(this);

			// A failed image load is ignored and leaves the digit strip null.
			try {
				largeDigits = Image.createImage("/digitslarge.png");
				smallDigits = Image.createImage("/digitssmall.png");
			} catch(Exception e) {}
			
			// Load properties with catching all exceptions
			try {
				// Record layout, in order: int light time, booleans half-hour chime, hourly chime
				// and weekday, boolean alarm on, int alarm hour, int alarm minute, boolean
				// seconds, int volume, int vibration. Exit writes exactly this order.
				RecordStore recordStore =
					RecordStore.openRecordStore(RS_NAME, true );
				ByteArrayInputStream byteArrayInputStream = null;
				DataInputStream dis = null;
				try {
					// Only the first record of the enumeration is read; Exit deletes all records
					// before adding one, so at most one normally exists.
					byteArrayInputStream = 
						new ByteArrayInputStream(recordStore.enumerateRecords(null, null, false).nextRecord());
					dis = new DataInputStream(byteArrayInputStream);
					try {
						lightTime = dis.readInt();
						any30minut = dis.readBoolean();
						anyHour = dis.readBoolean();
						paintDayName = dis.readBoolean();
					} catch(Exception e) {
						lightTime = 1000; 
						any30minut = true;
						anyHour = true;
						paintDayName = true;
					}
					try {
						enableWakeup = dis.readBoolean();
						wakeupHour = dis.readInt();
						wakeupMin = dis.readInt();
					} catch(Exception e) {
						enableWakeup = false;
						wakeupHour = 12;
						wakeupMin = 0;
					}
					try {
						drawSec = dis.readBoolean();
					} catch(Exception e) {
						drawSec = true;
					}
					try {
						volume = dis.readInt();
					} catch(Exception e) {
						volume = 100;
					}
					try {
						vib = dis.readInt();
					} catch(Exception e) { 
						vib = 0;
					}
					
					dis.close();
					dis = null;
					byteArrayInputStream.close();
					byteArrayInputStream = null;
					recordStore.closeRecordStore();
					recordStore = null;
				} catch (Exception e) {
					// The first start finds no record; the store is closed all the same.
					try {
						recordStore.closeRecordStore();
					} catch (Exception e1) {}
				}
			
			} catch (Exception e) {
			}
			// Reached even when loading fails, so the clock always appears with default settings.
			clock.display.setCurrent(this);
					
			// Zero delay runs schedule at once, then every 500 ms, twice per displayed second.
			timer.scheduleAtFixedRate(new CanvasTimerTask(this), 0, 500);
		}

		/**
		 * Dispatches menu and form commands. Properties builds a fresh Form whose fields are kept
		 * in edit fields; Ok copies them into settings and Cancel drops them; both return to the
		 * canvas. Settings reach storage only on Exit.
		 */
		public void commandAction(Command command, Displayable displayable) {
			
			if (command == commandAbout) {
				lightOn();
				Splash splash = new Splash(clock.display, this);
				splash.show();
				splash = null;
			} else if (command == commandExit) {
				// The timer and player are stopped before saving so no chime or sound callback
				// runs during shutdown.
				timer.cancel();
				destroyPlayer();
				try {
					// All existing records are deleted first so the next start reads exactly the
					// one record written below.
					RecordStore recordStore =
						RecordStore.openRecordStore(RS_NAME, true );
					RecordEnumeration enumeration = 
						recordStore.enumerateRecords(null, null, false);
					while (enumeration.hasNextElement()) {
						recordStore.deleteRecord(enumeration.nextRecordId());
					}
					recordStore.closeRecordStore(); 
					recordStore = null;
					recordStore =
						RecordStore.openRecordStore(RS_NAME, true );
					byte[] bytes = null;
					ByteArrayOutputStream byteOutArrayOutputStream = null;
					DataOutputStream dos = null;
					byteOutArrayOutputStream = new ByteArrayOutputStream();
					dos = new DataOutputStream(byteOutArrayOutputStream);
					dos.writeInt(lightTime);
					dos.writeBoolean(any30minut);
					dos.writeBoolean(anyHour);
					dos.writeBoolean(paintDayName);
					dos.writeBoolean(enableWakeup);
					dos.writeInt(wakeupHour);
					dos.writeInt(wakeupMin);
					dos.writeBoolean(drawSec);
					dos.writeInt(volume);
					dos.writeInt(vib);
					bytes = byteOutArrayOutputStream.toByteArray();
					recordStore.addRecord(bytes, 0, bytes.length);
					dos.close();
					dos = null;
					byteOutArrayOutputStream.close();
					byteOutArrayOutputStream = null;
					recordStore.closeRecordStore(); 
					bytes = null;
					recordStore = null;
				} catch (Exception e) {
				}
				// Quits even if saving threw, since the catch above swallows all errors.
				clock.quitApp();
			} else if (command == commandProperties) {
				// Backlight is held on while the form is open; showNotify resets it when the
				// canvas returns.
				lightOn();
				Form form = new Form("Параметры");
				
				form.append(editLightTime = 
					new TextField(
						"Подсветка, мс", "" + lightTime, 5, TextField.NUMERIC));
				form.append(
						editReminders =  new ChoiceGroup( 
								"Оповещение", ChoiceGroup.MULTIPLE, 
								new String[] { 
									"каждые полчаса",
									"каждый час",
								}, null ));	
				form.append(
						editDrawSec =  new ChoiceGroup( 
								"Секунды", ChoiceGroup.MULTIPLE, 
								new String[] { 
									"отображать"
								}, null ));
				editDrawSec.setSelectedFlags(new boolean[]{ drawSec });
				form.append(
					editPaintDayName =  new ChoiceGroup( 
						"День недели", ChoiceGroup.MULTIPLE, 
						new String[] { 
							"отображать",
						}, null ));
				// Flag order must match the choice order: element 0 is the half-hour choice,
				// element 1 the hourly choice.
				editReminders.setSelectedFlags(
					new boolean[]{ any30minut, anyHour });
				editPaintDayName.setSelectedFlags(
					new boolean[]{ paintDayName });				
				form.append(
						editEnableWakeup =  new ChoiceGroup( 
								"Будильник", ChoiceGroup.MULTIPLE, 
								new String[] { 
									"включен",
								}, null ));
				editEnableWakeup.setSelectedFlags(
						new boolean[]{ enableWakeup });
				form.append(
						editWakeupHour = 
					new TextField("часы", "" + wakeupHour, 2, TextField.NUMERIC));
				form.append(
						editWakeupMin = 
					new TextField("минуты", "" + wakeupMin, 2, TextField.NUMERIC));
				
				form.append(
						editVolume = 
							new TextField(
								"Громкость, %", "" + volume, 3, 
									TextField.NUMERIC));

				form.append(
						editVib = 
							new TextField(
								"Вибрация, мс", "" + vib, 5, 
									TextField.NUMERIC));
				
					
				form.addCommand(commandOk);
				form.addCommand(commandCancel);
				form.setCommandListener(this);
				clock.display.setCurrent(form);
				form = null;
			} else if (command == commandCancel) {
				// Dropping the form fields discards the edits; the settings keep their previous
				// values.
				editVib = null;
				editVolume = null;
				editDrawSec = null;
				editWakeupHour = null;
				editWakeupMin = null;
				editEnableWakeup = null;
				editPaintDayName = null;
				editLightTime = null;
				editReminders = null;
				clock.display.setCurrent(this);
			} else if (command == commandOk) {
				// Fields that do not parse keep the old value, so a cleared field changes nothing.
				lightTime = 
					parseField(editLightTime, lightTime);
				// Arrays are sized from each group, whose choice count is fixed where the form is
				// built, so indexes 0 and 1 are valid.
				boolean[] flags = new boolean[editReminders.size()];
				editReminders.getSelectedFlags(flags);
				any30minut = flags[0];
				anyHour = flags[1];
				flags = null;
				flags = new boolean[editPaintDayName.size()];
				editPaintDayName.getSelectedFlags(flags);
				paintDayName = flags[0];
				flags = null;
				flags = new boolean[editEnableWakeup.size()];
				editEnableWakeup.getSelectedFlags(flags);
				enableWakeup = flags[0];
				flags = null;
				wakeupHour = parseField(editWakeupHour, wakeupHour);
				wakeupMin = parseField(editWakeupMin, wakeupMin);
				flags = new boolean[editDrawSec.size()];
				editDrawSec.getSelectedFlags(flags);
				drawSec = flags[0];
				flags = null;
				volume = parseField(editVolume, volume);
				// Clamped to 0..100; 0 makes createPlayer skip every sound, including the alarm.
				if (volume > 100) {
					volume = 100;
				}
				if (volume < 0) {
					volume = 0;
				}
				vib = parseField(editVib, vib);
				
				editVib = null;
				editVolume = null;
				editDrawSec = null;
				editWakeupHour = null;
				editWakeupMin = null;
				editEnableWakeup = null;
				editPaintDayName = null;
				editLightTime = null;
				editReminders = null;
				clock.display.setCurrent(this);
			}
		}

		/**
		 * Called whenever the canvas becomes visible again, returning the backlight to the short
		 * lightTime.
		 */
		public void showNotify() {
			lightOff(); 
		}
		
		/**
		 * The strip is cut into 12 frames of equal width; frame number selects which one is drawn
		 * with its top-left corner at (x, y).
		 */
		private void drawDigit(Graphics 
				g, Image image, int number, int x, int y ) {
			Sprite mDigit =
				new Sprite(
					image, image.getWidth() / 12, image.getHeight());
			mDigit.setFrame(number);
			mDigit.defineReferencePixel(0, 0);
			mDigit.setRefPixelPosition(x, y);
			mDigit.paint(g);
			mDigit = null;
		}
		/**
		 * Values 0 to 59 draw two zero-padded digits side by side, e.g. 7 draws frames 0 and 7.
		 * Code 99 draws frame 11 and 98 draws frame 10; any other value of 60 or more draws
		 * nothing.
		 */
		private void drawNumber(
				Graphics g, Image img, int n, int x, int y) {
			if (n < 60) {
				String s;
				if (n < 10) {
					s = "0" + n;
				} else {
					s = "" + n;
				}
				drawDigit(g, img, 
				       Integer.parseInt(s.substring(0, 1)), x, y);
				drawDigit(g, img,
						Integer.parseInt(s.substring(1, 2)),
							x + img.getWidth() / 12, y);
			} else {
				if (n == 99) {
					drawDigit(g, img, 11, x, y);
				} else if (n == 98) {
					drawDigit(g, img, 10, x, y);
				}
			}
		}
		
		/**
		 * The top row is hours, frame 11, minutes and optional small seconds; the second row is
		 * day, frame 10, month, frame 10 and the year as two two-digit halves; the weekday name
		 * goes below when enabled.
		 */
		public void paint(Graphics g) {
			g.setColor(clock.backColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			Calendar calendar = Calendar.getInstance();
			// Centres a row five large frames wide (two hour digits, separator, two minute
			// digits); the seconds are placed after it and are not included in the centring.
			int tx = 
				(getWidth() - 
					largeDigits.getWidth() * 5 / 12) / 2;
			int ty;
			// Vertically centres the block of both digit rows plus one font line when the weekday
			// is shown.
			if (paintDayName) {
				ty =  (getHeight() -
					largeDigits.getHeight() - 
					smallDigits.getHeight() -
					clock.fnt.getHeight()) / 2;
			} else {
				ty =  (getHeight() -
					largeDigits.getHeight() - 
					smallDigits.getHeight()) / 2;				
			}
			drawNumber(
				g, 
				largeDigits, 
				calendar.get(Calendar.HOUR_OF_DAY),
				tx,
				ty);
			// The separator is always drawn while seconds are shown and blinks on even seconds
			// when they are hidden.
			if (calendar.get(Calendar.SECOND) % 2 == 0 || drawSec) {
				drawNumber(
						g, 
						largeDigits, 
						99, 
						tx + largeDigits.getWidth() * 2 / 12,
						ty
				);
			}
			drawNumber(
				g, 
				largeDigits, 
				calendar.get(Calendar.MINUTE),
				tx + largeDigits.getWidth() * 3 / 12,
				ty
			);
			if (drawSec) {
				drawNumber(
						g, 
						smallDigits, 
						calendar.get(Calendar.SECOND),
						tx + largeDigits.getWidth() * 5 / 12,
						ty
				);
			}
			// Centres the date row, which is ten small frames wide.
			tx = 
				(getWidth() - smallDigits.getWidth() * 10 / 12) / 2;
			// Starts the date row half a small digit height below the large row.
			ty = 
				ty + 
				largeDigits.getHeight() + 
				smallDigits.getHeight() / 2;
			drawNumber(
				g, 
				smallDigits, 
				calendar.get(Calendar.DAY_OF_MONTH),
				tx,
				ty
			);
			drawNumber(
				g, 
				smallDigits, 
				98,
				tx + smallDigits.getWidth() * 2 / 12,
				ty
			);
			drawNumber(
				g, 
				smallDigits, 
				calendar.get(Calendar.MONTH) + 1,
				tx + smallDigits.getWidth() * 3 / 12,
				ty
			);
			drawNumber(
				g, 
				smallDigits, 
				98,
				tx + smallDigits.getWidth() * 5 / 12,
				ty
			);
			drawNumber(
				g, 
				smallDigits, 
				calendar.get(Calendar.YEAR) / 100,
				tx + smallDigits.getWidth() * 6 / 12,
				ty
			);
			drawNumber(
				g, 
				smallDigits, 
				calendar.get(Calendar.YEAR) % 100,
				tx + smallDigits.getWidth() * 8 / 12,
				ty
			);
			// The weekday is drawn 1.5 small digit heights below the date row, left-aligned with
			// it; anchor 0 means top-left in MIDP.
			if (paintDayName) {
				ty = ty + smallDigits.getHeight() * 3 / 2;
				g.setColor(clock.dayColor);
				g.setFont(clock.fnt);
				g.drawString(
					days[calendar.get(Calendar.DAY_OF_WEEK) - 1],
					tx,
					ty,
					0
				);
			}
		}

		/**
		 * The number in a settings field, or current where the field is cleared or holds only a
		 * sign, so Ok still closes the form.
		 */
		private int parseField(TextField field, int current) {
			try {
				return Integer.parseInt(field.getString());
			} catch (NumberFormatException e) {
				return current;
			}
		}

		/**
		 * Keeps the backlight on for a very long time while a key is held or a menu is open;
		 * lightOff shortens it again.
		 */
		private void lightOn() {
			clock.display.flashBacklight(3000000);
		}

		private void lightOff() {
			clock.display.flashBacklight(lightTime);
		}
		
		/**
		 * Key 5 speaks the time; key 0 stops whatever sound is playing.
		 */
		public void keyPressed( int keyCode )
		{
			lightOn();
			if( keyCode == Canvas.KEY_NUM5 )
			{
				sayTime();
			}
			if( keyCode == Canvas.KEY_NUM0 )
			{
				destroyPlayer();
			}
		}
		
		public void keyReleased( int keyCode )
		{
			lightOff();
		}
		
		/**
		 * For 21:02 the queue becomes 20.amr, 1.amr, 1h.amr, 2e.amr, 2m.amr; only the first is
		 * started here and playerUpdate plays the rest.
		 */
		public void sayTime()
		{
			Calendar calendar = Calendar.getInstance();
			int h = calendar.get(Calendar.HOUR_OF_DAY);
			int m = calendar.get(Calendar.MINUTE);
			
			say.removeAllElements();
			hour2word(h);
			min2word(m);
			createPlayer("sound/" + say.elementAt(0));
		}
		
		/**
		 * Runs on the timer thread every 500 ms: fires the half-hour strike, the hourly chime and
		 * the alarm on minute or hour changes, then requests a repaint.
		 */
		public void schedule() {
			Calendar calendar = Calendar.getInstance();
			int m = calendar.get(Calendar.MINUTE);
			// The minute check fires once when minute 30 begins; boomCounter 0 keeps playerUpdate
			// from repeating the strike.
			if (m == 30) {
				if (lastMinute != m) {
					boomCounter = 0;
					if (any30minut) {
						createPlayer(boom);
					}
				}
			}
			lastMinute = m;
			int h = calendar.get(Calendar.HOUR_OF_DAY);
			// Any hour change triggers, including one seen at startup only if the hour changed
			// after construction, since lastHour starts at the current hour.
			if (lastHour != h) {
				lastHour = h;
				boomCounter = h;
				// Converts to a 12-hour strike count: 15 gives 3, 0 gives 12, 12 stays 12.
				if (boomCounter > 12) {
					boomCounter -= 12;
				}
				if (boomCounter == 0) {
					boomCounter = 12;
				}
				// With hourly chimes the chime plays first and playerUpdate then strikes
				// boomCounter times; without them a single strike plays if half-hour chimes are
				// on.
				if (anyHour) {
					createPlayer(kurant);
				} else {
					if (any30minut) {
						boomCounter = 0;
						createPlayer(boom);
					}
				}
			}
			
			if (enableWakeup) {
				long wkh = wakeupHour * 60 + wakeupMin;
				long ch = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
				// Same encoding as lastWakeup, so it changes every minute and matches only once
				// per alarm minute on a given day.
				long cd = 
					calendar.get(Calendar.DAY_OF_MONTH) * 60 * 24 + 
					calendar.get(Calendar.HOUR_OF_DAY) * 60 + 
					calendar.get(Calendar.MINUTE);
				if (ch == wkh) {
					if (lastWakeup != cd) {
						lastWakeup = cd;
						// Vibration and sleep block the timer thread, so the alarm sound starts
						// after the vibration and schedule calls are delayed meanwhile.
						if (vib > 0) {
							clock.display.vibrate(vib);
							try {
								Thread.currentThread().sleep(vib);
							} catch (Exception e) { }
						}
						startWakeup = System.currentTimeMillis();
						createPlayer(wakeup);
					}
				}
			}
			
			repaint();
		}
		
		/**
		 * Maps the file extension, case-insensitively, to a MIME type; an unknown extension gives
		 * an empty string.
		 */
		private String getContentType( final String fileName ) {
			String type = "";
			final String name = fileName.trim().toUpperCase();
			
			if( name.endsWith( ".WAV" ) )
				type = "audio/x-wav";
			else if( name.endsWith( ".MP3" ) )
				type = "audio/mpeg";
			else if( name.endsWith( ".MID" ) )
				type = "audio/midi";
			else if( name.endsWith( ".MIDI" ) )
				type = "audio/midi";
			else if( name.endsWith( ".AMR" ) )
				type = "audio/amr";
			else if( name.endsWith( ".IMY" ) )
				type = "audio/imy";
			
			return type;
		}
		
		/**
		 * Replaces any current player with one for the named resource at the configured volume and
		 * registers this canvas for its events.
		 */
		private void createPlayer(String playerName) {
			destroyPlayer();
			// With volume 0 nothing is played and playerName keeps its old value.
			if (volume > 0) {
				try {
					this.playerName = playerName;
					// The name is read as a resource path from the root of the application jar.
					player =
						Manager.createPlayer(
							this.getClass().getResourceAsStream("/" + playerName), 
								getContentType(playerName));
					player.realize();
					player.prefetch();
					volumecontrol = 
						(VolumeControl)player.getControl("VolumeControl");
					if (volume != -1) {
						volumecontrol.setLevel(volume);
					}
					// The level the device actually applied is kept and written out on Exit.
					volume = volumecontrol.getLevel();
					player.addPlayerListener( this );
					player.start();
				} catch (Exception e) {
					// An empty name matches none of the sound names in playerUpdate.
					this.playerName = "";
				}
			}
		}

		/**
		 * Stop and close have separate catches so the player is still closed and released if stop
		 * throws.
		 */
		private void destroyPlayer() {
			if (volumecontrol != null) {
				try {
					volumecontrol = null;
				} catch(Exception e) {
				}
			}
			if (player != null) {
				try {
					player.stop();
				} catch(Exception e) {
				}
				try {
					player.close();
				} catch(Exception e) {}
				player = null;
			}
		}
		// PlayerListener required method
		public void playerUpdate( Player player, String event, Object eventData ) {
			// Only END_OF_MEDIA moves the sequence on; playerName tells which chain the finished
			// clip belongs to.
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				destroyPlayer();
				// Strikes repeat while boomCounter is above zero; for hour 15 the chime end sets
				// it to 2 and plays a strike, and strikes then play at 2, 1 and 0 before the chain
				// stops, giving three strikes.
				if (playerName.equals(boom)) {
					destroyPlayer();
					if(boomCounter > 0) {
						boomCounter--;
						createPlayer(boom);
					}
				} else if (playerName.equals(kurant)) {
					// Chime finished: one strike is counted and started here.
					boomCounter--;
					createPlayer(boom);
				} else if (playerName.equals(wakeup)) {
					// The alarm sound restarts after each play until three minutes (180000 ms)
					// have passed since it began.
					if (System.currentTimeMillis() - startWakeup < 1000 * 60 * 3) {
						createPlayer(wakeup);
					} else {
						// Speech that key 0 or the alarm cut short is dropped, not resumed.
						say.removeAllElements();
						if (say.size() > 0) {
							createPlayer("sound/" + say.elementAt(0));
						}
					}

				} else {
					// Speech clip finished: drop it from the queue head and play the next one.
					say.removeElementAt(0);
					if (say.size() > 0) {
						createPlayer("sound/" + say.elementAt(0));
					}
				}
			}
		}
	}


	/**
	 * Bridges the Timer to the canvas by calling schedule on each tick.
	 */
	private static class CanvasTimerTask extends TimerTask {
		private ClockCanvas clockcanvas;
		
		public CanvasTimerTask(ClockCanvas clockcanvas) {
			this.clockcanvas = clockcanvas;
		}
		
		public void run() {
			clockcanvas.schedule();
		}
	}
		
	/**
	 * Shows a full-screen about screen with a centred image and text, then returns to the parent
	 * screen after splashTime ms.
	 */
	private static class Splash extends Canvas {
		private Display display;
		private Displayable parent;
		private Image image;
		private Timer timer;
		public String imageName;
		public int splashTime;
		public boolean canCancel;
		public int backgroundColor;
		public int textColor;
		public String[] textHeader;
		public String[] textFooter;

		/**
		 * Defaults: a white background, black text, five seconds on screen and no key
		 * cancellation.
		 */
		public Splash(Display display, Displayable parent) {
			timer = new Timer();
			imageName = "/logo.png";
			splashTime = 5000;
			canCancel = false;
			backgroundColor = 0xFFFFFF;
			textColor = 0x000000;
			textHeader = new String[] {
				"Иванов И.И."
			};
			textFooter = new String[] {
				"Энск, 2005"
			};
			setFullScreenMode(true);
			this.display = display;
			this.parent = parent;
		}

		/**
		 * A missing image leaves only the text drawn.
		 */
		public void show() {
			try {
				image = Image.createImage(imageName);
			} catch( Exception e ) {
				image = null;
			}
			display.setCurrent(this);
			// The first run fires after splashTime; schedule cancels the timer, so the huge period
			// never matters.
			timer.scheduleAtFixedRate(new SplashTimerTask(this), splashTime, Integer.MAX_VALUE);
		}
		
		protected void paint(Graphics g) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {
				g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setColor(textColor);
			int i;
			// Starting one font line above the top makes the first header line land at y = 0.
			i = - g.getFont().getHeight();
			for (int j = 0; j < textHeader.length; j++) {
				g.drawString(
						textHeader[j],
						(getWidth() - g.getFont().stringWidth(textHeader[j])) / 2,
						i += g.getFont().getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			// Footer lines are drawn bottom-up, so the last one sits one font line above the
			// bottom edge.
			i = getHeight();
			for (int j = textFooter.length - 1; j > -1; j--) {
				g.drawString(
						textFooter[j],
						(getWidth() - g.getFont().stringWidth(textFooter[j])) / 2,
						i -= g.getFont().getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		}

		/**
		 * Cancels the timer and returns to the parent screen; the timer task and a key release
		 * both end up here.
		 */
		protected void schedule() {
			timer.cancel();
			display.setCurrent(parent);
		}
				
		/**
		 * With canCancel false, keys do not close the screen and only the timer does.
		 */
		protected void keyReleased(int a) {
			if (canCancel) schedule();
		}
		
		
		private static class SplashTimerTask extends TimerTask {
			private Splash splash;
			
			protected SplashTimerTask(Splash splash) {
				this.splash = splash;
			}
			
			public void run() {
				splash.schedule();
			}
		}
	}
}
