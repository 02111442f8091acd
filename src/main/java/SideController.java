/*
 * Runs one army's side of the game as a state machine: handleKey turns cursor input into
 * selections, walks, attacks and tool actions, update advances the current state once per call,
 * and render draws the overlay for that state. The army owns a contiguous block of world.units,
 * starting at firstIndex and holding unitCount entries, plus 15 mine slots and an unvisited grid
 * of map cells that floodFill has not yet reached. getOpponent reaches the other army through
 * world.armies for mine exposure, counterattacks and clearing. A travelling attack point, set up
 * by startPath and moved by advancePath and state 24, crosses the map row by row toward targetRow,
 * and opposing units or the opponent's own attack can intercept it. reset must run before play,
 * since it sets the unit block, empties the mine slots and marks every map cell unvisited.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SideController
{
  /**
   * Tile coordinates of the strike points that state 22 lands, one row per entry up to
   * targetCount.
   */
  public int[][] targets;
  public int targetCount;
  /**
   * Per-target countdown for state 22. A target strikes on the tick its counter leaves maxHits,
   * and it is skipped once the counter falls below zero.
   */
  public int[] targetHits;
  /**
   * Number of times advancePath has reached the target row with the current attack. It is checked
   * against maxShots for the attack type.
   */
  public int shotCount;
  public int attackType;
  public int selectedIndex;
  /**
   * Value shown by the rising number popup: damage in states 14 and 30, healing in state 21.
   */
  public int popupValue;
  /**
   * Frames left for the popup. The popup's y position adds this value, so the text climbs one
   * pixel per frame as it counts down.
   */
  public int popupTimer;
  public int popupX;
  public int popupY;
  /**
   * True where a mine slot is empty. mineCells and exposed count only where this is false.
   */
  public boolean[] slotFree;
  public int haltRow;
  /**
   * Tile where the hit animation of state 30 is drawn.
   */
  public int hitCol;
  public int hitRow;
  /**
   * Per-unit-type level, capped at 5 by addExperience, which only ever changes armies[0]'s copy.
   */
  public byte[] levels;
  public int[] xp;
  // experience needed per unit type (row) and current level (column)
  public static final int[][] XP_THRESHOLDS = {{150, 375, 938, 2344, 5859}, {700, 1750, 4375, 10938, 27344},
      {1000, 2500, 6250, 15625, 39063}, {2000, 5000, 12500, 31250, 78125}};
  /**
   * Remaining animation steps for states 16 and 30, counted down once per 150 units of
   * GameCanvas.frameTime.
   */
  public int animFrames;
  public long nextTick;
  public int animIndex;
  public int firstIndex;
  public GameCanvas world;
  /**
   * Indexed [x][y]. A cell stays true until floodFill, a firing opposing unit or an attack exposes
   * it. mineKnownAt callers and tryAttackAt rely on it for visibility.
   */
  public boolean[][] unvisited;
  public long delay;
  public long deadline;
  /**
   * Tile x and y of the mine in each slot. A row is meaningful only while the matching slotFree
   * entry is false.
   */
  public int[][] mineCells = new int[15][2];
  /**
   * State that update switches to once the current state 11 walk or turn ends, or, in state 15,
   * the branch to take after a hit.
   */
  public int nextState;
  public boolean[] active;
  public int column;
  public int stepLimit;
  public int cooldown;
  public int direction;
  public int rangeSq;
  /**
   * beginTurn and advancePath set this to false. While it is true, state 33 ends the turn without
   * calling advancePath.
   */
  public boolean pathBlocked;
  /**
   * Shots allowed per attack type at the target row, indexed by attackType. Type 2 allows none, so
   * it turns back at once unless it struck on arrival.
   */
  public int[] maxShots;
  /**
   * Attack type recorded for the message shown in states 23 and 26. The message id is a base
   * number plus this value.
   */
  public int effectType;
  public int currentRow;
  /**
   * Number of rows the travelling point may advance per turn before state 24 halts it.
   */
  public int maxSteps;
  public int startX;
  /**
   * Pixel y of the row the travelling point heads for. It is always compared after toTileY.
   */
  public int targetRow;
  /**
   * Pixel position of the travelling attack point. The opponent's tryHitNearby measures distance
   * from it.
   */
  public int posX;
  public int posY;
  /**
   * Picks the edge a travelling attack starts from in startPath, and is compared with
   * world.playerArmy to decide what render shows.
   */
  public short team;
  public int effectX;
  public int effectY;
  public boolean finished;
  public boolean paused;
  public int state;
  public int maxHits;
  /**
   * Target of the current attack or heal, or the unit that set off a mine. Several states read its
   * position for the popup.
   */
  public Unit lastTarget;
  public int pendingX;
  public int pendingY;
  /**
   * Counts state 11 updates. render takes it modulo 3 to cycle the walking image.
   */
  public int frameTick;
  public Unit current;
  public int unitCount;
  public boolean[] exposed;

  /**
   * unvisited is built 20 by 22, so reset's loops need world.mapWidth of at most 20 and mapHeight
   * of at most 22. world comes from GameCanvas.getInstance, so the canvas must exist before any
   * army is built.
   */
  public SideController() {
    this.slotFree = new boolean[15];
    this.exposed = new boolean[15];
    this.xp = new int[]{0, 0, 0, 0};
    this.levels = new byte[]{0, 0, 0, 0};
    this.finished = false;
    this.unvisited = null;
    this.maxShots = new int[]{1, 3, 0};
    this.active = new boolean[]{true, true, true};
    this.attackType = -1;
    this.maxSteps = 8;
    this.stepLimit = 6;
    this.delay = 5000L;
    this.maxHits = 12;
    this.targetCount = 6;
    this.cooldown = 0;
    // Compared with squared pixel distances in tryHitNearby and state 24, so 7744 gives a reach of
    // 88 pixels.
    this.rangeSq = 7744;
    this.animIndex = 0;
    this.frameTick = 0;
    this.world = GameCanvas.getInstance();
    this.targets = new int[this.targetCount][2];
    this.targetHits = new int[this.targetCount];
    this.unvisited = new boolean[20][22];
  }

  /**
   * Only a living unit of type 4 reveals mines. An opponent mine becomes exposed when its cell has
   * been cleared from this army's unvisited grid and lies within viewRange on a squared-distance
   * test; with viewRange 3, the cell's distanceSq must be 9 or less.
   */
  public final void exposeMines(Unit u) {
    if (!u.dead && u.type == 4) {
      SideController opp = this.getOpponent();

      for(int i = 0; i < 15; ++i) {
        if (!opp.slotFree[i]) {
          int cellX = opp.mineCells[i][0];
          int cellY = opp.mineCells[i][1];
          if (!this.unvisited[cellX][cellY] && u.distanceSq(cellX, cellY) <= u.viewRange * u.viewRange) {
            opp.exposed[i] = true;
          }
        }
      }

    }
  }

  public final void exposeAllMines() {
    for(int i = this.firstIndex; i < this.firstIndex + this.unitCount; ++i) {
      this.exposeMines(this.world.units[i]);
    }

  }

  /**
   * The old selection becomes the head of a fresh nearest-neighbour ordering, and the head,
   * firstIndex, is selected. If that unit is dead the selection becomes -1, which is the value
   * returned. In states 23, 26 and 31 a message is still pending, so finished is set and update's
   * state 33 handles it instead of advancing the attack.
   */
  public int beginTurn() {
    // Captured before sortFrom so that the selection points at the head of the reordered block.
    int i = this.firstIndex;
    int oldIdx = this.selectedIndex;
    this.paused = false;
    this.frameTick = 0;
    this.pathBlocked = false;

    for(int k = this.firstIndex; k < this.firstIndex + this.unitCount; ++k) {
      this.world.units[k].resetTurn();
    }

    if (oldIdx < 0) {
      oldIdx = this.firstIndex;
    }

    this.sortFrom(oldIdx);
    this.selectedIndex = i;
    this.world.clearPathing();
    if (this.world.units[i].dead) {
      this.resetSelection();
    }

    this.exposeAllMines();
    this.focusUnit(this.selectedIndex);
    if (this.state != 23 && this.state != 26 && this.state != 31) {
      this.advancePath();
    } else {
      this.finished = true;
    }

    return this.selectedIndex;
  }

  /**
   * Clearing finished ends the cursor steering that update waits on in states 10, 11, 25 and 33.
   */
  public final void clearFlags() {
    this.finished = false;
    this.world.scrollDirection = 0;
    this.world.targetDirections = 0;
  }

  /**
   * Records this army's own attack as the effect to report at the point's current position, then
   * drops the attack. A cooldown of 4 makes the next four advancePath calls only count down.
   */
  public void cancelAttack() {
    this.effectType = this.attackType;
    this.effectX = this.posX;
    this.effectY = this.posY;
    this.state = 23;
    this.attackType = -1;
    this.cooldown = 4;
    this.finished = true;
  }

  /**
   * Kinds 0 and 1 return straight to state 10. Any other kind gets a 10-step state 16 animation at
   * its tile, which state 15 starts.
   */
  public final void showDestruction(Unit unit) {
    if (unit.kind != 1 && unit.kind != 0) {
      this.animFrames = 10;
      this.nextState = 16;
      this.hitCol = unit.tileX;
      this.hitRow = unit.tileY;
    } else {
      this.nextState = 10;
    }

    this.world.cursorMode = 0;
  }

  /**
   * With no selection, this picks the living unit that can act and is nearest the cursor tile.
   * With a selection that has spent movement, that unit is marked as done so the cyclic search
   * skips it. A selected unit that has not moved keeps canAct, and the search simply starts after
   * it.
   */
  public final void pickNext() {
    int index = this.selectedIndex;
    if (index < 0) {
      int bestDist = Integer.MAX_VALUE;

      int dst;
      for(int i = this.firstIndex; i < this.firstIndex + this.unitCount; ++i) {
        if (!this.world.units[i].dead && this.world.units[i].canAct && (dst = this.world.units[i].distanceSq(this.world.toTileX(this.world.cursorPixelX), this.world.toTileY(this.world.cursorPixelY))) < bestDist) {
          bestDist = dst;
          index = i;
        }
      }

      // Steps one back so that nextUnitIndex, which starts after its argument, lands on the
      // nearest unit itself. If none was found, index becomes -2, which is outside the block, so
      // the search starts at firstIndex.
      --index;
    } else if (index >= 0 && this.world.units[index].movesLeft < this.world.units[index].movePoints) {
      this.world.units[index].canAct = false;
    }

    this.world.clearPathing();
    this.finished = true;
    this.selectedIndex = this.nextUnitIndex(index);
    this.world.updateCursorTarget();
    this.world.cursorMode = 1;
  }

  /**
   * Clears unvisited on every map cell within Manhattan distance radius of (x, y). Cleared cells
   * are entered again, so the number of calls grows about fourfold per step of radius.
   */
  public final void floodFill(int x, int y, int radius) {
    // inBounds guards the array access, so cells near the map edge stop the recursion instead of
    // overflowing.
    if (radius >= 0 && this.world.inBounds(x, y)) {
      this.unvisited[x][y] = false;
      --radius;
      this.floodFill(x - 1, y, radius);
      this.floodFill(x + 1, y, radius);
      this.floodFill(x, y - 1, radius);
      this.floodFill(x, y + 1, radius);
    }
  }

  /**
   * Takes the first free slot. When all 15 slots are occupied, the cell is not recorded.
   */
  public final void layMine(int x, int y) {
    int i;
    for(i = 0; i < 15 && !this.slotFree[i]; ++i) {
    }

    if (i < 15) {
      this.slotFree[i] = false;
      this.mineCells[i][0] = x;
      this.mineCells[i][1] = y;
    }

  }

  /**
   * Resets this army's own arrays, even though addExperience only accumulates in armies[0]'s.
   */
  public final void clearExperience() {
    for(int i = 0; i < 4; ++i) {
      this.levels[i] = 0;
      this.xp[i] = 0;
    }

  }

  /**
   * clearXp lets levels carry over between rounds when false. Every slot is emptied and
   * un-exposed, and every map cell becomes unvisited, so no mine or visibility survives a reset.
   */
  public final void reset(int first, int count, short team, boolean clearXp) {
    if (clearXp) {
      this.clearExperience();
    }

    this.team = team;
    this.firstIndex = first;
    this.unitCount = count;
    // Points at the block head without checking whether that unit is alive; beginTurn does that
    // check later.
    this.selectedIndex = first;
    this.state = 10;

    for(int i = 0; i < 15; ++i) {
      this.slotFree[i] = true;
      this.exposed[i] = false;
    }

    for(int x = 0; x < this.world.mapWidth; ++x) {
      for(int y = 0; y < this.world.mapHeight; ++y) {
        this.unvisited[x][y] = true;
      }
    }

    this.attackType = -1;
    this.effectType = -1;
    this.targetCount = 6;
    this.cooldown = 0;
  }

  public final void resetSelection() {
    this.selectedIndex = -1;
    this.world.clearPathing();
    this.world.updateCursorTarget();
  }

  /**
   * Returns to state 10 with finished set, so update steers the cursor back to the selected unit,
   * or just clears the flags when there is none.
   */
  public final void endTurn() {
    this.world.cursorMode = 1;
    this.finished = true;
    this.state = 10;
  }

  public final SideController getOpponent() {
    // Assumes this army is one of the two entries. If it were neither, armies[0] would be
    // returned.
    return this.world.armies[0] != this ? this.world.armies[0] : this.world.armies[1];
  }

  /**
   * The selection is dropped before removal so selectedIndex never names a removed unit.
   */
  public final void retreatUnit(Unit u) {
    this.world.playSound(3);
    if (this.selectedIndex >= 0 && u == this.world.units[this.selectedIndex]) {
      this.resetSelection();
    }

    u.remove();
  }

  public final void setCurrent(Unit unit, int state) {
    this.state = state;
    this.current = unit;
  }

  public final boolean mineKnownAt(int x, int y, int team) {
    for(int i = 0; i < 15; ++i) {
      // Matches only occupied slots. A slot checked with this army's own team always matches; an
      // opposing one matches only after exposed marks it as seen.
      if (!this.slotFree[i] && x == this.mineCells[i][0] && y == this.mineCells[i][1] && (team == this.team || this.exposed[i])) {
        return true;
      }
    }

    return false;
  }

  /**
   * Because the check uses the army's own team, every occupied slot matches. Calling it on
   * getOpponent() therefore finds opponent mines whether or not they are exposed, which is how
   * tryMove treats both armies' mines alike.
   */
  public final boolean hasMineAt(int x, int y) {
    return this.mineKnownAt(x, y, this.team);
  }

  /**
   * At each slot index this army's slot is checked before the opponent's, and the loop stops at
   * the first match, so one call frees at most one slot. Callers that must clear both armies call
   * it twice.
   */
  public final void clearMine(int x, int y) {
    SideController opp = this.getOpponent();

    for(int i = 0; i < 15; ++i) {
      if (!this.slotFree[i] && this.mineCells[i][0] == x && this.mineCells[i][1] == y) {
        this.slotFree[i] = true;
        this.exposed[i] = false;
        break;
      }

      if (!opp.slotFree[i] && opp.mineCells[i][0] == x && opp.mineCells[i][1] == y) {
        opp.slotFree[i] = true;
        opp.exposed[i] = false;
        break;
      }
    }

  }

  /**
   * Used when a tool action has no valid target: it selects the own unit on the cell if there is
   * one, otherwise drops the selection, and ends the action either way.
   */
  public final void selectCell(int x, int y) {
    if (!this.selectAt(x, y)) {
      this.resetSelection();
    }

    this.endTurn();
  }

  /**
   * Choosing the already selected unit again marks it as done and deselects it. Any other living
   * unit of this army on the cell is moved to the block head by sortFrom, so the selection is
   * always firstIndex.
   */
  public final boolean selectAt(int x, int y) {
    for(int i = this.firstIndex; i < this.firstIndex + this.unitCount; ++i) {
      if (this.world.units[i].tileX == x && this.world.units[i].tileY == y && !this.world.units[i].dead) {
        if (i == this.selectedIndex) {
          this.world.units[i].canAct = false;
          this.resetSelection();
          this.world.updateCursorTarget();
          return true;
        }

        if (this.selectedIndex >= 0) {
          this.world.clearPathing();
        }

        this.sortFrom(i);
        this.selectedIndex = this.firstIndex;
        this.world.selectUnitAt(this.selectedIndex, true);
        return true;
      }
    }

    return false;
  }

  /**
   * Records an opposing attack that this army caught. The opponent's cooldown of 4 delays its next
   * travelling attack by four advancePath calls.
   */
  public final void setEffect(int type, int x, int y) {
    this.state = 26;
    this.effectType = type;
    this.effectX = x;
    this.effectY = y;
    this.getOpponent().cooldown = 4;
    this.finished = true;
  }

  /**
   * Acts only while the opponent has a live attack (attackType of 0 or more), and compares the
   * squared pixel distance between the two armies' points with radiusSq using a strict less-than.
   * setEffect reads opp.attackType before opp.cancelAttack sets it to -1, so this order matters.
   */
  public final boolean tryHitNearby(int radiusSq) {
    SideController opp = this.getOpponent();
    if (opp.attackType >= 0) {
      int dx = this.posX - opp.posX;
      int dy = this.posY - opp.posY;
      if (dx * dx + dy * dy < radiusSq) {
        this.setEffect(opp.attackType, opp.posX, opp.posY);
        opp.cancelAttack();
        this.world.font.setText(81 + this.effectType, 106, 0);
        return true;
      }
    }

    return false;
  }

  /**
   * Scans the opponent's block in order, and the first living unit of kind 9 or 10 whose squared
   * range covers tile (x, y) fires at the point's tile. That unit's cell leaves this army's
   * unvisited grid. opp.setEffect must run before cancelAttack, because cancelAttack clears
   * attackType, which setEffect reads.
   */
  public final boolean tryAttackAt(int x, int y) {
    SideController opp = this.getOpponent();

    for(int oi = opp.firstIndex; oi < opp.firstIndex + opp.unitCount; ++oi) {
      if (!this.world.units[oi].dead && (this.world.units[oi].kind == 10 || this.world.units[oi].kind == 9) && this.world.units[oi].distanceSq(x, y) <= this.world.units[oi].range * this.world.units[oi].range) {
        this.world.units[oi].fireAt(this.world.units[oi].tileX, this.world.units[oi].tileY, this.world.toTileX(this.posX), this.world.toTileY(this.posY));
        this.unvisited[this.world.units[oi].tileX][this.world.units[oi].tileY] = false;
        this.world.moveCursor(this.world.units[oi].pixelX, this.world.units[oi].pixelY);
        opp.setEffect(this.attackType, this.posX, this.posY);
        this.cancelAttack();
        this.world.font.setText(85 + this.effectType, 106, 0);
        return true;
      }
    }

    return false;
  }

  /**
   * Each call made while cooldown is positive is spent counting it down; cancelAttack and
   * setEffect set it to 4. haltRow is the tile row maxSteps (8) rows ahead in the travel
   * direction, where state 24 halts.
   */
  public final void advancePath() {
    this.pathBlocked = false;
    if (this.cooldown > 0) {
      --this.cooldown;
    } else {
      if (this.attackType >= 0) {
        // Compared with currentRow, which is in tiles, while targetRow itself is in pixels.
        int targetTileY = this.world.toTileY(this.targetRow);
        this.haltRow = this.currentRow + this.maxSteps * this.direction;
        this.world.moveCursor(this.world.pixelXOf(this.column), this.world.pixelYOf(this.currentRow));
        // Each arrival at the target row spends one shot. Type 0 clears a widening area: the first
        // shot has radius 5, the second would have 6, and so on.
        if (targetTileY == this.currentRow) {
          ++this.shotCount;
          if (this.shotCount <= this.maxShots[this.attackType]) {
            if (this.attackType == 0) {
              this.floodFill(this.column, this.currentRow, 4 + this.shotCount);
            } else if (this.attackType == 1) {
              this.tryHitNearby(this.rangeSq);
            }

            this.tryAttackAt(this.column, this.currentRow);
            return;
          }

          // Once the shots are spent, a point away from the edges heads back to the edge it came
          // from and flips direction. At an edge row the attack simply ends.
          if (this.currentRow > 0 && this.currentRow < this.world.mapHeight - 1) {
            this.targetRow = this.direction > 0 ? this.world.pixelYOf(0) : this.world.pixelYOf(this.world.mapHeight - 1);
            this.direction = -this.direction;
            this.haltRow = this.currentRow + this.maxSteps * this.direction;
          } else {
            this.attackType = -1;
            return;
          }
        }

        // The cursor is centred half the step limit ahead, which is 4 rows with maxSteps at 8.
        this.world.moveCursor(this.posX, this.world.pixelYOf(this.currentRow + this.maxSteps * this.direction / 2));
        this.world.cursorMode = 0;
        this.state = 24;
      }

    }
  }

  /**
   * Runs each time the walking unit enters a cell. It clears unvisited cells within viewRange
   * around the unit, re-checks mine exposure, and returns true when a mine of either army was set
   * off, which ends the walk in update.
   */
  public boolean tryMove() {
    this.floodFill(this.world.toTileX(this.current.pixelX), this.world.toTileY(this.current.pixelY), this.current.viewRange);
    this.exposeMines(this.current);
    // On a cell without a mine of either army, the unit recruits adjacent neutrals and
    // keeps walking.
    if (!this.hasMineAt(this.current.tileX, this.current.tileY) && !this.getOpponent().hasMineAt(this.current.tileX, this.current.tileY)) {
      this.recruitAdjacent(this.current);
      return false;
    } else {
      // Both armies' slots for the cell are freed at the end of this branch, so a mine triggers
      // only once.
      this.world.floodAt(this.current.tileX, this.current.tileY);
      this.lastTarget = this.current;
      this.popupX = this.lastTarget.pixelX;
      this.popupY = this.lastTarget.pixelY + 10;
      if (this.popupY < 15) {
        this.popupY = 15;
      }

      this.popupTimer = 15;
      // The unit that entered the cell takes the damage. It is removed when health drops to
      // zero or below, as in combat.
      this.popupValue = 90 + GameCanvas.randomInt(90);
      this.lastTarget.health -= this.popupValue;
      if (this.lastTarget.health <= 0) {
        this.retreatUnit(this.lastTarget);
        this.resetSelection();
      }

      this.animFrames = 3;
      this.hitCol = this.lastTarget.tileX;
      this.hitRow = this.lastTarget.tileY;
      this.nextState = 30;
      this.clearMine(this.current.tileX, this.current.tileY);
      this.getOpponent().clearMine(this.current.tileX, this.current.tileY);
      return true;
    }
  }

  /**
   * Experience always accumulates in armies[0]'s arrays, per unit type. At most one level is
   * gained per call, and the leftover carries over. For example, type 0 at level 0 with 100 xp
   * gaining 80 reaches 180, which is at least 150, leaving 30 xp at level 1. A level-up switches
   * to state 32, which shows text until delay (5000) has passed or a key is pressed. At level 5,
   * xp is zeroed instead.
   */
  public final void addExperience(Unit unit, int amount) {
    int[] xp = this.world.armies[0].xp;
    byte[] levels = this.world.armies[0].levels;
    int type = unit.type;
    byte level;
    if ((level = levels[type]) < 5) {
      xp[type] += amount;
      if (xp[type] >= XP_THRESHOLDS[type][level]) {
        xp[type] -= XP_THRESHOLDS[type][level];
        levels[type]++;
        this.state = 32;
        this.deadline = GameCanvas.frameTime + this.delay;
        this.world.font.setText(88, 140, 0);
      }
      return;
    }
    xp[type] = 0;
  }

  // Moves neutral units next to the given unit into this army's block of the unit list.
  public void recruitAdjacent(Unit unit) {
    // Neutrals occupy indices armyUnitTotal up to unitCount. A neutral within one tile on both
    // axes, including the same tile, moves to just after this army's block. The units in between
    // shift up one place.
    for (int i = this.world.armyUnitTotal; i < this.world.unitCount; ++i) {
      if (Math.abs(this.world.units[i].tileX - unit.tileX) <= 1 && Math.abs(this.world.units[i].tileY - unit.tileY) <= 1) {
        Unit recruit = this.world.units[i];
        for (int k = i - 1; k >= this.firstIndex + this.unitCount; --k) {
          this.world.units[k + 1] = this.world.units[k];
        }
        recruit.side = unit.side;
        recruit.movesLeft = 0;
        this.world.units[this.firstIndex + this.unitCount] = recruit;
        SideController opp = this.getOpponent();
        // When this army's block comes first, the opponent's block sits right after it and every
        // opponent index shifts up by one. Its start is moved and its selection dropped so neither
        // points at the wrong unit.
        if (this.firstIndex == 0) {
          ++opp.firstIndex;
          opp.resetSelection();
        }
        ++this.unitCount;
        ++this.world.armyUnitTotal;
      }
    }
  }

  /**
   * A unit that has spent movement and has no neighbour where getDistance differs from -1 is
   * marked as done. pathLength is then set to -1 so no walk continues.
   */
  public void finishTurn(boolean triggered) {
    this.world.clearPathing();
    if (this.selectedIndex >= 0) {
      this.world.selectUnitAt(this.selectedIndex, true);
      if (this.current.movePoints > this.current.movesLeft && this.world.getDistance(this.current.tileX - 1, this.current.tileY) == -1 && this.world.getDistance(this.current.tileX + 1, this.current.tileY) == -1 && this.world.getDistance(this.current.tileX, this.current.tileY - 1) == -1 && this.world.getDistance(this.current.tileX, this.current.tileY + 1) == -1) {
        this.current.canAct = false;
      }
    }

    this.world.pathLength = -1;
    if (this.nextState == 21) {
      this.popupTimer = 15;
      this.current.heal(this.lastTarget);
      this.world.playSound(6);
    }

    this.world.updateCursorTarget();
  }

  /**
   * The cursor moves to index only while a selection exists. In that case finished makes update's
   * state 10 steer to the selected unit.
   */
  public final void focusUnit(int index) {
    this.clearFlags();
    if (this.selectedIndex >= 0) {
      this.world.moveCursor(this.world.units[index].pixelX, this.world.units[index].pixelY);
      this.finished = true;
    }

    this.world.updateCursorTarget();
  }

  /**
   * Team 0 starts on the bottom row moving up, and the other team starts on the top row moving
   * down. A type 2 attack whose target is its own starting row strikes at once through state 22.
   * Strike points scatter around the column by randomInt(4) - 2 on each axis, clamped to the map.
   * The opponent is put into state 31, which shows its warning message and waits.
   */
  public final void startPath(int xPixel, int targetRowPixel, int type) {
    this.column = this.world.toTileX(xPixel);
    this.shotCount = 0;
    if (this.team == 0) {
      this.currentRow = this.world.mapHeight - 1;
      this.direction = -1;
    } else {
      this.currentRow = 0;
      this.direction = 1;
    }

    this.startX = xPixel;
    this.targetRow = targetRowPixel;
    this.attackType = type;
    if (this.attackType == 2) {
      for(int i = 0; i < this.targetCount; ++i) {
        this.targets[i][0] = this.targets[i][1] = 0;
      }
    }

    if (this.world.toTileY(this.targetRow) == this.currentRow && this.attackType == 2) {
      this.world.playSound(3);
      this.state = 22;
      this.floodFill(this.column, this.currentRow, 4);
      for(int i = 0; i < this.targetCount; ++i) {
        this.targets[i][0] = this.world.clampTileX(this.column + GameCanvas.randomInt(4) - 2);
        this.targets[i][1] = this.world.clampTileY(this.currentRow + GameCanvas.randomInt(4) - 2);
        this.targetHits[i] = this.maxHits;
        // Frees any mine slot under each target, in either army.
        this.clearMine(this.targets[i][0], this.targets[i][1]);
      }
    }

    this.posX = this.startX;
    this.posY = this.world.pixelYOf(this.currentRow);
    SideController opp = this.getOpponent();
    opp.effectX = this.posX;
    opp.effectY = this.posY;
    opp.state = 31;
  }

  /**
   * Ignored while update is steering or animating (finished, or state 11). In states 32 and 33,
   * any key zeroes deadline, so the next update passes its deadline check immediately.
   */
  public void handleKey(short keyCode) {
    if (this.finished || this.state == 11) {
      return;
    }

    this.world.setTargetDirections(keyCode);
    int cursorCol = this.world.cursorTileX();
    int cursorRow = this.world.cursorTileY();
    if (this.state == 32) {
      this.deadline = 0L;
      return;
    }

    if (this.state == 33) {
      this.deadline = 0L;
      return;
    }

    // Bit 16 of keyCode is the select action; other keys only update the cursor through
    // setTargetDirections.
    if ((keyCode & 16) != 0) {
      if (this.finished) {
        return;
      }

      // States 17 to 20 are tool-targeting modes. A valid cell starts beginMove with the action
      // state, and an invalid one falls back to selectCell.
      switch(this.state) {
      case 10:
        if (this.selectAt(cursorCol, cursorRow)) {
          this.world.updateCursorTarget();
          return;
        }

        // A click on an occupied cell only starts an attack when an opposing unit stands there on
        // a cell this army has uncovered. Neutral or hidden units are ignored. A target that
        // cannot be hit still gets a turn toward it, followed by state 10.
        if (this.selectedIndex >= 0) {
          Unit selected = this.world.units[this.selectedIndex];
          Unit occupant = this.world.unitAt(cursorCol, cursorRow);
          if (occupant != null) {
            SideController opp = this.getOpponent();

            for(int oi = opp.firstIndex; oi < opp.firstIndex + opp.unitCount; ++oi) {
              if (!this.unvisited[this.world.units[oi].tileX][this.world.units[oi].tileY] && this.world.units[oi].tileX == cursorCol && this.world.units[oi].tileY == cursorRow && !this.world.units[oi].dead) {
                this.current = selected;
                this.world.clearPathing();
                this.lastTarget = this.world.units[oi];
                selected.turnTo(Unit.directionBetween(selected.tileX, selected.tileY, this.lastTarget.tileX, this.lastTarget.tileY));
                this.state = 11;
                if (!this.world.units[oi].dead && selected.canHit(this.world.units[oi])) {
                  this.nextState = 12;
                  this.world.cursorMode = 2;
                } else {
                  this.nextState = 10;
                  this.world.cursorMode = 0;
                }
              }
            }
          } else {
            byte dist = this.world.getDistance(cursorCol, cursorRow);
            // -1 from getDistance means the unit only turns to face the cell and does not walk.
            if (dist == -1) {
              selected.turnTo(Unit.directionBetween(selected.tileX, selected.tileY, cursorCol, cursorRow));
              this.world.clearPathing();
              this.state = 11;
              this.current = selected;
              this.nextState = 10;
            } else {
              this.world.selectTile(cursorCol, cursorRow);
              // After the decrement, world.pathLength names the first cell to walk to, and the
              // unit turns toward it before moving.
              --this.world.pathLength;
              selected.turnTo(Unit.directionBetween(selected.tileX, selected.tileY, this.world.path[this.world.pathLength][0], this.world.path[this.world.pathLength][1]));
              this.state = 11;
              this.current = selected;
              this.nextState = 10;
              this.world.cursorMode = 0;
              return;
            }
          }
        }
        break;
      case 17:
        if (this.current.canLayMineAt(cursorCol, cursorRow)) {
          this.beginMove(27, cursorCol, cursorRow);
          return;
        }
        this.selectCell(cursorCol, cursorRow);
        return;
      case 18:
        if (this.current.canClearMineAt(cursorCol, cursorRow)) {
          this.beginMove(28, cursorCol, cursorRow);
          return;
        }
        this.selectCell(cursorCol, cursorRow);
        return;
      case 19:
        if (this.current.canDrainAt(cursorCol, cursorRow)) {
          this.beginMove(29, cursorCol, cursorRow);
          return;
        }
        this.selectCell(cursorCol, cursorRow);
        return;
      case 20:
        this.lastTarget = this.world.unitAt(cursorCol, cursorRow);
        if (this.lastTarget == null) {
          this.selectCell(cursorCol, cursorRow);
          return;
        }

        if (this.current.canHealAt(this.lastTarget.tileX, this.lastTarget.tileY)) {
          this.popupTimer = 15;
          this.beginMove(21, cursorCol, cursorRow);
        } else {
          this.selectCell(cursorCol, cursorRow);
        }
        break;
      default:
        return;
      }

    }
  }

  /**
   * State 11 turns the unit toward (x, y). When the turn ends and world.pathLength is below 0,
   * update switches to next, where the action uses pendingX and pendingY.
   */
  public final void beginMove(int next, int x, int y) {
    this.state = 11;
    this.nextState = next;
    this.pendingX = x;
    this.pendingY = y;
    this.current.turnTo(Unit.directionBetween(this.current.tileX, this.current.tileY, x, y));
  }

  public void setInputMode(short inputState) {
    this.world.targetDirections = inputState;
  }

  /**
   * A cyclic search that starts just after idx and checks each block slot once. An idx outside the
   * block starts the search at firstIndex. For example, with firstIndex 4 and unitCount 3, idx 6
   * checks 4, 5 and 6 in turn. Returns -1 when no living unit can act.
   */
  public final int nextUnitIndex(int idx) {
    int ni = idx;
    if (ni < this.firstIndex || ni >= this.unitCount + this.firstIndex) {
      ni = this.firstIndex - 1;
    }

    int checked = 0;

    while(checked++ < this.unitCount) {
      ++ni;
      if (ni >= this.unitCount + this.firstIndex) {
        ni = this.firstIndex;
      }

      if (!this.world.units[ni].dead && this.world.units[ni].canAct) {
        return ni;
      }
    }

    return -1;
  }

  /**
   * The start unit, or the next living unit that can act if the start unit is dead, is swapped to
   * firstIndex. Each following place then takes the nearest living unit among those after it,
   * giving a greedy chain that costs about unitCount squared distance checks. Dead units end up
   * past the chain, where the loop stops.
   */
  public final void sortFrom(int startIdx) {
    int best = startIdx;
    if (this.world.units[best].dead) {
      best = this.nextUnitIndex(best);
    }

    if (best < 0) {
      return;
    } else {
      if (best != this.firstIndex) {
        Unit tmp = this.world.units[this.firstIndex];
        this.world.units[this.firstIndex] = this.world.units[best];
        this.world.units[best] = tmp;
      }

      // order the remaining units so each one is followed by its nearest living neighbour
      for(int k = this.firstIndex; k < this.firstIndex + this.unitCount - 1; ++k) {
        int closest = Integer.MAX_VALUE;
        best = -1;

        int d;
        for(int o = k + 1; o < this.firstIndex + this.unitCount; ++o) {
          if (!this.world.units[o].dead && (d = this.world.units[k].distanceSq(this.world.units[o].tileX, this.world.units[o].tileY)) < closest) {
            closest = d;
            best = o;
          }
        }

        if (best < 0) {
          return;
        }

        Unit tmp = this.world.units[k + 1];
        this.world.units[k + 1] = this.world.units[best];
        this.world.units[best] = tmp;
      }

    }
  }

  /**
   * Called once per frame. States that break out of the switch (13 without a counter, 21, 22, 24,
   * 30) fall through to endTurn at the bottom, while all others return.
   */
  public void update() {
    switch(this.state) {
    case 10:
      if (this.finished) {
        if (this.selectedIndex < 0) {
          this.clearFlags();
          return;
        }

        if (this.world.steerTo(this.world.units[this.selectedIndex].tileX, this.world.units[this.selectedIndex].tileY) == 0) {
          this.clearFlags();
          this.world.selectUnitAt(this.selectedIndex, true);
          this.world.updateCursorTarget();
        }
      }
      return;
    case 11:
      ++this.frameTick;
      if (this.finished && this.nextState == 12) {
        if (this.world.steerTo(this.lastTarget.tileX, this.lastTarget.tileY) != 0) {
          return;
        }

        this.clearFlags();
      }

      // paused makes the unit jump to its step target in one call instead of stepping.
      if (this.current.moving) {
        if (this.paused) {
          this.current.setPosition(this.current.targetX, this.current.targetY);
          this.current.moving = false;
        } else {
          this.current.stepMove();
        }

        this.world.moveCursor(this.current.pixelX, this.current.pixelY);
        if (!this.current.moving) {
          // movesLeft becomes the path distance of the cell just entered. world.pathLength indexes
          // the next path cell and counts down to -1 as cells are entered.
          this.current.movesLeft = this.world.distanceMap[this.world.path[this.world.pathLength][0]][this.world.path[this.world.pathLength][1]];
          // A true result means the cell held a mine, and the walk ends on it.
          boolean triggered = this.tryMove();
          --this.world.pathLength;
          if (this.world.pathLength >= 0 && !triggered) {
            this.current.turnTo(Unit.directionBetween(this.current.tileX, this.current.tileY, this.world.path[this.world.pathLength][0], this.world.path[this.world.pathLength][1]));
          } else {
            this.state = this.nextState;
            this.finishTurn(triggered);
          }
        }
      }

      if (this.current.turning) {
        if (this.paused) {
          this.current.setFacing(this.current.targetFacing);
          this.current.turning = false;
          return;
        }

        this.current.stepTurn();
      } else if (!this.current.moving && this.state == 11) {
        if (this.world.pathLength >= 0) {
          this.current.moveTowards(this.world.pixelXOf(this.world.path[this.world.pathLength][0]), this.world.pixelYOf(this.world.path[this.world.pathLength][1]));
          return;
        }

        this.state = this.nextState;
        this.resetSelection();
        if (this.nextState == 21) {
          this.popupTimer = 15;
          this.popupX = this.lastTarget.pixelX;
          this.popupY = this.lastTarget.pixelY + 10;
          if (this.popupY < 15) {
            this.popupY = 15;
          }

          this.popupValue = this.current.heal(this.lastTarget);
          this.world.playSound(6);
          this.world.clearPathing();
          return;
        }
      }
      return;
    case 12:
      if (this.animIndex < 0) {
        this.animIndex = 3;
      } else {
        --this.animIndex;
        if (this.animIndex >= 0) {
          return;
        }
      }

      this.animIndex = -1;
      // Marks the attacker's cell as uncovered for the defender's army, so the attacker can be
      // targeted back.
      this.world.armies[this.lastTarget.side].unvisited[this.current.tileX][this.current.tileY] = false;
      this.popupValue = this.current.attack(this.lastTarget);
      this.popupX = this.lastTarget.pixelX;
      if ((this.popupY = this.lastTarget.pixelY + 10) < 15) {
        this.popupY = 15;
      }

      this.popupTimer = 15;
      this.world.playSound(this.current.type == 0 ? 5 : 4);
      // A surviving target gets a counterattack through state 13, and a destroyed one gets
      // showDestruction. Either way, the damage popup runs first in state 14.
      if (this.lastTarget.health > 0) {
        this.nextState = 13;
      } else {
        this.showDestruction(this.lastTarget);
      }

      this.current.canAct = false;
      this.state = 14;
      // Experience is earned only in single player and only by army 0, equal to the damage dealt.
      if (!this.world.multiplayer && this.current.side == 0) {
        this.addExperience(this.current, this.popupValue);
      }
      return;
    case 13:
      if (this.animIndex < 0) {
        this.animIndex = 3;
      } else {
        --this.animIndex;
        if (this.animIndex >= 0) {
          return;
        }
      }

      this.animIndex = -1;
      if (this.current.canHit(this.lastTarget)) {
        this.popupValue = this.current.attack(this.lastTarget);
        this.popupX = this.lastTarget.pixelX;
        this.popupY = this.lastTarget.pixelY + 10;
        if (this.popupY < 15) {
          this.popupY = 15;
        }

        this.popupTimer = 15;
        this.world.playSound(this.current.type == 0 ? 5 : 4);
        // One answer ends the exchange.
        if (this.lastTarget.health <= 0) {
          this.showDestruction(this.lastTarget);
        } else {
          this.nextState = 10;
        }

        this.current.canAct = false;
        this.state = 14;
        if (!this.world.multiplayer && this.current.side == 0) {
          this.addExperience(this.current, this.popupValue);
        }
        return;
      }
      break;
    case 14:
      --this.popupTimer;
      if (this.popupTimer <= 0) {
        this.state = 15;
      }
      return;
    case 15:
      // Dead targets are removed only here, after the popup, so the popup can still read the
      // target's position.
      if (this.lastTarget.health <= 0) {
        this.retreatUnit(this.lastTarget);
      }

      switch(this.nextState) {
      case 10:
        this.endTurn();
        return;
      case 13:
        // Attacker and defender swap places, and the defender turns to face its attacker in state
        // 11. nextState stays 13, so the counter strike runs once the turn ends.
        Unit defender = this.lastTarget;
        this.lastTarget = this.current;
        this.current = defender;
        this.current.turnTo(Unit.directionBetween(this.current.tileX, this.current.tileY, this.lastTarget.tileX, this.lastTarget.tileY));
        this.state = 11;
        this.world.cursorMode = 0;
        return;
      case 16:
        // Reached when showDestruction chose state 16 for a unit whose kind is neither 0 nor 1.
        this.lastTarget.flashTimer = 8;
        this.state = this.nextState;
        break;
      default:
        break;
      }
      return;
    case 16:
      // With animFrames starting at 10, this takes 11 ticks of 150 frameTime units before endTurn.
      if (GameCanvas.frameTime > this.nextTick) {
        this.nextTick = GameCanvas.frameTime + 150L;
        --this.animFrames;
        if (this.animFrames < 0) {
          this.endTurn();
        }
      }
      return;
    case 21:
      --this.popupTimer;
      if (this.popupTimer <= 0) {
        this.current.canAct = false;
        break;
      }
      return;
    case 22:
      if (GameCanvas.frameTime < this.nextTick) {
        return;
      }

      // Strike points land one per tick: the loop stops at the first target still at maxHits,
      // after decrementing the ones before it. For example, on tick 1 target 0 goes from 12 to 11
      // and strikes; on tick 2 target 0 drops to 10 and target 1 strikes. Everything under a
      // striking point is removed. remaining sums the counters before they drop, so the state ends
      // once every counter is 0 or below.
      this.nextTick = GameCanvas.frameTime + 150L;
      int remaining = 0;

      for(int i = 0; i < this.targetCount; ++i) {
        if (this.targetHits[i] >= 0) {
          remaining += this.targetHits[i];
          if (this.targetHits[i]-- == this.maxHits) {
            this.world.floodAt(this.targets[i][0], this.targets[i][1]);

            for(int k = 0; k < this.world.unitCount; ++k) {
              if (this.world.units[k].tileX == this.targets[i][0] && this.world.units[k].tileY == this.targets[i][1]) {
                this.retreatUnit(this.world.units[k]);
              }
            }
            break;
          }
        }
      }

      if (remaining <= 0) {
        // The strike may have removed the selected unit, so with no selection the block is
        // reordered and its head is chosen, or -1 if the head is dead.
        if (this.selectedIndex < 0) {
          this.sortFrom(this.firstIndex);
          this.selectedIndex = this.firstIndex;
          if (this.selectedIndex >= 0 && this.world.units[this.selectedIndex].dead) {
            this.selectedIndex = -1;
          }
        }
        break;
      }
      return;
    case 23:
      this.world.font.setText(85 + this.effectType, 106, 0);
      this.state = 33;
      return;
    case 24:
      // The point moves stepLimit (6) pixels per call and does nothing more until it crosses into
      // a new tile row.
      this.posY += this.direction * this.stepLimit;
      if (this.posY / this.world.tileHeight == this.currentRow) {
        return;
      }

      int targetTile = this.world.toTileY(this.targetRow);
      this.currentRow = this.world.toTileY(this.posY);
      this.world.cursorMode = 0;
      if (this.tryAttackAt(this.column, this.currentRow)) {
        return;
      }

      SideController opp = this.getOpponent();
      // When both armies use type 1, a coin flip decides whether the opponent gets to catch this
      // point first.
      if (opp.attackType == 1 && (this.attackType != 1 || GameCanvas.randomInt(2) != 0) && opp.tryHitNearby(this.rangeSq)) {
        return;
      }

      if (this.attackType == 0) {
        this.floodFill(this.column, this.currentRow, 4);
      } else if (this.attackType == 1 && this.tryHitNearby(this.rangeSq)) {
        return;
      }

      // Reaching the target row ends the turn here, except for a type 2 attack away from the
      // edges, which strikes now. advancePath fires the other types' shots at the start of the
      // next turn. Otherwise the point halts at haltRow.
      if (targetTile == this.currentRow) {
        this.world.moveCursor(this.world.pixelXOf(this.column), this.world.pixelYOf(this.currentRow));
        if (this.attackType == 2 && this.currentRow > 0 && this.currentRow < this.world.mapHeight - 1) {
          this.world.playSound(3);
          this.state = 22;
          this.floodFill(this.column, this.currentRow, 4);
          for(int i = 0; i < this.targetCount; ++i) {
            this.targets[i][0] = this.world.clampTileX(this.column + GameCanvas.randomInt(4) - 2);
            this.targets[i][1] = this.world.clampTileY(this.currentRow + GameCanvas.randomInt(4) - 2);
            this.targetHits[i] = this.maxHits;
            this.clearMine(this.targets[i][0], this.targets[i][1]);
          }
          return;
        }
      } else if (this.currentRow != this.haltRow) {
        return;
      }
      break;
    case 25:
      // Steers the cursor to world.targetIdx's unit and then returns to state 10.
      if (this.finished) {
        if (this.world.steerTo(this.world.units[this.world.targetIdx].tileX, this.world.units[this.world.targetIdx].tileY) == 0) {
          this.clearFlags();
          this.state = 10;
        }
      }
      return;
    case 26:
      this.world.font.setText(81 + this.effectType, 106, 0);
      this.state = 33;
      return;
    case 27:
      // The mine goes into this army's first free slot. If all 15 are used, nothing is recorded
      // but the unit's action is still spent.
      this.layMine(this.pendingX, this.pendingY);
      this.current.movesLeft = 0;
      this.state = 10;
      this.resetSelection();
      this.current.canAct = false;
      return;
    case 28:
      this.clearMine(this.pendingX, this.pendingY);
      this.current.movesLeft = 0;
      // Units of any type other than 4 take the same damage as stepping on a mine when clearing,
      // shown through state 30. Type 4 clears without harm.
      if (this.current.type != 4) {
        this.world.floodAt(this.pendingX, this.pendingY);
        this.lastTarget = this.current;
        this.popupX = this.lastTarget.pixelX;
        this.popupY = this.lastTarget.pixelY + 10;
        if (this.popupY < 15) {
          this.popupY = 15;
        }

        this.popupTimer = 15;
        this.popupValue = 90 + GameCanvas.randomInt(90);
        this.lastTarget.health -= this.popupValue;
        if (this.lastTarget.health <= 0) {
          this.retreatUnit(this.lastTarget);
        }

        this.animFrames = 3;
        this.hitCol = this.pendingX;
        this.hitRow = this.pendingY;
        this.state = 30;
      } else {
        this.state = 10;
      }

      this.resetSelection();
      this.current.canAct = false;
      return;
    case 29:
      this.current.drainAt(this.pendingX, this.pendingY);
      this.current.movesLeft = 0;
      this.state = 10;
      this.resetSelection();
      this.current.canAct = false;
      return;
    case 30:
      // Waits for both the hit animation and the popup to run out before ending the turn.
      if (this.animFrames >= 0 && GameCanvas.frameTime > this.nextTick) {
        this.nextTick = GameCanvas.frameTime + 150L;
        --this.animFrames;
      }

      if (this.popupTimer >= 0) {
        --this.popupTimer;
      }

      if (this.animFrames < 0 && this.popupTimer < 0) {
        break;
      }
      return;
    case 31:
      this.world.font.setText(84, 106, 0);
      this.state = 33;
      return;
    case 32:
      if (this.deadline < GameCanvas.frameTime) {
        this.state = 14;
      }
      return;
    case 33:
      if (this.finished) {
        // The cursor first steers to the effect position. Only after it arrives does the delay
        // (5000) start, after which the turn ends and the travelling attack continues.
        if (this.world.steerTo(this.world.toTileX(this.effectX), this.world.toTileY(this.effectY)) == 0) {
          this.clearFlags();
          this.deadline = GameCanvas.frameTime + this.delay;
        }
        return;
      }

      if (this.deadline < GameCanvas.frameTime) {
        this.endTurn();
        if (!this.pathBlocked) {
          this.advancePath();
        }
      }
      return;
    default:
      return;
    }

    this.endTurn();
  }

  public void render(Graphics g, Image[] images) {
    // Clips to a fixed 128 by 160 area before drawing any overlay.
    g.setClip(0, 0, 128, 160);
    switch(this.state) {
    case 10:
      if (this.world.playerArmy == this.team) {
        this.world.drawMessage(g, this.world.messageId);
        this.world.drawDialog(g, this.world.dialogId);
      }
      return;
    case 11:
      if (this.team == this.world.playerArmy && this.current.moving) {
        // Units of kind 0, 1, 9 and 10 get no walking image. Other kinds get one of three images,
        // one tile ahead of the unit in its facing direction.
        if (this.current.kind == 1 || this.current.kind == 0 || this.current.kind == 10 || this.current.kind == 9) {
          return;
        }

        int frame = 188 + this.frameTick % 3;
        int sx = this.current.pixelX - this.world.cameraX - Unit.DIRECTIONS[this.current.frame][0] * this.world.tileWidth;
        int sy = this.current.pixelY - this.world.cameraY - Unit.DIRECTIONS[this.current.frame][1] * this.world.tileHeight;
        g.drawImage(images[frame], sx, sy, 0);
      }
      return;
    case 12:
      // States 12 and 13 break out to the shared image drawn in front of the current unit at the
      // end of the method.
      break;
    case 13:
      if (!this.current.canHit(this.lastTarget)) {
        return;
      }
      break;
    case 14:
      // The value is drawn twice, first in a darker colour offset by one pixel as a shadow. Its y
      // of popupY - 30 + popupTimer rises 15 pixels over the popup's life.
      g.setColor(3158016);
      g.drawString("" + this.popupValue, this.popupX - this.world.cameraX + 1, this.popupY - 30 + this.popupTimer - this.world.cameraY + 1, 0);
      g.setColor(16777088);
      g.drawString("" + this.popupValue, this.popupX - this.world.cameraX, this.popupY - 30 + this.popupTimer - this.world.cameraY, 0);
      return;
    case 16:
      g.drawImage(images[103 + this.animFrames % 3], this.world.tileToScreenX(this.lastTarget.tileX), this.world.tileToScreenY(this.lastTarget.tileY), 0);
      return;
    case 21:
      g.setColor(3158016);
      g.drawString("+" + this.popupValue, this.popupX - this.world.cameraX + 1, this.popupY - 30 + this.popupTimer - this.world.cameraY + 1, 0);
      g.setColor(16777088);
      g.drawString("+" + this.popupValue, this.popupX - this.world.cameraX, this.popupY - 30 + this.popupTimer - this.world.cameraY, 0);
      return;
    case 22:
      for(int i = 0; i < this.targetCount; ++i) {
        // Only points that have struck and are still counting down are drawn, with the image
        // cycling through three frames as the counter drops.
        if (this.targetHits[i] > 0 && this.targetHits[i] < this.maxHits) {
          g.drawImage(images[103 + this.targetHits[i] % 3], this.world.tileToScreenX(this.targets[i][0]), this.world.tileToScreenY(this.targets[i][1]), 0);
        }
      }
      return;
    case 30:
      if (this.popupTimer >= 0) {
        g.setColor(3158016);
        g.drawString("" + this.popupValue, this.popupX - this.world.cameraX + 1, this.popupY - 30 + this.popupTimer - this.world.cameraY + 1, 0);
        g.setColor(16777088);
        g.drawString("" + this.popupValue, this.popupX - this.world.cameraX, this.popupY - 30 + this.popupTimer - this.world.cameraY, 0);
      }

      if (this.animFrames >= 0) {
        g.drawImage(images[103 + this.animFrames % 3], this.world.tileToScreenX(this.hitCol), this.world.tileToScreenY(this.hitRow), 0);
      }
      return;
    case 32:
      this.world.drawTextBox(g, 64, 80);
      return;
    case 33:
      if (!this.finished && this.team == this.world.playerArmy) {
        this.world.drawTextBox(g, 64, 80);
      }
      return;
    default:
      return;
    }

    g.drawImage(images[108 + (this.animIndex + 5) % 3], this.world.tileToScreenX(this.current.tileX + Unit.DIRECTIONS[this.current.frame][0]), this.world.tileToScreenY(this.current.tileY + Unit.DIRECTIONS[this.current.frame][1]), 0);
  }

}
