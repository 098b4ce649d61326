import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose screens are state handlers called with a phase: 0 enter, 1 leave, 2 update, 3
 * draw, 4 suspend, 5 resume.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIM midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static boolean appPaused = true;
    // Set by the MIDlet: the game thread runs phase 6 (pause) of the state on top between frames,
    // and phase 7 (resume) at the start of the next frame drawn.
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static Image image;
    public static Graphics bufferGraphics;
    public static int[] pixelBuffer;
    public static int frameCounter = 0;
    public static int frameAccumulator = 0;
    public static int frameDelta = 0;
    public static long lastFrameTime = 0L;
    public static boolean limitFrameRate = true;
    public static int sceneIndex;
    public static int[] sceneStack;
    public static int[] sceneArgStarts;
    public static byte[] sceneArgs;
    public static short[][][][] animationFrames;
    public static int dataPos;
    public static byte[][][] textBanks;
    public static byte[][][] dataFileCache;
    public static byte[] resourceFiles;
    public static int[] resourceEntries;
    public static Sprite[] fonts = new Sprite[2];
    public static int currentState;
    public static int nextState;
    public static int menuIndex;
	public static int screenHeight;
    public static int framePressedKeys;
    public static int frameHeldKeys;
    public static int keysHeld;
    public static int keysPressed;
    public static int releasedKeys;
    public static boolean needsRedraw;
    public static int cellCount;
    public static Image backgroundImg;
    public static int imgWidth;
    public static int imgHeight;
    public static byte softKeyColor;
    public static byte[] leftSoftKey;
    public static byte[] rightSoftKey;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedColor;
    public static int fpsMillis = 0;
    // Frames painted since the frame rate was last shown.
    public static int fpsFrames;
    public static String[] labelTexts = new String[16];
    public static byte[] debugKeyProgress = new byte[16];
    public static byte[][] debugKeySequences = new byte[16][];
    public static boolean[] debugOptionActive = new boolean[16];
    public static String[] messages = new String[16];
    public static boolean debugVisible = false;
    public static Image bufferImage;
    public static Graphics bufferImageGraphics;
    public static int bufferWidth;
    public static int[] layerWidth;
    public static int[][] grid;
    public static int cameraY6;
    public static int cameraZ;
    public static short[] cursorPos;
    public static int bannerTimer;
    public static short lastCode;
	public static int textScroll;
    public static int bufferHeight;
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
    public static byte[][] chunkTable;
    public static int cameraTarget;
    public static Graphics overlayGraphics;
    public static byte[] saveData;
    public static int currentLevel;
    public static boolean levelStarted;
    public static int cursorIndex;
    public static int cursorCount;
    public static int listOffset;
    public static int listSize;
    public static int pageIndex;
    public static int pageCount;
    public static boolean loading;
    public static int loadingStep;
    public static boolean soundEnabled;
	public static byte languageIndex;
    public static boolean topPanelShown;
    public static int modeIndex;
    public static boolean bottomBarShown;
    public static int cameraX3;
    public static int volume;
    public static boolean interrupted;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static boolean cursorVisible;
    public static long stateStartTime;
    public static Sprite cursorSprite;
	public static boolean cursorLocked;
	public static boolean difficultyUnlockAllowed;
    public static Sprite iconSprite;
    public static short currentSound = -1;
    public static long soundStartTime;
    public static short[] valueStack;
    public static short[] eventParams;
    public static Sprite[] cachedSprites;
    public static int[] spriteCacheIds;
    public static byte cacheSlot;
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
    public static int dialogBoxX;
    public static int dialogBoxY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogOpen;
    public static boolean dialogWaiting;
    public static short dialogSpeaker;
    public static short dialogLine;
	public static int dialogChar;
	public static int dialogTimer;
	public static long lastTickTime;
	public static short[] dialogBuffer;
	public static int loadStep;
	public static int loadTotal;
    public static boolean dialogSkippable;
    public static boolean dialogFinished;
    public static boolean dialogAutoAdvance;
    public static short[] softkeyActions;
    public static short[] markerTypes;
    public static short[] markerIds;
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
    public static int currentLocation;
	public static int pointerX;
	public static int pointerY;
    public static int toolCount;
    public static int toolState;
    public static int activeEffectId;
    public static boolean skipDraw;
    public static boolean toolUsed;
    public static byte[][] toolData;
    public static int[] buttonRect;
    public static int[][] viewSnapshots;
    public static int zoomX;
    public static int zoomY;
    public static Sprite[] evidenceSprites;
    public static short[] evidenceSlots;
    public static int evidenceCount;
    public static int evidenceFirst;
    public static int evidenceSelected;
    public static Sprite[] buttons;
    public static boolean dimmed;
    public static Sprite[] dialogs;
    public static Sprite labSprite;
    public static int labState;
    public static boolean labBusy;
    public static short[] stats;
    public static short[] completedDifficulties;
    public static short[] scoreValues;
    public static short[][] bestScores;
    public static long elapsedTicks;
    public static int timerFillWidth;
    public static int timerWidth;
    public static int timerDuration;
    public static int currentSlot;
    public static int countUpStep;
    public static int stackTop;
    public static int valueCount;
    public static boolean skipRequested;
    public static boolean analysisRunning;
    public static boolean analysisDone;
    public static boolean analysisFailed;
    public static short[] suspectIds;
    public static short[] suspectStates;
    public static boolean suspectsUnlocked;
    public static byte interrogationRound;
    public static byte interrogationStress;
    public static byte interrogationTrust;
    public static short listArrowUp;
    public static short listArrowDown;
    public static short buttonSlotA;
    public static short buttonSlotB;
    public static short selectionArrowLeft;
    public static short selectionArrowRight;
    public static short browseArrowLeft;
    public static short browseArrowRight;
    public static short barArrowUp;
    public static short barArrowDown;
    public static short pendingItem;
    public static short pendingSuspect;
    public static short pendingLocation;
    public static short pendingCutscene;
    public static short currentChapter;
    public static short[][] questionTable;
    public static short[][] answerTable;
    public static int[] windowTypes;
    public static short blockCount;
    public static int mapX;
    public static int mapY;
    public static int[] dirtyFlags;
    public static int[] dirtySlots;
    public static int softKeyBarFrame;
    public static short[] mapLinks;
    public static int transitionTarget;
	public static int fadeLevel;
	public static int fadeTarget;
	public static int fadeStepIn;
	public static int fadeStepOut;
	public static int fadeStep;
    public static int transitionTimer;
    public static boolean transitionActive;
    public static int transitionType;
    public static short[][] itemTextIds;
    public static short[][] itemStyles;
    public static short[][] itemModes;
    public static int[] listSizes;
    public static int[] listCursors;
    public static int[] listFirstRows;
    public static int[] listLastRows;
    public static int[] savedListCursors;
    public static byte activeList;
    public static int keyRepeat;
    public static short pendingEffect;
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
    public static Cell[] entityList;
    public static byte saveSlot = 0;
    public static short flagBits;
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
    public static byte[] queueTypes;
    public static int[] queueValues;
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
    public static byte missCount;
    public static byte cardsLeft;
    public static byte[][][] chunkSizes;
    public static int exitFunction;
    public static int paintCount;
    public static int updateCount;
    public static int lastTick;
    public static int tickDelta;
    public static int copyBufferSize = 0;
    public static boolean[] flags = new boolean[16];
    public static int screenWidth;
	public static byte[][][] resourceData;
    public static Sprite[] windows;
    public static int[][] windowData;
    public static int windowIndex;
    public static int frameDelay;
    public static int tickCounter;
    public static int scrollOffset;
    public static boolean hasHint;
    public static int heldKeys;
    public static int keyValue;
    public static short[] spriteIndex;
    public static int bonusTime;
    public static int bonusScore;
    public static byte moveIndex;
    public static int viewY;
    public static byte[][] textTable;
    public static Sprite[] frameSprites;
    public static int keyState;
    public static int bonusCount;
    public static int startX;
    public static int startY;
    public static boolean boardReady;
    public static boolean boardResetPending;
    public static int endTimer;
    public static int[] matchedTypes;
    public static byte matchStreak;
    public static byte mismatchStreak;
    public static int[] gridItems;
    public static byte puzzleRows;
    public static byte puzzleColumns;
    public static short[] puzzlePositions;
    public static short[] puzzleRotations;
    public static short[] puzzleSolution;
    public static int puzzleCursor;
    public static int puzzleHeld;
    public static int puzzleMoves;
    public static int puzzleTimer;
    public static int puzzleX;
    public static int puzzleY;
	public static int puzzleStep;
	public static int puzzleWidth;
	public static int puzzleHeight;
	public static boolean puzzleActive;
	public static boolean puzzleShown;
    public static int puzzleState;
    public static boolean puzzleSolved;
    public static boolean puzzleFailed;
    public static boolean tutorialShown;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static short[] progressFlags;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIcon;
    public static short dialogAnim;
    public static short[][] locationEvents;
    public static boolean[] locationVisited;
    public static boolean locationChanged;
    public static boolean locationLocked;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer = -1;
    public static int shakePower;
    public static int shakeDecay;
    public static short[] scriptCode;
    public static byte[] scriptCodeBytes;
    public static int[] scriptStack;
    public static int scriptPc;
    public static int scriptSp;
    public static int scriptWaitId = -1;
    public static int scriptDelay;
    public static short[] freeSlots = new short[64];
    public static Sprite[] actorSprites = new Sprite[64];
    public static byte[] actorPalette = new byte[64];
    public static short[] actorX = new short[64];
    public static short[] actorY = new short[64];
    public static byte[] actorAnim = new byte[64];
    public static byte[] actorFrame = new byte[64];
    public static byte[] actorFrameTimer = new byte[64];
    public static byte[] actorGroup = new byte[64];
    public static byte[] actorLoopMode = new byte[64];
    public static short[] actorDrawnX = new short[64];
    public static short[] actorDrawnY = new short[64];
    public static short[] actorBoundsX = new short[64];
    public static short[] actorBoundsY = new short[64];
    public static short[] actorBoundsWidth = new short[64];
    public static short[] actorBoundsHeight = new short[64];
    public static byte[] actorNextAnim = new byte[64];
    public static byte[] actorNextLoopMode = new byte[64];
    public static short[] actorEndEvent = new short[64];
    public static short[] actorEventA = new short[64];
    public static short[] actorEventB = new short[64];
    public static byte[] actorFlags = new byte[64];
    public static byte[] actorTransform = new byte[64];
    public static byte[] actorClipAreas = new byte[64];
    public static int[] tempBuffer = new int[4];
    public static final int[] NO_FRAMES = {};
    public static final int[] NO_OFFSETS = {};
    public static byte[][][] textPages;
    public static short[] textIndex;
    public static int textLength;
    public static int lineIndex;
    public static int lineCount;
    public static int blinkTimer;
    public static int animTimer;
    public static int stateTimer;
    public static boolean textDone;
    public static int selectedOption;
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
    public static int[] eventQueue = new int[20];
    public static int eventCount;
    public static boolean fpsVisible;
    public static int[] lineOffsets = new int[200];
    public static int memoryIndex;
    public static int selectionIndex;
    public static int selectionTarget;
    public static short[][] windowSoftKeys;
	public static int lastKey;
    public static short[][] slotTable;
    public static short[] softKeyTable;
    public static short[] recordTable;
    public static short[][] cellDefs;
    public static short[][] groups;
    public static short[][] animTable;
    public static boolean firstLayoutPending;
    public static int cursorY2;
    public static int subState;
    public static boolean autoAdvance;
    public static int lastSubState;
    public static int chosenId;
    public static int statementRow;
    public static int itemRow;
    public static long lastTickMillis;
    public static Sprite currentSprite;
    public static short[] entryIds;
    public static short[] itemIds;
    public static boolean hasSaveFlag;
    public static int[] selection;
    public static int selectionCount;
    public static int selectionKind;
    public static int selectionMode;
    public static Sprite previewSprite;
    public static short previewFrame;
    public static int browseIndex;
    public static Sprite popupSprite;
    public static int revealExtent;
    public static boolean tracking;
    public static boolean revealing;
    public static boolean revealDone;
    public static boolean confirmExits;
    public static int idleTicks;
    public static int revealTop;
    public static int revealBottom;
    public static int hideMoveCommand = -1;
    public static int targetGroup = -1;
    public static int targetCell = -1;
    // The zoom view's target box: screen x, y, width, height (width 0: none).
    public static int[] targetBox = new int[4];
    public static int itemIndex;
    public static int pendingScroll;
    public static int offsetY;
    public static int hoverRow;
    public static int visibleRows;
    public static int originX;
    public static int originY;
    public static boolean inputLocked;
    public static int holdTicks;
    public static int repeat;
    public static boolean menuOnLeft;
    public static boolean listScrolling;
    public static short listCursorId;
    public static short secondaryCursorItem;
    public static int hoverIndex;
   public static int pendingTarget = -1;
    public static int dialogMode;
    public static boolean exitRequested;
    public static boolean blockersChanged;
    public static int modeStep;
    public static short[] modeSequence;
    public static short[] label;
    public static int scrollMax;
    public static int scrollStart;
    public static boolean inSpecialScene;
    public static boolean musicPending = false;
    public static boolean labelVisible;
    public static int savedTargetType;
    public static int savedSecondaryLayer;
    public static boolean onlyMarked;
    public static boolean menuOpen;
    public static byte[] mapData;
    public static int keyHeldTime;
    public static int repeatDelay;
    public static int animationFrame;
    public static int gameState;
    public static int nextGameState;
    public static int[] layerOffsets;
    public static boolean fading;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDistance;
    public static short[] textOffsets;
    public static int[] palette;
    public static short[] stringIndex;
    public static short[] stringData;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int menuCount;
    public static int dialogIndex;
    public static int dialogCount;
    public static boolean restoreObjects;
    public static int queueLength = 0;
    public static int frameTime = 0;
    public static byte[][][] resourceBlocks;
    public static byte[] resourceBuffer;
    public static int status;
    public static int stage;
    public static int tick;
    public static int counter;
    public static String[] texts = new String[16];
    public static String[] altTexts = new String[16];
    public static int[] values;
    public static short[][][] layerTables;
    public static int currentIndex;
    public static byte[] dataBuffer;
    public static boolean enabled;
    public static int areaIndex;
    public static int level;
    public static int points;
    public static int deltaX;
    public static int deltaY;
    public static byte[][] textChunks;
    public static boolean inputBlocked;
    public static boolean sequenceStarted;
	public static int keysReleased;
	public static Sprite[] spriteSets;
	public static Graphics uiGraphics;
	public static int hudState;
	public static boolean showHud;
	public static int cameraMode;
	public static short[] cameraData;
	public static int delay;
	public static int lives;
	public static int timeLeft;
	public static int comboCount;
	public static boolean levelComplete;
	public static int hitCount;
	public static int killCount;
	public static int focusedEntity;
	public static int comboTimer;
	public static int followTarget;
    // Object types: the definition words of type t start at typeData[typeOffsets[t]].
    public static short[] typeOffsets;
    public static short[] typeData;
    // Argument byte length of each script command from 100 on.
    private static final byte[] commandLengths = { 4, 4, 6, 4, 4, 4, 4, 0, 0, 4, 0, 0, 4, 2, 6, 2, 2, 2, 2, 0, 0, 0, 4, 2, 2, 0, 4, 10, 0, 0,
            2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0, 0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 0 };
   public static byte[][][] scriptData;
   public static short[] scriptIds;
   public static short[] scriptTimers;
   public static int[][] scriptOffsets;
   public static byte[][] scriptKinds;
   public static int pendingCommand = -1;
   public static int[][] resumePositions;
   public static boolean skipping;
   public static int[][] scriptCellIds;
   public static int previousLocation;
    public static int queuedScript = -1;
    public static boolean replaying = false;
	public static int savedListMode;
	public static int savedListCategory;
	public static int savedListFlags;
    public static int[][] triggerTable;
    public static int loadedLocation;
    public static byte currentSet = 0;
    public static short[] cursorSlots;
    public static int selectedIndex;
    public static int clipH;
    public static int bkPhase;
    public static int blPhase;
    public static int bmPhase;
	public static boolean showMarkers;
    public static int targetType;
    public static int lastTargetType;
    public static int targetX;
    public static int targetY;
    public static int cacheIndex;
    public static int cellCounter;
    public static int uniqueCount;
    public static int activeSlot = -1;
    public static int cursorVelX;
    public static int cursorVelY;
    public static Sprite[] spriteArray;
    public static short[][][] layerTiles;
    public static int[] layerPieceWidth;
    public static int keypadCursor;
    public static short[][] uniqueIndex;
    public static Sprite[] layerSprites;
    public static int[] layerColumns;
    public static int[] layerRows;
    public static int cursorExtentW;
    public static int cursorExtentH;
    public static int cursorAction;
    public static int cameraFixedX;
    public static int cameraFixedY;
    public static int shakeDuration;
    public static int pulseTimer = -1;
    public static int flashTimer = -1;
    public static int cursorFixedX;
    public static int cursorFixedY;
    public static int[] cachedPieceWidth;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int savedCursorMode;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    public static int[] cachedRows;
    public static Cell[][] sprites6;
    public static Cell[][] sprites7;
    public static Cell[][] itemCells;
    public static Cell[][] statementCells;
    public static Cell[][] triggerCells;
    public static int pulseStrength = 1;
    public static String labelText;
    public static boolean buttonBShown;
    public static boolean buttonAShown;
    public static int cursorScheme;
    public static int[] cachedSpriteIds;
    public static int animationTicks;
    public static int[][] tileIdTable;
    public static int viewHeight2;
    public static int cameraY5;
    public static int[] pageOffsets;
    public static int[] frameWidths;
    public static int bgX;
    public static int cameraX5;
    public static int columnCount;
    public static int rowCount;
    public static int optionOffset;
    public static boolean selectionEnabled;
    public static short[] enabledTiles;
    public static int animCounter;
    public static short[] buttonStates;
    public static boolean memoryChecked;
    public static int menuState;
    public static int menuCursor;
    public static int menuScroll;
    public static int pendingWidth;
    public static int itemCount;
    public static int pulseOffsetX;
    public static int pulseOffsetY;
    public static boolean locked;
    public static boolean inputHeld = true;
    public static int bannerY;
    public static int flashPeriod;
    public static int flashDuration;
    public static int pulseDuration;
    public static boolean dragging;
    public static int digitCount;
    public static boolean confirmPressed = false;
    public static short[][][][] cachedTileData;
    public static int[] cachedOffsetX;
    public static int[] cachedOffsetY;
    public static boolean active;
   public static boolean wrapText;
    public static int lastTileColumn;
    public static int tileOffsetY;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static Sprite[] tileSets;
    public static short[][][] mapLayers;
    public static int[] mapColumns;
    public static int[] mapRows;
    public static int selectedItem;
    public static int[] selectableIndices;
    public static int selectableCount;
    public static int secondaryLayer;
    public static int labelHotspot;
    public static boolean musicPlaying = false;
    public static int mapHeight;
    public static int mapWidth;
    public static int clipBase;
    public static int layerStyle;
    public static short[] keypadMap;
    public static short[] enteredDigits;
    public static boolean digitsChanged;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    public static boolean confirmed;
    public static boolean cameraBusy = false;
    public static boolean autoSave;
   public static boolean busy;
   public static int clockValue;
   public static boolean fastMode, hasRecruit;
    public static boolean animationsFrozen;
    public static Sprite[] pieceSprites;
    public static boolean paused;
    public static short[] entryTable;
    public static short[][] effectTable;
    public static short[] recordTemplates;
    public static short[][] menuEntries;
    public static boolean[] blockers;
    public static short[] sectionSizes;
    public static byte[] saveBuffer;
	public static int barX;
	public static int barY;
	public static short[] firstSpritePalettes;
	public static short[] secondSpritePalettes;
    public static int loadingTipId;
    public static int gameMode;
    public static Sprite loadedImage;
    public static short textPause;
    public static short textResume;
    public static short textSound;
    public static short textExit;
    public static short textYes;
    public static short textOk;
    public static short textContinue;
    public static short textNewGame;
    public static short textOptions;
    public static short textHelp;
    public static short textNo;
    public static short textBack;
    public static int score;
    public static int lastScore;
    public static short[] levelInfo;
    public static short[][] itemTables;
    public static short[][] tileTables;
    public static byte scriptCursor;
	public static boolean suspectsRevealed;
    public static int loadMode;
    public static boolean waitingForKey;
    public static int[] stageBaseCounts;
    public static int loadStepType;
    public static int nextOp;
    public static byte[][] stageMarks;
    public static boolean transitionDone;
    public static int elapsedTime;
    public static boolean skipFlag;
    public static int activeCount;
    public static short[] cellFlags;
    public static byte queueSize;
    public static Cell[][] allCells;
    public static Cell[][] sceneryCells;
    public static Cell[][] hotspotCells;
    public static int currentMode;
    public static int rightKeyEntry;
    public static int leftKeyEntry;
    public static short backdropId;
    public static int livesLeft;
    public static byte textFirstLine;
    public static byte textHiddenLines;
    public static Sprite currentItem;
    public static boolean alternateLayout;
    public static int viewX;
    public static int boundsTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int gameState2;
    public static boolean hasKey;
    public static int cursorFrameWidth;
    public static int prevCursorPosY;
    public static int prevCursorPosX;
    public static short pendingSlotB;
    public static int optionCount;
    public static int pendingCount;
    public static int stepCount;
    public static short overlaySprite = -1;
    public static int cursorPosY;
    public static int cursorPosX;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static int scrollTicks;
    public static short textArrowUp;
    public static short textArrowDown;
    public static int cursorFrameHeight;
	public static int savedCursorIcon;
    public static boolean barHidden;
    public static int bannerX;
    public static int clipW;
    public static int anchorX;
    public static boolean menuActive;
    public static boolean firstMenuShow;
    public static int redrawFlags;
    public static byte menuSelection;
	public static int menuItemCount;
	public static int menuOffset = 0;
    public static byte menuPage;
	public static int eventFlags;
    public static int lastAlignment;
    public static int musicResumeDelay;
    public static boolean musicPaused;
    public static int resumeRedrawFrames;
   public static int lastCommand;
    public static int cursorMode;
    public static int scrollPos;
    public static int scrollSpeed;
    public static int scrollPosFixed;
    public static int scrollMin;
    public static int scrollLimit;
    public static int menuResult;
    public static int menuStep = 1;
    public static byte[][] textLines;
    public static boolean endingCredits;
    public static int dialogTargetHeight;
    public static byte levelId;
    public static byte selectionLimit;
    public static byte savedSelection;
   public static boolean scriptsPaused = false;
   public static short chosenDifficulty;
    public static boolean soundTurnedOn;
    public static int highlightedId;
	public static int mode;

    // Each slot occupies eight shorts: type, argument, flags, x, y, width, height, linked slot.
    private static final int SLOT_TYPE = 0;
    private static final int SLOT_ARG = 1;
    private static final int SLOT_FLAGS = 2;
    private static final int SLOT_X = 3;
    private static final int SLOT_Y = 4;
    private static final int SLOT_W = 5;
    private static final int SLOT_H = 6;
    private static final int SLOT_LINK = 7;
    private static final int FLAG_INVISIBLE = 4096;
    private static final int FLAG_BACKGROUND = 8192;
    private static final int FLAG_CENTER_TEXT = 64;
    private static final int FLAG_SCROLL_MODE_A = 768;
    private static final int FLAG_SCROLL_MODE_B = 3072;
    private static final int DIRTY_FLAG_OBJECT = 1;
    private static final int DIRTY_PARTIAL = 2;
    private static final int DIRTY_BUTTON = 4;

    private static boolean isSpriteLoaded(int spriteId) {
        for (int i = 0; i < spriteCacheIds.length; i++) {
            if (spriteId == spriteCacheIds[i]) {
                return true;
            }
        }
        return false;
    }

    private static Sprite getSprite(int spriteId) {
        for (int i = 0; i < spriteCacheIds.length; i++) {
            if (spriteId == spriteCacheIds[i]) {
                return cachedSprites[i];
            }
        }
        return null;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        sceneStack = new int[16];
        sceneArgStarts = new int[16];
        sceneArgs = new byte[256];
        sceneIndex = -1;
        dataPos = 0;
        currentLocation = -1;
        activeEffectId = -1;
        skipDraw = false;
        overlayGraphics = screenGraphics;
        image = Image.createImage(176, 195);
        pixelBuffer = new int[34320];
        bufferGraphics = image.getGraphics();
        frameAccumulator = 0;
        Config.init();
        saveData = new byte[8];
        soundEnabled = true;
        topPanelShown = true;
        bottomBarShown = true;
        listArrowUp = -1;
        listArrowDown = -1;
        valueStack = new short[64];
        eventParams = new short[64];
        inventorySlots = new short[12];
        inventoryCounts = new byte[12];
        hotspotSelected = -1;
        hotspotHover = -1;
        hotspotTarget = -1;
        hotspotAction = -1;
        hotspotList = new int[12];
        buttonRect = new int[4];
        viewSnapshots = new int[3][5];
        entityList = new Cell[4];
        for (int i = 0; i < 4; i++) {
            entityList[i] = new Cell();
            entityList[i].setCount(13);
        }
        evidenceSlots = new short[4];
        evidenceFirst = 0;
        evidenceSelected = 0;
        buttons = new Sprite[13];
        dialogs = new Sprite[8];
        suspectIds = new short[3];
        suspectStates = new short[3];
        suspectsUnlocked = false;
        cachedSprites = new Sprite[1];
        spriteCacheIds = new int[1];
        cacheSlot = 0;
        fillShorts(suspectIds, -1);
        buttonSlotA = -1;
        buttonSlotB = -1;
        selectionArrowLeft = -1;
        selectionArrowRight = -1;
        browseArrowLeft = -1;
        browseArrowRight = -1;
        pendingLocation = -1;
        pendingCutscene = -1;
        barArrowUp = -1;
        barArrowDown = -1;
        pendingItem = -1;
        pendingSuspect = -1;
        currentLevel = -1;
        locationLocked = false;
        messageText = null;
        stats = new short[17];
        hintId = 0;
        completedDifficulties = new short[3];
        for (int i = 0; i < completedDifficulties.length; i++) {
            completedDifficulties[i] = 0;
        }
        scoreValues = new short[4];
        for (int i = 0; i < 4; i++) {
            scoreValues[i] = 0;
        }
        bestScores = new short[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                bestScores[i][j] = 0;
            }
        }
        sampleSlots = new short[6];
        for (int i = 0; i < sampleSlots.length; i++) {
            sampleSlots[i] = -1;
        }
        scanProgress = 0;
        scanTimer = 0;
        transitionTarget = -1;
        transitionTimer = 0;
        swabSelected = -1;
        tutorialShown = false;
        tutorialActive = false;
        tutorialDone = false;
        windowTypes = new int[16];
        for (int i = 0; i < windowTypes.length; i++) {
            windowTypes[i] = -1;
        }
        blockCount = 0;
        dirtyFlags = new int[28];
        dirtySlots = new int[28];
        softKeyBarFrame = -1;
        clearSlots();
        itemTextIds = new short[4][64];
        itemStyles = new short[4][64];
        itemModes = new short[4][64];
        listSizes = new int[4];
        listCursors = new int[4];
        listFirstRows = new int[4];
        listLastRows = new int[4];
        savedListCursors = new int[4];
        activeList = 0;
        pendingEffect = -1;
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
        queueTypes = new byte[60];
        queueValues = new int[60];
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
        cardsLeft = 0;
        missCount = 0;
        enteredDigits = new short[4];
        puzzlePositions = new short[8];
        puzzleRotations = new short[4];
        puzzleSolution = new short[12];

        // Set every state flag except bit 0x100.
        flagBits |= 0xffff;
        flagBits &= ~0x100;
        dialogStack = new short[224];
        dialogDepth = 0;
        dialogIcon = -1;
        dialogAnim = -1;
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
        softkeyActions = new short[2];
        markerTypes = new short[25];
        markerIds = new short[25];
        for (int i = 0; i < 25; i++) {
            markerTypes[i] = -1;
            markerIds[i] = -1;
        }

        // The actor pool hands out slots in order; removeActor swaps freed slots to the end.
        for (int i = 0; i < 64; i++) {
            freeSlots[i] = (short) i;
        }
        loadIndex();
        changeState(4);
        initDebugEntries();
    }

    public final synchronized void showNotify() {
        clearKeyState();
        midlet.startApp();
    }

    public final void hideNotify() {
        clearKeyState();
        midlet.pauseApp();
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (gameThread != null) {
            Thread.yield();
            if (pauseRequested) {
                pauseRequested = false;
                processState(sceneIndex, 6);
            }
            long elapsed;
            // Skip the frame while paused or until about 31 ms have passed.
            if (appPaused || limitFrameRate && (elapsed = System.currentTimeMillis() - lastFrameTime) >= 0L && elapsed < 31L) {
                continue;
            }
            repaint();
            serviceRepaints();
            if (Config.exitRequest != null) {
                gameThread = null;
                break;
            }
        }
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        if (appPaused) {
            return;
        }
        long now;
        frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = now;
        framePressedKeys = keysPressed;
        frameHeldKeys = keysHeld;
        keysPressed = 0;
        releasedKeys = 0;
        updateDebugState();
        if (resumeRequested && !pauseRequested) {
            resumeRequested = false;
            screenGraphics = g;
            processState(sceneIndex, 7);
        }
        screenGraphics = g;
        processState(sceneIndex, 2);
        screenGraphics = g;
        processState(sceneIndex, 3);
        drawDebugOverlay();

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

    private static void setSoftKeyLabels(int rightTextId, int leftTextId) {
        byte[] rightText = (short) rightTextId != -1 ? getText((short) rightTextId) : null;
        byte[] leftText = (short) leftTextId != -1 ? getText((short) leftTextId) : null;
        if (leftSoftKey != leftText || rightSoftKey != rightText) {
            needsRedraw = true;
        }
        leftSoftKey = leftText;
        rightSoftKey = rightText;
    }

    private static void registerDebugOption(int index, byte[] keySequence, String optionName) {
        labelTexts[index] = optionName;
        debugKeySequences[index] = keySequence;
    }

    private static void initDebugEntries() {
        registerDebugOption(0, new byte[]{}, "Fps Counter");
        registerDebugOption(1, new byte[]{}, "Free memory");
        registerDebugOption(2, new byte[]{}, "Total memory");
        fpsMillis = 0;
        registerDebugOptions();
    }

    private static void loadSaveData()
    {
        saveBuffer = null;
        RecordStore recordstore = null;
        try
        {
            // Save data lives in record 1 of the "CSI" store, created if absent. Any exception
            // leaves saveBuffer null (new save) or unchanged, and closes the store.
            recordstore = RecordStore.openRecordStore("CSI", true);
            if(recordstore.getNumRecords() == 0)
            {
                // Buffer size is the sum of sectionSizes[0..31]. The first sectionSizes[0] bytes
                // are per-section written flags, and section data follows.
                saveBuffer = new byte[sectionOffset(32)];
                resetSaveBuffer();
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else
            {
                // The stored record replaces the buffer, so its length is whatever was saved, not
                // necessarily sectionOffset(32).
                saveBuffer = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            closeStore(recordstore);
            return;
        }
    }

    // Closes a store left open when an exception broke off reading or writing it.
    private static void closeStore(RecordStore recordstore)
    {
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    // Boot op 4: opens the save record (created empty on first run) and loads its sections.
    private static void startGame() {
        loadSaveData();
        loadAllSections();
    }

    private static void resetSaveBuffer()
    {
        // The header flags become 0 (nothing saved) and all data bytes become 66. Loaders treat 66
        // as "never written" and keep the current value.
        short amount = sectionSizes[0];
        for(int pos = 0; pos < amount; pos++)
        {
            saveBuffer[pos] = 0;
        }
        for(int pos = amount; pos < saveBuffer.length; pos++)
        {
            saveBuffer[pos] = 66;
        }
    }

    /**
     * Sections are packed back to back, so section N starts at the sum of sizes 0..N-1. For
     * example, sizes {32,2,2} put section 2 at byte 34.
     */
    private static int sectionOffset(int section)
    {
        int offset = 0;
        for(int idx = 0; idx < section; idx++)
        {
            offset += sectionSizes[idx];
        }
        return offset;
    }

    private static void fillShorts(short values[], int defaultValue)
    {
        short defaultWord = (short)defaultValue;
        for(int i = 0; i < values.length; i++)
        {
            values[i] = defaultWord;
        }
    }

    private static short[][] readShortMatrix(DataInputStream dataInputStream, int recordSize)
    {
        int count;
        try
        {
            // Count comes from the stream. Any read failure, including a negative count, returns
            // null, not a partial matrix.
            short matrix[][] = new short[count = dataInputStream.readInt()][];
            for(int i = 0; i < count; i++)
            {
                matrix[i] = readShortArray(dataInputStream, recordSize);
            }
            return matrix;
        }
        catch(Exception exception)
        {
			return null;
        }
    }

    private static void clearSlots()
    {
        for(int i = 0; i < 3; i++)
        {
            viewSnapshots[i][0] = -1;
            viewSnapshots[i][1] = -1;
            viewSnapshots[i][2] = -1;
            viewSnapshots[i][4] = -1;
            viewSnapshots[i][3] = -1;
        }
    }

    /**
     * Runs every frame so timers advance, but refreshes the text only when frameCounter is a
     * multiple of 8.
     */
    private static void updateDebugInfo() {
        applyDebugOptions();
        if (debugOptionActive[0]) {
            fpsMillis += frameDelta;
            fpsFrames++;
        }
        if ((frameCounter & 7) != 0) {
            return;
        }
        if (debugOptionActive[0] && fpsMillis > 0) {
            // fpsMillis sums frameDelta over the fpsFrames frames painted since the last refresh, so
            // fpsFrames * 10000 / fpsMillis is ten times the frames per second. For example 8 frames
            // over 400 ms gives 200, shown as "20.0".
            int fpsTenths = fpsFrames * 10000 / fpsMillis;
            messages[0] = new StringBuffer().append("FPS : ").append(fpsTenths / 10).append(".").append(fpsTenths % 10).toString();
            fpsMillis = 0;
            fpsFrames = 0;
        }
        if (debugOptionActive[1]) {
            System.gc();
            long freeBytes = Runtime.getRuntime().freeMemory();
            // The part after the dot is the leftover byte count out of 1024, not a decimal
            // fraction: 2560 bytes shows as "2.512".
            messages[1] = new StringBuffer().append("FM : ").append(freeBytes / 1024L).append(".").append(freeBytes % 1024L).toString();
        }
        if (debugOptionActive[2]) {
            long totalBytes = Runtime.getRuntime().totalMemory();
            messages[2] = new StringBuffer().append("TM : ").append(totalBytes / 1024L).append(".").append(totalBytes % 1024L).toString();
        }
    }

    /**
     * Each debugKeySequences row is a key sequence; debugKeyProgress[i] is how far into row i the player has got.
     * Completing a row toggles debugOptionActive[i] and clears its message when the flag turns off.
     */
    private static void updateDebugKeys() {
        {
            for (int i = 0; i < 16; i++) {
                if (debugKeySequences[i] == null || debugKeySequences[i].length == 0) {
                    continue;
                }
                // The byte at the current position is a key bit index, so a value of 5 tests mask
                // 1 << 5 = 32.
                int keyMask = 1 << debugKeySequences[i][debugKeyProgress[i]];
                if (isKeyPressed(keyMask)) {
                    debugKeyProgress[i]++;
                    if ((debugKeyProgress[i] >= (debugKeySequences[i]).length)) {
                        debugOptionActive[i] = !debugOptionActive[i];
                        debugKeyProgress[i] = 0;
                        if ((debugOptionActive[i] == false)) {
                            messages[i] = null;
                        }
                    }
                } else if (hasPendingKey()) {
                    debugKeyProgress[i] = 0;
                }
            }
        }
    }

    private static void updateDebugState() {
        updateDebugKeys();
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
        int y = 0;
        for (int i = 0; i < 16; i++) {
            if (messages[i] == null) {
                continue;
            }
            int w = 2 + f.stringWidth(messages[i]);
            screenGraphics.setClip(0, y, w, h);
            // -2 is 0xFFFFFFFE, and Graphics uses only the low 24 bits, so the strip is near-white
            // behind black text.
            screenGraphics.setColor(-2);
            screenGraphics.fillRect(0, y, w, h);
            screenGraphics.setColor(0);
            screenGraphics.drawString(messages[i], 1, y, Graphics.TOP | Graphics.LEFT);
            y += h;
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

    private static int readShort(byte[] data, int offset) {
        return readUnsignedByte(data, offset) + (readUnsignedByte(data, offset + 1) << 8);
    }

    /**
     * Shifting the top byte into bit 31 can give a negative int, so the value is signed even
     * though each byte is read unsigned.
     */
    private static int readInt(byte[] data, int offset) {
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
    private static int writeInt(byte[] data, int offset, int value) {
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

    private static int writeShort(byte[] data, int offset, int value) {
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
    private static short[] readShortArray(DataInputStream input, int recordSize) {
        short[] array;
        try {
            array = new short[input.readInt() * recordSize];
            readShorts(array, 0, input, array.length);
            return array;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The scene on top is deactivated (phase 4) only if it was activated. The new scene then gets
     * phase 0 right away, but phase 5 only on its first update.
     */
    private static void pushScene(int nextState) {
        if (sceneIndex >= 0) {
            if ((sceneStack[sceneIndex] & 0x80000000) != 0) {
                sceneStack[sceneIndex] &= 0x7fffffff;
                processState(sceneIndex, 4);
            }
        }
        // sceneIndex starts at -1 for an empty stack, so the first push fills entry 0.
        // sceneArgStarts[k + 1] keeps the dataPos in effect when the scene at depth k was pushed.
        sceneStack[++sceneIndex] = nextState;
        sceneArgStarts[(sceneIndex + 1)] = dataPos;
        processState(sceneIndex, 0);
    }

    /**
     * Order matters: deactivate, then cleanup (phase 1) while the scene is still on top, then
     * clear the entry and restore dataPos from before the push. Calling this on an empty stack
     * goes out of bounds.
     */
    private static void popScene() {
        if ((sceneStack[sceneIndex] & 0x80000000) != 0) {
            sceneStack[sceneIndex] &= 0x7fffffff;
            processState(sceneIndex, 4);
        }

        processState(sceneIndex, 1);
        sceneStack[sceneIndex--] = -1;
        dataPos = sceneArgStarts[(sceneIndex + 1)];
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

    private static void changeState(int newState) {
        changeScene(newState, false);
    }

    /**
     * Pops until the scene with id index is on top. It never pops entry 0, so the bottom scene
     * stays even if no entry matches.
     */
    private static void popToScene(int index) {
        while (sceneIndex > 0) {
            // The activation bit is masked off so an active scene still matches its id.
            if ((sceneStack[sceneIndex] & 0x7fffffff) == index) {
                break;
            }
            popScene();
        }
    }

    // Calls the handler of scene id op for the given phase.
    private static void runOp(int scene, int index, int phase) {
        switch (scene) {
            case 0:
                handleScene0(index, phase);
                return;
            case 1:
                updateScene(phase);
                return;
            case 2:
                sceneStep(phase);
                return;
            case 3:
                handleScene3(index, phase);
                return;
            case 4:
                handleScene4(phase);
                return;
            case 5:
                interrogationState(index, phase);
                return;
            case 6:
                updateLoadingState(index, phase);
                return;
            case 7:
                creditsState(index, phase);
                return;
            case 8:
                mainMenuState(index, phase);
                return;
            case 9:
                handleTextEntry(phase);
                return;
            case 10:
                handleMenuWindow(index, phase);
                break;
            case 11:
                dialogState(index, phase);
                return;
            case 13:
                itemListState(index, phase);
                return;
            case 14:
                zoomViewState(phase);
                return;
            case 15:
                handleScene15(index, phase);
                return;
            case 16:
                handleScene16(phase);
                return;
            case 17:
                updateScene(phase);
                return;
            case 18:
                soundQuestionState(index, phase);
                return;
            default:
                break;
        }
    }

    // Phases: 0 init, 1 cleanup, 2 update, 3 draw, 4 deactivate, 5 activate, 6 pause, 7 resume.
    public static void processState(int index, int phase) {
        overlayGraphics = screenGraphics;
        // Drawing is skipped until the scene's first update has activated it, so a scene is never
        // drawn before phase 5 has run.
        if (phase == 3 && (sceneStack[sceneIndex] & 0x80000000) == 0) {
            return;
        }
        if (phase == 2 && (sceneStack[sceneIndex] & 0x80000000) == 0) {
            sceneStack[sceneIndex] |= 0x80000000;
            processState(index, 5);
        }
        // && binds tighter than ||, so holding any key in mask 393248 resets the timer in every
        // phase. The timer is also reset on init or deactivate of scene 1 or 2.
        if ((phase == 0 || phase == 4)
                && ((sceneStack[sceneIndex] & 0x7fffffff) == 1 || (sceneStack[sceneIndex] & 0x7fffffff) == 2)
                || isKeyPressed(393248)) {
            elapsedTime = 0;
            transitionDone = false;
        }
        // The scene handler runs before the shared per-phase work below, so it sees the state as
        // it was before this frame's housekeeping.
        runOp(sceneStack[sceneIndex] & 0x7fffffff, index, phase);
        switch (phase) {
            case 1:
                windowTypes[index] = -1;
                break;
            case 2:
                handleSoftKeys();
                redrawIfPending();
                if (!skipFlag) {
                    updateActors(-1);
                }
                if (resumeRedrawFrames > 0) {
                    resumeRedrawFrames--;
                    refreshLayout(index);
                }
                if (musicResumeDelay > 0) {
                    // At most 75 ms counts per frame, so one long frame cannot use up the
                    // countdown at once. Music paused by phase 6 resumes only when it ends.
                    musicResumeDelay -= Math.min(frameDelta, 75);
                    if (musicResumeDelay <= 0 && musicPaused) {
                        SoundPlayer.resume(125);
                        musicPaused = false;
                        return;
                    }
                }
                break;
            case 3: {
                // A full redraw request (redrawFlags 0xF) holds for the frame that drew it.
                redrawFlags >>= 1;
                drawSoftKeyBar();
                int group = 2;
                // Groups are drawn from highest to lowest, 1 then 0, so group 0 ends up on top.
                while (group > 0) {
                    group--;
                    drawSpritesOfGroup(group, true);
                }
                // The soft key labels are redrawn only after needsRedraw is set. The left label
                // is anchored at x 1 and the right at x 175, both on the 10-pixel strip at y 185.
                if (needsRedraw) {
                    screenGraphics.setClip(0, 185, 176, 10);
                    if (leftSoftKey != null) {
                        fonts[0].setPalette(softKeyColor);
                        fonts[0].drawText(screenGraphics, leftSoftKey, 1, 195, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (rightSoftKey != null) {
                        fonts[0].setPalette(softKeyColor);
                        fonts[0].drawText(screenGraphics, rightSoftKey, 175, 195, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    needsRedraw = false;
                    return;
                }
                break;
            }
            case 4:
                savedListCursors[activeList] = listCursors[activeList];
                // This replaces the copy on the line above. In modes 6-10 and 23 the value is
                // zeroed instead of restored.
                savedListCursors[activeList] = (currentMode != 6
                        && currentMode != 7
                        && currentMode != 8
                        && currentMode != 9
                        && currentMode != 10
                        && currentMode != 23)
                        ? listCursors[activeList] : 0;
                clearKeyState();
                // These handles may be -1; setActorVisible ignores negative slots.
                setActorVisible(barArrowUp, false);
                setActorVisible(barArrowDown, false);
                setActorVisible(selectionArrowLeft, false);
                setActorVisible(selectionArrowRight, false);
                setActorVisible(browseArrowLeft, false);
                setActorVisible(browseArrowRight, false);
                setActorVisible(listArrowUp, false);
                setActorVisible(listArrowDown, false);
                setActorVisible(buttonSlotA, false);
                setActorVisible(buttonSlotB, false);
                if (pendingEffect != -1) {
                    stopAnim(pendingEffect);
                    clearActorHold(pendingEffect);
                    pendingEffect = -1;
                    return;
                }
                break;
            case 5:
                refreshLayout(index);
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
                listCursors[activeList] = savedListCursors[activeList];
                if ((sceneStack[sceneIndex] & 0x7fffffff) != 3
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 6
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 11
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 10
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 7
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 1
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 14
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 8
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 18
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 9
                        && (sceneStack[sceneIndex] & 0x7fffffff) != 13
                        && hotspotList[5] != 2) {
                    if (currentLevel != -1) {
                        processCommand(14, 0);
                    } else if (currentLocation == 1) {
                        processCommand(24, 0);
                    } else if (currentLocation != -1) {
                        processCommand(23, 0);
                    }
                }
                if (soundTurnedOn) {
                    musicResumeDelay = 1000;
                } else if ((sceneStack[sceneIndex] & 0x7fffffff) != 6
                        && !skipFlag
                        && entityList != null
                        && currentSet < entityList.length
                        && entityList[currentSet] != null
                        && entityList[currentSet].get(12) != -1) {
                    SoundPlayer.stop();
                    SoundPlayer.play(entityList[currentSet].get(12), -1);
                    musicPending = false;
                }
                resumeRedrawFrames = 4;
                // Scene 10 is updated and drawn at once on resume, so its screen is filled
                // straight away.
                if ((sceneStack[sceneIndex] & 0x7fffffff) == 10) {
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
    private static short spawnActor(Sprite sprite, int paletteIndex, int x, int y, int anim, int group, int loopMode,
            boolean option1, boolean option2, int nextAnim, int nextLoopMode, int endEvent, int transform) {
        if (activeCount >= 64) {
            return -1;
        }
        short slot = freeSlots[activeCount];
        activeCount++;
        actorDrawnX[slot] = 0;
        actorDrawnY[slot] = 0;
        actorBoundsX[slot] = 0;
        actorBoundsY[slot] = 0;
        actorBoundsWidth[slot] = 0;
        actorBoundsHeight[slot] = 0;
        actorEventA[slot] = 0;
        actorEventB[slot] = 0;
        // Flags must be zeroed here, because initActor ORs option bits into them.
        actorFlags[slot] = 0;
        actorTransform[slot] = 0;
        initActor(slot, sprite, paletteIndex, x, y, anim, group, loopMode, option1, option2, nextAnim, nextLoopMode,
                endEvent, transform);
        return slot;
    }

    private static short spawnActor(Sprite sprite, int paletteIndex, int x, int y, int anim, int group, int loopMode,
            boolean option1) {
        return spawnActor(sprite, paletteIndex, x, y, anim, group, loopMode, option1, false, -1, -1, 0, 0);
    }

    private static void initActor(short slot, Sprite sprite, int paletteIndex, int x, int y, int anim, int group,
            int loopMode, boolean option1, boolean option2, int nextAnim, int nextLoopMode, int endEvent, int transform) {
        if (slot < 0) {
            return;
        }
        actorSprites[slot] = sprite;
        actorPalette[slot] = (byte) paletteIndex;
        actorX[slot] = (short) x;
        actorY[slot] = (short) y;
        actorTransform[slot] = (byte) transform;
        setActorAnimation(slot, anim, 0);
        actorGroup[slot] = (byte) group;
        actorLoopMode[slot] = (byte) loopMode;
        actorFlags[slot] |= option1 ? 1 : 0;
        actorFlags[slot] |= option2 ? 2 : 0;
        // Bit 0x40 is set here, but setActorVisible below clears it, so a new actor starts disabled
        // and dirty.
        actorFlags[slot] |= 0x40;
        actorNextAnim[slot] = (byte) nextAnim;
        actorNextLoopMode[slot] = (byte) nextLoopMode;
        actorEndEvent[slot] = (short) endEvent;
        setActorVisible(slot, false);
    }

    private static void setActorVisible(short slot, boolean enabled) {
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
        if (actorSprites[slot] != null) {
            // The frame timer is a byte, so durations over 127 wrap around.
            actorFrameTimer[slot] = (byte) actorSprites[slot].getFrameDuration(anim, frame);
        }
        actorFlags[slot] |= 0x20;
    }

    private static void stopAnim(short slot) {
        if (slot < 0) {
            return;
        }
        actorFlags[slot] |= 8;
    }

    private static void clearActorHold(short slot) {
        if (slot < 0) {
            return;
        }
        actorFlags[slot] &= ~4;
    }

    private static void moveSlot(short slot, int x, int y) {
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
            actorSprites[slot] = null;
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
            Sprite sprite = actorSprites[slot];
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
                            int frameCount = sprite.getFrameCount(anim);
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
                                // Each frame record is 5 bytes and byte 4 holds its flags. Bits 0x10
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

   private static void drawSpritesOfGroup(int group, boolean clip)
   {
      for(int i = 0; i < activeCount; ++i) {
         short slot = freeSlots[i];
         if(actorGroup[slot] == group) {
            Sprite spr;
            // A slot is drawn only when it has an image, is not hidden (flag 8) and is marked
            // visible (flag 64). Any other slot gets its bounds zeroed, so later hit tests see
            // nothing there.
            if((spr = actorSprites[slot]) != null && (actorFlags[slot] & 8) == 0 && (actorFlags[slot] & 64) != 0) {
               byte ownPalette = actorPalette[slot];
               int sharedPalette = spr.palette;
               // The slot's own palette is set just for this draw, then the sprite's shared palette is
               // restored. This keeps other slots that share the sprite unchanged.
               spr.setPalette(ownPalette);
               if(clip) {
                  setClipForRegion(screenGraphics, actorClipAreas[slot]);
               }

               spr.draw(screenGraphics, actorAnim[slot], actorFrame[slot], actorX[slot], actorY[slot], actorTransform[slot], 0, 0);
               if(ownPalette != sharedPalette) {
                  spr.setPalette(sharedPalette);
               }

               actorDrawnX[slot] = actorX[slot];
               actorDrawnY[slot] = actorY[slot];
               spr.measure(tempBuffer, actorAnim[slot], actorFrame[slot], 0, 0, 0, 0, 0);
               // Measured bounds are in 8.8 fixed point. With tempBuffer[0] = 0x0A00 and a sprite
               // x of 20, the left edge is 30. The width is the span shifted down by 8.
               actorBoundsX[slot] = (short)(actorX[slot] + (tempBuffer[0] >> 8));
               actorBoundsY[slot] = (short)(actorY[slot] + (tempBuffer[1] >> 8));
               actorBoundsWidth[slot] = (short)(tempBuffer[2] - tempBuffer[0] >> 8);
               actorBoundsHeight[slot] = (short)(tempBuffer[3] - tempBuffer[1] >> 8);
            } else {
               actorBoundsX[slot] = 0;
               actorBoundsY[slot] = 0;
               actorBoundsWidth[slot] = 0;
               actorBoundsHeight[slot] = 0;
            }
         }
      }
   }

   private static void detachSprite(Sprite sprite, int anim)
   {
      for(int i = 0; i < activeCount; ++i) {
         short slot = freeSlots[i];
         if(actorSprites[slot] == sprite && (actorAnim[slot] == anim || anim == -1)) {
            // This sets only the hidden flag. The slot stays in the active list and keeps its
            // data.
            actorFlags[slot] = (byte)(actorFlags[slot] | 8);
         }
      }

   }

   private static short findSpriteIndex(Sprite sprite, int anim)
   {
      for(int i = 0; i < activeCount; ++i) {
         short slot = freeSlots[i];
         // A key of -1 matches any key, giving the first active slot that uses this sprite.
         if(actorSprites[slot] == sprite && (actorAnim[slot] == anim || anim == -1)) {
            return slot;
         }
      }

      return -1;
   }


	public static final void setClipForRegion(Graphics graphics, int area) {
		switch (area) {
		case 0:
			// Area 0 is the full 176 by 195 screen, and area 2 is the band from y 24 to 168.
			graphics.setClip(0, 0, 176, 195);
			break;
		case 1:
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			break;
		case 2:
			graphics.setClip(0, 24, 176, 144);
			break;
		case 3:
			// The bar clip is inset by one pixel from barX and barY. Unknown areas leave the clip
			// unchanged.
			graphics.setClip(barX + 1, barY + 1, 25, 155);
		}

		return;
	}

    /**
     * Sets the key in both the pressed-edge mask and the held mask.
     */
    public final void keyPressed(int keyCode) {
        int mask;
        mask = keyToMask(keyCode);
        keysPressed = keysPressed | mask;
        keysHeld = keysHeld | mask;
    }

    /**
     * Records the released key in its own mask and clears it from the held mask, so press and
     * release edges both survive a key that is tapped between ticks.
     */
    public final void keyReleased(int keyCode) {
        int mask;
        mask = keyToMask(keyCode);
        releasedKeys = releasedKeys | mask;
        keysHeld = keysHeld & (mask ^ -1);
    }

    private static boolean isKeyHeld(int mask) {
        if ((frameHeldKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasPendingKey() {
        if (framePressedKeys != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isKeyPressed(int mask) {
        if ((framePressedKeys & mask) != 0) {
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
        framePressedKeys = 0;
        frameHeldKeys = 0;
        keysHeld = 0;
        keysPressed = 0;
        releasedKeys = 0;
    }

    // Maps a raw key code (digits, soft keys, then game actions) to an input bit mask.
    private int keyToMask(int keyCode) {
        int gameAction;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0);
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
        if (keyCode == Canvas.KEY_STAR) {
            return 32768;
        }
        if (keyCode == Canvas.KEY_POUND) {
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
            if (gameAction == Canvas.UP) {
                return 1024;
            }
            if (gameAction == Canvas.LEFT) {
                return 2048;
            }
            if (gameAction == Canvas.DOWN) {
                return 4096;
            }
            if (gameAction == Canvas.RIGHT) {
                return 8192;
            }
            if (gameAction == Canvas.FIRE) {
                return 262144;
            }
            if (gameAction == Canvas.KEY_POUND) {
                return 16384;
            }
            if (gameAction == Canvas.KEY_STAR) {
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
            dataFileCache = new byte[info.readUnsignedByte()][][];
            resourceFiles = new byte[info.readInt()];
            resourceEntries = new int[resourceFiles.length];
            for (int i = 0; i < resourceFiles.length; i++) {
                int packed = info.readInt();
                // The top byte holds the data file number with its high bit masked off, and the
                // low 24 bits hold the entry number, so 0x05000012 means file 5, entry 18.
                resourceFiles[i] = (byte) ((packed >> 24) & 127);
                resourceEntries[i] = packed & 16777215;
            }
            info.close();
        } catch (Exception e) {
        }
    }

    private static DataInputStream openDataFile(int index) {
        // Prefixing "00" and keeping the last three characters pads to three digits, so 7 becomes
        // "007", but this is only right for 0 to 999.
        String paddedIndex = new StringBuffer().append("00").append(index).toString();
        paddedIndex = paddedIndex.substring(paddedIndex.length() - 3, paddedIndex.length()); // pad to three digits, e.g. 12 -> 012
        return openResource(new StringBuffer().append("data").append(paddedIndex).append(".bar").toString());
    }

    private static DataInputStream openDataStream(int id) {
        byte[] data = readResource(id);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static byte[] readResource(int index) {
        int entry;
        // The data file starts with an entry count, which is read and ignored; each entry after it
        // is a length-prefixed byte block.
        entry = resourceEntries[index];
        byte[] buffer;
        buffer = null;
        // When the file's group is already cached, the entry comes from memory and no stream is
        // opened.
        if (dataFileCache[resourceFiles[index]] == null) {
            DataInputStream stream = openDataFile(resourceFiles[index]);
            try {
                stream.readInt();

                // skip the entries stored before the wanted one; skip() may step over fewer bytes
                // than asked, so each entry is read whole
                while (--entry >= 0) {
                    stream.readFully(new byte[stream.readInt()]);
                }
                stream.readFully((buffer = new byte[stream.readInt()]));
                stream.close();
            } catch (Exception e) {
            }
            // Stays null if opening or reading the data file throws, since the exception is
            // swallowed.
            return buffer;
        } else {
            return dataFileCache[resourceFiles[index]][entry];
        }
    }

    private static void loadResourceGroup(int groupId) {
        DataInputStream stream;
        // Loading an already cached group does nothing, so repeated calls never reread the file.
        if (dataFileCache[groupId] == null) {
            stream = openDataFile(groupId);
            try {
                dataFileCache[groupId] = new byte[stream.readInt()][];
                for (int i = 0; i < dataFileCache[groupId].length; i++) {
                    dataFileCache[groupId][i] = new byte[stream.readInt()];
                    stream.readFully(dataFileCache[groupId][i]);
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
        dataFileCache[groupId] = null;
    }

    /**
     * The index packs a chunk number in the bits above 8 and a slot in the low 8 bits, so 0x0203
     * is chunk 2, slot 3, and null is returned when the table or that chunk is not loaded.
     */
    private static byte[] getText(int index) {
        if (textBanks == null) {
            return null;
        } else if (textBanks[index >> 8] == null) {
            return null;
        } else {
            return textBanks[index >> 8][index & 255];
        }
    }

    /**
     * The argument here is a chunk number, not a packed index as in getText.
     */
    private static void unloadTextBank(int index) {
        textBanks[index] = null;
    }

    /**
     * Appends an event at the end of the queue.
     */
    private static void queueEvent(int type, int value) {
        // There is no bounds check, so queueSize must stay below the capacity of both queue
        // arrays. queueSize is a byte, so more than 127 entries would make it negative.
        queueTypes[queueSize] = (byte) type;
        queueValues[queueSize] = value;
        queueSize++;
    }

    /**
     * Queues the default events in order.
     */
    private static void queueDefaultEvents() {
        queueEvent(2, 38);
        queueEvent(22, -1);
        queueEvent(50, -1);
        queueEvent(47, -1);
        queueEvent(46, 38);
        queueEvent(37, -1);
        queueEvent(38, -1);
        queueEvent(34, -1);
        queueEvent(49, -1);
    }

    /**
     * Queues the initial events.
     */
    private static void queueInitialEvents() {
        queueEvent(7, -1);
        queueEvent(40, 1);
        queueEvent(40, 2);
        queueEvent(40, 3);
        queueEvent(40, 4);
        queueEvent(2, 10);
        queueEvent(3, -1);
        queueEvent(0, -1);
        queueEvent(8, -1);
        queueDefaultEvents();
        queueEvent(13, -1);
        queueEvent(14, -1);
        queueEvent(12, -1);

        // Each short in resource 49 becomes one type-5 event. Its value packs the index into the
        // high 16 bits and the short, unsigned, into the low 16 bits. For example, index 2 with
        // 0x0101 gives 0x20101.
        byte[] itemData = readResource(49);
        short[] spriteIds = readShortArray(new DataInputStream(new ByteArrayInputStream(itemData)), 1);
        byte[] flagData = readResource(50);
        cellFlags = readShortArray(new DataInputStream(new ByteArrayInputStream(flagData)), 1);
        for (int idx = 0; idx < spriteIds.length; idx++) {
            queueEvent(5, idx << 16 | spriteIds[idx] & 0xFFFF);
        }
        queueEvent(46, 10);
        queueEvent(4, -1);
        queueEvent(1, -1);
        queueEvent(48, -1);
        queueEvent(6, -1);
        queueEvent(44, -1);
        loadMode = 0;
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

    /**
     * State 4 starts the game: on its first update it queues the boot loading script and hands
     * over to the loading screen, which runs it.
     */
    private static void handleScene4(int phase) {
        if (phase == 2) {
            queueInitialEvents();
            changeState(6);
        }
    }

    // The UI strings are the entries of text bank 10, beside the sound question (2565 = 10.5).
    private static short textId(int index) {
        return (short) (10 << 8 | index);
    }

    /**
     * Loading screen handler. Event 2 runs one step of the loading script,
     * 3 paints the progress, 0 and 1 prepare, 5 and 4 leave the screen.
     */
    private static void updateLoadingState(int depth, int event) {
        // Event 2 executes exactly one opcode per call and then advances scriptCursor, so the
        // script runs one step per event; opcodes that return early (10, 44, 45) do not advance
        // the cursor themselves.
        if (event == 2) {
            byte op = queueTypes[scriptCursor];
            int param = queueValues[scriptCursor];
            loadStepType = op;
            // The lookahead is bounded at 60 entries, so the opcode arrays must hold at least 60
            // entries or the lookahead read at the last index would fail; -1 marks that no
            // following opcode exists.
            nextOp = scriptCursor + 1 < 60 ? queueTypes[scriptCursor + 1] : -1;
            switch (op) {
                case 0:
                    {
                        bufferWidth = 192;
                        bufferHeight = 144;
                        // Creates a fixed 192 by 144 off-screen image; any earlier buffer is
                        // replaced, not reused.
                        bufferImage = Image.createImage(bufferWidth, bufferHeight);
                        bufferImageGraphics = bufferImage.getGraphics();
                        break;
                    }
                case 1:
                    textNo = textId(3);
                    textBack = textId(1);
                    textContinue = textId(14);
                    textNewGame = textId(15);
                    textOptions = textId(16);
                    textHelp = textId(17);
                    textYes = textId(2);
                    textOk = textId(0);
                    textResume = textId(8);
                    textPause = textId(7);
                    textExit = textId(21);
                    textSound = textId(20);
                    break;
                case 2:
                    loadResourceGroup(param);
                    break;
                case 3:
                    initInterface();
                    break;
                case 4:
                    lastScore = score;
                    score = 0;
                    startGame();
                    // Bit 3 of flagBits chooses game mode 19 instead of 3.
                    gameMode = (flagBits & 8) == 8 ? 19 : 3;
                    break;
                case 5:
                    {
                        // The parameter packs the slot in its high 16 bits and the sprite id in
                        // its low 16 bits, so 0x00030015 loads sprite 21 into slot 3.
                        int slot = param >> 16;
                        int spriteId = param & 0xffff;
                        // When no slot flags are loaded, the sprite is always loaded with the
                        // third argument true.
                        if (cellFlags != null && cellFlags[slot] == 0) {
                            buttons[slot] = loadSprite(spriteId, -1, false, false);
                            break;
                        }
                        buttons[slot] = loadSprite(spriteId, -1, true, false);
                        break;
                    }
                case 6:
                    initActors();
                    break;
                case 7:
                    resetBlockCache();
                    break;
                case 8:
                    loadSounds();
                    break;
                case 9:
                    dialogs[param >> 16] = loadSprite(param & 0xffff, 0, true, false);
                    break;
                case 10:
                    // Opcode 10 can repeat: while waitingForKey is set the cursor is not advanced,
                    // so each step polls the keys until one of the mask bits is down.
                    if (waitingForKey) {
                        if (isKeyPressed(262176)) {
                            popScene();
                        }
                        return;
                    }
                    // Backdrop 14 pauses the script for a key press instead of advancing at once;
                    // the slot changes swap what panel 14 shows before waiting.
                    if (windowTypes[depth] == 14) {
                        showSlot(14, 10);
                        showSlot(14, 9);
                        hideSlot(14, 11);
                        waitingForKey = true;
                        needsRedraw = true;
                        return;
                    }
                    popScene();
                    return;
                case 12:
                    loadBackground();
                    break;
                case 13:
                    {
                        // Requires opcodes 47 and 22 to have run first, since both stageBaseCounts
                        // and stageMarks are read here.
                        byte[] data = readResource(60);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        sectionSizes = readShortArray(stream, 1);
                        for (int stage = 0; stage < stageBaseCounts.length; stage++) {
                            // Progress entries from index 11 onward hold, per stage, the base
                            // count plus the number of marks, so the stored array must have at
                            // least 11 plus the stage count entries.
                            sectionSizes[11 + stage] = (short) (stageBaseCounts[stage] + stageMarks[stage].length);
                        }
                        break;
                    }
                case 14:
                    loadBattleData();
                    break;
                case 21:
                    {
                        // The layer arrays are allocated once with room for 8 layers and kept
                        // across later calls.
                        if (pieceSprites == null) {
                            pieceSprites = new Sprite[8];
                            cachedTileData = new short[8][][][];
                            cachedPieceWidth = new int[8];
                            cachedRows = new int[8];
                            cachedOffsetY = new int[8];
                            cachedOffsetX = new int[8];
                            cacheIndex = 0;
                        }
                        // The layer index comes from the parameter, so cacheIndex ends as param
                        // plus 1 rather than counting calls; the parameter must be below 8.
                        cacheIndex = param;
                        pieceSprites[cacheIndex] = loadSprite(cachedSpriteIds[cacheIndex], -1, true, false);
                        pieceSprites[cacheIndex].setPalette(0);
                        cachedPieceWidth[cacheIndex] = 16;
                        cachedRows[cacheIndex] = 16;
                        // Entry 16 of a layer's parameter row gives how many leading entries are
                        // copied, so that row must have at least 17 entries.
                        int[] params = new int[tileIdTable[cacheIndex][16]];
                        for (int index = 0; index < params.length; index++) {
                            params[index] = tileIdTable[cacheIndex][index];
                        }
                        loadCachedTiles(params, 0);
                        cacheIndex++;
                        break;
                    }
                case 22:
                    {
                        byte[] data = readResource(55);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        levelInfo = readShortArray(stream, 8);
                        itemTables = readShortMatrix(stream, 1);
                        tileTables = readShortMatrix(stream, 1);
                        // The stage table holds 8 shorts per stage; field 4 is the resource whose
                        // first byte is the stage's mark count.
                        stageMarks = new byte[levelInfo.length / 8][];
                        for (int stage = 0; stage < levelInfo.length / 8; stage++) {
                            short resourceId = levelInfo[stage * 8 + 4];
                            byte[] resource = readResource(resourceId);
                            // The first byte is signed, so a count above 127 would become negative
                            // and the array allocation would throw.
                            byte markCount = resource[0];
                            stageMarks[stage] = new byte[markCount];
                        }
                        break;
                    }
                case 33:
                    queueEvent(9, 393337);
                    queueEvent(9, 327798);
                    break;
                case 34:
                    loadLayerData();
                    break;
                case 36:
                    enterStage(param);
                    break;
                case 37:
                    loadMapData();
                    break;
                case 38:
                    loadTileTable();
                    break;
                case 40:
                    loadBlockGroup(param, -1);
                    break;
                case 41:
                    if (param != -1) {
                        loadBlockGroup(5, param);
                    }
                    break;
                case 44:
                    changeState(18);
                    return;
                case 45:
                    {
                        eventFlags = 0;
                        blockCount = 0;
                        popScene();
                        // The level cursor is moved to the start of the next level's data, and the
                        // first 4 bytes are skipped after reading them.
                        dataPos = sceneArgStarts[sceneIndex + 1];
                        writeInt(sceneArgs, dataPos, 8);
                        dataPos += 4;
                        pushScene(10);
                        SoundPlayer.setVolume(125);
                        return;
                    }
                case 46:
                    unloadResourceGroup(param);
                    break;
                case 47:
                    {
                        int stageCount = levelInfo.length / 8;
                        // Needs opcode 22 to have loaded levelInfo; field 3 of each row
                        // identifies the stage whose items are counted.
                        stageBaseCounts = new int[stageCount];
                        for (int stage = 0; stage < stageCount; stage++) {
                            short stageId = levelInfo[stage * 8 + 3];
                            stageBaseCounts[stage] = countRecords(stageId);
                        }
                        break;
                    }
                case 48:
                    loadBlockGroup(7, -1);
                    break;
                case 49:
                    loadOptionalTable();
                    break;
                default:
                    break;
                case 15:
                    loadStageMap();
                    updateTileOffsets();
                    break;
                case 16:
                    flagBits &= ~1;
                    loadWorldMap();
                    updateTileOffsets();
                    break;
                case 17:
                    Cell.resetAll();
                    setViewArea(2);
                    buildSpriteList();
                    linkHotspots();
                    collectActiveEntries();
                    fillShorts(markerTypes, -1);
                    break;
                case 18:
                    // A value of -1 in the actor's field 12 means no music is started.
                    if (entityList[currentSet].get(12) != -1) {
                        SoundPlayer.play(entityList[currentSet].get(12));
                        musicPlaying = true;
                    }
                    break;
                case 19:
                    initHud();
                    break;
                case 20:
                    if (currentLocation == 7) {
                        // Each inventory slot spans 12 shorts; the item id sits at offset 1 with
                        // its definition index in the high byte.
                        int slotOffset = selectedItem * 12;
                        short itemType = cellDefs[recordTable[slotOffset + 1] >> 8][13];
                        switch (itemType) {
                            case 0:
                                entityList[currentSet].setValue(3, 0);
                                entityList[currentSet].setAttribute(5, 72);
                                entityList[currentSet].animBase = 77;
                                break;
                            case 1:
                            case 2:
                                entityList[currentSet].setValue(3, 0);
                                entityList[currentSet].setAttribute(5, 74);
                                entityList[currentSet].animBase = 96;
                                break;
                            case 3:
                                entityList[currentSet].setValue(3, 0);
                                entityList[currentSet].setAttribute(5, 76);
                                entityList[currentSet].animBase = 117;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 10:
                                {
                                    // Item types 4 and 10 keep variant 0; the others in this group
                                    // map to variants 1 to 4.
                                    int variant = 0;
                                    if (itemType == 5) {
                                        variant = 1;
                                    } else if (itemType == 7) {
                                        variant = 2;
                                    } else if (itemType == 8) {
                                        variant = 3;
                                    } else if (itemType == 6) {
                                        variant = 4;
                                    }
                                    entityList[currentSet].setValue(3, variant);
                                    entityList[currentSet].setAttribute(5, 73);
                                    entityList[currentSet].animBase = 93;
                                    break;
                                }
                            case 9:
                                entityList[currentSet].setValue(3, 0);
                                entityList[currentSet].setAttribute(5, 75);
                                entityList[currentSet].animBase = 113;
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs for every stage, not only stage 7, using whatever attribute 5, animBase
                    // and value 3 the current actor already holds.
                    setupLayer(entityList[currentSet].getAttr(5), entityList[currentSet].animBase, 16, 16, entityList[currentSet].get(3));
                    break;
                case 24:
                    loadSpriteGroup(param, 24);
                    break;
                case 25:
                    loadSpriteGroup(param, 25);
                    break;
                case 26:
                    loadSpriteGroup(param, 26);
                    break;
                case 27:
                    loadSpriteGroup(param, 27);
                    break;
                case 28:
                    loadSpriteGroup(param, 28);
                    break;
                case 29:
                    loadSpriteGroup(param, 29);
                    break;
                case 30:
                    loadSpriteGroup(param, 30);
                    break;
                case 31:
                    buildUniqueIndex();
                    break;
                case 32:
                    currentSet = (byte) param;
                    break;
                case 35:
                    loadScriptsAndTriggers(param);
                    // loadedLocation is set after loadScriptsAndTriggers runs, so it receives whatever
                    // currentLocation holds after the selection.
                    loadedLocation = currentLocation;
                    break;
                case 39:
                    if (loadMode != 4) {
                        setWindow(14);
                        setSoftKeyBar(-1, 0);
                        pickLoadingTip();
                        if (currentLocation != -1) {
                            // Panel 14 slot 8 shows field 2 of the current stage's table row, or
                            // -1 when no stage is current.
                            setSlotAttr(14, 8, levelInfo[currentLocation * 8 + 2]);
                            break;
                        }
                        setSlotAttr(14, 8, -1);
                    }
                    break;
                case 42:
                    if (param != -1) {
                        loadBlockGroup(0, param);
                    }
                    break;
                case 50:
                    // A location is loaded into emptied object tables.
                    clearStage();
                    break;
                case 51:
                    loadLocationSection();
                    break;
                case 52:
                    runTriggers(triggerTable, -1, -1);
                    break;
            }
            scriptCursor++;
            return;
        }
        if (event == 3) {
            if (windowTypes[depth] != -1) {
                drawWindow(windowTypes[depth], 0, 0);
                // The bar grows with script progress across 132 pixels and stays centered on x =
                // 88; with queueSize 11 and cursor 5 it is 66 wide. queueSize must be above 1,
                // otherwise the division by zero throws.
                int barWidth = scriptCursor * 132 / (queueSize - 1);
                screenGraphics.setClip(0, 0, 176, 195);
                screenGraphics.setColor(-38400);
                screenGraphics.fillRect(88 - (barWidth >> 1), 172, barWidth, 3);
                screenGraphics.setColor(-2236963);
                screenGraphics.drawRect(22, 172, 132, 3);
                return;
            }
            if (loadMode == 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 176, 195);
                screenGraphics.fillRect(0, 0, 176, 195);
                if (fonts[1] != null) {
                    if (loadedImage != null) {
                        detachSprite(loadedImage, 0);
                        loadedImage.release();
                        loadedImage = null;
                    }
                    fonts[1].drawText(screenGraphics, getText(5379), 88, 97, Graphics.HCENTER | Graphics.VCENTER);
                    screenGraphics.setColor(-38400);
                    // In this mode the bar is 2 pixels per step around x = 88, and its frame is 2
                    // pixels per script entry, so a full script fills the frame.
                    screenGraphics.fillRect(88 - scriptCursor, 166, scriptCursor << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(88 - queueSize, 166, queueSize << 1, 3);
                    return;
                }
            } else if (loadMode == 2) {
                drawTileById(5379, 0, 159, 171, 7, 2304);
                return;
            }
        } else if (event == 0) {
            // Preparing restarts the script from its first opcode.
            scriptCursor = 0;
            // Modes other than 0 and 2 show the tip slots of panel 14 instead of the key prompt.
            if (loadMode != 0 && loadMode != 2) {
                hideSlot(14, 9);
                hideSlot(14, 10);
                showSlot(14, 11);
                showSlot(14, 3);
                return;
            }
        } else if (event == 1) {
            loadingTipId = -1;
            queueSize = 0;
            if (loadMode == 4) {
                return;
            }
        } else {
            boolean redraw;
            if (event == 5) {
                hideCursorSlots();
                setSoftKeys(-1, -1);
                setSoftKeyBar(-1, 0);
                waitingForKey = false;
                redraw = false;
            } else {
                if (event != 4) {
                    return;
                }
                // Leaving releases the cursor element and marks it -1 so a later release is
                // skipped.
                if (overlaySprite != -1) {
                    if (overlaySprite != -1) {
                        stopAnim(overlaySprite);
                        clearActorHold(overlaySprite);
                        overlaySprite = -1;
                    }
                    overlaySprite = -1;
                }
                redraw = true;
            }
            needsRedraw = redraw;
        }
    }

    /** Sizes the block cache from the totals stored in the eight index streams. */
    private static void resetBlockCache() {
        // Each index stream begins with its block count; the cache is sized for the sum over all
        // eight. Any read failure stops the summing and leaves a smaller cache.
        textBanks = null;
        int total = 0;
        try {
            for (int index = 0; index < 8; index++) {
                DataInputStream stream = openDataFile(0 + index);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception e) {}
        textBanks = new byte[total][][];
    }

    /**
     * Loads all blocks of a group, or only the given block when block is 0 or more. The group's
     * first block is the first position whose id matches; with no match the search stops at the
     * array length.
     */
    private static void loadBlockGroup(int groupId, int block) {
        loadResourceGroup(groupId);
        int firstBlock;
        for (firstBlock = 0; firstBlock < resourceFiles.length && resourceFiles[firstBlock] != groupId; firstBlock++) {}
        if (block >= 0) {
            getBlock(block);
        } else {
            for (int index = 0; index < dataFileCache[groupId].length; index++) {
                getBlock(firstBlock + index);
            }
        }
        unloadResourceGroup(groupId);
    }

    /** Returns the cached block, reading it from its stream the first time. */
    private static byte[][] getBlock(int block) {
        // A block is read at most once; if reading fails the entry stays null and null is
        // returned.
        if (textBanks[block] == null) {
            try {
                DataInputStream stream = openDataStream(block);
                // A block starts with a count of one-byte entries, so a block holds at most 255
                // entries.
                byte[][] entries = new byte[stream.readUnsignedByte()][];
                for (int index = 0; index < entries.length; index++) {
                    int length;
                    // 255 marks a length stored as an unsigned short
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }
                    entries[index] = new byte[length];
                    stream.readFully(entries[index]);
                }
                textBanks[block] = entries;
                stream.close();
            } catch (Exception e) {}
        }
        return textBanks[block];
    }

    private static void initInterface()
    {
        byte[] charMap = new byte[256];

        int code;
        // Control codes below 32 all map to glyph 0; other bytes map to their code minus 32.
        for (code = 0; code < 32; ++code) {
            charMap[code] = 0;
        }

        for (code = 32; code < 256; ++code) {
            charMap[code] = (byte)(code - 32);
        }

        if (fonts[0] == null) {
            fonts[0] = loadSprite(52, -1, false, true);
            // The char map is set only when the first font is created, and it is shared by all
            // sprites.
            Sprite.charMap = charMap;
        }

        setFontPalette(fonts[0], 0);
        applySpritePalette(fonts[0], 0);
        if (fonts[1] == null) {
            fonts[1] = loadSprite(53, -1, false, true);
        }

        fonts[1].lineSpacing = 4;
        setFontPalette(fonts[1], 4);
        applySpritePalette(fonts[1], 4);
        fonts[0].lineSpacing = 4;
    }

    // each record is a count byte followed by that many two-byte words
    private static int countRecords(int resourceId)
    {
        byte[] data = readResource(resourceId);
        int count = 0;

        byte size;
        // The step runs after the body, so pos already sits past the count byte; a count of 0
        // still advances by one byte.
        for (int pos = 0; pos < data.length; pos += (size << 1)) {
            // The count is signed, so a count byte of 128 or more gives a negative step and moves
            // backwards.
            size = (byte)readUnsignedByte(data, pos++);
            ++count;
        }

        return count;
    }

    private static void initActors()
    {
        entityList = new Cell[4];

        // Each of the four actor indexes starts with a type 13 entity cell.
        for (int i = 0; i < 4; ++i) {
            entityList[i] = new Cell();
            entityList[i].setCount(13);
        }

        allCells = new Cell[4][];
        sceneryCells = new Cell[4][];
        hotspotCells = new Cell[4][];
    }


	private static byte[] prepareBytes(byte[] data) {
		for (int index = 0; index < data.length; index++) {
			data[index] = data[index];
		}
		return data;
	}

	private static void registerDebugOptions() {
		registerDebugOption(10, prepareBytes(new byte[]{}), "All Chapters To State IsActive");
		registerDebugOption(12, prepareBytes(new byte[]{}), "All Tools To State IsActive");
		registerDebugOption(15, prepareBytes(new byte[]{}), "Fast dialog skip Enable");
		registerDebugOption(11, prepareBytes(new byte[]{}), "All Difficulties Are Unlocked");
		registerDebugOption(13, prepareBytes(new byte[]{}), "WinMinigame");
		registerDebugOption(6, prepareBytes(new byte[]{}), "All Evidences To State IsFound");
		registerDebugOption(9, prepareBytes(new byte[]{}), "Reset Save File");
		registerDebugOption(3, prepareBytes(new byte[]{}), "Show Load step type");
		registerDebugOption(7, prepareBytes(new byte[]{}), "All Suspects To State IsFound");
		registerDebugOption(8, prepareBytes(new byte[]{}), "All Info to State IsFound");
		registerDebugOption(14, prepareBytes(new byte[]{}), "ChooseMainObjective");
	}

	private static void applyDebugOptions() {
		if (debugOptionActive[10]) {
			if (currentLocation == 1) {
				for (int chapter = 0; chapter < levelInfo.length / 8; chapter++) {
					levelInfo[chapter * 8 + 0] = 2;
				}
				for (int index = 0; index < hotspotCells[currentSet].length; index++) {
					Cell sceneObject;
					setCellValue((sceneObject = hotspotCells[currentSet][index]).id, 6, sceneObject.getAttr(1));
				}
				showHoveredLocation();
			}
			debugOptionActive[10] = false;
		}
		if (debugOptionActive[11]) {
			if (difficultyUnlockAllowed) {
				flagBits |= 0x100;
			}
			debugOptionActive[11] = false;
		}
		if (debugOptionActive[12]) {
			for (int tool = 0; tool < entryTable.length / 6; tool++) {
				setRecordLowByte(tool * 6, 1);
			}
			collectActiveEntries();
			debugOptionActive[12] = false;
			saveSection(7);
		}
		if (debugOptionActive[15]) {
			debugOptionActive[15] = false;
		}
		if (debugOptionActive[13]) {
			if (currentLocation == 7 || currentLocation == 8) {
				updateHud(true, 520);
			}
			debugOptionActive[13] = false;
		}
		if (debugOptionActive[6]) {
			for (int record = 2; record < recordTable.length / 12; record++) {
				int offset = record * 12;
				short state = recordTable[offset + 0];
				if (record > 3 && record < 66 && (0xff & state & 4) != 4 && (0xff & state & 2) != 2) {
					short[] target;
					int position;
					short newState;
					if ((0xff00 & state) != 1024) {
						target = recordTable;
						position = offset + 0;
						newState = 516;
					} else {
						target = recordTable;
						position = offset + 0;
						newState = (short) (4 | 0xff00 & state);
					}
					target[position] = newState;
				}
			}
			debugOptionActive[6] = false;
			saveSection(8);
			saveSection(9);
		}
		if (debugOptionActive[3]) {
			messages[3] = new StringBuffer().append("").append(loadStepType).append(" : ").append(scriptCursor).toString();
		}
		if (debugOptionActive[9]) {
			resetSaveBuffer();
			writeSaveData();
			gameThread = null;
		}
		if (debugOptionActive[7]) {
			for (int record = 2; record < recordTable.length / 12; record++) {
				int offset = record * 12;
				if (record > 66 && record < 70) {
					recordTable[offset + 0] = 4;
				}
			}
			suspectsRevealed = true;
			debugOptionActive[7] = false;
			saveSection(8);
			saveSection(9);
		}
		if (debugOptionActive[8]) {
			for (int record = 0; record < recordTable.length / 12; record++) {
				int table;
				if ((table = recordTable[record * 12 + 1] >> 8) != -1) {
					short entry = 6;
					while (true) {
						short current = entry;
						if (entry >= cellDefs[table].length / 2) {
							break;
						}
						int offset = current * 2;
						cellDefs[table][offset + 0] &= ~0xff;
						cellDefs[table][offset + 0] |= 1;
						entry = (short) (current + 1);
					}
				}
			}
			debugOptionActive[8] = false;
			saveSection(8);
			saveSection(9);
		}
	}


	private static Sprite loadSprite(int resource, int animation, boolean prepare, boolean keepSource) {
		Sprite sprite;
		(sprite = new Sprite()).load(readResource(resource), 0);
		if (prepare) {
			if (animation == -1) {
				for (int index = 0; index < sprite.animationCount; index++) {
					sprite.prepareAnimation(index, 0, -1, -1);
				}
			} else {
				sprite.prepareAnimation(animation, 0, -1, -1);
			}
			if (!keepSource) {
				sprite.sourceData = null;
				sprite.frameTable = null;
				sprite.moduleData = null;
			}
		}
		return sprite;
	}

	public static void setFontPalette(Sprite sprite, int style) {
		if (sprite != null) {
			int animation;
			Sprite target;
			int selected;
			if ((animation = style >> 2) < sprite.animationCount) {
				target = sprite;
				selected = animation;
			} else {
				target = sprite;
				selected = sprite.animationCount - 1;
			}
			target.selectAnimation(selected);
			applySpritePalette(sprite, style);
		}
	}

	private static void applySpritePalette(Sprite sprite, int style) {
		if (sprite != null) {
			int animation;
			if ((animation = style >> 2) >= sprite.animationCount) {
				animation = sprite.animationCount - 1;
			}
			Sprite target;
			short[] palettes;
			if (sprite == fonts[0]) {
				target = sprite;
				palettes = firstSpritePalettes;
			} else {
				if (sprite != fonts[1]) {
					return;
				}
				target = sprite;
				palettes = secondSpritePalettes;
			}
			target.palette = palettes[animation];
		}
	}

    private static void loadMapData()
    {
        byte data[] = readResource(56);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        cellDefs = readShortMatrix(stream, 2);
        recordTable = readShortArray(stream, 12);
        typeOffsets = readShortArray(stream, 1);
        typeData = readShortArray(stream, 1);
        // This matrix is read only to move the stream past it; its contents are discarded.
        readShortMatrix(stream, 1);
        groups = readShortMatrix(stream, 1);
    }

    private static void loadTileTable()
    {
        byte data[] = readResource(57);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        entryTable = readShortArray(stream, 6);
        selectableIndices = new int[entryTable.length / 6];
        selectionIndex = 0;
        selectionTarget = 0;
    }

    private static void loadOptionalTable()
    {
        byte data[] = readResource(59);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            animTable = readShortMatrix(stream, 1);
        }
        catch(Exception e) { }
    }

    private static void loadBlock(int resourceId)
    {
        byte data[] = readResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // Both reads only step through the block and keep nothing.
        readShortArray(stream, 4);
        readShortMatrix(stream, 1);
    }

    private static void loadBattleData()
    {
        byte data[] = readResource(54);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        windowSoftKeys = readShortMatrix(stream, 3);
        slotTable = readShortMatrix(stream, 8);
        recordTemplates = readShortArray(stream, 14);
        menuEntries = readShortMatrix(stream, 4);
        softKeyTable = readShortArray(stream, 3);
        blockers = new boolean[3];
    }

    private static  void loadLayerData()
    {
        byte data[] = readResource(58);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        effectTable = readShortMatrix(stream, 4);
        selectionIndex = 0;
        selectionTarget = 0;
    }

	// Low byte is the event id; 0x100 means the event is queued at most once.
	public static final void enqueueOp(int event) {
		// When the queue is full or the event id is 0, the event is dropped without notice.
		if (eventCount >= 20) {
			return;
		}
		if ((event & 0xff) == 0) {
			return;
		}
		// Only the low byte is compared, so a once-only event matches a queued entry with the same
		// id even if its flags differ.
		if ((event & 0x100) != 0 && findEvent(event) >= 0) {
			return;
		}
		eventQueue[eventCount] = event;
		eventCount++;
	}

	private static int findEvent(int event) {
		int id = event & 0xff;
		for (int i = 0; i < eventCount; i++) {
			if ((eventQueue[i] & 0xff) == id) {
				return i;
			}
		}
		return -1;
	}

    private static void soundQuestionState(int index, int phase) {
        int entry;
        int packed;
        if (phase != 2) {
            if (phase == 3) {
                activeList = 0;
                drawWindow(windowTypes[index], 0, 0);
            } else if (phase == 0) {
                setWindow(7);
            } else if (phase == 5) {
                buildMenu(0, 2565, 0);
                // Bit 0 mirrors whether sound is enabled, and bit 2 is always set.
                menuSelection = (byte) ((SoundPlayer.enabled ? 1 : 0) | 4);
            }
        } else if (isKeyPressed(4352)) {
            if (moveSelection(listCursors[activeList] + 1, false)) {
                loadSlotRect(7, 2);
                dirtyFlags[7] = dirtyFlags[7] | DIRTY_BUTTON;
            }
        } else if (isKeyPressed(1028)) {
            if (moveSelection(listCursors[activeList] - 1, false)) {
                loadSlotRect(7, 2);
                dirtyFlags[7] = dirtyFlags[7] | DIRTY_BUTTON;
            }
        } else if (isKeyPressed(393248) && (entry = findEntry(0)) != -1) {
            // Each command table row takes four shorts per entry, so entry n starts at n * 4, and
            // the two shorts after the first two are passed to processCommand.
            packed = 0 | ((entry * 4) & 65535) / 1;
            processCommand(menuEntries[(packed & -65536) >> 16][(packed & 65535) + 2], menuEntries[(packed & -65536) >> 16][(packed & 65535) + 3]);
        }
    }

    private static void mainMenuState(int element, int phase) {
        if (phase == 2) {
            if (isKeyPressed(4352)) {
                if (moveSelection(listCursors[activeList] + 1, true)) {
                    loadSlotRect(9, 7);
                    dirtyFlags[9] |= DIRTY_BUTTON;
                    return;
                }
            } else if (isKeyPressed(1028)) {
                if (moveSelection(listCursors[activeList] - 1, true)) {
                    loadSlotRect(9, 7);
                    dirtyFlags[9] |= DIRTY_BUTTON;
                    return;
                }
            } else if (isKeyPressed(393248)) {
                menuActive = false;
                int selected;
                if ((selected = findEntry(1)) != -1) {
                    // Packs the menu id into the high 16 bits and the entry offset into the low
                    // 16. Each menu entry takes 4 shorts, and the action and its argument sit at
                    // +2 and +3.
                    int ref = 0x10000 | selected * 4 & 0xffff;
                    // Unpacks the reference built above: the high half picks the menu row and the
                    // low half is the entry's first short.
                    processCommand(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
                    return;
                }
            }
        } else {
            if (phase == 3) {
                if (skipDraw) {
                    return;
                }
                if ((sceneStack[sceneIndex] & 0x7fffffff) != 8) {
                    // Rebuilds the menu list unless the current state type is 8, so the list is
                    // current before it is drawn.
                    buildMenu(1, 2565, 0);
                }
                dirtyFlags[windowTypes[element]] |= DIRTY_FLAG_OBJECT;
                activeList = 0;
                drawWindow(windowTypes[element], 0, 0);
                return;
            }
            if (phase == 0) {
                setWindow(9);
                short[] menu;
                int slot;
                short itemState;
                // Menu slots are multiples of 4 because each entry takes 4 shorts. Slots 0, 8 and
                // 16 hold the state word of the first, third and fifth entries.
                if (!GameProgress.completed) {
                    updateSlotFlags(9, 8, FLAG_INVISIBLE, -1);
                    setSlotRect(9, 8, -1, -1, 0, 0);
                    menu = menuEntries[1];
                    slot = 8;
                    itemState = 1;
                } else {
                    menu = menuEntries[1];
                    slot = 8;
                    itemState = 4;
                }
                menu[slot] = itemState;
                short[] statisticsMenu;
                int statisticsSlot;
                short statisticsState;
                // The fifth entry's state depends on whether all three difficulties have a best score of
                // 0 in their first stage.
                if (bestScores[0][0] == 0 && bestScores[1][0] == 0 && bestScores[2][0] == 0) {
                    statisticsMenu = menuEntries[1];
                    statisticsSlot = 16;
                    statisticsState = 1;
                } else {
                    statisticsMenu = menuEntries[1];
                    statisticsSlot = 16;
                    statisticsState = 4;
                }
                statisticsMenu[statisticsSlot] = statisticsState;
                short[] continueMenu;
                int continueSlot;
                short continueState;
                if (hasSaveRecord()) {
                    continueMenu = menuEntries[1];
                    continueSlot = 0;
                    continueState = 4;
                } else {
                    continueMenu = menuEntries[1];
                    continueSlot = 0;
                    continueState = 1;
                }
                continueMenu[continueSlot] = continueState;
                buildMenu(1, 2565, 0);
                topPanelShown = false;
                bottomBarShown = false;
                queueEvent(9, 262195);
                queueEvent(9, 458994);
                menuActive = true;
                firstMenuShow = true;
                // Reads one int of this state's data from sceneArgStarts. dataPos is advanced past
                // it so later reads continue after it.
                dataPos = sceneArgStarts[sceneIndex];
                int mode = readInt(sceneArgs, dataPos);
                dataPos += 4;
                cursorMode = 3;
                queueEvent(mode == 1 ? 45 : 10, -1);
                pushScene(6);
                setFontPalette(fonts[0], 0);
                softKeyColor = (byte) fonts[0].palette;
                return;
            }
            if (phase == 1) {
                releaseDialog(4);
                releaseDialog(7);
                menuActive = false;
                // Sound is stopped and released and both fonts get their default palettes back
                // before the next screen loads. The yield and gc then give the release a chance to
                // reclaim memory.
                SoundPlayer.stop();
                SoundPlayer.reset();
                setFontPalette(fonts[0], 0);
                setFontPalette(fonts[1], 4);
                topPanelShown = true;
                bottomBarShown = true;
                Thread.yield();
                System.gc();
                return;
            }
            if (phase == 5) {
                menuActive = true;
                setViewport(0, 0, 176, 195);
                buildMenu(1, 2565, 0);
                repaintAll();
                // firstMenuShow is set only on entry, so this sound plays on the first resume
                // after entering the menu and not on later ones.
                if (menuActive && firstMenuShow) {
                    firstMenuShow = false;
                    SoundPlayer.play(125);
                }
            }
        }
    }

    // Requests a full redraw of the state on top.
    private static void repaintAll() {
        refreshLayout(sceneIndex);
    }

    private static boolean moveWindowCursor(int windowType, int page, int selection) {
        if (windowType == 25) {
            menuPage = (byte) wrapIndex(page, 0, effectTable[levelId].length / 4 - 1);
            menuSelection = (byte) clampInt(selection, 0, selectionLimit);
            savedSelection = menuSelection;
            refreshLevelWindow();
            dirtyFlags[25] |= DIRTY_FLAG_OBJECT;
        } else if (windowType == 24) {
            if (page != 0) {
                processCommand(32, 0);
            } else {
                int target = clampInt(selection, 0, 3);
                // steps over the entries that are not available
                if (stats[16] == 1 && getProgressLevel() >= 2 && target == 1) {
                    target += target - menuSelection;
                }
                if (stats[16] == 2 && (target == 1 || target == 2)) {
                    // In mode 2 two rows are locked, so the jump is doubled; from row 0 down it
                    // lands on row 3, and from row 3 up it lands on row 0.
                    target += (target - menuSelection) * 2;
                }
                menuSelection = (byte) clampInt(target, 0, 3);
            }
            refreshMainMenu();
        } else {
            if (windowType == 27) {
                moveSelection(selection, true);
                menuSelection = (byte) listCursors[activeList];
                setSlotAttr(27, 10, 6157 + menuSelection);
                dirtyFlags[27] |= DIRTY_FLAG_OBJECT;
                return true;
            }
            if (windowType == 23) {
                menuPage = (byte) wrapIndex(page, 0, 2);
                setSlotAttr(23, 7, 6150 + menuPage);
                setSlotAttr(23, 9, bestScores[menuPage][0]);
                setSlotAttr(23, 12, bestScores[menuPage][1]);
                setSlotAttr(23, 15, bestScores[menuPage][2]);
                setSlotAttr(23, 18, bestScores[menuPage][3]);
                setSlotAttr(23, 21, bestScores[menuPage][0] + bestScores[menuPage][1] + bestScores[menuPage][2] + bestScores[menuPage][3]);
                placeArrows(43, 41, 126, 41, 1);
                return true;
            }
        }
        return false;
    }

    private static void confirmWindow(int windowType) {
        switch (windowType) {
            case 8:
            case 19:
                popScene();
                return;
            case 20:
                if (stats[16] == 1 && completedDifficulties[1] == 0 && getProgressLevel() >= 4) {
                    popScene();
                    openWindow(21, 148, false);
                    return;
                }
                break;
            case 21:
                break;
            case 22:
                popScene();
                if (getProgressLevel() >= 4) {
                    returnToMap();
                    return;
                }
                enqueueOp(17);
                return;
            case 23:
                popScene();
                if (!skipRequested) {
                    enqueueOp(17);
                    return;
                }
                return;
            case 24:
                processCommand(32, 0);
                return;
            case 26:
                processCommand(21, 0);
                return;
            case 27:
                processCommand(5, 0);
                return;
            default:
                return;
        }
        popScene();
        returnToMap();
    }

    private static void handleMenuWindow(int index, int event) {
        if (event == 2) {
            boolean allowBack = false;
            boolean changed = false;
            switch (windowTypes[index]) {
                case 20:
                case 21:
                    changed = true;
                    allowBack = true;
                    break;
                case 22:
                    if (countUpScore()) {
                        changed = true;
                    }
                    // falls through: as for 23
                case 23:
                    allowBack = true;
                    break;
                default:
                    break;
            }
            if (isKeyPressed(4352)) {
                changed |= moveWindowCursor(windowTypes[index], menuPage, menuSelection + 1);
            } else if (isKeyPressed(1028)) {
                changed |= moveWindowCursor(windowTypes[index], menuPage, menuSelection - 1);
            } else if (isKeyPressed(8256)) {
                if (windowTypes[index] != 27) {
                    changed |= moveWindowCursor(windowTypes[index], menuPage + 1, 0);
                }
            } else if (isKeyPressed(2064)) {
                if (windowTypes[index] != 27) {
                    changed |= moveWindowCursor(windowTypes[index], menuPage - 1, 0);
                }
            } else if (isKeyPressed(0x40020 | (allowBack ? 131072 : 0))) {
                confirmWindow(windowTypes[index]);
            }
            if (changed) {
                refreshLayout(index);
                return;
            }
        } else if (event == 3) {
            if ((redrawFlags & 0xf) == 15) {
                dispatchStateEvent(index, 15);
                if (windowTypes[index] == 23 && skipRequested) {
                    startEvent(9, 0, false);
                }
                if (windowTypes[index] == 27) {
                    buildMenu(3, 2560, 0);
                }
            }
            activeList = 0;
            if (alternateLayout && windowTypes[index] == 24) {
                drawWindow(windowTypes[index], 0, -30);
            } else {
                drawWindow(windowTypes[index], 0, 0);
            }
            if (windowTypes[index] == 22 || windowTypes[index] == 20 || windowTypes[index] == 21) {
                setCursor(-1, 0);
            }
            if (windowTypes[index] == 23 && skipRequested) {
                setSoftKeyBar(0, 1);
                return;
            }
        } else if (event == 0) {
            // The scene block starts with the window type then the sprite id; event 1 skips the
            // first int to reach the same sprite id.
            dataPos = sceneArgStarts[sceneIndex];
            int windowType = readInt(sceneArgs, dataPos);
            dataPos += 4;
            int spriteId = readInt(sceneArgs, dataPos);
            dataPos += 4;
            setWindow(windowType);
            if (spriteId > 0) {
                dialogs[1] = loadSprite(spriteId, 0, true, false);
            }
            if (windowTypes[index] == 20) {
                // Any earlier overlay is removed first so that only one overlay sprite exists at a
                // time.
                if (overlaySprite != -1) {
                    stopAnim(overlaySprite);
                    clearActorHold(overlaySprite);
                    overlaySprite = -1;
                }
                overlaySprite = spawnActor(resolveSprite(28, 0), 0, 51, 76, 1, 0, 3, false, false, -1, -1, 0, 0);
            }
            if (windowTypes[index] == 21) {
                if (overlaySprite != -1) {
                    stopAnim(overlaySprite);
                    clearActorHold(overlaySprite);
                    overlaySprite = -1;
                }
                overlaySprite = spawnActor(resolveSprite(28, 3), 0, 58, 73, 0, 0, 3, false, false, -1, -1, 0, 0);
                return;
            }
        } else if (event == 1) {
            dataPos = sceneArgStarts[sceneIndex];
            dataPos += 4;
            int spriteId = readInt(sceneArgs, dataPos);
            dataPos += 4;
            if (spriteId > 0 && dialogs[1] != null) {
                dialogs[1].release();
                dialogs[1] = null;
            }
            if ((windowTypes[index] == 20 || windowTypes[index] == 21) && overlaySprite != -1) {
                stopAnim(overlaySprite);
                clearActorHold(overlaySprite);
                overlaySprite = -1;
                return;
            }
        } else if (event == 5) {
            moveWindowCursor(windowTypes[index], menuPage, menuSelection);
            if (windowTypes[index] == 25) {
                setActorVisible(selectionArrowLeft, true);
                setActorVisible(selectionArrowRight, true);
            }
            repaintAll();
            redrawFlags |= 0xf;
            dirtyFlags[windowTypes[index]] |= DIRTY_FLAG_OBJECT;
        }
    }

    private static void setWindow(int windowType)
    {
    	if(windowSoftKeys == null || windowType == -1)
            return;
        // The window is set for the state on top, then activated.
        windowTypes[sceneIndex] = windowType;
        activateWindow(sceneIndex);
    }
    
    private static void activateWindow(int index)
    {
        if(windowTypes[index] != -1)
        {
            dirtyFlags[windowTypes[index]] |= DIRTY_FLAG_OBJECT;
            // The soft keys are set only when blockCount is zero.
            if(blockCount == 0)
                setSoftKeys(windowSoftKeys[windowTypes[index]][0], windowSoftKeys[windowTypes[index]][1]);
            if(softKeyBarFrame > -1 || resumeRedrawFrames != 0 || musicResumeDelay != 0)
                setSoftKeyBar(0, windowSoftKeys[windowTypes[index]][2]);
        }
    }

	private static void dispatchStateEvent(int depth, int flags) {
		eventFlags |= flags;
		blockCount++;
		int index;
		if ((index = depth - 1) >= 0) {
			if (windowTypes[index] != -1) {
				dirtyFlags[windowTypes[index]] |= DIRTY_FLAG_OBJECT;
			}
			runOp(sceneStack[index] & 0x7fffffff, index, 3);
		}
		blockCount--;
		eventFlags = 0;
	}

	private static void redrawIfPending() {
		if (resumeRedrawFrames > 0) {
			setClipForRegion(bufferGraphics, 1);
			presentFrame(0);
		}
	}

	// Asks for a full redraw of the frame: the screens of the state stack from entry index up to the top are dirtied
	private static void presentFrame(int index) {
		for (int entry = index; entry <= sceneIndex; entry++) {
			if (windowTypes[entry] != -1) {
				dirtyFlags[windowTypes[entry]] |= DIRTY_FLAG_OBJECT;
			}
		}
		redrawFlags |= 0xf;
	}

	private static void updateHotspotMarkers() {
		int count = hotspotCells[currentSet].length;
		int shown = 0;
		int frame = 0;
		Random random = null;
		for (int index = 0; index < count; index++) {
			int current = index;
			if ((hotspotCells[currentSet][current].getAttr(6) & 2) != 0
					&& (targetType != 0 ? hotspotCells[currentSet][current].get(5) == targetType : hotspotCells[currentSet][current].get(5) == targetType || hotspotCells[currentSet][current].get(5) == 14)) {
				if (showMarkers) {
					if (hotspotCells[currentSet][current].getAttr(5) == -1) {
						if (random == null) {
							random = new Random(System.currentTimeMillis());
						}
						Sprite marker = buttons[11];
						hotspotCells[currentSet][current]
								.setAttribute(5,
								spawnActor(marker, 0, hotspotCells[currentSet][current].getAttr(2) + hotspotCells[currentSet][current].get(3) / 2 - hotspotCells[currentSet][current].getScrollLeft(),
								hotspotCells[currentSet][current].getAttr(3) + hotspotCells[currentSet][current].get(4) / 2 - cameraY + (viewHeight >> 1) + boundsTop, 2, 0, 2, false, false,
								-1, -1, 0, 0) + 1);
						setActorAnimation((short) (hotspotCells[currentSet][current].getAttr(5) - 1), 2, frame);
						// Each new marker starts at a random offset from the previous one's frame.
						int nextInt;
						int step = ((nextInt = random.nextInt()) < 0 ? -nextInt : nextInt) % 3 + 1;
						int frameCount = marker.getFrameCount(2);
						frame = (frame + (frameCount / step + frameCount)) % frameCount;
					} else if (hotspotCells[currentSet][current].getAttr(5) > 0) {
						moveSlot((short) (hotspotCells[currentSet][current].getAttr(5) - 1),
								hotspotCells[currentSet][current].getAttr(2) + hotspotCells[currentSet][current].get(3) / 2 - hotspotCells[currentSet][current].getScrollLeft(),
								hotspotCells[currentSet][current].getAttr(3) + hotspotCells[currentSet][current].get(4) / 2 - cameraY + (viewHeight >> 1) + boundsTop);
					}
				} else if (hotspotCells[currentSet][current].getAttr(5) > 0) {
					stopAnim((short) (hotspotCells[currentSet][current].getAttr(5) - 1));
					clearActorHold((short) (hotspotCells[currentSet][current].getAttr(5) - 1));
					hotspotCells[currentSet][current].setAttribute(5, -1);
				}
			}
		}
	}


    private static void markMatchingSlot(int screen, int type) {
      for (int offset = 0, length = slotTable[screen].length, slot = 0; offset < length; slot++, offset += SLOT_LINK + 1)
        if (slotTable[screen][offset + SLOT_TYPE] == type) {
          dirtySlots[screen] |= (1 << slot);
          return;
        }
    }

    private static void setSlotAttr(int screen, int slot, int value) {
      if (slotTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG] != value) {
        slotTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG] = (short) value;
        updateSlotFlags(screen, slot, FLAG_BACKGROUND, 0);
      }
    }

    private static int getSlotAttr(int screen, int slot) {
      return slotTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG];
    }

    private static void setSlotType(int screen, int slot, int type) {
      if (slotTable[screen][slot * (SLOT_LINK + 1) + SLOT_TYPE] != type) {
        slotTable[screen][slot * (SLOT_LINK + 1) + SLOT_TYPE] = (short) type;
        updateSlotFlags(screen, slot, FLAG_BACKGROUND, 0);
      }
    }

    private static void updateSlotFlags(int screen, int slot, int setMask, int clearMask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      dirtySlots[screen] |= (1 << slot);
      slotTable[screen][index] &= ~clearMask;
      slotTable[screen][index] |= setMask;
    }

    private static boolean hasSlotFlag(int screen, int slot, int mask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      return ((slotTable[screen][index] & mask) != 0) ? true : false;
    }

    private static void setSlotRect(int screen, int slot, int x, int y, int width, int height) {
      int base = slot * (SLOT_LINK + 1);
      dirtySlots[screen] |= (1 << slot);
      slotTable[screen][base + SLOT_X] = (short) x;
      slotTable[screen][base + SLOT_Y] = (short) y;
      slotTable[screen][base + SLOT_W] = (short) width;
      slotTable[screen][base + SLOT_H] = (short) height;
    }

    private static void loadSlotRect(int screen, int slot) {
      int base = slot * (SLOT_LINK + 1);
      buttonRect[0] = slotTable[screen][base + SLOT_X];
      buttonRect[1] = slotTable[screen][base + SLOT_Y];
      buttonRect[2] = slotTable[screen][base + SLOT_W];
      buttonRect[3] = slotTable[screen][base + SLOT_H];
    }

    private static void clearSlotFlag(int screen, int slot, int mask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      slotTable[screen][index] &= (short) ~mask;
    }

    private static void showSlot(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((slotTable[screen][index] & FLAG_INVISIBLE) == FLAG_INVISIBLE) {
        dirtySlots[screen] |= (1 << slot);
        slotTable[screen][index] &= ~FLAG_INVISIBLE;
      }
    }

    private static void hideSlot(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((slotTable[screen][index] & FLAG_INVISIBLE) != FLAG_INVISIBLE) {
        dirtySlots[screen] |= (1 << slot);
        slotTable[screen][index] |= FLAG_INVISIBLE;
      }
    }

    private static boolean isSlotVisible(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((slotTable[screen][index] & FLAG_INVISIBLE) == FLAG_INVISIBLE)
        return false;
      return true;
    }

    private static void drawWindow(int screen, int offsetX, int offsetY) {
      boolean clipped = false;
      clipOffsetX = offsetX;
      clipOffsetY = offsetY;
      if ((dirtyFlags[screen] & DIRTY_FLAG_OBJECT) == DIRTY_FLAG_OBJECT) {
        overlayGraphics.setClip(0, 0, 176, 195);
        dirtySlots[screen] |= 0xFFFFFFFF;
        needsRedraw = true;
      } else if ((dirtyFlags[screen] & DIRTY_PARTIAL) == DIRTY_PARTIAL) {
        overlayGraphics.setClip(Math.min(prevCursorPosX, cursorPosX) - cameraX + (viewWidth >> 1) + viewX - (cursorFrameWidth >> 1), Math.min(prevCursorPosY, cursorPosY) - cameraY + (viewHeight >> 1) + boundsTop, Math.abs(prevCursorPosX - cursorPosX) + cursorFrameWidth, Math.abs(prevCursorPosY - cursorPosY) + cursorFrameHeight);
        clipped = true;
        dirtySlots[screen] |= 0xFFFFFFFF;
      } else if ((dirtyFlags[screen] & DIRTY_BUTTON) == DIRTY_BUTTON) {
        overlayGraphics.setClip(buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3]);
        clipped = true;
        dirtySlots[screen] |= 0xFFFFFFFF;
      }
      drawAllSlots(screen, clipped);
      dirtyFlags[screen] = 0;
    }

    private static Sprite resolveSprite(int type, int option) {
      if (type == 16)
        return buttons[6];
      else if (type == 17)
        return dialogs[1];
      else if (type == 20)
        return buttons[3];
      else if (type == 21)
        return buttons[4];
      else if (type == 22)
        return buttons[6];
      else if (type == 23)
        return dialogs[4];
      else if (type == 28) {
        if (option != -1) {
          short spriteId;
          if (isSpriteLoaded(spriteId = animTable[option][2]))
            currentItem = getSprite(spriteId);
          else {
            spriteCacheIds[cacheSlot] = -235;
            if (cachedSprites[cacheSlot] != null)
              cachedSprites[cacheSlot].release();
            cachedSprites[cacheSlot] = null;
            System.gc();
            spriteCacheIds[cacheSlot] = spriteId;
            cachedSprites[cacheSlot] = loadSprite(spriteId, 0, true, false);
            currentItem = cachedSprites[cacheSlot];
            cacheSlot = (byte) ((cacheSlot + 2) % 1);
          }
        }
        return currentItem;
      } else if (type == 29)
        return buttons[2];
      else if (type == 24)
        return dialogs[5];
      else if (type == 25)
        return dialogs[6];
      else if (type == 19)
        return buttons[0];
      else if (type == 18)
        return buttons[1];
      else if (type == 26)
        return dialogs[7];
      return null;
    }

    private static void drawSlot(int screen, int slot, boolean clipped) {
      int base = slot * (SLOT_LINK + 1);
      short type = slotTable[screen][base + SLOT_TYPE];
      short arg = slotTable[screen][base + SLOT_ARG];
      short x = slotTable[screen][base + SLOT_X];
      short y = slotTable[screen][base + SLOT_Y];
      short width = slotTable[screen][base + SLOT_W];
      short height = slotTable[screen][base + SLOT_H];
      short flags = slotTable[screen][base + SLOT_FLAGS];
      short link = slotTable[screen][base + SLOT_LINK];
      short drawX = (short) (x + clipOffsetX);
      short drawY = (short) (y + clipOffsetY);
      if (clipped && (flags & FLAG_BACKGROUND) != FLAG_BACKGROUND && (flags & 16384) != 16384 && (flags & 32768) != 32768) {
        // Restrict drawing to the part of the slot (with a 2 pixel margin) inside the current clip.
        int clipX = overlayGraphics.getClipX();
        int clipY = overlayGraphics.getClipY();
        int clipWidth = overlayGraphics.getClipWidth();
        int clipHeight = overlayGraphics.getClipHeight();
        int left = clampInt(drawX - 2, clipX, clipX + clipWidth);
        int top = clampInt(drawY - 2, clipY, clipY + clipHeight);
        int visibleWidth = clampInt(drawX + width + 2, clipX, clipX + clipWidth) - left;
        int visibleHeight = clampInt(drawY + height + 2, clipY, clipY + clipHeight) - top;
        if (visibleWidth <= 0 || visibleHeight <= 0)
          return;
        overlayGraphics.setClip(left, top, visibleWidth, visibleHeight);
      } else {
        overlayGraphics.setClip(drawX, drawY, width, height);
      }
      if (skipSlotDraw(screen, slot, link, flags))
        return;
      switch (type) {
        case 0:
          drawTileById(arg, drawX, drawY, width, height, flags);
          break;
        case 2:
          formatNumber(arg, saveData, 2, '\u0000');
          drawFrame(saveData, drawX, drawY, width, height, flags, 0);
          break;
        case 3:
          formatNumber(arg, saveData, 1, ',');
          drawFrame(saveData, drawX, drawY, width, height, flags, 0);
          break;
        case 4:
          drawItemList(drawX, drawY, width, height, flags);
          break;
        case 5:
          drawPanel(drawX, drawY, width, height, -1, -1, 255, false, true, 0, -2236963);
          break;
        case 6: {
          boolean scrollable = listFirstRows[activeList] != 0 ? true : listLastRows[activeList] + 1 != listSizes[activeList] ? true : false;
          boolean canScrollUp = scrollable && listCursors[activeList] > 0;
          boolean canScrollDown = scrollable && listLastRows[activeList] + 1 < listSizes[activeList];
          showScrollArrows(drawX, drawY, height, canScrollUp, canScrollDown, listArrowUp, listArrowDown);
          break;
        }
        case 7:
          if (!barHidden) {
            if (bannerX != 3 && !alternateLayout) {
              if (listSizes[activeList] < 4)
                showScrollArrows(drawX, drawY, height - (4 - listSizes[activeList]) * 18, true, true, barArrowUp, barArrowDown);
              else
                showScrollArrows(drawX, drawY, height, true, true, barArrowUp, barArrowDown);
            } else if (listSizes[activeList] < 3) {
              showScrollArrows(drawX, drawY, height - (3 - listSizes[activeList]) * 18, true, true, barArrowUp, barArrowDown);
            } else {
              showScrollArrows(drawX, drawY, height, true, true, barArrowUp, barArrowDown);
            }
          }
          break;
        case 8:
          if (arg != -1) {
            byte[] text = getText(arg);
            byte lineCount = (byte) fonts[flags & 3].countLines(text, width - 11);
            byte drawnLines = (byte) drawFrame(text, drawX, drawY + 4, width - 11, height, flags, textFirstLine);
            textHiddenLines = (byte) (lineCount - drawnLines);
            boolean canScrollUp = textFirstLine > 0;
            boolean canScrollDown = textFirstLine + drawnLines < lineCount;
            showScrollArrows(drawX + width - 11, drawY + 4, height, canScrollUp, canScrollDown, textArrowUp, textArrowDown);
          }
          break;
        case 9:
          drawStyledRect(drawX, drawY, width, height, arg, flags);
          break;
        case 10:
          fillGradient(drawX, drawY, width, height, arg, flags, false, false);
          break;
        case 11:
          fillGradient(drawX, drawY, width, height, arg, flags, true, false);
          break;
        case 12:
          fillGradient(drawX, drawY, width, height, arg, flags, false, true);
          break;
        case 13:
          fillGradient(drawX, drawY, width, height, arg, flags, true, true);
          break;
        case 14:
          drawLives(drawX, drawY, width, arg);
          break;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26: {
          Sprite sprite = resolveSprite(type, -1);
          drawSprite(sprite, arg, drawX, drawY, width, height, flags);
          break;
        }
        case 27: {
          Sprite sprite = resolveSprite(type, -1);
          if (sprite != null) {
            int frameCount = sprite.getFrameCount(arg);
            int frame = (scriptCursor + 1) * frameCount / queueSize;
            if (frame >= frameCount)
              frame = frameCount - 1;
            layoutLabelAt(sprite, arg, frame);
            overlayGraphics.setClip(drawX, drawY, width, height);
            sprite.draw(overlayGraphics, arg, frame, drawX, drawY, 0, 0, 0);
          }
          break;
        }
        case 28: {
          Sprite sprite = resolveSprite(type, arg);
          if (sprite != null && overlaySprite == -1) {
            int frame = optionCount <= -1 ? 0 : optionCount;
            layoutLabelAt(sprite, frame, 0);
            int spriteX = drawX - buttonRect[2];
            int spriteY = drawY - buttonRect[3];
            int spriteWidth = buttonRect[2];
            int spriteHeight = buttonRect[3];
            overlayGraphics.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
            overlaySprite = spawnActor(sprite, 0, spriteX, spriteY, frame, 0, 2, false, false, -1, -1, 0, 0);
          }
          break;
        }
        case 29: {
          Sprite sprite = resolveSprite(type, flags);
          if (sprite != null && pendingSlotB == -1) {
            layoutLabelAt(sprite, flags, 0);
            short spriteX = drawX;
            short spriteY = drawY;
            int spriteWidth = buttonRect[2];
            int spriteHeight = buttonRect[3];
            overlayGraphics.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
            pendingSlotB = spawnActor(sprite, 0, spriteX, spriteY, flags, 0, 2, false, false, -1, -1, 0, 0);
          }
          break;
        }
        case 30:
          drawItemColumn(drawX, drawY, width, height, flags);
          break;
        default:
          break;
      }
      dirtySlots[screen] &= ~(1 << slot);
      clearSlotFlag(screen, slot, FLAG_BACKGROUND);
      if ((flags & 16384) == 16384 || (flags & 32768) == 32768)
        dirtySlots[screen] |= 1 << slot;
    }

    private static void drawAllSlots(int screen, boolean clipped) {
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      if (clipped) {
        clipX = overlayGraphics.getClipX();
        clipY = overlayGraphics.getClipY();
        clipWidth = overlayGraphics.getClipWidth();
        clipHeight = overlayGraphics.getClipHeight();
      }
      for (int offset = 0, length = slotTable[screen].length, slot = 0; offset < length; slot++, offset += SLOT_LINK + 1)
        if ((dirtySlots[screen] & (1 << slot)) == (1 << slot) || (slotTable[screen][offset + SLOT_LINK] != -1 && (dirtySlots[screen] & (1 << slotTable[screen][offset + SLOT_LINK])) == (1 << slotTable[screen][offset + SLOT_LINK]))) {
          if (clipped)
            overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
          drawSlot(screen, slot, clipped);
        }
    }

    private static boolean skipSlotDraw(int screen, int slot, int linkedSlot, int flags) {
      if (linkedSlot >= 0)
        drawSlot(screen, linkedSlot, true);
      if ((flags & FLAG_INVISIBLE) != 0) {
        dirtySlots[screen] &= ~(1 << slot);
        return true;
      } else if ((flags & 16384) != 0) {
        if (screen == 12 && skipFlag)
          return false;
        // Blinking slots are hidden during part of each 12-frame cycle.
        if (frameCounter % 12 > 6)
          return true;
      }
      return false;
    }

    private static int drawTileById(int id, int x, int y, int width, int height, int flags) {
      if (id < 0)
        return 0;
      return drawFrame(getText((short) id), x, y, width, height, flags, 0);
    }

    private static int drawFrame(byte[] text, int x, int y, int width, int height, int flags, int startLine) {
      if (text == null)
        return 0;
      int clipX = overlayGraphics.getClipX();
      int clipY = overlayGraphics.getClipY();
      int clipWidth = overlayGraphics.getClipWidth();
      int clipHeight = overlayGraphics.getClipHeight();
      overlayGraphics.setClip(x, y - 3, width, height + 6);
      boolean repeat = false;
      int anchor = Graphics.LEFT, textWidth = 0;
      int fontIndex = flags & 3;
      switch (flags & FLAG_SCROLL_MODE_A) {
        case 0:
          anchor = Graphics.LEFT;
          break;
        case 256:
          anchor = Graphics.RIGHT;
          x += width;
          break;
        case 768: {
          // Scrolling text: shift left over time and draw a second copy to fill the gap.
          anchor = Graphics.LEFT;
          textWidth = fonts[fontIndex].measureText(text, -1, -1, false, false);
          int scroll = scrollTicks / 10 % (textWidth + 20);
          x -= scroll;
          if (width > textWidth - scroll + 20)
            repeat = true;
          break;
        }
        default:
          anchor = Graphics.HCENTER;
          x += width >> 1;
          break;
      }
      switch (flags & FLAG_SCROLL_MODE_B) {
        case 0:
          anchor |= Graphics.TOP;
          break;
        case 1024:
          anchor |= Graphics.BOTTOM;
          y += height;
          break;
        default:
          anchor |= Graphics.VCENTER;
          y += height >> 1;
          break;
      }
      int lines = 1;
      setFontPalette(fonts[fontIndex], flags & 60);
      if ((flags & FLAG_CENTER_TEXT) == FLAG_CENTER_TEXT)
        lines = (byte) fonts[fontIndex].countLines(text, width);
      for (; lines * ((fonts[fontIndex].heights[0] & 255) + fonts[fontIndex].lineSpacing) - fonts[fontIndex].lineSpacing > height; lines--)
        ;
      drawText(fonts[fontIndex], overlayGraphics, text, x, y, anchor, startLine, lines, lines);
      if (repeat)
        drawText(fonts[fontIndex], overlayGraphics, text, x + textWidth + 20, y, anchor, startLine, lines, lines);
      overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return lines;
    }

    private static int drawFrameSimple(byte[] text, int x, int y, int width, int height, int flags) {
      if (text == null)
        return 0;
      int clipX = overlayGraphics.getClipX();
      int clipY = overlayGraphics.getClipY();
      int clipWidth = overlayGraphics.getClipWidth();
      int clipHeight = overlayGraphics.getClipHeight();
      overlayGraphics.setClip(x, y - 3, width, height + 6);
      int fontIndex = flags & 3;
      switch (flags & FLAG_SCROLL_MODE_A) {
        case 768:
          fonts[fontIndex].measureText(text, -1, -1, false, false);
          break;
        default:
          break;
      }
      byte lines = 1;
      setFontPalette(fonts[fontIndex], flags & 60);
      if ((flags & FLAG_CENTER_TEXT) == FLAG_CENTER_TEXT)
        lines = (byte) fonts[fontIndex].countLines(text, width);
      overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return lines;
    }

    private static int drawCell(int mode, int rect[], int style, int index) {
        boolean isSelected = index == listCursors[activeList];
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];

        if (h <= 0) {
            return 0;
        }

        // Unselected rows in modes 8 and 16 whose item mode is 8 still get a preview; the selected
        // row draws its preview inside the mode case, on top of the highlight.
        if (!isSelected && (mode == 8 || mode == 16) && itemModes[activeList][index] == 8) {
            drawPreview(x, y, w, h, fonts[0], itemTextIds[activeList][index], false);
        }

        switch (mode) {
            case 0:
                return style;

            case 1:
                // The glyph is skipped when the font height of the cell style is greater than the
                // cell height; x and w are then left unchanged for the text.
                if ((fonts[style & 3].heights[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 19, x, y, 0, 0, 0);
                x += 17;
                w -= 17;
                break;

            case 2:
                if ((fonts[style & 3].heights[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 4, x, y, 0, 0, 0);
                x += 11;
                w -= 11;
                break;

            case 4:
                if ((fonts[style & 3].heights[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 4, x, y, 0, 0, 0);
                x += 11;
                w -= 11;
                break;

            case 8:
                if (isSelected) {
                    fillGradient(x, y + (h >> 1) - 6 + 0, w, 12,
                            3811, 3954, true, true);

                    if (itemModes[activeList][index] == 8) {
                        drawPreview(x, y, w, h, fonts[1], itemTextIds[activeList][index], true);
                    }
                    style = 2581;
                }
                break;

            case 16:
                if (isSelected) {
                    if ((sceneStack[sceneIndex] & 0x7FFFFFFF) == 8 ||
                            (sceneStack[sceneIndex] & 0x7FFFFFFF) == 18) {
                        fillGradient(0, y + (h >> 1) - 6 + 0, 176, 12,
                                3811, 3954, false, true);

                        if (itemModes[activeList][index] == 8) {
                            drawPreview(x, y, w, h, fonts[1], itemTextIds[activeList][index], true);
                        }
                    }
                    style = 2581;
                }
                break;

            case 256: {
                fonts[1].scrollOffset = 0;
                byte str[] = getText(itemTextIds[activeList][index]);
                fonts[1].measureWidth(str, false);

                if (isSelected && !alternateLayout) {
                    if (windowTypes[sceneIndex] == 4 && blockers[index]) {
                        // Flagged rows in cell type 4 blink, switching fill color every 6 frames
                        // of a 12-frame cycle.
                        if (frameCounter % 12 > 6) {
                            overlayGraphics.setColor(expandColor(0xFD5));
                        } else {
                            overlayGraphics.setColor(expandColor(0xEED));
                        }
                    } else {
                        overlayGraphics.setColor(expandColor(0xFD5));
                    }
                    overlayGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                    overlayGraphics.setColor(0);
                    overlayGraphics.drawRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                } else {
                    if (windowTypes[sceneIndex] == 4 && blockers[index]) {
                        if (frameCounter % 12 > 6) {
                            overlayGraphics.setColor(expandColor(0xFD5));
                        } else {
                            overlayGraphics.setColor(expandColor(0xEED));
                        }

                    } else {
                        overlayGraphics.setColor(expandColor(0xEED));
                    }

                    overlayGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                    overlayGraphics.setColor(0);
                    overlayGraphics.drawRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);
                }
                break;
            }
            case 512: {
                fonts[1].scrollOffset = 0;
                byte str[] = getText(itemTextIds[activeList][index]);
                fonts[1].measureWidth(str, false);

                int btnSize = 6;
                int btnOff = (Sprite.measuredWidth >> 1) + btnSize;

                if (isSelected) {
                    drawStyledRect(x, y + (h >> 1) - 6, w, 12,
                            3811, 0x01);
                    /*
                     * Prev / Next buttons
                     */

                    buttons[6].draw(overlayGraphics, 0,
                            x + (w >> 1) + btnOff, y + (h >> 1) - 4,
                            0, 0, 0);
                    buttons[6].draw(overlayGraphics, 0,
                            x + (w >> 1) - btnOff, y + (h >> 1) - 4,
                            1, 0, 0);

                    style = 2577;
                } else {
                    drawStyledRect(x, y + (h >> 1) - 6, w, 12,
                            3954, 0x01);

                }
                break;
            }

            case 1024: {
                // The bevel takes 1.5 times the row height on the left, for example h 12 gives 18
                // pixels, and text space starts after it.
                int bevelWidth = h + (h / 2);
                int textX = x + bevelWidth;
                int textY = y;
                int textW = w - bevelWidth;
                int textH = h;

                style = 2568;

                int textColor = expandColor(0xAA9);
                int circleColor = expandColor(0);
                if (isSelected) {
                    textColor = expandColor(0xEED);
                    circleColor = expandColor(0);
                }

                // An item mode of 0x10 overrides the selected colors, so that row always looks
                // unselected.
                if (itemModes[activeList][index] == 0x10) {
                    style = 2576;
                    textColor = expandColor(0xAA9);
                    circleColor = expandColor(0);

                }

                drawBevel(overlayGraphics, textX,
                        y + h, textH, circleColor, textColor);

                /*
                 * Draw Text Space
                 */

                overlayGraphics.setClip(textX, textY, textW, textH);
                overlayGraphics.setColor(textColor);
                overlayGraphics.fillRect(textX, textY, textW, textH);
                overlayGraphics.setColor(circleColor);
                overlayGraphics.drawRect(textX - 1, textY, textW, textH);

                break;
            }

            default:
                break;
        }

        // The x and w of the text area are returned through rect so callers can place text after
        // any leading glyph; y and h are never changed.
        rect[0] = x;
        rect[2] = w;
        return style;
    }

    private static void drawPreview(int x, int y, int w, int h, Sprite font, int textId, boolean isSelected) {
        byte str[];
        font.scrollOffset = 0;
        str = getText(textId);
        font.measureWidth(str, false);
        int btnSize = 6;
        int btnOff = (Sprite.measuredWidth >> 1) + btnSize;
        drawSprite(resolveSprite(22, -1), 22, x + (w >> 1) + btnOff, y + (h >> 1) - 6,
                10, 12, 0);
    }

    private static void drawSprite(Sprite sprite, int index, int x, int y, int w, int h, int alignFlags) {
        if (sprite == null) {
            return;
        }

        int sx = x;
        int sy = y;

        if (index >= 0) {
            layoutLabelAt(sprite, -1, index);

            if ((alignFlags & 0x100) == 0x100) {
                sx += (w - buttonRect[2]);
            } else if ((alignFlags & 0x200) == 0x200) {
                sx += ((w - buttonRect[2]) >> 1);
            }

            if ((alignFlags & 0x400) == 0x400) {
                sy += (h - buttonRect[3]);
            } else if ((alignFlags & 0x800) == 0x800) {
                sy += ((h - buttonRect[3]) >> 1);
            }
            sprite.draw(overlayGraphics, index, sx, sy, 0, 0, 0);
        }
    }

    private static void drawPanel(int x, int y, int w, int h, int iconX, int iconY, int alpha,
            boolean selected, boolean useRoundRect, int fillColor, int borderColor) {
        // Any alpha below 0xFF takes the buffered path, which composites through pixelBuffer; an
        // alpha of 0xFF or more draws opaque rounded rects directly, and useRoundRect is ignored
        // there.
        if (alpha < 0xFF) {
            int dstOff = 0;
            int px = x - 1;
            int py = y - 1;
            int width = w + 2;
            int height = h + 2;

            // A visible icon needs 7 extra rows in the buffer so it is not cut off below the
            // frame.
            if (iconX != -1 && iconY != -1) {
                height += 7;
            }
            /*
             * Buffer Image
             */
            bufferGraphics.setClip(0, 0, width, height);
            bufferGraphics.setColor(0xFF00FF);
            bufferGraphics.fillRect(0, 0, width, height);

            if (!useRoundRect) {
                bufferGraphics.setColor(fillColor);
                bufferGraphics.fillRect(1, 1, w, h);
                bufferGraphics.setColor(borderColor);
                bufferGraphics.drawRect(0, 0, w + 2 - 1, h + 2 - 1);
            } else {
                byte arcSize = 8;
                bufferGraphics.setColor(fillColor);
                bufferGraphics.fillRoundRect(1, 1, w, h, arcSize, arcSize);
                bufferGraphics.setColor(borderColor);
                bufferGraphics.drawRoundRect(0, 0, w + 2 - 1, h + 2 - 1, arcSize, arcSize);
            }

            if (iconX != -1 && iconY != -1) {
                int iconFrame = (!selected ? 6 : 5);
                // iconX and iconY are made relative to the buffer, whose origin sits one pixel above
                // and left of the panel.
                buttons[6].draw(bufferGraphics, iconFrame, iconX - x + 1,
                        iconY - y + 1, 0, 0, 0);
            }

            image.getRGB(pixelBuffer, dstOff, width, 0, 0, width, height);

            /*
             * Set transparency
             */
            int pixelLen = width * height;

            // Walks from index width*height down to 0, so it touches one element past the copied
            // pixels; pixelBuffer must hold at least width*height+1 ints or this throws.
            for (int i = pixelLen; i >= 0; --i) {
                // Magenta 0xFF00FF is the color key painted first; those pixels get alpha 0 and
                // every other pixel gets the requested alpha in the top byte.
                int pixel = pixelBuffer[i] & 0xFFFFFF;
                pixelBuffer[i] = pixel | ((pixel == 0xFF00FF) ? 0 : (alpha << 24));
            }
            overlayGraphics.drawRGB(pixelBuffer, dstOff, width, px, py, width, height, true);
            return;
        }

        overlayGraphics.setColor(borderColor);
        overlayGraphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
        overlayGraphics.setColor(fillColor);
        overlayGraphics.fillRoundRect(x, y, w, h, 8, 8);

        if (iconX != -1 && iconY != -1) {
            int iconFrame = !selected ? 6 : 5;
            buttons[6].draw(overlayGraphics, iconFrame, iconX, iconY, 0, 0, 0);
        }
    }

    private static boolean drawMarker(int x, int y, int height, int firstLine, int lineCount) {
        // A negative backdropId means there is no backdrop; the return value is true only in that
        // case.
        if (backdropId < 0) return true;
        setFontPalette(fonts[0], 0);
        applySpritePalette(fonts[0], 0);
        byte text[] = getText(backdropId);
        drawText(fonts[0], overlayGraphics, text, x + 18, y + (height >> 1), 6, firstLine, lineCount, 3);
        return false;
    }

    private static void drawItemList(int x, int y, int w, int h, int mode) {
        if (listSizes[activeList] <= 0)
            return;

        if (mode == 32 || mode == 64) {
            return;
        }

        y += 4;
        h -= 4;

        int cy = y;

        if (mode == 16) {
            cy += 9;

            updateSlotFlags(9, 8, FLAG_INVISIBLE, -1);

            if (listFirstRows[activeList] > 0) {
                overlayGraphics.setColor(0xFFFFFF);

                for (int i = 0; i < 3; ++i) {
                    overlayGraphics.drawLine(88 - i, cy + i - 6, 88 + i, cy + i - 6);
                }
            }
            h -= 7;
        }

        // Rows are drawn from the scroll start and stop at the first row whose text does not fully
        // fit; listLastRows ends up as the index of the last row drawn completely.
        for (int i = listFirstRows[activeList]; i < listSizes[activeList]; ++i) {

            int cellX = x;
            int cellW = w;
            int cellH = h - (cy - y);

            int style = itemStyles[activeList][i];

            if ((style & 0x800) == 0x800) {
                // Style bit 0x800 caps the cell at 9 pixels high; it is checked again after
                // drawCell because that call can return another style.
                if (9 < cellH) {
                    cellH = 9;
                }
            }

            buttonRect[0] = cellX;
            buttonRect[1] = cy;
            buttonRect[2] = cellW;
            buttonRect[3] = cellH;

            int newStyle = drawCell(mode, buttonRect, style, i);
            cellX = buttonRect[0];
            cellW = buttonRect[2];

            if ((newStyle & 0x800) == 0x800) {
                if (9 < cellH) {
                    cellH = 9;
                }
            }

            byte str[] = getText(itemTextIds[activeList][i]);
            int drawnLines = drawFrame(str, cellX, cy, cellW, cellH, newStyle, 0);
            listLastRows[activeList] = i;
            int measuredLines = drawFrameSimple(str, cellX, cy, cellW, cellH, newStyle);

            // A row counts as drawn only when the measured line count matches the pre-measure and
            // is not zero; a mismatch means the text was clipped.
            if (drawnLines != 0 && measuredLines == drawnLines) {
                if (itemTextIds[activeList][i] == 0xf03 && (flagBits & 0x40) == 0x40) {

                    int measureRange = fonts[newStyle & 3].measureRange(str, 0, str.length - 1);
                    updateSlotFlags(9, 8, 0x4000, -1);
                    setSlotRect(9, 8, 0x58 + (measureRange >> 1) + 8, cy, 21, 7);
                }

                // Line height comes from the style of row 0, not the current row: the font height
                // times the lines plus 4 pixels of spacing between lines.
                cy += ((fonts[itemStyles[activeList][0] & 3].heights[0] & 0xff) * drawnLines) + (drawnLines - 1)
                        * 4;

                if (mode == 0x100) {
                    y += 0;
                    cy += 6 + 2 + 3;
                } else if (mode == 0x200) {
                    cy += 6 + 2 + 3;
                } else {
                    cy += 6;
                }
            } else {
                listLastRows[activeList]--;

                if (mode == 16) {
                    overlayGraphics.setColor(0xFFFFFF);
                    for (int j = 0; j < 3; ++j) {
                        overlayGraphics.drawLine(88 - j, cy - j, 88 + j, cy - j);
                    }
                }
                break;
            }
        }
    }

    private static void drawItemColumn(int x, int y, int w, int h, int mode) {

        if (listSizes[activeList] <= 0)
            return;

        if (mode == 32 || mode == 64) {
            return;
        }

        int cntItems = listSizes[activeList];
        // Items overlap: each cell is w/n plus a third of that wide, and the next cell starts two
        // thirds of a cell width to the left. For example w 176 and 4 items give a 44+14=58 cell
        // and a 38 step.
        int cellW = w / cntItems;
        int overlap = cellW / 3;
        cellW += overlap;

        int cy = y;
        int cx = x + w - cellW;

        for (int i = cntItems - 1; i >= 0; --i) {

            int cellH = h - (cy - y);

            int style = itemStyles[activeList][i];

            buttonRect[0] = cx;
            buttonRect[1] = cy;
            buttonRect[2] = cellW;
            buttonRect[3] = cellH;

            int newStyle = drawCell(mode, buttonRect, style, i);
            int textX = buttonRect[0] + (buttonRect[3] + (buttonRect[3] >> 1));
            int textW = buttonRect[2] - (buttonRect[3] + (buttonRect[3] >> 1));

            byte str[] = getText(itemTextIds[activeList][i]);
            int shownLines = drawFrame(str, textX, cy + 1, textW, cellH, newStyle, 0);
            listLastRows[activeList] = i;

            // The cast to byte truncates the line count before it is compared with the
            // drawFrame result.
            int totalLines = (byte) fonts[newStyle & 3].countLines(str, textW);

            if (shownLines == 0 || totalLines != shownLines) {
                listLastRows[activeList]--;
                break;
            }

            cx -= (cellW * 2 / 3);
        }

        // This second pass redraws only the column at listCursors, on top of its neighbours, keeping
        // the same right-to-left spacing.
        int dy = y;
        int dx = x + w - cellW;
        for (int i = cntItems - 1; i >= listCursors[activeList]; --i) {
            if (i == listCursors[activeList]) {

                int cellH = h - (dy - y);

                int style = itemStyles[activeList][i];

                buttonRect[0] = dx;
                buttonRect[1] = dy;
                buttonRect[2] = cellW;
                buttonRect[3] = cellH;

                int newStyle = drawCell(mode, buttonRect, style, i);
                int textX = buttonRect[0] + (buttonRect[3] + (buttonRect[3] >> 1));
                int textW = buttonRect[2] - (buttonRect[3] + (buttonRect[3] >> 1));

                byte str[] = getText(itemTextIds[activeList][i]);
                int shownLines = drawFrame(str, textX, dy + 1, textW, cellH, newStyle, 0);
                listLastRows[activeList] = i;

                int totalLines = (byte) fonts[newStyle & 3].countLines(str, textW);

                if (shownLines == 0 || totalLines != shownLines) {
                    listLastRows[activeList]--;
                    return;
                }
            }
            dx -= (cellW * 2 / 3);
        }
    }

    private static void drawStyledRect(int x, int y ,int w, int h, int innerColor, int flagBits) {
        if (innerColor < 0) {
            return;
        }

        // The shift binds before the mask, so this is flagBits & 0xFF0 shifted down by 4, giving
        // bits 4..11 as alpha; with flagBits 0x01 the alpha is 0 and the shape is drawn straight
        // onto the overlay.
        int borderAlpha = (flagBits & 0xff << 4) >> 4;

        Graphics gfx = overlayGraphics;
        int dx = x, dy = y;

        // A non-zero alpha routes drawing through the off-screen buffer at origin 0,0, so w and h
        // must fit inside image or getRGB below fails.
        if (borderAlpha > 0) {
            dx = 0;
            dy = 0;
            bufferGraphics.setClip(0, 0, w, h);

            bufferGraphics.setColor(0xFF00FF);
            bufferGraphics.fillRect(0, 0, w, h);
            gfx = bufferGraphics;
        }

        int color = expandColor(innerColor);
        gfx.setColor(color);

        switch (flagBits & 0xF) {
            case 0x01: {
                gfx.fillRect(dx, dy, w, h);
                break;
            }
            case 0x02: {
                gfx.drawRect(dx, dy, w - 0x01, h - 0x01);
                break;
            }
            case 0x04: {
                gfx.drawRoundRect(dx, dy, w - 0x02, h - 0x02, 2, 2);
                break;
            }
            case 0x08: {
                gfx.fillRoundRect(dx, dy, w, h, 2, 2);
                break;
            }
            case 0x0C: {
                fillRgbRect(127, color, dx, dy, w, h, gfx);
                break;
            }
        }

        if (borderAlpha > 0) {
            int buffIndex = 0;
            int pixelCount = w * h;
            image.getRGB(pixelBuffer, buffIndex, w, 0, 0, w, h);

            // Same color-key pass as the panel buffer: it starts at index w*h, so pixelBuffer
            // needs w*h+1 entries, and the extra element is rewritten but not drawn.
            for (int k = pixelCount; k >= buffIndex; --k) {
                int pixel = pixelBuffer[k] & 0x00FFFFFF;
                pixelBuffer[k] = ((pixel == 0xFF00FF) ? 0 : (borderAlpha << 24)) | pixel;
            }
            overlayGraphics.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
        }
    }

    private static void fillGradient(int x, int y, int w, int h, int clrMin, int clrMax, boolean isCentered, boolean isDirectionX) {
        int min = !isDirectionX ? y : x;
        int max = !isDirectionX ? (y + h) : (x + w);
        // When centered, the ramp runs min to max up to the midpoint, then the steps are negated
        // so it runs back toward the start color; when not centered, index is max and the ramp
        // never reverses.
        int reverseAt = isCentered ? !isDirectionX ? (y + (h >> 1)) : x + (w >> 1) : max;
        int axis = !isDirectionX ? h : w;

        clrMin = expandColor(clrMin);
        clrMax = expandColor(clrMax);
        int red = clrMin >> 16 & 255, green = clrMin >> 8 & 255, blue = clrMin >> 0 & 255;
        int redStep = (clrMax >> 16 & 255), greenStep = (clrMax >> 8 & 255), blueStep = (clrMax >> 0 & 255);
        // Channel steps are kept in fixed point with 7 fractional bits so that small color
        // differences over a wide axis do not round away to zero; an axis of 0 (w or h of 0)
        // throws ArithmeticException.
        redStep = ((redStep - red) << 7) / axis;
        greenStep = ((greenStep - green) << 7) / axis;
        blueStep = ((blueStep - blue) << 7) / axis;
        red = red << 7;
        green = green << 7;
        blue = blue << 7;

        for (int i = min; i < max; i++) {

            // After the reversal index is set to max, so the sign flips only once.
            if (i > reverseAt) {
                reverseAt = max;
                redStep = -redStep;
                greenStep = -greenStep;
                blueStep = -blueStep;
            }
            overlayGraphics.setColor(0xFF000000 | (red >> 7) << 16 | (green >> 7) << 8 | (blue >> 7));

            if (isDirectionX) {
                overlayGraphics.fillRect(i, y, 1, h);
            } else {
                overlayGraphics.fillRect(x, i, w, 1);
            }
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    // Expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB.
    private static int expandColor(int color) {
        // Example for 0xABC: spread becomes 0xA0BC, then the next line produces 0xAABBCC; each
        // 4-bit channel is copied into both nibbles of its byte.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void drawLives(int x, int y, int w, int lives) {
        Sprite sprite = resolveSprite(17, -1);

        int dx = x;
        // Lives up to livesLeft use frame 0 and the rest use frame 1; each icon is offset by a
        // tenth of w.
        int remainingLives = livesLeft;

        for (int i = 0; i < lives; i++) {
            sprite.draw(overlayGraphics,
                    (i < remainingLives ? 0 : 1), dx, y, 0, 0, 0);
            dx += w / 10;
        }
    }

    private static void setSoftKeys(int rightEntry, int leftEntry) {
        rightKeyEntry = rightEntry;
        leftKeyEntry = leftEntry;

        short rightLabel;
        short leftLabel;

        // Passing -1 for both clears the labels; a single -1 would index softKeyTable at -3 and
        // throw.
        if (rightEntry == -1 && leftEntry == -1) {
            leftLabel = -1;
            rightLabel = -1;
        } else {
            // softKeyTable holds 3 shorts per entry; short 0 is the label shown here and short
            // 1 is the command sent by handleSoftKeys.
            rightLabel = softKeyTable[rightKeyEntry * 3 + 0];
            leftLabel = softKeyTable[leftKeyEntry * 3 + 0];
        }

        setSoftKeyLabels(rightLabel, leftLabel);
        needsRedraw = true;
    }

    private static void setSoftKeyBar(int frame, int palette) {
        softKeyBarFrame = frame;

        if (softKeyBarFrame >= 0)
            buttons[5].setPalette(palette);
    }

    private static void handleSoftKeys() {
        int entry = -1;

        // The right soft key (mask 65536) wins when both keys are held.
        if (isKeyPressed(65536) && rightKeyEntry != -1) {
            entry = rightKeyEntry;
        } else if (isKeyPressed(131072) && leftKeyEntry != -1) {
            entry = leftKeyEntry;
        }

        if (entry != -1) {
            processCommand(softKeyTable[entry * 3 + 1], 0);
        }
    }

    private static void drawSoftKeyBar() {
        if (!needsRedraw) return;

        if (softKeyBarFrame < 0) return;
        if (rightKeyEntry == -1 && leftKeyEntry == -1) return;

        overlayGraphics.setClip(0, 185, 176, 10);
        buttons[5].draw(overlayGraphics, softKeyBarFrame, 0, 185, 0, 0, 0);
    }

    private static void refreshLayout(int element) {
        activateWindow(element);

        if (topPanelShown) {
            dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
        }
        if (bottomBarShown) {
            dirtyFlags[11] |= DIRTY_FLAG_OBJECT;
        }
        redrawFlags |= 0xf;
        needsRedraw = true;
    }

    private static void resetSlot(int list) {

        // Exactly 64 slots are reset, so each row of the item tables must have at least 64
        // entries.
        for (int i = 0; i < 64; i++) {
            itemTextIds[list][i] = -1;
            itemStyles[list][i] = 0;
            itemModes[list][i] = 4;
        }
        listSizes[list] = 0;

        // A cell type of -1 means no slot marking is applied after the reset.
        if (windowTypes[sceneIndex] != -1) {
            markMatchingSlot(windowTypes[sceneIndex], 4);
            markMatchingSlot(windowTypes[sceneIndex], 30);
            markMatchingSlot(windowTypes[sceneIndex], 6);
        }
    }

    private static boolean moveSelection(int cursor, boolean reverse) {
        if (listSizes[activeList] == 0) {
            return false;
        }
        boolean changed = false;
        int offset = 0;
        // When the level's flag value (sign bit ignored) is 3, the upper bound stays at the
        // current column unless the visible window ends before the last entry; otherwise the
        // cursor is clamped to the full list, so with 5 entries a cursor of 7 becomes 4.
        int target = (sceneStack[sceneIndex] & 0x7fffffff) == 3 ? clampInt(cursor, 0, listLastRows[activeList] + 1 < listSizes[activeList] ? listSizes[activeList] - 1 : listCursors[activeList]) : clampInt(cursor, 0, listSizes[activeList] - 1);
        if (reverse) {
            // In reverse mode the cursor wraps instead of clamping, so with 5 entries a cursor of
            // 5 lands on 0 and -1 lands on 4.
            target = wrapIndex(cursor, 0, listSizes[activeList] - 1);
        }
        int previous = listCursors[activeList];
        // An entry with mode 2 cannot hold the cursor; the loop keeps stepping by the same delta
        // until it reaches an entry whose mode is not 2.
        if (itemModes[activeList][target] == 2) {
            int wrapped = 0;
            int start = 0;
            int phase = 0;
            if (reverse) {
                // The first step repeats the move delta from the cursor: previous 2, cursor 3
                // gives 4, wrapped into range.
                wrapped = wrapIndex(cursor + (cursor - previous), 0, listSizes[activeList] - 1);
                phase = 1;
            } else {
                start = cursor;
            }
            // Each pass writes the new index and checks its mode again; phase 0 only computes the
            // next clamped index, phase 1 stores it and tests it.
            while (true) {
                if (phase != 0) {
                    listCursors[activeList] = wrapped;
                    if (itemModes[activeList][listCursors[activeList]] == 2) {
                        if (reverse) {
                            wrapped = wrapIndex(listCursors[activeList] + (cursor - previous), 0, listSizes[activeList] - 1);
                            phase = 1;
                            continue;
                        }
                        if (start == listCursors[activeList]) {
                            // The clamped step stays on the same entry: the move is blocked.
                            listCursors[activeList] = previous;
                            break;
                        }
                        start = listCursors[activeList];
                        phase = 0;
                        continue;
                    }
                    break;
                } else {
                    // In forward mode the step clamps rather than wraps, so at either end the
                    // stored index stops changing. If every entry up to that end has mode 2, the
                    // cursor stays where it was.
                    wrapped = clampInt(start + (cursor - previous), 0, listSizes[activeList] - 1);
                    phase = 1;
                }
            }
        } else {
            listCursors[activeList] = target;
        }
        // The follow-up work runs only when the stored column really changed, so a move blocked at
        // the edge triggers no redraw and no pending effect.
        if (previous != listCursors[activeList]) {
            if (activeList == 1) {
                // Animation 1 marks the low four dirty bits; the other animations refresh the
                // three slots linked to this level's cell type, unless that type is -1.
                redrawFlags |= 0xf;
            } else if (windowTypes[sceneIndex] != -1) {
                markMatchingSlot(windowTypes[sceneIndex], 4);
                markMatchingSlot(windowTypes[sceneIndex], 30);
                markMatchingSlot(windowTypes[sceneIndex], 6);
            }
            // A pending effect is started and stopped in the same step, then cleared so it runs
            // only once per change.
            if (pendingEffect != -1) {
                stopAnim(pendingEffect);
                clearActorHold(pendingEffect);
                pendingEffect = -1;
            }
            changed = true;
        }
        int windowStart;
        // This keeps the scroll window containing the cursor: in mode 3, or when the cursor is
        // above the window, the window starts at the cursor. Inside the window nothing moves.
        // Below it, the window shifts so the cursor becomes its last row; with start 0, end 3 and
        // cursor 5, the start becomes 5 - 3 = 2.
        if ((sceneStack[sceneIndex] & 0x7fffffff) == 3) {
            windowStart = listCursors[activeList];
        } else if (listCursors[activeList] < listFirstRows[activeList]) {
            windowStart = listCursors[activeList];
        } else if (listCursors[activeList] <= listLastRows[activeList]) {
            return changed;
        } else {
            windowStart = listCursors[activeList] - (listLastRows[activeList] - listFirstRows[activeList]);
        }
        listFirstRows[activeList] = windowStart;
        return changed;
    }

    /**
     * Adds an entry with the default mode 4.
     */
    private static void addNodeDefault(int sprite, int style, int slot) {
        addNode(sprite, style, 4, slot);
    }

    /**
     * Appends to the slot's three parallel arrays at the current count and then increments it.
     * There is no bounds check, so the arrays must already have room.
     */
    private static void addNode(int sprite, int style, int mode, int slot) {
        itemTextIds[slot][listSizes[slot]] = (short) sprite;
        itemStyles[slot][listSizes[slot]] = (short) style;
        itemModes[slot][listSizes[slot]] = (short) mode;
        listSizes[slot]++;
    }

    // The sprite of an actor slot.
    private static Sprite getSlotSprite(short slot) {
        return actorSprites[slot];
    }

    /**
     * Does nothing while blockCount is positive. Each panel's flag is applied even when it is
     * hidden, so a hidden panel is explicitly switched off. The bottom panel is placed so that its
     * bottom edge lines up with y + height, using buttonRect[3] as its height.
     */
    private static void showScrollArrows(int x, int y, int height, boolean showTop, boolean showBottom, short topId, short bottomId) {
        if (blockCount > 0) {
            return;
        }
        short topSlot;
        boolean topVisible;
        if (showTop) {
            moveSlot(topId, x, y);
            topSlot = topId;
            topVisible = showTop;
        } else {
            topSlot = topId;
            topVisible = false;
        }
        setActorVisible(topSlot, topVisible);
        short bottomSlot;
        boolean bottomVisible;
        if (showBottom) {
            layoutLabelAt(getSlotSprite(bottomId), actorAnim[bottomId], 0);
            moveSlot(bottomId, x, y + height - buttonRect[3]);
            bottomSlot = bottomId;
            bottomVisible = showBottom;
        } else {
            bottomSlot = bottomId;
            bottomVisible = false;
        }
        setActorVisible(bottomSlot, bottomVisible);
    }

    private static void buildMenu(int menu, int style, int slot) {
        // The slot is reset and its cursor and window indices are set to 0 before entries are
        // added. Menu 3 then starts its cursor at menuSelection, or at stats[16] while blockCount
        // is nonzero.
        resetSlot(slot);
        listCursors[slot] = 0;
        listFirstRows[slot] = 0;
        listLastRows[slot] = 0;
        if (menu == 3) {
            listCursors[slot] = blockCount == 0 ? menuSelection : stats[16];
        }
        // Each menu entry is 4 shorts: flags, sprite, command and command flags. Entries with flag
        // bit 1 set are skipped.
        for (int entry = 0; entry < menuEntries[menu].length / 4; entry++) {
            // high 16 bits select the menu table, low 16 bits the entry offset
            int index = menu << 16 | entry * 4 & 0xffff;
            short entryFlags;
            if (((entryFlags = menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 0]) & 1) != 1) {
                short sprite;
                int entryStyle;
                if ((entryFlags & 2) != 2) {
                    sprite = menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 1];
                    entryStyle = style;
                } else {
                    sprite = menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 1];
                    // Flag bit 2 clears style bits 0x3C and sets 0x10 for that entry.
                    entryStyle = style & 0xffc3 | 0x10;
                }
                addNode(sprite, entryStyle, entryFlags, slot);
            }
        }
    }

    /**
     * Looks for the entry whose sprite matches the current cursor item. It returns the entry only
     * if flag bit 4 or 8 is set. It stops at the first sprite match, so a later duplicate sprite
     * is never considered.
     */
    private static int findEntry(int menu) {
        int entry = 0;
        while (entry < menuEntries[menu].length / 4) {
            int index = menu << 16 | entry * 4 & 0xffff;
            if (menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 1] != itemTextIds[activeList][listCursors[activeList]]) {
                entry++;
                continue;
            }
            if ((menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 0] & 4) == 4
                    || (menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 0] & 8) == 8) {
                return entry;
            }
            if ((menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 0] & 0x10) == 16) {
                return -1;
            }
            if ((menuEntries[(index & ~0xffff) >> 16][(index & 0xffff) + 0] & 2) == 2) {
                return -1;
            }
            break;
        }
        return -1;
    }

    /**
     * Flag bit 4096 sends the command straight to requestScript. Flag bit 8192, whether passed in or set
     * by cases 45 and 55, flushes the scene and returns true. Case 31 also returns true.
     * Everything else returns false.
     */
    private static boolean processCommand(int command, int flags) {
        int i;
        lastCommand = command;
        if ((flags & 4096) == 4096) {
            requestScript(command);
        } else {
            switch (command) {
                case 1:
                    SoundPlayer.enabled = true;
                    // Writes a 4-byte record at this level's data offset and advances dataPos by 4
                    // after each write.
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 1);
                    dataPos += 4;
                    changeState(8);
                    break;
                case 2:
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 1);
                    dataPos += 4;
                    changeState(8);
                    break;
                case 3:
                    skipDraw = true;
                    pushScene(7);
                    break;
                case 4:
                    // Menu 3 entries 0 to 2 get their flags rebuilt: entry 2 gets mode 2, which
                    // cannot be selected, unless flagBits bit 256 is set; otherwise completedDifficulties
                    // decides between 8 and 4.
                    for (i = 0; i < 3; i++) {
                        int index = 0x30000 | i * 4 & 0xffff;
                        menuEntries[(index & -65536) >> 16][(index & 65535) + 0] = (short) (i == 2 && (flagBits & 256) != 256 ? 2 : completedDifficulties[i] == 1 ? 8 : 4);
                    }
                    openChoiceWindow();
                    break;
                case 5: {
                    // Runs the command stored in the selected menu 3 entry, through recursion,
                    // with that entry's own command flags.
                    int entry = findEntry(3);
                    if (entry != -1) {
                        int index = 0x30000 | entry * 4 & 0xffff;
                        processCommand(menuEntries[(index & -65536) >> 16][(index & 65535) + 2],
                                menuEntries[(index & -65536) >> 16][(index & 65535) + 3]);
                    }
                    break;
                }
                case 6:
                    // Copies 14-short record templates, indexed in multiples of 14, into the
                    // output slot at dialogDepth.
                    System.arraycopy(recordTemplates, 84, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 7:
                    System.arraycopy(recordTemplates, 56, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 8:
                    System.arraycopy(recordTemplates, 42, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 9:
                    chosenDifficulty = (short) (flags & 4095);
                    // If there is no save record, the flow falls through to command 44 with the
                    // same flags, which starts a new game from chosenDifficulty.
                    if (hasSaveRecord()) {
                        System.arraycopy(recordTemplates, 112, dialogStack, dialogDepth * 14, 14);
                        pushScene(11);
                        break;
                    } else {
                        processCommand(44, flags);
                        break;
                    }
                case 10:
                    System.arraycopy(recordTemplates, 70, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 11:
                    clearStage();
                    showSlot(12, 7);
                    showSlot(12, 8);
                    showSlot(12, 11);
                    showSlot(12, 12);
                    activeEffectId = -1;
                    queueEvent(39, -1);
                    queueEvent(50, -1);
                    // Layers 7 and 8 map back to 5, layers 15 to 17 map back to 6, and layer 0
                    // maps to 1 before the menu is reopened.
                    if (currentLocation == 7) {
                        currentLocation = 5;
                    }
                    if (currentLocation == 8) {
                        currentLocation = 5;
                    }
                    if (currentLocation == 15 || currentLocation == 16 || currentLocation == 17) {
                        currentLocation = 6;
                    }
                    if (currentLocation == 0) {
                        currentLocation = 1;
                    }
                    setMenu(1, currentLocation);
                    break;
                case 12:
                    writeSaveData();
                    // Clearing the thread field is how the run loop is asked to stop, after
                    // saving.
                    gameThread = null;
                    break;
                case 14:
                    SoundPlayer.reset();
                    menuEntries[2][8] = 1;
                    menuEntries[2][12] = 1;
                    menuEntries[2][4] = 4;
                    System.arraycopy(recordTemplates, 98, dialogStack, (dialogDepth * 14) + 0, 14);
                    if (shouldWait()) {
                        scriptsPaused = true;
                    }
                    skipFlag = true;
                    pushScene(11);
                    break;
                case 15:
                    openStatistics();
                    break;
                case 16:
                    System.arraycopy(recordTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 17:
                    popScene();
                    triggerEvent(3845, 0);
                    break;
                case 18:
                    popScene();
                    triggerEvent(4360, 1);
                    break;
                case 19:
                    popScene();
                    System.arraycopy(recordTemplates, 126, dialogStack, dialogDepth * 14, 14);
                    pushScene(11);
                    break;
                case 20:
                    loadLevelSections();
                    setMenu(1, flags & 4095);
                    break;
                case 21:
                    changeScene(9, true);
                    break;
                case 22:
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 3);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, -1);
                    dataPos += 4;
                    sceneArgs[dataPos++] = 0;
                    pushScene(3);
                    break;
                case 23:
                    SoundPlayer.reset();
                    menuEntries[2][8] = buttonAShown && inputHeld ? (short) 4 : (short) 1;
                    menuEntries[2][12] = buttonBShown && inputHeld ? (short) 4 : (short) 1;
                    menuEntries[2][4] = 1;
                    System.arraycopy(recordTemplates, 98, dialogStack, (dialogDepth * 14) + 0, 14);
                    if (shouldWait()) {
                        scriptsPaused = true;
                    }
                    skipFlag = true;
                    pushScene(11);
                    musicPending = true;
                    break;
                case 24:
                    SoundPlayer.reset();
                    menuEntries[2][8] = 1;
                    menuEntries[2][12] = 1;
                    menuEntries[2][4] = 1;
                    System.arraycopy(recordTemplates, 98, dialogStack, (dialogDepth * 14) + 0, 14);
                    if (shouldWait()) {
                        scriptsPaused = true;
                    }
                    skipFlag = true;
                    pushScene(11);
                    musicPending = true;
                    break;
                case 25:
                    updateActions();
                    break;
                case 26:
                    openMainMenu();
                    break;
                case 31:
                    // 4361 marks a toggle as on; each option is 8 shorts apart in table 24. These
                    // flags are read back before the section is saved.
                    SoundPlayer.enabled = slotTable[24][97] == 4361;
                    flagBits = (short) (slotTable[24][105] == 4361 ? flagBits | 4 : flagBits & -5);
                    flagBits = (short) (slotTable[24][113] == 4361 ? flagBits | 8 : flagBits & -9);
                    flagBits = (short) (slotTable[24][121] == 4361 ? flagBits | 2 : flagBits & -3);
                    saveSection(1);
                    writeSaveData();
                    popScene();
                    return true;
                case 32: {
                    // Options start at row 12, and row 12 is the sound toggle. Turning it off
                    // resets the player before disabling it, and turning it on sets soundTurnedOn.
                    int option = 12 + menuSelection;
                    boolean turnOn = slotTable[24][(option * 8) + 1] != 4361;
                    dirtyFlags[24] = dirtyFlags[24] | DIRTY_FLAG_OBJECT;
                    setSlotAttr(24, option, turnOn ? 4361 : 4356);
                    if (option == 12) {
                        if (turnOn) {
                            soundTurnedOn = true;
                        } else {
                            SoundPlayer.reset();
                        }
                        SoundPlayer.enabled = turnOn;
                    }
                    if (SoundPlayer.enabled) {
                        SoundPlayer.play(137);
                        break;
                    }
                    break;
                }
                case 34:
                    enqueueOp(273);
                    break;
                case 35:
                    busy = false;
                    nextState = 0;
                    countOutcome(false);
                    break;
                case 36:
                    enqueueOp(276);
                    break;
                case 37:
                    popScene();
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 7);
                    dataPos += 4;
                    pushScene(15);
                    break;
                case 38:
                    fastMode = (flags & 4095) == 1;
                    updateTileOffsets();
                    nextState = 2;
                    break;
                case 39:
                    elapsedTicks = clockValue;
                    break;
                case 40:
                    popScene();
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 8);
                    dataPos += 4;
                    pushScene(16);
                    break;
                case 41:
                    if (flags == 0) {
                        loadLevelSections();
                    }
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    changeScene(8, true);
                    break;
                case 42:
                    saveAllSections();
                    saveLevelSections();
                    writeSaveData();
                    showMessage(6659, -1, 134, -1);
                    break;
                case 43:
                    if (autoSave) {
                        runScripts();
                        break;
                    }
                    break;
                case 44:
                    stats[16] = chosenDifficulty;
                    resetCounters();
                    // Mode 2 clears flag bits 4, 8 and 2; any other mode sets all three.
                    flagBits = (short) (stats[16] == 2 ? (flagBits & -5) & -9 & -3 : (flagBits | 4) | 8 | 2);
                    clearStage();
                    activeEffectId = -1;
                    showSlot(12, 7);
                    showSlot(12, 8);
                    showSlot(12, 11);
                    showSlot(12, 12);
                    queueEvent(39, -1);
                    queueEvent(15, -1);
                    queueDefaultEvents();
                    setMenu(1, 9);
                    break;
                case 45:
                    // Looks at the previous output record; field 11 equal to 6 means the cutscene
                    // operation is queued again.
                    if (dialogDepth > 0 && dialogStack[((dialogDepth - 1) * 14) + 11] == 6 && scriptsPaused) {
                        enqueueOp(17);
                    }
                    flags |= 8192;
                    break;
                case 46:
                    // The case's results: window 20 takes the place of the menu that ran this.
                    sendStatusCode();
                    updateScoreTable();
                    break;
                case 47:
                    // The case's score, counted up in window 22 in place of the menu.
                    openScoreWindow();
                    break;
                case 48:
                    // The room chooser: the entry's flags name the room, as commands 37 and 40 open
                    // theirs, after the menu that ran this is closed.
                    popScene();
                    setMenu(2, flags);
                    break;
                case 49: {
                    hideSlot(3, 0);
                    setActorVisible(barArrowUp, false);
                    setActorVisible(barArrowDown, false);
                    if (scriptsPaused) {
                        enqueueOp(17);
                    }
                    popScene();
                    // A negative opcode from the selected actor means there is no item to use.
                    short scriptId = statementCells[currentSet][entryIds[statementRow]].get(3);
                    if (scriptId >= 0) {
                        requestScript(scriptId);
                    }
                    bannerX = 2;
                    countEvent();
                    break;
                }
                case 50:
                    if (scriptsPaused) {
                        enqueueOp(17);
                    }
                    popScene();
                    bannerX = 0;
                    break;
                case 51:
                    hideSlot(4, 0);
                    setActorVisible(barArrowUp, false);
                    setActorVisible(barArrowDown, false);
                    exitRequested = true;
                    break;
                case 52:
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, -1);
                    dataPos += 4;
                    sceneArgs[dataPos++] = 0;
                    pushScene(3);
                    break;
                case 53:
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 1);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, -1);
                    dataPos += 4;
                    sceneArgs[dataPos++] = 0;
                    pushScene(3);
                    break;
                case 54:
                    dataPos = sceneArgStarts[sceneIndex + 1];
                    writeInt(sceneArgs, dataPos, 2);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, 0);
                    dataPos += 4;
                    writeInt(sceneArgs, dataPos, -1);
                    dataPos += 4;
                    sceneArgs[dataPos++] = 0;
                    pushScene(3);
                    break;
                case 55:
                    flags |= 8192;
                    break;
            }
        }
        if ((flags & 8192) == 8192) {
            popScene();
            return true;
        }
        return false;
    }

    private static void selectTarget() {
        int id = -1;
        if (activeEffectId != -1) {
            int base = activeEffectId * 8;
            short cellId;
            // Takes the effect's linked cell only when it has one (not -1) and a field 0 value of
            // at least 1; otherwise falls back to the first eligible actor.
            if ((cellId = levelInfo[base + 7]) != -1 && levelInfo[base + 0] >= 1) {
                selectedIndex = id = (short) Cell.indexOfId(Cell.getCell(cellId).getAttr(1));
            }
        }
        if (id == -1) {
            id = findNextItem(id);
        }
        if (id <= -1) {
            return;
        }
        selectedIndex = id;
        focusTarget(id);
        placeCursor(targetX, targetY);
    }

    private static int clampInt(int val, int min, int max)
    {
        if(val < min)
        {
            val = min;
        } else
        if(val > max)
        {
            val = max;
        } else
        {
            return val;
        }
        return val;
    }

    /**
     * Wraps out-of-range values to the other end, e.g. (-1,0,4) gives 4 and (5,0,4) gives 0. The
     * clampInt covers overshoot beyond one step.
     */
    private static int wrapIndex(int val, int minVal, int maxVal)
    {
        if(val < minVal)
        {
            val = (maxVal - ((minVal - (val + 1))));
        } else
        if(val > maxVal)
        {
            val = (minVal + ((val - 1 - maxVal)));
        } else
        {
            return val;
        }
        val = clampInt(val, minVal, maxVal);
        return val;
    }

    private static void layoutLabel(int rect[], Sprite sprite, int anim, int frame)
    {
        if(anim >= 0)
        {
            sprite.measure(rect, anim, frame, 0, 0, 0, 0, 0);
        } else
        {
            sprite.measureFrame(rect, frame, 0, 0, 0, 0, 0);
        }
        for(int i = 0; i < 4; i++)
        {
            // Measure results are in 8.8 fixed point. After the shift, entries 2 and 3 become
            // width and height.
            rect[i] >>= 8;
        }
        rect[2] -= rect[0];
        rect[3] -= rect[1];
    }

    public static void layoutLabelAt(Sprite sprite, int anim, int frame)
    {
        layoutLabel(buttonRect, sprite, anim, frame);
    }

    private static void formatNumber(int val, byte buffer[], int minDigits, char separator)
    {
        clearBytes(buffer);
        // Writes right-aligned ASCII digits into an 8-byte buffer, zero-padded on the left. Every
        // 4th position from the right holds the separator when it is non-zero. For example, 12345
        // with ',' gives "1,2345" in the last 6 bytes.
        if(val == 0 && minDigits == 1)
        {
            buffer[7] = 48;
            return;
        }
        for(int idx = 7; idx >= 0; idx--)
        {
            if(val <= 0 && idx < 8 - minDigits)
            {
                buffer[idx] = 0;
            } else
            if(separator == 0 || (((8 - idx) % 4) != 0))
            {
                buffer[idx] = (byte)(48 + val % 10);
                val /= 10;
            } else
            {
                buffer[idx] = (byte)separator;
            }
        }
    }

    private static void clearBytes(byte buffer[])
    {
        for(int idx = 0; idx < buffer.length; idx++)
        {
            buffer[idx] = 0;
        }
    }

    // Whether there is a saved game.
    private static boolean hasSaveRecord()
    {
        // Bit 0 of flagBits forces "no save" regardless of buffer contents.
        if((flagBits & 1) == 1)
        {
            return false;
        }
        // A save exists when any per-section written flag in the header is non-zero.
        short count = sectionSizes[0];
        for(int i = 0; i < count; i++)
        {
            if(saveBuffer[i] != 0)
            {
                return true;
            }
        }	
        return false;
    }

    private static void fillRgbLines(int color, int x, int y, int w, int h, int step, Graphics g)
    {
        g.setColor(color);
        g.setClip(x, y, w, h);
        int right = x + w;
        int bottom = y + h;

        // Draws one horizontal line every step pixels inside the clip; a step of 0 or less never
        // ends.
        for (int lineY = y; lineY < bottom; lineY += step) {
            g.drawLine(x, lineY, right, lineY);
        }

    }

    private static Image cropImage(int x, int y, int w, int h, Image src)
    {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.drawRegion(src, x, y, w, h, 0, 0, 0, 0);
        return image;
    }

    private static int[] scaleIntArray(int[] src, int srcW, int srcH, int dstW, int dstH)
    {
        int[] result = new int[dstW * dstH];

        for (int row = 0; row < dstH; ++row) {
            // Nearest-neighbour sampling; scaling 4 pixels to 2 takes source columns 0 and 2.
            int srcRow = (row * srcH) / dstH;
            for (int col = 0; col < dstW; ++col) {
                result[dstW * row + col] = src[srcW * srcRow + (col * srcW) / dstW];
            }
        }

        return result;
    }

    private static Image scaleImage(Image src, int srcW, int srcH, int dstW, int dstH)
    {
        // When the size is unchanged the same image is returned, not a copy.
        if ((srcW == dstW) && (srcH == dstH)) {
            return src;
        } else {
            int[] pixels = new int[srcW * srcH];
            src.getRGB(pixels, 0, srcW, 0, 0, srcW, srcH);
            int[] scaled = scaleIntArray(pixels, srcW, srcH, dstW, dstH);
            // The scaled pixels keep their alpha.
            return Image.createRGBImage(scaled, dstW, dstH, true);
        }
    }

    public static void fillRgbRect(int alpha, int color, int x, int y, int w, int h, Graphics g)
    {
        // Alpha fills the top byte and the colour keeps only its low 24 bits.
        int argb = (alpha << 24) | (color & 0xFFFFFF);
        // pixelBuffer must hold at least w * h ints.
        int count = w * h;

        for (int i = 0; i < count; ++i) {
            pixelBuffer[i] = argb;
        }

        g.setClip(x, y, w, h);
        // The scan length equals the width, so the buffer is read as packed rows, with processed
        // alpha.
        g.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
    }

    // applies every '^'-prefixed control byte in the given range to the sprite
    private static void processEscapes(Sprite sprite, byte[] text, int start, int end)
    {
        if (end > text.length) {
            end = text.length;
        }

        for (int pos = start; pos < end; ++pos) {
            // Byte 94 is '^'; the byte after it is passed on as the escape code and skipped.
            if ((text[pos] & 255) == 94) {
                // A '^' as the last byte in range reads one byte past the range end, which fails
                // when that end is data.length.
                ++pos;
                sprite.addEscape((byte)(text[pos] & 255));
            }
        }
    }

    public static final int drawText(Sprite sprite, Graphics g, byte[] text, int x, int y, int align, int firstLine, int maxLines, int heightLines)
    {
        // A visible count of -1 means all lines; any other value below 1 draws nothing and returns
        // 0.
        if ((maxLines < 1) && (maxLines != -1)) {
            return 0;
        }

        int lineCount = 0;
        int length = text.length;
        int[] offsets = lineOffsets;
        // The -1 entry stands for an imaginary break before byte 0, so line n always starts at
        // offsets[n] + 1.
        offsets[lineCount++] = -1;

        for (int pos = 0; pos < length; ++pos) {
            byte ch = text[pos];
            if (ch == 10 || ch == 13) { // '\n' or '\r'
                // lineOffsets holds 200 entries, so the text may contain at most 198 line breaks;
                // a "\r\n" pair counts as two breaks.
                offsets[lineCount++] = pos;
            }
        }

        // A closing entry at the data length lets offsets[line + 1] end the last line.
        offsets[lineCount] = length;
        if (maxLines == -1) {
            maxLines = lineCount;
        }

        if (heightLines == -1) {
            heightLines = lineCount;
        }

        // Shows at most the lines left after firstLine; with 5 lines, a start of 3 and a limit
        // of 4, only 2 are drawn.
        int shownLines = (lineCount - firstLine) < maxLines ? lineCount - firstLine : maxLines;
        // The line pitch is the sprite's line height plus the first char width byte, read
        // unsigned.
        int lineStep = sprite.lineSpacing + (sprite.heights[0] & 255);
        if ((align & 32) != 0) {
            // Flag 32 moves the start up by the whole block height; flag 2 moves it up by half,
            // centring the block on the y position.
            y = y - (lineStep * (heightLines - 1));
        } else if ((align & 2) != 0) {
            y = y - ((lineStep * (heightLines - 1)) >> 1);
        }

        for (int line = firstLine; line < (firstLine + shownLines); ++line) {
            Sprite.rangeStart = offsets[line] + 1;
            Sprite.rangeEnd = offsets[line + 1];
            // Escapes are replayed from byte 0 to the start of each line, so style set by earlier
            // lines carries into this one.
            processEscapes(sprite, text, 0, Sprite.rangeStart);
            sprite.drawText(g, text, x, y, align);
            y += lineStep;
        }

        // The range is shared static state on Sprite, so it is reset to -1 for later draws that
        // are not line-limited.
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        setFontAccent(sprite, false);
        setAlignmentRight(sprite, false);
        // Returns the number of lines in the whole text, not the number drawn.
        return lineCount;
    }

    public static void setFontAccent(Sprite sprite, boolean enable)
    {
        if (sprite != null) {
            // Alignment values are kept in steps of 4, so the stored value is multiplied by 4
            // before the checks.
            int alignment = (sprite.styleIndex << 2);
            if (enable) {
                // Turning on gives 12 if the value was 8, and 4 otherwise.
                alignment = ((alignment == 0) ? 4 : ((alignment == 8) ? 12 : 4));
            } else {
                // Turning off keeps 8 only when the value was 12; every other value drops to 0.
                alignment = ((alignment != 4 && alignment == 12) ? 8 : 0);
            }

            setFontPalette(sprite, alignment);
        }
    }

    public static void setAlignmentRight(Sprite sprite, boolean enable)
    {
        if (sprite != null) {
            int alignment = (sprite.styleIndex << 2);
            if (enable) {
                if (alignment != 20) {
                    // Remembers the alignment from before switching to 20, so turning off can
                    // restore it; a repeated turn-on keeps the first saved value.
                    lastAlignment = alignment;
                }

                alignment = 20;
            } else {
                alignment = lastAlignment;
            }

            setFontPalette(sprite, alignment);
        }
    }

    private static void drawBevel(Graphics g, int x, int y, int w, int colorA, int colorB)
    {
        // The clip is reset to a fixed 176 x 195 area before drawing.
        g.setClip(0, 0, 176, 195);
        int left = x - w;
        int bottom = y;
        int right = x;
        int top = y - w;
        g.setColor(colorB);
        int lineY = y;
        int lineX = left;

        // Fills a right triangle from the bottom-left corner up to (x, y - w); each row up starts
        // one pixel further right.
        for (; lineY >= top; ++lineX) {
            g.drawLine(lineX, lineY, x, lineY);
            --lineY;
        }

        g.setColor(colorA);
        g.drawLine(left, bottom, x, y);
        g.drawLine(x, y, right, top);
        g.drawLine(left, bottom, right, top);
    }

    private static void releaseDialog(int idx) {
        // The array entry is cleared even when it was already null, so calling this twice is
        // harmless.
        if (dialogs[idx] != null) {
            dialogs[idx].release();
        }
        dialogs[idx] = null;
    }

    private static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        boundsTop = y;
        viewWidth = width;
        viewHeight = height;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    private static void creditsState(int element, int phase) {
        if (phase == 2) {
            // Key 65536 or the poll result of element 9 leaves the credits. While neither fires,
            // the up/down keys steer the scroll speed.
            if (!isKeyPressed(65536) && !removeEvent(9)) {
                int next;
                int min;
                int max;
                if (isKeyHeld(1028)) {
                    // Rates are in 8.8 units per second, scaled by the frame duration. Example:
                    // 3328 at 50 ms gives 166, about 0.65 px more per frame, capped at ±8448 (33
                    // px per frame).
                    next = scrollSpeed - (int) (3328L * frameDelta / 1000L);
                    min = -8448;
                    max = 8448;
                    scrollSpeed = clampInt(next, min, max);
                } else if (isKeyHeld(4352)) {
                    next = scrollSpeed + (int) (3328L * frameDelta / 1000L);
                    min = -8448;
                    max = 8448;
                    scrollSpeed = clampInt(next, min, max);
                } else if (scrollSpeed < 512) {
                    next = scrollSpeed + (int) (3840L * frameDelta / 1000L);
                    min = -8448;
                    max = 512;
                    scrollSpeed = clampInt(next, min, max);
                } else if (scrollSpeed > 512) {
                    next = scrollSpeed - (int) (3840L * frameDelta / 1000L);
                    min = 512;
                    max = 8448;
                    scrollSpeed = clampInt(next, min, max);
                }
            } else if (GameProgress.completed && endingCredits) {
                openWindow(26, 0, false);
            } else {
                processCommand(41, 1);
            }
            // Integer pixel position is the fixed-point value with the fraction dropped.
            scrollPosFixed += scrollSpeed;
            scrollPos = scrollPosFixed >> 8;
            // Wrap around at either end of the text.
            // Going past the top jumps to the end and going past the end jumps to the top, so the
            // text loops in both scroll directions.
            if (scrollPos < scrollMin) {
                scrollPos = scrollLimit;
                scrollPosFixed = scrollPos << 8;
            } else if (scrollPos > scrollLimit) {
                scrollPos = scrollMin;
                scrollPosFixed = scrollPos << 8;
            }
            refreshLayout(element);
            setSoftKeyBar(-1, 0);
            if (endingCredits) {
                setSoftKeys(23, 0);
                return;
            }
        } else if (phase == 3) {
            int lineHeight = 7 + fonts[0].lineSpacing;
            drawWindow(windowTypes[element], 0, 0);
            overlayGraphics.setClip(0, 24, 176, 144);
            // A negative scrollPos means the text has not reached the top of the 144 px window
            // yet, so it starts lower. Otherwise the first line is shifted up by the part of it
            // already scrolled past.
            int startY = scrollPos < 0 ? -scrollPos + 24 : 24 - scrollPos % lineHeight;
            int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
            // The +1 covers a partly visible line at the bottom. Lines past the end of the text
            // are skipped below.
            int visibleLines = 144 / lineHeight + 1;
            int line = firstLine;
            int row = 0;
            while (line < visibleLines + firstLine) {
                if (line < textLines.length) {
                    fonts[0].drawText(overlayGraphics, textLines[line], 88, startY + lineHeight * row, Graphics.TOP | Graphics.HCENTER);
                }
                line++;
                row++;
            }
        } else {
            if (phase == 0) {
                setWindow(10);
                loadBlockGroup(6, -1);
                byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
                byte[] text = getText(11520);
                // Replace the "X." placeholder with the application version.
                int pos = 0;
                while (pos < text.length) {
                    // The bytes 88 and 46 are 'X' and '.'. Only the first occurrence is replaced.
                    if (text[pos] != 88 || text[pos + 1] != 46) {
                        pos++;
                        continue;
                    }
                    // A carriage return is written right after where the version will end. The
                    // version then overwrites the placeholder and the bytes following it, so the
                    // version stands on its own line.
                    text[pos + version.length] = 13;
                    for (int j = 0; j < version.length; j++) {
                        text[pos++] = version[j];
                    }
                    break;
                }
                int lineHeight = 7 + fonts[0].lineSpacing;
                int length = text.length;
                int lineCount = 0;
                // lineOffsets has room for 200 entries: the start offset, one per line break, and
                // the end.
                int[] offsets = lineOffsets;
                offsets[lineCount++] = 0;
                for (int j = 0; j < length; j++) {
                    byte ch;
                    if ((ch = text[j]) == 10 || ch == 13) {
                        // Records the separator's own index, so every line after the first begins
                        // with its CR or LF byte.
                        offsets[lineCount++] = j;
                    }
                }
                offsets[lineCount] = length;
                // Starting at -144, one full window height, means the credits enter from the
                // bottom of the empty window.
                scrollPos = -144;
                scrollPosFixed = scrollPos << 8;
                scrollSpeed = 512;
                scrollMin = -144;
                // The extra line of height lets the last line scroll fully out before the position
                // wraps back to scrollMin.
                scrollLimit = (lineCount + 1) * lineHeight;
                // The array gets one slot per recorded start offset. The increment makes the copy
                // loop below run over exactly those slots.
                textLines = new byte[lineCount++][];
                for (int j = 0; j < lineCount - 1; j++) {
                    textLines[j] = new byte[offsets[j + 1] - offsets[j]];
                    System.arraycopy(text, offsets[j], textLines[j], 0, offsets[j + 1] - offsets[j]);
                }
                unloadTextBank(45);
                removeEvent(9);
                return;
            }
            if (phase == 1) {
                cursorMode &= ~0x1000;
                textLines = null;
                endingCredits = false;
                skipDraw = false;
                return;
            }
            if (phase == 5) {
                topPanelShown = false;
                bottomBarShown = false;
                repaintAll();
            }
        }
    }
    /**
     * Pushes a dialog built from recordTemplates. Any argument of -1 keeps the template's value.
     * The record is written at dialogDepth before pushScene, because entering the dialog state
     * raises the depth and makes this record the top.
     */
    private static void showMessage(int title, int body, int iconSet, int iconFrame) {
        System.arraycopy(recordTemplates, 0, dialogStack, dialogDepth * 14, 14);
        if (title != -1) {
            dialogStack[dialogDepth * 14 + 0] = (short) title;
        }
        if (body != -1) {
            dialogStack[dialogDepth * 14 + 1] = (short) body;
        }
        if (iconSet != -1) {
            dialogStack[dialogDepth * 14 + 2] = (short) iconSet;
        }
        if (iconFrame != -1) {
            dialogStack[dialogDepth * 14 + 3] = (short) iconFrame;
        }
        if (boundsTop + 23 != -1) {
            // Places the dialog 23 px below the top of the layout area. Field 8 may later be
            // replaced by the centered position when flag 4 is set.
            dialogStack[dialogDepth * 14 + 8] = (short) (boundsTop + 23);
        }
        pushScene(11);
    }

    /**
     * Returns the full dialog height in whole pixels. The caller converts it to 8.8. Text is
     * measured 3 px in from each side, and an icon takes away its width plus a 2 px gap.
     */
    private static int measureDialogHeight(int width, int title, int body, int iconSet, int iconFrame, int menuId) {
        int iconHeight = 0;
        int titleHeight = 0;
        int bodyHeight = 0;
        int textWidth = width - 3 - 3;
        if (iconFrame >= 0) {
            layoutLabelAt(dialogs[6], 12, 0);
            int iconWidth = buttonRect[2];
            layoutLabelAt(dialogs[iconSet & 0x7f], iconFrame, 0);
            // The icon column is at least as wide as frame 12 of icon set 6, so dialogs with
            // different icons keep aligned text.
            if (buttonRect[2] >= iconWidth) {
                iconWidth = buttonRect[2];
            }
            textWidth -= iconWidth + 2;
            iconHeight = buttonRect[3];
        }
        if (title >= 0) {
            setFontPalette(fonts[0], 20);
            int lines;
            titleHeight = ((lines = fonts[0].countLines(getText((short) title), textWidth)) * fonts[0].heights[0] & 0xff) + 3
                    + (lines - 1) * fonts[0].lineSpacing;
        }
        if (body >= 0) {
            setFontPalette(fonts[0], 0);
            int lines;
            bodyHeight = ((lines = fonts[0].countLines(getText((short) body), textWidth)) * fonts[0].heights[0] & 0xff) + 3
                    + (lines - 1) * fonts[0].lineSpacing;
        }
        int base;
        int content;
        // The icon sits beside the text, so the content is as tall as whichever of the two is
        // taller.
        if (iconHeight > titleHeight + bodyHeight) {
            base = 0;
            content = iconHeight;
        } else {
            base = 0;
            content = titleHeight + bodyHeight;
        }
        int height = base + content;
        if (menuId > -1) {
            height += 8;
            int font = dialogStack[(dialogDepth - 1) * 14 + 6] & 3;
            // Adds menu entries with 6 px between them. Adding stops at the first entry that would
            // push the height past the dialog's maximum (field 10) in the top dialog record. Later
            // entries then get no room.
            for (int entry = listFirstRows[activeList]; entry < listSizes[activeList]; entry++) {
                int lines;
                int entryHeight = ((lines = fonts[font].countLines(getText(itemTextIds[activeList][entry]), width)) * fonts[font].heights[0] & 0xff)
                        + (lines - 1) * fonts[font].lineSpacing;
                if (entry < listSizes[activeList] - 1) {
                    entryHeight += 6;
                }
                if (height + entryHeight > dialogStack[(dialogDepth - 1) * 14 + 10]) {
                    break;
                }
                height += entryHeight;
            }
        }
        // 10 px covers the 5 px top and bottom margins that drawDialog uses.
        height += 10;
        return clampInt(height, 0, height);
    }

    /**
     * Grows the top dialog one step per update, width first and then height. It returns false only
     * when the dialog has reached full size, and input is ignored until then.
     */
    private static boolean animateDialog() {
        short targetX = dialogStack[(dialogDepth - 1) * 14 + 7];
        int targetWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
        if (dialogBoxX < targetX) {
            dialogBoxX = clampInt(dialogBoxX + 1, 0, targetX);
            return true;
        }
        if (dialogWidth < targetWidth) {
            // The growth per second is about 3.37 times the target size, cut down to whole pixels.
            // Example: a 150 px width (38400) gives 505 px per second, about 25 px per frame at 50
            // ms.
            dialogWidth = clampInt(dialogWidth + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameDelta / 1000L), 0, targetWidth);
            return true;
        }
        if (dialogHeight < dialogTargetHeight) {
            int step = (int) ((long) dialogTargetHeight * 862 >> 8) >> 8;
            dialogHeight = clampInt(dialogHeight + (int) ((long) (step << 8) * frameDelta / 1000L), 0, dialogTargetHeight);
            return true;
        }
        return false;
    }

    private static void drawDialog(int x, int y, int width, int height, int style, int iconSet, int title, int body, int iconFrame, int menuId) {
        // The frame is redrawn only while the dialog is growing or when redraw flag 8 is set.
        // Text, icon and list are drawn only once the dialog has reached full size.
        if ((redrawFlags & 8) == 8 || dialogHeight < dialogTargetHeight) {
            int iconBottom = 0;
            int iconSpace = 0;
            drawPanel(x, y, width, height, -1, -1, 200, false, false, expandColor(785), expandColor(3985));
            if (dialogHeight >= dialogTargetHeight) {
                int textX = x + 3;
                int textWidth = width - 3 - 3;
                int textY = y + 5;
                int textHeight = height - 5 - 5;
                if (iconFrame > -1) {
                    layoutLabelAt(dialogs[6], 12, 0);
                    int iconWidth = buttonRect[2];
                    int iconHeight = buttonRect[3];
                    setActorVisible(dialogIcon, true);
                    int iconX = textX;
                    int iconY = textY + (textHeight >> 1) - (iconHeight >> 1);
                    layoutLabelAt(dialogs[iconSet & 0x7f], iconFrame, 0);
                    // A narrower icon is centered in the reserved column. A wider one widens the
                    // column.
                    if (buttonRect[2] < iconWidth) {
                        iconX += iconWidth - buttonRect[2] >> 1;
                    } else {
                        iconWidth = buttonRect[2];
                    }
                    if (buttonRect[3] < iconHeight) {
                        iconY = textY + (textHeight - buttonRect[3] >> 1);
                    }
                    moveSlot(dialogIcon, iconX, iconY);
                    textX += iconWidth + 2;
                    textWidth -= iconWidth + 2;
                    iconBottom = textY + (iconHeight + 3);
                    iconSpace = textHeight - (iconHeight + 3);
                }
                if (title > -1) {
                    int textFlags = 596;
                    // A dialog with only a title uses different text flags from one that also has
                    // a body or a menu.
                    if (body < 0 && menuId < 0) {
                        textFlags = 2644;
                    }
                    int lines = drawTileById(title, textX, textY, textWidth, textHeight, textFlags);
                    textY = textY + ((lines * fonts[textFlags & 3].heights[0] & 0xff) + 3) + (lines - 1) * fonts[textFlags & 3].lineSpacing;
                    textHeight = textHeight - ((lines * fonts[textFlags & 3].heights[0] & 0xff) + 3) - (lines - 1) * fonts[textFlags & 3].lineSpacing;
                }
                if (body > -1) {
                    int lines = drawTileById(body, textX, textY, textWidth, textHeight, 576);
                    textY = textY + ((lines * fonts[0].heights[0] & 0xff) + 3) + (lines - 1) * fonts[0].lineSpacing;
                    textHeight = textHeight - ((lines * fonts[0].heights[0] & 0xff) + 3) - (lines - 1) * fonts[0].lineSpacing;
                }
                if (menuId > -1) {
                    // When the icon is taller than the text above it, the list starts below the
                    // icon, so the two never overlap.
                    if (iconFrame > -1 && iconBottom > textY) {
                        textY = iconBottom;
                        textHeight = iconSpace;
                    }
                    drawItemList(textX, textY, textWidth, textHeight, style);
                }
            }
        }
    }

    // Whether a script asked to leave (command 162, exitRequested); the request is used up by the dialog that sees it.
    private static boolean checkInterrupt() {
        if (exitRequested) {
            exitRequested = false;
            return true;
        }
        return false;
    }

    private static void dialogState(int element, int phase) {
        if (phase == 2) {
            updateEffects();
            if (!animateDialog()) {
                if (isKeyPressed(393248)) {
                    short menuId;
                    // Confirming a dialog that has a menu runs the selected entry's action. If the
                    // action returns false, the dialog stays open and is fully redrawn. Confirming
                    // a dialog without a menu closes it.
                    if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                        int selected;
                        if ((selected = findEntry(menuId)) != -1) {
                            int ref = menuId << 16 | selected * 4 & 0xffff;
                            if (processCommand(menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menuEntries[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                                return;
                            }
                        }
                        redrawFlags |= 8;
                        return;
                    }
                    popScene();
                    if (scriptsPaused) {
                        enqueueOp(17);
                    }
                    return;
                }
                if (isKeyPressed(4352)) {
                    moveSelection(listCursors[activeList] + 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
                if (isKeyPressed(1028)) {
                    moveSelection(listCursors[activeList] - 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
            }
        } else if (phase == 3) {
            updateFlash();
            if (bottomBarShown) {
                drawWindow(11, 0, 0);
            }
            if (activeEffectId != -1) {
                redrawFlags |= 0xf;
            }
            // Everything is repainted while the menu is inactive or the dialog is still growing.
            // Otherwise only parts flagged by earlier updates are repainted.
            if (menuActive && dialogHeight < dialogTargetHeight || !menuActive) {
                redrawFlags |= 0xf;
            }
            if ((redrawFlags & 0xf) == 15) {
                dispatchStateEvent(element, 15);
                redrawFlags |= 8;
                // Dialog flag 2 shades what lies behind the dialog: the whole 176x144 play area in
                // display mode 4, otherwise only the layout area.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 2) == 2) {
                    int shade;
                    int color;
                    int overlayX;
                    int overlayY;
                    int overlayWidth;
                    int overlayHeight;
                    if (GameCanvas.mode == 4) {
                        shade = 127;
                        color = 0;
                        overlayX = 0;
                        overlayY = 24;
                        overlayWidth = 176;
                        overlayHeight = 144;
                    } else {
                        shade = 127;
                        color = 0;
                        overlayX = viewX;
                        overlayY = boundsTop;
                        overlayWidth = viewWidth;
                        overlayHeight = viewHeight;
                    }
                    fillRgbRect(shade, color, overlayX, overlayY, overlayWidth, overlayHeight, overlayGraphics);
                }
            }
            setClipForRegion(overlayGraphics, 0);
            activeList = 1;
            drawDialog(dialogBoxX, dialogBoxY, dialogWidth >> 8, dialogHeight >> 8, dialogStack[(dialogDepth - 1) * 14 + 6], dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 0],
                    dialogStack[(dialogDepth - 1) * 14 + 1], dialogStack[(dialogDepth - 1) * 14 + 3], dialogStack[(dialogDepth - 1) * 14 + 11]);
            // Dialog flag 1 shows element 16 just below the fully grown dialog.
            if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) == 1 && dialogHeight >= dialogTargetHeight) {
                dirtyFlags[16] |= DIRTY_FLAG_OBJECT;
                drawWindow(16, 144, dialogBoxY + (dialogHeight >> 8) + 3);
                return;
            }
        } else if (phase == 0) {
            // The depth is capped at 16 records.
            dialogDepth = clampInt(dialogDepth + 1, 0, 16);
            // -1 marks the size as unset, so the resume phase that follows starts the grow
            // animation.
            dialogHeight = -1;
            dialogWidth = -1;
            if (checkInterrupt()) {
                switchState(8, 0);
                return;
            }
        } else {
            if (phase == 1) {
                // Closing a dialog with menu 2 while skipFlag is set restarts the scene's
                // music. The after-dialog event is kept only if an event is pending.
                if (skipFlag && dialogStack[(dialogDepth - 1) * 14 + 11] == 2) {
                    if (pendingCommand == -1) {
                        scriptsPaused = false;
                    }
                    skipFlag = false;
                    SoundPlayer.stop();
                    SoundPlayer.play(entityList[currentSet].get(12), -1);
                    musicPending = false;
                }
                if (dialogIcon != -1) {
                    stopAnim(dialogIcon);
                    clearActorHold(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogAnim != -1) {
                    stopAnim(dialogAnim);
                    clearActorHold(dialogAnim);
                    dialogAnim = -1;
                }
                // dialogStack is not cleared on pop. The next showMessage overwrites the record
                // from the template.
                dialogDepth = clampInt(dialogDepth - 1, 0, 16);
                dialogHeight = -1;
                dialogWidth = -1;
                return;
            }
            if (phase == 5) {
                activeList = 1;
                short menuId;
                if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                    buildMenu(menuId, dialogStack[(dialogDepth - 1) * 14 + 5], 1);
                }
                dialogTargetHeight = measureDialogHeight(dialogStack[(dialogDepth - 1) * 14 + 9], dialogStack[(dialogDepth - 1) * 14 + 0], dialogStack[(dialogDepth - 1) * 14 + 1],
                        dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 3], dialogStack[(dialogDepth - 1) * 14 + 11]);
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 4) == 4) {
                    dialogStack[(dialogDepth - 1) * 14 + 7] = (short) (viewX + (viewWidth >> 1) - (dialogStack[(dialogDepth - 1) * 14 + 9] >> 1));
                    dialogStack[(dialogDepth - 1) * 14 + 8] = (short) (boundsTop + (viewHeight >> 1) - (dialogTargetHeight >> 1));
                }
                // From here on, the dialog sizes are 8.8 fixed point.
                dialogTargetHeight <<= 8;
                dialogBoxX = dialogStack[(dialogDepth - 1) * 14 + 7];
                dialogBoxY = dialogStack[(dialogDepth - 1) * 14 + 8];
                int height;
                // Resuming after a child dialog has closed restores the full size at once. A new
                // dialog starts at 16 px (4096) and grows.
                if (dialogWidth != -1 && dialogHeight != -1) {
                    dialogWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
                    height = dialogTargetHeight;
                } else {
                    dialogWidth = 4096;
                    height = 4096;
                }
                dialogHeight = height;
                repaintAll();
                refreshUi();
                clearKeyState();
                setSoftKeys(dialogStack[(dialogDepth - 1) * 14 + 12], dialogStack[(dialogDepth - 1) * 14 + 13]);
                // Without flag 1, element 11 gets a new value and no element holds focus.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) != 1) {
                    setSlotAttr(11, 6, 5894);
                    highlightedId = -1;
                }
                if (dialogStack[(dialogDepth - 1) * 14 + 3] > -1) {
                    dialogIcon = spawnActor(dialogs[dialogStack[(dialogDepth - 1) * 14 + 2] & 0x7f], 0, 0, 0, dialogStack[(dialogDepth - 1) * 14 + 3], 0, 2, false, false, -1,
                            -1, 0, 0);
                    // The icon animation is created inactive. drawDialog activates it only once
                    // the dialog is fully grown.
                    setActorVisible(dialogIcon, false);
                    return;
                }
            } else if (phase == 4) {
                if (dialogIcon != -1) {
                    stopAnim(dialogIcon);
                    clearActorHold(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogAnim != -1) {
                    stopAnim(dialogAnim);
                    clearActorHold(dialogAnim);
                    dialogAnim = -1;
                }
            }
        }
    }

    // ====================================================================
    //  WINDOW 25: THE LEVEL'S EFFECTS PAGE
    // ====================================================================
    private static void refreshLevelWindow() {
        int windowType;
        int slot;
        int setMask;
        if (alternateLayout) {
            windowType = 25;
            slot = 1;
            setMask = 1;
        } else {
            windowType = 25;
            slot = 1;
            setMask = 3265;
        }
        updateSlotFlags(windowType, slot, setMask, -1);
        // four values a page
        int entry = menuPage * 4;
        setSlotAttr(25, 9, effectTable[levelId][entry + 2]);
        setSlotAttr(25, 10, effectTable[levelId][entry + 3]);
        // A negative tile value means the page has no picture, so slot 8 is hidden.
        if (effectTable[levelId][entry + 0] > -1) {
            slotTable[25][64] = effectTable[levelId][entry + 0];
            setSlotAttr(25, 8, effectTable[levelId][entry + 1]);
            showSlot(25, 8);
        } else {
            hideSlot(25, 8);
        }
        setSlotRect(25, 9, 0, 68, 176, 15);
        placeArrows(6, 72, 163, 72, 1);
    }

    private static void openMainMenu() {
        setSlotAttr(24, 12, SoundPlayer.enabled ? 4361 : 4356);
        setSlotAttr(24, 13, (flagBits & 4) == 4 ? 4361 : 4356);
        setSlotAttr(24, 14, (flagBits & 8) == 8 ? 4361 : 4356);
        setSlotAttr(24, 15, (flagBits & 2) == 2 ? 4361 : 4356);
        moveWindowCursor(24, 0, 0);
        openWindow(24, 0, true);
    }

    private static void refreshMainMenu() {
        int windowType;
        int layer;
        int background;
        if (alternateLayout) {
            windowType = 24;
            layer = 1;
            background = 1;
        } else {
            windowType = 24;
            layer = 1;
            background = 3265;
        }
        updateSlotFlags(windowType, layer, background, -1);
        // Menu items are 25 pixels apart starting at 75; the highlight sits 2 pixels above the
        // item.
        int highlightY = 75 + menuSelection * 25 - 2;
        setSlotRect(24, 7, 0, highlightY, 176, 12);
        for (int row = 0; row < 4; row++) {
            int leftTile = (12 + row) * 8 + 2;
            int rightTile = (8 + row) * 8 + 2;
            if (menuSelection == row) {
                slotTable[24][leftTile] = 533;
            } else {
                slotTable[24][leftTile] = 517;
                slotTable[24][rightTile] = 517;
                // entries that are not available
                if (stats[16] == 1 && getProgressLevel() >= 2 && row == 1) {
                    slotTable[24][leftTile] = 537;
                    slotTable[24][rightTile] = 537;
                }
                if (stats[16] == 2 && (row == 1 || row == 2)) {
                    slotTable[24][leftTile] = 537;
                    slotTable[24][rightTile] = 537;
                }
            }
        }
        int lineY;
        if (alternateLayout) {
            // The compact layout shifts the window up by 30 pixels, matching the -30 offset used
            // when the window is positioned.
            lineY = highlightY + 2 - 30;
        } else {
            lineY = highlightY + 2;
        }
        placeArrows(0, lineY, 169, lineY, 1);
        dirtyFlags[24] |= DIRTY_FLAG_OBJECT;
    }

    private static void openChoiceWindow() {
        buildMenu(3, 2560, 0);
        openWindow(27, 0, true);
    }

    private static void openWindow(int windowType, int param, boolean push) {
        menuSelection = 0;
        menuPage = 0;
        if (windowType == 27) {
            // The choice window opens on item 1 or 2 depending on completedDifficulties[1].
            menuSelection = (byte) (completedDifficulties[1] == 0 ? 1 : 2);
        }
        // The window type and parameter are written as two ints at the start of the next scene's
        // data block, where the window state reads them back.
        dataPos = sceneArgStarts[sceneIndex + 1];
        writeInt(sceneArgs, dataPos, windowType);
        dataPos += 4;
        writeInt(sceneArgs, dataPos, param);
        dataPos += 4;
        if (push) {
            pushScene(10);
            return;
        }
        changeState(10);
    }

    private static void writeSaveData()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("CSI", true);
            // Always writes sectionOffset(32) bytes, so saveBuffer must be at least that long.
            // Exceptions are swallowed and the save silently does not happen; the store is closed.
            store.setRecord(1, saveBuffer, 0, sectionOffset(32));
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            closeStore(store);
            return;
        }
    }
    private static void saveAllSections()
    {
        for(int section = 1; section < 10; section++)
        {
            saveSection(section);
        }
    }
    private static void loadAllSections()
    {
        for(int section = 1; section < 10; section++)
        {
            loadSection(section);
        }
    }
    // Loads the level.
    private static void loadLevelSections()
    {
        if((currentLocation < 0) || (currentLocation >= 18) || allCells[currentSet] == null)
        {
            return;
        }
        loadSection(2);
        // loadSection(2) may change currentLocation, so section 11 + currentLocation is computed after it and
        // uses the restored row.
        loadSection(11 + currentLocation);
        loadSection(5);
        loadSection(6);
        loadSection(7);
        loadSection(8);
        loadSection(9);
        loadSection(3);
        loadSection(4);
    }
    /**
     * Stores only the low byte of each short, one byte per value. srcStep walks interleaved
     * records; a step of 8 takes field 0 or 1 of each 8-short entity record.
     */
    private static void packShorts(short values[], int srcIdx, int srcStep, int offset, int count)
    {
        for(int pos = offset; pos < offset + count; pos++)
        {
            saveBuffer[pos] = (byte)values[srcIdx];
            srcIdx += srcStep;
        }
    }

    /**
     * Writes count bytes as count/2 big-or-little shorts, in whatever byte order writeShort uses.
     * Returns the position after the last pair so calls can chain.
     */
    private static int packShortPairs(short values[], int srcIdx, int srcStep, int offset, int count)
    {
        int pos = 0;
        for(pos = offset; pos < offset + count; pos += 2)
        {
            writeShort(saveBuffer, pos, values[srcIdx]);
            srcIdx += srcStep;
        }
        return pos;
    }

    // A value of 66 was never written; the old value is kept.
    private static int unpackShorts(short values[], int dstIdx, int dstStep, int offset, int count)
    {
        int pos = 0;
        for(pos = offset; pos < offset + count; pos += 2)
        {
            int value;
            if((value = (short)readShort(saveBuffer, pos)) != 66)
            {
                values[dstIdx] = (short)value;
            }
            dstIdx += dstStep;
        }
        return pos;
    }

    private static void unpackBytes(short values[], int dstIdx, int dstStep, int offset, int count)
    {
        for(int pos = offset; pos < offset + count; pos++)
        {
            int value;
            // Only the low byte is replaced and the high byte is kept, mirroring packShorts, which
            // drops it.
            if((value = saveBuffer[pos] & 0xff) != 66)
            {
                values[dstIdx] &= 0xff00;
                values[dstIdx] |= value;
            }
            dstIdx += dstStep;
        }
    }
    private static void saveSection(int section)
    {
        int offset = sectionOffset(section);
        short length = sectionSizes[section];
        if(section == 1)
        {
            writeShort(saveBuffer, offset, flagBits);
        } else
        if(section == 2)
        {
            writeShort(saveBuffer, offset, currentLocation);
        } else
        if(section == 3)
        {
            for(int i = 0; i < stats.length; i++)
            {
                writeShort(saveBuffer, offset, stats[i]);
                offset += 2;
            }
            for(int i = 0; i < 4; i++)
            {
                writeShort(saveBuffer, offset, scoreValues[i]);
                offset += 2;
            }
            for(int i = 0; i < 3; i++)
            {
                for(int j = 0; j < 4; j++)
                {
                    writeShort(saveBuffer, offset, bestScores[i][j]);
                    offset += 2;
                }
            }
        } else
        if(section == 4)
        {
            packShorts(completedDifficulties, 0, 1, offset, length);
        } else
        if(section == 5)
        {
            packShorts(levelInfo, 0, 8, offset, length);
        } else
        if(section == 6)
        {
            packShorts(levelInfo, 1, 8, offset, length);
        } else
        if(section == 7)
        {
            packShorts(entryTable, 0, 6, offset, length);
        } else
        if(section == 8)
        {
            // section 8 layout: 67 single bytes from field 2 of each 12-short block, then 67
            // shorts from field 0, then 36 shorts from recordTable[804..839].
            packShorts(recordTable, 2, 12, offset, 67);
            offset += 67;
            offset = packShortPairs(recordTable, 0, 12, offset, 134);
            offset = packShortPairs(recordTable, 804, 1, offset, 72);
        } else
        if(section == 9)
        {
            for(int i = 0; i < cellDefs.length; i++)
            {
                if(cellDefs[i] == null)
                {
                    continue;
                }
                for(int j = 0; j < cellDefs[i].length; j++)
                {
                    writeShort(saveBuffer, offset, cellDefs[i][j]);
                    offset += 2;
                }
            }
        } else
        if((section >= 11) && (section < 29))
        {
            // Level sections copy the current row of stageMarks, then call writeState on one actor
            // per remaining byte count. The loop bound is length minus the row length, not an
            // actor count, so both must agree with writeState's output size.
            for(int i = 0; i < stageMarks[currentLocation].length; i++)
            {
                saveBuffer[offset++] = stageMarks[currentLocation][i];
            }
            for(int i = 0; i < length - stageMarks[currentLocation].length; i++)
            {
                offset = allCells[currentSet][i].writeState(offset);
            }
        }
        // Marks the section as written in the header; loadSection skips sections whose flag is 0.
        saveBuffer[section - 1] = 1;
    }
    private static void loadSection(int section)
    {
        if(saveBuffer[section - 1] == 0)
        {
            return;
        }
        int startIdx = sectionOffset(section);
        short length = sectionSizes[section];
        int loaded;
        if(section == 1)
        {
            if((loaded = (short)readShort(saveBuffer, startIdx)) != 66)
            {
                // Only the low 16 bits are kept and the loaded short is or-ed in. A negative short
                // sign-extends and sets the high bits too.
                flagBits &= 0xffff0000;
                flagBits |= loaded;
            }
        } else
        if(section == 2)
        {
            if((loaded = (short)readShort(saveBuffer, startIdx)) != 66)
            {
                currentLocation = loaded;
            }
        } else
        if(section == 3)
        {
            // section 3 values load unconditionally; the 66 sentinel is not checked here.
            for(int i = 0; i < stats.length; i++)
            {
                stats[i] = (short)readShort(saveBuffer, startIdx);
                startIdx += 2;
            }
            for(int i = 0; i < 4; i++)
            {
                scoreValues[i] = (short)readShort(saveBuffer, startIdx);
                startIdx += 2;
            }
            for(int i = 0; i < 3; i++)
            {
                for(int j = 0; j < 4; j++)
                {
                    bestScores[i][j] = (short)readShort(saveBuffer, startIdx);
                    startIdx += 2;
                }
            }
        } else
        if(section == 4)
        {
            unpackBytes(completedDifficulties, 0, 1, startIdx, length);
        } else
        if(section == 5)
        {
            unpackBytes(levelInfo, 0, 8, startIdx, length);
        } else
        if(section == 6)
        {
            unpackBytes(levelInfo, 1, 8, startIdx, length);
        } else
        if(section == 7)
        {
            unpackBytes(entryTable, 0, 6, startIdx, length);
        } else
        if(section == 8)
        {
            unpackBytes(recordTable, 2, 12, startIdx, 67);
            startIdx += 67;
            startIdx = unpackShorts(recordTable, 0, 12, startIdx, 134);
            startIdx = unpackShorts(recordTable, 804, 1, startIdx, 72);
        } else
        if(section == 9)
        {
            // Guards a null cellDefs; the matching save loop would throw instead.
            if(cellDefs == null)
            {
                return;
            }
            for(int i = 0; i < cellDefs.length; i++)
            {
                if(cellDefs[i] == null)
                {
                    continue;
                }
                for(int j = 0; j < cellDefs[i].length; j++)
                {
                    cellDefs[i][j] = (short)readShort(saveBuffer, startIdx);
                    startIdx += 2;
                }
            }
        } else
        if((section >= 11) && (section < 29))
        {
            for(int i = 0; i < stageMarks[currentLocation].length; i++)
            {
                stageMarks[currentLocation][i] = saveBuffer[startIdx++];
            }
            for(int i = 0; i < length - stageMarks[currentLocation].length; i++)
            {
                startIdx = allCells[currentSet][i].readState(startIdx);
            }
        }
    }
    private static void handleTextEntry(int event) {
        if (event == 2) {
            int key = 0;
            if (isKeyPressed(393216)) {
                key = 25;
            } else if (isKeyPressed(65536)) {
                key = 26;
            } else if (isKeyPressed(1024)) {
                key = 21;
            } else if (isKeyPressed(4096)) {
                key = 32;
            } else if (isKeyPressed(2048)) {
                key = 23;
            } else if (isKeyPressed(8192)) {
                key = 24;
            } else if (isKeyPressed(2)) {
                key = 2;
            } else if (isKeyPressed(4)) {
                key = 3;
            } else if (isKeyPressed(8)) {
                key = 4;
            } else if (isKeyPressed(16)) {
                key = 5;
            } else if (isKeyPressed(32)) {
                key = 6;
            } else if (isKeyPressed(64)) {
                key = 7;
            } else if (isKeyPressed(128)) {
                key = 8;
            } else if (isKeyPressed(256)) {
                key = 9;
            } else if (isKeyPressed(512)) {
                key = 10;
            } else if (isKeyPressed(1)) {
                key = 1;
            } else if (isKeyPressed(16384)) {
                key = 11;
            }
            if (TextEntry.handleKey(key)) {
                processCommand(41, 1);
                return;
            }
        } else {
            if (event == 3) {
                TextEntry.draw(screenGraphics);
                return;
            }
            if (event == 0) {
                // Bit 0x40 is cleared and the settings saved before text entry starts.
                flagBits &= ~0x40;
                releaseDialog(1);
                saveSettings();
                TextEntry.start(new String(getText(5379)));
                return;
            }
            if (event == 1) {
                return;
            }
            if (event == 5) {
                setSoftKeyBar(0, 0);
            }
        }
    }

    /** Windows 20 and 21 end on the city map, or the destination chosen on it, whatever stack is left. */
    private static void returnToMap() {
        setMenu(3, 0);
    }

    private static void saveSettings() {
        saveSection(1);
        writeSaveData();
    }

    /** Starts state with one int argument over the state on top, or alone on the stack with pop. */
    private static void startEvent(int state, int param, boolean pop) {
        dataPos = sceneArgStarts[sceneIndex + 1];
        writeInt(sceneArgs, dataPos, param);
        dataPos += 4;
        if (pop) {
            changeScene(state, true);
            return;
        }
        pushScene(state);
    }

    // Command 160 ends the game: the location is left for the ending credits, which play no music of
    // their own.
    private static void stopLevel() {
        SoundPlayer.stop();
        GameProgress.completed = true;
    }

    private static void sendStatusCode() {
        byte[] buffer = getText(5377);
        // 48 is the character '0', so a last bit of 3 writes '3' into the final byte of the
        // buffer.
        buffer[buffer.length - 1] = (byte) (48 + getProgressLevel());
        fonts[0].measureWidth(buffer, false);
    }

    // Resets the case map's HUD to its no-location state: hides the counters of panel 12 (slots 5 to 12) that showHoveredLocation shows for a hovered location.
    private static void resetTargets() {
        for (int slot = 5; slot <= 12; slot++) {
            hideSlot(12, slot);
        }
    }

	/**
	 * On the case map, shows the location whose marker is the hovered hotspot.
	 */
	private static void showHoveredLocation()
	{
		if((currentLocation!=1)){return;}
		short markerId;
		for (int i = 0; i < levelInfo.length/8; i++) 
		{																				 
			if(i==6||i==5){continue;}
			int base=i*8;
			if(((markerId=levelInfo[base+7])==-1)||(levelInfo[base+0]<=0)){continue;}
			Cell marker;
			short index=-1;
			if((marker=Cell.getCell(markerId))!=null)
			{
				index=(short) Cell.indexOfId(marker.getAttr(1));
			}
			if((index==-1)||(index != selectedIndex)||(!isIdle()))
			{
				continue;
			}
			updateItemCounts(i);
			updateTileCounts();
			hideSlot(12, 13);
			hideSlot(12, 14);									
			dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
			return;
		}
		showSlot(12, 13);
		showSlot(12, 14);
		setSlotAttr(12, 14, -1);
		dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
	}

    private static void countEvent()
    {
        stats[15]++;
    }

    private static void countPairTry(boolean matched)
    {
        if(matched)
        {
            stats[0]++;
        }
        stats[1]++;
    }

    private static void recordBarLeft(short barLeft, short barWidth)
    {
        stats[2] = barLeft;
        stats[3] = barWidth;
    }

    private static void clearBoardStats()
    {
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
    }

    private static void finishRound(boolean won)
    {
        int score = 0;
        if(won)
        {
            // Average of two percentages, e.g. 8/10 and 3/4 gives (80+75)/2 = 77. stats[1] and
            // stats[3] must be non-zero, or this divides by zero.
            score = ((100 * stats[0] / stats[1] + 100 * stats[2] / stats[3]) / 2);
            stats[6] += score;
            stats[7]++;
        } else
        {
            stats[8]++;
        }
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
    }

    private static void countOutcome(boolean success)
    {
        if(success)
        {
            stats[9]++;
        } else
        {
            stats[10]++;
        }
    }

    private static boolean countUpScore()
    {
        // At most 10 rank entries. Each shows the score divided by the remaining count, e.g.
        // 900/(10-1)=100 on the second call.
        if(countUpStep < 10)
        {
            int stageIndex = clampInt(getProgressLevel() - 1, 0, 3);
            setSlotAttr(22, 16, scoreValues[stageIndex] / (10 - countUpStep));
            countUpStep++;
            return true;
        }
        return false;
    }

    /**
     * Updates the score.
     */
    private static void updateScoreTable()
    {
        int hitRate = 0;
        int avgCount = 0;
        if((stats[12] + stats[15]) > 0)
        {
            // Events in stats[15] count as half a miss. Example: 8 hits, 10 attempts and 4
            // events give 800000/(1000+200)=666, clamped to 100.
            hitRate = hitRate + clampInt(100 * stats[11] * 100 / ((100 * stats[12]) + ((100 * stats[15] * 50) / 100)), 0, 100);
            avgCount++;
        }
        if(stats[14] > 0)
        {
            hitRate += clampInt(stats[13] * 100 / stats[14], 0, 100);
            avgCount++;
        }
        // With no attempts the fire rate counts as a full 100.
        int fireRate = stats[5] == 0 ? 100 : clampInt(stats[5] > 0 ? 100 * stats[4] / stats[5] : 0, 0, 100);
        int avgRate = avgCount > 0 ? hitRate / avgCount : 0;
        int avgScore = (fireRate + avgRate) / 2;
        int mult = 0;
        // Difficulty 0, 1 and 2 scale the score by 25%, 50% and 100%. Any other value gives mult 0
        // and a score of 0.
        switch(stats[16])
        {
            case 0:
                mult = 25;
                break;
            case 1:
                mult = 50;
                break;
            case 2:
                mult = 100;
                break;
        }
        // The weights sum to 85, so the maximum is 8500 at mult 100. This is compared against the
        // 3500 and 6000 thresholds, which are scaled by the same mult.
        int finalScore = (((fireRate * 25) + (avgScore * 30) + (avgRate * 30)) * mult) / 100;
        int[] middleRankScores = new int[]{3500, 3500, 3500, 3500};
        int[] topRankScores = new int[]{6000, 6000, 6000, 6000};
        int stageIndex = clampInt(getProgressLevel() - 1, 0, 3);
        scoreValues[stageIndex] = (short)finalScore;
        // bestScores keeps the best score per difficulty and stage, so a higher score overwrites
        // and a lower one does not.
        if(bestScores[stats[16]][stageIndex] < finalScore)
        {
            bestScores[stats[16]][stageIndex] = (short)finalScore;
        }
        resetCounters();
        int titleIndex;
        if(finalScore >= (((topRankScores[stageIndex] * mult) / 100)))
        {
            titleIndex = stageIndex == 3 ? 6162 : 6154;
        } else
        if(finalScore >= (((middleRankScores[stageIndex] * mult) / 100)))
        {
            titleIndex = stageIndex == 3 ? 6163 : 6155;
        } else
        {
            titleIndex = stageIndex == 3 ? 6164 : 6156;
        }
        setSlotAttr(20, 7, titleIndex);
        setSlotAttr(22, 10, ((fireRate + 5) / 10));
        setSlotAttr(22, 12, ((avgScore + 5) / 10));
        setSlotAttr(22, 14, ((avgRate + 5) / 10));
        setFontPalette(fonts[0], 20);
        int leftWidth = fonts[0].measureText(getText(5377), -1, -1, false, false);
        setFontPalette(fonts[0], 4);
        int rightWidth = fonts[0].measureText(getText(5893), -1, -1, false, false);
        // Centres the two labels plus a 6-pixel gap on x=88, half of a 176-pixel screen width.
        int startX = 88 - (((leftWidth + rightWidth) + 6) >> 1);
        loadSlotRect(20, 4);
        setSlotRect(20, 4, startX, buttonRect[1], buttonRect[2], buttonRect[3]);
        startX = startX + (leftWidth + 6);
        loadSlotRect(20, 5);
        setSlotRect(20, 5, startX, buttonRect[1], buttonRect[2], buttonRect[3]);
        openWindow(20, 148, false);
    }

    private static void openScoreWindow()
    {
        countUpStep = 0;
        int leftWidth = fonts[0].measureText(getText(6149),-1,-1,false,false);
        int rightWidth = fonts[0].measureText(getText(6150 + stats[16]),-1,-1,false,false);
        int totalWidth = leftWidth + rightWidth + 3;
        loadSlotRect(22,4);
        // Label pair of width totalWidth centred on 176. The left slot's right edge and the right slot's
        // start are derived from the same centre.
        buttonRect[2] = (176 - totalWidth >> 1) + leftWidth;
        setSlotRect(22,4,buttonRect[0],buttonRect[1],buttonRect[2],buttonRect[3]);
        loadSlotRect(22,5);
        buttonRect[0] = (176 + totalWidth >> 1) - rightWidth;
        buttonRect[2] = 176 - buttonRect[0];		
        setSlotRect(22,5,buttonRect[0],buttonRect[1],buttonRect[2],buttonRect[3]);	
        setSlotAttr(22,5,6150 + stats[16]);
        openWindow(22, 148, false);
    }

    // Each value packs two 16-bit halves: high << 16 + low.
    private static void saveSlot(int index)
    {
        // Each int packs two 16-bit values, high then low, e.g. col 3 and row 5 give 0x00030005.
        // -1 marks an empty slot. A legitimate 0xffff/0xffff pair would therefore read as empty.
        viewSnapshots[index][0] = ((cursorPosX & 0xffff) << 16) + (cursorPosY & 0xffff);
        viewSnapshots[index][1] = ((scrollStart & 0xffff) << 16) + (scrollMax & 0xffff);
        viewSnapshots[index][2] = ((targetX & 0xffff) << 16) + (targetY & 0xffff);
        viewSnapshots[index][4] = cursorMode;
        viewSnapshots[index][3] = ((cameraX & 0xffff) << 16) + (cameraY & 0xffff);
    }

    private static void restoreSlot(int index)
    {
        int packed;
        if((packed = viewSnapshots[index][0]) != -1)
        {
            // The mask and shift give a signed high half, since >> is arithmetic. Values are meant
            // to be non-negative and below 0x8000.
            moveCursorTo((packed & 0xffff0000) >> 16, packed & 0xffff);
        }
        if((packed = viewSnapshots[index][1]) != -1)
        {
            scrollStart = (packed & 0xffff0000) >> 16;
            scrollMax = packed & 0xffff;
        }
        if((packed = viewSnapshots[index][2]) != -1)
        {
            placeCursor((packed & 0xffff0000) >> 16, packed & 0xffff);
        }
        // The cursorMode slot is restored only when autoSave is on.
        if(autoSave && ((packed = viewSnapshots[index][4]) != -1))
        {
            cursorMode = packed;
        }
        // The camera is restored last, after the move and target have been applied.
        if((packed = viewSnapshots[index][3]) != -1)
        {
            setCamera((packed & 0xffff0000) >> 16, packed & 0xffff);
        }
    }

    private static void pushValue(int val)
    {
        // stackTop always follows valueCount, so peekValue returns the last pushed value. It
        // fails on an empty stack.
        valueStack[valueCount++] = (short)val;
        stackTop = valueCount;
    }

    private static short peekValue()
    {
        return valueStack[stackTop - 1];
    }

    private static void startTimer(int duration, int width)
    {
        timerWidth = width;
        // Each step of stats[16] takes ten percent off the duration; a 2000 ms timer with
        // stats[16] at 1 becomes 1800 ms.
        timerDuration = duration - (duration * stats[16] * 10) / 100;
        elapsedTicks = 0L;
        applyTimerProgress(0);
    }

    private static void resetTimer()
    {
        elapsedTicks = 0L;
        dirtySlots[6] |= 1;
    }

    private static boolean updateTimer()
    {
        elapsedTicks += frameDelta;
        int progress;
        // Progress is elapsedTicks over timerDuration in 8-bit fixed point, so 256 means the
        // duration has fully elapsed; for example 500 of 1000 ms gives 128.
        if((progress = (int)(((elapsedTicks << 8 << 16) / (timerDuration << 8)) >> 8)) >= 256)
            return false;
        // The bar is passed the remaining share, so it shrinks from 256 toward 0 as time runs out.
        applyTimerProgress(256 - progress);
        return true;
    }

    // pct is a fixed-point fraction of 256
    private static void applyTimerProgress(int pct)
    {
        loadSlotRect(6, 1);
        // timerWidth is scaled up by 256 and multiplied by the fraction, then shifted back twice;
        // a width of 100 at pct 128 gives 50.
        timerFillWidth = (int)((long)(timerWidth << 8) * pct >> 8) >> 8;
        dirtySlots[6] |= 1;
        setSlotRect(6, 1, buttonRect[0], buttonRect[1], timerFillWidth, buttonRect[3]);
    }

    private static void updateHud(boolean flag, int recordValue)
    {
        if(currentSlot > -1 && recordValue != -1)
            exchangeRecordValue(currentSlot + 4, recordValue);
        if(flag)
            enqueueOp(276);
    }

    // ====================================================================
    //  SIZE OF THE MEMORY GAME'S BOARD
    // ====================================================================
    private static void setupBoardSize(int progress) {
        // Progress is capped at 28 and turned into a percentage; above 50 percent the board grows
        // by one row or one column depending on stats[16].
        int count = clampInt(progress, 0, 28);
        int percent = count * 100 / 28;
        switch (stats[16]) {
            case 0:
                gridColumns = 4;
                gridRows = 3;
                break;
            case 1:
                gridColumns = 4;
                gridRows = (byte) (3 + (percent > 50 ? 1 : 0));
                break;
            case 2:
                gridColumns = (byte) (4 + (percent > 50 ? 1 : 0));
                gridRows = 4;
                break;
            default:
                break;
        }
        gridColumns = (byte) clampInt(gridColumns, 3, 6);
        gridRows = (byte) clampInt(gridRows, 3, 4);
        // the number of cards must be even
        if ((byte) (gridColumns * gridRows) % 2 == 1) {
            // Adding a column to an odd product always makes it even here, because an odd product
            // means both dimensions are odd; 3x3 becomes 4x3. Columns never exceed 6 here, since
            // an odd column count is at most 5.
            gridColumns = (byte) clampInt(++gridColumns, 3, 6);
        }
        // The timer allows 8000 per pair: a 4x3 board has 6 pairs, giving 48000.
        startTimer((gridColumns * gridRows >> 1) * 8000, 132);
        boardReady = false;
    }

    private static void dealCards() {
        // At most six card types are used, fewer when the board has fewer than six pairs; a 4x3
        // board has 6 pairs and gets 6 types.
        byte typeCount = (byte) clampInt(6, 0, gridColumns * gridRows >> 1);
        Random random = new Random(System.currentTimeMillis());
        // Cards sit on a 27-pixel column pitch; the board is centered horizontally in the view.
        short left = (short) (viewWidth - (gridColumns * 27 - 5) >> 1);
        // Rows use a 25-pixel pitch; the board is centered vertically, then raised 5 pixels.
        short top = (short) ((viewHeight - (gridRows * 25 - 18) >> 1) - 5);
        // [card type][count left]
        byte[][] pool = new byte[typeCount][2];
        for (int i = 0; i < gridColumns * gridRows >> 1; i++) {
            // Pairs are spread round-robin over the types starting at frameCounter, so each type
            // gets an even count and every type is used at least once when pairs >= types. With 8
            // pairs and 6 types, two types get four cards and four get two.
            byte type = (byte) ((frameCounter + i) % typeCount);
            pool[type][0] = type;
            pool[type][1] += 2;
        }
        int length = sceneryCells[currentSet].length;
        short row = 0;
        short column = 0;
        // Dealing stops at the first cell whose id is 73 or more; cells beyond the board size up
        // to that point are hidden instead of placed.
        for (int i = 0; i < length && sceneryCells[currentSet][i].id < 73; i++) {
            if (i < gridColumns * gridRows) {
                short x = (short) (left + 27 * column);
                short y = (short) (top + 25 * row);
                // nextInt() % typeCount can be negative, so the sign is dropped below to get a
                // slot in 0..typeCount-1.
                int roll = random.nextInt() % typeCount;
                int slot = roll < 0 ? -roll : roll;
                sceneryCells[currentSet][i].setValue(3, pool[slot][0]);
                pool[slot][1]--;
                // When a type runs out, the last live entry is moved into its slot and typeCount
                // shrinks, so every slot under typeCount still has cards left and the draw never
                // lands on an empty slot.
                if (pool[slot][1] == 0) {
                    pool[slot][0] = pool[--typeCount][0];
                    pool[slot][1] = pool[typeCount][1];
                }
                hotspotCells[currentSet][i].setAttribute(2, x);
                hotspotCells[currentSet][i].setAttribute(3, y);
                sceneryCells[currentSet][i].setAttribute(2, x);
                sceneryCells[currentSet][i].setAttribute(3, y);
                sceneryCells[currentSet][i].setAttribute(5, 3);
                sceneryCells[currentSet][i].setValue(5, 2);
                sceneryCells[currentSet][i].reset();
                setCellValue(hotspotCells[currentSet][i].id, 6, hotspotCells[currentSet][i].getAttr(1));
                setCellAttribute(sceneryCells[currentSet][i].id, 6, sceneryCells[currentSet][i].getAttr(1));
                if (++column >= gridColumns) {
                    column = 0;
                    row++;
                }
            } else {
                setCellValue(hotspotCells[currentSet][i].id, 4, hotspotCells[currentSet][i].getAttr(1));
                setCellAttribute(sceneryCells[currentSet][i].id, 0, sceneryCells[currentSet][i].getAttr(1));
            }
        }
        gridSelection = -1;
        cardsLeft = (byte) (gridColumns * gridRows);
        matchStreak = 0;
        mismatchStreak = 0;
        // One entry per pair, filled in the order pairs are found; -1 marks a pair not found yet.
        matchedTypes = new int[cardsLeft >> 1];
        for (int i = 0; i < matchedTypes.length; i++) {
            matchedTypes[i] = -1;
        }
        setBoardMode(0);
        boardReady = true;
    }

    // The card grid takes the cursor: mode 4 of updateCursor moves the selection over the cards,
    // starting on card index.
    private static void setBoardMode(int index) {
        pushCursorMode(4);
        selectedIndex = index;
        focusTarget(index);
    }

    private static void flipSelectedCard() {
        int index = selectedIndex;
        if (index == -1) {
            return;
        }
        Cell card = sceneryCells[currentSet][index];
        // Only a card in state 3 (face down, in play) can be flipped, so tapping a face-up or
        // matched card does nothing.
        if (card.getAttr(5) == 3) {
            card.setAttribute(5, 1);
            card.setValue(5, 8);
            card.reset();
            checkPair(index);
        }
    }

    private static void checkPair(int picked) {
        short type = sceneryCells[currentSet][picked].get(3);
        // The first pick of a pair is only remembered; the comparison happens on the second pick.
        if (gridSelection == -1) {
            gridSelection = picked;
            return;
        }
        short firstType = sceneryCells[currentSet][gridSelection].get(3);
        countPairTry(firstType == type);
        if (firstType == type) {
            // Cards already removed divided by two gives the number of pairs found so far, which
            // is the next free index in matchedTypes; the first match on a 4x3 board writes index
            // 0.
            int pairIndex = gridColumns * gridRows - cardsLeft >> 1;
            matchedTypes[pairIndex] = type;
            matchStreak++;
            mismatchStreak = 0;
            markPair(picked, gridSelection, true);
            cardsLeft -= 2;
            // When the last pair is found the game moves to state 6, remembering the state it came
            // from.
            if (cardsLeft <= 0) {
                savedTargetType = targetType;
                targetType = 6;
                showMessage(6916, -1, 134, -1);
                updateHud(false, 520);
                moveCursorTo((short) cursorX, (short) cursorY);
                endTimer = 5;
            }
        } else {
            mismatchStreak++;
            matchStreak = 0;
            markPair(picked, gridSelection, false);
            missCount++;
        }
        gridSelection = -1;
    }

    private static void markPair(int first, int second, boolean matched) {
        int state;
        int delay;
        // Matched cards go to state 2 after a short delay; mismatched cards go back to state 0
        // after twice as long, giving the player time to see them.
        if (matched) {
            state = 2;
            delay = 4;
        } else {
            state = 0;
            delay = 8;
        }
        sceneryCells[currentSet][first].setAttribute(5, state);
        sceneryCells[currentSet][first].setValue(5, delay);
        sceneryCells[currentSet][first].reset();
        sceneryCells[currentSet][second].setAttribute(5, state);
        sceneryCells[currentSet][second].setValue(5, delay);
        sceneryCells[currentSet][second].reset();
    }

    private static void startMemoryGame() {
        clearBoardStats();
        // Counts non-zero progress entries from index 7 up to length/2-7, going by the first value
        // of each pair in cellDefs[1]; the count sets the board size.
        int last = cellDefs[1].length / 2 - 7;
        int completed = 0;
        for (int i = last; i >= 7; i--) {
            if ((cellDefs[1][i * 2 + 0] & 0xff) != 0) {
                completed++;
            }
        }
        setupBoardSize(completed);
        dealCards();
        if (isSlotVisible(8, 2)) {
            releaseDialog(5);
            releaseDialog(6);
        }
        savedTargetType = targetType;
        targetType = 4;
        boardResetPending = false;
    }

    // The board's frame, run by the location while the board is up: each card's delay (value 5)
    // counts down, and a missed card (state 0) then lies face down in play again; the bar runs
    // down; the board ends endTimer frames after the last pair, or lost when the time runs out.
    private static void updateBoard() {
        for (int i = 0; i < gridColumns * gridRows; i++) {
            Cell card = sceneryCells[currentSet][i];
            if (card.get(5) > 0) {
                card.setValue(5, card.get(5) - 1);
                if (card.get(5) == 0 && card.getAttr(5) == 0) {
                    card.setAnimation(3);
                }
            }
        }
        if (endTimer > 0) {
            if (--endTimer == 0) {
                endBoard(true);
            }
        } else if (!updateTimer()) {
            endBoard(false);
        }
    }

    // Gives the cursor back to the location and counts the round; a won round scores its pairs
    // found per try and the share of the bar left.
    private static void endBoard(boolean won) {
        boardReady = false;
        popCursorMode();
        if (won) {
            recordBarLeft((short) timerFillWidth, (short) timerWidth);
        }
        finishRound(won);
    }

    private static void openStatistics()
    {
        openWindow(23, 0, true);
        menuPage = (byte)stats[16];
        setSlotAttr(23,7,6150 + menuPage);
        setSlotAttr(23, 9, bestScores[menuPage][0]);
        setSlotAttr(23, 12, bestScores[menuPage][1]);
        setSlotAttr(23, 15, bestScores[menuPage][2]);
        setSlotAttr(23, 18, bestScores[menuPage][3]);		
        setSlotAttr(23, 21, bestScores[menuPage][0] + bestScores[menuPage][1] + bestScores[menuPage][2] + bestScores[menuPage][3]);
        moveWindowCursor(23, menuPage, 0);
    }

	// Events flagged with 0x200 stay in the queue.
	private static boolean removeEvent(int event) {
		// This returns true even when a 0x200 entry is kept, so removeAllEvents would loop forever
		// on such an entry.
		int index;
		if ((index = findEvent(event)) == -1) {
			return false;
		}
		if ((eventQueue[index] & 0x200) == 0) {
			dequeueAt(index);
		}
		return true;
	}
	private static void dequeueAt(int index) {
		eventCount--;
		// Later entries shift down one place, which keeps the queue in order.
		for (; index < eventCount; index++) {
			eventQueue[index] = eventQueue[index + 1];
		}
	}

    // Bit bit of the bitset at shorts 2 and up of record record of recordTable, as condition type 5 reads it.
    private static boolean isBitSet(int record, int bit) {
        return (recordTable[record * 12 + 2 + bit / 16] & 1 << bit % 16) != 0;
    }

    private static int getProgressLevel()
    {
        // Scans bits 11 down to 6, so the highest set bit wins; bit 11 gives 4 and bit 6 gives -1.
        for (int bit = 11; bit > 5; --bit) {
            if (isBitSet(0, bit)) {
                return ((bit - 6) - 1);
            }
        }

        // No set bit gives 0, the same as bit 7.
        return 0;
    }
    private static void placeArrows(int leftX, int topY, int rightX, int bottomY, int pair)
    {
        // Pair 0 moves the bar arrows, 1 the selection arrows and 2 the browse arrows; each is placed
        // 3 pixels to the right.
        if (pair == 0) {
            moveSlot(barArrowUp, leftX + 3, topY);
            moveSlot(barArrowDown, rightX + 3, bottomY);
            setActorVisible(barArrowUp, true);
            setActorVisible(barArrowDown, true);
        } else if (pair == 1) {
            moveSlot(selectionArrowLeft, leftX + 3, topY);
            moveSlot(selectionArrowRight, rightX + 3, bottomY);
            setActorVisible(selectionArrowLeft, true);
            setActorVisible(selectionArrowRight, true);
        } else if (pair == 2) {
            moveSlot(browseArrowLeft, leftX + 3, topY);
            moveSlot(browseArrowRight, rightX + 3, bottomY);
            setActorVisible(browseArrowLeft, true);
            setActorVisible(browseArrowRight, true);
        }

    }

    private static void queueLevelEvents(int level, boolean withWorldMap) {
        int base = level * 8;
        short objectsResource = levelInfo[base + 3];
        short scriptsResource = levelInfo[base + 4];
        if (activeEffectId > -1) {
            queueEvent(39, -1);
        }
        queueEvent(50, -1);
        queueEvent(2, 38);
        // Levels 5 and 6 add their scene groups before the common level group 0.
        if (level == 5) {
            queueLevel5Groups();
        }
        if (level == 6) {
            queueLevel6Groups();
        }
        queueEvent(32, 0);
        queueEvent(24, objectsResource);
        queueEvent(25, objectsResource);
        queueEvent(26, objectsResource);
        queueEvent(27, objectsResource);
        queueEvent(28, objectsResource);
        queueEvent(29, objectsResource);
        queueEvent(30, objectsResource);
        queueEvent(31, objectsResource);
        queueEvent(20, -1);
        queueEvent(35, scriptsResource);
        queueEvent(46, 38);
        queueEvent(42, levelInfo[base + 5] >> 8);
        queueEvent(19, -1);
        if (withWorldMap) {
            queueEvent(16, -1);
        }
        queueEvent(17, -1);
        queueEvent(51, -1);
        queueEvent(18, -1);
        queueEvent(52, -1);
        queueEvent(10, -1);
        loadMode = 1;
    }

    /**
     * Removes the first queued event of the given type.
     */
    private static void removeLoadOp(int type) {
        // Only the first event of the given type is removed. Later entries shift down one place to
        // keep the queue in order.
        for (int idx = 0; idx < queueSize; idx++) {
            if (queueTypes[idx] == type) {
                // shift the later entries down
                for (int j = idx + 1; j < queueSize; j++) {
                    queueTypes[j - 1] = queueTypes[j];
                    queueValues[j - 1] = queueValues[j];
                }
                queueSize--;
                break;
            }
        }
    }

    /**
     * Places a single icon (column 0).
     */
    private static void setSlotSingle(int slot, int spriteId, int tileId) {
        // grid rows hold 16 icon cells followed by a count in cell 16. This fills one icon and
        // marks the rest unused with -1.
        cachedSpriteIds[slot] = spriteId;
        tileIdTable[slot][0] = tileId;
        for (int k = 1; k < 16; k++) tileIdTable[slot][k] = -1;
        tileIdTable[slot][16] = 1;
    }

    /**
     * Places a range of consecutive icons.
     */
    private static void setSlotRange(int slot, int spriteId, int firstTile, int tileCount) {
        cachedSpriteIds[slot] = spriteId;
        for (int k = 0; k < 16; k++) {
            // This fills c consecutive icons starting at b. c must be 16 or less. For example, b =
            // 93, c = 3 gives 93, 94, 95, then -1.
            tileIdTable[slot][k] = (k < tileCount) ? (firstTile + k) : -1;
        }
        tileIdTable[slot][16] = tileCount;
    }

    /**
     * Finds the group an icon belongs to.
     */
    private static int findSlotOf(int tileId) {
        // Only rows 0 to 7 are searched, and -1 is returned if the value is not found. Searching
        // for -1 matches the first unused cell.
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 16; j++) {
                if (tileIdTable[idx][j] == tileId) {
                    return idx;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the size of a group.
     */
    private static int getSlotCount(int slot) {
        return tileIdTable[slot][16];
    }

    private static void queueLevel5Groups() {
        queueEvent(9, 393337);
        queueEvent(9, 327798);
        // set up the resources and tables
        if (tileIdTable == null) {
            tileIdTable = new int[8][17];
            cachedSpriteIds = new int[8];
        }
        // set the position and size of each group
        setSlotRange(0, 72, 77, 8);
        setSlotRange(1, 73, 93, 3);
        setSlotRange(2, 74, 96, 3);
        setSlotRange(3, 75, 113, 4);
        setSlotRange(4, 76, 117, 1);
        setSlotSingle(5, 190, 202);
        setSlotSingle(6, 184, 195);
        queueEvent(21, 0);
        queueEvent(21, 1);
        queueEvent(21, 2);
        queueEvent(21, 3);
        queueEvent(21, 4);
        queueEvent(21, 5);
        queueEvent(32, 2);
        short level8Objects = levelInfo[67];
        queueEvent(24, level8Objects);
        queueEvent(25, level8Objects);
        queueEvent(26, level8Objects);
        queueEvent(27, level8Objects);
        queueEvent(28, level8Objects);
        queueEvent(29, level8Objects);
        queueEvent(30, level8Objects);
        queueEvent(31, level8Objects);
        queueEvent(20, -1);
        queueEvent(32, 1);
        short level7Objects = levelInfo[59];
        queueEvent(24, level7Objects);
        queueEvent(25, level7Objects);
        queueEvent(26, level7Objects);
        queueEvent(27, level7Objects);
        queueEvent(28, level7Objects);
        queueEvent(29, level7Objects);
        queueEvent(30, level7Objects);
        queueEvent(31, level7Objects);
        queueEvent(20, -1);
    }

    private static void queueLevel6Groups() {
        if (tileIdTable == null) {
            tileIdTable = new int[8][17];
            cachedSpriteIds = new int[8];
        }
        setSlotSingle(0, 190, 202);
        setSlotSingle(1, 186, 198);
        queueEvent(21, 0);
        queueEvent(21, 1);
        // Counts down so that groups 3, 2, 1 are queued in that order, each using short 3 of
        // levels 17, 16, 15.
        for (int i = 2; i >= 0; i -= 1) {
            queueEvent(32, i + 1);
            short objectsResource = levelInfo[(15 + i) * 8 + 3];
            queueEvent(24, objectsResource);
            queueEvent(25, objectsResource);
            queueEvent(26, objectsResource);
            queueEvent(27, objectsResource);
            queueEvent(28, objectsResource);
            queueEvent(29, objectsResource);
            queueEvent(30, objectsResource);
            queueEvent(31, objectsResource);
            queueEvent(20, -1);
        }
    }

    private static void queueItemEvents(int level, boolean withWorldMap) {
        int base = level * 8;
        short scriptsResource = levelInfo[base + 4];
        queueEvent(39, -1);
        queueEvent(32, 0);
        queueEvent(35, scriptsResource);
        queueEvent(46, 38);
        queueEvent(42, levelInfo[base + 5] >> 8);
        if (withWorldMap) {
            queueEvent(16, -1);
        }
        queueEvent(17, -1);
        queueEvent(51, -1);
        queueEvent(18, -1);
        queueEvent(52, -1);
        queueEvent(10, -1);
        loadMode = 1;
    }

    // Enters level `level` as menu 1 does: writes it into the next state block and changes state.
    private static void enterStage(int level) {
        setMenu(1, level);
    }

    private static void setMenu(int menu, int value) {
        switch (menu) {
            case -1:
                setMenu(1, activeEffectId);
                return;
            case 0:
                pushScene(value);
                return;
            case 1:
                popToScene(2);
                dataPos = sceneArgStarts[sceneIndex + 1];
                writeInt(sceneArgs, dataPos, value);
                dataPos += 4;
                int delay = 2;
                // Layers 15 to 17 use a delay of 5 instead of 2.
                if (value == 15 || value == 16 || value == 17) {
                    delay = 5;
                }
                changeState(delay);
                return;
            case 2:
                dataPos = sceneArgStarts[sceneIndex + 1];
                writeInt(sceneArgs, dataPos, value);
                dataPos += 4;
                if (value == 7) {
                    pushScene(15);
                    return;
                } else if (value == 8) {
                    pushScene(16);
                    return;
                } else if (value == 3) {
                    pushScene(17);
                    return;
                } else {
                    return;
                }
            case 3:
                setMenu(1, wrapText ? activeEffectId : 1);
                return;
            case 4:
                enqueueOp(276);
                return;
            default:
                return;
        }
    }

    private static void resetCounters()
    {
        for(int idx = 0; idx < stats.length; idx++)
        {
            // Entry 16 holds the difficulty index (used as a row of bestScores and the switch in
            // updateScoreTable), so it survives the reset.
            if(idx == 16)
            {
                continue;
            }
            stats[idx] = 0;
        }
    }

    // Saves the level.
    private static void saveLevelSections()
    {
        // Only rows 0..17 map to level sections 11..28. Any other currentLocation skips the whole save.
        if((currentLocation < 0) || (currentLocation >= 18))
        {
            return;
        }
        saveSection(2);
        // Section 2 (currentLocation) is written before the row-specific section, matching the load order
        // below.
        saveSection(11 + currentLocation);
        saveSection(5);
        saveSection(6);
        saveSection(7);
        saveSection(8);
        saveSection(9);
        saveSection(3);
        saveSection(4);
    }

    /** Picks a loading tip with more than three entries and shows it. */
    private static void pickLoadingTip() {
        // The search starts at one of the first five tips and steps forward with wraparound; it
        // gives up once more than the tip count has been tried, leaving no tip shown.
        int tip = frameCounter % 5;
        int tries = 0;
        while (animTable[tip].length <= 3) {
            tip = (tip + animTable.length + 1) % animTable.length;
            tries++;
            if (tries > animTable.length) {
                return;
            }
        }
        setSlotAttr(14, 5, animTable[tip][0]);
        setSlotAttr(14, 6, animTable[tip][1]);
        setSlotAttr(14, 3, tip);
        // A tip holds two header values and then id and text pairs from index 3; one pair is
        // chosen from the tick count. With 7 entries there are 2 pairs, starting at index 3 or 5.
        int pair = 3 + frameCounter % ((animTable[tip].length - 3) / 2) * 2;
        setSlotAttr(14, 7, animTable[tip][pair + 1]);
        loadingTipId = animTable[tip][pair + 0];
    }

    /** Collects the offsets of list entries whose first value has bit 0 set. */
    private static void collectActiveEntries() {
        // Each entry spans 6 shorts; selectableIndices must hold as many slots as there are
        // entries with bit 0 set.
        selectableCount = 0;
        for (int entry = 0; entry < entryTable.length / 6; entry++) {
            int offset = entry * 6;
            if ((entryTable[offset + 0] & 1) == 1) {
                selectableIndices[selectableCount] = offset;
                selectableCount++;
            }
        }
    }

    // Creates a cell when the kinds match; the cell counter advances either way.
    private static boolean placeCell(int recordPos, Cell cells[], int tableKind, int kind, int nextFree[], byte data[])
    {
        // A cell of kind 1 is also accepted where kind 2 is asked for.
        if(tableKind == kind || tableKind == 1 && kind == 2)
        {
            allCells[currentSet][cellCounter] = new Cell();
            // ai holds the next free index per kind, so every accepted cell of a kind lands after
            // the earlier ones.
            cells[nextFree[tableKind]] = allCells[currentSet][cellCounter];
            Cell cell = cells[nextFree[tableKind]];
            cell.readFrom(data, recordPos);
            cell.id = (short) cellCounter;
            nextFree[tableKind]++;
            cellCounter++;
            // Only active cells are counted here, which sizes the scratch array in
            // buildUniqueIndex.
            if(cell.isActive())
                uniqueCount++;
            return true;
        } else
        {
            cellCounter++;
            return false;
        }
    }

    private static void buildUniqueIndex()
    {
        // uniqueCount must already hold the number of active cells on this layer; it is then reset
        // and reused as the count of distinct groups.
        short groupIds[] = new short[uniqueCount];
        uniqueCount = 0;
        for(int cellIndex = 0; cellIndex < allCells[currentSet].length; cellIndex++)
            if(allCells[currentSet][cellIndex] != null && allCells[currentSet][cellIndex].isActive())
            {
                Cell cell = allCells[currentSet][cellIndex];
                int i = 0;
                // This is a linear search over the groups found so far, so building costs
                // quadratic time in the number of distinct groups.
                do
                {
                    if(i >= uniqueCount || groupIds[i] == cell.groupIndex)
                        break;
                    i++;
                } while(true);
                if(i < uniqueCount)
                {
                    // After this pass groupIndex holds a dense local index, and the original group
                    // id is kept in uniqueIndex.
                    cell.groupIndex = (short)i;
                    continue;
                }
                groupIds[uniqueCount] = cell.groupIndex;
                cell.groupIndex = (short)uniqueCount;
                uniqueCount++;
            }

        uniqueIndex[currentSet] = new short[uniqueCount];
        System.arraycopy(groupIds, 0, uniqueIndex[currentSet], 0, uniqueCount);
    }

    private static void countReferences(int counts[], byte data[])
    {
        int pos = 0;
        while(pos < data.length)
        {
            byte size = (byte)readUnsignedByte(data, pos++);
            short objectId = (short)readShort(data, pos);
            // Each record is a length byte followed by a short type id; the type's kind field, at
            // offset 2, is what gets tallied.
            counts[typeData[typeOffsets[objectId] + 2]]++;
            // The length counts shorts, so it is doubled to skip the record body in bytes; the
            // one-byte header is already consumed.
            pos += size << 1;
        }
    }

    private static void buildSpriteList()
    {
        int spriteCount = 0;
        for(int setIndex = 0; setIndex < 4; setIndex++)
            if(uniqueIndex[setIndex] != null)
                spriteCount += uniqueIndex[setIndex].length;

        // With no groups on any layer, spriteArray keeps its earlier value.
        if(spriteCount < 1)
            return;
        spriteArray = new Sprite[spriteCount];
        int spriteBase = 0;
        for(int setIndex = 0; setIndex < 4; setIndex++)
            if(uniqueIndex[setIndex] != null)
            {
                int groupCount = uniqueIndex[setIndex].length;
                if(groupCount < 1)
                    continue;
                for(int k = 0; k < groupCount; k++)
                {
                    short groupId = uniqueIndex[setIndex][k];
                    spriteArray[k + spriteBase] = loadSprite(groupId, -1, true, false);
                    // Every sprite takes its palette from the current set's entity, even while
                    // building sprites for other sets.
                    spriteArray[k + spriteBase].setPalette(entityList[currentSet].get(3));
                }

                int gridCellCount = sceneryCells[setIndex].length;
                for(int j = 0; j < gridCellCount; j++)
                {
                    Cell cell = sceneryCells[setIndex][j];
                    // Local group indices are shifted by the sprites already placed, so groupIndex
                    // points straight into spriteArray.
                    cell.groupIndex += spriteBase;
                    // Each cell keeps its group's sprite (Cell.sprite), as Cell.draw finds it.
                    if (cell.groupIndex >= 0 && cell.groupIndex < spriteArray.length) {
                        cell.sprite = spriteArray[cell.groupIndex];
                    }
                }

                spriteBase += groupCount;
                // Each layer's index is used only once; clearing it keeps a second call from
                // creating sprites twice.
                uniqueIndex[setIndex] = null;
            }

    }

    private static void releaseSprites()
    {
        if(spriteArray != null)
        {
            for(int i = 0; i < spriteArray.length; i++)
                spriteArray[i].release();

            spriteArray = null;
        }
        releaseDialog(6);
        releaseDialog(5);
    }

    private static void releaseTables()
    {
        // The four inner layers are cleared before the outer arrays are dropped.
        for(int i = 0; i < 4; i++)
        {
            entityList[i] = null;
            allCells[i] = null;
            sceneryCells[i] = null;
            hotspotCells[i] = null;
        }

        entityList = null;
        allCells = null;
        sceneryCells = null;
        hotspotCells = null;
    }

    // The value part of a label: for mode 2 the text baseTextId + index, otherwise the number; "" for index -1.
    private static String formatLabelValue(int mode, int baseTextId, int index) {
        if (index < 0) {
            return "";
        }
        if (mode == 2) {
            return new String(getText(baseTextId + index));
        }
        return String.valueOf(index);
    }

	private static void updateHover()
    {
        if(hotspotCells[currentSet] == null)
            return;
        // Picking is skipped during an auto-save, and in cursor mode 1 except on layers 15 to 17.
        if(!autoSave && ((cursorMode & 0xf) != 1 || currentLocation == 15 || currentLocation == 16 || currentLocation == 17))
        {
            if(targetType == 13 && !confirmed)
                return;
            int oldSelection = selectedIndex;
            selectedIndex = -1;
            int actorCount = hotspotCells[currentSet].length;
            int kindFourSeen = 0;
            int base = currentLocation * 8;
            boolean autoPicked = false;
            if(!transitionDone)
                elapsedTime += frameDelta;
            // The transition ends after 10 s, or after 20 s when stats[16] is non-zero.
            if(elapsedTime >= (stats[16] == 0? 10000: 20000))
                transitionDone = true;
            int i = 0;
            do
            {
                if(i >= actorCount)
                    break;
                int k = i;
                boolean hit = false;
                short kind = hotspotCells[currentSet][k].get(5);
                // A candidate must have attribute bit 2 set and match the target type; with no
                // target type, kind 14 matches as well.
                if((hotspotCells[currentSet][k].getAttr(6) & 2) != 0 && (targetType != 0 ? hotspotCells[currentSet][k].get(5) == targetType : hotspotCells[currentSet][k].get(5) == targetType || hotspotCells[currentSet][k].get(5) == 14))
                {
                    int pickY = cursorPosY;
                    int pickX;
                    if(hotspotCells[currentSet][k].get(5) == 9 || hotspotCells[currentSet][k].get(5) == 10 || hotspotCells[currentSet][k].get(5) == 11)
                        pickX = cursorPosX;
                    else
                    if(hotspotCells[currentSet][k].get(5) == 13)
                    {
                        // For kind 13 the cursor is mapped into view space and offset by half the
                        // cursor size.
                        pickX = viewX - 0 - getViewLeft() + cursorPosX + (cursorExtentW >> 1);
                        pickY = boundsTop - 19 - getViewTop() + cursorPosY - (cursorExtentH >> 1);
                    } else
                    if(hotspotCells[currentSet][k].get(5) == 3 || hotspotCells[currentSet][k].get(5) == 1)
                    {
                        pickX = viewX - 0 - getViewLeft() + cursorPosX;
                        if(hotspotCells[currentSet][k].get(5) == 3)
                        {
                            pickX += cursorExtentW >> 1;
                            pickY -= cursorExtentH >> 1;
                        }
                    } else
                    {
                        pickX = cursorPosX + (hotspotCells[currentSet][i].getScrollLeft() - getViewLeft());
                    }
                    if(kind == 4)
                    {
                        // For kind 4 the target is chosen on reaching the count stored in the
                        // layer's record minus one, and only once until confirmPressed is cleared.
                        if(4 == targetType && levelInfo[base + 0] > 1 && !confirmPressed)
                        if(levelInfo[base + 0] - 1 > 0)
                        {
                            kindFourSeen++;
                            if(kindFourSeen == levelInfo[base + 0] - 1)
                            {
                                // Setting kindFourSeen to 1000 keeps it from matching the count again later
                                // in this pass.
                                kindFourSeen = 1000;
                                hit = true;
                                autoPicked = true;
                                confirmPressed = true;
                            }
                        }
                    } else
                    {
                        if(kind == 6 || kind == 7 || kind == 8)
                        {
                            if(kind == targetType || kind == 14 && targetType == 0)
                                hit = true;
                        } else
                        if(cursorExtentW == 0 && cursorExtentH == 0)
                        {
                            // With a zero-size cursor a point test is used; cursor state 1890 adds
                            // an extra vertical offset.
                            hit = pointInRect(pickX, cursorMode == 1890 ? pickY + cursorFrameHeight : pickY, hotspotCells[currentSet][k].getAttr(2), hotspotCells[currentSet][k].getAttr(3), hotspotCells[currentSet][k].get(3), hotspotCells[currentSet][k].get(4));
                        } else
                        {
                            hit = rectsOverlap(pickX - (cursorExtentW >> 1), pickY, cursorExtentW, cursorExtentH, hotspotCells[currentSet][k].getAttr(2), hotspotCells[currentSet][k].getAttr(3), hotspotCells[currentSet][k].get(3), hotspotCells[currentSet][k].get(4));
                        }
                    }
                    if(hit && (kind == targetType || kind == 14 && targetType == 0))
                        if(mode != 1)
                        {
                            // On layer 1 the first match found is kept.
                            if(currentLocation == 1 && selectedIndex != -1)
                                break;
                            selectedIndex = k;
                            break;
                        } else
                        if(hotspotCells[currentSet][k].get(11) > -1 && Cell.getCell(hotspotCells[currentSet][k].get(11)).getAttr(6) == 0)
                        {
                            selectedIndex = k;
                            break;
                        }
                }
                i++;
            } while(true);
            // The one-shot target types 4, 6, 7 and 8 are consumed after a single pass.
            if(4 == targetType || 6 == targetType || 7 == targetType || 8 == targetType)
            {
                lastTargetType = targetType;
                targetType = 0;
            }
            if(selectedIndex != -1)
            {
                short hudTextId = hotspotCells[currentSet][selectedIndex].get(9);
                // The selection side effects run only when the selected index has changed.
                if(oldSelection != selectedIndex)
                {
                    setSlotAttr(12, 4, hudTextId);
                    setSlotType(12, 4, 0);
                    if(activeSlot != hudTextId)
                        activeSlot = hudTextId;
                    // The four attribute matches map to the label values 0, 3, 2 and 1.
                    if(currentLocation == 5 && hotspotCells[currentSet][selectedIndex].getAttr(1) != allCells[currentSet][10].getAttr(1))
                    {
                        int labelValue = -1;
                        if(hotspotCells[currentSet][selectedIndex].getAttr(1) == allCells[currentSet][6].getAttr(1))
                            labelValue = 0;
                        else
                        if(hotspotCells[currentSet][selectedIndex].getAttr(1) == allCells[currentSet][7].getAttr(1))
                            labelValue = 3;
                        else
                        if(hotspotCells[currentSet][selectedIndex].getAttr(1) == allCells[currentSet][8].getAttr(1))
                            labelValue = 2;
                        else
                        if(hotspotCells[currentSet][selectedIndex].getAttr(1) == allCells[currentSet][9].getAttr(1))
                            labelValue = 1;
                        labelText = (new StringBuffer()).append(new String(getText(0x1510))).append(": ").append(formatLabelValue(2, 516, labelValue)).toString();
                        labelHotspot = selectedIndex;
                    } else
                    {
                        labelText = null;
                    }
                    if(targetType == 0 || targetType == 14 || targetType == 9 || targetType == 10 || targetType == 11)
                    {
                        if(targetType == 9 || targetType == 10 || targetType == 11)
                        {
                            short promptId;
                            if((promptId = hotspotCells[currentSet][selectedIndex].get(10)) != -1 && hudTextId == -1)
                                setSlotAttr(11, 6, promptId);
                            else
                                setSlotAttr(11, 6, 5891);
                        } else
                        if(hotspotCells[currentSet][selectedIndex].get(5) == 14)
                        {
                            short promptId;
                            // The slot attribute is saved only once, so a later restore brings
                            // back the value from before the first override.
                            if((promptId = hotspotCells[currentSet][selectedIndex].get(10)) != -1 && highlightedId == -1)
                            {
                                int shownPromptId;
                                if((shownPromptId = getSlotAttr(11, 6)) != promptId)
                                    highlightedId = shownPromptId;
                                setSlotAttr(11, 6, promptId);
                            }
                        } else
                        if(highlightedId != -1)
                        {
                            setSlotAttr(11, 6, highlightedId);
                            highlightedId = -1;
                        } else
                        if(cursorMode != 2115)
                        {
                            setSlotAttr(11, 6, 5891);
                            highlightedId = -1;
                        }
                        setupButtons(6);
                        if(currentLocation == 1)
                        {
                            if(!autoPicked)
                            {
                                if(selectedIndex <= 0)
                                    resetTargets();
                                showHoveredLocation();
                            }
                            setSlotAttr(12, 4, hudTextId);
                            setSlotType(12, 4, 1);
                            if(activeSlot != hudTextId)
                                activeSlot = hudTextId;
                        }
                    }
                    if(targetType == 3 && !dragging && !locked && active)
                    {
                        enqueueOp(3);
                        pendingItem = hotspotCells[currentSet][selectedIndex].get(7);
                    }
                    if(targetType != 3 || !dragging && !active)
                        requestScript(hotspotCells[currentSet][selectedIndex].get(7));
                    if(autoPicked)
                        selectedIndex = oldSelection;
                }
            } else
            {
                labelText = null;
                if(oldSelection != -1 && (targetType == 0 || targetType == 14 || targetType == 9 || targetType == 10 || targetType == 11))
                    setupButtons(5);
                if(!isIdle())
                {
                    setSlotAttr(12, 4, -1);
                    setSlotType(12, 4, 0);
                    if(activeSlot != -1)
                        activeSlot = -1;
                }
            }
        }
    }

    private static void loadSpriteGroup(int resourceId, int opcode)
    {
        byte[] data = readResource(resourceId);
        int[] counts = new int[10];
        countReferences(counts, data);
        cellCounter = 0;

        int index;
        for (index = 0; index < 10; ++index) {
            cellCounter += counts[index];
        }

        // All group tables are created together on the first load, each holding one row per actor
        // index 0 to 3.
        if (uniqueIndex == null) {
            allCells = new Cell[4][];
            sceneryCells = new Cell[4][];
            hotspotCells = new Cell[4][];
            itemCells = new Cell[4][];
            statementCells = new Cell[4][];
            triggerCells = new Cell[4][];
            sprites6 = new Cell[4][];
            sprites7 = new Cell[4][];
            uniqueIndex = new short[4][];
        }

        // The shared allCells row is sized only once per actor index from the total of all ten
        // counts; later groups fill it further, and uniqueCount restarts only then.
        if (allCells[currentSet] == null) {
            uniqueCount = 0;
            allCells[currentSet] = new Cell[cellCounter];
        }

        if (opcode == 24) {
            sceneryCells[currentSet] = new Cell[counts[3]];
        }

        if (opcode == 25) {
            hotspotCells[currentSet] = new Cell[counts[1] + counts[2]];
        }

        if (opcode == 26) {
            itemCells[currentSet] = new Cell[counts[6]];
        }

        if (opcode == 27) {
            statementCells[currentSet] = new Cell[counts[7]];
        }

        if (opcode == 28) {
            triggerCells[currentSet] = new Cell[counts[8]];
        }

        if (opcode == 29) {
            sprites6[currentSet] = new Cell[counts[5]];
        }

        if (opcode == 30) {
            sprites7[currentSet] = new Cell[counts[9]];
        }

        // The counts array now becomes a per-category fill index for placeCell, so it is zeroed
        // after sizing.
        cellCounter = 0;

        for (index = 0; index < 10; ++index) {
            counts[index] = 0;
        }

        int pos = 0;

        while (pos < data.length) {
            int recordPos = pos;
            // Each record starts with a count byte; the object id is the first word after it, read
            // one byte past the record start.
            byte size = (byte)readUnsignedByte(data, recordPos++);
            short objectId = (short)readShort(data, recordPos);
            int kind = typeData[typeOffsets[objectId] + 2];
            // Steps back to the count byte so readFrom and placeCell get the whole record, count
            // byte included.
            recordPos--;
            switch (opcode) {
                case 24:
                    // Kind 4 reuses the entity already made for this actor index, so that object
                    // keeps its identity across loads.
                    if (kind == 4) {
                        if (entityList[currentSet] != null) {
                            allCells[currentSet][cellCounter] = entityList[currentSet];
                        } else {
                            allCells[currentSet][cellCounter] = new Cell();
                            entityList[currentSet] = allCells[currentSet][cellCounter];
                        }

                        Cell cell = entityList[currentSet];
                        cell.readFrom(data, recordPos);
                        cell.id = (short) cellCounter;
                        ++cellCounter;
                        if (cell.isActive()) {
                            ++uniqueCount;
                        }
                        break;
                    }

                    placeCell(recordPos, sceneryCells[currentSet], 3, kind, counts, data);
                    break;
                case 25:
                    if (placeCell(recordPos, hotspotCells[currentSet], 1, kind, counts, data)) {
                        // cellCounter was advanced by placeCell, so cellCounter - 1 is the cell just
                        // added.
                        allCells[currentSet][cellCounter - 1].flagged = (kind == 2);
                    }
                    break;
                case 26:
                    placeCell(recordPos, itemCells[currentSet], 6, kind, counts, data);
                    break;
                case 27:
                    placeCell(recordPos, statementCells[currentSet], 7, kind, counts, data);
                    break;
                case 28:
                    placeCell(recordPos, triggerCells[currentSet], 8, kind, counts, data);
                    break;
                case 29:
                    placeCell(recordPos, sprites6[currentSet], 5, kind, counts, data);
                    break;
                case 30:
                    placeCell(recordPos, sprites7[currentSet], 9, kind, counts, data);
                    break;
                default:
                    break;
            }

            // Skips the count byte plus count two-byte words; a count of 3 at position 10 moves on
            // to 10 + 6 + 1 = 17.
            pos = recordPos + ((size << 1) + 1);
        }

    }

    // Links each hotspot of the current set to the hotspot whose id is its definition word 11 (Cell.linkIndex, -1 none).
    private static void linkHotspots() {
        Cell[] hotspots = hotspotCells[currentSet];
        for (int i = 0; i < hotspots.length; i++) {
            hotspots[i].linkIndex = hotspots[i].get(11) > -1 ? Cell.indexOfId(hotspots[i].get(11)) : -1;
        }
    }

    private static void redrawFrame()
    {
        overlayGraphics = bufferImageGraphics;
        drawScene();
        renderHud(false);
    }

    // Draws the HUD over the scene: the top panel (12) when topPanelShown shows it, and the bottom bar (11) too when withBar is set.
    private static void renderHud(boolean withBar)
    {
        drawTopPanel();
        if (withBar) {
            drawWindow(11, 0, 0);
        }
    }

    private static void drawFramed(int mask)
    {
        overlayGraphics = bufferImageGraphics;
        // The saved clip top is passed as a negative draw offset, and the clip is restored with it
        // afterwards.
        int savedClipTop = clipY;
        setViewport(viewX, 0, viewWidth, viewHeight);
        int layerFlags;
        int layer;
        boolean includeOverlay;
        // A mask of -1 draws the current layerStyle without the overlay; any other mask draws with
        // the overlay.
        if (mask == -1) {
            layerFlags = layerStyle;
            layer = secondaryLayer;
            includeOverlay = false;
        } else {
            layerFlags = mask;
            layer = secondaryLayer;
            includeOverlay = true;
        }

        drawLayer(layerFlags, layer, includeOverlay, -savedClipTop);
        setViewport(viewX, savedClipTop, viewWidth, viewHeight);
    }

    private static void drawLayerAt(int dy)
    {
        drawLayer(layerStyle, secondaryLayer, true, dy);
    }

    private static void drawLayer(int mask, int layer, boolean includeOverlay, int dy)
    {
        for (int i = 0; i < allCells[currentSet].length; ++i) {
            Cell cell = allCells[currentSet][i];
            // A mask of -1 draws every cell; otherwise flag group 4 must share a bit with the
            // mask.
            if (cell != null && (mask == -1 || (cell.getAttr(4) & mask) != 0)) {
                boolean onLayer;
                switch (cell.type) {
                    case 1:
                    case 2:
                        if (layer != 0) {
                            onLayer = (cell.get(5) == layer);
                        } else {
                            // On layer 0, cells of type 1 and 2 that sit on layer 14 are drawn
                            // too.
                            onLayer = ((cell.get(5) == layer) || (cell.get(5) == 14));
                        }
                        break;
                    case 3:
                        onLayer = (cell.get(4) == layer);
                        break;
                    case 4:
                        // Type 4 cells only draw on layer 0 when the overlay is wanted.
                        onLayer = (layer == 0 && includeOverlay);
                        break;
                    default:
                        onLayer = true;
                        break;
                }

                if (onLayer) {
                    cell.draw(overlayGraphics, dy);
                }
            }
        }

    }

    private static int getViewLeft()
    {
        return (cameraX + shakeOffsetX - (viewWidth >> 1));
    }

    private static int getViewTop()
    {
        return (cameraY + shakeOffsetY - (viewHeight >> 1));
    }

    private static void updateItemCounts(int index)
    {
        int pendingCount = 0;
        int total = itemTables[index].length;

        for (int i = 0; i < total; ++i) {
            // Items whose word has bit 0 clear count as pending.
            if ((getRecordValue(itemTables[index][i]) & 1) != 1) {
                ++pendingCount;
            }
        }

        setSlotAttr(12, 6, pendingCount);
        setSlotAttr(12, 8, total);
        if (pendingCount > 0) {
            setSlotAttr(12, 5, 11);
        }

        // On layers 5 and 6 slots 5 to 8 of group 12 are hidden.
        if (currentLocation != 5 && currentLocation != 6) {
            for (int slot = 5; slot <= 8; ++slot) {
                showSlot(12, slot);
            }
        } else {
            for (int slot = 5; slot <= 8; ++slot) {
                hideSlot(12, slot);
            }
        }

    }

    private static void updateTileCounts()
    {
        // The result plus one picks a table from 0 to 4; higher values are capped at 4.
        int table = getProgressLevel() + 1;
        if (table > 4) {
            table = 4;
        }

        int secondCount = 0;
        int firstCount = 0;
        int total = tileTables[table].length;

        int i;
        for (i = 0; i < total; ++i) {
            // Tiles with value 1 count as first and value 2 as second; the total shown is both
            // together.
            if (getPairValue(tileTables[table][i]) == 1) {
                ++firstCount;
            } else if (getPairValue(tileTables[table][i]) == 2) {
                ++secondCount;
            }
        }

        setSlotAttr(12, 10, secondCount);
        setSlotAttr(12, 12, (firstCount + secondCount));
        if (secondCount > 0) {
            setSlotAttr(12, 9, 15);
        }

        for (i = 9; i <= 12; ++i) {
            showSlot(12, i);
        }

    }

    private static void updateActions()
    {
        if (!inputHeld) {
            return;
        }

        if (selectedIndex != -1) {
            setupButtons(7);
            int index = selectedIndex;
            short entry = hotspotCells[currentSet][index].get(6);
            // Each entry takes six shorts, and bit 0 of its first short picks the cursor path over
            // using the item.
            if ((entry != -1) && (((entryTable[6 * entry + 0]) & 1) == 1)) {
                setSlotAttr(12, 4, hotspotCells[currentSet][index].get(10));
                setSlotType(12, 4, 0);
                if (activeSlot != hotspotCells[currentSet][index].get(10)) {
                    activeSlot = hotspotCells[currentSet][index].get(10);
                }

                selectionIndex = 0;
                selectionTarget = 0;
                pushScene(13);
                return;
            }

            requestScript(hotspotCells[currentSet][index].get(8));
            return;
        }

        // A pending action runs only on screen 1890 and is cleared once it has run.
        if ((cursorMode == 1890) && (cursorAction != -1)) {
            processCommand(cursorAction, 0);
            cursorAction = -1;
            return;
        }

        if ((((getSlotSprite(cursorSlots[0]) == buttons[2]) && (getSlotAnimation(cursorSlots[0]) == 0)) || (getSlotAnimation(cursorSlots[0]) == 13) || (getSlotAnimation(cursorSlots[0]) == 2) || (getSlotAnimation(cursorSlots[0]) == 4))) {
            changeCursorAnimation(0, buttons[2], 4);
        } else {
            changeCursorAnimation(0, buttons[2], 5);
        }

    }

    private static void placeButtonA()
    {
        // An existing button is released and reset before a new one is made, so only one handle is
        // held per slot.
        updateSlotFlags(11, 4, 32768, 0);
        if (buttonSlotA != -1) {
            stopAnim(buttonSlotA);
            clearActorHold(buttonSlotA);
            buttonSlotA = -1;
        }

        buttonSlotA = spawnActor(buttons[0], 0, 13, 170, 0, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void placeButtonB()
    {
        updateSlotFlags(11, 3, 32768, 0);
        if (buttonSlotB != -1) {
            stopAnim(buttonSlotB);
            clearActorHold(buttonSlotB);
            buttonSlotB = -1;
        }

        buttonSlotB = spawnActor(buttons[0], 0, 148, 170, 1, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void removeButtonA()
    {
        if (buttonSlotA != -1) {
            stopAnim(buttonSlotA);
            clearActorHold(buttonSlotA);
            buttonSlotA = -1;
        }

        clearSlotFlag(11, 1, 16384);

        // Clears only the first of the 25 slots that is tagged 11/1.
        for (int index = 0; index < 25; ++index) {
            if (markerTypes[index] == 11 && markerIds[index] == 1) {
                markerTypes[index] = -1;
                markerIds[index] = -1;
                break;
            }
        }

        clearSlotFlag(11, 4, 32768);
    }

    private static void removeButtonB()
    {
        if (buttonSlotB != -1) {
            stopAnim(buttonSlotB);
            clearActorHold(buttonSlotB);
            buttonSlotB = -1;
        }

        clearSlotFlag(11, 2, 16384);

        // Clears only the first of the 25 slots that is tagged 11/2.
        for (int index = 0; index < 25; ++index) {
            if (markerTypes[index] == 11 && markerIds[index] == 2) {
                markerTypes[index] = -1;
                markerIds[index] = -1;
                break;
            }
        }

        clearSlotFlag(11, 3, 32768);
    }

    private static short createTempSprite(int anim)
    {
        short sprite = spawnActor(buttons[6], 0, 0, 0, anim, 0, 2, false, false, -1, -1, 0, 0);
        setActorVisible(sprite, false);
        return sprite;
    }

    private static void showPanelPair()
    {
        if (currentLocation == 5 || currentLocation == 6) {
            hideSlot(12, 7);
            hideSlot(12, 8);
        } else {
            showSlot(12, 7);
            showSlot(12, 8);
        }

    }

    private static void showBarHint()
    {
        showSlot(11, 5);
        showSlot(11, 6);
    }

    private static void enableButtonA()
    {
        showSlot(11, 1);
        showSlot(11, 4);
        buttonAShown = true;
        setActorVisible(buttonSlotA, true);
    }

    private static void enableButtonB()
    {
        showSlot(11, 2);
        showSlot(11, 3);
        buttonBShown = true;
        setActorVisible(buttonSlotB, true);
    }

    private static void hideBarHint()
    {
        hideSlot(11, 5);
        hideSlot(11, 6);
    }

    private static void disableButtonA()
    {
        hideSlot(11, 1);
        hideSlot(11, 4);
        buttonAShown = false;
        setActorVisible(buttonSlotA, false);
    }

    private static void disableButtonB()
    {
        hideSlot(11, 2);
        hideSlot(11, 3);
        buttonBShown = false;
        setActorVisible(buttonSlotB, false);
    }

    private static void setupButtons(int mode)
    {
        setSlotAttr(11, 5, mode);
        // Modes 6 and 7 give an offset of 0, and all other modes give 24.
        int offset = (mode == 7) ? 0 : ((mode == 6) ? 0 : 24);
        updateSlotFlags(11, 6, offset, 60);
    }

    private static void setCursor(int slot, int value)
    {
        setSlotAttr(12, 3, value);
        setSlotAttr(12, 4, slot);
        setSlotType(12, 4, 0);
        if (activeSlot != slot) {
            activeSlot = slot;
        }

        // Bit 0 of the group 12 dirty flag marks the group for a redraw.
        dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
    }

    private static void setupButtonState(int pairSlot, int mode, int showA, int showB)
    {
        setupButtons(mode);
        setSlotAttr(11, 6, pairSlot);
        if (pairSlot != -1) {
            showBarHint();
        } else {
            hideBarHint();
        }

        if (showA == 1) {
            enableButtonA();
        } else {
            disableButtonA();
        }

        if (showB == 1) {
            enableButtonB();
        } else {
            disableButtonB();
        }

    }

    private static void processAction()
    {
        if (!inputHeld) {
            return;
        }

        // Key 16384 with button B shown runs command 22; otherwise key 32768 with button A shown
        // runs command 8.
        if (buttonBShown && isKeyPressed(16384)) {
            processCommand(22, 0);
        } else if (buttonAShown && isKeyPressed(32768)) {
            processCommand(8, 0);
        }

        // Any pending action is cleared even if nothing ran.
        cursorAction = -1;
    }

    private static void drawTopPanel()
    {
        if (topPanelShown) {
            drawWindow(12, 0, 0);
        }

    }

    private static void updateAnimPhase()
    {
        // Once the counter passes pulseDuration the animation is stopped before this tick's frame is
        // worked out.
        if (pulseTimer > pulseDuration) {
            stopPulse();
        }

        if (pulseTimer >= 0) {
            // Maps the counter onto frames at 12/32 per tick; at counter 8 the step is 96 / 32 =
            // 3.
            int step = (pulseTimer * 12) / 32;
            // Frames run over pulseStrength + 1 values here but the next frame wraps at pulseStrength;
            // pulseStrength 0 makes the second modulo divide by zero.
            pulseOffsetX = step % (pulseStrength + 1);
            pulseOffsetY = (step + 1) % pulseStrength;
            pulseTimer++;
        }
    }

    private static void setupLayer(int spriteId, int tileId, int x, int y, int palette) {
        // Four layers are allocated the first time this runs, so currentSet must stay between 0
        // and 3.
        if (layerSprites == null) {
            layerSprites = new Sprite[4];
            layerTiles = new short[4][][];
            layerOffsetX = new int[4];
            layerOffsetY = new int[4];
            layerRows = new int[4];
            layerPieceWidth = new int[4];
            layerColumns = new int[4];
        }
        int[] ids = new int[2];
        ids[0] = tileId;
        // -1 ends the id list, so exactly one tile id is used.
        ids[1] = -1;
        layerOffsetX[currentSet] = x;
        layerOffsetY[currentSet] = y;
        // A -1 sprite id or tile id clears every layer and the cache instead of building one.
        if (spriteId != -1 && tileId != -1) {
            // On a cache hit the tiles are copied from the cache; otherwise they are read from
            // resources.
            if (selectSprite(spriteId, palette)) {
                copyCachedTiles(ids, 0, true);
            } else {
                loadTilesFromResources(ids, 0, true);
            }
            refreshLayer();
            return;
        }
        clearLayers();
    }

    // After a layer has been built, asks for a full redraw (all four redraw flags).
    private static void refreshLayer() {
        redrawFlags |= 0xf;
    }

    private static void clearLayers() {
        // Besides clearing each layer, this releases its sprite and sets currentSet back to 0.
        for (int i = 0; i < layerTiles.length; i++) {
            layerPieceWidth[i] = 0;
            layerRows[i] = 0;
            if (layerSprites[i] != null) {
                layerSprites[i].release();
                layerSprites[i] = null;
            }
            layerTiles[i] = null;
            layerOffsetX[i] = 0;
            layerOffsetY[i] = 0;
            currentSet = 0;
        }
        if (pieceSprites != null) {
            for (int i = 0; i < pieceSprites.length; i++) {
                // Cache entries are only dropped, not released, and cacheIndex goes back to 0.
                pieceSprites[i] = null;
                cachedTileData[i] = null;
                cachedOffsetX[i] = 0;
                cachedOffsetY[i] = 0;
                cachedPieceWidth[i] = 0;
                cachedRows[i] = 0;
                cacheIndex = 0;
            }
        }
    }

    // Returns true when the sprite was found in the cache (cacheIndex then points to it).
    private static boolean selectSprite(int id, int palette) {
        boolean cached = false;
        Sprite sprite = null;
        // Only a cache hit sets cacheIndex; on a miss it keeps its old value.
        if (cachedSpriteIds != null) {
            for (int i = 0; i < cachedSpriteIds.length; i++) {
                if (pieceSprites[i] != null && cachedSpriteIds[i] == id) {
                    sprite = pieceSprites[i];
                    cacheIndex = i;
                    cached = true;
                    break;
                }
            }
        }
        if (sprite == null) {
            // A layer that already has a sprite keeps it, and only its palette changes; nothing is
            // loaded.
            if (layerSprites[currentSet] != null) {
                layerSprites[currentSet].setPalette(palette);
                // Returning false sends setupLayer to load tiles from resources, and that loader
                // returns at once if the layer already has tiles.
                return false;
            }
            sprite = loadSprite(id, -1, true, false);
        }
        layerSprites[currentSet] = sprite;
        layerSprites[currentSet].setPalette(palette);
        return cached;
    }

    private static void loadCachedTiles(int[] ids, int start) {
        int count = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
            }
        }
        byte[][] pieces = new byte[count][];
        try {
            for (int i = start; i < count; i++) {
                DataInputStream stream = openResource(ids[i]);
                cachedPieceWidth[cacheIndex] = stream.readByte();
                cachedRows[cacheIndex] = stream.readByte();
                stream.readInt();
                pieces[i] = null;
                pieces[i] = new byte[cachedPieceWidth[cacheIndex] * cachedRows[cacheIndex] * 2];
                stream.readFully(pieces[i]);
                stream.close();
            }
        } catch (Exception e) {}
        if (cachedTileData[cacheIndex] != null) {
            cachedTileData[cacheIndex] = null;
        }
        // One slot per piece, each cachedRows high and cachedPieceWidth wide; width and rows come
        // from the last resource read.
        cachedTileData[cacheIndex] = new short[count][cachedRows[cacheIndex]][cachedPieceWidth[cacheIndex]];
        for (int i = start; i < count; i++) {
            int offset = 0;
            for (int row = 0; row < cachedRows[cacheIndex]; row++) {
                for (int col = 0; col < 0 + cachedPieceWidth[cacheIndex]; col++) {
                    short value = (short) readShort(pieces[i], offset);
                    offset += 2;
                    // Pieces keep their own index here, unlike the layer grid, where they sit side
                    // by side.
                    cachedTileData[cacheIndex][i][row][col] = value;
                }
            }
        }
    }

    // Maps the tile ids to cached pieces and copies those pieces into the current layer.
    private static void copyCachedTiles(int[] ids, int start, boolean allocate) {
        // The column count is rebuilt from zero and grows by one piece width for each id found in
        // the cache.
        layerColumns[currentSet] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                // Entry 16 of a tileIdTable row holds how many ids the row uses, so at most 16 ids
                // can be looked up.
                for (int j = 0; j < tileIdTable[cacheIndex][16]; j++) {
                    if (tileIdTable[cacheIndex][j] == ids[i]) {
                        // The id is overwritten in place with its cache slot, so the copy loop
                        // below indexes cachedTileData directly and the caller's array is changed.
                        ids[i] = j;
                        layerColumns[currentSet] += cachedPieceWidth[cacheIndex];
                        // end only counts ids that were found, so the copy loop covers start up to
                        // start plus the number of matches.
                        end++;
                        break;
                    }
                }
            }
        }
        if (allocate) {
            if (layerTiles[currentSet] != null) {
                layerTiles[currentSet] = null;
            }
            // The layer grid is cachedRows high and as wide as all matched pieces together.
            layerTiles[currentSet] = new short[cachedRows[cacheIndex]][layerColumns[currentSet]];
        }
        // Pieces are laid left to right, and the first one starts at column start times the piece
        // width.
        int column = start * cachedPieceWidth[cacheIndex];
        for (int i = start; i < end; i++) {
            if (ids[i] != -1) {
                int tile = ids[i];
                for (int row = 0; row < cachedRows[cacheIndex]; row++) {
                    for (int k = 0; k < cachedPieceWidth[cacheIndex]; k++) {
                        layerTiles[currentSet][row][column + k] = cachedTileData[cacheIndex][tile][row][k];
                    }
                }
                // The layer takes the cached geometry so later drawing uses the same offsets and
                // piece size as the cache entry.
                layerOffsetX[currentSet] = cachedOffsetX[cacheIndex];
                layerOffsetY[currentSet] = cachedOffsetY[cacheIndex];
                layerPieceWidth[currentSet] = cachedPieceWidth[cacheIndex];
                layerRows[currentSet] = cachedRows[cacheIndex];
                column += layerPieceWidth[currentSet];
            }
        }
    }

    private static void loadTilesFromResources(int[] ids, int start, boolean allocate) {
        // Tiles already loaded for this layer are kept, and no resource is read.
        if (layerTiles[currentSet] != null) {
            return;
        }
        int oldColumns = layerColumns[currentSet];
        layerColumns[currentSet] = 0;
        int count = start;
        // count is start plus the number of ids that are not -1, and it also serves as the loop's
        // upper bound.
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
            }
        }
        byte[][] pieces = new byte[count][];
        try {
            for (int i = start; i < count; i++) {
                // Each resource starts with a byte for piece width, a byte for row count and an
                // int that is skipped, followed by width times rows two-byte values.
                DataInputStream stream = openResource(ids[i]);
                layerPieceWidth[currentSet] = stream.readByte();
                layerRows[currentSet] = stream.readByte();
                stream.readInt();
                pieces[i] = null;
                pieces[i] = new byte[layerPieceWidth[currentSet] * layerRows[currentSet] * 2];
                stream.readFully(pieces[i]);
                stream.close();
                // Every piece adds its width, so the layer becomes as wide as all pieces side by
                // side; all pieces must share one row count.
                layerColumns[currentSet] += layerPieceWidth[currentSet];
            }
        } catch (Exception e) {}
        if (allocate) {
            layerTiles[currentSet] = new short[layerRows[currentSet]][layerColumns[currentSet]];
        } else {
            // Without allocation, the column count saved before the read is put back, so only
            // existing tiles are overwritten.
            layerColumns[currentSet] = oldColumns;
        }
        int column = start * layerPieceWidth[currentSet];
        for (int i = start; i < count; i++) {
            int offset = 0;
            for (int row = 0; row < layerRows[currentSet]; row++) {
                for (int col = column; col < column + layerPieceWidth[currentSet]; col++) {
                    // Each piece is stored row by row, two bytes per tile, and offset moves two
                    // bytes per tile.
                    short value = (short) readShort(pieces[i], offset);
                    offset += 2;
                    layerTiles[currentSet][row][col] = value;
                }
            }
            column += layerPieceWidth[currentSet];
        }
    }

    private static int getRecordValue(int record) {
        // Records are 12 shorts long, and short 0 holds the record's value.
        return recordTable[record * 12 + 0];
    }

    private static int getPairValue(int key) {
        // The high byte of the key picks the row and the low byte picks a pair in it; the first
        // element of the pair is read as an unsigned byte.
        int row = key >> 8;
        int col = key & 0xff;
        int index = col * 2 + 0;
        return cellDefs[row][index] & 0xff;
    }

    private static void pushCursorMode(int mode) {
        savedCursorMode = cursorMode;
        // Bits 0xf000 carry flags across mode changes, such as the disabled bit 0x1000; only the
        // lower bits are swapped.
        cursorMode = mode | cursorMode & 0xf000;
    }

    private static void popCursorMode() {
        // A saved mode of -1 means nothing is pushed, so a second pop changes nothing.
        if (savedCursorMode != -1) {
            cursorMode = savedCursorMode | cursorMode & 0xf000;
            savedCursorMode = -1;
        }
    }

    private static void applyPendingReset()
    {
        // The reset runs once per request because autoSave is cleared first.
        if(autoSave)
        {
            autoSave = false;
            popCursorMode();
            targetX = 7;
            targetY = 7;
            pauseRequested = true;
            dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
            dirtyFlags[11] |= DIRTY_FLAG_OBJECT;
        }
    }

    private static void moveCursorTo(int x, int y) {
        setCursorTarget(x, y);
        prevCursorPosX = cursorPosX;
        prevCursorPosY = cursorPosY;
        cursorPosX = targetX;
        cursorPosY = targetY;
        // The fixed-point copies use 8 fractional bits and are kept equal to the pixel position so
        // smooth movement starts from it.
        cursorFixedX = cursorPosX << 8;
        cursorFixedY = cursorPosY << 8;
    }

    private static void setCursorTarget(int x, int y) {
        targetX = clampInt(x, scrollStart + (cursorFrameWidth >> 1), scrollMax - (cursorFrameWidth >> 1));
        // The vertical range starts 24 above boundsTop and ends so the whole cursor height stays
        // inside the view.
        targetY = clampInt(y, boundsTop - 24, boundsTop - 24 + viewHeight - cursorFrameHeight + 17);
    }

    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        // Placing the cursor also centres the camera on it and clears speed and size, so no
        // movement carries over.
        setCamera(cursorPosX, cursorPosY);
        cursorVelX = 0;
        cursorVelY = 0;
        cursorExtentW = 0;
        cursorExtentH = 0;
        cursorFrameWidth = 0;
        cursorFrameHeight = 0;
    }

    // Aims the cursor at the centre of the given target object.
    private static void focusTarget(int index) {
        targetX = hotspotCells[currentSet][index].getAttr(2) + (hotspotCells[currentSet][index].get(3) >> 1);
        targetY = hotspotCells[currentSet][index].getAttr(3) + (hotspotCells[currentSet][index].get(4) >> 1);
        // Only scheme 1 plays feedback, and only when the cursor must actually move sideways.
        if (cursorScheme == 1 && cursorPosX != targetX) {
            if (selectedIndex <= 0) {
                resetTargets();
            }
            showHoveredLocation();
        }
        setSlotAttr(12, 4, hotspotCells[currentSet][index].get(9));
        setSlotType(12, 4, 0);
        // activeSlot follows the attribute 9 of the focused object, the same value just passed to
        // object 12.
        if (activeSlot != hotspotCells[currentSet][index].get(9)) {
            activeSlot = hotspotCells[currentSet][index].get(9);
        }
    }

    private static boolean isIdle() {
        if (isCursorAtRest()) {
            return true;
        }
        return false;
    }

    private static boolean isCursorAtRest() {
        if (cursorPosX == targetX && cursorPosY == targetY && cursorVelX == 0 && cursorVelY == 0) {
            return true;
        }
        return false;
    }

    // Low 4 bits pick the input mode, bits 0x300 the movement, bits 0xf0 the camera follow.
    private static void updateCursor() {
        int next;
        switch (cursorMode & 0xf) {
            case 2:
                cursorVelX = computeScroll(cursorVelX, 8776, 2194, 512, 1792);
                // Shifting the magnitude rounds toward zero in both directions; -300 >> 8 would
                // give -2, but this gives -1.
                targetX = cursorVelX < 0 ? targetX - (-cursorVelX >> 8) : targetX + (cursorVelX >> 8);
                cursorVelY = computeScroll(cursorVelY, 4992, 1038, 512, 1792);
                if (cursorVelY < 0) {
                    targetY -= -cursorVelY >> 8;
                    break;
                }
                targetY += cursorVelY >> 8;
                break;
            case 3:
                {
                    int target = selectedIndex;
                    if (isKeyPressed(cursorScheme == 1 ? 8256 : 9284)) {
                        target = findNextItem(selectedIndex);
                        showHoveredLocation();
                    } else if (isKeyPressed(cursorScheme == 1 ? 2064 : 6416)) {
                        target = findPrevItem(selectedIndex);
                        showHoveredLocation();
                    }
                    if (target != -1) {
                        selectedIndex = target;
                        focusTarget(target);
                    }
                    break;
                }
            case 4:
                {
                    next = selectedIndex;
                    if (isKeyPressed(1028)) {
                        next = wrapGridIndex(selectedIndex, gridColumns, gridRows, 0, -1);
                    } else if (isKeyPressed(4352)) {
                        next = wrapGridIndex(selectedIndex, gridColumns, gridRows, 0, 1);
                    } else if (isKeyPressed(2064)) {
                        next = wrapGridIndex(selectedIndex, gridColumns, gridRows, -1, 0);
                    } else if (isKeyPressed(8256)) {
                        next = wrapGridIndex(selectedIndex, gridColumns, gridRows, 1, 0);
                    }
                    if (next != -1) {
                        selectedIndex = next;
                        focusTarget(selectedIndex);
                    }
                    break;
                }
            case 5:
                {
                    // 3x4 keypad: position 9 is blank, 10 enters the digit 0
                    next = selectedIndex;
                    int previousKey = keypadCursor;
                    int col = keypadCursor % 3;
                    int row = keypadCursor / 3;
                    if (isKeyPressed(262176) && (keypadCursor < 9 || keypadCursor == 10)) {
                        // The digit count is not checked here; enteredDigits must be big enough
                        // for every digit that can be entered.
                        enteredDigits[digitCount] = (short) (keypadCursor == 10 ? 0 : keypadCursor + 1);
                        digitCount++;
                        digitsChanged = true;
                    } else if (isKeyPressed(2064)) {
                        // Adding 3 before the modulo keeps the result from going negative, so left
                        // from column 0 wraps to column 2.
                        col = (col - 1 + 3) % 3;
                    } else if (isKeyPressed(8256)) {
                        col = (col + 1 + 3) % 3;
                    } else {
                        if (isKeyPressed(1028)) {
                            // Rows wrap the same way over the four keypad rows.
                            row = (row - 1 + 4) % 4;
                        } else if (isKeyPressed(4352)) {
                            row = (row + 1 + 4) % 4;
                        }
                    }
                    keypadCursor = col + row * 3;
                    if (previousKey != keypadCursor) {
                        // Only a change of key moves the focus; keypadMap turns a keypad position
                        // into an index in sceneryCells.
                        next = (short) Cell.indexOfId(sceneryCells[currentSet][keypadMap[keypadCursor]].getAttr(1));
                    }
                    if (next != -1) {
                        selectedIndex = next;
                        focusTarget(selectedIndex);
                    }
                    break;
                }
            case 6:
                cursorVelX = computeScroll(cursorVelX, 8256, 2064, 127, 1280);
                targetX += cursorVelX >> 8;
                break;
            case 7:
                cursorVelY = computeScroll(cursorVelY, 4352, 1028, 127, 1280);
                targetY += cursorVelY >> 8;
                break;
            default:
                break;
        }
        switch (cursorMode & 0x300) {
            case 0:
                moveCursorTo(targetX, targetY);
                break;
            case 256:
                if (cursorPosX != targetX) {
                    // Speed is in pixels per second, in 8.8 fixed point; for example 100 px/s over
                    // a 50 ms frame gives 100*256*50/1000 = 1280, which is 5 pixels.
                    int step = (int) ((long) (cursorSpeedX << 8) * frameDelta / 1000L);
                    int goal = targetX << 8;
                    int delta = cursorFixedX < goal ? step : -step;
                    int distance = Math.abs(goal - cursorFixedX);
                    // Clamping the step to the remaining distance stops exactly on the target
                    // instead of overshooting it.
                    cursorFixedX += clampInt(delta, -distance, distance);
                    cursorPosX = cursorFixedX >> 8;
                }
                if (cursorPosY != targetY) {
                    int step = (int) ((long) (cursorSpeedY << 8) * frameDelta / 1000L);
                    int goal = targetY << 8;
                    int delta = cursorFixedY < goal ? step : -step;
                    int distance = Math.abs(goal - cursorFixedY);
                    cursorFixedY += clampInt(delta, -distance, distance);
                    cursorPosY = cursorFixedY >> 8;
                }
                break;
            case 512:
                {
                    int minY;
                    int maxY;
                    if (mode == 4) {
                        // Style 4 uses fixed margins; style 3 also clamps X and centres the range
                        // on the cursor's extent.
                        minY = boundsTop - 24 + 4 + 13;
                        maxY = boundsTop - 24 + viewHeight - 7 - 13;
                    } else if (mode == 3) {
                        targetX = clampInt(targetX, viewX - 13, viewX + viewWidth - cursorExtentW + 13);
                        minY = boundsTop - 24 + (cursorExtentH >> 1) - 15 - 12;
                        maxY = boundsTop - 24 + viewHeight - (cursorExtentH >> 1) - 15 + 12;
                    } else {
                        targetX = clampInt(targetX, scrollStart + (cursorFrameWidth >> 1), scrollMax - (cursorFrameWidth >> 1));
                        minY = boundsTop - 24;
                        maxY = boundsTop - 24 + viewHeight - cursorFrameHeight;
                    }
                    targetY = clampInt(targetY, minY, maxY);
                    moveCursorTo(targetX, targetY);
                    break;
                }
            case 768:
                // Mode 768 keeps the cursor inside the camera's view horizontally; Y is not
                // clamped.
                targetX = clampInt(targetX, cameraX - (viewWidth >> 1) + (cursorFrameWidth >> 1), cameraX + (viewWidth >> 1) - (cursorFrameWidth >> 1));
                moveCursorTo(targetX, targetY);
                break;
            default:
                break;
        }
        // When locked, cameraBusy clears only once no transition runs, the cursor has arrived and
        // no target is pending.
        if (locked && !isTransitionActive() && cursorPosY == targetY && cursorPosX == targetX && pendingCommand == -1) {
            cameraBusy = false;
        }
        switch (cursorMode & 0xf0) {
            case 32:
                setCamera(cursorPosX, cursorPosY);
                break;
            case 48:
                {
                    // Scroll only when the cursor pushes past the view edges
                    int offsetX = cursorPosX - cameraX;
                    int offsetY = cursorPosY - cameraY;
                    int moveX = cursorVelX >> 8;
                    int moveY = cursorVelY >> 8;
                    if (offsetX < 0) {
                        // The 44 and 30 pixel margins make the camera scroll before the cursor
                        // reaches the screen edge, and only while it moves toward that edge.
                        offsetX -= 44;
                        if (offsetX < -(viewWidth >> 1) && moveX < 0) {
                            setCamera(cameraX + moveX, cameraY);
                        }
                    } else {
                        offsetX += 44;
                        if (offsetX > viewWidth >> 1 && moveX > 0) {
                            setCamera(cameraX + moveX, cameraY);
                        }
                    }
                    if (offsetY < 0) {
                        offsetY -= 30;
                        if (offsetY < -(viewHeight >> 1) && moveY < 0) {
                            setCamera(cameraX, cameraY + moveY);
                        }
                        break;
                    }
                    offsetY += 30;
                    if (offsetY > viewHeight >> 1 && moveY > 0) {
                        setCamera(cameraX, cameraY + moveY);
                    }
                    break;
                }
            case 64:
                if (cameraX != cursorPosX) {
                    // 36864 is 144 pixels per second in 8.8 fixed point; a 50 ms frame moves
                    // 1843/256, about 7 pixels.
                    int step = (int) (36864L * frameDelta / 1000L);
                    int goal = cursorPosX << 8;
                    int delta = cameraFixedX < goal ? step : -step;
                    int distance = Math.abs(goal - cameraFixedX);
                    cameraFixedX += clampInt(delta, -distance, distance);
                    cameraX = cameraFixedX >> 8;
                }
                if (cameraY != cursorPosY) {
                    int step = (int) (36864L * frameDelta / 1000L);
                    int goal = cursorPosY << 8;
                    int delta = cameraFixedY < goal ? step : -step;
                    int distance = Math.abs(goal - cameraFixedY);
                    cameraFixedY += clampInt(delta, -distance, distance);
                    cameraY = cameraFixedY >> 8;
                }
                setCamera(cameraX, cameraY);
                break;
            default:
                break;
        }
        // With the disabled bit set, hover and highlight are skipped and only the confirm keys are
        // handled.
        if ((cursorMode & 0x1000) != 4096) {
            updateHover();
            updateHotspotCursor();
            return;
        }
        if (isKeyPressed(393248)) {
            updateActions();
        }
    }

	private static void updateHotspotCursor() {
		short objectFlags = -1;
		short objectType = -1;
		if (selectedIndex != -1) {
			objectFlags = hotspotCells[currentSet][selectedIndex].getAttr(6);
			objectType = hotspotCells[currentSet][selectedIndex].get(5);
			if ((objectFlags & 2) == 2 && (sceneStack[sceneIndex] & 0x7fffffff) != 14) {
				computeHotspotRect(selectedIndex);
				int width = buttonRect[2];
				int height = buttonRect[3];
				int left = buttonRect[0];
				int top = buttonRect[1];
				if (width < viewWidth || height < viewHeight) {
					if (!areCursorSlotsVisible(2, cursorSlots.length)) {
						setCursorSlotsVisible(2, cursorSlots.length, true);
					}
					// Corners of the frame drawn around the hovered hotspot.
					int frameTop = clampInt(top, boundsTop, boundsTop + viewHeight);
					moveSlot(cursorSlots[2], left, frameTop);
					moveSlot(cursorSlots[4], left + width - 6, frameTop);
					if (frameTop == boundsTop) {
						height -= boundsTop - buttonRect[1];
					}
					int frameBottom = clampInt(frameTop + height - 6, boundsTop, boundsTop + viewHeight);
					moveSlot(cursorSlots[3], left, frameBottom);
					moveSlot(cursorSlots[5], left + width - 6, frameBottom);
					if ((cursorMode & 0x800) == 2048) {
						int arrowTop = buttonRect[1];
						setCursorSlot(buttons[2], 0, 10, 2, 0);
						setCursorSlot(buttons[2], 1, 11, 2, 0);
						setCursorSlotsVisible(0, 2, true);
						moveSlot(cursorSlots[0], left - 9, arrowTop + (height - 11 >> 1));
						moveSlot(cursorSlots[1], left + width + 9, arrowTop + (height - 11 >> 1));
						return;
					}
				} else {
					setCursorSlotsVisible(2, cursorSlots.length, false);
				}
			}
		} else if (areCursorSlotsVisible(2, cursorSlots.length)) {
			setCursorSlotsVisible(2, cursorSlots.length, false);
		}
		if ((cursorMode & 0x400) == 1024) {
			if (!areCursorSlotsVisible(0, 2)) {
				setCursorSlotsVisible(0, 2, true);
			}
			Sprite sprite;
			int slot;
			int animation;
			if (objectFlags != -1 && (objectFlags & 2) == 2 || cursorAction != -1) {
				if (getSlotSprite(cursorSlots[0]) == buttons[2] && getSlotAnimation(cursorSlots[0]) == 0) {
					if (objectType == 14) {
						sprite = buttons[2];
						slot = 0;
						animation = 13;
					} else {
						sprite = buttons[2];
						slot = 0;
						animation = 2;
					}
					setCursorSlot(sprite, slot, animation, 2, 0);
				}
			} else if (getSlotSprite(cursorSlots[0]) == buttons[2]
					&& (getSlotAnimation(cursorSlots[0]) == 2 || getSlotAnimation(cursorSlots[0]) == 13)) {
				sprite = buttons[2];
				slot = 0;
				animation = 0;
				setCursorSlot(sprite, slot, animation, 2, 0);
			}
			cursorFrameWidth = 0;
			cursorFrameHeight = 0;
			layoutLabelAt(getSlotSprite(cursorSlots[0]), getSlotAnimation(cursorSlots[0]), 0);
			cursorFrameWidth = buttonRect[2];
			cursorFrameHeight = buttonRect[3];
			positionCursor();
			return;
		}
		if (areCursorSlotsVisible(0, 2)) {
			setCursorSlotsVisible(0, 2, false);
		}
	}

	private static void clearCursorAction() {
		cursorAction = -1;
		popCursorMode();
	}

	private static void updateBottomBar() {
		if (cursorLocked) {
			return;
		}
		int screenX = cursorPosX - cameraX + (viewWidth >> 1) + viewX;
		int screenY;
		// The cursor has reached the bar at the bottom of the screen.
		if ((screenY = cursorPosY - cameraY + (viewHeight >> 1) + boundsTop) + cursorFrameHeight >= 168) {
			if (cursorMode != 1890 && cursorMode != 68) {
				pushCursorMode(1890);
				setSlotAttr(11, 6, -1);
				highlightedId = -1;
				updateSlotFlags(11, 5, FLAG_BACKGROUND, 0);
			}
			int element;
			int property;
			int value;
			if (buttonAShown && screenX >= 13 && screenX <= 26 && screenY + cursorFrameHeight >= 170
					&& screenY + cursorFrameHeight <= 183 && cursorAction != 8) {
				setCursorSlot(buttons[2], 0, 3, 2, 0);
				cursorAction = 8;
				setSlotAttr(11, 6, 7698);
				highlightedId = -1;
				element = 11;
				property = 4;
				value = 9;
			} else if (buttonBShown && screenX >= 148 && screenX <= 161 && screenY + cursorFrameHeight >= 170
					&& screenY + cursorFrameHeight <= 183 && cursorAction != 22) {
				setCursorSlot(buttons[2], 0, 3, 2, 0);
				cursorAction = 22;
				setSlotAttr(11, 6, 5888);
				highlightedId = -1;
				element = 11;
				property = 3;
				value = 10;
			} else {
				cursorAction = -1;
				if (getSlotSprite(cursorSlots[0]) == buttons[2]) {
					if (getSlotAnimation(cursorSlots[0]) != 5) {
						setSlotAttr(11, 6, -1);
						highlightedId = -1;
						setCursorSlot(buttons[2], 0, 1, 2, 0);
					} else {
						setSlotAttr(11, 6, 11794);
						highlightedId = -1;
					}
				} else {
					setSlotAttr(11, 6, -1);
				}
				updateSlotFlags(11, 5, FLAG_BACKGROUND, 0);
				setSlotAttr(11, 4, 3);
				element = 11;
				property = 3;
				value = 4;
			}
			setSlotAttr(element, property, value);
			dirtyFlags[11] |= DIRTY_PARTIAL;
			return;
		}
		if (cursorMode == 1890) {
			setCursorSlot(buttons[2], 0, 0, 2, 0);
			clearCursorAction();
			setSlotAttr(11, 6, 5891);
			setSlotAttr(11, 4, 3);
			setSlotAttr(11, 3, 4);
			dirtyFlags[11] |= DIRTY_FLAG_OBJECT;
			return;
		}
		if (cursorMode != 2115) {
			int element;
			int property;
			int value;
			if (getSlotSprite(cursorSlots[0]) == buttons[2] && getSlotAnimation(cursorSlots[0]) == 4) {
				if (getSlotAttr(11, 6) == 11794) {
					return;
				}
				savedCursorIcon = getSlotAttr(11, 6);
				element = 11;
				property = 6;
				value = 11794;
			} else {
				if (getSlotAttr(11, 6) != 11794) {
					return;
				}
				element = 11;
				property = 6;
				value = savedCursorIcon;
			}
			setSlotAttr(element, property, value);
		}
	}

	private static void resetCursorSlots() {
		if (cursorSlots[0] != -1) {
			stopAnim(cursorSlots[0]);
			clearActorHold(cursorSlots[0]);
			cursorSlots[0] = -1;
		}
		if (cursorSlots[1] != -1) {
			stopAnim(cursorSlots[1]);
			clearActorHold(cursorSlots[1]);
			cursorSlots[1] = -1;
		}
		setCursorSlot(buttons[2], 0, 0, 2, 0);
		setActorVisible(cursorSlots[0], false);
		cursorSlots[1] = spawnActor(null, 0, 0, 0, 0, 0, 0, true);
		setActorVisible(cursorSlots[1], false);
		cursorFrameWidth = 0;
		cursorFrameHeight = 0;
	}

	private static void initHotspotFrame() {
		int animation = 6;
		for (int slot = 2; slot < cursorSlots.length; slot++) {
			setCursorSlot(buttons[2], slot, animation++, 2, 0);
			setActorVisible(cursorSlots[slot], false);
		}
	}

	private static boolean areCursorSlotsVisible(int from, int to) {
		for (int slot = from; slot < to; slot++) {
			if (!isActorVisible(cursorSlots[slot])) {
				return false;
			}
		}
		return true;
	}

	private static void setCursorSlotsVisible(int from, int to, boolean visible) {
		for (int slot = from; slot < to; slot++) {
			setActorVisible(cursorSlots[slot], visible);
		}
	}

	private static void changeCursorAnimation(int slot, Sprite sprite, int animation) {
		int current;
		if ((current = getSlotAnimation(cursorSlots[slot])) != animation) {
			int screenX = cursorPosX - cameraX + (viewWidth >> 1) + viewX;
			int screenY = cursorPosY - cameraY + (viewHeight >> 1) + boundsTop;
			initActor(cursorSlots[slot], sprite, 0, screenX, screenY, animation, 0, 1, false, false, current, 2, 260, 0);
		}
	}

	private static void setCursorSlot(Sprite sprite, int slot, int animation, int loopMode, int endEvent) {
		if (cursorSlots[slot] != -1 && getSlotSprite(cursorSlots[slot]) == sprite && getSlotAnimation(cursorSlots[slot]) == animation) {
			return;
		}
		if (cursorSlots[slot] != -1) {
			stopAnim(cursorSlots[slot]);
			clearActorHold(cursorSlots[slot]);
			cursorSlots[slot] = -1;
		}
		cursorSlots[slot] = spawnActor(sprite, 0, cursorPosX - cameraX + (viewWidth >> 1) + viewX,
				cursorPosY - cameraY + (viewHeight >> 1) + boundsTop, animation, 0, loopMode, false, false, -1, -1, endEvent, 0);
	}

	private static void positionCursor() {
		int screenX = cursorPosX - cameraX + (viewWidth >> 1) + viewX;
		int baseY;
		int offsetY;
		if (cursorSprite == buttons[8]) {
			baseY = cursorPosY;
			offsetY = 24;
		} else {
			baseY = cursorPosY - cameraY + (viewHeight >> 1);
			offsetY = boundsTop;
		}
		int screenY = baseY + offsetY;
		moveSlot(cursorSlots[0], screenX, screenY);
		moveSlot(cursorSlots[1], screenX, screenY);
	}

	private static void computeHotspotRect(int objectIndex) {
		int scrollOffset = hotspotCells[currentSet][objectIndex].getScrollLeft();
		buttonRect[0] = hotspotCells[currentSet][objectIndex].getAttr(2) - scrollOffset;
		buttonRect[1] = hotspotCells[currentSet][objectIndex].getAttr(3) - cameraY + (viewHeight >> 1) + boundsTop;
		buttonRect[2] = hotspotCells[currentSet][objectIndex].get(3);
		// Hotspots smaller than 10 pixels are widened around their centre.
		if (buttonRect[2] < 10) {
			buttonRect[0] -= 10 - buttonRect[2] >> 1;
			buttonRect[2] = 10;
		}
		buttonRect[3] = hotspotCells[currentSet][objectIndex].get(4);
		if (buttonRect[3] < 10) {
			buttonRect[1] -= 10 - buttonRect[3] >> 1;
			buttonRect[3] = 10;
		}
	}

	private static void updateEffects() {
		updateShake();
		updateAnimPhase();
		if (!animationsFrozen) {
			animationTicks += 5;
			if (animationTicks > 1000000) {
				animationTicks = 0;
			}
		}
	}

	private static void startShake(int duration) {
		shakeTimer = 0;
		shakeDuration = duration * 32 / 12;
		removeEvent(12);
	}

	private static void updateShake() {
		if (shakeTimer > shakeDuration) {
			shakeTimer = -1;
			shakeOffsetX = 0;
			shakeOffsetY = 0;
			enqueueOp(268);
		}
		if (shakeTimer >= 0) {
			// The amplitude decays over time and the direction flips every step.
			int amplitudeX = (shakeDuration - shakeTimer) * 3 / shakeDuration;
			int step;
			shakeOffsetX = ((step = shakeTimer * 12 / 32) % 2 == 0 ? 1 : -1) * amplitudeX;
			int amplitudeY = (shakeDuration - shakeTimer) * 2 / shakeDuration;
			shakeOffsetY = (step % 2 == 0 ? 1 : -1) * amplitudeY;
			shakeTimer++;
		}
	}

	private static void startFlash(int duration, int period) {
		flashTimer = 0;
		flashDuration = duration * 32 / 12;
		flashPeriod = period * 32 / 12;
		removeEvent(13);
	}

	public static void updateFlash() {
		if (flashTimer > flashDuration) {
			flashTimer = -1;
			enqueueOp(269);
		}
		if (flashTimer >= 0) {
			if (flashTimer % (flashPeriod << 1) < flashPeriod) {
				setClipForRegion(bufferGraphics, 1);
				screenGraphics.setColor(-2);
				screenGraphics.fillRect(viewX, boundsTop, viewWidth, viewHeight);
			}
			if (!paused) {
				flashTimer++;
			}
		}
	}

	private static void startPulse(int duration, int strength) {
		pulseTimer = 0;
		pulseDuration = duration * 32 / 12;
		pulseStrength = strength;
		removeEvent(18);
	}

	private static void stopPulse() {
		pulseTimer = -1;
		pulseOffsetX = 0;
		pulseOffsetY = 0;
		pulseStrength = 1;
		enqueueOp(274);
	}

	// Sets the play view to draw area `area` of setClipForRegion: 2 is the band from y 24 to 168 under the top bar, any other area the whole screen.
	private static void setViewArea(int area) {
		if (area == 2) {
			setViewport(0, 24, 176, 144);
		} else {
			setViewport(0, 0, 176, 195);
		}
	}

	private static void setCamera(int x, int y) {
		// The camera centre is clamped so the view stays inside the limits, for example limits 0
		// to 352 with a view 176 wide give a range of 88 to 264.
		cameraX = clampInt(x, scrollStart + (viewWidth >> 1), scrollMax - (viewWidth >> 1));
		cameraY = clampInt(y, viewHeight >> 1, mapHeight - (viewHeight >> 1));
		// The 8.8 fixed-point copy is rewritten only when its whole-pixel part differs, so
		// sub-pixel progress is kept.
		if (cameraX != cameraFixedX >> 8) {
			cameraFixedX = cameraX << 8;
		}
		if (cameraY != cameraFixedY >> 8) {
			cameraFixedY = cameraY << 8;
		}
	}

	private static void updateTileOffsets() {
		lastTileColumn = -bufferWidth / tileWidths[currentSet];
		tileOffsetY = -bufferHeight / tileHeights[currentSet];
	}

	/**
	 * A negative index is treated as not flagged; this avoids indexing the array with it.
	 */
	private static boolean isActorVisible(short index) {
		if (index < 0) {
			return false;
		}
		if ((actorFlags[index] & 0x40) != 0) {
			return true;
		}
		return false;
	}

    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh)
    {
        // Edges are inclusive, so a rect covers rw+1 by rh+1 pixels.
        if(((x < rx) || (y < ry)) || (x > rx + rw) || (y > ry + rh))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges are exclusive, so rects that only touch do not overlap.
        if((x2 < x1 + w1) && (x2 + w2 > x1) && (y2 < y1 + h1) && (y2 + h2 > y1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static int computeScroll(int velocity, int increaseKeys, int decreaseKeys, int acceleration, int limit)
    {
        int newVelocity = 0;
        if(isKeyHeld(increaseKeys))
        {
            // Reversing direction drops the accumulated scroll to 0 before accelerating. The step
            // is acceleration*12 per second scaled by frameDelta in ms, e.g. 5 at 50ms adds 3. No key
            // pressed returns 0.
            newVelocity = velocity < 0 ? 0 : velocity;
            newVelocity += (((acceleration * 12) * frameDelta) / 1000);
        } else
        if(isKeyHeld(decreaseKeys))
        {
            newVelocity = velocity > 0 ? 0 : velocity;
            newVelocity -= (((acceleration * 12) * frameDelta) / 1000);
        }
        newVelocity = clampInt(newVelocity, -limit, limit);
        return newVelocity;
    }

    /**
     * Returns the first eligible actor after the given index, wrapping around to the first
     * eligible one overall; -1 if none qualifies. Actors with value 4, 6, 7 or 8 are excluded, and
     * actors without flag 2 are excluded.
     */
    private static int findNextItem(int after) {
        int target = -1;
        int count = hotspotCells[currentSet].length;
        for (int i = 0; i < count; i++) {
            int index = i;
            if (hotspotCells[currentSet][index].get(5) != 4 && hotspotCells[currentSet][index].get(5) != 6 && hotspotCells[currentSet][index].get(5) != 7 && hotspotCells[currentSet][index].get(5) != 8 && (hotspotCells[currentSet][index].getAttr(6) & 2) == 2) {
                if (index > after) {
                    return index;
                }
                if (target == -1) {
                    target = index;
                }
            }
        }
        return target;
    }

    /**
     * Mirrors findNextItem, searching backward and wrapping around to the last eligible actor.
     */
    private static int findPrevItem(int before) {
        int target = -1;
        for (int i = hotspotCells[currentSet].length - 1; i >= 0; i--) {
            int index = i;
            if (hotspotCells[currentSet][index].get(5) != 4 && hotspotCells[currentSet][index].get(5) != 6 && hotspotCells[currentSet][index].get(5) != 7 && hotspotCells[currentSet][index].get(5) != 8 && (hotspotCells[currentSet][index].getAttr(6) & 2) == 2) {
                if (index < before) {
                    return index;
                }
                if (target == -1) {
                    target = index;
                }
            }
        }
        return target;
    }

    // moves an index over the grid, wrapping at the edges
    private static int wrapGridIndex(int index, int columns, int rows, int dx, int dy) {
        // -1 means no card is selected and is passed through unchanged.
        if (index == -1) {
            return -1;
        }
        int row = index / columns;
        int column = index % columns;
        int newRow = row + dy;
        int newColumn = column + dx;
        int wrappedRow;
        // Movement wraps to the opposite edge, so stepping right from the last column lands in
        // column 0 of the same row.
        if (dy >= 0) {
            wrappedRow = newRow >= rows ? 0 : newRow;
        } else {
            wrappedRow = newRow < 0 ? rows - 1 : newRow;
        }
        int wrappedColumn;
        if (dx >= 0) {
            wrappedColumn = newColumn >= columns ? 0 : newColumn;
        } else {
            wrappedColumn = newColumn < 0 ? columns - 1 : newColumn;
        }
        return wrappedColumn + wrappedRow * columns;
    }

    public static void requestScript(int scriptId)
    {
    	if(scriptId == -1)
        	return;
    	// With scripts running and none queued, the script is queued unless it is already
    	// active; asking again for the queued script, or for any script otherwise, starts it.
    	if(hasActiveScripts() && queuedScript == -1)
    	{
    		if(!isScriptActive(indexOfScriptId(scriptId)))
    		{
    			queuedScript = indexOfScriptId(scriptId);
    		}
    	} else if(queuedScript != -1 && queuedScript==indexOfScriptId(scriptId))
    	{
    		startScript(queuedScript);
    		queuedScript = -1;
    	} else
    	{
    		startScript(indexOfScriptId(scriptId));
    	}
    }

    private static void loadScriptsAndTriggers(int resourceId)
    {
        loadScripts(readResource(resourceId));
        if(triggerCells[currentSet] != null)
        {
            triggerTable = new int[triggerCells[currentSet].length][];
            for(int i = 0; i < triggerCells[currentSet].length; i++)
            {
                triggerTable[i] = parseScriptEvents(indexOfScriptId(triggerCells[currentSet][i].get(7)));
                // The last two entries of each trigger row hold the slot index and the slot's field
                // 8.
                int tail = triggerTable[i].length - 2;
                triggerTable[i][tail + 0] = i;
                triggerTable[i][tail + 1] = triggerCells[currentSet][i].get(8);
            }

        }
    }

    private static void clearTriggerTable()
    {
        triggerTable = null;
    }

   private static void loadScripts(byte[] data)
   {
      // Empty data leaves every script table untouched, including one from a previous level.
      if(data.length > 0) {
         queuedScript = -1;
         int pos = 0;
         // The script count is a signed byte, so values of 128 and above become negative and the
         // array allocation throws.
         int nScripts = data[pos++];
         scriptData = new byte[nScripts][][];
         scriptIds = new short[nScripts];
         scriptOffsets = new int[nScripts][];
         scriptCellIds = new int[nScripts][];
         resumePositions = new int[nScripts][];
         scriptKinds = new byte[nScripts][];

         int blockLength;
         for(int i = 0; i < nScripts; ++i) {
            scriptIds[i] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            int nBlocks = data[pos++];
            // These two header bytes are skipped and never stored.
            pos += 2;
            scriptData[i] = new byte[nBlocks][];
            scriptOffsets[i] = new int[nBlocks];
            scriptCellIds[i] = new int[nBlocks];
            resumePositions[i] = new int[nBlocks];
            scriptKinds[i] = new byte[nBlocks];

            for(int j = 0; j < nBlocks; ++j) {
               int blockStart = pos;
               byte blockType = data[pos++];
               scriptKinds[i][j] = data[pos++];
               // Only type 2 blocks carry a 16-bit cell id, which stepScripts later resolves with
               // Cell.getCell. Other types skip straight to the command count.
               if(blockType == 2) {
                  int cellId = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                  scriptCellIds[i][j] = cellId;
                  pos += 2;
               }

               short count = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
               pos += 2;
               // This records where the command list starts, counting from the block's first byte,
               // not the whole data array.
               int ptrOffset = pos;

               for(int q = 0; q < count; ++q) {
                  // Each command group opens with a 2-byte end time, which stepScripts reads as
                  // rawEnd, followed by a 1-byte event count.
                  pos += 2;
                  byte subCount = data[pos++];

                  for(int k = 0; k < subCount; ++k) {
                     // The code is sign-extended as a short, so a raw value of 0x8000 or more
                     // becomes negative and, like any code stepLength does not list, takes no
                     // argument bytes.
                     int code = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     pos += 2;
                     if(code >= 100) {
                        // Commands of 100 and above take a fixed argument length from
                        // commandLengths, indexed by code - 100. Codes past the table's end throw.
                        pos += commandLength(code);
                     } else {
                        pos += stepLength(code);
                     }
                  }
               }

               blockLength = pos - blockStart;
               scriptData[i][j] = new byte[blockLength + 2];
               scriptOffsets[i][j] = ptrOffset - blockStart;
               System.arraycopy(data, blockStart, scriptData[i][j], 0, blockLength);
               // the start offset is kept in the last two bytes of the block
               scriptData[i][j][blockLength] = (byte)(scriptOffsets[i][j] & 255);
               // Each block carries two extra trailing bytes holding its start offset, low byte
               // first, so resetScriptOffsets and resetAllScripts can rewind the block without
               // reparsing. Block ends are therefore tested against length - 2, never length.
               scriptData[i][j][blockLength + 1] = (byte)(scriptOffsets[i][j] >> 8 & 255);
            }
         }

         scriptTimers = new short[nScripts];
         resetAllScripts();
      }

   }

   private static void resetScriptOffsets(int script)
   {
      for(int j = 0; j < scriptData[script].length; ++j) {
         byte low = scriptData[script][j][scriptData[script][j].length - 2];

         byte high = scriptData[script][j][scriptData[script][j].length - 1];
         // The high byte is masked with 255 after the shift, so only the low byte of the stored
         // offset survives. With stored bytes 0x05 and 0x01 this yields 5, not 261.
         scriptOffsets[script][j] = (low & 255) + (high << 8 & 255);
      }

   }

   private static void resetAllScripts()
   {
      scriptsPaused = false;
      replaying = false;

      for(int i = 0; i < scriptTimers.length; ++i) {
         scriptTimers[i] = -1;
      }

      int j;
      for(int script = 0; script < scriptIds.length; ++script) {
         for(j = 0; j < scriptData[script].length; ++j) {
            byte low = scriptData[script][j][scriptData[script][j].length - 2];
            byte high = scriptData[script][j][scriptData[script][j].length - 1];
            // Same rebuild as resetScriptOffsets. Only the low stored byte contributes, because
            // the shifted high byte is masked back to zero.
            scriptOffsets[script][j] = (low & 255) + (high << 8 & 255);
         }
      }

      pendingCommand = -1;
      confirmPressed = false;
      skipping = false;
   }

   private static void startScript(int script)
   {
      if(script < 0) {
         return;
      }

      previousLocation = currentLocation;
      // A timer of 0 makes the script active again from tick 0. The value -1 means idle and -2
      // means finished.
      scriptTimers[script] = 0;
      replaying = false;
   }

   private static int indexOfScriptId(int id)
   {
      for(int i = 0; i < scriptIds.length; ++i) {
         if(scriptIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   private static boolean hasActiveScripts()
   {
      if(scriptTimers != null) {
         for(int i = 0; i < scriptTimers.length; ++i) {
            if(scriptTimers[i] >= 0) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean isScriptActive(int script)
   {
      if(script <= -1) {
         return false;
      } else {
         return scriptTimers != null && script < scriptTimers.length && scriptTimers[script] >= 0;
      }
   }

   private static int[] parseScriptEvents(int script)
   {
      if(scriptIds == null) {
         return null;
      } else {
         int ndx = script;
         int[] result = null;

         for(int j = 0; j < scriptData[ndx].length; ++j) {
            byte[] block = scriptData[ndx][j];
            if(scriptOffsets[ndx][j] < block.length - 2) {
               int pos = scriptOffsets[ndx][j];
               pos += 2;
               byte eventCount = block[pos++];
               int startEvent = 0;
               // This uses the same packed resume value as stepScripts. A non-zero low half means
               // the block was interrupted mid-list. The value is consumed and cleared here, so
               // stepScripts will then start this block from its first event.
               if((resumePositions[ndx][j] & '\uffff') != 0) {
                  startEvent = resumePositions[ndx][j] & '\uffff';
                  pos = (resumePositions[ndx][j] & -65536) >> 16;
                  resumePositions[ndx][j] = 0;
               }

               int resultIndex = 0;
               // Two spare slots beyond the event count are allocated. Unfilled entries stay 0.
               // The result holds only the last block that still had commands left.
               result = new int[eventCount + 2];

               for(int n = startEvent; n < eventCount; ++n) {
                  short code = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                  pos += 2;
                  if(code == 141 || code == 142 || code == 143 || code == 144 || code == 145 || code == 146) {
                     int conditionType = 1;
                     short expected = (short)readShort(block, pos);
                     pos += 2;
                     short id = (short)readShort(block, pos);
                     pos += 2;
                     if(code == 142) {
                        conditionType = 2;
                        short extra = (short)readShort(block, pos);
                        pos += 2;
                        // For code 142 the third word is ORed into id, and expected is
                        // cut to its low byte before packing.
                        id |= extra;
                        expected &= 255;
                     } else if(code == 143) {
                        conditionType = 4;
                     } else if(code == 146) {
                        conditionType = 7;
                     } else if(code == 144 || code == 145) {
                        conditionType = code == 144?5:6;
                        short extra = (short)readShort(block, pos);
                        pos += 2;
                        // For codes 144 and 145 id becomes id << 8 | extra,
                        // stored in a short, so bits above 16 are lost.
                        id = (short)(id << 8 | extra);
                     }

                     result[resultIndex++] = packCondition(conditionType, expected, id);
                  } else {
                     pos += code >= 100 ? commandLength(code) : stepLength(code);
                  }
               }
            }
         }

         return result;
      }
   }

   // byte length of the arguments of a command code of 100 or more
   private static int commandLength(int code)
   {
      return commandLengths[code - 100];
   }

   // byte length of the arguments of a step command (a code below 100)
   private static int stepLength(int code)
   {
      switch(code) {
      case 11:
      case 12:
      case 21:
      case 31:
      case 41:
      case 23:
      case 24:
      case 43:
      case 44:
         return 4;
      case 13:
         return 5;
      case 22:
      case 32:
      case 42:
         return 1;
      case 34:
      case 35:
      case 36:
         // For codes 34 to 39 the argument count is 1, 2 or 3. For example, 35 and 38 both give
         // 2. Codes 34 to 36 carry one extra 2-byte field before those arguments.
         return 2 + ((code - 34) % 3 + 1) * 2;
      case 37:
      case 38:
      case 39:
         return ((code - 34) % 3 + 1) * 2;
      default:
         return 0;
      }
   }

    private static int packCondition(int type, int expected, int id) {
        // expected is cut to 12 bits, so 0 to 4095, and id to 16 bits; wider values lose their
        // high bits.
        return type << 28 & 0xf0000000 | expected << 16 & 0xfff0000 | id << 0 & 0xffff;
    }

    private static int getSlotAnimation(short slot) {
        return actorAnim[slot];
    }

    private static DataInputStream openResource(int id) {
        return new DataInputStream(new ByteArrayInputStream(readResource(id)));
    }

    /** Drops the objects of the last level, so that the next one is loaded into empty tables. */
    private static void clearStage() {
        initActors();
    }

    /**
     * Loading op 15, queued by a new game only: every location starts afresh, so the level sections
     * the last game saved are marked unsaved and loading a location restores nothing of them.
     */
    private static void loadStageMap() {
        for (int section = 11; section < 29; section++) {
            saveBuffer[section - 1] = 0;
        }
        allocateMaps();
    }

    /** Makes room for the tile map of each of the four object sets. */
    private static void allocateMaps() {
        if (tileSets == null) {
            tileSets = new Sprite[4];
            mapLayers = new short[4][][];
            mapColumns = new int[4];
            mapRows = new int[4];
            tileWidths = new int[] {16, 16, 16, 16};
            tileHeights = new int[] {16, 16, 16, 16};
        }
    }

    /**
     * Loads the tile map of the current location into the current set: levelInfo field 6 names its
     * resource (-1: none), u8 columns, u8 rows, u16 tile sprite, then the tiles row by row.
     */
    private static void loadWorldMap() {
        allocateMaps();
        int map = levelInfo[currentLocation * 8 + 6];
        tileSets[currentSet] = null;
        mapLayers[currentSet] = null;
        if (map != -1) {
            byte[] data = readResource(map);
            mapColumns[currentSet] = data[0];
            mapRows[currentSet] = data[1];
            tileSets[currentSet] = loadSprite(readShort(data, 2), -1, true, false);
            mapLayers[currentSet] = new short[data[1]][data[0]];
            for (int i = 0; i < data[0] * data[1]; i++) {
                mapLayers[currentSet][i / data[0]][i % data[0]] = (short) readShort(data, 4 + 2 * i);
            }
        }
    }

    /** Restores the saved state of the level's objects once they are loaded. */
    private static void loadLocationSection() {
        loadSection(11 + currentLocation);
    }

    private static boolean isTransitionActive() {
        return transitionActive;
    }

    /** Hides the cursor and the hotspot frame while another screen covers the location. */
    private static void hideCursorSlots() {
        if (cursorSlots != null) {
            setCursorSlotsVisible(0, cursorSlots.length, false);
        }
    }

    /** Creates the cursor and the four corners of the hotspot frame. */
    private static void initHud() {
        if (cursorSlots == null) {
            cursorSlots = new short[6];
            fillShorts(cursorSlots, -1);
        }
        resetCursorSlots();
        initHotspotFrame();
    }

    // phases: 0 load, 1 leave, 2 update, 3 paint, 4 fade out, 5 enter
    private static void sceneStep(int phase) {
        if (phase == 2) {
            updateEffects();
            updateCursor();
            processAction();
            // The mask 262176 is passed straight to isKeyPressed; when it reports a press the
            // state moves to 25.
            if (isKeyPressed(262176)) {
                processCommand(25, 0);
            }
            // Guard order matters: the null check, the -1 check and the length check must all run
            // before the array is indexed with selectedIndex.
            if (currentLocation == 6 && hotspotCells[currentSet] != null && selectedIndex != -1
                    && selectedIndex < hotspotCells[currentSet].length
                    && hotspotCells[currentSet][selectedIndex].get(5) == 14) {
                setSlotAttr(11, 6, 11860);
            }
            if (boardReady) {
                updateBoard();
            }
            stepScripts();
            return;
        }
        if (phase == 3) {
            drawScene();
            if (boardReady) {
                drawWindow(6, 0, 0);
            }
            if (stats[16] != 2 && (flagBits & 8) == 8) {
                drawTopPanel();
            }
            if (labelVisible) {
                // The box is the text width plus 8 pixels of padding on each side.
                int boxWidth = fonts[0].measureText(getText(label[2]), -1, -1, false, false) + 8 + 8;
                // The label's x is clamped in place so the box stays inside the 176-pixel-wide
                // screen; a label 200 wide at x=0 still ends up at x=-24, since the right-edge
                // rule wins.
                if (label[0] + boxWidth > 176) {
                    label[0] = (short) (176 - boxWidth);
                } else if (label[0] < 0) {
                    label[0] = 0;
                }
                drawPanel(label[0], label[1], boxWidth, 19, -1, -1, 200, false, false, 0, -2236963);
                drawTileById(label[2], label[0], label[1], boxWidth, 19, 2560);
            }
            updateFlash();
            if (bottomBarShown) {
                drawWindow(11, 0, 0);
            }
            // A labelText is drawn only when bit 0x1000 of cursorMode is clear and no popup is open.
            if (!sequenceStarted && labelText != null && (cursorMode & 0x1000) != 4096 && blockCount == 0) {
                computeHotspotRect(labelHotspot);
                // The 120-wide box is centred on the anchor: for an anchor at x=40, width 20, boxX
                // is 40+10-60=-10, clamped up to 1; the upper bound keeps one pixel free on the
                // right.
                int boxX = clampInt(buttonRect[0] + (buttonRect[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                int boxY = buttonRect[1] - 15 + 0;
                // The clip is reset to the full 176x195 area so the labelText is not cut by a clip
                // left over from earlier drawing.
                screenGraphics.setClip(0, 0, 176, 195);
                drawPanel(boxX, boxY, 120, 15, -1, -1, 200, false, false, 0, -2236963);
                drawFrame(labelText.getBytes(), boxX, boxY, 120, 15, 2560, 0);
                return;
            }
        } else {
            if (phase == 0) {
                // The scene header starts with a 4-byte scene type; dataPos is left just after it
                // for later reads from sceneArgs.
                dataPos = sceneArgStarts[sceneIndex];
                currentLocation = readInt(sceneArgs, dataPos);
                dataPos += 4;
                saveSection(2);
                writeSaveData();
                // A 19-pixel top margin is reserved when flagBits bit 8 is set, otherwise 3.
                layerStyle = (flagBits & 8) == 8 ? 19 : 3;
                // Staying in a type-6 scene reloads graphics without the full load; leaving one
                // releases its resources first, and inSpecialScene then tracks whether the new
                // scene is type 6.
                if (inSpecialScene && currentLocation == 6) {
                    queueItemEvents(currentLocation, false);
                } else {
                    if (inSpecialScene) {
                        releaseSprites();
                        inSpecialScene = false;
                    }
                    queueLevelEvents(currentLocation, true);
                    inSpecialScene = currentLocation == 6;
                }
                pushScene(6);
                scrollStart = 0;
                // scrollMax of -1 marks the range as unset; the enter phase then widens it to the
                // full map width.
                scrollMax = -1;
                selectedIndex = -1;
                // sceneReady false forces the enter phase to place objects and items again.
                sceneReady = false;
                onlyMarked = false;
                return;
            }
            if (phase == 1) {
                viewSnapshots[1][0] = -1;
                viewSnapshots[1][1] = -1;
                viewSnapshots[1][2] = -1;
                viewSnapshots[1][4] = -1;
                viewSnapshots[1][3] = -1;
                clearLabelText();
                previousLocation = currentLocation;
                flashTimer = -1;
                removeEvent(13);
                shakeTimer = -1;
                removeEvent(12);
                // When the loaded type equals the current one, the scene is unloaded and prepared
                // again.
                if (loadedLocation == currentLocation) {
                    saveLevelSections();
                    // The flags go with the level: bit 0, cleared when a map loads, lets the main
                    // menu offer the saved game after a restart.
                    saveSection(1);
                    writeSaveData();
                }
                // For type 6 the music stops only if the room has a track (param 12 not -1); other
                // types release special-scene resources.
                if (loadedLocation == 6) {
                    if (entityList[currentSet].get(12) != -1) {
                        SoundPlayer.stop();
                    }
                } else {
                    releaseSprites();
                }
                disableButtons();
                resetDialogs();
                clearCursorAction();
                setSlotAttr(11, 4, 3);
                setSlotAttr(11, 3, 4);
                // levelInfo holds 8 shorts per scene type; entry 5 is a script whose high byte
                // is passed to unloadTextBank.
                int base = currentLocation * 8;
                short script;
                if ((script = levelInfo[base + 5]) != -1) {
                    unloadTextBank(script >> 8);
                }
                sceneReady = false;
                labelVisible = false;
                inputBlocked = false;
                menuOpen = false;
                // A board left unfinished goes with the location: its level section is marked unsaved,
                // so the location starts afresh on the way back and deals a new board.
                if (boardReady) {
                    saveBuffer[11 + currentLocation - 1] = 0;
                }
                boardReady = false;
                // Each of the 25 deferred pairs is applied only when both target and value are
                // set, then cleared to -1 so it runs once.
                for (int index = 0; index < 25; index++) {
                    if (markerTypes[index] != -1 && markerIds[index] != -1) {
                        clearSlotFlag(markerTypes[index], markerIds[index], 16384);
                        markerTypes[index] = -1;
                        markerIds[index] = -1;
                    }
                }
            } else if (phase == 5) {
                // The view is fixed at 176x144 starting 24 pixels down, and the base copy is set
                // to the same values.
                setViewport(0, 24, 176, 144);
                if (tileSets[currentSet] != null && mapLayers[currentSet] != null) {
                    // Map size in pixels is columns times tile size, e.g. 20 columns of 16-pixel
                    // tiles give 320; without a tile map the view size is used.
                    mapWidth = mapColumns[currentSet] * tileWidths[currentSet];
                    mapHeight = mapRows[currentSet] * tileHeights[currentSet];
                    updateTileOffsets();
                } else {
                    mapWidth = viewWidth;
                    mapHeight = viewHeight;
                }
                if (scrollMax == -1) {
                    scrollStart = 0;
                    scrollMax = mapWidth;
                }
                // Objects and items are placed again on a first entry or when more than 12 has
                // getSlotAnimation on cursorSlots[0].
                if (!sceneReady || getSlotAnimation(cursorSlots[0]) > 12) {
                    Cell.resetAll();
                    placeItems();
                    placeCursor(entityList[currentSet].get(4), entityList[currentSet].get(5));
                    // Only the upper four flag bits (0xf000) survive a room change; the lower bits
                    // come from room param 6.
                    cursorMode = entityList[currentSet].get(6) | cursorMode & 0xf000;
                    if ((cursorMode & 0x800) == 2048) {
                        setCursorSlot(buttons[2], 0, 10, 2, 0);
                        setCursorSlot(buttons[2], 1, 11, 2, 0);
                    }
                }
                layoutScene();
                setCursor(entityList[currentSet].get(7), 4);
                hideSlot(12, 13);
                hideSlot(12, 14);
                int prompt = 5891;
                // The prompt 11860 is kept only while the selected object has param 5 equal to 14;
                // otherwise the highlight is cleared.
                if (hotspotCells[currentSet] != null && selectedIndex != -1
                        && selectedIndex < hotspotCells[currentSet].length
                        && hotspotCells[currentSet][selectedIndex].get(5) == 14) {
                    prompt = 11860;
                } else {
                    highlightedId = -1;
                }
                setupButtonState(prompt, 5, entityList[currentSet].get(8), entityList[currentSet].get(9));
                updateItemCounts(currentLocation);
                updateTileCounts();
                setSoftKeys(entityList[currentSet].get(10), entityList[currentSet].get(11));
                setSoftKeyBar(0, 0);
                if (currentLocation == 1) {
                    if (selectedIndex <= 0) {
                        resetTargets();
                    }
                    setupButtonState(5890, 5, entityList[currentSet].get(8), entityList[currentSet].get(9));
                    showHoveredLocation();
                    setCursor(entityList[currentSet].get(7), 4);
                } else if (currentLocation == 5) {
                    // Type-5 scenes run exit-item scripts without changing flags, then place
                    // objects and items again, because those scripts may change them.
                    handleExitItems(false, true);
                    Cell.resetAll();
                    placeItems();
                    cursorMode = entityList[currentSet].get(6) | cursorMode & 0xf000;
                } else if (currentLocation == 6 && restoreObjects) {
                    restoreSceneObjects();
                }
                restoreSlot(1);
                // The cursor mode and frame are saved before mode 4 is set, so the earlier ones
                // can be restored.
                selectedIndex = -1;
                savedTargetType = targetType;
                targetType = 4;
                savedSecondaryLayer = secondaryLayer;
                secondaryLayer = 0;
                sceneReady = true;
                // The music starts once per pending request, and only when the room has a track.
                if (musicPending && entityList[currentSet].get(12) != -1) {
                    SoundPlayer.play(entityList[currentSet].get(12), -1);
                    musicPending = false;
                    return;
                }
            } else if (phase == 4) {
                saveSlot(1);
                if (stats[16] != 2 && (flagBits & 8) == 8) {
                    drawTopPanel();
                }
            }
        }
    }

    private static boolean handleExitItems(boolean updateFlags, boolean runScripts) {
        for (int index = 0; index < 62; index++) {
            // Slots 4..65 are scanned; each record is 12 shorts, so slot s starts at s*12 and word
            // 0 holds the flag bits, word 1 holds the definition index in its high byte.
            if ((recordTable[(index + 3 + 1) * 12 + 0] & 0x208) == 520) {
                if (updateFlags) {
                    // The record's flags are replaced through exchangeRecordValue with 264 (0x108), so a
                    // second pass no longer matches 520 for this slot.
                    exchangeRecordValue(index + 3 + 1, 264);
                }
                if (runScripts) {
                    int def = recordTable[(index + 3 + 1) * 12 + 1] >> 8;
                    short script;
                    // Column 5 of the definition holds a script id, with -1 meaning none; the
                    // first running script found is stopped and the scan ends there, so later
                    // slots are left untouched.
                    if ((script = cellDefs[def][5]) != -1 && !isScriptActive(script)) {
                        startScript(script);
                        // Returning early means any later matching slot keeps its old flags on
                        // this call even when updateFlags is true.
                        return true;
                    }
                }
            } else if ((recordTable[(index + 3 + 1) * 12 + 0] & 0x210) == 528) {
                if (updateFlags) {
                    exchangeRecordValue(index + 3 + 1, 516);
                }
                if (runScripts) {
                    int def = recordTable[(index + 3 + 1) * 12 + 1] >> 8;
                    short script;
                    if ((script = cellDefs[def][7]) != -1 && !isScriptActive(script)) {
                        startScript(script);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void restoreSceneObjects() {
        // Only the current set's objects are walked, so hotspotCells[currentSet] must be
        // non-null before this is called.
        for (int index = 0; index < hotspotCells[currentSet].length; index++) {
            setCellValue(hotspotCells[currentSet][index].id, 6, hotspotCells[currentSet][index].getAttr(1));
        }
    }


    // Clears the hover label of the location (labelText), so it does not show again on the next entry.
    private static void clearLabelText() {
        labelText = null;
    }

    // Takes the location's buttons A and B off the bottom bar.
    private static void disableButtons() {
        disableButtonA();
        disableButtonB();
    }

    // Forgets the bottom-bar text kept aside while a special object (class 14) was hovered.
    private static void resetDialogs() {
        highlightedId = -1;
    }

    // Re-evaluates every trigger, so the objects that depend on the items' records take their states.
    private static void placeItems() {
        runTriggers(triggerTable, -1, -1);
    }

    // Puts the camera back inside the scroll range and map size just worked out for the location.
    private static void layoutScene() {
        setCamera(cameraX, cameraY);
    }

    private static void updateScene(int phase) {
        if (phase == 2) {
            allCells[currentSet][9].setAttribute(5, 5);
            allCells[currentSet][10].setAttribute(5, 8);
            // When the pending operation completes, the view is reset and the key checks are
            // skipped for this tick.
            if (removeEvent(20)) {
                resetView();
            } else if (isKeyHeld(2064)) {
                allCells[currentSet][9].setAttribute(5, 7);
                allCells[currentSet][9].reset();
                allCells[currentSet][10].setAttribute(5, 9);
                allCells[currentSet][10].reset();
                panView(-2);
            } else if (isKeyHeld(8256)) {
                allCells[currentSet][9].setAttribute(5, 6);
                allCells[currentSet][9].reset();
                allCells[currentSet][10].setAttribute(5, 10);
                allCells[currentSet][10].reset();
                panView(2);
            }
            processAction();
            refreshUi();
            updateEffects();
            updateCursor();
            stepScripts();
        } else if (phase == 3) {
            drawLayerAt(0);
            drawTopPanel();
            if (bottomBarShown) {
                drawWindow(11, 0, 0);
            }
        } else if (phase == 0) {
            // sceneArgStarts gives the level's start in sceneArgs, where a four-byte offset is read
            // first and then skipped.
            dataPos = sceneArgStarts[sceneIndex];
            currentLocation = readInt(sceneArgs, dataPos);
            dataPos += 4;
            allCells[currentSet][9].setAttribute(6, 0);
            allCells[currentSet][10].setAttribute(6, 0);
            selectedIndex = -1;
        } else {
            if (phase == 1) {
                sceneReady = false;
            } else if (phase == 5) {
                setViewport(0, 24, 176, 144);
                clearLabelText();
                initScroll();
                placeCursor(entityList[currentSet].get(4), entityList[currentSet].get(5));
                // Keeps only the top four bits (mask 61440) and sets the rest to 1120.
                cursorMode = ((cursorMode & 61440) + 1120) / 1;
                scrollStart = 0;
                scrollMax = mapWidth;
                setCursorTarget(154, 110);
                updateTileOffsets();
                topPanelShown = true;
                bottomBarShown = true;
                setupButtonState(5897, 5, entityList[currentSet].get(8), entityList[currentSet].get(9));
                allCells[currentSet][9].setAttribute(6, 6);
                allCells[currentSet][10].setAttribute(6, 6);
                setSoftKeys(entityList[currentSet].get(10), entityList[currentSet].get(11));
            } else if (phase == 4) {
                sceneReady = false;
                allCells[currentSet][9].setAttribute(6, 0);
                allCells[currentSet][10].setAttribute(6, 0);
            }
        }
    }

    // Reads the background image that drawBackground repeats behind the view (resource 150, a PNG).
    private static void loadBackground() {
        byte[] data = readResource(150);
        backgroundImg = Image.createImage(data, 0, data.length);
        imgWidth = backgroundImg.getWidth();
        imgHeight = backgroundImg.getHeight();
    }

    // Draws the background image twice side by side, scrolled with the camera.
    public static void drawBackground(int x, int y, int width, int height) {
        // Java's % keeps the sign of the dividend, so drawX lies between -imgWidth and imgWidth;
        // the second copy drawn one image width to the right fills the gap this leaves on screen.
        int drawY = -(cameraY + shakeOffsetY - (viewHeight >> 1)) % imgHeight + boundsTop;
        int drawX = -(cameraX + shakeOffsetX - 88) % imgWidth;
        // The clip is held inside the view so the background never paints above clipY or below
        // its bottom edge.
        int clipTop = clampInt(y, clipY, clipY + viewHeight - height);
        screenGraphics.setClip(x, clipTop, width, height);
        // With the TOP | LEFT anchor, drawX and drawY give the top-left corner.
        screenGraphics.drawImage(backgroundImg, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawImage(backgroundImg, drawX + imgWidth, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the location into the view: its background, then the objects of draw layer 0. */
    private static void drawScene() {
        screenGraphics.setClip(viewX, boundsTop, viewWidth, viewHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(viewX, boundsTop, viewWidth, viewHeight);
        if (tileSets[currentSet] != null && mapLayers[currentSet] != null) {
            // The map buffer holds the tiles around the view, each at its map position modulo the
            // buffer size, so the view is copied out of it in up to four pieces.
            updateTileColumns(true);
            int top = (getViewTop() % bufferHeight + bufferHeight) % bufferHeight;
            for (int y = 0; y < viewHeight; top = 0) {
                int height = Math.min(bufferHeight - top, viewHeight - y);
                int left = (getViewLeft() % bufferWidth + bufferWidth) % bufferWidth;
                for (int x = 0; x < viewWidth; left = 0) {
                    int width = Math.min(bufferWidth - left, viewWidth - x);
                    screenGraphics.drawRegion(bufferImage, left, top, width, height, 0, viewX + x, boundsTop + y, Graphics.TOP | Graphics.LEFT);
                    x += width;
                }
                y += height;
            }
        }
        drawLayerAt(0);
    }

    /** Sizes the scene view's range to the map of the current set, or to the view without one. */
    private static void initScroll() {
        if (tileSets[currentSet] != null && mapLayers[currentSet] != null) {
            mapWidth = mapColumns[currentSet] * tileWidths[currentSet];
            mapHeight = mapRows[currentSet] * tileHeights[currentSet];
        } else {
            mapWidth = viewWidth;
            mapHeight = viewHeight;
        }
    }

    /** Pans the scene view by step pixels. */
    private static void panView(int step) {
        setCamera(cameraX + step, cameraY);
    }

    /** Puts the cursor and the view back where the location starts them. */
    private static void resetView() {
        placeCursor(entityList[currentSet].get(4), entityList[currentSet].get(5));
    }

	private static void drawMapRow(int fromColumn, int toColumn, int row) {
		for (int column = fromColumn; column < toColumn; column++) {
			short tile = mapLayers[currentSet][row][column];
			// Positions wrap modulo the buffer size, so the map buffer is used as a circular tile
			// cache.
			drawMapTile(tile, column * tileWidths[currentSet] % bufferWidth, row * tileHeights[currentSet] % bufferHeight);
		}
	}

	// The low 14 bits select the tile, the top two bits its transform.
	private static void drawMapTile(int tile, int x, int y) {
		Graphics graphics = bufferImageGraphics;
		// The clip is set even for an empty tile (-1), which leaves the clip on that 16 by 16
		// cell.
		graphics.setClip(x, y, 16, 16);
		if (tile != -1) {
			tileSets[currentSet].drawTile(graphics, tile & 0x3fff, x, y, (tile & 0xc000) >> 14);
		}
	}

	public static void updateTileColumns(boolean cacheOnly) {
		int current = (cameraX + shakeOffsetX - (viewWidth >> 1)) / tileWidths[currentSet];
		int span = bufferWidth / tileWidths[currentSet];
		int start = current;
		int end = current;
		// Only the columns that came into view since the last call are processed.
		if (lastTileColumn < current) {
			start = lastTileColumn + span;
			end = current + span;
			if (start < end - span) {
				start = end - span;
			}
			if (end > mapColumns[currentSet]) {
				end = mapColumns[currentSet];
			}
		} else if (current < lastTileColumn) {
			end = lastTileColumn;
			start = current;
			if (end > start + span) {
				end = start + span;
			}
			if (start < 0) {
				start = 0;
			}
		}
		lastTileColumn = current;
		if (cacheOnly) {
			if (start < end) {
				int rows = mapRows[currentSet];
				for (int row = 0; row < rows; row++) {
					drawMapRow(start, end, row);
				}
			}
		} else {
			int drawX = -((cameraX - (viewWidth >> 1)) % tileWidths[currentSet]);
			int startY = -((cameraY - (viewHeight >> 1)) % tileHeights[currentSet]);
			for (int col = start; col < end; col++) {
				int drawY = startY;
				for (int row = 0; row < mapRows[currentSet]; row++) {
					drawMapTile(mapLayers[currentSet][row][col], drawX, drawY);
					drawY += tileHeights[currentSet];
				}
				drawX += tileWidths[currentSet];
			}
		}
	}

    // Switches the music to track (a sound id), looping until it is stopped.
    private static void selectTrack(int track) {
        SoundPlayer.stop();
        SoundPlayer.play(track, -1);
    }

    // Sets the value (short 0) of record id without a message and lets the triggers waiting on it run.
    private static void assignVariable(int id, int value) {
        exchangeRecordValue(id, value);
    }

    // Marks a script menu as open, which keeps the hint sprites of new findings off the screen.
    private static void enterMenu() {
        menuOpen = true;
    }

    // Marks the script menu as closed again (the scene's leave phase clears it too).
    private static void leaveMenu() {
        menuOpen = false;
    }

    // Starts the ending: the credits that follow the results then run as the game's ending.
    private static void startEnding() {
        endingCredits = true;
    }

    // Starts the cursor glide (movement 0x100) to its target so that both axes arrive together after mode seconds.
    private static void startScroll(int duration) {
        cursorSpeedX = Math.max(Math.abs(targetX - cursorPosX) / duration, 1);
        cursorSpeedY = Math.max(Math.abs(targetY - cursorPosY) / duration, 1);
    }

    // Whether the cursor has arrived at its target, so a glide started by the script is over.
    private static boolean hasFinished() {
        return cursorPosX == targetX && cursorPosY == targetY;
    }

    // Shows the slots first to last of UI screen.
    private static void showSlotRange(int screen, int first, int last) {
        for (int i = first; i <= last; i++) {
            showSlot(screen, i);
        }
    }

    // Hides the slots first to last of UI screen.
    private static void hideSlotRange(int screen, int first, int last) {
        for (int i = first; i <= last; i++) {
            hideSlot(screen, i);
        }
    }

    // Sets the target group and cell that the zoom view shows.
    private static void setZoomTarget(int group, int cell) {
        targetGroup = group;
        targetCell = cell;
    }

    // Clears the HUD hover label (screen 12 slot 4) that command 118 sets.
    private static void clearHudLabel() {
        setSlotAttr(12, 4, -1);
        setSlotType(12, 4, 0);
        activeSlot = -1;
    }

    // Redraws the HUD (screen 12), so it shows the changed options.
    private static void resetHud() {
        dirtyFlags[12] |= DIRTY_FLAG_OBJECT;
    }

	// Runs one script command; the command only takes effect when phase matches activePhase.
	// Returns the number of argument bytes of the command.
	private static int executeCommand(int opcode, byte[] data, int pos, int phase, int activePhase) {
		// The argument length is computed before the phase check, so the caller can skip a
		// command's bytes whether or not it runs.
		int length = commandLength(opcode);
		// Commands from another phase are skipped without side effects but still report their
		// length, which keeps the read position aligned.
		if (phase != activePhase) {
			return length;
		}
		switch (opcode) {
		case 100: {
			short record = (short) readShort(data, pos);
			pos += 2;
			assignVariable(record, (short) readShort(data, pos));
			break;
		}
		case 101: {
			short location = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			int base = location * 8;
			// A quest message is shown only when the quest goes from below 1 to at least 1, the
			// quest id is not one of the listed exceptions, and no replay is running.
			if (levelInfo[base + 0] < 1 && state >= 1 && location != 1 && location != 3 && location != 4 && location != 10 && location != 7
					&& location != 8 && location != 15 && location != 16 && location != 17 && !replaying) {
				showMessage(10244, levelInfo[base + 2], 134, 18);
			}
			// The panels are refreshed only when setSlotIfChanged reports a change.
			if (setSlotIfChanged(location, state)) {
				saveSection(5);
				saveSection(6);
			}
			break;
		}
		case 102: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			// The first two arguments are OR-ed into one value, and only the low byte of the third
			// is kept.
			setTileAttribute(arg1 | arg2, arg3 & 0xff);
			break;
		}
		case 103: {
			short objectId = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			Cell entity = Cell.getCell(objectId);
			setCellAttribute(entity.id, state, entity.getAttr(1));
			break;
		}
		case 104: {
			short objectId = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			Cell entity = Cell.getCell(objectId);
			setCellValue(entity.id, state, entity.getAttr(1));
			break;
		}
		case 105: {
			short objective = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			// Each objective has six entries in entryTable, so this is the start of that
			// objective's entries.
			int base = objective * 6;
			boolean changed = setRecordLowByte(base, state);
			if (changed) {
				collectActiveEntries();
				// The objective message appears only when the state changes to 1, and never during
				// a replay.
				if (state == 1 && !replaying) {
					showMessage(10247, entryTable[base + 1], 134, 12);
				}
			}
			break;
		}
		case 106: {
			short record = (short) readShort(data, pos);
			pos += 2;
			short newValue = (short) readShort(data, pos);
			applyValue(record, exchangeRecordValue(record, newValue), newValue);
			break;
		}
		case 107: {
			break;
		}
		case 108: {
			break;
		}
		case 109: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			if (!replaying) {
				triggerEvent(arg1, arg2);
			}
			break;
		}
		case 110:
			for (int i = 0; i < softkeyActions.length; i++) {
				softkeyActions[i] = -1;
			}
			// 263 has the 0x100 bit set, so this event is queued at most once.
			enqueueOp(263);
			break;
		case 111:
			// The memory game of the location: its cards are the location's scenery, their hotspots
			// the cells FIRE picks.
			if (!replaying) {
				startMemoryGame();
			}
			break;
		case 112: {
			short rawMinX = (short) readShort(data, pos);
			pos += 2;
			short rawMaxX = (short) readShort(data, pos);
			// scale script coordinates from a 240 pixel wide screen to 176
			short minX = (short) (rawMinX * 100 * 176 / 240 / 100);
			short maxX = (short) (rawMaxX * 100 * 176 / 240 / 100);
			if (!replaying) {
				scrollStart = minX;
				scrollMax = maxX;
			}
			break;
		}
		case 113: {
			short sound = (short) readShort(data, pos);
			if (!replaying) {
				SoundPlayer.play(sound);
			}
			break;
		}
		case 114: {
			short listMode = (short) readShort(data, pos);
			pos += 2;
			short listFlags = (short) readShort(data, pos);
			pos += 2;
			short listCategory = (short) readShort(data, pos);
			if (!replaying) {
				// The three arguments are written as 4 byte ints at the start of the next script
				// slot, followed by a 1 byte marker.
				dataPos = sceneArgStarts[sceneIndex + 1];
				writeInt(sceneArgs, dataPos, listMode);
				dataPos += 4;
				writeInt(sceneArgs, dataPos, listFlags);
				dataPos += 4;
				writeInt(sceneArgs, dataPos, listCategory);
				dataPos += 4;
				sceneArgs[dataPos++] = 1;
				pushScene(3);
				break;
			}
			// During a replay nothing is pushed; the arguments are only kept in savedListMode to
			// savedListCategory.
			savedListMode = listMode;
			savedListFlags = listFlags;
			savedListCategory = listCategory;
			break;
		}
		case 115: {
			short template = (short) readShort(data, pos);
			// Each dialog template has 14 entries, and it is appended after the dialogDepth
			// entries already queued.
			System.arraycopy(recordTemplates, template * 14, dialogStack, dialogDepth * 14, 14);
			pushScene(11);
			break;
		}
		case 116: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				if (arg1 == -1) {
					disableCursorObjects();
					if (dialogMode == 1) {
						inputBlocked = true;
					}
				} else if (arg1 == 0) {
					inputBlocked = false;
					enableCursorObjects();
				}
				updateHotspotCursor();
			}
			break;
		}
		case 117: {
			short newCursorMode = (short) readShort(data, pos);
			if (!replaying) {
				pushCursorMode(newCursorMode);
				updateHotspotCursor();
			}
			break;
		}
		case 118: {
			short hoverText = (short) readShort(data, pos);
			if (!replaying) {
				setSlotAttr(12, 4, hoverText);
				setSlotType(12, 4, 0);
				if (activeSlot != hoverText) {
					activeSlot = hoverText;
				}
			}
			break;
		}
		case 119:
			// FIRE on a card's hotspot turns the selected card.
			if (!replaying) {
				flipSelectedCard();
			}
			break;
		case 120:
			if (!replaying) {
				enterMenu();
			}
			break;
		case 121:
			if (!replaying) {
				leaveMenu();
			}
			break;
		case 122: {
			// The first argument is skipped, and only the second is used as the marker id.
			pos += 2;
			short markerId = (short) readShort(data, pos);
			if (!replaying) {
				// This toggles the marker: an existing marker is removed and its slot freed,
				// otherwise a new one is added to the first free of the 25 slots.
				if (hasSlotFlag(12, markerId, 16384)) {
					clearSlotFlag(12, markerId, 16384);
					for (int i = 0; i < 25; i++) {
						if (markerTypes[i] == 12 && markerIds[i] == markerId) {
							markerTypes[i] = -1;
							markerIds[i] = -1;
							// This returns straight away, so the break below only runs when the
							// marker is added.
							return length;
						}
					}
					return length;
				}
				updateSlotFlags(12, markerId, 16384, 0);
				for (int i = 0; i < 25; i++) {
					if (markerTypes[i] == -1 && markerIds[i] == -1) {
						markerTypes[i] = 12;
						markerIds[i] = markerId;
						break;
					}
				}
			}
			break;
		}
		case 123: {
			short location = (short) readShort(data, pos);
			// This overwrites dataPos with the start of the next slot, unlike case 124, which
			// appends at the current dataPos.
			dataPos = sceneArgStarts[sceneIndex + 1];
			writeInt(sceneArgs, dataPos, location);
			dataPos += 4;
			pushScene(5);
			break;
		}
		case 124: {
			short zoomType = (short) readShort(data, pos);
			if (!replaying) {
				writeShort(sceneArgs, dataPos, zoomType);
				dataPos += 2;
				pushScene(14);
			}
			break;
		}
		case 125:
			if (!replaying) {
				flagBits &= ~4;
				if (pendingEffect != -1) {
					stopAnim(pendingEffect);
					clearActorHold(pendingEffect);
					pendingEffect = -1;
				}
			}
			break;
		case 126: {
			short command = (short) readShort(data, pos);
			pos += 2;
			switchState(command, (short) readShort(data, pos));
			break;
		}
		case 127: {
			// During a replay the five arguments are never read, and the returned length still
			// skips them.
			if (replaying) {
				break;
			}
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short body = (short) readShort(data, pos);
			pos += 2;
			short iconSet = (short) readShort(data, pos);
			pos += 2;
			short iconFrame = (short) readShort(data, pos);
			if (arg2 == 0) {
				softkeyActions[0] = arg1;
				break;
			}
			if (arg2 == 1) {
				softkeyActions[1] = arg1;
				break;
			}
			if (arg2 == 2) {
				showMessage(arg1, body, iconSet, iconFrame);
				switchState(8, 0);
			}
			break;
		}
		case 128:
			sequenceStarted = true;
			pushCursorMode(289);
			fadeStepIn = 6;
			fadeStepOut = 6;
			showHud = false;
			focusedEntity = -1;
			break;
		case 129:
			startEnding();
			break;
		case 130: {
			short id = (short) readShort(data, pos);
			short index = (short) Cell.indexOfId(id);
			focusedEntity = index;
			// The scroll targets the entity's centre: its position plus half of its size
			// parameters.
			setCursorTarget(hotspotCells[currentSet][index].getAttr(2) + (hotspotCells[currentSet][index].get(3) >> 1),
					hotspotCells[currentSet][index].getAttr(3) + (hotspotCells[currentSet][index].get(4) >> 1));
			startScroll(1);
			break;
		}
		case 131: {
			short track = (short) readShort(data, pos);
			if (!replaying) {
				selectTrack(track);
			}
			break;
		}
		case 132: {
			short objectId = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			if (!replaying) {
				Cell entity = Cell.getCell(objectId);
				setCellField(entity.id, arg2);
			}
			break;
		}
		case 133: {
			short rawX = (short) readShort(data, pos);
			pos += 2;
			short rawY = (short) readShort(data, pos);
			short x = (short) (rawX * 100 * 176 / 240 / 100);
			short y = (short) (rawY * 100 * 176 / 240 / 100);
			if (!replaying) {
				setCursorTarget(x, y);
				// When an entity is being followed the scroll uses mode 2, otherwise mode 1.
				startScroll(followTarget != -1 ? 2 : 1);
			}
			break;
		}
		case 134: {
			// A skip is requested only after the sequence from case 128 has started and
			// hasFinished reports true.
			if (sequenceStarted && hasFinished()) {
				scriptsPaused = true;
			}
			short rawX = (short) readShort(data, pos);
			pos += 2;
			short rawY = (short) readShort(data, pos);
			// X stays unchanged (176 / 176) while y is scaled from 204 to 195 rows, for example
			// 204 becomes 195 and 102 becomes 97.
			int x = rawX * 176 / 176;
			int y = rawY * 195 / 204;
			if (!replaying) {
				placeCursor(x, y);
			}
			break;
		}
		case 135:
			clearBoardStats();
			break;
		case 136: {
			short command = (short) readShort(data, pos);
			pos += 2;
			// The second argument is a 4 byte int, not a short.
			int commandFlags = readI32LE(data, pos);
			if (!replaying) {
				processCommand(command, commandFlags);
			}
			break;
		}
		case 137:
			if (!replaying) {
				enqueueOp(272);
			}
			break;
		case 138: {
			short screen = (short) readShort(data, pos);
			pos += 2;
			short first = (short) readShort(data, pos);
			pos += 2;
			short last = (short) readShort(data, pos);
			pos += 2;
			short show = (short) readShort(data, pos);
			if (show == 1) {
				showSlotRange(screen, first, last);
				break;
			}
			hideSlotRange(screen, first, last);
			break;
		}
		case 139: {
			short group = (short) readShort(data, pos);
			pos += 2;
			short cell = (short) readShort(data, pos);
			if (!replaying) {
				setZoomTarget(group, cell);
			}
			break;
		}
		case 140:
			if (!replaying) {
				clearHudLabel();
			}
			break;
		case 147:
			saveLevelSections();
			break;
		case 148:
			loadLevelSections();
			break;
		case 149: {
			short record = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			pos += 2;
			short arg4 = (short) readShort(data, pos);
			pos += 2;
			short arg5 = (short) readShort(data, pos);
			// The actor's slot row comes from the high byte of its second recordTable entry, which
			// has 12 entries per actor. A zero argument is stored as -1.
			cellDefs[recordTable[record * 12 + 1] >> 8][3] = arg3 == 0 ? -1 : arg3;
			cellDefs[recordTable[record * 12 + 1] >> 8][5] = arg4 == 0 ? -1 : arg4;
			cellDefs[recordTable[record * 12 + 1] >> 8][7] = arg5 == 0 ? -1 : arg5;
			cellDefs[recordTable[record * 12 + 1] >> 8][9] = arg2;
			break;
		}
		case 150: {
			short blocker = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			// alternateLayout is recomputed over every blocker. When none remain, both items are
			// disabled and the current slot resumes.
			blockers[blocker] = state == 1;
			alternateLayout = false;
			for (int i = 0; i < blockers.length; i++) {
				alternateLayout = alternateLayout || blockers[i];
			}
			if (!alternateLayout) {
				setActorVisible(barArrowUp, false);
				setActorVisible(barArrowDown, false);
				hideSlot(windowTypes[sceneIndex], 1);
			}
			blockersChanged = true;
			break;
		}
		case 151:
			// This flag is cleared only when stats[16] is 1 and at least two levels are
			// cleared.
			if (stats[16] == 1 && getProgressLevel() >= 2) {
				flagBits &= ~4;
			}
			updateTileCounts();
			resetHud();
			switchState(8, 0);
			break;
		case 154: {
			short objectId = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			if (!replaying) {
				Cell entity = Cell.getCell(objectId);
				entity.setAnimation(state);
				if (entity.type == 4) {
					// For an entity of type 4 the map variant follows the new state, but only if
					// the current map has a tile set. The tile offsets are recomputed either way.
					if (tileSets[currentSet] != null) {
						entityList[currentSet].setValue(3, state);
						tileSets[currentSet].setPalette(state);
					}
					updateTileOffsets();
				}
			}
			break;
		}
		case 155: {
			short worldX = (short) readShort(data, pos);
			pos += 2;
			short worldY = (short) readShort(data, pos);
			pos += 2;
			short text = (short) readShort(data, pos);
			if (!replaying) {
				// World coordinates are turned into screen coordinates relative to the centre of
				// the view.
				label[0] = (short) (worldX - cameraX + (viewWidth >> 1) + viewX);
				label[1] = (short) (worldY - cameraY + (viewHeight >> 1) + boundsTop);
				label[2] = text;
				labelVisible = true;
			}
			break;
		}
		case 156:
			if (!replaying) {
				labelVisible = false;
			}
			break;
		case 157: {
			short objectId = (short) readShort(data, pos);
			pos += 2;
			short state = (short) readShort(data, pos);
			Cell entity = Cell.getCell(objectId);
			entity.setAttribute(6, state);
			break;
		}
		case 158:
			if (!replaying) {
				enqueueOp(271);
			}
			break;
		case 159: {
			short[] codes = new short[2];
			short command = (short) readShort(data, pos);
			pos += 2;
			codes[0] = (short) readShort(data, pos);
			pos += 2;
			codes[1] = (short) readShort(data, pos);
			pos += 2;
			short digitEntityId = (short) readShort(data, pos);
			pos += 2;
			short panelEntityId = (short) readShort(data, pos);
			pos += 2;
			short x = (short) readShort(data, pos);
			pos += 2;
			short y = (short) readShort(data, pos);
			pos += 2;
			short width = (short) readShort(data, pos);
			pos += 2;
			short height = (short) readShort(data, pos);
			puzzleActive = true;
			digitCount = 0;
			puzzleStep = 0;
			puzzleTimer = 0;
			puzzleX = x;
			puzzleY = y;
			puzzleWidth = width;
			puzzleHeight = height;
			// split each four digit code into its decimal digits
			for (int i = 0; i < 2; i++) {
				// For example, code 1234 gives the digits 1, 2, 3 and 4 at puzzlePositions[i*4] to
				// [i*4+3].
				puzzlePositions[i * 4] = (short) (codes[i] / 1000);
				puzzlePositions[i * 4 + 1] = (short) (codes[i] % 1000 / 100);
				puzzlePositions[i * 4 + 2] = (short) (codes[i] % 100 / 10);
				puzzlePositions[i * 4 + 3] = (short) (codes[i] % 10);
			}
			Cell digitEntity = Cell.getCell(digitEntityId);
			short digitFrame = digitEntity.id;
			for (int i = 0; i < 4; i++) {
				enteredDigits[i] = -1;
				// The digit frames are consecutive, starting at the digit entity's value.
				puzzleRotations[i] = digitFrame++;
			}
			Cell panelEntity = Cell.getCell(panelEntityId);
			short panelFrame = panelEntity.id;
			for (int i = 0; i < puzzleSolution.length; i++) {
				puzzleSolution[i] = panelFrame++;
			}
			processCommand(command, 0);
			puzzleShown = true;
			break;
		}
		case 160:
			stopLevel();
			if (stats[16] == 1) {
				flagBits |= 0x100;
			}
			// stats[16] holds the difficulty; its completedDifficulties entry marks that difficulty finished.
			completedDifficulties[stats[16]] = 1;
			flagBits |= 1;
			saveSection(1);
			saveSection(4);
			writeSaveData();
			endingCredits = true;
			// The credits take the location's place: its cursor and hotspot frame are disabled,
			// and the credits' leave clears the disabled bit again.
			disableCursorObjects();
			changeState(7);
			break;
		case 161: {
			handleExitItems(true, false);
			break;
		}
		case 162:
			exitRequested = true;
			break;
		default:
			break;
		}
		return length;
	}

	private static void removeAllEvents(int event) {
		// This repeats until findEvent finds no entry with this id.
		while (removeEvent(event)) {}
	}

   private static void stepScripts()
   {
      if(scriptIds == null)
         return;

      if(pendingCommand != -1)
    	  handlePendingCommand(pendingCommand);

      if(!scriptsPaused) {
         for(int ndx = 0; ndx < scriptIds.length; ++ndx) {
            if(scriptTimers[ndx] >= 0) {
               boolean done = true;
               byte[][] blocks = scriptData[ndx];
               short now = scriptTimers[ndx]++;

               for(int b = 0; b < blocks.length; ++b) {
                  Cell cell = null;
                  byte[] block = blocks[b];
                  if(scriptOffsets[ndx][b] < block.length - 2) {
                     byte blockType;
                     if((blockType = block[0]) == 2) {
                        cell = Cell.getCell(scriptCellIds[ndx][b]);
                     }

                     int pos = scriptOffsets[ndx][b];
                     short rawEnd = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                     // end of this step, scaled to timer ticks
                     short endTime = (short)(rawEnd * 32 / 12);
                     pos += 2;
                     byte eventCount = block[pos++];
                     int startEvent = 0;
                     int destX = 0;
                     int destY = 0;
                     short stop = -1;
                     if((resumePositions[ndx][b] & '\uffff') != 0) {
                        startEvent = resumePositions[ndx][b] & '\uffff';
                        pos = (resumePositions[ndx][b] & -65536) >> 16;
                        resumePositions[ndx][b] = 0;
                     }

                     for(int i = startEvent; i < eventCount; ++i) {
                        short code = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                        pos += 2;
                        int argCount;
                        if(code >= 100) {
                           // Outside a running script, code 152 starts skipping when this script
                           // already ran in the current location or flag bit 2 is clear. Code 153
                           // ends the skip. While skipping, arguments are stepped over by length
                           // only.
                           if(!replaying && code == 152 && (stageMarks[currentLocation][ndx] == 1 || (flagBits & 2) != 2)) {
                              skipping = true;
                           }

                           if(!replaying && code == 153 && skipping) {
                              skipping = false;
                           }

                           if(skipping) {
                              pos += commandLength(code);
                           } else {
                              pos += executeCommand(code, block, pos, now, endTime);
                              if(scriptsPaused && i + 1 != eventCount && !replaying) {
                                 // resume later: read position in the high half, next event in the low half
                                 resumePositions[ndx][b] = (short)pos << 16 | i + 1 & '\uffff';
                                 // The timer was post-incremented above, so it is stepped back
                                 // here. The interrupted tick then replays with the same "now"
                                 // when the cutscene clears.
                                 --scriptTimers[ndx];
                                 return;
                              }
                           }
                        } else if(skipping) {
                           pos += stepLength(code);
                        } else {
                           switch(code) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                        	   int targetX = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               int targetY = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               if(targetX == -1) {
                                  targetX = cell != null?cell.getAttr(2):cameraX;
                               }

                               if(targetY == -1) {
                                  targetY = cell != null?cell.getAttr(3):cameraY;
                               }

                               if(now <= endTime) {
                                  destX = targetX;
                                  destY = targetY;
                                  if(code == 11) {
                                	  // For code 11 the target is offset by 88 and 72. 88 is half
                                	  // of the 176-pixel camera width also used in the bounds
                                	  // checks.
                                	  destX += 88;
                                	  destY += 72;
                                  }

                                  stop = endTime;
                               }

                               // Kind 1 blocks do not jump. They move step by step after the event
                               // loop, toward destX and destY.
                               if(scriptKinds[ndx][b] == 1) {
                                  break;
                               }

                               if(blockType == 1) {
                                  setCamera(destX, destY);
                                  // The camera spans 176 pixels from cameraX. When the cursor
                                  // column falls outside it, the cursor is pulled to the camera's
                                  // left edge.
                                  if(cursorPosX < cameraX || cursorPosX > cameraX + 176) {
                                     setCursorTarget(cameraX, cursorPosY);
                                  }
                                  break;
                               }

                               // The cell is null when blockType is not 1 or 2 or its frame
                               // finds no cell; nothing is moved then.
                               if(cell != null) {
                                  cell.setAttribute(2, destX);
                                  cell.setAttribute(3, destY);
                               }
                               break;
                           case 13:
                        	   short rel = (short)(block[pos++] & 255);
                               short relativeX = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               short relativeY = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               Cell other;
                               if(now <= endTime && (other = Cell.getCell(scriptCellIds[ndx][rel])) != null) {
                                  short cx = other.getAttr(2);
                                  short cy = other.getAttr(3);
                                  destX = cx + relativeX;
                                  destY = cy + relativeY;
                                  if(other.isAnimated()) {
                                     layoutLabelAt(other.sprite, other.getAttr(5), 0);
                                     // Relative moves aim at the centre of the other cell.
                                     // Animated cells use the label bounds; static cells use their
                                     // stored width and height.
                                     destX += buttonRect[2] >> 1;
                                     destY += buttonRect[3] >> 1;
                                  } else if(other.isStatic()) {
                                     destX += other.get(3) >> 1;
                                     destY += other.get(4) >> 1;
                                  }

                                  setCursorTarget(destX, destY);
                                  stop = endTime;
                               }
                               break;
                           case 22:
                           case 32:
                           case 42:
                            // Attribute 5 is set only once the step's end time has been reached,
                            // not on earlier ticks.
                            if(endTime <= now) {
                               byte value = block[pos];
                               if(cell != null) {
                                  cell.setAttribute(5, value);
                               }
                            }

                            ++pos;
                            break;
                           case 23:
                           case 43:
                            pos += 4;
                            break;
                           case 24:
                           case 44:
                            pos += 4;
                           default:
                            break;
                           case 34:
                           case 35:
                           case 36:
                            pos += 2;
                           // Codes 34 to 36 fall through after their extra 2 bytes. All six codes
                           // then skip 2 bytes per argument.
                           case 37:
                           case 38:
                           case 39:
                            argCount = (code - 34) % 3 + 1;
                            if(argCount >= 1) {
                             pos += 2;
                            }

                            if(argCount >= 2) {
                             pos += 2;
                            }

                            if(argCount >= 3) {
                             pos += 2;
                            }
                           }
                        }
                     }

                     // The offset only advances once this step's end time is reached. Until then
                     // the same events are replayed every tick, which is what drives the gradual
                     // moves below.
                     if(endTime == now || endTime < now) {
                        scriptOffsets[ndx][b] = pos;
                     }

                     // A block counts as finished only when its offset has reached the trailing
                     // offset bytes. A pending cutscene keeps the whole script alive.
                     if(scriptOffsets[ndx][b] < block.length - 2 || scriptsPaused) {
                        done = false;
                     }

                     if(stop >= 0 && scriptKinds[ndx][b] == 1) {
                        if(blockType == 1) {
                           // Moves a fraction of the remaining distance so the target is reached
                           // exactly at tick "stop". With 90 pixels left and stop - now = 2, the
                           // step is 90 / 3 = 30. Integer division can leave a remainder until the
                           // final tick, where the divisor is 1.
                           int stepX = (destX - cameraX) / (stop - now + 1);
                           int stepY = (destY - cameraY) / (stop - now + 1);
                           cameraX += stepX;
                           cameraY += stepY;
                           setCamera(cameraX, cameraY);
                           if(cursorPosX < cameraX || cursorPosX > cameraX + 176) {
                              setCursorTarget(cameraX, cursorPosY);
                           }
                        } else if(cell != null) {
                           int stepX = (destX - cell.getAttr(2)) / (stop - now + 1);
                           int stepY = (destY - cell.getAttr(3)) / (stop - now + 1);
                           cell.setAttribute(2, cell.getAttr(2) + stepX);
                           cell.setAttribute(3, cell.getAttr(3) + stepY);
                        }
                     }
                  }
               }

               if(done) {
                  finishScript(ndx);
                  resetScriptOffsets(ndx);
                  advanceScripts();
               }
            }
         }

      }
   }

   private static void runScripts()
   {
      // This keeps stepping every script until none has a timer of 0 or more, then force-finishes
      // the rest. It can spin forever if some script never finishes.
      for(replaying = true; hasActiveScripts(); stepScripts()) {
         replaying = true;
      }

      finishAllScripts();
   }

   private static boolean advanceScripts()
   {
      // When nothing is active any more, the active script is rewound and stopped. Running it
      // again is restarted only if a script was running at that point.
      if(!hasActiveScripts() && queuedScript >= 0) {
         resetScriptOffsets(queuedScript);
         boolean wasReplaying = replaying;
         startScript(queuedScript);

         queuedScript = -1;
         if(wasReplaying) {
            runScripts();
         }

         return true;
      } else {
         runTriggers(triggerTable, -1, -1);
         return false;
      }
   }

   private static void finishScript(int script)
   {
      // This marks the script as played for the loaded location. That later makes code 152 skip it.
      stageMarks[loadedLocation][script] = 1;
      scriptTimers[script] = -2;
      if(queuedScript == -1) {
         replaying = false;
      }

      resetPending();
      // Save data is written only when there are objects for the current set. currentLocation is
      // switched temporarily so the save reflects the loaded location, and mode 1 never writes.
      if(allCells != null) {
         if(allCells[currentSet] != null) {
            int savedLocation = currentLocation;
            currentLocation = loadedLocation;
            saveLevelSections();
            if(mode != 1) {
               writeSaveData();
            }

            currentLocation = savedLocation;
         }
      }
   }

   private static boolean shouldWait()
   {
      if(scriptsPaused) {
         return false;
      } else {
         return hasActiveScripts();
      }
   }

   private static void resetPending()
   {
      pendingCommand = -1;
      pendingTarget = -1;
      // This test always passes, since pendingCommand was just set to -1, so scriptsPaused is always
      // cleared.
      if(pendingCommand == -1) {
         scriptsPaused = false;
      }

   }

   private static void finishAllScripts()
   {
      if(scriptData != null) {
         for(int i = 0; i < scriptIds.length; ++i) {
            if(scriptTimers[i] >= 0) {
               finishScript(i);
            }
         }

      }
   }

   private static void switchState(int command, int target)
   {
      // A pending command that arrives while scripts are active pauses them until it is handled.
      if(shouldWait()) {
         scriptsPaused = true;
      }

      pendingCommand = command;
      pendingTarget = target;
   }

   private static void handlePendingCommand(int command)
   {
      
      int op = -1;


      switch(command) {
      case 0:
         if(isIdle()) {
            resetPending();
         }
         break;
      case 1:
         op = 17;
         if(findEvent(17) >= 0) {
            setSoftKeys(rightKeyEntry, 0);
         } else {
            setSoftKeys(rightKeyEntry, 14);
         }
         break;
      case 2:
         op = 13;
         break;
      case 3:
         op = 10;
         break;
      case 4:
         resetPending();
         break;
      case 5:
         op = 12;
         break;
      case 6:
         op = 5;
         break;
      case 7:
         resetPending();
         break;
      case 8:
         op = 17;
         break;
      case 9:
         op = 7;
      }

      // Commands that map to an op are queued while a script runs. When the op fails to run, the
      // pending command stays for the next tick. Commands with no op stay pending only outside a
      // running script.
      if(op != -1) {
         if(replaying) {
            enqueueOp(op);
         }

         if(!removeEvent(op)) {
            return;
         }
      } else if(!replaying) {
         return;
      }

      resetPending();
   }

    // A condition packs a type (top 4 bits), an expected value (12 bits) and an id (low 16 bits).
    private static boolean checkCondition(int condition) {
        // Example: type 1, expected 5, id 3 packs to 0x10050003, as packCondition builds it.
        int type = (condition & 0xf0000000) >> 28;
        int expected = (condition & 0xfff0000) >> 16;
        int id = (condition & 0xffff) >> 0;
        int value = -1;
        switch (type) {
            case 1:
                // Type 1 compares a record's value, capped at expected, so for limit 8 or 4 the
                // check passes once the value reaches the limit.
                value = capValue(getRecordValue(id), expected);
                break;
            case 2:
                value = getPairValue(id);
                break;
            case 3:
                // Type 3 passes only when every bit of expected is set in flagBits.
                if ((flagBits & expected) == expected) {
                    return true;
                }
                return false;
            case 4:
                {
                    Cell cell;
                    if ((cell = Cell.getCell(id)) != null) {
                        // A missing object gives -1, so it can only match an expected value of -1,
                        // which 12 bits cannot hold.
                        value = cell.getAttr(6);
                        break;
                    }
                    value = -1;
                    break;
                }
            case 5:
            case 6:
                {
                    // The id's high byte picks the record and its low byte picks a bit; type 5
                    // reads the bitset at shorts 2 and up, type 6 the one at shorts 7 and up, with
                    // 16 bits per short.
                    int record = id >> 8;
                    int bit = id & 0xff;
                    if (type == 5) {
                        value = (recordTable[record * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                        break;
                    }
                    value = (recordTable[record * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                    break;
                }
            case 7:
                // Type 7 with an id above 0 also requires the current step of modeSequence to
                // equal the id.
                if (id > 0) {
                    if (expected == currentMode && id == modeSequence[modeStep]) {
                        return true;
                    }
                    return false;
                }
                if (expected == currentMode) {
                    return true;
                }
                return false;
            default:
                break;
        }
        if (value == expected) {
            return true;
        }
        return false;
    }

    // Caps the value at the limit for the limits 32, 8 and 4.
    private static int capValue(int value, int limit) {
        // With limit 32 the value is returned as it is; with 8 or 4, anything at or above the
        // limit becomes the limit.
        if (limit == 32) {
            if (value == 32) {
                return 32;
            }
        } else if (limit == 8) {
            if (value >= 8) {
                return 8;
            }
        } else if (limit == 4 && value >= 4) {
            return 4;
        }
        return value;
    }

    // Each trigger row holds its conditions, then an object index and an event id.
    private static void runTriggers(int[][] triggers, int changedCondition, int onlyIndex) {
        if (triggers == null) {
            return;
        }
        int length = triggers.length;
        // A changed condition of -1 makes every trigger count as affected.
        boolean affected = changedCondition == -1;
        int first = 0;
        int last = length - 1;
        if (onlyIndex >= 0) {
            first = onlyIndex;
            last = onlyIndex;
        }
        for (int i = first; i <= last; i++) {
            int objectSlot;
            // The last two entries of a row are the object index and the event id; everything
            // before them is a condition.
            int conditionCount = objectSlot = triggers[i].length - 2;
            boolean allMet = true;
            // A trigger whose object is not active never fires, whatever its conditions.
            if (triggerCells[currentSet][triggers[i][objectSlot + 0]].isActive()) {
                for (int j = 0; j < conditionCount; j++) {
                    if (!checkCondition(triggers[i][j])) {
                        allMet = false;
                        break;
                    }
                    // The mask compares only type and id, so a change of the expected value still
                    // counts as the same condition.
                    if ((changedCondition & 0xf000ffff) == (triggers[i][j] & 0xf000ffff)) {
                        affected = true;
                    }
                }
            } else {
                allMet = false;
            }
            // Only one event runs at a time, so a later matching trigger in the same pass is
            // skipped while the first one's event is running.
            if (allMet && affected && !hasActiveScripts()) {
                requestScript(triggers[i][objectSlot + 1]);
            }
        }
    }

    // Bit 0x1000 of the cursor mode marks the toggle objects as disabled.
    private static void disableCursorObjects() {
        if (!locked) {
            for (int i = 0; i < cursorSlots.length; i++) {
                setActorVisible(cursorSlots[i], false);
            }
            cursorMode |= 0x1000;
        }
    }

    private static void enableCursorObjects() {
        if (!locked && !inputBlocked) {
            // Only the first two toggle objects are enabled again, while disabling covers the
            // whole array.
            for (int i = 0; i <= 1; i++) {
                clearCursorAction();
                setActorVisible(cursorSlots[i], true);
            }
            cursorMode &= ~0x1000;
        }
    }

    private static boolean setSlotIfChanged(int slotIndex, int targetVal)
    {
        int base = slotIndex * 8;
        // Records are eight shorts wide and the value lives in field 0; the return reports whether
        // anything changed.
        if(levelInfo[base + 0] != targetVal)
        {
            levelInfo[base + 0] = (short)targetVal;
        	return true;
        } else
        {
            return false;
        }
    }

    private static boolean setRecordLowByte(int recordIndex, int newLow)
    {
        short oldValue = entryTable[recordIndex + 0];
        // Only the low byte is replaced; the upper bits of the stored entry stay as they were.
        entryTable[recordIndex + 0] &= 0xFFFFFF00;
        entryTable[recordIndex + 0] |= newLow;
        // The full old short is compared with the new low byte, so an entry with any upper bits
        // set always reports a change.
        if(oldValue != newLow)
        {
        	return true;
        } else
        {
            return false;
        }
    }

    public static void setCellAttribute(int index, int attr, int element)
    {
    	if(allCells[currentSet][index].getAttr(6) != attr)
    	{
    		allCells[currentSet][index].setAttribute(6, attr);
    		int condition = packCondition(4, attr, element);
    		runTriggers(triggerTable, condition, -1);
    	}
    }

    private static void setCellField(int cell, int newVal)
    {
    	allCells[currentSet][cell].setValue(5, newVal);
    }

    private static void setCellValue(int cell, int value, int level)
    {
    	if(allCells[currentSet][cell].getAttr(6) != value)
    	{
    		allCells[currentSet][cell].setAttribute(6, value);
    		int condition = packCondition(4, value, level);
    		runTriggers(triggerTable, condition, -1);
    	}
    }

    private static int exchangeRecordValue(int recordIndex, int newVal)
    {
        int base = recordIndex * 12;
        int oldValue = recordTable[base + 0];
        recordTable[base + 0] = (short)newVal;
        int condition = packCondition(1, newVal, recordIndex);
        runTriggers(triggerTable, condition, -1);
        return oldValue;
    }

	private static void setTileAttribute(int packed, int level)
    {
		// The packed argument holds the row in its high byte and the column pair in its low byte;
		// 0x0203 means row 2, pair 3.
		int row = packed >> 8;
    	int pair = 0xFF & packed;
        int column = pair * 2 + 0;
        // The level only ever goes up; a lower or equal level leaves the cell and its conditions
        // untouched.
        if((0xFF & cellDefs[row][column]) < level)
        {
            // The level lives in the low byte of the even column; the high byte is kept.
            cellDefs[row][column] &= 0xFFFFFF00;
            cellDefs[row][column] |= level;
            int condition = packCondition(2, level, packed);
            runTriggers(triggerTable, condition, -1);
            int shiftedRow = row << 8;
            // Messages are shown only for pairs past index 5 and for rows other than 0.
            if(pair > 5 && shiftedRow != 0)
                if(level == 1)
                {
                    // Row 1, which shifts to 256, gets its own message and overlay sprite; other
                    // rows get the generic message.
                    if(shiftedRow == 256)
                    {
                        if(!replaying)
							showMessage(10245, cellDefs[row][pair * 2 + 1], 134, 10);
                        if(topPanelShown && !menuOpen && !autoSave && !isSlotVisible(12,13))
                            spawnActor(buttons[6], 0, 117, 11, 10, 0, 1, false, false, -1, -1, 0, 0);
                    }
                    else if(!replaying)
                        showMessage(10243, cellDefs[row][pair * 2 + 1], 134, 12);
                    updateTileCounts();
                } else
                if(level == 2)
                {
                    if(shiftedRow == 256)
                    {
                        updateTileCounts();
                        if(!replaying)
							showMessage(10248, cellDefs[row][pair * 2 + 1], 134, 10);
                    }
                }
        }
    }

    private static boolean applyValue(int record, int oldValue, int newValue)
    {
        boolean shown = false;
        boolean changed;

        // A hit counts only when the low bytes differ and the old low byte is not 16.
        changed = (0xFF & oldValue) != (0xFF & newValue) && (0xFF & oldValue) != 16;

        short name = getRecordLabel(record);
        // Records 67 to 69 and 4 to 65 take separate message rules; other records show nothing.
        if(record > 66 && record < 70)
        {
            if(changed && (0xFF & newValue & 4) == 4 && !replaying)
            {
                showMessage(10246, name, 134, 19);
                shown = true;
            }
        }
        else if(record > 3 && record < 66)
        {
            if(!changed)
                return shown;
            // Bit 4 takes precedence over bits 8 and 32.
            if((0xFF & newValue & 4) == 4)
            {
                int def = recordTable[record * 12 + 1] >> 8;
                short frame = cellDefs[def][11];
                if(!replaying)
                {
                    showMessage(10242, name, 140, frame);
                    shown = true;
                }
                if(topPanelShown && !menuOpen && !autoSave && currentLocation != 5)
                {
                    spawnActor(buttons[6], 0, 4, 13, 9, 0, 1, false, false, -1, -1, 0, 0);
                    updateItemCounts(currentLocation);
                }
                return shown;
            }
            if((0xFF & newValue & 8) == 8 && !replaying)
            {
                showMessage(10249, name, 134, 6);
                shown = true;
            } else
            if((0xFF & newValue & 32) == 32 && !replaying)
            {
                showMessage(10240, name, 134, 6);
                shown = true;
            }
        }
        return shown;
    }

	// Runs one phase of the item list menu; the phase number picks setup, teardown, update or drawing.
	private static void itemListState(int action, int phase) {
		if (phase == 2) {
			setSlotAttr(12, 4, entryTable[selectableIndices[wrapIndex(selectionTarget + itemIndex, 0, selectableCount - 1)] + 2]);
			setSlotType(12, 4, 0);
			if (activeSlot != entryTable[selectableIndices[wrapIndex(selectionTarget + itemIndex, 0, selectableCount - 1)] + 2]) {
				activeSlot = entryTable[selectableIndices[wrapIndex(selectionTarget + itemIndex, 0, selectableCount - 1)] + 2];
			}
			if (pendingScroll != 0) {
				// itemIndex is clamped, not wrapped, so the highlight cannot move past the visible
				// rows; cursorY moves by half a row (27/2 = 13 pixels per step with integer math).
				itemIndex = clampInt(itemIndex + pendingScroll, -2 - offsetY, 2 + hoverRow);
				cursorY += pendingScroll * 27 / 2;
				moveSlot(listCursorId, cursorX, cursorY);
				setSlotAttr(11, 6, entryTable[selectableIndices[wrapIndex(selectionTarget + itemIndex, 0, selectableCount - 1)] + 3]);
				highlightedId = -1;
				pendingScroll = 0;
			}
			if (removeEvent(4)) {
				setupButtons(8);
			}
			if (inputLocked) {
				holdTicks++;
			}
			if (isKeyPressed(4352)) {
				scrollBy(1);
				selectEntry(selectionTarget);
			} else if (isKeyPressed(1028)) {
				scrollBy(-1);
				selectEntry(selectionTarget);
			} else {
				if (isKeyPressed(65536) || removeEvent(9)) {
					popScene();
					return;
				}
				if (isKeyPressed(393248)) {
					inputLocked = true;
				}
				if (holdTicks > 0) {
					setupButtons(7);
					// The confirmed entry is read relative to selectionIndex, while the slot
					// attributes above use selectionTarget.
					int slotIndex = selectableIndices[wrapIndex(selectionIndex + itemIndex, 0, selectableCount - 1)];
					int selectedId = getSelectedItemId();
					short entryId = entryTable[slotIndex + 4];
					// The attempt is recorded before branching, so both a match and a miss are
					// counted.
					recordAttempt(entryId == selectedId);
					if (entryId == selectedId) {
						if (selectedIndex != -1) {
							requestScript(hotspotCells[currentSet][selectedIndex].get(8));
						}
						// On a match the item's link 8 is used only when an item is selected, then
						// operation 265 is queued and the miss count resets.
						enqueueOp(265);
						repeat = 0;
						return;
					}
					// A miss clears the lock so the next press can confirm again.
					inputLocked = false;
					holdTicks = 0;
					// The first miss always uses sound 10250; repeated misses pick one of
					// 10251..10254 from frameCounter.
					int text = 10250;
					if (repeat != 0) {
						text = 10250 + (frameCounter % 4 + 1);
					}
					openMessageBox(text, 0, -1, -1);
					repeat++;
				}
			}
			updateEffects();
			return;
		}
		if (phase == 3) {
			dirtySlots[12] |= 0x10;
			dispatchStateEvent(action, 0);
			int listSize = visibleRows;
			// The first drawn row starts 2+offsetY entries above selectionIndex and wraps, so the
			// list scrolls around its ends instead of stopping.
			int topIndex = wrapIndex(selectionIndex - 2 - offsetY, 0, selectableCount - 1);
			int highlight = selectionTarget != selectionIndex && listScrolling ? 1 : 0;
			int rowX = originX + 2;
			int rowY = originY + 11;
			// Rows are clipped to the 26-pixel-wide list body; the clip is widened after the first
			// row to include the 11-pixel top and bottom caps.
			screenGraphics.setClip(originX + 0, originY + 11, 26, 27 * visibleRows);
			int selectedId = getSelectedItemId();
			for (int r = 0; r < listSize; r++) {
				int wrapped = wrapIndex(topIndex + r, 0, selectableCount - 1);
				int slotIndex = selectableIndices[wrapped];
				short entryId = entryTable[slotIndex + 4];
				// r equals itemIndex + 2 + offsetY, the screen row of the highlighted entry. Frame
				// 2 flashes for 2 of every 21 frames on the entry matching the selected item when
				// option bit 4 is set, and also marks the locked row; frame 0 is the highlighted
				// row and frame 1 any other row.
				buttons[3].setPalette(entryId == getSelectedItemId() && frameCounter % 21 < 2 && (flagBits & 4) == 4 || inputLocked && r == -(-itemIndex + (-2 - offsetY)) ? 2
						: r == -(-itemIndex + (-2 - offsetY)) ? 0 : 1);
				buttons[3].draw(screenGraphics, 8, rowX, rowY + 0, 0, 0, 0);
				buttons[3].draw(screenGraphics, entryId, rowX, rowY + 0, 0, 0, 0);
				screenGraphics.setClip(originX + 0, originY, 26, 11 + visibleRows * 27 + 11);
				if (secondaryCursorItem != -1 && entryId == selectedId) {
					// At the list's edge rows the secondary cursor is released and cleared; on
					// other rows it follows the matching entry.
					if (r == 0 && highlight != 0 || r == listSize - 1 && highlight == 0) {
						if (secondaryCursorItem != -1) {
							stopAnim(secondaryCursorItem);
							clearActorHold(secondaryCursorItem);
							secondaryCursorItem = -1;
						}
					} else {
						moveSlot(secondaryCursorItem, originX + 6, rowY + 0 + 7);
					}
				}
				rowY += 27;
			}
			for (int r = 0; r < visibleRows; r++) {
				if (r == 0) {
					buttons[4].draw(screenGraphics, 0, originX, originY, 0, 0, 0);
				}
				if (r == visibleRows - 1) {
					buttons[4].draw(screenGraphics, 9, originX, originY + 11 + visibleRows * 27, 0, 0, 0);
				}
				buttons[4].draw(screenGraphics, 2, originX, originY + 11 + r * 27, 0, 0, 0);
			}
			// The label panel is drawn only when blockCount is 0, beside the highlighted row and
			// on the side chosen in phase 0.
			if (blockCount == 0) {
				screenGraphics.setClip(0, 0, 176, 195);
				if (menuOnLeft) {
					drawPanel(originX - 88 - 10, originY + 11 + -(-itemIndex + (-2 - offsetY)) * 27 + 6, 88, 15, -1, -1, 200, false, false, 0,
							-2236963);
					drawTileById(entryTable[selectableIndices[wrapIndex(selectionIndex + itemIndex, 0, selectableCount - 1)] + 1], originX - 88, originY + 11 + -(-itemIndex + (-2 - offsetY)) * 27 + 6, 68, 15,
							2560);
					return;
				}
				drawPanel(originX + 26 + 10, originY + 11 + -(-itemIndex + (-2 - offsetY)) * 27 + 6, 88, 15, -1, -1, 200, false, false, 0, -2236963);
				drawTileById(entryTable[selectableIndices[wrapIndex(selectionIndex + itemIndex, 0, selectableCount - 1)] + 1], originX + 26 + 20, originY + 11 + -(-itemIndex + (-2 - offsetY)) * 27 + 6, 68,
						15, 2560);
				return;
			}
		} else {
			if (phase == 0) {
				setWindow(13);
				updateSlotFlags(12, 4, FLAG_SCROLL_MODE_A, FLAG_SCROLL_MODE_A);
				pushCursorMode(1057);
				int left = cursorPosX - cameraX + (viewWidth >> 1) + viewX;
				int top = cursorPosY - cameraY + (viewHeight >> 1) + boundsTop;
				visibleRows = clampInt(selectableCount, 1, 3);
				// Integer division truncates toward zero: 1 row gives offsetY -2, 2 rows give -1,
				// 3 rows give -1; hoverRow is -2, -2 and -1. These bound itemIndex in phase 2 to
				// the range -2-offsetY .. 2+hoverRow.
				offsetY = (5 - visibleRows) / -2;
				hoverRow = (6 - visibleRows) / -2;
				int listHeight = 11 + visibleRows * 27 + 11;
				// The list sits 11 pixels right of the cursor if it fits within the 176-pixel
				// screen width, else 38 pixels to its left.
				if (left + 11 + 27 + 31 < 176) {
					left += 11;
				} else {
					left -= 38;
				}
				// Past the screen midpoint (88) the label panel goes to the left of the list;
				// otherwise it goes right, and the list is shifted left if the 88-pixel panel
				// would pass the right edge.
				if (left > 88) {
					menuOnLeft = true;
					left += 11;
				} else {
					menuOnLeft = false;
					if (left + 26 + 10 + 88 > 176) {
						left -= left + 26 + 11 + 88 - 176;
					}
				}
				// The list is centred on the cursor row and kept between y 24 and 168 minus its
				// height.
				int clampedTop = clampInt(top - (listHeight >> 1), 24, 168 - listHeight);
				originX = left;
				originY = clampedTop;
				inputLocked = false;
				holdTicks = 0;
				// selectionTarget starts equal to selectionIndex; phase 3 draws the highlight only
				// after the two differ and listScrolling is set.
				selectionTarget = selectionIndex;
				createMenuCursor();
				refreshUi();
				dirtyFlags[11] |= DIRTY_FLAG_OBJECT;
				return;
			}
			if (phase == 1) {
				if (listCursorId != -1) {
					stopAnim(listCursorId);
					clearActorHold(listCursorId);
					listCursorId = -1;
				}
				updateSlotFlags(12, 4, 512, FLAG_SCROLL_MODE_A);
				popCursorMode();
				itemIndex = 0;
				return;
			}
			if (phase == 5) {
				hideCursorSlots();
				// Applies the selected item's link 10 before the selection is finalised;
				// selectedIndex is used without a -1 check here.
				setCursor(hotspotCells[currentSet][selectedIndex].get(10), 4);
				setupButtonState(5891, 5, entityList[currentSet].get(8), entityList[currentSet].get(9));
				setupButtons(8);
				// The entry is selected again only if the highlight did not move to another entry.
				if (selectionTarget == selectionIndex || !listScrolling) {
					selectEntry(selectionIndex);
				}
				setActorVisible(listCursorId, true);
				collectActiveEntries();
				refreshUi();
				dirtyFlags[11] |= DIRTY_FLAG_OBJECT;
				return;
			}
			if (phase == 4) {
				setActorVisible(listCursorId, false);
				if (secondaryCursorItem != -1) {
					stopAnim(secondaryCursorItem);
					clearActorHold(secondaryCursorItem);
					secondaryCursorItem = -1;
				}
			}
		}
	}

    private static void createMenuCursor() {
        if (listCursorId != -1) {
            stopAnim(listCursorId);
            clearActorHold(listCursorId);
            listCursorId = -1;
        }
        // With icons the cursor sits right of the 26 pixel icon column and uses frame 2; without
        // icons it sits at the list edge with frame 3.
        cursorX = originX + 0 + 26 - 3;
        cursorY = originY + offsetY * 26 + 65 + 9;
        int frame = 2;
        if (!menuOnLeft) {
            cursorX = originX + 0 + 3;
            frame = 3;
        }
        listCursorId = spawnActor(buttons[4], 0, cursorX, cursorY, frame, 0, 2, false, false, -1, -1, 0, 0);
        setSpriteTarget(listCursorId, 2);
    }

    private static void selectEntry(int selection) {
        selectionIndex = selection;
        selectionTarget = selectionIndex;
        listScrolling = false;
        setActorVisible(listCursorId, true);
        if (secondaryCursorItem != -1) {
            stopAnim(secondaryCursorItem);
            clearActorHold(secondaryCursorItem);
            secondaryCursorItem = -1;
        }
        // The target is clamped into the active entries, and the value at offset 3 of that entry
        // is shown in panel 11 slot 6. An empty list gives a range of 0 to -1.
        setSlotAttr(11, 6, entryTable[selectableIndices[clampInt(selectionTarget + itemIndex, 0, selectableCount - 1)] + 3]);
        highlightedId = -1;
    }

    private static void scrollBy(int direction) {
        if (inputLocked) {
            return;
        }
        // Inside the visible rows the cursor moves by half of a 27 pixel row; at an edge the list
        // scrolls instead by moving the target one entry, clamped to the active range.
        if (cursorY + direction * 27 > originY + 10 && cursorY + direction * 27 < originY + 10 + visibleRows * 27) {
            cursorY += direction * 27 / 2;
            pendingScroll = direction;
            listScrolling = false;
            moveSlot(listCursorId, cursorX, cursorY);
        } else {
            pendingScroll = 0;
            selectionTarget = clampInt(selectionIndex + direction, 0, selectableCount - 1);
            listScrolling = true;
        }
        hoverIndex = -1;
        if (selectionTarget != selectionIndex && listScrolling) {
            int arrowY;
            int arrowFrame;
            // The arrow goes at the top with frame 0 unless the target is the next entry, in which
            // case it goes below the header, the list area and the footer with frame 1.
            if (selectionTarget != clampInt(selectionIndex + 1, 0, selectableCount - 1)) {
                arrowY = 3;
                arrowFrame = 0;
            } else {
                arrowY = 146 + offsetY * 26 + hoverRow * 26 + 3;
                arrowFrame = 1;
            }
            spawnActor(buttons[4], 0, originX + 9, originY + arrowY, arrowFrame, 0, 1, false, false, -1, -1, 0, 0);
            setSpriteTarget(listCursorId, 2);
        }
    }

   private static void setSpriteTarget(short slot, int target)
   {
      // Negative slots, such as the -1 from findSpriteIndex, are ignored.
      if(slot < 0) {
         return;
      }

      actorClipAreas[slot] = (byte)target;
   }

    private static int getSelectedItemId()
    {
        short itemId = -1;
        if(selectedIndex != -1)
        {
            int i = selectedIndex;
            if(hotspotCells[currentSet][i].get(8) != -1)
            {
                int offset = hotspotCells[currentSet][i].get(6) * 6;
                itemId = entryTable[offset + 4];
            }
        }
        return itemId;
    }

    private static void recordAttempt(boolean isCorrect)
    {
        if(isCorrect)
        {
            stats[4]++;
        }
        stats[5]++;
    }

    private static void openMessageBox(int text, int style, int portraitSet, int portraitFrame)
    {
        // Writes five 4-byte fields starting at the offset of the next level entry; the fourth is
        // fixed at 165.
        dataPos = sceneArgStarts[sceneIndex + 1];
        writeInt(sceneArgs, dataPos, text);
        dataPos += 4;
        writeInt(sceneArgs, dataPos, style);
        dataPos += 4;
        writeInt(sceneArgs, dataPos, portraitSet);
        dataPos += 4;
        writeInt(sceneArgs, dataPos, 165);
        dataPos += 4;
        writeInt(sceneArgs, dataPos, portraitFrame);
        dataPos += 4;
        pushScene(0);
    }

    /**
     * State 0, a message over the state below. openMessageBox leaves five ints: the text, its
     * style, the portrait set (-1 none), the box width and the portrait frame (-1 none). The box is a
     * dialog without a menu: it opens, and FIRE closes it.
     */
    private static void handleScene0(int index, int phase) {
        if (phase == 0) {
            dataPos = sceneArgStarts[index];
            int base = dialogDepth * 14;
            System.arraycopy(recordTemplates, 0, dialogStack, base, 14);
            dialogStack[base + 0] = (short) readInt(sceneArgs, dataPos);
            dataPos += 4;
            dialogStack[base + 4] |= (short) readInt(sceneArgs, dataPos);
            dataPos += 4;
            int portrait = readInt(sceneArgs, dataPos);
            dataPos += 4;
            dialogStack[base + 9] = (short) readInt(sceneArgs, dataPos);
            dataPos += 4;
            int frame = readInt(sceneArgs, dataPos);
            dataPos += 4;
            if (portrait != -1) {
                dialogStack[base + 2] = (short) portrait;
            }
            if (frame != -1) {
                dialogStack[base + 3] = (short) frame;
            }
        }
        dialogState(index, phase);
    }

    /** Asks for the whole screen of the state on top to be drawn again. */
    private static void refreshUi() {
        refreshLayout(sceneIndex);
    }

	private static void zoomViewState(int action) {
		if (action == 2) {
			if (tracking) {
				updateCursor();
				int step;
				// Tracks the furthest cursor distance from the view edge: vertical in mode 4,
				// horizontal otherwise. revealExtent only grows, and it sets the viewport size
				// drawn in action 3.
				if (mode == 4 ? (step = cursorPosY - getViewTop()) > revealExtent : (step = cursorPosX - getViewLeft()) > revealExtent) {
					revealExtent = step;
				}
			}
			processAction();
			if (removeEvent(4)) {
				// Mode 3 uses frame 0 and clears confirmation; every other mode uses frame 1.
				int animation = 1;
				if (mode == 4) {
					animation = 1;
				}
				if (mode == 3) {
					animation = 0;
					confirmed = false;
				}
				if (mode == 1) {
					animation = 1;
				}
				tracking = true;
				showButton(0, animation, 2, 0);
			}
			if (revealDone && mode == 4) {
				showButton(0, 2, 2, 0);
				showButton(1, 3, 2, 0);
				moveSlot(cursorSlots[0], cursorPosX, cursorPosY - cameraY + (viewHeight >> 1) + boundsTop + revealTop);
				moveSlot(cursorSlots[1], cursorPosX, cursorPosY - cameraY + (viewHeight >> 1) + boundsTop + revealBottom);
			}
			if (!revealDone && (removeEvent(3) || revealing)) {
				if (!revealing) {
					revealTop = 0;
					revealBottom = 0;
					showButton(0, 2, 2, 0);
					showButton(1, 3, 2, 0);
					revealing = true;
					// The low 4 bits of cursorMode hold a sub-state; they are cleared before 1 is
					// set.
					cursorMode &= ~0xf;
					cursorMode |= 1;
				} else {
					// pending counts the edges still moving. Each step opens the top and bottom by
					// 6 pixels until they reach their limits; once both stop and a hide command is
					// waiting, that command runs once and the reveal ends.
					int pending = 2;
					int topLimit = boundsTop - 9 - cursorPosY;
					int bottomLimit = boundsTop + viewHeight - 46 - cursorPosY;
					int newTop;
					if (revealTop - 6 > topLimit) {
						newTop = revealTop - 6;
					} else {
						pending--;
						newTop = topLimit;
					}
					revealTop = newTop;
					int newBottom;
					if (revealBottom + 6 < bottomLimit) {
						newBottom = revealBottom + 6;
					} else {
						pending--;
						newBottom = bottomLimit;
					}
					revealBottom = newBottom;
					moveSlot(cursorSlots[0], cursorPosX, cursorPosY - cameraY + (viewHeight >> 1) + boundsTop + revealTop);
					moveSlot(cursorSlots[1], cursorPosX, cursorPosY - cameraY + (viewHeight >> 1) + boundsTop + revealBottom);
					if (pending <= 0 && hideMoveCommand > -1) {
						requestScript(hideMoveCommand);
						hideMoveCommand = -1;
						revealing = false;
						revealDone = true;
					}
				}
			}
			stepScripts();
			// The scene continues unless command 15 fires, the back key is held while input is not
			// blocked, or exit keys are held with confirmExits set; Cell flag 16 forces it to
			// continue anyway.
			if (!removeEvent(15) && (!isKeyPressed(65536) || shouldWait()) && (!confirmExits || !isKeyPressed(262176)) || Cell.isFlagged(16)) {
				if (mode == 3) {
					if (isKeyPressed(262176)) {
						confirmed = true;
						idleTicks = 0;
						showButton(0, 2, 3, 260);
					}
					if (!confirmed) {
						int nextBlink;
						if (isIdle()) {
							// After 26 idle ticks the prompt switches to frame 1 once; any
							// activity after that restores frame 0 and resets the counter.
							if (idleTicks == 26) {
								showButton(0, 1, 2, 0);
							}
							nextBlink = idleTicks + 1;
						} else {
							if (idleTicks > 26) {
								showButton(0, 0, 2, 0);
							}
							nextBlink = 0;
						}
						idleTicks = nextBlink;
					}
				}
				updateEffects();
				return;
			}
			// Mode 1 pushed an extra state, so it pops twice.
			if (mode == 1) {
				popScene();
			}
			popScene();
			revealTop = 0;
			revealBottom = 0;
			return;
		}
		if (action == 3) {
			drawScene();
			if (bottomBarShown) {
				drawWindow(11, 0, 0);
			}
			setClipForRegion(overlayGraphics, 2);
			overlayGraphics.drawImage(bufferImage, 0, 24, Graphics.TOP | Graphics.LEFT);
			int vx;
			int vy;
			int vw;
			int vh;
			if (mode == 4) {
				vx = viewX;
				vy = boundsTop;
				vw = viewWidth;
				vh = revealExtent;
			} else {
				vx = viewX;
				vy = boundsTop;
				vw = revealExtent;
				vh = viewHeight;
			}
			setClipRegion(vx, vy, vw, vh);
			if (targetGroup != -1) {
				setClipRegion(viewX, boundsTop, viewWidth, viewHeight);
				setClipForRegion(overlayGraphics, 2);
				drawTargetBox(savedSecondaryLayer);
				drawSavedLayer();
			}
			if (mode == 4) {
				// In mode 4, state bit 0x1000 hides the view until the reveal finishes; otherwise
				// the band around cursorPosY is drawn clear and the areas above and below it are
				// tinted.
				if ((cursorMode & 0x1000) == 4096 && !revealDone) {
					setClipRegion(0, 0, 0, 0);
				} else {
					setClipRegion(viewX, clampInt(cursorPosY - (cursorExtentH >> 1) - getViewTop() + boundsTop + revealTop, boundsTop, boundsTop + viewHeight), viewWidth, cursorExtentH - revealTop + revealBottom);
					fillRgbRect(127, -16744320, viewX, boundsTop + 10, viewWidth, cursorPosY - getViewTop() - (cursorExtentH >> 1), overlayGraphics);
					fillRgbRect(127, -16744320, viewX, boundsTop + (cursorPosY - getViewTop()) + (cursorExtentH >> 1), viewWidth, viewHeight - 7 - (cursorPosY - getViewTop()) - (cursorExtentH >> 1), overlayGraphics);
					overlayGraphics.setClip(viewX, cursorPosY - (cursorExtentH >> 1) - getViewTop() + boundsTop + revealTop, viewWidth, cursorExtentH - revealTop + revealBottom);
					drawStyledRect(viewX, cursorPosY - (cursorExtentH >> 1) - getViewTop() + boundsTop + revealTop, viewWidth, cursorExtentH - revealTop + revealBottom, 0, 1);
				}
			}
			drawLayerAt(0);
			return;
		}
		if (action == 0) {
			popupSprite = null;
			revealExtent = 0;
			tracking = false;
			revealDone = false;
			confirmExits = false;
			// The popup type is the first short at this script's offset; dataPos moves past it.
			dataPos = sceneArgStarts[sceneIndex];
			short type = (short) readShort(sceneArgs, dataPos);
			dataPos += 2;
			if (targetGroup != -1) {
				Cell cell = Cell.findCell(null, targetGroup);
				int[] bounds = new int[4];
				int found = 0;
				if (targetCell == -1) {
					// With no target cell, the bounds are the union over all visible, enabled
					// cells of the group; the first match seeds the box.
					for (; cell != null; cell = Cell.findCell(cell, targetGroup)) {
						if (cell.isActive() && cell.isEnabled()) {
							layoutLabelAt(cell.sprite, cell.getAttr(5), 0);
							if (found == 0) {
								bounds[0] = cell.getAttr(2);
								bounds[1] = cell.getAttr(3);
								bounds[2] = buttonRect[2];
								bounds[3] = buttonRect[3];
							} else {
								// the far edges of both, then the nearer origin
								int right = Math.max(bounds[0] + bounds[2], cell.getAttr(2) + buttonRect[2]);
								int bottom = Math.max(bounds[1] + bounds[3], cell.getAttr(3) + buttonRect[3]);
								if (bounds[0] > cell.getAttr(2)) {
									bounds[0] = cell.getAttr(2);
								}
								if (bounds[1] > cell.getAttr(3)) {
									bounds[1] = cell.getAttr(3);
								}
								bounds[2] = right - bounds[0];
								bounds[3] = bottom - bounds[1];
							}
							found = 1;
						}
					}
				} else {
					int linked;
					if (targetCell != -1 && (linked = hotspotCells[currentSet][targetCell].linkIndex) != -1) {
						Cell linkedCell = hotspotCells[currentSet][linked];
						bounds[0] = linkedCell.getAttr(2);
						bounds[1] = linkedCell.getAttr(3);
						bounds[2] = linkedCell.get(3);
						bounds[3] = linkedCell.get(4);
						found = 1;
						// Type 10 marks the target item with flag 2; action 1 clears it again.
						if (type == 10) {
							hotspotCells[currentSet][targetCell].flags |= 2;
						}
					}
				}
				bounds[0] += 0;
				// Adds 24 to move from window coordinates to screen coordinates, matching the -24
				// offsets used elsewhere.
				bounds[1] += 24;
				if (found != 0) {
					int bx;
					int by;
					int bw;
					int bh;
					// Type 7 pads the box 7 pixels above and below.
					if (type == 7) {
						bx = bounds[0];
						by = bounds[1] - 7;
						bw = bounds[2];
						bh = bounds[3] + 14;
					} else {
						bx = bounds[0];
						by = bounds[1];
						bw = bounds[2];
						bh = bounds[3];
					}
					setTargetBox(bx, by, bw, bh);
				}
			} else {
				clearTargetBox();
				clearTargetMarks(-1);
			}
			removeAllEvents(4);
			removeAllEvents(15);
			Sprite labelSprite;
			int labelAnim;
			int labelFrame;
			// Popup types map to modes: 6 gives 2, 10 gives 3, 1 gives 1, and any other gives 4.
			// Each saves the current layers so action 1 can restore them.
			if (type == 6) {
				popupSprite = buttons[8];
				mode = 2;
				fillRgbRect(127, -12320666, viewX, boundsTop - 24, viewWidth, viewHeight, bufferImageGraphics);
				layerStyle = (flagBits & 8) == 8 ? 19 : 3;
				savedTargetType = targetType;
				targetType = 2;
				savedSecondaryLayer = secondaryLayer;
				secondaryLayer = 2;
				labelSprite = popupSprite;
				labelAnim = -1;
				labelFrame = 5;
			} else if (type == 10) {
				popupSprite = buttons[9];
				mode = 3;
				layerStyle = (flagBits & 8) == 8 ? 19 : 3;
				savedTargetType = targetType;
				targetType = 13;
				savedSecondaryLayer = secondaryLayer;
				secondaryLayer = 13;
				tracking = true;
				confirmed = false;
				idleTicks = 0;
				labelSprite = popupSprite;
				labelAnim = -1;
				labelFrame = 13;
			} else {
				if (type == 1) {
					popupSprite = buttons[7];
					mode = 1;
					layerStyle = (flagBits & 8) == 8 ? 19 : 3;
					savedTargetType = targetType;
					targetType = 1;
					savedSecondaryLayer = secondaryLayer;
					secondaryLayer = 1;
				} else {
					popupSprite = buttons[10];
					mode = 4;
					layerStyle = (flagBits & 8) == 8 ? 19 : 3;
					savedTargetType = targetType;
					targetType = 3;
					savedSecondaryLayer = secondaryLayer;
					secondaryLayer = 3;
					hideMoveCommand = -1;
				}
				labelSprite = popupSprite;
				labelAnim = -1;
				labelFrame = 0;
			}
			layoutLabelAt(labelSprite, labelAnim, labelFrame);
			resetCursorSlots();
			resetCursorMode();
			setCursorSlotsVisible(2, cursorSlots.length, false);
			int lx;
			int ly;
			if (mode == 4) {
				lx = getViewLeft() - 0;
				ly = boundsTop - 24 + 4 + (buttonRect[3] >> 1);
			} else if (mode == 3) {
				lx = getViewLeft() + (viewWidth - buttonRect[2] >> 1);
				ly = boundsTop - 24 + (viewHeight - buttonRect[3] >> 1);
			} else {
				lx = getViewLeft() + (buttonRect[2] >> 1);
				ly = boundsTop - 24;
			}
			moveCursorTo(lx, ly);
			setCursorExtent(buttonRect[2], buttonRect[3]);
			if (mode == 3) {
				showButton(0, 0, 2, 0);
				return;
			}
			showButton(0, 0, 1, 260);
			return;
		}
		if (action == 1) {
			if (targetCell != -1 && hotspotCells[currentSet][targetCell].linkIndex != -1) {
				hotspotCells[currentSet][targetCell].flags &= ~2;
			}
			if (targetGroup != -1 && mode == 2) {
				for (int i = 0; i < sceneryCells[currentSet].length; i++) {
					Cell cell;
					if ((cell = sceneryCells[currentSet][i]).get(4) == targetGroup) {
						cell.setLayer(0);
					}
				}
			}
			popupSprite = null;
			tracking = false;
			mode = 0;
			scrollStart = 0;
			scrollMax = -1;
			resetCursorSlots();
			resetCursorMode();
			clearLayers();
			// Layers are restored only when a target group saved them; otherwise the primary layer
			// is saved and set to 0.
			if (targetGroup != -1) {
				targetType = savedTargetType;
				secondaryLayer = savedSecondaryLayer;
			} else {
				layerStyle = (flagBits & 8) == 8 ? 19 : 3;
				savedTargetType = targetType;
				targetType = 0;
			}
			updateTileOffsets();
			revealTop = 0;
			revealBottom = 0;
			revealing = false;
			tracking = false;
			mode = 0;
			return;
		}
		if (action == 5) {
			int endX;
			if (mode == 4) {
				// Modes 3 and 4 scroll from -10 to mapWidth; the others scroll across the visible
				// view width.
				scrollStart = -10;
				endX = mapWidth;
			} else if (mode == 3) {
				scrollStart = -10;
				endX = mapWidth;
			} else {
				scrollStart = getViewLeft();
				endX = getViewLeft() + viewWidth;
			}
			scrollMax = endX;
			pushCursorMode(mode == 1 ? 1634 : mode == 4 ? 1639 : mode == 3 ? 1634 : 1638);
			hideCursorSlots();
			if (revealDone && mode == 4) {
				cursorMode &= ~0xf;
				cursorMode |= 1;
			}
			repaintAll();
			refreshUi();
			setSoftKeys(3, 0);
			clearActorHold(cursorSlots[0]);
			return;
		}
		if (action == 4) {
			popCursorMode();
			if (cursorSlots[0] >= 0) {
				actorFlags[cursorSlots[0]] |= 4;
			}
		}
	}

	private static void showButton(int slot, int animation, int loopMode, int endEvent) {
		setCursorSlot(popupSprite, slot, animation, loopMode, endEvent);
		setSpriteTarget(cursorSlots[slot], 1);
	}

	private static boolean drawSavedLayer() {
		if (targetGroup != -1) {
			drawLayer(layerStyle, savedSecondaryLayer, true, 0);
			return true;
		}
		return false;
	}

    // Marks the screen rectangle x, y, w, h as the zoom view's target box, which drawTargetBox frames.
    private static void setTargetBox(int x, int y, int w, int h) {
        targetBox[0] = x;
        targetBox[1] = y;
        targetBox[2] = w;
        targetBox[3] = h;
    }

    // The zoom view has no target box (width and height 0).
    private static void clearTargetBox() {
        targetBox[0] = 0;
        targetBox[1] = 0;
        targetBox[2] = 0;
        targetBox[3] = 0;
    }

    // Clears the target mark (Cell.flags bit 2) of hotspot index of the current set, or of every hotspot for -1.
    private static void clearTargetMarks(int index) {
        for (int i = 0; i < hotspotCells[currentSet].length; i++) {
            if (index == -1 || index == i) {
                hotspotCells[currentSet][i].flags &= ~2;
            }
        }
    }

    // Frames the target box in white over the view, before drawSavedLayer draws the objects of draw layer layer over it.
    private static void drawTargetBox(int layer) {
        if (targetBox[2] <= 0 || targetBox[3] <= 0) {
            return;
        }
        overlayGraphics.setColor(0xFFFFFF);
        overlayGraphics.drawRect(targetBox[0], targetBox[1], targetBox[2] - 1, targetBox[3] - 1);
    }

    private static void resetCursorMode() {
        cursorMode = entityList[currentSet].get(6);
        cursorExtentW = 0;
        cursorExtentH = 0;
    }

    private static void setCursorExtent(int width, int height) {
        cursorExtentW = width;
        cursorExtentH = height;
    }

    private static void resetBounds()
    {
        evidenceSlots[0] = 0;
        evidenceSlots[1] = 24;
        evidenceSlots[2] = 176;
        evidenceSlots[3] = 144;
    }

    /** Sets the clip rectangle of draw area 1, where the actors of a popup are drawn. */
    private static void setClipRegion(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Sets up transition state 25 with the given value and parameter, resets its step counter to
     * 0, and switches to it.
     */
    private static void triggerEvent(int value, int param) {
        resolveSprite(20, -1).setPalette(3);
        setSlotAttr(25, 6, value);
        levelId = (byte) param;
        selectionLimit = 0;
        moveWindowCursor(25, 0, 0);
        openWindow(25, 0, false);
    }

    private static int countItemsInGroup(int group) {
        int count = 0;
        if (selectionMode == 1) {
            for (int index = 0; index < 62; index++) {
                int offset = (index + 3 + 1) * 12;
                // Counts slots 4..65 of the given group (definition column 13); in mode 1 bits 1
                // and 2 must be clear and bit 0x400 set, in mode 2 bits 0x400 and 2 must both be
                // set.
                if (cellDefs[recordTable[offset + 1] >> 8][13] == group && (0xff & recordTable[offset + 0] & 2) != 2
                        && (0xff & recordTable[offset + 0] & 1) != 1
                        && (0xff00 & recordTable[offset + 0] & 0x400) == 1024) {
                    count++;
                }
            }
        } else if (selectionMode == 2) {
            for (int index = 0; index < 62; index++) {
                int offset = (index + 3 + 1) * 12;
                if (cellDefs[recordTable[offset + 1] >> 8][13] == group && (recordTable[offset + 0] & 0x402) == 1026) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean isFlagSet(int def, int slot) {
        // Definition words come in pairs per slot: the low byte of the even word is a flag, and
        // the odd word is the entry shown.
        if ((cellDefs[def][slot * 2 + 0] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    private static void collectSelection(int flags, int category, int from, int to) {
        selectionCount = 0;
        // A fresh array is made on every call with one entry per 12-short record; out-of-range
        // from/to leaves it empty.
        selection = new int[recordTable.length / 12];
        if (selection.length >= to && selection.length >= from) {
            for (int index = from; index < to; index++) {
                int offset = index * 12;
                if (flags == 0) {
                    if (!onlyMarked) {
                        // With flags 0, a slot qualifies when bit 4 or bit 8 is set; onlyMarked
                        // adds the need for word 2 to equal 1.
                        if ((0xff & recordTable[offset + 0] & 4) != 4 && (0xff & recordTable[offset + 0] & 8) != 8) {
                            continue;
                        }
                    } else {
                        if ((0xff & recordTable[offset + 0] & 4) != 4 && (0xff & recordTable[offset + 0] & 8) != 8
                                || recordTable[offset + 2] != 1) {
                            continue;
                        }
                    }
                } else {
                    // Otherwise every bit of flags must be set, and a category other than -1 must
                    // match definition column 9.
                    if ((recordTable[offset + 0] & flags) != flags
                            || category != -1 && category != cellDefs[recordTable[offset + 1] >> 8][9]) {
                        continue;
                    }
                }
                // The slot index is cast to byte, so any slot above 127 would be stored wrong; all
                // the ranges used here stay below 70.
                selection[selectionCount++] = (byte) index;
            }
        }
    }

    private static void collectByType(int type, int flags, int category) {
        if (type == 0) {
            // Ranges end exclusive: type 0 is slot 2 only, type 1 slots 67..69, type 2 slots
            // 4..65.
            collectSelection(flags, category, 2, 3);
        } else if (type == 1) {
            collectSelection(flags, category, 67, 70);
        } else if (type == 2) {
            collectSelection(flags, category, 4, 66);
        }
    }

    private static int findGroup(int value) {
        for (int group = 0; group < groups.length; group++) {
            for (int entry = 0; entry < groups[group].length; entry++) {
                // Group entries are stored offset by 4, so the value matches an entry minus 4; -1
                // means no group holds it.
                if (value == groups[group][entry] - 4) {
                    return group;
                }
            }
        }
        return -1;
    }

    private static short getRecordLabel(int slot) {
        short entry;
        // A definition word of -1 marks an empty slot, which has no sprite.
        if ((entry = recordTable[slot * 12 + 1]) != -1) {
            return cellDefs[entry >> 8][1];
        }
        return -1;
    }

    private static int countSelection(int flags, int category, int from, int to) {
        int count = 0;
        // The tests match collectSelection so the count agrees with what it would collect;
        // selectionCount is reset to 0 here too.
        selectionCount = 0;
        if (recordTable.length / 12 >= to && recordTable.length / 12 >= from) {
            for (int index = from; index < to; index++) {
                int offset = index * 12;
                if (flags == 0) {
                    if (!onlyMarked) {
                        if ((0xff & recordTable[offset + 0] & 4) != 4 && (0xff & recordTable[offset + 0] & 8) != 8) {
                            continue;
                        }
                        count++;
                        continue;
                    }
                    if ((0xff & recordTable[offset + 0] & 4) != 4 && (0xff & recordTable[offset + 0] & 8) != 8
                            || recordTable[offset + 2] != 1) {
                        continue;
                    }
                } else if ((recordTable[offset + 0] & flags) != flags
                        || category != -1 && category != cellDefs[recordTable[offset + 1] >> 8][9]) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    private static int countByType(int type, int flags, int category) {
        if (type == 0) {
            return countSelection(flags, category, 2, 3);
        }
        if (type == 1) {
            return countSelection(flags, category, 67, 70);
        }
        if (type == 2) {
            return countSelection(flags, category, 4, 66);
        }
        return 0;
    }

    private static int countFlagged(int def) {
        int count = 0;
        for (int slot = cellDefs[def].length / 2 - 1; slot >= 7; slot--) {
            if (isFlagSet(def, slot)) {
                count++;
            }
        }
        return count;
    }

    private static void showItemDetails(int def, int panel) {
        updateSlotFlags(windowTypes[panel], listPanelStyle(selectionKind), 2, 65535);
        // Slots are walked from last down to 7, so entries are added in reverse slot order.
        for (int slot = cellDefs[def].length / 2 - 1; slot >= 7; slot--) {
            if (isFlagSet(def, slot)) {
                addNodeDefault(cellDefs[def][slot * 2 + 1], 72, 0);
            }
        }
        moveSelection(listCursors[activeList] < 0 ? 0 : listCursors[activeList], false);
    }

    private static void layoutSelection(int target, int panel) {
        previewSprite = null;
        previewFrame = 0;
        browseIndex = -1;
        resetSlot(0);
        listCursors[0] = 0;
        listFirstRows[0] = 0;
        listLastRows[0] = 0;
        activeList = 0;
        resetSlot(2);
        listCursors[2] = 0;
        listFirstRows[2] = 0;
        listLastRows[2] = 0;
        updateSlotFlags(windowTypes[panel], listPanelStyle(selectionKind), 2, 65535);
        if (selectionCount > 0) {
            // The index wraps the target into 0..selectionCount-1.
            browseIndex = wrapIndex(target, 0, selectionCount - 1);
            loadSlotRect(windowTypes[panel], detailPanelStyle(selectionKind));
            if (selectionCount > 1) {
                // The arrows show only when there is more than one entry to step through, and they
                // are centred vertically on an 11-pixel height.
                placeArrows(buttonRect[0] + 7, buttonRect[1] + (buttonRect[3] - 11) / 2, buttonRect[0] + buttonRect[2] - 7,
                        buttonRect[1] + (buttonRect[3] - 11) / 2, 2);
            }
            int item = selection[browseIndex];
            int def = recordTable[item * 12 + 1] >> 8;
            int panelId = windowTypes[panel];
            if (selectionKind == 0) {
                setSlotAttr(panelId, 5, cellDefs[def][1]);
            } else if (selectionKind == 1) {
                addNodeDefault(cellDefs[def][3], 72, 0);
                addNodeDefault(cellDefs[def][5], 72, 0);
                addNodeDefault(cellDefs[def][7], 72, 0);
                // Kind 1 previews use sprite 142 onward, one per slot from 67, so slots 67..69 map
                // to 142..144.
                previewSprite = loadSprite(142 + (item - 67), 0, false, false);
                previewFrame = 4;
                setSlotAttr(panelId, 8, cellDefs[def][1]);
            } else if (selectionKind == 2) {
                selectedItem = selection[browseIndex];
                short frame;
                if ((frame = cellDefs[def][11]) != -1) {
                    previewSprite = loadSprite(145, 0, false, false);
                    previewFrame = frame;
                }
                setSlotAttr(panelId, 8, cellDefs[def][1]);
                setSlotAttr(panelId, 3, browseIndex + 1);
                setSlotAttr(panelId, 5, selectionCount);
            }
            showItemDetails(def, panel);
            if (selectionMode == 0) {
                setupButtons(6);
                setSlotAttr(11, 6, 5394);
                highlightedId = -1;
            } else if (selectionMode == 2) {
                setupButtons(6);
                setSlotAttr(11, 6, 5396);
                highlightedId = -1;
            } else if (selectionMode == 1) {
                // In mode 1 the panel mode is 6 when other records of the same group exist,
                // otherwise 5.
                setupButtons(countItemsInGroup(cellDefs[recordTable[selection[browseIndex] * 12 + 1] >> 8][13]) > 0 ? 6 : 5);
                setSlotAttr(11, 6, 5393);
                highlightedId = -1;
            } else if (selectionMode == 3) {
                setupButtons(6);
                setSlotAttr(11, 6, 5395);
                highlightedId = -1;
            }
            dirtyFlags[windowTypes[panel]] |= DIRTY_FLAG_OBJECT;
            // All four low dirty bits are set so the whole panel is redrawn.
            redrawFlags |= 0xf;
        }
    }

    private static int detailPanelStyle(int kind) {
        return 2;
    }

    private static int listPanelStyle(int kind) {
        if (kind == 0) {
            return 6;
        }
        return 9;
    }

    private static void drawSelectionFrame(int style, int panel) {
        int panelId = windowTypes[panel];
        if (style == 1) {
            hideSlot(panelId, 3);
            hideSlot(panelId, 4);
            hideSlot(panelId, 5);
            setSlotAttr(panelId, 11, 2712);
            setSlotRect(panelId, 11, 5, 69, 50, 80);
            setSlotRect(panelId, 9, 59, 72, 106, 70);
        } else if (style == 2) {
            showSlot(panelId, 3);
            showSlot(panelId, 4);
            showSlot(panelId, 5);
            setSlotRect(panelId, 11, 5, 71, 31, 31);
            setSlotRect(panelId, 9, 40, 72, 125, 70);
        }
    }

    private static void drawSelectionPreview(int panel) {
        if (previewSprite != null && browseIndex != -1) {
            loadSlotRect(windowTypes[panel], 11);
            int x = buttonRect[0];
            int y = buttonRect[1];
            int width = buttonRect[2];
            int height = buttonRect[3];
            overlayGraphics.setClip(x, y, width, height);
            if (selectionKind != 1) {
                layoutLabelAt(previewSprite, -1, previewFrame);
                // center the fitted sprite in the original area
                x += (width - buttonRect[2]) / 2;
                y += (height - buttonRect[3]) / 2;
            }
            previewSprite.draw(overlayGraphics, previewFrame, x, y, 0, 0, 0);
        }
    }

    /**
     * State 3, the browser of the case file (record 2), the suspects (67..69) and the evidence
     * (4..65). The opener leaves three ints and a byte: the mode (0..3: which records, the bottom-bar
     * prompt), the record flags and the category the list is filtered by (0 and -1: every found
     * record), and 1 when a script opened it. LEFT/RIGHT step through the records, UP/DOWN scroll
     * their found info lines, the right soft key closes it.
     */
    private static void handleScene3(int index, int phase) {
        if (phase == 2) {
            if (isKeyPressed(65536)) {
                popScene();
                return;
            }
            if (isKeyPressed(2064)) {
                if (selectionCount > 1) {
                    layoutSelection(browseIndex - 1, index);
                }
            } else if (isKeyPressed(8256)) {
                if (selectionCount > 1) {
                    layoutSelection(browseIndex + 1, index);
                }
            } else if (isKeyPressed(1028)) {
                moveSelection(listCursors[activeList] - 1, false);
            } else if (isKeyPressed(4352)) {
                moveSelection(listCursors[activeList] + 1, false);
            }
            return;
        }
        if (phase == 3) {
            drawWindow(windowTypes[index], 0, 0);
            drawSelectionPreview(index);
            if (bottomBarShown) {
                drawWindow(11, 0, 0);
            }
            return;
        }
        if (phase == 0) {
            dataPos = sceneArgStarts[index];
            selectionMode = readInt(sceneArgs, dataPos);
            dataPos += 4;
            int flags = readInt(sceneArgs, dataPos);
            dataPos += 4;
            int category = readInt(sceneArgs, dataPos);
            dataPos += 4;
            dataPos += 1;
            // Mode 1 lists the evidence for the lab, 3 is button B's evidence list, 2 the suspects and
            // 0 the case file; the case file shows its name where the others count records.
            selectionKind = selectionMode == 0 ? 0 : selectionMode == 2 ? 1 : 2;
            setWindow(selectionKind == 0 ? 2 : 5);
            drawSelectionFrame(selectionKind, index);
            collectByType(selectionKind, flags, category);
            browseIndex = 0;
            return;
        }
        if (phase == 5) {
            hideCursorSlots();
            layoutSelection(browseIndex < 0 ? 0 : browseIndex, index);
            return;
        }
        if (phase == 1) {
            previewSprite = null;
            browseIndex = -1;
            selectionCount = 0;
        }
    }

    private static void interrogationState(int stateArg, int event) {
        if (event == 2) {
            updateCursor();
            if (autoAdvance && confirmPressed) {
                setSoftKeys(entityList[currentSet].get(10),
                        entityList[currentSet].get(11));
                autoAdvance = false;
            }
            // Menu states only advance while both animation phases are idle (negative) and no
            // auto-save is running. Otherwise only scripts and layout are stepped this tick.
            if (flashTimer < 0 && shakeTimer < 0 && !autoSave) {
                // The timestamp resets only when entering state 0 or 1 from a different state.
                // Staying in the same state keeps the original start time.
                if (subState != lastSubState && (subState == 0 || subState == 1)) {
                    lastTickMillis = System.currentTimeMillis();
                }
                lastSubState = subState;
                switch (subState) {
                    case 0:
                        showSlot(3, 0);
                        showSlot(windowTypes[sceneIndex], 1);
                        if (hasSelection()) {
                            // The key masks are bit sets tested by isKeyPressed. 4352 moves forward
                            // and 1028 moves back, both through column index
                            // listCursors[activeList].
                            if (isKeyPressed(4352)) {
                                moveSelection(listCursors[activeList] + 1, true);
                            } else if (isKeyPressed(1028)) {
                                moveSelection(listCursors[activeList] - 1, true);
                            }
                            // Confirming in state 0 stores the chosen column in statementRow, which from
                            // here on indexes entryIds. This means statementRow must be a valid entry
                            // index before states 1 to 3 run.
                            if (isKeyPressed(393248)) {
                                hideSlot(3, 0);
                                hideSlot(3, 1);
                                setActorVisible(barArrowUp, false);
                                setActorVisible(barArrowDown, false);
                                statementRow = listCursors[activeList];
                                subState = 1;
                                rebuildList();
                                runTriggers(triggerTable, -1, -1);
                            }
                        }
                        break;

                    case 1:
                        // take the id of the current choice
                        short id = statementCells[currentSet][entryIds[statementRow]].get(2);
                        Cell rec = Cell.getCell(id);
                        if (rec.get(5) == -1) {
                            hideSlot(3, 0);
                            setActorVisible(barArrowUp, false);
                            setActorVisible(barArrowDown, false);
                            itemRow = 0;
                            short msg = rec.get(0);
                            // Message ids of 0 or below mean "no message" here.
                            if (msg > 0) {
                                requestScript(msg);
                            }
                            subState = 2;
                            runTriggers(triggerTable, -1, -1);
                            break;
                        }
                        // show the sprites needed
                        showSlot(3, 0);
                        showSlot(windowTypes[sceneIndex], 1);
                        setSlotAttr(12, 4, statementCells[currentSet][entryIds[statementRow]].get(0));
                        setSlotType(12, 4, 0);
                        // activeSlot mirrors field 0 of the current entry and is written only when
                        // it changes.
                        if (activeSlot != statementCells[currentSet][entryIds[statementRow]].get(0)) {
                            activeSlot = statementCells[currentSet][entryIds[statementRow]].get(0);
                        }
                        // input: choose and confirm
                        if (hasSelection()) {
                            if (isKeyPressed(4352)) {
                                moveSelection(listCursors[activeList] + 1, true);
                            } else if (isKeyPressed(1028)) {
                                moveSelection(listCursors[activeList] - 1, true);
                            }
                            if (isKeyPressed(393248)) {
                                hideSlot(3, 0);
                                setActorVisible(barArrowUp, false);
                                setActorVisible(barArrowDown, false);
                                // reset the slot
                                setSlotAttr(12, 4, -1);
                                setSlotType(12, 4, 0);
                                if (activeSlot != -1) {
                                    activeSlot = -1;
                                }
                                // confirm: keep the choice first, then call requestScript
                                itemRow = listCursors[activeList];
                                short msg = Cell.getCell(itemIds[itemRow]).get(0);
                                if (msg > 0) {
                                    requestScript(msg);
                                }
                                subState = 2;
                                runTriggers(triggerTable, -1, -1);
                            }
                        }
                        break;

                    // Result step: if the chosen entry's record has field 5 not equal to -1 and
                    // its bit in recordTable is still clear, a miss is recorded first. It is
                    // passed whether the picked item counts as a match (field 3 == 1).
                    case 2:
                        Cell cell = Cell.getCell(itemIds[itemRow]);
                        Cell statement = statementCells[currentSet][entryIds[statementRow]];
                        if (Cell.getCell(statement.get(2)).get(5) != -1) {
                            // Each board owns 12 shorts in recordTable starting at board * 12.
                            // Words 7 onward hold one bit per entry, 16 entries to a word. For
                            // example, entry 35 uses word 7 + 35 / 16 = 9, bit 35 % 16 = 3.
                            int word = recordTable[getSuspectRecord()
                                    * 12 + 7 + entryIds[statementRow] / 16];
                            if ((word & 1 << entryIds[statementRow] % 16) == 0) {
                                recordMiss(cell.get(3) == 1);
                            }
                        }
                        // A match (field 3 == 1) moves on to state 3. Any other item plays a
                        // board-specific animation and drops back to state 0 so the player can
                        // pick again.
                        if (cell.get(3) == 1) {
                            short msg = cell.get(1);
                            if (msg > 0) {
                                requestScript(msg);
                            }
                            subState = 3;
                        } else {
                            int text = 0;
                            switch (getSuspectRecord()) {
                                case 67:
                                    // The frame base depends on the board: 67, 68 or 69.
                                    // frameCounter % 5 picks one of five consecutive frames, so 67
                                    // gives 10757..10761. Any other board leaves text at 0.
                                    text = 10757 + frameCounter % 5;
                                    break;
                                case 68:
                                    text = 11013 + frameCounter % 5;
                                    break;
                                case 69:
                                    text = 10501 + frameCounter % 5;
                                    break;
                            }
                            openMessageBox(text, 16, getSuspectCharacter(), cell.get(4));
                            subState = 0;
                        }
                        runTriggers(triggerTable, -1, -1);
                        break;

                    case 3:
                        // hasLink is computed before chosenId is reset at the end of this case, so
                        // it still sees the current selection. When chosenId is -1, no hit is
                        // recorded, but hasLink still decides the branch.
                        boolean hasLink = hasLinkTo(chosenId, entryIds[statementRow]);
                        if (chosenId != -1) {
                            int mask = recordTable[getSuspectRecord()
                                    * 12 + 7 + entryIds[statementRow] / 16];
                            if ((mask & 1 << entryIds[statementRow] % 16) == 0) {
                                recordHit(hasLink);
                            }
                        }
                        // On success, the entry's flag is set for this board and its follow-up
                        // message (field 4) is used; message 0 is allowed here. The list is then
                        // rebuilt because that entry's state changed.
                        if (hasLink) {
                            setFlag(getSuspectRecord(), entryIds[statementRow], 1);
                            short msg = statementCells[currentSet][entryIds[statementRow]].get(4);
                            if (msg >= 0) {
                                requestScript(msg);
                            }
                            subState = 0;
                            rebuildList();
                        } else {
                            int text = 0;
                            switch (getSuspectRecord()) {
                                case 67:
                                    // These bases are 5 below the ones used in state 2 (10752
                                    // against 10757), so the failure animation uses the
                                    // neighbouring frame range. As before, an unknown board gives
                                    // 0.
                                    text = 10752 + frameCounter % 5;
                                    break;
                                case 68:
                                    text = 11008 + frameCounter % 5;
                                    break;
                                case 69:
                                    text = 10496 + frameCounter % 5;
                                    break;
                            }
                            openMessageBox(text, 16, getSuspectCharacter(), 0);
                            subState = 2;
                        }
                        // reset the chosen id
                        chosenId = -1;
                        runTriggers(triggerTable, -1, -1);
                        break;

                    case 4:
                        hideSlot(3, 0);
                        setActorVisible(barArrowUp, false);
                        setActorVisible(barArrowDown, false);
                        break;
                }
            }
            stepScripts();
            updateEffects();
        } else if (event == 3) {
            // Drawing pass: slot 3 is the active cursor column while choosing (states 0 and 1),
            // and slot 0 otherwise.
            activeList = (subState == 0 || subState == 1) ? (byte) 3 : (byte) 0;
            drawScene();
            short messageId = 0;
            if (subState == 1) {
                // In state 1 the overlay shows the message (field 4) of the item under the cursor.
                // Otherwise it shows message 0.
                Cell item = Cell.getCell(itemIds[listCursors[activeList]]);
                messageId = item.get(4);
            }
            if ((subState == 0 || subState == 1) && windowTypes[sceneIndex] == 3) {
                currentSprite.draw(overlayGraphics, subState == 1 ? messageId : 0, 192 - portraitWidth(getSuspectCharacter()), portraitY(getSuspectCharacter()), 0, 0, 0);
            }
            dirtyFlags[3] |= DIRTY_FLAG_OBJECT;
            drawWindow(windowTypes[stateArg], 0, 0);
            drawTopPanel();
            if (bottomBarShown) {
                drawWindow(11, 0, 0);
            }
        } else {
            if (event == 0) {
                setWindow(3);
                resetSlot(3);
                listCursors[3] = 0;
                listFirstRows[3] = 0;
                listLastRows[3] = 0;
                setActorVisible(barArrowUp, false);
                setActorVisible(barArrowDown, false);
                hideSlot(windowTypes[sceneIndex], 1);
                // Event 0 (enter): the first 4 bytes at this scene's offset give the level number,
                // and dataPos skips past them.
                dataPos = sceneArgStarts[sceneIndex];
                currentLevel = readInt(sceneArgs, dataPos);
                dataPos += 4;
                currentLocation = currentLevel;
                queueRoomEvents(currentLocation, true);
                int base = currentLocation * 8;
                // levelInfo holds 8 shorts per level. The high byte of short 5 is the value queued
                // with type 41.
                queueEvent(41, levelInfo[base + 5] >> 8);
                queueEvent(41, 44);
                pushScene(6);
                backdropId = 5380;
                autoAdvance = true;
                subState = 0;
                chosenId = -1;
                statementRow = -1;
                // The sprite is created only once per entry. Event 1 sets it back to null, so it
                // is created again on the next entry.
                if (currentSprite == null) {
                    currentSprite = loadSprite(animTable[getSuspectCharacter()][2], 0, true, false);
                }
                cursorY2 &= ~1;
                firstLayoutPending = true;
                hasSaveFlag = true;
            } else if (event == 1) {
                unloadTextBank(44);
                currentLevel = -1;
                chosenId = -1;
                statementRow = -1;
                currentSprite = null;
                // Save data is written on leave only when loadedLocation matches the current layer.
                if (loadedLocation == currentLocation) {
                    saveLevelSections();
                    writeSaveData();
                }
                if (entityList[currentSet].get(12) != -1) {
                    SoundPlayer.stop();
                }
                topPanelShown = true;
                bottomBarShown = true;
                flashTimer = -1;
                removeEvent(13);
                shakeTimer = -1;
                removeEvent(12);
                if (alternateLayout) {
                    alternateLayout = false;
                    // Leaving with the alternate layout turns it off and clears every flag in
                    // blockers.
                    for (int k = 0; k < blockers.length; k++) {
                        blockers[k] = false;
                    }
                }
                firstLayoutPending = true;
                hasSaveFlag = false;
                autoAdvance = false;
            } else if (event == 5) {

                scrollStart = 0;
                scrollMax = -1;
                // Event 5 (layout): scrollMax = -1 marks "unset". updateTileOffsets may set it; if it
                // does not, the range covers the full map width held in mapWidth.
                setViewport(0, 24, 176, 144);
                // check that there is a map to show
                if (tileSets[currentSet] == null || mapLayers[currentSet] == null) {
                    mapWidth = viewWidth;
                    mapHeight = viewHeight;
                } else {
                    mapWidth = mapColumns[currentSet] * tileWidths[currentSet];
                    mapHeight = mapRows[currentSet] * tileHeights[currentSet];
                    updateTileOffsets();
                }
                // an unset end of the range takes the computed width
                if (scrollMax == -1) {
                    scrollStart = 0;
                    scrollMax = mapWidth;
                }
                topPanelShown = true;
                bottomBarShown = true;
                setActorVisible(barArrowUp, false);
                setActorVisible(barArrowDown, false);
                hideSlot(windowTypes[sceneIndex], 1);
                // The target is set only on the first layout after entry, because enter sets
                // firstLayoutPending and this clears it.
                if (firstLayoutPending) {
                    firstLayoutPending = false;
                    placeCursor(entityList[currentSet].get(4), entityList[currentSet].get(5));
                    hideCursorSlots();
                }
                setCursor(entityList[currentSet].get(7), 4);
                hideSlot(12, 13);
                hideSlot(12, 14);
                updateItemCounts(currentLocation);
                updateTileCounts();
                setSoftKeys(entityList[currentSet].get(10), entityList[currentSet].get(11));
                setupButtonState(5380, 5, entityList[currentSet].get(8),
                        entityList[currentSet].get(9));
                setSoftKeyBar(0, 0);
                if (subState == 0 || subState == 4) {
                    rebuildList();
                }
                selectedIndex = -1;
                // The previous menu mode and parameter are saved so they can be restored later.
                // Repeated layouts overwrite the saved values with mode 4.
                savedTargetType = targetType;
                targetType = 4;
                savedSecondaryLayer = secondaryLayer;
                secondaryLayer = 0;

                // Music starts only when musicPending is set and the level has a track (field 12 not
                // equal to -1), and musicPending is then cleared so it does not restart.
                if (musicPending && entityList[currentSet].get(12) != -1) {
                    SoundPlayer.prepare();
                    SoundPlayer.play(entityList[currentSet].get(12), -1);
                    musicPending = false;
                }
            } else if (event == 4) {
                setActorVisible(barArrowUp, false);
                setActorVisible(barArrowDown, false);
                hideSlot(windowTypes[sceneIndex], 1);
            }
        }
    }

    private static void queueRoomEvents(int index, boolean clearFlags) {
        int base = index * 8;
        short eventRecord = levelInfo[base + 4];
        queueEvent(39, -1);
        int type;
        int set;
        // Levels 15 to 17 map to groups 1 to 3. Level 8 uses group 2 and every other level uses
        // group 1.
        if (index >= 15 && index <= 17) {
            type = 32;
            set = index - 15 + 1;
        } else {
            type = 32;
            set = index == 8 ? 2 : 1;
        }
        queueEvent(type, set);
        queueEvent(35, eventRecord);
        queueEvent(46, 38);
        queueEvent(42, levelInfo[base + 5] >> 8);
        queueEvent(20, -1);
        if (clearFlags) {
            queueEvent(16, -1);
        }
        queueEvent(17, -1);
        queueEvent(51, -1);
        queueEvent(18, -1);
        queueEvent(52, -1);
        queueEvent(10, -1);
        loadMode = 1;
    }

    private static void recordHit(boolean isCorrect)
    {
        if(isCorrect)
        {
            stats[11]++;
        }
        stats[12]++;
    }

    private static void recordMiss(boolean isCorrect)
    {
        if(isCorrect)
        {
            stats[13]++;
        }
        stats[14]++;
    }

    /** The suspect record questioned in room 15, 16 or 17: record 67, 68 or 69. */
    private static int getSuspectRecord() {
        return currentLocation + 52;
    }

    /** The room's character (its portrait row of animTable): the low byte of levelInfo word 5. */
    private static int getSuspectCharacter() {
        return levelInfo[currentLocation * 8 + 5] & 0xff;
    }

    /**
     * Fills list 3: in sub-state 1 the evidence items whose record is found (word 5 names it, word 6
     * is the row), otherwise the suspect's statements that were heard (bit set A) and are not yet
     * resolved (bit set B).
     */
    private static void rebuildList() {
        resetSlot(3);
        listCursors[3] = 0;
        listFirstRows[3] = 0;
        listLastRows[3] = 0;
        if (subState == 1) {
            Cell[] items = itemCells[currentSet];
            itemIds = new short[items.length];
            for (int i = 0; i < items.length; i++) {
                if ((getRecordValue(items[i].get(5)) & 4) == 4) {
                    itemIds[listSizes[3]] = items[i].getAttr(1);
                    addNodeDefault(items[i].get(6), 2560, 3);
                }
            }
            return;
        }
        int suspect = getSuspectRecord();
        Cell[] statements = statementCells[currentSet];
        entryIds = new short[statements.length];
        for (int e = 0; e < statements.length; e++) {
            if (isBitSet(suspect, e) && (recordTable[suspect * 12 + 7 + e / 16] & 1 << e % 16) == 0) {
                entryIds[listSizes[3]] = (short) e;
                addNodeDefault(statements[e].get(0), 2560, 3);
            }
        }
    }

    /** Sets (1) or clears bit of record's second bit set and lets the triggers waiting on it run. */
    private static void setFlag(int record, int bit, int value) {
        int index = record * 12 + 7 + bit / 16;
        short old = recordTable[index];
        if (value == 1) {
            recordTable[index] |= 1 << bit % 16;
        } else {
            recordTable[index] &= ~(1 << bit % 16);
        }
        if (recordTable[index] != old) {
            runTriggers(triggerTable, packCondition(6, value, record << 8 | bit), -1);
        }
    }

    /** Whether the answer chosen fits statement entry: none asked (-1) fits, else word 5 names it. */
    private static boolean hasLinkTo(int chosen, int entry) {
        return chosen == -1 || statementCells[currentSet][entry].get(5) == chosen;
    }

    /** Whether the list on screen has rows to choose from. */
    private static boolean hasSelection() {
        return listSizes[activeList] > 0;
    }

    /** Width of the portrait of character, which stands against x 192. */
    private static int portraitWidth(int character) {
        layoutLabelAt(currentSprite, -1, 0);
        return buttonRect[2];
    }

    /** Top of the portrait of character, which stands on the bottom bar. */
    private static int portraitY(int character) {
        layoutLabelAt(currentSprite, -1, 0);
        return 168 - buttonRect[3];
    }

    /**
     * State 15: location 7, a room of the lab shown over it (command 37). Entering makes the room's
     * set current and loads its scripts and texts through the loading screen; it then runs as a
     * location. It is left by travelling (setMenu(1, ...) pops it).
     */
    private static void handleScene15(int index, int phase) {
        handleScene16(phase);
    }

    /** State 16: location 8, the lab's other room (command 40), as state 15. */
    private static void handleScene16(int phase) {
        if (phase == 0) {
            dataPos = sceneArgStarts[sceneIndex];
            currentLocation = readInt(sceneArgs, dataPos);
            dataPos += 4;
            queueRoomEvents(currentLocation, true);
            pushScene(6);
            scrollStart = 0;
            scrollMax = -1;
            selectedIndex = -1;
            sceneReady = false;
        } else if (phase == 1) {
            sceneReady = false;
            labelVisible = false;
        } else if (phase != 4) {
            sceneStep(phase);
        }
    }
}
