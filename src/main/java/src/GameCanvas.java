import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int frameCounter = 0;
    public static int frameDelta = 0;
    public static int sceneIndex;
    // Scene ids on the stack; bit 31 marks a scene that has been activated.
    public static int[] stackFlags;
    public static int[] sceneOffsets;
    public static int dataPos;
    public static Sprite[] fonts = new Sprite[2];
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static boolean softKeysDirty;
    public static byte softKeyColor;
    public static byte[] leftSoftKey;
    public static byte[] rightSoftKey;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedColor;
    public static int fieldP = 0;
    public static byte[] keyBuffer = new byte[16];
    public static byte[][] labelData = new byte[16][];
    public static boolean[] flags = new boolean[16];
    public static String[] messages = new String[16];
    public static boolean finished = false;
    public static Graphics activeGraphics;
    public static int currentLevel;
    public static boolean levelStarted;
    public static int cursorIndex;
    public static int cursorCount;
    public static int listOffset;
    public static int listSize;
    public static int pageIndex;
    public static int pageCount;
    public static int textIndex;
    public static int textLength;
    public static int lineIndex;
    public static int lineCount;
    public static int blinkTimer;
    public static int animTimer;
    public static int stateTimer;
    public static boolean textDone;
    public static int selectedOption;
    public static int optionCount;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int menuResult;
    public static int menuStep = 1;
    public static int[] tileFlags;
    public static int currentLayer;
    public static Sprite[] sprites;
    public static short tileOffsetA;
    public static short tileOffsetB;
    public static short playerX;
    public static short playerY;
    public static short enemyX;
    public static short enemyY;
    public static short enemyVelX;
    public static short enemyVelY;
    public static short bulletX;
    public static short bulletY;
    public static int[] sceneSelection;
    public static boolean musicPaused;
    public static int[] savedValues;
    public static int[] currentValues;
    public static byte activeAnim;
    public static int keyRepeat;
    public static EntityData[] entityList;
    public static byte currentLayer2 = 0;
    // Slot permutation: the first activeCount entries are the slots in use.
    public static short[] freeSlots = new short[64];
    public static Sprite[] lookupImages = new Sprite[64];
    public static byte[] actorLayer = new byte[64];
    public static short[] actorX = new short[64];
    public static short[] actorY = new short[64];
    public static byte[] actorAnim = new byte[64];
    public static byte[] actorFrame = new byte[64];
    public static byte[] actorFrameTimer = new byte[64];
    public static byte[] actorGroup = new byte[64];
    public static byte[] actorLoopMode = new byte[64];
    public static short[] actorVelX = new short[64];
    public static short[] actorVelY = new short[64];
    public static short[] actorAccelX = new short[64];
    public static short[] actorAccelY = new short[64];
    public static short[] actorTimer = new short[64];
    public static short[] actorCounter = new short[64];
    public static byte[] actorNextAnim = new byte[64];
    public static byte[] actorNextLoopMode = new byte[64];
    public static short[] actorEndEvent = new short[64];
    public static short[] actorEventA = new short[64];
    public static short[] actorEventB = new short[64];
    // Bits: 1, 2 spawn options, 4 held, 8 finished, 0x10 remove, 0x20 dirty, 0x40 enabled.
        tickTimers();
            case 9:
                handleScene9(b);
                return;
                clearBuffers();
                if (dialogY > 0) {
                    dialogY--;
                    releaseSlot(index);
                }
                if (scoreH > 0) {
                    // At most 75 ms counts per frame, so one long frame cannot use up the
                    // countdown at once. Music paused by phase 6 resumes only when it ends.
                    scoreH -= Math.min(frameDelta, 75);
                    if (scoreH <= 0 && musicPaused) {
                        SoundPlayer.resume(125);
                        musicPaused = false;
                        return;
                    }
                }
            // Pause deactivates the scene and stops sound, and records whether music was playing
            // so resume can restart it.
            case 6:
                if (!musicPaused) {
                    musicPaused = SoundPlayer.isPlaying();
                }
                // musicPaused is only set when it was false, so pausing twice cannot lose a true
                // value.
                processState(index, 4);
                SoundPlayer.stop();
                return;
            case 7:
                // Resume reactivates first, then picks a command for scenes not in the excluded id
                // list, based on level and layer.
                processState(index, 5);
                savedValues[activeAnim] = currentValues[activeAnim];
                if ((stackFlags[sceneIndex] & 0x7fffffff) != 3
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 6
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 11
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 10
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 7
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 1
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 14
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 8
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 18
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 9
                        && (stackFlags[sceneIndex] & 0x7fffffff) != 13
                        && tileFlags[5] != 2) {
                    if (currentLevel != -1) {
                        processCommand(14, 0);
                    } else if (currentLayer == 1) {
                        processCommand(24, 0);
                    } else if (currentLayer != -1) {
                        processCommand(23, 0);
                    }
                }
                if (hasExit) {
                    scoreH = 1000;
                } else if ((stackFlags[sceneIndex] & 0x7fffffff) != 6
                        && !skipFlag
                        && entityList != null
                        && currentLayer2 < entityList.length
                        && entityList[currentLayer2] != null
                        && entityList[currentLayer2].getValue(12) != -1) {
                    SoundPlayer.stop();
                    SoundPlayer.play(entityList[currentLayer2].getValue(12), -1);
                    finished = false;
                }
                dialogY = 4;
                // Scene 10 is updated and drawn at once on resume, so its screen is filled
                // straight away.
                if ((stackFlags[sceneIndex] & 0x7fffffff) == 10) {
                    processState(index, 2);
                    processState(index, 3);
                    return;
                }
                break;
}
