/*
 * Holds the current map scene's data and runs its scripted sequences frame by frame. updateScript
 * is the per-frame entry. It works out which tiles the hero's box covers, then does one of two
 * things. While a script runs, it only decides whether the current step has finished, and
 * advanceScript performs each step's setup and chains through steps that need no waiting. When no
 * script runs, it updates zone-select highlighting, fires the first matching trigger, and handles
 * talking, zone entry and exits. Per-scene tables are indexed by stateIndex. selectLayer must pick
 * the scene set or the cached set before drawActiveLayer and drawEntity draw it.
 */
package src;

import javax.microedition.lcdui.Image;

public final class GameScene {
	/**
	 * Shared context; all drawing, camera, battle, party and effect state is reached through it.
	 */
	GameContext game;

	/**
	 * Copied into activeBackgroundColor by selectLayer(2), and then used by drawScene as the fill value for
	 * the whole screen.
	 */
	int backgroundColor;
	/**
	 * Rows read by drawEntity as { image index into activeImages, source x, source y, width,
	 * height }.
	 */
	short[][] entities;
	/**
	 * Per layer and item: element 0 picks the draw mode in drawActiveLayer; the later bytes are
	 * that mode's counters, repeat counts or scroll speed.
	 */
	byte[][][] entityScripts;
	/**
	 * Per layer and item: a list of rows { entity index, transform frameId, x, y, ticks }, where
	 * ticks is read only by draw mode 1.
	 */
	short[][][][] entityFrames;
	/** The walkability grid, one byte of flags per tile. */
	byte[][] collisionMap;
	/** Images loaded for the current scene. */
	Image[] sceneImages;
	/** Map size in pixels. */
	short mapWidth, mapHeight;
	/** Tile size in pixels. */
	short tileSize;
	/** Range handed to the trigger checks. */
	short triggerRange;
	/** Current scene index. */
	byte stateIndex;
	/**
	 * Written by enterArea. Trigger type 13 compares against it, and the value 46 turns on the
	 * zone-select highlighting in updateScript.
	 */
	byte pendingAction = 45;
	byte actionArg;
	/**
	 * Cached set filled by loadCachedMap from a /data/fm file and made active by selectLayer(3),
	 * so a second map can be drawn beside the scene's own data.
	 */
	private int cachedBackgroundColor;
	private short[][] cachedEntities;
	private byte[][][] cachedScripts;
	private short[][][][] cachedFrames;
	/**
	 * Filled together with the cached set and dropped by releaseCache.
	 */
	short[][] hitBoxes;
	private Image[] cachedImages;
	short cachedWidth;
	short cachedHeight;
	/**
	 * Data-file index for the cached set. A value of -1 loads nothing, -2 selects the minigame
	 * resources in loadCachedImages, and any other value names /data/fm<n>.data.
	 */
	private byte fileIndex;
	/** -1 = no zone is hit. */
	byte hitZone = -1;
	/** One bit per zone that can be entered. */
	short unlockedMask = 2;

	/**
	 * Indexed by zone number, as in opcode 51's popup; its eleven entries line up with the eleven
	 * rows of hitBoxesTable and the low bits of unlockedMask.
	 */
	final String[] zoneNames = { "Ngũ Chỉ Sơn", "Temple", "Black Wind Mountain", "Huang Fengling",
			"Huang Feng Village", "Làng Gao", "Fung City", "Xương của hang động",
			"Fire rồng lỗ", "Chenjiazhuang", "Tongtian", };

	/**
	 * Like the tables below it, this holds one entry per scene index (47 in all).
	 */
	final byte[] zoneTypes = { 5, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 5, 3, 3, 3, 5, 5, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5, };

	final byte[] zoneLinks = { -1, 3, 3, 3, 3, 2, 2, 2, 7, 7, 7, 7, 7, 7, -1, 8, 8, 8, -1, -1, 10, 10, 10, 10, 10, -1, 5, 5, 5,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, };

	final byte[] zoneLevels = { 6, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 3, 3, 3, 8, 9, 4, 4, 4, 4, 4, 5, 5, 5, 5, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, };

	/**
	 * Per scene. loadSceneCache copies the entry into fileIndex, so -2 selects the minigame, -1
	 * selects nothing, and other values pick a cached map file.
	 */
	private byte[] cacheFileOfScene = { -2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, -1, 3, 3, 3, -2, -2, 4, 4, 4, 4, 4, -2, 5, 5, 5,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, };

	/**
	 * Per scene. enterArea with action 46 copies the entry into hitZone; for example, scene 5
	 * gives zone 2.
	 */
	private byte[] zoneOfScene = { 4, 3, 3, 3, 3, 2, 2, 2, 7, 7, 7, 7, 7, 7, 1, 8, 8, 8, 9, 6, 10, 10, 10, 10, 10, 5, 5, 5, 5, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
	/**
	 * Per-zone entries: { left, top, right, bottom tile, ..., target scene, ... }.
	 */
	final byte[][] hitBoxesTable = { { 2, 25, 5, 27, 3, 25, 45, 50, },
		{ 10, 22, 13, 24, 11, 24, 14, -1, },
		{ 15, 19, 18, 21, 15, 21, 5, 5, },
		{ 7, 18, 10, 20, 7, 19, 1, 15, },
		{ 2, 16, 5, 18, 3, 17, 0, -1, },
		{ 15, 14, 18, 16, 16, 15, 25, 10, },
		{ 8, 11, 11, 13, 10, 12, 19, -1, },
		{ 2, 8, 5, 10, 4, 9, 8, 25, },
		{ 11, 4, 14, 6, 11, 5, 15, 35, },
		{ 15, 1, 18, 3, 16, 2, 18, -1, },
		{ 1, 0, 4, 2, 3, 1, 20, 45, }, };
	/** Per-scene bit-mask of the scripts already run. */
	short[] visitedBits = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };

	/**
	 * Per scene. setHeroState sets a hero's bit for state 1 and clears it for state 0.
	 * Integer.MAX_VALUE has all 31 low bits set.
	 */
	int[] lockMasks = { Integer.MAX_VALUE, Integer.MAX_VALUE, 5, 37, 45, Integer.MAX_VALUE, Integer.MAX_VALUE, 5,
			Integer.MAX_VALUE, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 188416, 4095, Integer.MAX_VALUE,
			Integer.MAX_VALUE, 1610612735, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, 5, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MAX_VALUE, Integer.MAX_VALUE, 9, 0, };

