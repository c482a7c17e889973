package tortatro;
import java.util.Hashtable;
import java.util.Vector;

public final class Chat {

    static Hashtable cache = new Hashtable(16);
    static byte mode = 0;
    static StringBuffer logBuffer = new StringBuffer();
    static StringBuffer lineBuffer = new StringBuffer();
    static MessageBuilder reader = new MessageBuilder();
    public static String[] names;
    public static String[] slots = new String[10];
    static String[] names2 = null;
    public static Vector events = new Vector(4);

    /**
     * Adds the alt index of each member found, other than the player, to events without
     * duplicates, walking the list from the end. Returns the events size, which includes earlier
     * entries, or -1 when there is no member list.
     */
    public static int collectSelected() {
        if (GameManager.memberIds != null) {
            for (int index = GameManager.memberIds.length; --index >= 0;) {
                int altIndex = findAltIndex(Integer.parseInt(GameManager.memberIds[index]));
                if (altIndex != -1) {
                    Integer boxed = new Integer(altIndex);
                    if (Integer.parseInt(GameManager.memberIds[index]) != GameManager.player.id && !events.contains(boxed)) {
                        events.addElement(boxed);
                    }
                }
            }

            return events.size();
        } else {
            return -1;
        }
    }

    private static void dispatchMessage() {
        String sender = null;
        String text = null;
        int channel = 0;
        String id = null;
        String chatName = null;
        int count = reader.fieldCount();

        // Key/value pairs start at field 2.
        byte keyIndex;
        // Fields come in key/value pairs; with the increment after the reassignment below, each
        // pass advances by two. An odd field count reads one index past the last field for its
        // value.
        for (keyIndex = 2; keyIndex < count; keyIndex = (byte) (keyIndex + 1)) {
            byte valueIndex = (byte) (keyIndex + 1);
            String key = reader.getField(keyIndex);
            String value = reader.getField(valueIndex);
            if (key.equals("N")) {
                sender = value;
            } else if (key.equals("CT")) {
                text = value;
            } else if (key.equals("MD")) {
                channel = Integer.parseInt(value);
            } else if (key.equals("ID")) {
                id = value;
            } else if (key.equals("CH")) {
                chatName = value;
            }

            // Moves to the value index so the loop step lands on the next key; without it every
            // value would also be tested as a key.
            keyIndex = valueIndex;
        }

        if (chatName != null && !chatName.equals("")) {
            // A non-empty chat name is put in front of the text with a colour marker; an empty or
            // missing name leaves the text as it is.
            text = "@9★" + chatName + "★" + text;
        }

        // Channel 6 messages are both shown as a popup message and stored under channel 5, so they
        // never enter a channel 6 list directly.
        if (channel == 6) {
            queueMessage(text);
            addEntry(5, sender, text, id);
        } else {
            addEntry(channel, sender, text, id);
        }

    }

    private static void queueMessage(String message) {
        if (GameManager.currentMessage != null && message != null) {
            // Drops a message identical to the one on screen so it is not shown twice in a row.
            if (GameManager.currentMessage.equals(message)) {
                return;
            }

            GameManager.hasQueuedMessages = true;
            logBuffer.append(message).append("   ");
        }

        GameManager.showMessage(message);
    }

    static void queueNotice(String notice) {
        if (GameManager.currentNotice != null) {
            if (GameManager.currentNotice.equals(notice)) {
                return;
            }

            // Unlike queueNoticeNoGap, a notice already waiting in lineBuffer is not queued again.
            if (lineBuffer.toString().indexOf(notice) != -1) {
                return;
            }

            GameManager.hasQueuedNotices = true;
            lineBuffer.append(notice).append("   ");
            return;
        }

        GameManager.showNotice(notice);
    }

    static void queueNoticeNoGap(String notice) {
        if (GameManager.currentNotice != null) {
            GameManager.hasQueuedNotices = true;
            lineBuffer.append(notice).append("  ");
        } else {
            GameManager.showNotice(notice);
        }

    }

