/*
 * Runs the field map and the battles. On the map it holds the party followers, the NPCs and
 * wandering monsters, the chests and the doors. In battle it holds two party units, a growable
 * pool of common enemies, three boss slots and a growable pool of effect sprites. On the map,
 * updateMap moves followers and monsters; touching a monster rolls an enemy list and calls
 * startBattle, which fills the pools from data that loadEnemies and loadPartyUnits prepared. In
 * battle, updateBattle runs companion and enemy AI, checkHits turns overlapping boxes into damage,
 * and leaveBattle or endBattle return to the map. Experience, levels, rewards, chest loot, the
 * charge attack and a scripted tutorial share this state. ResourceLoader hands results back
 * through static fields, so each load is read out before the next loadData or clear.
 */
package src;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 地图角色与战斗系统
public final class Battlefield {

	/**
	 * Shared context. It is handed to every Mover, Hero, StateSprite, FrameData, Unit and Enemy built
	 * here, and it is how those objects reach back into this class.
	 */
	GameContext game;

	// 地图上跟随的角色，4个
	Mover[] movers;
	// 地图上的NPC和怪物
	Hero[] npcs;
	// 宝箱
	StateSprite[] chests;
	// 出入口
	FrameData[] doors;
	// 战斗单位：己方、敌人、首领
	Unit[] partyUnits;
	/**
	 * Pool of common enemies and summoned units. createBattlePools sizes it to 10. findEnemySlot
	 * grows it by one whenever every slot is active, so its length only grows while the pools
	 * live.
	 */
	Unit[] enemyUnits;
	/**
	 * Boss pool of exactly three Units. findBossSlot never grows it, so a fourth boss or arena
	 * opponent finds no slot and is not created.
	 */
	Unit[] bossUnits;
	Unit mainUnit;
	// 战斗效果
	Enemy[] effects;
	// AI系统
	BattleAi battleAi;
	/**
	 * Bit i set means mover i is in the party, as read by inParty. The starting value 1 makes only
	 * mover 0 active in initMovers.
	 */
	byte partyMask = 1;
	/**
	 * Per-character skill bits read by hasSkill. For character 0, bit n allows charge level n+1 in
	 * startCharge, so 15 (bits 0 to 3) gives a maximum charge of 4, and a row holding 1 would
	 * allow only level 1.
	 */
	byte[] skillFlags = {15, 31, 1, 1};
	/**
	 * Created by initParty as four rows of five shorts; element 0 of a row is -1 while the row is
	 * empty.
	 */
	short[][] equipment;
	/**
	 * Created by initParty as four characters by four slots by nine shorts; element 0 of a slot is
	 * -1 while the slot is empty.
	 */
	short[][][] armor;
	/**
	 * Level per character, 1 after initParty. addExperience stops raising it at 50.
	 */
	byte[] levels;
	/**
	 * Experience carried toward the next level. addExperience subtracts expToNext on each level
	 * gained, so the leftover carries over.
	 */
	int[] experience;
	/**
	 * Experience needed for the next level, computed by updateExpToNext. It is a short; the
	 * formula gives 30000 at level 50, which still fits.
	 */
	short[] expToNext;
	/**
	 * Growth table indexed [tier][column] with tier = (level - 1) / 10, so levels up to 50 use
	 * rows 0 to 4. Column 0 is the HP gain, 1 the MP gain and 2 the attack and defense gain.
	 * Columns 3 to 5 are tenth-level attack and defense bonuses picked by growth type, 6 to 8 the
	 * accuracy and evasion gains picked by growth type, and 9 a tenth-level accuracy and evasion
	 * bonus.
	 */
	byte[][] levelGains;
	/**
	 * Read as skillCosts[unitId][skill - 1][1] for the mana a charged skill costs, in hasMana and
	 * useMana.
	 */
	byte[][][] skillCosts;
	/**
	 * Which hero id sits in each of the two battle slots; -1 leaves the slot empty, so the second
	 * slot starts unused.
	 */
	byte[] partyIds = {0, -1};
	/**
	 * Display names indexed by unitId. drawBattle reads it only for ids below 31, which is exactly
	 * this array's length, and showRevive reads it for revive messages.
	 */
	final String[] unitNames = {"Nguy\u1ec5n V\u0103n A", "user01", "Heo", "Pikuta", "user02",
			"Blue r\u1eafn", "Unicorn l\u1ea1", "Ch\u1ecbu tr\u00e1ch", "K\u1ec1n k\u1ec1n la\u0323",
			"X\u01b0\u01a1ng c\u1ee7a l\u1ea1", "Strange qu\u1ea3 c\u1ea7u l\u1eeda", "Shark l\u1ea1",
			"Black gi\u00f3 l\u1ea1", "Skeleton Demon", "Haier", "C\u1ea3m h\u1ee9ng King",
			"Huang Feng \u0111\u1ed5 l\u1ed7i", "Ronaldo", "user03", "\u0110\u1ed1t xe", "Piranha", "user04",
			"user05", "L\u00e0m \u0111\u1eb9p r\u1eafn", "Forest Fairy", "Sa m\u1ea1c Fairy", "Fairy Cave",
			"user06", "Deep Water Fairy", "Yang Yan s\u1ecd", "S\u1ef1 b\u1ea5t b\u00ecnh c\u1ee7a h\u1ed9p s\u1ecd"};
	// 每个角色的成长类型
	private byte[][] growthTypes = {{1, 1, 2, 0, 2, 1}, {0, 2, 0, 2, 1, 0}, {2, 0, 1, 0, 0, 2}, {1, 1, 1, 2, 0, 1}};
	/**
	 * Six numbers per row, seven rows; no method in this class reads it.
	 */
	byte[][] offsetTable = {{-8, -4, 0, 0, 0, 0}, {-8, 0, 20, -6, 0, 0}, {0, 0, 60, -6, 0, 0}, {-8, -2, 0, 0, 0, 0},
			{-10, 0, 12, -6, 0, 0}, {-20, 0, 16, -6, 0, 0}, {-2, 0, 10, -7, 0, 0}};
	// 图片ID与调色板ID(-1为不换色)
	private byte[][][] roleImageSets = {{{0, 1}, {-1, -1}}, {{10}, {-1}}, {{20, 21}, {-1, -1}}, {{30}, {-1}},
			{{40, 41, 43}, {-40, -1, -1}}, {{50, 51}, {-1, -1}}, {{40, 41, 44}, {-1, -1, -1}},
			{{40, 42, 45}, {-41, -1, -1}}, {{40, 42, 46}, {-42, -1, -1}}, {{40, 42, 47}, {-43, -1, -1}},
			{{40, 42, 48}, {-44, -1, -1}}, {{40, 42, 49}, {-45, -1, -1}}, {{60}, {-1}}, {{70}, {-1}}, {{80}, {-1}},
			{{90}, {-1}}, {{100}, {-1}}, {{110}, {-110}}, {{120}, {-120}}, {{121}, {-1}}, {{50, 51}, {-50, -1}},
			{{50, 51}, {-51, -1}}, {{50, 51}, {-52, -1}}, {{110}, {-111}}, {{110}, {-1}}, {{120}, {-121}},
			{{120}, {-1}}, {{120}, {-122}}, {{120}, {-123}}, {{120}, {-124}}, {{10}, {-10}}, {{20, 21}, {-20, -1}},
			{{30}, {-30}}, {{122}, {-1}}};
	/**
	 * Maps an enemy unit id to a row of roleImageSets. loadEnemies reuses already loaded frames
	 * and images when two ids map to the same row.
	 */
	private byte[] enemyImageSets = {0, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 33, 20, 21, 22, 25, 26,
			27, 28, 29, 23, 24};
	/**
	 * One row per unit id: [0] picks the /data/r<n>.data file, [1] picks the row of
	 * attackBoxTables and bodyBoxTables, and [2] picks the row of enemyBehaviors. [3] and [4] are
	 * passed as the last two arguments of Unit.init. For example, id 14 loads r8.data, box row 8,
	 * behavior row 4, and passes 20 and 10.
	 */
	final byte[][] unitTable = {{0, 0, 0, 12, 6}, {1, 1, 12, 8, 4}, {2, 2, 11, 8, 4}, {3, 3, 13, 8, 4}, {4, 4, 0, 6, 3},
			{5, 5, 1, 0, 0}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3}, {4, 4, 0, 6, 3},
			{4, 4, 0, 6, 3}, {6, 6, 2, 6, 3}, {7, 7, 3, 6, 3}, {8, 8, 4, 20, 10}, {9, 9, 5, 10, 5}, {10, 10, 6, 6, 3},
			{11, 11, 7, 6, 3}, {12, 12, 8, 6, 3}, {13, 13, 9, 2, 1}, {14, 14, 10, 10, 5}, {5, 5, 1, 0, 0},
			{5, 5, 1, 0, 0}, {5, 5, 1, 0, 0}, {12, 12, 8, 6, 3}, {12, 12, 8, 6, 3}, {12, 12, 8, 6, 3},
			{12, 12, 8, 6, 3}, {12, 12, 8, 6, 3}, {11, 11, 7, 6, 3}, {11, 11, 7, 6, 3}};
	/**
	 * Base stats per mover, given to Mover.setStats by initMovers. Column 7 is the starting level:
	 * initMovers calls levelUp that many times minus one, so mover 0 (value 50) starts at level 50
	 * and mover 1 (value 1) stays at level 1.
	 */
	final short[][] moverStats = {{300, 300, 20, 0, 0, 0, 10, 50, 10, 10, 20}, {200, 400, 0, 20, 0, 0, 5, 1, 10, 10, 20},
			{400, 200, 10, 0, 0, 10, 5, 15, 10, 10, 20}, {300, 300, 10, 20, 0, 0, 5, 20, 10, 10, 20}};
	/**
	 * Maps a hero id to its roleImageSets row in loadPartyUnits; with these values hero i uses row
	 * i.
	 */
	private byte[] heroImageSets = {0, 1, 2, 3};
	/**
	 * Stat rows indexed by unit id and passed to Unit.setStats. Row 31 is the stat row summonUnit
	 * uses for every summon.
	 */
	short[][] enemyStats;
	/**
	 * Behavior tables handed to Unit.init for party units, indexed by the hero id in partyIds.
	 * Row 0 is empty.
	 */
	final short[][][] heroBehaviors = {new short[0][],
			{{30, 5, 0, 40, 25, 60, 0, 0, 0, 0, 40, 50, 50}, {30, 0, 10, 70, 16, 0}, {30, 1, 0, 1000, 1000, 30},
			{30, 2, 0, 1000, 1000, 600}, {30, 3, 0, 1000, 1000, 600}, {30, 4, 0, 1000, 1000, 100},
			{30, 5, 0, 1000, 1000, 400}, {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{85, 5, 10, 0, 0, 50, 0, 30, 0, 20, 10, 50, 50}, {30, 0, 40, 120, 16, 0}, {30, 1, 0, 1000, 1000, 750},
			{30, 2, 40, 130, 16, 0}, {30, 3, 0, 1000, 1000, 400}, {30, 4, 40, 120, 16, 0}, new short[0], {10},
			{30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{75, 5, 0, 10, 10, 20, 30, 35, 0, 15, 10, 50, 50}, {30, 0, 10, 70, 16, 0}, {30, 1, 0, 240, 320, 50},
			{30, 2, 0, 50, 10, 50}, {30, 3, 0, 1000, 1000, 600}, {30, 4, 0, 1000, 1000, 200}, new short[0], {10},
			{30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}}};
	/**
	 * Behavior tables for enemies; loadEnemies picks a row with unitTable[id][2], and several unit
	 * ids share a row.
	 */
	private short[][][] enemyBehaviors = {{{40, 10, 30, 0, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, new short[0],
			new short[0], new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
			{30, 50, 16}},
			{{80, 20, 0, 0, 0, 60, 40, 0, 0, 0, 0, 50, 50}, {1, 0, 10, 130, 8, 0}, {1, 1, 0, 1000, 1000, 0},
			new short[0], new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
			{30, 50, 16}},
			{{40, 10, 30, 0, 20, 40, 40, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 10, 70, 8, 0},
			{30, 2, 10, 70, 8, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
			{30, 50, 16}},
			{{60, 10, 10, 0, 20, 50, 20, 15, 15, 0, 0, 50, 50}, {30, 0, 80, 240, 8, 0}, {30, 1, 0, 1000, 1000, 200},
			{30, 2, 0, 1000, 1000, 200}, {30, 3, 0, 1000, 1000, 200}, new short[0], new short[0], {10}, {30, 50, 8},
			{30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{70, 5, 10, 0, 15, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 40, 100, 8, 0}, {30, 1, 0, 240, 8, 100},
			{30, 2, 35, 135, 8, 100}, {30, 3, 0, 240, 320, 200}, new short[0], new short[0], {10}, {30, 50, 8},
			{30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{70, 5, 10, 5, 10, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 10, 100, 8, 0}, {30, 1, 0, 240, 8, 0},
			{30, 2, 120, 240, 8, 0}, {30, 3, 0, 240, 320, 200}, new short[0], new short[0], {10}, {30, 50, 8},
			{30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{70, 5, 10, 5, 10, 40, 20, 20, 20, 0, 0, 50, 50}, {30, 0, 30, 90, 8, 0}, {30, 1, 50, 240, 8, 0},
			{30, 2, 0, 240, 320, 100}, {30, 3, 0, 240, 320, 200}, new short[0], new short[0], {10}, {30, 50, 8},
			{30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{50, 10, 30, 0, 10, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 0, 100, 8, 0}, new short[0], new short[0],
			new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{60, 10, 0, 10, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 100, 240, 8, 0}, new short[0], new short[0],
			new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{50, 10, 30, 0, 10, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 50, 240, 8, 0}, new short[0], new short[0],
			new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{40, 10, 30, 0, 20, 100, 0, 0, 0, 0, 0, 50, 50}, {30, 0, 0, 30, 8, 0}, new short[0], new short[0],
			new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30}, {30, 50, 16}},
			{{60, 10, 10, 0, 20, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 38, 126, 8, 0}, {30, 2, 38, 126, 8, 0},
			{30, 4, 38, 126, 8, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30},
			{30}, {30, 50, 16}},
			{{75, 5, 0, 10, 10, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 0, 1000, 1000, 50},
			{30, 4, 0, 1000, 1000, 100}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30},
			{30}, {30, 50, 16}},
			{{75, 5, 0, 10, 10, 50, 30, 20, 0, 0, 0, 50, 50}, {30, 0, 10, 70, 8, 0}, {30, 1, 0, 240, 320, 0},
			{30, 2, 0, 80, 20, 0}, new short[0], new short[0], new short[0], {10}, {30, 50, 8}, {30, 50, 8}, {30}, {30},
			{30, 50, 16}}};
	// 地图精灵：资料ID、图片组、宽、高
	final byte[][] spriteDefs = {{0, 0, 24, 24}, {1, 1, 24, 24}, {2, 2, 48, 24}, {3, 3, 24, 24}, {4, 4, 24, 24}, {4, 5, 24, 24},
			{6, 6, 24, 24}, {6, 7, 24, 24}, {8, 8, 24, 24}, {8, 9, 24, 24}, {10, 10, 24, 24}, {10, 11, 24, 24},
			{12, 12, 24, 24}, {13, 13, 24, 24}, {14, 14, 24, 24}, {15, 15, 24, 24}, {16, 16, 24, 24}, {17, 17, 24, 24},
			{18, 18, 24, 24}, {19, 19, 24, 24}, {20, 20, 24, 24}, {21, 21, 24, 24}, {22, 22, 24, 24}, {23, 23, 24, 24},
			{24, 24, 24, 24}, {25, 25, 24, 24}, {26, 26, 24, 24}, {27, 27, 24, 24}, {18, 28, 24, 24}, {29, 29, 24, 24}};
	/**
	 * Each row lists the /role/n<k>.png files of one map sprite, chosen through spriteDefs column
	 * 1. Rows 22 to 25 add n100.png as a second image, so those sprites load two images.
	 */
	final byte[][] imageIndexes = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16},
			{17}, {18}, {19}, {20}, {21}, {22, 100}, {23, 100}, {24, 100}, {25, 100}, {26}, {27}, {28}, {29}};
	final short[] valueTable = {100, 100, 100, 400, 300, 600, 100, 50};
	// 掉落表：物品ID、概率
	private byte[][] dropTable = {{7, 100}, {0, 20}, {0, 30}, {2, 30}, {1, 10}, {0, 10}, {0, 50}, {2, 20}, {2, 50}, {1, 50},
			{0, 50}, {2, 50}};
	final byte[][] fixedGroups = {{4, 4, 4}, {7, 7, 7}, {22, 22}, {17, 17, 17}, {19, 19, 19}, {30, 30, 30}};
	final byte[][] fixedGroupTypes = {{12}, {2}, {16}, {13}, {14}, {15}};
	/**
	 * Hero ids whose battle data loadPartyUnits loads, in load order. They are set from
	 * defaultHeroIds.
	 */
	private byte[] heroIds;
	/**
	 * Like the other hero arrays below, indexed by position in heroIds. initPartyUnits indexes
	 * them by the hero id in partyIds, which matches only because defaultHeroIds is 0, 1, 2, 3 in
	 * order.
	 */
	Image[][] heroImages;
	short[][][] heroFrames;
	short[][][] heroClips;
	short[][][] heroOffsets;
	short[][][][] heroAnimations;
	byte[][][][] heroCollisions;
	byte[][][][] heroAttackBoxes;
	byte[][][][] heroBodyBoxes;
	private byte[] defaultHeroIds = {0, 1, 2, 3};
	boolean enabled;
	// 地图精灵渲染列表
	Vector mapSprites;
	/**
	 * Unit ids whose battle data loadEnemies loaded. It is the encounterIds array at load time, so
	 * the enemy arrays below are parallel to it.
	 */
	private byte[] enemyIds;
	private Image[][] enemyImages;
	private short[][][] enemyFrames;
	private short[][][] enemyClips;
	private short[][][] enemyOffsets;
	private short[][][][] enemyAnimations;
	private byte[][][][] enemyCollisions;
	private byte[][][][] enemyAttackBoxes;
	private byte[][][][] enemyBodyBoxes;
	/**
	 * Behavior row per loaded enemy, taken from enemyBehaviors through unitTable column 2.
	 */
	private short[][][] enemyBehaviorSets;
	/**
	 * Body box tables per box row from unitTable column 1. Nothing in this class assigns them, so
	 * they must be set before loadPartyUnits or loadEnemies runs.
	 */
	byte[][][][] bodyBoxTables;
	byte[][][][] attackBoxTables;
	// 遇怪ID和概率
	byte[] encounterIds;
	/**
	 * Percent weights parallel to encounterIds, filled by setEncounterTable. Rolls below their
	 * running sum pick the matching id.
	 */
	byte[] encounterWeights;
	// 战斗单位渲染列表
	Vector battleSprites;
	// 蓄力
	boolean charging;
	/**
	 * Counts calls within the current charge state; each state in updateCharge resets it when its
	 * threshold of 5 or 2 is reached.
	 */
	private byte chargeTimer;
	/**
	 * Charge level reached so far, from 0 up to maxChargeLevel. releaseCharge turns it into the
	 * skill level.
	 */
	private byte chargeLevel;
	/**
	 * 0 means waiting for the first level, 1 means filling toward the next level, 2 means a level
	 * was just reached, and 3 means fully charged.
	 */
	byte chargeState;
	/**
	 * Highest charge level allowed, derived in startCharge from skill bits 0 to 3 of character 0.
	 */
	private byte maxChargeLevel;
	// 碰撞距离
	private int distX;
	private int distY;
	private int distZ;
	/**
	 * Shared result array of hitCenter. Every call overwrites it, so callers use it at once, as
	 * takeHit receives it.
	 */
	private int[] hitPoint = new int[4];
	/**
	 * Unit ids of the common enemies for the next startBattle. updateMap fills it with a random
	 * roll; other callers may set a fixed list.
	 */
	byte[] battleEnemies;
	/**
	 * Unit ids placed in boss slots by startBattle; null for random map encounters.
	 */
	byte[] battleBosses;
	/**
	 * Enemies plus bosses requested by the current battle, counted from the lengths of the lists
	 * whether or not a slot was found.
	 */
	byte enemyCount = 0;
	private Image chargeImage;
	private short[][] chargeFrames;
	private short[][][] chargeAnimations;
	/**
	 * Charge animation sequences; each step is [animation id, frames to hold]. They come from the
	 * collisions field of jiqi.data.
	 */
	private byte[][][] chargeSequences;
	private byte chargeAnim;
	private byte chargeSequence;
	private byte chargeStep;
	private byte chargeTick;
	boolean focusMode;
	/**
	 * While focusMode is set, updateBattle updates only the party unit with this unitId and skips
	 * moving, enemies and bosses.
	 */
	byte focusUnit;
	private Image[] effectImages;
	private short[][] effectFrames;
	private short[][] effectOffsets;
	private short[][][] effectAnimations;
	private byte[][][] effectCollisions;
	/**
	 * The index of the map monster that started the battle, or the value the caller passed to
	 * startBattle.
	 */
	byte encounterIndex;
	boolean encounterFlag;
	boolean arenaBattle;
	Image overlayImage;
	short[][] overlayFrames;
	short[][][] overlayAnimations;
	byte[][][] overlayCollisions;
	/**
	 * Colors passed to fillRect and setColor in drawBattle. Entries 0 to 3 fill the four one-pixel
	 * rows of an enemy HP bar, entry 4 is the bar background and entry 5 the outer frame.
	 */
	final int[] barColors = {42077, 10612893, 42077, 5883392, 9438977, 1976107};
	private Image[] panelImages;
	private short[][] panelFrames;
	private short[][][] panelAnimations;
	Image iconImage;
	short[][] iconFrames;
	short[][][] iconAnimations;
	byte[][][] iconCollisions;
	/**
	 * Reward tables laid out as id and weight pairs, the format rollReward reads. Weights are
	 * percent chances, and an empty row never gives a reward.
	 */
	final byte[][] rewardTable = {new byte[0], new byte[0], {22, 100}, new byte[0], {-74, 4, -89, 4, -104, 4, -119, 4},
			{-2, 4, -17, 4, -62, 4, -77, 4, -92, 4, -107, 4, 6, 5},
			{12, 1, 17, 1, 32, 3, -77, 3, 37, 3, -92, 3, 42, 3, -107, 3, 47, 3},
			{31, 4, -61, 4, 36, 4, -76, 4, 41, 4, -91, 4, 46, 4, -106, 4},
			{-64, 1, -79, 3, -94, 3, -110, 3, -109, 3, 0, 10}, {-67, 1, -82, 2, -97, 2, -112, 1, 1, 5},
			{-70, 1, -85, 2, -100, 1, -115, 2, 1, 10},
			{35, 2, 40, 2, 45, 2, 50, 2, -73, 2, -88, 2, -103, 2, -118, 2, 2, 5},
			{-3, 20, -18, 20, -63, 15, -78, 15, -93, 15, -108, 15},
			{-9, 15, -24, 15, -39, 15, -54, 15, -69, 10, -84, 10, -99, 10, -114, 10},
			{-12, 5, -27, 5, -42, 5, -57, 5, -72, 20, -87, 20, -102, 20, -117, 20},
			{-15, 15, -30, 15, -45, 15, -60, 15, -75, 10, -90, 10, -105, 10, -120, 10},
			{-6, 20, -21, 20, -36, 20, -66, 10, -81, 10, -96, 10, -111, 10}, {-8, 1, -23, 1, -38, 1, -53, 2},
			{-14, 1, -29, 1, -44, 1, -59, 2}, {-71, 1, -86, 2, -101, 2, -116, 2}, {-73, 1, -88, 1, -103, 1, -118, 1},
			{-4, 1, -19, 1, -64, 1, -79, 1, -94, 1, -109, 1, 6, 5},
			{-5, 2, -20, 2, -35, 2, -65, 2, -80, 2, -95, 2, -110, 2}, {-68, 1, -83, 1, -98, 1, -113, 1},
			{11, 4, -1, 4, 16, 4, -16, 4}, {12, 3, -4, 3, 17, 3, -19, 3, 22, 3, -34, 3, 3, 10},
			{13, 2, -7, 1, 18, 2, -22, 1, 23, 2, -37, 1, 28, 2, -52, 3, 9, 5},
			{14, 2, -10, 1, 19, 2, -25, 1, 24, 2, -40, 1, 29, 3, -55, 1, 4, 5},
			{15, 2, 20, 2, 25, 2, 30, 2, -13, 2, -28, 2, -43, 2, -58, 2, 5, 5}, {-26, 1, -56, 1, 8, 5},
			{-14, 1, -44, 1, 7, 5}};
	/**
	 * Last 0 to 99 roll, shared by rollReward and the chest quality rolls in openChest.
	 */
	private int roll;
	int[] counters = {0, 0};
	int timer;
	/**
	 * Counts rewards handed out by giveReward; nothing here resets it.
	 */
	byte rewardCount;
	private Image skillNameImage;
	private short[][] skillNameFrames;
	private short[][][] skillNameAnimations;
	/**
	 * Frames left to show the skill name; showSkillName sets 10 and drawSkillName counts down.
	 */
	byte skillNameTimer;
	private byte skillNameId;
	/**
	 * Set when a chest could not be opened because the pack was full. While it is set, openChest
	 * does nothing, and no method in this class clears it.
	 */
	boolean chestBlocked;
	// 指示光标
	short cursorX;
	short cursorY;
	short cursorIcon;
	/**
	 * 0 while the cursor flies toward its target, 1 while it rests on the target's head.
	 */
	short cursorState;
	/**
	 * Frames left in cursor state 1. drawBattle blinks the icon during the last 10 of them.
	 */
	private short cursorTimer;
	boolean cursorVisible;
	/**
	 * Index into partyUnits of the unit the cursor points at.
	 */
	byte cursorTarget;
	Image numberImage;
	short[][] numberFrames;
	short[][][] numberAnimations;
	byte[][][] numberCollisions;
	// 地图标记
	boolean markerShown;
	boolean markerActive;
	byte markerFrame;
	byte markerTick;
	byte markerStep;
	short markerX;
	short markerY;
	// 教学
	byte tutorialsDone;
	private byte tutorialId;
	private byte tutorialStep;
	private byte tutorialWait;
	/**
	 * Set by script command 8 from its argument, together with tutorialHint.
	 */
	byte tutorialTarget;
	boolean tutorialRunning;
	boolean tutorialLock;
	boolean tutorialHint;
	// 教学脚本：{指令, 参数...}
	private short[][][] tutorialScripts = {{{6}, {0, 0, 120, 220, 1}, {1, 0, 180, 210, -1}, {1, 1, 200, 220, -1},
			{1, 2, 180, 240, -1}, {3, 5}, {4, 0}, {8, 1}, {2, 1}, {3, 50}, {1, 0, 320, 210, -1}, {1, 1, 340, 220, -1},
			{1, 2, 320, 240, -1}, {5, -1, 220}, {2, 2}, {3, 50}, {1, 0, 380, 210, -1}, {1, 1, 400, 220, -1},
			{1, 2, 380, 240, -1}, {5, -1, 280}, {2, 3}, {3, 50}, {2, 4}, {3, 10}, {7}}, {{3, 5}, {9, 2}, {9, 8}},
			{{3, 5}, {9, 3}, {8, 1}, {2, 1}, {3, 30}}, {{3, 5}, {9, 4}, {8, 1}, {2, 2}, {3, 30}},
			{{3, 5}, {9, 5}, {8, 1}, {2, 3}, {3, 30}}, {{3, 5}, {9, 6}, {8, 1}, {2, 4}, {3, 30}}, {{9, 7}}};
	/**
	 * Text shown by script commands 4 and 9, indexed by their second element.
	 */
	final String[] tutorialTexts = {"\u7334\u5b50\uff1a\u770b\u6211\u7684\u5389\u5bb3\uff01", "Auto Demo",
			"#22\u30014\u30016\u30018#0\u952e\u79fb\u52a8\uff0c#25#0\u952e\u653b\u51fb\uff0c#2\u6309\u4f4f5\u952e#0\u84c4\u529b\u3002",
			"\u6309\u4f4f5\u952e\u84c4\u529b\u52301\u6bb5\u4f7f\u7528\u6280\u80fd#2\u767e\u88c2\u68cd#0\u3002",
			"\u6309\u4f4f5\u952e\u84c4\u529b\u52302\u6bb5\u4f7f\u7528\u6280\u80fd#2\u5347\u5929\u68cd#0\u3002",
			"\u6309\u4f4f5\u952e\u84c4\u529b\u52303\u6bb5\u4f7f\u7528\u6280\u80fd#2\u75be\u7a81\u731b\u8fdb#0\u3002",
			"\u6309\u4f4f5\u952e\u84c4\u529b\u52304\u6bb5\u4f7f\u7528\u6280\u80fd#2\u6a2a\u626b\u5343\u519b#0\u3002",
			"#2\u53f3\u8f6f\u952e#0\u9009\u62e9#2\u4eba\u7269\u5c5e\u6027#0\u53ef\u4ee5\u8fdb\u884c\u88c5\u5907\u3002",
			"#2\u5de6\u8f6f\u952e#0\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\uff0c#2\u53f3\u8f6f\u952e#0\u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002"};
	// 战斗文字提示
	private String[] messages = {"", ""};
	/**
	 * Frames left to show messages. drawBattleUi counts it down and clears both lines when it
	 * reaches 0.
	 */
	private byte messageTimer;

	/**
	 * Creates only the AI helper and the two render lists. Every sprite array stays null until the
	 * load and create methods run.
	 */
	public Battlefield(GameContext game) {
		this.game = game;
		battleAi = new BattleAi(game);
		mapSprites = new Vector();
		battleSprites = new Vector();
	}

	// 生成地图跟随角色
	public final void loadMovers() {
		// Always four followers. Rows 22 to 25 of spriteDefs hold their sizes and image rows, and
		// data files n22 to n25 hold their frames.
		movers = new Mover[4];
		for (byte i = 0; i < movers.length; i++) {
			// The data file number is i + 22 directly rather than spriteDefs column 0; for rows 22
			// to 25 the two agree.
			ResourceLoader.loadSpriteRects(new StringBuffer().append("/data/n").append(i + 22).append(".data").toString());
			short[][] frames = ResourceLoader.spriteRects;
			short[][][] animations = ResourceLoader.animationFrames;
			byte[][][] collisions = ResourceLoader.keyframeData;
			// The frames, animations and collisions were copied into locals above, so clearing
			// ResourceLoader here does not lose them.
			ResourceLoader.clearSpriteData();
			// For i = 0, spriteDefs[22] points at imageIndexes[22] = {22, 100}, so mover 0 loads
			// /role/n22.png and /role/n100.png.
			Image[] images = new Image[imageIndexes[spriteDefs[i + 22][1]].length];
			for (int j = 0; j < images.length; j++) {
				images[j] = ResourceLoader.loadImage(new StringBuffer().append("/role/n")
						.append(imageIndexes[spriteDefs[i + 22][1]][j]).append(".png").toString());
			}
			movers[i] = new Mover(game);
			movers[i].setSprite((byte) 0, i, i, images, frames, animations, collisions);
			movers[i].spriteId = 0;
			movers[i].direction = 3;
			// Starting in state 0 facing direction 3. Layer 0 makes drawLayer(0) draw these
			// movers.
			movers[i].setState((byte) 0, (byte) 0, (byte) 0);
			movers[i].setOffset(spriteDefs[i + 22][2], spriteDefs[i + 22][3]);
		}
	}

	// 加载己方战斗角色资料
	public final void loadPartyUnits() {
		// The arrays below are filled per hero and hold references to ResourceLoader results.
		// clear is called only after the loop, once every entry has been read.
		heroIds = defaultHeroIds;
		heroImages = new Image[heroIds.length][];
		heroFrames = new short[heroIds.length][][];
		heroClips = new short[heroIds.length][][];
		heroOffsets = new short[heroIds.length][][];
		heroAnimations = new short[heroIds.length][][][];
		heroCollisions = new byte[heroIds.length][][][];
		heroAttackBoxes = new byte[heroIds.length][][][];
		heroBodyBoxes = new byte[heroIds.length][][][];
		for (int i = 0; i < heroIds.length; i++) {
			ResourceLoader.loadSpriteRects(new StringBuffer().append("/data/r").append(unitTable[heroIds[i]][0]).append(".data").toString());
			heroFrames[i] = ResourceLoader.spriteRects;
			heroClips[i] = ResourceLoader.spriteBounds;
			heroOffsets[i] = ResourceLoader.pointTable;
			heroAnimations[i] = ResourceLoader.animationFrames;
			heroCollisions[i] = ResourceLoader.keyframeData;
			// Box tables are shared rows of attackBoxTables and bodyBoxTables, so those must
			// already be set.
			heroAttackBoxes[i] = attackBoxTables[unitTable[heroIds[i]][1]];
			heroBodyBoxes[i] = bodyBoxTables[unitTable[heroIds[i]][1]];
			heroImages[i] = loadImages(roleImageSets[heroImageSets[heroIds[i]]]);
		}
		ResourceLoader.clearSpriteData();
		// Two Units are always created, one per battle slot, even when partyIds[1] is -1;
		// initPartyUnits and startBattle reuse them.
		partyUnits = new Unit[2];
		for (int i = 0; i < partyUnits.length; i++) {
			partyUnits[i] = new Unit(game);
		}
	}

	/**
	 * Sets every slot inactive first. It rebuilds a slot only when partyIds holds a hero id, so an
	 * empty slot keeps its old data and stays inactive.
	 */
	private void initPartyUnits() {
		for (int i = 0; i < 2; i++) {
			partyUnits[i].setVisibleState(0);
			if (partyIds[i] > -1) {
				partyUnits[i].init((byte) 0, partyIds[i], i, heroImages[partyIds[i]], heroFrames[partyIds[i]],
						heroClips[partyIds[i]], heroOffsets[partyIds[i]], heroAnimations[partyIds[i]],
						heroCollisions[partyIds[i]], heroAttackBoxes[partyIds[i]], heroBodyBoxes[partyIds[i]],
						heroBehaviors[partyIds[i]], unitTable[partyIds[i]][3], unitTable[partyIds[i]][4]);
			}
		}
	}

	// 地图精灵更新
	public final void updateMap() {
		// The leader always runs its own update. Followers run theirs only while a scene script is
		// running; otherwise the code below replays the leader's trail and skips update through
		// continue.
		movers[0].updateMovement();
		for (byte i = 1; i < movers.length; i++) {
			if (movers[i].mode == 1) {
				if (!game.mapScene.scriptRunning) {
					Mover follower = movers[i];
					// 跟随前一个可见的角色
					byte leaderIndex = -1;
					// Walks back from the previous mover to find the nearest active one, so a
					// missing middle follower makes the next one trail the one before it.
					for (byte j = (byte) (i - 1); j > -1; j--) {
						if (movers[j].mode == 1) {
							leaderIndex = j;
							break;
						}
					}
					// The follower copies the leader's state: an idle leader idles the follower,
					// and a walking leader makes it replay the trail. Any other leader state
					// leaves the follower as it is.
					Mover leader = movers[leaderIndex];
					switch (leader.frameCount) {
					case 0:
						if (follower.frameCount != 0) {
							follower.setState((byte) 0, (byte) 0, (byte) 0);
						}
						continue;
					case 1:
						if (follower.frameCount != 1) {
							follower.frameCount = 1;
							follower.frameIndex = 0;
							follower.frameTick = 0;
						}
						// The follower's own position and motion are pushed before it moves, so
						// the next follower down the chain reads where this one just was.
						follower.pushPosition(follower.posX, follower.lift, follower.posY);
						follower.pushDirection(follower.direction, follower.dirX, follower.dirY);
						// 走到前一个角色记录的最早位置
						follower.setPosition(leader.positionHistory[leader.positionHistory.length - 1][0],
								leader.positionHistory[leader.positionHistory.length - 1][1],
								leader.positionHistory[leader.positionHistory.length - 1][2]);
						follower.direction = leader.directionHistory[leader.directionHistory.length - 1][0];
						byte oldAction = follower.animIndex;
						follower.updateAnimation();
						// A changed action restarts its animation at frame 0, tick 0; an unchanged
						// action keeps playing.
						if (oldAction != follower.animIndex) {
							follower.frameIndex = 0;
							follower.frameTick = 0;
						}
						continue;
					default:
						continue;
					}
				}
				movers[i].updateMovement();
			}
		}
		for (byte i = 0; i < npcs.length; i++) {
			if (npcs[i].mode == 1) {
				Hero hero = npcs[i];
				switch (hero.frameCount) {
				case 1:
					// State 1 moves the hero with velocity in x, z and y and then applies
					// acceleration, so each axis speed changes by its accel every update.
					hero.posX += hero.facing * hero.stepX;
					hero.stepX += hero.accelX;
					hero.lift += hero.liftSpeed;
					hero.liftSpeed += hero.liftAccel;
					hero.posY += hero.inputCode * hero.stepY;
					hero.stepY += hero.accelY;
					// 游荡的怪物限制在出生点附近
					if (hero.frameIndex3 == 2) {
						if (hero.posY < hero.boundTop) {
							hero.posY = hero.boundTop;
						}
						if (hero.posY + hero.offsetYValue > hero.boundBottom) {
							hero.posY = (short) (hero.boundBottom - hero.offsetYValue);
						}
						if (hero.posX < hero.boundLeft) {
							hero.posX = hero.boundLeft;
						}
						if (hero.posX + hero.offsetXValue > hero.boundRight) {
							hero.posX = (short) (hero.boundRight - hero.offsetXValue);
						}
					}
					break;
				case 24:
					// State 24 fires the hero's scene event only on an update where triggered was
					// set. The reset just after makes each trigger fire once.
					if (hero.finished) {
						hero.game.mapScene.setHeroState(hero.layer, (byte) 0);
					}
					break;
				default:
					break;
				}
				hero.finished = false;
				// Encounter checks run only for role 2 monsters, in game mode 3, while no scene
				// script runs, and only after inputParam has counted down to 0.
				if (npcs[i].frameIndex3 == 2 && game.subState == 3 && !game.mapScene.scriptRunning) {
					if (npcs[i].inputParam > 0) {
						npcs[i].inputParam--;
					} else {
						battleAi.updateNpc(npcs[i]);
						// 碰到主角就进入战斗
						if (overlaps(new short[]{(short) (npcs[i].posX + 4), (short) (npcs[i].posY + 4), 16, 16},
								new short[]{movers[0].posX, movers[0].posY, movers[0].offsetXValue, movers[0].offsetYValue})) {
							npcs[i].setState((byte) 0, (byte) 0, (byte) 0);
							// The enemy count comes from ResourceLoader.random(3, 7). Each enemy
							// is then chosen by one roll of 0 to 99 against the running sum of
							// encounterWeights.
							int count = ResourceLoader.randomRange(3, 7);
							byte[] ids = new byte[count];
							for (int j = 0; j < ids.length; j++) {
								int weightSum = 0;
								int chance = ResourceLoader.randomInt(100);
								// Example: ids {8, 25, 22} with weights {30, 30, 40}. A roll of 0
								// to 29 picks 8, 30 to 59 picks 25, and 60 to 99 picks 22. If the
								// weights summed below 100, a high roll would leave the entry at
								// 0.
								for (int k = 0; k < encounterIds.length; k++) {
									weightSum += encounterWeights[k];
									if (chance < weightSum) {
										ids[j] = encounterIds[k];
										break;
									}
								}
							}
							battleEnemies = ids;
							battleBosses = null;
							// The monster index is passed as encounterIndex with encounterFlag
							// true. battleBosses is cleared first so no boss from an earlier
							// battle carries over.
							startBattle(i, true);
						}
					}
				}
			} else if (npcs[i].frameIndex3 == 2 && npcs[i].count > 0) {
				npcs[i].count--;
				if (npcs[i].count == 0) {
					npcs[i].setState((byte) 0, (byte) 0, (byte) 0);
					npcs[i].setMode(1);
				}
			}
		}
	}

	// 生成地图NPC和怪物
	public final void loadHeroes() {
		Image[] images = null;
		short[][] frames = null;
		short[][][] animations = null;
		byte[][][] collisions = null;
		byte width = 0;
		byte height = 0;
		// One Hero per spawn row. A row holds sprite id, tile column, tile row, role, behavior,
		// direction, action, layer and block mode in that order.
		npcs = new Hero[game.mapScene.npcRows.length];
		for (int i = 0; i < game.mapScene.npcRows.length; i++) {
			// 找相同ID的资料，没有再读取
			for (int j = 0; j < i; j++) {
				if (game.mapScene.npcRows[i][0] == npcs[j].clipId) {
					frames = npcs[j].frames;
					animations = npcs[j].frameData;
					collisions = npcs[j].animTable;
					images = npcs[j].images;
					width = npcs[j].offsetXValue;
					height = npcs[j].offsetYValue;
					break;
				}
			}
			// Not cached yet, so this spawn loads its data file, size and images through
			// spriteDefs and imageIndexes.
			if (images == null) {
				ResourceLoader.loadSpriteRects(new StringBuffer().append("/data/n")
						.append(spriteDefs[game.mapScene.npcRows[i][0]][0]).append(".data").toString());
				frames = ResourceLoader.spriteRects;
				animations = ResourceLoader.animationFrames;
				collisions = ResourceLoader.keyframeData;
				width = spriteDefs[game.mapScene.npcRows[i][0]][2];
				height = spriteDefs[game.mapScene.npcRows[i][0]][3];
				images = new Image[imageIndexes[spriteDefs[game.mapScene.npcRows[i][0]][1]].length];
				for (int j = 0; j < images.length; j++) {
					images[j] = ResourceLoader.loadImage(new StringBuffer().append("/role/n")
							.append(imageIndexes[spriteDefs[game.mapScene.npcRows[i][0]][1]][j])
							.append(".png").toString());
				}
			}
			npcs[i] = new Hero(game);
			byte[] spawn = game.mapScene.npcRows[i];
			npcs[i].setSprite((byte) 1, spawn[0], (byte) i, images, frames, animations, collisions);
			// Spawn positions are in tiles; multiplying by tileSize gives pixels, and z starts at
			// 0.
			npcs[i].setPosition(spawn[1] * npcs[i].game.mapScene.tileSize, 0,
					spawn[2] * npcs[i].game.mapScene.tileSize);
			// 活动范围为出生点周围一格
			npcs[i].velocityX = npcs[i].posX;
			npcs[i].velocityY = npcs[i].posY;
			npcs[i].boundLeft = (short) (npcs[i].velocityX - 1 * npcs[i].game.mapScene.tileSize);
			npcs[i].boundTop = (short) (npcs[i].velocityY - 1 * npcs[i].game.mapScene.tileSize);
			npcs[i].boundRight = (short) (npcs[i].velocityX + 1 * npcs[i].game.mapScene.tileSize
					+ npcs[i].game.mapScene.tileSize);
			npcs[i].boundBottom = (short) (npcs[i].velocityY + 1 * npcs[i].game.mapScene.tileSize
					+ npcs[i].game.mapScene.tileSize);
			npcs[i].frameIndex3 = spawn[3];
			npcs[i].mode2 = spawn[4];
			npcs[i].direction = spawn[5];
			// setState runs before the action is set from the spawn row, so its reset does not
			// overwrite that action.
			npcs[i].setState((byte) 0, (byte) 0, (byte) 0);
			npcs[i].animIndex = spawn[6];
			npcs[i].spriteId = spawn[7];
			npcs[i].direction2 = spawn[8];
			npcs[i].setOffset(width, height);
			// Monsters (role 2) always start active. Other NPCs are active only if bit i of this
			// scene's lockMasks is set.
			if (npcs[i].frameIndex3 == 2) {
				npcs[i].setMode(1);
			} else if ((game.mapScene.lockMasks[game.mapScene.stateIndex] & 1 << i) != 0) {
				npcs[i].setMode(1);
			} else {
				npcs[i].setMode(0);
			}
			images = null;
		}
		// Cleared once after the loop. Each hero already holds references to the frames it was
		// given.
		ResourceLoader.clearSpriteData();
	}

	// 生成宝箱
	public final void loadChests() {
		// All chests share one data file and one image, so the data is read into locals and
		// cleared before the loop.
		ResourceLoader.loadSpriteRects("/data/chest.data");
		short[][] frames = ResourceLoader.spriteRects;
		short[][][] animations = ResourceLoader.animationFrames;
		byte[][][] collisions = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		Image[] images = new Image[1];
		images[0] = ResourceLoader.loadImage("/role/chest.png");
		chests = new StateSprite[game.mapScene.chestRows.length];
		for (byte i = 0; i < game.mapScene.chestRows.length; i++) {
			chests[i] = new StateSprite(game);
			byte[] chest = game.mapScene.chestRows[i];
			chests[i].setSprite((byte) 2, chest[0], i, images, frames, animations, collisions);
			chests[i].setPosition(chest[1] * chests[i].game.mapScene.tileSize, 0,
					chest[2] * chests[i].game.mapScene.tileSize);
			// Chest row layout: sprite id, tile column, tile row, item id, item count. openChest
			// decides what the item id means.
			chests[i].itemId = chest[3];
			chests[i].itemCount = chest[4];
			chests[i].setState((byte) 29);
			chests[i].setMode(1);
			chests[i].setOffset((byte) 24, (byte) 24);
			// 已打开的宝箱
			if (game.mapScene.isCleared(i)) {
				chests[i].setState((byte) 30);
			} else {
				chests[i].setState((byte) 29);
			}
		}
	}

	// 生成出入口
	public final void loadDoors() {
		ResourceLoader.loadSpriteRects("/data/door.data");
		short[][] frames = ResourceLoader.spriteRects;
		short[][][] animations = ResourceLoader.animationFrames;
		byte[][][] collisions = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		Image[] images = new Image[1];
		images[0] = ResourceLoader.loadImage("/role/door.png");
		// Door row layout: sprite id, tile column, tile row, target scene, target entry,
		// direction, span.
		doors = new FrameData[game.mapScene.doorRows.length];
		for (int i = 0; i < game.mapScene.doorRows.length; i++) {
			doors[i] = new FrameData(game);
			byte[] door = game.mapScene.doorRows[i];
			doors[i].setSprite((byte) 3, door[0], (byte) i, images, frames, animations, collisions);
			doors[i].setPosition(door[1] * doors[i].game.mapScene.tileSize, 0,
					door[2] * doors[i].game.mapScene.tileSize);
			doors[i].targetScene = door[3];
			doors[i].targetEntry = door[4];
			doors[i].frameCount = 0;
			doors[i].direction = door[5];
			// Directions 0 and 1 use actions 0 and 1, and directions 2 and 3 share action 2. Any
			// other direction keeps the action from setup.
			switch (doors[i].direction) {
			case 0:
				doors[i].animIndex = 0;
				break;
			case 1:
				doors[i].animIndex = 1;
				break;
			case 2:
				doors[i].animIndex = 2;
				break;
			case 3:
				doors[i].animIndex = 2;
				break;
			default:
				break;
			}
			doors[i].frameIndex = 0;
			doors[i].frameTick = 0;
			doors[i].finished = false;
			doors[i].span = door[6];
			doors[i].setMode(1);
		}
	}

	// 渲染指定层的地图精灵
	public final void drawLayer(int layer) {
		// Draws in mapSprites order, so sortMapSprites must have run this frame for the y ordering
		// to hold. Kinds other than 0 and 1 are skipped here.
		for (int i = 0; i < mapSprites.size(); i++) {
			Sprite sprite = (Sprite) mapSprites.elementAt(i);
			if (sprite.spriteId == layer) {
				switch (sprite.spriteSet) {
				case 0:
					((Mover) sprite).update();
					break;
				case 1:
					Hero hero = (Hero) sprite;
					hero.update();
					hero.updateMode();
					break;
				default:
					break;
				}
			}
		}
	}

	// 重建地图精灵的渲染顺序
	public final void sortMapSprites() {
		// Rebuilt from scratch each call. NPCs go in first, then movers from last to first; with
		// equal y a newer sprite lands after older ones, so mover 0 draws above its followers at
		// the same y.
		mapSprites.removeAllElements();
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].mode == 1) {
				addMapSprite(npcs[i]);
			}
		}
		for (int i = movers.length - 1; i > -1; i--) {
			if (movers[i].mode == 1) {
				addMapSprite(movers[i]);
			}
		}
	}

	// 按Y坐标插入精灵
	private void addMapSprite(Sprite sprite) {
		// Insertion sort on y: the sprite goes before the first entry with a larger y, otherwise
		// at the end. Ties keep insertion order.
		if (mapSprites.size() >= 1) {
			for (int i = 0; i < mapSprites.size(); i++) {
				Sprite other = (Sprite) mapSprites.elementAt(i);
				if (sprite.posY < other.posY) {
					mapSprites.insertElementAt(sprite, i);
					return;
				}
			}
		}
		mapSprites.addElement(sprite);
	}

	// 检测角色是否被NPC挡住
	public final boolean isPathClear(Mover mover) {
		for (int i = 0; i < npcs.length; i++) {
			// Block mode 1 always blocks. Mode 2 blocks only while the hero is opened, mode 3 only
			// while it is not, and any other mode never blocks.
			switch (npcs[i].direction2) {
			case 1:
				if (overlaps(npcs[i].getState(), mover.getState())) {
					return false;
				}
				break;
			case 2:
				if (npcs[i].visible && overlaps(npcs[i].getState(), mover.getState())) {
					return false;
				}
				break;
			case 3:
				if (!npcs[i].visible && overlaps(npcs[i].getState(), mover.getState())) {
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	// 检测角色是否被宝箱挡住
	public final boolean isChestClear(Mover mover) {
		// Every chest blocks, opened or not.
		for (int i = 0; i < chests.length; i++) {
			if (overlaps(chests[i].getState(), mover.getState())) {
				return false;
			}
		}
		return true;
	}

	// 所有跟随角色回到主角位置
	public final void resetMovers() {
		// The leader's history is cleared, and each follower is stacked on the leader's spot with
		// the same direction and a cleared history, so the trail restarts from one point.
		movers[0].setState((byte) 0, (byte) 0, (byte) 0);
		movers[0].resetHistory();
		for (int i = 1; i < movers.length; i++) {
			movers[i].setPosition(movers[0].posX, movers[0].lift, movers[0].posY);
			movers[i].direction = movers[0].direction;
			movers[i].setState((byte) 0, (byte) 0, (byte) 0);
			movers[i].resetHistory();
		}
	}

	public final void resetMoverHistory() {
		for (int i = 0; i < movers.length; i++) {
			movers[i].resetHistory();
		}
	}

	// 释放战斗资料
	public final void releaseBattle() {
		// Drops the enemy data and empties the pool slots but keeps the pool arrays.
		// createBattlePools must run again before resetBattlePools or any battle update touches
		// those slots.
		battleSprites.removeAllElements();
		mainUnit = null;
		enemyIds = null;
		enemyImages = null;
		enemyFrames = null;
		enemyClips = null;
		enemyOffsets = null;
		enemyAnimations = null;
		enemyCollisions = null;
		enemyAttackBoxes = null;
		enemyBodyBoxes = null;
		enemyBehaviorSets = null;
		encounterIds = null;
		encounterWeights = null;
		for (int i = 0; i < bossUnits.length; i++) {
			bossUnits[i] = null;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i] = null;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
	}

	// 检测角色面前是否有指定NPC
	public final boolean isNearNpc(Mover mover, short range, byte index) {
		boolean found = false;
		// Inactive NPCs still count when their role is 3.
		if (npcs[index].mode == 1 || npcs[index].frameIndex3 == 3) {
			short[] box = mover.getState();
			short[] heroBox = npcs[index].getState();
			// 向面对的方向扩展检测范围
			switch (mover.direction) {
			case 0:
				box[1] -= range;
				box[3] += range;
				break;
			case 1:
				box[3] += range;
				break;
			case 2:
				box[0] -= range;
			case 3:
				box[2] += range;
				break;
			default:
				break;
			}
			if (overlaps(box, heroBox) || overlaps(box, heroBox) || overlaps(box, heroBox) || overlaps(box, heroBox)) {
				found = true;
			}
		}
		return found;
	}

	// 检测角色面前是否为指定格子
	public final boolean isNearTile(Mover mover, short range, short tileSize, byte column, byte row) {
		boolean found = false;
		short[] box = mover.getState();
		// The tile box starts as column and row and is scaled to pixels, so column 3 at tile size
		// 24 covers x 72 to 96.
		short[] tileBox = {column, row, tileSize, tileSize};
		tileBox[0] *= tileSize;
		tileBox[1] *= tileSize;
		switch (mover.direction) {
		case 0:
			box[1] -= range;
			box[3] += range;
			break;
		case 1:
			box[3] += range;
			break;
		case 2:
			box[0] -= range;
		case 3:
			box[2] += range;
			break;
		default:
			break;
		}
		if (overlaps(box, tileBox) || overlaps(box, tileBox) || overlaps(box, tileBox) || overlaps(box, tileBox)) {
			found = true;
		}
		return found;
	}

	// 加载本次遇怪的敌人资料
	public final void loadEnemies() {
		// Takes the current encounter table, so setEncounterTable must run first. startBattle
		// later looks every battle id up in this list.
		enemyIds = encounterIds;
		enemyImages = new Image[enemyIds.length][];
		enemyFrames = new short[enemyIds.length][][];
		enemyClips = new short[enemyIds.length][][];
		enemyOffsets = new short[enemyIds.length][][];
		enemyAnimations = new short[enemyIds.length][][][];
		enemyCollisions = new byte[enemyIds.length][][][];
		enemyAttackBoxes = new byte[enemyIds.length][][][];
		enemyBodyBoxes = new byte[enemyIds.length][][][];
		enemyBehaviorSets = new short[enemyIds.length][][];
		for (int i = 0; i < enemyIds.length; i++) {
			// 相同图片组的敌人共用资料
			for (int j = 0; j < i; j++) {
				if (enemyImageSets[enemyIds[j]] == enemyImageSets[enemyIds[i]]) {
					enemyImages[i] = enemyImages[j];
					enemyFrames[i] = enemyFrames[j];
					enemyClips[i] = enemyClips[j];
					enemyOffsets[i] = enemyOffsets[j];
					enemyAnimations[i] = enemyAnimations[j];
					enemyCollisions[i] = enemyCollisions[j];
					break;
				}
			}
			if (enemyImages[i] == null) {
				ResourceLoader.loadSpriteRects(new StringBuffer().append("/data/r").append(unitTable[enemyIds[i]][0]).append(".data").toString());
				enemyFrames[i] = ResourceLoader.spriteRects;
				enemyClips[i] = ResourceLoader.spriteBounds;
				enemyOffsets[i] = ResourceLoader.pointTable;
				enemyAnimations[i] = ResourceLoader.animationFrames;
				enemyCollisions[i] = ResourceLoader.keyframeData;
				enemyImages[i] = loadImages(roleImageSets[enemyImageSets[enemyIds[i]]]);
			}
			enemyBehaviorSets[i] = enemyBehaviors[unitTable[enemyIds[i]][2]];
			enemyAttackBoxes[i] = attackBoxTables[unitTable[enemyIds[i]][1]];
			enemyBodyBoxes[i] = bodyBoxTables[unitTable[enemyIds[i]][1]];
		}
		// Cleared only after the loop; every entry was read out right after its own loadData.
		ResourceLoader.clearSpriteData();
	}

	// 加载图片组，第二行为调色板ID(-1为原图)
	private static Image[] loadImages(byte[][] imageSet) {
		// Row 0 lists image ids and row 1 palette ids. -1 loads /role/<id>.png as is; any other
		// negative value is negated to name /data/c<n>.data. For example, {{40, 41, 43}, {-40, -1,
		// -1}} recolors 40.png with c40.data and loads 41.png and 43.png plain.
		Image[] images = new Image[imageSet[0].length];
		for (int i = 0; i < imageSet[0].length; i++) {
			if (imageSet[1][i] == -1) {
				images[i] = ResourceLoader.loadImageBytes(new StringBuffer().append("/role/").append(imageSet[0][i]).append(".png").toString());
			} else {
				images[i] = ResourceLoader.loadImageWithPalette(new StringBuffer().append("/role/").append(imageSet[0][i]).append(".png").toString(),
						new StringBuffer().append("/data/c").append(-imageSet[1][i]).append(".data").toString());
			}
		}
		return images;
	}

	// 战斗更新
	public final void updateBattle() {
		// While a popup is showing, nothing updates or moves. The sprite list and cursor below
		// still refresh.
		if (!game.party.descriptionShown) {
			for (int i = 0; i < partyUnits.length; i++) {
				if (partyUnits[i].visibleState == 1 && (!focusMode || focusUnit == partyUnits[i].side)) {
					// 同伴由AI控制
					if (i > 0 && !partyUnits[i].isDead()) {
						Unit unit = partyUnits[i];
						// Both cooldowns go down by one per update and stop at 0.
						battleAi.hpItemDelay = --battleAi.hpItemDelay < 0 ? 0 : battleAi.hpItemDelay;
						battleAi.mpItemDelay = --battleAi.mpItemDelay < 0 ? 0 : battleAi.mpItemDelay;
						switch (unit.side) {
						case 1:
							// Unit id 1 first tries an HP item on slot 0 below 10 percent HP, then an MP
							// item on slot 0 low on mana, then the same two checks on itself. An
							// HP item that leaves hpItemDelay at 0 sets it to 10. An MP item whose
							// result is 0 sets mpItemDelay to 10. Either one ends this update's
							// checks, except for the final item check.
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(10, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[1], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[0], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
									break;
								}
							}
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(10, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[3], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[0], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
								}
							}
							break;
						case 2:
							// Unit id 2 uses the same order with a 30 percent HP threshold, but
							// with different entries of battleAi.itemIdLists for the party leader and for
							// itself.
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(30, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[3], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[0], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
									break;
								}
							}
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(30, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[1], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[2], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
								}
							}
							break;
						case 3:
							// Unit id 3 also uses 30 percent and uses itemIdLists[3] for both the
							// leader and itself.
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(30, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[3], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, (byte) 0)) {
								battleAi.applyItems(unit, battleAi.game.battle.partyUnits[0], battleAi.itemIdLists[0], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
									break;
								}
							}
							if (battleAi.hpItemDelay == 0 && battleAi.game.battle.isUnitBelow(30, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[3], 0);
								if (battleAi.hpItemDelay == 0) {
									battleAi.hpItemDelay = 10;
									break;
								}
							}
							if (battleAi.mpItemDelay == 0 && battleAi.game.battle.isManaLow(30, unit.slot)) {
								battleAi.applyItems(unit, unit, battleAi.itemIdLists[0], 1);
								if (battleAi.status == 0) {
									battleAi.mpItemDelay = 10;
								}
							}
							break;
						default:
							break;
						}
						battleAi.updatePartner(partyUnits[i]);
					}
					partyUnits[i].update();
				}
			}
			// Movement runs in a second pass after every party unit has updated, and never in
			// focus mode.
			for (int i = 0; i < partyUnits.length; i++) {
				if (partyUnits[i].visibleState == 1 && !focusMode) {
					partyUnits[i].tickEffects();
				}
			}
			// Bosses think, update and move before common enemies. None of them act in focus mode;
			// the dead still update so their animations finish.
			if (!focusMode) {
				for (int i = 0; i < bossUnits.length; i++) {
					if (bossUnits[i].visibleState == 1) {
						if (!bossUnits[i].isDead()) {
							battleAi.updateEnemy(bossUnits[i]);
						}
						bossUnits[i].update();
						bossUnits[i].tickEffects();
					}
				}
				for (int i = 0; i < enemyUnits.length; i++) {
					if (enemyUnits[i].visibleState == 1) {
						if (!enemyUnits[i].isDead()) {
							battleAi.updateEnemy(enemyUnits[i]);
						}
						enemyUnits[i].update();
						enemyUnits[i].tickEffects();
					}
				}
			}
			// Effect sprites keep updating in focus mode.
			for (int i = 0; i < effects.length; i++) {
				if (effects[i].visibleState == 1) {
					effects[i].updateFrame();
				}
			}
		}
		sortBattleSprites();
		updateCursor();
	}

	// 暂停时只更新动画
	public final void updateBattlePaused() {
		// Animation-only tick: no AI, input, movement or hit checks, and focus mode is ignored.
		for (int i = 0; i < partyUnits.length; i++) {
			if (partyUnits[i].visibleState == 1) {
				partyUnits[i].update();
			}
		}
		for (int i = 0; i < bossUnits.length; i++) {
			if (bossUnits[i].visibleState == 1) {
				bossUnits[i].update();
			}
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].visibleState == 1) {
				enemyUnits[i].update();
			}
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].visibleState == 1) {
				effects[i].updateFrame();
			}
		}
		sortBattleSprites();
		updateCursor();
	}

	// 重建战斗单位的渲染顺序
	public final void sortBattleSprites() {
		// Common enemies, bosses, party units and effects are added in that order. With equal y
		// and equal order, earlier added sprites draw first.
		battleSprites.removeAllElements();
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].visibleState == 1) {
				addBattleSprite(enemyUnits[i]);
			}
		}
		for (int i = 0; i < bossUnits.length; i++) {
			if (bossUnits[i].visibleState == 1) {
				addBattleSprite(bossUnits[i]);
			}
		}
		for (int i = 0; i < partyUnits.length; i++) {
			if (partyUnits[i].visibleState == 1) {
				addBattleSprite(partyUnits[i]);
			}
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].visibleState == 1) {
				addBattleSprite(effects[i]);
			}
		}
	}

	// 按Y坐标插入，Y相同时按次序
	private void addBattleSprite(Sprite2 sprite) {
		// Sorted by y, then by the order field when y is equal; later entries draw on top.
		if (battleSprites.size() >= 1) {
			for (int i = 0; i < battleSprites.size(); i++) {
				Sprite2 other = (Sprite2) battleSprites.elementAt(i);
				if (sprite.groundY < other.groundY) {
					battleSprites.insertElementAt(sprite, i);
					return;
				}
				if (sprite.groundY == other.groundY && sprite.mouthIndex < other.mouthIndex) {
					battleSprites.insertElementAt(sprite, i);
					return;
				}
			}
		}
		battleSprites.addElement(sprite);
	}

	// 渲染战斗单位
	public final void drawBattle() {
		// All shadows are drawn in a first pass so no shadow covers a body drawn earlier.
		for (int i = 0; i < battleSprites.size(); i++) {
			Sprite2 sprite = (Sprite2) battleSprites.elementAt(i);
			if (sprite.visibleState == 1) {
				sprite.drawShadow();
			}
		}
		for (int i = 0; i < battleSprites.size(); i++) {
			Sprite2 sprite = (Sprite2) battleSprites.elementAt(i);
			if (sprite.visibleState == 1) {
				switch (sprite.kind) {
				case 0:
				case 5:
				case 6:
				case 7:
					Unit unit = (Unit) sprite;
					unit.draw();
					// Only non-party units (kind not 0) get an HP bar and a name.
					if (unit.kind != 0) {
						// 血条
						Battlefield battle = unit.game.battle;
						// The bar is 35 by 5 pixels and centered under the unit. Its fill width is
						// hp * 34 / maxHp, so 50 of 200 HP gives 8 pixels, drawn as four one-pixel
						// rows in barColors 0 to 3.
						int barX = unit.posX - 17;
						int barY = unit.groundY + 6;
						battle.game.fillRect(battle.barColors[4], barX, barY, 35, 5);
						for (byte j = 0; j < 4; j++) {
							battle.game.fillRect(battle.barColors[j], barX + 1, barY + 1 + j, unit.hp[0] * 34 / unit.maxHp[0], 1);
						}
						battle.game.graphics.setColor(0);
						battle.game.graphics.drawRect(barX, barY, 35, 5);
						battle.game.graphics.setColor(battle.barColors[5]);
						battle.game.graphics.drawRect(barX - 1, barY - 1, 37, 7);
						// 名字颜色按与主角的等级差决定
						if (unit.side < 31) {
							int levelGap = unit.level - battle.partyUnits[0].level;
							int colorIndex;
							if (levelGap > 10) {
								colorIndex = 3;
							} else if (levelGap > 5) {
								colorIndex = 2;
							} else if (levelGap > -5) {
								colorIndex = 1;
							} else {
								colorIndex = 0;
							}
							battle.game.graphics.setColor(battle.game.colors[colorIndex + 7]);
							battle.game.graphics.drawString(battle.unitNames[unit.side], unit.posX,
									unit.groundY - unit.posY - unit.headHeight - 10, 33);
						}
					}
					// Floating damage numbers are drawn while their life is above 0, and only for
					// units that are present.
					if (unit.visible) {
						for (int j = 0; j < unit.popups.length; j++) {
							if (unit.popups[j].life > 0) {
								unit.popups[j].tick();
							}
						}
					}
					break;
				case 4:
					((Enemy) sprite).draw();
					break;
				default:
					break;
				}
			}
		}
		if (cursorVisible) {
			switch (cursorState) {
			case 0:
				// State 0 draws while the cursor flies to its target. The return skips nothing,
				// because the cursor is drawn last.
				game.drawUiSprite(13, cursorX - 12, cursorY - 20, 20, 0);
				game.party.drawItemIcon(cursorIcon, cursorX - 12, cursorY - 20);
				return;
			case 1:
				// 最后10帧闪烁
				if (cursorTimer <= 10 && cursorTimer % 2 != 0) {
					break;
				}
				game.drawUiSprite(13, cursorX - 12, cursorY - 20, 20, 0);
				game.party.drawItemIcon(cursorIcon, cursorX - 12, cursorY - 20);
				break;
			default:
				break;
			}
		}
	}

	// 开始蓄力
	private void startCharge() {
		// A dead leader cannot charge. Otherwise the highest set bit among skill bits 0 to 3 gives
		// maxChargeLevel, and with no bit set, charging stays false.
		if (partyUnits[0].hp[0] > 0) {
			chargeState = 0;
			maxChargeLevel = 0;
			for (byte i = 0; i < 4; i++) {
				if (hasSkill(0, i)) {
					maxChargeLevel = (byte) (i + 1);
				}
			}
			if (maxChargeLevel > 0) {
				charging = true;
				chargeTimer = 0;
				chargeLevel = 0;
			}
		}
	}

	// 蓄力更新
	private void updateCharge() {
		if (charging) {
			switch (chargeState) {
			// State 0 holds for 5 calls. It then goes on to state 1 only if the leader can pay for
			// level chargeLevel + 1; otherwise charging stops.
			case 0:
				if (++chargeTimer == 5) {
					if (hasMana(0, 0, chargeLevel + 1)) {
						chargeTimer = 0;
						chargeState = 1;
						chargeSequence = 0;
						chargeStep = 0;
						chargeTick = 0;
						break;
					}
					charging = false;
				}
				break;
			case 1:
				// Another 5 calls fill one level, then state 2 shows the level-up animation
				// sequence chargeLevel + 3.
				if (++chargeTimer == 5) {
					chargeLevel++;
					chargeState = 2;
					chargeSequence = (byte) (chargeLevel + 3);
					chargeStep = 0;
					chargeTick = 0;
					chargeTimer = 0;
				}
				break;
			case 2:
				// After 2 calls it returns to state 1 if a higher level is allowed and affordable.
				// Otherwise it locks into state 3 with sequence 7 + chargeLevel. With a maximum of
				// 4 and enough mana, level 1 arrives after 10 calls, each later level 7 calls
				// after that (level 4 after 31), and state 3 after 33.
				if (++chargeTimer == 2) {
					chargeTimer = 0;
					if (chargeLevel < maxChargeLevel && hasMana(0, 0, chargeLevel + 1)) {
						chargeState = 1;
						chargeSequence = (byte) (chargeLevel - 1);
						chargeStep = 0;
						chargeTick = 0;
						break;
					}
					chargeState = 3;
					chargeSequence = (byte) (8 + chargeLevel - 1);
					chargeStep = 0;
					chargeTick = 0;
				}
				break;
			default:
				break;
			}
			// 离地时取消蓄力
			if (partyUnits[0].posY != 0) {
				charging = false;
			}
		}
	}

	// 松开蓄力键，释放技能
	private void releaseCharge(Unit unit) {
		if (charging) {
			charging = false;
			switch (chargeState) {
			case 1:
			case 2:
			case 3:
				// Only a charge with at least one level on the ground releases a skill. The unit
				// is reset to action 0 and actionStep 0 before action 5 gets the charge level, and
				// mana is spent through useMana after that.
				if (chargeLevel > 0 && unit.posY == 0) {
					unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
					unit.actionStep = 0;
					unit.setState((byte) 5, (byte) 0, (byte) 0, chargeLevel);
					useMana(unit.slot, unit.side, unit.actionId);
					return;
				}
				// A failed release returns a unit stuck in action 17 to action 0.
				if (unit.spriteSet == 17) {
					unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
				}
				break;
			default:
				break;
			}
		}
	}

	// 按键处理
	public final void handleInput(Unit unit) {
		// The tutorial and focus mode take over the leader, so they block input, the menu keys
		// included.
		if (tutorialRunning) {
			return;
		}
		if (focusMode) {
			return;
		}
		// These two masks open the popup screen on page 4 or page 12 and end input handling for
		// the frame.
		if (KeyState.isPressed(65536)) {
			game.party.setState(4);
			game.party.flushStorage();
			game.setState(12);
			return;
		}
		if (KeyState.isPressed(131072)) {
			game.party.setState(12);
			game.party.flushStorage();
			game.setState(12);
			return;
		}
		// A dead leader can still open the menus above, but cannot charge or move.
		if (unit.isDead()) {
			return;
		}
		// Pressing the charge key starts a charge and puts the unit in action 5. Releasing it
		// fires or cancels the charge in releaseCharge.
		if (KeyState.isPressed(262176)) {
			startCharge();
			unit.setState((byte) 5, (byte) 0, (byte) 0, 0);
		} else if (!KeyState.isHeld(262176)) {
			releaseCharge(unit);
		}
		// 状态位4为方向颠倒
		if (KeyState.isPressed(4100)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) 1, 0);
			} else {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) -1, 0);
			}
		} else if (KeyState.isPressed(8448)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) -1, 0);
			} else {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) 1, 0);
			}
		} else if (KeyState.isReleased(12548) && unit.spriteSet == 1) {
			unit.setMoveDirection(((Sprite2) unit).dirX, (byte) 0);
		}
		if (KeyState.isPressed(16400)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, (byte) 1, ((Sprite2) unit).dirY, 0);
			} else {
				unit.setState((byte) 1, (byte) -1, ((Sprite2) unit).dirY, 0);
			}
		} else if (KeyState.isPressed(32832)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, (byte) -1, ((Sprite2) unit).dirY, 0);
			} else {
				unit.setState((byte) 1, (byte) 1, ((Sprite2) unit).dirY, 0);
			}
		} else if (KeyState.isReleased(49232) && unit.spriteSet == 1) {
			unit.setMoveDirection((byte) 0, ((Sprite2) unit).dirY);
		}
		// The charge state machine advances once per handleInput call, and nothing else advances
		// it outside the tutorial.
		updateCharge();
	}

	// 按住方向键时持续移动
	public final void handleHeld(Unit unit) {
		// handleHeld does nothing in input state 1, during the tutorial or in focus mode.
		// Otherwise it re-applies held directions each frame with the same reversal rule as
		// handleInput.
		if (game.state == 1) {
			return;
		}
		if (tutorialRunning) {
			return;
		}
		if (focusMode) {
			return;
		}
		if (KeyState.isHeld(4100)) {
			if ((unit.statusFlags & 4) == 0) {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) -1, 0);
			} else {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) 1, 0);
			}
		} else if (KeyState.isHeld(8448)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) -1, 0);
			} else {
				unit.setState((byte) 1, ((Sprite2) unit).dirX, (byte) 1, 0);
			}
		}
		if (KeyState.isHeld(16400)) {
			if ((unit.statusFlags & 4) == 0) {
				unit.setState((byte) 1, (byte) -1, ((Sprite2) unit).dirY, 0);
			} else {
				unit.setState((byte) 1, (byte) 1, ((Sprite2) unit).dirY, 0);
			}
		} else if (KeyState.isHeld(32832)) {
			if ((unit.statusFlags & 4) != 0) {
				unit.setState((byte) 1, (byte) -1, ((Sprite2) unit).dirY, 0);
			} else {
				unit.setState((byte) 1, (byte) 1, ((Sprite2) unit).dirY, 0);
			}
		}
	}

	// 创建战斗对象池
	public final void createBattlePools() {
		// The three boss Units, ten enemy Units and twenty effect sprites are allocated once and
		// reused; releaseBattle empties their slots.
		bossUnits = new Unit[3];
		for (int i = 0; i < bossUnits.length; i++) {
			bossUnits[i] = new Unit(game);
		}
		enemyUnits = new Unit[10];
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i] = new Unit(game);
		}
		effects = new Enemy[20];
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Enemy(game);
		}
	}

	private void resetBattlePools() {
		// Deactivates every pooled object and empties the render list, so a new battle starts with
		// free slots. It needs the pool entries that createBattlePools created.
		for (int i = 0; i < bossUnits.length; i++) {
			bossUnits[i].setVisibleState(0);
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].setVisibleState(0);
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i].setVisibleState(0);
		}
		battleSprites.removeAllElements();
	}

	// 攻击判定
	public final void checkHits(Sprite2 sprite) {
		// Hits are resolved only in game mode 3.
		if (game.subState != 3) {
			return;
		}
		switch (sprite.kind) {
		// 己方攻击敌人
		case 0: {
			Unit attacker = (Unit) sprite;
			for (int i = 0; i < enemyUnits.length; i++) {
				if (enemyUnits[i].visibleState == 1 && enemyUnits[i].visible && enemyUnits[i].tint != 6 && enemyUnits[i].spriteSet != 4
						&& enemyUnits[i].invulnerableTimer == 0) {
					short[] attackBox = sprite.getBox((byte) 0);
					short[] bodyBox = enemyUnits[i].getBox((byte) 1);
					if (overlaps3d(bodyBox, attackBox, sprite.layer) && enemyUnits[i].registerRecord(sprite.getInfo())) {
						// rollAttack runs once for each target that is hit, so damage and critical
						// are rolled separately for every enemy in one swing.
						attacker.prepareAttack();
						short damage = attacker.attackPower;
						boolean critical = attacker.critical;
						byte effect = attacker.countC;
						byte level = attacker.level;
						enemyUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
						attacker.frameOffset = 1;
						enemyUnits[i].frameOffset = 1;
						// Bits 0x80 and 0x40 are known to be set here, so the XOR clears them, and
						// the enemy's behavior goes back to 0. Effect hits and enemy hits do not
						// clear these bits.
						if ((enemyUnits[i].statusFlags & 0x80) != 0) {
							enemyUnits[i].behavior = 0;
							enemyUnits[i].statusFlags ^= 0x80;
						}
						if ((enemyUnits[i].statusFlags & 0x40) != 0) {
							enemyUnits[i].behavior = 0;
							enemyUnits[i].statusFlags ^= 0x40;
						}
						// Status effects apply only to targets whose counterAttack is 0.
						if (enemyUnits[i].counterAttack == 0) {
							enemyUnits[i].applyBuff(effect);
						}
						sprite.blend = enemyUnits[i].slot;
					}
				}
			}
			for (int i = 0; i < bossUnits.length; i++) {
				if (bossUnits[i].visibleState == 1 && bossUnits[i].visible && bossUnits[i].tint != 6 && bossUnits[i].spriteSet != 4
						&& bossUnits[i].invulnerableTimer == 0) {
					short[] attackBox = sprite.getBox((byte) 0);
					short[] bodyBox = bossUnits[i].getBox((byte) 1);
					if (overlaps3d(bodyBox, attackBox, sprite.layer) && bossUnits[i].registerRecord(sprite.getInfo())) {
						attacker.prepareAttack();
						short damage = attacker.attackPower;
						boolean critical = attacker.critical;
						byte effect = attacker.countC;
						byte level = attacker.level;
						bossUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
						attacker.frameOffset = 1;
						bossUnits[i].frameOffset = 1;
						if ((bossUnits[i].statusFlags & 0x80) != 0) {
							bossUnits[i].behavior = 0;
							bossUnits[i].statusFlags ^= 0x80;
						}
						if ((bossUnits[i].statusFlags & 0x40) != 0) {
							bossUnits[i].behavior = 0;
							bossUnits[i].statusFlags ^= 0x40;
						}
						if (bossUnits[i].counterAttack == 0) {
							bossUnits[i].applyBuff(effect);
						}
						sprite.blend = bossUnits[i].slot;
					}
				}
			}
			return;
		}
		// 效果：按施放者阵营判定
		case 4: {
			Enemy effectSprite = (Enemy) sprite;
			// An effect sprite hits the opposite side of its owner. Party effects hit enemies and
			// bosses, and effects owned by kinds 5 to 7 hit the party. Kind 4 sprites never hit
			// units of their own side.
			switch (effectSprite.unit.kind) {
			case 0:
				for (int i = 0; i < enemyUnits.length; i++) {
					if (enemyUnits[i].visibleState == 1 && enemyUnits[i].visible && enemyUnits[i].tint != 6 && enemyUnits[i].spriteSet != 4
							&& enemyUnits[i].invulnerableTimer == 0) {
						short[] attackBox = sprite.getBox((byte) 0);
						short[] bodyBox = enemyUnits[i].getBox((byte) 1);
						if (overlaps3d(bodyBox, attackBox, sprite.layer) && enemyUnits[i].registerRecord(sprite.getInfo())) {
							effectSprite.rollCritical();
							short damage = effectSprite.attackPower;
							boolean critical = effectSprite.critical;
							byte effect = effectSprite.countC;
							// Effect hits use the owner's level rather than the effect's.
							byte level = effectSprite.unit.level;
							enemyUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
							effectSprite.frameOffset = 1;
							enemyUnits[i].frameOffset = 1;
							if (enemyUnits[i].counterAttack == 0) {
								enemyUnits[i].applyBuff(effect);
							}
							sprite.blend = enemyUnits[i].slot;
						}
					}
				}
				for (int i = 0; i < bossUnits.length; i++) {
					if (bossUnits[i].visibleState == 1 && bossUnits[i].visible && bossUnits[i].tint != 6 && bossUnits[i].spriteSet != 4
							&& bossUnits[i].invulnerableTimer == 0) {
						short[] attackBox = sprite.getBox((byte) 0);
						short[] bodyBox = bossUnits[i].getBox((byte) 1);
						if (overlaps3d(bodyBox, attackBox, sprite.layer) && bossUnits[i].registerRecord(sprite.getInfo())) {
							effectSprite.rollCritical();
							short damage = effectSprite.attackPower;
							boolean critical = effectSprite.critical;
							byte effect = effectSprite.countC;
							byte level = effectSprite.unit.level;
							bossUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
							effectSprite.frameOffset = 1;
							bossUnits[i].frameOffset = 1;
							if (bossUnits[i].counterAttack == 0) {
								bossUnits[i].applyBuff(effect);
							}
							sprite.blend = bossUnits[i].slot;
						}
					}
				}
				return;
			case 5:
			case 6:
			case 7:
				for (int i = 0; i < partyUnits.length; i++) {
					if (partyUnits[i].visibleState == 1 && partyUnits[i].visible && partyUnits[i].tint != 6 && partyUnits[i].spriteSet != 4
							&& partyUnits[i].invulnerableTimer == 0) {
						short[] attackBox = sprite.getBox((byte) 0);
						short[] bodyBox = partyUnits[i].getBox((byte) 1);
						if (overlaps3d(bodyBox, attackBox, sprite.layer) && partyUnits[i].registerRecord(sprite.getInfo())) {
							effectSprite.rollCritical();
							short damage = effectSprite.attackPower;
							boolean critical = effectSprite.critical;
							byte effect = effectSprite.countC;
							byte level = effectSprite.unit.level;
							partyUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
							effectSprite.frameOffset = 1;
							partyUnits[i].frameOffset = 1;
							if (partyUnits[i].counterAttack == 0) {
								partyUnits[i].applyBuff(effect);
							}
							sprite.blend = partyUnits[i].slot;
						}
					}
				}
				return;
			default:
				return;
			}
		}
		// 敌人攻击己方
		case 6:
		case 7: {
			Unit attacker = (Unit) sprite;
			for (int i = 0; i < partyUnits.length; i++) {
				if (partyUnits[i].visibleState == 1 && partyUnits[i].visible && partyUnits[i].tint != 6 && partyUnits[i].spriteSet != 4
						&& partyUnits[i].invulnerableTimer == 0) {
					short[] attackBox = sprite.getBox((byte) 0);
					short[] bodyBox = partyUnits[i].getBox((byte) 1);
					if (overlaps3d(bodyBox, attackBox, sprite.layer) && partyUnits[i].registerRecord(sprite.getInfo())) {
						attacker.prepareAttack();
						short damage = attacker.attackPower;
						boolean critical = attacker.critical;
						byte effect = attacker.countC;
						byte level = attacker.level;
						partyUnits[i].receiveAttack(sprite, damage, critical, hitCenter(attackBox, bodyBox), level);
						attacker.frameOffset = 1;
						partyUnits[i].frameOffset = 1;
						if (partyUnits[i].counterAttack == 0) {
							partyUnits[i].applyBuff(effect);
						}
						sprite.blend = partyUnits[i].slot;
					}
				}
			}
			return;
		}
		default:
			break;
		}
	}

	// 带纵深的碰撞判定
	private boolean overlaps3d(short[] box, short[] other, byte depth) {
		// Any box with zero width or height never overlaps. Index 4 of each box is compared as
		// depth.
		if (other[2] != 0 && other[3] != 0 && box[2] != 0 && box[3] != 0) {
			distX = Math.abs(other[0] + other[2] / 2 - (box[0] + box[2] / 2));
			distY = Math.abs(other[1] + other[3] / 2 - (box[1] + box[3] / 2));
			distZ = Math.abs(other[4] - box[4]);
			// Overlap means center distance at most half the summed sizes, with edges included,
			// and a depth gap at most depth. For example, 10-wide boxes at x 0 and 10 touch and
			// count as a hit here.
			if (distX <= (other[2] + box[2]) / 2 && distY <= (other[3] + box[3]) / 2 && distZ <= depth) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 矩形碰撞判定
	private boolean overlaps(short[] box, short[] other) {
		// Same center test as overlaps3d but strict and without depth. Boxes {0,0,10,10} and
		// {9,0,10,10} have centers 9 apart, less than 10, so they overlap; at x 10 they only touch
		// and do not.
		if (other[2] != 0 && other[3] != 0 && box[2] != 0 && box[3] != 0) {
			distX = Math.abs(other[0] + other[2] / 2 - (box[0] + box[2] / 2));
			distY = Math.abs(other[1] + other[3] / 2 - (box[1] + box[3] / 2));
			if (distX < (other[2] + box[2]) / 2 && distY < (other[3] + box[3]) / 2) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 计算两个框重叠区域的中心
	private int[] hitCenter(short[] box, short[] other) {
		// Builds the overlap rectangle from the larger left and top edges and the smaller bottom
		// and right edges, then keeps its center.
		hitPoint[0] = box[0] >= other[0] ? box[0] : other[0];
		hitPoint[1] = box[1] >= other[1] ? box[1] : other[1];
		hitPoint[2] = box[1] + box[3] <= other[1] + other[3] ? box[1] + box[3] : other[1] + other[3];
		hitPoint[3] = box[0] + box[2] >= other[0] + other[2] ? other[0] + other[2] : box[0] + box[2];
		// Example: box {0,0,20,20} and other {10,5,20,20,z} give left 10, right 20, top 5 and
		// bottom 20. The x center is 15, element 1 becomes z - 12 and element 2 becomes z. When
		// both boxes are the same, as in hitAll, the result is that box's center.
		hitPoint[0] = hitPoint[0] + (hitPoint[3] - hitPoint[0]) / 2;
		hitPoint[1] = other[4] - (hitPoint[1] + (hitPoint[2] - hitPoint[1]) / 2);
		hitPoint[2] = other[4];
		return hitPoint;
	}

	// 找空闲的敌人槽位，没有就扩充
	private int findEnemySlot() {
		// Returns the first inactive slot. When all are in use, the array grows by one new Unit;
		// the old array is replaced, so earlier references to it go stale.
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].visibleState == 0) {
				return i;
			}
		}
		Unit[] list = new Unit[enemyUnits.length + 1];
		int i;
		for (i = 0; i < enemyUnits.length; i++) {
			list[i] = enemyUnits[i];
		}
		list[i] = new Unit(game);
		enemyUnits = list;
		return i;
	}

	// 找空闲的首领槽位
	private int findBossSlot() {
		// Never grows the pool; -1 tells callers that all three boss slots are taken.
		for (int i = 0; i < bossUnits.length; i++) {
			if (bossUnits[i].visibleState == 0) {
				return i;
			}
		}
		return -1;
	}

	// 升级所需经验
	public final void updateExpToNext(int index) {
		// Needed experience is 10(L-1)^2 + 121(L-1) + 61, for example 61 at level 1, 192 at level
		// 2, 1960 at level 10 and 30000 at level 50.
		expToNext[index] = (short) (10 * (levels[index] - 1) * (levels[index] - 1) + 121 * (levels[index] - 1) + 61);
	}

	public final void addExperience(byte index, int amount) {
		// Several levels can be gained from one large amount. The loop runs while the experience
		// is strictly greater than the next threshold, so reaching it exactly does not level up.
		experience[index] += amount;
		while (experience[index] > expToNext[index]) {
			// 最高等级为50
			if (levels[index] == 50) {
				experience[index] = expToNext[index];
				continue;
			}
			experience[index] -= expToNext[index];
			levelUp(index);
			updateExpToNext(index);
		}
	}

	public final void levelUp(int index) {
		// The tier uses the new level, so reaching level 11 reads levelGains row 1.
		levels[index]++;
		int tier = (levels[index] - 1) / 10;
		// HP rises only on even levels; MP, attack, defense, accuracy and evasion rise every
		// level. Both the [0] and [1] copies of each stat are raised by the same gain.
		if (levels[index] % 2 == 0) {
			movers[index].maxHp[0] += levelGains[tier][0];
			movers[index].maxHp[1] += levelGains[tier][0];
		}
		movers[index].maxMp[0] += levelGains[tier][1];
		movers[index].maxMp[1] += levelGains[tier][1];
		movers[index].baseAttack[0] += levelGains[tier][2];
		movers[index].baseSpeed[0] += levelGains[tier][2];
		movers[index].baseAttack[1] += levelGains[tier][2];
		movers[index].baseSpeed[1] += levelGains[tier][2];
		// The growth type columns pick the table columns: with row {1, 1, 2, 0, 2, 1}, accuracy
		// reads column 8 and evasion column 7, and at every tenth level attack reads column 5 and
		// defense column 3.
		movers[index].maxRage[0] += levelGains[tier][6 + growthTypes[index][4]];
		movers[index].baseDefense[0] += levelGains[tier][6 + growthTypes[index][5]];
		movers[index].maxRage[1] += levelGains[tier][6 + growthTypes[index][4]];
		movers[index].baseDefense[1] += levelGains[tier][6 + growthTypes[index][5]];
		// 每10级额外加成
		if (levels[index] % 10 == 0) {
			movers[index].baseAttack[0] += levelGains[tier][3 + growthTypes[index][2]];
			movers[index].baseSpeed[0] += levelGains[tier][3 + growthTypes[index][3]];
			movers[index].baseAttack[1] += levelGains[tier][3 + growthTypes[index][2]];
			movers[index].baseSpeed[1] += levelGains[tier][3 + growthTypes[index][3]];
			movers[index].maxRage[0] += levelGains[tier][9];
			movers[index].baseDefense[0] += levelGains[tier][9];
			movers[index].maxRage[1] += levelGains[tier][9];
			movers[index].baseDefense[1] += levelGains[tier][9];
		}
		// Derived stats are recomputed once after all gains are added.
		movers[index].restoreStats();
	}

	// 渲染蓄力效果
	private void drawCharge(int x, int y) {
		// The outer loop draws the current step once per step in the sequence, on top of itself,
		// and the step's animation id is read again on each pass.
		for (int i = 0; i < chargeSequences[chargeSequence].length; i++) {
			chargeAnim = chargeSequences[chargeSequence][chargeStep][0];
			for (int j = 0; j < chargeAnimations[chargeAnim].length; j++) {
				game.drawSpriteAt(chargeImage, chargeAnimations[chargeAnim][j][2], chargeAnimations[chargeAnim][j][3], 20,
						chargeAnimations[chargeAnim][j][1], x, y, chargeFrames[chargeAnimations[chargeAnim][j][0]]);
			}
		}
		// Each step's second value is how many draws it lasts. The step index wraps to 0 at the
		// end, so the sequence loops until chargeSequence changes.
		if (++chargeTick == chargeSequences[chargeSequence][chargeStep][1]) {
			chargeTick = 0;
			if (++chargeStep == chargeSequences[chargeSequence].length) {
				chargeStep = 0;
			}
		}
	}

	// 生成普通打击效果
	public final void spawnHitEffect(Sprite2 source, int effectId, int x, int z, int y) {
		// A plain hit spark from the shared effect sheet, with all anchors at 0 and facing copied
		// from the source.
		int slot = findEffectSlot();
		effects[slot].reload((byte) 4, (byte) 0, slot, effectImages, effectFrames, null, effectOffsets, effectAnimations,
				effectCollisions, null, null);
		effects[slot].setFlags((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		effects[slot].setDirection(source.direction);
		effects[slot].setAction((byte) 0, effectId);
		effects[slot].setPosition(x, z, y);
	}

	/**
	 * Reads data like spawnSkillEffect does: [1] effect id, [3] to [5] x, z and y offsets, [6] a
	 * facing multiplier and [7] to [11] anchors. The x offset is mirrored by the new facing.
	 */
	public final void spawnEffect(Sprite2 source, byte[] data) {
		int slot = findEffectSlot();
		effects[slot].reload((byte) 4, (byte) 0, slot, effectImages, effectFrames, null, effectOffsets, effectAnimations,
				effectCollisions, null, null);
		effects[slot].setFlags(data[7], data[8], data[9], data[10], data[11]);
		effects[slot].setDirection((byte) (source.direction * data[6]));
		effects[slot].setAction((byte) 0, data[1]);
		effects[slot].setPosition(source.posX + effects[slot].direction * data[3], source.posY + data[4], source.groundY + data[5]);
	}

	// 生成技能效果，位置按锚点方式计算
	public final void spawnSkillEffect(Unit caster, Unit target, byte[] data) {
		// Skill effects draw from the caster's own sheet and boxes, and remember the caster and
		// target. checkHits uses the owner to decide which side the effect hits.
		int slot = findEffectSlot();
		effects[slot].reload((byte) 4, (byte) 1, slot, caster.images, caster.clips, caster.attackBoxes, caster.bodyBoxes,
				caster.frameParts, caster.animFrames, caster.actionSteps, caster.events);
		effects[slot].setFlags(data[7], data[8], data[9], data[10], data[11]);
		effects[slot].unit = caster;
		effects[slot].anchor = target;
		effects[slot].setDirection((byte) (caster.direction * data[6]));
		effects[slot].setAction((byte) 5, data[1]);
		Enemy effect = effects[slot];
		int x = effect.direction * data[3];
		int z = data[4];
		int y = data[5];
		// A z offset of 127 is replaced by the camera height.
		if (z == 127) {
			z = effect.game.camera.activeHeight;
		}
		// Each axis takes the first set mode bit. For x: 1 adds the owner's x, 2 the target's x, 4
		// picks a random x in the visible part of the arena, and 0x10 snaps to the screen edge
		// behind the facing. With camera x 100, width 240 and arena x 0 to 300, mode 4 picks x
		// between 100 and 300.
		if ((effect.animFlags & 1) != 0) {
			x += effect.unit.posX;
		} else if ((effect.animFlags & 2) != 0) {
			x += effect.anchor.posX;
		} else if ((effect.animFlags & 4) != 0) {
			x = (short) ResourceLoader.randomRange(effect.game.camera.activeX < effect.game.mapScene.hitBoxes[0][0]
					? effect.game.mapScene.hitBoxes[0][0] : effect.game.camera.activeX,
					(short) (effect.game.camera.activeX + effect.game.camera.activeWidth > effect.game.mapScene.hitBoxes[0][0] + effect.game.mapScene.hitBoxes[0][2]
					? effect.game.mapScene.hitBoxes[0][0] + effect.game.mapScene.hitBoxes[0][2]
					: effect.game.camera.activeX + effect.game.camera.activeWidth));
		} else if ((effect.animFlags & 0x10) != 0) {
			if (effect.direction == 1) {
				x = effect.game.camera.activeX;
			} else if (effect.direction == -1) {
				x = effect.game.camera.activeX + effect.game.camera.activeWidth;
			}
		}
		if ((effect.moveFlags & 1) != 0) {
			z += effect.unit.posY;
		} else if ((effect.moveFlags & 2) != 0) {
			z += effect.anchor.posY;
		}
		// For y: 1 adds the owner's y, 2 the target's y, 4 picks a random y over the arena depth,
		// and 0x10 offsets from the arena top.
		if ((effect.effectFlags & 1) != 0) {
			y += effect.unit.groundY;
		} else if ((effect.effectFlags & 2) != 0) {
			y += effect.anchor.groundY;
		} else if ((effect.effectFlags & 4) != 0) {
			y = (short) ResourceLoader.randomRange(effect.game.mapScene.hitBoxes[0][1],
					(short) (effect.game.mapScene.hitBoxes[0][1] + effect.game.mapScene.hitBoxes[0][3]));
		} else if ((effect.effectFlags & 0x10) != 0) {
			y += effect.game.mapScene.hitBoxes[0][1];
		}
		effect.setPosition(x, z, y);
		switch (effect.actionKind) {
		// Effect 15 ignores the computed spot: x goes to one of 40-pixel columns across the
		// camera, chosen by data[3], plus a random offset, and z and y are set from the camera
		// depth.
		case 15:
			effect.posX = (short) (effect.game.camera.activeX + data[3] * 40 + ResourceLoader.randomRange(0, 40));
			effect.posY = (short) (effect.game.camera.activeBoundHeight - (effect.game.camera.activeY + effect.game.camera.activeHeight));
			effect.groundY = (short) (effect.game.camera.activeBoundHeight + data[5]);
			return;
		case 20:
			// Effect 20 is lifted by the target's head height so it sits above the target's head.
			effect.posY += effect.anchor.headHeight;
			break;
		default:
			break;
		}
	}

	// 找空闲的效果槽位，没有就扩充
	private int findEffectSlot() {
		// Same policy as findEnemySlot: the first inactive effect, else the pool grows by one and
		// is replaced.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].visibleState == 0) {
				return i;
			}
		}
		Enemy[] list = new Enemy[effects.length + 1];
		int i;
		for (i = 0; i < effects.length; i++) {
			list[i] = effects[i];
		}
		list[i] = new Enemy(game);
		effects = list;
		return i;
	}

	// 召唤单位出现在镜头范围内的随机位置
	public final void summonUnit(Unit owner, byte unitId) {
		int slot = findEnemySlot();
		// A summon borrows the owner's sheet and boxes, gets no behavior table, and uses kind 5.
		// Kind 5 is outside the hit checks for direct attacks.
		enemyUnits[slot].init((byte) 5, unitId, slot, owner.images, owner.clips, owner.attackBoxes, owner.bodyBoxes, owner.frameParts,
				owner.animFrames, owner.actionSteps, owner.events, null, (byte) 0, (byte) 0);
		// Head height comes from the offset of frame collisions[11][0][0], negated and raised by
		// 10.
		enemyUnits[slot].headHeight = (short) (-enemyUnits[slot].bodyBoxes[enemyUnits[slot].animFrames[11][0][0]][1] + 10);
		enemyUnits[slot].setStats(enemyStats[31]);
		// The spawn x is random across the part of the arena the camera can see. The y is random
		// across the full arena depth, and z is copied from the owner.
		short minX = game.camera.activeX < game.mapScene.hitBoxes[0][0] ? game.mapScene.hitBoxes[0][0] : game.camera.activeX;
		int maxX = game.camera.activeX + game.camera.activeWidth > game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2]
				? game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2]
				: game.camera.activeX + game.camera.activeWidth;
		enemyUnits[slot].setPosition(ResourceLoader.randomRange(minX, maxX), owner.posY,
				ResourceLoader.randomRange(game.mapScene.hitBoxes[0][1], game.mapScene.hitBoxes[0][1] + game.mapScene.hitBoxes[0][3]));
		enemyUnits[slot].setState((byte) 25, (byte) 0, (byte) 0, 0);
		enemyUnits[slot].unit = owner;
		enemyUnits[slot].lifeTimer = 200;
	}

	public final void setFocus(byte focusUnit) {
		// focusMode stays on after this; nothing in this class turns it off.
		focusMode = true;
		this.focusUnit = focusUnit;
	}

	// 是否有己方单位血量低于指定百分比
	public final boolean anyUnitBelow(int percent) {
		for (int i = 0; i < partyUnits.length; i++) {
			// Dead units are skipped. The integer percent truncates, so 45 of 200 HP gives 22,
			// which is below 30.
			if (partyUnits[i].hp[0] > 0 && partyUnits[i].hp[0] * 100 / partyUnits[i].maxHp[0] < percent) {
				return true;
			}
		}
		return false;
	}

	public final boolean isUnitBelow(int percent, byte index) {
		if (partyUnits[index].hp[0] > 0 && partyUnits[index].hp[0] * 100 / partyUnits[index].maxHp[0] < percent) {
			return true;
		}
		return false;
	}

	// 蓝量低于30%
	public final boolean isManaLow(int percent, byte index) {
		// Only living units count. For example, mp 20 of 80 gives 25, which is below 30.
		if (partyUnits[index].hp[0] > 0 && partyUnits[index].mp[0] * 100 / partyUnits[index].maxMp[0] < 30) {
			return true;
		}
		return false;
	}

	// 加载战斗效果资料
	public final void loadEffects() {
		// The effect arrays keep the ResourceLoader results after clear. Two sheets, /ui/eff0.png
		// and /ui/eff1.png, are used by effect frames.
		ResourceLoader.loadSpriteRects("/data/eff.data");
		effectFrames = ResourceLoader.spriteRects;
		effectOffsets = ResourceLoader.pointTable;
		effectAnimations = ResourceLoader.animationFrames;
		effectCollisions = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		effectImages = new Image[2];
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/eff").append(i).append(".png").toString());
		}
	}

	// 全屏攻击所有敌人
	public final void hitAll(Unit attacker) {
		// Hits every eligible enemy and boss with no box or depth test, and a new roll for each.
		// Unlike checkHits, effects apply regardless of counterAttack and only bit 0x40 is cleared.
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].visibleState == 1 && enemyUnits[i].visible && enemyUnits[i].tint != 6 && enemyUnits[i].spriteSet != 4 && enemyUnits[i].invulnerableTimer == 0) {
				short[] box = enemyUnits[i].getBox((byte) 1);
				attacker.prepareAttack();
				short damage = attacker.attackPower;
				boolean critical = attacker.critical;
				byte effect = attacker.countC;
				byte level = attacker.level;
				enemyUnits[i].receiveAttack(attacker, damage, critical, hitCenter(box, box), level);
				if ((enemyUnits[i].statusFlags & 0x40) != 0) {
					enemyUnits[i].behavior = 0;
					enemyUnits[i].statusFlags ^= 0x40;
				}
				enemyUnits[i].applyBuff(effect);
				attacker.blend = enemyUnits[i].slot;
			}
		}
		for (int i = 0; i < bossUnits.length; i++) {
			if (bossUnits[i].visibleState == 1 && bossUnits[i].visible && bossUnits[i].tint != 6 && bossUnits[i].spriteSet != 4 && bossUnits[i].invulnerableTimer == 0) {
				short[] box = bossUnits[i].getBox((byte) 1);
				attacker.prepareAttack();
				short damage = attacker.attackPower;
				boolean critical = attacker.critical;
				byte effect = attacker.countC;
				byte level = attacker.level;
				bossUnits[i].receiveAttack(attacker, damage, critical, hitCenter(box, box), level);
				if ((bossUnits[i].statusFlags & 0x40) != 0) {
					bossUnits[i].behavior = 0;
					bossUnits[i].statusFlags ^= 0x40;
				}
				bossUnits[i].applyBuff(effect);
				attacker.blend = bossUnits[i].slot;
			}
		}
	}

	// 全屏攻击所有敌人，不附加状态
	public final void strikeAll(Unit attacker) {
		// Like hitAll but also reaches targets in pose 6. It applies no status effect and leaves
		// the AI bits alone.
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].visibleState == 1 && enemyUnits[i].visible && enemyUnits[i].spriteSet != 4 && enemyUnits[i].invulnerableTimer == 0) {
				short[] box = enemyUnits[i].getBox((byte) 1);
				attacker.prepareAttack();
				short damage = attacker.attackPower;
				boolean critical = attacker.critical;
				byte level = attacker.level;
				enemyUnits[i].receiveAttack(attacker, damage, critical, hitCenter(box, box), level);
				attacker.blend = enemyUnits[i].slot;
			}
		}
		for (int i = 0; i < bossUnits.length; i++) {
			if (bossUnits[i].visibleState == 1 && bossUnits[i].visible && bossUnits[i].spriteSet != 4 && bossUnits[i].invulnerableTimer == 0) {
				short[] box = bossUnits[i].getBox((byte) 1);
				attacker.prepareAttack();
				short damage = attacker.attackPower;
				boolean critical = attacker.critical;
				byte level = attacker.level;
				bossUnits[i].receiveAttack(attacker, damage, critical, hitCenter(box, box), level);
				attacker.blend = bossUnits[i].slot;
			}
		}
	}

	// 按掉落表随机掉落，-1为不掉落
	public final byte rollDrop(byte table) {
		if (table < 0) {
			return -1;
		}
		int weightSum = 0;
		// Each pair gets a new roll, checked against the running weight sum. The tables hold one
		// pair per row, so {0, 20} drops item 0 on a roll below 20 and otherwise returns -1.
		for (int i = 0; i < dropTable[table].length; i += 2) {
			int chance = ResourceLoader.randomInt(100);
			weightSum += dropTable[table][i + 1];
			if (chance < weightSum) {
				return dropTable[table][i];
			}
		}
		return -1;
	}

	// 是否接近任一己方单位，接近时面向对方
	public final boolean isNearParty(Sprite2 sprite, byte depth) {
		for (int i = 0; i < partyUnits.length; i++) {
			// The first active party unit within reach turns the sprite to face it: -1 when the
			// sprite is to its right, else 1.
			if (partyUnits[i].visibleState == 1 && overlaps3d(sprite.getBox((byte) 1), partyUnits[i].getBox((byte) 1), depth)) {
				sprite.setDirection(sprite.posX > partyUnits[i].posX ? (byte) -1 : (byte) 1);
				return true;
			}
		}
		return false;
	}

	// 进入战斗
	public final void startBattle(byte encounterIndex, boolean encounterFlag) {
		// The pools must exist from createBattlePools, and every id in battleEnemies and
		// battleBosses must be in enemyIds from loadEnemies. The index search stops at the first
		// match.
		game.stopFlash();
		KeyState.clearSnapshot();
		tutorialLock = false;
		arenaBattle = false;
		cursorVisible = false;
		this.encounterFlag = encounterFlag;
		this.encounterIndex = encounterIndex;
		resetBattlePools();
		clearMessages();
		initPartyUnits();
		enemyCount = 0;
		// 生成怪物
		if (battleEnemies != null) {
			for (int i = 0; i < battleEnemies.length; i++) {
				byte id = battleEnemies[i];
				byte index;
				for (index = 0; index < enemyIds.length && enemyIds[index] != id; index++) {}
				int slot;
				if ((slot = findEnemySlot()) > -1) {
					enemyUnits[slot].init((byte) 6, enemyIds[index], slot, enemyImages[index], enemyFrames[index],
							enemyClips[index], enemyOffsets[index], enemyAnimations[index], enemyCollisions[index],
							enemyAttackBoxes[index], enemyBodyBoxes[index], enemyBehaviorSets[index],
							unitTable[enemyIds[index]][3], unitTable[enemyIds[index]][4]);
					enemyUnits[slot].setStats(enemyStats[enemyUnits[slot].side]);
					enemyUnits[slot].setDirection((byte) -1);
					// Enemies start at least 150 pixels in from the arena's left edge, at a random
					// depth. With arena {0, 150, 480, 100}, x is 150 plus random(330) and y is 150
					// plus random(100).
					short x = (short) (game.mapScene.hitBoxes[0][0] + 150 + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][2] - 150));
					short y = (short) (game.mapScene.hitBoxes[0][1] + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][3]));
					enemyUnits[slot].setPosition(x, 0, y);
					enemyUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
					enemyUnits[slot].lifeTimer = 0;
					// lifeTimer 0 with deathShakeDone false is the starting condition the Unit code
					// reads after setup.
					enemyUnits[slot].deathShakeDone = false;
				}
			}
			enemyCount += battleEnemies.length;
		}
		// 生成首领
		if (battleBosses != null) {
			for (int i = 0; i < battleBosses.length; i++) {
				byte id = battleBosses[i];
				byte index;
				for (index = 0; index < enemyIds.length && enemyIds[index] != id; index++) {}
				int slot;
				if ((slot = findBossSlot()) > -1) {
					bossUnits[slot].init((byte) 7, enemyIds[index], slot, enemyImages[index], enemyFrames[index],
							enemyClips[index], enemyOffsets[index], enemyAnimations[index], enemyCollisions[index],
							enemyAttackBoxes[index], enemyBodyBoxes[index], enemyBehaviorSets[index],
							unitTable[enemyIds[index]][3], unitTable[enemyIds[index]][4]);
					bossUnits[slot].setStats(enemyStats[bossUnits[slot].side]);
					bossUnits[slot].setDirection((byte) -1);
					short x = (short) (game.mapScene.hitBoxes[0][0] + 150 + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][2] - 150));
					short y = (short) (game.mapScene.hitBoxes[0][1] + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][3]));
					bossUnits[slot].setPosition(x, 0, y);
					bossUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
					bossUnits[slot].lifeTimer = 0;
					bossUnits[slot].deathShakeDone = false;
				}
			}
			enemyCount += battleBosses.length;
		}
		// 己方单位到开始位置
		for (int i = 0; i < partyUnits.length; i++) {
			if (partyIds[i] > -1) {
				partyUnits[i].clearMoveCooldowns();
				partyUnits[i].setState((byte) 0, (byte) 0, (byte) 0, 0);
				partyUnits[i].shareStats(movers[partyIds[i]]);
				partyUnits[i].level = levels[partyIds[i]];
				partyUnits[i].setDirection((byte) 1);
				partyUnits[i].setPosition(100, 0, 250 - i * 50);
				partyUnits[i].setVisibleState(movers[partyIds[i]].mode);
				partyUnits[i].behavior = 0;
				partyUnits[i].behaviorTimer = 0;
			}
		}
		// Game state 3 is requested here; startArenaBattle leaves the state change to its caller.
		game.nextSubState = 3;
		game.closeCurtain();
	}

	// 竞技场战斗，敌人属性按倍数提升
	public final void startArenaBattle() {
		game.stopFlash();
		tutorialLock = false;
		arenaBattle = true;
		cursorVisible = false;
		encounterFlag = false;
		resetBattlePools();
		clearMessages();
		initPartyUnits();
		enemyCount = 0;
		// The arena opponents and their multipliers come from the popup menu cell under the
		// cursor, shifted by the scroll offset.
		byte[] ids = game.party.iconPairs[game.party.categoryIds[game.party.challengeTier][game.party.cellCol2 + game.party.challengeScroll]];
		byte[] multipliers = game.party.sizePairs[game.party.categoryIds[game.party.challengeTier][game.party.cellCol2 + game.party.challengeScroll]];
		for (int i = 0; i < ids.length; i++) {
			byte id = ids[i];
			byte multiplier = multipliers[i];
			byte index;
			for (index = 0; index < enemyIds.length && enemyIds[index] != id; index++) {}
			int slot;
			if ((slot = findBossSlot()) > -1) {
				bossUnits[slot].init((byte) 7, enemyIds[index], slot, enemyImages[index], enemyFrames[index],
						enemyClips[index], enemyOffsets[index], enemyAnimations[index], enemyCollisions[index],
						enemyAttackBoxes[index], enemyBodyBoxes[index], enemyBehaviorSets[index],
						unitTable[enemyIds[index]][3], unitTable[enemyIds[index]][4]);
				bossUnits[slot].setStats(enemyStats[bossUnits[slot].side]);
				Unit unit = bossUnits[slot];
				// HP is multiplied in int and capped at 30000 before the cast to short, so 8000 HP
				// times 5 gives 30000. The other stats are multiplied in place on shorts.
				int hp = unit.maxHp[0] * multiplier;
				unit.maxHp[0] = (short) (hp > 30000 ? 30000 : hp);
				unit.maxMp[0] *= multiplier;
				unit.baseAttack[0] *= multiplier;
				unit.baseSpeed[0] *= multiplier;
				unit.maxRage[0] *= multiplier;
				unit.baseDefense[0] *= multiplier;
				unit.baseEvade[0] *= multiplier;
				// The [1] copies are set to the scaled maximums and the current values to full.
				// The [1] current values are zeroed so no bonus carries in from setStats.
				unit.maxHp[1] = unit.maxHp[0];
				unit.maxMp[1] = unit.maxMp[0];
				unit.baseAttack[1] = unit.baseAttack[0];
				unit.baseSpeed[1] = unit.baseSpeed[0];
				unit.maxRage[1] = unit.maxRage[0];
				unit.baseDefense[1] = unit.baseDefense[0];
				unit.baseEvade[1] = unit.baseEvade[0];
				unit.hp[0] = unit.maxHp[0];
				unit.mp[0] = unit.maxMp[0];
				unit.attack[0] = unit.baseAttack[0];
				unit.speed[0] = unit.baseSpeed[0];
				unit.rage[0] = unit.maxRage[0];
				unit.defense[0] = unit.baseDefense[0];
				unit.evadeChance[0] = unit.baseEvade[0];
				unit.hp[1] = 0;
				unit.mp[1] = 0;
				unit.attack[1] = 0;
				unit.speed[1] = 0;
				unit.rage[1] = 0;
				unit.defense[1] = 0;
				unit.evadeChance[1] = 0;
				bossUnits[slot].setDirection((byte) -1);
				short x = (short) (game.mapScene.hitBoxes[0][0] + 150 + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][2] - 150));
				short y = (short) (game.mapScene.hitBoxes[0][1] + ResourceLoader.randomInt(game.mapScene.hitBoxes[0][3]));
				bossUnits[slot].setPosition(x, 0, y);
				bossUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
				bossUnits[slot].lifeTimer = 0;
				bossUnits[slot].deathShakeDone = false;
			}
		}
		enemyCount += ids.length;
		for (int i = 0; i < partyUnits.length; i++) {
			if (partyIds[i] > -1) {
				partyUnits[i].clearMoveCooldowns();
				partyUnits[i].setState((byte) 0, (byte) 0, (byte) 0, 0);
				partyUnits[i].shareStats(movers[partyIds[i]]);
				partyUnits[i].level = levels[partyIds[i]];
				partyUnits[i].setDirection((byte) 1);
				partyUnits[i].setPosition(100, 0, 250 - i * 50);
				partyUnits[i].setVisibleState(movers[partyIds[i]].mode);
				partyUnits[i].behavior = 0;
				partyUnits[i].behaviorTimer = 0;
			}
		}
	}

	// 结束战斗回到地图
	public final void endBattle() {
		// Shows screen 3 and requests game state 2.
		game.setState(3);
		game.nextSubState = 2;
		game.closeCurtain();
	}

	// 加载战斗界面资料
	public final void loadBattleUi() {
		// Each loadData result is read into fields before clear, because the next loadData
		// overwrites the same static fields.
		ResourceLoader.loadSpriteRects("/data/panel.data");
		panelFrames = ResourceLoader.spriteRects;
		panelAnimations = ResourceLoader.animationFrames;
		ResourceLoader.clearSpriteData();
		panelImages = new Image[2];
		for (int i = 0; i < panelImages.length; i++) {
			panelImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/ui/panel").append(i).append(".png").toString());
		}
		// 蓄力效果
		ResourceLoader.loadSpriteRects("/data/jiqi.data");
		chargeFrames = ResourceLoader.spriteRects;
		chargeAnimations = ResourceLoader.animationFrames;
		chargeSequences = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		chargeImage = ResourceLoader.loadImage("/ui/jiqi.png");
		// 技能名称
		ResourceLoader.loadSpriteRects("/data/skillsname.data");
		skillNameFrames = ResourceLoader.spriteRects;
		skillNameAnimations = ResourceLoader.animationFrames;
		ResourceLoader.clearSpriteData();
		skillNameImage = ResourceLoader.loadImage("/ui/skillsname.png");
		ResourceLoader.loadSpriteRects("/data/5.data");
		numberFrames = ResourceLoader.spriteRects;
		numberAnimations = ResourceLoader.animationFrames;
		numberCollisions = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		numberImage = ResourceLoader.loadImage("/ui/5.png");
	}

	// 渲染战斗界面
	public final void drawBattleUi() {
		// Panel animation 0 is drawn from y 320, with each piece's frame choosing its image
		// through the frame's first value.
		for (int i = 0; i < panelAnimations[0].length; i++) {
			game.drawSpriteAt(panelImages[panelFrames[panelAnimations[0][i][0]][0]], panelAnimations[0][i][2], panelAnimations[0][i][3], 20,
					panelAnimations[0][i][1], 0, 320, panelFrames[panelAnimations[0][i][0]]);
		}
		// 主人物头像、名字、血、蓝、状态
		game.party.drawItemCost(0, partyIds[0], 2, 275);
		game.party.drawSmallIcon(partyIds[0], 92, 294, 33);
		// The leader's portrait, name, bars and status icons sit at fixed spots on the left. The
		// second slot is drawn only when partyIds[1] holds a hero.
		drawBar(16748932, 65, 296, partyUnits[0].hp[0], partyUnits[0].maxHp[0]);
		drawBar(7320815, 65, 307, partyUnits[0].mp[0], partyUnits[0].maxMp[0]);
		drawStatusIcons(partyUnits[0], 100, 272, 40);
		// 次人物
		if (partyIds[1] > -1) {
			game.party.drawItemCost(0, partyIds[1], 122, 275);
			game.party.drawSmallIcon(partyIds[1], 212, 294, 33);
			drawBar(16748932, 185, 296, partyUnits[1].hp[0], partyUnits[1].maxHp[0]);
			drawBar(7320815, 185, 307, partyUnits[1].mp[0], partyUnits[1].maxMp[0]);
			drawStatusIcons(partyUnits[1], 140, 272, 36);
		}
		// 蓄力效果
		if (charging) {
			// The charge widget follows the leader's head in screen space: camera offset removed,
			// plus 10 pixels above headHeight.
			int x = partyUnits[0].posX - game.camera.activeX;
			int y = partyUnits[0].groundY - partyUnits[0].headHeight - 10 - game.camera.activeY;
			switch (chargeState) {
			case 1:
				game.drawSpriteAt(chargeImage, -25, 0, 36, 0, x, y, chargeFrames[0]);
				// While a level fills, the bar grows over 5 calls to 42 pixels. chargeTimer 3
				// gives 3 * 100 / 5 = 60, then 60 * 42 / 100 = 25 pixels, shown by clipping the
				// full bar frame.
				int barWidth = chargeTimer * 100 / 5 * 42 / 100;
				game.graphics.setClip(x - 21, y - 12, barWidth, 12);
				game.drawSpriteAt(chargeImage, -21, 0, 36, 0, x, y - 2, chargeFrames[2]);
				// The clip is reset to the full 240 by 320 screen so later drawing is not cut off.
				game.graphics.setClip(0, 0, 240, 320);
				if (chargeLevel > 0) {
					drawCharge(x, y);
				}
				break;
			case 2:
			case 3:
				drawCharge(x, y);
				break;
			default:
				break;
			}
		}
		drawSkillName();
		// 文字提示
		if (messageTimer > 0) {
			for (int i = 0; i < messages.length; i++) {
				game.drawOutlinedText(messages[i], 20, 255 - i * 22, 36, 16777215, 0);
			}
			// The message countdown runs at draw time, so messages last 30 drawn frames.
			messageTimer--;
			if (messageTimer == 0) {
				clearMessages();
			}
		}
	}

	// 渲染血条和蓝条
	public final void drawBar(int color, int x, int y, int value, int maxValue) {
		// The fill width is value * 100 / maxValue * 52 / 100, so 75 of 200 gives 37 percent and
		// 19 pixels. A maxValue of 0 would divide by zero.
		int width = value * 100 / maxValue * 52 / 100;
		game.fillRect(7706973, x + 1, y + 1, 52, 9);
		game.fillRect(color, x, y, width, 9);
		game.party.drawNumber(0, value, maxValue, x + 2, y + 2, 20);
	}

	// 渲染异常状态图标，快结束时闪烁
	private void drawStatusIcons(Unit unit, int x, int y, int anchor) {
		int count = 0;
		int drawX = 0;
		// Checks status bits 0 to 3. Icons with more than 20 frames left are steady; below that
		// only even timer values draw, so they blink. count grows even on hidden frames, so the
		// other icons do not shift.
		for (int i = 0; i < 4; i++) {
			if ((unit.statusFlags & 1 << i) != 0) {
				if (unit.flagTimers[i] > 20 || unit.flagTimers[i] % 2 == 0) {
					// Anchor 36 lays icons out to the right of x, anchor 40 to the left, 17 pixels
					// apart. Any other anchor leaves drawX at 0.
					switch (anchor) {
					case 36:
						drawX = x + count * 17;
						break;
					case 40:
						drawX = x - count * 17;
						break;
					default:
						break;
					}
					game.drawSpriteAt(panelImages[panelFrames[i + 2][0]], 0, 0, anchor, 0, drawX, 272, panelFrames[i + 2]);
				}
				count++;
			}
		}
	}

	// 设置地图的遇怪ID和概率
	public final void setEncounterTable(byte table) {
		// Rows of ids and of weights are parallel and indexed by table; empty rows mean no monster
		// can be chosen. In each filled row the weights sum to 100, for example table 9 gives 40,
		// 40 and 20 percent for ids 9, 26 and 17.
		byte[][] ids = {new byte[0], {8, 25}, {8, 25}, {8, 25, 22}, {8, 25, 22, 16}, {7, 24}, {7, 24, 5}, {7, 24, 5, 12},
				{9, 26}, {9, 26, 17}, {9, 26, 17}, {9, 26, 23, 17}, {9, 26, 23, 17}, {9, 26, 23, 17, 13}, new byte[0],
				{10, 27, 19}, {10, 27, 19, 29}, {10, 27, 19, 29, 14}, new byte[0], new byte[0], {11, 20}, {11, 28, 20},
				{11, 28, 30, 20}, {11, 28, 30, 20}, {11, 28, 30, 20, 15}, new byte[0], {6}, {6, 21}, {6, 21, 2},
				new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
				new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
				{4, 18}, new byte[0]};
		byte[][] weights = {new byte[0], {50, 50}, {40, 60}, {30, 30, 40}, {20, 20, 60}, {50, 50}, {30, 30, 40},
				{20, 20, 60}, {60, 40}, {40, 40, 20}, {30, 30, 40}, {20, 20, 30, 30}, {10, 10, 40, 40},
				{10, 10, 40, 40}, new byte[0], {35, 35, 30}, {20, 20, 40, 20}, {10, 10, 30, 50}, new byte[0],
				new byte[0], {50, 50}, {40, 40, 20}, {25, 25, 30, 20}, {20, 20, 40, 20}, {15, 15, 50, 20}, new byte[0],
				{100}, {50, 50}, {30, 70}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
				new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
				new byte[0], new byte[0], {50, 50}, new byte[0]};
		encounterIds = ids[table];
		encounterWeights = weights[table];
	}

	// 离开战斗
	public final void leaveBattle() {
		// Arena fights send survivors back to the map directly: status flags and bonuses are
		// cleared, the fallen revive at 1 HP, and every slot's mover is set active again. Other
		// battles go to game state 14 instead.
		if (arenaBattle) {
			for (int i = 0; i < partyUnits.length; i++) {
				if (partyIds[i] > -1) {
					partyUnits[i].statusFlags = 0;
					partyUnits[i].mp[1] = 0;
					partyUnits[i].attack[1] = 0;
					partyUnits[i].speed[1] = 0;
					partyUnits[i].rage[1] = 0;
					partyUnits[i].defense[1] = 0;
					partyUnits[i].evadeChance[1] = 0;
					// 死亡的单位回复1点血
					if (partyUnits[i].isDead()) {
						partyUnits[i].hp[0] = 1;
					}
					movers[partyIds[i]].shareStats(partyUnits[i]);
					movers[partyIds[i]].setMode(1);
				}
			}
			endBattle();
			return;
		}
		game.nextSubState = 14;
		game.closeCurtain();
	}

	// 按概率表随机奖励，-128为没有
	public final byte rollReward(byte[] table) {
		// One roll of 0 to 99 is compared with running weight sums, so {-74, 4, -89, 4, ...} gives
		// -74 on 0 to 3 and -89 on 4 to 7. -128 is returned when the roll passes the total; the
		// sum is kept in a byte.
		roll = ResourceLoader.randomInt(100);
		byte reward = -128;
		byte weightSum = 0;
		for (int i = 0; i < table.length; i += 2) {
			weightSum += table[i + 1];
			if (roll < weightSum) {
				reward = table[i];
				break;
			}
		}
		return reward;
	}

	// 发放奖励：负数和11以上为装备，0-10为道具
	public final void giveReward(byte reward) {
		// Ranges: -1 to -60 and 11 to 30 are weapons, -61 and below and 31 and up are armor, and 0
		// to 10 are items. Every reward except -128 is counted in rewardCount.
		if (reward != -128) {
			rewardCount++;
			if (reward < 0) {
				if (reward > -61) {
					short[] weapon = game.party.encodeStage(reward);
					game.party.appendIconPosition(weapon);
					return;
				}
				short[] armorItem = game.party.encodeStageWide(reward);
				game.party.appendIconSize(armorItem);
				return;
			}
			if (reward < 11) {
				if (game.party.stageTable != null) {
					// An item already in the pack stacks, capped at 99. A new one is appended by
					// copying into an array one longer; a null list starts a new one-entry list.
					for (byte i = 0; i < game.party.stageTable.length; i++) {
						if (game.party.stageTable[i][0] == reward) {
							game.party.stageTable[i][1]++;
							if (game.party.stageTable[i][1] > 99) {
								game.party.stageTable[i][1] = 99;
							}
							return;
						}
					}
					byte[][] list = new byte[game.party.stageTable.length + 1][];
					byte i;
					for (i = 0; i < game.party.stageTable.length; i++) {
						list[i] = game.party.stageTable[i];
					}
					list[i] = new byte[2];
					list[i][0] = reward;
					list[i][1] = 1;
					game.party.stageTable = list;
					return;
				}
				game.party.stageTable = new byte[1][2];
				game.party.stageTable[0][0] = reward;
				game.party.stageTable[0][1] = 1;
			} else {
				if (reward < 31) {
					short[] weapon = game.party.encodeStage(reward);
					game.party.appendIconPosition(weapon);
					return;
				}
				short[] armorItem = game.party.encodeStageWide(reward);
				game.party.appendIconSize(armorItem);
			}
		}
	}

	// 己方使用技能时显示技能名称
	public final void showSkillName(Unit unit) {
		// Only party units (kind 0) using a skill above 0 show a name. It is looked up per unit id
		// and skill, and lasts 10 frames.
		if (unit.kind == 0 && unit.actionId > 0) {
			skillNameId = game.party.attributeSlots[unit.side][unit.actionId - 1];
			skillNameTimer = 10;
		}
	}

	public final void drawSkillName() {
		if (skillNameTimer > 0) {
			skillNameTimer--;
			for (int i = 0; i < skillNameAnimations[skillNameId].length; i++) {
				// Drawn at a fixed 120, 40 on screen while the timer runs; the timer drops on each
				// draw.
				game.drawSpriteAt(skillNameImage, skillNameAnimations[skillNameId][i][2], skillNameAnimations[skillNameId][i][3], 0,
						skillNameAnimations[skillNameId][i][1], 120, 40, skillNameFrames[skillNameAnimations[skillNameId][i][0]]);
			}
		}
	}

	// 检查蓝量是否足够使用技能
	public final boolean hasMana(int slot, int unitId, int skill) {
		// skill is one-based; it is decremented to index skillCosts. During the tutorial any cost
		// passes. Otherwise a shortfall shows a message over the unit and returns false.
		skill--;
		if (tutorialRunning) {
			return true;
		}
		if (partyUnits[slot].mp[0] >= skillCosts[unitId][skill][1]) {
			return true;
		}
		partyUnits[slot].showPopup("Kh\u00f4ng \u0111\u1ee7 mana", 8);
		return false;
	}

	public final void useMana(byte slot, byte unitId, byte skill) {
		if (tutorialRunning) {
			return;
		}
		// No mana is spent during the tutorial or when party.bonusState is 0.
		if (game.party.bonusState == 0) {
			return;
		}
		partyUnits[slot].addMp(-skillCosts[unitId][(byte) (skill - 1)][1]);
	}

	public final boolean hasSkill(int character, int skill) {
		// Reads bit skill of skillFlags[character].
		if ((skillFlags[character] & 1 << skill) != 0) {
			return true;
		}
		return false;
	}

	public final boolean inParty(byte index) {
		// Reads bit index of partyMask.
		if ((partyMask & 1 << index) != 0) {
			return true;
		}
		return false;
	}

	// 初始化角色属性和等级
	public final void initMovers() {
		// Needs loadMovers and initParty first, since levelUp writes levels and mover stats. Each
		// mover is levelled from 1 to its starting level, and then its threshold is computed for
		// that level.
		for (byte i = 0; i < movers.length; i++) {
			movers[i].setStats(moverStats[i]);
			if (inParty(i)) {
				movers[i].setMode(1);
			} else {
				movers[i].setMode(0);
			}
			for (int j = 1; j < moverStats[i][7]; j++) {
				levelUp(i);
			}
			updateExpToNext(i);
		}
	}

	// 初始化装备和等级
	public final void initParty() {
		// Levels start at 1, with no experience and a threshold of 0 until updateExpToNext runs.
		equipment = new short[4][5];
		armor = new short[4][4][9];
		for (int i = 0; i < equipment.length; i++) {
			equipment[i][0] = -1;
		}
		for (int i = 0; i < armor.length; i++) {
			for (int j = 0; j < armor[i].length; j++) {
				armor[i][j][0] = -1;
			}
		}
		levels = new byte[4];
		experience = new int[4];
		expToNext = new short[4];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = 1;
			experience[i] = 0;
			expToNext[i] = 0;
		}
	}

	public final void refreshMovers() {
		for (int i = 0; i < movers.length; i++) {
			movers[i].restoreStats();
		}
	}

	// 打开面前的宝箱
	public final void openChest(Mover mover, short range) {
		// Uses the same facing stretch as isNearNpc. Only the first unopened chest that overlaps
		// is handled.
		if (!chestBlocked) {
			short[] box = mover.getState();
			switch (mover.direction) {
			case 0:
				box[1] -= range;
				box[3] += range;
				break;
			case 1:
				box[3] += range;
				break;
			case 2:
				box[0] -= range;
			case 3:
				box[2] += range;
				break;
			default:
				break;
			}
			for (byte i = 0; i < chests.length; i++) {
				if (!game.mapScene.isCleared(i) && overlaps(box, chests[i].getState())) {
					boolean opened = false;
					// Item id meaning: below 0 is an empty chest, below 11 an item, below 31 a
					// weapon, below 51 armor, and anything higher is gold worth itemCount * 10.
					if (chests[i].itemId < 0) {
						game.party.setDescription("Ng\u1ef1c trong kh\u00f4ng c\u00f3 g\u00ec.");
						opened = true;
					} else if (chests[i].itemId < 11) {
						// 道具
						game.party.addItem(chests[i].itemId, chests[i].itemCount);
						if (game.party.slotStatus == 0) {
							game.party.setDescription(new StringBuffer().append("Nh\u1eadn \u0111\u1ea1o c\u1ee5: ")
									.append(game.party.itemNames[chests[i].itemId][0]).append("X").append(chests[i].itemCount)
									.toString());
							opened = true;
						} else {
							game.party.setDescription("Props ba l\u00f4 kh\u00f4ng gian.");
						}
					} else if (chests[i].itemId < 31) {
						// 武器，品质随机
						short[] weapon = new short[5];
						byte itemId = chests[i].itemId;
						// Weapons start at id 11, in groups of five grades per type. Id 23 gives
						// offset 12, type 2, grade 2.
						byte offset = (byte) (itemId - 11);
						byte type = (byte) (offset / 5);
						byte grade = (byte) (offset % 5);
						// Quality roll: 0 to 49 gives 0, 50 to 79 gives 1, 80 to 94 gives 2 and 95
						// to 99 gives 3, which is 50, 30, 15 and 5 percent.
						roll = ResourceLoader.randomInt(100);
						int quality;
						if (roll < 50) {
							quality = 0;
						} else if (roll < 80) {
							quality = 1;
						} else if (roll < 95) {
							quality = 2;
						} else {
							quality = 3;
						}
						short[] stats = game.party.rollSlots(type, grade, (byte) quality);
						// The id is kept in the high byte and the quality in the low byte, so id
						// 23 with quality 2 gives 5890.
						weapon[0] = (short) (itemId << 8 | quality);
						for (int j = 0; j < stats.length; j++) {
							weapon[j + 1] = stats[j];
						}
						game.party.addWeapon(weapon);
						if (game.party.slotStatus == 0) {
							game.party.setDescription(new StringBuffer().append("Truy c\u1eadp \u0111\u1ebfn v\u0169 kh\u00ed: ")
									.append(game.party.formatItemTitle(itemId, (byte) quality)).append("X").append(chests[i].itemCount).toString());
							opened = true;
						} else {
							game.party.setDescription("Ba l\u00f4 v\u0169 kh\u00ed kh\u00f4ng gian. ");
						}
					} else if (chests[i].itemId < 51) {
						// 防具，品质随机
						short[] armorItem = new short[9];
						byte itemId = chests[i].itemId;
						// Armor starts at id 31 with the same five-grade layout: id 37 gives type
						// 1, grade 1.
						byte offset = (byte) (itemId - 31);
						byte type = (byte) (offset / 5);
						byte grade = (byte) (offset % 5);
						roll = ResourceLoader.randomInt(100);
						int quality;
						if (roll < 50) {
							quality = 0;
						} else if (roll < 80) {
							quality = 1;
						} else if (roll < 95) {
							quality = 2;
						} else {
							quality = 3;
						}
						short[] stats = game.party.rollLevels(type, grade, (byte) quality);
						armorItem[0] = (short) (itemId << 8 | quality);
						// The first rolled value is stored with the grade as grade << 8 | element,
						// and the remaining rolled values follow from index 2.
						byte element = (byte) stats[0];
						armorItem[1] = (short) (grade << 8 | element & 0xFF);
						for (int j = 1; j < stats.length; j++) {
							armorItem[j + 1] = stats[j];
						}
						game.party.addArmor(armorItem);
						if (game.party.slotStatus == 0) {
							game.party.setDescription(new StringBuffer().append("Nh\u1eadn Armor: ")
									.append(game.party.formatArmorTitle(itemId, (byte) quality, grade, element)).append("X").append(chests[i].itemCount)
									.toString());
							opened = true;
						} else {
							game.party.setDescription("Armor ba l\u00f4 kh\u00f4ng gian.");
						}
					} else {
						// 金钱
						game.party.addGold(chests[i].itemCount * 10);
						game.party.setDescription(new StringBuffer().append("Nh\u1eadn v\u00e0ng: ").append(chests[i].itemCount * 10)
								.toString());
						opened = true;
					}
					// An opened chest sets bit i of this scene's clearedFlags and shows animation
					// 30. A full pack sets chestBlocked instead, and the chest stays closed.
					if (opened) {
						game.mapScene.clearedFlags[game.mapScene.stateIndex] |= 1 << i;
						game.mapScene.game.battle.chests[i].setState((byte) 30);
						return;
					}
					chestBlocked = true;
					return;
				}
			}
		}
	}

	public final boolean isHpFull(byte index) {
		if (movers[index].hp[0] < movers[index].maxHp[0]) {
			return false;
		}
		return true;
	}

	public final boolean isMpFull(byte index) {
		if (movers[index].mp[0] < movers[index].maxMp[0]) {
			return false;
		}
		return true;
	}

	public final boolean isUnitHpFull(byte index) {
		if (partyUnits[index].hp[0] < partyUnits[index].maxHp[0]) {
			return false;
		}
		return true;
	}

	public final boolean isUnitMpFull(byte index) {
		if (partyUnits[index].mp[0] < partyUnits[index].maxMp[0]) {
			return false;
		}
		return true;
	}

	// 光标移向目标单位头顶，到达后停留30帧
	private void updateCursor() {
		if (cursorVisible) {
			// The target point is the unit's head on screen: y minus height above ground minus
			// headHeight.
			short targetY = (short) (partyUnits[cursorTarget].groundY - partyUnits[cursorTarget].posY - partyUnits[cursorTarget].headHeight);
			switch (cursorState) {
			case 0:
				// The cursor moves up to 20 pixels in x and 10 in y per update and never
				// overshoots. From x 40 to a target at 95 it goes 60, 80, then 95.
				if (cursorX < partyUnits[cursorTarget].posX) {
					cursorX += 20;
					cursorX = cursorX > partyUnits[cursorTarget].posX ? partyUnits[cursorTarget].posX : cursorX;
				} else if (cursorX > partyUnits[cursorTarget].posX) {
					cursorX -= 20;
					cursorX = cursorX < partyUnits[cursorTarget].posX ? partyUnits[cursorTarget].posX : cursorX;
				}
				if (cursorY < targetY) {
					cursorY += 10;
					cursorY = cursorY > targetY ? targetY : cursorY;
				} else if (cursorY > targetY) {
					cursorY -= 10;
					cursorY = cursorY < targetY ? targetY : cursorY;
				}
				// On arrival it switches to state 1, tracks the unit for 30 updates, and then
				// hides.
				if (cursorX == partyUnits[cursorTarget].posX && cursorY == targetY) {
					cursorState = 1;
					cursorTimer = 30;
					return;
				}
				break;
			case 1:
				cursorX = partyUnits[cursorTarget].posX;
				cursorY = targetY;
				if (--cursorTimer == 0) {
					cursorVisible = false;
				}
				break;
			default:
				break;
			}
		}
	}

	public final boolean allDead() {
		// Checks both slots, empty ones included.
		for (int i = 0; i < partyUnits.length; i++) {
			if (!partyUnits[i].isDead()) {
				return false;
			}
		}
		return true;
	}

	public final boolean allGone() {
		for (int i = 0; i < partyUnits.length; i++) {
			// True when no filled slot holds an active unit.
			if (partyIds[i] > -1 && partyUnits[i].visibleState == 1) {
				return false;
			}
		}
		return true;
	}

	// 在指定NPC头顶显示标记
	public final void setMarker(boolean markerActive, byte heroIndex) {
		this.markerActive = markerActive;
		// The marker is centered on the hero's x and one tile above its y. A negative index keeps
		// the previous position.
		if (this.markerActive && heroIndex > -1) {
			markerX = (short) (npcs[heroIndex].posX + (npcs[heroIndex].offsetXValue >> 1));
			markerY = (short) (npcs[heroIndex].posY - game.mapScene.tileSize);
		}
	}

	public final void updateMarker() {
		if (markerActive) {
			// On the update where the marker turns on, its frame, tick and step restart at 0.
			// Turning it off just clears markerShown.
			if (!markerShown) {
				markerShown = markerActive;
				markerFrame = 0;
				markerTick = 0;
				markerStep = 0;
				return;
			}
		} else {
			markerShown = markerActive;
		}
	}

	// 生成1000血的练习敌人
	public final void spawnTrainingEnemies() {
		// Needs enemyIds to contain every id in battleEnemies. The units get 1000 HP, and their
		// positions come from tutorial command 1.
		for (int i = 0; i < battleEnemies.length; i++) {
			byte id = battleEnemies[i];
			byte index;
			for (index = 0; index < enemyIds.length && enemyIds[index] != id; index++) {}
			int slot;
			if ((slot = findEnemySlot()) > -1) {
				enemyUnits[slot].init((byte) 6, enemyIds[index], slot, enemyImages[index], enemyFrames[index],
						enemyClips[index], enemyOffsets[index], enemyAnimations[index], enemyCollisions[index],
						enemyAttackBoxes[index], enemyBodyBoxes[index], enemyBehaviorSets[index],
						unitTable[enemyIds[index]][3], unitTable[enemyIds[index]][4]);
				enemyUnits[slot].maxHp[0] = 1000;
				enemyUnits[slot].maxHp[1] = enemyUnits[slot].maxHp[0];
				enemyUnits[slot].hp[0] = enemyUnits[slot].maxHp[0];
				enemyUnits[slot].setState((byte) 0, (byte) 0, (byte) 0, 0);
			}
		}
	}

	// 执行教学脚本的下一行
	private void nextTutorialStep() {
		// The step advances before it is read; passing the end marks the tutorial done and
		// releases every tutorial flag.
		if (++tutorialStep == tutorialScripts[tutorialId].length) {
			// 该段教学结束
			tutorialsDone |= 1 << tutorialId;
			tutorialRunning = false;
			tutorialLock = false;
			tutorialHint = false;
			return;
		}
		short[] command = tutorialScripts[tutorialId][tutorialStep];
		switch (command[0]) {
		// Instant commands (0, 1, 6, 7 and 8) recurse into the next command at once. Waiting
		// commands (2, 3, 4, 5 and 9) return and leave updateTutorial to poll for completion.
		case 0:
			// 设置己方单位位置和朝向
			partyUnits[command[1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
			// Command layout is {0, slot, x, y, facing}; the y value is passed as the third
			// argument of setPosition.
			partyUnits[command[1]].setPosition(command[2], 0, command[3]);
			partyUnits[command[1]].setDirection((byte) command[4]);
			nextTutorialStep();
			return;
		case 1:
			// 设置敌人位置和朝向
			enemyUnits[command[1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
			enemyUnits[command[1]].setPosition(command[2], 0, command[3]);
			enemyUnits[command[1]].setDirection((byte) command[4]);
			nextTutorialStep();
			return;
		case 2:
			// 蓄力到指定段数
			startCharge();
			// Charge command: startCharge begins the charge; updateTutorial then drives
			// updateCharge until the requested level.
			tutorialWait = 10;
			break;
		case 3:
			// 等待
			tutorialWait = (byte) command[1];
			return;
		case 4:
			game.party.loadTitle(tutorialTexts[command[1]]);
			game.setState(11);
			return;
		case 5:
			// 敌人向左走
			for (int i = 0; i < 3; i++) {
				// The first three enemy slots walk left; updateTutorial stops them once any one
				// reaches x command[2], for example 220.
				enemyUnits[i].setState((byte) 1, (byte) -1, (byte) 0, 0);
			}
			return;
		case 6:
			tutorialLock = true;
			nextTutorialStep();
			return;
		case 7:
			// 清除敌人
			for (int i = 0; i < 3; i++) {
				// Each of the first three enemies loses its whole current HP.
				enemyUnits[i].addHp(-enemyUnits[i].hp[0]);
			}
			nextTutorialStep();
			return;
		case 8:
			tutorialHint = true;
			tutorialTarget = (byte) command[1];
			nextTutorialStep();
			return;
		case 9:
			game.party.setDescription(tutorialTexts[command[1]]);
			return;
		default:
			break;
		}
	}

	// 教学脚本每帧更新
	public final void updateTutorial() {
		// Nothing advances while a popup is showing, so a dialog or notice from commands 4 and 9
		// holds the script until it closes.
		if (game.party.descriptionShown) {
			return;
		}
		short[] command = tutorialScripts[tutorialId][tutorialStep];
		switch (command[0]) {
		case 2:
			updateCharge();
			// The skill is released once the charge level equals the target, outside the brief
			// level-up state 2.
			if (chargeLevel == command[1] && chargeState != 2) {
				releaseCharge(partyUnits[0]);
				nextTutorialStep();
			}
			break;
		case 3:
			// Counts down the value set by command 3 and moves on at 0.
			if (--tutorialWait == 0) {
				nextTutorialStep();
				return;
			}
			break;
		case 4:
			nextTutorialStep();
			return;
		case 5:
			// 有敌人走到指定位置后停下
			for (int i = 0; i < 3; i++) {
				if (enemyUnits[i].posX <= command[2]) {
					for (int j = 0; j < 3; j++) {
						enemyUnits[j].setState((byte) 0, (byte) 0, (byte) 0, 0);
					}
					nextTutorialStep();
					return;
				}
			}
			return;
		case 9:
			nextTutorialStep();
			return;
		default:
			break;
		}
	}

	// 满足条件时开始未完成的教学
	public final boolean startTutorial(byte id) {
		// Only unfinished tutorials start. 0 and 1 always run, 2 to 5 need party.bonusState
		// not 0 and skill bits 0 to 3, and 6 needs something in inventory counts 1 or 2. The
		// result is tutorialRunning, which may be true from a tutorial already in progress.
		if ((tutorialsDone & 1 << id) == 0) {
			switch (id) {
			case 0:
				runTutorial(id);
				break;
			case 1:
				runTutorial(id);
				break;
			case 2:
				if (game.party.bonusState != 0 && hasSkill(0, 0)) {
					runTutorial(id);
				}
				break;
			case 3:
				if (game.party.bonusState != 0 && hasSkill(0, 1)) {
					runTutorial(id);
				}
				break;
			case 4:
				if (game.party.bonusState != 0 && hasSkill(0, 2)) {
					runTutorial(id);
				}
				break;
			case 5:
				if (game.party.bonusState != 0 && hasSkill(0, 3)) {
					runTutorial(id);
				}
				break;
			case 6:
				if (game.party.counters2[1] + game.party.counters2[2] > 0) {
					runTutorial(id);
				}
				break;
			default:
				break;
			}
		}
		return tutorialRunning;
	}

	private void runTutorial(byte id) {
		tutorialId = id;
		// Step -1 lets the pre-increment in nextTutorialStep land on command 0.
		tutorialStep = -1;
		tutorialRunning = true;
		tutorialHint = false;
		nextTutorialStep();
	}

	// 显示文字提示，旧的往上移
	public final void showMessage(String text) {
		// The older line moves to slot 1 and the new text takes slot 0; the timer restarts at 30
		// either way.
		for (int i = messages.length - 1; i > 0; i--) {
			messages[i] = messages[i - 1];
		}
		messages[0] = text;
		messageTimer = 30;
	}

	private void clearMessages() {
		for (byte i = 0; i < messages.length; i++) {
			messages[i] = "";
		}
	}

	public final void showRevive(byte unitId) {
		// The unit's name followed by a fixed text, shown through the message lines.
		showMessage(new StringBuffer().append(unitNames[unitId]).append("S\u1ef1 Ph\u1ee5c Sinh").toString());
	}
}