	/** Per-scene bit flags, queried by isCleared. */
	byte[] clearedFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
	/**
	 * Maps an image group to the ids of its /map/<id>.png files. Several scenes share a group and
	 * so load the same images.
	 */
	private byte[][] imageIdsByGroup = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9, 10 }, { 11, 10 },
			{ 11 }, { 12 }, { 13, 14 }, { 15 }, { 16 }, { 18, 19, 21 }, { 17 }, { 20 }, };

	/**
	 * Per scene image group used by loadSceneImages. For example, scene 5 maps to group 2, which
	 * loads /map/2.png.
	 */
	private byte[] imageGroupOf = { 0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5, 5, 5, 0, 6, 7, 7, 7, 7, 7, 6, 6, 6, 6, 8, 9, 9,
			9, 9, 10, 10, 11, 11, 9, 9, 9, 9, 9, 9, 9, 2, 12, };
	/**
	 * Indexed by fileIndex in loadCachedImages. For example, file 0 maps to group 14, which loads
	 * /map/15.png.
	 */
	private byte[] groupOrder = { 14, 13, 16, 15, 18, 17, };

	/**
	 * Per scene animation type read by loadMapEffects, where -1 means the scene has no effects.
	 */
	private byte[] animTypeOfScene = { 0, 4, 4, 4, 4, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 2, 2, 2, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, };
	/** Texts shown by the scripts. */
	String[] labels;
	byte[][] npcRows;
	byte[][] chestRows;
	byte[][] doorRows;

	/** Scripts of the current scene: scriptTable[script][step] = { opcode, args... }. */
	byte[][][] scriptTable;

	// ------------------------------------------------------------------------
	// Scripted sequence
	// ------------------------------------------------------------------------
	private int tileStepX, tileStepY;
	/**
	 * Set by startScript. It is cleared by endScript, by opcode 2, and by opcodes 29, 40 and 54
	 * when they stop early.
	 */
	boolean scriptRunning;

	/**
	 * scriptId indexes scriptTable and scriptPc is the current step. Every jump stores target
	 * minus one, because advanceScript pre-increments before it runs a step.
	 */
	private byte scriptId, scriptPc;

	/** Countdown used by opcode 7. */
	private byte waitCounter;
	/** Opcode 4: number of ticks left. */
	private byte repeatCount;
	/** Opcode 4/11 directions and per-tick steps. */
	private byte moveDirX, moveDirY;
	/**
	 * moveStepX is the x step and moveStepY the y step, in the argument order that camera.nudge
	 * takes (dirX, stepX, dirY, stepY).
	 */
	private byte moveStepX, moveStepY;
	/** Opcode 57 ticks remaining. */
	private byte returnTicks;
	/**
	 * returnDirX, returnDirY, returnStepX and returnStepY are copies of opcode 4's parameters; opcode 57 flips
	 * the directions and replays the steps to move the camera back.
	 */
	private byte returnDirX;
	private byte returnDirY;
	private byte returnStepX, returnStepY;
	/** Remaining camera distance moved by opcodes 4 and 57. */
	private short cameraDistX, cameraDistY;
	/** Script waiting until stateIndex == pendingTarget. */
	private boolean scriptWaiting;
	/**
	 * Set by opcode 27. Trigger type 28 starts pendingScript once stateIndex equals pendingTarget.
	 */
	private byte pendingTarget, pendingScript;
	/** True while opcode 11 keeps moving the camera every tick. */
	private boolean cameraMoving;
	/** Tiles covered by the hero's box. */
	private short heroTileLeft, heroTileTop, heroTileRight, heroTileBottom;

	// Scene animation data
	Image[] frameImages;
	/**
	 * Row [0] selects an image in frameImages, and the whole row is handed to drawSprite.
	 */
	short[][] frameSrc;
	/**
	 * spriteData[sprite][part] = { frameSrc row, value passed after the anchor, x, y } as
	 * drawEffect passes them to drawSprite.
	 */
	short[][][] spriteData;
	/**
	 * animTable[sequence][frame][1] is how many advanceAnimation calls a frame lasts.
	 */
	byte[][][] animTable;
	byte[] animState;
	/** Per entity: { sequence, frame, tick }. */
	byte[][] animIndex;
	short[][] animTimers;
	/**
	 * animStart and animEnd are set only for types 0 and 4: 1..5 for type 0, and 5..10 for type 4,
	 * which is then loaded as type 0.
	 */
	byte animType, animStart, animEnd;
	/**
	 * Per animType ids of the /map/me<id>.png images; for example, type 3 loads /map/me30.png.
	 */
	private byte[][] animImageIdsTable = { { 0 }, { 10 }, { 20 }, { 30 }, };

	// ------------------------------------------------------------------------
	// Data of the layer currently drawn
	// ------------------------------------------------------------------------
	private int activeBackgroundColor;
	/**
	 * activeEntities through activeWidth alias either the scene set or the cached set; drawing
	 * reads only these aliases, so selectLayer must run first.
	 */
	short[][] activeEntities;
	byte[][][] activeScripts;
	short[][][][] activeFrames;
	Image[] activeImages;
	short activeWidth;

	/**
	 * Scratch tile box shared by walkActor, isOnTile and opcodes 34 and 35. Each user
	 * recomputes it first, because another call may have overwritten it.
	 */
	private short edgeLeft, edgeRight, edgeTop, edgeBottom;

	// Zone selection
	short[][] zonePositions;
	/**
	 * zoneTable[i][0] is matched against stateIndex by openZoneSelect; updateScript reads
	 * party.mainMissionRows, not this field.
	 */
	byte[][] zoneTable;
	String[] zoneTitles;
	byte zoneIndex, selectedIndex, selectedZone;
	short hoverX, hoverY;
	final byte[] zoneNameOrder = { 3, 2, 7, 8, 10, 5, 4, 1, 9, 6, 0, };

	// ------------------------------------------------------------------------

	public GameScene(GameContext game) {
		// Only the literal tables are ready at this point; scene data, scripts and images stay
		// null until the load methods fill them.
		this.game = game;
	}

	/**
	 * Loads the images of the given scene's image group from "/map/<n>.png".
	 */
	public final void loadSceneImages(int sceneIndex) {
		// The scene index is mapped to its image group first; for example, scenes 1 to 4 all map
		// to group 1 and load /map/1.png.
		byte[] ids = imageIdsByGroup[this.imageGroupOf[sceneIndex]];
		// A new array replaces the old one on each call, so images from the previous scene are no
		// longer referenced here.
		sceneImages = new Image[ids.length];
		for (int i = 0; i < sceneImages.length; i++) {
			sceneImages[i] = ResourceLoader.loadImageBytes("/map/" + ids[i] + ".png");
		}
	}

	/**
	 * Fills the whole screen with the active layer's value.
	 */
	public final void drawScene() {
		// 240 by 320 covers the whole screen that the other drawing assumes.
		game.fillRect(activeBackgroundColor, 0, 0, 240, 320);
	}

	/**
	 * Draws the given layer of the active set.
	 */
	public final void drawActiveLayer(int layerIndex) {
		// Nothing is drawn while backdropVisible is set; opcode 37 clears it.
		if (!game.backdropVisible) {
			int anchor = 20; // top-left
			for (int i = 0; i < activeScripts[layerIndex].length; i++) {
				switch (activeScripts[layerIndex][i][0]) {
				// Mode 0, static: every row is drawn once at its stored position.
				case 0:
					short[][] frames = activeFrames[layerIndex][i];
					for (int j = 0; j < frames.length; j++)
						 drawEntity(frames[j][0], frames[j][2], frames[j][3], anchor, frames[j][1]);
					break;
				// Mode 1, animated: script[1] is the current row and script[2] counts draw calls
				// on that row. After sequence[row][4] calls the row advances and wraps to 0. If
				// row 0 has ticks 3, it is drawn three times before row 1 shows.
				case 1:
					byte[] script = activeScripts[layerIndex][i];
					short[][] sequence = activeFrames[layerIndex][i];
					drawEntity(sequence[script[1]][0], sequence[script[1]][2], sequence[script[1]][3], anchor,
							sequence[script[1]][1]);
					// The counters are kept in the script arrays themselves, so progress survives
					// between frames and advances only when this layer is drawn.
					if (++script[2] == sequence[script[1]][4]) {
						script[2] = 0;
						if (++script[1] > sequence.length - 1)
							script[1] = 0; // wrap to the start
					}
					break;
				// Mode 2, tiled: each row is repeated tiling[1] columns by tiling[2] rows, at a
				// pitch equal to its frame's drawn size. With counts 3 and 2 and a 16-pixel frame,
				// the x offsets are 0, 16 and 32 on two rows.
				case 2:
					byte[] tiling = activeScripts[layerIndex][i];
					short[][] tiles = activeFrames[layerIndex][i];
					for (int j = 0; j < tiles.length; j++) {
						 // The pitch comes from the same size functions that drawEntity uses for
						 // culling, so the repeats touch edge to edge.
						 tileStepX = GameContext.selectShort(tiles[j][1], activeEntities[tiles[j][0]][3],
								activeEntities[tiles[j][0]][4]);
						 tileStepY = GameContext.selectShortInverse(tiles[j][1], activeEntities[tiles[j][0]][3],
								activeEntities[tiles[j][0]][4]);
						for (int tileRow = 0; tileRow < tiling[2]; tileRow++)
							for (int tileCol = 0; tileCol < tiling[1]; tileCol++)
								 drawEntity(tiles[j][0], tiles[j][2] + (tileCol * tileStepX), tiles[j][3] + (tileRow * tileStepY), anchor,
										tiles[j][1]);
					}
					break;
				// Mode 3, scrolling: the same as tiling, but each draw adds scroll[3] to the row's
				// x. Once x has moved a full pitch it snaps back to 0, so the repeated strip
				// appears to move without a gap. With pitch 16 and speed -2, x runs -2, -4 and so
				// on to -16, then back to 0.
				case 3:
					byte[] scroll = activeScripts[layerIndex][i];
					short[][] lane = activeFrames[layerIndex][i];
					for (int j = 0; j < lane.length; j++) {
						 tileStepX = GameContext.selectShort(lane[j][1], activeEntities[lane[j][0]][3],
								activeEntities[lane[j][0]][4]);
						 tileStepY = GameContext.selectShortInverse(lane[j][1], activeEntities[lane[j][0]][3],
								activeEntities[lane[j][0]][4]);
						// The offset is written back into the frame data, so the scroll position
						// persists across frames.
						lane[j][2] += scroll[3]; // scroll offset
						if (scroll[3] < 0)
							lane[j][2] = lane[j][2] <= -tileStepX ? 0 : lane[j][2]; // wrap at -pitch
						else if (scroll[3] > 0)
							lane[j][2] = lane[j][2] >= tileStepX ? 0 : lane[j][2]; // wrap at +pitch
						for (int tileRow = 0; tileRow < scroll[2]; tileRow++)
							for (int tileCol = 0; tileCol < scroll[1]; tileCol++)
								 drawEntity(lane[j][0], lane[j][2] + (tileCol * tileStepX),
										lane[j][3] + (tileRow * tileStepY), anchor, lane[j][1]);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws only when the frame's drawn rectangle overlaps the camera. The source rectangle and
	 * image come from the entity row, and frameId is passed as the transform.
	 */
	private void drawEntity(int entityIndex, int worldX, int worldY, int anchor, int frameId) {
		if (game.camera.overlaps(worldX, worldY,
				GameContext.selectShort(frameId, this.activeEntities[entityIndex][3], this.activeEntities[entityIndex][4]),
				GameContext.selectShortInverse(frameId, this.activeEntities[entityIndex][3], this.activeEntities[entityIndex][4]))) {
			game.graphics.drawRegion(this.activeImages[this.activeEntities[entityIndex][0]],
					this.activeEntities[entityIndex][1], this.activeEntities[entityIndex][2],
					this.activeEntities[entityIndex][3], this.activeEntities[entityIndex][4], frameId, worldX, worldY, 20);
		}
	}

	/**
	 * Returns TRUE if the point is inside the map and none of the tile's flags
	 * match mask.
	 */
	public final boolean isPassable(int x, int y, byte mask) {
		// Negative coordinates must be rejected before dividing, because Java division truncates
		// toward zero: x = -5 with 16-pixel tiles would otherwise land in column 0.
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return false;
		// For example, x = 37 with tileSize 16 falls in column 2.
		int col = x / tileSize;
		int row = y / tileSize;
		// Only the flag bits named in mask block movement, so a mask of 0 reduces this to the
		// bounds check.
		if ((collisionMap[row][col] & mask) != 0)
			return false;
		return true;
	}

	// ------------------------------------------------------------------------
	// Scripted sequence
	// ------------------------------------------------------------------------
	private void startScript(Mover runner, int scriptId) {
		// Step 0 is the trigger header that runTriggers reads. advanceScript increments before it
		// dispatches, so execution starts at step 1 and the header is never run as an action.
		this.scriptId = (byte) scriptId;
		scriptPc = 0;
		scriptRunning = true;
		// Any script start drops a resume that opcode 27 has queued.
		scriptWaiting = false;
		advanceScript(runner);
	}

	private void endScript() {
		// Marking the script's bit keeps runTriggers from starting it again in this scene.
		// Compound assignment narrows to short, so only bits 0 to 15 are kept.
		markVisited(scriptId);
		scriptRunning = false;
	}

	private void markVisited(byte bit) {
		visitedBits[stateIndex] |= 1 << bit;
	}

	/**
	 * Starts the first script of the scene whose trigger condition holds.
	 */
	public final void runTriggers(Mover hero) {
		// Scripts are tried in table order. Those already marked visited, or with no steps, are
		// skipped, and row 0 of each script is its trigger header { type, parameters... }.
		for (int i = 0; i < scriptTable.length; i++) {
			if ((visitedBits[stateIndex] & 1 << i) == 0 && scriptTable[i].length > 0) {
				switch (scriptTable[i][0][0]) {
				// Header { 0, x, y, facing, width, height } in tiles. The hero's whole tile box
				// must lie inside the rectangle and the hero must face the given direction.
				case 0: // area trigger entered facing a given direction
					if (inRect(heroTileLeft, heroTileRight, heroTileTop, heroTileBottom, scriptTable[i][0][1], scriptTable[i][0][2],
							scriptTable[i][0][4], scriptTable[i][0][5]) && hero.direction == scriptTable[i][0][3]) {
						// Every actor is put into state 0, the state the walk opcodes set on
						// arrival, before the script takes control.
						for (int j = 0; j < game.battle.movers.length; j++)
							game.battle.movers[j].setState((byte) 0, (byte) 0, (byte) 0);
						startScript(hero, i);
					}
					break;
				// Header { 3, index }: the NPC at that index must be within triggerRange in front
				// of the hero; its marker is then shown, and the interact flag must be set.
				case 3:
					if (game.battle.isNearNpc(hero, triggerRange, scriptTable[i][0][1])) {
						game.battle.setMarker(true, scriptTable[i][0][1]);
						if (game.battle.enabled) {
							for (int j = 0; j < game.battle.movers.length; j++)
								game.battle.movers[j].setState((byte) 0, (byte) 0, (byte) 0);
							startScript(hero, i);
						}
					}
					break;
				// Fires when the action stored by enterArea equals header[1], so the script runs
				// on arriving by that action.
				case 13: // pending action trigger
					if (pendingAction == scriptTable[i][0][1])
						startScript(hero, i);
					break;
				// Header { 23, x, y, width, height }; it is the same rectangle test as type 0, but
				// any facing is accepted.
				case 23: // area trigger
					if (inRect(heroTileLeft, heroTileRight, heroTileTop, heroTileBottom, scriptTable[i][0][1], scriptTable[i][0][2],
							scriptTable[i][0][3], scriptTable[i][0][4]))
						startScript(hero, i);
					break;
				case 28: // resume a script queued by opcode 27
					if (scriptWaiting && stateIndex == pendingTarget) {
						scriptWaiting = false;
						startScript(hero, pendingScript);
					}
					break;
				// Header { 43, a, b, facing, index }: the edge test uses header[1] and header[2],
				// and setMarker uses header[4].
				case 43: // directional edge trigger
					if (hero.direction == scriptTable[i][0][3] && game.battle.isNearTile(hero, triggerRange,
							tileSize, scriptTable[i][0][1], scriptTable[i][0][2])) {
						game.battle.setMarker(true, scriptTable[i][0][4]);
						if (game.battle.enabled) {
							for (int j = 0; j < game.battle.movers.length; j++)
								game.battle.movers[j].setState((byte) 0, (byte) 0, (byte) 0);
							startScript(hero, i);
						}
					}
					break;
				// Uses the same logic as type 3.
				case 49:
					if (game.battle.isNearNpc(hero, triggerRange, scriptTable[i][0][1])) {
						game.battle.setMarker(true, scriptTable[i][0][1]);
						if (game.battle.enabled) {
							for (int j = 0; j < game.battle.movers.length; j++)
								game.battle.movers[j].setState((byte) 0, (byte) 0, (byte) 0);
							startScript(hero, i);
						}
					}
					break;
				default:
					break;
				}
				// Returns only once a script is still running. A script whose steps all finish
				// inside startScript leaves scriptRunning false, so later scripts can still fire
				// in the same call.
				if (scriptRunning)
					return;
			}
		}
	}

	/**
	 * Called every frame: steps the running script, or checks zones, triggers and
	 * exits.
	 */
	public final void updateScript(Mover hero) {
		// compute the tiles covered by the hero
		heroTileLeft = (short) ((hero.posX + 1) / tileSize);
		// The hero's box is treated as 20 pixels, shifted by 1. With tileSize 24 and posX 23, left
		// = 24/24 = 1 and right = 44/24 = 1, so the box lies in one column; at posX 30, right
		// becomes 2.
		heroTileRight = (short) ((hero.posX + 20 + 1) / tileSize);
		heroTileTop = (short) ((hero.posY + 1) / tileSize);
		heroTileBottom = (short) ((hero.posY + 20 + 1) / tileSize);
		// The NPC marker is switched off on every frame before scripts or triggers run; a trigger
		// in range switches it on again through setMarker.
		game.battle.markerActive = false;
		if (scriptRunning) {
			// A running script freezes completely while party.descriptionShown is set.
			if (game.party.descriptionShown)
				return;
			// Opcode 11's continuous camera move is applied before the dispatch, on every frame
			// until opcode 12 clears it.
			if (cameraMoving)
				game.camera.nudge(moveDirX, moveStepX, moveDirY, moveStepY);
			// ----- MAIN OPCODE DISPATCH -----
			switch (scriptTable[scriptId][scriptPc][0]) {
			// Returns without advancing; nothing in this switch moves past an opcode 0 step.
			case 0:
				return;
			// Nudges the camera once per frame for repeatCount frames. cameraDistX and cameraDistY are then
			// turned from the starting camera position into the distance moved; if activeX went from
			// 100 to 70, cameraDistX becomes 30.
			case 4:
				game.camera.nudge(moveDirX, moveStepX, moveDirY, moveStepY);
				if (--repeatCount == 0) {
					switch (moveDirX) {
					case 2:
						cameraDistX -= game.camera.activeX;
						break;
					case 3:
						cameraDistX = (short) (game.camera.activeX - cameraDistX);
						break;
					default:
						break;
					}
					switch (moveDirY) {
					case 0:
						cameraDistY -= game.camera.activeY;
						break;
					case 1:
						cameraDistY = (short) (game.camera.activeY - cameraDistY);
						break;
					default:
						break;
					}
					advanceScript(hero);
					return;
				}
				return;
			case 5:
				advanceScript(hero);
				return;
			case 6:
				advanceScript(hero);
				return;
			// A count of n set by the setup waits n frames and advances on frame n+1; for example,
			// 2 waits two frames.
			case 7:
				// opc 7: wait for a number of ticks
				if (waitCounter-- == 0)
					break;
				return;
			case 8:
				advanceScript(hero);
				return;
			case 9:
				advanceScript(hero);
				return;
			case 10:
				advanceScript(hero);
				return;
			case 11:
				advanceScript(hero);
				return;
			// Opcode 12's setup has already stopped the continuous move, so the step ends on the
			// next frame.
			case 12:
				break;
			case 14:
				advanceScript(hero);
				return;
			// Waits until the actor's box lies in a single tile on the axis it faces, matching
			// tile argument [3], and then stops the actor.
			case 15:
				if (isOnTile(game.battle.movers[scriptTable[scriptId][scriptPc][1]],
						scriptTable[scriptId][scriptPc][3])) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setState((byte) 0, (byte) 0, (byte) 0);
				} else {
					return;
				}
				break;
			case 16:
				advanceScript(hero);
				return;
			case 17:
				advanceScript(hero);
				return;
			case 18:
				// opc 18: wait until the actor's action is over
				if (game.battle.movers[scriptTable[scriptId][scriptPc][1]].lifeTicks == 0)
					break;
				return;
			case 19:
				advanceScript(hero);
				return;
			case 20:
				advanceScript(hero);
				return;
			case 21:
				advanceScript(hero);
				return;
			case 24:
				advanceScript(hero);
				return;
			// The same wait as opcode 15, for walks that opcode 30's setup started with state 23.
			case 30:
				if (isOnTile(game.battle.movers[scriptTable[scriptId][scriptPc][1]],
						scriptTable[scriptId][scriptPc][3])) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setState((byte) 0, (byte) 0, (byte) 0);
				} else {
					return;
				}
				break;
			// Every frame, the followers (actors 1 and up) copy the leader's facing and position,
			// and so does the hero at index [3], so the group moves as one stack. The step ends
			// when the leader reaches tile [2].
			case 32:
				for (int m = 1; m < game.battle.movers.length; m++) {
					game.battle.movers[m].direction = game.battle.movers[0].direction;
					game.battle.movers[m].updateAnimation();
					game.battle.movers[m].setPosition(game.battle.movers[0].posX,
							game.battle.movers[0].lift, game.battle.movers[0].posY);
				}
				game.battle.npcs[scriptTable[scriptId][scriptPc][3]].setPosition(game.battle.movers[0].posX,
						game.battle.movers[0].lift, game.battle.movers[0].posY);
				if (isOnTile(game.battle.movers[0], scriptTable[scriptId][scriptPc][2])) {
					game.battle.movers[0].setState((byte) 0, (byte) 0, (byte) 0);
				} else {
					return;
				}
				break;
			case 34:
				// opc 34: walk an actor to a tile, then face a direction
				if (game.battle.movers[scriptTable[scriptId][scriptPc][1]].frameCount != 1) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setState((byte) 1, (byte) 0, (byte) 0);
				}
				edgeLeft = (short) ((game.battle.movers[scriptTable[scriptId][scriptPc][1]].posX + 1) / tileSize);
				edgeRight = (short) ((game.battle.movers[scriptTable[scriptId][scriptPc][1]].posX + 20 + 1) / tileSize);
				edgeTop = (short) ((game.battle.movers[scriptTable[scriptId][scriptPc][1]].posY + 1) / tileSize);
				edgeBottom = (short) ((game.battle.movers[scriptTable[scriptId][scriptPc][1]].posY + 20 + 1) / tileSize);
				// Arrival needs the whole box in one tile, both edges equal to the target column
				// and row. Until then it moves along x first and then y, resetting the velocity
				// every frame.
				if (edgeLeft == edgeRight && edgeLeft == scriptTable[scriptId][scriptPc][2]
						&& edgeTop == edgeBottom && edgeTop == scriptTable[scriptId][scriptPc][3]) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = scriptTable[scriptId][scriptPc][4];
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setState((byte) 0, (byte) 0, (byte) 0);
					break;
				} else if (edgeLeft < scriptTable[scriptId][scriptPc][2]) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setMoveDirection((byte) 1, (byte) 0);
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = 3;
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
					return;
				} else if (edgeRight > scriptTable[scriptId][scriptPc][2]) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setMoveDirection((byte) -1, (byte) 0);
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = 2;
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
					return;
				} else if (edgeTop < scriptTable[scriptId][scriptPc][3]) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setMoveDirection((byte) 0, (byte) 1);
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = 1;
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
					return;
				} else if (edgeBottom > scriptTable[scriptId][scriptPc][3]) {
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].setMoveDirection((byte) 0, (byte) -1);
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = 0;
					game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
					return;
				}
				return;
			// Only waits: opcode 35's setup has already set the hero walking, and nothing here
			// stops the hero.
			case 35:
				if (isOnTile(game.battle.npcs[scriptTable[scriptId][scriptPc][1]],
						scriptTable[scriptId][scriptPc][3])) {
				} else {
					return;
				}
				break;
			case 41:
				advanceScript(hero);
				return;
			case 42:
				advanceScript(hero);
				return;
			case 44:
				advanceScript(hero);
				return;
			case 45:
				// opc 45: wait until the hero's action is over
				if (game.battle.npcs[scriptTable[scriptId][scriptPc][1]].lifeTicks == 0)
					break;
				return;
			case 46:
				advanceScript(hero);
				return;
			case 48:
				advanceScript(hero);
				return;
			case 50:
				advanceScript(hero);
				return;
			case 51:
				advanceScript(hero);
				return;
			case 52:
				advanceScript(hero);
				return;
			case 53:
				advanceScript(hero);
				return;
			case 55:
				advanceScript(hero);
				return;
			case 56:
				// opc 56: jump to [1] only when the full story has been bought; an unpaid player
				// goes on with the next step
				if (game.smsMall.extraFlag != 0) {
					// The target minus one is stored, so the advanceScript call after the switch
					// lands exactly on the target step.
					scriptPc = scriptTable[this.scriptId][scriptPc][1];
					scriptPc--;
				}
				break;
			// Moves the camera back by the opcode 4 distance. Each step is clamped to what
			// remains, so the last step cannot overshoot, and the step ends after the original
			// tick count. For a distance of 30 with step 8 over 4 ticks, it moves 8, 8, 8 and 6.
			case 57:
				if (returnStepX > cameraDistX)
					returnStepX = (byte) cameraDistX;
				if (returnStepY > cameraDistY)
					returnStepY = (byte) cameraDistY;
				game.camera.nudge(returnDirX, returnStepX, returnDirY, returnStepY);
				cameraDistX -= returnStepX;
				cameraDistY -= returnStepY;
				if (--returnTicks == 0)
					break;
				return;
			case 61:
				advanceScript(hero);
				return;
			// Any other opcode returns without advancing, so the script waits on it.
			default:
				return;
			}
			// Shared exit for every step whose wait has ended.
			advanceScript(hero);
			return;
		}
		// Action 46 marks the zone-select map. The hero of the party's story quest and the hero
		// whose index equals the zone under the player are both shown (mode 1), and all other
		// heroes are hidden (mode 0).
		if (pendingAction == 46) {
			byte selectedHero = -1;
			if (game.party.bonusState > -1) {
				// Column 2 of the story quest's row gives the hero index.
				selectedHero = game.party.mainMissionRows[game.party.bonusState][2];
				// A hero already in mode 1 only has frameTick reset on its last frame; otherwise
				// it is shown and its animation starts from frame 0.
				if (game.battle.npcs[selectedHero].mode == 1) {
					if (game.battle.npcs[selectedHero].frameIndex == game.battle.npcs[selectedHero].animTable[game.battle.npcs[selectedHero].animIndex].length
							 - 1)
						game.battle.npcs[selectedHero].frameTick = 0;
				} else {
					game.battle.npcs[selectedHero].setMode(1);
					game.battle.npcs[selectedHero].frameIndex = 0;
					game.battle.npcs[selectedHero].frameTick = 0;
				}
			}
			// find the zone whose box contains the hero
			byte[][] zones = game.battle.game.mapScene.hitBoxesTable;
			byte zone = -1;
			for (byte index = 0; index < zones.length; index++) {
				if (heroTileLeft >= zones[index][0] && heroTileRight <= zones[index][2] && heroTileTop >= zones[index][1]
						&& heroTileBottom <= zones[index][3]) {
					zone = index;
					break;
				}
			}
			// The zone number is used directly as a hero index below.
			hitZone = zone;
			if (hitZone == -1) {
				for (byte index = 0; index < game.battle.npcs.length; index++) {
					if (index != selectedHero)
						game.battle.npcs[index].setMode(0);
				}
			} else {
				if (game.battle.npcs[hitZone].mode == 1) {
					if (game.battle.npcs[hitZone].frameIndex == game.battle.npcs[hitZone].animTable[game.battle.npcs[hitZone].animIndex].length
							 - 1)
						game.battle.npcs[hitZone].frameTick = 0;
				} else {
					game.battle.npcs[hitZone].setMode(1);
					game.battle.npcs[hitZone].frameIndex = 0;
					game.battle.npcs[hitZone].frameTick = 0;
				}
				for (byte index = 0; index < game.battle.npcs.length; index++) {
					if (index != hitZone && index != selectedHero)
						game.battle.npcs[index].setMode(0);
				}
			}
		}
		// Triggers are checked only when no script is running.
		runTriggers(hero);
		// A trigger has started a script, so the interact flag is cleared and the rest of this
		// frame's talk, zone and exit handling is skipped.
		if (scriptRunning) {
			game.battle.enabled = false;
			return;
		}
		// Scene 46 is the zone map. A zone is entered only when the interact flag is set and its bit
		// is set in unlockedMask. The initial mask of 2 opens only zone 1, whose entry leads to
		// scene 14.
		if (stateIndex == 46) {
			if (hitZone > -1) {
				game.battle.setMarker(true, hitZone);
				if (game.battle.enabled) {
					if ((unlockedMask & 1 << hitZone) != 0) {
						hero.setState((byte) 0, (byte) 0, (byte) 0);
						enterArea(hitBoxesTable[hitZone][6], (byte) 0);
					} else {
						game.party.setDescription("Diện tích không mở cửa.");
					}
				}
			}
		} else {
			// Outside the zone map, the first hero with role below 2 that is in range and has a
			// target shows that label as a title in game state 11.
			for (byte index = 0; index < game.battle.npcs.length; index++) {
				if (game.battle.npcs[index].frameIndex3 < 2 && game.battle.isNearNpc(hero, triggerRange, index)) {
					game.battle.setMarker(true, index);
					if (game.battle.enabled && game.battle.npcs[index].mode2 > -1) {
						for (int j = 0; j < game.battle.movers.length; j++)
							game.battle.movers[j].setState((byte) 0, (byte) 0, (byte) 0);
						game.battle.game.party
								.loadTitle(game.battle.game.mapScene.labels[game.battle.npcs[index].mode2]);
						game.battle.game.setState(11);
						break;
					}
				}
			}
		}
		game.battle.enabled = false;
		// Runs after the flag reset, so its result does not depend on this frame's talk or zone
		// checks.
		game.battle.openChest(hero, triggerRange);
		// walking onto an exit in its direction switches area
		// Exits are tested only while actor 0 is in state 1 and facing the exit's direction.
		if (game.battle.movers[0].frameCount == 1) {
			for (int i = 0; i < game.battle.doors.length; i++) {
				if (hero.direction == game.battle.doors[i].direction) {
					switch (game.battle.doors[i].direction) {
					case 0:
					case 1:
						// Directions 0 and 1 need the box within one tile row equal to the exit's
						// row, with columns in [col, col + width). For an exit at x 48 with
						// 16-pixel tiles and width 2, columns 3 to 4 qualify.
						if (heroTileTop == heroTileBottom && game.battle.doors[i].posY / tileSize == heroTileTop) {
							int col = game.battle.doors[i].posX / tileSize;
							if (heroTileLeft >= col && heroTileRight < col + game.battle.doors[i].span) {
								game.battle.game.mapScene.enterArea(game.battle.doors[i].targetScene,
										game.battle.doors[i].targetEntry);
								return;
							}
						}
						break;
					case 2:
					case 3:
						// The same test rotated for directions 2 and 3: one tile column equal to
						// the exit's, with rows in [row, row + width).
						if (heroTileLeft == heroTileRight && game.battle.doors[i].posX / tileSize == heroTileLeft) {
							int row = game.battle.doors[i].posY / tileSize;
							if (heroTileTop >= row && heroTileBottom < row + game.battle.doors[i].span) {
								game.battle.game.mapScene.enterArea(game.battle.doors[i].targetScene,
										game.battle.doors[i].targetEntry);
								return;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves to the next script step and runs it.
	 */
	private void advanceScript(Mover hero) {
		// Steps past the last one end the script and mark it visited. Each instant opcode below
		// calls this method again, so a run of instant steps nests one call per step.
		if (++scriptPc == scriptTable[scriptId].length) {
			endScript();
			return;
		}
		// Performs each step's setup. A case that returns without calling advanceScript leaves the
		// script on that step for updateScript's dispatch to finish.
		switch (scriptTable[scriptId][scriptPc][0]) {
		case 1:
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].setState(scriptTable[scriptId][scriptPc][2], (byte) 0,
					(byte) 0);
			advanceScript(hero);
			return;
		// Stops the script without marking it visited, so its trigger can fire again.
		case 2:
			scriptRunning = false;
			return;
		// Step row { 4, dirY, stepY, dirX, stepX, ticks }. The parameters are also copied for
		// opcode 57, and the starting camera position is stored in cameraDistX and cameraDistY.
		case 4:
			repeatCount = scriptTable[scriptId][scriptPc][5];
			moveDirX = scriptTable[scriptId][scriptPc][3];
			moveDirY = scriptTable[scriptId][scriptPc][1];
			moveStepX = scriptTable[scriptId][scriptPc][4];
			moveStepY = scriptTable[scriptId][scriptPc][2];
			returnTicks = repeatCount;
			returnDirX = moveDirX;
			returnDirY = moveDirY;
			returnStepX = moveStepX;
			returnStepY = moveStepY;
			cameraDistX = game.camera.activeX;
			cameraDistY = game.camera.activeY;
			return;
		// The hero at [1] gets state [2], and the step ends on the next frame.
		case 5:
			setHeroState(scriptTable[scriptId][scriptPc][1], scriptTable[scriptId][scriptPc][2]);
			return;
		// Both heroes, [1] and [2], receive the same state, [3].
		case 6:
			setHeroState(scriptTable[scriptId][scriptPc][1], scriptTable[scriptId][scriptPc][3]);
			setHeroState(scriptTable[scriptId][scriptPc][2], scriptTable[scriptId][scriptPc][3]);
			return;
		case 7:
			waitCounter = scriptTable[scriptId][scriptPc][1];
			return;
		// Starts the camera shake with amounts [1] and [2]; the offsets are reset so it always
		// starts from rest, and it lasts until opcode 9 stops it.
		case 8:
			game.camera.shakeX = 0;
			game.camera.shakeY = 0;
			game.camera.shakeAmountX = scriptTable[scriptId][scriptPc][1];
			game.camera.shakeAmountY = scriptTable[scriptId][scriptPc][2];
			game.camera.shaking = true;
			return;
		case 9:
			game.camera.shaking = false;
			return;
		case 10:
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].setState((byte) 24, (byte) 0, (byte) 0);
			return;
		// Starts the per-frame camera move that updateScript applies until opcode 12.
		case 11:
			cameraMoving = true;
			moveDirX = scriptTable[scriptId][scriptPc][3];
			moveDirY = scriptTable[scriptId][scriptPc][1];
			moveStepX = scriptTable[scriptId][scriptPc][4];
			moveStepY = scriptTable[scriptId][scriptPc][2];
			return;
		case 12:
			cameraMoving = false;
			break;
		case 14:
			// Shows labels[[1]] as a title in game state 11; the dispatch advances the next time a
			// running script is updated.
			game.party.loadTitle(labels[scriptTable[scriptId][scriptPc][1]]);
			game.setState(11);
			return;
		// Walks only actors in mode 1; for any other actor the step is skipped at once.
		case 15:
			if (game.battle.movers[scriptTable[scriptId][scriptPc][1]].mode == 1) {
				walkActor(hero, (byte) 1, scriptTable[scriptId][scriptPc][1], scriptTable[scriptId][scriptPc][2],
						scriptTable[scriptId][scriptPc][3]);
				return;
			}
			advanceScript(hero);
			return;
		case 16:
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = scriptTable[scriptId][scriptPc][2];
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
			return;
		// A group index of -1 leaves that group null for the encounter.
		case 17:
			game.battle.battleEnemies = null;
			game.battle.battleBosses = null;
			if (scriptTable[scriptId][scriptPc][2] > -1)
				game.battle.battleEnemies = game.battle.fixedGroups[scriptTable[scriptId][scriptPc][2]];
			if (scriptTable[scriptId][scriptPc][3] > -1)
				game.battle.battleBosses = game.battle.fixedGroupTypes[scriptTable[scriptId][scriptPc][3]];
			game.battle.startBattle(scriptTable[scriptId][scriptPc][1], false);
			return;
		case 18:
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].start(scriptTable[scriptId][scriptPc][2]);
			return;
		case 19:
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].direction = scriptTable[scriptId][scriptPc][2];
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].updateMode();
			return;
		case 20: {
			// a member leaves (0) or joins the team
			byte member = scriptTable[scriptId][scriptPc][1];
			byte joins = scriptTable[scriptId][scriptPc][2];
			String name = game.battle.unitNames[member];
			String message;
			if (joins == 0) {
				// The member index is also the actor index and the bit in partyMask. Only team
				// slot 1 is updated.
				game.battle.partyMask &= ~(1 << member);
				game.battle.movers[member].setMode(0);
				if (game.battle.partyIds[1] == member)
					game.battle.partyIds[1] = -1;
				message = name + "Để lại đội tuyển.";
			} else {
				game.battle.partyMask |= 1 << member;
				game.battle.movers[member].setMode(1);
				game.battle.partyIds[1] = member;
				message = name + "Tham gia đội tuyển.";
			}
			game.battle.game.party.setDescription(message);
			return;
		}
		// Makes [1] the story quest and opens party page 1 (missions) on its story tab in game
		// state 12, the same way startMission opens it for a side mission.
		case 21:
			game.party.bonusState = scriptTable[scriptId][scriptPc][1];
			game.party.setState(1);
			game.party.resetPhase();
			game.party.missionsExit = 1;
			game.party.missionTab = 0;
			game.party.buildVisibleList();
			game.party.drawSelectedInfo();
			game.party.game.setState(12);
			return;
		// Places the actor at tile ([3], [4]) converted to pixels, facing [2], with offsetY 0,
		// then continues at once.
		case 22:
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].direction = scriptTable[scriptId][scriptPc][2];
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].updateAnimation();
			game.battle.movers[scriptTable[scriptId][scriptPc][1]].setPosition(scriptTable[scriptId][scriptPc][3] * tileSize, 0,
					scriptTable[scriptId][scriptPc][4] * tileSize);
			advanceScript(hero);
			return;
		case 24: {
			String text = labels[scriptTable[scriptId][scriptPc][1]];
			// The label is wrapped at width 200 and shown from its first line in game state 10.
			game.party.messageLines = game.party.game.wrapText(text, 200);
			game.party.messageIndex = 1;
			game.party.messageCount = 0;
			game.setState(10);
			return;
		}
		case 25:
			// The transition is only started here, so the script continues to its next step at
			// once.
			enterArea(scriptTable[scriptId][scriptPc][1], (byte) 0);
			advanceScript(hero);
			return;
		case 26:
			game.camera.snapToTarget(hero);
			advanceScript(hero);
			return;
		// Queues script [2] to resume in scene [1] through trigger type 28, and continues at once.
		case 27:
			scriptWaiting = true;
			pendingTarget = scriptTable[scriptId][scriptPc][1];
			pendingScript = scriptTable[scriptId][scriptPc][2];
			advanceScript(hero);
			return;
		// Continues only if the party's story quest equals [1]; otherwise it stops without
		// marking the script visited.
		case 29:
			if (game.party.bonusState == scriptTable[scriptId][scriptPc][1]) {
				advanceScript(hero);
				return;
			}
			scriptRunning = false;
			return;
		case 30:
			if (game.battle.movers[scriptTable[scriptId][scriptPc][1]].mode == 1) {
				walkActor(hero, (byte) 23, scriptTable[scriptId][scriptPc][1], scriptTable[scriptId][scriptPc][2],
						scriptTable[scriptId][scriptPc][3]);
				return;
			}
			advanceScript(hero);
			return;
		// Sets the same draw layer on every actor and continues at once.
		case 31:
			for (int i = 0; i < game.battle.movers.length; i++)
				game.battle.movers[i].spriteId = scriptTable[scriptId][scriptPc][1];
			advanceScript(hero);
			return;
		case 32:
			// Walks the leader, actor 0, with state 22, toward side [1] and tile [2]; the dispatch
			// moves the followers along with it.
			walkActor(hero, (byte) 22, (byte) 0, scriptTable[scriptId][scriptPc][1], scriptTable[scriptId][scriptPc][2]);
			return;
		// Swaps two heroes. Hero [1] leaves (its lock bit is cleared) and returns to its home
		// position, while hero [2] gets state 1 (its lock bit is set).
		case 33: {
			setHeroState(scriptTable[scriptId][scriptPc][1], (byte) 0);
			setHeroState(scriptTable[scriptId][scriptPc][2], (byte) 1);
			Hero moved = game.battle.npcs[scriptTable[scriptId][scriptPc][1]];
			moved.posX = moved.velocityX;
			moved.lift = 0;
			moved.posY = moved.velocityY;
			advanceScript(hero);
			return;
		}
		case 34:
			// Actors in mode 0 skip the step; others wait in the dispatch until opcode 34's walk
			// arrives.
			if (game.battle.movers[scriptTable[scriptId][scriptPc][1]].mode == 0) {
				advanceScript(hero);
				return;
			}
			break;
		case 35: {
			// walk a hero towards a tile column or row
			byte heroIndex = scriptTable[scriptId][scriptPc][1];
			byte side = scriptTable[scriptId][scriptPc][2];
			byte target = scriptTable[scriptId][scriptPc][3];
			edgeLeft = (short) ((game.battle.npcs[heroIndex].posX + 1) / tileSize);
			edgeRight = (short) ((game.battle.npcs[heroIndex].posX + 20 + 1) / tileSize);
			edgeTop = (short) ((game.battle.npcs[heroIndex].posY + 1) / tileSize);
			edgeBottom = (short) ((game.battle.npcs[heroIndex].posY + 20 + 1) / tileSize);
			switch (side) {
			// Side 0 compares the bottom edge: below the target it moves +y, above it moves -y.
			case 0:
				if (edgeBottom == target) {
					game.battle.npcs[heroIndex].setState((byte) 0, (byte) 0, (byte) 0);
					advanceScript(hero);
					return;
				}
				if (edgeBottom < target) {
					game.battle.npcs[heroIndex].setState((byte) 1, (byte) 0, (byte) 1);
					return;
				}
				game.battle.npcs[heroIndex].setState((byte) 1, (byte) 0, (byte) -1);
				return;
			case 1:
				if (edgeTop == target) {
					game.battle.npcs[heroIndex].setState((byte) 0, (byte) 0, (byte) 0);
					advanceScript(hero);
					return;
				}
				if (edgeTop > target) {
					game.battle.npcs[heroIndex].setState((byte) 1, (byte) 0, (byte) -1);
					return;
				}
				game.battle.npcs[heroIndex].setState((byte) 1, (byte) 0, (byte) 1);
				return;
			// Side 2 compares the right edge: past the target it moves -x, and short of it the
			// switch falls through to the +x move at the end.
			case 2:
				if (edgeRight == target) {
					game.battle.npcs[heroIndex].setState((byte) 0, (byte) 0, (byte) 0);
					advanceScript(hero);
					return;
				}
				if (edgeRight >= target) {
					game.battle.npcs[heroIndex].setState((byte) 1, (byte) -1, (byte) 0);
					return;
				}
				break;
			case 3:
				if (edgeLeft == target) {
					game.battle.npcs[heroIndex].setState((byte) 0, (byte) 0, (byte) 0);
					advanceScript(hero);
					return;
				}
				if (edgeLeft > target) {
					game.battle.npcs[heroIndex].setState((byte) 1, (byte) -1, (byte) 0);
					return;
				}
				break;
			default:
				return;
			}
			// Reached only from sides 2 and 3 when the edge is short of the target.
			game.battle.npcs[heroIndex].setState((byte) 1, (byte) 1, (byte) 0);
			return;
		}
		case 36:
			// Opcodes 36, 37 and 38 act immediately and continue in the same call.
			game.setBackdrop(0);
			advanceScript(hero);
			return;
		case 37:
			game.backdropVisible = false;
			advanceScript(hero);
			return;
		case 38:
			game.battle.resetMovers();
			advanceScript(hero);
			return;
		case 39:
			// The same as opcode 22 but for a hero, which refreshes its frame after turning.
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].direction = scriptTable[scriptId][scriptPc][2];
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].updateMode();
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].setPosition(scriptTable[scriptId][scriptPc][3] * tileSize, 0,
					scriptTable[scriptId][scriptPc][4] * tileSize);
			advanceScript(hero);
			return;
		case 40:
			// branch on the state of mission [1]: 0 not taken, 1 running, 2 ready to hand in
			switch (game.party.missionStates[scriptTable[scriptId][scriptPc][1]]) {
			case 0:
				scriptPc = scriptTable[scriptId][scriptPc][2];
				break;
			case 1:
				scriptPc = scriptTable[scriptId][scriptPc][3];
				break;
			case 2:
				scriptPc = scriptTable[scriptId][scriptPc][4];
				break;
			default:
				break;
			}
			// A target of -1 ends the script without marking it visited.
			if (scriptPc == -1) {
				scriptRunning = false;
				return;
			}
			scriptPc--;
			advanceScript(hero);
			return;
		case 41:
			// Opcodes 41 and 42 start or hand in mission [1] and end on the next frame.
			game.party.startMission(scriptTable[scriptId][scriptPc][1]);
			return;
		case 42:
			game.party.finishMission(scriptTable[scriptId][scriptPc][1]);
			return;
		case 44:
			// Opcodes 44, 48 and 50 open party pages 6, 10 (the shop) and 13 in game state 12.
			game.party.setState(6);
			game.setState(12);
			return;
		case 45:
			game.battle.npcs[scriptTable[scriptId][scriptPc][1]].start(scriptTable[scriptId][scriptPc][2]);
			return;
		case 46:
			game.party.setDescription(labels[scriptTable[scriptId][scriptPc][1]]);
			return;
		case 47: {
			byte member = scriptTable[scriptId][scriptPc][1];
			game.battle.movers[member].setStats(game.battle.moverStats[member]);
			game.battle.levels[member] = 1;
			game.battle.experience[member] = 0;
			game.battle.updateExpToNext(member);
			game.battle.skillFlags[member] = 0;
			game.battle.skillFlags[1] = 1;
			advanceScript(hero);
			return;
		}
		case 48:
			game.party.selectCategory(scriptTable[scriptId][scriptPc][1]);
			game.party.setState(10);
			game.setState(12);
			return;
		case 50:
			game.party.setState(13);
			game.setState(12);
			return;
		case 51: {
			byte zone = scriptTable[scriptId][scriptPc][1];
			// Sets zone [1]'s bit so scene 46 lets the hero enter it; unlocking zone 3 with the
			// initial mask of 2 gives 10.
			unlockedMask |= 1 << zone;
			game.party.setDescription("#2" + zoneNames[zone] + "#0 được bật.");
			return;
		}
		case 52: {
			byte level = scriptTable[scriptId][scriptPc][1];
			// Levels start at 1, since the name is read at level - 1.
			game.party.startIndex = level;
			game.party.setDescription("Thành phố phải dùng đến bạo lực sẽ dễ dàng"
					+ game.party.challengeNames[level - 1] + "Bật.");
			return;
		}
		case 53:
			game.party.bonusState = -1;
			return;
		case 54:
			// The range check is inclusive at both ends; a zone outside it stops the script
			// unmarked.
			if (game.party.bonusState >= scriptTable[scriptId][scriptPc][1]
					&& game.party.bonusState <= scriptTable[scriptId][scriptPc][2]) {
				advanceScript(hero);
				return;
			}
			scriptRunning = false;
			return;
		case 55:
			// rank from the first member's level
			if (game.party.game.battle.levels[0] < 10) {
				game.party.spinTier = 0;
			} else if (game.party.game.battle.levels[0] < 20) {
				game.party.spinTier = 1;
			} else if (game.party.game.battle.levels[0] < 30) {
				game.party.spinTier = 2;
			} else if (game.party.game.battle.levels[0] < 40) {
				game.party.spinTier = 3;
			} else {
				game.party.spinTier = 4;
			}
			game.setState(18);
			return;
		case 56:
			// Full-story purchase gate. Unless the full story (SMS mall item 5) has been bought,
			// the mall opens on its tab with help text [2] and the step waits; once the mall is
			// closed the dispatch jumps to [1] if the purchase went through and otherwise goes on
			// with the next step. A player who has bought it jumps at once.
			if (game.smsMall.extraFlag == 0) {
				game.smsMall.show();
				game.smsMall.variant = scriptTable[scriptId][scriptPc][2];
				game.smsMall.enterMenu(4, 1);
				return;
			}
			scriptPc = scriptTable[scriptId][scriptPc][1];
			scriptPc--;
			advanceScript(hero);
			return;
		case 57:
			// reverse the directions of opcode 4's move
			switch (returnDirX) {
			case 2:
				returnDirX = 3;
				break;
			case 3:
				returnDirX = 2;
				break;
			default:
				break;
			}
			switch (returnDirY) {
			case 0:
				returnDirY = 1;
				break;
			case 1:
				returnDirY = 0;
				break;
			default:
				break;
			}
			return;
		case 58: {
			// jump when two weapons could be added to the bag
			boolean added;
			// Needs at least two free weapon slots, measured by the slot count minus the weapons
			// held. On success both weapons are added and the script jumps to [1]; otherwise it
			// continues with the next step.
			if (game.party.bonusSlotCount - game.party.counters2[1] < 2) {
				added = false;
			} else {
				game.party.addWeapon(game.party.encodeStage((byte) -6));
				game.party.addWeapon(game.party.encodeStage((byte) -21));
				added = true;
			}
			if (added) {
				scriptPc = scriptTable[scriptId][scriptPc][1];
				scriptPc--;
				advanceScript(hero);
				return;
			}
			advanceScript(hero);
			return;
		}
		case 59:
			// Ends the script at once and marks it visited, skipping any remaining steps.
			endScript();
			return;
		case 60:
			// Marks another script as visited so it never triggers in this scene.
			markVisited(scriptTable[scriptId][scriptPc][1]);
			advanceScript(hero);
			return;
		case 61:
			// Saves the game, shows a popup, and ends the step on the next frame.
			game.party.saveAllData();
			game.party.setDescription("Trò chơi sẽ được tự động lưu!");
			return;
		default:
			break;
		}
	}

	/**
	 * Records the action and argument for the next scene, then starts the transition. Action 46
	 * also preselects hitZone from zoneOfScene for the current scene; scene 5 gives zone 2.
	 */
	public final void enterArea(byte action, byte arg) {
		this.pendingAction = action;
		this.actionArg = arg;
		if (this.pendingAction == 46) {
			hitZone = zoneOfScene[stateIndex];
		}
		game.startLoading(2, 1);
	}

	/**
	 * The animation is always set. State 0 clears the hero's bit in the current scene's lock mask,
	 * state 1 sets it, and other states leave the mask alone. Setting hero 1 on a mask of 5 gives
	 * 7.
	 */
	public final void setHeroState(byte heroIndex, byte state) {
		game.battle.npcs[heroIndex].setMode(state);
		switch (state) {
		case 0:
			lockMasks[stateIndex] &= ~(1 << heroIndex);
			break;
		case 1:
			lockMasks[stateIndex] |= 1 << heroIndex;
			return;
		default:
			break;
		}
	}

	/**
	 * Loads the scene's animation data from "/data/me<n>.data" and its images.
	 */
	public final void loadMapEffects() {
		// The scene's type sizes the per-entity arrays. Type 4 is rewritten to type 0 with range 5
		// to 10, so scene 1 loads /data/me0.data and /map/me0.png.
		animType = animTypeOfScene[stateIndex];
		if (animType == -1) {
			return;
		}
		switch (animType) {
		case 0:
		case 4:
			animState = new byte[3];
			animIndex = new byte[3][3];
			animTimers = new short[3][3];
			animStart = 1;
			animEnd = 5;
			if (animType == 4) {
				animType = 0;
				animStart = 5;
				animEnd = 10;
			}
			break;
		case 1:
			animState = new byte[10];
			animIndex = new byte[10][3];
			animTimers = new short[10][3];
			break;
		case 2:
			animState = new byte[30];
			animIndex = new byte[30][3];
			animTimers = new short[30][3];
			break;
		case 3:
			animState = new byte[6];
			animIndex = new byte[6][3];
			animTimers = new short[6][3];
			break;
		default:
			break;
		}
		ResourceLoader.loadSpriteRects("/data/me" + animType + ".data");
		// References are read from ResourceLoader's fields right after the load, before any other
		// load can replace them.
		frameSrc = ResourceLoader.spriteRects;
		spriteData = ResourceLoader.animationFrames;
		animTable = ResourceLoader.keyframeData;
		frameImages = new Image[animImageIdsTable[animType].length];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = ResourceLoader.loadImageBytes("/map/me" + animImageIdsTable[animType][i] + ".png");
		}
	}

	/**
	 * Draws every part of sprite spriteIndex at (x, y), using the image that the part's frame row
	 * selects.
	 */
	public final void drawEffect(byte spriteIndex, int x, int y) {
		for (int i = 0; i < spriteData[spriteIndex].length; i++) {
			short frame = spriteData[spriteIndex][i][0];
			game.drawSprite(frameImages[frameSrc[frame][0]], spriteData[spriteIndex][i][2], spriteData[spriteIndex][i][3], 20,
					spriteData[spriteIndex][i][1], x, y, 1, frameSrc[frame]);
		}
	}

	/**
	 * Counts calls on the current frame up to that frame's duration, then moves to the next frame
	 * and wraps at the end of the sequence. A duration of 3 shows each frame for three calls.
	 */
	public final void advanceAnimation(int entity) {
		if (++animIndex[entity][2] == animTable[animIndex[entity][0]][animIndex[entity][1]][1]) {
			animIndex[entity][2] = 0;
			if (++animIndex[entity][1] == animTable[animIndex[entity][0]].length) {
				animIndex[entity][1] = 0;
			}
		}
	}

	/**
	 * Maps the scene to its cache file through cacheFileOfScene; -1 and -2 load no map here.
	 */
	public final void loadSceneCache(int sceneIndex) {
		fileIndex = cacheFileOfScene[sceneIndex];
		loadCachedMap();
	}

	/**
	 * The loader's fields are read before releaseMapData is called; only non-negative indexes load
	 * anything.
	 */
	private void loadCachedMap() {
		if (fileIndex > -1) {
			ResourceLoader.loadTablesWithPalette("/data/fm" + fileIndex + ".data");
			cachedBackgroundColor = ResourceLoader.backgroundColor;
			cachedEntities = ResourceLoader.tileInfo;
			cachedScripts = ResourceLoader.tileTypes;
			cachedFrames = ResourceLoader.tileFrames;
			hitBoxes = ResourceLoader.colorTable;
			cachedWidth = ResourceLoader.mapSize[0];
			cachedHeight = ResourceLoader.mapSize[1];
			ResourceLoader.clearTables();
		}
	}

	/**
	 * Picks the cache file directly, bypassing the per-scene table.
	 */
	public final void loadCacheFile(int index) {
		fileIndex = (byte) index;
		loadCachedMap();
	}

	/**
	 * Reads fileIndex, so it must follow loadSceneCache or loadCacheFile. Non-negative indexes
	 * load images through groupOrder, -2 loads the minigame data and image into party, and -1 does
	 * nothing.
	 */
	public final void loadCachedImages() {
		if (fileIndex > -1) {
			byte[] ids = imageIdsByGroup[groupOrder[fileIndex]];
			cachedImages = new Image[ids.length];
			for (int i = 0; i < cachedImages.length; i++) {
				cachedImages[i] = ResourceLoader.loadImageBytes("/map/" + ids[i] + ".png");
			}
			return;
		}
		if (fileIndex == -2) {
			ResourceLoader.loadSpriteRects("/data/minigame.data");
			game.party.spriteRects = ResourceLoader.spriteRects;
			game.party.spriteFrames = ResourceLoader.animationFrames;
			game.party.attributeNames = ResourceLoader.keyframeData;
			ResourceLoader.clearSpriteData();
			game.party.backdrop = ResourceLoader.loadImageBytes("/ui/minigame.png");
			game.party.hitBoxes = new short[10][3];
			game.party.hitMasks = new byte[10][3];
		}
	}

	/**
	 * Selects the scene data (2) or the cached data (3) as the active set.
	 */
	public final void selectLayer(int set) {
		// Must run before drawActiveLayer; any value other than 2 or 3 leaves the previous
		// selection in place.
		switch (set) {
		case 2:
			activeBackgroundColor = backgroundColor;
			activeEntities = entities;
			activeScripts = entityScripts;
			activeFrames = entityFrames;
			activeImages = sceneImages;
			activeWidth = mapWidth;
			return;
		case 3:
			activeBackgroundColor = cachedBackgroundColor;
			activeEntities = cachedEntities;
			activeScripts = cachedScripts;
			activeFrames = cachedFrames;
			activeImages = cachedImages;
			activeWidth = cachedWidth;
			break;
		default:
			break;
		}
	}

	/**
	 * The range is inclusive at the left and top and exclusive at the right and bottom: with x 2
	 * and width 3, columns 2 to 4 pass.
	 */
	private static boolean inRect(int left, int right, int top, int bottom, int x, int y, int width, int height) {
		if (left >= x && right < x + width && top >= y && bottom < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * Walks an actor towards a tile row (side 0/1) or column (side 2/3) and goes
	 * on with the script once it is there.
	 */
	private void walkActor(Mover hero, byte state, byte actorIndex, byte side, byte target) {
		// On arrival it stops the actor and advances the script. Otherwise it sets the given
		// walking state with a unit velocity toward the target, and the dispatch case waits for
		// arrival.
		edgeLeft = (short) ((game.battle.movers[actorIndex].posX + 1) / tileSize);
		edgeRight = (short) ((game.battle.movers[actorIndex].posX + 20 + 1) / tileSize);
		edgeTop = (short) ((game.battle.movers[actorIndex].posY + 1) / tileSize);
		edgeBottom = (short) ((game.battle.movers[actorIndex].posY + 20 + 1) / tileSize);
		switch (side) {
		case 0:
			if (edgeBottom == target) {
				game.battle.movers[actorIndex].setState((byte) 0, (byte) 0, (byte) 0);
				advanceScript(hero);
				return;
			}
			if (edgeBottom < target) {
				game.battle.movers[actorIndex].setState(state, (byte) 0, (byte) 1);
				return;
			}
			game.battle.movers[actorIndex].setState(state, (byte) 0, (byte) -1);
			return;
		case 1:
			if (edgeTop == target) {
				game.battle.movers[actorIndex].setState((byte) 0, (byte) 0, (byte) 0);
				advanceScript(hero);
				return;
			}
			if (edgeTop > target) {
				game.battle.movers[actorIndex].setState(state, (byte) 0, (byte) -1);
				return;
			}
			game.battle.movers[actorIndex].setState(state, (byte) 0, (byte) 1);
			return;
		case 2:
			if (edgeRight == target) {
				game.battle.movers[actorIndex].setState((byte) 0, (byte) 0, (byte) 0);
				advanceScript(hero);
				return;
			}
			// Past the target it moves -x; short of it, the break reaches the +x move at the end.
			if (edgeRight >= target) {
				game.battle.movers[actorIndex].setState(state, (byte) -1, (byte) 0);
				return;
			}
			break;
		case 3:
			if (edgeLeft == target) {
				game.battle.movers[actorIndex].setState((byte) 0, (byte) 0, (byte) 0);
				advanceScript(hero);
				return;
			}
			if (edgeLeft > target) {
				game.battle.movers[actorIndex].setState(state, (byte) -1, (byte) 0);
				return;
			}
			break;
		default:
			return;
		}
		game.battle.movers[actorIndex].setState(state, (byte) 1, (byte) 0);
	}

	/**
	 * True when the entity lies within a single tile row or column equal to tile,
	 * depending on its direction.
	 */
	private boolean isOnTile(Sprite entity, byte tile) {
		// The axis follows the facing: directions 0 and 1 check the tile row and 2 and 3 the
		// column, and the box must lie in one tile. Any other direction always returns false.
		edgeLeft = (short) ((entity.posX + 1) / tileSize);
		edgeRight = (short) ((entity.posX + 20 + 1) / tileSize);
		edgeTop = (short) ((entity.posY + 1) / tileSize);
		edgeBottom = (short) ((entity.posY + 20 + 1) / tileSize);
		switch (entity.direction) {
		case 0:
			if (edgeTop == edgeBottom && edgeTop == tile) {
				return true;
			}
			break;
		case 1:
			if (edgeTop == edgeBottom && edgeTop == tile) {
				return true;
			}
			break;
		case 2:
			if (edgeLeft == edgeRight && edgeLeft == tile) {
				return true;
			}
			break;
		case 3:
			if (edgeLeft == edgeRight && edgeLeft == tile) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Acts only once zonePositions is loaded. It selects the zoneTable row for the current scene,
	 * keeps the previous selection if none matches, and enters game state 13.
	 */
	public final void openZoneSelect() {
		if (zonePositions != null) {
			for (byte index = 0; index < zoneTable.length; index++) {
				if (stateIndex == zoneTable[index][0]) {
					selectedIndex = index;
					selectedZone = index;
					break;
				}
			}
			game.setState(13);
			return;
		}
	}

	/**
	 * Draws an 80 by 30 box centred on (x, y). The border uses 79 by 29, because drawRect covers
	 * one extra pixel in each dimension.
	 */
	public final void drawLabelBox(short x, short y, int fillColor, int borderColor) {
		this.game.fillRect(fillColor, x - 40, y - 15, 80, 30);
		game.graphics.setColor(borderColor);
		game.graphics.drawRect(x - 40, y - 15, 79, 29);
	}

	/**
	 * clearedFlags entries are bytes, so only bits 0 to 7 can be set.
	 */
	public final boolean isCleared(byte bit) {
		if ((clearedFlags[stateIndex] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * cachedBackgroundColor and the cached size are kept, so the cache must be reloaded before
	 * selectLayer(3) is used again.
	 */
	public final void releaseCache() {
		cachedEntities = null;
		cachedScripts = null;
		cachedFrames = null;
		hitBoxes = null;
		cachedImages = null;
	}
}
