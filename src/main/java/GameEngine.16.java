import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable {


	private static int[][][] squadTable;
	static int[][][] playerStats;
	private static int kickUnit;
	private static int[] kickTargets;
	public static int[][] teamStats;
	private static int[] matchInfo;
	public static int gameMode;
	public static int matchLeg;
	private static int period;
	public static int competition;
	private static int incident;
	private static int fallbackPlayer;
	private static int stateTimer;
	private static int[] foulInfo;
	private static int incidentType;
	public static boolean optionFlag;
	private static int gameState;
	public static boolean teamsSwapped;
	public static char[][] teamNames;
	public static char[][][] playerTexts;
	public static byte[][] playerSlots;
	private static Image lineupPanel;
	private static Image slotHighlight;
	private static Image[] shirtImages;
	private static int[][][] formationSlots;
	private static int lineupTeam;
	private static int lineupLine;
	private static char[] tickerText;
	private static Image crowdImage;
	private static byte[] crowdFrameData;
	private static short[] crowdPositions;
	private static byte[] crowdStates;
	private static byte[] crowdFrames;
	private static int topLineOffset;
	private static int bottomLineOffset;
	private static int tickerMode;
	private static int tickerLevel;
	private static Image tickerIcon;
	private static boolean tickerEnabled;
	private static int tickerFinished;
	private static int tickerScroll;
	private static int tickerDelay;
	private static int tickerTextId;
	private static int tickerTextGroup;
	static String[] checkKeys;
	static long checkOffset;
	static long lineupCheck = -531976851;
	private static long tickerCheck = 456141970;
	private static int overlayCheck = 1610905478;

    /**
     * Draws the text and sprite overlay for the current gameState onto the 176x208 screen. Most
     * branches only pick a messageId, which is loaded from text group 13 and drawn centred at (88,
     * 104) at the end.
     */
    private static void drawOverlay(Graphics graphics) {
        // integrity check: nothing is drawn when the check string does not match
        if (overlayCheck != checksum(checkKeys[12]) - checkOffset) {
            return;
        }
        int fontHeight = TextRenderer.getFontHeight(0);
        int messageId = -1;
        // The clip is reset to the full screen before each draw so that no earlier clip cuts the
        // text.
        graphics.setClip(0, 0, 176, 208);
        if (tickerCheck == checksum(checkKeys[11]) - checkOffset) {
            if (tickerEnabled) {
                int textGroup = 0;
                int textId = -1;
                // Modes 10 and 5 scroll tickerText only when it is non-empty. Other modes scroll
                // tickerText only in state 1048576, period 1, at tickerLevel 2 or higher, and
                // otherwise fall back to the text chosen by tickerTextGroup and tickerTextId.
                if (tickerMode != 10 && tickerMode != 5) {
                    if (gameState == 1048576 && period == 1 && tickerLevel >= 2) {
                        TextRenderer.initScroller(1, tickerText, 0, tickerText.length, 176 - tickerIcon.getWidth() - 8, tickerIcon.getHeight());
                        // Each time tickerDelay passes 30 the scroll advances one step and the
                        // delay restarts. tickerFinished is set once another step would reach
                        // scrollEnd, so tickerScroll stays below scrollEnd.
                        if (tickerDelay > 30) {
                            tickerDelay = 0;
                            if (tickerScroll + TextRenderer.scrollStep < TextRenderer.scrollEnd) {
                                tickerScroll += TextRenderer.scrollStep;
                            } else {
                                tickerFinished = 1;
                            }
                        }
                        int frameY = drawTickerFrame(graphics);
                        TextRenderer.drawScroller(tickerScroll, tickerIcon.getWidth() + 3 + 2, frameY + 2, 1, tickerText, 0, 0, 20);
                    } else {
                        textGroup = tickerTextGroup;
                        textId = tickerTextId;
                    }
                } else if (tickerText != null && tickerText.length > 0) {
                    TextRenderer.initScroller(1, tickerText, 0, tickerText.length, 176 - tickerIcon.getWidth() - 8, tickerIcon.getHeight());
                    if (tickerDelay > 30) {
                        tickerDelay = 0;
                        if (tickerScroll + TextRenderer.scrollStep < TextRenderer.scrollEnd) {
                            tickerScroll += TextRenderer.scrollStep;
                        } else {
                            tickerFinished = 1;
                        }
                    }
                    int frameY = drawTickerFrame(graphics);
                    TextRenderer.drawScroller(tickerScroll, tickerIcon.getWidth() + 3 + 2, frameY + 2, 1, tickerText, 0, 0, 20);
                }
                if (textId >= 0) {
                    int length = TextRenderer.loadText(TextRenderer.textBuffer, 0, textGroup, textId);
                    TextRenderer.initScroller(1, TextRenderer.textBuffer, 0, length, 176 - tickerIcon.getWidth() - 8, tickerIcon.getHeight());
                    if (tickerDelay > 30) {
                        tickerDelay = 0;
                        if (tickerScroll + TextRenderer.scrollStep < TextRenderer.scrollEnd) {
                            tickerScroll += TextRenderer.scrollStep;
                        } else {
                            tickerFinished = 1;
                        }
                    }
                    // Empty text draws no frame, but the scroll position above still advances.
                    if (length > 0) {
                        int frameY = drawTickerFrame(graphics);
                        TextRenderer.drawScroller(tickerScroll, tickerIcon.getWidth() + 3 + 2, frameY + 2, 1, TextRenderer.textBuffer, 0, 0, 20);
                    }
                }
            }
        }
        // Outside state 32 every member is reseeded each frame from two random bits. Values 0 and
        // 1 give state 0, 2 gives state 5 and 3 stays 3, so the crowd animation starts as 0, 5 or
        // 3 with odds 1/2, 1/4 and 1/4.
        if (gameState != 32) {
            int startState;
            switch (startState = GraphicsUtil.nextRandom() & 3) {
                case 0:
                case 1:
                    startState = 0;
                    break;
                case 2:
                    startState = 5;
                    break;
                default:
                    break;
            }
            for (int k = 0; k < crowdStates.length; k++) {
                crowdStates[k] = (byte) startState;
            }
        }
        if (gameState == 32) {
            // The crowd is drawn only while stateTimer <= 50. The player name below is drawn only
            // while stateTimer <= 40.
            if (stateTimer > 50) {
                return;
            }
            // each crowd member has 4 shorts: current x, current y, home x, home y
            for (int n = 0; n < crowdStates.length; n++) {
                if (crowdStates[n] == 0) {
                    crowdPositions[n << 2] = crowdPositions[(n << 2) + 2];
                    crowdPositions[(n << 2) + 1] = crowdPositions[(n << 2) + 3];
                    if (n == 0) {
                        crowdStates[n] = 1;
                    }
                } else if (crowdStates[n] == 1) {
                    // A member rises 3 px per frame until it is more than 15 px above home, then
                    // falls back to home and rises again.
                    crowdPositions[(n << 2) + 1] -= 3;
                    // Each member starts the next one rising after it is 6 px up, so a wave runs
                    // along the row. The modulo keeps the index in range for the last member.
                    if (crowdPositions[(n << 2) + 1] < crowdPositions[(n << 2) + 3] - 6 && crowdStates[(n + 1) % crowdStates.length] == 0) {
                        crowdStates[(n + 1) % crowdStates.length] = 1;
                    }
                    if (crowdPositions[(n << 2) + 1] < crowdPositions[(n << 2) + 3] - 15) {
                        crowdStates[n] = 2;
                    }
                } else if (crowdStates[n] == 2) {
                    crowdPositions[(n << 2) + 1] += 3;
                    if (crowdPositions[(n << 2) + 1] >= crowdPositions[(n << 2) + 3]) {
                        crowdStates[n] = 1;
                    }
                } else if (crowdStates[n] == 3) {
                    // Members are placed one screen width to the right of home. Only member 0
                    // starts sliding, and the others are started by state 4.
                    crowdPositions[n << 2] = (short) (crowdPositions[(n << 2) + 2] + 176);
                    crowdPositions[(n << 2) + 1] = crowdPositions[(n << 2) + 3];
                    if (n == 0) {
                        crowdStates[n] = 4;
                    }
                } else if (crowdStates[n] == 4) {
                    // The shift binds after the subtraction, so this halves the distance to home
                    // each frame: an offset of 176 goes 88, 44, 22 and so on. Within 1 px it snaps
                    // home and hands state 4 to the next member, so members slide in one after
                    // another.
                    crowdPositions[n << 2] = (short) ((crowdPositions[n << 2] - crowdPositions[(n << 2) + 2] << 1) / 4 + crowdPositions[(n << 2) + 2]);
                    if (crowdPositions[n << 2] <= crowdPositions[(n << 2) + 2] + 1) {
                        crowdPositions[n << 2] = crowdPositions[(n << 2) + 2];
                        crowdStates[(n + 1) % crowdStates.length] = 4;
                    }
                } else if (crowdStates[n] == 5) {
                    crowdPositions[n << 2] = crowdPositions[(n << 2) + 2];
                    crowdPositions[(n << 2) + 1] = crowdPositions[(n << 2) + 3];
                    crowdStates[n] = 6;
                } else if (crowdStates[n] == 6) {
                    // The factor is positive left of the middle and negative right of it, so the
                    // row spreads out from the centre and the middle member stays still. With 8
                    // members, member 0 moves 4*3 = 12 px per frame.
                    if (n <= crowdStates.length / 2) {
                        crowdPositions[n << 2] -= (crowdStates.length / 2 - n) * 3;
                    } else {
                        crowdPositions[n << 2] -= (crowdStates.length / 2 - n) * 3;
                    }
                    if (n == 0 && crowdPositions[n << 2] <= 0) {
                        for (int k = 0; k < crowdStates.length; k++) {
                            crowdStates[k] = 7;
                        }
                    }
                } else if (crowdStates[n] == 7) {
                    // This mirrors state 6 to close the row again. Member 0 reaching its home x
                    // flips every member back to state 5.
                    if (n <= crowdStates.length / 2) {
                        crowdPositions[n << 2] += (crowdStates.length / 2 - n) * 3;
                    } else {
                        crowdPositions[n << 2] += (crowdStates.length / 2 - n) * 3;
                    }
                    if (n == 0 && crowdPositions[n << 2] >= crowdPositions[(n << 2) + 2]) {
                        for (int k = 0; k < crowdStates.length; k++) {
                            crowdStates[k] = 5;
                        }
                    }
                }
                int frame = crowdFrames[n] * 6 & 0xff;
                short posX = crowdPositions[n << 2];
                short posY = crowdPositions[(n << 2) + 1];
                GraphicsUtil.drawSpriteFrame(graphics, crowdImage, crowdFrameData, frame, 4, posX, posY);
            }
            if (stateTimer > 40) {
                return;
            }
            // player code: low bit is the team, the rest the slot
            int slot = matchInfo[18] >> 1;
            int team = matchInfo[18] & 1;
            byte playerIndex;
            // A slot of 0 means no player code is set. fallbackPlayer is then decoded the same
            // way, so code 7 gives team 1, slot 3.
            if (slot != 0) {
                playerIndex = playerSlots[matchInfo[18] & 1][matchInfo[18] >> 1];
            } else {
                team = fallbackPlayer & 1;
                playerIndex = playerSlots[fallbackPlayer & 1][fallbackPlayer >> 1];
            }
            // Each player has three entries in playerTexts: index*3 is the name and index*3+1 is
            // the shirt number.
            char[] name = playerTexts[team][playerIndex * 3];
            int length;
            for (length = 0; length < name.length && name[length] != '\0'; length++) {}
            graphics.setClip(0, 0, 176, 208);
            TextRenderer.drawText(graphics, 88, 104 + (fontHeight << 1), 0, name, 0, length, 4, 1);
        } else if (gameState == 8388608) {
            messageId = 15;
        } else if (gameState == 16384) {
            switch (incident) {
                case 256:
                    messageId = 0;
                    break;
                case 1024:
                    messageId = 1;
                    break;
                case 8192:
                    messageId = 2;
                    break;
                case 131072:
                    if (incidentType == 4) {
                        messageId = 19;
                        break;
                    }
                    messageId = 3;
                    break;
                default:
                    break;
            }
            // Modes 3 and 4 show no incident message.
            if (gameMode == 3 || gameMode == 4) {
                messageId = -1;
            }
        } else if (gameState == 16777216) {
            messageId = 17;
        } else if (gameState == 16) {
            switch (period) {
                case 1:
                    if (kickUnit < 1) {
                        messageId = 4;
                    }
                    break;
                case 2:
                    if (kickUnit < 46) {
                        messageId = 5;
                    }
                    break;
                case 3:
                case 4:
                    // The period test matters only for the shared case: period 4 also shows
                    // message 6 while kickUnit is below 16.
                    if (kickUnit < 1 || (kickUnit < 16 && period == 4)) {
                        messageId = 6;
                    }
                    break;
                default:
                    break;
            }
        } else if (gameState == 2) {
            // Line values 7 and -1 show no lineup. lineupTeam must be 0 or 1 because it indexes
            // the per-team tables.
            if (lineupLine != 7 && lineupLine != -1 && lineupTeam < 2) {
                int team = lineupTeam;
                int line = lineupLine;
                if (lineupCheck == checksum(checkKeys[1]) - checkOffset) {
                    graphics.setClip(0, 0, 176, 208);
                    GraphicsUtil.drawRotatedInClipSwapped(graphics, lineupPanel, 10, 50, 78, 88, 0, 0, 0, false);
                    // The two 78-px halves meet at x 88, so together they span x 10 to 166.
                    GraphicsUtil.drawRotatedInClipSwapped(graphics, lineupPanel, 88, 50, 78, 88, 0, 0, 2, false);
                    for (int p = 0; p < 11; p++) {
                        int slotX = formationSlots[team][p][0];
                        int slotY = formationSlots[team][p][1] - 10;
                        if (playerStats[team][p][43] == line || line == 3 && playerStats[team][p][43] >= line) {
                            GraphicsUtil.drawRotatedInClipSwapped(graphics, slotHighlight, slotX - 2, slotY - 2, 27, 23, 0, 0, 0, false);
                        }
                        GraphicsUtil.drawRotatedInClipSwapped(graphics, shirtImages[team], slotX, slotY, 23, 19, 0, 0, 0, false);
                        char[] number = playerTexts[team][formationSlots[team][p][2] * 3 + 1];
                        int digits = 2;
                        // Shirt numbers have one or two digits, and a '\0' in the second place
                        // means one.
                        if (number[1] == '\0') {
                            digits = 1;
                        }
                        TextRenderer.drawText(graphics, slotX + 11, slotY + 4, 1, number, 0, digits, 0, 1);
                        graphics.setClip(0, 0, 176, 208);
                    }
                }
            }
        } else if (gameState != 1073741824) {
            if (gameState == 1 && gameMode == 1) {
                int first = 0;
                if (teamsSwapped) {
                    first = 1;
                }
                int length;
                // The scan has no length bound, so each teamNames entry must contain a '\0'.
                for (length = 0; teamNames[first][length] != '\0'; length++) {}
                char[] topName = new char[length];
                for (int k = 0; k < length; k++) {
                    topName[k] = teamNames[first][k];
                }
                graphics.setClip(0, 0, 176, 208);
                TextRenderer.drawText(graphics, 88 + topLineOffset, 104 - fontHeight, 0, topName, 0, topName.length, 4, 1);
                int otherLength;
                for (otherLength = 0; teamNames[1 - first][otherLength] != '\0'; otherLength++) {}
                char[] bottomName = new char[otherLength];
                for (int k = 0; k < otherLength; k++) {
                    bottomName[k] = teamNames[1 - first][k];
                }
                graphics.setClip(0, 0, 176, 208);
                TextRenderer.drawText(graphics, 88 + bottomLineOffset, 104 + fontHeight, 0, bottomName, 0, bottomName.length, 4, 1);
                messageId = 7;
                // slide the names in, top line first
                if (topLineOffset < -1) {
                    topLineOffset = topLineOffset * 3 / 4;
                } else if (bottomLineOffset > 1) {
                    bottomLineOffset = bottomLineOffset * 3 / 4;
                }
            } else if (gameState == 1048576) {
                if (gameMode == 3) {
                    // In mode 3 a draw gets the same message as a loss.
                    if (teamStats[0][8] > teamStats[1][8]) {
                        messageId = 9;
                    } else {
                        messageId = 11;
                    }
                } else {
                    switch (period) {
                        case 1:
                            messageId = 8;
                            break;
                        case 2:
                            if (teamStats[0][8] > teamStats[1][8]) {
                                messageId = 9;
                                break;
                            }
                            // For a period-2 draw: competition 0 or leg 1 gives message 10,
                            // competitions 1 and 3 give 6, and any other gives 14.
                            if (teamStats[0][8] == teamStats[1][8]) {
                                if (competition != 0 && matchLeg != 1) {
                                    if (competition != 1 && competition != 3) {
                                        messageId = 14;
                                        break;
                                    }
                                    messageId = 6;
                                    break;
                                }
                                messageId = 10;
                                break;
                            }
                            messageId = 11;
                            break;
                        case 3:
                            messageId = 18;
                            break;
                        case 4:
                            if (teamStats[0][8] > teamStats[1][8]) {
                                messageId = 9;
                                break;
                            }
                            if (teamStats[0][8] < teamStats[1][8]) {
                                messageId = 11;
                                break;
                            }
                            // For a period-4 draw, competition 3 gives message 14 and all others
                            // give 10.
                            if (competition == 3) {
                                messageId = 14;
                                break;
                            }
                            messageId = 10;
                            break;
                        default:
                            break;
                    }
                }
            } else if (gameState == 4 && incidentType == 3) {
                // setColor takes 0xRRGGBB, so the card is yellow unless foulInfo[51] is 2, which
                // makes it red.
                int cardColor = 16776960;
                messageId = 12;
                graphics.setColor(0);
                graphics.fillRoundRect(58, 13, 61, 91, 5, 5);
                if (foulInfo[51] == 2) {
                    cardColor = 16711680;
                    messageId = 13;
                }
                graphics.setColor(cardColor);
                graphics.fillRoundRect(59, 14, 59, 89, 5, 5);
            }
        }
        if (messageId >= 0) {
            char[] message;
            TextRenderer.loadText(message = TextRenderer.textBuffer, 0, 13, messageId);
            int length;
            for (length = 0; length < message.length && message[length] != '\0'; length++) {}
            graphics.setClip(0, 0, 176, 208);
            TextRenderer.drawText(graphics, 88, 104, 0, message, 0, length, 4, 1);
        }
    }
}
