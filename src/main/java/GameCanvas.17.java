import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[][][] tileChunks;         // indexed as [index >> 8][index & 0xFF]
    public static byte[][][] mapLayers2;         // cached resource groups, one per data file
    public static byte[] byteBuffer;             // resource id -> data file number (from info.bar)
    public static int[] keyIds;                  // resource id -> entry inside its data file (from info.bar)
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth2;
    public static int clipX;
    public static int bonusTimer;
    public static boolean needsRedraw;
    public static int cellCount;
    public static int optionCount;
    public static int pendingCount;
    public static int stepCount;
    public static int[] cellTypes;
    public static int viewHeight;
    public static int gameState2;
    public static boolean hasKey;
    public static boolean autoMode;
    public static boolean canMove;
    public static int cameraX3;
    public static int cameraY6;
    public static int cameraZ;
    public static short[] cursorPos;
    public static int bannerTimer;
    public static short lastCode;
    public static boolean inputHeld;
    public static int bannerY;
    public static int bannerX;
    public static int clipW;
    public static int anchorX;
    public static int anchorY;
    public static int clipBase;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static boolean repaintNeeded;
    public static int tickCounter;
    public static int currentLayer;
    public static byte[][] chunkTable;
    public static Sprite[] spriteArray;
    public static Sprite[] buttons;
    public static boolean dimmed;
    public static byte cursorRow2;
    public static int[] actionTargets;
    public static int[] dirtyFlags;
    public static int[] selectionIndices;
    public static byte activeAnim;
    public static int selectedIndex;
    public static int clipH;
    public static int bkPhase;
    public static int blPhase;
    public static int bmPhase;
    public static int bxMask;
    public static Cell[][] actorsA;
    public static Cell[] entityList;
    public static byte currentLayer2 = 0;
    public static short[][] commandTable;

    private static void updateScene(int phase) {
        int i;
        if (phase == 2) {
            actorsA[currentLayer2][9].setState(5, 5);
            actorsA[currentLayer2][10].setState(5, 8);
            // When the pending operation completes, the view is reset and the key checks are
            // skipped for this tick.
            if (runPendingOp(20)) {
                resetView();
            } else if (isKeysTriggered(2064)) {
                actorsA[currentLayer2][9].setState(5, 7);
                actorsA[currentLayer2][9].reset();
                actorsA[currentLayer2][10].setState(5, 9);
                actorsA[currentLayer2][10].reset();
                applyBonus(-2);
            } else if (isKeysTriggered(8256)) {
                actorsA[currentLayer2][9].setState(5, 6);
                actorsA[currentLayer2][9].reset();
                actorsA[currentLayer2][10].setState(5, 10);
                actorsA[currentLayer2][10].reset();
                applyBonus(2);
            }
            updateInput();
            refreshLayout();
            updateAutoPlay();
            updateCursor();
            stepScripts();
        } else if (phase == 3) {
            drawLayer(0);
            refreshPanels();
            if (canMove) {
                setupClip(11, 0, 0);
            }
        } else if (phase == 0) {
            // levelOffsets gives the level's start in levelData, where a four-byte offset is read
            // first and then skipped.
            dataPos = levelOffsets[levelIndex];
            currentLayer = readOffset(levelData, dataPos);
            dataPos += 4;
            actorsA[currentLayer2][9].setState(6, 0);
            actorsA[currentLayer2][10].setState(6, 0);
            selectedIndex = -1;
        } else {
            if (phase == 1) {
                repaintNeeded = false;
            } else if (phase == 5) {
                setBounds(0, 24, 176, 144);
                clearBanner();
                initScroll();
                i = entityList[currentLayer2].getValue(4);
                startMove(i, entityList[currentLayer2].getValue(5));
                // Keeps only the top four bits (mask 61440) and sets the rest to 1120.
                bxMask = ((bxMask & 61440) + 1120) / 1;
                clipOffsetX = 0;
                clipOffsetY = anchorY;
                beginMove(154, 110);
                setupMap();
                autoMode = true;
                canMove = true;
                setPanelRect(5897, 5, entityList[currentLayer2].getValue(8), entityList[currentLayer2].getValue(9));
                actorsA[currentLayer2][9].setState(6, 6);
                actorsA[currentLayer2][10].setState(6, 6);
                selectSlots(entityList[currentLayer2].getValue(10), entityList[currentLayer2].getValue(11));
            } else if (phase == 4) {
                repaintNeeded = false;
                actorsA[currentLayer2][9].setState(6, 0);
                actorsA[currentLayer2][10].setState(6, 0);
            }
        }
    }

    /**
     * The sounds are decoded while group 16 is cached, so each loadSound reads from memory rather
     * than reopening the file, and the group is released at the end.
     */
    private static void loadSounds() {
        loadResourceGroup(16);
        SoundPlayer.loadSound(125);
        SoundPlayer.loadSound(126);
        SoundPlayer.loadSound(127);
        SoundPlayer.loadSound(128);
        SoundPlayer.loadSound(129);
        SoundPlayer.loadSound(130);
        SoundPlayer.loadSound(131);
        SoundPlayer.loadSound(132);
        SoundPlayer.loadSound(133);
        SoundPlayer.loadSound(134);
        SoundPlayer.loadSound(135);
        SoundPlayer.loadSound(136);
        SoundPlayer.loadSound(137);
        unloadResourceGroup(16);
    }

    private static void handleAction(int index, int phase) {
        int NumP6;
        int packed;
        if (phase != 2) {
            if (phase == 3) {
                activeAnim = 0;
                setupClip(actionTargets[index], 0, 0);
            } else if (phase == 0) {
                queueRecord(7);
            } else if (phase == 5) {
                buildNodes(0, 2565, 0);
                // Bit 0 mirrors whether sound is enabled, and bit 2 is always set.
                cursorRow2 = (byte) ((SoundPlayer.enabled ? 1 : 0) | 4);
            }
        } else if (isKeyHeld(4352)) {
            if (moveSelection(selectionIndices[activeAnim] + 1, false)) {
                loadSlotRect(7, 2);
                dirtyFlags[7] = dirtyFlags[7] | 4;
            }
        } else if (isKeyHeld(1028)) {
            if (moveSelection(selectionIndices[activeAnim] - 1, false)) {
                loadSlotRect(7, 2);
                dirtyFlags[7] = dirtyFlags[7] | 4;
            }
        } else if (isKeyHeld(393248) && (NumP6 = findEntry(0)) != -1) {
            // Each command table row takes four shorts per entry, so entry n starts at n * 4, and
            // the two shorts after the first two are passed to processCommand.
            packed = 0 | ((NumP6 * 4) & 65535) / 1;
            processCommand(commandTable[(packed & -65536) >> 16][(packed & 65535) + 2], commandTable[(packed & -65536) >> 16][(packed & 65535) + 3]);
        }
    }

    /**
     * Sets the key in both the pressed-edge mask and the held mask.
     */
    public final void keyPressed(int keyCode) {
        int mask;
        mask = keyToMask(keyCode);
        clipX = clipX | mask;
        viewWidth2 = viewWidth2 | mask;
    }

    /**
     * Records the released key in its own mask and clears it from the held mask, so press and
     * release edges both survive a key that is tapped between ticks.
     */
    public final void keyReleased(int keyCode) {
        int mask;
        mask = keyToMask(keyCode);
        bonusTimer = bonusTimer | mask;
        viewWidth2 = viewWidth2 & (mask ^ -1);
    }

    private static boolean isKeysTriggered(int keyType) {
        if ((scrollY & keyType) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasPendingKey() {
        if (scrollX != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isKeyHeld(int mask) {
        if ((scrollX & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every key mask, which drops held keys and any press or release edges not yet
     * consumed.
     */
    private static void clearKeyState() {
        scrollX = 0;
        scrollY = 0;
        viewWidth2 = 0;
        clipX = 0;
        bonusTimer = 0;
    }

    // Maps a raw key code (digits, soft keys, then game actions) to an input bit mask.
    private int keyToMask(int keyCode) {
        int gameAction;
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == 42) {
            return 32768;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 65536;
        }
        // Key codes 6 and 7 are handled here, before getGameAction, and match the left and right
        // soft-key masks.
        if (keyCode == 6) {
            return 131072;
        }
        if (keyCode != 7) {
            // An unmapped code falls back to its raw value, so '#' and '*' can still match 35 and
            // 42.
            if ((gameAction = getGameAction(keyCode)) == 0) {
                gameAction = keyCode;
            }
            if (gameAction == 1) {
                return 1024;
            }
            if (gameAction == 2) {
                return 2048;
            }
            if (gameAction == 6) {
                return 4096;
            }
            if (gameAction == 5) {
                return 8192;
            }
            if (gameAction == 8) {
                return 262144;
            }
            if (gameAction == 35) {
                return 16384;
            }
            if (gameAction == 42) {
                return 32768;
            }
            return 0;
        }
        return 65536;
    }

    private static DataInputStream openResource(String file) {
        return new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(file).toString()));
    }

    private static void loadIndex() {
        try {
            DataInputStream info;
            info = openResource("info.bar");
            // The index layout is an unsigned-byte count of data files, an int count of resources,
            // then one packed int per resource.
            mapLayers2 = new byte[info.readUnsignedByte()][][];
            byteBuffer = new byte[info.readInt()];
            keyIds = new int[byteBuffer.length];
            for (int i = 0; i < byteBuffer.length; i++) {
                int value = info.readInt();
                // The top byte holds the data file number with its high bit masked off, and the
                // low 24 bits hold the entry number, so 0x05000012 means file 5, entry 18.
                byteBuffer[i] = (byte) ((value >> 24) & 127);
                keyIds[i] = value & 16777215;
            }
            info.close();
        } catch (Exception e) {
        }
    }

    private static DataInputStream openDataFile(int index) {
        // Prefixing "00" and keeping the last three characters pads to three digits, so 7 becomes
        // "007", but this is only right for 0 to 999.
        String s1 = new StringBuffer().append("00").append(index).toString();
        s1 = s1.substring(s1.length() - 3, s1.length()); // pad to three digits, e.g. 12 -> 012
        return openResource(new StringBuffer().append("data").append(s1).append(".bar").toString());
    }

    private static DataInputStream openDataStream(int id) {
        byte[] data = readResource(id);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static byte[] readResource(int index) {
        int i;
        // The data file starts with an entry count, which is read and ignored; each entry after it
        // is a length-prefixed byte block.
        i = keyIds[index];
        byte[] buffer;
        buffer = null;
        // When the file's group is already cached, the entry comes from memory and no stream is
        // opened.
        if (mapLayers2[byteBuffer[index]] == null) {
            DataInputStream stream = openDataFile(byteBuffer[index]);
            try {
                stream.readInt();

                // skip the entries stored before the wanted one
                while (--i >= 0) {
                    stream.skip(stream.readInt());
                }
                stream.readFully((buffer = new byte[stream.readInt()]));
                stream.close();
            } catch (Exception e) {
            }
            // Stays null if opening or reading the data file throws, since the exception is
            // swallowed.
            return buffer;
        } else {
            return mapLayers2[byteBuffer[index]][i];
        }
    }

    private static void loadResourceGroup(int groupId) {
        DataInputStream stream;
        // Loading an already cached group does nothing, so repeated calls never reread the file.
        if (mapLayers2[groupId] == null) {
            stream = openDataFile(groupId);
            try {
                mapLayers2[groupId] = new byte[stream.readInt()][];
                for (int i = 0; i < mapLayers2[groupId].length; i++) {
                    mapLayers2[groupId][i] = new byte[stream.readInt()];
                    stream.readFully(mapLayers2[groupId][i]);
                }
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * This drops the cache entry, and later readResource calls for that group go back to reading
     * from the file.
     */
    private static void unloadResourceGroup(int groupId) {
        mapLayers2[groupId] = null;
    }

    /**
     * The index packs a chunk number in the bits above 8 and a slot in the low 8 bits, so 0x0203
     * is chunk 2, slot 3, and null is returned when the table or that chunk is not loaded.
     */
    private static byte[] getTileChunk(int index) {
        if (tileChunks == null) {
            return null;
        } else if (tileChunks[index >> 8] == null) {
            return null;
        } else {
            return tileChunks[index >> 8][index & 255];
        }
    }

    /**
     * The argument here is a chunk number, not a packed index as in getTileChunk.
     */
    private static void unloadTileChunk(int index) {
        tileChunks[index] = null;
    }
}