    /**
     * Only acts when GameScreen.state is 3. Stores the entry in its channel list, then, unless the
     * channel is 5, also in the combined list 6 with a coloured channel tag.
     */
    public static void addEntry(int channel, String sender, String text, String id) {
        int slot;
        if (GameScreen.state == 3) {
            if (channel != 5) {
                GameManager.chatTimer = 0;
            }

            for (int index = 0; index < MainScreen.cardLabels[channel].length; ++index) {
                if (MainScreen.cardLabels[channel][index] == null) {
                    MainScreen.cardLabels[channel][index] = text;
                    MainScreen.cardHints[channel][index] = sender;
                    MainScreen.cardCosts[channel][index] = id;
                    MainScreen.buildReversedLines();
                    break;
                }

                // The list is full: drop the oldest entry, compact the three parallel arrays
                // together so text, sender and id stay aligned, and put the new entry in the last
                // slot.
                if (index == MainScreen.cardLabels[channel].length - 1) {
                    MainScreen.cardLabels[channel][0] = null;
                    MainScreen.cardHints[channel][0] = null;
                    MainScreen.cardCosts[channel][0] = null;
                    GameUtil.compactObjects(MainScreen.cardLabels[channel]);
                    GameUtil.compactObjects(MainScreen.cardHints[channel]);
                    GameUtil.compactObjects(MainScreen.cardCosts[channel]);
                    MainScreen.cardLabels[channel][index] = text;
                    MainScreen.cardHints[channel][index] = sender;
                    MainScreen.cardCosts[channel][index] = id;
                    MainScreen.buildReversedLines();
                }
            }

            // Channel 5 entries stay out of the combined list and do not reset the chat timer.
            if (channel == 5) {
                return;
            }

            boolean full = false;
            int filled = 0;

            for (int index = 0; index < MainScreen.cardLabels[6].length; ++index) {
                if (MainScreen.cardLabels[6][index] != null) {
                    ++filled;
                }

                if (filled >= MainScreen.cardLabels[6].length) {
                    full = true;
                    break;
                }
            }

            // When list 6 is full the oldest label is shifted out. Only labels move here, not the
            // hints and costs arrays.
            if (full) {
                MainScreen.cardLabels[6][0] = null;
                slot = 6;

                for (int index = 1; index < MainScreen.cardLabels[6].length; ++index) {
                    MainScreen.cardLabels[6][index - 1] = MainScreen.cardLabels[6][index];
                }

                MainScreen.cardLabels[6][MainScreen.cardLabels[6].length - 1] = null;
            }

            for (slot = 0; slot < MainScreen.cardLabels[6].length; ++slot) {
                if (MainScreen.cardLabels[6][slot] == null) {
                    switch (channel) {
                        case 0:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@3[Мир]").append(text).toString();
                            break;
                        case 1:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@1[Лагерь]").append(text).toString();
                            break;
                        case 2:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@8[Личка]").append(text).toString();
                            break;
                        case 3:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@2[Клан]").append(text).toString();
                            break;
                        case 4:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@5[Команда]").append(text).toString();
                            break;
                        case 5:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@7[Система]").append(text).toString();
                    }

                    MainScreen.cardHints[6][slot] = sender;
                    MainScreen.cardCosts[6][slot] = id;
                    MainScreen.buildReversedLines();
                    break;
                }
            }

            MainScreen.buildDescLines();
            if (MainScreen.mode == -30) {
                if (MainScreen.activeTab == channel) {
                    // While the open tab matches this channel, coins counts the lines added. Below
                    // 20 with the selection included, wrapped lines go to lineOffset until the
                    // page height, (screenHeight - 88) / lineHeight, would be passed, and to
                    // pageIndex after that.
                    if (MainScreen.coins != 0 && MainScreen.coins + MainScreen.getSelectedItemLength() < 20) {
                        slot = GameUtil.wrapColoredText(text, GameScreen.screenWidth - 15).length;
                        if (MainScreen.lineOffset + MainScreen.getSelectedItemLength() + slot > (GameScreen.screenHeight - 88) / GameUtil.lineHeight) {
                            MainScreen.pageIndex += slot;
                        } else {
                            MainScreen.lineOffset += slot;
                        }
                    } else if (MainScreen.coins != 0) {
                        MainScreen.pageIndex += GameUtil.wrapColoredText(text, GameScreen.screenWidth - 15).length;
                    }

                    if (MainScreen.coins != 0 && MainScreen.coins < 19) {
                        ++MainScreen.coins;
                    }

                    // At 19 the counters are reset, so the view returns to its start position.
                    if (MainScreen.coins >= 19) {
                        MainScreen.pageIndex = 0;
                        MainScreen.lineOffset = 0;
                        MainScreen.coins = 0;
                    }

                    MainScreen.updateScrollBar((byte) 2);
                }
            }


        }
    }

    /**
     * Removes the first entry of list 6 and shifts the remaining non-null labels down by one. This
     * relies on the filled entries being packed at the front of the list.
     */
    public static void dropOldestEntry() {
        if (MainScreen.cardLabels[6][0] != null) {
            int count = MainScreen.countNonNull((Object[]) MainScreen.cardLabels[6]);
            GameUtil.wrapColoredText(MainScreen.cardLabels[6][0], GameScreen.screenWidth - 10);
            MainScreen.cardLabels[6][0] = null;
            if (count > 1) {
                for (int index = 1; index < count; ++index) {
                    MainScreen.cardLabels[6][index - 1] = MainScreen.cardLabels[6][index];
                }

                MainScreen.cardLabels[6][count - 1] = null;
            }
        }

    }

}
