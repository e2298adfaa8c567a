/*
 * Models one battle unit: its position, movement range, attack range, combat outcome and per-frame
 * drawing. Units with mode above 2 sit on a grid of 24-pixel tiles and walk a path given to
 * setPath, which draw advances each frame. Units with mode 2 or below sit at pixel points taken
 * from offsets. Types below 7 and above 6 are opposing sides; type % 7 selects stats and type % 14
 * selects range and damage rows. floodReach fills the shared reachable list that findBestMove and
 * bestReachableTile then read, and scoreAttack predicts the damage formula that attack applies.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	/**
	 * Set when a unit of type above 6 reaches the end of its path; setPath clears it again.
	 */
	public boolean finished = false;
	/**
	 * draw reuses counterDamage as a sprite index and score as a clip width, so after drawing
	 * these fields no longer hold combat values.
	 */
	public int col, row, state, type, itemIndex, mode, frame, frameCount, score, cooldown, counterDamage, baseDamage;
	/**
	 * offsetX and offsetY are the pixel slide toward the next path tile, from -24 to 24; animTick
	 * counts frames for modes 6 and 7.
	 */
	public byte spawnIndex, offsetX, offsetY, animTick;
	public boolean charging;
	/**
	 * Each row holds a tile column and row.
	 */
	public int[][] path;
	/**
	 * Shared scratch array; bestAttackTile writes into it, so it must already reference an array,
	 * as set by floodReach, findAttackTiles or findBestMove.
	 */
	public int[] tileScratch;
	public int hp;
	/**
	 * Movement points, copied from column 1 of the unit's unitStats row.
	 */
	public 		short moveBudget;

	/**
	 * Read once when the class initialises, so GameCanvas.instance and its map must exist before
	 * Unit is first used.
	 */
	public static BattleMap map = GameCanvas.instance.map;
	/**
	 * Indexed [terrain][movement class]; a cost of 1000 means the tile cannot be entered, and the
	 * damage formulas subtract column 0 from 10.
	 */
	public static int[][] terrainCost;
	/**
	 * Indexed [defender type % 14][attacker type % 7], then scaled by the attacker's hp and the
	 * terrain and divided by 1000.
	 */
	public static int[][] damageTable;
/**
 * Pixel anchors per spawnIndex for units of mode 2 or below.
 */
