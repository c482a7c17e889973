/*
 * Runs the client side of a stream connection to a game server. chooseServer turns a server entry
 * into activeUrl, connect opens it, and openConnection stores the output stream in
 * SmsSender.output and starts two threads: a reader (a NetworkClient held in
 * GameScreen.serverEntries) and an SmsSender. The reader parses length-prefixed frames and stores
 * embedded resources in GameUtil's caches or a record. It converts the remaining bytes to text
 * with decodeBytes and passes the '&'-separated fields to MessageBuilder. All state is static, so
 * a single connection is held, and disconnect has to clear serverEntries before a new reader can
 * start.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class NetworkClient extends Thread {

 static String serverUrl                    ;
 static String[] textLabels                 ;
 static String[] serverAddresses            ;
 static String[] zoneNames                  ;
 static String[] zoneAddresses              ;
 static String serverAddress                ;
 static String zoneAddress                  ;
 static String zoneName                     ;
 static String lastLogin                    ;

 public static final String[] networkModeNames = 
                                     {"WAP", 
                                      "\u041d\u0438\u0437\u043a\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c", 
                                      "CMNET"};
 
 static String activeUrl                    ;
 public static String adLoadingMessage      = 
                                     "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u044f \u0432 \u0438\u0433\u0440\u0435\u2026\u2026";
 /**
  * Cleared by disconnect, by end of stream, by some read errors and by a malformed frame. The
  * reader's loop in run checks it between frames.
  */
 private static boolean running             ;
 /**
  * Selects how chooseServer builds activeUrl. 0 picks the second address of an entry, 99 builds an
  * http URL, and any other value, including the default 2, opens a socket to the first address.
  */
 static byte networkMode                      = 2;
 private static StreamConnection connection ;
 private static DataInputStream input       ;
 private static HttpConnection httpConnection;
 /**
  * readMessage reuses this buffer for two things: a frame's decimal length prefix and, after a
  * resource marker, the resource header up to '#'. It is emptied after each use and again in the
  * finally block.
  */
 private static StringBuffer lengthBuffer   = new StringBuffer();
 private static String currentKey           ;
 /**
  * Set once per frame when the first resource marker arrives. It keeps the text before that marker
  * from being dispatched twice, and afterwards it triggers the map-state change at the end of
  * readMessage.
  */
 static boolean messageComplete             ;
 static int lastCode                          = -1;
 private static ByteArrayOutputStream dataBuffer = 
                                                   new ByteArrayOutputStream();
 /**
  * Created on first use by applyUpdate. While GameManager.cmdBusy is set, headers are stored under
  * Integer(0), Integer(1) and so on, in arrival order.
  */
 public static Hashtable pendingMessages        ;
 // Upper-nibble lookup for single-byte characters in the server's packed text encoding
 private static final byte nibbleMap[] = {32, 112, 32, 32, 32, 32, 32, 32, 32,
                                          32, 32, 48, 64, 80, 96, 32};

 static {
 serverUrl                    = null;
 textLabels                   = new String[] {
                                     "@1\u0412\u0442\u043e\u0440\u043e\u0439 \u0440\u0430\u0439\u043e\u043d-\u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u0432 \u043c\u0438\u0440\u0435 \u0422\u0440\u0435\u0445 \u0421\u0444\u0435\u0440", 
                                     "\u0420\u0430\u0439\u043e\u043d-\u041c\u0438\u0444\u0438\u0447\u0435\u0441\u043a\u043e\u0435 \u0423\u0442\u0440\u043e!"};
 serverAddresses              = new String[] {"203.0.113.10:8749p203.0.113.20:9001", "203.0.113.10:8447p203.0.113.20:9000"};
 zoneNames                    = null;
 zoneAddresses                = null;
 serverAddress                = "203.0.113.10:8447p203.0.113.20:9000";
 zoneAddress                  = "\u041d\u0435\u0442";
 zoneName                     = "\u041d\u0435\u0442";
 lastLogin                    = "\u041d\u0435\u0442";
 }

 private NetworkClient(boolean flag) {
 running                      = true;
 }

 static void chooseServer(String entry) {
 activeUrl = null;
   String[] parts;
 if((parts = GameUtil.splitString(entry, 'p')) != null) {
 if(networkMode == 0) {
 if(parts.length > 1) {
 activeUrl = GameUtil.concatTrimmed("socket://", parts[1]);
 return;
 }

 activeUrl = GameUtil.concatTrimmed("socket://", parts[0]);
 return;
 }

 if(networkMode == 99) {
 activeUrl = GameUtil.concatTrimmed("http://", parts[0]);
 return;
 }

 activeUrl = GameUtil.concatTrimmed("socket://", parts[0]);
 }

 }

 /**
  * Starts MainScreen's timer before the blocking open, then returns whether openConnection
  * succeeded.
  */
 static boolean connect() {
 MainScreen.startTimer();
 return openConnection(activeUrl);
 }

 private static synchronized boolean openConnection(String address) {
 try {
 // A null connection is turned into an exception so that it takes the same failure path as a
 // refused connection.
 if((connection = (SocketConnection)Connector.open(address, Connector.READ_WRITE, false)) == null) {
 throw new Exception();
 }

 // Kept in SmsSender.output, so the sender thread and closeResource(2) share this stream with the
 // class.
 SmsSender.output = ((OutputConnection)connection).openDataOutputStream();
 input = ((InputConnection)connection).openDataInputStream();
 // Each thread is started only when none exists. disconnect clears serverEntries, so a later
 // connect starts a fresh reader. resourceLoader is never cleared here, so the existing sender is
 // reused.
 if(GameScreen.serverEntries == null) {
 (GameScreen.serverEntries = new NetworkClient(true)).start();
 }

 if(GameScreen.resourceLoader == null) {
 (GameScreen.resourceLoader = new SmsSender()).start();
 }

 return true;
 } catch(Exception ex) {
 MenuForm.logException("--------------IOEx0:", ex);
 GameScreen.retried = false;
 if(GameScreen.mode == 3) {
 GameManager.logout(0);
 }

 GameManager.showDialog("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c!");
 MainScreen.stopWaiting();
 SmsSender.clearBuffer();
 disconnect();
 return false;
 }
 }

 /**
  * Clears running only when a reader thread exists. It then wakes every thread waiting on either
  * thread object's monitor, so those waits return before the streams close.
  */
 public static synchronized void disconnect() {
 if(GameScreen.serverEntries != null) {
 running = false;
 synchronized(GameScreen.serverEntries) {
 GameScreen.serverEntries.notifyAll();
 }
 }

 if(GameScreen.resourceLoader != null) {
 synchronized(GameScreen.resourceLoader) {
 GameScreen.resourceLoader.notifyAll();
 }
 }

 closeStreams();
 GameScreen.serverEntries = null;
 SmsSender.clearBuffer();
 MainScreen.scrollOffset2 = 0;
 MainScreen.focusIndex = 0;
 }

 /**
  * Closes the input, then the output, then the connection itself; index 1 does nothing in
  * closeResource.
  */
 private static void closeStreams() {
 closeResource(3);
 closeResource(2);
 closeResource(0);
 closeResource(1);
 }

 private static void closeResource(int which) {
 try {
 if(which == 0) {
 if(connection == null) {
 return;
 }

 ((Connection)connection).close();
 connection = null;
 } else if(which == 1) {
 return;
 } else if(which != 2) {
 if(which == 3 && input != null) {
 input.close();
 input = null;
 }

 return;
 } else {
 if(SmsSender.output == null) {
 return;
 }

 SmsSender.output.close();
 SmsSender.output = null;
 }

 } catch(IOException ex) {
 // Whichever close fails, its field is still cleared and the error logged, so a later call does
 // not try to close the same object again.
 if(which == 0) {
 connection = null;
 } else if(which == 1) {
 httpConnection = null;
 } else if(which == 2) {
 SmsSender.output = null;
 } else {
 input = null;
 }

 MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430,\u0437\u0430\u043a\u0440\u043e\u0439\u0442\u0435!", ex);
 }
 }

 public final void run() {
   // For login type 4 the thread keeps reading frames until running is cleared. For any other type
   // it reads one frame and then disconnects.
   if(GameScreen.loginType != 4) {
   readMessage();
   } else {
   while(running) {
   readMessage();
   }
   }

   disconnect();
  }

 private static void handleMessage(String text) {
 // Texts of eight characters or fewer are dropped. Longer ones are split on '&' and every field
 // goes to MessageBuilder.parseAll.
 if(text != null && text.length() > 8) {
 MessageBuilder.parseAll(GameUtil.splitString(text, '&'));
 }

 }

 // Reads one frame: a decimal length prefix followed by the body. Inside the body,
 // 0xA4 0xA4 starts an embedded resource whose "...=key=size#" header precedes its bytes.
 private static String readMessage() {
 dataBuffer.reset();

 try {
   int ch;
   int consumed;
   int next;
   
 messageComplete = false;
 lengthBuffer.delete(0, lengthBuffer.length());
   
 int lengthDone = 0;
 // expected starts at 1 only so the loop is entered. consumed does not advance while the prefix is
 // read, so the digits never count toward the frame length.
 int expected = 1;
 consumed = 0;

 try {
    
 while(consumed < expected) {
 ch = input.read();
 if(ch == -1) {
 running = false;
 return null;
 }
 // The first non-digit after at least one digit ends the prefix, and that byte is counted as body
 // byte 1. For "12X..." expected becomes 12 and X is the first of the 12 bytes. Non-digits that
 // come before any digit are neither counted nor stored.
 if(((char)ch < 48 || (char)ch > 57) && lengthDone == 0 && !lengthBuffer.toString().equals("")) {
 lengthDone = 1;

 try {
 expected = Integer.parseInt(lengthBuffer.toString());
 lengthBuffer.delete(0, lengthBuffer.length());
 } catch(Exception ex) {
 MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f", ex);
 return null;
 }
 }

 if(lengthDone == 0) {
 if((char)ch >= 48 && (char)ch <= 57) {
 lengthBuffer.append((char)ch);
 continue;
 }
 } else {
 ++consumed;
 }

 // Byte 0xA4 may start a two-byte marker, so one more byte is read if the frame still has room. A
 // lone 0xA4 and the byte after it are written to the text as ordinary data further down.
 if(ch == 164) {
 int after = -1;
 if(consumed < expected) {
 after = input.read();
 ++consumed;
 }

 // Two 0xA4 bytes introduce an embedded resource. The next byte is read and counted, and if it is
 // a third 0xA4 it is also written to the text buffer.
 if(after == 164) {
 next = input.read();
 ++consumed;
 if(next == 164) {
 dataBuffer.write(next);
 }

 // Text gathered before the first resource is decoded and dispatched now, so handlers see it
 // before any resource in the same frame is stored.
 if(!messageComplete) {
 messageComplete = true;
   
 try {
 String decoded = decodeBytes(dataBuffer.toByteArray());
 dataBuffer.reset();
 SmsSender.clearBuffer();
 if(decoded != null) {
 MenuForm.logException(new StringBuffer()
                        .append("\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c\u25a0:")
                        .append(GameUtil.getTimeText()).append(decoded).toString(), (Throwable)null);
 handleMessage(decoded);
 }

 } catch(Exception ex) {
 MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430,\u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f!", ex);
 }
 }

 int nextChar;
 // Header bytes are collected until '#'. Each byte after the first is counted here, the first was
 // counted when it was read, and '#' is counted just below. End of stream in the middle of a
 // header closes the streams and abandons the frame.
 if((char)next != 35) {
 lengthBuffer.append((char)next);
 while((char)(nextChar = input.read()) != 35) {
 if(nextChar == -1) {
 lengthBuffer.delete(0, lengthBuffer.length());
 closeStreams();
 return null;
 }

 lengthBuffer.append((char)nextChar);
 ++consumed;
 }
 }

 ++consumed;
   
 String header;
 // The key lies between the first and last '=', and the size follows the last one. Header
 // "2=abc=300" gives key abc and reads exactly 300 bytes. A header with fewer than two '=' or a
 // non-numeric size throws past the inner IOException handler and is caught at the end, which
 // stops the reader loop.
 currentKey = (header = lengthBuffer.toString()).substring(header.indexOf(61) + 1, header.lastIndexOf(61));
 int size;
 byte[] payload = new byte[size = Integer.parseInt(header.substring(header.lastIndexOf(61) + 1))];
 input.readFully(payload, 0, size);
 
 try {
 // Key "1" is saved as record L_ad. A header starting with 2 goes to backupCache and objectList
 // while that cache holds fewer than 150 entries. Everything else goes to dataCache and then to
 // applyUpdate. In both caches the first payload for a key is kept and later ones are dropped.
 if(currentKey.equals("1")) {
 GameUtil.saveRecord("L_ad", payload);
 } else if((GameUtil.backupCache.size() < 150) && 
   (Integer.parseInt(header.substring(0, 1))) == 2) {
 if(!GameUtil.backupCache.containsKey(currentKey)) {
 GameUtil.backupCache.put(currentKey, payload);
 GameUtil.objectList.addElement(currentKey);
 }
 } else {
 if(!GameUtil.dataCache.containsKey(currentKey)) {
 GameUtil.dataCache.put(currentKey, payload);
 }

 applyUpdate(header);
 }
 } catch(Exception ex) {
 MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430,\u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f \u0441\u0440\u0435\u0434\u0441\u0442\u0432, \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0445 \u0434\u043b\u044f \u0437\u0430\u043c\u0435\u043d\u044b.", ex);
 }

 // The payload was read with readFully, outside the per-byte counting, so its size is added here
 // to keep consumed in step with the frame length.
 consumed += size;
 lengthBuffer.delete(0, lengthBuffer.length());
 continue;
 }

 if(lengthDone != 0) {
 dataBuffer.write(ch);
 if(after != -1) {
 dataBuffer.write(after);
 }
 }
 } else if(lengthDone != 0 && ch != -1) {
 dataBuffer.write(ch);
 }
 }
 } catch(IOException ex) {
 MenuForm.logException("IO \u041e\u0448\u0438\u0431\u043a\u0430", (Throwable)null);
 MainScreen.stopWaiting();
 // A read error in mode 3 with game state 1 queues the notice only once, guarded by exitRequested.
 // running is cleared on that first notice or when a map is loaded, and this branch never
 // disconnects. In any other state the connection is torn down.
 if(GameScreen.mode == 3 && GameManager.gameState == 1) {
 SmsSender.clearBuffer();
 if(!GameManager.exitRequested && GameScreen.mode == 3) {
 ScriptParser.queueNotice("\u0421\u0435\u0442\u044c \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u0430,\u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443!");
 GameManager.exitRequested = true;
 running = false;
 return null;
 }

 if(MainScreen.isMapLoaded) {
 running = false;
 return null;
 }

 return null;
 }

 disconnect();
 return null;
 }

 try {
 // A frame that carried a resource while mapState is positive sets mapState to 3. It also switches
 // to game state 2 and mode 3 unless either lock flag is set.
 if(messageComplete && GameManager.mapState > 0) {
 GameManager.mapState = 3;
 if(GameManager.gameState != 2 && !GameManager.stateLocked && !GameManager.modeLocked) {
 GameManager.gameState = 2;
 }

 if(GameScreen.mode != 3 && !GameManager.stateLocked && !GameManager.modeLocked) {
 GameScreen.mode = 3;
 }
 }

 } catch(Exception ex) {
 GameManager.showDialog("1004 \u041e\u0448\u0438\u0431\u043a\u0430, \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u0430\u0440\u0442\u044b \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432,\u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c!");
 MenuForm.logException("", ex);
 }

 // Any text left after the last resource, or the whole body of a frame without resources, is
 // decoded, dispatched and returned.
 if(dataBuffer.size() > 0) {
 String decoded;
 handleMessage(decoded = decodeBytes(dataBuffer.toByteArray()));
 MenuForm.logException(GameUtil.concatTrimmed("\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c\u25a0:", 
                        GameUtil.getTimeText(), decoded), (Throwable)null);
 MainScreen.stopWaiting();
 return decoded;
 }

 return null;
 } catch(Exception ex) {
 MenuForm.logException("\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d", ex);
 running = false;
 running = false;
 return null;
 } finally {
 dataBuffer.reset();
 lengthBuffer.delete(0, lengthBuffer.length());
 }
 }

 public static void applyUpdate(String update) {
 String key;
 // Only headers that start with digit 3, and whose second '='-separated field does not start with
 // 's', are handled. A non-digit first character throws NumberFormatException to the caller.
 if(Integer.parseInt(update.substring(0, 1)) == 3 && (key = GameUtil.splitString(update, '=')[1]).charAt(0) != 115) {
 // While a command is running the header is queued under the next integer key instead of being
 // applied.
 if(GameManager.cmdBusy) {
 if(pendingMessages == null) {
 pendingMessages = new Hashtable();
 }

 int size = pendingMessages.size();
 pendingMessages.put(new Integer(size), update);
 return;
 }

 if(GameManager.mapMobs != null) {
 int length = GameManager.mapMobs.length;
 while(--length >= 0) {
 // Each mob with a non-zero unitId whose statusText equals the key gets its sprite reloaded from
 // "s" plus the key; for key abc that is sabc.
 if(GameManager.mapMobs[length] != null
 && GameManager.mapMobs[length].unitId != 0
 && GameManager.mapMobs[length].statusText != null
 && GameManager.mapMobs[length].statusText.equals(key)) {
 // The position is read before the sprite is cleared and set again after loading, so the actor
 // ends where it was.
 int px = GameManager.mapMobs[length].getX();
 int py = GameManager.mapMobs[length].getY();
 GameManager.mapMobs[length].sprite = null;
 ScriptParser.loadAndShowText(GameManager.mapMobs[length], GameUtil.concatTrimmed("s", key), "", ScriptParser.cache);
 GameManager.mapMobs[length].setPosition(px, py);
 GameManager.mapMobs[length].labelOffset = GameManager.mapMobs[length].baseLabelOffset;
 GameManager.mapMobs[length].updateScaling();
 GameManager.mapMobs[length].playAnimation(1, -1);
 }
 }
 }

 // Monsters go through the same reload as mobs, also scanned from the last index down.
 if(GameManager.mapMonsters != null) {
 int length = GameManager.mapMonsters.length;
 while(--length >= 0) {
 if(GameManager.mapMonsters[length] != null
 && GameManager.mapMonsters[length].unitId != 0
 && GameManager.mapMonsters[length].statusText != null
 && GameManager.mapMonsters[length].statusText.equals(key)) {
 int px = GameManager.mapMonsters[length].getX();
 int py = GameManager.mapMonsters[length].getY();
 GameManager.mapMonsters[length].sprite = null;
 ScriptParser.loadAndShowText(GameManager.mapMonsters[length], GameUtil.concatTrimmed("s", key), "", ScriptParser.cache);
 GameManager.mapMonsters[length].setPosition(px, py);
 GameManager.mapMonsters[length].labelOffset = GameManager.mapMonsters[length].baseLabelOffset;
 GameManager.mapMonsters[length].updateScaling();
 GameManager.mapMonsters[length].playAnimation(1, -1);
 }
 }
 }
 }

 }

 // Bytes whose upper nibble is 1 or 10..14 encode one character; all others are
 // read in pairs as a two-byte hex character code.
 private static String decodeBytes(byte[] bytes) {
 int length = bytes.length;
 StringBuffer result = new StringBuffer();
 StringBuffer hex = new StringBuffer();

 int i = 0;
 while(i < length) {
   byte nibble;
 // For example, byte 0xC1 has upper nibble 12 and becomes 64 | 1 = 65, 'A'. Bytes 0x04 0x1F take
 // the pair path and give hex "41f", which is character U+041F.
 if((nibble = (byte)(bytes[i] >> 4 & 15)) != 1 && (nibble > 14 || nibble < 10)) {
 hex.setLength(0);
 hex.delete(0, hex.length());
 hex.append(Integer.toHexString(bytes[i++] & 255));
 // If the data ends after the first byte of a pair, that byte alone becomes the character.
 if(i < length) {
 // A second byte of 0 to 15 is padded with a leading zero so that it always supplies two hex
 // digits. For example, 0x04 0x05 gives "405". The first byte needs no padding because it is the
 // high part.
 if(bytes[i] <= 15 && bytes[i] >= 0) {
 hex.append("0").append(Integer.toHexString(bytes[i++]));
 } else {
 hex.append(Integer.toHexString(bytes[i++] & 255));
 }
 }

 result.append((char)Integer.parseInt(hex.toString(), 16));
 } else {
 result.append((char)(nibbleMap[nibble] | bytes[i++] & 15));
 }
 }

 return result.toString();
 }

}
