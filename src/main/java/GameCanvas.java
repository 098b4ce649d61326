import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIM midlet;
    public static GameCanvas instance;
    public static Thread base;
    public static Graphics graphics;
    public static boolean timeriv = true;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int[] backPixels;
    public static int frameCounter = 0;
    public static int frameAccumulator = 0;
    public static int frameDelta = 0;
    public static long lastFrameTime = 0L;
    public static boolean limitFrameRate = true;
    public static int gameState;
    public static int[] stateParams;
    public static int[] stateTimers;
    public static byte[] workBuffer;
    public static int stateCounter;
    public static byte[][][] animationData;
    public static byte[][][] moduleData;
    public static byte[] paletteData;
    public static int[] paletteColors;
    public static Sprite[] panels = new Sprite[2];
    public static int prevKeysPressed;
    public static int prevKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static boolean softkeysDirty;
    public static byte softkeyMode;
    public static byte[] rightSoftkeyText;
    public static byte[] leftSoftkeyText;
    public static int menuSelection;
    public static int menuFirstVisible;
    public static int menuItemCount;
    public static int menuX;
    public static int menuY;
    public static int debugSelection = 0;
    public static String[] labelTexts = new String[16];
    public static byte[] labelTypes = new byte[16];
    public static byte[][] labelData = new byte[16][];
    public static boolean[] labelEnabled = new boolean[16];
    public static String[] labelValues = new String[16];
    public static boolean debugVisible = false;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static int overlayWidth;
    public static int overlayHeight;
    public static int[] spriteOffsets;
    public static int[] spriteSizes;
    public static Sprite[] sprites;
    public static short[][][] levelLayers;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerFlags;
    public static Sprite[] tileSprites;
    public static int[] tileCounts;
    public static int[][] tileProperties;
    public static int[] objectTypes;
    public static int[] objectFlags;
    public static short[][][][] objectData;
    public static int[] objectX;
    public static int[] objectY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTarget;
    public static Graphics savedGraphics;
    public static byte[] keyStates;
    public static int selectedItem;
    public static boolean loading;
    public static int loadingStep;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int volume;
    public static boolean interrupted;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static boolean cursorVisible;
    public static long stateStartTime;
    public static Sprite cursorSprite;
    public static Sprite iconSprite;
    public static short currentSound = -1;
    public static long soundStartTime;
    public static short[] eventQueue;
    public static short[] eventParams;
    public static Sprite[] optionSprites;
    public static int[] optionTable;
    public static byte optionCount;
    public static short[] inventoryItems;
    public static short[] inventorySlots;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int popupType;
    public static int popupLines;
    public static int popupScroll;
    public static int popupTextId;
    public static int popupColor;
    public static int popupResult;
    public static byte popupFlags;
    public static byte[] inventoryCounts;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogOpen;
    public static boolean dialogWaiting;
    public static short dialogSpeaker;
    public static short dialogLine;
    public static boolean dialogSkippable;
    public static boolean dialogFinished;
    public static boolean dialogAutoAdvance;
    public static short[] dialogChoices;
    public static short[] caseClueIds;
    public static short[] caseClueStates;
    public static boolean caseSolved;
    public static int sceneId;
    public static int sceneX;
    public static int sceneY;
    public static int sceneWidth;
    public static int sceneHeight;
    public static int sceneScrollX;
    public static int sceneScrollY;
    public static int sceneTargetX;
    public static int sceneTargetY;
    public static int sceneSpeed;
    public static int sceneTimer;
    public static int sceneStep;
    public static int sceneFadeLevel;
    public static int sceneFadeTarget;
    public static int sceneFadeSpeed;
    public static int sceneColor;
    public static boolean sceneReady;
    public static int hotspotIndex;
    public static int hotspotCount;
    public static int hotspotSelected;
    public static int hotspotX;
    public static int hotspotY;
    public static int hotspotWidth;
    public static int hotspotHeight;
    public static int hotspotType;
    public static int hotspotStep = 1;
    public static int hotspotHover;
    public static int hotspotTarget;
    public static int hotspotAction;
    public static int[] hotspotList;
    public static int toolSelected;
    public static int toolCount;
    public static int toolState;
    public static int toolLast;
    public static boolean toolActive;
    public static boolean toolUsed;
    public static byte[][] toolData;
    public static int[] toolIds;
    public static int[][] toolStats;
    public static int zoomX;
    public static int zoomY;
    public static Sprite[] evidenceSprites;
    public static short[] evidenceSlots;
    public static int evidenceCount;
    public static int evidenceFirst;
    public static int evidenceSelected;
    public static Sprite[] characterSprites;
    public static Sprite[] portraitSprites;
    public static Sprite labSprite;
    public static int labState;
    public static boolean labBusy;
    public static short[] labResults;
    public static short[] labQueue;
    public static short[] labProgress;
    public static short[][] labSamples;
    public static boolean analysisRunning;
    public static boolean analysisDone;
    public static boolean analysisFailed;
    public static short[] suspectIds;
    public static short[] suspectStates;
    public static boolean suspectsUnlocked;
    public static byte interrogationRound;
    public static byte interrogationStress;
    public static byte interrogationTrust;
    public static short currentCase;
    public static short currentScene;
    public static short currentSuspect;
    public static short currentWitness;
    public static short currentQuestion;
    public static short currentAnswer;
    public static short pendingScene;
    public static short pendingDialog;
    public static short pendingEvent;
    public static short pendingTextId;
    public static short pendingItem;
    public static short pendingSuspect;
    public static short pendingLocation;
    public static short pendingCutscene;
    public static short currentChapter;
    public static short[][] questionTable;
    public static short[][] answerTable;
    public static int[] eventTriggers;
    public static short eventTriggerCount;
    public static int mapX;
    public static int mapY;
    public static int[] mapNodeX;
    public static int[] mapNodeY;
    public static int mapSelectedNode;
    public static short[] mapLinks;
    public static int transitionTarget;
    public static int transitionTimer;
    public static boolean transitionActive;
    public static int transitionType;
    public static short[][] pathX;
    public static short[][] pathY;
    public static short[][] pathFlags;
    public static int[] pathLength;
    public static int[] pathIndex;
    public static int[] pathTimer;
    public static int[] pathSpeed;
    public static int[] pathOwner;
    public static byte pathCount;
    public static short walkTarget;
    public static byte walkDirection;
    public static byte walkFrame;
    public static int playerX;
    public static int playerY;
    public static int playerDestX;
    public static int playerDestY;
    public static int playerSpeed;
    public static int playerAnim;
    public static int playerTargetObject;
    public static int playerTargetAction;
    public static int[] playerAnimFrames;
    public static int minigameScore;
    public static int minigameTimer;
    public static int minigameLevel;
    public static int minigameState;
    public static short minigameId;
    public static int minigameResult;
    public static boolean minigameActive;
    public static int minigameSteps;
    public static int[][] minigameGrid;
    public static int gridCursorX;
    public static int gridCursorY;
    public static int gridWidth;
    public static int gridHeight;
    public static String messageText;
    public static int messageLines;
    public static int messageScroll;
    public static int[] messageBreaks;
    public static int messageTimer;
    public static int messageId;
    public static int messageX;
    public static int messageY;
    public static boolean messageShown;
    public static int messageColor;
    public static boolean hintShown;
    public static boolean hintPending;
    public static boolean hintBlink;
    public static short hintId;
    public static Sprite hintSprite;
    public static short hintTextId;
    public static int fingerprintId;
    public static int fingerprintMatch;
    public static int fingerprintTarget;
    public static int scanX;
    public static int scanY;
    public static int scanProgress;
    public static int scanTimer;
    public static int scanWidth;
    public static int scanHeight;
    public static int scanSpeed;
    public static int scanStep;
    public static int brushX;
    public static int brushY;
    public static int brushSize;
    public static int brushMaxSize;
    public static int brushPressure;
    public static int brushTarget;
    public static int swabX;
    public static int swabY;
    public static int swabTimer;
    public static int swabState;
    public static int swabCount;
    public static int swabSelected;
    public static short[] sampleSlots;
    public static int microscopeX;
    public static int microscopeY;
    public static int microscopeZoom;
    public static int microscopeFocus;
    public static boolean microscopeActive;
    public static boolean microscopeMatched;
    public static int compareLeft;
    public static int compareRight;
    public static int compareResult;
    public static boolean compareDone;
    public static short compareSampleA;
    public static short compareSampleB;
    public static int reportPage;
    public static int reportPageCount;
    public static short[] caseFacts;
    public static short[] caseFactStates;
    public static short[] caseFactOrder;
    public static short[][] factLinks;
    public static short[][] factTexts;
    public static short[] factCounts;
    public static short[][] profileTexts;
    public static short[][] profileFacts;
    public static short[][] profileItems;
    public static short[] profileCounts;
    public static short[][] timelineEvents;
    public static short[][] timelineTexts;
    public static Cell[][] menuCells;
    public static Cell[][] caseCells;
    public static Cell[][] evidenceCells;
    public static Cell[][] suspectCells;
    public static Cell[][] labCells;
    public static Cell[][] reportCells;
    public static Cell[][] mapCells;
    public static Cell[][] optionCells;
    public static Cell[] slotCells;
    public static byte saveSlot = 0;
    public static short stateFlags;
    public static Sprite fontSprite;
    public static int fontColor;
    public static int fontHeight;
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static boolean redrawScene;
    public static boolean redrawMenu;
    public static boolean redrawText;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static byte[] textFormat;
    public static int[] textOffsets;
    public static byte textAlign;
    public static byte textStyle;
    public static int textLineCount;
    public static int textLineHeight;
    public static int textMaxWidth;
    public static boolean textScrolling;
    public static boolean textComplete;
    public static int typewriterPos;
    public static int typewriterTimer;
    public static int typewriterSpeed;
    public static boolean typewriterActive;
    public static boolean typewriterSkip;
    public static int listFirst;
    public static int listCount;
    public static int listSelected;
    public static int[] listItems;
    public static int[] listValues;
    public static int listScroll;
    public static int listScrollTarget;
    public static int[] listBounds;
    public static boolean arrowUpVisible;
    public static boolean arrowDownVisible;
    public static boolean arrowLeftVisible;
    public static boolean arrowRightVisible;
    public static boolean arrowBlink;
    public static int arrowTimer;
    public static int arrowOffset;
    public static byte gridColumns;
    public static byte gridRows;
    public static int gridSelection;
    public static byte gridPage;
    public static byte gridPageCount;
    public static int[] gridItems;
    public static byte puzzleRows;
    public static byte puzzleColumns;
    public static short[] puzzlePieces;
    public static short[] puzzlePositions;
    public static short[] puzzleRotations;
    public static short[] puzzleSolution;
    public static int puzzleCursor;
    public static int puzzleHeld;
    public static int puzzleMoves;
    public static int puzzleTimer;
    public static int puzzleX;
    public static int puzzleY;
    public static int puzzleState;
    public static boolean puzzleSolved;
    public static boolean puzzleFailed;
    public static boolean tutorialShown;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static short[] progressFlags;
    public static short[] gameFlags;
    public static int gameFlagCount;
    public static short lastLocation;
    public static short lastEvent;
    public static short[][] locationEvents;
    public static boolean[] locationVisited;
    public static boolean locationChanged;
    public static boolean locationLocked;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public static int shakeDecay;
    public static short[] scriptCode;
    public static byte[] scriptData;
    public static int[] scriptStack;
    public static int scriptPc;
    public static int scriptSp;
    public static int scriptWaitId = -1;
    public static int scriptDelay;
    public static short[] actorIds = new short[64];
    public static Sprite[] actorSprites = new Sprite[64];
    public static byte[] actorStates = new byte[64];
    public static short[] actorX = new short[64];
    public static short[] actorY = new short[64];
    public static byte[] actorAnims = new byte[64];
    public static byte[] actorFrames = new byte[64];
    public static byte[] actorFlags = new byte[64];
    public static byte[] actorLayers = new byte[64];
    public static byte[] actorDirections = new byte[64];
    public static short[] actorTargetX = new short[64];
    public static short[] actorTargetY = new short[64];
    public static short[] actorSpeedX = new short[64];
    public static short[] actorSpeedY = new short[64];
    public static short[] actorTimers = new short[64];
    public static short[] actorParams = new short[64];
    public static byte[] actorTypes = new byte[64];
    public static byte[] actorPalettes = new byte[64];
    public static short[] actorWidths = new short[64];
    public static short[] actorHeights = new short[64];
    public static short[] actorScripts = new short[64];
    public static byte[] actorAlpha = new byte[64];
    public static byte[] actorPriority = new byte[64];
    public static byte[] actorVisible = new byte[64];
    public static int[] actorClip = new int[4];
    public static final int[] NO_FRAMES = {};
    public static final int[] NO_OFFSETS = {};
    public static byte[][][] textPages;
    public static short[] textIndex;
    public static short[] textLengths;
    public static int[][] textWidths;
    public static byte[][] textStrings;
    public static boolean textLoaded = false;
    public static boolean textReload = false;
    public static int textBank = -1;
    public static int textBankPending = -1;
    public static int[][] fontWidths;
    public static byte[][] fontMaps;
    public static boolean fontLoaded;
    public static int[][] fontOffsets;
    public static int fontCurrent = -1;
    public static boolean fontOutline = false;
    public static int[] softkeyIcons = {};
    public static int[] fpsSamples = new int[20];
    public static int fpsIndex;
    public static boolean fpsVisible;
    public static int[] memorySamples = new int[200];
    public static int memoryIndex;

    private static boolean containsOption(int i1) {
        for (int i2 = 0; i2 < optionTable.length; i2++) {
            if (i1 == optionTable[i2]) {
                return true;
            }
        }
        return false;
    }

    private static Sprite findOption(int i1) {
        for (int i2 = 0; i2 < optionTable.length; i2++) {
            if (i1 == optionTable[i2]) {
                return optionSprites[i2];
            }
        }
        return null;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        stateParams = new int[16];
        stateTimers = new int[16];
        workBuffer = new byte[256];
        gameState = -1;
        stateCounter = 0;
        toolSelected = -1;
        toolLast = -1;
        toolActive = false;
        savedGraphics = graphics;
        backImage = Image.createImage(176, 195);
        backPixels = new int[34320];
        backGraphics = backImage.getGraphics();
        frameAccumulator = 0;
        Config.init();
        keyStates = new byte[8];
        soundEnabled = true;
        vibrationEnabled = true;
        musicEnabled = true;
        currentCase = -1;
        currentScene = -1;
        eventQueue = new short[64];
        eventParams = new short[64];
        inventorySlots = new short[12];
        inventoryCounts = new byte[12];
        hotspotSelected = -1;
        hotspotHover = -1;
        hotspotTarget = -1;
        hotspotAction = -1;
        hotspotList = new int[12];
        toolIds = new int[4];
        toolStats = new int[3][5];
        slotCells = new Cell[4];
        for (int i1 = 0; i1 < 4; i1++) {
            slotCells[i1] = new Cell();
            slotCells[i1].setCount(13);
        }
        evidenceSlots = new short[4];
        evidenceFirst = 0;
        evidenceSelected = 0;
        characterSprites = new Sprite[13];
        portraitSprites = new Sprite[8];
        suspectIds = new short[3];
        suspectStates = new short[3];
        suspectsUnlocked = false;
        optionSprites = new Sprite[1];
        optionTable = new int[1];
        optionCount = 0;
        fillArray(suspectIds, -1);
        currentSuspect = -1;
        currentWitness = -1;
        pendingScene = -1;
        pendingDialog = -1;
        pendingLocation = -1;
        pendingCutscene = -1;
        pendingEvent = -1;
        pendingTextId = -1;
        pendingItem = -1;
        pendingSuspect = -1;
        selectedItem = -1;
        locationLocked = false;
        messageText = null;
        labResults = new short[17];
        hintId = 0;
        labQueue = new short[3];
        for (int i1 = 0; i1 < labQueue.length; i1++) {
            labQueue[i1] = 0;
        }
        labProgress = new short[4];
        for (int i1 = 0; i1 < 4; i1++) {
            labProgress[i1] = 0;
        }
        labSamples = new short[3][4];
        for (int i1 = 0; i1 < 3; i1++) {
            for (int i2 = 0; i2 < 4; i2++) {
                labSamples[i1][i2] = 0;
            }
        }
        sampleSlots = new short[6];
        for (int i1 = 0; i1 < sampleSlots.length; i1++) {
            sampleSlots[i1] = -1;
        }
        scanProgress = 0;
        scanTimer = 0;
        transitionTarget = -1;
        transitionTimer = 0;
        swabSelected = -1;
        tutorialShown = false;
        tutorialActive = false;
        tutorialDone = false;
        eventTriggers = new int[16];
        for (int i1 = 0; i1 < eventTriggers.length; i1++) {
            eventTriggers[i1] = -1;
        }
        eventTriggerCount = 0;
        mapNodeX = new int[28];
        mapNodeY = new int[28];
        mapSelectedNode = -1;
        initMapNodes();
        pathX = new short[4][64];
        pathY = new short[4][64];
        pathFlags = new short[4][64];
        pathLength = new int[4];
        pathIndex = new int[4];
        pathTimer = new int[4];
        pathSpeed = new int[4];
        pathOwner = new int[4];
        pathCount = 0;
        walkTarget = -1;
        playerTargetObject = -1;
        playerTargetAction = -1;
        playerAnimFrames = new int[13];
        minigameResult = -1;
        messageId = -1;
        fingerprintId = -1;
        hintShown = false;
        hintBlink = false;
        fingerprintMatch = -1;
        fingerprintTarget = -1;
        brushTarget = -1;
        brushSize = 7;
        brushMaxSize = 7;
        minigameId = -1;
        compareSampleA = -1;
        compareSampleB = -1;
        reportPage = 0;
        fontColor = 0;
        textFormat = new byte[60];
        textOffsets = new int[60];
        textScrolling = false;
        listBounds = new int[2];
        listSelected = 0;
        listItems = null;
        listValues = null;
        listScroll = 0;
        listScrollTarget = 0;
        gridColumns = 4;
        gridRows = 6;
        gridSelection = -1;
        gridPageCount = 0;
        gridPage = 0;
        puzzlePieces = new short[4];
        puzzlePositions = new short[8];
        puzzleRotations = new short[4];
        puzzleSolution = new short[12];

        // Set every state flag except bit 0x100.
        stateFlags |= 0xffff;
        stateFlags &= ~0x100;
        gameFlags = new short[224];
        gameFlagCount = 0;
        lastLocation = -1;
        lastEvent = -1;
        caseFacts = new short[25];
        caseFacts[0] = 0;
        caseFacts[1] = 0;
        caseFacts[2] = 0;
        caseFacts[3] = 0;
        caseFacts[4] = 0;
        caseFacts[5] = 0;
        caseFactStates = new short[25];
        caseFactStates[0] = 0;
        caseFactStates[1] = -1;
        caseFactStates[2] = -1;
        caseFactStates[3] = -1;
        caseFactStates[4] = 0;
        caseFactStates[5] = -1;
        caseFactStates[6] = -1;
        dialogChoices = new short[2];
        caseClueIds = new short[25];
        caseClueStates = new short[25];
        for (int i1 = 0; i1 < 25; i1++) {
            caseClueIds[i1] = -1;
            caseClueStates[i1] = -1;
        }

        loadResources();
        changeState(4);
        initDebugEntries();
    }

    public final synchronized void showNotify() {
        clearKeys();
        midlet.startApp();
    }

    public final void hideNotify() {
        clearKeys();
        midlet.pauseApp();
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (base != null) {
            Thread.yield();
            long l1;
            // Skip the frame while paused or until about 31 ms have passed.
            if (timeriv || limitFrameRate && (l1 = System.currentTimeMillis() - lastFrameTime) >= 0L && l1 < 31L) {
                continue;
            }
            repaint();
            serviceRepaints();
            if (Config.exitRequest != null) {
                base = null;
                break;
            }
        }
        Object released = null;
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        if (timeriv) {
            return;
        }
        long l1;
        frameDelta = (int) ((l1 = System.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = l1;
        prevKeysPressed = keysPressed;
        prevKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        beginFrame();
        graphics = null;
        processState(gameState, 2);
        graphics = g;
        processState(gameState, 3);
        endFrame();

        // Count one game tick for every 83 ms of accumulated time.
        frameAccumulator += frameDelta;
        if (frameAccumulator > 83) {
            frameAccumulator -= 83;
            frameCounter++;
            return;
        }
        if (frameAccumulator < 0) {
            frameAccumulator = 0;
        }
    }

    private static void setMultiL(int i1, int i2) {
        byte[] abyte0 = (short) i1 != -1 ? loadText((short) i1) : null;
        byte[] abyte1 = (short) i2 != -1 ? loadText((short) i2) : null;
        if (rightSoftkeyText != abyte0 || leftSoftkeyText != abyte1) {
            softkeysDirty = true;
        }
        rightSoftkeyText = abyte1;
        leftSoftkeyText = abyte0;
    }

    private static void setDebugEntry(int index, byte[] array, String string) {
        labelTexts[index] = string;
        labelData[index] = array;
    }

    private static void initDebugEntries() {
        setDebugEntry(0, new byte[]{}, "Fps Counter");
        setDebugEntry(1, new byte[]{}, "Free memory");
        setDebugEntry(2, new byte[]{}, "Total memory");
        debugSelection = 0;
        updateDebugEntries();
        int index = 0;
    }
}
