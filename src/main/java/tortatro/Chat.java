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
        if (Game.memberIds != null) {
            for (int index = Game.memberIds.length; --index >= 0;) {
                int altIndex = findAltIndex(Integer.parseInt(Game.memberIds[index]));
                if (altIndex != -1) {
                    Integer boxed = new Integer(altIndex);
                    if (Integer.parseInt(Game.memberIds[index]) != Game.player.id && !events.contains(boxed)) {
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
        if (Game.currentMessage != null && message != null) {
            // Drops a message identical to the one on screen so it is not shown twice in a row.
            if (Game.currentMessage.equals(message)) {
                return;
            }

            Game.hasQueuedMessages = true;
            logBuffer.append(message).append("   ");
        }

        Game.showMessage(message);
    }

    static void queueNotice(String notice) {
        if (Game.currentNotice != null) {
            if (Game.currentNotice.equals(notice)) {
                return;
            }

            // Unlike queueNoticeNoGap, a notice already waiting in lineBuffer is not queued again.
            if (lineBuffer.toString().indexOf(notice) != -1) {
                return;
            }

            Game.hasQueuedNotices = true;
            lineBuffer.append(notice).append("   ");
            return;
        }

        Game.showNotice(notice);
    }

    static void queueNoticeNoGap(String notice) {
        if (Game.currentNotice != null) {
            Game.hasQueuedNotices = true;
            lineBuffer.append(notice).append("  ");
        } else {
            Game.showNotice(notice);
        }

    }

    /**
     * Only acts when MainCanvas.state is 3. Stores the entry in its channel list, then, unless the
     * channel is 5, also in the combined list 6 with a coloured channel tag.
     */
    public static void addEntry(int channel, String sender, String text, String id) {
        int slot;
        if (MainCanvas.state == 3) {
            if (channel != 5) {
                Game.chatTimer = 0;
            }

            for (int index = 0; index < GameScreen.cardLabels[channel].length; ++index) {
                if (GameScreen.cardLabels[channel][index] == null) {
                    GameScreen.cardLabels[channel][index] = text;
                    GameScreen.cardHints[channel][index] = sender;
                    GameScreen.cardCosts[channel][index] = id;
                    GameScreen.buildReversedLines();
                    break;
                }

                // The list is full: drop the oldest entry, compact the three parallel arrays
                // together so text, sender and id stay aligned, and put the new entry in the last
                // slot.
                if (index == GameScreen.cardLabels[channel].length - 1) {
                    GameScreen.cardLabels[channel][0] = null;
                    GameScreen.cardHints[channel][0] = null;
                    GameScreen.cardCosts[channel][0] = null;
                    GameUtil.compactObjects(GameScreen.cardLabels[channel]);
                    GameUtil.compactObjects(GameScreen.cardHints[channel]);
                    GameUtil.compactObjects(GameScreen.cardCosts[channel]);
                    GameScreen.cardLabels[channel][index] = text;
                    GameScreen.cardHints[channel][index] = sender;
                    GameScreen.cardCosts[channel][index] = id;
                    GameScreen.buildReversedLines();
                }
            }

            // Channel 5 entries stay out of the combined list and do not reset the chat timer.
            if (channel == 5) {
                return;
            }

            boolean full = false;
            int filled = 0;

            for (int index = 0; index < GameScreen.cardLabels[6].length; ++index) {
                if (GameScreen.cardLabels[6][index] != null) {
                    ++filled;
                }

                if (filled >= GameScreen.cardLabels[6].length) {
                    full = true;
                    break;
                }
            }

            // When list 6 is full the oldest label is shifted out. Only labels move here, not the
            // hints and costs arrays.
            if (full) {
                GameScreen.cardLabels[6][0] = null;
                slot = 6;

                for (int index = 1; index < GameScreen.cardLabels[6].length; ++index) {
                    GameScreen.cardLabels[6][index - 1] = GameScreen.cardLabels[6][index];
                }

                GameScreen.cardLabels[6][GameScreen.cardLabels[6].length - 1] = null;
            }

            for (slot = 0; slot < GameScreen.cardLabels[6].length; ++slot) {
                if (GameScreen.cardLabels[6][slot] == null) {
                    switch (channel) {
                        case 0:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@3[Мир]").append(text).toString();
                            break;
                        case 1:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@1[Лагерь]").append(text).toString();
                            break;
                        case 2:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@8[Личка]").append(text).toString();
                            break;
                        case 3:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@2[Клан]").append(text).toString();
                            break;
                        case 4:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@5[Команда]").append(text).toString();
                            break;
                        case 5:
                            GameScreen.cardLabels[6][slot] = new StringBuffer().append("@7[Система]").append(text).toString();
                    }

                    GameScreen.cardHints[6][slot] = sender;
                    GameScreen.cardCosts[6][slot] = id;
                    GameScreen.buildReversedLines();
                    break;
                }
            }

            GameScreen.buildDescLines();
            if (GameScreen.mode == -30) {
                if (GameScreen.activeTab == channel) {
                    // While the open tab matches this channel, coins counts the lines added. Below
                    // 20 with the selection included, wrapped lines go to lineOffset until the
                    // page height, (screenHeight - 88) / lineHeight, would be passed, and to
                    // pageIndex after that.
                    if (GameScreen.coins != 0 && GameScreen.coins + GameScreen.getSelectedItemLength() < 20) {
                        slot = GameUtil.wrapColoredText(text, MainCanvas.screenWidth - 15).length;
                        if (GameScreen.lineOffset + GameScreen.getSelectedItemLength() + slot > (MainCanvas.screenHeight - 88) / GameUtil.lineHeight) {
                            GameScreen.pageIndex += slot;
                        } else {
                            GameScreen.lineOffset += slot;
                        }
                    } else if (GameScreen.coins != 0) {
                        GameScreen.pageIndex += GameUtil.wrapColoredText(text, MainCanvas.screenWidth - 15).length;
                    }

                    if (GameScreen.coins != 0 && GameScreen.coins < 19) {
                        ++GameScreen.coins;
                    }

                    // At 19 the counters are reset, so the view returns to its start position.
                    if (GameScreen.coins >= 19) {
                        GameScreen.pageIndex = 0;
                        GameScreen.lineOffset = 0;
                        GameScreen.coins = 0;
                    }

                    GameScreen.updateScrollBar((byte) 2);
                }
            }


        }
    }

    /**
     * Removes the first entry of list 6 and shifts the remaining non-null labels down by one. This
     * relies on the filled entries being packed at the front of the list.
     */
    public static void dropOldestEntry() {
        if (GameScreen.cardLabels[6][0] != null) {
            int count = GameScreen.countNonNull((Object[]) GameScreen.cardLabels[6]);
            GameUtil.wrapColoredText(GameScreen.cardLabels[6][0], MainCanvas.screenWidth - 10);
            GameScreen.cardLabels[6][0] = null;
            if (count > 1) {
                for (int index = 1; index < count; ++index) {
                    GameScreen.cardLabels[6][index - 1] = GameScreen.cardLabels[6][index];
                }

                GameScreen.cardLabels[6][count - 1] = null;
            }
        }

    }

}
