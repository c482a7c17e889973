/*
 * Runs the MIDlet lifecycle and switches the Display between the game canvas, menu forms, alerts
 * and the settings screen. The first startApp, or the first after started has been cleared, does
 * the full setup. It creates the GameScreen and loads records. It reads application properties to
 * choose a channel index, server URL and overlay image. It shows the canvas and starts its thread,
 * then probes system properties for handset identifiers. Later startApp calls only start a
 * ReconnectThread when allowed and increment GameManager.frameCounter. destroyApp saves records,
 * disconnects and halts SmsSender. The static form helpers share currentForm, which forwardKey
 * reuses and resumeGameCanvas clears.
 */
package tortatro;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   protected static GameMidlet instance;
   /**
    * True once startApp has run its full setup; destroyApp, openUrlAndResume and markNotStarted
    * clear it, so the next startApp repeats the whole setup, including a new GameScreen and
    * thread.
    */
   protected static boolean started;
   private static Display display;
   /**
    * Default used until startApp replaces it with the MIDlet-Version property; checkVersion
    * compares it with the server's value.
    */
   public static String version = "1.2.2";
   public static int adVariant;
   private static String pkName;
   protected static boolean hasAlpha;
   protected static String jxCode;
   protected static String spCode;
   /**
    * Channel chosen from SP-Code, 0 to 6; later in startApp it selects the overlay image and
    * colour.
    */
   public static byte channelIndex;
   public static int startCount;
   public static int flagA;
   public static int flagB;
   public static int flagC;
   public static String imei;
   public static String imsi;
   public static String phoneNumber;
   public static int sessionA;
   public static int sessionB;
   /**
    * Last MenuForm built by showForm or showFormWithText; null when none is pending, which makes
    * forwardKey do nothing.
    */
   private static MenuForm currentForm;
   /**
    * Created on the first showSettings call and reused afterwards.
    */
   private static Menu settingsScreen;

   public void startApp() {
      instance = this;
      if (!started) {
         GameScreen screen = new GameScreen();
         GameScreen.loadUserAndSystemRecords();
         started = true;
         // The Server-Address application property ("host:port") replaces the built-in addresses of
         // the server list and of the account server, e.g. 127.0.0.1:8447 for stubs/StandInServer.java.
         String serverAddress = instance.getAppProperty("Server-Address");
         if (serverAddress != null) {
            ServerConfigLoader.configUrl = "http://" + serverAddress;
            NetworkClient.serverAddresses[0] = NetworkClient.serverAddresses[1] = NetworkClient.serverAddress = serverAddress;
         }
         // A missing SP-Code becomes the default name with index 0; an unrecognised code also gets
         // index 0 and the default URL but keeps its own text in spCode.
         spCode = instance.getAppProperty("SP-Code");
         if (spCode == null) {
            spCode = "gamemaker";
            channelIndex = (byte)0;
            NetworkClient.serverUrl = "http://wap.gamemaker.example";
         } else if (spCode.equals("dangle")) {
            channelIndex = (byte)1;
            NetworkClient.serverUrl = "http://zt.d.cn/a091111_netgame_forum_promotion/index.pih?fid=7923&cid=408";
         } else if (spCode.equals("9you")) {
            channelIndex = (byte)2;
            NetworkClient.serverUrl = "http://lhsj.9game.cn";
         } else if (spCode.equals("lexun")) {
            channelIndex = (byte)3;
            NetworkClient.serverUrl = "http://yx.lexun.com/index.aspx?page_item_id=812";
         } else if (spCode.equals("3g")) {
            channelIndex = (byte)4;
            NetworkClient.serverUrl = "http://wy.3g.cn/onlineGame/gameInfo.aspx?gid=81";
         } else if (spCode.equals("wap3")) {
            channelIndex = (byte)5;
            NetworkClient.serverUrl = "http://wap3.cn/cp.jsp?cpid=123&uid=0&p=&mid=0&cid=0";
         } else if (spCode.equals("uc")) {
            channelIndex = (byte)6;
            NetworkClient.serverUrl = "http://g.uc.cn";
         } else {
            channelIndex = (byte)0;
            NetworkClient.serverUrl = "http://wap.gamemaker.example";
         }

         // Any IOException while loading the channel image retries the common image and colour; if
         // that also fails, overlayImage is left null and overlayColor keeps whatever value it
         // had.
         try {
            switch (channelIndex) {
               case 1:
                  GameScreen.overlayImage = Image.createImage("/channel/dl.png");
                  GameScreen.overlayColor = 16777215;
                  break;
               case 2:
                  GameScreen.overlayImage = Image.createImage("/channel/9y.png");
                  GameScreen.overlayColor = 16221752;
                  break;
               case 3:
                  GameScreen.overlayImage = Image.createImage("/channel/channel.png");
                  GameScreen.overlayColor = 1807;
                  break;
               case 4:
                  GameScreen.overlayImage = Image.createImage("/channel/channel.png");
                  GameScreen.overlayColor = 1807;
                  break;
               case 5:
                  GameScreen.overlayImage = Image.createImage("/channel/wap3.png");
                  GameScreen.overlayColor = 1807;
                  break;
               case 6:
                  GameScreen.overlayImage = Image.createImage("/channel/uc.png");
                  GameScreen.overlayColor = 16777215;
                  break;
               default:
                  GameScreen.overlayImage = Image.createImage("/channel/channel.png");
                  GameScreen.overlayColor = 1807;
            }
         } catch (IOException loadError) {
            try {
               GameScreen.overlayImage = Image.createImage("/channel/channel.png");
               GameScreen.overlayColor = 1807;
            } catch (IOException fallbackError) {
               GameScreen.overlayImage = null;
            }
         }

         GameScreen.initCompanyImage();
         display = Display.getDisplay(instance);
         // More than two alpha levels means the display blends partial transparency, not only
         // fully opaque or fully transparent pixels.
         hasAlpha = display.numAlphaLevels() > 2;
         // The display is fetched first because setCurrent here and every static form helper use
         // it; the canvas thread starts only after the canvas is current, and switchScreen then
         // picks the first screen.
         display.setCurrent(screen);
         new Thread(screen).start();
         GameScreen.switchScreen((byte)1);
         // Counts full setups during this class load, not resumes.
         ++startCount;
         pkName = instance.getAppProperty("PK-NAME");
         if (pkName == null) {
            pkName = "LH_240x320";
         }

         loadAdImage();
         version = instance.getAppProperty("MIDlet-Version");
         if (version == null) {
            version = "1.2.2";
         }

         jxCode = instance.getAppProperty("JX-Code");
         if (jxCode == null) {
            jxCode = "PhoneType";
         }

         // Try the vendor-specific system properties for the handset IMEI/IMSI
         imei = System.getProperty("IMEI");
         if (imei == null) {
            imei = System.getProperty("com.motorola.IMEI");
            if (imei == null) {
               imei = System.getProperty("com.siemens.IMEI");
               if (imei == null) {
                  imei = System.getProperty("com.lg.imei");
                  imsi = System.getProperty("com.lg.imsi");
                  if (imei == null) {
                     imei = System.getProperty("system.imei");
                     imsi = System.getProperty("system.imsi");
                     if (imei == null) {
                        imei = System.getProperty("com.sonyericsson.imei");
                        imsi = System.getProperty("com.sonyericsson.imei");
                        if (imei == null) {
                           imei = System.getProperty("com.nokia.mid.imei");
                           imsi = System.getProperty("com.nokia.mid.imsi");
                           if (imei == null) {
                              imei = System.getProperty("com.nokia.IMEI");
                              if (imei == null) {
                                 imei = System.getProperty("phone.imei");
                                 if (imei == null) {
                                    imei = "IMEI";
                                    if (imsi == null) {
                                       imsi = "IMSI";
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         // Reached on every later startApp, such as after a pause: the ReconnectThread starts only
         // while GameManager.exitStarted is false, which this branch then sets.
         if (!GameManager.exitStarted) {
            GameManager.exitStarted = true;
            new ReconnectThread().start();
         }

         ++GameManager.frameCounter;
      }
   }

   public void pauseApp() {
   }

   /**
    * Saves the system record and both settings before disconnecting; old record stores are cleared
    * only when GameScreen.aboutRequested is set. The unconditional flag is not consulted, and
    * clearing started lets a later startApp repeat setup.
    */
   public void destroyApp(boolean unconditional) {
      GameScreen.saveSystemRecord();
      GameScreen.saveGameSettings();
      GameScreen.saveSystemSettings();
      if (GameScreen.aboutRequested) {
         GameUtil.clearOldRecordStores();
      }

      NetworkClient.disconnect();
      started = false;
      SmsSender.halt();
      this.notifyDestroyed();
   }

   /**
    * Joins the elements of MainScreen.equippedSkills with '|' and sends them as an "HU" command
    * with argument "0"; a null or empty vector sends nothing. Example: elements 3 and 7 build
    * "3|7|", the trailing separator is removed and "3|7" is sent.
    */
   public static void submitRecords() {
      if (MainScreen.equippedSkills != null) {
         StringBuffer buffer = new StringBuffer();

         for (int index = 0; index < MainScreen.equippedSkills.size(); ++index) {
            buffer.append(MainScreen.equippedSkills.elementAt(index)).append('|');
         }

         if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
            GameManager.sendCommand("HU", String.valueOf(0), buffer.toString().trim(), (String)null, (String)null);
         }
      }
   }

   /**
    * If platformRequest throws, the exception is dropped and the MIDlet keeps running; otherwise
    * destroyApp saves state and ends the MIDlet.
    */
   public final void openUrl(String url) {
      try {
         this.platformRequest(url);
         this.destroyApp(false);
         this.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   /**
    * Keeps the MIDlet alive after the request but clears started and halts SmsSender, so the next
    * startApp runs the full setup again; a failing request changes nothing.
    */
   public final void openUrlAndResume(String url) {
      try {
         this.platformRequest(url);
         started = false;
         SmsSender.halt();
      } catch (Exception e) {
      }

   }

   /**
    * A missing /ad.png leaves GameScreen.adImage unchanged and adVariant at its earlier value.
    */
   private static void loadAdImage() {
      try {
         GameScreen.adImage = Image.createImage("/ad.png");
         adVariant = GameConfig.colorGray;
      } catch (IOException e) {
      }

   }

   /**
    * Acts only when the server sends a different, non-null version and the local version fails
    * GameUtil.parseDotIntArray; then it shows the dialog and sets GameScreen.errorCode to 6. A
    * local version that parses is left alone even when it differs.
    */
   public static void checkVersion(String serverVersion) {
      if (!version.equals(serverVersion)) {
         if (serverVersion != null) {
            if (GameUtil.parseDotIntArray(version, '.') == null) {
               GameManager.showDialog("\u60a8\u7684\u5ba2\u6237\u7aef\u65e0\u6548,\u662f\u5426\u7acb\u5373\u66f4\u65b0?");
               GameScreen.errorCode = 6;
            }
         }
      }
   }

   /**
    * The Alert has an empty title; the timeout is in milliseconds, after which the display returns
    * to the screen that was current before.
    */
   protected static void showAlert(String text, int timeout) {
      Alert alert;
      (alert = new Alert("")).setString(text);
      alert.setTimeout(timeout);
      display.setCurrent(alert);
   }

   /**
    * Pauses the game canvas and clears its pending key action before building the form. Type 4
    * builds the form but passes null to setCurrent instead of showing it. On failure the error is
    * logged and the canvas stays paused.
    */
   protected static void showForm(byte type, String[] items) {
      GameScreen.paused = true;

      try {
         currentForm = null;
         GameScreen.keyAction = 0;
         currentForm = new MenuForm(type, items, (String)null);
         if (type == 4) {
            display.setCurrent(null);
         } else {
            display.setCurrent(currentForm);
         }
      } catch (Exception e) {
         MenuForm.logException("\u9ad8\u7ea7\u754c\u9762\u9519\u8bef", (Exception)null);
      }

   }

   /**
    * Same sequence as showForm, but the form gets the text and no item list.
    */
   protected static void showFormWithText(byte type, String[] items, String text) {
      GameScreen.paused = true;

      try {
         currentForm = null;
         GameScreen.keyAction = 0;
         currentForm = new MenuForm(type, (String[])null, text);
         if (type == 4) {
            display.setCurrent(null);
         } else {
            display.setCurrent(currentForm);
         }
      } catch (Exception e) {
         MenuForm.logException("\u9ad8\u7ea7\u754c\u9762\u9519\u8bef", e);
      }

   }

   /**
    * Shows the pending form again and, for any key other than a space, hands the key to
    * insertMentionPrefix.
    */
   protected static void forwardKey(char key) {
      if (currentForm != null) {
         display.setCurrent(currentForm);
         if (key != ' ') {
            currentForm.insertMentionPrefix(key);
         }

      }
   }

   protected static void showSettings() {
      if (settingsScreen == null) {
         settingsScreen = new Menu();
      }

      display.setCurrent(settingsScreen);
   }

   /**
    * Undoes showForm: unpauses, shows the canvas in full-screen mode and drops the form so later
    * forwardKey calls do nothing.
    */
   protected static void resumeGameCanvas() {
      GameScreen.paused = false;
      display.setCurrent(GameScreen.instance);
      ((Canvas)GameScreen.instance).setFullScreenMode(true);
      currentForm = null;
   }

   public static void markNotStarted() {
      started = false;
      SmsSender.halt();
   }

   static {
      // Defaults in place before the first startApp; the IMEI and IMSI placeholders remain unless
      // detection replaces them.
      adVariant = GameConfig.colorGray;
      pkName = null;
      startCount = 0;
      flagA = 0;
      flagB = 0;
      flagC = 0;
      imei = "IMEI";
      imsi = "IMSI";
      phoneNumber = "phoneNum";
      sessionA = 0;
      sessionB = 0;
   }
}
