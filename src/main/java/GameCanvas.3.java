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
	public static int dialogMode;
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
	public static int savedArg1;
	public static int savedArg3;
	public static int savedArg2;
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
	public static boolean exitRequested;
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
	public static boolean blockersChanged;
	public static int lastAnimation = -1;
	public static TileSet[] spriteCache = new TileSet[64];
	public static byte[] spriteRefs = new byte[64];
	public static byte[] spriteFlags = new byte[64];
	public static boolean skipRequested = false;
	public static boolean replaying = false;
	public static int[] eventQueue = new int[20];
	public static int eventCount;

	// Runs one script command; the command only takes effect when phase matches activePhase.
	// Returns the number of argument bytes of the command.
	private static int executeCommand(int opcode, byte[] data, int pos, int phase, int activePhase) {
		// The argument length is computed before the phase check, so the caller can skip a
		// command's bytes whether or not it runs.
		int length = argumentLength(opcode);
		// Commands from another phase are skipped without side effects but still report their
		// length, which keeps the read position aligned.
		if (phase != activePhase) {
			return length;
		}
		switch (opcode) {
		case 100: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			assignVariable(arg1, (short) readShort(data, pos));
			break;
		}
		case 101: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			int base = arg1 * 8;
			// A quest message is shown only when the quest goes from below 1 to at least 1, the
			// quest id is not one of the listed exceptions, and no replay is running.
			if (questTable[base + 0] < 1 && arg2 >= 1 && arg1 != 1 && arg1 != 3 && arg1 != 4 && arg1 != 10 && arg1 != 7
					&& arg1 != 8 && arg1 != 15 && arg1 != 16 && arg1 != 17 && !replaying) {
				showMessage(10244, questTable[base + 2], 134, 18);
			}
			// The panels are refreshed only when setQuestState reports a change.
			if (setQuestState(arg1, arg2)) {
				refreshPanel(5);
				refreshPanel(6);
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
			setTileAttribute(arg1 | arg2, (short) (arg3 & 0xff));
			break;
		}
		case 103: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			Entity entity = Entity.byId(arg1);
			placeEntity(entity.value, arg2, entity.getAttribute(1));
			break;
		}
		case 104: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			Entity entity = Entity.byId(arg1);
			moveEntity(entity.value, arg2, entity.getAttribute(1));
			break;
		}
		case 105: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			// Each objective has six entries in objectiveTable, so this is the start of that
			// objective's entries.
			int base = arg1 * 6;
			boolean changed = setObjectiveState(base, arg2);
			if (changed) {
				refreshObjectives();
				// The objective message appears only when the state changes to 1, and never during
				// a replay.
				if (arg2 == 1 && !replaying) {
					showMessage(10247, objectiveTable[base + 1], 134, 12);
				}
			}
			break;
		}
		case 106: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			applyValue(arg1, lookupValue(arg1, arg2), arg2);
			break;
		}
		case 107: {
			int unusedX = 0;
			int unusedY = 0;
			if (!replaying) {}
			break;
		}
		case 108: {
			int unusedX = 0;
			int unusedY = 0;
			if (!replaying) {}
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
			queueEvent(263);
			break;
		case 112: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			// scale script coordinates from a 240 pixel wide screen to 176
			short minX = (short) (arg1 * 100 * 176 / 240 / 100);
			short maxX = (short) (arg2 * 100 * 176 / 240 / 100);
			if (!replaying) {
				cameraMinX = minX;
				cameraMaxX = maxX;
			}
			break;
		}
		case 113: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				SoundPlayer.play(arg1);
			}
			break;
		}
		case 114: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			if (!replaying) {
				// The three arguments are written as 4 byte ints at the start of the next script
				// slot, followed by a 1 byte marker.
				commandPos = scriptOffsets[scriptSlot + 1];
				writeInt(commandBuffer, commandPos, arg1);
				commandPos += 4;
				writeInt(commandBuffer, commandPos, arg2);
				commandPos += 4;
				writeInt(commandBuffer, commandPos, arg3);
				commandPos += 4;
				commandBuffer[commandPos++] = 1;
				pushCommand(3);
				break;
			}
			// During a replay nothing is pushed; the arguments are only kept in savedArg1 to
			// savedArg3.
			savedArg1 = arg1;
			savedArg2 = arg2;
			savedArg3 = arg3;
			break;
		}
		case 115: {
			short arg1 = (short) readShort(data, pos);
			// Each dialog template has 14 entries, and it is appended after the dialogCount
			// entries already queued.
			System.arraycopy(dialogTemplates, arg1 * 14, dialogQueue, dialogCount * 14, 14);
			pushCommand(11);
			break;
		}
		case 116: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				if (arg1 == -1) {
					lockInput();
					if (dialogMode == 1) {
						inputLocked = true;
					}
				} else if (arg1 == 0) {
					inputLocked = false;
					unlockInput();
				}
				updateControls();
			}
			break;
		}
		case 117: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				startEffect(arg1);
				updateControls();
			}
			break;
		}
		case 118: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				setAnimation(12, 4, arg1);
				setAnimationFrame(12, 4, 0);
				if (lastAnimation != arg1) {
					lastAnimation = arg1;
				}
			}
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
		case 122: {
			int unused = 0;
			// The first argument is skipped, and only the second is used as the marker id.
			pos += 2;
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				// This toggles the marker: an existing marker is removed and its slot freed,
				// otherwise a new one is added to the first free of the 25 slots.
				if (hasMarker(12, arg1, 16384)) {
					removeMarker(12, arg1, 16384);
					for (int i = 0; i < 25; i++) {
						if (markerTypes[i] == 12 && markerIds[i] == arg1) {
							markerTypes[i] = -1;
							markerIds[i] = -1;
							// This returns straight away, so the break below only runs when the
							// marker is added.
							return length;
						}
					}
					return length;
				}
				addMarker(12, arg1, 16384, 0);
				for (int i = 0; i < 25; i++) {
					if (markerTypes[i] == -1 && markerIds[i] == -1) {
						markerTypes[i] = 12;
						markerIds[i] = arg1;
						break;
					}
				}
			}
			break;
		}
		case 123: {
			short arg1 = (short) readShort(data, pos);
			// This overwrites commandPos with the start of the next slot, unlike case 124, which
			// appends at the current commandPos.
			commandPos = scriptOffsets[scriptSlot + 1];
			writeInt(commandBuffer, commandPos, arg1);
			commandPos += 4;
			pushCommand(5);
			break;
		}
		case 124: {
			short arg1 = (short) readShort(data, pos);
			int unused = 0;
			if (!replaying) {
				writeShort(commandBuffer, commandPos, arg1);
				commandPos += 2;
				pushCommand(14);
			}
			break;
		}
		case 125:
			if (!replaying) {
				statusFlags &= ~4;
				if (pendingItem != -1) {
					dropItem(pendingItem);
					removeItem(pendingItem);
					pendingItem = -1;
				}
			}
			break;
		case 126: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			switchState(arg1, (short) readShort(data, pos));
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
			short arg3 = (short) readShort(data, pos);
			pos += 2;
			short arg4 = (short) readShort(data, pos);
			pos += 2;
			short arg5 = (short) readShort(data, pos);
			if (arg2 == 0) {
				softkeyActions[0] = arg1;
				break;
			}
			if (arg2 == 1) {
				softkeyActions[1] = arg1;
				break;
			}
			if (arg2 == 2) {
				openDialog(arg1, arg3, arg4, arg5);
				switchState(8, 0);
			}
			break;
		}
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
		case 131: {
			short arg1 = (short) readShort(data, pos);
			if (!replaying) {
				selectTrack(arg1);
			}
			break;
		}
		case 132: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			if (!replaying) {
				Entity entity = Entity.byId(arg1);
				setEntityState(entity.value, arg2);
			}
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
		case 136: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			// The second argument is a 4 byte int, not a short.
			int value = readInt(data, pos);
			if (!replaying) {
				startDialog(arg1, value);
			}
			break;
		}
		case 137:
			if (!replaying) {
				queueEvent(272);
			}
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
		case 147:
			saveCheckpoint();
			break;
		case 148:
			loadCheckpoint();
			break;
		case 149: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			pos += 2;
			short arg4 = (short) readShort(data, pos);
			pos += 2;
			short arg5 = (short) readShort(data, pos);
			// The actor's slot row comes from the high byte of its second actorTable entry, which
			// has 12 entries per actor. A zero argument is stored as -1.
			actorSlots[actorTable[arg1 * 12 + 1] >> 8][3] = (short) (arg3 == 0 ? (short) -1 : arg3);
			actorSlots[actorTable[arg1 * 12 + 1] >> 8][5] = (short) (arg4 == 0 ? (short) -1 : arg4);
			actorSlots[actorTable[arg1 * 12 + 1] >> 8][7] = (short) (arg5 == 0 ? (short) -1 : arg5);
			actorSlots[actorTable[arg1 * 12 + 1] >> 8][9] = (short) arg2;
			break;
		}
		case 150: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			// anyBlocked is recomputed over every blocker. When none remain, both items are
			// disabled and the current slot resumes.
			blockers[arg1] = arg2 == 1;
			anyBlocked = false;
			for (int i = 0; i < blockers.length; i++) {
				anyBlocked = anyBlocked || blockers[i];
			}
			if (!anyBlocked) {
				setItemEnabled(primaryItem, false);
				setItemEnabled(secondaryItem, false);
				resumeSlot(slotValues[scriptSlot], 1);
			}
			blockersChanged = true;
			break;
		}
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
		case 155: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			pos += 2;
			short arg3 = (short) readShort(data, pos);
			if (!replaying) {
				// World coordinates are turned into screen coordinates relative to the centre of
				// the view.
				markerPosition[0] = (short) (arg1 - cameraX + (viewWidth >> 1) + viewOffsetX);
				markerPosition[1] = (short) (arg2 - cameraY + (viewHeight >> 1) + viewOffsetY);
				markerPosition[2] = arg3;
				markerVisible = true;
			}
			break;
		}
		case 156:
			if (!replaying) {
				markerVisible = false;
			}
			break;
		case 157: {
			short arg1 = (short) readShort(data, pos);
			pos += 2;
			short arg2 = (short) readShort(data, pos);
			Entity entity = Entity.byId(arg1);
			entity.setAttribute(6, arg2);
			break;
		}
		case 158:
			if (!replaying) {
				queueEvent(271);
			}
			break;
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
		case 160:
			stopLevel();
			if (gameProgress[16] == 1) {
				statusFlags |= 0x100;
			}
			// gameProgress[16] is used as the index of the current level.
			levelCleared[gameProgress[16]] = 1;
			statusFlags |= 1;
			refreshPanel(1);
			refreshPanel(4);
			finishLevel();
			levelComplete = true;
			setGameState(7);
			break;
		case 161: {
			restartLevel(true, false);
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

	private static int spriteRef(short index) {
		return spriteRefs[index];
	}

	private static TileSet cachedSprite(short index) {
		return spriteCache[index];
	}



	private static void removeAllEvents(int event) {
		// This repeats until findEvent finds no entry with this id.
		while (removeEvent(event)) {}
	}




}
