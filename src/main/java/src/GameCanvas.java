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
    public static int dialogY;
    public static int scoreH;
    public static boolean musicPaused;
    public static int[] savedValues;
    public static int[] currentValues;
    public static byte activeAnim;
    public static short pendingEffect;
    public static boolean timeUp;
    public static int elapsedTime;
    public static int keyRepeat;
    public static EntityData[] entityList;
    public static byte currentLayer2 = 0;
    public static boolean hasExit;
    public static boolean skipFlag;
    public static int activeCount;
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
    public static byte[] actorFlags = new byte[64];
    public static byte[] actorParam = new byte[64];
    public static int currentMode;

    /**
     * Runs every frame so timers advance, but refreshes the text only when frameCounter is a
     * multiple of 8.
     */
    private static void updateDebugInfo() {
        tickTimers();
        if ((frameCounter & 7) != 0) {
            return;
        }
        if (flags[0]) {
            // fieldP sums frameDelta over the 8 frames, so 80000 / fieldP is ten times the frames
            // per second. For example 8 frames over 400 ms gives 200, shown as "20.0". A zero sum
            // here throws ArithmeticException.
            fieldP += frameDelta;
            int tmp = 80000 / fieldP;
            messages[0] = new StringBuffer().append("FPS : ").append(tmp / 10).append(".").append(tmp % 10).toString();
            fieldP = 0;
        }
        if (flags[1]) {
            System.gc();
            long tmp = Runtime.getRuntime().freeMemory();
            // The part after the dot is the leftover byte count out of 1024, not a decimal
            // fraction: 2560 bytes shows as "2.512".
            messages[1] = new StringBuffer().append("FM : ").append(tmp / 1024L).append(".").append(tmp % 1024L).toString();
        }
        if (flags[2]) {
            long tmp = Runtime.getRuntime().totalMemory();
            messages[2] = new StringBuffer().append("TM : ").append(tmp / 1024L).append(".").append(tmp % 1024L).toString();
        }
    }

    /**
     * Each labelData row is a key sequence; keyBuffer[i] is how far into row i the player has got.
     * Completing a row toggles flags[i] and clears its message when the flag turns off.
     */
    private static void updateAnimations() {
        {
            for (int i = 0; i < 16; i++) {
                if (labelData[i] == null) {
                    continue;
                }
                // The byte at the current position is a key bit index, so a value of 5 tests mask
                // 1 << 5 = 32.
                int tmp = 1 << (int) labelData[i][keyBuffer[i]];
                if (isKeyHeld(tmp)) {
                    keyBuffer[i]++;
                    if ((keyBuffer[i] >= (labelData[i]).length)) {
                        flags[i] = !flags[i];
                        keyBuffer[i] = 0;
                        if ((flags[i] == false)) {
                            messages[i] = null;
                        }
                    }
                } else if (hasPendingKey()) {
                    keyBuffer[i] = 0;
                }
            }
        }
    }

    private static void updateDisplay() {
        updateAnimations();
        updateDebugInfo();
    }

    /**
     * Each non-null message gets its own strip, stacked downwards. Clip and colour are saved first
     * and put back afterwards so the caller's drawing state is unchanged.
     */
    private static void drawDebugOverlay() {
        saveClipState();
        Font f = screenGraphics.getFont();
        int h = 2 + f.getHeight();
        int yy = 0;
        for (int i = 0; i < 16; i++) {
            if (messages[i] == null) {
                continue;
            }
            int w = 2 + f.stringWidth(messages[i]);
            screenGraphics.setClip(0, yy, w, h);
            // -2 is 0xFFFFFFFE, and Graphics uses only the low 24 bits, so the strip is near-white
            // behind black text.
            screenGraphics.setColor(-2);
            screenGraphics.fillRect(0, yy, w, h);
            screenGraphics.setColor(0);
            screenGraphics.drawString(messages[i], 1, yy, Graphics.TOP | Graphics.LEFT);
            yy += h;
        }
        screenGraphics.setColor(savedColor);
        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void saveClipState() {
        savedClipX = screenGraphics.getClipX();
        savedClipY = screenGraphics.getClipY();
        savedClipWidth = screenGraphics.getClipWidth();
        savedClipHeight = screenGraphics.getClipHeight();
        savedColor = screenGraphics.getColor();
    }

    private static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Same result as readUnsignedByte: the byte is read as 0..255.
     */
    private static int readByteValue(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    private static int readU16BE(byte[] data, int offset) {
        return (readUnsignedByte(data, offset) << 8) + readUnsignedByte(data, offset + 1);
    }

    private static int readU16LE(byte[] data, int offset) {
        return readUnsignedByte(data, offset) + (readUnsignedByte(data, offset + 1) << 8);
    }

    /**
     * Shifting the top byte into bit 31 can give a negative int, so the value is signed even
     * though each byte is read unsigned.
     */
    private static int readI32BE(byte[] data, int offset) {
        return (readUnsignedByte(data, offset) << 24)
                + (readUnsignedByte(data, offset + 1) << 16)
                + (readUnsignedByte(data, offset + 2) << 8)
                + readUnsignedByte(data, offset + 3);
    }

    private static int readI32LE(byte[] data, int offset) {
        return (readUnsignedByte(data, offset + 3) << 24)
                + (readUnsignedByte(data, offset + 2) << 16)
                + (readUnsignedByte(data, offset + 1) << 8) + readUnsignedByte(data, offset);
    }

    /**
     * The write helpers return the offset just past the written bytes so calls can be chained.
     */
    private static int writeI32BE(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24 & 0xFF);
        data[offset + 1] = (byte) (value >> 16 & 0xFF);
        data[offset + 2] = (byte) (value >> 8 & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
        return offset + 4;
    }

    private static int writeU16BE(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8 & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
        return offset + 2;
    }

    private static int writeU16LE(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) (value >> 8 & 0xFF);
        return offset + 2;
    }

    /**
     * Stops silently at the first read error, leaving the remaining entries as they were.
     */
    private static void readShorts(short[] values, int offset, DataInputStream input, int count) {
        try {
            for (int i = 0; i < count; i++) {
                values[offset + i] = input.readShort();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The stream gives a record count, and each record holds i shorts. Any failure, including a
     * bad length, gives null instead of an exception.
     */
    private static short[] readShortArray(DataInputStream inputA, int i) {
        short[] array;
        try {
            array = new short[inputA.readInt() * i];
            readShorts(array, 0, inputA, array.length);
            return array;
        } catch (Exception exeption) {
            return null;
        }
    }

    /**
     * The scene on top is deactivated (phase 4) only if it was activated. The new scene then gets
     * phase 0 right away, but phase 5 only on its first update.
     */
    private static void pushScene(int nextState) {
        if (sceneIndex >= 0) {
            if ((stackFlags[sceneIndex] & 0x80000000) != 0) {
                stackFlags[sceneIndex] &= 0x7fffffff;
                processState(sceneIndex, 4);
            }
        }
        // sceneIndex starts at -1 for an empty stack, so the first push fills entry 0.
        // sceneOffsets[k + 1] keeps the dataPos in effect when the scene at depth k was pushed.
        stackFlags[++sceneIndex] = nextState;
        sceneOffsets[(sceneIndex + 1)] = dataPos;
        processState(sceneIndex, 0);
    }

    /**
     * Order matters: deactivate, then cleanup (phase 1) while the scene is still on top, then
     * clear the entry and restore dataPos from before the push. Calling this on an empty stack
     * goes out of bounds.
     */
    private static void popScene() {
        if ((stackFlags[sceneIndex] & 0x80000000) != 0) {
            stackFlags[sceneIndex] &= 0x7fffffff;
            processState(sceneIndex, 4);
        }

        processState(sceneIndex, 1);
        stackFlags[sceneIndex--] = -1;
        dataPos = sceneOffsets[(sceneIndex + 1)];
    }

    /**
     * Replaces the top scene. With pop set, the whole stack is emptied first so changeTo ends up
     * alone at the bottom.
     */
    private static void changeScene(int changeTo, boolean pop) {
        if (sceneIndex >= 0) {
            popScene();
        }
        if (pop) {
            while (sceneIndex >= 0) {
                popScene();
            }
        }
        pushScene(changeTo);
    }

    private static void setScene(int newState) {
        changeScene(newState, false);
    }

    /**
     * Pops until the scene with id index is on top. It never pops entry 0, so the bottom scene
     * stays even if no entry matches.
     */
    private static void popToScene(int index) {
        while (sceneIndex > 0) {
            // The activation bit is masked off so an active scene still matches its id.
            if ((stackFlags[sceneIndex] & 0x7fffffff) == index) {
                break;
            }
            popScene();
        }
    }

    // Calls the handler of scene id op for the given phase.
    private static void runOp(int op, int a, int b) {
        switch (op) {
            case 0:
                handleScene0(a, b);
                return;
            case 1:
                handleScene1(b);
                return;
            case 2:
                handleScene2(b);
                return;
            case 3:
                handleScene3(a, b);
                return;
            case 4:
                handleScene4(b);
                return;
            case 5:
                handleScene5(a, b);
                return;
            case 6:
                handleScene6(a, b);
                return;
            case 7:
                handleScene7(a, b);
                return;
            case 8:
                handleScene8(a, b);
                return;
            case 9:
                handleScene9(b);
                return;
            case 10:
                handleScene10(a, b);
                break;
            case 11:
                handleScene11(a, b);
                return;
            case 13:
                handleScene13(a, b);
                return;
            case 14:
                handleScene14(b);
                return;
            case 15:
                handleScene15(a, b);
                return;
            case 16:
                handleScene16(b);
                return;
            case 17:
                handleScene17(b);
                return;
            case 18:
                handleScene18(a, b);
                return;
            default:
                break;
        }
    }

    // Phases: 0 init, 1 cleanup, 2 update, 3 draw, 4 deactivate, 5 activate, 6 pause, 7 resume.
    public static void processState(int index, int phase) {
        activeGraphics = screenGraphics;
        // Drawing is skipped until the scene's first update has activated it, so a scene is never
        // drawn before phase 5 has run.
        if (phase == 3 && (stackFlags[sceneIndex] & 0x80000000) == 0) {
            return;
        }
        if (phase == 2 && (stackFlags[sceneIndex] & 0x80000000) == 0) {
            stackFlags[sceneIndex] |= 0x80000000;
            processState(index, 5);
        }
        // && binds tighter than ||, so holding any key in mask 393248 resets the timer in every
        // phase. The timer is also reset on init or deactivate of scene 1 or 2.
        if ((phase == 0 || phase == 4)
                && ((stackFlags[sceneIndex] & 0x7fffffff) == 1 || (stackFlags[sceneIndex] & 0x7fffffff) == 2)
                || isKeyHeld(393248)) {
            elapsedTime = 0;
            timeUp = false;
        }
        // The scene handler runs before the shared per-phase work below, so it sees the state as
        // it was before this frame's housekeeping.
        runOp(stackFlags[sceneIndex] & 0x7fffffff, index, phase);
        switch (phase) {
            case 1:
                sceneSelection[index] = -1;
                break;
            case 2:
                handleSelectKey();
                clearBuffers();
                if (!skipFlag) {
                    updateActors(-1);
                }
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
                break;
            case 3: {
                drawSelectionHint();
                int group = 2;
                // Groups are drawn from highest to lowest, 1 then 0, so group 0 ends up on top.
                while (group > 0) {
                    group--;
                    drawSpritesOfGroup(group, true);
                }
                // The soft key labels are redrawn only after softKeysDirty is set. The left label
                // is anchored at x 1 and the right at x 175, both on the 10-pixel strip at y 185.
                if (softKeysDirty) {
                    screenGraphics.setClip(0, 185, 176, 10);
                    if (leftSoftKey != null) {
                        fonts[0].setPalette(softKeyColor);
                        fonts[0].drawText(screenGraphics, leftSoftKey, 1, 195, 36);
                    }
                    if (rightSoftKey != null) {
                        fonts[0].setPalette(softKeyColor);
                        fonts[0].drawText(screenGraphics, rightSoftKey, 175, 195, 40);
                    }
                    softKeysDirty = false;
                    return;
                }
                break;
            }
            case 4:
                currentValues[activeAnim] = savedValues[activeAnim];
                // This replaces the copy on the line above. In modes 6-10 and 23 the value is
                // zeroed instead of restored.
                currentValues[activeAnim] = (currentMode != 6
                        && currentMode != 7
                        && currentMode != 8
                        && currentMode != 9
                        && currentMode != 10
                        && currentMode != 23)
                        ? savedValues[activeAnim] : 0;
                clearKeyState();
                // These handles may be -1; setActorFlag ignores negative slots.
                setActorFlag(bulletX, false);
                setActorFlag(bulletY, false);
                setActorFlag(enemyX, false);
                setActorFlag(enemyY, false);
                setActorFlag(enemyVelX, false);
                setActorFlag(enemyVelY, false);
                setActorFlag(tileOffsetA, false);
                setActorFlag(tileOffsetB, false);
                setActorFlag(playerX, false);
                setActorFlag(playerY, false);
                if (pendingEffect != -1) {
                    setActorHidden(pendingEffect);
                    clearActorBlocking(pendingEffect);
                    pendingEffect = -1;
                    return;
                }
                break;
            case 5:
                releaseSlot(index);
                clearKeyState();
                return;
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
            default:
                break;
        }
    }

    /**
     * Takes the next free slot from the permutation. Returns -1 when all 64 are in use; every
     * actor helper treats a negative slot as no-op.
     */
    private static short spawnActor(Sprite sprite, int layer, int x, int y, int anim, int group, int loopMode,
            boolean option1, boolean option2, int nextAnim, int nextLoopMode, int endEvent, int param) {
        if (activeCount >= 64) {
            return -1;
        }
        short slot = freeSlots[activeCount];
        activeCount++;
        actorVelX[slot] = 0;
        actorVelY[slot] = 0;
        actorAccelX[slot] = 0;
        actorAccelY[slot] = 0;
        actorTimer[slot] = 0;
        actorCounter[slot] = 0;
        actorEventA[slot] = 0;
        actorEventB[slot] = 0;
        // Flags must be zeroed here, because initActor ORs option bits into them.
        actorFlags[slot] = 0;
        actorParam[slot] = 0;
        initActor(slot, sprite, layer, x, y, anim, group, loopMode, option1, option2, nextAnim, nextLoopMode,
                endEvent, param);
        return slot;
    }

    private static short spawnActor(Sprite sprite, int layer, int x, int y, int anim, int group, int loopMode,
            boolean option1) {
        return spawnActor(sprite, layer, x, y, anim, group, loopMode, option1, false, -1, -1, 0, 0);
    }

    private static void initActor(short slot, Sprite sprite, int layer, int x, int y, int anim, int group,
            int loopMode, boolean option1, boolean option2, int nextAnim, int nextLoopMode, int endEvent, int param) {
        if (slot < 0) {
            return;
        }
        lookupImages[slot] = sprite;
        actorLayer[slot] = (byte) layer;
        actorX[slot] = (short) x;
        actorY[slot] = (short) y;
        actorParam[slot] = (byte) param;
        setActorAnimation(slot, anim, 0);
        actorGroup[slot] = (byte) group;
        actorLoopMode[slot] = (byte) loopMode;
        actorFlags[slot] |= option1 ? 1 : 0;
        actorFlags[slot] |= option2 ? 2 : 0;
        // Bit 0x40 is set here, but setActorFlag below clears it, so a new actor starts disabled
        // and dirty.
        actorFlags[slot] |= 0x40;
        actorNextAnim[slot] = (byte) nextAnim;
        actorNextLoopMode[slot] = (byte) nextLoopMode;
        actorEndEvent[slot] = (short) endEvent;
        setActorFlag(slot, false);
    }

    private static void setActorFlag(short slot, boolean enabled) {
        if (slot < 0) {
            return;
        }
        if (enabled) {
            actorFlags[slot] |= 0x40;
        } else {
            actorFlags[slot] &= ~0x40;
        }
        actorFlags[slot] |= 0x20;
    }

    private static void setActorAnimation(short slot, int anim, int frame) {
        if (slot < 0) {
            return;
        }
        actorAnim[slot] = (byte) anim;
        actorFrame[slot] = (byte) frame;
        actorFrameTimer[slot] = 0;
        if (lookupImages[slot] != null) {
            // The frame timer is a byte, so durations over 127 wrap around.
            actorFrameTimer[slot] = (byte) lookupImages[slot].getFrameDuration(anim, frame);
        }
        actorFlags[slot] |= 0x20;
    }

    private static void setActorHidden(short slot) {
        if (slot < 0) {
            return;
        }
        actorFlags[slot] |= 8;
    }

    private static void clearActorBlocking(short slot) {
        if (slot < 0) {
            return;
        }
        actorFlags[slot] &= ~4;
    }

    private static void setActorPosition(short slot, int x, int y) {
        if (slot < 0) {
            return;
        }
        actorX[slot] = (short) x;
        actorY[slot] = (short) y;
    }

    /**
     * index is a position in freeSlots, not a slot id. The removed slot is swapped to just past
     * the in-use range, so order among live actors changes.
     */
    private static void removeActor(int index) {
        if (activeCount > 0) {
            activeCount--;
            short slot = freeSlots[index];
            freeSlots[index] = freeSlots[activeCount];
            freeSlots[activeCount] = slot;
            lookupImages[slot] = null;
        }
    }

    /**
     * Held actors (bit 4) do not advance. A finished actor (bit 8) is marked for removal on the
     * next updateActors pass instead of being animated.
     */
    private static void updateActor(int index) {
        if (index < 0) {
            return;
        }
        int slot = index;
        if ((actorFlags[slot] & 4) == 0) {
            boolean ended = (actorFlags[slot] & 8) != 0;
            if (ended) {
                actorFlags[slot] |= 0x10;
            }
            Sprite sprite = lookupImages[slot];
            if (sprite != null && !ended) {
                int steps = 1;
                stepLoop: while (true) {
                    int remaining = steps;
                    while (remaining > 0) {
                        // When the frame timer runs out, the actor goes to the next frame. At the
                        // end of the animation, loop mode 1 chains to nextAnim once or finishes,
                        // mode 2 wraps to frame 0, and mode 3 holds the last frame. Every end
                        // fires actorEndEvent, except a chained switch. Other modes keep the frame
                        // index past the end.
                        if (--actorFrameTimer[slot] <= 0) {
                            int frame = actorFrame[slot] + 1;
                            byte anim = actorAnim[slot];
                            int frameCount = sprite.getFrameCount((int) anim);
                            actorFlags[slot] |= 0x20;
                            if (frame >= frameCount) {
                                if (actorLoopMode[slot] == 1) {
                                    if (actorNextAnim[slot] != -1) {
                                        byte next = actorAnim[slot] = actorNextAnim[slot];
                                        actorLoopMode[slot] = actorNextLoopMode[slot];
                                        actorNextAnim[slot] = -1;
                                        frame = 0;
                                        actorFrameTimer[slot] = (byte) sprite.getFrameDuration(next, 0);
                                    } else {
                                        actorFlags[slot] |= 8;
                                        enqueueOp(actorEndEvent[slot]);
                                    }
                                } else if (actorLoopMode[slot] == 2) {
                                    frame = 0;
                                    actorFrameTimer[slot] = (byte) sprite.getFrameDuration(anim, 0);
                                    enqueueOp(actorEndEvent[slot]);
                                } else if (actorLoopMode[slot] == 3) {
                                    frame = frameCount - 1;
                                    actorFrameTimer[slot] = (byte) sprite.getFrameDuration(anim, frame);
                                    actorFlags[slot] |= 4;
                                    enqueueOp(actorEndEvent[slot]);
                                }
                                actorFrame[slot] = (byte) frame;
                            } else {
                                // Each frame record is 5 bytes and byte 4 holds flags. Bits 0x10
                                // and 0x20 fire actorEventA and actorEventB on entering that
                                // frame.
                                byte frameFlags = sprite.frameData[(sprite.animFrameStart[anim] + frame) * 5 + 4];
                                if ((frameFlags & 0x10) != 0) {
                                    enqueueOp(actorEventA[slot]);
                                }
                                if ((frameFlags & 0x20) != 0) {
                                    enqueueOp(actorEventB[slot]);
                                }
                                actorFrame[slot] = (byte) frame;
                                actorFrameTimer[slot] = (byte) sprite.getFrameDuration(anim, frame);
                            }
                        }
                        // steps is always 1 here, so this check never triggers and each call
                        // advances at most one tick.
                        if (--remaining > 0 && (actorFlags[slot] & 0xc) != 0) {
                            steps = 0;
                            continue stepLoop;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Removal runs first so removeActor's swap happens before the update loop. An index is not
     * advanced after a removal, because a new slot was swapped into it. group -1 updates every
     * actor.
     */
    private static void updateActors(int group) {
        int idx = 0;
        while (idx < activeCount) {
            short slot = freeSlots[idx];
            if ((actorFlags[slot] & 0x10) != 0) {
                removeActor(idx);
                continue;
            }
            idx++;
        }
        for (int i = 0; i < activeCount; i++) {
            short slot = freeSlots[i];
            if (group == -1 || group == actorGroup[slot]) {
                updateActor(slot);
            }
        }
    }
}
