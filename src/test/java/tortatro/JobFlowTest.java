package tortatro;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tortatro.Phone.*;

/**
 * The user's jobs in the order a player meets them, one test each, on the running game: each test
 * starts where the one before left the phone.
 */
@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobFlowTest {

    @Test
    public void step01_splashWaitsForAKey() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(30);
    }

    @Test
    public void step02_leftSoftKeyChoosesInternet() {
        press(LEFT_SOFT);
        // networkMode indexes networkModeNames, so this checks that the left soft key chose the
        // mode named CMNET.
        assertEquals("CMNET", NetworkClient.networkModeNames[NetworkClient.networkMode]);
    }

    @Test
    public void step03_loadingFetchesTheServerListFromTheStandIn() {
        awaitScreen(32);
        // await polls met() until it holds; lastCode is the HTTP status of the server-list
        // request, so 200 means the answer arrived.
        await("the server list's HTTP answer", new Phone() {
            boolean met() {
                return NetworkClient.lastCode == 200;
            }
        });
        assertEquals("127.0.0.1:" + PORT, NetworkClient.serverAddresses[0]);
        assertNotNull("the map ids of /MapID/AllMapID.txt", GameManager.mapIdTable.get("map1"));
    }

    @Test
    public void step04_choosingAServerOpensTheLoginMenu() {
        // DOWN then UP puts the cursor back on the first server, so LEFT_SOFT picks
        // serverAddresses[0], which the assertion below expects as serverAddress.
        press(DOWN, UP, LEFT_SOFT);
        awaitScreen(34);
        assertEquals("127.0.0.1:" + PORT, NetworkClient.serverAddress);
    }

    @Test
    public void step05_loginMenuCursorWrapsAroundItsEightRows() {
        // The login menu opens with its cursor on row 2.
        assertEquals(2, GameScreen.menuCursor);
        // From row 2, three UPs give 1, then 0, then wrap to 7, the last of the eight rows 0 to 7.
        press(UP, UP, UP);
        assertEquals(7, GameScreen.menuCursor);
        // Three DOWNs give 0 (the wrap from 7), then 1, then 2, the starting row.
        press(DOWN, DOWN, DOWN);
        assertEquals(2, GameScreen.menuCursor);
    }

    @Test
    public void step06_gameSettingsChangeAndAreSaved() {
        moveLoginCursorTo(4);
        press(FIRE);
        awaitScreen(43);
        // DOWN moves to the second setting, index 1 of gameSettings.
        press(DOWN);
        byte camp = GameScreen.gameSettings[1];
        press(RIGHT);
        // RIGHT raises the value by one modulo 3, so 2 becomes 0.
        assertEquals((camp + 1) % 3, GameScreen.gameSettings[1]);
        press(LEFT_SOFT);
        awaitScreen(34);
        // The saved "GSI" record already holds the new value once screen 34 is back, so LEFT_SOFT
        // both leaves and saves.
        assertEquals((camp + 1) % 3, GameUtil.loadRecord("GSI")[1]);
    }

    @Test
    public void step07_networkRowTogglesInternetAndWap() {
        moveLoginCursorTo(5);
        press(FIRE);
        // menuItems[3] shows the mode that row 5 now selects; the second FIRE restores CMNET so
        // later steps run on the mode chosen in step02.
        assertEquals("WAP", GameScreen.menuItems[3]);
        press(FIRE);
        assertEquals("CMNET", GameScreen.menuItems[3]);
    }

    @Test
    public void step08_creditsOpenAndGoBack() {
        moveLoginCursorTo(6);
        press(FIRE);
        awaitScreen(42);
        press(RIGHT_SOFT);
        awaitScreen(34);
    }

    /**
     * "step08b_" sorts after "step08_" because '_' comes before lowercase letters, so this runs
     * after the credits test and before step09.
     */
    @Test
    public void step08b_registerFormRefusesAShortAccountAShortPasswordAndForbiddenCharacters() {
        // The name is kept so the end of the test can show that no refused attempt changed it.
        String loginName = GameScreen.loginName;
        // "ab" has 2 characters, below the 3-11 range that the alert names.
        refused(new String[] {"ab", "secret1", "secret1"}, "3-11");
        // "short" has 5 characters, which is too short for the password range the alert names
        // (пароль means password).
        refused(new String[] {"abcd", "short", "short"}, "пароль 6-8");
        // The '#' in the account is refused with the forbidden-characters alert (недопустимые).
        refused(new String[] {"abc#d", "secret1", "secret1"}, "недопустимые");
        // The prefix "Clogin abc" matches requests for the second and third accounts; a count of 0
        // means the client refused them before sending.
        assertEquals("no request was sent", 0, standInLogged("Clogin abc"));
        assertEquals(loginName, GameScreen.loginName);
    }

    @Test
    public void step09_registerFormRefusesTwoDifferentPasswords() throws Exception {
        // The register form is reached through row 3 of the login menu.
        MenuForm form = openRegisterForm();
        fill(form, new String[] {"tester", "secret1", "secret2"});
        submit(form);
        await("an alert", new Phone() {
            boolean met() {
                return current() instanceof Alert;
            }
        });
        String alert = ((Alert) current()).getString();
        // подтвердить (confirm) marks the alert about a password confirmation that does not match.
        assertTrue(alert, alert.indexOf("подтвердить") >= 0);
        assertEquals("nothing was sent", 0, standInLogged("Clogin tester"));
    }

    @Test
    public void step10_registerSendsTheAccountToTheServer() throws Exception {
        // After step09's alert times out, the same register form is shown again, so this test
        // reuses it rather than reopening it.
        await("the register form again", new Phone() {
            boolean met() {
                return current() instanceof MenuForm;
            }
        });
        MenuForm form = (MenuForm) current();
        // The account is typed as "Tester"; the assertion below expects the stored loginName
        // "tester" in lower case.
        fill(form, new String[] {"Tester", "secret1", "secret1"});
        submit(form);
        // The dialog reads "registration successful"; LEFT_SOFT then closes it, and dialog()
        // becomes null.
        awaitDialog("Регистрация успешна!");
        assertEquals("tester", GameScreen.loginName);
        press(LEFT_SOFT);
        assertNull(dialog());
    }

    @Test
    public void step11_loginShowsTheAccountsHeroSlots() {
        // LEFT_SOFT on the login menu logs in with the account just registered.
        press(LEFT_SOFT);
        awaitScreen(38);
        assertEquals("tester", GameScreen.userId);
        assertNull("a new account has no hero", GameManager.heroSlots[0]);
    }

    @Test
    public void step12_createAHeroWithTheTypedName() throws Exception {
        // creatingCharacter is set once the hero-creation fields are shown.
        await("the create-hero fields", new Phone() {
            boolean met() {
                return GameScreen.creatingCharacter;
            }
        });
        press(FIRE);
        await("the name form", new Phone() {
            boolean met() {
                return current() instanceof MenuForm;
            }
        });
        MenuForm form = (MenuForm) current();
        ((TextField) form.get(0)).setString("Hero");
        submit(form);
        // The game canvas being current again means the form was closed.
        await("back on the hero slots", new Phone() {
            boolean met() {
                return current() == GameScreen.instance;
            }
        });
        press(LEFT_SOFT);
        await("the new hero in slot 0", new Phone() {
            boolean met() {
                return GameManager.heroSlots != null && GameManager.heroSlots[0] != null;
            }
        });
        assertEquals("Hero", GameManager.heroSlots[0].name);
        // Exactly one request carried the account, the password and the typed name.
        assertEquals(1, standInLogged("Clogin tester secret1 Hero "));
    }

    @Test
    public void step13_pickTheHeroAndEnterTheFirstMap() {
        // Two LEFT_SOFT presses with screen 39 in between: the first picks the hero in slot 0, the
        // second enters the game.
        press(LEFT_SOFT);
        awaitScreen(39);
        press(LEFT_SOFT);
        await("the first map with the player on it", new Phone() {
            boolean met() {
                return GameScreen.mode == 3 && GameManager.mapReady && GameManager.playerSprite != null;
            }
        }, 30000);
        assertEquals("map1", GameManager.currentMapName);
        assertEquals("Hero", GameScreen.playerName);
    }

    @Test
    public void step14_rightSoftKeySkipsTheIntroStory() {
        // gameState 78 is the intro story, which the message says plays on entering the first map.
        assertEquals("the story plays on entering the first map", 78, GameManager.gameState);
        press(RIGHT_SOFT);
        await("the world after the story", new Phone() {
            boolean met() {
                return GameManager.gameState == 1;
            }
        });
        assertTrue(GameManager.inBattle);
        // The hero starts at 249,194; step15 expects this exact place in the Cmv line, so the hero
        // must not move before step15 runs.
        assertEquals(249, GameManager.playerSprite.getX());
        assertEquals(194, GameManager.playerSprite.getY());
        assertTrue("the skill tutorial waits for fire", GameManager.skillMode);
        // FIRE ends the skill tutorial and clears skillMode.
        press(FIRE);
        assertFalse(GameManager.skillMode);
    }

    @Test
    public void step15_heartbeatPollIsAnsweredWithTheHeroPlace() {
        // label2 is the hero's id, as it appears in the lines the client sends.
        String hero = GameManager.playerSprite.label2;
        String poll = "<- Cpoll " + hero + " ", answer = "C=60=ID=" + hero, place = "<- Cmv " + hero + " 249 194";
        // The counts are taken first so that each wait below needs one more line than now, which
        // is a new poll round, its answer and the place report after it.
        int polls = standInLogged(poll), answers = standInLogged(answer), places = standInLogged(place);
        awaitStandInLogged(poll, polls + 1);
        awaitStandInLogged(answer, answers + 1);
        awaitStandInLogged(place, places + 1);
    }

    @Test
    public void step16_tapWalksTheHeroToThePoint() {
        // tapWorld turns map coordinates into screen coordinates before tapping.
        tapWorld(150, 135);
        await("the hero at the tapped point", new Phone() {
            boolean met() {
                // The walk is done when isSelected is cleared and the hero is within 16 px of the
                // tap on both axes.
                return !GameManager.playerSprite.isSelected && Math.abs(GameManager.playerSprite.getX() - 150) <= 16
                        && Math.abs(GameManager.playerSprite.getY() - 135) <= 16;
            }
        });
    }

    @Test
    public void step17_fireTalksToTheElder() {
        // FIRE beside the elder opens dialogue menu -12; widgets[29] holds the greeting lines and
        // widgets[30] the reply options.
        press(FIRE);
        awaitMenu(-12);
        assertEquals("Здравствуй, Hero! Монстры ждут тебя в поле.", joined(MainScreen.widgets[29].getLines()));
        assertEquals("Расскажи еще", MainScreen.widgets[30].items[0]);
        // RIGHT_SOFT closes the dialogue and menuOpen becomes false.
        press(RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step17b_questLogShowsTheQuestTakenAndItsText() {
        // Entry 2 of the game menu opens quest log -20.
        openGameMenuEntry(2, -20);
        assertEquals("Волки в поле", MainScreen.widgets[4].items[0]);
        // "0/10" is the kill progress that step22c watches rise.
        assertEquals("0/10", MainScreen.widgets[4].items[1]);
        // findByName fetches the quest's text lines by title.
        String[] text = MainScreen.findByName("Волки в поле", (byte) 0).options;
        assertTrue(text[0], text[0].indexOf("Староста просит") >= 0);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step18_bagShowsTheHeroAndItsEquipment() {
        // Entry 0 of the game menu opens bag -18; rows 1 and 5 of actionLabels hold the name and
        // HP.
        openGameMenuEntry(0, -18);
        String[] rows = MainScreen.actionLabels;
        assertEquals("Hero", rows[1]);
        assertEquals("120/120", rows[5]);
        assertEquals("Меч новичка", GameManager.itemSlots[3][0].label);
        // '*' switches the rows to the equipment list of number and name pairs.
        press('*');
        assertEquals(Arrays.asList("1", "Меч новичка", "2", "Куртка новичка"), Arrays.asList(MainScreen.actionLabels));
        // menuOpen is false only after the second RIGHT_SOFT.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step18a_helpShowsItsTextAndTheItemsReceived() {
        // Tapping 100 px from the right edge and 20 px above the bottom bar opens menu -27;
        // step19b taps the same spot.
        tap(GameScreen.screenWidth - 100, GameScreen.screenHeight - GameScreen.bottomBarHeight - 20);
        awaitMenu(-27);
        // Two DOWNs select the third entry, which opens the help, menu -3.
        press(DOWN, DOWN, FIRE);
        awaitMenu(-3);
        assertTrue(MainScreen.infoLines[0], MainScreen.infoLines[0].startsWith("Левая софт-клавиша"));
        assertEquals(Arrays.asList("@7Меч новичка", "@7уже получил", "@7Куртка новичка", "@7уже получил"),
                Arrays.asList(MainScreen.widgets[42].items));
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step18b_rankingListsTheHeroesByLevelGoldAndAttack() {
        openGameMenuEntry(8, -48);
        assertEquals(Arrays.asList("Hero", "1"), Arrays.asList(MainScreen.widgets[34].items));
        assertEquals(Arrays.asList("Hero", "100"), Arrays.asList(MainScreen.widgets[43].items));
        // Each list pairs the hero with one value: level 1, gold 100, and attack 12 after rank 1.
        assertEquals(Arrays.asList("1", "Hero", "12"), Arrays.asList(MainScreen.widgets[15].items));
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step19_chatLineWithABagItemGoesToTheStandInAndIsEchoed() throws Exception {
        // Key '9' opens the chat menu, -30, and RIGHT moves to the Мир tab.
        press('9');
        awaitMenu(-30);
        press(RIGHT);
        assertEquals("Мир", MainScreen.tabNames[MainScreen.activeTab]);
        press(FIRE);
        // The form's settingsCommand opens the item picker, -17, which lists the bag's slots.
        command(awaitForm(), "settingsCommand");
        awaitMenu(-17);
        // Bag slot [0][0] holds 5 of item "101"; FIRE below attaches it to the line.
        Ability potion = GameManager.itemSlots[0][0];
        assertEquals("101", potion.label);
        assertEquals(5, potion.count);
        press(FIRE);
        MenuForm form = awaitForm();
        ((TextField) form.get(0)).setString("Привет");
        command(form, "okCommand");
        // The sent chat line carries the item label 101 before the text.
        awaitStandInLogged("<- Cchat " + GameManager.playerSprite.label2 + " 0 -1 0 101 0 Привет", 1);
        // The client shows its own line at once in card 0.
        assertEquals("@3Hero:Привет", MainScreen.cardLabels[0][0]);
        await("the stand-in's answer", new Phone() {
            boolean met() {
                return "Рядом никого нет".equals(MainScreen.cardLabels[5][0]);
            }
        });
        // the loudspeaker choice of the Мир tab's form is kept for the next form
        press(FIRE);
        ((ChoiceGroup) get(MenuForm.class, awaitForm(), "soundGroup")).setSelectedIndex(1, true);
        command(awaitForm(), "backCommand");
        awaitMenu(-30);
        press(FIRE);
        // The choice of index 1 made in the earlier form must come back in the next one; it is
        // reset to 0 before leaving.
        ChoiceGroup loudspeaker = (ChoiceGroup) get(MenuForm.class, awaitForm(), "soundGroup");
        assertEquals(1, loudspeaker.getSelectedIndex());
        loudspeaker.setSelectedIndex(0, true);
        command(awaitForm(), "backCommand");
        awaitMenu(-30);
        press(RIGHT_SOFT);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step19a_anotherHerosLineShowsInTheChatAndAPrivateLineReachesTheHeroNamed() throws Exception {
        // OtherHero registers, creates Bori and enters the first map; the finally block closes its
        // connection even when an assertion fails.
        OtherHero bori = new OtherHero("second", "Bori");
        try {
            bori.send("chat " + bori.id + " 0 -1 6 -1 0 tretye"); // from the Вс tab
            await("Bori's line under Мир and Вс", new Phone() {
                boolean met() {
                    // The line shows in card 0 and, with the tab name in front, in card 6.
                    return Arrays.asList(MainScreen.cardLabels[0]).contains("@0Bori:tretye")
                            && Arrays.asList(MainScreen.cardLabels[6]).contains("@3[Мир]@0Bori:tretye");
                }
            });
            press('9');
            awaitMenu(-30);
            assertEquals("Мир", MainScreen.tabNames[MainScreen.activeTab]);
            String shown = ((String[]) get(MainScreen.class, null, "chatView"))[0];
            // The single "Bori" in the shown text shows that the line appears only once in the
            // view.
            assertTrue(shown, shown.endsWith("@0Bori:tretye") && shown.indexOf("Bori") == shown.lastIndexOf("Bori"));
            press(RIGHT_SOFT);
            // The key is pressed until the target is Bori.
            pressUntil("Bori is the target", 35, new Phone() {
                boolean met() {
                    return GameManager.playerSprite.target != null && "Bori".equals(GameManager.playerSprite.target.labelText);
                }
            });
            press(FIRE);
            awaitMenu(-40);
            // The player menu is scrolled until the entry starting with "3" is selected; that
            // entry opens the private-message form.
            while (!MainScreen.widgets[2].getSelectedItem().startsWith("3")) {
                press(DOWN);
            }
            press(FIRE);
            MenuForm form = awaitForm();
            ((TextField) form.get(0)).setString("tolko");
            command(form, "okCommand");
            // Bori's own connection must receive the frame with the private line from Hero.
            bori.await("C=81=N=Hero=CT=@0Hero:tolko=MD=2");
            // The sender's card 2 confirms the private line.
            assertEquals("Вы@1Bori@0 Сказали:@8tolko", MainScreen.cardLabels[2][0]);
        } finally {
            bori.close();
        }
    }

    @Test
    public void step19b_settingsMenuAndThePkButtonChangeTheSavedPkMode() {
        // y is the row 20 px above the bottom bar, where both buttons tapped in this test lie.
        int y = GameScreen.screenHeight - GameScreen.bottomBarHeight - 20;
        tap(GameScreen.screenWidth - 100, y);
        awaitMenu(-27);
        press(FIRE);
        awaitMenu(-55);
        byte pk = GameScreen.systemSettings[0];
        // RIGHT raises the PK mode by one modulo 3; LEFT_SOFT saves it to "SSI" and closes the
        // menu.
        press(RIGHT, LEFT_SOFT);
        assertFalse(GameManager.menuOpen);
        assertEquals((pk + 1) % 3, GameScreen.pkMode);
        assertEquals((pk + 1) % 3, GameUtil.loadRecord("SSI")[0]);
        // The button 60 px from the right lowers the mode back to pk; when pk was 2 the menu gave
        // 0, and the button must give 2 again.
        tap(GameScreen.screenWidth - 60, y);
        assertEquals("the button lowers the mode", pk, GameScreen.pkMode);
        assertEquals(pk, GameUtil.loadRecord("SSI")[0]);
    }

    @Test
    public void step19c_autoFightSetupSendsTheChosenSkill() {
        // Entry 10 opens the auto-fight setup, -45.
        openGameMenuEntry(10, -45);
        int skill = Player.hotkeys[1];
        // RIGHT selects the skill of hotkey 1, FIRE picks it, and LEFT_SOFT sends it in a CHU
        // line.
        press(RIGHT, FIRE, LEFT_SOFT);
        awaitStandInLogged("<- CHU " + GameManager.playerSprite.label2 + " 0 " + skill, 1);
        // skillKeys[0] keeps the chosen skill; step22b reads it.
        assertEquals(skill, MainScreen.skillKeys[0]);
        assertFalse(GameManager.menuOpen);
    }

    @Test
    public void step20_rightArrowWalksTheHeroThroughTheDoorToMap2() {
        // The tap puts the hero on the door's row; x above 230 means it arrived near the right
        // edge.
        tapWorld(250, 230);
        await("the hero on the door's row", new Phone() {
            boolean met() {
                return !GameManager.playerSprite.isSelected && GameManager.playerSprite.getX() > 230;
            }
        });
        // RIGHT from there crosses the door, which sends one changeroom request for "map2|1".
        press(RIGHT);
        awaitMap("map2");
        assertEquals(1, standInLogged("<- Cchangeroom " + GameManager.playerSprite.label2 + " 0 map2|1 "));
        assertEquals("beside the door back", 62, GameManager.playerSprite.getX());
    }

    @Test
    public void step21_fireTargetsAWolfAndTheStandInsHitLowersItsHp() {
        await("the wolves", new Phone() {
            boolean met() {
                // partyCount bounds mapNpcs; any ready wolf will do.
                for (int i = 0; i < GameManager.partyCount; i++) {
                    if (GameManager.mapNpcs[i] != null && GameManager.mapNpcs[i].isReady) {
                        return true;
                    }
                }
                return false;
            }
        });
        press(FIRE);
        assertTrue("fire picks the nearest wolf", GameManager.playerSprite.target instanceof Creature);
        final String hit = "C=43=ID=" + GameManager.playerSprite.label2 + "=TP=1=MID=";
        // FIRE is pressed again and again until an attack gets answered, since one press may not
        // reach a wolf.
        pressUntil("the stand-in answers a hit", FIRE, new Phone() {
            boolean met() {
                return standInLogged(hit) > 0;
            }
        });
        awaitHitShown(hit, 1);
    }

    @Test
    public void step22_skillButtonCastsTheClassSkill() {
        int skill = Player.hotkeys[1];
        // The skill's slot record gets a new timestamp when the skill is cast, and the wait below
        // watches for that.
        final ObjectLayout record = GameManager.playerSprite.slotRecords[GameManager.playerSprite.findSkillSlot(skill)];
        final long before = record.timestamp;
        String cast = "<- Cbattle " + GameManager.playerSprite.label2 + " 1 ";
        int casts = standInLogged(cast), hits = standInLogged("=AT=" + skill + "=HP=");
        // buttonWidth is read by reflection; the tap at 1.5 button widths hits the middle of the
        // second button, and the y value is the middle of the bottom bar.
        int width = ((Integer) get(GameScreen.class, null, "buttonWidth")).intValue();
        // a normal attack may also use a hotkey's skill; the button casts it as a skill (with its cooldown)
        tapUntil("the hero casts the skill", width + width / 2, GameScreen.screenHeight - GameScreen.bottomBarHeight / 2,
                new Phone() {
                    boolean met() {
                        return record.timestamp != before;
                    }
                });
        // A new battle line from the client and a new hit answer with this skill must both follow
        // the cast.
        awaitStandInLogged(cast, casts + 1);
        awaitHitShown("=AT=" + skill + "=HP=", hits + 1);
    }

    @Test
    public void step22b_key7StartsAutoFightWithTheChosenSkill() {
        int skill = MainScreen.skillKeys[0], hits = standInLogged("=AT=" + skill + "=HP=");
        // '7' sets hanging, which is auto fight, and a further hit with the skill chosen in
        // step19c must show.
        press('7');
        assertTrue(GameManager.playerSprite.hanging);
        awaitHitShown("=AT=" + skill + "=HP=", hits + 1);
    }

    @Test
    public void step22c_eachWolfKilledCountsForTheQuest() {
        await("a wolf killed", new Phone() {
            boolean met() {
                // Each "=MD1=1" in the log is one wolf killed.
                return standInLogged("=MD1=1") > 0;
            }
        });
        await("the kills counted", new Phone() {
            boolean met() {
                // The quest's status must match the number of kills in the log; for 3 kills it
                // reads "3/10".
                return GameManager.items[0].status.equals(standInLogged("=MD1=1") + "/10");
            }
        });
    }

    @Test
    public void step23_worldMapTakesTheHeroBackToMap1() {
        // Tapping 24 px in from the top right corner opens world map -44, with its cursor on the
        // current map.
        tap(GameScreen.screenWidth - 24, 24);
        awaitMenu(-44);
        assertEquals("map2", MainScreen.mapNodes.elementAt(MainScreen.mapNodeIndex));
        // LEFT moves to map1 and FIRE travels there, which sends one cwm request.
        press(LEFT, FIRE);
        awaitMap("map1");
        assertEquals(1, standInLogged("<- Ccwm " + GameManager.playerSprite.label2 + " 0 map1 "));
    }

    @Test
    public void step24_logOutSendsQuitAndReturnsToTheLoginMenu() {
        // The id is read first, because logging out clears playerSprite.
        String hero = GameManager.playerSprite.label2;
        press(RIGHT_SOFT);
        awaitMenu(-27);
        // Four DOWNs select "Выход из игры" (leave the game).
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals("Выход из игры", MainScreen.widgets[2].getSelectedItem());
        press(FIRE);
        awaitStandInLogged("<- Cquit " + hero, 1);
        await("the login menu", new Phone() {
            boolean met() {
                return GameScreen.mode == 1 && GameScreen.screenId == 34;
            }
        });
        assertNull(GameManager.playerSprite);
        // After quitting, output and serverEntries are both null.
        assertNull("no link left to poll on", SmsSender.output);
        assertNull(GameScreen.serverEntries);
    }

    @Test
    public void step25_deleteTheHeroAfterTheConfirm() {
        // LEFT_SOFT logs in again; the hero created in step12 is still in slot 0.
        press(LEFT_SOFT);
        awaitScreen(38);
        assertEquals("Hero", GameManager.heroSlots[0].name);
        press(LEFT_SOFT);
        awaitScreen(39);
        // DOWN then LEFT_SOFT on screen 39 asks to delete the hero; the first dialog asks for
        // confirmation.
        press(DOWN, LEFT_SOFT);
        awaitDialog("Уверены,удалить Бойца?");
        press(LEFT_SOFT);
        awaitDialog("删除角色成功");
        assertEquals(1, standInLogged("-> C=63=Err=删除角色成功"));
        assertNull(GameManager.heroSlots[0]);
    }

    @Test
    public void step26_rightSoftKeyOnTheQuitScreenEndsTheGame() {
        // RIGHT_SOFT is pressed again until the login menu is back.
        pressUntil("the login menu", RIGHT_SOFT, new Phone() {
            boolean met() {
                return GameScreen.screenId == 34;
            }
        });
        // Row 7, the last row, leads to screen 28, where RIGHT_SOFT ends the MIDlet.
        moveLoginCursorTo(7);
        press(FIRE);
        awaitScreen(28);
        press(RIGHT_SOFT);
        assertFalse(GameMidlet.started);
        assertNull("the phone runs no MIDlet", MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Waits until the stand-in logged the text that many times, then until the game shows the
     * monster's HP that its last hit answer (code 43) holding the text gave it.
     */
    private static void awaitHitShown(String text, int times) {
        // The text is counted first, so the last matching log line belongs to the hit being
        // awaited.
        awaitStandInLogged(text, times);
        String log = standInLog();
        final Matcher hit = Pattern.compile("MID=(\\d+)=AT=\\d+=HP=[0-9|]*=AHP=(\\d+)")
                .matcher(log.substring(log.lastIndexOf("C=43=", log.lastIndexOf(text))));
        assertTrue(hit.find());
        final int monster = Integer.parseInt(hit.group(1)), hp = Integer.parseInt(hit.group(2));
        await("monster " + monster + " with at most " + hp + " HP", new Phone() {
            boolean met() {
                for (int i = 0; i < GameManager.partyCount; i++) {
                    Creature creature = GameManager.mapNpcs[i];
                    // The check is at most, not equal, because a later hit may lower the HP
                    // further before the poll sees it.
                    if (creature != null && creature.unitId == monster && creature.currentHp <= hp) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void awaitMap(final String name) {
        await("the hero on " + name, new Phone() {
            boolean met() {
                // gameState 1 and mapReady mean the hero is loaded and in play on the named map;
                // the load gets 30000 ms.
                return name.equals(GameManager.currentMapName) && GameManager.gameState == 1 && GameManager.mapReady;
            }
        }, 30000);
    }

    private static void awaitMenu(final int id) {
        await("menu " + id, new Phone() {
            boolean met() {
                // The canvas being current rules out a form or alert shown over the menu.
                return GameManager.menuOpen && MainScreen.mode == id && current() == GameScreen.instance;
            }
        });
    }

    /** Opens the game menu (left soft key) and its entry at index, which opens menu id. */
    private static void openGameMenuEntry(int index, int id) {
        press(LEFT_SOFT);
        awaitMenu(-14);
        // Each DOWN moves the selection one entry down; menu -14 is the game menu.
        while (MainScreen.widgets[2].selected < index) {
            press(DOWN);
        }
        press(FIRE);
        awaitMenu(id);
    }

    private static MenuForm awaitForm() {
        await("a form", new Phone() {
            boolean met() {
                return current() instanceof MenuForm;
            }
        });
        // The form that is current when the wait ends is returned.
        return (MenuForm) current();
    }

    /** Taps the map view at a point of the map, as the player does on the screen. */
    private static void tapWorld(int x, int y) {
        // viewLeft and viewTop are the view's offset on the map; with viewLeft 100, map x 150
        // becomes screen x 50.
        tap(x - GameManager.viewLeft, y - GameManager.viewTop);
    }

    private static MenuForm openRegisterForm() {
        await("the login menu", new Phone() {
            boolean met() {
                // The canvas being current makes sure no alert from an earlier attempt is still
                // showing.
                return GameScreen.screenId == 34 && current() == GameScreen.instance;
            }
        });
        moveLoginCursorTo(3);
        press(FIRE);
        await("the register form", new Phone() {
            boolean met() {
                return current() instanceof MenuForm;
            }
        });
        return (MenuForm) current();
    }

    private static void moveLoginCursorTo(int row) {
        while (GameScreen.menuCursor != row) {
            // Each press moves one row toward the target, so the loop never relies on the wrap
            // shown in step05.
            press(GameScreen.menuCursor < row ? DOWN : UP);
        }
    }

    private static void fill(MenuForm form, String[] values) {
        // The fields are filled in form order: account, password, confirmation.
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    /** Sends the register form filled with the values and waits out the alert that refuses them. */
    private static void refused(String[] values, String alertText) {
        // The screen that is current now is kept, so the test can wait for it to return once the
        // alert times out.
        final Object before = current();
        // The form is built directly instead of being opened from the login menu, so the screen
        // underneath stays current.
        MenuForm form = new MenuForm((byte) 20, null, "register");
        fill(form, values);
        submit(form);
        await("an alert", new Phone() {
            boolean met() {
                return current() instanceof Alert;
            }
        });
        String alert = ((Alert) current()).getString();
        assertTrue(alert, alert.indexOf(alertText) >= 0);
        // The next refused call needs the alert gone before it checks for a new one.
        await("the alert times out", new Phone() {
            boolean met() {
                return current() == before;
            }
        });
    }

    private static void submit(MenuForm form) {
        // The form's okCommand sends the request, as the OK softkey does.
        command(form, "okCommand");
    }
}