public static short[][] offsets = { { 10, 162 }, { 26, 136 }, { 61, 151 }, 
	{ 126, 58 }, { 110, 32 }, { 75, 47 }, };
	/**
	 * Static, so all units share both lists; each constructor replaces them, and floodReach and
	 * findAttackTiles refill them for whichever unit calls.
	 */
	public static Vector reachable, targetTiles;
	/**
	 * Holds the unit found by the last moveCost or canEnter call.
	 */
	public static Unit found;
	/**
	 * Three strips per type, at type * 3 to type * 3 + 2, which fits types 0 to 13.
	 */
	public static Image[] sprites = new Image[42];
	/**
	 * Row type % 7: column 0 is the unit's value when scoring, column 1 its movement budget,
	 * column 2 its terrainCost column.
	 */
	public static short[][] unitStats;

	// Integrity keys; every method bails out unless SplashCanvas.keys holds the matching value
	public static int integrityKey18 = 30712;
	public static int integrityKey19 = 46787;

	/**
	 * itemIndex is -1 here, a unit without a name: no item overlay, bonus or halving.
	 */
	public Unit(int type, int mode, int spawnIndex,int col, int row) {
		this.type = type;
		this.mode = mode;
		this.itemIndex = -1;
		// Grid units take the given tile; the rest take a pixel point from offsets, e.g.
		// spawnIndex 1 gives col 46, row 176.
		if (this.mode > 2){
			this.col = col;
			this.row = row;
		}else{
			this.col = 20+offsets[spawnIndex][0];
			this.row = 40+offsets[spawnIndex][1];
		}
		this.spawnIndex = (byte) spawnIndex;
		moveBudget = unitStats[this.type % 7][1];
		hp = 99;
		// Replacing the static lists discards any tiles computed for another unit.
		reachable = new Vector();
		targetTiles = new Vector();
	}
	/**
	 * Like the other constructor, but the unit carries item index item, which adds
	 * GameDataTable.itemBonus to its attack damage and halves the damage it takes.
	 */
	public Unit(int type, int mode, int spawnIndex,int col, int row,int item) {
		this.type = type;
		this.mode = mode;
		this.itemIndex = item;
		if (this.mode > 2){
			this.col = col;
			this.row = row;
		}else{
			this.col = 20+offsets[spawnIndex][0];
			this.row = 40+offsets[spawnIndex][1];
		}
		this.spawnIndex = (byte) spawnIndex;
		moveBudget = unitStats[this.type % 7][1];
		hp = 99;
		reachable = new Vector();
		targetTiles = new Vector();
	}

	/**
	 * Advances animation state as a side effect, so it runs once per frame; step is the frame
	 * counter that picks animation frames.
	 */
	public final void draw(Graphics g, int step,  Image[] miscImages) {
		if (integrityKey19 != SplashCanvas.keys[19])
			return;
		switch (state) {
		case 0:
			if (mode > 2) {
				switch (mode) {
				case 4:
					// The offset moves 4 pixels per frame toward the next path entry; after 6
					// frames it reaches 24 and the unit takes that tile.
					if (pathIndex < path.length) {
						if (path[pathIndex][0] > col)
							offsetX += 4;
						else if (path[pathIndex][0] < col)
							offsetX -= 4;
						if (path[pathIndex][1] > row)
							offsetY += 4;
						else if (path[pathIndex][1] < row)
							offsetY -= 4;
						if (offsetX == -24 || offsetX == 24 || offsetY == -24
								|| offsetY == 24) {
							offsetX = 0;
							offsetY = 0;
							col = path[pathIndex][0];
							row = path[pathIndex][1];
							++pathIndex;
						}
					} else {
						// At the end of the path, units above 6 park in mode 5 and set finished;
						// the others hand control to map.actUnit.
						if (type > 6){
							mode = 5;
							finished = true;
						}else
						map.actUnit(this);
					}
					break;
				default:
					offsetX = 0;
					offsetY = 0;
				}
				if (mode < 6) {
					// Sprite index for modes 3 to 5, e.g. type 2 in mode 4 gives 2*3+4-3 = 7;
					// units below 7 in mode 3 use the mode 5 strip.
					counterDamage = type * 3 + mode - 3;
					if (type < 7 && mode == 3)
						counterDamage = type * 3 + 5 - 3;
					// Sprites are horizontal strips of 24-pixel frames. Clipping to one tile and
					// shifting the image left by frame*24 shows one frame.
					frameCount = sprites[counterDamage].getWidth() / 24;
					frame = (step / 5) % frameCount;
					g.setClip(col * 24 + offsetX, row * 24 + offsetY, 24, 24);
					g.drawImage(sprites[counterDamage], col * 24 - frame * 24
							+ offsetX, row * 24 + offsetY, g.TOP | g.LEFT);
					if (itemIndex != -1) {
						g.setClip(col * 24 + offsetX, row * 24 + offsetY, 24, 24);
						g.drawImage(miscImages[7], col * 24 +offsetX, row * 24+ offsetY,
								g.TOP | g.LEFT);	
					}
					// The hp glyph strip is clipped to 7x7 at the tile's lower left and shifted 7
					// pixels per ten hp, rounded up: hp 99 shifts 70, hp 45 shifts 35, hp 0 none.
					g.setClip(col * 24 + offsetX, row * 24 + offsetY + 17, 7, 7);
					g.drawImage(miscImages[4], col * (24)
							+ offsetX - 7 * ((hp+9) / 10),
							row * (24) + offsetY + 17, g.TOP | g.LEFT);
					
				} else if (mode == 6) {
					// Mode 6 lasts five frames, then returns units above 6 to mode 3 and the
					// others to mode 5.
					animTick++;
					if (animTick == 5) {
						animTick = 0;
						if (type > 6)
							mode = 3;
						else mode=5;
					}
					frameCount = sprites[type * 3].getWidth() / 24;
					frame = (step / 5) % frameCount;
					g.setClip(col * 24 + offsetX, row * 24 + offsetY, 24, 24);
					g.drawImage(sprites[type * 3], col * 24 - frame * 24
							+ offsetX, row * 24 + offsetY, g.TOP | g.LEFT);
					if (itemIndex != -1) {
						g.setClip(col * 24 + offsetX, row * 24 + offsetY, 24, 24);
						g.drawImage(miscImages[7], col * 24 +offsetX, row * 24+ offsetY,
								g.TOP | g.LEFT);	
					}
					g.drawImage(miscImages[3], col * (24)
							+ offsetX - (step / 5 % 2) * 24, row * (24) + offsetY, g.TOP
							| g.LEFT);
					g.setClip(col * 24 + offsetX, row * 24 + offsetY + 17, 7, 7);
					g.drawImage(miscImages[4], col * (24)
							+ offsetX - 7 * ((hp+9) / 10),
							row * (24) + offsetY + 17, g.TOP | g.LEFT);
				} else if (mode == 7) {
					// Mode 7 is the death animation that attack starts; on the fourth tick the
					// unit removes itself from map.units and draws nothing.
					animTick++;
					if (animTick == 4) {
						animTick = 0;
						map.units.removeElement(this);
						return;
					}
					frameCount = miscImages[2].getWidth() / 24;
					frame = (step / 5) % frameCount;
					g.setClip(col * 24 + offsetX, row * 24 + offsetY, 24, 24);
					g.drawImage(miscImages[2], col * 24 - frame * 24 + offsetX,
							row * 24 + offsetY, g.TOP | g.LEFT);
				}

			} else {
				// Switches every 3 steps between frame 0 and frame mode; in mode 2, a cooldown
				// above 8 turns frame 2 into 0.
				frame = (step/3) % 2;
				if (frame == 1)
					frame = mode;
				if (mode == 2 && cooldown > 8 && frame == 2)
					frame = 0;
				if (mode != 2 || cooldown < 13) {
					if (type % 7 != 0)
						g.setClip(col - 20 + (1 - type / 7) * 6, row - 40
								+ 30, 34, 10);
					g.setClip(col - 20, row - 40, 40, 40);
					if (type % 7 == 3 || type % 7 == 4) {
						score = (1 - type / 7 == 0) ? 49 : 40;
						g.setClip(col + 20 - score, row - 16, 49, 16);
					}
				}
				if (mode != 2)
					return;
				if (cooldown > 8 && cooldown < 21)
					g.setClip(col - 23, row - 36, 46, 31);
				else if (cooldown == 21) {
					GameCanvas.instance.unitSlots[spawnIndex] = null;
				}
				if (charging)
					cooldown++;
			}
			break;
		} // switch
	}

	/**
	 * Index of the next path entry to walk toward; the walk ends once it reaches path.length.
	 */
	public int pathIndex;

	/**
	 * attack true gathers units below 7, false gathers units above 6, keeping those in range of
	 * the current tile; returns null instead of an empty Vector.
	 */
	public final Vector findTargets(boolean attack) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return null;
		Vector targets = new Vector();
		Enumeration enu = map.units.elements();
		while (enu.hasMoreElements()) {
			Unit e = (Unit) enu.nextElement();
			if ((attack && e.type < 7 || !attack && e.type > 6)
					&& canAttack(e)) {
				targets.addElement(e);
			}
		}
		if (targets.size() == 0)
			return null;
		return targets;
	}

	/**
	 * Returns the column, row and scoreAttack of the best enemy above 6 in range of the current
	 * tile; element 2 stays 0, with coordinates 0,0, if no score is positive.
	 */
	public final int[] bestAttackTile() {
		if (integrityKey18 != SplashCanvas.keys[18])
			return null;
		int[] bestTile = new int[3];
		Enumeration enu = map.units.elements();
		while (enu.hasMoreElements()) {
			Unit e = (Unit) enu.nextElement();
			if (e.type > 6 && canAttack(e)) {
				tileScratch[2] = scoreAttack(e);
				if (tileScratch[2] > bestTile[2]) {
					bestTile[0] = e.col;
					bestTile[1] = e.row;
					bestTile[2] = tileScratch[2];
				}
			}
		}
		return bestTile;
	}

	public final int[] findBestMove(Vector enemies) {
		if (integrityKey19 != SplashCanvas.keys[19])
			return null;
		int[] bestTile;
		// Units with type % 7 == 1 attack from where they stand when any positive score exists;
		// -1000 in element 2 marks that choice.
		if (type % 7 == 1) {
			bestTile = bestAttackTile();
			if (bestTile[2] > 0) {
				bestTile[2] = -1000;
				return bestTile;
			}
		}
		// col and row are moved onto each candidate tile so canAttack and scoreAttack measure from
		// there, then restored before returning.
		int origCol = col, origRow = row;
		bestTile = new int[3];
		// With no empty reachable tile that can hit an enemy, the result stays 0,0 with -5000.
		bestTile[2] = -5000;
		Enumeration reachEnum = reachable.elements();
		while (reachEnum.hasMoreElements()) {
			tileScratch = (int[]) reachEnum.nextElement();
			if (map.findUnitAt(tileScratch[0], tileScratch[1]) == null) {
				Enumeration enu = enemies.elements();
				while (enu.hasMoreElements()) {
					Unit e = (Unit) enu.nextElement();
					if (e.type > 6) {
						col = tileScratch[0];
						row = tileScratch[1];
						if (canAttack(e)) {
							// The score overwrites the budget stored in this reachable entry.
							tileScratch[2] = scoreAttack(e);
							if (tileScratch[2] > bestTile[2]) {
								bestTile[0] = tileScratch[0];
								bestTile[1] = tileScratch[1];
								bestTile[2] = tileScratch[2];
							}
						}
					}
				}
			}
		}
		col = origCol;
		row = origRow;
		return bestTile;
	}

	/**
	 * Mode 4 makes draw walk the path; arraycopy copies the row references of coords, not their
	 * contents.
	 */
	public final void setPath(int[][] coords) {
		if (integrityKey19 != SplashCanvas.keys[19])
			return;
		finished = false;
		path = new int[coords.length][3];
		System.arraycopy(coords, 0, path, 0, coords.length);
		offsetX = 0;
		offsetY = 0;
		// The walk starts at index 1, so path[0] is never a target.
		pathIndex = 1;
		mode = 4;
	}

	public final void floodReach() {
		if (integrityKey19 != SplashCanvas.keys[19])
			return;
		reachable.removeAllElements();
		// Adding the current tile's cost cancels the charge spreadReach makes for leaving it:
		// budget 5 on a cost-2 tile starts at 7, and neighbours receive 5.
		int cost = moveCost(col, row);
		spreadReach(col, row, moveBudget + cost);
	}

	/**
	 * Depth-first flood. Each tile is stored with the budget it was reached with, and neighbours
	 * receive that budget minus the cost of the tile being left.
	 */
	private void spreadReach(int c, int r, int budget) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return;
		// A tile is stored only if the budget covers its own cost, so tiles costing 1000
		// (enemy-held or impassable) never are.
		if (budget - moveCost(c, r) < 0)
			return;
		// A stored copy with an equal or larger budget stops this branch; a smaller one is
		// removed, so the better budget replaces it.
		for (int i = 0; i < reachable.size(); ++i) {
			tileScratch = (int[]) reachable.elementAt(i);
			if (tileScratch[0] == c && tileScratch[1] == r) {
				if (tileScratch[2] >= budget)
					return;
				else
					reachable.removeElementAt(i);
			}
		}
		tileScratch = new int[3];
		tileScratch[0] = c;
		tileScratch[1] = r;
		tileScratch[2] = budget;
		reachable.addElement(tileScratch);
		if (r - 1 >= 0)
			spreadReach(c, r - 1, budget - moveCost(c, r));
		if (r + 1 < map.mapHeight)
			spreadReach(c, r + 1, budget - moveCost(c, r));
		if (c - 1 >= 0)
			spreadReach(c - 1, r, budget - moveCost(c, r));
		if (c + 1 < map.mapWidth)
			spreadReach(c + 1, r, budget - moveCost(c, r));
	}

	/**
	 * Tiles held by the other side cost 1000; otherwise the cost is the terrain cost for this
	 * unit's movement class.
	 */
	public final int moveCost(int c, int r) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return 0;
		found = map.findUnitAt(c, r);
		if (found != null) {
			if (found.type < 7 && type > 6 || found.type > 6 && type < 7)
				return 1000;
		}
		return terrainCost[map.terrainAt(c, r)][unitStats[type
				% 7][2]];
	}

	public static int moveCost(int c, int r, int type) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return 0;
		found = map.findUnitAt(c, r);
		if (found != null) {
			if (found.type < 7 && type > 6 || found.type > 6 && type < 7)
				return 1000;
		}
		return terrainCost[map.terrainAt(c, r)][unitStats[type
				% 7][2]];
	}

	/**
	 * True when no unit of the other side holds the tile and its terrain cost for the type is not
	 * 1000.
	 */
	public static boolean canEnter(int c, int r, int type) {
		if (integrityKey19 != SplashCanvas.keys[19])
			return false;
		found = map.findUnitAt(c, r);
		if (found != null) {
			// only units of the same side may be passed through
			if (!((found.type > 6 && type > 6) || (found.type < 7 && type < 7)))
				return false;
		}
		if (terrainCost[map.terrainAt(c, r)][unitStats[type
				% 7][2]] == 1000)
			return false;
		return true;
	}

	/**
	 * Manhattan range by type % 14: 3, 4, 5, 6, 10, 11 and 13 reach only distance 1; 12 reaches 2
	 * to 3; 1, 2 and 9 reach 2 to 4; 0, 7 and 8 reach 2 to 5. A target 2 columns and 1 row away
	 * suits 12 but no distance-1 type.
	 */
	public final boolean canAttack(Unit e) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return false;
		if (type % 14 == 3 || type % 14 == 4 || type % 14 == 5 || type % 14 == 6
				|| type % 14 == 10 || type % 14 == 11 || type % 14 == 13) {
			if (Math.abs(col - e.col) + Math.abs(row - e.row) == 1) {
				return true;
			}
		} else if (type % 14 == 12) {
			if (Math.abs(col - e.col) + Math.abs(row - e.row) > 1
					&& Math.abs(col - e.col) + Math.abs(row - e.row) <= 3) {
				return true;
			}
		} else if (type % 14 == 1 || type % 14 == 2 || type % 14 == 9) {
			if (Math.abs(col - e.col) + Math.abs(row - e.row) > 1
					&& Math.abs(col - e.col) + Math.abs(row - e.row) <= 4) {
				return true;
			}
		} else if (type % 14 == 0 || type % 14 == 7 || type % 14 == 8) {
			if (Math.abs(col - e.col) + Math.abs(row - e.row) > 1
					&& Math.abs(col - e.col) + Math.abs(row - e.row) <= 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the shared targetTiles with each cell inRange; the 11x11 square covers the longest
	 * range, 5.
	 */
	public final Vector findAttackTiles() {
		if (integrityKey19 != SplashCanvas.keys[19])
			return null;
		targetTiles.removeAllElements();
		// Scans 5 either side of the unit's column and row; off-map cells are not filtered.
		for (int i = col - 5; i <= col + 5; ++i) {
			for (int j = row - 5; j <= row + 5; ++j) {
				if (inRange(i, j)) {
					tileScratch = new int[3];
					tileScratch[0] = i;
					tileScratch[1] = j;
					targetTiles.addElement(tileScratch);
				}
			}
		}
		return targetTiles;
	}

	/**
	 * The same range rules as canAttack, applied to a cell.
	 */
	private boolean inRange(int c, int r) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return false;
		if (type % 14 == 3 || type % 14 == 4 || type % 14 == 5 || type % 14 == 6
				|| type % 14 == 10 || type % 14 == 11 || type % 14 == 13) {
			if (Math.abs(col - c) + Math.abs(row - r) == 1) {
				return true;
			}
		} else if (type % 14 == 12) {
			if (Math.abs(col - c) + Math.abs(row - r) > 1
					&& Math.abs(col - c) + Math.abs(row - r) <= 3) {
				return true;
			}
		} else if (type % 14 == 1 || type % 14 == 2 || type % 14 == 9) {
			if (Math.abs(col - c) + Math.abs(row - r) > 1
					&& Math.abs(col - c) + Math.abs(row - r) <= 4) {
				return true;
			}
		} else if (type % 14 == 0 || type % 14 == 7 || type % 14 == 8) {
			if (Math.abs(col - c) + Math.abs(row - r) > 1
					&& Math.abs(col - c) + Math.abs(row - r) <= 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the shared reachable list, so floodReach must have run for the intended unit. Picks
	 * the empty tile with the highest terrainCost column 0, keeping the earlier tile on ties;
	 * element 0 is -1 if every tile is occupied.
	 */
	public static int[] bestReachableTile() {
		if (integrityKey18 != SplashCanvas.keys[18])
			return null;
		int[] retValue = new int[3];
		retValue[0] = -1;
		Enumeration reachEnum = reachable.elements();
		while (reachEnum.hasMoreElements()) {
			int[] p = (int[]) reachEnum.nextElement();
			if (map.findUnitAt(p[0], p[1]) == null) {
				if (retValue[0] == -1) {
					System.arraycopy(p, 0, retValue, 0, 3);
				} else {
					if ((terrainCost[map
							.terrainAt(p[0], p[1])][0]) > (terrainCost[map
							.terrainAt(retValue[0], retValue[1])][0])) {
						System.arraycopy(p, 0, retValue, 0, 3);
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Predicts attack's damage without item bonus or halving, e.g. table 50, hp 99, target terrain
	 * 2: 50*99*8/1000 = 39.
	 */
	private int scoreAttack(Unit e) {
		if (integrityKey18 != SplashCanvas.keys[18])
			return 0;
		score = 0;
		int enemyDamage = 0;
		counterDamage = 0;
		baseDamage = ((damageTable[e.type % 14][type % 7] * hp
				* (10 - terrainCost[map.terrainAt(e.col, e.row)][0]) / 1000));
		// A kill caps damage at the target's hp and adds 1000000000; the value term is then added
		// twice.
		if (e.hp - baseDamage <= 0) {
			baseDamage = e.hp;
			score = 1000000000;
		} else {
			// Counter damage uses the target's hp after the hit and this unit's own terrain.
			if (e.canAttack(this))
				// can damage return
				enemyDamage = damageTable[type % 14][e.type % 7] * (e.hp - baseDamage)
						* (10 - terrainCost[map.terrainAt(col, row)][0]) / 1000;
		}
		if (score != 0) {
			score += baseDamage * unitStats[e.type % 7][0] / 100;
		}
		// Surviving the counter adds 10000; otherwise counter damage is capped at this unit's hp.
		if (hp - enemyDamage > 0)
			score += 10000;
		else
			enemyDamage = hp;
		counterDamage = enemyDamage;
		// Damage dealt, weighted by the target's unitStats value, minus damage taken, weighted by
		// this unit's value, each divided by 100.
		score += baseDamage * unitStats[e.type % 7][0] / 100 - enemyDamage
				* unitStats[type % 7][0] / 100;
		return score;
	}

	public final void attack(Unit e) {
		if (integrityKey19 != SplashCanvas.keys[19])
			return;
		// The item bonus is added to the table value before scaling; the division and halving
		// round down.
		int damage = ((damageTable[e.type
				% 14][type % 7]+((itemIndex>=0)?GameDataTable.itemBonus[itemIndex]:0)) * hp
				* (10 - terrainCost[map.terrainAt(e.col, e.row)][0]) / 1000);
		if(e.itemIndex>=0) damage/=2;
		e.hp-=damage;
		// A killed target starts the mode 7 death animation, gets no counter, and its type goes to
		// checkWinner.
		if (e.hp <= 0) {
			e.animTick = 0;
			e.mode = 7;
				map.checkWinner(e.type);
			return;
		} else {
			// A surviving target strikes back only if this unit is in its range, using its reduced
			// hp.
			if (e.canAttack(this)){
				// can damage return
				int damageRet = ((damageTable[type
						% 14][e.type % 7]+((e.itemIndex>=0)?GameDataTable.itemBonus[e.itemIndex]:0)) * e.hp
						* (10 - terrainCost[map.terrainAt(col, row)][0]) / 1000);
				if(itemIndex>=0) damageRet/=2;
				hp -= damageRet;
			if (hp <= 0) {
				animTick = 0;
				mode = 7;
				map.checkWinner(type);
			}}}

			// Reached only when the target survived.
			if (map.units.isEmpty())
				BattleMap.gameOver(3);
	}
}
