// A plain stand-in for the game's servers, for playing and testing the client on this machine: it is
// not the game's server, only as much of it as the client's own code reads. It listens on 127.0.0.1
// only and keeps everything in memory (accounts, heroes, positions, bags, monsters).
//   port 8447: the HTTP server list (ServerConfigLoader) and the account server (LoginRequest types
//              1/5/6 login, 15 register, 2 create a hero, 3 delete a hero), one reply frame each;
//   port 8448: the zone server (login type 4), one open connection per player.
// Run: java stubs/StandInServer.java [accountPort] (the zone port is accountPort + 1); the client
// finds it through the Server-Address property in stubs/tortatro.jad (see README.md).
//
// Wire format, as the client's code reads and writes it:
// - client -> server: each command is "C" + space-separated fields + "~", packed by SmsSender.encode
//   (ASCII char c -> one byte (c & 0x0F) | PREFIX[c >> 4]; other chars -> two bytes, big-endian) and
//   followed by the raw bytes '\' '1'. One write may hold several commands.
// - server -> client: ASCII decimal length, then that many bytes of text packed the same way
//   (NetworkClient.readMessage/decodeBytes). The text holds commands joined by '&'; each command is
//   "C=<code>=key=value=..." (MessageBuilder.parseAll, ScriptParser.processCommand), longer than 8
//   chars in all.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    static final String HOST = "127.0.0.1";
    static final String VERSION = "1.2.2";
    static final String ZONE_NAME = "Зона[1]"; // the client takes the part in [...] (GameScreen.enterGame)

    /** Maps of the stand-in world: /map/<name>.map must be among the client's resources. */
    static final Place[] PLACES = {
        new Place("map1", "Деревня", 100, 100, "Человеческий мир_1",
                new Npc[] {new Npc(101, "Староста", 140, 120, 1, "Здравствуй, $! Монстры ждут тебя в поле.")}, 0,
                new Door(626, 240, 2, "map2")),
        new Place("map2", "Поле", 100, 100, "Человеческий мир_2",
                new Npc[] {new Npc(102, "Страж", 60, 80, 1, "Поле опасно, береги здоровье.")}, 3,
                new Door(14, 240, 4, "map1")),
    };

    /** The names of each class's first three skills (the client's skill table, ids 100 + 10 * (class - 1) on). */
    static final String[][] SKILL_NAMES = {
        {"Сердце", "Три цветка поли верху", "Тюрьма для света"},
        {"Трещина,сократить", "Рейд", "Бросать камни"},
        {"Меч лечения", "Спасение", "Меч взрыв"},
        {"Половину разреза", "Нападение", "Торнадо нож"},
        {"Игра на льду", "Очарование", "Дух Призрачный звук"},
        {"Коготь лета", "Сталкиваться", "Разрыв трупа"},
    };

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<Integer, Monster> monsters = new LinkedHashMap<>();
    static int nextHeroId = 10001, nextMonsterId = 301;
    static int accountPort = 8447, zonePort = 8448;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            accountPort = Integer.parseInt(args[0]);
            zonePort = accountPort + 1;
        }
        int id = 201;
        for (Place place : PLACES) {
            for (int i = 0; i < place.monsterCount; i++, id++) {
                monsters.put(id, new Monster(id, place, "Волк", 60 + 40 * i, 150, 1 + i));
            }
        }
        listen(accountPort);
        listen(zonePort);
        log("stand-in server on " + HOST + ": HTTP and account port " + accountPort + ", zone port " + zonePort);
    }

    static void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> new Session(socket).run()).start();
                } catch (IOException e) {
                    log("accept: " + e);
                }
            }
        }).start();
    }

    static void log(String text) {
        System.out.println(text);
    }

    // ---- the client's text encoding ------------------------------------------------------------

    static final int[] PREFIX = {0xA0, 0xA0, 0xA0, 0xB0, 0xC0, 0xD0, 0xE0, 0x10}; // SmsSender.prefixBytes
    static final int[] NIBBLE = {32, 112, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48, 64, 80, 96, 32}; // NetworkClient.nibbleMap

    static byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            if (c >= 128) {
                out.write(c >> 8);
                out.write(c & 0xFF);
            } else {
                out.write((c & 0x0F) | PREFIX[c >> 4]);
            }
        }
        return out.toByteArray();
    }

    /** One frame as NetworkClient.readMessage reads it: decimal length, then the packed body. */
    static byte[] frame(String text) {
        byte[] body = encode(text);
        byte[] length = String.valueOf(body.length).getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[length.length + body.length];
        System.arraycopy(length, 0, frame, 0, length.length);
        System.arraycopy(body, 0, frame, length.length, body.length);
        return frame;
    }

    /** Keeps '=', '&' (the client's separators) and "$$" (a resource block) out of a value. */
    static String clean(String text) {
        text = text.replace('=', ' ').replace('&', ' ');
        while (text.contains("$$")) {
            text = text.replace("$$", "$");
        }
        return text;
    }

    // ---- one connection ------------------------------------------------------------------------

    static class Session {
        final Socket socket;
        PushbackInputStream in;
        OutputStream out;
        Hero hero; // set once a zone login succeeded
        boolean playersDue; // the other players on the map go with the next poll answer (see showMap)

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = new PushbackInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                int first = in.read();
                if (first < 0) { // a connection that sends nothing
                    return;
                }
                if (first == 'G') { // an HTTP GET: encoded client text never starts with the byte 0x47
                    http();
                    return;
                }
                in.unread(first);
                String command;
                while ((command = readCommand()) != null) {
                    if (!command.startsWith("C")) {
                        log("ignored: " + command); // e.g. "nul null null", a poll sent before code 63 OB
                        continue;
                    }
                    log("<- " + command);
                    if (!handle(command.substring(1).split(" "))) {
                        // One frame answers an account request; the client then closes. Reading to
                        // its close keeps unread bytes from turning our close into a reset that
                        // could lose the frame.
                        s.shutdownOutput();
                        s.setSoTimeout(10000);
                        while (in.read() >= 0) {
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                log("connection: " + e);
            } finally {
                synchronized (StandInServer.class) {
                    if (hero != null && hero.online == this) {
                        leaveMap();
                        hero.online = null;
                    }
                }
            }
        }

        /**
         * Reads one command up to its '~', decoding like NetworkClient.decodeBytes; the raw '\' '1'
         * after each write decodes as U+5C31 at the start of the next command and is skipped.
         */
        String readCommand() throws IOException {
            StringBuilder text = new StringBuilder();
            for (int b = in.read(); b >= 0; b = in.read()) {
                int high = b >> 4;
                char c;
                if (high == 1 || (high >= 10 && high <= 14)) {
                    c = (char) (NIBBLE[high] | (b & 15));
                } else {
                    int low = in.read();
                    if (low < 0) {
                        return null;
                    }
                    c = (char) ((b << 8) | low);
                }
                if (c == '~') {
                    return text.toString();
                }
                if (c != '\u5C31' || text.length() > 0) {
                    text.append(c);
                }
            }
            return null;
        }

        synchronized void send(String text) {
            log("-> " + (hero != null ? hero.name + ": " : "") + text);
            try {
                out.write(frame(text));
                out.flush();
            } catch (IOException e) {
                log("send: " + e);
            }
        }

        /** The server list, the notice and the version, as ServerConfigLoader.fetchConfig parses them. */
        void http() throws IOException {
            StringBuilder request = new StringBuilder("G");
            for (int b = 0; b >= 0 && request.indexOf("\r\n\r\n") < 0; ) { // up to the empty line
                request.append((char) (b = in.read()));
            }
            log("<- HTTP " + request.substring(0, Math.max(0, request.indexOf("\r"))));
            String address = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            String body;
            synchronized (StandInServer.class) {
                int online = 0;
                for (Hero h : allHeroes()) {
                    online += h.online != null ? 1 : 0;
                }
                // Two entries at least, or the client keeps its built-in list; no 's' or 'p' in the
                // labels, since each entry is split on 's' and the address on 'p'.
                body = "@1Стенд-1s" + address + "#Стенд-2s" + address
                        + "|@7Стенд на " + address + ": учетных записей " + accounts.size() + ", в игре " + online
                        + "|" + VERSION;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            log("-> HTTP " + body);
        }

        /** Returns false when the connection is done (an account request gets one frame). */
        boolean handle(String[] f) {
            synchronized (StandInServer.class) {
                try {
                    return dispatch(f);
                } catch (RuntimeException e) { // a field the stand-in could not read
                    log("bad command: " + e);
                    return true;
                }
            }
        }

        boolean dispatch(String[] f) {
            switch (f[0]) {
                case "login":
                    return login(f);
                case "poll":
                    poll(f);
                    return true;
                case "loc": // loc uid 0 x y [npcIds]: the client has loaded the map
                    if (hero != null) {
                        moveTo(f, 3);
                        showMap();
                    }
                    return true;
                case "mv": // mv uid x y: the answer to code 60
                    if (hero != null) {
                        moveTo(f, 2);
                    }
                    return true;
                case "changeroom": // changeroom uid 0 <room or name|room> ids flag
                case "cwm": // cwm uid 0 <mapName> ids
                    if (hero != null) {
                        String room = f.length > 3 ? f[3] : "1";
                        changeMap(room.indexOf('|') > 0 ? room.substring(0, room.indexOf('|')) : room);
                    }
                    return true;
                case "flushm": // flushm uid 0 floor: the client asks for the monsters of its floor
                    String m = hero != null ? monstersOf(hero.place) : "";
                    if (!m.isEmpty()) {
                        send(m.substring(0, m.length() - 1));
                    }
                    return true;
                case "chat":
                    chat(f);
                    return true;
                case "battle":
                    battle(f);
                    return true;
                case "ft":
                    skillHits(f);
                    return true;
                case "use":
                    use(f);
                    return true;
                case "quit": // the client closes the connection itself: closing it here first would
                    // leave its reader looping on the end of the stream (NetworkClient.readMessage)
                    if (hero != null) {
                        leaveMap();
                        hero.online = null;
                        hero.quit = true; // its client's reconnect and polls no longer bring it back
                        hero = null;
                    }
                    return true;
                default: // comm_wait, FE, HU, party, ack, the monsters' bc/bsa/bf/MC/BA: nothing the stand-in keeps
                    return true;
            }
        }

        // ---- account server --------------------------------------------------------------------

        /**
         * Clogin F1..F5 TYPE NET CH VERSION SPCODE 0 GS0 ... (LoginRequest.buildRequest):
         * F1..F5 are name, password, * * * for types 1/5/6/15; userId, password, hero, class,
         * gender for 2; userId, password, hero, * * for 3 and 4.
         */
        boolean login(String[] f) {
            if (f.length < 7) {
                return false;
            }
            String name = f[1], password = f[2], heroName = f[3];
            int type = Integer.parseInt(f[6]);
            Account a = accounts.get(name);
            if (type == 15) {
                if (a != null) {
                    send("C=63=Err=Учетная запись " + clean(name) + " уже существует!");
                } else {
                    accounts.put(name, new Account(name, password));
                    send("C=63=Err=Регистрация успешна!"); // ScriptParser.processCommands: menuCursor = 2
                }
                return false;
            }
            if (a == null) {
                send("C=63=Err=Ввели не существующий логин, повторно ввести?");
                return false;
            }
            if (!a.password.equals(password)) {
                send("C=63=Err=Ваша учетная запись не проверяется, пожалуйста, войдите в систему снова!");
                return false;
            }
            switch (type) {
                case 2:
                    createHero(a, heroName, f[4], f[5]);
                    return false;
                case 3:
                    Hero gone = a.find(heroName);
                    if (gone == null) {
                        send("C=63=Err=Боец " + clean(heroName) + " не найден!");
                    } else {
                        a.heroes.remove(gone);
                        send("C=63=Err=删除角色成功"); // the text the client's code-63 handler matches
                    }
                    return false;
                case 4:
                    enterZone(a, heroName);
                    return hero != null;
                default: // 1, 5, 6: the hero list and the zone (code 30, ScriptParser.loadStages)
                    send(heroList(a));
                    return false;
            }
        }

        String heroList(Account a) {
            StringBuilder m = new StringBuilder("C=30=PROXY=").append(ZONE_NAME).append('s')
                    .append(socket.getLocalAddress().getHostAddress()).append(':').append(zonePort);
            if (!a.heroes.isEmpty()) {
                StringBuilder names = new StringBuilder(), levels = new StringBuilder(), classes = new StringBuilder();
                for (Hero h : a.heroes) {
                    names.append(names.length() > 0 ? "|" : "").append(h.name);
                    levels.append(levels.length() > 0 ? "|" : "").append(h.level);
                    // XB: one entry per hero, '_'-joined; the sign of the class tells the gender
                    classes.append(classes.length() > 0 ? "_" : "").append(h.male ? h.classId : -h.classId);
                }
                m.append("=RN=").append(names).append("=LV=").append(levels).append("=XB=").append(classes);
            }
            return m.append("=YZ=1=FA=1=E=0").toString();
        }

        void createHero(Account a, String name, String classText, String gender) {
            boolean taken = false;
            for (Account other : accounts.values()) {
                taken |= other.find(name) != null;
            }
            boolean plain = !name.isEmpty();
            for (char c : name.toCharArray()) {
                plain &= Character.isLetterOrDigit(c);
            }
            // the texts are the ones the client's code-63 handler matches
            if (name.length() > 6) {
                send("C=63=Err=Имя бойцы не более( 6 символ)");
            } else if (!plain) {
                send("C=63=Err=Название можно(буквы,цифры,символ)");
            } else if (taken) {
                send("C=63=Err=Нельзя создать бойца,имя уже существует,введите новое!");
            } else if (a.heroes.size() >= 3) {
                send("C=63=Err=Бойц не создан!");
            } else {
                Hero h = new Hero(nextHeroId++, name, Math.max(1, Math.min(6, Integer.parseInt(classText))), "男性".equals(gender));
                a.heroes.add(h);
                send("C=63=Err=创建角色成功");
            }
        }

        // ---- zone server -----------------------------------------------------------------------

        void enterZone(Account a, String heroName) {
            Hero h = a.find(heroName);
            if (h == null) {
                send("C=63=Err=Бойц не создан!");
                return;
            }
            if (h.online != null && h.online != this) {
                Session old = h.online; // the hero logs in again: the old client is told, and disconnects
                old.leaveMap();
                old.send("C=63=Err=Боец " + h.name + " вошел в игру снова");
                old.hero = null;
            }
            hero = h;
            h.online = this;
            h.quit = false;
            // Code 63 (ScriptParser.processCommands): L=1 first, so the client switches to the world;
            // OB starts its poll. Code 18 (loadData): the map, loaded by the client before it sends loc.
            StringBuilder m = new StringBuilder("C=63=L=1=OB=").append(h.id).append("=ID=").append(h.name)
                    .append("=CL=").append(h.classId).append(stats(h)).append("=JB=").append(h.gold);
            m.append("=CUT=").append(h.hotkeys);
            m.append('&').append(mapData());
            // code 29 (parseStateLines): the quest taken, id*title*kills/needed*category 1 (kills)*
            // giver*monster name*needed, listed by M and applied by EE
            m.append("&C=29=T=0=M=1*Волки в поле*").append(Math.min(h.kills, 10)).append("/10*1*0*Волк*10=EE=0")
                    // I names the quest, D is its text (shown under the quest log)
                    .append("=I=Волки в поле=D=Староста просит убить 10 волков в поле, к востоку от деревни.");
            // code 16 (applyProfileUpdate): the hero knows the class's first three skills (LV), each
            // costing 5 mana (MP) with a 3 s cooldown (T1); N first, it starts the skill's description
            for (int skill = 100 + 10 * (h.classId - 1), n = 0; n < 3; n++) {
                m.append("&C=16=ID=").append(skill + n).append("=N=").append(SKILL_NAMES[h.classId - 1][n])
                        .append("=LV=1=MP=5=T1=3000");
            }
            for (Item item : h.bag.values()) {
                m.append('&').append(bagRow(item));
            }
            // code 14 T=12 (parseEntries, row 3): the equipment, N1 its slot, A its type (that of its
            // slot), P its icon, M as in the bag
            StringBuilder received = new StringBuilder();
            for (Gear g : h.gear) {
                m.append("&C=14=T=12=O=").append(g.name()).append("=N1=").append(g.slot()).append("=A=").append(g.slot() + 1)
                        .append("=P=").append(g.icon()).append("=N=1=M=2:").append(g.name()).append('*').append(g.stats())
                        .append("=X=1");
                received.append('*').append(g.name());
            }
            // code 99 (loadHelpText): T the help text; H a count, then items, each received while the
            // count reaches twice its index: the starting gear, all received
            m.append("&C=99=T=Левая софт-клавиша открывает меню игры, правая - меню системы. Огонь атакует цель")
                    .append(" или говорит с ней, # меняет цель.=H=").append(2 * h.gear.size()).append(received);
            m.append(ranking());
            send(m.toString());
        }

        /**
         * Code 20 (parseScript) T=55, 57 and 56: the ten first of the heroes held by level, by gold
         * (N name, N value each) and by attack (N name|value each, numbered by the client).
         */
        static String ranking() {
            List<Hero> heroes = allHeroes();
            StringBuilder byLevel = new StringBuilder("&C=20=T=55"), byGold = new StringBuilder("&C=20=T=57");
            StringBuilder byAttack = new StringBuilder("&C=20=T=56");
            heroes.sort((a, b) -> b.level - a.level);
            for (Hero h : heroes.subList(0, Math.min(10, heroes.size()))) {
                byLevel.append("=N=").append(h.name).append("=N=").append(h.level);
                byAttack.append("=N=").append(h.name).append('|').append(damage(h, 94));
            }
            heroes.sort((a, b) -> b.gold - a.gold);
            for (Hero h : heroes.subList(0, Math.min(10, heroes.size()))) {
                byGold.append("=N=").append(h.name).append("=N=").append(h.gold);
            }
            return byLevel.append("=E=0").append(byGold).append("=E=0").append(byAttack).append("=E=0").toString();
        }

        String stats(Hero h) {
            return "=LV=" + h.level + "=MHP=" + h.maxHp() + "=HP=" + h.hp + "=MMP=" + h.maxMp() + "=MP=" + h.mp
                    + "=EX=" + h.exp + "|" + h.level * 100;
        }

        /** Code 18: the map (F), slot counts (NM npcs, BM, MM monsters), floors, monster kinds, area, title and the hero's place, the door. */
        String mapData() {
            Place p = hero.place;
            // MM: the monster slots (code 62 fills them), twice the monsters so the reborn find room
            // (0: no monster, and no flushm).
            // PY: one floor, so the client asks once (flushm) for the monsters around it.
            // FA: the monster kinds a code-62 ID names (Creature.loadDefinition: key|value pairs).
            // RD: the door, label|1|x|y|direction-1|map|1; walking into it sends changeroom map|1.
            // F first: on a map change it clears the map's units, kinds and doors (GameManager.clearMap).
            StringBuilder kinds = new StringBuilder();
            for (int level = 1; level <= 3; level++) {
                kinds.append(level > 1 ? "," : "").append("TY|mon").append(level).append("|N|Волк|LV|").append(level)
                        .append("|AC|1|SP|2|AD|30|NP|s2|MAP|").append(Monster.maxHp(level));
            }
            Door d = p.door;
            return "C=18=F=" + p.name + "|0=NM=" + Math.max(1, p.npcs.length) + "=BM=" + Math.max(1, p.monsterCount)
                    + "=MM=" + 2 * p.monsterCount + "=PY=1=FA=" + kinds + "=AM=" + p.area + "=Y=" + p.title + "|" + hero.x
                    + "|" + hero.y + "=RD=" + place(d.to).title + "|1|" + d.x + "|" + d.y + "|" + (d.dir - 1) + "|" + d.to + "|1";
        }

        /** Code 14, row T=16 (the bag): O is the item's label, which use sends back. */
        String bagRow(Item item) {
            // A: the item type (Ability.height; 11 and 12 are the two potion kinds, each with its own
            // cooldown), P: the icon in /itemIcon.png, N: the stack size the grid shows
            boolean hpPotion = item.hp > 0;
            return "C=14=T=16=O=" + item.code + "=N1=-1=A=" + (hpPotion ? 11 : 12) + "=P=" + (hpPotion ? 0 : 1) + "=N="
                    + item.count + "=M=2:" + item.name + "*16:1=X=" + item.count;
        }

        void moveTo(String[] f, int at) {
            if (f.length > at + 1) {
                hero.x = Integer.parseInt(f[at]);
                hero.y = Integer.parseInt(f[at + 1]);
                toOthers(placeRow(hero));
            }
        }

        /**
         * Answer to loc: the NPCs (code 28) and monsters (62) on the map, and a notice. The client
         * sends loc before its map is ready and drops player rows (code 35, loadUnits) until it is,
         * so the other players on the map follow with the next poll answer.
         */
        void showMap() {
            Place p = hero.place;
            StringBuilder m = new StringBuilder();
            for (Npc npc : p.npcs) {
                // NP first: the unit's position lives in its sprite once it has one (Actor.getX)
                m.append("C=28=ID=").append(npc.id).append("|0=N=").append(npc.name).append("=NP=s").append(npc.sprite)
                        .append("=XY=").append(npc.x).append('|').append(npc.y).append("=m=").append(npc.line.replace("$", hero.name))
                        // s: the dialog's choices, label|id|quest state|quest flag each (after m)
                        .append("=s=Расскажи еще|1|0|0|Прощай|2|0|0").append('&');
            }
            m.append(monstersOf(p));
            m.append("C=79=SH=").append(p.title).append(": игроков на карте ").append(1 + othersHere().size());
            send(m.toString());
            toOthers(playerRow(hero));
            playersDue = true;
        }

        /** The living monsters of a map, as code 62 (applyUnitCommands), each followed by '&'. */
        String monstersOf(Place p) {
            StringBuilder m = new StringBuilder();
            for (Monster mo : monsters.values()) {
                if (mo.place == p && mo.hp > 0) {
                    m.append(mo.show(true)).append('&');
                }
            }
            return m.toString();
        }

        /**
         * Another player as the client keeps one (GameManager.mapUnits, the target menu's kind):
         * code 35 (loadUnits) with O the id, N the name, CL the class, then its place (code 17).
         */
        String playerRow(Hero h) {
            return "C=35=O=" + h.id + "=N=" + h.name + "=CL=" + h.classId + "=LV=" + h.level + "=HP=" + h.hp
                    + "=MHP=" + h.maxHp() + "&" + placeRow(h);
        }

        /** Code 17 (applyObjectRecords): a player's place, where its unit walks to. */
        static String placeRow(Hero h) {
            return "C=17=O=" + h.id + "=X=" + h.x + "=Y=" + h.y;
        }

        static Place place(String name) {
            for (Place p : PLACES) {
                if (p.name.equals(name)) {
                    return p;
                }
            }
            return null;
        }

        void changeMap(String target) {
            Place to = place(target);
            if (to == null) { // a room number: the stand-in's maps in order
                int room = target.matches("[0-9]+") ? Integer.parseInt(target) : 1;
                to = PLACES[Math.floorMod(room - 1, PLACES.length)];
            }
            leaveMap();
            Place from = hero.place;
            hero.place = to;
            hero.x = to.startX;
            hero.y = to.startY;
            if (to.door.to.equals(from.name)) { // arrive beside the door back, facing away from it
                hero.x = to.door.x + (to.door.dir == 2 ? -48 : to.door.dir == 4 ? 48 : 0);
                hero.y = to.door.y + (to.door.dir == 3 ? -48 : to.door.dir == 1 ? 48 : 0);
            }
            send(mapData());
        }

        void leaveMap() {
            if (hero != null) {
                toOthers("C=35=D=" + hero.id);
            }
        }

        /**
         * chat uid 0 target channel slotData 0|1 text... (MenuForm, form 19). The sender's client
         * shows its own line already, so code 81 goes to the other players (channel 2: only to the
         * hero named target); the sender gets a system line (channel 5) when no one could get it,
         * and the echo of a "/gm " text, which its client does not show. A line from the Вс tab
         * (channel 6) goes out as a world line (0): the client shows MD 6 as a system popup.
         */
        void chat(String[] f) {
            if (hero == null || f.length < 8) {
                return;
            }
            String target = f[3];
            int channel = f[4].equals("6") ? 0 : Integer.parseInt(f[4]);
            String text = clean(String.join(" ", java.util.Arrays.copyOfRange(f, 7, f.length)));
            // N and CT as the sender's client keeps its own line (MenuForm: name, "@0name:text")
            String line = "C=81=N=" + hero.name + "=CT=@0" + hero.name + ":" + text + "=MD=" + channel + "=ID=" + clean(f[5]);
            if (text.startsWith("/gm ")) {
                send(line);
            }
            int delivered = 0;
            for (Session other : sessions()) {
                if (channel != 2 || other.hero.name.equals(target)) {
                    other.send(line);
                    delivered++;
                }
            }
            if (delivered == 0) {
                send("C=81=N=Система:=CT=" + (channel == 2 ? "Игрок " + clean(target) + " не в сети" : "Рядом никого нет") + "=MD=5");
            }
        }

        /**
         * battle uid bt targetId skill f|x|y[|mx|my] (Player.logBattle): bt 1 a monster, 4 a hero,
         * 0 no target (87 = a step). The position is kept; a hit is answered with code 43
         * (applyUnitUpdates: HP = the attacker's hp|mp, AHP = the target's) and the target's new hp to
         * the others on the map (a monster's as code 62, a hero's as code 35); a kill gives experience
         * and gold (code 63).
         */
        void battle(String[] f) {
            if (hero == null || f.length < 6) {
                return;
            }
            String[] pos = f[5].split("\\|");
            if (pos.length > 2) {
                moveTo(pos, 1);
            }
            int bt = Integer.parseInt(f[2]);
            int skill = Integer.parseInt(f[4]);
            int damage = damage(hero, skill);
            if (bt == 1 && hit(f[3], skill)) {
                return;
            }
            Session victim = null;
            for (Session other : othersHere()) {
                if (bt == 4 && f[3].equals(String.valueOf(other.hero.id))) {
                    victim = other;
                }
            }
            if (victim != null) {
                Hero v = victim.hero;
                v.hp = Math.max(1, v.hp - damage);
                send("C=43=ID=" + hero.id + "=TP=2=MID=" + v.id + "=AT=" + skill + "=HP=" + hero.hp + "|" + hero.mp
                        + "=AHP=" + v.hp + "|" + Math.max(1, v.mp));
                victim.send("C=63=HP=" + v.hp + "&C=79=SH=" + hero.name + " атакует: -" + damage);
                toOthers("C=35=O=" + v.id + "=HP=" + v.hp);
            }
        }

        static int damage(Hero h, int skill) {
            return 8 + 4 * h.level + (skill == 94 ? 0 : 6); // 94 is the plain attack
        }

        /** A hit on a living monster of the hero's map; false when there is none with that id. */
        boolean hit(String monsterId, int skill) {
            Monster mo = monsterId.matches("[0-9]+") ? monsters.get(Integer.parseInt(monsterId)) : null;
            if (mo == null || mo.place != hero.place || mo.hp == 0) {
                return false;
            }
            mo.hp = Math.max(0, mo.hp - damage(hero, skill));
            hero.hp = Math.max(1, hero.hp - 3 * mo.level); // the monster strikes back; the stand-in never kills
            send("C=43=ID=" + hero.id + "=TP=1=MID=" + mo.id + "=AT=" + skill + "=HP=" + hero.hp + "|" + hero.mp
                    + "=AHP=" + mo.hp + "|" + mo.mp());
            String update = "C=62=ID=" + mo.id + "|" + mo.kind() + "=HP=" + mo.hp + (mo.hp == 0 ? "=MD=1" : "");
            // MD1: the kill counts for the killer's quests on this monster (the client counts them)
            send(update + (mo.hp == 0 ? "=MD1=1" : ""));
            toOthers(update);
            if (mo.hp == 0) {
                hero.kills++;
                mo.diedAt = System.currentTimeMillis();
                hero.gold += 5 * mo.level;
                boolean up = hero.gain(20 * mo.level);
                send("C=63=EX=" + hero.exp + "|" + hero.level * 100 + "=JB=" + hero.gold + (up ? stats(hero) : "")
                        + "&C=79=SH=" + mo.name + " побежден: +" + 20 * mo.level + " опыта, +" + 5 * mo.level + " золота");
            }
            return true;
        }

        /**
         * ft uid 0 id|id... null 89 skill (PathMover.sendHits) or ft uid 0 unitId s n n2
         * (Creature.logEvent): the hits of a skill, answered as battle hits on each listed monster.
         */
        void skillHits(String[] f) {
            if (hero == null || f.length < 4) {
                return;
            }
            int skill = f.length > 6 && f[6].matches("[0-9]+") ? Integer.parseInt(f[6]) : 0;
            for (String id : f[3].split("\\|")) {
                hit(id, skill);
            }
        }

        /** use uid label 0 x y (Player.autoUsePotions): one item less, hp or mp restored. */
        void use(String[] f) {
            if (hero == null || f.length < 3) {
                return;
            }
            Item item = hero.bag.get(f[2]);
            if (item == null || item.count == 0) {
                send("C=79=Err=Нет предмета " + clean(f[2]));
                return;
            }
            item.count--;
            hero.hp = Math.min(hero.maxHp(), hero.hp + item.hp);
            hero.mp = Math.min(hero.maxMp(), hero.mp + item.mp);
            if (f.length > 5) {
                moveTo(f, 4);
            }
            // code 14: E=2 removes the row, otherwise X is the new count
            send("C=63=HP=" + hero.hp + "=MP=" + hero.mp + "&" + (item.count > 0 ? bagRow(item) : "C=14=T=16=O=" + item.code + "=E=2"));
            if (item.count == 0) {
                hero.bag.remove(item.code);
            }
        }

        /**
         * poll uid [userName userToken]: monsters due to come back, the other players on the map
         * after a loc, then code 60 (the client answers mv x y).
         */
        void poll(String[] f) {
            Hero named = null;
            if (hero == null) { // a bare reconnect (ReconnectThread sends no login): the poll names the hero
                for (Hero h : allHeroes()) {
                    if (f.length > 1 && f[1].equals(String.valueOf(h.id))) {
                        named = h;
                        if (h.online == null && !h.quit) {
                            hero = h;
                            h.online = this;
                        }
                    }
                }
            }
            if (hero == null) {
                if (named != null) { // the client of a hero that quit still polls: answered, not brought back
                    send("C=60=ID=" + named.id);
                }
                return;
            }
            long now = System.currentTimeMillis();
            for (Monster mo : monsters.values()) {
                if (mo.hp == 0 && now - mo.diedAt > 15000) {
                    monsters.remove(mo.id);
                    mo.id = nextMonsterId++; // a monster comes back under a new id (code 62 takes over the dead one)
                    monsters.put(mo.id, mo);
                    mo.hp = mo.maxHp();
                    toMap(mo.show(false));
                    break; // one a poll: the map of monsters changed
                }
            }
            StringBuilder players = new StringBuilder();
            if (playersDue) {
                for (Session other : othersHere()) {
                    players.append(playerRow(other.hero)).append('&');
                }
                playersDue = false;
            }
            send(players + "C=60=ID=" + hero.id);
        }

        static List<Hero> allHeroes() { // the heroes of every account
            List<Hero> list = new ArrayList<>();
            for (Account a : accounts.values()) {
                list.addAll(a.heroes);
            }
            return list;
        }

        List<Session> sessions() { // the other players in the world
            List<Session> list = new ArrayList<>();
            for (Hero h : allHeroes()) {
                if (h.online != null && h.online != this) {
                    list.add(h.online);
                }
            }
            return list;
        }

        List<Session> othersHere() { // the other players on this map
            List<Session> list = new ArrayList<>();
            for (Session other : sessions()) {
                if (other.hero != null && other.hero.place == hero.place) {
                    list.add(other);
                }
            }
            return list;
        }

        void toOthers(String text) { // the other players on this map
            for (Session other : othersHere()) {
                other.send(text);
            }
        }

        void toMap(String text) {
            send(text);
            toOthers(text);
        }
    }

    // ---- state ---------------------------------------------------------------------------------

    static class Account {
        final String name, password;
        final List<Hero> heroes = new ArrayList<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        Hero find(String heroName) {
            for (Hero h : heroes) {
                if (h.name.equals(heroName)) {
                    return h;
                }
            }
            return null;
        }
    }

    static class Hero {
        final int id, classId;
        final String name;
        final boolean male;
        int level = 1, exp, hp, mp, gold = 100, x, y, kills;
        Place place = PLACES[0];
        final String hotkeys;
        final Map<String, Item> bag = new LinkedHashMap<>();
        final List<Gear> gear = List.of(new Gear(0, "Меч новичка", 2, "30:12"), new Gear(1, "Куртка новичка", 3, "28:20"));
        Session online;
        boolean quit; // logged out (quit) until its next zone login

        Hero(int id, String name, int classId, boolean male) {
            this.id = id;
            this.name = name;
            this.classId = classId;
            this.male = male;
            hp = maxHp();
            mp = maxMp();
            x = place.startX;
            y = place.startY;
            // hotkeys 1-8 and 9-16 (code 63 CUT): 94 the plain attack, then the class's first three
            // skills (SpriteTables.codes: 100 + 10 * (class - 1) on); on key 7 auto-fight (menu id -57)
            int skill = 100 + 10 * (classId - 1);
            hotkeys = "94|" + skill + "|" + (skill + 1) + "|" + (skill + 2) + "|0|0|-57|0|0|0|0|0|0|0|0|0";
            bag.put("101", new Item("101", "Зелье здоровья", 5, 50, 0));
            bag.put("102", new Item("102", "Зелье маны", 3, 0, 30));
        }

        int maxHp() {
            return 100 + 20 * level;
        }

        int maxMp() {
            return 50 + 10 * level;
        }

        /** Adds experience; true when the hero went up a level (100 per level). */
        boolean gain(int points) {
            boolean up = false;
            for (exp += points; exp >= level * 100; up = true) {
                exp -= level * 100;
                level++;
                hp = maxHp();
                mp = maxMp();
            }
            return up;
        }
    }

    static class Item {
        final String code, name;
        int count;
        final int hp, mp;

        Item(String code, String name, int count, int hp, int mp) {
            this.code = code;
            this.name = name;
            this.count = count;
            this.hp = hp;
            this.mp = mp;
        }
    }

    record Npc(int id, String name, int x, int y, int sprite, String line) {
    }

    /** An item worn in equipment slot (0-11), its icon in /itemIcon.png and its stats (key:value, as Ability reads them). */
    record Gear(int slot, String name, int icon, String stats) {
    }

    record Place(String name, String title, int startX, int startY, String area, Npc[] npcs, int monsterCount, Door door) {
    }

    /** A door at x|y, entered by walking in direction dir (1 up, 2 right, 3 down, 4 left), to the map named to. */
    record Door(int x, int y, int dir, String to) {
    }

    static class Monster {
        int id;
        final int x, y, level;
        final Place place;
        final String name;
        int hp;
        long diedAt;

        Monster(int id, Place place, String name, int x, int y, int level) {
            this.id = id;
            this.place = place;
            this.name = name;
            this.x = x;
            this.y = y;
            this.level = level;
            hp = maxHp();
        }

        int maxHp() {
            return maxHp(level);
        }

        static int maxHp(int level) {
            return 40 + 20 * level;
        }

        String kind() { // the FA kind of code 18
            return "mon" + level;
        }

        int mp() {
            return 10 * level;
        }

        /**
         * Code 62 (applyUnitCommands): ID id|kind[|0], POS home x|y|x|y|owner|spawner (0: the
         * server's). Type 0 (first) takes a free slot and marks the floor loaded; a reborn monster
         * (type 1, by the "mon" kind) takes over a dead one of its kind.
         */
        String show(boolean first) {
            return "C=62=ID=" + id + "|" + kind() + (first ? "|0" : "") + "=POS=" + x + "|" + y + "|" + x + "|" + y
                    + "|0|0=HP=" + hp;
        }
    }
}
