/*
 * Holds the game's shared state in static fields and steps it a frame at a time: update() advances
 * logic and paint() draws, and both branch on gameState (1 for the world, 2 while waiting for a
 * room's map, 78 for the scripted opening scene). A room change runs enterRoom, which sends the
 * request and sets state 2, then handleMapEvent(1), which parses the map into tileGrid and
 * mapObjects, places the player and sends loc. Each frame, updateView moves the camera and derives
 * the tile offsets that drawGround and drawObjects read. Images are shared through
 * reference-counted tables, and sendCommand builds every server message. initUnits must run before
 * loadUi and before any map load.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager {
   /**
    * The private constructor keeps the class from being instantiated; all state lives in the
    * static fields below.
    */
   private GameManager() {}

   static String worldName = "\u041d\u0435\u0431\u0435\u0441\u043d\u044b\u0439-\u043c\u0438\u0440";
   static byte worldType = 3;
   static byte worldIndex = 0;
   static String nightName = "\u041d\u043e\u0447\u044c";
   /**
    * Set together with fadeActive by the fade cases of startEffect and cleared when flashTimer
    * expires. While it is set, drawFade fills with fadeColor or alternates it with fadeAltColor;
    * otherwise it fills with black.
    */
   private static boolean flashFlag = false;
   /**
    * While true, drawFade covers the view, and drawObjects skips both the object tiles it draws
    * directly and the deferred layer-4 objects; actors are still drawn.
    */
   static boolean fadeActive = false;
   /**
    * Centre of the on-screen direction pad. drawArrow and the touch branch of paint draw the pad
    * here and each arrow 12, 26 or 44 pixels away from it.
    */
   public static int menuX = 70;
   public static int menuY = 200;
   /**
    * While true, drawObjects skips the object-layer pass of every tile row but still paints the
    * actors on that row.
    */
   public static boolean fading = false;
   /**
    * One-second timer armed by each fade effect; updateView ends the fade once checkExpired
    * reports that it has run out.
    */
   private static CooldownTimer flashTimer = new CooldownTimer(1000L);
   static String[] pendingNames = new String[10];
   private static Hashtable systemTips;
   private static String[] tipLines;
   /**
    * Height of the black band drawn across the bottom of the view when the map is shorter than
    * GameScreen.viewHeight; updateView sets it and drawObjects fills it last.
    */
   private static int letterboxHeight;
   public static Vector messageQueue = new Vector();
   static int mapOffsetX;
   static int mapOffsetY;
   static int mapBaseX;
   static int mapBaseY;
   /**
    * The last pair passed to setProgress: the current value, then the total.
    */
   static int lastX = 10;
   static int lastY = 10;
   /**
    * mapCache and imageCache hold images by id string. updateRefCount removes an id from both once
    * its count in countTable reaches zero, and enterRoom clears both when autoRun is set.
    */
   static Hashtable mapCache = new Hashtable(6);
   static Hashtable imageCache = new Hashtable(6);
   /**
    * Five rows of 32 ability slots; resetPlayer rebuilds it with row 4 cut to 16.
    */
   static Ability[][] itemSlots = new Ability[5][32];
   static ItemInfo[] itemInfos = null;
   static ItemInfo[] bagSlots = null;
   static ItemInfo[] items = null;
   public static byte[] itemStates = null;
   public static String[] itemLabels = null;
   static String[] chatLines;
   static String[] chatCache;
   static byte[] dataA;
   static byte[] dataB;
   static String[] nameTableA = new String[50];
   static String[] nameTableB = new String[50];
   static String[] nameTableC = new String[50];
   static Hashtable cacheA = new Hashtable(8);
   static Hashtable cacheB = new Hashtable(10);
   /**
    * Pixel width in GameUtil.smallFont of the last toast or top message; the state-2 marquee in
    * paint ends once its x has moved left of -messageWidth.
    */
   private static int messageWidth;
   static boolean mapLoaded;
   static boolean tipVisible;
   private static String[] tipCache;
   private static String[] dialogLines;
   /**
    * Zero loads the map from /map/<name>.map; any other value is passed to GameUtil.openResource
    * as the source, with currentMapName as the path.
    */
   static byte layerMode;
   /**
    * Gates both the exit checks in update and the exit markers drawn by paint.
    */
   static boolean hasItems;
   static String[] itemNames;
   /**
    * Both are indexed by room number minus one in enterRoom; a flag of 1 makes the changeroom
    * request carry the name and the number joined by '|'.
    */
   static String[] roomNames;
   static byte[] roomFlags;
   /**
    * tileXs, tileYs, tileAttrs, tileIds and itemNames are parallel, one entry per exit marker:
    * tileYs and tileAttrs hold its x and y in map pixels, tileIds its direction code, tileXs the
    * room number given to enterRoom, and itemNames the label drawn above it.
    */
   static short[] tileXs;
   static short[] tileYs;
   static short[] tileAttrs;
   static int[] tileIds;
   private static String topMessage;
   /**
    * Set when ScriptParser.notice has new text. The world update turns that text into a toast and
    * paint state 2 turns it into a top message; each path empties the buffer.
    */
   static boolean messageDirty;
   /**
    * Set when ScriptParser.alert has new text; paint moves it into alertMessage when no alert is
    * showing.
    */
   static boolean dialogDirty;
   /**
    * Only feeds the marquee speed in paint state 2: (shakeAmplitude + 2) << 1, which is 6 pixels
    * per frame at the start value of 1.
    */
   private static byte shakeAmplitude = 1;
   /**
    * Grows more negative as the top message scrolls; it is reset to 0 when a new message is set or
    * the old one leaves the screen.
    */
   private static short messageScroll;
   /**
    * Counts down from 0 while an alert shows; paint drops the alert once the value is no longer
    * above -36, so an alert lasts about 36 painted frames.
    */
   private static short bottomMsgTimer;
   /**
    * Screen x of the first drawn tile column, zero or negative; updateView always assigns
    * tileOffsetX the same value.
    */
   private static int tileBaseX;
   private static int tileOffsetX;
   /**
    * Screen y of the first drawn tile row: the negative remainder of viewTop within one tile, or
    * -cameraY when the camera is above the map.
    */
   private static int tileOffsetY;
   /**
    * Index in tileGrid of the first cell of the top visible row, that is tileRow * mapColumns.
    */
   private static int tileIndexBase;
   /**
    * First visible tile row; drawObjects multiplies it by tileStepX to find which actor rows to
    * paint with each tile row.
    */
   private static int tileRow;
   /**
    * shakeActive, shakeDecay and shakeCounter drive the shake that updateView steps each frame.
    * Note that drawGround and drawObjects add shakeX to vertical positions and shakeY to
    * horizontal ones.
    */
   private static boolean shakeActive = false;
   private static boolean shakeDecay = false;
   static int shakeX;
   static int shakeY;
   private static int shakeCounter = 0;
   /**
    * Maps each on-screen tile column to its map column, wrapped by mapPixelW. handleMapEvent sizes
    * it to screenWidth / tileSizeX + 4, and updateView refills it every frame.
    */
   private static int[] columnIndex;
   static boolean flagCn;
   /**
    * 24-bit RGB value read from three bytes of the map header; drawGround clears the view with it.
    */
   private static int backColor;
   /**
    * tileSizeY >> 3, e.g. 2 for 16-pixel tiles. It is the number of actor rows (the tileRow values
    * drawObjects compares) that fall inside one tile row.
    */
   static byte tileStepX;
   static byte tileSizeX;
   static byte tileSizeY;
   private static byte mapColumns;
   private static byte mapRows;
   /**
    * Size of one copy of the map in pixels: columns * tileSizeX and rows * tileSizeY.
    */
   static short mapPixelW;
   static short mapPixelH;
   /**
    * Full scrollable width. The map repeats horizontally (header byte + 1) times, so a byte of 2
    * with mapPixelW 480 gives 1440; columnIndex wraps x back into one copy with % mapPixelW.
    */
   static int mapWidthPx;
   static String currentMapName;
   static String playerName;
   /**
    * Update state 2 starts the map load when this is 3, and returns to the world when it is 0 and
    * the load has finished.
    */
   static byte mapState;
   private static Hashtable mapSetCache;
   /**
    * Object table read from the map file. Grid cells refer to it by 1-based entry, so that 0 can
    * mean empty.
    */
   static SpriteSheet[] mapObjects;
   /**
    * One int per map cell: bits 0-6 ground entry, bit 7 ground flip, bits 8-9 ground frame, bits
    * 10-16 object entry, bit 17 object flip, bits 18-19 object frame, bits 20-26 animation index.
    */
   static int[] tileGrid;
   /**
    * Holds up to 30 layer-4 objects per frame, packed by drawObjects so that they can be drawn
    * after all actors.
    */
   private static int[] visibleObjs = new int[30];
   /**
    * Advanced once per world or scene update. It drives the 100-frame cleanup, the exit countdown
    * ticks and the exit-marker blink.
    */
   static int frameCounter;
   /**
    * Reset by each effect. drawFade increments it on every paint and uses its parity to alternate
    * the flash colours.
    */
   private static int tipCounter;
   /**
    * Visible map rectangle set by scrollCamera and updateView; viewRight includes one extra tile
    * width.
    */
   static int viewLeft;
   static int viewRight;
   static int viewTop;
   static int viewBottom;
   /**
    * Zero normally. When the camera is at or above the map top it holds cameraY, and drawGround
    * moves its row limit to viewHeight - topOffset.
    */
   private static int topOffset;
   /**
    * 0 draws nothing, 1 runs the world, 2 waits for a room's map, and 78 runs the opening scene.
    */
   static byte gameState;
   static Player playerSprite;
   /**
    * Hero actor of the opening scene, built by initStory and dropped once the scene ends or is
    * skipped.
    */
   public static Player battleSprite;
   /**
    * Body sheet loaded by loadRole; initStory loads battleSprite from it.
    */
   static AnimationData spriteSheet = null;
   /**
    * Skill sheet from loadUi, assigned as spriteData of the player, battleSprite and the scene
    * units.
    */
   static AnimationData skillRes = null;
   static AnimationData res89;
   private static AnimationData uiRes;
   static AnimationPlayer uiSprite1 = null;
   private static AnimationPlayer itemCursor = null;
   private static AnimationPlayer uiSprite2;
   public static AnimationPlayer uiSprite3;
   static AnimationPlayer uiSprite4 = null;
   static AnimationPlayer uiSprite5 = null;
   static AnimationPlayer uiSprite6 = null;
   static AnimationPlayer uiSprite7 = null;
   static short startX;
   static short startY;
   /**
    * partyCount bounds the loops over mapNpcs, npcCount those over mapMobs, and monsterCount those
    * over mapMonsters.
    */
   static byte partyCount = 0;
   static byte npcCount = 0;
   static byte monsterCount = 0;
   /**
    * slotCount is the length of mapUnits, copied from GameScreen.gameSettings[0]. maxObjectSlots
    * is how many slots drawObjects scans per actor row; clearMap resets it to slotCount.
    */
   static byte slotCount = 10;
   static byte maxObjectSlots = 10;
   static MoveUnit[] mapUnits;
   static Creature[] mapNpcs;
   static ChaseActor[] mapMonsters;
   static BattleUnit[] mapMobs;
   static BattleUnit[] auxMobs;
   /**
    * auxActive and auxFlag turn on the updates of auxMobs and auxSprites in update; clearMap
    * resets both.
    */
   static boolean auxActive;
   static boolean auxFlag;
   static ChaseActor[] auxSprites;
   /**
    * Parallel to mapUnits; logout clears both together.
    */
   private static boolean[] unitFlags;
   /**
    * Three character-select slots; saveSlotAppearance copies the current hero's look into the one
    * at GameScreen.slotIndex.
    */
   static ResourceEntry[] heroSlots = new ResourceEntry[3];
   static ResourceEntry draftHero = null;
   /**
    * Index in mapMobs of the dialog openNpcDialog opened last; -1 until one is opened.
    */
   static int activeSlot = -1;
   static MainScreen overlayScreen;
   static String statusText;
   static byte[] skillLevels = new byte[]{30, 30, 30};
   /**
    * Graphics wrapper that AnimationPlayer.draw paints through; paint rebinds it to the frame's
    * Graphics before drawing anything.
    */
   public static RegionDrawer scratchCanvas = new RegionDrawer();
   public static byte zoomLevel;
   /**
    * shortTimer and longTimer are armed when a flush request goes out with a loc message;
    * flushZone arms longTimer as well.
    */
   public static CooldownTimer shortTimer = new CooldownTimer(2000L);
   public static CooldownTimer longTimer = new CooldownTimer(4000L);
   /**
    * Images by id string, added through cacheImage and counted in countTable. It is also searched
    * first when loading the images for battleSprite and for the 2565 sheet.
    */
   static Hashtable imageTable = new Hashtable(16);
   /**
    * Ids gathered by enterRoom and joined into the room request. trimImageCache lowers its object
    * limit by this table's size and then clears it.
    */
   public static Hashtable imageSet = new Hashtable(16);
   /**
    * Npc ids not yet cached on this map, collected by collectNpcIds for the loc request; clearMap
    * empties it.
    */
   private static Hashtable itemCache = new Hashtable();
   public static Hashtable loadedIds = new Hashtable(16);
   private static String[] storyLines;
   public static boolean inBattle = false;
   /**
    * Index of the current opening-scene step, 0 to 11, which is also its line number in
    * storyLines.
    */
   public static byte storyStep;
   /**
    * Number of three-line pages in the step's text, set by loadScriptStep; steps 7 to 9 compare
    * battleHitsDone with it.
    */
   private static byte battleTargetCount;
   private static byte battleHitsDone;
   /**
    * scriptBuffer joins the text fields of a step with '|'. scriptParts is that text split again,
    * and only its first piece is shown.
    */
   private static StringBuffer scriptBuffer;
   private static String[] scriptParts;
   static Creature[] battleUnits;
   /**
    * Animation ids from field 0 of the step line; the first is played at once and some later steps
    * play the last one.
    */
   private static int[] scriptTargets;
   /**
    * Per scene unit, the '@'-separated ints of field 8: [0] is played when the step loads and [1]
    * once scriptReady is set.
    */
   private static int[][] scriptTargetArgs;
   /**
    * battleSprite's x and y packed with GameUtil.packBits; steps 6 and 10 unpack them with
    * GameUtil.splitWord.
    */
   private static int storyTargetPos;
   private static Actor focusSprite = null;
   /**
    * Counts the direction keys pressed in step 6; more than three ends the step.
    */
   private static byte battleHitCount;
   public static boolean soundOn = true;
   static String playerTitle = null;
   /**
    * Set by scrollCamera when the camera stops or is pinned at a map edge; most scene steps wait
    * for it before taking the confirm key.
    */
   private static boolean scriptReady;
   public static AnimationPlayer cursorA;
   public static AnimationPlayer cursorB;
   private static AnimationPlayer cursorC;
   public static AnimationData mapBundle;
   public static boolean autoRun = true;
   /**
    * sceneTimer grows the black band at the top of the scene by 3 pixels per paint until it
    * reaches sceneLimit, which is the text panel height minus 10.
    */
   private static int sceneTimer = 0;
   private static int sceneLimit = 0;
   /**
    * Chooses where enterRoom gets the room name: 1 from MainScreen.cardGrid, 2 from
    * MainScreen.taskTarget, anything else from roomNames. It is reset to 0 after use.
    */
   public static short loadMode;
   /**
    * Ten-minute timer. When it expires, the world update sends an FE message carrying the player's
    * hanging flag and re-arms the timer.
    */
   public static CooldownTimer idleTimer = new CooldownTimer(600000L);
   /**
    * Use counts for image ids, stored as decimal strings; see updateRefCount.
    */
   public static Hashtable countTable = new Hashtable(16);
   /**
    * Up to 20 triggers drawn on the map and hit-tested by the confirm key; clearMap and
    * resetPlayer replace the array.
    */
   public static CollisionTrigger[] playerSlots = new CollisionTrigger[20];
   public static Ability[] playerList = null;
   public static String[] playerNames = null;
   /**
    * Maps a room name to image ids, read from /MapID/AllMapID.txt; a first id of -1 means the room
    * needs none.
    */
   public static Hashtable mapIdTable = new Hashtable(16);
   /**
    * Maps a map name to npc ids, read from /MapID/AllNpcID.ini; entries without ids are left out.
    */
   private static Hashtable npcIdTable = new Hashtable();
   /**
    * Set when a map load finishes; the next world paint clears it and runs any queued script
    * commands once.
    */
   private static boolean npcLoaded;
   /**
    * mapReady turns true once a map is fully loaded; mapLoading keeps a second load from starting
    * while one runs.
    */
   public static boolean mapReady;
   public static boolean mapLoading;
   private static Vector pendingCmds = new Vector();
   /**
    * cmdBusy is true while queued commands run; cmdPending lets runPendingCommands run at all.
    */
   public static boolean cmdBusy;
   private static boolean cmdPending;
   /**
    * fadeColor is the fill colour. fadeAltColor, when not -1, is alternated with it on each paint.
    */
   private static int fadeColor = 0;
   private static int fadeAltColor = -1;
   /**
    * Only counts the frames the camera stays locked; updateCamera unlocks the camera after 26
    * calls.
    */
   private static int fadeCounter = 0;
   public static boolean gameStarted;
   public static byte effectMode;
   public static byte effectParam;
   public static byte effectParam2;
   /**
    * Red border pulse drawn on the dialog overlay. effectLevel is the border thickness, stepped by
    * 3 towards effectTarget and back, and effectPhase counts the half-pulses; at phase 4
    * stopEffect ends it.
    */
   private static boolean effectActive;
   private static byte effectTarget = 3;
   private static byte effectLevel = 0;
   private static byte effectPhase = 0;
   /**
    * Background picture behind the tiles. backdropId 0 or -1 means none, backdropRepeat is how
    * many copies span the screen, backdropX scrolls it in mode 1, and backdropOffsetY is how far
    * the camera may rise above the map top.
    */
   private static Image backdropImage;
   private static int backdropId = 0;
   private static int backdropWidth = 0;
   private static int backdropOffsetY = 0;
   private static int backdropMode = 0;
   private static int backdropRepeat = 1;
   private static int backdropX = 0;
   /**
    * cameraX and cameraY are the view's top-left corner in map pixels; the target fields hold
    * where scrollCamera moves them.
    */
   public static int cameraX;
   public static int cameraY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   /**
    * Last per-frame camera step. The start value of 50 lets updateCamera's fallback fire before
    * any scroll has happened.
    */
   private static int scrollStepMax = 50;
   private static int cameraStepX = 50;
   private static int cameraStepY = scrollStepMax;
   private static boolean followPlayer = true;
   /**
    * Set by effect 29; freezes the camera for 26 updateCamera calls.
    */
   private static boolean cameraLocked = false;
   /**
    * Shift applied to the camera gap each frame: 3 moves one eighth of the way, and 1 (set during
    * step 8 of the scene) moves half.
    */
   private static byte scrollShift = 3;
   /**
    * One builder is reused by every sendCommand overload, each clearing it first, so a send must
    * finish before the next one starts.
    */
   private static MessageBuilder messageBuilder = new MessageBuilder();
   public static boolean busy;
   private static String selectedTargetIds;
   /**
    * Keys in this table are spared by trimImageCache, which clears it afterwards.
    */
   private static Hashtable sentCache = new Hashtable(10);
   public static boolean pendingLoad;
   /**
    * exitRequested asks the world update to start a ReconnectThread; exitStarted keeps a second
    * one from starting.
    */
   public static boolean exitRequested = false;
   public static boolean exitStarted = false;
   /**
    * bossStarted stops step 8 from replaying its opening animation. bossDefeated and bossFinished
    * pass the end of step 11 from update to drawStory and back.
    */
   private static boolean bossStarted;
   public static boolean bossDefeated;
   public static boolean bossFinished;
   /**
    * Direction of battleSprite's bob in scene step 10.
    */
   private static boolean moveDown;
   private static boolean moveUp;
   /**
    * Action taken at the end of the exit countdown: 0 logs out to the login screen, 1 returns to
    * character select, and anything else logs out.
    */
   static byte exitMode = 0;
   /**
    * While true, the countdown replaces normal input handling in the world update and paint draws
    * it.
    */
   static boolean countdownActive = false;
   static boolean exitFlag;
   static boolean skillMode = false;
   /**
    * Volatile, so writes made on another thread are seen by the update loop without locking.
    */
   static volatile boolean menuOpen = false;
   static volatile boolean menuToggle = false;
   /**
    * While true, input goes to overlayScreen and paint draws it over the world.
    */
   static boolean dialogOpen = false;
   /**
    * While true, paint skips the ground, triggers, markers and HUD, and drawObjects stops early in
    * battle.
    */
   static boolean menuBlocked = false;
   /**
    * Whether world input is live. It is cleared while a menu, dialog or countdown has the keys,
    * and set again by handleKeys.
    */
   static boolean keyEnabled = true;
   /**
    * Step of the skill tutorial shown after the opening scene; it also indexes helpTexts.
    */
   private static int skillStep = 0;
   /**
    * Keeps the once-a-minute regeneration from repeating within the same second.
    */
   private static boolean minuteTick = false;
   private static AnimationPlayer skillCursor = null;
   /**
    * Indexed by skillStep % 100 in paint; only steps 0 and 1 have text.
    */
   private static String[] helpTexts = new String[]{
         "@1 \u0421\u0442\u0440\u0435\u043b\u043a\u0438 @0 \u041f\u0435\u0440\u0435\u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0431\u043e\u0439\u0446\u0430!",
         "@1\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 @0 \u0421\u0442\u0430\u0440\u0446\u0430, \u0432\u043e\u0437\u044c\u043c\u0438\u0442\u0435 \u0437\u0430\u0434\u0430\u043d\u0438\u0435!"};
   /**
    * Loaded on first use by the team list in paint.
    */
   public static Image captainImage = null;
   /**
    * Both update and drawToast advance toastTimer, with limits of 50 and 100; the toast clears at
    * whichever limit is passed first.
    */
   static String toastMessage = null;
   static int toastTimer = 0;
   static String alertMessage = null;
   /**
    * Index in playerSlots of the trigger hit by the last confirm key.
    */
   public static int selectedSlot;
   /**
    * Counts from 5 down to 1, one step per 10 frames; see updateExitCountdown.
    */
   private static byte exitCountdown = 5;
   /**
    * Ensures the quit message is sent only once per countdown.
    */
   private static boolean quitSent = false;
   static boolean smsFailed;
   static int reachPadding;
   static String serverTarget;
   static int leftTowerMode;
   static int rightTowerMode;
   static int heroDrawMode;
   static boolean focusMode;
   static boolean targetingMode;
   static boolean stateLocked;
   static boolean modeLocked;
   static boolean gameOver;
   static String[] unitNames;
   static String[] unitTypes;
   static byte[] unitHp;
   static byte[] unitLevel;
   static boolean mapMatched;
   static boolean awaitingReply;
   static boolean pendingClose;
   static short playerTileX;
   static short playerTileY;
   static boolean ydFlag;
   static int rmbValue;
   static int jbValue;
   static int ybValue;
   static int skValue;
   static String[] valueTexts;
   static boolean itemsToggled;
   static int chatTimer;
   static boolean updatesBlocked;
   static int mapBase;
   static int mapParam;

   /**
    * Sets the actor that updateCamera keeps centred; map loading and the scene switch it between
    * battleSprite, battleUnits[0] and playerSprite.
    */
   public static void setFocus(Actor focus) {
      focusSprite = focus;
   }

   /**
    * Ground entry of a tileGrid cell, 1-based, with 0 for empty: the low 7 bits. Cell 0x0C83 gives
    * 3.
    */
   static final int getTileIndex(int x) {
      return x & 127;
   }

   /**
    * Object entry of a tileGrid cell: bits 10-16. Cell (5 << 10) | 3 gives 5.
    */
   static final int getTileFlag(int x) {
      return x >> 10 & 127;
   }

   /**
    * Finds the map object whose flags byte equals the tile code read from the grid and returns its
    * index plus one, so that a grid value of 0 can mean empty. Returns -1 when nothing matches. If
    * mapObjects[2].flags is 7, code 7 gives 3.
    */
   private static int findEntryIndex(byte type) {
      for (int i = 0; i < mapObjects.length; ++i) {
         if (mapObjects[i].flags == type) {
            return i + 1;
         }
      }

      return -1;
   }

   /**
    * Tears down everything tied to the current map before the next one loads: object images,
    * parser caches, all actor arrays and their counts, triggers and queued commands. playerSprite
    * must be set, because its idleTicks is reset without a null check.
    */
   static void clearMap() {
      // backdropId -1 marks no backdrop. backdropImage is nulled below so that loadBackdrop reads
      // the next map's image.
      backdropId = -1;
      backdropX = 0;
      backdropOffsetY = 0;
      backdropMode = 0;
      topOffset = 0;
      MainScreen.closeAll();
      if (mapObjects != null) {
         for (int i = 0; i < mapObjects.length; i++) {
            mapObjects[i].images = null;
         }
      }
      mapObjects = null;
      backdropImage = null;
      itemNames = null;
      tileAttrs = null;
      tileYs = null;
      tileXs = null;
      // The parser and data caches hold this map's sprites and text; clearing them makes the next
      // map load its own.
      ScriptParser.cache.clear();
      GameUtil.dataCache.clear();
      ScriptParser.entriesByKey.clear();
      ScriptParser.npcList = null;
      playerSprite.idleTicks = 0;
      // Each actor array is walked from the end: its sprite is released and the slot nulled, then
      // the array is dropped and its count zeroed.
      if (mapNpcs != null) {
         int index = mapNpcs.length;
         while (--index >= 0) {
            if (mapNpcs[index] != null && mapNpcs[index].sprite != null) {
               mapNpcs[index].sprite = null;
            }
            mapNpcs[index] = null;
         }
         mapNpcs = null;
      }
      partyCount = 0;
      zoomLevel = 0;
      if (mapMobs != null) {
         int index = mapMobs.length;
         while (--index >= 0) {
            if (mapMobs[index] != null && mapMobs[index].sprite != null) {
               mapMobs[index].sprite = null;
            }
            mapMobs[index] = null;
         }
         mapMobs = null;
      }
      npcCount = 0;
      if (mapMonsters != null) {
         int index = mapMonsters.length;
         while (--index >= 0) {
            if (mapMonsters[index] != null && mapMonsters[index].sprite != null) {
               mapMonsters[index].sprite = null;
            }
            mapMonsters[index] = null;
         }
         mapMonsters = null;
      }
      monsterCount = 0;
      // Map units share frame images counted in countTable. Each frame id is released once, so an
      // image no other unit uses is removed from all image tables.
      if (mapUnits != null) {
         int index = mapUnits.length;
         while (--index >= 0) {
            if (mapUnits[index] != null && mapUnits[index].sprite != null
                  && mapUnits[index].sprite.frameIds != null) {
               int frame = mapUnits[index].sprite.frameIds.length;
               while (--frame >= 0) {
                  updateRefCount(String.valueOf(mapUnits[index].sprite.frameIds[frame]), false);
               }
               mapUnits[index].sprite.cache = null;
               mapUnits[index].sprite = null;
               mapUnits[index] = null;
            }
         }
         mapUnits = null;
      }
      // drawObjects scans maxObjectSlots slots per row; resetting it to slotCount matches the
      // length of the next map's mapUnits.
      maxObjectSlots = slotCount;
      if (playerSprite != null) {
         playerSprite.clearOverlay();
      }
      // Trimming here caps GameUtil.objectList before the next map adds its ids.
      trimImageCache();
      itemCache.clear();
      pendingLoad = false;
      auxMobs = null;
      auxSprites = null;
      tipLines = null;
      auxFlag = false;
      auxActive = false;
      cmdPending = false;
      cmdBusy = false;
      // A fresh array, so triggers from the old map are neither hit-tested nor drawn.
      playerSlots = new CollisionTrigger[20];
      mapReady = false;
      ScriptParser.changedIndices.removeAllElements();
   }

   /**
    * Keeps GameUtil.objectList at no more than 150 minus the number of ids in imageSet. Each pass
    * removes the first key not found in sentCache and drops it from GameUtil.backupCache too. With
    * 10 ids in imageSet and 143 entries, three passes bring the list down to 140. Both imageSet
    * and sentCache are emptied afterwards.
    */
   public static void trimImageCache() {
      while (GameUtil.objectList.size() > 150 - imageSet.size()) {
         for (int i = 0; i < GameUtil.objectList.size(); i++) {
            String key = String.valueOf(GameUtil.objectList.elementAt(i));
            if (!sentCache.containsKey(key)) {
               GameUtil.objectList.removeElementAt(i);
               GameUtil.backupCache.remove(key);
               // trimToSize releases the Vector's spare capacity after each removal.
               GameUtil.objectList.trimToSize();
               // Only one key is removed per pass; the while condition is then checked again
               // against the new size.
               break;
            }
         }
      }
      if (imageSet != null) {
         imageSet.clear();
      }
      if (sentCache != null) {
         sentCache.clear();
      }
   }

   /**
    * Adjusts the use count of an image id. An existing count goes up or down by one, and a count
    * that reaches zero removes the id from countTable, imageTable, mapCache and imageCache unless
    * isPinnedImage says otherwise. An absent id gets "1" when adding and is ignored when
    * releasing. For "45" at "2", two releases give "1" and then drop the id everywhere.
    */
   public static void updateRefCount(String key, boolean add) {
      String count;
      if ((count = (String) countTable.get(key)) != null) {
         int value = Integer.parseInt(count);
         if (add) {
            value++;
         } else {
            value--;
         }
         // The key must be a decimal id here, because it is parsed with Integer.parseInt.
         if (value == 0) {
            // A pinned id that reaches zero is left untouched, so its stored count stays at "1"
            // and its images stay cached.
            if (!isPinnedImage(Integer.parseInt(key))) {
               countTable.remove(key);
               imageTable.remove(key);
               mapCache.remove(key);
               imageCache.remove(key);
               return;
            }
         } else {
            countTable.put(key, String.valueOf(value));
         }
         return;
      }
      if (add) {
         countTable.put(key, "1");
      }
   }

   /**
    * Ids 200, 30 and 99 are never released by updateRefCount.
    */
   public static boolean isPinnedImage(int id) {
      if (id != 200 && id != 30 && id != 99) {
         return false;
      }
      return true;
   }

   /**
    * Loads the shared HUD images once, keyed on GameUtil.iconSheet; each of the other images is
    * loaded only if it is still missing. headIcons is only allocated here, and loadHeadIcon fills
    * it on demand. An IOException is logged and stops the loading at that image.
    */
   public static void loadIcons() {
      if (GameUtil.iconSheet == null) {
         try {
            GameUtil.iconSheet = Image.createImage("/itemIcon.png");
            if (GameUtil.digitImage == null) {
               GameUtil.digitImage = Image.createImage("/number0.png");
            }
            if (GameUtil.scoreDigitImage == null) {
               GameUtil.scoreDigitImage = Image.createImage("/menu27.png");
            }
            if (GameUtil.overlayImage == null) {
               GameUtil.overlayImage = Image.createImage("/redNum.png");
            }
            if (GameUtil.tileImage == null) {
               GameUtil.tileImage = Image.createImage("/blueNum.png");
            }
            if (GameUtil.frameImage == null) {
               GameUtil.frameImage = Image.createImage("/system.png");
            }
            if (MainScreen.headIcons == null) {
               MainScreen.headIcons = new Image[12];
            }
            if (MainScreen.specialHeads == null) {
               // The four special heads come from /head/13.png to /head/16.png.
               MainScreen.specialHeads = new Image[4];
               for (int i = 0; i < 4; i++) {
                  MainScreen.specialHeads[i] = Image.createImage(GameUtil.concatTrimmed("/head/", Integer.toString(i + 13), ".png"));
               }
            }
            if (MainScreen.pkIcon == null) {
               MainScreen.pkIcon = Image.createImage("/pk.png");
            }
            return;
         } catch (IOException e) {
            MenuForm.logException("--------------------------------load icon imag  err", e);
            return;
         }
      }
   }

   /**
    * Loads the skill, 89 and UI sheets once and creates each UI animation state once, but restarts
    * every state's sequence on each call. playerSprite must exist, since its spriteData is set
    * first. initStory uses uiSprite2, so this must run before any map load that starts the opening
    * scene.
    */
   public static void loadUi() {
      if (skillRes == null) {
         skillRes = loadSheet("r_skill", "");
      }
      // Reassigned on every call, so a new playerSprite created by initUnits also gets the skill
      // sheet.
      playerSprite.spriteData = skillRes;
      loadRes89();
      if (uiRes == null) {
         uiRes = loadSheet("UI", "");
      }
      if (uiSprite1 == null) {
         uiSprite1 = uiRes.createState();
      }
      if (uiSprite4 == null) {
         uiSprite4 = uiRes.createState();
      }
      if (skillCursor == null) {
         skillCursor = uiRes.createState();
      }
      // The skill cursor stays hidden until the skill tutorial in update shows it.
      skillCursor.setVisible(false);
      if (uiSprite2 == null) {
         uiSprite2 = uiRes.createState();
      }
      uiSprite2.playSequence(4, -1);
      // uiSprite3 prefers sheet 2565 from the script cache, taking each frame image from
      // imageTable or loading it from Actor.spritePath. Without that sheet it falls back to UI
      // sequence 8.
      if (uiSprite3 == null) {
         ScriptParser.loadAndShowText(null, "s2565", "", ScriptParser.cache);
         AnimationData sheet;
         if ((sheet = ScriptParser.getSheet(ScriptParser.cache, "2565")) != null && sheet.ids != null) {
            for (int i = 0; i < sheet.ids.length; i++) {
               String key = String.valueOf(sheet.ids[i]);
               Image image;
               if (imageTable != null && imageTable.containsKey(key)) {
                  image = (Image) imageTable.get(key);
               } else {
                  image = GameUtil.loadCachedImage(Actor.spritePath, key, 0, false);
               }
               if (image != null) {
                  // The images array is only created once an image has been found, and is sized to
                  // the sheet's id list.
                  if (sheet.images == null) {
                     sheet.images = new Image[sheet.ids.length];
                  }
                  sheet.swapImage(sheet.ids[i], image);
               }
            }
            uiSprite3 = sheet.createState();
         } else {
            (uiSprite3 = uiRes.createState()).playSequence(8, -1);
         }
      }
      if (uiSprite5 == null) {
         uiSprite5 = uiRes.createState();
      }
      uiSprite5.playSequence(10, -1);
      if (uiSprite6 == null) {
         uiSprite6 = uiRes.createState();
      }
      uiSprite6.playSequence(12, -1);
      if (uiSprite7 == null) {
         uiSprite7 = uiRes.createState();
      }
      uiSprite7.playSequence(11, -1);
      uiSprite1.playSequence(1, -1);
      uiSprite4.playSequence(3, -1);
      if (itemCursor == null) {
         itemCursor = uiRes.createState();
      }
      itemCursor.playSequence(19, -1);
      if (cursorA == null) {
         cursorA = uiRes.createState();
      }
      // cursorA and cursorB get 1 as the second playSequence argument, where every other state
      // here gets -1.
      cursorA.playSequence(9, 1);
      if (cursorB == null) {
         cursorB = uiRes.createState();
      }
      cursorB.playSequence(14, 1);
      if (cursorC == null) {
         cursorC = uiRes.createState();
      }
      cursorC.playSequence(2, -1);
      String suffix = "";
      String name = "default";
      // The default bundle is loaded once, with its images registered in ScriptParser.cache.
      if (mapBundle == null) {
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(Actor.spritePath).append(name).append(Actor.spriteExt);
         StreamUtil.loadImagesFor(mapBundle = AnimationData.loadFromPath(buffer.toString()), Actor.spritePath, suffix,
               Actor.imageExt, ScriptParser.cache, null);
      }
   }

   /**
    * Loads sheet 89 through loadSheet on the first call only.
    */
   public static void loadRes89() {
      if (res89 == null) {
         res89 = loadSheet("89", "");
      }
   }

   /**
    * Loads the role body sheet on the first call only, without its images; initStory fills in
    * battleSprite's images itself.
    */
   public static void loadRole() {
      if (spriteSheet == null) {
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(Actor.spritePath).append("role").append(Actor.spriteExt);
         spriteSheet = AnimationData.loadFromPath(buffer.toString());
      }
   }

   /**
    * Picks the head frame table for a job and gender. Jobs 1 to 6 have their own tables; any other
    * value uses job 3's tables.
    */
   public static short[] getHeadFrames(byte job, boolean male) {
      switch (job) {
         case 1:
            if (male) {
               return GameConfig.maleSkin1;
            }
            return GameConfig.femaleSkin1;
         case 2:
            if (male) {
               return GameConfig.maleSkin2;
            }
            return GameConfig.femaleSkin2;
         case 3:
            if (male) {
               return GameConfig.maleSkin3;
            }
            return GameConfig.femaleSkin3;
         case 4:
            if (male) {
               return GameConfig.maleSkin4;
            }
            return GameConfig.femaleSkin4;
         case 5:
            if (male) {
               return GameConfig.maleSkin5;
            }
            return GameConfig.femaleSkin5;
         case 6:
            if (male) {
               return GameConfig.maleSkin6;
            }
            return GameConfig.femaleSkin6;
         default:
            if (male) {
               return GameConfig.maleSkin3;
            }
            return GameConfig.femaleSkin3;
      }
   }

   /**
    * Returns entry index of the unit's head table, passing the unit's kindId as the job and
    * isVisible as the gender flag. A null unit gives 0, and index is not checked against the table
    * length.
    */
   public static int getHeadFrame(MoveUnit unit, int index) {
      if (unit == null) {
         return 0;
      }
      return getHeadFrames(unit.kindId, unit.isVisible)[index];
   }

   /**
    * Builds the sheet path from Actor.spritePath, the name and Actor.spriteExt (e.g. spritePath +
    * "UI" + spriteExt), then loads its images with the given suffix and Actor.imageExt, without a
    * cache table.
    */
   public static AnimationData loadSheet(String name, String suffix) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(Actor.spritePath).append(name).append(Actor.spriteExt);
      AnimationData sheet;
      StreamUtil.loadImagesFor(sheet = AnimationData.loadFromPath(buffer.toString()), Actor.spritePath, suffix,
            Actor.imageExt, null, null);
      return sheet;
   }

   public static void initSkills() {
      SpriteTables.loadEntries();
   }

   /**
    * Fills mapIdTable from /MapID/AllMapID.txt once; a non-empty table means the file has already
    * been read. Records are separated by '=' and fields by '|'. The first field is the room name
    * and the rest are short ids, so "A|1|2=B|-1" gives A → {1, 2} and B → {-1}. On an IOException
    * the error is logged and whatever was parsed stays in the table.
    */
   public static void loadMapIds() {
      if (mapIdTable.size() > 0) {
         return;
      }
      DataInputStream stream = new DataInputStream("/MapID/AllMapID.txt".getClass()
            .getResourceAsStream("/MapID/AllMapID.txt"));
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try {
         // skip the UTF-8 byte order mark
         stream.skip(3L);
         int read;
         // Carriage returns, newlines, tabs and spaces are all dropped, so any space inside a name
         // is stripped as well.
         while ((read = stream.read()) != -1) {
            if ((char) read != '\r' && (char) read != '\n' && (char) read != '\t' && (char) read != ' ') {
               output.write(read);
            }
         }
         byte[] bytes = output.toByteArray();
         String[] entries;
         int index = (entries = GameUtil.splitString(new String(bytes, "UTF-8"), '=')).length;
         while (--index >= 0) {
            String[] fields;
            // The ids are copied out, joined again with '|' and parsed as shorts.
            String[] values = new String[(fields = GameUtil.splitString(entries[index], '|')).length - 1];
            System.arraycopy(fields, 1, values, 0, fields.length - 1);
            short[] ids = GameUtil.parseShortArray(GameUtil.joinStrings(values, '|'), '|');
            mapIdTable.put(fields[0], ids);
         }
         return;
      } catch (IOException e) {
         MenuForm.logException("---------------------------------load maptxt err", e);
         return;
      }
   }

   /**
    * Same format and reading as loadMapIds, but for npc ids by map name. Records with no ids after
    * the name are skipped, and any exception, not only IOException, is logged.
    */
   public static void loadNpcIds() {
      if (npcIdTable.size() > 0) {
         return;
      }
      DataInputStream stream = new DataInputStream("/MapID/AllNpcID.ini".getClass()
            .getResourceAsStream("/MapID/AllNpcID.ini"));
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try {
         // skip the UTF-8 byte order mark
         stream.skip(3L);
         int read;
         while ((read = stream.read()) != -1) {
            if ((char) read != '\r' && (char) read != '\n' && (char) read != '\t' && (char) read != ' ') {
               output.write(read);
            }
         }
         byte[] bytes = output.toByteArray();
         String[] entries;
         int index = (entries = GameUtil.splitString(new String(bytes, "UTF-8"), '=')).length;
         while (--index >= 0) {
            String[] fields;
            String[] values;
            if ((values = new String[(fields = GameUtil.splitString(entries[index], '|')).length - 1]).length != 0) {
               System.arraycopy(fields, 1, values, 0, fields.length - 1);
               short[] ids = GameUtil.parseShortArray(GameUtil.joinStrings(values, '|'), '|');
               npcIdTable.put(fields[0], ids);
            }
         }
         return;
      } catch (Exception e) {
         MenuForm.logException("--------------------------load NPCID.ini err", e);
         return;
      }
   }

   /**
    * Adds an image under key only when the image is non-null and the key is new, then counts the
    * use; returns whether it was added. cacheMapImage does the same for imageCache. Both share
    * countTable, so an id cached in both tables is counted twice.
    */
   public static boolean cacheImage(String key, Image image) {
      if (image != null && !imageTable.containsKey(key)) {
         imageTable.put(key, image);
         updateRefCount(key, true);
         return true;
      }
      return false;
   }

   public static boolean cacheMapImage(String key, Image image) {
      if (image != null && !imageCache.containsKey(key)) {
         imageCache.put(key, image);
         updateRefCount(key, true);
         return true;
      }
      return false;
   }

   /**
    * Commands are keyed "0".."n-1" and run in index order. A failing command is logged and the
    * rest still run. The table and NetworkClient.pendingMessages are set to null only once they are empty.
    */
   private static void runPendingCommands() {
      // Runs only once a map paint has set cmdPending; the command count is taken before the loop
      // starts.
      if (cmdPending && ScriptParser.pendingCommands != null && ScriptParser.pendingCommands.size() > 0) {
         cmdBusy = true;
         int size = ScriptParser.pendingCommands.size();
         for (int i = 0; i < size; i++) {
            // Each queued value is split on '=' into the tokens that parseScript reads.
            String[] command = GameUtil.splitString(String.valueOf(ScriptParser.pendingCommands.remove(String.valueOf(i))), '=');
            try {
               ScriptParser.parseScript(command);
            } catch (Exception e) {
               MenuForm.logException("", e);
               cmdBusy = false;
            }
         }
         cmdBusy = false;
         if (ScriptParser.pendingCommands.size() == 0) {
            ScriptParser.pendingCommands.clear();
            ScriptParser.pendingCommands = null;
         }
         // Network updates that arrived during the load are applied after the script commands,
         // also in key order 0..n-1.
         if (NetworkClient.pendingMessages != null) {
            int count = NetworkClient.pendingMessages.size();
            for (int i = 0; i < count; i++) {
               NetworkClient.applyUpdate((String) NetworkClient.pendingMessages.remove(new Integer(i)));
            }
            if (NetworkClient.pendingMessages.size() == 0) {
               NetworkClient.pendingMessages.clear();
               NetworkClient.pendingMessages = null;
            }
         }
      }
   }

   /**
    * Builds the opening scene, once per load and only while inBattle is false. It creates a 100-HP
    * hero with the player's job and gender look, the scene script from /MapID/xsjx.txt, and one
    * skill used by steps 7 to 9. It needs spriteSheet from loadRole, skillRes and uiSprite2 from
    * loadUi, and widget 33.
    */
   private static void initStory() {
      if (!inBattle) {
         battleSprite = new Player();
         byte job = playerSprite.kindId;
         boolean male = playerSprite.isVisible;
         short[] frames;
         // Body frames by job and gender; jobs outside 1-6 use job 3's tables.
         switch (job) {
            case 1:
               frames = male ? GameConfig.maleBody1 : GameConfig.femaleBody1;
               break;
            case 2:
               frames = male ? GameConfig.maleBody2 : GameConfig.femaleBody2;
               break;
            case 3:
               frames = male ? GameConfig.maleBody3 : GameConfig.femaleBody3;
               break;
            case 4:
               frames = male ? GameConfig.maleBody4 : GameConfig.femaleBody4;
               break;
            case 5:
               frames = male ? GameConfig.maleBody5 : GameConfig.femaleBody5;
               break;
            case 6:
               frames = male ? GameConfig.maleBody6 : GameConfig.femaleBody6;
               break;
            default:
               frames = male ? GameConfig.maleBody3 : GameConfig.femaleBody3;
               break;
         }
         battleSprite.loadSprite(spriteSheet);
         if (battleSprite.sprite.frameIds == null) {
            // The frames are copied into a new array, so the GameConfig tables are not shared with
            // the animation.
            battleSprite.sprite.frameIds = new short[frames.length];
            System.arraycopy(frames, 0, battleSprite.sprite.frameIds, 0, frames.length);
         }
         // Each frame image comes from imageTable if it is cached there, otherwise from
         // Actor.spritePath.
         if (battleSprite.sprite.images == null) {
            int length = frames.length;
            for (int i = 0; i < length; i++) {
               String key = String.valueOf(frames[i]);
               Image image;
               if (imageTable != null && imageTable.containsKey(key)) {
                  image = (Image) imageTable.get(key);
               } else {
                  image = GameUtil.loadCachedImage(Actor.spritePath, key, 0, false);
               }
               battleSprite.sprite.setImage(frames[i], image);
            }
         }
         battleSprite.spriteData = skillRes;
         battleSprite.sprite.setListener(battleSprite, 128);
         battleSprite.kindId = 3;
         battleSprite.maxHp = 100;
         battleSprite.currentHp = battleSprite.maxHp;
         // The prompt sprite sits near the right edge, just above the text panel.
         uiSprite2.setPosition(MainScreen.widgets[33].getWidth() - 15, GameScreen.screenHeight - MainScreen.widgets[33].getHeight() - 20);
         storyLines = GameUtil.readStringArray("/MapID/xsjx.txt");
         storyStep = 0;
         battleHitsDone = 0;
         // Loads step 0's animation, position, text and units before the camera focus moves to the
         // hero.
         loadScriptStep();
         focusSprite = battleSprite;
         // minValue 23 is the animation step 8 plays after the leap; step 7 sets cooldown 28 when
         // it ends.
         battleSprite.equippedSkills = new ObjectLayout[1];
         battleSprite.equippedSkills[0] = SpriteTables.createItem(0);
         battleSprite.equippedSkills[0].data = new SkillData();
         battleSprite.equippedSkills[0].data.type = 11;
         battleSprite.equippedSkills[0].data.minValue = 23;
         battleSprite.equippedSkills[0].data.power = 17;
         // The panel starts just below the screen and drawStory slides it up; sceneLimit caps the
         // top black band at the panel height minus 10.
         sceneLimit = MainScreen.widgets[33].getHeight() - 10;
         MainScreen.widgets[33].setY(GameScreen.screenHeight);
      }
   }

   /**
    * Splits the map width into zoomLevel zones, treating 0 as 1, and returns the 1-based zone of
    * x. With mapWidthPx 960 and zoomLevel 3, each zone is 960 / 3 + 1 = 321 pixels wide, so x =
    * 700 gives 700 / 321 + 1 = 3.
    */
   public static byte zoneOf(int x) {
      return (byte) (x / (mapWidthPx / (zoomLevel != 0 ? zoomLevel : (byte) 1) + 1) + 1);
   }

   /**
    * Only acts when there are party members: it records the player's zone in Player.currentFloor,
    * sends flushm with it and arms longTimer.
    */
   public static void flushZone() {
      if (partyCount > 0) {
         sendCommand("flushm ", String.valueOf(0), String.valueOf(Player.currentFloor = zoneOf(playerSprite.getX())), null, null);
         longTimer.setActive(true);
      }
   }

   /**
    * Returns "-1" when the map has no npc list. Otherwise each id not already in loadedIds,
    * GameUtil.dataCache or itemCache is added to itemCache, and all of itemCache is joined into
    * the result, which is null when itemCache is empty. Only clearMap empties itemCache, so ids
    * gathered earlier on the same map stay in the result.
    */
   private static String collectNpcIds() {
      if (!npcIdTable.containsKey(currentMapName)) {
         return String.valueOf(-1);
      }
      short[] ids = (short[]) npcIdTable.get(currentMapName);
      for (int i = 0; i < ids.length; i++) {
         Short id = new Short(ids[i]);
         if (!loadedIds.containsKey(id) && !loadedIds.containsKey(id) && !GameUtil.dataCache.containsKey(id)
               && !itemCache.containsKey(id)) {
            itemCache.put(id, id);
         }
      }
      // A null result ends the loc message after its y argument, because sendCommand builds the
      // message up to the last non-null argument.
      if (itemCache.isEmpty()) {
         return null;
      }
      return GameUtil.joinTableValues(itemCache, false, true);
   }

   /**
    * Places the start at the first exit marker (tileYs[0] as x, tileAttrs[0] as y), or at (100,
    * 100) when the map has no markers, then refreshes the view.
    */
   public static void resetStart() {
      if (tileYs != null) {
         startX = tileYs[0];
         startY = tileAttrs[0];
      } else {
         startY = 100;
         startX = 100;
      }
      updateView();
   }

   /**
    * Returns the tileGrid index of a map pixel, wrapping x by mapPixelW first. With 16×16 tiles,
    * 30 columns and mapPixelW 480, (500, 40) gives column 20 / 16 = 1 and row 2, so index 61.
    */
   static int tileIndexAt(int x, int y) {
      if (x <= 0 && x > mapWidthPx && y <= 0 && y > mapPixelH) {
         return -1;
      }
      int column = x % mapPixelW / tileSizeX;
      return y / tileSizeY * mapColumns + column;
   }

   /**
    * Empties the parser's notice and alert text and drops the tile grid and the object table with
    * its images.
    */
   static void clearTiles() {
      ScriptParser.notice.delete(0, ScriptParser.notice.length());
      ScriptParser.alert.delete(0, ScriptParser.alert.length());
      tileGrid = null;
      if (mapObjects != null) {
         for (int i = mapObjects.length - 1; i >= 0; i--) {
            if (mapObjects[i] != null) {
               mapObjects[i].images = null;
            }
         }
      }
      mapObjects = null;
   }

   /**
    * Starts a session. slotCount comes from GameScreen.gameSettings[0], and mapUnits and unitFlags
    * are allocated only when it is positive. A new Player becomes both playerSprite and the camera
    * focus. This must run before loadUi and before the first map load.
    */
   static void initUnits() {
      playerSprite = null;
      unitFlags = null;
      mapObjects = null;
      if ((slotCount = GameScreen.gameSettings[0]) > 0) {
         unitFlags = new boolean[slotCount];
         mapUnits = new MoveUnit[slotCount];
      }
      Player player = new Player();
      playerSprite = player;
      focusSprite = player;
   }

   /**
    * Event 1 loads currentMapName, event 2 puts the game in the room-change state, and event 3
    * returns to the world unless a change is pending. A load runs only when a name is set and no
    * map is ready or loading. It reads the map stream in the order of the file format, places the
    * player, sends loc, and leaves gameState at 1, or at 78 when the opening scene has not run.
    */
   static void handleMapEvent(int event) {
      switch (event) {
         case 1:
            try {
               try {
                  if (currentMapName != null && !mapReady && !mapLoading) {
                     // Commands queued for the old map are dropped before loading starts.
                     pendingCmds.removeAllElements();
                     mapLoading = true;
                     tileGrid = null;
                     DataInputStream stream;
                     if (layerMode == 0) {
                        stream = GameUtil.openResource(GameUtil.concatTrimmed("/map/", currentMapName, ".map"), 0);
                     } else {
                        stream = GameUtil.openResource(currentMapName, layerMode);
                     }
                     // No stream means no such map; mapLoading is cleared so that a later event
                     // can try again.
                     if (stream == null) {
                        mapLoading = false;
                        break;
                     }
                     // Header: tile width, tile height, columns, rows, an RGB background, the
                     // repeat count, then a flag byte for the object table.
                     tileSizeX = stream.readByte();
                     // tileStepX is the tile height divided by 8, e.g. 2 for 16-pixel tiles.
                     tileStepX = (byte) ((tileSizeY = stream.readByte()) >> 3);
                     // Live mobs and monsters (unitId not 0) have setPosition applied again with
                     // their current coordinates.
                     if (mapMobs != null) {
                        int index = mapMobs.length;
                        while (--index >= 0) {
                           if (mapMobs[index] != null && mapMobs[index].unitId != 0) {
                              mapMobs[index].setPosition(mapMobs[index].getX(), mapMobs[index].getY());
                           }
                        }
                     }
                     if (mapMonsters != null) {
                        int index = mapMonsters.length;
                        while (--index >= 0) {
                           if (mapMonsters[index] != null && mapMonsters[index].unitId != 0) {
                              mapMonsters[index].setPosition(mapMonsters[index].getX(), mapMonsters[index].getY());
                           }
                        }
                     }
                     mapColumns = stream.readByte();
                     // For example, 20 rows of 16-pixel tiles give mapPixelH 320.
                     mapPixelH = (short) ((mapRows = stream.readByte()) * tileSizeY);
                     mapPixelW = (short) (mapColumns * tileSizeX);
                     // Three unsigned bytes form 0xRRGGBB: 0x10, 0x20 and 0x30 give 0x102030.
                     backColor = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8
                           | stream.readUnsignedByte();
                     mapWidthPx = (stream.readByte() + 1) * mapPixelW;
                     // Flag 1 means an object table follows: a count, then 8 bytes per entry
                     // (flags, first image id as a short, frame count, layer, x and y draw
                     // offsets, passable).
                     if (stream.readUnsignedByte() == 1) {
                        int objectCount = stream.readUnsignedByte();
                        // The table is only reallocated when it is missing or too small; otherwise
                        // its SpriteSheet entries are reused and overwritten.
                        if (mapObjects == null || mapObjects != null && objectCount > mapObjects.length) {
                           mapObjects = null;
                           for (int i = (mapObjects = new SpriteSheet[objectCount]).length - 1; i >= 0; i--) {
                              mapObjects[i] = new SpriteSheet();
                           }
                        }
                        for (int i = 0; i < objectCount; i++) {
                           byte flags = stream.readByte();
                           short firstImage = stream.readShort();
                           byte count = stream.readByte();
                           byte layer = stream.readByte();
                           byte offsetX = stream.readByte();
                           byte offsetY = stream.readByte();
                           byte extra = stream.readByte();
                           SpriteSheet entry = mapObjects[i];
                           entry.flags = flags;
                           entry.images = null;
                           entry.firstImage = firstImage;
                           entry.count = count;
                           entry.layer = layer;
                           entry.offsetX = offsetX;
                           entry.offsetY = offsetY;
                           entry.passable = extra;
                           // Frames are loaded only for entries with a non-zero layer; their ids
                           // run from firstImage to firstImage + count - 1.
                           if (entry.count > 0) {
                              entry.images = new Image[entry.count];
                           }
                           if (entry.count > 0 && entry.images[0] == null) {
                              byte total = entry.count;
                              if (entry.layer != 0 && total != 0) {
                                 int loaded = 0;
                                 for (byte frame = 0; frame < total; frame++) {
                                    String key = String.valueOf(entry.firstImage + frame);
                                    if (GameUtil.dataCache.containsKey(key)) {
                                       // Images listed in GameUtil.dataCache load with source 1;
                                       // all others load with source 2.
                                       entry.images[loaded] = GameUtil.loadCachedImage(null, key, 1, true);
                                    } else {
                                       entry.images[loaded] = GameUtil.loadCachedImage(null, key, 2, true);
                                    }
                                    // Loaded frames are packed to the front, skipping ids whose
                                    // image did not load.
                                    if (entry.images[loaded] != null) {
                                       loaded++;
                                    }
                                 }
                                 // With firstImage 300, count 3 and id 301 missing, images hold
                                 // 300 and 302 and count becomes 2. If no frame loads, the entry
                                 // is turned off with layer 0 and count 0.
                                 if (loaded < total) {
                                    if (loaded == 0) {
                                       entry.layer = 0;
                                       entry.count = 0;
                                       entry.images = null;
                                    } else {
                                       entry.count = (byte) loaded;
                                    }
                                 }
                              }
                           }
                        }
                     }
                     // Format 2 carries two full layers of columns * rows bytes. The grid starts
                     // as zeros, so any other format leaves every cell empty.
                     int gridFormat = stream.readUnsignedByte();
                     tileGrid = new int[mapColumns * mapRows];
                     if (gridFormat == 2) {
                        // ground layer: bits 0-7 entry and flip, bits 8-9 random frame
                        int cell = 0;
                        // In each byte, bits 0-6 are the tile code (0 for empty) and bit 7 is the
                        // flip.
                        for (int row = 0; row < mapRows; row++) {
                           int column = 0;
                           while (column < mapColumns) {
                              int value = stream.readUnsignedByte();
                              int tile;
                              if ((tile = value & 0x7f) != 0) {
                                 int entry = findEntryIndex((byte) tile);
                                 int flip = value >> 7 & 1;
                                 // For example, byte 0x85 is code 5 with the flip set; if code 5
                                 // is entry 3, the cell becomes 0x83.
                                 tileGrid[cell] = (flip << 7 | entry) & 0xff;
                                 if (mapObjects[entry - 1].layer == 2) {
                                    // Layer-2 entries get a random start frame below their count,
                                    // kept to 2 bits, so at most 4 frames can be told apart.
                                    int frame = GameUtil.nextRandom(mapObjects[entry - 1].count);
                                    tileGrid[cell] = tileGrid[cell] & ~0x300 | (frame & 3) << 8;
                                 }
                              }
                              column++;
                              cell++;
                           }
                        }
                        // object layer: bits 10-17 entry and flip, bits 18-19 random frame, bits 20-26 animation index
                        cell = 0;
                        int animationCount = 0;
                        for (int row = 0; row < mapRows; row++) {
                           int column = 0;
                           while (column < mapColumns) {
                              int value = stream.readUnsignedByte();
                              int tile;
                              if ((tile = value & 0x7f) != 0) {
                                 int entry = findEntryIndex((byte) tile);
                                 int flip = value >> 7 & 1;
                                 int packed = flip << 7 | entry;
                                 // The same byte layout moves up by 10 bits: packed 0x83 becomes
                                 // 0x20C00, which drawObjects reads back as entry 3 with flip 1.
                                 tileGrid[cell] = tileGrid[cell] & ~0x3fc00 | (packed & 0xff) << 10;
                                 if (mapObjects[entry - 1].layer == 2) {
                                    int frame = GameUtil.nextRandom(mapObjects[entry - 1].count);
                                    tileGrid[cell] = tileGrid[cell] & ~0xc0000 | (frame & 3) << 18;
                                 } else if (mapObjects[entry - 1].layer == 5) {
                                    // Layer-5 cells are numbered 1, 2, 3 and so on in reading
                                    // order, kept to 7 bits.
                                    animationCount++;
                                    tileGrid[cell] = tileGrid[cell] & 0xf80fffff | (animationCount & 0x7f) << 20;
                                 }
                              }
                              column++;
                              cell++;
                           }
                        }
                     }
                     // Trailer: the backdrop image id, the camera offset above the top, and the
                     // backdrop mode.
                     short imageId = stream.readShort();
                     short offsetY = stream.readShort();
                     byte mode = stream.readByte();
                     backdropId = imageId;
                     backdropOffsetY = offsetY;
                     backdropMode = mode;
                     // Ids 0 and -1 mean no backdrop.
                     if (backdropId != -1 && backdropId != 0) {
                        backdropImage = loadBackdrop(backdropId);
                        backdropWidth = 0;
                        if (backdropImage != null) {
                           // Enough copies to span the screen: a 100-pixel image on a 240-pixel
                           // screen needs 240 / 100 + 1 = 3.
                           if ((backdropWidth = backdropImage.getWidth()) >= GameScreen.screenWidth) {
                              backdropRepeat = 1;
                           } else {
                              backdropRepeat = GameScreen.screenWidth / backdropWidth + 1;
                           }
                        }
                     }
                     SmsSender.clearBuffer();
                     MainScreen.resetHud();
                     mapSetCache = null;
                     SmsSender.reset();
                     // Leaves room for every visible column plus a margin: a 240-pixel screen with
                     // 16-pixel tiles gives 19.
                     columnIndex = new int[GameScreen.screenWidth / tileSizeX + 4];
                     // A start at least 10 pixels in from the top-left and inside the map is used
                     // as given. Otherwise resetStart picks the first exit marker, and the camera
                     // target is set from the focus before the view is built.
                     if (startX >= 10 && startX < mapWidthPx && startY >= 10 && startY < mapPixelH) {
                        playerSprite.tapTo(startX, startY);
                        focusSprite = playerSprite;
                        cameraX = startX;
                        cameraY = startY;
                        updateView();
                        // false snaps the camera straight to its target instead of easing it
                        // there.
                        scrollCamera(false);
                     } else {
                        resetStart();
                        playerSprite.tapTo(startX, startY);
                        focusSprite = playerSprite;
                        cameraX = startX;
                        cameraY = startY;
                        updateCamera();
                        updateView();
                        scrollCamera(false);
                     }
                     // startEffect has no case 6, so once gameStarted is set this call only clears
                     // any fade, flash or shake in progress.
                     if (GameScreen.touchMode) {
                        startEffect((byte) 6);
                     }
                     // loc reports the start point and the npc ids to load; sendCommand adds a
                     // flush to it when there is a party.
                     sendCommand("loc", "0", String.valueOf(startX), String.valueOf(startY), collectNpcIds());
                     GameScreen.switchScreen((byte) 3);
                     // 78 starts the opening scene, which has not yet run while inBattle is false.
                     gameState = (byte) (inBattle ? 1 : 78);
                     // mapUnits is rebuilt at the current setting, so units from the old map are
                     // gone.
                     mapUnits = new MoveUnit[slotCount = GameScreen.gameSettings[0]];
                     initStory();
                     npcLoaded = true;
                     auxMobs = new BattleUnit[10];
                     auxSprites = new ChaseActor[10];
                     playerSprite.moveCounter = 0;
                     playerSprite.previousFloor = zoneOf(playerSprite.getX());
                     // mapReady with busy cleared lets update state 2 return to state 1, and
                     // npcLoaded makes the next paint run the queued commands.
                     mapReady = true;
                     mapLoading = false;
                     busy = false;
                     if (playerSprite != null) {
                        playerSprite.handleHangEvent(1);
                     }
                  }
                  break;
               } catch (Exception e) {
                  MenuForm.logException("--------------------------loadMap err", e);
                  mapLoading = false;
               }
               return;
            } catch (Exception e) {
               MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u043a\u0430\u0440\u0442\u044b", e);
               return;
            }
         case 2:
            gameState = 2;
            return;
         case 3:
            // A pending room change (state 2) is not interrupted.
            if (gameState != 2) {
               gameState = 1;
            }
            MainScreen.resetHud();
            break;
         default:
            break;
      }
   }

   /**
    * Flip 0 draws the image as it is; any other value draws it mirrored through drawTransformed
    * code 4.
    */
   private static final void drawTile(Graphics graphics, int x, int y, int flip, Image image) {
      if (flip == 0) {
         graphics.drawImage(image, x, y, 0);
         return;
      }
      drawTransformed(graphics, image, x, y, 4);
   }

   /**
    * While the camera is locked, this counts frames in fadeCounter and unlocks after 26 calls
    * without moving. Otherwise the target puts the focus actor at the screen's horizontal centre
    * and 20 pixels above its vertical centre: focus (500, 300) on a 240-wide screen with
    * viewHeight 280 gives (380, 140).
    */
   public static void updateCamera() {
      if (cameraLocked) {
         if (++fadeCounter > 25) {
            cameraLocked = false;
            fadeCounter = 0;
         }
         return;
      }
      if (followPlayer && focusSprite != null) {
         setCameraTarget(focusSprite.getX() - (GameScreen.screenWidth >> 1), focusSprite.getY() - 20 - (GameScreen.viewHeight >> 1));
         return;
      }
      // Reached without a focus. Only when neither last step is in 0..3 is follow turned back on,
      // and the target is then the player's own position, not centred.
      if (cameraStepX >> 2 != 0 && cameraStepY >> 2 != 0) {
         followPlayer = true;
         setCameraTarget(playerSprite.getX(), playerSprite.getY());
      }
   }

   /**
    * Does nothing before gameStarted, and each call first stops any fade, flash or shake. Types
    * 0-2 flash between a colour and white and types 3-5 fill with one colour, both until
    * flashTimer expires. Types 19-22 start an 8-frame shake, 29 locks the camera, and 32 starts
    * the border pulse unless one is running. Other types only do the reset.
    */
   public static void startEffect(byte type) {
      if (!gameStarted) {
         return;
      }
      tipCounter = 0;
      flashFlag = false;
      fadeActive = false;
      fading = false;
      shakeActive = false;
      switch (type) {
         case 0:
            fadeColor = 0;
            // 16777215 is 0xFFFFFF, white in the RGB form that Graphics.setColor takes.
            fadeAltColor = 16777215;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            tipCounter = 0;
            restartFlashTimer();
            return;
         case 1:
            fadeColor = GameConfig.flashColorA;
            fadeAltColor = 16777215;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            tipCounter = 0;
            restartFlashTimer();
            return;
         case 2:
            fadeColor = GameConfig.flashColorB;
            fadeAltColor = 16777215;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            tipCounter = 0;
            restartFlashTimer();
            return;
         // Solid fills leave fadeAltColor as it was; updateView sets it to -1 when a fade ends.
         case 3:
            fadeColor = 0;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            restartFlashTimer();
            return;
         case 4:
            fadeColor = GameConfig.flashColorA;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            restartFlashTimer();
            return;
         case 5:
            fadeColor = 16777215;
            flashFlag = true;
            fadeActive = true;
            fading = true;
            restartFlashTimer();
            return;
         case 19:
            // Types 19 and 21 keep a constant swing of 4 or 8 pixels, while 20 and 22 start at 10
            // or 16 and shrink by one pixel each frame.
            shakeActive = true;
            shakeDecay = false;
            shakeX = 4;
            shakeCounter = 0;
            return;
         case 20:
            shakeActive = true;
            shakeDecay = true;
            shakeX = 10;
            shakeY = 0;
            shakeCounter = 0;
            return;
         case 21:
            shakeActive = true;
            shakeDecay = false;
            shakeY = 8;
            shakeCounter = 0;
            return;
         case 22:
            shakeActive = true;
            shakeDecay = true;
            shakeY = 16;
            shakeX = 0;
            shakeCounter = 0;
            return;
         case 23:
            return;
         case 24:
            return;
         case 25:
            return;
         case 29:
            // The lock's frame count is kept in updateCamera.
            cameraLocked = true;
            break;
         case 30:
            return;
         case 31:
            return;
         case 32:
            if (!effectActive) {
               effectActive = true;
               effectLevel = 0;
               effectPhase = 0;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Re-arms the one-second fade timer.
    */
   private static void restartFlashTimer() {
      flashTimer.setActive(true);
   }

   /**
    * Clears the view to backColor and draws the backdrop. Then, for every visible cell whose
    * ground entry is on layer 1, it draws that entry's first image; drawObjects draws the other
    * layers. Rows run from tileOffsetY until the view bottom or the end of tileGrid.
    */
   private static final void drawGround(Graphics graphics) {
      int base = tileIndexBase;
      int y = tileOffsetY + shakeX;
      int startColumn = tileOffsetX == tileBaseX ? 0 : 1;
      graphics.setColor(backColor);
      int viewHeight = GameScreen.viewHeight;
      graphics.fillRect(0, 0, GameScreen.screenWidth, viewHeight);
      if (backdropImage != null) {
         switch (backdropMode) {
            case 0:
               for (int i = 0; i < backdropRepeat; i++) {
                  graphics.drawImage(backdropImage, backdropX + backdropWidth * i, 0, 20);
               }
               break;
            // Mode 1 scrolls left 2 pixels per paint and draws one extra copy; once a whole copy
            // has passed, backdropX moves back by its width so the picture loops.
            case 1:
               for (int i = 0; i < backdropRepeat + 1; i++) {
                  graphics.drawImage(backdropImage, backdropX + backdropWidth * i, 0, 20);
               }
               if ((backdropX -= 2) + backdropWidth <= 0) {
                  backdropX += backdropWidth;
               }
               break;
            default:
               break;
         }
      }
      for (; y < viewHeight - topOffset && base < tileGrid.length; base += mapColumns, y += tileSizeY) {
         int column = startColumn;
         int x = tileBaseX + shakeY;
         while (x < GameScreen.screenWidth + tileSizeX) {
            // columnIndex turns the screen column into a map column, which makes the map repeat
            // across mapWidthPx.
            int cell = tileGrid[columnIndex[column] + base];
            int entry;
            if ((entry = (cell & 0x7f) - 1) != -1) {
               int flip = cell >> 7 & 1;
               // Drawing stops if the object table has been released in the middle of a frame.
               if (mapObjects == null) {
                  return;
               }
               if (mapObjects[entry].layer == 1) {
                  drawTile(graphics, x - mapObjects[entry].offsetX, y - mapObjects[entry].offsetY, flip,
                        mapObjects[entry].images[0]);
               }
            }
            x += tileSizeX;
            column++;
         }
      }
   }

   /**
    * Returns the cached backdrop if there is one. Otherwise it loads id with source 1 when
    * GameUtil.dataCache lists it, and with source 2 when it does not.
    */
   private static Image loadBackdrop(int id) {
      if (backdropImage == null) {
         String key = String.valueOf(id);
         if (GameUtil.dataCache.containsKey(key)) {
            backdropImage = GameUtil.loadCachedImage(null, key, 1, true);
         } else {
            backdropImage = GameUtil.loadCachedImage(null, key, 2, true);
         }
      }
      return backdropImage;
   }

   /**
    * Draws one pad arrow for a direction code: 1 above, 2 right of, 3 below and 4 left of (menuX,
    * menuY), using the same image rotated through drawTransformed; 8 draws the pad itself. Nothing
    * is drawn when gameSettings[9] is non-zero.
    */
   public static final void drawArrow(Graphics graphics, int direction) {
      if (GameScreen.gameSettings[9] != 0) {
         return;
      }
      switch (direction) {
         case 1:
            drawTransformed(graphics, MainScreen.arrowImage, menuX - 12, menuY - 44, 3);
            return;
         case 2:
            drawTransformed(graphics, MainScreen.arrowImage, menuX + 26, menuY - 12, 0);
            break;
         case 3:
            drawTransformed(graphics, MainScreen.arrowImage, menuX - 12, menuY + 26, 1);
            return;
         case 4:
            drawTransformed(graphics, MainScreen.arrowImage, menuX - 44, menuY - 12, 2);
            return;
         case 8:
            drawTransformed(graphics, MainScreen.padImage, menuX, menuY, 0);
            return;
         default:
            break;
      }
   }

   /**
    * Draws the object layer and the actors row by row, so that lower rows cover higher ones. For
    * each tile row it draws object cells on layers 1 and 6, queues layer-4 cells and ignores the
    * rest. Then, for each of the tileStepX actor rows inside that tile row, it paints every actor
    * whose tileRow matches. Queued layer-4 objects are drawn last, over all actors, followed by
    * the letterbox.
    */
   private static final void drawObjects(Graphics graphics) {
      int base = tileIndexBase;
      int y = tileOffsetY + shakeX;
      int deferred = 0;
      // rowEnd is one past the last actor row of the current tile row: tileRow 3 with tileStepX 2
      // covers rows 6 and 7.
      int rowEnd = tileRow * tileStepX + tileStepX;
      int height = GameScreen.screenHeight;
      while (y < height && base < tileGrid.length) {
         if (!fading) {
            // In battle, an open blocking menu hides the whole map layer.
            if (menuBlocked && inBattle) {
               break;
            }
            int column = 0;
            int x = tileOffsetX + shakeY;
            while (x < GameScreen.screenWidth + tileSizeX) {
               int cell;
               int entry;
               // Cells outside tileGrid count as empty.
               if ((cell = columnIndex[column] + base) >= 0 && cell < tileGrid.length) {
                  entry = (tileGrid[cell] >> 10 & 0x7f) - 1;
               } else {
                  entry = -1;
               }
               if (!fadeActive && entry != -1 && mapObjects != null) {
                  int flip = tileGrid[cell] >> 17 & 1;
                  if (mapObjects[entry].layer != 1 && mapObjects[entry].layer != 6) {
                     if (mapObjects[entry].layer == 4 && deferred < 30) {
                        // pack entry, x and y with sign flags into one int to draw after the units
                        visibleObjs[deferred] = entry;
                        // Layout: bits 0-5 entry, bit 6 set when x is positive, bits 7-16 |x|, bit
                        // 18 set when y is positive, bits 19-28 |y|, bit 29 flip. Entry 5 at (100,
                        // -20) with flip stores 5 | 0x40 | 100 << 7 | 20 << 19 | 1 << 29.
                        if (x > 0) {
                           visibleObjs[deferred] |= 0x40;
                           visibleObjs[deferred] |= x << 7;
                        } else {
                           visibleObjs[deferred] |= -x << 7;
                        }
                        if (y > 0) {
                           visibleObjs[deferred] |= 0x40000;
                           visibleObjs[deferred] |= y << 19;
                        } else {
                           visibleObjs[deferred] |= -y << 19;
                        }
                        visibleObjs[deferred] |= flip << 29;
                        deferred++;
                     }
                  } else {
                     drawTile(graphics, x - mapObjects[entry].offsetX, y - mapObjects[entry].offsetY, flip,
                           mapObjects[entry].images[0]);
                  }
               }
               x += tileSizeX;
               column++;
            }
         }
         // The actor rows of this tile row. Each is painted in slot order: mobs, npcs, monsters,
         // aux sprites, aux mobs, then units with their labels.
         for (int row = rowEnd - tileStepX; row < rowEnd; row++) {
            for (int slot = 0; slot < maxObjectSlots; slot++) {
               byte mobRow = 0;
               if (slot < npcCount) {
                  mobRow = mapMobs[slot].tileRow;
               }
               if (slot < npcCount && mobRow == row && mapMobs[slot].isOnScreen) {
                  mapMobs[slot].paint(graphics);
               }
               if (slot < partyCount && mapNpcs[slot] != null && mapNpcs[slot].isOnScreen && mapNpcs[slot].tileRow == row) {
                  mapNpcs[slot].paint(graphics);
               }
               if (slot < monsterCount && mapMonsters[slot] != null && mapMonsters[slot].tileRow == row
                     && mapMonsters[slot].isOnScreen) {
                  mapMonsters[slot].paint(graphics);
               }
               if (auxSprites != null && slot < auxSprites.length && auxSprites[slot] != null
                     && auxSprites[slot].tileRow == row && auxSprites[slot].isOnScreen) {
                  auxSprites[slot].paint(graphics);
               }
               if (auxMobs != null && slot < auxMobs.length && auxMobs[slot] != null && auxMobs[slot].tileRow == row
                     && auxMobs[slot].isOnScreen) {
                  auxMobs[slot].paint(graphics);
               }
               if (slot < slotCount && mapUnits != null && mapUnits[slot] != null && mapUnits[slot].isOnScreen
                     && mapUnits[slot].tileRow == row) {
                  mapUnits[slot].paint(graphics);
                  mapUnits[slot].paintLabel(graphics);
               }
            }
            // Until the opening scene is done, the scene units and battleSprite are drawn and
            // updated here in place of the player.
            if (!inBattle) {
               if (!inBattle) {
                  if (battleUnits != null) {
                     int index = battleUnits.length;
                     while (--index >= 0) {
                        if (battleUnits[index] != null
                              && (battleUnits[index].tileRow == row || battleUnits[index].owner != null)) {
                           battleUnits[index].paint(graphics);
                           battleUnits[index].update();
                           // In step 10 the first scene unit gets a type-15 effect once it is
                           // ready; marked keeps the effect from being spawned twice.
                           if (storyStep == 10) {
                              if (index == 0 && battleUnits[index].isReady && !battleUnits[index].marked) {
                                 SkillData effect;
                                 (effect = new SkillData()).type = 15;
                                 if (skillRes != null) {
                                    battleUnits[index].spriteData = skillRes;
                                    battleUnits[index].spawnEffect(1, effect, null);
                                    battleUnits[index].marked = true;
                                 }
                              }
                              if (index == 0) {
                                 battleUnits[index].getChild(index).update();
                              }
                           }
                        }
                     }
                  }
                  if (battleSprite != null && battleSprite.tileRow == row) {
                     battleSprite.paint(graphics);
                  }
               }
            } else if (playerSprite != null && playerSprite.tileRow == row) {
               playerSprite.paint(graphics);
               playerSprite.paintLabel(graphics);
            }
         }
         y += tileSizeY;
         base += mapColumns;
         rowEnd += tileStepX;
      }
      if (!fadeActive) {
         for (int i = 0; i < deferred && i < 30 && !menuBlocked; i++) {
            // Unpacks the fields packed above. A clear sign bit makes the coordinate negative, so
            // (100, -20) comes back as it was stored.
            int entry = visibleObjs[i] & 0x3f;
            int x;
            if ((visibleObjs[i] >> 6 & 1) == 1) {
               x = visibleObjs[i] >> 7 & 0x3ff;
            } else {
               x = -(visibleObjs[i] >> 7 & 0x3ff);
            }
            int objY;
            if ((visibleObjs[i] >> 18 & 1) == 1) {
               objY = visibleObjs[i] >> 19 & 0x3ff;
            } else {
               objY = -(visibleObjs[i] >> 19 & 0x3ff);
            }
            int flip = visibleObjs[i] >> 29 & 1;
            drawTile(graphics, x - mapObjects[entry].offsetX, objY - mapObjects[entry].offsetY, flip,
                  mapObjects[entry].images[0]);
         }
         if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, GameScreen.viewHeight - letterboxHeight, GameScreen.screenWidth, letterboxHeight);
         }
      }
   }

   private static void setCameraTarget(int targetX, int targetY) {
      cameraTargetX = targetX;
      cameraTargetY = targetY;
   }

   /**
    * Moves the camera towards its target, clamps it to the map and publishes viewLeft and viewTop.
    * With smooth set, the step is the gap shifted right by scrollShift, so a gap of 100 with shift
    * 3 moves 12. A positive gap under 8 gives step 0, so the camera can settle up to 7 pixels
    * short, while a negative gap always moves at least 1. Without smooth it jumps to the target. A
    * locked camera does not move but is still clamped.
    */
   public static void scrollCamera(boolean smooth) {
      int dx = cameraTargetX - cameraX;
      int dy = cameraTargetY - cameraY;
      if (!cameraLocked) {
         if (smooth) {
            cameraStepX = dx >> scrollShift;
            cameraStepY = dy >> scrollShift;
            // No movement on either axis means the camera has settled, which is what the scene
            // steps wait for.
            if (cameraStepX == 0 && cameraStepY == 0) {
               scriptReady = true;
            }
            cameraX += cameraStepX;
            cameraY += cameraStepY;
         } else {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
         }
      }
      int clampedY = 0;
      int clampedX = 0;
      // The bottom and right edges are clamped before the top and left, so on a map smaller than
      // the view the top and left clamps win.
      if (cameraY + GameScreen.viewHeight > mapPixelH) {
         cameraY = mapPixelH - GameScreen.viewHeight;
         clampedY = 1;
      }
      if (cameraX + GameScreen.screenWidth > mapWidthPx) {
         cameraX = mapWidthPx - GameScreen.screenWidth;
         clampedX = 1;
      }
      // The camera may rise above the map top by backdropOffsetY pixels.
      if (cameraY < -backdropOffsetY) {
         cameraY = -backdropOffsetY;
         clampedY = 1;
      }
      // Within 8 pixels of the left edge, the camera snaps to 0.
      if (cameraX < 8) {
         cameraX = 0;
         clampedX = 1;
      }
      // Being pinned on both axes, or pinned on one while the other has stopped, also counts as
      // settled.
      if (clampedX != 0 && clampedY != 0 || cameraStepX == 0 && clampedY != 0 || cameraStepY == 0 && clampedX != 0) {
         scriptReady = true;
      }
      viewLeft = cameraX;
      viewTop = cameraY;
   }

   /**
    * Runs once per world or scene frame. It ends an expired fade, steps the shake and moves the
    * camera, then derives the tile offsets, first row and column map that drawGround and
    * drawObjects read.
    */
   static void updateView() {
      int viewHeight = GameScreen.viewHeight;
      if (flashTimer != null && flashTimer.checkExpired()) {
         fadeActive = false;
         fading = false;
         tipCounter = 0;
         flashFlag = false;
         fadeAltColor = -1;
      }
      if (shakeActive) {
         // Eight calls end a shake. Until then each call flips the sign, first shrinking the value
         // by one when shakeDecay is set: starting at 10, the offsets go -9, 8, -7, 6, -5, 4, -3.
         if (++shakeCounter >= 8) {
            shakeActive = false;
            shakeX = 0;
            shakeY = 0;
            shakeCounter = 0;
         } else {
            if (shakeX >> 1 != 0) {
               if (shakeDecay) {
                  shakeX -= shakeX > 0 ? 1 : -1;
               }
               shakeX = -shakeX;
            }
            if (shakeY >> 1 != 0) {
               if (shakeDecay) {
                  shakeY -= shakeY > 0 ? 1 : -1;
               }
               shakeY = -shakeY;
            }
         }
      }
      updateCamera();
      scrollCamera(true);
      viewBottom = viewTop + viewHeight;
      viewRight = viewLeft + GameScreen.screenWidth + tileSizeX;
      // With viewTop 50 and 16-pixel tiles, tileOffsetY is -50 % 16 = -2, tileRow is 3 and
      // tileIndexBase is 3 * mapColumns.
      if (viewTop > 0) {
         tileOffsetY = -viewTop % tileSizeY;
         tileIndexBase = (tileRow = viewTop / tileSizeY) * mapColumns;
         topOffset = 0;
      } else {
         // Above the map top, rows start at the first map row, shifted down by -cameraY.
         tileOffsetY = -(topOffset = cameraY);
         tileRow = 0;
         tileIndexBase = 0;
      }
      // Java's % keeps the sign of the dividend, so the offset is zero or negative; viewLeft 50
      // with 16-pixel tiles gives -2.
      if (tileSizeX != 0) {
         tileOffsetX = tileBaseX = -viewLeft % tileSizeX;
      }
      int left = viewLeft;
      // Once the view is past the first tile, one extra column is drawn on the left: viewLeft 50
      // moves the first column to screen x -18 and map x 34.
      if (viewLeft >= tileSizeX) {
         tileOffsetX = tileBaseX -= tileSizeX;
         left = viewLeft - tileSizeX;
      }
      int x = left;
      int column = 0;
      // Fills columnIndex from that left edge to one tile past viewRight; viewLeft 50 with a
      // 240-wide screen and 16-pixel tiles fills 18 entries.
      while (x < viewRight + tileSizeX) {
         columnIndex[column] = x % mapPixelW / tileSizeX;
         x += tileSizeX;
         column++;
      }
      // A map shorter than the view leaves a band below it: viewHeight 300 and mapPixelH 256 give
      // 44, unless viewHeight - mapPixelH + backdropOffsetY is not positive.
      if (mapPixelH < GameScreen.viewHeight) {
         letterboxHeight = GameScreen.viewHeight - mapPixelH + backdropOffsetY > 0 ? GameScreen.viewHeight - mapPixelH : 0;
         return;
      }
      letterboxHeight = 0;
   }

   /**
    * Builds one message from the command, the player's label2 and the arguments up to the last
    * non-null one, which is passed to finish. sendCommand("FE", "3", "0", null, null) appends FE,
    * label2 and 3, then finishes with 0. Nothing is sent when GameScreen.serverEntries is null. In
    * wait mode the message goes out behind a comm_wait header, and a loc message may carry a flush
    * after it.
    */
   public static void sendCommand(String command, String arg1, String arg2, String arg3, String arg4) {
      messageBuilder.clear();
      if (GameScreen.serverEntries == null) {
         return;
      }
      messageBuilder.append(command);
      messageBuilder.append(playerSprite.label2);
      String packet;
      if (arg4 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         packet = messageBuilder.finish(arg4);
      } else if (arg3 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         packet = messageBuilder.finish(arg3);
      } else if (arg2 != null) {
         messageBuilder.append(arg1);
         packet = messageBuilder.finish(arg2);
      } else if (arg1 != null) {
         packet = messageBuilder.finish(arg1);
      } else {
         packet = messageBuilder.finish("");
      }
      if (MainScreen.waitMode) {
         messageBuilder.clear();
         messageBuilder.append("comm_wait");
         messageBuilder.append(playerSprite.label2);
         messageBuilder.append("0");
         // The sequence becomes 1 + ((old + 1) & 63), so it stays in 1..64: 10 becomes 12 and 63
         // becomes 1.
         ScriptParser.sequence = (byte) (1 + (++ScriptParser.sequence & 0x3f));
         SmsSender.send(new StringBuffer().append(messageBuilder.finish(String.valueOf(ScriptParser.sequence))).append(packet).toString());
      } else {
         boolean sent;
         // When there is a party, loc goes out in the same send as a flushm for the player's zone,
         // and both timers are armed.
         if (command.equals("loc")) {
            StringBuffer buffer = new StringBuffer().append(packet);
            String flush;
            if (partyCount > 0) {
               StringBuffer flushBuffer;
               (flushBuffer = new StringBuffer()).append("Cflushm").append(' ').append(playerSprite.label2).append(' ')
                     .append(String.valueOf(0)).append(' ').append(String.valueOf(Player.currentFloor = zoneOf(playerSprite.getX()))).append('~');
               shortTimer.setActive(true);
               longTimer.setActive(true);
               flush = flushBuffer.toString().trim();
            } else {
               flush = null;
            }
            if (flush != null) {
               buffer.append(flush);
            }
            SmsSender.send(buffer.toString().trim());
            sent = true;
         } else {
            sent = false;
         }
         if (!sent) {
            SmsSender.send(packet);
         }
      }
      messageBuilder.clear();
   }

   /**
    * Same packing as the five-argument form with one more argument. Here the message is built
    * before the server check, and there is no wait-mode or loc handling.
    */
   static void sendCommand(String command, String arg1, String arg2, String arg3, String arg4, String arg5) {
      messageBuilder.clear();
      messageBuilder.append(command);
      messageBuilder.append(playerSprite.label2);
      String packet;
      if (arg5 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         messageBuilder.append(arg4);
         packet = messageBuilder.finish(arg5);
      } else if (arg4 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         packet = messageBuilder.finish(arg4);
      } else if (arg3 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         packet = messageBuilder.finish(arg3);
      } else if (arg2 != null) {
         messageBuilder.append(arg1);
         packet = messageBuilder.finish(arg2);
      } else if (arg1 != null) {
         packet = messageBuilder.finish(arg1);
      } else {
         packet = messageBuilder.finish("");
      }
      if (GameScreen.serverEntries == null) {
         return;
      }
      SmsSender.send(packet);
      messageBuilder.clear();
   }

   /**
    * Same as the six-argument form, with up to six arguments.
    */
   static void sendCommand(String command, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
      messageBuilder.clear();
      messageBuilder.append(command);
      messageBuilder.append(playerSprite.label2);
      String packet;
      if (arg6 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         messageBuilder.append(arg4);
         messageBuilder.append(arg5);
         packet = messageBuilder.finish(arg6);
      } else if (arg5 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         messageBuilder.append(arg4);
         packet = messageBuilder.finish(arg5);
      } else if (arg4 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         messageBuilder.append(arg3);
         packet = messageBuilder.finish(arg4);
      } else if (arg3 != null) {
         messageBuilder.append(arg1);
         messageBuilder.append(arg2);
         packet = messageBuilder.finish(arg3);
      } else if (arg2 != null) {
         messageBuilder.append(arg1);
         packet = messageBuilder.finish(arg2);
      } else if (arg1 != null) {
         packet = messageBuilder.finish(arg1);
      } else {
         packet = messageBuilder.finish("");
      }
      if (GameScreen.serverEntries == null) {
         return;
      }
      SmsSender.send(packet);
      messageBuilder.clear();
   }

   static void clearFlagCn() {
      flagCn = false;
   }

   /**
    * Empties cacheB when it holds more than 10 entries and puts the game back in the world state.
    */
   static void resetCache() {
      if (cacheB.size() > 10) {
         cacheB.clear();
      }
      gameState = 1;
   }

   static void hurtNpc(int index, int unused1, int unused2) {
      mapNpcs[index].die();
   }

   /**
    * Drops the team list and its data and clears the player's markFlag; with clearList set, the
    * parser's event list is emptied too.
    */
   static void clearTeam(boolean clearList) {
      chatLines = null;
      chatCache = null;
      dataA = null;
      dataB = null;
      if (playerSprite != null) {
         playerSprite.markFlag = false;
      }
      if (clearList) {
         ScriptParser.events.removeAllElements();
      }
   }

   /**
    * Asks the server for a room change; room is 1-based. It sets gameState 2 with busy set, picks
    * a tip for the loading screen, and returns false on every path. Nothing happens when keys are
    * disabled and loadMode is negative, or when the room name is missing, which also resets
    * loadMode.
    */
   public static boolean enterRoom(int room) {
      if (!keyEnabled && loadMode < 0) {
         return false;
      }
      int index = room - 1;
      String roomName;
      if ((roomName = loadMode == 1 ? MainScreen.cardGrid[MainScreen.worldMapIndex][index]
            : loadMode == 2 ? MainScreen.taskTarget : roomNames[index]) == null) {
         loadMode = 0;
         return false;
      }
      short[] ids;
      // With no entry, "-1" is sent; an entry starting with -1 sends no id list (null). Otherwise
      // the room's ids join imageSet, and the whole set is sent, including ids from earlier
      // requests that have not yet been trimmed.
      short[] mapIds = !mapIdTable.containsKey(roomName) ? null
            : (ids = (short[]) mapIdTable.get(roomName))[0] == -1 ? new short[]{-1} : ids;
      selectedTargetIds = null;
      String targetIds;
      if (mapIds == null) {
         targetIds = "-1";
      } else if (mapIds.length == 1 && mapIds[0] == -1) {
         targetIds = null;
      } else {
         int i = mapIds.length;
         while (--i >= 0) {
            Short id = new Short(mapIds[i]);
            if (!imageSet.containsKey(id)) {
               imageSet.put(id, id);
            }
         }
         targetIds = GameUtil.joinTableValues(imageSet, false, true);
      }
      selectedTargetIds = targetIds;
      String requestIds = selectedTargetIds;
      gameState = 2;
      busy = true;
      mapState = 0;
      frameCounter = 0;
      SmsSender.clearBuffer();
      // loadMode 1 sends cwm with the world-map card, 2 sends a talk request, and anything else
      // sends changeroom, whose room argument is "name|room" when roomFlags marks the room.
      if (loadMode == 1) {
         sendCommand("cwm", new StringBuffer().append("0 ").append(MainScreen.cardGrid[MainScreen.worldMapIndex][room - 1]).toString(), requestIds, null, null);
         loadMode = 0;
         MainScreen.closeWorldMap();
      } else if (loadMode == 2) {
         sendCommand("talk", null, "sendoftask", requestIds, null);
         loadMode = 0;
      } else {
         sendCommand("changeroom", String.valueOf(0),
               roomFlags[room - 1] == 1
               ? new StringBuffer().append(roomNames[room - 1]).append('|').append(String.valueOf(room)).toString().trim()
               : String.valueOf(room), requestIds, String.valueOf(roomFlags[room - 1]));
      }
      if (systemTips != null) {
         String tip;
         if (systemTips != null && systemTips.size() > 0 && playerSprite != null) {
            int level;
            short key;
            // tips are grouped by level bracket
            if ((key = (short) (((level = playerSprite.level) / 10 + 1) * 10)) <= 20 && key > 10) {
               // Level 14 gives 20 and then 16, level 18 gives 20, level 25 gives 30, level 45
               // gives 80, and levels under 10 give 10.
               key = (short) (level <= 16 ? 16 : 20);
            } else if (level >= 30) {
               key = 80;
            }
            String[] tips;
            if ((tips = (String[]) systemTips.get(new Short(key))) != null) {
               tip = tips[GameUtil.nextRandom(tips.length)];
            } else {
               tip = null;
            }
         } else {
            tip = null;
         }
         // The tip is wrapped to half the screen width for drawTips.
         tipLines = GameUtil.wrapText(tip, GameScreen.screenWidth >> 1);
      }
      // With autoRun set, the player stops, its path and action are dropped, and both map image
      // caches are cleared.
      if (autoRun) {
         MainScreen.clearMessages();
         playerSprite.isSelected = false;
         playerSprite.moveDirection = -1;
         playerSprite.stopMoving();
         if (playerSprite.path != null) {
            playerSprite.path = null;
         }
         playerSprite.setActionId(-1);
         mapCache.clear();
         imageCache.clear();
      }
      if (playerSprite != null) {
         playerSprite.resetState();
      }
      return false;
   }

   /**
    * Opens the dialog of mapMobs[index], whose deathFrames supplies the choice list and
    * dialogLines the text; it returns at once when there are no choices. The previous choice state
    * is cleared and the panel widgets are laid out before the texts are set.
    */
   static void openNpcDialog(byte index) {
      if (mapMobs[index].deathFrames == null) {
         return;
      }
      ScriptParser.choiceCursor = 0;
      ScriptParser.choiceTexts = null;
      MainScreen.npcDialog = null;
      ScriptParser.names = null;
      ScriptParser.captions = null;
      ScriptParser.choiceArgs = null;
      ScriptParser.extraParams = null;
      ScriptParser.conditionTokens = null;
      MainScreen.dialogOffsetX = -12;
      MainScreen.dialogOffsetY = 11;
      MainScreen.widgets[29].selected = 0;
      MainScreen.widgets[30].selected = 0;
      MainScreen.widgets[30].rowOffset = 0;
      int lines = MainScreen.countNonNull((Object[]) mapMobs[index].deathFrames);
      // The list shows at most 5 lines. With lineHeight 16 and 7 choices it is 10 + 16 * 5 = 90
      // pixels high; with lineHeight 20 or more it is lineHeight * lines + 3.
      MainScreen.widgets[30].setHeight(GameUtil.lineHeight < 20 ? 10 + GameUtil.lineHeight * (lines <= 5 ? lines : 5)
            : GameUtil.lineHeight * (lines <= 5 ? lines : 5) + 3);
      // Panel 20 wraps text 29 and list 30 with 15 pixels of margin and is centred vertically;
      // widgets 29, 30, 32 and scrollbar 17 are placed relative to it.
      MainScreen.widgets[20].setHeight(MainScreen.widgets[29].getHeight() + MainScreen.widgets[30].getHeight() + 15);
      MainScreen.widgets[20].setY((GameScreen.screenHeight - MainScreen.widgets[20].getHeight()) / 2);
      MainScreen.widgets[29].setY(MainScreen.widgets[20].top + 5);
      MainScreen.widgets[30].setY(MainScreen.widgets[29].top + MainScreen.widgets[29].getHeight() + 5);
      MainScreen.widgets[32].setPosition(8, MainScreen.widgets[20].top - MainScreen.widgets[32].getHeight() - 2);
      MainScreen.widgets[17].setHeight(MainScreen.widgets[30].getHeight() - 15);
      MainScreen.widgets[17].setY(MainScreen.widgets[30].top + 5);
      MainScreen.widgets[17].updateScrollBar();
      MainScreen.widgets[29].setLines(mapMobs[index].dialogLines);
      MainScreen.widgets[30].setItems(mapMobs[index].deathFrames);
      activeSlot = index;
      // Mobs of kind2 5 play animation 2 once when their dialog opens.
      if (mapMobs[index].kind2 == 5) {
         mapMobs[index].playAnimation(2, 1);
      }
   }

   /**
    * Advances one frame according to gameState. State 1 routes input, in priority order, to the
    * exit countdown, the skill tutorial, an open menu, a dialog or handleKeys; it then checks
    * exits, updates actors, timers and messages, and moves the view. State 2 waits for a room's
    * map. State 78 runs the opening scene one step at a time.
    */
   static final void update() {
      outer: switch (gameState) {
         case 1:
            world: {
               if (countdownActive) {
                  // A true result (a disconnect or the final exit) skips the rest of this frame's
                  // world update; frameCounter still advances.
                  if (updateExitCountdown()) {
                     break world;
                  }
                  keyEnabled = false;
               } else if (skillMode) {
                  // Skill tutorial. Step 0 waits for any of pending actions 1 to 4; step 1 waits
                  // for 8, then runs handleKeys once and ends the tutorial. Each step shows a hint
                  // until then.
                  switch (skillStep) {
                     case 0:
                        keyEnabled = true;
                        skillCursor.setVisible(true);
                        if (skillCursor.getSequenceId(skillCursor.animIndex) != 8) {
                           skillCursor.playSequence(8, -1);
                        }
                        if (GameScreen.pendingAction != 1 && GameScreen.pendingAction != 3 && GameScreen.pendingAction != 4 && GameScreen.pendingAction != 2) {
                           ScriptParser.showMessage("4 \u0421\u0442\u0440\u0435\u043b\u043a\u0438,\u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435.");
                           break;
                        }
                        skillStep = 1;
                        ScriptParser.alert.setLength(0);
                        skillCursor.playSequence(4, -1);
                        skillCursor.setVisible(true);
                        break;
                     case 1:
                        keyEnabled = false;
                        skillCursor.setVisible(true);
                        if (skillCursor.getSequenceId(skillCursor.animIndex) != 4) {
                           skillCursor.playSequence(4, -1);
                        }
                        if (GameScreen.pendingAction == 8) {
                           handleKeys();
                           skillMode = false;
                           ScriptParser.alert.setLength(0);
                           skillCursor.setVisible(false);
                           break;
                        }
                        ScriptParser.showMessage("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0414\u0430, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433.");
                        break;
                     default:
                        skillMode = false;
                        break;
                  }
               } else if (menuOpen) {
                  MainScreen.updateMenu();
                  keyEnabled = false;
               } else if (dialogOpen) {
                  overlayScreen.update();
                  keyEnabled = false;
               } else {
                  handleKeys();
               }
               // Exits are checked only while the player is selected or moving, ready, movable and
               // not hanging, and all exit arrays are loaded.
               if ((playerSprite.isSelected || playerSprite.isMoving) && hasItems && playerSprite != null && playerSprite.isReady
                     && keyEnabled && playerSprite.isMovable && !playerSprite.hanging && tileYs != null && tileAttrs != null
                     && tileIds != null && tileXs != null) {
                  for (int i = tileYs.length - 1; i >= 0; i--) {
                     // An exit counts when it is inside the view and its direction code equals the
                     // player's moveDirection - 1.
                     if (gameState == 1 && tileYs[i] > viewLeft && tileYs[i] < viewRight && tileAttrs[i] > viewTop
                           && tileAttrs[i] < viewBottom && tileIds[i] == playerSprite.moveDirection - 1) {
                        int rangeX;
                        int rangeY;
                        // Even codes use a wide, short box (40×12, or 80×48 with
                        // Player.wideDoors); odd codes use a narrow, tall one (12×40 or 48×80).
                        if ((tileIds[i] & 1) == 0) {
                           rangeX = 40;
                           rangeY = 12;
                           if (Player.wideDoors) {
                              rangeX = 80;
                              rangeY = 48;
                           }
                        } else {
                           rangeX = 12;
                           rangeY = 40;
                           if (Player.wideDoors) {
                              rangeX = 48;
                              rangeY = 80;
                           }
                        }
                        // enterRoom sets gameState to 2, so later exits in this loop fail the
                        // state check and at most one room change starts per frame.
                        if (isNear(playerSprite.getX(), playerSprite.getY(), tileYs[i], tileAttrs[i], rangeX, rangeY)) {
                           enterRoom(tileXs[i]);
                        }
                     }
                  }
               }
               if (playerSprite != null) {
                  playerSprite.updateTarget();
               }
               if (auxFlag && auxSprites != null) {
                  int index = auxSprites.length;
                  while (--index >= 0) {
                     // Aux sprites and mobs update when they are alive, ready and on screen, or
                     // off screen when pending or engaged.
                     if (auxSprites[index] != null && auxSprites[index].unitId != 0 && auxSprites[index].currentHp >= 0
                           && auxSprites[index].isReady
                           && (isOnScreen(auxSprites[index].getX(), auxSprites[index].getY(), auxSprites[index].width,
                           auxSprites[index].height) || auxSprites[index].pending || auxSprites[index].engaged)) {
                        auxSprites[index].update();
                        auxSprites[index].isOnScreen = true;
                        continue;
                     }
                     if (auxSprites[index] != null) {
                        auxSprites[index].isOnScreen = false;
                     }
                  }
               }
               if (auxActive && auxMobs != null) {
                  int index = auxMobs.length;
                  while (--index >= 0) {
                     if (auxMobs[index] != null && auxMobs[index].unitId != 0 && auxMobs[index].currentHp >= 0 && auxMobs[index].isReady
                           && (isOnScreen(auxMobs[index].getX(), auxMobs[index].getY(), auxMobs[index].width,
                           auxMobs[index].height) || auxMobs[index].pending || auxMobs[index].engaged)) {
                        auxMobs[index].update();
                        auxMobs[index].isOnScreen = true;
                        continue;
                     }
                     if (auxMobs[index] != null) {
                        auxMobs[index].isOnScreen = false;
                     }
                  }
               }
               // Map units only re-aim and refresh their on-screen flag here.
               for (int i = 0; i < slotCount; i++) {
                  if (mapUnits != null && mapUnits[i] != null) {
                     mapUnits[i].updateTarget();
                     if (isOnScreen(mapUnits[i].getX(), mapUnits[i].getY(), mapUnits[i].width, mapUnits[i].height)) {
                        mapUnits[i].isOnScreen = true;
                     } else {
                        mapUnits[i].isOnScreen = false;
                     }
                  }
               }
               for (int i = 0; i < monsterCount; i++) {
                  if (mapMonsters != null && mapMonsters[i] != null) {
                     if (!isOnScreen(mapMonsters[i].getX(), mapMonsters[i].getY(), mapMonsters[i].width, mapMonsters[i].height)
                           && !mapMonsters[i].pending && !mapMonsters[i].engaged) {
                        mapMonsters[i].isOnScreen = false;
                     } else {
                        mapMonsters[i].update();
                        mapMonsters[i].isOnScreen = true;
                     }
                  }
               }
               for (int i = 0; i < npcCount; i++) {
                  if (mapMobs != null && mapMobs[i] != null) {
                     // Mobs of kind2 61 keep updating off screen.
                     if (!isOnScreen(mapMobs[i].getX(), mapMobs[i].getY(), mapMobs[i].width, mapMobs[i].height)
                           && !mapMobs[i].pending && !mapMobs[i].engaged) {
                        if (mapMobs[i].kind2 == 61) {
                           mapMobs[i].update();
                        }
                        mapMobs[i].isOnScreen = false;
                     } else {
                        mapMobs[i].update();
                        mapMobs[i].isOnScreen = true;
                     }
                  }
               }
               for (int i = 0; i < partyCount; i++) {
                  if (mapNpcs != null && mapNpcs[i] != null) {
                     // Npcs also stay active off screen while stunned or controlled.
                     if (!isOnScreen(mapNpcs[i].getX(), mapNpcs[i].getY(), mapNpcs[i].width, mapNpcs[i].height)
                           && !mapNpcs[i].pending && !mapNpcs[i].stunned && !mapNpcs[i].controlled
                           && !mapNpcs[i].engaged) {
                        mapNpcs[i].isOnScreen = false;
                     } else {
                        mapNpcs[i].update();
                        mapNpcs[i].isOnScreen = true;
                     }
                  }
               }
               if (idleTimer != null && idleTimer.checkExpired()) {
                  sendCommand("FE", "3", playerSprite != null && playerSprite.hanging ? "1" : "0", null, null);
                  idleTimer.setActive(true);
               }
               // A new notice becomes a toast only when no toast is showing; the current toast is
               // cleared here after 50 frames.
               if (toastMessage == null) {
                  if (messageDirty) {
                     messageDirty = false;
                     showToast(ScriptParser.notice.toString());
                     ScriptParser.notice.delete(0, ScriptParser.notice.length());
                  }
               } else if (++toastTimer > 50) {
                  toastMessage = null;
                  toastTimer = 0;
               }
               // On frames 99, 199, 299 and so on, old parser entries, chat lines and notices are
               // pruned.
               if ((frameCounter + 1) % 100 == 0) {
                  ScriptParser.dropOldestEntry();
                  MainScreen.cleanChat();
                  MainScreen.cleanNotices();
               }
               long seconds;
               if ((seconds = System.currentTimeMillis() / 1000L) % 60L == 0L && !minuteTick) {
                  // regenerate stats once a minute
                  minuteTick = true;
                  // Each stat below its cap gains 80, 60 or 40, and may end up above the cap.
                  if (playerSprite.costResults[0] < playerSprite.costTable[0]) {
                     playerSprite.costResults[0] += 80;
                  }
                  if (playerSprite.costResults[1] < playerSprite.costTable[1]) {
                     playerSprite.costResults[1] += 60;
                  }
                  if (playerSprite.costResults[2] < playerSprite.costTable[2]) {
                     playerSprite.costResults[2] += 40;
                  }
               } else if (seconds % 10L != 0L) {
                  // minuteTick resets on the first second that is not a multiple of 10, so the
                  // gain happens once at each whole minute.
                  minuteTick = false;
               }
               updateView();
            }
            // The reconnect task starts once per request.
            if (exitRequested && !exitStarted) {
               exitStarted = true;
               new ReconnectThread().start();
            }
            frameCounter++;
            return;
         case 2:
            // mapState 3 starts the map load. Once the map is ready, no longer loading, not busy
            // and mapState is 0, the world resumes.
            if (mapState == 3 && !mapReady && !mapLoading) {
               MainScreen.clearMessages();
               handleMapEvent(1);
               mapState = 0;
               GameScreen.resetKeys();
               return;
            }
            if (mapState == 0 && mapReady && !mapLoading && !busy) {
               gameState = 1;
            }
            return;
         case 78:
            frameCounter++;
            // Pressing key -7, or the countdown finishing, skips the rest of the scene through
            // handleSkipKey.
            if ((!countdownActive || !updateExitCountdown() || !handleSkipKey(-7)) && !handleSkipKey(GameScreen.pollKey())) {
               story: switch (storyStep) {
                  case 0:
                     {
                        updateView();
                        // Step 0 waits for the panel to finish sliding up. Key 18 turns to the
                        // next page while text remains; on the last page, the id after the hero's
                        // current animation in scriptTargets is played and the next step loads.
                        if (GameScreen.pollKey() == 18 && MainScreen.widgets[33].top <= GameScreen.screenHeight - MainScreen.widgets[33].getHeight()) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           for (int i = 0; i < scriptTargets.length; i++) {
                              if (scriptTargets[i] == battleSprite.sprite.getSequenceId(battleSprite.sprite.animIndex)) {
                                 battleSprite.playAnimation(scriptTargets[i + 1], -1);
                                 storyStep++;
                                 clearScript();
                                 loadScriptStep();
                                 focusSprite = battleUnits[0];
                                 scriptReady = false;
                                 break story;
                              }
                           }
                        }
                        break outer;
                     }
                  case 1:
                     updateView();
                     // Steps 1 to 5 wait for scriptReady, which is set when the camera settles on
                     // the new focus, before key 18 pages or advances. The focus alternates
                     // between battleUnits[0] and battleSprite.
                     if (scriptReady) {
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           storyStep++;
                           clearScript();
                           loadScriptStep();
                           focusSprite = battleSprite;
                           scriptReady = false;
                        }
                        break outer;
                     }
                     break;
                  case 2:
                     updateView();
                     // Once the camera has settled, the hero switches to the last animation id of
                     // the step.
                     if (scriptReady && scriptTargets[scriptTargets.length - 1] != battleSprite.sprite.getSequenceId(battleSprite.sprite.animIndex)) {
                        battleSprite.playAnimation(scriptTargets[scriptTargets.length - 1], -1);
                     }
                     if (scriptReady) {
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           storyStep++;
                           clearScript();
                           loadScriptStep();
                           focusSprite = battleUnits[0];
                           scriptReady = false;
                        }
                        break outer;
                     }
                     break;
                  case 3:
                     updateView();
                     if (scriptReady) {
                        // Each scene unit plays its second action id once the camera has settled.
                        for (int i = 0; i < battleUnits.length; i++) {
                           battleUnits[i].playAnimation(scriptTargetArgs[i][1], -1);
                        }
                     }
                     if (scriptReady) {
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           if (scriptReady) {
                              storyStep++;
                              clearScript();
                              loadScriptStep();
                              focusSprite = battleSprite;
                              scriptReady = false;
                           }
                        }
                        break outer;
                     }
                     break;
                  case 4:
                     updateView();
                     if (scriptReady && scriptTargets[scriptTargets.length - 1] != battleSprite.sprite.getSequenceId(battleSprite.sprite.animIndex)) {
                        battleSprite.playAnimation(scriptTargets[scriptTargets.length - 1], -1);
                        // Step 4 also fires the hero's skill at the first unit when it switches
                        // animation.
                        battleSprite.spawnEffect(1, battleSprite.equippedSkills[0].data, battleUnits[0]);
                     }
                     if (scriptReady) {
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           storyStep++;
                           clearScript();
                           loadScriptStep();
                           focusSprite = battleUnits[0];
                           scriptReady = false;
                        }
                        break outer;
                     }
                     break;
                  case 5:
                     updateView();
                     if (scriptReady) {
                        for (int i = 0; i < battleUnits.length; i++) {
                           battleUnits[i].playAnimation(scriptTargetArgs[i][1], -1);
                        }
                     }
                     if (scriptReady) {
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           storyStep++;
                           clearScript();
                           loadScriptStep();
                           focusSprite = battleSprite;
                           scriptReady = false;
                           // The hero's position is stored for step 6, the prompt moves to the
                           // bottom centre, and keys are enabled for movement.
                           storyTargetPos = (int) GameUtil.packBits(storyTargetPos, new int[]{battleSprite.getX(), battleSprite.getY()}, 'i');
                           uiSprite2.playSequence(8, -1);
                           uiSprite2.setPosition(GameScreen.screenWidth >> 1, GameScreen.screenHeight - (MainScreen.widgets[33].getHeight() >> 2) - 3);
                           keyEnabled = true;
                        }
                        break outer;
                     }
                     break;
                  case 6:
                     updateView();
                     if (scriptReady) {
                        // The player steers the hero, and presses of keys 12 to 15 are counted.
                        battleSprite.processInput();
                        int key;
                        if ((key = GameScreen.pollKey()) == 12 || key == 13 || key == 14 || key == 15) {
                           battleHitCount++;
                        }
                        battleSprite.updateTarget();
                     }
                     // The step stays until more than three of those keys have been pressed or the
                     // hero is more than 30 pixels from the stored spot on either axis; it then
                     // pages or advances.
                     if (battleHitCount <= 3 && Math.abs(battleSprite.getX() - GameUtil.splitWord(storyTargetPos)[0]) <= 30
                           && Math.abs(battleSprite.getY() - GameUtil.splitWord(storyTargetPos)[1]) <= 30) {
                        break;
                     }
                     if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                        MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                        break outer;
                     }
                     storyStep++;
                     clearScript();
                     loadScriptStep();
                     uiSprite2.playSequence(6, -1);
                     uiSprite2.setPosition(MainScreen.widgets[33].getWidth() - 15, GameScreen.screenHeight - MainScreen.widgets[33].getHeight() - 20);
                     break outer;
                  case 7:
                     {
                        // Key 6, while the hero's current frame equals getSpeedClass, attacks and
                        // counts one hit; otherwise spriteId becomes 2800 and that sprite is
                        // loaded. After battleTargetCount hits the step advances and the skill's
                        // cooldown is set to 28.
                        if (GameScreen.pollKey() == 6) {
                           if (battleSprite.getCurrentFrame() == battleSprite.getSpeedClass()) {
                              battleSprite.handleKey(300);
                              if (++battleHitsDone >= battleTargetCount) {
                                 storyStep++;
                                 clearScript();
                                 loadScriptStep();
                                 uiSprite2.playSequence(7, -1);
                                 battleSprite.equippedSkills[0].data.cooldown = 28;
                                 break;
                              }
                           } else {
                              battleSprite.spriteId = 2800;
                              battleSprite.handleKey(300);
                              battleSprite.loadSpriteByName(String.valueOf(battleSprite.spriteId), true);
                           }
                        }
                        break outer;
                     }
                  case 8:
                     {
                        // Step 8 chains animations. Key 1 plays 40 once; after 40 the hero jumps
                        // to the first unit and plays 22, with the camera at half steps; after 22
                        // it casts its skill and plays animation minValue; after that it plays
                        // getAttackRange and every unit queues an action against it.
                        battleSprite.loadSpriteByName(String.valueOf(battleSprite.spriteId), false);
                        if (GameScreen.pollKey() == 1 && !bossStarted) {
                           battleSprite.sprite.anchor = 2;
                           battleSprite.playAnimation(40, 1);
                           bossStarted = true;
                        }
                        if (battleSprite.getCurrentFrame() == 40 && battleSprite.isEnabled()) {
                           battleSprite.setPosition(battleUnits[0].getX(), battleUnits[0].getY());
                           battleSprite.playAnimation(22, 1);
                           scrollShift = 1;
                        } else if (battleSprite.getCurrentFrame() == 22 && battleSprite.isEnabled()) {
                           scrollShift = 3;
                           battleSprite.spawnEffect(3, battleSprite.equippedSkills[0].data, battleUnits[0]);
                           battleSprite.playAnimation(battleSprite.equippedSkills[0].data.minValue, 1);
                           battleSprite.setCurrentTarget(battleUnits[0]);
                        } else if (battleSprite.getCurrentFrame() == battleSprite.equippedSkills[0].data.minValue && battleSprite.isEnabled()) {
                           battleSprite.playAnimation(battleSprite.getAttackRange(), -1);
                           for (int i = 0; i < battleUnits.length; i++) {
                              battleUnits[i].queueAction(battleSprite, -1);
                           }
                        }
                        updateView();
                        for (int i = 0; i < battleUnits.length; i++) {
                           battleUnits[i].tryMove();
                           battleUnits[i].processQueue();
                           // When the first unit's waypoint list empties, the other units stop and
                           // one hit is counted; reaching battleTargetCount hits ends the step.
                           if (battleUnits[i].waypoints != null && battleUnits[i].waypoints.size() == 0 && i == 0) {
                              for (int j = 1; j < battleUnits.length; j++) {
                                 battleUnits[j].waypoints = null;
                                 battleUnits[j].engaged = false;
                                 battleUnits[j].isReady = false;
                              }
                              if (++battleHitsDone >= battleTargetCount) {
                                 storyStep++;
                                 clearScript();
                                 loadScriptStep();
                                 uiSprite2.playSequence(5, -1);
                                 bossStarted = false;
                                 break story;
                              }
                           }
                        }
                        break outer;
                     }
                  case 9:
                     {
                        // Step 9: key 5 during the attack-range animation plays 10, 11 and 12 in
                        // turn, with the units on 50, then returns to the attack-range animation
                        // and queues unit actions.
                        if (GameScreen.pollKey() == 5 && battleSprite.getCurrentFrame() == battleSprite.getAttackRange()) {
                           battleSprite.playAnimation(10, 1);
                           for (int i = 0; i < battleUnits.length; i++) {
                              battleUnits[i].playAnimation(50, -1);
                           }
                        }
                        if (battleSprite.getCurrentFrame() == 10 && battleSprite.isEnabled()) {
                           battleSprite.playAnimation(11, 1);
                        } else if (battleSprite.getCurrentFrame() == 11 && battleSprite.isEnabled()) {
                           battleSprite.playAnimation(12, 1);
                        } else if (battleSprite.getCurrentFrame() == 12 && battleSprite.isEnabled()) {
                           battleSprite.playAnimation(battleSprite.getAttackRange(), -1);
                           for (int i = 0; i < battleUnits.length; i++) {
                              battleUnits[i].queueAction(battleSprite, -1);
                           }
                        }
                        // Units are run from last to first. Each one with an empty waypoint list
                        // adds a hit, and reaching battleTargetCount ends the step at once.
                        int index = battleUnits.length;
                        do {
                           if (--index < 0) {
                              break outer;
                           }
                           battleUnits[index].tryMove();
                           battleUnits[index].processQueue();
                        } while (battleUnits[index].waypoints == null || battleUnits[index].waypoints.size() != 0
                              || ++battleHitsDone < battleTargetCount);
                        storyStep++;
                        clearScript();
                        loadScriptStep();
                        // The stored spot is 10 pixels up and left of the hero and is the centre
                        // of the bob in step 10.
                        storyTargetPos = (int) GameUtil.packBits(storyTargetPos, new int[]{battleSprite.getX() - 10, battleSprite.getY() - 10}, 'i');
                        moveDown = true;
                        uiSprite2.setPosition(MainScreen.widgets[33].getWidth() - 15, GameScreen.screenHeight - MainScreen.widgets[33].getHeight() - 20);
                        uiSprite2.playSequence(4, -1);
                        break outer;
                     }
                  case 10:
                     {
                        // The hero moves 2 pixels per frame between 10 pixels above and 10 pixels
                        // below the stored y.
                        if (moveDown) {
                           if (battleSprite.getY() <= GameUtil.splitWord(storyTargetPos)[1] - 10) {
                              moveDown = false;
                              moveUp = true;
                           } else {
                              battleSprite.setY(battleSprite.getY() - 2);
                           }
                        } else if (moveUp) {
                           if (battleSprite.getY() >= GameUtil.splitWord(storyTargetPos)[1] + 10) {
                              moveDown = true;
                              moveUp = false;
                           } else {
                              battleSprite.setY(battleSprite.getY() + 2);
                           }
                        }
                        if (GameScreen.pollKey() == 18) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                              break;
                           }
                           storyStep++;
                           clearScript();
                           loadScriptStep();
                           scriptReady = true;
                        }
                        break outer;
                     }
                  case 11:
                     {
                        // On the last page, key 18 sets bossDefeated. drawStory turns that into
                        // bossFinished, and the next update ends the scene here.
                        if (GameScreen.pollKey() == 18 && scriptReady) {
                           if (MainScreen.widgets[33].selected + MainScreen.widgets[33].visibleRows < MainScreen.widgets[33].rowCount) {
                              MainScreen.widgets[33].handleKey((byte) 3, MainScreen.widgets[33].visibleRows);
                           } else {
                              bossDefeated = true;
                              battleUnits = null;
                           }
                        }
                        // Ending the scene moves the player to the hero's spot and anchor, then to
                        // (249, 194). It drops all scene data and the cached 88 and 2007 sheets,
                        // marks the scene done through inBattle, and starts the skill tutorial at
                        // step 1.
                        if (bossFinished && !bossDefeated) {
                           bossFinished = false;
                           storyStep++;
                           clearScript();
                           playerSprite.setPosition(battleSprite.getX(), battleSprite.getY());
                           playerSprite.sprite.anchor = battleSprite.sprite.anchor;
                           battleSprite = null;
                           storyLines = null;
                           scriptBuffer = null;
                           ScriptParser.cache.remove("88");
                           ScriptParser.cache.remove("2007");
                           battleUnits = null;
                           inBattle = true;
                           gameState = 1;
                           focusSprite = playerSprite;
                           playerSprite.setPosition(249, 194);
                           scrollCamera(false);
                           updateView();
                           skillMode = true;
                           skillStep = 1;
                           sceneTimer = 0;
                           MainScreen.closeAll();
                        }
                        break;
                     }
                  default:
                     break;
               }
            }
            return;
         default:
            break;
      }
   }

   /**
    * Key -7 ends the scene at once, unless exitFlag is set, with the same teardown as the end of
    * step 11 except that menus are left open. Returns whether it ended the scene.
    */
   private static boolean handleSkipKey(int key) {
      if (key == -7 && !exitFlag) {
         bossFinished = false;
         storyStep++;
         clearScript();
         if (playerSprite != null && playerSprite.sprite != null) {
            playerSprite.setPosition(battleSprite.getX(), battleSprite.getY());
            playerSprite.sprite.anchor = battleSprite.sprite.anchor;
         }
         battleSprite = null;
         storyLines = null;
         scriptBuffer = null;
         ScriptParser.cache.remove("88");
         ScriptParser.cache.remove("2007");
         battleUnits = null;
         inBattle = true;
         gameState = 1;
         focusSprite = playerSprite;
         playerSprite.setPosition(249, 194);
         scrollCamera(false);
         updateView();
         skillMode = true;
         skillStep = 1;
         sceneTimer = 0;
         return true;
      }
      return false;
   }

   /**
    * Resets the per-step script state; scriptBuffer is emptied but kept for reuse.
    */
   private static void clearScript() {
      scriptTargets = null;
      if (scriptBuffer != null) {
         scriptBuffer.delete(0, scriptBuffer.length());
      }
      battleHitsDone = 0;
      battleTargetCount = 0;
      scriptTargetArgs = null;
      battleHitCount = 0;
   }

   /**
    * Loads scene step storyStep from its line in storyLines, split on '|' into at least ten
    * fields: 0 animation ids, 1-2 hero x and y, 3, 7 and 9 text pieces, 4 unit sheet names, 5-6
    * unit x and y, 8 unit actions. A field of "0" means none, and list fields are split on '-'. At
    * least one text field must be set, since the trailing '|' is removed with deleteCharAt.
    */
   private static void loadScriptStep() {
      String[] parts;
      scriptTargets = new int[GameUtil.splitString((parts = GameUtil.splitString(storyLines[storyStep], '|'))[0], '-').length];
      for (int i = 0; i < scriptTargets.length; i++) {
         scriptTargets[i] = Integer.parseInt(GameUtil.splitString(parts[0], '-')[i]);
      }
      battleSprite.playAnimation(scriptTargets[0], -1);
      // From step 7 on, the hero stays where the previous step left it.
      if (storyStep < 7) {
         battleSprite.setPosition(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
         battleSprite.sprite.anchor = 2;
      }
      if (scriptBuffer == null) {
         scriptBuffer = new StringBuffer();
      }
      if (!parts[3].equals("0")) {
         scriptBuffer.append(parts[3]).append('|');
      }
      if (!parts[7].equals("0")) {
         // Steps 1 and 3 replace the first occurrence of the fixed literal with the player's
         // labelText.
         if (storyStep == 1 || storyStep == 3) {
            parts[7] = GameUtil.replaceFirst(parts[7], "\u0418\u043c\u044f \u0411\u043e\u0439\u0446\u0430", playerSprite.labelText);
         }
         scriptBuffer.append(parts[7]).append('|');
      }
      if (!parts[9].equals("0")) {
         scriptBuffer.append(parts[9]).append('|');
      }
      scriptBuffer.deleteCharAt(scriptBuffer.length() - 1);
      scriptParts = GameUtil.splitString(scriptBuffer.toString(), '|');
      // Only the first text piece is shown, wrapped to the panel width minus 10.
      MainScreen.widgets[33].setLines(GameUtil.wrapColoredText(scriptParts[0], MainScreen.widgets[33].getWidth() - 10));
      // Pages of three lines, rounded up: 7 lines give 7 / 3 + 1 = 3.
      battleTargetCount = (byte) (MainScreen.widgets[33].wrappedLines.length / 3 + (MainScreen.widgets[33].wrappedLines.length % 3 == 0 ? 0 : 1));
      // The unit array is sized from field 4 on the first step only and reused by later steps.
      if (battleUnits == null) {
         battleUnits = new Creature[GameUtil.splitString(parts[4], '-').length];
      }
      // A field longer than one character is split on '-', a single character other than "0"
      // becomes one entry, and "0" gives null.
      String[] sprites = parts[4].length() > 1 ? GameUtil.splitString(parts[4], '-') : parts[4].equals("0") ? null : new String[]{parts[4]};
      String[] xs = parts[5].length() > 1 ? GameUtil.splitString(parts[5], '-') : parts[5].equals("0") ? null : new String[]{parts[5]};
      String[] ys = parts[6].length() > 1 ? GameUtil.splitString(parts[6], '-') : parts[6].equals("0") ? null : new String[]{parts[6]};
      String[] actions;
      // When field 8 is one character long it is checked with parseInt, so it must then be a
      // digit.
      if ((actions = parts[8].length() > 1 ? GameUtil.splitString(parts[8], '-')
            : Integer.parseInt(parts[8]) != 0 ? new String[]{String.valueOf(parts[8])} : null) != null) {
         scriptTargetArgs = new int[battleUnits.length][];
         for (int i = 0; i < scriptTargetArgs.length; i++) {
            // Each unit's actions are '@'-separated ints, so "3@5" gives {3, 5}.
            String[] values = GameUtil.splitString(actions[i], '@');
            scriptTargetArgs[i] = new int[values.length];
            for (int j = 0; j < values.length; j++) {
               scriptTargetArgs[i][j] = Integer.parseInt(values[j]);
            }
         }
      }
      for (int i = 0; i < battleUnits.length; i++) {
         // Units are created on first use, flagged and ready; every step with sheet names reloads
         // and respawns them.
         if (battleUnits[i] == null) {
            battleUnits[i] = new Creature();
            battleUnits[i].flagged = true;
            battleUnits[i].isReady = true;
         }
         if (sprites != null) {
            ScriptParser.loadAndShowText(battleUnits[i], sprites[i], "", ScriptParser.cache);
            battleUnits[i].respawn();
         }
         // Unit positions are only applied before step 8.
         if (storyStep < 8 && xs != null && ys != null) {
            battleUnits[i].setPosition(Integer.parseInt(xs[i]), Integer.parseInt(ys[i]));
         }
         if (actions != null) {
            battleUnits[i].playAnimation(scriptTargetArgs[i][0], -1);
         }
      }
   }

   /**
    * Clears everything tied to the logged-in character. Row 4 of itemSlots gets 16 slots; the
    * other rows keep 32.
    */
   public static void resetPlayer() {
      dialogOpen = false;
      stopEffect();
      SpriteTables.cache.clear();
      if (playerSprite != null) {
         playerSprite.removeEffectById(-1);
         playerSprite.items = null;
         playerSprite.equipment = null;
         playerSprite.friends = null;
         playerSprite.team = null;
         playerSprite.subLabel = null;
         playerSprite.moveDirection = -1;
         playerSprite.path = null;
         playerSprite.spriteId = 0;
         playerSprite.quests = null;
         playerSprite.mail = null;
         playerSprite.gold = 0;
         playerSprite.exp = 0;
         playerSprite.equippedSkills = null;
         playerSprite.pet = null;
         playerSprite.mount = null;
         // The three cost arrays are replaced with fresh arrays of zeros.
         playerSprite.baseCosts = new int[3];
         playerSprite.costResults = new int[3];
         playerSprite.costTable = new int[3];
      }
      Player.hasTarget = false;
      Player.rideSkills = null;
      // 16 hotkeys make two pages of 8, addressed as hotkey + (hotkeyPage << 3) in handleKeys.
      Player.hotkeys = new int[16];
      MainScreen.clearInventory();
      alertMessage = null;
      bottomMsgTimer = 0;
      ScriptParser.alert.setLength(0);
      topMessage = null;
      toastMessage = null;
      ScriptParser.notice.setLength(0);
      messageScroll = 0;
      MainScreen.tradeData = null;
      MainScreen.toggles = new boolean[3];
      (itemSlots = new Ability[5][32])[4] = new Ability[16];
      // Eight shortcut slots; the bag size goes back to 32.
      MainScreen.shortcuts = new Ability[8];
      MainScreen.shortcutsLoaded = false;
      MainScreen.selectedItem = null;
      MainScreen.bagSize = 32;
      bagSlots = null;
      MainScreen.shopItems = null;
      MainScreen.shopPrices = null;
      MainScreen.shopNames = null;
      items = null;
      itemStates = null;
      itemLabels = null;
      itemInfos = null;
      playerSlots = new CollisionTrigger[20];
      MainScreen.skillKeys = null;
   }

   /**
    * The player's images are released before playerSprite is nulled. Mode 0 returns to login, mode
    * 1 goes to screen 38, and any other mode quits.
    */
   static void logout(int mode) {
      resetPlayer();
      MainScreen.closeAll();
      MainScreen.clearInventory();
      alertMessage = null;
      bottomMsgTimer = 0;
      topMessage = null;
      messageScroll = 0;
      MainScreen.tradeData = null;
      cacheB.clear();
      exitFlag = false;
      // The connection is closed before the script, data and level caches are cleared.
      NetworkClient.disconnect();
      ScriptParser.cache.clear();
      GameUtil.dataCache.clear();
      GameScreen.clearLevelData();
      cacheA.clear();
      clearTeam(true);
      // releaseBuffers is given the player before the reference is dropped below.
      GameScreen.releaseBuffers(playerSprite);
      if (playerSprite != null) {
         playerSprite.team = null;
      }
      playerSprite = null;
      mapReady = false;
      ScriptParser.changedIndices.removeAllElements();
      Player.firstLogin = true;
      // Mode 0 also clears the tiles, the actor arrays and the map image caches before showing the
      // login screen.
      if (mode == 0) {
         GameScreen.stopSound();
         GameScreen.initCompanyImage();
         clearTiles();
         partyCount = 0;
         npcCount = 0;
         monsterCount = 0;
         mapMonsters = null;
         mapNpcs = null;
         mapMobs = null;
         mapCache.clear();
         imageCache.clear();
         if (mapUnits != null) {
            for (byte i = 0; i < mapUnits.length; i++) {
               mapUnits[i] = null;
               // unitFlags is cleared in step with mapUnits, using the same index.
               unitFlags[i] = false;
            }
         }
         GameScreen.showLogin();
         return;
      }
      // Mode 1 clears the map and the actors but keeps mapCache and imageCache.
      if (mode == 1) {
         GameScreen.stopSound();
         GameScreen.switchScreen((byte) 1);
         GameScreen.screenId = 38;
         clearTiles();
         partyCount = 0;
         npcCount = 0;
         monsterCount = 0;
         mapMonsters = null;
         mapNpcs = null;
         mapMobs = null;
         if (mapUnits != null) {
            for (byte i = 0; i < mapUnits.length; i++) {
               mapUnits[i] = null;
               unitFlags[i] = false;
            }
            return;
         }
      } else {
         // Any other mode sets screen 34 and marks the midlet as not started.
         GameScreen.screenId = 34;
         GameMidlet.markNotStarted();
      }
   }

   /**
    * Draws the heading and the tip picked by enterRoom, centred at two fifths of the screen
    * height. paint only reaches this while a room change is in progress or a map is loading.
    */
   private static void drawTips(Graphics graphics) {
      if (systemTips != null && tipLines != null) {
         int y = (GameScreen.screenHeight << 1) / 5;
         int x = GameScreen.screenWidth >> 1;
         graphics.setColor(16711935);
         GameUtil.drawOutlinedString(graphics, 16711680, 0,
               "\u0421\u0438\u0441\u0442\u0435\u043c\u0430,\u0447\u0438\u0442\u0430\u0439\u0442\u0435 \u0441\u043e\u0432\u0435\u0442\u044b:",
               GameScreen.screenWidth >> 1, y - 25, 17);
         graphics.setColor(16777215);
         GameUtil.drawLinesGreen(tipLines, graphics, x, y, 65280, 17);
      }
   }

   /**
    * Draws one frame for gameState. State 1 paints the world in layers: ground, triggers, fades,
    * exit markers, objects and actors, HUD, team list, bottom bar, chat, dialog, menu, pad,
    * tutorial hint, countdown, alert and toast. State 2 paints a black screen with the scrolling
    * top message. State 78 paints the scene for the current step. State 1 during a load, and state
    * 2, end with the loading tips.
    */
   static final void paint(Graphics graphics) {
      // Rebinding the wrapper each frame lets every AnimationPlayer below draw into this Graphics.
      scratchCanvas.setGraphics(graphics);
      switch (gameState) {
         case 0:
            return;
         case 1:
            {
               if (!menuBlocked) {
                  drawGround(graphics);
                  // Each trigger's animator is moved to the trigger's map position and drawn in
                  // screen coordinates.
                  for (int i = 0; i < playerSlots.length; i++) {
                     if (playerSlots[i] != null) {
                        CollisionTrigger trigger;
                        (trigger = playerSlots[i]).animator.x = trigger.x;
                        trigger.animator.y = trigger.y;
                        trigger.animator.draw(scratchCanvas, trigger.x - viewLeft, trigger.y - viewTop);
                     }
                  }
                  if (uiSprite3 != null) {
                     uiSprite3.update();
                  }
                  drawFade(graphics);
                  // Exit markers: the cursor blinks on for 4 of every 8 frames and is anchored by
                  // the exit's direction code, while the label is drawn every frame.
                  if (hasItems && tileYs != null && tileAttrs != null && tileIds != null && itemCursor != null && itemNames != null) {
                     for (int i = tileYs.length - 1; i >= 0; i--) {
                        int labelX = tileYs[i] - viewLeft + 11;
                        int labelY = tileAttrs[i] - viewTop - 18;
                        if (tileYs[i] > viewLeft && tileYs[i] < viewRight && tileAttrs[i] > viewTop && tileAttrs[i] < viewBottom) {
                           if ((frameCounter & 7) < 4 && itemCursor != null) {
                              switch (tileIds[i]) {
                                 case 0:
                                    itemCursor.anchor = 0;
                                    break;
                                 case 1:
                                    itemCursor.anchor = 5;
                                    break;
                                 case 2:
                                    itemCursor.anchor = 3;
                                    break;
                                 case 3:
                                    itemCursor.anchor = 6;
                                    break;
                                 case 4:
                                 case 8:
                                    itemCursor.anchor = 2;
                                    break;
                                 case 5:
                                    itemCursor.anchor = 7;
                                    break;
                                 case 6:
                                    itemCursor.anchor = 1;
                                    break;
                                 case 7:
                                    itemCursor.anchor = 4;
                                    break;
                                 default:
                                    break;
                              }
                              scratchCanvas.setGraphics(graphics);
                              itemCursor.x = tileYs[i];
                              itemCursor.y = tileAttrs[i];
                              itemCursor.draw(scratchCanvas, itemCursor.x - viewLeft, itemCursor.y - viewTop);
                           }
                           GameUtil.drawOutlinedString(graphics, 16776960, 0, itemNames[i], labelX, labelY, 24);
                        }
                     }
                  }
               }
               drawObjects(graphics);
               if (!menuBlocked) {
                  if (playerSprite != null) {
                     playerSprite.drawSkillBar(graphics);
                  }
                  if (GameScreen.touchMode) {
                     int touchX = GameScreen.pointerX;
                     int touchY = GameScreen.pointerY;
                     if (touchX > 0 && touchY > 0) {
                        cursorC.draw(scratchCanvas, touchX, touchY);
                        cursorC.update();
                     }
                  }
                  // Damage pop-ups rise 4 pixels per frame and are removed once their y reaches 6
                  // or less.
                  if (MainScreen.countNonNull((Object[]) ScriptParser.damageValues) > 0) {
                     for (int i = 0; i < ScriptParser.damageValues.length; i++) {
                        if (ScriptParser.damageValues[i] != null && ScriptParser.damageLabels[i] != null && ScriptParser.damageMax[i] != null) {
                           GameUtil.drawOutlinedString(graphics, 16711680, 0, " / ", GameScreen.screenWidth >> 1, ScriptParser.damageY[i] - 8, 20);
                           GameUtil.drawOutlinedString(graphics, 16711680, 0, ScriptParser.damageLabels[i],
                                 (GameScreen.screenWidth >> 1) - 24 - GameUtil.stateFlag * ScriptParser.damageLabels[i].length(),
                                 ScriptParser.damageY[i] - 8, 20);
                           GameUtil.drawDigitImages(graphics, GameUtil.overlayImage, Integer.parseInt(ScriptParser.damageValues[i]), GameScreen.screenWidth >> 1, ScriptParser.damageY[i], 1);
                           GameUtil.drawDigitImages(graphics, GameUtil.overlayImage, Integer.parseInt(ScriptParser.damageMax[i]), GameScreen.screenWidth >> 1, ScriptParser.damageY[i], -1);
                           ScriptParser.damageY[i] -= 4;
                           if (ScriptParser.damageY[i] <= 6) {
                              ScriptParser.damageValues[i] = null;
                              ScriptParser.damageMax[i] = null;
                              ScriptParser.damageLabels[i] = null;
                              ScriptParser.damageY[i] = 0;
                           }
                        }
                     }
                  }
                  MainScreen.drawEffects(graphics);
                  if (playerSprite != null) {
                     GameUtil.drawOutlinedString(graphics, 16777215, 0, playerName, GameScreen.screenWidth - 5, 25, 24);
                     GameUtil.drawOutlinedString(graphics, 16777215, 0, playerTitle, GameScreen.screenWidth - 5, 35 + GameUtil.lineHeight, 24);
                     GameUtil.drawNumber(graphics, playerSprite.getX(), GameScreen.screenWidth - 45, 25 + GameUtil.lineHeight, 5);
                     GameUtil.drawNumber(graphics, playerSprite.getY(), GameScreen.screenWidth - 20, 25 + GameUtil.lineHeight, 5);
                     if (GameScreen.touchMode) {
                        graphics.drawImage(MainScreen.btnA, GameScreen.screenWidth - 156, GameScreen.screenHeight - GameScreen.bottomBarHeight - 40, 20);
                        graphics.drawImage(MainScreen.btnB, GameScreen.screenWidth - 40, GameScreen.screenHeight - GameScreen.bottomBarHeight - 40, 20);
                        graphics.drawImage(MainScreen.btnC, 0, GameScreen.screenHeight - GameScreen.bottomBarHeight - 40, 20);
                        MainScreen.drawMiniMap(graphics, GameScreen.screenWidth - 80, GameScreen.screenHeight - 75, 20);
                     } else {
                        MainScreen.drawMiniMap(graphics, GameScreen.screenWidth - 40, GameScreen.screenHeight - 55, 20);
                     }
                  }
                  // Team list. Each entry is '/'-separated: name, a number, a flag (1 marks the
                  // captain, 2 hides the bars), a job code replaced by its label, and hp and mp
                  // percentages. The player's own entry draws nothing; it only sets markFlag when
                  // captain and pulls the following entries 38 pixels up.
                  if (chatLines != null) {
                     if (captainImage == null) {
                        try {
                           captainImage = Image.createImage("/head/captain.png");
                        } catch (IOException e) {
                           MenuForm.logException("-------------------------------------/head/captain.png  ERR", e);
                        }
                     }
                     int barWidth = MainScreen.frames[6].getWidth();
                     int frameWidth = MainScreen.frames[1].getWidth();
                     int index = chatLines.length - 1;
                     int y = 40;
                     while (index >= 0) {
                        if (chatLines[index] != null) {
                           String[] fields;
                           if ((fields = GameUtil.splitString(chatLines[index], '/'))[0].equals(playerSprite.labelText)) {
                              if (fields[2].equals("1")) {
                                 playerSprite.markFlag = true;
                              }
                              y -= 38;
                           } else {
                              // Percentages are shown 2 lower: with barWidth 40 and 52 in the
                              // field, the red bar is 80 * 50 / 100 = 40 pixels long.
                              int hpPercent = Integer.parseInt(fields[4]) - 2;
                              int mpPercent = Integer.parseInt(fields[5]) - 2;
                              int job;
                              if (fields[3].equals("1")) {
                                 fields[3] = "(\u0411\u0435\u0441\u0441\u043c\u0435\u0440\u0442\u043d\u044b\u0439)";
                                 job = 1;
                              } else if (fields[3].equals("2")) {
                                 fields[3] = "(\u0412\u0438\u043a\u0438\u043d\u0433)";
                                 job = 2;
                              } else if (fields[3].equals("3")) {
                                 fields[3] = "(\u0421\u043a\u0438\u0442\u0430\u043b\u0435\u0446)";
                                 job = 3;
                              } else if (fields[3].equals("4")) {
                                 fields[3] = "(\u0427\u0435\u043b\u043e\u0432\u0435\u043a)";
                                 job = 4;
                              } else if (fields[3].equals("5")) {
                                 fields[3] = "(\u041f\u0440\u0438\u0437\u0440\u0430\u043a)";
                                 job = 5;
                              } else if (fields[3].equals("6")) {
                                 fields[3] = "(\u0422\u0440\u0443\u043f)";
                                 job = 6;
                              } else {
                                 fields[3] = "(\u041e\u0434\u0438\u043d\u043e\u0447\u043a\u0430)";
                                 job = 4;
                              }
                              // Team heads use the second half of headIcons, so job 4 gives index
                              // 9; unknown job codes are drawn as job 4.
                              int icon = loadHeadIcon(job, false);
                              graphics.drawImage(MainScreen.frames[1], 0, y, 20);
                              graphics.drawImage(MainScreen.headIcons[icon], 3, y + 2, 20);
                              if (!fields[2].equals("2")) {
                                 MainScreen.drawHpFrame(graphics, frameWidth, y + 5, 20);
                                 GameUtil.drawNumber(graphics, Integer.parseInt(fields[1]), barWidth - 10, y + 17, 0);
                                 graphics.setColor(16711680);
                                 graphics.fillRect(frameWidth + 2, y + 7, (barWidth << 1) * hpPercent / 100, 3);
                                 graphics.setColor(255);
                                 graphics.fillRect(frameWidth + 2, y + 13, (barWidth << 1) * mpPercent / 100, 3);
                              }
                              if (fields[2].equals("1")) {
                                 graphics.drawImage(captainImage, (barWidth << 1) + frameWidth + 20, y + 3, 0);
                              }
                              GameUtil.drawOutlinedString(graphics, 16777215, 0,
                                    new StringBuffer().append(fields[0]).append(fields[3]).toString(), 0,
                                    y - GameUtil.lineHeight + 2, 20);
                           }
                        }
                        index--;
                        y += GameUtil.lineHeight + 22;
                     }
                  }
               }
               drawBottomBar(graphics);
               drawChat(graphics);
               if (dialogOpen) {
                  overlayScreen.paint(graphics);
                  // The red border pulse runs only while a dialog is open. It draws before
                  // changing thickness, so the four phases show 0, 3, 0 and 3 pixels and then
                  // stop.
                  if (effectActive) {
                     if (effectPhase > 3) {
                        stopEffect();
                     } else {
                        graphics.setColor(16711680);
                        if (effectPhase % 2 == 0 && effectLevel < effectTarget) {
                           drawEffectBorder(graphics);
                           if ((effectLevel += 3) >= effectTarget) {
                              effectLevel = effectTarget;
                              effectPhase++;
                           }
                        } else if (effectPhase % 2 == 1 && effectLevel > 0) {
                           drawEffectBorder(graphics);
                           if ((effectLevel -= 3) <= 0) {
                              effectLevel = 0;
                              effectPhase++;
                           }
                        }
                     }
                  }
               }
               if (menuOpen) {
                  MainScreen.drawMenu(graphics);
               }
               if (GameScreen.touchMode) {
                  if (GameScreen.gameSettings[9] == 0) {
                     drawTransformed(graphics, MainScreen.padImage, menuX, menuY, 0);
                     drawTransformed(graphics, MainScreen.arrowImage, menuX + 26, menuY - 12, 0);
                     drawTransformed(graphics, MainScreen.arrowImage, menuX - 12, menuY + 26, 1);
                     drawTransformed(graphics, MainScreen.arrowImage, menuX - 44, menuY - 12, 2);
                     drawTransformed(graphics, MainScreen.arrowImage, menuX - 12, menuY - 44, 3);
                  }
               }
               if (skillMode) {
                  String text = helpTexts[skillStep % 100];
                  GameUtil.fillBackground(0, 35 + 2 * GameUtil.lineHeight, GameScreen.screenWidth, GameUtil.lineHeight, graphics);
                  GameUtil.drawColoredText(graphics, 16777215, text, 40, 35 + 2 * GameUtil.lineHeight, 20);
                  skillCursor.setPosition(10, 35 + 2 * GameUtil.lineHeight);
                  skillCursor.draw(scratchCanvas);
                  skillCursor.update();
               }
               if (countdownActive) {
                  drawExitCountdown(graphics);
               }
               // A pending alert is taken from ScriptParser.alert only when no alert is showing,
               // and a shown alert stays for 36 frames.
               if (alertMessage == null) {
                  if (dialogDirty) {
                     showAlert(ScriptParser.alert.toString());
                     ScriptParser.alert.setLength(0);
                     dialogDirty = false;
                  }
               } else if (bottomMsgTimer > -36) {
                  GameUtil.fillBackground(0, 30, GameScreen.screenWidth, GameUtil.lineHeight, graphics);
                  graphics.setColor(16777215);
                  GameUtil.drawColoredText(graphics, 16777215, alertMessage, 4, 30, 20);
                  bottomMsgTimer--;
               } else {
                  alertMessage = null;
                  bottomMsgTimer = 0;
               }
               drawToast(graphics);
               // On the first paint after a load the queued script commands run; an empty queue is
               // simply released.
               if (npcLoaded) {
                  npcLoaded = false;
                  if (ScriptParser.pendingCommands != null && ScriptParser.pendingCommands.size() > 0) {
                     cmdPending = true;
                     runPendingCommands();
                  } else if (ScriptParser.pendingCommands != null && ScriptParser.pendingCommands.size() == 0) {
                     ScriptParser.pendingCommands = null;
                  }
               }
               // During a map load the frame ends with the loading tips.
               if (mapLoading) {
                  break;
               }
               return;
            }
         case 2:
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               if (topMessage == null) {
                  if (messageDirty) {
                     messageDirty = false;
                     showTopMessage(ScriptParser.notice.toString());
                     ScriptParser.notice.delete(0, ScriptParser.notice.length());
                  }
                  break;
               }
               int x;
               // The message starts 30 pixels left of the right edge and moves 6 pixels per frame;
               // a 300-pixel message on a 240-pixel screen shows for 85 frames.
               if ((x = GameScreen.screenWidth + messageScroll - 30) > -messageWidth) {
                  graphics.setClip(0, 20, GameScreen.screenWidth, GameUtil.lineHeight);
                  GameUtil.fillBackground(0, 20, GameScreen.screenWidth, GameUtil.lineHeight, graphics);
                  graphics.setColor(16777215);
                  GameUtil.drawColoredText(graphics, 16777215, topMessage, x, 20, 20);
                  messageScroll -= shakeAmplitude + 2 << 1;
                  break;
               }
               topMessage = null;
               messageScroll = 0;
               break;
            }
         case 78:
            {
               // Step 0 has no fade, steps 7 to 9 add the bottom bar, and step 11 paints only the
               // story layer, which turns the screen white.
               switch (storyStep) {
                  case 0:
                     drawGround(graphics);
                     drawObjects(graphics);
                     battleSprite.updateState();
                     drawStory(graphics);
                     break;
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 10:
                     drawGround(graphics);
                     drawFade(graphics);
                     drawObjects(graphics);
                     battleSprite.updateState();
                     battleSprite.refreshLayout();
                     drawStory(graphics);
                     break;
                  case 7:
                  case 8:
                  case 9:
                     drawGround(graphics);
                     drawFade(graphics);
                     drawObjects(graphics);
                     battleSprite.updateState();
                     battleSprite.refreshLayout();
                     drawStory(graphics);
                     drawBottomBar(graphics);
                     break;
                  case 11:
                     drawStory(graphics);
                     break;
                  default:
                     break;
               }
               if (countdownActive) {
                  drawExitCountdown(graphics);
               }
               return;
            }
         default:
            return;
      }
      drawTips(graphics);
   }

   private static void stopEffect() {
      effectActive = false;
      effectLevel = 0;
      effectPhase = 0;
   }

   /**
    * Fills four bars, effectLevel pixels thick, along the screen edges in the current colour.
    */
   private static void drawEffectBorder(Graphics graphics) {
      graphics.fillRect(0, 0, GameScreen.screenWidth, effectLevel);
      graphics.fillRect(0, 0, effectLevel, GameScreen.screenHeight);
      graphics.fillRect(GameScreen.screenWidth - effectLevel, 0, effectLevel, GameScreen.screenHeight);
      graphics.fillRect(0, GameScreen.screenHeight - effectLevel, GameScreen.screenWidth, effectLevel);
   }

   private static void drawBottomBar(Graphics graphics) {
      if (!menuBlocked) {
         MainScreen.drawBottomBar(graphics);
      }
   }

   /**
    * Draws the newest chat lines that fit, working back from the end of MainScreen.chatLog, inside
    * a clipped box above the bottom bar. A line whose tag "/0", "/m" or "/v" starts at index 8
    * gets the matching icon, and the two tag characters are cut from the drawn text. The clip is
    * restored to the full screen afterwards.
    */
   private static void drawChat(Graphics graphics) {
      graphics.setClip(5, GameScreen.screenHeight - 30 - GameUtil.lineHeight * MainScreen.visibleChatLines(), GameScreen.screenWidth - 10,
            GameUtil.lineHeight * MainScreen.visibleChatLines() + 4);
      GameUtil.fillBackground(1, GameScreen.screenHeight - 30 - GameUtil.lineHeight * MainScreen.visibleChatLines(), GameScreen.screenWidth - 1,
            GameUtil.lineHeight * MainScreen.visibleChatLines(), graphics);
      int drawn = 0;
      int visible = MainScreen.visibleChatLines();
      int index = MainScreen.chatLog.length;
      while (--index >= 0) {
         if (MainScreen.chatLog[index] != null && drawn < visible) {
            // a channel tag after the 8-character time prefix selects the icon
            if (MainScreen.chatLog[index].indexOf("/0") == 8) {
               graphics.drawImage(MainScreen.iconSystem, 5,
                     GameScreen.screenHeight - 30 - GameUtil.lineHeight * visible + index * GameUtil.lineHeight + 1
                     + (GameUtil.lineHeight - MainScreen.iconSystem.getHeight()) / 2, 0);
               // The first 8 characters are kept and the text resumes at index 10, dropping the
               // tag.
               String time = MainScreen.chatLog[index].substring(0, 8);
               String text = MainScreen.chatLog[index].substring(10, MainScreen.chatLog[index].length());
               GameUtil.drawColoredText(graphics, 16777215, new StringBuffer().append(time).append(text).toString(),
                     5 + MainScreen.iconSystem.getWidth(), GameScreen.screenHeight - 30 - GameUtil.lineHeight - drawn * GameUtil.lineHeight + 1, 20);
            } else if (MainScreen.chatLog[index].indexOf("/m") == 8 && MainScreen.iconMap != null) {
               graphics.drawImage(MainScreen.iconMap, 5,
                     GameScreen.screenHeight - 30 - GameUtil.lineHeight * visible + index * GameUtil.lineHeight + 1
                     + (GameUtil.lineHeight - MainScreen.iconMap.getHeight()) / 2, 0);
               String time = MainScreen.chatLog[index].substring(0, 8);
               String text = MainScreen.chatLog[index].substring(10, MainScreen.chatLog[index].length());
               GameUtil.drawColoredText(graphics, 16777215, new StringBuffer().append(time).append(text).toString(),
                     5 + MainScreen.iconMap.getWidth(), GameScreen.screenHeight - 30 - GameUtil.lineHeight - drawn * GameUtil.lineHeight + 1, 20);
            } else if (MainScreen.chatLog[index].indexOf("/v") == 8 && MainScreen.iconVoice != null) {
               graphics.drawImage(MainScreen.iconVoice, 5,
                     GameScreen.screenHeight - 30 - GameUtil.lineHeight * visible + index * GameUtil.lineHeight + 1
                     + (GameUtil.lineHeight - MainScreen.iconVoice.getHeight()) / 2, 0);
               String time = MainScreen.chatLog[index].substring(0, 8);
               String text = MainScreen.chatLog[index].substring(10, MainScreen.chatLog[index].length());
               GameUtil.drawColoredText(graphics, 16777215, new StringBuffer().append(time).append(text).toString(),
                     5 + MainScreen.iconVoice.getWidth(), GameScreen.screenHeight - 30 - GameUtil.lineHeight - drawn * GameUtil.lineHeight + 1, 20);
            } else if (MainScreen.chatLog[index].indexOf("/v") == 8 && MainScreen.iconVoice2 != null) {
               graphics.drawImage(MainScreen.iconVoice2, 5,
                     GameScreen.screenHeight - 30 - GameUtil.lineHeight * visible + index * GameUtil.lineHeight + 1
                     + (GameUtil.lineHeight - MainScreen.iconVoice2.getHeight()) / 2, 0);
               String time = MainScreen.chatLog[index].substring(0, 8);
               String text = MainScreen.chatLog[index].substring(10, MainScreen.chatLog[index].length());
               GameUtil.drawColoredText(graphics, 16777215, new StringBuffer().append(time).append(text).toString(),
                     5 + MainScreen.iconVoice2.getWidth(), GameScreen.screenHeight - 30 - GameUtil.lineHeight - drawn * GameUtil.lineHeight + 1, 20);
            } else {
               GameUtil.drawColoredText(graphics, 16777215, MainScreen.chatLog[index], 5,
                     GameScreen.screenHeight - 30 - GameUtil.lineHeight - drawn * GameUtil.lineHeight + 1, 20);
            }
            drawn++;
         }
      }
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Panel 20 is resized to 100 pixels high and the remaining seconds are drawn inside it.
    */
   private static void drawExitCountdown(Graphics graphics) {
      MainScreen.widgets[20].setHeight(100);
      MainScreen.widgets[20].paint(graphics);
      graphics.setColor(16777215);
      graphics.drawString(new StringBuffer()
            .append("\u0412\u044b\u0445\u043e\u0434, \u043e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043e\u0442\u0441\u0447\u0451\u0442...\u0447\u0435\u0440\u0435\u0437 ")
            .append(String.valueOf(exitCountdown)).append(" \u0441\u0435\u043a.").toString(),
            MainScreen.widgets[20].left + 5, MainScreen.widgets[20].top + 5, 0);
   }

   /**
    * Paints the scene's text panel, the black top band and the prompts. In step 11 it fills the
    * screen white until key 18 sets bossDefeated, then turns that into bossFinished and draws
    * nothing for that frame.
    */
   private static void drawStory(Graphics graphics) {
      if (storyStep == 11 && !bossDefeated) {
         graphics.setColor(-1);
         graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }
      if (storyStep == 11 && bossDefeated) {
         bossDefeated = false;
         bossFinished = true;
         return;
      }
      if (MainScreen.widgets[33] != null) {
         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // The panel slides up 3 pixels per paint until its top is one panel height above the
         // screen bottom.
         if (MainScreen.widgets[33].top > GameScreen.screenHeight - MainScreen.widgets[33].getHeight() && !bossDefeated) {
            MainScreen.widgets[33].setY(MainScreen.widgets[33].top - 3);
         }
         MainScreen.widgets[33].paint(graphics);
         if (!bossDefeated) {
            graphics.setColor(0);
            // The top band grows 3 pixels per paint up to sceneLimit.
            graphics.fillRect(0, 0, GameScreen.screenWidth, sceneTimer < sceneLimit ? (sceneTimer += 3) : sceneLimit);
         }
         if (sceneTimer >= sceneLimit && !bossDefeated) {
            graphics.fillRect(0, MainScreen.widgets[33].getHeight() - 8, GameScreen.screenWidth, 2);
         }
         if (MainScreen.widgets[33].top <= GameScreen.screenHeight - MainScreen.widgets[33].getHeight() && !bossDefeated) {
            graphics.fillRect(0, GameScreen.screenHeight - MainScreen.widgets[33].getHeight() - 4, GameScreen.screenWidth, 2);
            String title = "\u0414\u0440\u0430\u043c\u0430......";
            graphics.setColor(16711680);
            graphics.drawString(title, (GameScreen.screenWidth >> 1) - (title.length() << 1),
                  (MainScreen.widgets[33].getHeight() - 10 >> 1) - (GameUtil.lineHeight >> 1), 0);
            graphics.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d,\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c!",
                  10, MainScreen.widgets[33].getHeight() >> 1, 0);
         }
         // The continue prompt shows only when the camera has settled and the panel is fully up.
         if (scriptReady && MainScreen.widgets[33].top <= GameScreen.screenHeight - MainScreen.widgets[33].getHeight() && !bossDefeated) {
            scratchCanvas.setGraphics(graphics);
            uiSprite2.draw(scratchCanvas);
            uiSprite2.update();
         }
      }
   }

   /**
    * Returns the headIcons index for a job and gender: job - 1, plus 6 when not male, so job 4
    * female gives 9; jobs outside 1-6 give 0. The image /head/(index+1).png is loaded the first
    * time that index is used, once loadIcons has allocated the array.
    */
   public static int loadHeadIcon(int job, boolean male) {
      int index = 0;
      switch (job) {
         case 1:
            index = job - 1 + (male ? 0 : 6);
            break;
         case 2:
            index = job - 1 + (male ? 0 : 6);
            break;
         case 3:
            index = job - 1 + (male ? 0 : 6);
            break;
         case 4:
            index = job - 1 + (male ? 0 : 6);
            break;
         case 5:
            index = job - 1 + (male ? 0 : 6);
            break;
         case 6:
            index = job - 1 + (male ? 0 : 6);
            break;
         default:
            break;
      }
      if (MainScreen.headIcons != null && MainScreen.headIcons[index] == null) {
         MainScreen.headIcons[index] = GameUtil.loadImage(GameUtil.concatTrimmed("/head/", Integer.toString(index + 1), ".png"));
      }
      return index;
   }

   /**
    * True when both axis distances are strictly below their ranges, so (0, 0) and (40, 0) with
    * rangeX 40 are not near.
    */
   static boolean isNear(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
      int dx = Math.abs(x1 - x2);
      int dy = Math.abs(y1 - y2);
      if (dx < rangeX && dy < rangeY) {
         return true;
      }
      return false;
   }

   /**
    * Like isNear but between two actors and with inclusive ranges; a null target is never within
    * range.
    */
   static boolean isWithin(Actor from, Actor to, int rangeX, int rangeY) {
      if (to == null) {
         return false;
      }
      int fromX = from.getX();
      int toX = to.getX();
      int fromY = from.getY();
      int toY = to.getY();
      int dx = Math.abs(fromX - toX);
      int dy = Math.abs(fromY - toY);
      if (dx <= rangeX && dy <= rangeY) {
         return true;
      }
      return false;
   }

   /**
    * Inclusive box test that also requires the target to be available. The player must be not busy
    * and showing labels and status; any other actor must be ready. A stunned creature as the
    * source always reaches an available target.
    */
   static boolean canReach(Actor from, Actor to, int rangeX, int rangeY) {
      if (to != null && (to == playerSprite ? !((Player) to).isBusy() && to.showLabels && to.showStatus : to.isReady)) {
         if (from.isCreature() && ((Creature) from).stunned) {
            return true;
         }
         int fromX = from.getX();
         int toX = to.getX();
         int fromY = from.getY();
         int toY = to.getY();
         int dx = Math.abs(fromX - toX);
         int dy = Math.abs(fromY - toY);
         if (dx <= rangeX && dy <= rangeY) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Circle test on squared distances, strictly inside: offsets 3 and 4 with radius 5 give 25,
    * which is not less than 25.
    */
   public static boolean isInRadius(Actor from, Actor to, int radius) {
      if (to != null && (to == playerSprite ? !((Player) to).isBusy() : to.isReady)) {
         int fromX = from.getX();
         int toX = to.getX();
         int fromY = from.getY();
         int toY = to.getY();
         if ((fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY) < radius * radius) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Maps local codes to MIDP Sprite transforms: 0 none, 1 ROT90, 2 ROT180, 3 ROT270, 4 and 8
    * MIRROR, 5 MIRROR_ROT90, 6 MIRROR_ROT180, 7 MIRROR_ROT270. A null image or any other code
    * draws nothing.
    */
   private static void drawTransformed(Graphics graphics, Image image, int x, int y, int transform) {
      if (image == null) {
         return;
      }
      switch (transform) {
         case 0:
            graphics.drawImage(image, x, y, 0);
            return;
         case 1:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, x, y, 0);
            return;
         case 2:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y, 0);
            return;
         case 3:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 6, x, y, 0);
            return;
         case 4:
         case 8:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
            return;
         case 5:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 7, x, y, 0);
            return;
         case 6:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y, 0);
            return;
         case 7:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 4, x, y, 0);
            break;
         default:
            break;
      }
   }

   /**
    * Wraps the text to the screen width minus 20 and sizes panel 38 to fit it above its buttons,
    * with button 39 at the bottom left and 40 at the bottom right. Showing the dialog also
    * unblocks the menu layer.
    */
   public static void showDialog(String text) {
      dialogLines = GameUtil.wrapText(text, GameScreen.screenWidth - 20);
      MainScreen.widgets[38].setHeight(MainScreen.widgets[39].getHeight() + 30 + dialogLines.length * GameUtil.lineHeight);
      MainScreen.widgets[39].setPosition(MainScreen.widgets[38].left + 5, MainScreen.widgets[38].top + MainScreen.widgets[38].getHeight() - MainScreen.widgets[39].getHeight() - 3);
      MainScreen.widgets[40].setPosition(MainScreen.widgets[20].left + MainScreen.widgets[38].getWidth() - MainScreen.widgets[39].getWidth() - 5,
            MainScreen.widgets[38].top + MainScreen.widgets[38].getHeight() - MainScreen.widgets[39].getHeight() - 3);
      tipVisible = true;
      menuBlocked = false;
   }

   /**
    * Same layout, with button 40 placed from panel 38 and the timeout stored in
    * GameScreen.errorCode.
    */
   public static void showDialog(String text, int timeout) {
      dialogLines = null;
      dialogLines = GameUtil.wrapText(text, GameScreen.screenWidth - 20);
      MainScreen.widgets[38].setHeight(MainScreen.widgets[39].getHeight() + 30 + dialogLines.length * GameUtil.lineHeight);
      MainScreen.widgets[39].setPosition(MainScreen.widgets[38].left + 5, MainScreen.widgets[38].top + MainScreen.widgets[38].getHeight() - MainScreen.widgets[39].getHeight() - 3);
      MainScreen.widgets[40].setPosition(MainScreen.widgets[38].left + MainScreen.widgets[38].getWidth() - MainScreen.widgets[39].getWidth() - 5,
            MainScreen.widgets[38].top + MainScreen.widgets[38].getHeight() - MainScreen.widgets[39].getHeight() - 3);
      tipVisible = true;
      menuBlocked = false;
      GameScreen.errorCode = timeout;
   }

   /**
    * Hides the dialog and resets NetworkClient.lastCode to -1; in screen modes 2 and 7 the pending
    * action is dropped too.
    */
   public static void closeDialog() {
      if (GameScreen.mode == 2 || GameScreen.mode == 7) {
         GameScreen.pendingAction = -1;
      }
      mapLoaded = false;
      tipVisible = false;
      tipCache = null;
      dialogLines = null;
      NetworkClient.lastCode = -1;
   }

   public static void drawDialog(Graphics graphics) {
      if (dialogLines != null) {
         MainScreen.widgets[38].paint(graphics);
         for (int i = 0; i < dialogLines.length; i++) {
            GameUtil.drawColoredText(graphics, 16777215, dialogLines[i], MainScreen.widgets[38].left + 10,
                  MainScreen.widgets[38].top + 10 + i * GameUtil.lineHeight, 20);
         }
         MainScreen.widgets[39].paint(graphics);
         MainScreen.widgets[40].paint(graphics);
         return;
      }
   }

   /**
    * Draws the toast, wrapped to the screen width, on a two-line background at y 35, and clears it
    * after 100 paints.
    */
   private static void drawToast(Graphics graphics) {
      if (toastMessage == null) {
         return;
      }
      String[] lines;
      if ((lines = GameUtil.wrapColoredText(toastMessage, GameScreen.screenWidth)) == null) {
         return;
      }
      int y = 35;
      GameUtil.fillBackground(0, 35, GameScreen.screenWidth, GameUtil.lineHeight << 1, graphics);
      graphics.setColor(16777215);
      int i = 0;
      while (i < lines.length) {
         GameUtil.drawColoredText(graphics, 16777215, lines[i], 0, y, 20);
         i++;
         y += GameUtil.lineHeight;
      }
      if (++toastTimer > 100) {
         toastMessage = null;
         toastTimer = 0;
      }
   }

   /**
    * Sets a new toast and resets the shared scroll offset; the width is measured in
    * GameUtil.smallFont.
    */
   static void showToast(String message) {
      toastMessage = message;
      messageWidth = GameUtil.smallFont.stringWidth(toastMessage);
      messageScroll = 0;
   }

   static void showAlert(String message) {
      alertMessage = message;
      bottomMsgTimer = 0;
   }

   /**
    * Turns GameScreen.pendingAction into player actions. In action state 91 the player holds
    * animation 80, and any input runs command -32 instead. Keys 49 to 56 pick hotkeys 0 to 7 of
    * the current page; other cases handle targeting, menus and the PK mode. Unknown actions return
    * without touching the hotkeys.
    */
   private static final void handleKeys() {
      if (playerSprite == null) {
         return;
      }
      keyEnabled = true;
      if (playerSprite.actionState == 91) {
         if (playerSprite.getCurrentFrame() != 80) {
            playerSprite.playAnimation(80, 1);
         }
         if (GameScreen.pendingAction != -1) {
            MainScreen.applyCommand(-32);
            keyEnabled = false;
            return;
         }
      }
      int hotkey = -1;
      switch (GameScreen.pendingAction) {
         case -7:
            GameScreen.pendingAction = -1;
            // -7 stops the player when there is a target; with no target it runs command -27.
            if (playerSprite.target == null) {
               MainScreen.applyCommand(-27);
               break;
            }
            playerSprite.stopMoving();
            break;
         case -6:
            GameScreen.pendingAction = -1;
            MainScreen.applyCommand(-14);
            break;
         case 8:
            {
               GameScreen.pendingAction = -1;
               int count;
               // Confirm first tests the on-map triggers in array order; a hit sets selectedSlot
               // and runs command -31.
               if ((count = MainScreen.countNonNull(playerSlots)) > 0) {
                  for (int i = 0; i < count; i++) {
                     if (playerSlots[i].checkHit()) {
                        selectedSlot = i;
                        MainScreen.applyCommand(-31);
                        return;
                     }
                  }
               }
               // Without a target, the nearest npc is chosen, or else the nearest monster, with
               // manualMode set during that search. The choice is not acted on until the next
               // confirm.
               if (playerSprite.target == null) {
                  ChaseActor nearest;
                  if ((nearest = playerSprite.findNearestNpc()) == null) {
                     playerSprite.manualMode = true;
                     nearest = playerSprite.findNearestMonster();
                     playerSprite.manualMode = false;
                  }
                  Player.hasTarget = false;
                  playerSprite.target = nearest;
                  break;
               }
               // With hasTarget set, a tower in screen range or a hero within 50 pixels is used;
               // otherwise the player walks to the target.
               if (Player.hasTarget) {
                  if (playerSprite.target.isTower() && playerSprite.inRange(playerSprite.target, GameScreen.screenWidth, GameScreen.screenHeight)) {
                     interactWithTarget();
                     return;
                  }
                  if (playerSprite.target.isHero() && playerSprite.inRange(playerSprite.target, 50, 50)) {
                     interactWithTarget();
                     return;
                  }
                  if (playerSprite.target.getX() > playerSprite.getX()) {
                     playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
                     break;
                  }
                  playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
                  break;
               }
               // A hero target is used within 50 pixels. Farther away, the nearest npc is taken
               // instead if there is one; otherwise the player walks to the hero with the queued
               // skill cleared.
               if (Actor.isHeroOf(playerSprite.target)) {
                  if (playerSprite.inRange(playerSprite.target, 50, 50)) {
                     interactWithTarget();
                     return;
                  }
                  BattleUnit mob;
                  if ((mob = playerSprite.findNearestNpc()) != null) {
                     playerSprite.target = mob;
                     interactWithTarget();
                     break;
                  }
                  if (playerSprite.target.getX() > playerSprite.getX()) {
                     Player.queuedSkill = -1;
                     playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
                     break;
                  }
                  Player.queuedSkill = -1;
                  playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
                  break;
               }
               // Walls and creatures pass the action on as -99.
               if (Actor.isWallOf(playerSprite.target)) {
                  BattleUnit mob;
                  if ((mob = playerSprite.findNearestNpc()) != null) {
                     playerSprite.target = mob;
                     interactWithTarget();
                     break;
                  }
                  GameScreen.pendingAction = -99;
                  break;
               }
               if (Actor.isCreatureOf(playerSprite.target)) {
                  GameScreen.pendingAction = -99;
                  break;
               }
               if (Actor.isTowerOf(playerSprite.target)) {
                  if (playerSprite.target.getX() > playerSprite.getX()) {
                     Player.queuedSkill = -1;
                     playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
                     break;
                  }
                  Player.queuedSkill = -1;
                  playerSprite.moveTo(playerSprite.target.getX(), playerSprite.target.getY());
               }
               break;
            }
         case 35:
            playerSprite.findNextTarget();
            GameScreen.pendingAction = -1;
            return;
         case 42:
            // Toggles the hotkey page between 0 and 1.
            Player.hotkeyPage = ++Player.hotkeyPage % 2;
            GameScreen.pendingAction = -1;
            return;
         case 48:
            MainScreen.applyCommand(-30);
            MainScreen.dirty = true;
            break;
         case 49:
            hotkey++;
            break;
         case 50:
            hotkey += 2;
            break;
         case 51:
            hotkey += 3;
            break;
         case 52:
            hotkey += 4;
            break;
         case 53:
            hotkey += 5;
            break;
         case 54:
            hotkey += 6;
            break;
         case 55:
            hotkey += 7;
            break;
         case 56:
            hotkey += 8;
            break;
         case 57:
            // Cycles the PK mode 2, 1, 0, 2 and so on: a positive value steps down and 0 wraps to
            // 2. The setting is saved and the options label updated.
            if (GameScreen.systemSettings != null) {
               byte mode;
               if (GameScreen.systemSettings[0] > 0) {
                  mode = (byte) (GameScreen.systemSettings[0] - 1);
               } else {
                  mode = 2;
               }
               GameScreen.systemSettings[0] = mode;
               GameScreen.pkMode = mode;
               GameScreen.saveSystemSettings();
               if (GameScreen.optionsMenuItems != null && GameScreen.optionsMenuItems.length > 5) {
                  if (GameScreen.systemSettings[0] == 0) {
                     GameScreen.optionsMenuItems[1] = "\u041e\u0431\u0449\u0438\u0439-\u0440\u0435\u0436\u0438\u043c";
                  } else if (GameScreen.systemSettings[0] == 1) {
                     GameScreen.optionsMenuItems[1] = "PK-\u0440\u0435\u0436\u0438\u043c";
                  } else if (GameScreen.systemSettings[0] == 2) {
                     GameScreen.optionsMenuItems[1] = "\u041b\u0430\u0433\u0435\u0440\u044c-\u0440\u0435\u0436\u0438\u043c";
                  }
                  ScriptParser.showMessage(new StringBuffer()
                        .append("\u0418\u0433\u0440\u043e\u0432\u043e\u0439 \u0440\u0435\u0436\u0438\u043c \u0438\u0437\u043c\u0435\u043d\u0451\u043d ")
                        .append(GameScreen.optionsMenuItems[1]).toString());
               }
            }
            break;
         default:
            return;
      }
      if (hotkey != -1) {
         // Page 1 with key 53 gives slot 4 + 8 = 12.
         int slot = hotkey + (Player.hotkeyPage << 3);
         int action;
         // Values below -1 are commands. -57 starts the auto route when skill keys are configured;
         // otherwise it asks for them with command -45.
         if ((action = Player.hotkeys[slot]) < -1) {
            boolean handled;
            if (action == -57 && playerSprite != null) {
               if (MainScreen.skillKeys != null) {
                  MainScreen.closeAll();
                  playerSprite.hanging = true;
                  GameScreen.useKeyboard = true;
                  playerSprite.advanceRoute();
                  playerSprite.manualMode = false;
               } else {
                  ScriptParser.showMessage("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430,\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u0442\u0435 \u043d\u0430\u0432\u044b\u043a\u0438.");
                  MainScreen.applyCommand(-45);
               }
               MainScreen.dirty = true;
               handled = true;
            } else {
               handled = false;
            }
            if (!handled) {
               MainScreen.applyCommand(action);
               MainScreen.dirty = true;
               keyEnabled = false;
               return;
            }
         } else {
            keyEnabled = true;
         }
      }
   }

   public static void cancelEffect() {
      stopEffect();
   }

   /**
    * Acts on the player's target: a hero opens its dialog group and menu -12, a creature queues
    * confirm (8) again for the next frame, and a tower runs -40. Disabled targets are ignored. The
    * stored pointer position is cleared whenever there is a target.
    */
   public static void interactWithTarget() {
      if (playerSprite.target != null) {
         if (!playerSprite.target.isDisabled()) {
            if (playerSprite.target.isHero()) {
               byte index;
               // The hero's unitId must belong to a mob group; otherwise nothing opens.
               if ((index = (byte) ScriptParser.findUnitGroupIndex(playerSprite.target.unitId)) == -1) {
                  return;
               }
               openNpcDialog(index);
               MainScreen.applyCommand(-12);
            } else if (playerSprite.target.isCreature()) {
               playerSprite.stopMoving();
               GameScreen.pendingAction = 8;
            } else if (playerSprite.target.isTower()) {
               MainScreen.applyCommand(-40);
            }
         }
         GameScreen.pointerX = 0;
         GameScreen.pointerY = 0;
      }
   }

   /**
    * Runs the exit countdown for one frame and returns true on frames the caller must skip. Menus
    * are closed on each call and the count drops every 10 frames. At 5, the cancel key -7 (unless
    * exitFlag is set) stops the countdown; at 4 the quit message is sent once; at 3 the connection
    * is closed; at 1 the exit action for exitMode runs and the countdown resets.
    */
   private static boolean updateExitCountdown() {
      boolean blocked = false;
      MainScreen.closeAll();
      if (frameCounter % 10 == 0) {
         exitCountdown--;
      }
      if (!inBattle && exitCountdown > 2) {
         exitCountdown = 4;
      }
      if (exitCountdown <= 1) {
         countdownActive = false;
         exitCountdown = 5;
         quitSent = false;
         blocked = true;
         // Mode 1 returns to character select, resetting the player and saving its look into its
         // slot before the map is cleared. Other modes log out to the login screen, and mode 0
         // clears the map first.
         switch (exitMode) {
            case 0:
               clearMap();
               logout(0);
               break;
            case 1:
               GameScreen.switchScreen((byte) 1);
               GameScreen.screenId = 38;
               resetPlayer();
               GameScreen.refreshSlots();
               saveSlotAppearance();
               clearMap();
               exitFlag = false;
               break;
            default:
               logout(0);
               break;
         }
      } else if (exitCountdown == 4) {
         if (!quitSent) {
            sendCommand("quit", null, null, null, null);
            quitSent = true;
         }
      } else if (exitCountdown == 3) {
         if (quitSent) {
            NetworkClient.disconnect();
         }
         quitSent = false;
         blocked = true;
      } else if (exitCountdown > 4) {
         if (GameScreen.pendingAction == -7 && !exitFlag) {
            quitSent = false;
            countdownActive = false;
            exitCountdown = 5;
            idleTimer.setActive(false);
         }
      } else if (exitCountdown <= 0) {
         blocked = true;
      }
      return blocked;
   }

   /**
    * Copies the current player's frame ids and image references into
    * heroSlots[GameScreen.slotIndex], allocating the slot's arrays at the player's lengths if they
    * are missing, and stores the level. Skill and sprite lists are shared by reference, not
    * copied. The slot, its sprite and the player's frame arrays must all exist.
    */
   public static void saveSlotAppearance() {
      if (heroSlots[GameScreen.slotIndex].sprite.frameIds == null) {
         heroSlots[GameScreen.slotIndex].sprite.frameIds = new short[playerSprite.sprite.frameIds.length];
      }
      if (heroSlots[GameScreen.slotIndex].sprite.images == null) {
         heroSlots[GameScreen.slotIndex].sprite.images = new Image[playerSprite.sprite.images.length];
      }
      if (playerSprite.sprite.frameIds != null && playerSprite.sprite.images != null
            && heroSlots[GameScreen.slotIndex].sprite.frameIds != null && heroSlots[GameScreen.slotIndex].sprite.images != null) {
         System.arraycopy(playerSprite.sprite.frameIds, 0, heroSlots[GameScreen.slotIndex].sprite.frameIds, 0,
               playerSprite.sprite.frameIds.length);
         System.arraycopy(playerSprite.sprite.images, 0, heroSlots[GameScreen.slotIndex].sprite.images, 0,
               playerSprite.sprite.images.length);
      }
      heroSlots[GameScreen.slotIndex].level = (byte) playerSprite.level;
      if (playerSprite.slotSkills != null && heroSlots[GameScreen.slotIndex].sprite.cache != null) {
         heroSlots[GameScreen.slotIndex].sprite.cache.slotSkills = playerSprite.slotSkills;
      }
      if (playerSprite.slotSprites != null && heroSlots[GameScreen.slotIndex].sprite.cache != null) {
         heroSlots[GameScreen.slotIndex].sprite.cache.slotSprites = playerSprite.slotSprites;
      }
   }

   /**
    * Starts the top-of-screen marquee drawn in gameState 2.
    */
   public static void showTopMessage(String message) {
      topMessage = message;
      messageWidth = GameUtil.smallFont.stringWidth(topMessage);
      messageScroll = 0;
   }

   /**
    * Parses id as an int and returns the index in mapUnits, among the first slotCount slots, of
    * the unit with that unitId. Returns -1 for a null or empty id, no match, or no units. A
    * non-numeric id throws NumberFormatException.
    */
   static int findUnitIndex(String id) {
      if (id != null && id.length() != 0) {
         if (mapUnits == null) {
            return -1;
         }
         int value = Integer.parseInt(id);
         for (int i = 0; i < slotCount; i++) {
            if (mapUnits[i] != null && mapUnits[i].unitId == value) {
               return i;
            }
         }
         return -1;
      }
      return -1;
   }

   /**
    * Searches the first monsterCount monsters; each of those slots must be filled.
    */
   protected static int findMonsterIndex(int id) {
      if (mapMonsters == null) {
         return -1;
      }
      for (int i = 0; i < monsterCount; i++) {
         if (mapMonsters[i].unitId == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * True when (x, y) lies in the view widened by half the width and half the height; an x or y of
    * 0 or less is always off screen. With viewLeft 100, viewRight 356 and width 40, x from 80 to
    * 376 is accepted.
    */
   public static boolean isOnScreen(int x, int y, int width, int height) {
      if (x > 0 && y > 0 && x <= viewRight + (width >> 1) && x >= viewLeft - (width >> 1) && y <= (height >> 1) + viewBottom
            && y >= viewTop - (height >> 1)) {
         return true;
      }
      return false;
   }

   /**
    * Sets the progress bar width to current / total of the bar space, using long arithmetic and
    * capped at full width: a space of 200 with 30 of 120 gives 50. A total of 0 throws
    * ArithmeticException.
    */
   protected static void setProgress(int current, int total) {
      lastX = current;
      lastY = total;
      if ((MainScreen.progressWidth = (int) ((long) (GameScreen.screenWidth - 2 - MainScreen.frames[1].getWidth()) * lastX / lastY))
            > GameScreen.screenWidth - 2 - MainScreen.frames[1].getWidth()) {
         MainScreen.progressWidth = GameScreen.screenWidth - 2 - MainScreen.frames[1].getWidth();
      }
   }

   /**
    * Builds the interaction menu for a tower target. A ready tower gets the nine-entry list unless
    * both it and the player carry the alignment label given by the literal. A tower that is not
    * ready gets the same three entries for jobs 1 to 6. Any other case gets
    * MainScreen.defaultMenu.
    */
   public static String[] getTargetMenu() {
      if (playerSprite.target != null && playerSprite.target.isTower()) {
         if (playerSprite.target.isReady) {
            if (playerSprite.target.alignmentLabel.equals("\u041d\u0435\u0439\u0442\u0440\u0430\u043b\u044c\u043d\u044b\u0439")
                  && playerSprite.alignmentLabel.equals("\u041d\u0435\u0439\u0442\u0440\u0430\u043b\u044c\u043d\u044b\u0439")) {
               return MainScreen.defaultMenu;
            }
            return new String[]{"1 \u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c",
                  "2 \u041a\u043e\u043c\u0430\u043d\u0434\u0430", "3 \u041b\u0438\u0447\u043a\u0430",
                  "4 \u0428\u043e\u0443 \u0442\u0443", "5 \u0412 \u0434\u0440\u0443\u0437\u044c\u044f",
                  "6 \u041f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0439",
                  "7 \u0421\u043b\u0435\u0434\u0438\u0442\u044c",
                  "8 \u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0432\u043b\u0430\u0441\u0442\u0438",
                  "9 \u041c\u0430\u0433\u0438\u044f \u0441\u0435\u043a\u0441"};
         }
         switch (playerSprite.kindId) {
            case 1:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            case 2:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            case 3:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            case 4:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            case 5:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            case 6:
               return new String[]{"1 \u0422\u043e\u043f\u0442\u0430\u0442\u044c",
                     "2 \u041d\u0430\u0441\u043e\u0441\u043d\u044b\u0435 \u0434\u0443\u0448\u0430",
                     "3 \u041a\u043d\u0443\u0442 \u0442\u0440\u0443\u043f"};
            default:
               break;
         }
      }
      return MainScreen.defaultMenu;
   }

   /**
    * Fills the view while a fade runs. Flashing fades alternate fadeColor and fadeAltColor on each
    * paint by the parity of tipCounter, solid fades use fadeColor, and others use black. The clip
    * is left set to the view.
    */
   private static void drawFade(Graphics graphics) {
      if (fadeActive) {
         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);
         if (flashFlag) {
            if (fadeAltColor != -1) {
               tipCounter++;
               graphics.setColor(tipCounter % 2 == 0 ? fadeAltColor : fadeColor);
            } else {
               graphics.setColor(fadeColor);
            }
         } else {
            graphics.setColor(0);
         }
         graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);
      }
   }

   /**
    * Puts a new ItemInfo in the first empty slot of list, with extra1 and extra2 as its level
    * bounds; a full list is left unchanged. Categories 1 to 3 take their count from the part of
    * field3 before '/', so "3/10" gives 3.
    */
   public static void addItemInfo(ItemInfo[] list, String field1, String field2, String field3, String field4,
         String field5, String extra1, String extra2) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] == null) {
            list[i] = new ItemInfo(field1, field2, field3, field4, field5);
            list[i].minLevel = extra1;
            list[i].maxLevel = extra2;
            if ((list[i].category.equals("1") || list[i].category.equals("2") || list[i].category.equals("3"))
                  && field3.indexOf("/") != -1) {
               int slash = field3.indexOf("/");
               list[i].count = Integer.parseInt(field3.substring(0, slash));
            }
            return;
         }
      }
   }

   /**
    * Scans the whole mapMobs array; every slot must be filled.
    */
   public static int findMobIndex(int id) {
      if (mapMobs == null) {
         return -1;
      }
      for (int i = 0; i < mapMobs.length; i++) {
         if (mapMobs[i].unitId == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Fills systemTips once from path. The format is the same '='/'|' format as the id files; each
    * record is keyed by the level bracket number used in enterRoom, and its value is every tip
    * after the key.
    */
   public static void loadSystemTips(String path) {
      if (systemTips == null) {
         systemTips = new Hashtable();
      }
      if (systemTips.size() > 0) {
         return;
      }
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try {
         // skip the UTF-8 byte order mark
         stream.skip(3L);
         int read;
         while ((read = stream.read()) != -1) {
            if ((char) read != '\r' && (char) read != '\n' && (char) read != '\t' && (char) read != ' ') {
               output.write(read);
            }
         }
         byte[] bytes = output.toByteArray();
         String[] entries;
         int index = (entries = GameUtil.splitString(new String(bytes, "UTF-8"), '=')).length;
         while (--index >= 0) {
            String[] fields;
            String[] tips = new String[(fields = GameUtil.splitString(entries[index], '|')).length - 1];
            System.arraycopy(fields, 1, tips, 0, fields.length - 1);
            systemTips.put(new Short(Short.parseShort(fields[0])), tips);
         }
         return;
      } catch (IOException e) {
         MenuForm.logException("------------------------------LAOD SYSTIPmsg .txt err", e);
         return;
      }
   }

   /**
    * index is a slot in mapNpcs, so it must be below partyCount.
    */
   static void placeUnit(int index, int x, int y) {
      mapNpcs[index].setPosition(x, y);
      // a placed creature comes alive: ready, timers and its first action (Creature.respawn)
      mapNpcs[index].respawn();
   }

   /**
    * Selects the first character slot that has a name.
    */
   static void autoSelectPlayer() {
      GameScreen.slotIndex = (byte) GameScreen.findFirstNamedSlot();
   }

   static void setLoadingFlag(boolean loading) {
   }

   static void refreshScreen() {
   }

   static void registerKey(String key) {
   }

   static void setSceneChange(boolean changed) {
   }

   static void resetRound() {
   }

   static void advance() {
   }

   static void triggerMapEvent(int event, int param) {
   }
}
