/*
 * Models every in-game object as one mutable Actor, and `kind` picks the behaviour: ground units
 * (0), static objects and pickups (1), and shots or visual effects (2). Each frame, update() runs
 * thinking or movement and step() applies deferred damage and advances effect states; render()
 * then draws the object. Actors share static state: the `groups` rows scanned for collisions and
 * hits, the `player` reference, combo and input counters, and data tables that the load methods
 * must fill before any init or render call reads them. Attackers only write pendingDamage, hitType
 * and hitDirection on their victims, and step() applies them later. Directions 1..9 form a 3×3
 * grid with 5 at the centre: dx is (d-1)%3-1 and dy is (d-1)/3-1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Actor {
 /**
  * Left edge in level coordinates; posY below is the bottom edge, and the box reaches upward by
  * height, so its centre is (posX+width/2, posY-height/2).
  */
 public int posX;
 public int posY;
 /**
  * Height above ground for shots and debris; render subtracts it from the screen y.
  */
 public int altitude;
 public int width;
 public int height;
 /**
  * Step length of a homing shot; it starts at 5 and moveToTarget adds 1 after each move.
  */
 public int moveSpeed;
 /**
  * velX and velY drive type -1 debris: step() takes 3 from velY each call and adds it to altitude,
  * so the piece rises, slows and falls.
  */
 public int velX;
 public int velY;
 /**
  * The player's aiming cursor; for a shot, its destination.
  */
 public int targetX;
 public int targetY;
 /**
  * While true, the player's direction keys move the cursor instead of walking.
  */
 public static boolean aiming;
 public int outlineHeight;
 /**
  * Direction on the 1..9 grid; updateAwake, the attack point and the overlay slot all read it.
  */
 public int facing;
 /**
  * Set to 20 by a combo kill and counted down on each player think; while above 0, weapon 0 fires
  * by itself.
  */
 public static int comboTimer;
 /**
  * frameCount at which a combo reached 3 kills; render shows the combo text for 20 frames after
  * it.
  */
 public static int lastHitTime;
 /**
  * Added to or set by attackers and cleared by step() once applied.
  */
 public int pendingDamage;
 /**
  * -1 means not hit; otherwise the grid direction the hit came from, or 4 or 6 for blasts by side.
  */
 public int hitDirection;
 /**
  * Weapon index of the last hit, 4 for blasts and pushes, 0 for contact damage.
  */
 public int hitType;
 /**
  * frameCount of the last applied hit; render jitters for 2 frames after it, and -10 keeps that
  * test false at start.
  */
 public int flashTime = -10;
 /**
  * Anchor passed to drawImage for kind 2 images.
  */
 public int anchor;
 public int kind;
 /**
  * Row of frameData and frameOffsets used for the body animation.
  */
 public int baseIndex;
 public int type;
 public int animId;
 /**
  * Index of the current triplet in the animation; for kind 2 it holds an image id or a plain
  * counter instead.
  */
 private int frame;
 /**
  * 1 on the frame an attack fires, else 0; render uses it to pick the overlay row.
  */
 public int pose;
 public static int inputKey;
 /**
  * AI phase counter: 10 is a warm-up, 9..0 is shooting, and negative values are a retreat that
  * ends at -31.
  */
 public int thinkTimer;
 public boolean awake;
 /**
  * Per-slot shot counts; slot 0 starts at 1 and is never spent, so weapon cycling can always fall
  * back to it.
  */
 public int[] ammo;
 /**
  * Index into the three tables below and into ammo.
  */
 public int weapon;
 /**
  * Tables indexed by weapon: damage per hit, frames between attacks, and ray or flight length.
  */
 public static int[] weaponDamage = { 1, 5, 12, 50, 10, 10 };
 public static final int[] attackDelay = { 1, 7, 10, 1, 1, 10 };
 public static final int[] weaponRange = { 90, 90, 90, 10, 1, 30 };
 /**
  * frameCount of the player's last melee hit; thinkGround keeps type 4 until 10 frames have
  * passed.
  */
 public static int meleeTime;
 /**
  * Distance a shot may still travel; it explodes when this reaches 0.
  */
 public int remaining;
 /**
  * Frames since the last attack, compared with attackDelay.
  */
 private int attackTimer;
 /**
  * Burst counter for weapon 0. A manual shot at 0 sets it to 3 and takes one off, giving 2. Two
  * auto-fired shots bring it back to 0, so one press fires three shots.
  */
 public static int bonusTimer;
 /**
  * For kind 1, negative values count a destruction sequence down to -10; for ground types 9 and
  * up, down to -20.
  */
 public int health;
 private int spawnCooldown;
 /**
  * Type 10 units keep the number of units still to release here; spawner objects count the units
  * they have released, up to 5.
  */
 private int childCount;
 public boolean dead;
 public static int[][][] frameOffsets;
 public static int[][][] frameData;
 public static int[][] unitStats;
 public static int[][] stateTable;
 /**
  * Rows of actors indexed by group; each row ends at its first null, and groups 4 and 3 are the
  * ones solid for hits and movement.
  */
 public static Actor[][] groups;
 public static Actor player;
 public static boolean debugDraw = false;
 public static boolean whiteFlash = false;
 /**
  * Per type: 0 marks a base type, 1 a type that borrows the body frames of the nearest lower base,
  * and 2 a type that has its own frames only.
  */
 public static final int[] kindTable = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2 };
 /**
  * Per type: number of direction variants (8 for eight-way walking, 4 for four facings, 2 for
  * left/right, 1 for a single facing).
  */
 public static final int[] shapeTable = new int[] { 8, 4, 4, 4, 4, 4, 4, 4, 2, 1, 1 };
 /**
  * First image id of each type's frames; drawFrame adds the frame number to it.
  */
 public static final int[] frameBase = new int[] { 7, 27, 35, 43, 51, 59, 67, 71, 79, 83, 156 };
 /**
  * Starting weapon per ground type; -1 means none.
  */
 public static final int[] weaponKind = new int[] { 0, 0, 1, 2, 3, 0, 5, 5, 0, 5, -1 };
 public static int[] maxHealth;
 /**
  * A kill while this is below 20 extends the combo, and every kill resets it to 0.
  */
 public static int killGap;
 public static int comboCount;
 public static int[] points = new int[] { 0, 0, 0, 0, 0, 10, 25, 40, 0, 1000, 100 };
 /**
  * Per type, the kind 2 state spawned when the unit dies by a plain hit; -1 spawns nothing.
  */
 public static int[] dropFrame = new int[] { -1, 16, 16, 16, 16, 20, 8, 24, -1, -1, -1 };
 /**
  * Consecutive values 0 through 8, each one more than the previous.
  */
 public static int order0 = 0;
 public static int order1 = order0 + 1;
 public static int order2 = order1 + 1;
 public static int order3 = order2 + 1;
 public static int order4 = order3 + 1;
 public static int order5 = order4 + 1;
 public static int order6 = order5 + 1;
 public static int order7 = order6 + 1;
 public static int order8 = order7 + 1;
 
 /**
  * Resets this actor as a ground unit; callers then adjust awake, facing or childCount as needed.
  */
 public final void initGround(final int x, final int y, final int type) {
  this.dead = false;
  this.kind = 0;
  this.type = type;
  this.posX = x;
  this.posY = y;
  if (Actor.kindTable[type] == 2) {
   this.baseIndex = type;
  } else {
   int baseIndex;
   // Walks down kindTable to the nearest 0 entry: types 1..7 reach 0 and type 9 reaches 8. The
   // walk ends because kindTable[0] is 0.
   for (baseIndex = type; Actor.kindTable[baseIndex] != 0; --baseIndex) {
   }
   this.baseIndex = baseIndex;
  }
  this.animId = 0;
  this.frame = 0;
  this.pose = 0;
  this.facing = 2;
  this.width = 15;
  this.height = 10;
  this.attackTimer = 0;
  this.weapon = Actor.weaponKind[type];
  this.hitDirection = -1;
  this.health = Actor.maxHealth[type];
  switch (type) {
   case 0:
   case 1:
   case 2:
   case 3:
   case 4: {
    // Types 0..4 start with only slot 0 filled; other types keep ammo as it was.
    this.ammo = new int[] { 1, 0, 0 };
    break;
   }
  }
  switch (type) {
   case 9: {
    this.width = 72;
    this.height = 27;
    break;
   }
   case 10: {
    this.width = 70;
    this.height = 15;
    this.childCount = 6;
    break;
   }
  }
  this.awake = true;
  this.thinkTimer = 10;
 }
 
 /**
  * Resets as a static object. Its size comes from columns 1 and 2 of its unitStats row, or from
  * image 119+type when the row is null.
  */
 public final void initStatic(final int x, final int y, final int type) {
  this.dead = false;
  this.kind = 1;
  this.type = type;
  this.posX = x;
  this.posY = y;
  if (Actor.unitStats[type] != null) {
   this.width = Actor.unitStats[type][1];
   this.height = Actor.unitStats[type][2];
  } else {
   this.width = GameCanvas.getImageWidth(119 + type);
   this.height = GameCanvas.getImageHeight(119 + type);
  }
  this.awake = false;
  this.spawnCooldown = 0;
  this.hitDirection = -1;
  this.health = 4;
  switch (type) {
   case 4: {
    this.health = 4;
    break;
   }
   case 5:
   case 16: {
    this.health = 9;
    break;
   }
   case 22: {
    this.health = 3;
    break;
   }
  }
  this.childCount = 0;
 }
 
 /**
  * Type 1 asks for a homing shot, and targetX and targetY must be set first. The code turns the
  * direction to the target into one of eight types 0..7, built as 3·row+column with the centre 4
  * removed.
  */
 public final void initProjectile(final int x, final int y, final int altitude, int type) {
  this.dead = false;
  this.kind = 2;
  this.posX = x;
  this.posY = y;
  this.altitude = altitude;
  this.width = 0;
  this.height = 0;
  if (type == 1) {
   final int dx = this.targetX - x;
   final int dy = this.targetY - y;
   type = 0;
   // Example: dx=10, dy=2 gives |dy| ≤ |dx|/2, so +3; |dx| > |dy|/2 and dx>0, so +2. The 5 drops
   // to 4, which moveToTarget maps back to direction 6.
   if (Math.abs(dy) > Math.abs(dx) / 2) {
    if (dy > 0) {
     type += 6;
    }
   } else {
    type += 3;
   }
   if (Math.abs(dx) > Math.abs(dy) / 2) {
    if (dx > 0) {
     type += 2;
    }
   } else {
    ++type;
   }
   if (type >= 4) {
    --type;
   }
   this.moveSpeed = 5;
  }
  this.type = type;
  // Negative effect types keep the frame value their caller sets next, such as an image id or a
  // multiplier.
  if (type >= 0) {
   this.frame = 0;
  }
 }
 
 /**
  * Only dispatches; step() does damage and effect timing and is called separately.
  */
 public final void update() {
	 if (this.kind == 0) {
	      this.thinkGround();
	    } else if (this.kind == 2) {
	      this.moveToTarget();
	    } else if (this.kind == 1) {
	      this.updateSpecial();
	    }
 }
 
 public final void step() {
  if (this.kind == 2) {
   // Type -1 debris leaves once it has fallen more than its image height below ground while still
   // falling.
   if (this.type == -1) {
    this.velY -= 3;
    this.altitude += this.velY;
    this.posX += this.velX;
    if (this.altitude < -GameCanvas.getImageHeight(this.frame) && this.velY < 0) {
     this.dead = true;
     return;
    }
   } else {
    // Text effects use health as a lifetime in steps; type -2 also rises one pixel per step.
    if (this.type == -2 || this.type == -3 || this.type == -4) {
     if (this.type == -2) {
      ++this.altitude;
     }
     --this.health;
     this.dead = (this.health <= 0);
     return;
    }
    // The burst lasts until its frame counter passes 10; render draws its rings from this counter.
    if (this.type == -6) {
     ++this.frame;
     this.dead = (this.frame > 10);
     return;
    }
    // Any other effect state is a stateTable row [next, dx, dy, duration]: after duration steps it
    // moves by dx,dy and becomes next, or is removed when next is negative.
    if (++this.frame > Actor.stateTable[this.type][3]) {
     if (Actor.stateTable[this.type][0] < 0) {
      this.dead = true;
      return;
     }
     this.posX += Actor.stateTable[this.type][1];
     this.posY += Actor.stateTable[this.type][2];
     this.type = Actor.stateTable[this.type][0];
     this.frame = 0;
     return;
    }
   }
  } else if (this.kind == 0) {
   // Damage waits while fadeTimer is 0 or above; once applied it wakes the unit and records
   // flashTime for the hit jitter.
   if (this.pendingDamage > 0 && GameCanvas.fadeTimer < 0) {
    if (this.health > 0) {
     this.health = Math.max(0, this.health - this.pendingDamage);
    }
    if (this == Actor.player && this.health < 0) {
     this.health = 0;
    }
    this.pendingDamage = 0;
    this.flashTime = GameCanvas.frameCount;
    this.awake = true;
    return;
   }
  } else if (this.kind == 1) {
   if (this.spawnCooldown > 0) {
    --this.spawnCooldown;
   }
   // After a hit, a negative health keeps falling by one each step, and each such step calls
   // pushNeighbors.
   if (this.health < 0) {
    --this.health;
   }
   // Objects whose successor column names their own type take no damage. Health bottoms out at -1,
   // so any hit that drains it starts the sequence at a fixed point.
   if (this.pendingDamage > 0 && this.type != Actor.unitStats[this.type][3] && this.health >= 0) {
    this.health = Math.max(this.health - this.pendingDamage, -1);
   }
   if (this.health < 0) {
    this.pushNeighbors();
    // Type 22 skips straight to the end of its sequence.
    if (this.type == 22 && this.health > -10) {
     this.health = -10;
    }
   }
   // Example: health 4 hit for 5 gives -1; ten more steps reach -11. The object then becomes its
   // successor in place with 2 health if the successor has a stats row. Otherwise it is removed,
   // and a new successor object is placed with the image widths' difference centred.
   if (this.health < -10) {
    if (Actor.unitStats[this.type][3] >= 0 && Actor.unitStats[Actor.unitStats[this.type][3]] != null) {
     final int successor = Actor.unitStats[this.type][3];
     this.initStatic(this.posX, this.posY, successor);
     this.health = 2;
     this.hitDirection = -1;
    } else {
     this.dead = true;
     if (Actor.unitStats[this.type][3] >= 0) {
      final Actor actor;
      (actor = new Actor()).initStatic(this.posX - Actor.unitStats[this.type][0] + (GameCanvas.getImageWidth(119 + this.type) - GameCanvas.getImageWidth(119 + Actor.unitStats[this.type][3])) / 2, this.posY, Actor.unitStats[this.type][3]);
      GameCanvas.addSprite(actor, 0);
     }
     // In screen state 21, breaking types 5, 4 and 16 counts at levelCount slots
     // kindTable.length-5 to -3.
     if (GameCanvas.screenState == 21) {
      if (this.type == 5) {
       GameCanvas.levelCount[Actor.kindTable.length - 5]++;
      }
      if (this.type == 4) {
       GameCanvas.levelCount[Actor.kindTable.length - 5 + 1]++;
      }
      if (this.type == 16) {
       GameCanvas.levelCount[Actor.kindTable.length - 5 + 2]++;
      }
     }
    }
   }
   this.pendingDamage = 0;
  }
 }
 
 /**
  * Picks a direction and fire flag (from keys for the player, from chooseAction for others) and
  * handles death. It then plays the animation, whose per-frame offsets are what actually move the
  * unit, and fires.
  */
 private final void thinkGround() {
  if (this.dead) {
   return;
  }
  ++this.attackTimer;
  int dir = -1;
  boolean fire = false;
  // When fadeTimer is 0 or above in screen states 20 and 21, no input or AI runs; animation and
  // death handling still do.
  if (GameCanvas.fadeTimer < 0 || (GameCanvas.screenState != 20 && GameCanvas.screenState != 21)) {
   if (this != GameCanvas.player && (GameCanvas.screenState == 20 || GameCanvas.screenState == 21)) {
    final int[] action = this.chooseAction();
    dir = action[0];
    fire = action[1] != 0;
   } else {
    if (Actor.comboTimer > 0) {
     --Actor.comboTimer;
    }
    // Once 10 frames have passed since a melee hit, the sprite type returns to the one for the
    // current weapon.
    if (Actor.meleeTime + 10 < GameCanvas.frameCount && (GameCanvas.screenState == 20 || GameCanvas.screenState == 21)) {
     this.type = 1 + this.weapon;
    }
    int key;
    // A pending key takes precedence over the held inputKey.
    if ((key = GameCanvas.pendingKey) == 0) {
     key = Actor.inputKey;
    }
    // Codes 1, 2, 5 and 6 give directions 2, 4, 6 and 8; 8 fires; the digit characters '1'..'9'
    // give directions 1..9 directly; 42 is consumed with no effect.
    switch (key) {
     case 1:
      dir = 2;
      break;
     case 2:
      dir = 4;
      break;
     case 5:
      dir = 6;
      break;
     case 6:
      dir = 8;
      break;
     case 8:
      fire = true;
      break;
     case 42:
      break;
     case 48:
      Actor.bonusTimer = 0;
      Actor.aiming = false;
      // Cycles to the next slot with ammo and wraps to 0. Example: weapon 0 with ammo {1,0,3}
      // skips slot 1 and lands on 2, with type 3.
      this.weapon++;
      while (this.weapon < 3 && this.ammo[this.weapon] <= 0) {
       this.weapon++;
      }
      if (this.weapon >= 3) {
       this.weapon = 0;
      }
      this.type = 1 + this.weapon;
      Actor.inputKey = 0;
      break;
     default:
      if (key > 48 && key <= 57) {
       dir = key - 48;
      }
      break;
    }
    // With the default size of 15×10 this is 90+7+5=102; the cursor stays inside a diamond of this
    // Manhattan radius around the body centre.
    final int aimRadius = Actor.weaponRange[2] + this.width / 2 + this.height / 2;
    if (Actor.aiming) {
     if (dir > 0) {
      // Each press moves the cursor 5 pixels. A horizontal move past the diamond pins x and puts y
      // on the edge on the same side, a vertical move does the reverse, and a diagonal move past
      // it is dropped.
      int nextX = this.targetX + ((dir - 1) % 3 - 1) * 5;
      int nextY = this.targetY + ((dir - 1) / 3 - 1) * 5;
      if (Math.abs(nextX - this.posX - this.width / 2) + Math.abs(nextY - this.posY + this.height / 2) <= aimRadius) {
       this.targetX = nextX;
       this.targetY = nextY;
      } else if (dir != 2 && dir != 8) {
       if (dir == 4 || dir == 6) {
        if (nextX < this.posX + this.width / 2 - aimRadius) {
         nextX = this.posX + this.width / 2 - aimRadius;
        } else if (nextX > this.posX + this.width / 2 + aimRadius) {
         nextX = this.posX + this.width / 2 + aimRadius;
        }
        // Example: centre (100,50), cursor (200,48), press 6: nextX 205 is clamped to 202, and y
        // becomes 50-(102-102)=50.
        final int clampedY = this.posY - this.height / 2 + ((nextY < this.posY - this.height / 2) ? -1 : 1) * (aimRadius - Math.abs(nextX - this.posX - this.width / 2));
        this.targetX = nextX;
        this.targetY = clampedY;
       }
      } else {
       if (nextY < this.posY - this.height / 2 - aimRadius) {
        nextY = this.posY - this.height / 2 - aimRadius;
       } else if (nextY > this.posY - this.height / 2 + aimRadius) {
        nextY = this.posY - this.height / 2 + aimRadius;
       }
       this.targetX = this.posX + this.width / 2 + ((nextX < this.posX + this.width / 2) ? -1 : 1) * (aimRadius - Math.abs(nextY - this.posY + this.height / 2));
       this.targetY = nextY;
      }
      // The cursor is then held inside the level width and the visible field.
      if (this.targetX < 0) {
       this.targetX = 0;
      } else if (this.targetX >= GameCanvas.levelWidth) {
       this.targetX = GameCanvas.levelWidth;
      }
      if (this.targetY < GameCanvas.cameraY) {
       this.targetY = GameCanvas.cameraY;
      } else if (this.targetY > GameCanvas.cameraY + GameCanvas.fieldHeight) {
       this.targetY = GameCanvas.cameraY + GameCanvas.fieldHeight;
      }
     }
     // Aiming never walks; fire leaves aiming with fire still set, so the shot goes to the cursor.
     dir = -1;
     if (fire) {
      Actor.aiming = false;
      Actor.inputKey = 0;
     }
    } else if (fire && this.weapon == 2) {
     // Fire with weapon 2 starts the cursor aimRadius-2 along the facing, with diagonals halved. In
     // game mode 0 this enters aiming instead of firing.
     this.targetX = this.posX + this.width / 2 + (aimRadius - 2) * ((this.facing - 1) % 3 - 1) / (1 + this.facing % 2);
     this.targetY = this.posY - this.height / 2 + (aimRadius - 2) * ((this.facing - 1) / 3 - 1) / (1 + this.facing % 2);
     if (this.targetX < 0) {
      this.targetX = 0;
     } else if (this.targetX >= GameCanvas.levelWidth) {
      this.targetX = GameCanvas.levelWidth;
     }
     if (this.targetY < GameCanvas.cameraY) {
      this.targetY = GameCanvas.cameraY;
     } else if (this.targetY > GameCanvas.cameraY + GameCanvas.fieldHeight) {
      this.targetY = GameCanvas.cameraY + GameCanvas.fieldHeight;
     }
     if (GameCanvas.gameMode == 0) {
      Actor.aiming = true;
      fire = false;
     }
     Actor.inputKey = 0;
    }
    // While aiming, facing follows the cursor's larger axis.
    if (Actor.aiming) {
     final int dx = this.targetX - this.posX - this.width / 2;
     final int dy = this.targetY - this.posY + this.height / 2;
     if (Math.abs(dy) > Math.abs(dx)) {
      if (dy > 0) {
       this.facing = 8;
      } else {
       this.facing = 2;
      }
     } else if (dx > 0) {
      this.facing = 6;
     } else {
      this.facing = 4;
     }
    }
    // Weapon 0 fires by itself during a combo or a burst.
    if (!fire && this.weapon == 0 && (Actor.comboTimer > 0 || Actor.bonusTimer > 0) && (GameCanvas.screenState == 20 || GameCanvas.screenState == 21)) {
     fire = true;
    }
   }
  }
  int anim = -1;
  // For eight-way types the direction minus its centre gap gives walk animations 8..15; for
  // example, direction 6 gives 12.
  if (dir > 0) {
   this.facing = dir;
   if (Actor.shapeTable[this.baseIndex] == 8) {
    if (dir >= 6) {
     dir -= 2;
    } else {
     --dir;
    }
    anim = 8 + dir;
   } else if (Actor.shapeTable[this.baseIndex] == 2) {
    if (dir == 4) {
     anim = 2;
    }
    if (dir == 6) {
     anim = 3;
    }
   } else if (Actor.shapeTable[this.baseIndex] == 1 && dir > 0) {
    anim = 1;
   }
  }
  // Types 9 and up go through a wreck countdown here instead of dying at once, and the method
  // returns before any animation.
  if (this.health <= 0) {
   if (this.type >= 9) {
    --this.health;
    // A type 10 unit throws out one falling body at health -2, -5, -8 and so on while it still
    // holds children.
    if (this.type == 10 && this.childCount > 0 && Math.abs(this.health) % 3 == 2 && (GameCanvas.screenState == 20 || GameCanvas.screenState == 21)) {
     final Actor body;
     (body = new Actor()).initProjectile(this.posX + this.width / 2, this.posY + this.height / 2, 15, -1);
     body.frame = 116;
     body.velX = 5;
     body.anchor = 33;
     body.velY = 18;
     GameCanvas.addSprite(body, 2);
     --this.childCount;
    }
    this.pushNeighbors();
    if (this.health < -20) {
     this.onKilled();
    }
    return;
   }
   // Other units are marked killed at once, and the death effect depends on type and hitType.
   this.onKilled();
   // Type 6 explodes with radius 15 and a blast state 8, then is removed.
   if (this.type == 6) {
    this.explode(15);
    final Actor blast;
    (blast = new Actor()).initProjectile(this.posX + this.width / 2, this.posY, 0, 8);
    blast.anchor = 33;
    GameCanvas.addSprite(blast, 2);
    this.dead = true;
   } else if (this.hitType == 3 && GameCanvas.randomInt(2) == 0) {
    Actor debris = new Actor();
    final int bodyFrame = Actor.frameData[this.baseIndex][this.animId][this.frame * 3];
    debris.initProjectile(this.posX + 3 + Actor.frameOffsets[this.baseIndex][bodyFrame][0], this.posY, 14 - Actor.frameOffsets[this.baseIndex][bodyFrame][1] - GameCanvas.getImageHeight(Actor.frameBase[this.baseIndex] + bodyFrame), -1);
    debris.velX = -5;
    debris.frame = Actor.frameBase[this.baseIndex] + bodyFrame;
    debris.anchor = 36;
    debris.velY = 10;
    GameCanvas.addSprite(debris, 2);
    int slot;
    // Maps facing to overlay slot: up (1..3) to 0, 4 to 3, 6 to 1, down to 2; render and
    // computeAttackPoint use the same order.
    if (this.facing < 4) {
     slot = 0;
    } else if (this.facing == 4) {
     slot = 3;
    } else if (this.facing == 6) {
     slot = 1;
    } else {
     slot = 2;
    }
    debris = new Actor();
    debris.initProjectile(this.posX + 3 + Actor.frameOffsets[this.type][slot][0], this.posY, 14 - Actor.frameOffsets[this.type][slot][1], -1);
    debris.velX = 5;
    debris.frame = Actor.frameBase[this.type] + slot;
    debris.anchor = 36;
    debris.velY = 10;
    GameCanvas.addSprite(debris, 2);
   } else if (this.hitType != 0 && this.hitType != 3) {
    Actor debris;
    (debris = new Actor()).initProjectile(this.posX + this.width / 2, this.posY, 0, -1);
    debris.velX = ((this.hitDirection == 4) ? -5 : 5);
    if (this.type == 7) {
     debris.frame = 117;
     debris.velX = -5;
    } else if (this.type == 5) {
     debris.frame = 116;
     debris.velX = 5;
    } else {
     debris.frame = 115;
    }
    debris.anchor = 33;
    debris.velY = 18;
    GameCanvas.addSprite(debris, 2);
   } else {
    // Plain deaths play animation 16 and spawn the drop state once; units without a non-empty
    // animation 16 stop here.
    anim = 16;
    if (this.animId != 16 && Actor.dropFrame[this.type] >= 0) {
     Actor drop;
     (drop = new Actor()).initProjectile(this.posX + this.width / 2, this.posY, 0, Actor.dropFrame[this.type]);
     drop.anchor = 33;
     GameCanvas.addSprite(drop, 2);
    }
    if (16 >= Actor.frameData[this.baseIndex].length || Actor.frameData[this.baseIndex][16] == null || Actor.frameData[this.baseIndex][16].length <= 0) {
     return;
    }
   }
  }
  // Once animation 16 starts, it is kept.
  if (this.animId == 16) {
   anim = this.animId;
  }
  // With no walk, eight-way types show idle animation 0..7 for their facing; for example, facing 8
  // gives 6.
  if (anim == -1) {
   if (Actor.shapeTable[this.baseIndex] == 8) {
    if (this.facing < 6) {
     anim = this.facing - 1;
    } else {
     anim = this.facing - 2;
    }
   } else {
    anim = 0;
   }
  }
  // An animation the type does not have leaves the current one running only if the unit was hit.
  if (anim >= Actor.frameData[this.baseIndex].length) {
   anim = -1;
  }
  // Staying in the same animation advances a frame and moves by that frame's dx,dy through
  // tryMoveTo, so blocked moves are refused. A new animation restarts at frame 0 without moving.
  if (anim >= 0 || this.hitDirection >= 0) {
   if (anim == this.animId) {
    this.frame++;
    if (this.frame >= Actor.frameData[this.baseIndex][this.animId].length / 3) {
     this.frame = 0;
    }
    this.tryMoveTo(this.posX + Actor.frameData[this.baseIndex][this.animId][this.frame * 3 + 1], this.posY + Actor.frameData[this.baseIndex][this.animId][this.frame * 3 + 2], this.width, this.height, false);
   } else if (anim >= 0) {
    this.frame = 0;
   } else {
    anim = this.animId;
   }
   this.animId = anim;
  }
  // Four-facing types turn diagonals to 2 (for 1 and 3) or 8 (for 7 and 9); single-facing types
  // always face 8.
  if (Actor.shapeTable[this.type] == 4 && this.facing % 2 == 1) {
   if (this.facing < 4) {
    this.facing = 2;
   } else {
    this.facing = 8;
   }
  } else if (Actor.shapeTable[this.type] == 1) {
   this.facing = 8;
  }
  this.pose = 0;
  if (fire && this.type != 6) {
   final int delay = Actor.attackDelay[this.weapon];
   final int[] point;
   // Fires once more than attackDelay frames have passed; weapon 0, with delay 1, fires at most
   // every second frame.
   if ((this.attackTimer < 0 || this.attackTimer > delay) && (point = this.computeAttackPoint()) != null) {
    this.attackTimer = 0;
    this.pose = 1;
    // The player first tries a melee strike (weapon 3, range 10). A hit replaces the shot and
    // keeps the melee sprite for 10 frames via meleeTime.
    if (this == Actor.player) {
     final int weapon = this.weapon;
     this.weapon = 3;
     this.type = 4;
     final Actor target = this.findTarget(point, Actor.weaponRange[this.weapon], false);
     this.weapon = weapon;
     if (target != null) {
      Actor.meleeTime = GameCanvas.frameCount;
      return;
     }
     if (Actor.bonusTimer <= 0 && (GameCanvas.screenState == 20 || GameCanvas.screenState == 21) && this.weapon == 0) {
      Actor.bonusTimer = 3;
     }
     this.type = 1 + this.weapon;
     if (Actor.bonusTimer > 0) {
      --Actor.bonusTimer;
     }
    }
    // Weapon 1 makes no alert or sound here; the blast in findTarget alerts on its own.
    if (this.weapon != 1) {
     alertNearby(point[0], point[1]);
     if (this.weapon == 5) {
      GameCanvas.playEffect(2);
     } else {
      GameCanvas.playEffect(this.weapon);
     }
    }
    // Weapons 0, 1 and 3 resolve at once along a ray; weapons 2 and 5 launch a homing shot. The
    // player's shot flies to the cursor, and a unit's shot flies one range ahead along its facing.
    if (this.weapon != 2 && this.weapon != 5) {
     this.findTarget(point, Actor.weaponRange[this.weapon], false);
    } else {
     Actor shot;
     (shot = new Actor()).targetX = ((Actor.player == this) ? this.targetX : (point[0] + Actor.weaponRange[this.weapon] * ((this.facing - 1) % 3 - 1)));
     shot.targetY = ((Actor.player == this) ? this.targetY : (point[1] + Actor.weaponRange[this.weapon] * ((this.facing - 1) / 3 - 1)));
     if (this.type == 9) {
      shot.initProjectile(point[0] - 4, point[1] + 11, point[2], 1);
     } else {
      shot.initProjectile(point[0], point[1], point[2], 1);
     }
     shot.anchor = 3;
     shot.remaining = Actor.weaponRange[this.weapon];
     shot.weapon = this.weapon;
     GameCanvas.addSprite(shot, 2);
    }
    // The player spends ammo for weapons 1, 2 and 5. An empty slot drops to lower weapons and
    // types in step, for example weapon 2 to 0 and type 3 to 1 when slot 1 is empty.
    if (this == Actor.player && this.weapon != 0 && this.weapon != 3) {
     --this.ammo[this.weapon];
     while (this.weapon > 0 && this.ammo[this.weapon] <= 0) {
      this.weapon--;
      this.type--;
     }
    }
   }
  }
 }
  
 /**
  * Returns {x, y, altitude, facing} for the muzzle. Four-facing types read offset columns 2 and 3
  * of overlay frames 4..7, which are the pose-1 frames render draws while firing; other types use
  * frame 1.
  */
 private final int[] computeAttackPoint() {
  int overlay;
  if (Actor.shapeTable[this.type] == 4) {
   if (this.facing < 4) {
    overlay = 4;
   } else if (this.facing == 4) {
    overlay = 7;
   } else if (this.facing == 6) {
    overlay = 5;
   } else {
    overlay = 6;
   }
  } else {
   overlay = 1;
  }
  // Side facings fire from the middle of the box height, with the offset raising altitude; other
  // facings shift y instead and keep altitude 14.
  if (Actor.shapeTable[this.type] == 4 && (this.facing == 4 || this.facing == 6)) {
   return new int[] { this.posX + 3 + Actor.frameOffsets[this.type][overlay][2], this.posY - this.height / 2, 14 + Actor.frameOffsets[this.type][overlay][3] - this.height / 2, this.facing };
  }
  return new int[] { this.posX + 3 + Actor.frameOffsets[this.type][overlay][2], this.posY - Actor.frameOffsets[this.type][overlay][3], 14, this.facing };
 }
  
 /**
  * Marks the unit dead; scoring and combo only happen in screen states 20 and 21, and a player
  * death starts fadeTimer at 0.
  */
 private final void onKilled() {
  this.dead = true;
  if (GameCanvas.screenState != 20 && GameCanvas.screenState != 21) {
   return;
  }
  if (this != GameCanvas.player) {
   // Kills less than 20 ticks apart raise comboCount up to 10, and a later kill restarts it at 1.
   if (Actor.killGap < 20) {
    if (Actor.comboCount < 10) {
     Actor.comboCount++;
    }
   } else {
    Actor.comboCount = 1;
   }
   Actor.killGap = 0;
   GameCanvas.levelCount[this.type - 5]++;
   // From the third kill on, score is multiplied by comboCount-1, for example 25·difficulty 2·3 =
   // 150 at combo 4. An "x3"-style counter then floats for 10 steps.
   if (Actor.comboCount >= 3) {
    if (Actor.comboCount == 3) {
     Actor.lastHitTime = GameCanvas.frameCount;
    }
    Actor.comboTimer = 20;
    GameCanvas.addScore(Actor.points[this.type] * GameCanvas.difficulty * Math.min(Actor.comboCount - 1, 10));
    Actor combo;
    (combo = new Actor()).initProjectile(this.posX + this.width / 2, this.posY - this.height / 2, 20, -2);
    combo.frame = Math.min(Actor.comboCount - 1, 10);
    combo.health = 10;
    GameCanvas.addSprite(combo, 2);
    return;
   }
   GameCanvas.addScore(Actor.points[this.type] * GameCanvas.difficulty);
   return;
  }
  if (GameCanvas.fadeTimer < 0) {
   GameCanvas.fadeTimer = 0;
  }
 }
  
 /**
  * Plays a sound by size, shakes the screen, leaves crater object 6 and wakes units. Each group 3
  * and 4 actor whose box comes within radius is hit with weaponDamage of this.weapon, which
  * replaces any pending damage rather than adding to it.
  */
 private final void explode(final int radius) {
  if (radius < 20) {
   GameCanvas.playSound(1);
  } else {
   GameCanvas.playSound(4);
  }
  GameCanvas.shakeScreen();
  final int centerX = this.posX + this.width / 2;
  final int centerY = this.posY - this.height / 2;
  Actor crater;
  (crater = new Actor()).initStatic(centerX - GameCanvas.getImageWidth(125) / 2, centerY + GameCanvas.getImageHeight(125) / 2, 6);
  GameCanvas.addSprite(crater, 0);
  final int radiusSq = radius * radius;
  alertNearby(centerX, centerY);
  for (int g = 4; g >= 3; g--) {
   if (Actor.groups[g] != null) {
    for (int k = 0; k < Actor.groups[g].length && Actor.groups[g][k] != null; k++) {
     final Actor other = Actor.groups[g][k];
     // Uses distance from the centre to the box edge, with vertical gaps stretched by scaleCoord.
     // Example: gaps 10 and 6 give 100+9² = 181 < 225, a hit at radius 15.
     final int dx = Math.max(0, Math.abs(other.posX + other.width / 2 - centerX) - other.width / 2);
     final int dy = scaleCoord(Math.max(0, Math.abs(other.posY - other.height / 2 - centerY) - other.height / 2));
     if (dx * dx + dy * dy < radiusSq) {
      other.pendingDamage = Actor.weaponDamage[this.weapon];
      other.hitType = 4;
      if (other.posX + other.width / 2 > centerX) {
       other.hitDirection = 6;
      } else {
       other.hitDirection = 4;
      }
     }
    }
   }
  }
 }
  
 /**
  * Deals 1 damage of hitType 4 to each actor overlapping this box grown by 5 pixels: any group 4
  * actor but the player, and group 3 actors of types 1, 3 or 20.
  */
 public final void pushNeighbors() {
  if (this.type == 22) {
   GameCanvas.playEffect(1);
  } else {
   GameCanvas.playEffect(4);
  }
  GameCanvas.shakeScreen();
  GameCanvas.shakeTicks = Math.max(1, GameCanvas.shakeTicks);
  for (int g = 4; g >= 3; g--) {
   if (Actor.groups[g] != null) {
    for (int k = 0; k < Actor.groups[g].length && Actor.groups[g][k] != null; k++) {
     final Actor other;
     if ((other = Actor.groups[g][k]) != Actor.player && (g != 3 || other.type == 3 || other.type == 1 || other.type == 20) && other.posX < this.posX + this.width + 5
       && other.posX + other.width > this.posX - 5 && other.posY > this.posY - this.height - 5 && other.posY - other.height < this.posY + 5) {
      other.pendingDamage = 1;
      other.hitType = 4;
      if (other.posX + other.width / 2 > this.posX + this.width / 2) {
       other.hitDirection = 6;
      } else {
       other.hitDirection = 4;
      }
     }
    }
   }
  }
 }
  
 /**
  * Casts a ray of length range from origin {x, y, altitude, dir} through groups 4 then 3 and
  * returns the nearest actor it crosses. With probeOnly it only reports; otherwise it applies the
  * weapon's effect.
  */
 private final Actor findTarget(final int[] origin, int range, final boolean probeOnly) {
  if (GameCanvas.screenState != 20 && GameCanvas.screenState != 21) {
   return null;
  }
  Actor found = null;
  final int x = origin[0];
  final int y = origin[1];
  final int dir = origin[3];
  // The player's rays get 10 extra pixels of sideways tolerance against group 4 only; the margin
  // drops to 0 when the scan reaches group 3.
  int margin = this == Actor.player ? 10 : 0;
  // The default hit point is the ray end, with diagonals halved: range 90 in direction 9 ends 45
  // right and 45 down.
  int hitX = x + range * ((dir - 1) % 3 - 1) / (1 + dir % 2);
  int hitY = y + range * ((dir - 1) / 3 - 1) / (1 + dir % 2);
  for (int g = 4; g >= 3; g--) {
   if (Actor.groups[g] != null) {
    if (g == 3) {
     margin = 0;
    }
    for (int k = 0; k < Actor.groups[g].length && Actor.groups[g][k] != null; k++) {
     final Actor other;
     if ((other = Actor.groups[g][k]) != this && (other.kind != 1 || other.type != 7)) {
      if (dir == 2) {
       if (x >= other.posX - margin && x < other.posX + other.width + margin && y >= other.posY - other.height && y - range < other.posY) {
        // Each hit shrinks range to its distance, so later candidates must be closer and the
        // nearest one wins.
        range = y - other.posY;
        found = other;
        hitY = other.posY;
       }
      } else if (dir == 8) {
       if (x >= other.posX - margin && x < other.posX + other.width + margin && y < other.posY && y + range > other.posY - other.height) {
        range = other.posY - other.height - y;
        found = other;
        hitY = other.posY - other.height;
       }
      } else if (dir == 6) {
       if (y <= other.posY + margin && y > other.posY - other.height - margin && x < other.posX + other.width && x + range > other.posX) {
        range = other.posX - x;
        found = other;
        hitX = other.posX;
       }
      } else if (dir == 4) {
       if (y <= other.posY + margin && y > other.posY - other.height - margin && x - range < other.posX + other.width && x >= other.posX) {
        range = x - other.posX - other.width;
        found = other;
        hitX = other.posX + other.width;
       }
      } else if (dir == 1) {
       // Diagonal rays measure Manhattan distance to the nearest box corner.
       if (x >= other.posX && y > other.posY - other.height
         && Math.max(x - other.posX - other.width, 0) + Math.max(y - other.posY, 0) < range) {
        range = Math.max(x - other.posX - other.width, 0) + Math.max(y - other.posY, 0);
        found = other;
        hitX = Math.min(other.posX + other.width, x);
        hitY = Math.min(other.posY, y);
       }
      } else if (dir == 3) {
       if (x < other.posX + other.width && y > other.posY - other.height
         && Math.max(other.posX - x, 0) + Math.max(y - other.posY, 0) < range) {
        range = Math.max(other.posX - x, 0) + Math.max(y - other.posY, 0);
        found = other;
        hitX = Math.max(other.posX, x);
        hitY = Math.min(other.posY, y);
       }
      } else if (dir == 7) {
       if (x >= other.posX && y <= other.posY
         && Math.max(x - other.posX - other.width, 0) + Math.max(other.posY - other.height - y, 0) < range) {
        range = Math.max(x - other.posX - other.width, 0) + Math.max(other.posY - other.height - y, 0);
        found = other;
        hitX = Math.min(other.posX + other.width, x);
        hitY = Math.max(other.posY - other.height, y);
       }
      } else if (dir == 9 && x < other.posX + other.width && y <= other.posY
        && Math.max(other.posX - x, 0) + Math.max(other.posY - other.height - y, 0) < range) {
       range = Math.max(other.posX - x, 0) + Math.max(other.posY - other.height - y, 0);
       found = other;
       hitX = Math.max(other.posX, x);
       hitY = Math.max(other.posY - other.height, y);
      }
     }
    }
   }
  }
  if (probeOnly) {
   return found;
  }
  // Melee only lands on ground units of type 7 or below; otherwise it reports null so the player
  // fires normally.
  if (this.weapon == 3 && (found == null || found.kind != 0 || found.type > 7)) {
   return null;
  }
  // Weapon 1 always blasts with radius 12 at the hit point or the ray end.
  if (this.weapon == 1) {
   Actor blast;
   (blast = new Actor()).initProjectile(hitX, hitY, 0, 12);
   blast.anchor = 33;
   GameCanvas.addSprite(blast, 2);
   blast.weapon = 1;
   blast.explode(12);
  }
  // A homing shot that hits moves to the hit point, explodes with radius 30 and becomes burst -6.
  // Weapons 0 and 3 add direct damage instead.
  if (found != null) {
   if (this.weapon != 0 && this.weapon != 3) {
    if (this.weapon == 2 || this.weapon == 5) {
     this.posX = hitX;
     this.posY = hitY;
     this.altitude = 0;
     this.explode(30);
     this.type = -6;
     this.anchor = 33;
    }
   } else {
    found.pendingDamage += Actor.weaponDamage[this.weapon];
    found.hitDirection = dir;
    if (this.weapon == 0) {
     alertNearby(found.posX, found.posY);
    }
   }
   found.hitType = this.weapon;
  }
  // For the player's weapons 0 and 1, the cursor jumps above the target hit, or to the ray end,
  // and hintTick is set 4 frames ahead.
  if (this == Actor.player && this.weapon != 2 && this.weapon != 3 && this.weapon != 5) {
   if (found != null) {
    Actor.player.targetX = found.posX + found.width / 2;
    Actor.player.targetY = found.posY - found.height / 2 - GameCanvas.getImageHeight(86) / 2 - 10;
   } else {
    Actor.player.targetX = hitX;
    Actor.player.targetY = hitY;
   }
   GameCanvas.hintTick = GameCanvas.frameCount + 4;
  }
  return found;
 }
  
 /**
  * Moves this box to (x,y), clamping to the level and pushing out of one overlap. It returns false
  * and leaves the position unchanged if that is not enough. With probeOnly it only tests, fails on
  * any clamp or overlap and ignores the player.
  */
 public final boolean tryMoveTo(int x, int y, final int width, final int height, final boolean probeOnly) {
  if (GameCanvas.screenState != 20 && GameCanvas.screenState != 21) {
   this.posX = x;
   this.posY = y;
   return true;
  }
  final Actor[] nearby = new Actor[20];
  int count = 0;
  // doubled center coordinates of the requested box
  int centerX2 = 2 * x + width;
  int centerY2 = 2 * y - height;
  int adjusted = 0;
  if (x < 0) {
   if (probeOnly) {
    return false;
   }
   adjusted++;
   x = 0;
  }
  if (x + width > GameCanvas.levelWidth) {
   if (probeOnly) {
    return false;
   }
   adjusted++;
   x = GameCanvas.levelWidth - width;
  }
  // The top limit sits 15 pixels below cameraMinY; the player's bottom limit is the visible field.
  final int top = GameCanvas.cameraMinY + 15;
  if (y - height + 1 < top) {
   if (probeOnly) {
    return false;
   }
   adjusted++;
   y = top + height - 1;
  }
  int bottom = GameCanvas.levelHeight;
  if (this == Actor.player) {
   bottom = Math.min(GameCanvas.cameraY + GameCanvas.fieldHeight, bottom);
  }
  if (y >= bottom) {
   if (probeOnly) {
    return false;
   }
   adjusted++;
   y = bottom - 1;
  }
  for (int g = Actor.groups.length - 1; g >= 3; g--) {
   if (Actor.groups[g] != null) {
    for (int k = 0; k < Actor.groups[g].length && Actor.groups[g][k] != null; k++) {
     final Actor other;
     final int gap;
     // Actors closer than 30 doubled pixels, up to 19, are kept for the re-check after a push.
     if ((other = Actor.groups[g][k]) != this && (other != Actor.player || !probeOnly) && (gap = Math.max(Math.abs(centerX2 - other.posX * 2 - other.width)
       - width - other.width, Math.abs(centerY2 - other.posY * 2 + other.height) - height - other.height)) < 30 && count < nearby.length - 1) {
      nearby[count] = Actor.groups[g][k];
      count++;
      if (gap < 0) {
       if (probeOnly && (this.kind != 0 || this.type <= 7 || other != Actor.player)) {
        return false;
       }
       // Touching static type 7 hurts a ground unit by 1, and a unit of type 9 or above hurts the
       // player by 1 on contact.
       if (this.kind == 0 && other.kind == 1 && other.type == 7) {
        this.pendingDamage++;
       }
       if (this.kind == 0 && this.type >= 9 && other == Actor.player && !probeOnly) {
        Actor.player.pendingDamage++;
        Actor.player.hitType = 0;
       }
       // Only one correction is allowed, so a clamp plus an overlap, or two overlaps, fail.
       if (adjusted != 0) {
        return false;
       }
       adjusted++;
       final int dx = centerX2 - other.posX * 2 - other.width;
       final int dy = centerY2 - other.posY * 2 + other.height;
       // The push goes along the axis with the smaller overlap: left or right of the other box, or
       // above or below it.
       if (Math.abs(dx) - width - other.width >= Math.abs(dy) - height - other.height) {
        if (dx <= 0) {
         x = other.posX - width;
        } else {
         x = other.posX + other.width;
        }
        centerX2 = 2 * x + width;
       } else {
        if (dy <= 0) {
         y = other.posY - other.height;
        } else {
         y = other.posY + height;
        }
        centerY2 = 2 * y - height;
       }
      }
     }
    }
   }
  }
  if (probeOnly) {
   return true;
  }
  // After a correction, the new box must stay in bounds and clear of every nearby actor.
  if (adjusted > 0) {
   if (x < 0 || x + width > GameCanvas.levelWidth || y - height + 1 < top || y >= bottom) {
    return false;
   }
   for (int k = 0; k < nearby.length && nearby[k] != null; k++) {
    final Actor other = nearby[k];
    if (Math.max(Math.abs(centerX2 - other.posX * 2 - other.width) - width - other.width,
      Math.abs(centerY2 - other.posY * 2 + other.height) - height - other.height) < 0) {
     return false;
    }
   }
  }
  this.posX = x;
  this.posY = y;
  this.width = width;
  this.height = height;
  // The player collects any pickup it touches; a type 12 pickup is set off by any mover.
  if (Actor.groups[1] != null) {
   for (int k = 0; k < Actor.groups[1].length && Actor.groups[1][k] != null; k++) {
    final Actor item = Actor.groups[1][k];
    if ((this == Actor.player || item.type == 12) && Math.max(Math.abs(centerX2 - item.posX * 2 - item.width) - width - item.width,
      Math.abs(centerY2 - item.posY * 2 + item.height) - height - item.height) < 0) {
     item.applyPickup();
    }
   }
  }
  return true;
 }
  
 /**
  * Does nothing while the player has no health. Type 8 heals 10 up to the maximum, types 9 and 10
  * give ammo for slots 1 and 2, type 12 explodes, and types 23 and 24 give 1000 points with a
  * label.
  */
 private final void applyPickup() {
  if (Actor.player.health <= 0) {
   return;
  }
  this.dead = true;
  int ammoSlot = -1;
  switch (this.type) {
   case 8:
    Actor.player.health = Math.min(Actor.player.health + 10, Actor.maxHealth[Actor.player.type]);
    break;
   case 9:
    ammoSlot = 1;
    break;
   case 10:
    ammoSlot = 2;
    break;
   case 12: {
    this.weapon = 2;
    this.explode(15);
    Actor blast;
    (blast = new Actor()).initProjectile(this.posX, this.posY - this.height / 2, 0, 8);
    blast.anchor = 33;
    GameCanvas.addSprite(blast, 2);
    break;
   }
   case 23:
   case 24: {
    GameCanvas.addScore(1000);
    GameCanvas.playSound(3);
    Actor label;
    (label = new Actor()).initProjectile(Actor.player.posX + Actor.player.width / 2, Actor.player.posY - Actor.player.height / 2, 40, -4);
    label.health = 10;
    GameCanvas.addSprite(label, 2);
    break;
   }
   default:
    break;
  }
  if (ammoSlot >= 0) {
   // Picking up a higher slot that was empty switches to it and ends any burst.
   if (ammoSlot > Actor.player.weapon && Actor.player.ammo[ammoSlot] == 0) {
    Actor.player.weapon = ammoSlot;
    Actor.player.type = 1 + ammoSlot;
    Actor.bonusTimer = 0;
   }
   if (ammoSlot == 1) {
    Actor.player.ammo[ammoSlot] = Math.min(Actor.player.ammo[ammoSlot] + 8, 24);
    return;
   }
   Actor.player.ammo[ammoSlot] = Math.min(Actor.player.ammo[ammoSlot] + 4, 12);
  }
 }
  
 /**
  * Returns {direction, fire} for a non-player ground unit; a unit that decides to attack stands
  * still for that think.
  */
 private final int[] chooseAction() {
  if (Actor.player.dead) {
   return new int[] { -1, 0 };
  }
  int dir = -1;
  int attack = 0;
  // Type 10 keeps moving left while a 5-pixel step is free; when blocked, it releases its children
  // one at a time, 20 thinks apart.
  if (this.type == 10) {
   if (this.childCount < 0) {
    return new int[] { -1, 0 };
   }
   if (this.tryMoveTo(this.posX - 5, this.posY, this.width, this.height, true)) {
    return new int[] { 4, 0 };
   }
   if (this.childCount > 0) {
    if (this.spawnCooldown <= 0) {
     Actor child;
     (child = new Actor()).initGround(this.posX + this.width, this.posY, 5);
     if (child.tryMoveTo(this.posX + this.width, this.posY, child.width, child.height, false)) {
      this.childCount--;
      this.spawnCooldown = 20;
      GameCanvas.addSprite(child, 4);
     }
    } else {
     this.spawnCooldown--;
    }
   }
   return new int[] { -1, 0 };
  }
  // A sleeping unit of type 7 or below wanders in a random direction one time in 50, and 5 means
  // stay; then it checks whether it wakes.
  if (!this.awake) {
   if (this.type <= 7 && GameCanvas.randomInt(50) == 0 && (dir = 1 + GameCanvas.randomInt(9)) == 5) {
    dir = -1;
   }
   this.updateAwake();
   return new int[] { dir, 0 };
  }
  int dx = Actor.player.posX + Actor.player.width / 2 - this.posX - this.width / 2;
  int dy = Actor.player.posY - Actor.player.height / 2 - this.posY + this.height / 2;
  int animDir = -1;
  // Recovers the current walk direction from animId 8..15, skipping the centre: 12 gives 6.
  if (this.animId >= 8 && this.animId < 8 + Actor.shapeTable[this.baseIndex] && (animDir = 1 + this.animId - 8) > 4) {
   animDir++;
  }
  if (this.type != 6) {
   if (this.type == 9) {
    Actor.weaponRange[this.weapon] = 90;
   }
   // Phases: at 10 one warm-up think; from 9 to 0 each think whose probe ray reaches the player
   // fires and counts down; then 30 retreat thinks before resetting to 10.
   if (this.thinkTimer >= 0) {
    if (this.thinkTimer == 10) {
     this.thinkTimer--;
     animDir = -1;
    } else if (this.findTarget(this.computeAttackPoint(), Actor.weaponRange[this.weapon], true) == Actor.player) {
     attack = 1;
     this.thinkTimer--;
    }
   } else {
    // retreat phase: move away from the player until the timer wraps
    animDir = -1;
    dx = -dx;
    dy = -dy;
    this.thinkTimer--;
    if (this.thinkTimer < -30) {
     this.thinkTimer = 10;
    }
   }
  } else if (Math.abs(dx) + Math.abs(dy) < (this.width + this.height + Actor.player.width + Actor.player.height) / 2 + 3) {
   this.pendingDamage = 1;
   this.hitType = 0;
  }
  // Scores for directions 2, 4, 6 and 8: 2 means toward the player, 1 keeps the current heading
  // when already close, 0 is neutral, and negative values mean away.
  final int[] preference = new int[10];
  for (int k = 1; k < 10; k += 2) {
   preference[k] = -1;
  }
  int stepX;
  if (dx < -3) {
   stepX = -2;
  } else if (dx > 3) {
   stepX = 2;
  } else {
   stepX = 0;
  }
  if (animDir > 0 && Actor.shapeTable[this.baseIndex] != 2 && (animDir - 1) % 3 - 1 != 0 && stepX != 2 * ((animDir - 1) % 3 - 1)) {
   stepX = (animDir - 1) % 3 - 1;
  }
  if (stepX != 0) {
   preference[4] = -stepX;
   preference[6] = stepX;
  }
  // Two-variant types only score horizontal moves.
  if (Actor.shapeTable[this.baseIndex] != 2) {
   int stepY;
   if (dy < -3) {
    stepY = -2;
   } else if (dy > 3) {
    stepY = 2;
   } else {
    stepY = 0;
   }
   if (animDir > 0 && (animDir - 1) / 3 - 1 != 0 && stepY != 2 * ((animDir - 1) / 3 - 1)) {
    stepY = (animDir - 1) / 3 - 1;
   }
   if (stepY != 0) {
    preference[2] = -stepY;
    preference[8] = stepY;
   }
  }
  // Every toward-move that probes free is combined, for example 6 and 8 give 9. With none, a free
  // heading move is tried, then a neutral one. A blocked combination falls back to the current
  // heading or the first free toward-move.
  if (attack == 0) {
   dir = 5;
   for (int k = 2; k < 9; k += 2) {
    if (preference[k] == 2) {
     if (!this.tryMoveTo(this.posX + 5 * ((k - 1) % 3 - 1), this.posY + 5 * ((k - 1) / 3 - 1), this.width, this.height, true)) {
      preference[k] = -1;
     } else {
      dir += k - 5;
     }
    }
   }
   if (dir == 5 && Actor.shapeTable[this.baseIndex] != 2) {
    for (dir = 2; dir <= 8
      && (preference[dir] != 1 || !this.tryMoveTo(this.posX + 5 * ((dir - 1) % 3 - 1), this.posY + 5 * ((dir - 1) / 3 - 1), this.width, this.height, true)); dir += 2) {
    }
    if (dir > 8) {
     for (dir = 2; dir <= 8
       && (preference[dir] != 0 || !this.tryMoveTo(this.posX + 5 * ((dir - 1) % 3 - 1), this.posY + 5 * ((dir - 1) / 3 - 1), this.width, this.height, true)); dir += 2) {
     }
    }
   } else if (!this.tryMoveTo(this.posX + 5 * ((dir - 1) % 3 - 1), this.posY + 5 * ((dir - 1) / 3 - 1), this.width, this.height, true)) {
    if (animDir >= 0 && preference[animDir] == 2) {
     dir = animDir;
    } else {
     for (dir = 2; preference[dir] != 2; dir += 2) {
     }
    }
   }
  }
  // Staying put, or loops that found nothing, give no move.
  if (dir > 9 || dir == 5) {
   dir = -1;
  }
  // Type 7 holds fire while thinkTimer is above 6 + the difficulty, so it takes fewer shots per
  // phase.
  if (attack != 0 && this.type == 7 && this.thinkTimer > 6 + GameCanvas.saveData[2]) {
   attack = 0;
  }
  return new int[] { dir, attack };
 }
  
 /**
  * In game mode 1, and for type 6, units are always awake. Otherwise a unit wakes only within
  * Manhattan distance 100 of the player and with the player on the side it faces.
  */
 private final void updateAwake() {
  if (GameCanvas.gameMode == 1 || this.type == 6) {
   this.awake = true;
  }
  if (this.awake) {
   return;
  }
  if (Math.abs(this.posX + this.width / 2 - Actor.player.posX - Actor.player.width / 2) + Math.abs(this.posY - this.height / 2 - Actor.player.posY + Actor.player.height / 2) > 100) {
   return;
  }
  if (this.facing < 4) {
   this.awake = Actor.player.posY < this.posY;
   return;
  }
  if (this.facing == 4) {
   this.awake = Actor.player.posX < this.posX;
   return;
  }
  if (this.facing == 6) {
   this.awake = Actor.player.posX > this.posX;
   return;
  }
  this.awake = Actor.player.posY > this.posY;
 }
  
 /**
  * Except in game mode 1, wakes every group 4 actor and the group 3 types 4 and 5 that spawn
  * units.
  */
 private static final void alertNearby(final int x, final int y) {
  if (GameCanvas.gameMode == 1) {
   return;
  }
  if (Actor.groups[4] != null) {
   for (int k = 0; k < Actor.groups[4].length && Actor.groups[4][k] != null; k++) {
    Actor.groups[4][k].awake = true;
   }
  }
  if (Actor.groups[3] != null) {
   for (int k = 0; k < Actor.groups[3].length && Actor.groups[3][k] != null; k++) {
    if (Actor.groups[3][k].type == 5 || Actor.groups[3][k].type == 4) {
     Actor.groups[3][k].awake = true;
    }
   }
  }
 }
  
  /**
   * Moves a directional shot (types 0..7) toward its target. Type plus 1, or plus 2 from 4 on,
   * gives the grid direction without the centre.
   */
  private final void moveToTarget() {
   if (this.type >= 0 && this.type < 8) {
    final int dir = this.type + ((this.type < 4) ? 1 : 2);
    // If the next step's ray hits something, findTarget has already exploded the shot into -6, and
    // later calls skip it.
    if (this.findTarget(new int[] { this.posX, this.posY, this.altitude, dir }, Math.min(this.remaining, this.moveSpeed), false) == null) {
     final int distance;
     if ((distance = Math.abs(this.targetX - this.posX) + Math.abs(this.targetY - this.posY)) <= this.moveSpeed) {
      this.posX = this.targetX;
      this.posY = this.targetY;
      this.altitude = 0;
      this.remaining = 0;
     } else {
      // Moves moveSpeed along each axis in proportion, for example 30·5/70 = 2 and 40·5/70 = 2
      // toward a target (30,40) away, and lowers altitude the same way.
      this.posX += (this.targetX - this.posX) * this.moveSpeed / distance;
      this.posY += (this.targetY - this.posY) * this.moveSpeed / distance;
      this.altitude -= this.altitude * this.moveSpeed / Math.min(distance, this.remaining);
      this.remaining -= this.moveSpeed;
     }
     if (this.remaining <= 0) {
      this.explode(30);
      this.type = -6;
      this.altitude = 0;
      this.anchor = 33;
     }
    }
    ++this.moveSpeed;
   }
  }
  
  private final void updateSpecial() {
   // Awake, undamaged spawner types 4 and 5 release up to 5 ground units of type 5, 70 steps
   // apart. Each appears 46 pixels in, just below the spawner's bottom edge, if that spot is free.
   if ((this.type == 5 || this.type == 4) && this.childCount < 5 && this.awake && this.health > 0 && this.spawnCooldown <= 0) {
	Actor actor;
    (actor = new Actor()).initGround(this.posX, this.posY, 5);
    final int spawnX = this.posX + 46 - actor.width / 2;
    if (actor.tryMoveTo(spawnX, this.posY + actor.height, actor.width, actor.height, true)) {
     actor.posX = spawnX;
     actor.posY = this.posY + actor.height;
     ++this.childCount;
     this.spawnCooldown = 70;
     GameCanvas.addSprite(actor, 4);
    }
   }
   // Type 11 explodes as soon as anything records a hit on it.
   if (this.type == 11 && this.hitDirection > 0) {
    this.dead = true;
    this.weapon = 2;
    this.explode(15);
    final Actor blast;
    (blast = new Actor()).initProjectile(this.posX + this.width / 2, this.posY - this.height / 2, 0, 8);
    blast.anchor = 33;
    GameCanvas.addSprite(blast, 2);
   }
   // Types 23 and 24 swap every 5 frames, offset by x, and show a label every 50 frames.
   if (this.type == 23 || this.type == 24) {
    this.type = 23 + (this.posX + GameCanvas.frameCount) / 5 % 2;
    if (GameCanvas.frameCount % 50 == 0) {
	 final Actor label;
	 (label = new Actor()).initProjectile(this.posX + this.width / 2, this.posY - this.height / 2, 40, -3);
	 label.health = 5;
	 GameCanvas.addSprite(label, 2);
    }
   }
  }
  
  /**
   * inputKey is static, so the held key is shared; thinkGround reads it when no pendingKey is
   * waiting.
   */
  public final void setInput(final int key) {
   Actor.inputKey = key;
  }
  
  public final void clearInput() {
   Actor.inputKey = 0;
  }
  
  /**
   * Draws by kind at the camera offset; debug mode draws only the collision box and the outline
   * height.
   */
  public final void render(final Graphics graphics) {
   if (this.dead) {
    return;
   }
   if (Actor.debugDraw) {
    graphics.setColor(0);
    graphics.drawLine(this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, this.posX + this.width - 1 - GameCanvas.cameraX, this.posY - GameCanvas.cameraY);
    graphics.drawLine(this.posX - GameCanvas.cameraX, this.posY - this.height - GameCanvas.cameraY, this.posX + this.width - 1 - GameCanvas.cameraX, this.posY - this.height - GameCanvas.cameraY);
    graphics.drawLine(this.posX - GameCanvas.cameraX, this.posY - this.height - this.outlineHeight - GameCanvas.cameraY, this.posX + this.width - 1 - GameCanvas.cameraX, this.posY - this.height - this.outlineHeight - GameCanvas.cameraY);
    graphics.drawLine(this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, this.posX - GameCanvas.cameraX, this.posY - this.height - this.outlineHeight - GameCanvas.cameraY);
    graphics.drawLine(this.posX + this.width - 1 - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, this.posX + this.width - 1 - GameCanvas.cameraX, this.posY - this.height - this.outlineHeight - GameCanvas.cameraY);
    return;
   }
   // The body frame comes from the animation; standalone types are drawn bottom-aligned, others
   // top-aligned with drawFrame's offsets.
   if (this.kind == 0) {
    if (Actor.kindTable[this.baseIndex] == 2) {
     drawFrame(graphics, this.baseIndex, Actor.frameData[this.baseIndex][this.animId][this.frame * 3], this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, 36);
    } else {
     drawFrame(graphics, this.baseIndex, Actor.frameData[this.baseIndex][this.animId][this.frame * 3], this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, 20);
    }
	int drawX = this.posX - GameCanvas.cameraX;
	int drawY = this.posY - GameCanvas.cameraY;
	if (Actor.kindTable[this.baseIndex] != 2) {
	 // Recent contact hits jitter the overlay, and types below 5 bob one pixel every 4 frames.
	 if (this.flashTime > GameCanvas.frameCount - 2 && this.hitType == 0 && this.type != 9) {
	  drawX += GameCanvas.randomInt(2);
	  drawY += GameCanvas.frameCount % 2;
	 }
	 if (this.type < 5 && GameCanvas.frameCount / 4 % 2 == 0) {
	  ++drawY;
	 }
	 int slot = this.facing;
	 if (Actor.shapeTable[this.type] == 4) {
	  if (slot < 4) {
	   slot = 0;
	  } else if (slot == 4) {
	   slot = 3;
	  } else if (slot == 6) {
	   slot = 1;
	  } else {
	   slot = 2;
	  }
	 } else {
	  slot = 0;
	 }
	 // The overlay frame is pose·variants+slot, so pose 1 shows the firing frames 4..7 of
	 // four-facing types.
	 drawFrame(graphics, this.type, this.pose * Actor.shapeTable[this.type] + slot, drawX, drawY, 36);	
    }
	if (this.type == 9) {
	 GameCanvas.drawImage(graphics, 82 - (this.posX % 3 + 3) % 3, drawX + 7, drawY, 36);
	}
	if (this.type == 10 && this.posX % 3 != 0) {
	 final int phase;
	 if ((phase = Math.abs(this.posX) % 3) != 0) {
	 GameCanvas.drawImage(graphics, 159 - phase % 3, drawX + 3, drawY, 36);
	 GameCanvas.drawImage(graphics, 159 - phase % 3, drawX + 43, drawY, 36);
	 GameCanvas.drawImage(graphics, 159 - phase % 3, drawX + 55, drawY, 36);
	 }
	}	
    final int x = this.posX - GameCanvas.cameraX;
    final int y = this.posY - GameCanvas.cameraY;
    // Combo text floats one pixel higher per frame for 20 frames and switches to a large bold font
    // after 10. It is drawn twice, offset by one pixel, centred above with HCENTER|BOTTOM.
    if (this == Actor.player && this.health > 0 && Actor.comboTimer > 0 && (GameCanvas.screenState == 21 || GameCanvas.screenState == 20) && Actor.lastHitTime + 20 > GameCanvas.frameCount) {
     if (GameCanvas.screenState == 21) {
      if (Actor.lastHitTime + 10 < GameCanvas.frameCount) {
       graphics.setFont(Font.getFont(0, 1, 16));
      }
      graphics.setColor(GameCanvas.alertColors[GameCanvas.colorIndex]);
      graphics.drawString(GameCanvas.getString(15), x + this.width / 2 + 1, y - GameCanvas.frameCount + Actor.lastHitTime - 30, 33);
      graphics.setColor(GameCanvas.textColors[GameCanvas.colorIndex]);
      graphics.drawString(GameCanvas.getString(15), x + this.width / 2, y - GameCanvas.frameCount + Actor.lastHitTime - 30, 33);
      graphics.setFont(GameCanvas.smallFont);
     } else if (GameCanvas.screenState == 20) {
      if (Actor.lastHitTime + 10 < GameCanvas.frameCount) {
       graphics.setFont(Font.getFont(0, 1, 16));
      }
      graphics.setColor(GameCanvas.alertColors[GameCanvas.colorIndex]);
      graphics.drawString(GameCanvas.getString(15), x + this.width / 2 + 1, y - GameCanvas.frameCount + Actor.lastHitTime - this.altitude - GameCanvas.cameraY + 1 - 30, 33);
      graphics.setColor(GameCanvas.textColors[GameCanvas.colorIndex]);
      graphics.drawString(GameCanvas.getString(15), x + this.width / 2, y - GameCanvas.frameCount + Actor.lastHitTime - this.altitude - GameCanvas.cameraY - 30, 33);
      graphics.setFont(GameCanvas.smallFont);
     }
    }
    if (this.type > 7 && this.flashTime > GameCanvas.frameCount - 2 && this.hitDirection > 0 && this.hitDirection < 4 && this.hitType == 0) {
     graphics.setColor(16755370);
     graphics.fillRect(x + this.width / 4 + GameCanvas.randomInt(this.width / 2), y - 30 - GameCanvas.randomInt(8), 2, 2);
    }
   } else if (this.kind == 1) {
    if (this.type == 25) {
     return;
    }
    // Type 25 is not drawn and type 26 uses image 144. A damageable object with pending damage is
    // drawn one pixel higher.
    if (this.type == 26) {
     GameCanvas.drawImage(graphics, 144, this.posX - GameCanvas.cameraX - ((Actor.unitStats[this.type] == null) ? 0 : Actor.unitStats[this.type][0]), this.posY - GameCanvas.cameraY - ((Actor.unitStats[this.type] != null && Actor.unitStats[this.type][3] != this.type && this.pendingDamage != 0) ? 1 : 0), 36);
    } else {
     GameCanvas.drawImage(graphics, 119 + this.type, this.posX - GameCanvas.cameraX - ((Actor.unitStats[this.type] == null) ? 0 : Actor.unitStats[this.type][0]), this.posY - GameCanvas.cameraY - ((Actor.unitStats[this.type] != null && Actor.unitStats[this.type][3] != this.type && this.pendingDamage != 0) ? 1 : 0), 36);
    }
    if (this.type == 12 && GameCanvas.frameCount / 4 % 2 == 0) {
     graphics.setColor(16711680);
     graphics.fillRect(this.posX - GameCanvas.cameraX + 4, this.posY - GameCanvas.cameraY - 6, 3, 1);
    }
   } else if (this.kind == 2) {
    // Debris below ground is clipped at its ground line, so it sinks out of view.
    if (this.type == -1) {
     if (this.altitude < 0) {
      final int clipX = graphics.getClipX();
      final int clipY = graphics.getClipY();
      final int clipWidth = graphics.getClipWidth();
      final int clipHeight = graphics.getClipHeight();
      graphics.clipRect(0, 0, 128, this.posY - GameCanvas.cameraY);
      GameCanvas.drawImage(graphics, this.frame, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY, this.anchor);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
     } else {
      GameCanvas.drawImage(graphics, this.frame, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY, this.anchor);
     }
    } else if (this.type == -2) {
     // Labels change colour as their lifetime drops below 6, then below 3.
     if (this.health < 3) {
      graphics.setColor(16711680);
     } else if (this.health < 6) {
      graphics.setColor(5570560);
     } else {
      graphics.setColor(0);
     }
     graphics.drawString("x" + this.frame, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY, 33);
    } else if (this.type == -4 || this.type == -3) {
     if (this.health < 3) {
      graphics.setColor(16711680);
     } else if (this.health < 6) {
      graphics.setColor(5570560);
     } else {
      graphics.setColor(0);
     }
     // Type -3 shows string 16 and type -4 shows string 17.
     graphics.drawString(GameCanvas.getString(16 - this.type - 3), this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY, 33);
    } else if (this.type == -6) {
     for (int i = 2; i >= 1; --i) {
      final int frame = 12 + this.frame - 2 * i;
      if (this.frame - 2 * Math.abs(i) >= 0 && this.frame - 2 * Math.abs(i) < 4) {
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY - i * 12, 3);
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX - i * 12 * 72 / 100, this.posY - this.altitude - GameCanvas.cameraY - i * 12 * 72 / 100, 3);
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX + i * 12 * 72 / 100, this.posY - this.altitude - GameCanvas.cameraY - i * 12 * 72 / 100, 3);
      }
     }
     for (int j = 2; j >= -2; --j) {
      final int frame = 12 + this.frame - 2 * Math.abs(j);
      if (this.frame - 2 * Math.abs(j) >= 0 && this.frame - 2 * Math.abs(j) < 4) {
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX + j * 12, this.posY - this.altitude - GameCanvas.cameraY, 3);
      }
     }
     for (int k = 1; k <= 2; ++k) {
      final int frame = 12 + this.frame - 2 * k;
      if (this.frame - 2 * Math.abs(k) >= 0 && this.frame - 2 * Math.abs(k) < 4) {
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX - k * 12 * 72 / 100, this.posY - this.altitude - GameCanvas.cameraY + k * 12 * 72 / 100, 3);
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX + k * 12 * 72 / 100, this.posY - this.altitude - GameCanvas.cameraY + k * 12 * 72 / 100, 3);
       GameCanvas.drawImage(graphics, 87 + frame, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY + k * 12, 3);
      }
     }
    } else {
     GameCanvas.drawImage(graphics, 87 + this.type, this.posX - GameCanvas.cameraX, this.posY - this.altitude - GameCanvas.cameraY, this.anchor);
    }
   }
   // Crumbling objects and units draw debris pieces on a 17-pixel grid; the piece value grows with
   // |health| and falls off with distance from the middle.
   if ((this.kind == 1 || this.kind == 0) && this.health < 0) {
    final int imageHeight = (this.kind == 1) ? GameCanvas.getImageHeight(119 + this.type) : GameCanvas.getImageHeight(Actor.frameBase[this.baseIndex]);
    for (int row = imageHeight - 8; row >= 0; row -= 17) {
        for (int column = Math.max(0, this.width - 8); column >= 0; column -= 17) {
            final int piece;
            // Example: width 15, image height 20, health -8 gives 35; the cell at row 12, column 7
            // subtracts 2+0+1+0, giving piece 32 and image 99.
            if ((piece = (this.width + imageHeight) * this.health / -8 - Math.abs(row - imageHeight / 2) - Math.abs(column - this.width / 2) - column % 3 - row % 2) >= 0) {
                GameCanvas.drawImage(graphics, 99 + piece % 4, this.posX + column - GameCanvas.cameraX + (column + piece / 4) % 17 - 8, this.posY - row - GameCanvas.cameraY + (row + column + piece / 4) % 17 - 8, 3);
            }
        }
    }
   }
  }
  
  /**
   * Loads once from chunk 0: a type count, then for each type a frame count and signed bytes, 2
   * per frame for base types and 4 otherwise. Any read error silently ends loading with what was
   * built so far.
   */
  public static final void loadFrameOffsets() {
   if (Actor.frameOffsets != null) {
    return;
   }
   try {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.loadChunk(0)));
    Actor.frameOffsets = new int[dataInputStream.readByte()][][];
    for (int i = 0; i < Actor.frameOffsets.length; ++i) {
     Actor.frameOffsets[i] = new int[dataInputStream.readByte()][];
     for (int j = 0; j < Actor.frameOffsets[i].length; ++j) {
      int size;
      if (Actor.kindTable[i] == 0) {
       size = 2;
      } else {
       size = 4;
      }
      Actor.frameOffsets[i][j] = new int[size];
      for (int k = 0; k < Actor.frameOffsets[i][j].length; ++k) {
       Actor.frameOffsets[i][j][k] = dataInputStream.readByte();
      }
     }
    }
   } catch (Exception ex) {}
  }
  
  /**
   * Rows are [next, dx, dy, duration]. A row with negative next stores one more byte, in column 1,
   * and keeps duration 0, so that state ends on its first step.
   */
  public static final void loadStateTable() {
   if (Actor.stateTable != null) {
    return;
   }
   try {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.loadChunk(2)));
    Actor.stateTable = new int[28][];
    for (int i = 0; i < Actor.stateTable.length; ++i) {
     Actor.stateTable[i] = new int[4];
     Actor.stateTable[i][0] = dataInputStream.readByte();
     if (Actor.stateTable[i][0] >= 0) {
      for (int j = 1; j < 4; ++j) {
       Actor.stateTable[i][j] = dataInputStream.readByte();
      }
     } else {
      Actor.stateTable[i][1] = dataInputStream.readByte();
     }
    }
   } catch (Exception ex) {}
  }
  
  /**
   * A row length of 0 leaves that type's row null. Columns 0..3 are draw x offset, width, height
   * and successor type.
   */
  public static final void loadUnitStats() {
   if (Actor.unitStats != null) {
    return;
   }
   try {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.loadChunk(6)));
    Actor.unitStats = new int[dataInputStream.readByte()][];
    for (int i = 0; i < Actor.unitStats.length; ++i) {
     final int byte1;
     if ((byte1 = dataInputStream.readByte()) > 0) {
      Actor.unitStats[i] = new int[byte1];
      for (int j = 0; j < Actor.unitStats[i].length; ++j) {
       Actor.unitStats[i][j] = dataInputStream.readByte();
      }
     }
    }
   } catch (Exception ex) {}
  }
  
  /**
   * Per base type, then per animation: a length byte (0 leaves it null) followed by triplets of
   * image frame, dx and dy.
   */
  public static final void loadFrameData() {
   if (Actor.frameData != null) {
    return;
   }
   try {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Application.loadChunk(1)));
    Actor.frameData = new int[dataInputStream.readByte()][][];
    for (int i = 0; i < Actor.frameData.length; ++i) {
     Actor.frameData[i] = new int[dataInputStream.readByte()][];
     for (int j = 0; j < Actor.frameData[i].length; ++j) {
      final int byte1;
      if ((byte1 = dataInputStream.readByte()) > 0) {
       Actor.frameData[i][j] = new int[byte1];
       for (int k = 0; k < Actor.frameData[i][j].length; ++k) {
        Actor.frameData[i][j][k] = dataInputStream.readByte();
       }
      }
     }
    }
   } catch (Exception ex) {}
  }
  
  /**
   * One type byte encodes the actor. At 40 and above it is static; for ground units, 20 and up
   * sets the start-awake flag (kept only for types 5 and 7), and 10 and up means type 10 with
   * value-11 children. Example: 33 is awake, 13, type 10 with 2 children.
   */
  public final void readFrom(final DataInputStream dataInputStream) throws Exception {
	  this.type = dataInputStream.readByte();
	  if (this.type >= 40) {
	   this.kind = 1;
	   this.type -= 40;
	  } else {
	   this.kind = 0;
	  }
	  boolean awake = false;
	  if (this.kind == 0 && this.type >= 20) {
	   awake = true;
	   this.type -= 20;
	  }
	  int spawnCount = 0;
	  if (this.kind == 0 && this.type >= 10) {
	   spawnCount = this.type - 1 - 10;
	   this.type = 10;
	  }
	  // x is read as an unsigned byte; y comes from GameCanvas.nextSpawnY.
	  this.posX = (dataInputStream.readByte() & 0xFF);
	  this.posY = GameCanvas.nextSpawnY;
	  if (this.kind == 0) {
	   this.initGround(this.posX, this.posY, this.type);
	   if (this.type == 7 || this.type == 5) {
	    this.awake = awake;
	   }
	   if (this.kind == 0 && this.type == 10) {
	    this.childCount = spawnCount;
	   }
	   this.facing = 8;
	   return;
	  }
	  this.initStatic(this.posX, this.posY, this.type);	
	}
  
  /**
   * Stretches a vertical distance by 91/56, for example 56 to 91, before the radius test in
   * explode.
   */
  private static final int scaleCoord(final int distance) {
   return 91 * distance / 56;
  }
  
  /**
   * Quietly skips frames missing from frameOffsets. Non-standalone frames shift by (3, -14) plus
   * their table offset, and standalone frames use the table offset alone.
   */
  public static final void drawFrame(final Graphics graphics, final int base, final int frame, final int x, final int y, final int anchor) {
	   if (Actor.frameOffsets == null) {
		   return;
		   }
		   if (base >= Actor.frameOffsets.length) {
		   return;
		   }
		   if (frame >= Actor.frameOffsets[base].length) {
		   return;
		   }
		   if (Actor.kindTable[base] != 2) {
		   GameCanvas.drawImage(graphics, Actor.frameBase[base] + frame, x + 3 + Actor.frameOffsets[base][frame][0], y - 14 + Actor.frameOffsets[base][frame][1], anchor);
		  } else {
		   GameCanvas.drawImage(graphics, Actor.frameBase[base] + frame, x + Actor.frameOffsets[base][frame][0], y + Actor.frameOffsets[base][frame][1], anchor);
		  } 
  }

}
