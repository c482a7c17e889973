/*
 * Runs the game's one canvas loop: a thread reads the single pending input action, updates the
 * current screen, paints it to the off-screen buffer, flushes it and sleeps out the rest of an 80
 * ms frame. Two fields drive it. mode picks between the pre-game menus (1) and play, which is
 * handed to GameManager (3). While mode is 1, screenId picks the menu screen, which moves from a
 * splash through resource loading, server choice and login to hero selection. Key and touch
 * callbacks mostly just turn input into the shared pendingAction code, which the next update reads
 * and then clears; the load and save methods keep settings and login details in record stores.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas whose run thread does all updating and drawing. Almost all state is static, so
 * other classes reach screens, settings and input through the class itself. instance holds the one
 * canvas that the constructor creates.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Position of the last touch release, set by pointerReleased. run() hands it to
	 * handlePointerTap after each flush and then resets both values to 0. Zero therefore means "no
	 * tap this frame", and a tap exactly on row 0 or column 0 is never handled.
	 */
	public static int pointerX = 0, pointerY = 0;
	/**
	 * Position of the previous drag event. pointerDragged measures each move from here and then
	 * stores the new point. Press and release both reset the values to 0.
	 */
	private static int dragStartX = 0, dragStartY = 0;
	private static boolean dragging = false;
	/**
	 * Counts drag events since the last press or release. On the first event (count 0) there is no
	 * earlier point, so the vertical delta stays 0 and the on-screen pad is not moved.
	 */
	private static int dragCount = 0;
	/**
	 * True when the L_User record holds a user id other than "" or "*". Screen 31 uses it to skip
	 * the network-type question on screen 30 and go straight to loading.
	 */
	private static boolean hasSavedAccount = false;

	/**
	 * While mode is 1, this selects which pre-game screen run() updates and paints. 44 is the
	 * first screen shown.
	 */
	static byte screenId = 44;
	/**
	 * Index into NetworkClient.zoneNames picked on the hero screen. Up and down wrap it modulo the
	 * number of zones, and the entered zone's name and address are taken from it.
	 */
	static byte selectedIndex = 0;
	/**
	 * Row chosen in the server list. It is kept so that going back from the login screen restores
	 * the list position, and the login screen's title shows that server's label.
	 */
	static byte selectedServer = 0;

	/**
	 * Passed along with the action to MainScreen.handleKey when a tip dialog is closed. tryLogin
	 * sets it to 3 when no password is stored.
	 */
	static int errorCode = -1;
	static Image adImage;

	/**
	 * Loaded lazily from /company.png and drawn in the bottom strip of screens 28, 30 and 31.
	 * clearResources drops it.
	 */
	private static Image companyImage;
	/**
	 * When set, screen 44 fills the screen with overlayColor and draws this image centred on it.
	 * Leaving screen 31 clears it.
	 */
	public static Image overlayImage = null;
	public static int overlayColor = 0xFFFFFF;

	/**
	 * Whether widget 3's pop-up list is painted on the hero screens. It is set when screen 39
	 * opens and cleared when it closes, when a hero is created and when a game is entered.
	 */
	private static boolean showMenuPanel;
	/**
	 * Selects which key-code table keyPressed uses (0 to 6). It is restored from and saved to the
	 * L_Sys record; any other value leaves pendingAction unchanged.
	 */
	static byte keyMode = 6;

	private static String[] descLines;
	private static boolean rememberLogin = true;
	/**
	 * screenWidth and screenHeight bound all drawing, with the height capped at 360. viewHeight is
	 * that height minus the bottom bar, and bottomBarHeight is fixed at 40 pixels.
	 */
	static int screenWidth, screenHeight, viewHeight, bottomBarHeight;
	static int deviceWidth, deviceHeight;
	/**
	 * Width of one of the nine bottom-bar buttons in touch mode. handleBottomButtons finds the
	 * tapped button from multiples of it.
	 */
	private static int buttonWidth;
	static NetworkClient serverEntries;
	static SmsSender resourceLoader;

	/**
	 * Top-level state: 1 runs the menu screens chosen by screenId, and 3 hands update and paint to
	 * GameManager. initCompanyImage sets -1, a value for which the loop updates and paints no
	 * screen, only dialogs and the player status.
	 */
	static byte mode;
	/**
	 * "*" means no hero is bound; tryLogin refuses to enter a zone while it still holds that
	 * value.
	 */
	static String playerName = "*";
	static String genderText = "0";
	static String levelText = "1";
	static String statText = "0";
	/**
	 * Set by requestLogin to the kind of request being sent. Callers here pass 1 from the login
	 * screen, 2 after naming a new hero, 3 from openSelectedBattle and 4 when entering a zone.
	 */
	static byte loginType;
	private static Graphics gameGraphics;
	static GameScreen instance;
	static boolean needReload = false;
	/**
	 * The MIDP game action of the key being held, taken with getGameAction in key modes 1, 2 and
	 * 3. keyReleased resets it to 0. It is volatile because the event thread writes it.
	 */
	static volatile int keyAction;
	/**
	 * The one input slot shared by the event callbacks and the loop thread; -1 means empty. The
	 * codes are 1 up, 3 down, 4 left, 2 right, 8 fire, -6 and -7 for the two soft buttons, 48..57
	 * for the digits, 42 for star and 35 for hash. The loop clears it right after each update, so
	 * any code is seen by at most one update.
	 */
	static volatile byte pendingAction = -1;
	/**
	 * Time of the last key press or touch release, as returned by getTimeStamp. Releases compare
	 * against it: 300 ms in pointerReleased and 500 ms in keyReleased.
	 */
	private static volatile int lastInputTime = 0;

	/**
	 * Row of the login screen's menu, from 0 to 7. Rows 0 and 1 are the login and password boxes;
	 * the fire handler in run() gives each row its meaning.
	 */
	public static byte menuCursor = 2;
	/**
	 * Hero slot from 0 to 2 highlighted on the hero screen. Left and right wrap it at both ends.
	 */
	public static byte slotIndex = 0;
	/**
	 * Class picked while a hero is being created, from 0 to 5. The hero's classId is always
	 * avatarIndex + 1.
	 */
	private static byte avatarIndex = 0;
	public static String userId = "*";
	public static String userName = "*";
	public static String loginName = null;
	public static String password = null;
	public static String savedServer;

	/**
	 * Entry 3 is overwritten with the current network mode's name whenever that mode is toggled or
	 * loaded.
	 */
	public static final String[] menuItems = { "В игру", "Регистрация",
			"Настройки", "CMNET", "Авторы", "Выход из игры" };
	/**
	 * When true, touch images load, bottom-bar buttons get a size and taps are handled. When
	 * false, every pointer callback returns at once.
	 */
	public static boolean touchMode = true;
	/**
	 * Started once, on the first frame of screen 29. It runs alongside the per-frame load steps.
	 */
	private ServerConfigLoader loaderThread;
	public static byte menuMode = 2;
	/**
	 * Set by the last load step. Screen 29 waits for it before showing the server list.
	 */
	private static boolean resourcesReady = false;
	public static boolean paused = false;
	/**
	 * The next step runLoadStep will run. Only one step runs per frame, so the loading screen
	 * repaints between steps.
	 */
	private static byte loadStep = 0;
	private static long frameStartTime = 0L;
	/**
	 * Target length of one frame in milliseconds. run() sleeps away whatever part of it the frame
	 * did not use.
	 */
	private long frameDelay = 80L;

	/**
	 * Lets tryLogin fall back to a fresh account login only once. switchScreen resets it, so each
	 * mode change allows one more retry.
	 */
	static boolean retried = false;
	/**
	 * True while screen 38 shows the class and gender picker for an empty slot rather than the
	 * slot browser.
	 */
	static boolean creatingCharacter = false;
	/**
	 * Label/value pairs for the display settings list on screen 43. Setting i has its label at 2i
	 * and its shown value at 2i+1. applyGameSettings and changeGameSetting write the values at
	 * index i + (i + 1).
	 */
	private static String[] createMenuItems = { "Число бойцов", "",
			"Лагерь", "", "Враждебный лагерь", "", "NPC-показ", "",
			"Символы и названия", "", "Имя Клана", "", "Чат строка", "",
			"Сцена эффекты", "", "Текст ясно", "", "Джойстик", "" };
	/**
	 * Same label/value layout for the six system settings. applySystemSettings and
	 * changeSystemSetting fill the odd entries.
	 */
	public static String[] optionsMenuItems = {
			/* --- Game Mode --- */
			" Игровой режим", "", "Команда запрос", "", "Клан запрос", "",
			"Предложение дружбы", "", "Всемирный канал", "", "Лагерь канал", "",
			};
	/**
	 * Number of bytes copied from the GSI record into gameSettings. systemSettingsCount (6) plays
	 * the same role for the SSI record.
	 */
	private static byte gameSettingsCount = 10;
	private static byte systemSettingsCount = 3 * 2;
	/**
	 * Index 0 is a count that cycles through 40, 30, 20, 10 and 5. Indices 1, 2 and 8 cycle
	 * through 0..2, and the rest toggle between 0 and 1. Index 9 starts at 1, and the on-screen
	 * touch pad only works when it is 0.
	 */
	public static byte[] gameSettings = { 40, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
	public static byte[] systemSettings;

	/**
	 * Names of the record stores that hold the raw gameSettings and systemSettings bytes.
	 */
	private static String gameSettingsStore = "GSI";
	private static String systemSettingsStore = "SSI";
	private static String loadingText = "Загрузка ресурсов";
	/**
	 * Set when the first soft button is pressed on the authors screen (42).
	 */
	static boolean aboutRequested = false;
	/**
	 * y of the first line of the server notice on screen 32. It drops one pixel per frame while
	 * the notice does not fit below the list.
	 */
	public static int userListScroll = 0;
	public static String[] serverList = null;
    /**
     * System setting 0, which cycles through 0..2 as the top row of the options list changes.
     */
    public static byte pkMode = 0;
    public static boolean pvpEnabled;
   
    public static boolean hideNames;
   
    public static boolean useKeyboard = true;
   
    /**
     * Gender picked for the hero being created. It is kept while the class changes, so each
     * rebuilt preview uses it.
     */
    private static boolean genderMale = false;
    /**
     * Active row of the creation picker: 0 is class and 1 is gender. Left and right change the
     * value in that row, and up and down switch rows.
     */
    static int createFieldIndex = 0;
   

	public static long startTime = 0L;
   

	/**
	 * Builds the one canvas: full-screen mode, the drawing area, font metrics and, in touch mode,
	 * the touch button images. run() later draws everything through the cached Graphics.
	 */
	protected GameScreen() {
		// false is GameCanvas's suppressKeyEvents argument, so key events still reach keyPressed
		// and keyReleased.
		super(false);
		setFullScreenMode(true);
		// A GameCanvas's getGraphics draws into its off-screen buffer, which only appears on
		// screen when run() calls flushGraphics.
		gameGraphics = getGraphics();
		
		deviceWidth = getWidth();
		deviceHeight = getHeight();
		bottomBarHeight = 40;
		menuMode = 2;
		// Heights above 360 are clamped, so on a 400-pixel-tall display the bottom 40 rows are
		// never drawn.
		if (deviceHeight >= 360)
			deviceHeight = 360;
		screenWidth = deviceWidth;
		// For example, a 240x320 display gives screenHeight 320 and viewHeight 280.
		viewHeight = (screenHeight = deviceHeight) - bottomBarHeight;
		if (touchMode)
			buttonWidth = ((screenWidth - 32) >> 3);

		// Font.getFont(0, 0, 8) is the plain system face at SIZE_SMALL. Its height becomes the
		// line spacing that every screen uses for text rows.
		GameUtil.lineHeight = (byte) (GameUtil.smallFont = Font.getFont(0, 0, 8)).getHeight();

		// Width of one wide letter in the small font. The layout code multiplies it by character
		// counts (or shifts it) as the width of one character, to size boxes and offset labels.
		GameUtil.stateFlag = (byte) GameUtil.smallFont.stringWidth("Ш");
		gameGraphics.setFont(GameUtil.smallFont);
		// Assigned before the touch images load, so other classes can reach the canvas even if an
		// image fails.
		instance = this;
		if (touchMode)
			try {
				MainScreen.arrowImage = Image.createImage("/touch/touch.png");
				MainScreen.btnB = Image.createImage("/touch/talk.png");
				MainScreen.padImage = Image.createImage("/touch/tok.png");
				MainScreen.btnA = Image.createImage("/touch/tright.png");
				MainScreen.btnC = Image.createImage("/touch/find.png");
			} catch (IOException ex) {
				// A missing touch image is only logged, and construction goes on.
				MenuForm.logException("", ex);
			}
	}

	protected final void showNotify() {
	}

	/**
	 * Hands the chosen hero slot's sprite data to GameManager.playerSprite and drops the images of every
	 * other slot that GameManager does not report as loaded. The chosen slot's frameIds and images
	 * arrays are set to null once copied, so a second call finds nothing to move from that slot.
	 */
	private static void clearResources() {
		try {
			// The splash and logo images are dropped once a hero is chosen.
			adImage = null;
			companyImage = null;
			if (GameManager.heroSlots != null) {

				for (int slot = 0; slot < GameManager.heroSlots.length; slot++) {

					// Only non-selected slots are cleared. Their id list is kept in ids so
					// loadImages can rebuild them later.
					if (GameManager.heroSlots[slot] != null && slot != slotIndex) {
						int length = GameManager.heroSlots[slot].sprite.frameIds.length;
						for (int i = 0; i < length; i++) {
							short id;
							// Each frame id of a non-selected slot gives up one reference through
							// updateRefCount, unless isPinnedImage reports it as pinned.
							if (!GameManager.isPinnedImage((id = GameManager.heroSlots[slot].sprite.frameIds[i]))) {
								GameManager.updateRefCount(id + "", false);
								GameManager.heroSlots[slot].sprite.images[i] = null;
								GameManager.heroSlots[slot].sprite.animData = null;
							}
						}
						GameManager.heroSlots[slot].ids = GameManager.heroSlots[slot].sprite.frameIds;

					}
				}
				if (GameManager.heroSlots[slotIndex].sprite.frameIds != null) {
					// playerSprite's arrays are created only when absent. An existing array shorter
					// than the slot's array would make arraycopy throw, and the catch below then
					// abandons the rest of the handover.
					if (GameManager.playerSprite.sprite.frameIds == null)
						GameManager.playerSprite.sprite.frameIds = new short[GameManager.heroSlots[slotIndex].sprite.frameIds.length];
					System.arraycopy(GameManager.heroSlots[slotIndex].sprite.frameIds, 0,
							GameManager.playerSprite.sprite.frameIds, 0,
							GameManager.heroSlots[slotIndex].sprite.frameIds.length);
					// The slot's arrays are set to null after the copy, so playerSprite is the
					// only holder of the moved frame ids and images.
					GameManager.heroSlots[slotIndex].sprite.frameIds = null;
					if (GameManager.playerSprite.sprite.images == null)
						GameManager.playerSprite.sprite.images = new Image[GameManager.heroSlots[slotIndex].sprite.images.length];
					System.arraycopy(GameManager.heroSlots[slotIndex].sprite.images, 0,
							GameManager.playerSprite.sprite.images, 0,
							GameManager.heroSlots[slotIndex].sprite.images.length);
					GameManager.heroSlots[slotIndex].sprite.images = null;

				}
				// activeForm now points at the player's sprite; clearLevelData later drops its
				// images through this reference.
				MainScreen.activeForm = GameManager.playerSprite.sprite;

				// The slot's male flag is copied into isVisible and its level into level.
				// updateScaling then runs on those new values.
				GameManager.playerSprite.isVisible = GameManager.heroSlots[slotIndex].male;
				GameManager.playerSprite.level = GameManager.heroSlots[slotIndex].level;
				GameManager.playerSprite.updateScaling();

				// Skill and sprite lists are taken from the slot's sprite cache only when present;
				// otherwise playerSprite keeps the lists it already had.
				if ((GameManager.heroSlots[slotIndex].sprite.cache != null)
						&& (GameManager.heroSlots[slotIndex].sprite.cache.slotSkills != null))
					GameManager.playerSprite.slotSkills = GameManager.heroSlots[slotIndex].sprite.cache.slotSkills;
				if ((GameManager.heroSlots[slotIndex].sprite.cache != null)
						&& (GameManager.heroSlots[slotIndex].sprite.cache.slotSprites != null))
					GameManager.playerSprite.slotSprites = GameManager.heroSlots[slotIndex].sprite.cache.slotSprites;
			}
		} catch (Exception ex) {
			// Any exception, such as a slotIndex outside heroSlots, is logged, and the rest of the
			// handover is skipped.
			MenuForm.logException("clear Ресурсы,ошибка", ex);
		}
	}

	/**
	 * Unloads every image id of the unit that GameManager does not report as loaded. A null unit,
	 * sprite or id list is a no-op.
	 */
	public static void releaseBuffers(Actor unit) {
		if (unit == null)
			return;
		if (unit.sprite == null)
			return;
		if (unit.sprite.frameIds == null)
			return;
		int length = unit.sprite.frameIds.length;
		for (int i = 0; i < length; i++) {
			short id;
			if (!GameManager.isPinnedImage((id = unit.sprite.frameIds[i])))
				GameManager.updateRefCount(id + "", false);
		}
	}

	/**
	 * Loads the company logo once and sets mode to -1, so the loop updates and paints no screen
	 * until switchScreen picks a mode.
	 */
	static void initCompanyImage() {
		try {
			if (companyImage == null)
				companyImage = Image.createImage("/company.png");
		} catch (Exception ex) {
			MenuForm.logException("gamescreen initApp err", ex);
		}
		mode = -1;
	}

	/**
	 * Advances the start-up load by one step per call, made once per frame from screen 29. Each
	 * case sets the text shown under the progress, bumps loadStep and then does its work. A step
	 * that throws is therefore not retried.
	 */
	private static void runLoadStep() {
		try {
			switch (loadStep) {
			case 0:
				adImage = null;
				loadingText = "Загрузка материальных ресурсов";
				loadStep = (byte) (loadStep + 1);
				break;
			default:
				// Values outside 0..8 only count up to 80 and do no work.
				if (loadStep < 80)
					loadStep = (byte) (loadStep + 1);
				return;
			case 1:
				loadStep = (byte) (loadStep + 1);
				loadingText = "Загрузка карты мира";
				// The world map file fills MainScreen's per-group node names, grid strings and
				// positions; see readMapFile.
				readMapFile("/worldmap.txt");
				break;
				
			case 2:
				loadStep = (byte) (loadStep + 1);
				loadingText = "Загрузка фона каждого лагеря";

				break;
			case 3:
				loadStep = (byte) (loadStep + 1);
				loadingText = "Загрузка анимации";
				GameManager.loadRole();
				// Seeds GameManager.loadedIds with the ids listed in /MapID/S40Npc.txt, but only
				// when the table is still empty after loadRole.
				Hashtable cache = GameManager.loadedIds;
				String mapName = "S40Npc";
				if (cache.isEmpty()) {
					short ids[] = GameUtil.readShortArray(
							GameUtil.concatTrimmed("/MapID/", mapName, ".txt"));
					GameUtil.concatTrimmed("Прочитал", mapName, ".txt...........................");
					for (int i = 0; i < ids.length; i++) {
						Short id = new Short(ids[i]);
						if (!cache.containsKey(id + ""))
							cache.put(id, id);
					}
				}
				break;
			case 4:
				loadStep = (byte) (loadStep + 1);
				loadingText = "Загрузка UI материал";
				GameManager.loadIcons();
				break;
			case 5:
				loadStep = (byte) (loadStep + 1);
				loadingText = "Загрузка данных карт";
				GameManager.loadMapIds();
				break;
			case 6:
				loadStep = (byte) (loadStep + 1);		
				loadingText = "Загрузка имён NPC-Мобов";
				GameManager.loadNpcIds();				
				break;
			case 7:
				GameStringTable.loadEntries();
				loadingText = "Ресурс,завершение загрузки";
				loadStep = (byte) (loadStep + 1);
				break;
			case 8:
				GameManager.loadSystemTips("/MapID/wtm.txt");
				// The last step does not advance loadStep. Screen 29 resets loadStep to 0 once it
				// sees resourcesReady.
				resourcesReady = true;
				break;
			}
			return;
		} catch (Exception ex) {
			// Any failure jumps straight to the last step, so a bad resource file does not hold
			// the loading screen on a middle step.
			loadStep = 8;
			MenuForm.logException("loadstepErr", ex);
		}

	}

	/**
	 * Parses a text resource into MainScreen's five map groups. Entries are separated by '=' and
	 * hold fields separated by '|': group (0..4), an unused field, grid text, node name and four
	 * position bytes. Example: "=0|x|G|N|1|2|3|4=" stores cardGrid[0][0] = "G", mapNodeNames[0][0]
	 * = "N" and cardPositions[0][0] = {1,2,3,4}. Returns false on an empty file or a read failure.
	 */
	private static boolean readMapFile(String path) {
		// path.getClass() is String.class; with a path starting with '/', the resource is looked
		// up from the root of the application's jar.
		DataInputStream stream = new DataInputStream(path.getClass()
				.getResourceAsStream(path));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int startIndex = 0;
		try {
			// The first three bytes of the file are skipped before reading.
			stream.skip(3L);
			// Every carriage return, line feed, tab and space is dropped, including those inside
			// names, so stored names contain no spaces.
			while ((startIndex = stream.read()) != -1)
				if (((char) startIndex != '\r') && ((char) startIndex != '\n')
						&& ((char) startIndex != '\t')
						&& ((char) startIndex != ' '))
					buffer.write(startIndex);
			byte[] bytes = buffer.toByteArray();
			Vector vector = new Vector();
			String text;
			int length;
			if ((length = (text = new String(bytes, "utf-8")).length()) <= 0)
				return false;
			// A leading and a trailing '=' are removed, so the split below produces no empty first
			// or last entry.
			if (text.charAt(0) == '=')
				length = (text = text.substring(1)).length();
			if (text.charAt(length - 1) == '=')
				length = (text = text.substring(0, length - 1)).length();
			startIndex = 0;
			int pos = 0;
			// Each '=' ends one entry. The piece after the last '=' is added as the final entry
			// when it has more than three characters.
			while ((startIndex != -1) && (pos < length)) {
				if ((pos = text.indexOf('=', startIndex)) != -1) {
					vector.addElement(text.substring(startIndex, pos));
					startIndex = pos + 1;
				} else if (length - startIndex > 3) {
					vector.addElement(text.substring(startIndex, text.length()));
					break;
				}
			}

			int size = vector.size();
			Vector[] vectors = new Vector[5];
			byte counts[] = new byte[5];
			byte fills[] = new byte[5];
			for (int i = 0; i < 5; i++)
				vectors[i] = new Vector();
			// First pass: counts entries per group so each group's arrays can be made at their
			// exact size. counts is a byte array, so one group holds at most 127 entries.
			for (int i = 0; i < size; i++) {
				String entry;
				int bar = (entry = (String) vector.elementAt(i)).indexOf('|');
				// A group number outside 0..4 throws ArrayIndexOutOfBoundsException. That is not
				// an IOException, so it leaves this method and reaches runLoadStep's handler.
				counts[Integer.parseInt(entry.substring(0, bar))] = (byte) (counts[Integer
						.parseInt(entry.substring(0, bar))] + 1);
			}
			MainScreen.mapNodeNames = new String[5][];
			MainScreen.cardGrid = new String[5][];
			MainScreen.cardPositions = new byte[5][][];
			for (int i = 0; i < size; i++) {
				// Second pass: entries are taken from the front of the vector, so each group is
				// filled in file order and fills[index] is the next free row.
				String entry = (String) vector.firstElement();
				vector.removeElementAt(0);
				String[] parts;
				int index = Integer.parseInt(
						(parts = GameUtil.splitString(entry, '|'))[0]);
				if (MainScreen.mapNodeNames[index] == null)
					MainScreen.mapNodeNames[index] = new String[counts[index]];
				if (MainScreen.cardGrid[index] == null)
					MainScreen.cardGrid[index] = new String[counts[index]];
				if (MainScreen.cardPositions[index] == null)
					MainScreen.cardPositions[index] = new byte[counts[index]][4];
				MainScreen.cardGrid[index][fills[index]] = parts[2];
				MainScreen.mapNodeNames[index][fills[index]] = parts[3];
				MainScreen.cardPositions[index][fills[index]][0] = (byte) Integer.parseInt(parts[4]);
				MainScreen.cardPositions[index][fills[index]][1] = (byte) Integer.parseInt(parts[5]);
				MainScreen.cardPositions[index][fills[index]][2] = (byte) Integer.parseInt(parts[6]);
				MainScreen.cardPositions[index][fills[index]][3] = (byte) Integer.parseInt(parts[7]);
				fills[index] = (byte) (fills[index] + 1);
			}
			return true;
		} catch (IOException ex) {
			MenuForm.logException("read Карта мира error", ex);
			return false;
		}
	}

	/**
	 * The frame loop, which runs until GameMidlet.started turns false and then destroys the
	 * application. Each pass updates once, paints once, flushes, turns any touch into an action
	 * and sleeps.
	 */
	public final void run() {
		while (GameMidlet.started) {
			frameStartTime = System.currentTimeMillis();
			try {
				// While a tip dialog shows, it takes every action. Fire or either soft button
				// closes it and passes the action plus errorCode to MainScreen.handleKey; any
				// other action is thrown away, so the screen underneath never sees input.
				if (GameManager.tipVisible) {
					if ((isAction(-7)) || (isAction(-6))
							|| (isAction(8))) {
						GameManager.closeDialog();
						MainScreen.handleKey(pendingAction, errorCode);
						pendingAction = -1;
					}
					pendingAction = -1;
				}
				if (needReload) {
					// Reload order matters: switch to mode 3 first, then move the hero's sprite
					// into playerSprite, then reset its pose and restore the main menu widget.
					switchScreen((byte) 3);
					clearResources();
					GameManager.playerSprite.playAnimation(GameManager.playerSprite.getAttackRange(), -1);
					MainScreen.widgets[3].setItems(MainScreen.menuItems);
					MainScreen.widgets[3].selected = 0;
					System.currentTimeMillis();
					needReload = false;
				}
				switch (mode) {
				case 1:
					switch (screenId) {
					// Forum prompt: the first soft button opens NetworkClient.serverUrl and then
					// exits, and the second soft button just exits.
					case 28:
						if (isAction(-6)) {
							GameMidlet.instance.openUrl(NetworkClient.serverUrl);
							GameMidlet.instance.destroyApp(true);
						} else if (isAction(-7))
							GameMidlet.instance.destroyApp(true);
						break;
					case 29:
						// The configuration loader thread is started once and runs alongside the
						// load steps. The screen only moves on when both the steps and
						// resourcesReady are done.
						if (loaderThread == null) {
							loaderThread = new ServerConfigLoader();
							loaderThread.start();
						}

						runLoadStep();

						if (resourcesReady) {
							loadStep = 0;
							screenId = 32;

							setupServerMenu();
						}
						break;
					case 30:
						// Network-type question: the first soft button or fire picks mode 2 and
						// the second soft button picks mode 0. Either way loading starts on screen
						// 29.
						if ((isAction(-6)) || (isAction(8))) {
							screenId = 29;
							NetworkClient.networkMode = 2;
							MainScreen.widgets[0].setText("Да");
							MainScreen.widgets[1].setText("Нет");
						} else if (isAction(-7)) {
							screenId = 29;
							NetworkClient.networkMode = 0;

							MainScreen.widgets[0].setText("Да");
							MainScreen.widgets[1].setText("Нет");
						}
						break;
					case 31:
						// Any action leaves the splash screen. An account saved on the device
						// skips the network question and goes straight to loading.
						if (pendingAction != -1) {
							if (hasSavedAccount) {
								screenId = 29;
								MainScreen.widgets[1]
										.setText("Нет");
							} else {
								screenId = 30;
								MainScreen.widgets[1]
										.setText("Нет");
							}
							overlayImage = null;
						}
						break;
					case 32:
						if ((isAction(-6)) || (isAction(8))) {
							GameMidlet.flagB++;
							selectedIndex = 0;
							// Without a server address from the loader, confirming only shows a
							// dialog and the list stays on screen.
							if (NetworkClient.serverAddress == null) {
								GameManager.showDialog("Сервер закрыт,обращайтесь в службу заказчика:(0000)12345678");
								break;
							}
							// The highlighted row of widget 4 selects the address out of
							// NetworkClient.serverAddresses; the same index later picks the login
							// screen's title.
							selectedServer = ((byte) MainScreen.widgets[4]
									.getIndex());
							NetworkClient.serverAddress = NetworkClient.serverAddresses[selectedServer];
							MainScreen.widgets[0]
									.setText("Да");
							MainScreen.widgets[1]
									.setText("Назад");
							menuCursor = 2;
							screenId = 34;
						} else if (isAction(1)) {
							// Up and down both pass the raw action to widget 4's handleKey. Widget
							// 5 is the scroll bar and is re-synced after every move.
							MainScreen.widgets[4].handleKey(pendingAction, 1);
							MainScreen.widgets[5].updateScrollBar();
						} else if (isAction(3)) {
							MainScreen.widgets[4].handleKey(pendingAction, 1);
							MainScreen.widgets[5].updateScrollBar();
						}
						break;
					case 34:
						// Login menu: the first soft button logs in with the stored account
						// whatever row is selected.
						switch (pendingAction) {
						case -6:
							NetworkClient.activeUrl = NetworkClient.serverAddress;							
							NetworkClient.chooseServer(NetworkClient.serverAddress);
							requestLogin(1);
							break;
						case 1:
							// Wraps over the eight rows: from row 0, (-1 + 8) % 8 = 7.
							menuCursor = ((byte) ((--menuCursor + 8) % 8));
							updateHintText();
							break;
						case 2:
						case 4:
							// Left and right only act on row 5, where they toggle the network mode
							// between 0 and 2 and relabel menu entry 3.
							if (menuCursor == 5) {
								if (NetworkClient.networkMode == 2)
									NetworkClient.networkMode = 0;
								else
									NetworkClient.networkMode = 2;
								menuItems[3] = NetworkClient.networkModeNames[NetworkClient.networkMode];
							}
							break;
						case 3:
							menuCursor = ((byte) ((++menuCursor + 8) % 8));
							updateHintText();
							break;
						case -7:
							setupServerMenu();
							screenId = 32;
							MainScreen.widgets[4].rowOffset = selectedServer;
							MainScreen.widgets[0]
									.setText("Да");
							MainScreen.widgets[1]
									.setText("Нет");
							break;
						case 8:
							// Fire acts on the selected row: 0 and 1 open the account form, 2 logs
							// in, 3 opens registration, 4 opens display settings, 5 toggles the
							// network, 6 shows the authors and 7 asks to leave.
							switch (menuCursor) {
							case 0:
							case 1:
								GameMidlet.showFormWithText((byte) 17, null,
										"Войти в качестве");
								break;
							case 2:
								NetworkClient.activeUrl = NetworkClient.serverAddress;
								NetworkClient.chooseServer(NetworkClient.serverAddress);
								requestLogin(1);
								break;
							case 3:
								GameMidlet.showFormWithText((byte) 20, null,
										"Зарегистрированный счет");
								break;
							case 4:
								setupCreateMenu();
								screenId = 43;
								break;
							case 5:
								if (NetworkClient.networkMode == 0)
									NetworkClient.networkMode = 2;
								else
									NetworkClient.networkMode = 0;
								menuItems[3] = NetworkClient.networkModeNames[NetworkClient.networkMode];
								break;
							case 6:
								// The authors text scrolls through activeTimer inside a 30-pixel
								// margin. setAlign(2) is undone with setAlign(1) when the screen
								// is left.
								MainScreen.widgets[0].setText("Ремонт");
								MainScreen.widgets[1].setText("Назад");
								MainScreen.activeTimer.init("2012г. Перевод и моудинг: Localizer | Специально для: portal.example",
										15, 35,
										screenWidth - 30,
										screenHeight - 70, 4, 5, 50,
										2);
								MainScreen.activeTimer.setAlign(2);
								screenId = 42;
								break;
							case 7:
								screenId = 28;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
						break;
					case 38:
						switch (pendingAction) {
						case -6:
							// Hero screen, first soft button: while creating with a non-empty
							// name, the new hero's details are recorded and a type-2 request is
							// sent. Outside creation, an empty slot starts the picker and a filled
							// slot opens the pop-up of screen 39.
							if ((creatingCharacter)
									&& (GameManager.draftHero != null)
									&& (!GameManager.draftHero.name
											.equals(""))) {
								GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
								playerName = GameManager.draftHero.name;
								// genderText receives one of two fixed labels chosen by the male
								// flag, and levelText holds the classId as text.
								genderText = GameManager.draftHero.male ? "男性"
										: "女性";
								levelText = Integer
										.toString(GameManager.draftHero.classId);
								NetworkClient.activeUrl = NetworkClient.serverAddress;
								NetworkClient.chooseServer(NetworkClient.serverAddress);
								MainScreen.restartTimer();
								requestLogin(2);
							} else if (!creatingCharacter)
								if (GameManager.heroSlots[slotIndex] == null) {
									creatingCharacter = true;
									showMenuPanel = false;
									createFieldIndex = 0;
									// The picker opens on a random class from
									// GameUtil.nextRandom(6). A draft hero left from before is
									// reused as it is.
									avatarIndex = ((byte) GameUtil.nextRandom(6));
									if (GameManager.draftHero == null) {
										GameManager.draftHero = new ResourceEntry(
												"");
										GameManager.draftHero.sprite = GameManager.spriteSheet
												.createState();
										GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
										GameManager.draftHero.male = genderMale;
										// loadImages fills the fresh sprite state with frames for
										// the class and gender. Sequence 4 then starts with anchor
										// 2, as for every hero shown on this screen.
										StreamUtil.loadImages(
												GameManager.spriteSheet,
												Actor.spritePath,
												"",
												Actor.imageExt,
												GameManager.imageCache,
												GameManager.draftHero.sprite,
												GameManager.draftHero.classId,
												GameManager.draftHero.male);
										GameManager.draftHero.sprite
												.playSequence(4, -1);
										GameManager.draftHero.sprite.anchor = 2;
									}
									// The class text is wrapped to widget 34's width minus 60
									// pixels so it fits under the picker rows.
									descLines = GameUtil.wrapText(MainScreen.classDescriptions[avatarIndex], MainScreen.widgets[34]
															.getWidth() - 60);

								} else {
									screenId = 39;
									showMenuPanel = true;
									MainScreen.widgets[3].setItems(new String[] {
											"В игру","Удалить Бойца" });
																		
									MainScreen.widgets[3].selected = 0;
								}
							break;
						case -7:
							// Second soft button: inside the picker it returns to browsing; an
							// empty slot drops the draft and relabels the button "Создать", a
							// filled one shows "Меню". Outside the picker it returns to the login
							// menu with slotIndex set to the first named slot, which is -1 when no
							// slot has a name.
							if (creatingCharacter) {
								if (GameManager.heroSlots[slotIndex] == null)
								{
									MainScreen.widgets[0].setText("Создать");
									GameManager.draftHero = null;
								}
								else
								{
									MainScreen.widgets[0].setText("Меню");
								}

								MainScreen.widgets[3].selected = 0;
								creatingCharacter = false;
							} else {
								screenId = 34;
								slotIndex = (byte) findFirstNamedSlot();
								MainScreen.widgets[0].setText("Да");
							}
							avatarIndex = 0;
							break;
						case 2:
							// Right: inside the picker it moves the active row's value forward,
							// with the class wrapping from 5 to 0. Outside, it moves to the next
							// slot, wrapping from 2 to 0.
							if ((creatingCharacter)
									&& (GameManager.draftHero != null)) {
								switch (createFieldIndex) {
								case 0:
									avatarIndex = ((byte) (avatarIndex + 1 > 5 ? 0
											: avatarIndex + 1));
									descLines = GameUtil.wrapText(MainScreen.classDescriptions[avatarIndex], MainScreen.widgets[34]
														.getWidth() - 60);
									// A class or gender change builds a new sprite state and
									// reloads its frames, because loadImages fills one state for a
									// single class and gender.
									GameManager.draftHero.sprite = null;
									GameManager.draftHero.sprite = GameManager.spriteSheet
											.createState();
									GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
									GameManager.draftHero.male = genderMale;
									StreamUtil.loadImages(
											GameManager.spriteSheet,
											Actor.spritePath, "",
											Actor.imageExt,
											GameManager.imageCache,
											GameManager.draftHero.sprite,
											GameManager.draftHero.classId,
											GameManager.draftHero.male);
									GameManager.draftHero.sprite.playSequence(4, -1);

									GameManager.draftHero.sprite.anchor = 2;


									break;
								case 1:
									genderMale = (!genderMale);
									GameManager.draftHero.sprite = null;
									GameManager.draftHero.sprite = GameManager.spriteSheet
											.createState();
									GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
									GameManager.draftHero.male = genderMale;
									StreamUtil.loadImages(
											GameManager.spriteSheet,
											Actor.spritePath, "",
											Actor.imageExt,
											GameManager.imageCache,
											GameManager.draftHero.sprite,
											GameManager.draftHero.classId,
											GameManager.draftHero.male);
									GameManager.draftHero.sprite.playSequence(4, -1);
									GameManager.draftHero.sprite.anchor = 2;
									break;
								default:
									break;
								}
							} else {
								slotIndex = (byte) (slotIndex + 1 > 2 ? 0
										: slotIndex + 1);
								if (GameManager.heroSlots[slotIndex] == null)
									MainScreen.widgets[0]
											.setText("Создать");
								else {
									MainScreen.widgets[0]
											.setText("Меню");

									descLines = GameUtil.wrapText(MainScreen.classDescriptions[GameManager.heroSlots[slotIndex].classId - 1], MainScreen.widgets[34]
														.getWidth() - 60);
								}
							}
							break;
						case 1:
							// Up: inside the picker it switches between the two rows. Outside, it
							// steps the zone back; adding the count first keeps the value
							// non-negative, so with 3 zones, (0 - 1 + 3) % 3 = 2.
							if (creatingCharacter) {
								createFieldIndex = (createFieldIndex + 1) % 2;
							} else {
								selectedIndex = ((byte) (--selectedIndex + NetworkClient.zoneNames.length));
								selectedIndex = ((byte) (selectedIndex % NetworkClient.zoneNames.length));
							}
							break;
						case 4:
							if ((creatingCharacter)
									&& (GameManager.draftHero != null)) {
								switch (createFieldIndex) {
								case 0:
									// The pre-decrement moves the class back; a result of -1
									// becomes 5.
									avatarIndex = ((byte) (--avatarIndex < 0 ? 5
											: avatarIndex));

									descLines = GameUtil.wrapText(MainScreen.classDescriptions[avatarIndex], MainScreen.widgets[34]
														.getWidth() - 60);
									GameManager.draftHero.sprite = GameManager.spriteSheet
											.createState();
									GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
									GameManager.draftHero.male = genderMale;
									StreamUtil.loadImages(
											GameManager.spriteSheet,
											Actor.spritePath, "",
											Actor.imageExt,
											GameManager.imageCache,
											GameManager.draftHero.sprite,
											GameManager.draftHero.classId,
											GameManager.draftHero.male);
									GameManager.draftHero.sprite.playSequence(4, -1);
									GameManager.draftHero.sprite.anchor = 2;
									break;
								case 1:
									genderMale = (!genderMale);
									GameManager.draftHero.sprite = GameManager.spriteSheet
											.createState();
									GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
									GameManager.draftHero.male = genderMale;
									StreamUtil.loadImages(
											GameManager.spriteSheet,
											Actor.spritePath, "",
											Actor.imageExt,
											GameManager.imageCache,
											GameManager.draftHero.sprite,
											GameManager.draftHero.classId,
											GameManager.draftHero.male);
									GameManager.draftHero.sprite.playSequence(4, -1);
									GameManager.draftHero.sprite.anchor = 2;
									break;
								default:
									break;
								}
							} else {
								// Moves to the previous slot; slot 0 wraps to 2.
								slotIndex = ((byte) (--slotIndex < 0 ? 2
										: slotIndex));
								if (GameManager.heroSlots[slotIndex] == null)
									MainScreen.widgets[0]
											.setText("Создать");
								else {
									MainScreen.widgets[0]
											.setText("Меню");

									descLines = GameUtil.wrapText(MainScreen.classDescriptions[GameManager.heroSlots[slotIndex].classId - 1], MainScreen.widgets[34]
														.getWidth() - 60);
								}
							}
							break;
						case 3:
							if (creatingCharacter) {
								createFieldIndex = (createFieldIndex + 1) % 2;
							} else {
								selectedIndex = ((byte) (++selectedIndex % NetworkClient.zoneNames.length));
							}
							break;
						case 8:
							// Fire inside the picker opens the name form (18), whose result comes
							// back through the first soft button. Outside, a filled slot enters
							// the chosen zone and an empty slot starts the picker; this path alone
							// sets the new draft's level to 1.
							if (creatingCharacter) {
								GameMidlet.showFormWithText((byte) 18,
										null, "Создать Бойца");
								break;
							}
							if (GameManager.heroSlots[slotIndex] != null) {
								MainScreen.restartTimer();
								NetworkClient.zoneName = NetworkClient.zoneNames[selectedIndex];
								NetworkClient.zoneAddress = NetworkClient.zoneAddresses[selectedIndex];
								enterGame();
							} else {
								creatingCharacter = true;
								showMenuPanel = false;
								createFieldIndex = 0;
								avatarIndex = ((byte) GameUtil.nextRandom(6));
								if (GameManager.draftHero == null) {
									GameManager.draftHero = new ResourceEntry(
											"");
									GameManager.draftHero.sprite = GameManager.spriteSheet
											.createState();
									GameManager.draftHero.classId = ((byte) (avatarIndex + 1));
									GameManager.draftHero.male = genderMale;
									GameManager.draftHero.level = 1;
									
									StreamUtil.loadImages(GameManager.spriteSheet, Actor.spritePath, "",Actor.imageExt, GameManager.imageCache,GameManager.draftHero.sprite, GameManager.draftHero.classId,GameManager.draftHero.male);
									GameManager.draftHero.sprite.playSequence(4, -1);
									GameManager.draftHero.sprite.anchor = 2;

								}

								descLines = GameUtil.wrapText(MainScreen.classDescriptions[avatarIndex], MainScreen.widgets[34]
														.getWidth() - 60);
							}
							break;
						default:
							break;
						}
						break;
					case 39:
						// Pop-up on a filled slot: row 0 enters the game if any hero exists, and
						// row 1 asks for confirmation with dialog id 57 before a hero is deleted.
						// The selection goes back to row 0 after either one.
						switch (pendingAction) {
						case -6:
						case 8:
							switch (MainScreen.widgets[3].selected) {
							case 0:
								if (MainScreen.countNonNull(GameManager.heroSlots) > 0) {
									MainScreen.restartTimer();
									NetworkClient.zoneName = NetworkClient.zoneNames[selectedIndex];
									NetworkClient.zoneAddress = NetworkClient.zoneAddresses[selectedIndex];
									enterGame();
								}
								break;
							case 1:
								showMenuPanel = false;
								GameManager
										.showDialog("Уверены,удалить Бойца?",
												57);
								break;
							default:
								break;
							}
							MainScreen.widgets[3].selected = 0;
							break;
						case -7:
							screenId = 38;
							MainScreen.widgets[3].selected = 0;
							showMenuPanel = false;
							break;
						case 1:
							MainScreen.widgets[3].selectPrevious();
							break;
						case 3:
							MainScreen.widgets[3].selectNext();
							break;
						default:
							break;
						}

						break;
					case 41:
						// Any soft button or fire returns to the login menu; up and down scroll
						// the shared list widget.
						switch (pendingAction) {
						case -6:
						case -7:
						case 8:
							screenId = 34;
							break;
						case 1:
						case 3:
							MainScreen.widgets[4].handleKey(
									pendingAction, 1);
							MainScreen.widgets[5]
									.updateScrollBar();
							break;
						default:
							break;
						}
						break;
					case 42:
						if (isAction(-7)) {
							screenId = 34;
							MainScreen.activeTimer.setAlign(1);
						} else if (isAction(-6)) {
							aboutRequested = true;
						}
						break;
					// Display settings: the first soft button applies and saves. The second only
					// leaves; the left and right edits are already in gameSettings, but
					// applyGameSettings has not pushed them to GameManager.
					case 43:
						switch (pendingAction) {
						case -7:
							screenId = 34;
							break;
						case -6:
							screenId = 34;
							applyGameSettings();
							saveGameSettings();
							break;
						case 2:
						case 4:
							changeGameSetting(pendingAction);
							break;
						case 1:
						case 3:
							MainScreen.widgets[4].handleKey(
									pendingAction, 1);
							MainScreen.widgets[5]
									.updateScrollBar();
							break;
						default:
							break;
						}
						break;
					case 44:
						// The first screen stays until GameManager.toastTimer, which grows by one
						// each frame, has passed 15. From a start of 0 that is about 16 frames,
						// roughly 1.3 s at 80 ms each. Until then it makes sure the MainScreen
						// overlay exists.
						if (GameManager.toastTimer++ > 15) {
							screenId = 31;
							break;
						}
						if (GameManager.overlayScreen == null)
							GameManager.overlayScreen = new MainScreen();
						break;
					default:
						break;
					}
					break;
				case 3:
					// In play, GameManager.update does all game logic and reads pendingAction
					// itself.
					GameManager.update();
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				// An exception during update is logged, and the frame still goes on to paint.
				MenuForm.logException("gamescreen hb err:", ex);

			}
			// The action is consumed whether or not any screen used it.
			pendingAction = -1;
			try {
				// While paused, nothing is drawn, but the loop still flushes, handles taps and
				// keeps its timing.
				if (!paused) {
					switch (mode) {
					case 1:
						Graphics canvasGraphics = gameGraphics;
						switch (screenId) {
						case 28:
							drawAdScreen(canvasGraphics);
							break;
						case 29: {

							// Loading screen. Text starts a number of wide characters left of the
							// centre (stateFlag * 5 or << 2), which roughly centres it.
							canvasGraphics.setColor(GameConfig.colorGray);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

							MainScreen.drawOverlay(canvasGraphics);
							canvasGraphics.setColor(16777215);
							canvasGraphics.drawString("Цикл Трех Сфер: в режиме жизни PK", screenWidth / 2
									- GameUtil.stateFlag * 5, screenHeight / 2 - 25, 20);

							canvasGraphics.drawString("Без комплекта услуг,уверены скачать?",
									screenWidth / 2 - GameUtil.stateFlag * 5,
									screenHeight / 2, 20);

							String status;
							// NetworkClient.lastCode picks the status line: 200 means success, 0
							// and -1 have their own texts, and any other value shows failure. The
							// failure case also opens a dialog on every frame while the code stays
							// the same.
							if (NetworkClient.lastCode == 200)
								status = "Подключение к серверу успешно!";
							else if (NetworkClient.lastCode == 0)
								status = "Доступ к серверу адрес";
							else if (NetworkClient.lastCode == -1)
								status = "Проблема обратной связи!";
							else {
								status = "Подключение к серверу не удалось!";
								GameManager
										.showDialog("Не удалось получить адрес подключения к серверу!");
							}
							canvasGraphics.drawString(status, screenWidth / 2 - (GameUtil.stateFlag << 2),
									screenHeight - 55, 20);

							canvasGraphics.drawString(loadingText, screenWidth / 2 - (GameUtil.stateFlag << 2),
									screenHeight - 30, 20);
							break;
						}
						case 30:
							// The network-type screen draws the two choice buttons (widgets 6 and
							// 7) and a green help text wrapped to the width of the screen less 20
							// pixels.
							canvasGraphics.setColor(2894883);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
							canvasGraphics.drawImage(adImage, screenWidth / 2,screenHeight / 2, 3);

							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, 0, screenWidth, 30);
							canvasGraphics.setColor(16777215);
							canvasGraphics.drawString("Цикл Трех Сфер", screenWidth / 2 - (GameUtil.stateFlag << 1), 5, 20);

							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, screenHeight - 30, screenWidth, 30);
							canvasGraphics.drawImage(companyImage, screenWidth / 2, screenHeight - 15, 3);

							MainScreen.widgets[6].setText("Иннет");
							MainScreen.widgets[6].paint(canvasGraphics);

							MainScreen.widgets[7].setText("WAP");
							MainScreen.widgets[7].paint(canvasGraphics);

							MainScreen.widgets[20].paint(canvasGraphics);
							GameUtil.drawLinesGreen(
									GameUtil.wrapText("Установите тип сети: не забудьте выбрать-Интернет; [Monternet] можно выбрат Wap",
													screenWidth - 20),
									canvasGraphics, screenWidth / 2, MainScreen.widgets[20].top + 5, 65280, 17);

							break;
						case 31:
							// The splash background colour is GameMidlet.adVariant, the int read
							// from the L_Sys record.
							canvasGraphics.setColor(GameMidlet.adVariant);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
							canvasGraphics.drawImage(adImage, screenWidth / 2,
									screenHeight / 2, 3);

							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, 0, screenWidth, 30);
							canvasGraphics.setColor(16777215);
							canvasGraphics.drawString(
									GameUtil.concatTrimmed("\"Цикл Трех Сфер\"- Перевод: Localizer - Версия", GameMidlet.version),
									screenWidth / 2 - (GameUtil.stateFlag << 2), 5, 20);

							canvasGraphics.setColor(0);
							canvasGraphics.fillRect(0, screenHeight - 30, screenWidth, 30);
							canvasGraphics.drawImage(companyImage,screenWidth / 2, screenHeight - 15, 3);

							canvasGraphics.setColor(16777215);
							// The prompt starts three wide characters left of the centre and two
							// text lines above the bottom.
							canvasGraphics.drawString(touchMode ? "Нажмите,продолжить"
											: "Нажмите ОК,продолжить",
									screenWidth / 2 - GameUtil.stateFlag * 3, screenHeight - (GameUtil.lineHeight << 1), 20);

							break;
						case 32: {
							Graphics graphics = canvasGraphics;

							canvasGraphics.setColor(GameConfig.colorGray);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							String lastLogin = "Последний вход:";
							String header;
							if (NetworkClient.lastLogin != null)
								header = GameUtil.concatTrimmed(lastLogin, NetworkClient.lastLogin);
							else
								header = GameUtil.concatTrimmed(lastLogin, "Нет");
							MainScreen.drawBottomBar(graphics, header);

							MainScreen.drawTitleBar(graphics, "Выберите сервер", 0, 0, screenWidth);

							// The server notice starts 5 pixels below the list. It stays pinned
							// when (lines + 1) text lines fit; otherwise it creeps up a pixel per
							// frame and restarts at screenHeight - 38 after moving (lines + 1) *
							// lineHeight above that start. With 10 lines of 14 pixels, it restarts
							// 154 pixels above it.
							int y = MainScreen.widgets[4].top
									+ MainScreen.widgets[4].getHeight() + 5;
							int availableHeight = screenHeight - y - GameUtil.lineHeight;
							if (serverList != null) {
								int length = serverList.length;
								if (availableHeight > (length + 1) * GameUtil.lineHeight)
									userListScroll = y;
								else if (--userListScroll < y- (length + 1) * GameUtil.lineHeight)
									userListScroll = screenHeight - 38;
								for (int i = 0; i < length; i++) {
									GameUtil.drawColoredText(graphics, 16777215,
											serverList[i], 10, userListScroll
													+ GameUtil.lineHeight * i, 0);
								}
							}
							MainScreen.widgets[4].paint(graphics);
							MainScreen.widgets[5].paint(graphics);
							break;
						}
						case 34: {

							byte lineH = GameUtil.lineHeight;
							canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
							canvasGraphics.setColor(GameConfig.colorSteel);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
							// rowGap spreads the eight rows (6 menu items + 2) over the screen. At
							// 320 pixels tall with 14-pixel lines, (320 - 42) / 8 = 34. The touch
							// handler for this screen divides by >> 3, so menuItems must keep six
							// entries for taps to match the drawn rows.
							int rowGap = (screenHeight - lineH * 3)
									/ (menuItems.length + 2);
							canvasGraphics.setColor(10781517);
							canvasGraphics.drawRect(
									(screenWidth >> 1) - 61, 32, 121, lineH + 1);
							canvasGraphics.drawRect(
									(screenWidth >> 1) - 61, rowGap + 32, 121, lineH + 1);
							// The selected box, login on row 0 or password on row 1, gets a white
							// inner fill and the other a grey one. On any other row both boxes
							// stay grey.
							if (menuCursor == 0) {
								canvasGraphics.setColor(16777215);
								canvasGraphics.fillRect((screenWidth >> 1) - 59, 34, 118, lineH - 2);
								canvasGraphics.setColor(7959154);
								canvasGraphics.fillRect((screenWidth >> 1) - 60, rowGap + 33, 120, lineH);
							} else if (menuCursor == 1) {
								canvasGraphics.setColor(7959154);
								canvasGraphics.fillRect((screenWidth >> 1) - 60, 33, 120, lineH);
								canvasGraphics.setColor(16777215);
								canvasGraphics.fillRect((screenWidth >> 1) - 59, rowGap + 34, 118, lineH - 2);
							} else {
								canvasGraphics.setColor(7959154);
								canvasGraphics.fillRect((screenWidth >> 1) - 60, 33, 120, lineH);
								canvasGraphics.fillRect((screenWidth >> 1) - 60, rowGap + 33, 120, lineH);
							}
							canvasGraphics.setColor(0);
							if (loginName != null)
								canvasGraphics.drawString(loginName, (screenWidth >> 1) - 54, 32, 20);
							if (password != null)
								canvasGraphics.drawString(password, (screenWidth >> 1) - 54, rowGap + 33, 20);

							MainScreen.widgets[10].paint(canvasGraphics);

							MainScreen.drawTitleBar(canvasGraphics, NetworkClient.textLabels[selectedServer], 0, 0,screenWidth);

							MainScreen.drawBottomBar(canvasGraphics,MainScreen.hintText);
							canvasGraphics.setColor(16777215);
							canvasGraphics.drawString("Логин",
									(screenWidth >> 1) - 63 - (GameUtil.stateFlag << 1), 33, 20);

							canvasGraphics.drawString("Пароль",
									(screenWidth >> 1) - 63 - (GameUtil.stateFlag << 1), rowGap + 33, 20);
							break;
						}
						case 38:
						case 39: {
							GameManager.scratchCanvas.setGraphics(canvasGraphics);

							// Slots span 240 pixels. Wider screens centre them: at 320 wide,
							// panelShift = 40. Slot i's frame starts at x = 70i + 18 + shift, and
							// its sprite is centred at x = 70i + 50 + shift, y = 110.
							int panelShift = 0;
							if (screenWidth > 240)
								panelShift = (screenWidth - 240) / 2;
							canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
							canvasGraphics.setColor(GameConfig.colorGray);
							canvasGraphics.fillRect(0, 0, screenWidth,screenHeight);

							canvasGraphics.setColor(GameConfig.colorLightYellow);
							canvasGraphics.drawRoundRect(slotIndex * 70 + 18 + panelShift, 28, 65, 86, 5, 5);
							canvasGraphics.setColor(3618354);
							canvasGraphics.fillRoundRect(slotIndex * 70 + 19 + panelShift, 29, 63, 84, 5, 5);

							MainScreen.drawTitleBar(canvasGraphics, "Выбор Бойца", 0, 0, screenWidth);

							if (creatingCharacter) {
								MainScreen.drawBottomBar(canvasGraphics, touchMode ? " Нажмите на бойца"
												: "OK ,Боец имя");
								if (GameManager.draftHero != null) {
									// The draft hero is drawn in the selected slot's place, and
									// update advances its animation once per painted frame.
									GameManager.draftHero.sprite.draw(GameManager.scratchCanvas,
											50 + slotIndex * 70 + panelShift, 110);
									GameManager.draftHero.sprite.update();
								}
							} else if ((GameManager.heroSlots != null)
									&& (GameManager.heroSlots[slotIndex] != null))
								MainScreen.drawBottomBar(canvasGraphics,"OK ,вход в игру");
							else
								MainScreen.drawBottomBar(canvasGraphics, "OK ,создание Бойца");

							if (GameManager.heroSlots != null)
								for (int slot = 0; slot < GameManager.heroSlots.length; slot++) {
									if (GameManager.heroSlots[slot] != null) {
										canvasGraphics.setColor(16777215);
										GameManager.heroSlots[slot].sprite.draw(
														GameManager.scratchCanvas,
														50 + slot * 70 + panelShift,
														110);

										// Drawing also steps each hero's animation, so animation
										// speed follows the frame rate.
										GameManager.heroSlots[slot].sprite.update();
										if (GameManager.heroSlots[slot].sprite.cache != null)
											GameManager.heroSlots[slot].sprite.cache
													.updateSlots();

										// Anchor 17 is Graphics TOP|HCENTER, which centres the
										// name and level over the slot.
										canvasGraphics
												.drawString(
														GameManager.heroSlots[slot].name,
														50 + slot * 70
																+ panelShift,
														30, 17);
										canvasGraphics
												.drawString(
														GameUtil.concatTrimmed(
																String.valueOf(GameManager.heroSlots[slot].level),
																" Ур"),
														50 + slot * 70
																+ panelShift,
														45, 17);
									} else {
										if (slotIndex == slot) {
											if ((creatingCharacter)
													&& (GameManager.draftHero != null)
													&& (GameManager.draftHero.name != null))
												canvasGraphics
														.drawString(
																GameManager.draftHero.name,
																50 + slot * 70
																		+ panelShift,
																30, 17);
											else
												canvasGraphics.drawString(
														"Пусто", 50 + slot * 70
																+ panelShift,
														30, 17);
										} else
											canvasGraphics.drawString("Пусто",
													50 + slot * 70
															+ panelShift, 30,
													17);
									}
									canvasGraphics.setColor(16777215);
								}
							Graphics graphics = canvasGraphics;
							if (creatingCharacter) {
								graphics.setColor(9133852);
								graphics.fillRect(screenWidth >> 1, 125 + createFieldIndex * GameUtil.lineHeight, 80, GameUtil.lineHeight - 3);
								// The active picker row gets a coloured band with the arrow icon
								// mirrored on its left (transform 2, Sprite.TRANS_MIRROR) and
								// drawn plainly on its right.
								graphics.drawRegion(MainScreen.iconImage,0, 0, MainScreen.iconImage.getWidth(),MainScreen.iconImage.getHeight(),
										2, (screenWidth >> 1) - 10,129 + createFieldIndex * GameUtil.lineHeight, 20);
								graphics.drawImage(MainScreen.iconImage,(screenWidth >> 1) + 83, 
										129 + createFieldIndex * GameUtil.lineHeight, 20);
							}

							
							if (creatingCharacter) {
								graphics.setColor(16777215);
								graphics.drawString("Класс", 40, 125, 20);
								graphics.drawString("Пол", 40, 125 + GameUtil.lineHeight, 20);
								// Each row boundary is drawn as a dark line with a lighter line
								// one pixel below it.
								for (int i = 0; i < 3; i++) {
									graphics.setColor(1905426);
									graphics.drawLine(20, 123 + i * GameUtil.lineHeight, screenWidth - 20,123 + i * GameUtil.lineHeight);
									graphics.setColor(4473914);

									graphics.drawLine(20,124 + i * GameUtil.lineHeight, screenWidth - 20,
											124 + i * GameUtil.lineHeight);
								}
							} else if (GameManager.heroSlots[slotIndex] != null) {
								graphics.setColor(16777215);
								graphics.drawString("Профи:",(screenWidth >> 1) - 80, 125, 20);
								graphics.drawString("Пол:",(screenWidth >> 1) - 80, 125 + GameUtil.lineHeight, 20);

								graphics.drawString("Игра ур:",(screenWidth >> 1) - 80,127 + (GameUtil.lineHeight << 1) + MainScreen.iconImage.getHeight() / 2, 20);
								for (int i = 0; i < 3; i++) {
									graphics.setColor(1905426);
									graphics.drawLine(20, 123 + i* GameUtil.lineHeight, screenWidth- 20, 
											123 + i* GameUtil.lineHeight);
									graphics.setColor(4473914);
									graphics.drawLine(20,124 + i* GameUtil.lineHeight, screenWidth- 20,
											124 + i* GameUtil.lineHeight);
								}
							}
							
							if (creatingCharacter) {
								graphics.setColor(16777215);
								graphics.drawString(MainScreen.classNames[avatarIndex],
										(screenWidth >> 1) + 35, 125, 20);

								graphics.drawString(genderMale ? "Муж": "Жен", 
										(screenWidth >> 1) + 35, 125 + GameUtil.lineHeight, 20);

							} else if (GameManager.heroSlots[slotIndex] != null) {
								graphics.setColor(16777215);
								graphics.drawString(MainScreen.classNames[GameManager.heroSlots[slotIndex].classId - 1],
										(screenWidth >> 1) + 35, 125, 20);

								graphics.drawString(GameManager.heroSlots[slotIndex].male ? "Муж"
												: "Жен", (screenWidth >> 1) + 35,
										125 + GameUtil.lineHeight, 20);
							}
							
							if (creatingCharacter) {
								// When no description is wrapped yet, it is wrapped on this frame
								// and drawn from the next one.
								if (descLines == null)
									descLines = GameUtil.wrapText(MainScreen.classDescriptions[avatarIndex], screenWidth - 60);
								else {
									for (int i = 0; i < descLines.length; i++)
										graphics.drawString(descLines[i], 35, 125 + (GameUtil.lineHeight << 1) + i * GameUtil.lineHeight,20);
								}
							} else if (GameManager.heroSlots[slotIndex] != null) {
								// The zone name sits between two copies of the icon, drawn rotated
								// by transform 6 (TRANS_ROT270) above it and 5 (TRANS_ROT90) below
								// it.
								graphics.drawRegion(MainScreen.iconImage, 0, 0, MainScreen.iconImage.getWidth(), 
										MainScreen.iconImage.getHeight(),6, (screenWidth >> 1) + 40, 
										127 + (GameUtil.lineHeight << 1), 17);

								GameUtil
										.drawColoredText(graphics, 16777215,
												NetworkClient.zoneNames[selectedIndex],
												screenWidth / 2 + 40,
												127 + (GameUtil.lineHeight << 1)
														+ MainScreen.iconImage
																.getHeight() / 2,
												17);

								graphics.drawRegion(MainScreen.iconImage, 0, 0, MainScreen.iconImage
										.getWidth(),
										MainScreen.iconImage.getHeight(), 5,
										(screenWidth >> 1) + 40, 127 + GameUtil.lineHeight
												* 3
												+ MainScreen.iconImage.getHeight()
												/ 2, 17);
								graphics.setColor(1905426);
								graphics.drawLine(20,127 + GameUtil.lineHeight* 3 + MainScreen.iconImage.getHeight(),
												screenWidth - 20,
												127 + GameUtil.lineHeight* 3 + MainScreen.iconImage.getHeight());
								graphics.setColor(4473914);
								graphics.drawLine(20,128 + GameUtil.lineHeight* 3 + MainScreen.iconImage.getHeight(),
										screenWidth - 20,
										128 + GameUtil.lineHeight* 3 + MainScreen.iconImage.getHeight());
							}
							if (showMenuPanel)
								MainScreen.widgets[3].paint(canvasGraphics);
							
							break;
						}
						case 41:
							drawOptions(canvasGraphics);
							break;
						case 42: {

							Graphics graphics = canvasGraphics;
							canvasGraphics.setColor(GameConfig.colorGray);
							graphics.fillRect(0, 0, screenWidth, screenHeight);

							MainScreen.activeTimer.paint(graphics);
							MainScreen.widgets[0].paint(graphics);
							MainScreen.widgets[1].paint(graphics);
							MainScreen.drawTitleBar(graphics, "Авторы", 0, 0, screenWidth);
							
							MainScreen.drawBottomBar(graphics, MainScreen.hintText);
							
							graphics.setColor(16777215);
							break;
						}
						case 43:
							drawSettings(canvasGraphics);
							break;
						case 44: {
							Graphics graphics = canvasGraphics;
							canvasGraphics.setColor(16777215);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							// With an overlay image set, the white fill is replaced by
							// overlayColor and the image is drawn centred (anchor 3,
							// HCENTER|VCENTER).
							if (overlayImage != null) {
								graphics.setColor(overlayColor);
								graphics.fillRect(0, 0, screenWidth, screenHeight);

								graphics.drawImage(overlayImage,
										screenWidth >> 1, screenHeight >> 1, 3);
							}
							break;
						}
						default:
							break;
						}
						 
						break;
					case 3:
						// In play, GameManager paints the whole frame.
						GameManager.paint(gameGraphics);
						break;
					default:
						break;
					}
					if (GameManager.tipVisible) {
						// Dialogs are drawn over every screen. The clip is reset first because
						// screen code may have narrowed it.
						gameGraphics.setClip(0, 0, screenWidth, screenHeight);
						GameManager.drawDialog(gameGraphics);
					}

					// The player status is drawn on top of every frame, in every mode.
					MainScreen.drawPlayerStatus(gameGraphics);

				}
			} catch (Exception ex) {

			}
			// Everything above was drawn to the off-screen buffer; this shows it.
			flushGraphics();
			// After the flush, a pending tap becomes pendingAction for the next update. Target
			// lock and pointer position are then cleared, so each release is handled once.
			if (touchMode) {
				handlePointerTap();
				Actor.isTargetLocked = false;
				pointerX = 0;
				pointerY = 0;
			}
			long elapsed;
			// Sleeps out the rest of the 80 ms frame; a frame that took 30 ms sleeps 50. A frame
			// that ran longer does not sleep.
			if ((elapsed = System.currentTimeMillis() - frameStartTime) <= frameDelay)
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (InterruptedException ex) {
				}
		}
		GameMidlet.instance.destroyApp(true);
	}

	/**
	 * Keeps the low 31 bits of the current time, so the result is never negative. It wraps to a
	 * small value about every 24.8 days (2^31 ms).
	 */
	public static int getTimeStamp() {
		int i;
		return i = (int) (System.currentTimeMillis() & 0x7fffffff);
	}

	/**
	 * Clears two GameManager caches and reloads skills and UI before a zone is entered. Failures
	 * are logged and give false.
	 */
	private static boolean tryLoadResources() {
		try {
			GameManager.cacheA.clear();
			GameManager.mapCache.clear();
			GameManager.initSkills();
			GameManager.loadUi();
			return true;
		} catch (Exception ex) {
			MenuForm
					.logException("Ошибка в загрузке ресурсов игры",
							ex);
			return false;
		}
	}

	/**
	 * Only when at least one hero slot is filled: binds playerName to the selected slot and sends
	 * a type-3 request to the account server.
	 */
	public static void openSelectedBattle() {
		if (MainScreen.countNonNull(GameManager.heroSlots) > 0) {
			screenId = 38;
			playerName = GameManager.heroSlots[slotIndex].name;
			NetworkClient.activeUrl = NetworkClient.serverAddress;
			NetworkClient.chooseServer(NetworkClient.serverAddress);

			requestLogin(3);
		}
	}

	private static void loadSavedSession() {
		Object unusedHolder = null;
		try {
			byte[] data;
			// Copies the first 10 bytes of the GSI record over the defaults. A shorter record
			// throws, the error is ignored and the defaults stay. Either way the labels and
			// GameManager fields are refreshed afterwards.
			if ((data = GameUtil.loadRecord(gameSettingsStore)) != null)
				System.arraycopy(data, 0, GameScreen.gameSettings, 0,
						gameSettingsCount);
		} catch (Exception exception) {
		}
		applyGameSettings();

	}

	/**
	 * Replaces cachedBytes with a new array of the same length and fills it from the record stored
	 * under the version string. A record shorter than cachedBytes makes arraycopy throw to the
	 * caller.
	 */
	public static void loadVersionRecord() {
		byte[] data;
		if ((data = GameUtil.loadRecord(GameMidlet.version)) != null) {
			MainScreen.cachedBytes = new byte[MainScreen.cachedBytes.length];
			System.arraycopy(data, 0, MainScreen.cachedBytes, 0,
					MainScreen.cachedBytes.length);
		}
	}

	private static void loadSystemSettings() {
		byte[] data;
		// The new array takes the record's length, but only the first six bytes are copied into
		// it. A shorter record throws to the caller.
		if ((data = GameUtil.loadRecord(systemSettingsStore)) != null) {
			systemSettings = new byte[data.length];
			System.arraycopy(data, 0, GameScreen.systemSettings, 0,
					GameScreen.systemSettingsCount);
		}
		applySystemSettings();
	}

	/**
	 * Turns the shared list widget 4 and its scroll bar, widget 5, into the two-column display
	 * settings list. Widgets 4 and 5 also serve the server list and the options list, so each
	 * screen has to run its own setup before it is shown.
	 */
	public static void setupCreateMenu() {
								MainScreen.widgets[0].setText("Да");
		
								MainScreen.widgets[4].setColumnTitles(null);
		
								MainScreen.widgets[4].top = 28;
								MainScreen.widgets[4].setColumns(2);
								MainScreen.widgets[4].setItems(createMenuItems);
								MainScreen.widgets[4].setHeight(screenHeight - 60);
								MainScreen.widgets[5].top = 30;
								MainScreen.widgets[5].setHeight(screenHeight - 60);
								MainScreen.widgets[5].setScrollY(
										MainScreen.widgets[5].top);
								MainScreen.widgets[5].updateScrollBar();
								MainScreen.widgets[4].selected = 0;
								MainScreen.widgets[4].rowOffset = 0;
								MainScreen.widgets[4].editable = true;
								 // Label and value columns each take half the screen width.
								 MainScreen.widgets[4].columnWidths[0] =
								 screenWidth >>1;
								 MainScreen.widgets[4].columnWidths[1] =
								 screenWidth >>1;
							}

	/**
	 * Same set-up as setupCreateMenu, but for the options list; it leaves the soft button's label
	 * and the scroll bar position as they are.
	 */
	public static void setupSettingsMenu() {

								MainScreen.widgets[4].setColumnTitles(null);
								MainScreen.widgets[4].setColumns(2);
								MainScreen.widgets[4].top = 28;
								MainScreen.widgets[4].setItems(optionsMenuItems);
								MainScreen.widgets[4].setHeight(
										screenHeight - 60);
								MainScreen.widgets[5].top = 30;
								MainScreen.widgets[5].setHeight(screenHeight - 60);
								MainScreen.widgets[4].selected = 0;
								MainScreen.widgets[4].rowOffset = 0;
								MainScreen.widgets[5].updateScrollBar();
								MainScreen.widgets[4].editable = true;
								 MainScreen.widgets[4].columnWidths[0] =
								 screenWidth >> 1;
								 MainScreen.widgets[4].columnWidths[1] =
								 screenWidth >> 1;
							}

	/**
	 * Sets the bottom-bar hint for the login menu row under the cursor; values outside 0..7 keep
	 * the old hint.
	 */
	private static void updateHintText() {
		switch (menuCursor) {
		default:
			break;
		case 0:
		case 1:
			MainScreen.hintText = "OK ,ведите пароль учетной записи";
			break;
		case 2:
			MainScreen.hintText = "OK ,устанвка игры";
			break;
		case 3:
			MainScreen.hintText = "OK ,вход в регистрацию нового пользователя";
			break;
		case 4:
			MainScreen.hintText = "Настройка игры";
			break;
		case 5:
			MainScreen.hintText = "OK ,замена сетевой модели";
			break;
		case 6:
			MainScreen.hintText = "OK ,просмотр контактов";
			break;
		case 7:
			MainScreen.hintText = "Из игры";
			break;
		}
	}

	/**
	 * Clears MainScreen state, queued messages and the team before a new session connects.
	 */
	private static void resetSession() {
		MainScreen.reset();
		GameManager.messageQueue.removeAllElements();
		GameManager.clearTeam(true);
	}

	/**
	 * Connects to the chosen zone and prepares the map hero from the selected slot. The bracketed
	 * part of the zone name, as in "Name[part]", becomes GameManager.playerTitle.
	 */
	public static void enterGame() {
		resetSession();
		GameManager.mapReady = false;
		// activeUrl becomes the zone address before chooseServer, so later requests go to the zone
		// rather than the account server.
		NetworkClient.chooseServer(NetworkClient.activeUrl = NetworkClient.zoneAddress);

		playerName = GameManager.heroSlots[slotIndex].name;

		GameManager.initUnits();
		// A fresh sprite state is created whose cache points back at playerSprite; clearResources
		// reaches slot skills through sprite.cache.
		GameManager.playerSprite.sprite = GameManager.spriteSheet.createState();
		GameManager.playerSprite.sprite.cache = GameManager.playerSprite;
		GameManager.playerSprite.kindId = GameManager.heroSlots[slotIndex].classId;
		tryLoadResources();
		requestLogin(4);
		MainScreen.panelShown = false;
		// Example: "East[12]" gives "12". With no '[', lastIndexOf gives -1 and the title starts
		// at index 0. A name with no ']' leaves the title unchanged. Using the last brackets,
		// "A[x][y]" gives "y".
		int lastIndexOf = NetworkClient.zoneName.lastIndexOf('[');
		int lastIndexOf2;
		if ((lastIndexOf2 = NetworkClient.zoneName.lastIndexOf(']')) != -1)
			GameManager.playerTitle = NetworkClient.zoneName.substring(lastIndexOf + 1, lastIndexOf2);
		MainScreen.widgets[2].selected = 0;
		showMenuPanel = false;

		screenId = 38;
		MainScreen.widgets[42].setVisible(true);
		MainScreen.initHud();
	}

	/**
	 * Connects to the saved zone and prepares the player for the hero named in playerName; returns
	 * false when no hero is bound or something throws.
	 */
	public static boolean tryLogin() {
		resetSession();
		try {
			NetworkClient.chooseServer(NetworkClient.activeUrl = NetworkClient.zoneAddress);
			GameManager.initUnits();
			// Uses the first brackets, so "A[x][y]" gives "x". With no ']', substring(start, -1)
			// throws, and control goes to the catch below.
			int indexOf = NetworkClient.zoneName.indexOf('[');
			int indexOf2 = NetworkClient.zoneName.indexOf(']');
			GameManager.playerTitle = NetworkClient.zoneName.substring(indexOf + 1, indexOf2);
			if (playerName.equals("*")) {
				// "*" means the account has no hero: the slots are cleared, a dialog explains it
				// and the login menu is shown again.
				GameManager.heroSlots = null;
				MainScreen.clearSlots();
				GameManager.showDialog("Боец не совпадает с номером счета, выберите нормальный вход!");
				showLogin();
				return false;
			}
			GameManager.playerSprite.sprite = GameManager.spriteSheet.createState();
			GameManager.playerSprite.sprite.cache = GameManager.playerSprite;
			GameManager.playerSprite.kindId = GameManager.heroSlots[slotIndex].classId;

			tryLoadResources();
			requestLogin(4);

			showMenuPanel = false;
			MainScreen.widgets[42].setVisible(true);

			MainScreen.widgets[2].selected = 0;

			return true;
		} catch (Exception ex) {
			MenuForm.logException("", ex);
			// With a stored login and password, one fresh type-1 login against the account server
			// is tried; retried blocks another until switchScreen runs. Without credentials, a
			// password dialog appears and errorCode becomes 3.
			if (loginName != null && loginName.length() > 0 && password != null
					&& password.length() > 0) {
				if (!retried) {
					retried = true;
					NetworkClient.activeUrl = NetworkClient.serverAddress;
					NetworkClient.chooseServer(NetworkClient.serverAddress);
					MainScreen.restartTimer();
					requestLogin(1);
				}
			} else {
				GameManager.showDialog("Пароль не может быть пустым,введите повторно!");
				errorCode = 3;
			}
			return false;
		}

	}

	/**
	 * Draws the forum prompt. Each image loads on first use, and a failed load is retried on the
	 * next frame.
	 */
	private static void drawAdScreen(Graphics graphics) {
		graphics.setColor(GameConfig.colorGray);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (adImage == null)
			try {
				adImage = Image.createImage("/ad.png");
			} catch (IOException ex) {
				MenuForm.logException("", ex);
			}
		graphics.drawImage(adImage, screenWidth / 2, screenHeight / 2, 3);

		graphics.setColor(16777215);
		graphics.drawString("ХОТИТЕ ПОСЕТИТЬ ФОРУМ ИГРЫ ???",
				screenWidth / 2 - GameUtil.stateFlag * 3, 5, 20);

		if (companyImage == null)
			try {
				companyImage = Image.createImage("/company.png");
			} catch (IOException ex) {
				MenuForm.logException("", ex);
			}
		graphics.drawImage(companyImage, screenWidth / 2, screenHeight - 15, 3);

		MainScreen.widgets[0].setText("Да");
		MainScreen.widgets[0].paint(graphics);

		MainScreen.widgets[1].setText("Выход");
		MainScreen.widgets[1].paint(graphics);
	}

	/**
	 * Fills the shared list with server labels. The list height is 5 pixels plus one line per
	 * server, capped at five lines; 3 servers with 14-pixel lines give 47. The scroll bar is 20
	 * pixels shorter, and the notice is wrapped to the screen width less 20 pixels.
	 */
	private static void setupServerMenu() {

				MainScreen.widgets[4].setColumns(1);
					
				MainScreen.widgets[4].setColumnTitles(null);
				MainScreen.widgets[4].top = 28;
				MainScreen.widgets[5].top = 30;

				MainScreen.widgets[4].setItems(NetworkClient.textLabels);
				MainScreen.widgets[4]
						.setHeight(5+(MainScreen.countNonNull(MainScreen.widgets[4].items) > 5 ? (5 * GameUtil.lineHeight)
								: (MainScreen.countNonNull(MainScreen.widgets[4].items) * GameUtil.lineHeight)));
				MainScreen.widgets[5]
						.setHeight(MainScreen.widgets[4].getHeight() - 20);
				MainScreen.widgets[5].updateScrollBar();
				serverList = GameUtil.wrapColoredText(
						NetworkClient.adLoadingMessage, screenWidth - 20);

				// The notice starts 25 pixels below the list. The painter pins it 5 pixels below
				// the list instead when it fits.
				userListScroll = MainScreen.widgets[4].top
						+ MainScreen.widgets[4].getHeight() + 25;
			}

	/**
	 * Maps each gameSettings byte to its shown label and to the GameManager and GameUtil fields it
	 * drives. Example: gameSettings[1] = 2 labels pair 1 "Скрыть" and sets effectMode to 2.
	 */
	public static void applyGameSettings() {
		if (gameSettings != null) {
			for (int i = 0; i < gameSettings.length; i++) {
				switch (i) {
				default:						
					// Indices 3 to 7 and 9 are on/off values; index 3 uses its own pair of labels.
					// Every pass through here also copies index 3 into effectParam2 and sets
					// gameStarted from index 7 being 0.
					if (gameSettings[i] == 0){
						createMenuItems[i + (i + 1)] = ((i == 3) ? "Нормальный"
								: "Открыт");
					}else if (gameSettings[i] == 1){
						createMenuItems[i + (i + 1)] = (i == 3) ? "Тень" : "Закрыть";
					
					}
						GameManager.effectParam2 = gameSettings[3];
						GameManager.gameStarted = gameSettings[7] == 0;
					
					break;
				case 0:
					// A count of 0 or less is replaced by 40 before it is shown.
					gameSettings[0] = ((byte) (gameSettings[0] <= 0 ? 40
							: gameSettings[0]));
					createMenuItems[1] = String.valueOf(gameSettings[0]);
					break;
				case 1:
				case 2:
				case 8:
					if (gameSettings[i] == 0) {
						createMenuItems[i + (i + 1)] = (i == 8 ? "Высокий"
								: "Нормальный");
					} else if (gameSettings[i] == 1) {
						createMenuItems[i + (i + 1)] = (i == 8 ? "В" : "Тень");
					} else if (gameSettings[i] == 2) {
						createMenuItems[i + (i + 1)] = (i == 8 ? "Низкий"
								: "Скрыть");
					}
					GameManager.effectMode = gameSettings[1];
					GameManager.effectParam = gameSettings[2];
					// Index 8 maps to the text shadow level: 0 gives 9, 1 gives 2 and any other
					// value gives 1.
					GameUtil.textShadowLevel = ((byte) (gameSettings[8] != 0 ? gameSettings[8] == 1 ? 2
							: 1 : 9));
					break;
					
				}
			}
		} else {
			// Without a settings array, the defaults are written together with their labels; index
			// 9 starts at 1.
			gameSettings = new byte[gameSettingsCount];
			gameSettings[0] = 40;
			createMenuItems[1] = "40";

			gameSettings[1] = 0;
			createMenuItems[3] = "Нормальный";
			gameSettings[2] = 0;
			createMenuItems[5] = "Нормальный";
			gameSettings[3] = 0;
			createMenuItems[7] = "Нормальный";
			gameSettings[4] = 0;
			createMenuItems[9] = "Открыт";
			gameSettings[5] = 0;
			createMenuItems[11] = "Открыт";
			gameSettings[6] = 0;
			createMenuItems[13] = "Открыт";
			gameSettings[7] = 0;
			createMenuItems[15] = "Открыт";
			gameSettings[8] = 0;
			createMenuItems[17] = "Высокий";
			gameSettings[9] = 1;
			createMenuItems[19] = "Открыт";
		}
	}

	/**
	 * Maps each systemSettings byte to its label in optionsMenuItems. Index 0 sets pkMode (0 to
	 * 2), and pvpEnabled is true while index 1 is 0.
	 */
	public static void applySystemSettings() {
		if (systemSettings != null) {
			for (int i = 0; i < systemSettings.length; i++) {
				switch (i) {
				default:
					if (systemSettings[i] == 0)
						optionsMenuItems[i + (i + 1)] = "Открыт";
					else if (systemSettings[i] == 1)
						optionsMenuItems[i + (i + 1)] = "Закрыть";
					GameScreen.pvpEnabled = (systemSettings[1] == 0);
					GameScreen.hideNames = (systemSettings[2] == 0);
				
					GameScreen.hideNames = (systemSettings[3] == 0);
				
					GameScreen.hideNames = (systemSettings[4] == 0);
					
					GameScreen.hideNames = (systemSettings[5] == 0);
				                    
					break;
				case 0:
					if (systemSettings[0] == 0)
						optionsMenuItems[1] = "Обновить";
					else if (systemSettings[0] == 1)
						optionsMenuItems[1] = (" PK-режим");
					else if (systemSettings[0] == 2)
						optionsMenuItems[1] = "Лагерь";
					
					pkMode = systemSettings[0];
					break;
				}
			}
		} else {
			// Without a settings array, all six values default to 0 and their labels are set to
			// match.
			systemSettings = new byte[systemSettingsCount];
			systemSettings[0] = 0;
			optionsMenuItems[1] = "Обновить";
			systemSettings[1] = 0;
			optionsMenuItems[3] = "Открыт";
			systemSettings[2] = 0;
			optionsMenuItems[5] = "Открыт";
			systemSettings[3] = 0;
			optionsMenuItems[7] = "Открыт";
			systemSettings[4] = 0;
			optionsMenuItems[9] = "Открыт";
			systemSettings[5] = 0;
			optionsMenuItems[11] = "Открыт";
		}
	}

	/**
	 * Writes the raw bytes to the GSI store; loadSavedSession reads them back.
	 */
	public static void saveGameSettings() {
		if (gameSettings != null)
			GameUtil.saveRecord(gameSettingsStore, gameSettings);
	}

	public static void saveSystemSettings() {
		if (systemSettings != null)
			GameUtil.saveRecord(systemSettingsStore, systemSettings);
	}

	
	/**
	 * Changes the display setting on widget 4's selected row; the row index equals the setting
	 * index. Action 4 (left) steps back and any other action steps forward. The labels are updated
	 * here, but GameManager only sees the change after applyGameSettings.
	 */
	public static void changeGameSetting(byte action) {
		int slot;
		String[] labels;
		int index;
		String text;
		switch (slot = MainScreen.widgets[4].getIndex()) {
		case 1:
		case 2:
		case 8:
			if (action == 4) {
				// Three-way values: forward goes 0 to 1 to 2 to 0, and left goes 0 to 2.
				if (gameSettings[slot] == 0) {
					gameSettings[slot] = 2;
				} else {
					GameScreen.gameSettings[slot]--;
				}
			} else if (gameSettings[slot] == 2) {
				gameSettings[slot] = 0;
			} else {
				gameSettings[slot]++;
			}

			if (gameSettings[slot] == 0) {
				createMenuItems[slot + (slot + 1)] = ((slot == 8) ? "Высокий"
						: "Нормальный");
			} else if (gameSettings[slot] == 1) {
				createMenuItems[slot + (slot + 1)] = ((slot == 8) ? "В" : "Тень");
			} else if (gameSettings[slot] == 2) {
				createMenuItems[slot + (slot + 1)] = ((slot == 8) ? "Низкий"
						: "Скрыть");
			}
			return;
		case 0:
			// Left goes 40, 30, 20, 10, 5 and back to 40; right runs the other way. A value
			// outside the list becomes 40 on left and 10 on right.
			if (action == 4) {
				if (gameSettings[0] == 40) {
					gameSettings[0] = 30;
				} else if (gameSettings[0] == 30) {
					gameSettings[0] = 20;
				} else if (gameSettings[0] == 20) {
					gameSettings[0] = 10;
				} else if (gameSettings[0] == 10) {
					gameSettings[0] = 5;
				} else {
					gameSettings[0] = 40;
				}
			} else if (gameSettings[0] == 40) {
				gameSettings[0] = 5;
			} else if (gameSettings[0] == 30) {
				gameSettings[0] = 40;
			} else if (gameSettings[0] == 20) {
				gameSettings[0] = 30;
			} else if (gameSettings[0] == 10) {
				gameSettings[0] = 20;
			} else {
				gameSettings[0] = 10;
			}

			if (gameSettings[0] == 40) {
				labels = createMenuItems;
				index = 1;
				text = "40";
			} else if (gameSettings[0] == 30) {
				labels = createMenuItems;
				index = 1;
				text = "30";
			} else if (gameSettings[0] == 20) {
				labels = createMenuItems;
				index = 1;
				text = "20";
			}else if (gameSettings[0] == 10) {
				labels = createMenuItems;
				index = 1;
				text = "10";
			} else if (gameSettings[0] == 5) {
				labels = createMenuItems;
				index = 1;
				text = "5";
			} else {
				return;
			}
			break;
		default:
			// Every other row toggles between 0 and 1; row 3 uses "Нормальный"/"Тень" as its
			// labels.
			GameScreen.gameSettings[slot] = ((byte) (GameScreen.gameSettings[slot] == 0 ? 1 : 0));

			if (gameSettings[slot] == 0) {
				createMenuItems[slot + (slot + 1)] = ((slot == 3) ? "Нормальный"
						: "Открыт");

				return;
			} else if (gameSettings[slot] == 1) {
				labels = createMenuItems;
				index = slot + (slot + 1);
				text = ((slot == 3) ? "Тень" : "Закрыть");
			} else {
				return;
			}
			break;
		}
		labels[index] = text;
	}

	/**
	 * Same stepping rules for system settings: row 0 cycles through 0..2, and the other rows
	 * toggle between 0 and 1.
	 */
	public static void changeSystemSetting(byte action) {
		int slot;
		switch (slot = MainScreen.widgets[4].getIndex()) {
		case 0:
			
			if (action == 4) {
				if (systemSettings[0] == 0) {
					systemSettings[0] = 2;
				} else {
					systemSettings[0]--;
				}
			} else if (systemSettings[0] == 2) {
				systemSettings[0] = 0;
			} else {
				systemSettings[0]++;
			}
			if (systemSettings[0] == 0) {
				optionsMenuItems[1] = "Обновить";
			} else if (systemSettings[0] == 1) {
				optionsMenuItems[1] = (" PK-режим");
			} else if (systemSettings[0] == 2) {
				optionsMenuItems[1] = "Лагерь";
			}
			break;
		default:
			systemSettings[slot] = ((byte) (systemSettings[slot] == 0 ? 1 : 0));
			if (systemSettings[slot] == 0) {
				optionsMenuItems[slot + (slot + 1)] = "Открыт";
				return;
			} else if (systemSettings[slot] == 1) {
				optionsMenuItems[slot + (slot + 1)] = "Закрыть";
			}
			break;
		}

	}

	/**
	 * Paints the display settings screen (43) from the shared list widgets.
	 */
	public static void drawSettings(Graphics graphics) {
		graphics.setColor(GameConfig.colorGray);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		MainScreen.drawTitleBar(graphics, "Параметры дисплея", 0, 0, screenWidth);
		MainScreen.drawBottomBar(graphics, "Левая и правая клавиши,изменить параметры");
		MainScreen.widgets[4].paint(graphics);
		MainScreen.widgets[5].paint(graphics);
	}

	public static void drawOptions(Graphics graphics) {
		graphics.setColor(GameConfig.colorGray);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		MainScreen.drawTitleBar(graphics, "Настройки", 0, 0, screenWidth);
		MainScreen.drawBottomBar(graphics, "");
		MainScreen.widgets[4].paint(graphics);
		MainScreen.widgets[5].paint(graphics);
	}

	/**
	 * Returns to the login menu in mode 1, with the last zone name scrolling in a centred strip
	 * and the cursor on the login row (2).
	 */
	public static void showLogin() {

				MainScreen.activeTimer.init(
						GameUtil.concatTrimmed("Последний вход:", NetworkClient.zoneName),
						screenWidth / 2
								- GameUtil.smallFont.stringWidth(GameUtil.concatTrimmed("Последний вход:", NetworkClient.zoneName)) / 2,
						90 + (screenHeight - 120) / 5, screenWidth - 40,
						GameUtil.lineHeight + 2, 2, 2, 50, 1);
				MainScreen.activeTimer.setAlign(2);
				switchScreen((byte) 1);
				screenId = 34;
				menuCursor = 2;
				MainScreen.widgets[0]
						.setText("Да");
				updateHintText();
			}

	/**
	 * Drops image caches, hero slots and the player object. Until they are rebuilt,
	 * GameManager.heroSlots and playerSprite are null.
	 */
	public static void clearLevelData() {
		GameManager.imageCache.clear();
		GameManager.cacheB.clear();
		GameManager.heroSlots = null;
		GameManager.playerSprite = null;
		if (MainScreen.activeForm != null)
			MainScreen.activeForm.images = null;
	}

	public static void refreshSlots() {
		if (GameManager.heroSlots != null)
			for (int slot = 0; slot < GameManager.heroSlots.length; slot++) {
				if (GameManager.heroSlots[slot] != null) {
					if (GameManager.heroSlots[slot].ids != null)
						GameManager.heroSlots[slot].loadImages();

					// loadImages runs a second time even when the guarded call above already
					// ran, so it must be safe to call twice.
					GameManager.heroSlots[slot].loadImages();
					// Each hero restarts sequence 4 with anchor 2, the same pose the hero screen
					// uses for the draft.
					GameManager.heroSlots[slot].sprite.playSequence(4, -1);
					GameManager.heroSlots[slot].sprite.anchor = 2;
				}
			}
	}

	/**
	 * Returns the first slot holding a hero with a non-empty name, or -1 when no slot does.
	 */
	public static int findFirstNamedSlot() {
		if (GameManager.heroSlots != null) {
			for (int slot = 0; slot < GameManager.heroSlots.length; slot++) {
				if ((GameManager.heroSlots[slot] != null)
						&& (GameManager.heroSlots[slot].name != null)
						&& (!GameManager.heroSlots[slot].name.equals("")))
					return slot;
			}

		}
		return -1;
	}

	/**
	 * Turns the last released tap into an action, or acts on it directly. Taps only count while
	 * MainScreen.inputLocked is true, the same gate that keyPressed uses.
	 */
	private static void handlePointerTap() {
		int tapX = pointerX;
		int tapY = pointerY;
		if (tapX > 0 && tapY > 0) {
			if (MainScreen.inputLocked) {
				// The on-screen pad covers 130x130 pixels around (menuX, menuY) and works only
				// when gameSettings[9] is 0. Inside it, the 26x26 box at the pad point means fire,
				// and the boxes right, below, left and above it mean 2, 3, 4 and 1.
				if (isInRect(GameManager.menuX - 65,
						GameManager.menuY - 65, 130, 130, tapX,
						tapY) && gameSettings[9] == 0) {
					int cx = GameManager.menuX;
					int cy = GameManager.menuY;
					if (isInRect(cx, cy, 26, 26, tapX, tapY)) {
						GameManager.drawArrow(gameGraphics, 8);
						pendingAction = 8;
						return;
					}
					if (isInRect(cx + 26, cy - 12, 44, 50, tapX, tapY)) {
						GameManager.drawArrow(gameGraphics, 2);
						pendingAction = 2;
						return;
					}
					if (isInRect(cx - 12, cy + 26, 50, 44, tapX, tapY)) {
						GameManager.drawArrow(gameGraphics, 3);
						pendingAction = 3;
						return;
					}
					if (isInRect(cx - 44, cy - 12, 44, 50, tapX, tapY)) {
						GameManager.drawArrow(gameGraphics, 4);
						pendingAction = 4;
						return;
					}
					if (isInRect(cx - 12, cy - 44, 50, 44, tapX, tapY)) {
						GameManager.drawArrow(gameGraphics, 1);
						pendingAction = 1;
						return;
					}
				}

				// noBlock is 0 only in unpaused play (mode 3), outside gameState 2, with no
				// dialog, targeting, tip, countdown or menu open. That case uses the HUD and world
				// branch; everything else uses the menu branch below.
				int blocked;
				if (mode == 3 && !paused) {
					blocked = 1;
					if (GameManager.gameState == 2) {
						blocked = 0;
					}
				} else {
					blocked = 0;
				}
				int noBlock;
				if ((noBlock = ((!(GameManager.dialogOpen || GameManager.targetingMode
						|| GameManager.tipVisible || GameManager.countdownActive || GameManager.menuOpen) && blocked != 0) ? 0
						: 1)) == 0) {

					// Taps on the chat lines under the top-left box open the chat (-23) and mark a
					// drag in progress.
					if ((GameManager.playerSprite != null)
							&& (GameManager.chatLines != null)
							&& (GameManager.chatLines.length > 1)
							&& isInRect(0, 22, 74,
									(GameUtil.lineHeight + 22) * (GameManager.chatLines.length - 1),
									tapX, tapY)) {
						MainScreen.applyCommand(-23);
						MainScreen.dragging = true;
						return;
					}
					if (MainScreen.countNonNull(GameManager.playerSlots) > 0) {
						// Each hit player slot is selected and sends command -31; the loop keeps
						// going, so the last slot hit stays selected.
						for (int i = 0; i < MainScreen.countNonNull(GameManager.playerSlots); i++)
							if (GameManager.playerSlots[i].checkHit()) {
								GameManager.selectedSlot = i;
								MainScreen.applyCommand(-31);
							}
					}
					// The bottom bar catches taps up to 15 pixels below the screen edge, so taps
					// on the very edge still count.
					if (isInRect(0, screenHeight - bottomBarHeight, screenWidth,
							bottomBarHeight + 15, tapX, tapY)) {
						handleBottomButtons(tapX, tapY);
						return;

					}
					// A row of 40x40 buttons sits just above the bar. Measured from the right: -40
					// sends -30, -80 gives action 57, -120 sends -27 and -160 sends -14. The
					// button at the left corner gives action 35.
					if (isInRect(screenWidth - 80,
							screenHeight - bottomBarHeight - 40, 40, 40, tapX,
							tapY)) {
						pendingAction = 57;
						return;
					}
					if (isInRect(screenWidth - 160,
							screenHeight - bottomBarHeight - 40, 40, 40, tapX,
							tapY)) {
						MainScreen.applyCommand(-14);
						return;
					}
					if (isInRect(screenWidth - 40,
							screenHeight - bottomBarHeight - 40, 40, 40, tapX,
							tapY)) {
						MainScreen.applyCommand(-30);
						MainScreen.dragging = true;
						return;
					}
					if (isInRect(0, screenHeight - bottomBarHeight - 40, 40, 40,
							tapX, tapY)) {
						pendingAction = 35;
						return;
					}
					if (isInRect(screenWidth - 120,
							screenHeight - bottomBarHeight - 40, 40, 40, tapX,
							tapY)) {
						MainScreen.applyCommand(-27);
						return;
					}
					if (isInRect(0, 0, 74, 22, tapX,
							tapY)) {
						MainScreen.applyCommand(-18);
						MainScreen.dragging = true;
						return;
					}
					if (isInRect(screenWidth - 48, 0, 48, 48,
							tapX, tapY)) {
						MainScreen.applyCommand(-44);
						MainScreen.dragging = true;
						return;
					}
					// A tap in the world view while free to move either fires at the current
					// target, if the target contains the point, or walks to the tap. Screen points
					// gain the view offset, so a tap at x 100 with viewLeft 300 walks to 400.
					if (isInRect(0, 0, screenWidth, GameManager.viewBottom,
							tapX, tapY) && noBlock == 0 && GameManager.gameState == 1
							&& GameManager.playerSprite.isMovable) {

						if (Actor.isTargetLocked)
							return;
						if ((GameManager.playerSprite.target != null)
								&& (GameManager.playerSprite.target.containsPoint(tapX,
										tapY))) {
							pendingAction = 8;
							return;
						}

						// Walking cancels any queued skill, and a tap during follow ends following
						// with a notice.
						Player.queuedSkill = -1;

						GameManager.playerSprite.moveTo(
								tapX + GameManager.viewLeft,
								tapY + GameManager.viewTop);
						if (GameManager.playerSprite.inMoveMode)
							GameManager.playerSprite.setAction(3);
						if (Player.isFollowing) {
							Player.isFollowing = false;
							ScriptParser.queueNotice("Вы должны оставить для подражания!");
						}
					}
					// While the player cannot move, an unused tap counts as fire.
					if (!GameManager.playerSprite.isMovable) {
						pendingAction = 8;
						return;
					}
				} else {
					if (mode == 1) {
						// On menu screens an open tip dialog takes the tap first, through its own
						// buttons, widgets 39 and 40.
						if (GameManager.tipVisible) {
							handleButtonTap(39, tapX, tapY);
							return;
						}
						switch (screenId) {
						case 28:
						case 42:
							handleButtonTap(0, tapX, tapY);
							return;
						case 30:
							handleButtonTap(0, tapX, tapY);
							return;
						case 31:
							// The splash takes a tap anywhere as fire; a hit on a soft button then
							// replaces it.
							if (isInRect(0, 0, screenWidth, screenHeight, tapX,
									tapY))
								pendingAction = 8;
							handleButtonTap(0, tapX, tapY);
							return;
						case 32:
							handleListScroll(4, tapX, tapY);
							// Fire is set first, and a hit on a soft button then overrides it.
							pendingAction = 8;
							handleButtonTap(0, tapX, tapY);
							return;
						case 34:
							// Finds the login menu row from y. Rows 0 and 1 use (y - 32) / rowGap,
							// and later rows start after lineHeight + 2 * rowGap. (lineHeight +
							// lineHeight >> 1) equals lineHeight, since + binds before >>. At 320
							// pixels tall with 14-pixel lines, rowGap is 34: y 60 gives row 0, y
							// 150 gives (150 - 82) / 34 + 2 = 4, and anything past row 7 is capped
							// at 7.
							if (tapY > 30 && tapY < screenHeight - 30) {
								int rowGap = (screenHeight - GameUtil.lineHeight * 3) >> 3;
								if ((menuCursor = ((byte) (tapY > (GameUtil.lineHeight + GameUtil.lineHeight >> 1) + (rowGap << 1) ? (tapY - ((GameUtil.lineHeight + GameUtil.lineHeight >> 1) + (rowGap << 1)))
										/ rowGap + 2
										: (tapY - 32) / rowGap))) >= 7) {
									menuCursor = 7;
								}
								pendingAction = 8;

							}
							handleButtonTap(0, tapX, tapY);
							return;
						case 38: {
							int panelShift = 0;
							if (screenWidth > 240)
								panelShift = (screenWidth - 240) / 2;
							if (!creatingCharacter) {
								// Above y 114 the slot follows the frames drawn at x 88 + shift
								// and 158 + shift. setCursor turns a second tap on the same slot
								// into fire.
								if ((tapX < panelShift + 88) && (tapY < 114))
									slotIndex = 0;
								else if ((tapX > panelShift + 88) && ( tapX < panelShift + 158) && (tapY < 114))
									slotIndex = 1;
								else {
									if ((tapX <= panelShift + 158) || (tapY >= 114)) {
										// Below the slots, a tap on the zone row steps the zone
										// back; any other tap goes to the soft buttons.
										if ((tapY > 123 + 2 * GameUtil.lineHeight)
												&& (tapY < 123 + 3
														* GameUtil.lineHeight
														+ (MainScreen.iconImage
																.getHeight() << 1))) {
											pendingAction = 1;
											return;
										}
										handleButtonTap(0, tapX, tapY);
										return;
									}
									slotIndex = 2;
								}
								setCursor(slotIndex);
								MainScreen.cursor = slotIndex;
							} else {
								// In the picker, tapping the gender or class row selects it and
								// sends left, which changes its value. Tapping inside the selected
								// slot's frame sends fire, which opens the name form.
								if ((tapY > 123 + 1 * GameUtil.lineHeight)
										&& (tapY < 123 + 2 * GameUtil.lineHeight)
										&& (GameManager.heroSlots[slotIndex] == null)) {
									createFieldIndex = 1;
									pendingAction = 4;
								} else if ((tapY > 123)
										&& (tapY < 123 + GameUtil.lineHeight)
										&& (GameManager.heroSlots[slotIndex] == null)) {
									createFieldIndex = 0;
									pendingAction = 4;
								}
								if ((tapX > 18 + 70 * slotIndex + panelShift)
										&& (tapX < 88 + 70 * slotIndex
												+ panelShift) && (tapY < 114)) {
									pendingAction = 8;
								}
							}
							handleButtonTap(0, tapX, tapY);
							return;
						}
						case 39:
							// Pop-up rows start below the menuCell header; the row is (y - top -
							// header) / rowHeight.
							if ((tapY > MainScreen.widgets[3].top
									+ Widget.menuCell.getHeight())
									&& (tapY < MainScreen.widgets[3].top
											+ MainScreen.widgets[3].rowHeight
											* MainScreen.widgets[3].items.length
											+ (Widget.menuCell.getHeight() << 1))) {
								MainScreen.widgets[3].selected = (tapY
										- MainScreen.widgets[3].top - Widget.menuCell
										.getHeight())
										/ MainScreen.widgets[3].rowHeight;
								pendingAction = 8;
							}
							handleButtonTap(0, tapX, tapY);
							return;
						case 43:
							handleListScroll(4, tapX, tapY);
							// Taps in the value column (right half) of the settings list send
							// left, which steps that setting.
							if ((tapX > screenWidth >> 1) && (tapX < screenWidth) && (tapY > 30)
									&& (tapY < MainScreen.widgets[4].getHeight() + 30)) {
								pendingAction = 4;
							}
							handleButtonTap(0, tapX, tapY);
							return;
						default:
							return;
						}
					}
					if (mode == 3) {
						if (!GameManager.inBattle) {

							// Outside battle in play, storyStep decides which single hotspot
							// counts, mostly a 40x40 box at the right just above three text lines.
							// Step 6 takes the whole screen as right.
							switch (GameManager.storyStep) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 9:
							case 10:
							case 11:
								if (isInRect(screenWidth - 40,
										(screenHeight - GameUtil.lineHeight
												* 3 - 46), 40, 40, tapX, tapY)) {
									pendingAction = 8;
									return;
								}
								break;
							case 6:
								if (isInRect(0, 0, screenWidth, screenHeight,
										tapX, tapY)) {
									pendingAction = 2;
									return;
								}
								break;
							case 7:
								if (isInRect(screenWidth - 40,
										(screenHeight - GameUtil.lineHeight
												* 3 - 46), 40, 40, tapX, tapY)) {
									pendingAction = 54;
									return;
								}
								break;
							case 8:
								if (isInRect(screenWidth - 40,
										(screenHeight - GameUtil.lineHeight
												* 3 - 46), 40, 40, tapX, tapY))
									pendingAction = 49;
								break;
							default:
								break;
							}

							return;
						}
						if (GameManager.targetingMode) {
							// While targeting, taps go to the slider made of widget 35 and its
							// list, widget 36.
							handleSliderTap(35, tapY);
							return;
						}
						if (GameManager.countdownActive)
							return;
						if (GameManager.tipVisible) {
							handleButtonTap(39, tapX, tapY);
							return;
						}
						if (GameManager.menuOpen) {
							if (MainScreen.dialogOpen) {
								switch (MainScreen.subState) {
								case 11:
									// Column picker with seven cells, centred in widget 20. With
									// cellSize 30 on a 240-pixel screen the offset is (240 - 210)
									// >> 1 = 15, so x = left + 15 + 95 picks column 3. The result
									// is clamped to 0..6.
									if ((tapY > MainScreen.widgets[20].top + 25)
											&& (tapY < MainScreen.widgets[20].top + 25 + MainScreen.cellSize)) {
										setCursor(MainScreen.columnIndex = (MainScreen.columnIndex = (tapX
												- MainScreen.widgets[20].left - (screenWidth - MainScreen.cellSize * 7 >> 1))
												/ MainScreen.cellSize) < 0 ? 0
												: MainScreen.columnIndex > 6 ? 6 : MainScreen.columnIndex);
										MainScreen.cursor = MainScreen.columnIndex;
										break;
									}
									if ((tapY > MainScreen.widgets[20].top + 25 + MainScreen.cellSize)
											&& (tapY < MainScreen.widgets[20].top + 50 + MainScreen.cellSize)) {
										MainScreen.subState = 13;
									}

									break;
								case 12:
									if (MainScreen.mode == -17) {
										handleScrollTap(tapX, tapY);
										handleButtonTap(0, tapX, tapY);
										return;
									}
									handleListTap(26, tapX, tapY);
									break;
								case 13:
									if ((tapY > MainScreen.widgets[20].top + 25 + MainScreen.cellSize)
											&& (tapY < MainScreen.widgets[20].top + 50 + MainScreen.cellSize)) {
										GameMidlet.showFormWithText(
												(byte) 1, null,
												"Введите число монет,пожертв");
										break;
									}
									MainScreen.subState = 11;
									break;
								default:
									break;
								}

								// Menu dialogs use widgets 21 and 22 as their soft buttons.
								handleButtonTap(21, tapX, tapY);
								return;
							}

							switch (MainScreen.mode) {
							case -62:
								if (MainScreen.mailState == 0 && isInRect(27, 58, 30, 30, tapX, tapY))
									pendingAction = 8;
								else if (MainScreen.mailState == 0
										&& isInRect(0, 148,
												screenWidth, screenHeight - 178, tapX, tapY))
									handleListScroll(4, tapX, tapY);
								else if (MainScreen.mailState == 2)
									handleListTap(19, tapX, tapY);
								else if (MainScreen.mailState == 3)
									handleButtonTap(21, tapX, tapY);
								handleButtonTap(0, tapX, tapY);
								break;
							case -61:
								if (MainScreen.mailMode == 1)
									handleListTap(19, tapX, tapY);
								handleButtonTap(0, tapX, tapY);
								break;
							case -58:
							case -52:
							case -51:
							case -40:
							case -34:
							case -32:
							case -27:
							case -14:
								handleListTap(2, tapX, tapY);
								return;
							case -56:
								handleButtonTap(0, tapX, tapY);
								if (MainScreen.skillMode == 1) {
									handleListScroll(4, tapX, tapY);
									return;
								}
								handleListTap(19, tapX, tapY);
								return;
							case -55:
								handleListScroll(4, tapX, tapY);
								if (tapX > (screenWidth >> 1) && tapX < screenWidth
										&& tapY > 30
										&& tapY < MainScreen.widgets[4].getHeight() + 30) {
									pendingAction = 4;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -54:
								handleListScroll(4, tapX, tapY);
								if (tapX > (screenWidth >> 1) && tapX < screenWidth
										&& tapY > 30
										&& tapY < MainScreen.widgets[4].getHeight() + 30) {
									pendingAction = 4;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -53:
								handleListScroll(4, tapX, tapY);
								break;
							case -50:
							case -11:
							case -2:
								switch (MainScreen.tradeState) {
								case 11:
									if (MainScreen.tradeMode != 1 && MainScreen.tradeMode != 3) {
										handleScrollTap(tapX, tapY);
										handleButtonTap(0, tapX, tapY);
										return;
									}
									handleListScroll(4, tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								case 12:
									handleListTap(3, tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								case 15:
									if (tapX > (screenWidth >> 1) - 2
											&& tapX < (screenWidth >> 1) + 60
											&& tapY > MainScreen.widgets[20].top
													+ 5 + GameUtil.lineHeight
											&& tapY < MainScreen.widgets[20].top + 7
													+ 2 * GameUtil.lineHeight)
										GameMidlet.showFormWithText(
												(byte) 1, null,
												"Введите число сделок");
									handleButtonTap(21, tapX, tapY);
									return;
								case 18:
									handleButtonTap(0, tapX, tapY);
									return;
								case 55:
									handleButtonTap(21, tapX, tapY);
									return;
								default:
									break;
								}
								break;
							case -49:

								switch (MainScreen.guildState) {
								case 122:
									if (!MainScreen.guildFlag) {
										if (tapY > 30 && tapY < screenHeight - 30)
											pendingAction = 8;
										break;
									}
									handleButtonTap(21, tapX, tapY);
									return;
								case 123:
								case 124:
									if (tapY > 120 - GameUtil.lineHeight
											&& tapY < 120) {
										MainScreen.widgets[42]
												.setVisible(false);
										pendingAction = 8;
										break;
									}
									if (tapY > 120) {
										MainScreen.widgets[42]
												.setVisible(true);
										handleListTap(42, tapX, tapY);
									}
									break;
								default:
									break;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -48:
								switch (MainScreen.rankTab) {
								case 0:
									handleListTap(34, tapX, tapY);
									break;
								case 1:
									handleListTap(43, tapX, tapY);
									break;
								case 2:
									handleListTap(15, tapX, tapY);
									break;
								default:
									break;
								}
								break;
							case -47:
								handleListScroll(4, tapX, tapY);
								break;
							case -45: {
								if (MainScreen.equipState != -46) {

									// Equipment: the upper grid has 8 columns and 2 rows from y
									// 56, with index = column + row * 8. The lower grid has 3
									// columns and starts at index 16, and all indices are clamped
									// to 0..27. With cellSize 24 at 240 wide, a tap at (60, 90)
									// gives (60 - 10) / 24 + (34 / 24) * 8 = 10.
									if (tapY > 56
											&& tapY < 56 + 2 * MainScreen.cellSize
											&& tapX < screenWidth / 2 - 100
													+ 8 * MainScreen.cellSize) {
										MainScreen.equipCursor = ((byte) ((tapX - (screenWidth / 2 - 110)) / MainScreen.cellSize + ((tapY - 56) / MainScreen.cellSize << 3)));
									} else if (tapY > 56 + 2 * MainScreen.cellSize
											&& tapY < 66 + 6 * MainScreen.cellSize
											&& tapX < screenWidth / 2 - 100
													+ 8 * MainScreen.cellSize) {
										int col = (tapX - (screenWidth >> 1) - 35)
												/ MainScreen.cellSize;
										MainScreen.equipCursor = ((byte) ((tapY - 66 - 2 * MainScreen.cellSize)
												/ MainScreen.cellSize * 3 + (col < 0 ? 0 : col) + 16));
									}
									if (MainScreen.equipCursor < 0)
										MainScreen.equipCursor = 0;
									else if (MainScreen.equipCursor > 27)
										MainScreen.equipCursor = 27;
									setCursor(MainScreen.equipCursor);
									MainScreen.cursor = MainScreen.equipCursor;
									break;
								}
								byte column;
								int clamped;
								// Belt view: the column counts from the right, 7 minus the cell
								// offset, and is clamped to 0..nearbyCount - 1.
								MainScreen.beltCursor = (byte) (clamped = (column = (byte) (7 - (tapX - (screenWidth >> 1)
										- 40 + 8 * MainScreen.cellSize)
										/ MainScreen.cellSize)) > Player.nearbyCount - 1 ? Player.nearbyCount - 1
										: column < 0 ? 0 : (int) column);
								setCursor(clamped);
								MainScreen.cursor = MainScreen.beltCursor;
								break;
							}
							case -44: {
								handleButtonTap(0, tapX, tapY);
								int count = MainScreen.mapNodes.size();
								// Each map node has a 50x36 hit box starting 20 pixels left and 10
								// above it. A hit centres the map on that node; every node is
								// checked, so the last overlapping one wins.
								for (byte i = 0; i < count; i++) {
									int left = MainScreen.nodeX(i)
											+ MainScreen.mapOffsetX - 20;
									int top = MainScreen.nodeY(i)
											+ MainScreen.mapOffsetY - 10;
									if ((tapX > left) && (tapX < left + 50) && (tapY > top) && (tapY < top + 36)) {
										MainScreen.mapNodeIndex = i;
										MainScreen.mapScrollX = screenWidth / 2 - MainScreen.nodeX(i);
										MainScreen.mapScrollY = screenHeight / 2 - MainScreen.nodeY(i);
										setCursor(i);
										MainScreen.cursor = i;
									}

								}

								return;
							}
							case -31:
								switch (MainScreen.cellMenuMode) {
								case 21: {
									int entryCount = MainScreen.countNonNull(GameManager.playerSlots[GameManager.selectedSlot].items);
									// List of 27-pixel rows; a tap outside them backs out.
									if (tapY > MainScreen.widgets[9].top && tapY < MainScreen.widgets[9].top + entryCount * 27) {
										setCursor(MainScreen.cellRow = (tapY - MainScreen.widgets[9].top) / 27);
										MainScreen.cursor = MainScreen.cellRow;
										return;
									}
									pendingAction = -7;
									return;
								}
								case 22: {
									int entryCount = MainScreen.countNonNull(GameManager.playerSlots[GameManager.selectedSlot].items);
									// Strip of 27-pixel columns; tapping the current column again
									// confirms. The small box at the widget's top right backs out,
									// and any other tap confirms.
									if (tapX > MainScreen.widgets[9].left && tapX < MainScreen.widgets[9].left + entryCount * 27) {
										MainScreen.cellColumn = (tapX - MainScreen.widgets[9].left) / 27;
										if (MainScreen.cursor == MainScreen.cellColumn)
											pendingAction = -6;
										MainScreen.cursor = MainScreen.cellColumn;
										return;
									}
									if (isInRect(
											MainScreen.widgets[9].left + 150 - (GameUtil.stateFlag << 1),
											MainScreen.widgets[9].top + GameUtil.stateFlag,
											GameUtil.stateFlag << 1, GameUtil.stateFlag, tapX, tapY)) {
										pendingAction = -7;
										return;
									}
									pendingAction = -6;
									break;
								}
								default:
									break;
								}
								return;
							case -30:
								switch (MainScreen.socialState) {
								case 61:
									if (tapY > 30 && tapY < 30 + GameUtil.lineHeight) {
										// Tab from x: with 240 pixels and 4 tabs, x 130 gives 130
										// / 60 = 2.
										MainScreen.activeTab = tapX / (screenWidth / MainScreen.tabNames.length);
										MainScreen.refreshTab();
										break;
									}
									if ((tapY > 30 + GameUtil.lineHeight) && (tapY < screenHeight - 30)) {
										if (MainScreen.cardLabels[MainScreen.activeTab][0] != null) {
											// Above the selected item scrolls up, below it scrolls
											// down, and on it confirms. When lineOffset has
											// reached the last row that fits, a tap scrolls down.
											if (tapY < 55 + MainScreen.lineOffset * GameUtil.lineHeight) {
												pendingAction = 1;
												break;
											}
											if (tapY > 55 + MainScreen.lineOffset
													* GameUtil.lineHeight + GameUtil.lineHeight
													* MainScreen.getSelectedItemLength()) {
												pendingAction = 3;
												break;
											}
											if (MainScreen.lineOffset == (screenHeight - 55)
													/ GameUtil.lineHeight) {
												pendingAction = 3;
												break;
											}
											pendingAction = 8;
										}
										break;
									}
									if (isInRect(GameUtil.stateFlag << 2, screenHeight - 30,
											screenWidth - (GameUtil.stateFlag << 3), 30, tapX, tapY)) {
										pendingAction = 48;
										return;
									}
									break;
								case 62:
									handleListTap(24, tapX, tapY);
									return;
								case 63:
									handleListTap(25, tapX, tapY);
									return;
								case 64: {
									// Icon grid of 26-pixel cells from (20, 20), clamped to the 18
									// icons (0..17).
									int cols = (screenWidth - 20) / 26;
									if (isInRect(0, 0,
											screenWidth, 15 + 26 * GameUtil.ceilDiv(18, cols),
											tapX, tapY)) {
										setCursor(MainScreen.iconIndex = (MainScreen.iconIndex = (tapX - 20) / 26
												+ (tapY - 20) / 26 * cols) < 0 ? 0
												: MainScreen.iconIndex > 17 ? 17 : MainScreen.iconIndex);
										MainScreen.cursor = MainScreen.iconIndex;
									}
									break;
								}
								case 66: {
									int column;
									int clamped;
									MainScreen.amountIndex = clamped = (column = (tapX - 130) / MainScreen.cellSize) < 0 ? 0
											: column > 2 ? 2 : column;
									break;
								}
								default:
									break;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -28:
								if (tapY > 30 && tapY < screenHeight - 30) {
									// One task per text line from y 30, capped at the last task.
									MainScreen.taskIndex = (tapY - 30) / GameUtil.lineHeight;
									int last = MainScreen.taskNames.length - 1;
									MainScreen.taskIndex = MainScreen.taskIndex >= last ? last
											: MainScreen.taskIndex;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -26: {
								int slot = 0;
								// Equipment slots: boxes 0, 1 and 2 are fixed, and taps in the
								// grid from y 113 give two slots per 25-pixel row starting at 3.
								// The result is clamped to 0..2 * equipSlots + 2, and tapping the
								// current slot confirms.
								if (isInRect(screenWidth - (GameUtil.stateFlag << 2) - 30, 113,
												(GameUtil.stateFlag << 2) + 16, 100, tapX, tapY)) {
									slot = ((tapY - 113) / 25 << 1)
											+ (tapX - screenWidth + (GameUtil.stateFlag << 2) + 30) / 
													((GameUtil.stateFlag << 1) + 8) + 3;
								} else if (isInRect(screenWidth - (GameUtil.stateFlag << 2) - 30,
										38, (GameUtil.stateFlag << 2) + 16, 25, tapX,
										tapY)) {
									slot = 0;
								} else if (isInRect(screenWidth - (GameUtil.stateFlag << 2) - 30,
										63, (GameUtil.stateFlag << 1) + 8, 25, tapX,
										tapY)) {
									slot = 1;
								} else if (isInRect(screenWidth - (GameUtil.stateFlag << 1) - 15,
										63, (GameUtil.stateFlag << 1) + 8, 25, tapX,
										tapY)) {
									slot = 2;
								}
								int maxSlot = (MainScreen.countNonNull(MainScreen.equipSlots) << 1) + 2;
								if ((MainScreen.equipSlotIndex = slot < 0 ? 0 : slot > maxSlot ? maxSlot : slot) == MainScreen.cursor)
									pendingAction = 8;
								MainScreen.cursor = MainScreen.equipSlotIndex;

								handleButtonTap(0, tapX, tapY);
								return;
							}
							case -25:

								// The strip from y 30 to 60 pages the team view: its left half
								// sends left and its right half sends right.
								if ((tapY > 30)
										&& (tapY < 60)
										&& (tapX < screenWidth >> 1)) {
									pendingAction = 4;
									return;
								}
								if ((tapY > 30)
										&& (tapY < 60)
										&& (tapX < screenWidth)) {
									pendingAction = 2;
									return;
								}
								switch (MainScreen.teamState) {
								case 3:
									handleListScroll(4, tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								case 4:
									handleListTap(19, tapX, tapY);
									return;
								default:
									return;
								}
							case -24:
							case -23:
								if ((MainScreen.teamMode != 21) && (MainScreen.teamState != 4)) {
									handleListScroll(4, tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								}
								handleListTap(19, tapX, tapY);
								return;
							case -22:
								handleListTap(44, tapX, tapY);
								return;
							case -20:
								switch (MainScreen.friendState) {
								case 61:
									if ((tapY < 52) && (tapY > 30)) {
										pendingAction = 4;
										break;
									}
									if ((tapY > 52) && (tapY < screenHeight - 30))
										handleListScroll(4, tapX, tapY);
									break;
								case 64:
									handleListTap(19, tapX, tapY);
									return;
								default:
									break;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -19:
								if (MainScreen.shopState == 52) {
									handleListTap(19, tapX, tapY);
									return;
								}
								if ((MainScreen.shopState != 51) && (MainScreen.shopState != 53)
										&& (MainScreen.shopState != 54)) {
									if (MainScreen.shopState == 56)
										handleButtonTap(21, tapX, tapY);
								} else {
									int row = tapY;
									int col = tapX;
									// Shop tab from x in thirds of the screen, capped at 2;
									// changing tab resets the item index.
									if ((row > 30) && (row < 30 + GameUtil.lineHeight)) {
										if ((MainScreen.shopTab = col / (screenWidth / 3)) > 2)
											MainScreen.shopTab = 2;
										MainScreen.shopIndex = 0;
									} else if ((row > 30 + GameUtil.lineHeight) && (row < screenHeight - 30)) {
										if (MainScreen.shopState == 53) {
											MainScreen.shopState = 51;
											MainScreen.shopIndex = 0;
										} else if (MainScreen.shopTab == 0) {
											if ((col > (screenWidth >> 1) - 80) && (col < (screenWidth >> 1) - 80 + MainScreen.cellSize)) {
												// On tab 0 the first column holds items 0..4 in
												// 43-pixel rows, the second holds 5..8 and the third
												// holds only 9. At 320 pixels tall, y 200 in the
												// first column gives (200 - 160 + 90) / 43 = 3.
												setCursor(MainScreen.shopIndex = (row - (screenHeight >> 1) + 90) / 43 < 0 ? 0
														: (row - (screenHeight >> 1) + 90) / 43 > 4 ? 4
																: (row - (screenHeight >> 1) + 90) / 43);
											} else if ((col > (screenWidth >> 1) - 20)
													&& (col < (screenWidth >> 1) - 20 + MainScreen.cellSize)) {
												setCursor(MainScreen.shopIndex = (row - (screenHeight >> 1) + 47) / 43 < 0 ? 0
														: ((row - (screenHeight >> 1) + 47) / 43 > 3 ? 3
																: (row - (screenHeight >> 1) + 47) / 43) + 5);
											} else if ((col > (screenWidth >> 1) + 40)
													&& (col < (screenWidth >> 1) + 40 + MainScreen.cellSize)) {
												MainScreen.shopIndex = 9;
												setCursor(9);
											} else if (MainScreen.shopState == 54) {
												pendingAction = -7;
											}
										} else if (MainScreen.shopTab == 1) {
											// Tabs 1 and 2 lay items out in 30-pixel columns from
											// x 12, capped at the last pet or shop item.
											setCursor(MainScreen.shopIndex = (col - 12) / 30 > MainScreen.countNonNull(Player.petList) - 1 ? MainScreen.countNonNull(Player.petList) - 1
													: (col - 12) / 30);
											if ((MainScreen.shopState == 54) && (row > 140)) {
												pendingAction = -7;
											}
										} else if (MainScreen.shopTab == 2) {
											setCursor(MainScreen.shopIndex = (col - 12) / 30 > MainScreen.shopItems.length - 1 ? MainScreen.shopItems.length - 1
													: (col - 12) / 30);
											if ((MainScreen.shopState == 54) && (row > 140)) {
												pendingAction = -7;
											}
										}
									}
									if (MainScreen.shopState == 54) {
										if (tapY > screenHeight - bottomBarHeight) {
											handleBottomButtons(tapX, tapY);
											return;
										}
										if ((tapY < screenHeight - bottomBarHeight)
												&& (tapY > screenHeight - bottomBarHeight
														- GameUtil.lineHeight)) {
											pendingAction = -7;
											return;
										}
									}
								}

								handleButtonTap(0, tapX, tapY);
								return;
							case -18:
								// Bag: the strip at y 130 pages left or right, the area below
								// scrolls the list (widget 27) and the top-left 205x90 box picks a
								// grid cell through indexAt.
								if (isInRect(0, 130, screenWidth / 2 - 2, 10, tapX, tapY)) {
									MainScreen.bagFocus = 12;
									pendingAction = 4;
									return;
								}
								if (isInRect(screenWidth / 2 - 2, 130, screenWidth / 2 - 2, 10, tapX, tapY)) {
									MainScreen.bagFocus = 12;
									pendingAction = 2;
									return;
								}
								if (tapY > 130 && tapY < screenHeight - 30) {
									MainScreen.bagFocus = 12;
									handleListScroll(27, tapX, tapY);
									return;
								}
								if (isInRect(0, 30, 205, 90, tapX, tapY)) {
									MainScreen.bagFocus = 11;
									if (MainScreen.bagState == 14) {
										MainScreen.bagIndex = indexAt(tapX, tapY);
										return;
									}
									if (MainScreen.bagState == 13)
										handleListTap(19, tapX, tapY);
									return;
								}

								handleButtonTap(0, tapX, tapY);
								return;
							case -17:
								switch (MainScreen.bagMode) {
								case 47:
									handleListTap(19, tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								case 49:
									handleScrollTap(tapX, tapY);
									handleButtonTap(0, tapX, tapY);
									return;
								case 50:
								case 55:
									handleButtonTap(21, tapX, tapY);
									return;
								case 52:
									handleScrollTap(tapX, tapY);
									if (tapY > screenHeight - bottomBarHeight) {
										handleBottomButtons(tapX, tapY);
										return;
									}
									if ((tapY < screenHeight - bottomBarHeight)
											&& (tapY > screenHeight - bottomBarHeight
													- GameUtil.lineHeight - 10)) {
										pendingAction = -7;
										return;
									}

									return;
								case 54:
									if (tapX > MainScreen.widgets[20].left
											&& tapX < (screenWidth >> 1) + 60
											&& tapY > MainScreen.widgets[20].top + 5
											&& tapY < MainScreen.widgets[20].top + 7
													+ GameUtil.lineHeight)
										GameMidlet.showFormWithText(
												(byte) 1, null,
												"Введите число раскол");
									handleButtonTap(21, tapX, tapY);
									return;
								default:
									handleButtonTap(0, tapX, tapY);
									return;
								}
							case -16:
								handleListScroll(4, tapX, tapY);

								handleButtonTap(0, tapX, tapY);
								return;
							case -15:
								handleListTap(3, tapX, tapY);
								return;
							case -13:
							case -12:
								handleSliderTap(29, tapY);
								return;
							case -9:
								switch (MainScreen.petState) {
								case 111:
									if (tapX > 9 && tapX < 39 && tapY > screenHeight - 122
											&& tapY < screenHeight - 30) {
										int row;
										int clamped;
										setCursor(clamped = (row = (tapY - screenHeight + 122) / 30) > 2 ? 2 : row < 0 ? 0 : row);
										MainScreen.petIndex = clamped;
									}
									break;
								case 112:
									handleListTap(19, tapX, tapY);
									return;
								default:
									break;
								}
								break;
							case -8:
								handleButtonTap(0, tapX, tapY);
								// Forge hotspots: the source cell resets to index 0. The four-cell
								// row picks 1..4, or is fixed at 1 in forgeMode 1, and the button
								// picks 2 or 7 by forgeType. Each of these also confirms.
								if ((tapX > 45) && (tapX < 45 + MainScreen.cellSize) && (tapY > 45) && (tapY < 45 + MainScreen.cellSize)) {
									MainScreen.forgeFocus = 132;
									MainScreen.forgeIndex = 0;
									pendingAction = 8;
								} else if ((tapX > 120)
										&& (tapX < 120 + (MainScreen.cellSize << 2))
										&& (tapY > 45) && (tapY < 45 + MainScreen.cellSize)) {
									int index;
									if (MainScreen.forgeMode == 1) {
										index = 1;
									} else {
										MainScreen.forgeFocus = 132;
										index = (MainScreen.forgeIndex = (tapX - 120) / MainScreen.cellSize + 1) <= 0 ? 1
												: MainScreen.forgeIndex > 4 ? 4 : MainScreen.forgeIndex;
									}
									MainScreen.forgeIndex = index;
									pendingAction = 8;
								} else if ((tapX > 150) && (tapY > 93)
										&& (tapX < 210) && (tapY < 116)) {
									MainScreen.forgeFocus = 132;
									MainScreen.forgeIndex = MainScreen.forgeType == 135 ? 2 : 7;
									pendingAction = 8;
								} else if (tapY > 140 && tapY < screenHeight - 30) {
									MainScreen.forgeFocus = 131;
								} else if (tapY < 140 && tapY > 30) {
									MainScreen.forgeFocus = 132;
									MainScreen.forgeIndex = 0;
								}
								switch (MainScreen.forgeFocus) {
								case 131:
									if (MainScreen.coordD == 133) {
										handleScrollTap(tapX, tapY);
										return;
									}
									handleListTap(19, tapX, tapY);
									return;
								default:
									return;
								}
							case -7:
								switch (MainScreen.auctionState) {
								case 153:
									handleListTap(19, tapX, tapY);
									break;
								case 154:
									if (tapY > 52 && tapY < 52 + MainScreen.cellSize) {
										int column;
										int clamped;
										// Auction cells are cellSize + 1 pixels wide from x 4,
										// clamped to 0..7.
										MainScreen.auctionIndex = clamped = (column = (tapX - 4) / (MainScreen.cellSize + 1)) < 0 ? 0
												: column > 7 ? 7 : column;
										setCursor(clamped);
										MainScreen.cursor = clamped;
									}
									break;
								case 156:
									// Price boxes: copper and ingot each open the number form, and
									// onNumberInput(0) is called on the matching input.
									if (tapX > MainScreen.widgets[20].left + 100 && tapY > MainScreen.widgets[20].top + 38 && tapY < MainScreen.widgets[20].top + 58) {
										MainScreen.priceField = 0;
										GameMidlet
										.showFormWithText(
												(byte) 1,
												null,
												"Введите цену на медь");
										MainScreen.copperInput.onNumberInput(0);
									} else if (tapX > MainScreen.widgets[20].left + 100
											&& tapY > MainScreen.widgets[20].top + 68
													&& tapY < MainScreen.widgets[20].top + 88) {
										MainScreen.priceField = 1;
										GameMidlet
										.showFormWithText(
												(byte) 1,
												null,
												"Введите цену слитка");
										MainScreen.silverInput.onNumberInput(0);
									}
									handleButtonTap(21, tapX, tapY);
									break;
								default:
									break;
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -5:
								handleListScroll(4, tapX, tapY);
								handleButtonTap(0, tapX, tapY);
								return;
							case -4:
								// Store: below y 130 scrolls the list, above y 118 picks a cell in
								// the 4x3 grid.
								if (tapY > 130 && tapY < screenHeight - 30) {
									MainScreen.storeFocus = 1;
									handleListScroll(27, tapX, tapY);
								} else if (tapY < 118) {
									MainScreen.storeFocus = 0;
									MainScreen.storeIndex = indexAt(tapX, tapY);
								}
								handleButtonTap(0, tapX, tapY);
								return;
							case -3:
								handleButtonTap(0, tapX, tapY);
								if (MainScreen.helpMode == 1) {
									handleListScroll(4, tapX, tapY);
									if (MainScreen.widgets[4].items == null)
										return;
									int selected;
									// The selected row is clamped into the list. Since the list
									// has two columns, items[row << 1] is that row's title; the
									// matching help text is wrapped for display.
									int tabZ = (selected = MainScreen.widgets[4].getIndex()) > MainScreen.widgets[4].rowCount - 1
											? MainScreen.widgets[4].rowCount - 1 : selected < 0 ? 0 : selected;
									for (int i = 0; i < MainScreen.helpTitles.length; i++) {
										if (MainScreen.helpTitles[i]
												.equals(MainScreen.widgets[4].items[tabZ << 1])) {
											MainScreen.helpLines = GameUtil.wrapText(MainScreen.helpTexts[i],
													screenWidth - 20);
											return;
										}
									}
									return;
								}
								handleListTap(19, tapX, tapY);
								return;
							default:
								break;
							}
							// Modes with no case of their own, and cases that break out, still get
							// the standard soft buttons.
							handleButtonTap(0, tapX, tapY);
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * Records the request type. With stored credentials, the timer restarts and SmsSender sends at
	 * once; without them, the account form (17) opens first.
	 */
	protected static void requestLogin(int value) {
		loginType = (byte) value;
		if (loginName != null && password != null) {
			MainScreen.restartTimer();
			SmsSender.sendPending();
			return;
		}
		GameMidlet.showFormWithText((byte) 17, null,
				"Войти в качестве");
	}

	/**
	 * The edges count as inside, so a rectangle with x 0 and w 40 matches points 0 through 40.
	 */
	private static boolean isInRect(int x, int y, int w, int h, int px, int py) {
		if (px >= x && px <= x + w && py >= y && py <= y + h)
			return true;
		return false;
	}

	/**
	 * Cell index in a 4-column grid of (cellSize + 1)-pixel cells from (3, 30), clamped to 0..11.
	 * With cellSize 25, (60, 90) gives 57 / 26 = 2 plus (60 / 26) * 4 = 8, so 10. setCursor makes
	 * a second tap on the same cell confirm.
	 */
	private static int indexAt(int px, int py) {
		int idx;
		if ((idx = ((px - 3) / (MainScreen.cellSize + 1) < 4 ? (px - 3)
				/ (MainScreen.cellSize + 1) : 3)
				+ ((py - 30) / (MainScreen.cellSize + 1) << 2)) > 11)
			idx = 11;
		else if (idx < 0)
			idx = 0;
		setCursor(idx);
		MainScreen.cursor = idx;
		return idx;
	}

	/**
	 * Selects a row of a list widget from y, below a menuCell header; widgets 19 and 26 have no
	 * header. With top 40, rowHeight 20 and no header, y 95 gives row 2, and rows past the end
	 * give the last row. A tap outside the list but above the last two text lines backs out.
	 * Widget 0 is never handled.
	 */
	private static void handleListTap(int widget, int px, int py) {
		if (MainScreen.widgets[widget].items == null)
			return;
		if (widget > 0){
			int width = MainScreen.widgets[widget].getWidth();
			int headerHeight = Widget.menuCell.getHeight();
			int left = MainScreen.widgets[widget].left;
			int top = MainScreen.widgets[widget].top;
			int rowH = MainScreen.widgets[widget].rowHeight;
			int length = MainScreen.widgets[widget].items.length;
			int rowH2 = MainScreen.widgets[widget].rowHeight;
			if (widget == 19 || widget == 26)
				headerHeight = 0;
			if ((px > left) && px < (left + width) && (py > top + headerHeight) && py < top + (rowH2 * length) + (rowH << 1)) {

				MainScreen.widgets[widget].selected = ((py - top - headerHeight) / rowH < length ? (py - top - headerHeight)
								/ rowH
						: length - 1);
				pendingAction = 8;
				return;
			}
			if (py < screenHeight - (GameUtil.lineHeight << 1))
				pendingAction = -7;
		}
	}

	/**
	 * Tap handling for paged lists. selected acts as the scroll position and rowOffset as the row
	 * within the page; their sum is the item index. With top 30, rowHeight 20 and no column
	 * titles, y 75 gives rowOffset 2. Tapping the last visible row scrolls one further, or jumps
	 * to the end when nothing more remains. Tapping the first row scrolls back one.
	 */
	private static void handleListScroll(int widget, int px, int py) {
		if (MainScreen.widgets[widget].items == null
				|| MainScreen.widgets[widget].items[0] == "")
			return;
		if (widget > 0){
			int width = MainScreen.widgets[widget].getWidth();			
			int left = MainScreen.widgets[widget].left;
			int top = MainScreen.widgets[widget].top;
			int rowH = MainScreen.widgets[widget].rowHeight;
			int columnTitlesLength = 0;
			if (MainScreen.widgets[widget].columnTitles != null)
				columnTitlesLength = MainScreen.widgets[widget].columnTitles.length
						/ MainScreen.widgets[widget].columns;
			int rowCount = MainScreen.widgets[widget].items.length
					/ MainScreen.widgets[widget].columns + columnTitlesLength;
			int rowH2 = MainScreen.widgets[widget].rowHeight;
			int visible = MainScreen.widgets[widget].visibleRows > rowCount ? rowCount
					: MainScreen.widgets[widget].visibleRows;
			if (py > visible * rowH2 + top)
				return;
			if ((px > left) && px < (left + width) && (py > top) && py < top
					+ (rowH2 * visible)) {
				MainScreen.widgets[widget].rowOffset = (py - top) / rowH > rowCount
						- 1 - columnTitlesLength ? (rowCount - 1 - columnTitlesLength)
						: (py - top) / rowH - columnTitlesLength;
				int pagedIndex = MainScreen.widgets[widget].rowOffset
						+ MainScreen.widgets[widget].selected + 1;
				// In ranking and team modes, the first and last rows of widgets 4 and 15 page up
				// or down instead of selecting.
				if ((widget == 4 || widget == 15)
						&& (MainScreen.mode == -48 || MainScreen.mode == -24 || MainScreen.mode == -25)) {
					if (MainScreen.widgets[widget].rowOffset == 0) {
						pendingAction = 1;
						return;
					}
					if (pagedIndex >= MainScreen.widgets[widget].visibleRows
							- columnTitlesLength) {
						pendingAction = 3;
						return;
					}
				}
				if ((py > top
						+ (rowH2 * (visible - 1)))
						&& (pagedIndex < rowCount)) {
					MainScreen.widgets[widget].selected++;
				} else if (py > (top + (rowH2 * (visible - 1)))) {
					MainScreen.widgets[widget].rowOffset = (visible - 1 - columnTitlesLength);
					MainScreen.widgets[widget].selected = (rowCount
							- MainScreen.widgets[widget].rowOffset - 1);
				} else if ((py < top + rowH2) && py > top) {
					if (MainScreen.widgets[widget].selected > 0) {
						MainScreen.widgets[widget].selected--;
					} else
						MainScreen.widgets[widget].selected = 0;
				}
				if (widget == 34)
					MainScreen.rankIndex = pagedIndex - 1;
				if (widget == 43)
					MainScreen.memberIndex = pagedIndex - 1;
				// setCursor makes a second tap on the same item count as fire.
				setCursor(pagedIndex - 1);
				MainScreen.cursor = pagedIndex - 1;
			}
		}	
	}

	/**
	 * The given widget is the confirm button (-6) and the next widget the back button (-7). The
	 * bottom strip, past four wide characters, splits at the centre: its left part gives 42 and
	 * its right part 35. Callers pass 0 for screens, 21 for menu dialogs and 39 for tip dialogs.
	 */
	private static void handleButtonTap(int widget, int px, int py) {
		if (MainScreen.widgets == null)
			return;

		if (isInRect(MainScreen.widgets[widget].left, MainScreen.widgets[widget].top,
				MainScreen.widgets[widget].getWidth(),
				MainScreen.widgets[widget].getHeight(), px, py)) {
			pendingAction = -6;
			return;
		}
		if (isInRect(MainScreen.widgets[widget + 1].left, MainScreen.widgets[widget + 1].top,
				MainScreen.widgets[widget + 1].getWidth(),
				MainScreen.widgets[widget + 1].getHeight(), px, py)) {
			pendingAction = -7;
			return;
		}
		if (isInRect(GameUtil.stateFlag << 2, screenHeight - 30,
				(screenWidth >> 1) - (GameUtil.stateFlag << 2), 30, px, py)) {
			pendingAction = 42;
			return;
		}
		if (isInRect(screenWidth >> 1, screenHeight - 30,
				(screenWidth >> 1) - (GameUtil.stateFlag << 2), 30, px, py)) {
			pendingAction = 35;
		}
	}

	/**
	 * Picking the index that is already current counts as a second tap and confirms it.
	 */
	private static void setCursor(int value) {
		if (value == MainScreen.cursor)
			pendingAction = 8;
		MainScreen.cursor = value;
	}

	/**
	 * widget is a header and widget + 1 the list under it. A tap outside both backs out and a tap
	 * on the header confirms. On the list, the first row scrolls up, the last visible row scrolls
	 * down while more items remain, and the cursor becomes the item under the tap.
	 */
	private static void handleSliderTap(int widget, int py) {
		if (MainScreen.widgets[widget + 1].items == null)
			return;

		if (py < MainScreen.widgets[widget].top
				|| py > MainScreen.widgets[widget].top
						+ MainScreen.widgets[widget].getHeight() + 10
						+ MainScreen.widgets[widget + 1].getHeight()) {
			pendingAction = -7;
			return;
		}
		int pageOffset;
		if (py > MainScreen.widgets[widget].top
				&& py < MainScreen.widgets[widget].top
						+ MainScreen.widgets[widget].getHeight()) {
			pendingAction = 8;
			return;
		}
		if (py > MainScreen.widgets[widget].top
				+ MainScreen.widgets[widget].getHeight()) {
			if ((pageOffset = (py - MainScreen.widgets[widget + 1].top)
					/ MainScreen.widgets[widget + 1].rowHeight) >= MainScreen.widgets[(widget + 1)].visibleRows - 1) {
				pageOffset = MainScreen.widgets[(widget + 1)].visibleRows - 1;
			}
			if (pageOffset == MainScreen.widgets[(widget + 1)].visibleRows - 1) {
				if (MainScreen.widgets[(widget + 1)].selected + pageOffset + 1 < MainScreen.countNonNull(MainScreen.widgets[(widget + 1)].items)) {
					MainScreen.widgets[(widget + 1)].selected++;
				}
			} else if (pageOffset == 0
					&& MainScreen.widgets[(widget + 1)].selected > 0) {
				MainScreen.widgets[(widget + 1)].selected--;
			}
			MainScreen.widgets[(widget + 1)].rowOffset = pageOffset;
			setCursor(MainScreen.widgets[(widget + 1)].selected + pageOffset);
			MainScreen.cursor = MainScreen.widgets[(widget + 1)].selected + pageOffset;
		}
	}

	/**
	 * y 143 divides two grids. A tap below it focuses the lower grid (13 or 46), a tap above
	 * focuses the upper one (14 or 44), and the strip just above 143 in mode -17 switches pages by
	 * halves of the screen. The lower grid index counts gridScroll and is clamped to the item
	 * count, or to 31 on page 1.
	 */
	private static void handleScrollTap(int px, int py) {
		if ((py > 143) && (py < screenHeight - GameUtil.lineHeight - 6)) {
			switch (MainScreen.mode) {
			case -50:
			case -11:
			case -2:
				MainScreen.gridFocus = 13;
				break;
			case -17:
				MainScreen.bagGridFocus = 46;
				break;
			default:
				break;
			}
		} else if (py < 143 - GameUtil.lineHeight) {
			switch (MainScreen.mode) {
			case -50:
			case -11:
			case -2:
				MainScreen.gridFocus = 14;
				break;
			case -17:
				MainScreen.bagGridFocus = 44;
				break;
			default:
				break;
			}
		} else if ((py > 143 - GameUtil.lineHeight)
				&& (py < 143) && (MainScreen.mode == -17)) {
			if ((px > 0) && (px < screenWidth >> 1)) {
				MainScreen.gridPage = 0;
				MainScreen.gridIndex = 0;
				MainScreen.gridScroll = 0;
			} else {
				MainScreen.gridIndex = 0;
				MainScreen.gridPage = 1;
				MainScreen.gridScroll = 0;
			}

			MainScreen.widgets[11].setGrid(3, 143 - MainScreen.gridScroll, MainScreen.gridColumns(), MainScreen.gridRows(), MainScreen.gridPage == 0 ? MainScreen.gridItemCount : 32);
		}

		if ((py > 143) && (py < screenHeight - 30)) {
			if ((MainScreen.bagGridFocus == 46) || (MainScreen.gridFocus == 13)) {
				MainScreen.gridIndex = (px - 3) / (MainScreen.cellSize + 1) + (py - 143 + MainScreen.gridScroll) / (MainScreen.cellSize + 1) * MainScreen.gridColumns();
				if (MainScreen.gridPage == 0) {
					if (MainScreen.gridIndex >= MainScreen.gridItemCount)
						MainScreen.gridIndex = MainScreen.gridItemCount - 1;
				} else if ((MainScreen.gridPage == 1) && (MainScreen.gridIndex >= 31)) {
					MainScreen.gridIndex = 31;
				}
			}
			setCursor(MainScreen.gridIndex);
			MainScreen.cursor = MainScreen.gridIndex;
			return;
		}
		if (py < 143 - GameUtil.lineHeight) {
			if ((MainScreen.mode == -17) && (MainScreen.bagGridFocus == 44)) {
				MainScreen.bagIndex = indexAt(px, py);
			}
			if ((MainScreen.mode != -17) && (MainScreen.gridFocus == 14)) {
				// The upper grid counts bagScroll and is capped at 23, or near bagSize in mode -2.
				MainScreen.gridIndex = (px - 3) / (MainScreen.cellSize + 1) + (py - 30 - MainScreen.bagScroll) / (MainScreen.cellSize + 1) * MainScreen.gridColumns();
				if ((MainScreen.mode != -2) && (MainScreen.gridIndex > 23))
					MainScreen.gridIndex = 23;
				else if ((MainScreen.mode == -2) && (MainScreen.gridIndex > MainScreen.bagSize - 2))
					MainScreen.gridIndex = MainScreen.bagSize - 1;
				setCursor(MainScreen.gridIndex);
				MainScreen.cursor = MainScreen.gridIndex;
				return;
			}
		}
	}

	/**
	 * Nine equal buttons from the left give 49 to 56, the digit codes for 1 to 8, and then 42, the
	 * star code, which pollKey turns into 1..8 and 10.
	 */
	private static void handleBottomButtons(int px, int py) {
		if (isInRect(0, screenHeight - bottomBarHeight, buttonWidth, bottomBarHeight,
				px, py)) {
			pendingAction = 49;
			return;
		}
		if (isInRect(buttonWidth, screenHeight - bottomBarHeight,
				buttonWidth, bottomBarHeight, px,
				py)) {
			pendingAction = 50;
			return;
		}
		if (isInRect(buttonWidth << 1, screenHeight - bottomBarHeight,
				buttonWidth, bottomBarHeight, px,
				py)) {
			pendingAction = 51;
			return;
		}
		if (isInRect(buttonWidth * 3, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 52;
			return;
		}
		if (isInRect(buttonWidth << 2, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 53;
			return;
		}
		if (isInRect(buttonWidth * 5, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 54;
			return;
		}
		if (isInRect(buttonWidth * 6, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 55;
			return;
		}
		if (isInRect(buttonWidth * 7, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 56;
			return;
		}
		if (isInRect(buttonWidth << 3, screenHeight
				- bottomBarHeight, buttonWidth,
				bottomBarHeight, px, py)) {
			pendingAction = 42;
			return;
		}
	}

	/**
	 * In touch mode, a drag that starts inside the pad moves the pad to the finger, capped at the
	 * screen size. Other drags steer the map or scroll grids by the vertical change since the
	 * previous event.
	 */
	protected final void pointerDragged(int px, int py) {
		if (!touchMode)
			return;
		int dy = 0;
		if (dragCount > 0)
			dy = py - dragStartY;
		dragging = true;
		if (isInRect( GameManager.menuX - 65,
				GameManager.menuY - 65, 130, 130, px, py)&& dragging && dragCount > 0) {
			GameManager.menuX = px;
			GameManager.menuY = py;
			GameManager.menuX = GameManager.menuX > screenWidth ? screenWidth : GameManager.menuX;
			GameManager.menuY = GameManager.menuY > screenHeight ? screenHeight : GameManager.menuY;
			return;
		}
		// A horizontal swipe needs |dx / dy| > 1 in integer division, which means dx at least
		// twice dy: dx 30 with dy 10 gives 3, a swipe, while dx 15 with dy 10 gives 1, not a
		// swipe. dy of 0 is treated as 1.
		int dyNz = (py - dragStartY == 0 ? 1 : py - dragStartY);
		boolean swipe = Math.abs((px - dragStartX) / dyNz) > 1;
		switch (MainScreen.mode) {
		case -44:
			// On the map, dragging right sends left (4), dragging left sends right (2), dragging
			// down sends up (1) and dragging up sends down (3).
			if (swipe) {
				if (px > dragStartX)
					pendingAction = 4;
				else
					pendingAction = 2;
			} else if (py > dragStartY)
				pendingAction = 1;
			else
				pendingAction = 3;
			break;
		case -17:
		case -11:
		case -8:
		case -2:
			if ((py > 143) && (MainScreen.gridFocus == 13)) {
				MainScreen.gridScroll -= dy;
				if (MainScreen.gridScroll < 0) {
					MainScreen.gridScroll = 0;
					break;
				}
				// Lower grid scroll stays between 0 and (items / columns + 1) * 28.
				if (MainScreen.gridScroll > (MainScreen.gridItemCount / MainScreen.gridColumns() + 1) * 28) {
					MainScreen.gridScroll = (MainScreen.gridItemCount / MainScreen.gridColumns() + 1) * 28;
				}
			} else {

				if ((py < 143) && (py > 1) && (MainScreen.gridFocus == 14)) {
					
					// Upper grid scroll stays between 0 and the rows beyond three visible ones.
					// With bagSize 24, 6 columns and cellSize 27, the limit is (4 - 3) * 28 = 28.
					int limit = (GameUtil.ceilDiv(MainScreen.bagSize, MainScreen.gridColumns()) - 3) * (MainScreen.cellSize + 1);
					MainScreen.bagScroll -= dy;
					MainScreen.bagScroll = (MainScreen.bagScroll > limit ? limit
							: MainScreen.bagScroll < 0 ? 0 : MainScreen.bagScroll);

				}
			}
			break;
		default:
			break;
		}

		dragCount++;
		dragStartX = px;
		dragStartY = py;
	}

	
	/**
	 * Stores the tap for the loop. In play, a release while autoMove is on turns it off. A release
	 * less than 300 ms after the previous press or release selects the pending skill and turns
	 * autoMove on. A slower release clears the skill and autoMove.
	 */
	protected final void pointerReleased(int px, int py) {
		if (!touchMode)
			return;
		dragging = false;
		pointerX = px;
		pointerY = py;
		dragStartX= 0;
		dragStartY= 0;
		dragCount = 0;
	    if (mode != 3)return;
	    int elapsed = getTimeStamp() - lastInputTime;
		if(GameManager.playerSprite.autoMove)
			GameManager.playerSprite.autoMove = false;
		 else if(elapsed < 300){
			 if(mode == 3 && GameManager.gameState == 1 && 
			   GameManager.playerSprite !=null && GameManager.playerSprite.pendingSkill != -1){
				 GameManager.playerSprite.selectSkill(GameManager.playerSprite.pendingSkill);
				 GameManager.playerSprite.autoMove = true;
			 }
		 }else {
			 GameManager.playerSprite.selectSkill(-1);
			 GameManager.playerSprite.autoMove = false;
		 }
		 lastInputTime = getTimeStamp();
	}

	/**
	 * A new touch clears the drag anchors and any tap not yet handled, so a press without a
	 * release never acts.
	 */
	protected final void pointerPressed(int px, int py) {
		if (!touchMode)
			return;
		dragStartX  = 0;
		dragStartY   = 0;
		pointerX = 0;
		pointerY = 0;	
	}

	/**
	 * Turns a key code into pendingAction using the table keyMode selects; nothing happens unless
	 * MainScreen.inputLocked is true. Unmapped codes are stored as their own value cast to a byte,
	 * so the digit keys 48..57, star 42 and hash 35 pass straight through, except in mode 6.
	 */
	protected final void keyPressed(int code) {

		if (!MainScreen.inputLocked)
			return;
		if (keyMode == 0) {
			if (code == -7)
				pendingAction = -7;
			else if (code == -6)
				pendingAction = -6;
			else if (code == -1)
				pendingAction = 1;
			else if (code == -2)
				pendingAction = 3;
			else if (code == -5)
				pendingAction = 8;
			else if (code == -3)
				pendingAction = 4;
			else if (code == -4)
				pendingAction = 2;
			else
				pendingAction = (byte) code;
		} else if (keyMode == 1) {
			// Modes 1 and 3 ask the device for the codes of the MIDP game keys through getKeyCode,
			// rather than relying on fixed numbers.
			if ((code == -7) || (code == 22) || (code == -22) || (code == -16))
				pendingAction = -7;
			else if ((code == -6) || (code == 21)|| (code == -21) || (code == -18))
				pendingAction = -6;
			else if (code == this.getKeyCode(Canvas.UP))
				pendingAction = 1;
			else if (code == this.getKeyCode( Canvas.DOWN))
				pendingAction = 3;
			else if (code == this.getKeyCode(Canvas.FIRE))
				pendingAction = 8;
			else if (code == this.getKeyCode(Canvas.LEFT))
				pendingAction = 4;
			else if (code == this.getKeyCode( Canvas.RIGHT))
				pendingAction = 2;
			else
				pendingAction = (byte) code;
			keyAction = this.getGameAction(code);
		} else if (keyMode == 2) {
			if (code == -7)
				pendingAction = -7;
			else if (code == -6)
				pendingAction = -6;
			else if (code == -1)
				pendingAction = 1;
			else if (code == -2)
				pendingAction = 3;
			else if (code == -5)
				pendingAction = 8;
			else if (code == -3)
				pendingAction = 4;
			else if (code == -4)
				pendingAction = 2;
			// letter keys of a QWERTY keypad stand in for the number keys
			else if (code == 109)
				pendingAction = 48;
			else if (code == 114)
				pendingAction = 49;
			else if (code == 116)
				pendingAction = 50;
			else if (code == 121)
				pendingAction = 51;
			else if (code == 102)
				pendingAction = 52;
			else if (code == 103)
				pendingAction = 53;
			else if (code == 104)
				pendingAction = 54;
			else if (code == 118)
				pendingAction = 55;
			else if (code == 98)
				pendingAction = 56;
			else if (code == 110)
				pendingAction = 57;
			else if (code == 106)
				pendingAction = 35;  
			else if (code == 117)
				pendingAction = 42;
			else
				pendingAction = (byte) code;
			if (code > 90)
				keyAction = this.getGameAction(code);
		} else if (keyMode == 3) {
			if ((code == 22) || (code == -22) || (code == -16) || (code == -7))
				pendingAction = -7;
			else if ((code == 21) || (code == -21) || (code == -18) || (code == -6))
				pendingAction = -6;
			else if ((code == this.getKeyCode(Canvas.UP)) || (code == Canvas.UP))
				pendingAction = 1;
			else if ((code == Canvas.DOWN) || (code == -6) || (code == this.getKeyCode(Canvas.DOWN)))
				pendingAction = 3;
			else if ((code == this.getKeyCode(Canvas.FIRE)) || (code == 20) || (code == -20))
				pendingAction = 8;
			else if ((code == this.getKeyCode(Canvas.LEFT)) || (code == Canvas.LEFT) || (code == -2))
				pendingAction = 4;
			else if ((code == this.getKeyCode(Canvas.RIGHT)) || (code == Canvas.RIGHT))
				pendingAction = 2;
			else
				pendingAction = (byte) code;
			keyAction = this.getGameAction(code);
		} else if (keyMode == 4) {
			if (code == -7)
				pendingAction = -7;
			else if (code == -6)
				pendingAction = -6;
			else if (code == -1)
				pendingAction = 1;
			else if (code == -2)
				pendingAction = 3;
			else if (code == -5)
				pendingAction = 8;
			else if (code == -3)
				pendingAction = 4;
			else if (code == -4)
				pendingAction = 2;
			else
				pendingAction = (byte) code;
		} else if (keyMode == 5) {
			if (code == -203)
				pendingAction = -7;
			else if (code == -202)
				pendingAction = -6;
			else if (code == -1)
				pendingAction = 1;
			else if (code == -2)
				pendingAction = 3;
			else if (code == -5)
				pendingAction = 8;
			else if (code == -3)
				pendingAction = 4;
			else if (code == -4)
				pendingAction = 2;
			else
				pendingAction = (byte) code;
		} else if (keyMode == 6) {
			// Mode 6 maps only the listed keys. Here '7' gives 55, '9' gives 48, '*' gives 42 and
			// '#' gives 35; any other key leaves pendingAction unchanged.
			if (code == -7)
				pendingAction = -7;
			else if (code == -6)
				pendingAction = -6;
			else if (code == -1)
				pendingAction = 1;
			else if (code == -2)
				pendingAction = 3;
			else if (code == -5)
				pendingAction = 8;
			else if (code == -3)
				pendingAction = 4;
			else if (code == -4)
				pendingAction = 2;

			else if (code == '7')
				pendingAction = 55;
			else if (code == '9')
				pendingAction = 48;
			else if (code == '*')
				pendingAction = 42;
			else if (code == '#')
				pendingAction = 35;
		}
		// Every press restarts the timing that pointerReleased and keyReleased compare against.
		lastInputTime = getTimeStamp();
	}

	/**
	 * A key released less than 500 ms after the last press, in play with gameState 1, cancels the
	 * selected skill and autoMove. Outside battle, the battle sprite's autoMove is also turned
	 * off.
	 */
	protected final void keyReleased(int code) {
		keyAction = 0;
		int elapsed = getTimeStamp() - lastInputTime;
		if ((elapsed < 500) && (mode == 3)
				&& (GameManager.gameState == 1) && (GameManager.playerSprite != null)) {
			GameManager.playerSprite.selectSkill(-1);
			GameManager.playerSprite.autoMove = false;
		}
		if (!GameManager.inBattle && GameManager.battleSprite != null)
			GameManager.battleSprite.autoMove = false;
	}

	/**
	 * Sets the top-level mode. pendingAction is cleared only when the previous mode was valid (0
	 * or higher). Mode 3 also tells GameManager to enter play.
	 */
	protected static void switchScreen(byte value) {
		// Each mode change allows tryLogin one more fallback login.
		retried = false;
		try {
			if (mode >= 0)
				pendingAction = -1;
			mode = value;
			switch (mode) {
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				break;
			case 3:
				// Entering mode 3 raises map event 3 in GameManager.
				GameManager.handleMapEvent(3);
				return;
			default:
				return;
			}
		} catch (Exception ex) {
			MenuForm.logException(
					"Ошибка инициализации экрана", ex);
		}
	}

	/**
	 * Drops the key action still waiting from before, so it does not act on what comes next.
	 */
	static void resetKeys() {
		pendingAction = -1;
		keyAction = 0;
	}

	/**
	 * Stops the game's sound. The tree plays no sound (no player, no sound file), so there is
	 * nothing to stop yet.
	 */
	static void stopSound() {
	}

	private static boolean isAction(int value) {
		if (pendingAction == value)
			return true;
		return false;
	}

	/**
	 * Turns the pending action into a compact key index without clearing it: digits give 0..9,
	 * star 10, hash 11, up 12, down 13, left 14, right 15 and fire 18. The soft buttons, -8 and
	 * -99 pass through unchanged, and anything else gives -1.
	 */
	protected static final int pollKey() {
		if (isAction(-1))
			return -1;
		if (isAction(48))
			return 0;
		if (isAction(49))
			return 1;
		if (isAction(50))
			return 2;
		if (isAction(51))
			return 3;
		if (isAction(52))
			return 4;
		if (isAction(53))
			return 5;
		if (isAction(54))
			return 6;
		if (isAction(55))
			return 7;
		if (isAction(56))
			return 8;
		if (isAction(57))
			return 9;
		if (isAction(42))
			return 10;
		if (isAction(35))
			return 11;
		if (isAction(-6))
			return -6;
		if (isAction(-7))
			return -7;
		if (isAction(8))
			return 18;
		if (isAction(1))
			return 12;
		if (isAction(3))
			return 13;
		if (isAction(4))
			return 14;
		if (isAction(2))
			return 15;
		if (isAction(-8))
			return -8;
		if (isAction(-99))
			return -99;
		return -1;
	}

	/**
	 * Start-up load. On the first run, cachedBytes are stored under the version string. Then the
	 * account record (L_User) and the system record (L_Sys) are read in the same field order their
	 * save methods write, followed by the version record, game settings and system settings.
	 */
	protected static void loadUserAndSystemRecords() {
		if (GameUtil.isFirstRun()){
			GameUtil.saveRecord(GameMidlet.version, MainScreen.cachedBytes);
		}
		byte[] userBytes;
		if ((userBytes = GameUtil.loadRecord("L_User")) == null)
			hasSavedAccount = false;
		else {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(userBytes));
			
			try {
				try {
					// The same saved id fills both loginName and userId. hasSavedAccount is true
					// unless the id is "" or "*".
					String saved = stream.readUTF();
					loginName = saved;
					userId = saved;
					if ((saved == null) || (userId.equals("*")) || (userId.equals("")))
						hasSavedAccount = false;
					else
						hasSavedAccount = true;
	
					// The password is present only when the stored flag is true; userName and
					// password then hold the same string.
					if (rememberLogin = stream.readBoolean()) {
						userName = (GameScreen.password = stream.readUTF());
					}
					playerName = stream.readUTF();
					NetworkClient.zoneAddress = stream.readUTF();
					NetworkClient.zoneName = stream.readUTF();
					NetworkClient.lastLogin = stream.readUTF();
				} catch (IOException ex) {
					MenuForm.logException("Читать rms ошибка", ex);
				}
			} finally {
				try {
					stream.close();
				} catch (IOException ex) {
					MenuForm.logException("Закрыт io ошибка", ex);
				}
			}
		}
		//------------------------读系统设置
		byte[] sysBytes;
		if ((sysBytes = GameUtil.loadRecord("L_Sys")) != null) {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(sysBytes));
			
			try {
				try {
					// Network mode 0 shows name 0, and any other stored mode shows the name for
					// mode 2.
					if ((NetworkClient.networkMode = stream.readByte()) == 0)
						menuItems[3] = NetworkClient.networkModeNames[0];
					else
						menuItems[3] = NetworkClient.networkModeNames[2];
					keyMode = stream.readByte();
					GameMidlet.adVariant = stream.readInt();
				} catch (IOException ex) {
					MenuForm.logException("----------------------Читать RMS ошибка.", ex);
				}
			} finally {
				try {
					stream.close();
				} catch (IOException ex) {
					MenuForm.logException("Закрыт io ошибка", ex);
				}
			}
		}
		loadVersionRecord();
		loadSavedSession();
		loadSystemSettings();

	}

	/**
	 * Writes the account record only for a real id, not "" or "*". The fields follow the order
	 * loadUserAndSystemRecords reads: id, remember flag, password when remembered, hero name, zone
	 * address, zone name, last login. DataOutputStream.writeUTF throws NullPointerException on a
	 * null string, so a missing field cancels the save, and the error is logged.
	 */
	static void saveUserRecord() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
	
		if ((userId != null) && (!userId.equals("")) && (!userId.equals("*"))) {
			hasSavedAccount = true;
			try {
				try {
					stream.writeUTF(userId);
					stream.writeBoolean(rememberLogin);
					if (rememberLogin)
						stream.writeUTF(userName);
					stream.writeUTF(playerName);
					stream.writeUTF(NetworkClient.zoneAddress);
					stream.writeUTF(NetworkClient.zoneName);
					stream.writeUTF(NetworkClient.lastLogin);
					GameUtil.saveRecord("L_User", buffer.toByteArray());
				} catch (IOException ex) {
					MenuForm.logException("Запись rms ошибка", ex);
				} catch (NullPointerException ex) {
					MenuForm.logException("Запись rms ошибка", ex);
				}
			} finally {
				try {
					stream.close();
					buffer.close();
				} catch (IOException ex) {
					MenuForm.logException(
							"Закрыт IO ошибка", ex);
				}
			}
			return;
		}
		hasSavedAccount = false;
	}

	/**
	 * Saves the account record first and then L_Sys: network mode byte, key mode byte and
	 * adVariant int, the order loadUserAndSystemRecords reads them back in.
	 */
	protected static void saveSystemRecord() {
		saveUserRecord();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		
		try {
			try {
				stream.writeByte(NetworkClient.networkMode);
				stream.writeByte(keyMode);
				stream.writeInt(GameMidlet.adVariant);
				stream.flush();
				GameUtil.saveRecord("L_Sys", buffer.toByteArray());
			} catch (IOException ex) {
				MenuForm.logException("Запись rms ошибка", ex);
			}
		} finally {
			try {
				stream.close();
				buffer.close();
			} catch (IOException ex) {
				MenuForm.logException(
						"io выкл,ошибка", ex);
			}
		}

	}
}
