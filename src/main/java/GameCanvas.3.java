import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. This part holds the script command interpreter, clip
// areas, the event queue, camera clamping and tile map drawing.
public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Graphics screenGraphics;
	public static boolean running = true;
	public static Image screenImage;
	public static int[] pixelBuffer;
	public static int frameCounter = 0;
	public static boolean enabled = true;
	public static int scriptSlot;
	public static int[] scriptOffsets;
	public static byte[] commandBuffer;
	public static int commandPos;
	public static byte[] resourceData;
	public static int gameState;
	public static int nextState;
	public static int menuIndex;
	public static int levelIndex;
	public static boolean paused;
	public static byte[] saveData;
	public static int keyStates;
	public static int keysPressed;
	public static int keysReleased;
	public static int tick;
	public static int animationTick;
	public static boolean[] flags = new boolean[16];
	public static Image mapImage;
	public static Graphics mapGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static TileSet[] tileSets;
	public static short[][][] tileMaps;
	public static TileSet[] spriteSets;
	public static Graphics uiGraphics;
	public static int hudState;
	public static boolean showHud;
	public static int cameraMode;
	public static short[] cameraData;
	public static int delay;
	public static int fadeLevel;
	public static int fadeTarget;
	public static boolean sequenceStarted;
	public static short[] softkeyActions;
	public static short[] markerTypes;
	public static short[] markerIds;
	public static boolean inputLocked;
	public static int cameraX;
	public static int cameraY;
	public static int cameraFixedX;
	public static int cameraFixedY;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int cameraMaxY;
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int score;
	public static int lives;
	public static int timeLeft;
	public static int comboCount;
	public static boolean levelComplete;
	public static short[] gameProgress;
	public static short[] levelCleared;
	public static short[] markerPosition;
	public static boolean markerVisible;
	public static short primaryItem;
	public static short secondaryItem;
	public static int[] slotValues;
	public static int bonusTimer;
	public static int hitCount;
	public static int killCount;
	public static int focusedEntity;
	public static int itemCount;
	public static int comboTimer;
	public static int followTarget;
	public static int fadeStepIn;
	public static int fadeStepOut;
	public static short pendingItem;
	public static short[] actorTable;
	public static short[][] actorSlots;
	public static short[] questTable;
	public static short[] objectiveTable;
	public static Entity[][] entities;
	public static Entity[] mapEntities;
	public static byte currentMap = 0;
	public static short statusFlags;
	public static short[] enteredDigits;
	public static short[] targetDigits;
	public static short[] digitFrames;
	public static short[] panelFrames;
	public static int puzzleCursor;
	public static int puzzleStep;
	public static int puzzleX;
	public static int puzzleY;
	public static int puzzleWidth;
	public static int puzzleHeight;
	public static int puzzleTimer;
	public static boolean puzzleActive;
	public static boolean puzzleShown;
	public static short[] dialogTemplates;
	public static short[] dialogQueue;
	public static int dialogCount;
	public static boolean[] blockers;
	public static boolean anyBlocked;
	public static int lastAnimation = -1;
	public static TileSet[] spriteCache = new TileSet[64];
	public static byte[] spriteRefs = new byte[64];
	public static byte[] spriteFlags = new byte[64];
	public static boolean skipRequested = false;
	public static boolean replaying = false;
	public static int[] eventQueue = new int[20];
	public static int eventCount;

		case 100: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			assignVariable(arg1, (short) readShort(data, pos));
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
			setTileAttribute(arg1 | arg2, (short) (arg3 & 0xff));
			break;
		}
		case 106: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			applyValue(arg1, lookupValue(arg1, arg2), arg2);
			break;
		}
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
		case 128:
			sequenceStarted = true;
			startEffect(289);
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
			short index = (short) Entity.indexOf(id);
			focusedEntity = index;
			// The scroll targets the entity's centre: its position plus half of its size
			// parameters.
			scrollTo(entities[currentMap][index].getAttribute(2) + (entities[currentMap][index].getParam(3) >> 1),
					entities[currentMap][index].getAttribute(3) + (entities[currentMap][index].getParam(4) >> 1));
			startScroll(1);
			break;
		}
		case 133: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			short x = (short) (arg1 * 100 * 176 / 240 / 100);
			short y = (short) (arg2 * 100 * 176 / 240 / 100);
			if (!replaying) {
				scrollTo(x, y);
				// When an entity is being followed the scroll uses mode 2, otherwise mode 1.
				startScroll(followTarget != -1 ? 2 : 1);
			}
			break;
		}
		case 134: {
			// A skip is requested only after the sequence from case 128 has started and
			// hasFinished reports true.
			if (sequenceStarted && hasFinished()) {
				skipRequested = true;
			}
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			// X stays unchanged (176 / 176) while y is scaled from 204 to 195 rows, for example
			// 204 becomes 195 and 102 becomes 97.
			int x = arg1 * 176 / 176;
			int y = arg2 * 195 / 204;
			if (!replaying) {
				warpTo(x, y);
			}
			break;
		}
		case 135:
			resetCombo();
			break;
		case 138: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			pos += 2;
			short show = (short) readShort(data, pos);
			if (show == 1) {
				showEntityGroup(arg1, arg2, arg3);
				break;
			}
			hideEntityGroup(arg1, arg2, arg3);
			break;
		}
		case 139: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			if (!replaying) {
				linkEntities(arg1, arg2);
			}
			break;
		}
		case 140:
			if (!replaying) {
				clearDialog();
			}
			break;
		case 151:
			// This flag is cleared only when gameProgress[16] is 1 and at least two levels are
			// cleared.
			if (gameProgress[16] == 1 && countCleared() >= 2) {
				statusFlags &= ~4;
			}
			resetLevel();
			resetHud();
			switchState(8, 0);
			break;
		case 154: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			if (!replaying) {
				Entity entity = Entity.byId(arg1);
				entity.setState(arg2);
				if (entity.type == 4) {
					// For an entity of type 4 the map variant follows the new state, but only if
					// the current map has a tile set. The tile offsets are recomputed either way.
					if (tileSets[currentMap] != null) {
						mapEntities[currentMap].setParam(3, arg2);
						tileSets[currentMap].setVariant(arg2);
					}
					updateTileOffsets();
				}
			}
			break;
		}
		case 159: {
			short[] codes = new short[2];
			short arg1 = (short) readShort(data, pos);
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
			puzzleCursor = 0;
			puzzleStep = 0;
			puzzleTimer = 0;
			puzzleX = x;
			puzzleY = y;
			puzzleWidth = width;
			puzzleHeight = height;
			// split each four digit code into its decimal digits
			for (int i = 0; i < 2; i++) {
				// For example, code 1234 gives the digits 1, 2, 3 and 4 at targetDigits[i*4] to
				// [i*4+3].
				targetDigits[i * 4] = (short) (codes[i] / 1000);
				targetDigits[i * 4 + 1] = (short) (codes[i] % 1000 / 100);
				targetDigits[i * 4 + 2] = (short) (codes[i] % 100 / 10);
				targetDigits[i * 4 + 3] = (short) (codes[i] % 10);
			}
			Entity digitEntity = Entity.byId(digitEntityId);
			short digitFrame = (short) digitEntity.value;
			for (int i = 0; i < 4; i++) {
				enteredDigits[i] = -1;
				// The digit frames are consecutive, starting at the digit entity's value.
				digitFrames[i] = digitFrame++;
			}
			Entity panelEntity = Entity.byId(panelEntityId);
			short panelFrame = (short) panelEntity.value;
			for (int i = 0; i < panelFrames.length; i++) {
				panelFrames[i] = panelFrame++;
			}
			startDialog(arg1, 0);
			puzzleShown = true;
			break;
		}
		case 161: {
			restartLevel(true, false);
			break;
		}









}
