/*
 * Holds placement and action data for one object, and count chooses the behaviour. For 1008,
 * findPlacement searches for a free spot beside an anchor actor and stores it in offsetX and
 * offsetY; applyLayout then moves the unit there. findPlacement must therefore run first. For
 * 1104, applyLayout queues an action on the second actor. info, when present, supplies the kind
 * and mana cost.
 */
package tortatro;

public final class ObjectLayout {
  public static byte type = 7;

  ItemLabel info;
  
  SkillData data;
  
  public int count = 0;
  public boolean visible = false;
  public long timestamp;

  private Actor owner;
  private int offsetX;
  private int offsetY;


  /**
   * info is created only for non-zero values; getKind, setKind and getManaCost throw
   * NullPointerException when it is null.
   */
  ObjectLayout(int value) {
    if (value != 0)
      this.info = new ItemLabel();
  }

  public static boolean isInRange(int value) {
    // True for 300 through 999 inclusive.
    if ((value >= 300) && (value < 1000)) {
      return true;
    }
    return false;
  }

  public final byte getKind()
  {
    return this.info.kind;
  }

  public final void setKind(byte kind)
  {
    this.info.kind = 1;
  }

  public final int getManaCost()
  {
    return this.info.count;
  }

  public final void applyLayout(Actor unit, Actor actor)
  {
    // Any other count does nothing; for 1008 the unit is also kept as owner.
    switch (this.count) {
    case 1008:
      this.owner = unit;
      this.owner.setX(this.offsetX);
      this.owner.setY(this.offsetY);
      break;
    // actor must be a ChaseActor, or the cast throws ClassCastException.
    case 1104:
      ((ChaseActor)actor).queueAction(unit, this.count);
    }
  }
  // Looks for a free spot for the unit next to the anchor; other counts need no placement
  public final boolean findPlacement(Actor unit, Actor anchor)
  {
    switch (this.count) {
    case 1008:
      // Half widths of the anchor's and the unit's current frames. Centres are spaced so the two
      // frames sit 15 pixels apart edge to edge.
      int i = anchor.sprite.createCurrentFrame().width() >> 1;
      int j = unit.sprite.createCurrentFrame().width() >> 1;

      // A unit at or to the right of its target tries spots left of the anchor. Example: anchor x
      // 100 with half widths 10 and 8 gives k = 67, and the farther m = 57, one more anchor half
      // width out.
      if (unit.getX() >= unit.target.getX()) {
        int k = anchor.getX() - i - j - 15;
        int m = anchor.getX() - (i << 1) - j - 15;
        // A spot counts only when both isPassable and checkCollision accept it, and the first
        // accepted spot wins.
        if ((unit.isPassable(k, anchor.getY())) && (unit.checkCollision(k, anchor.getY()))) {
          this.offsetX = k;
          this.offsetY = anchor.getY();
          return true;
        }
        if ((unit.isPassable(m, anchor.getY())) && (unit.checkCollision(m, anchor.getY()))) {
          this.offsetX = m;
          this.offsetY = anchor.getY();
          return true;
        }
        int n = anchor.sprite.createCurrentFrame().height() >> 1;
        int i1 = unit.sprite.createCurrentFrame().height() >> 1;
        // Vertical fallback: below the anchor when the unit is below its target, otherwise above,
        // with a 10-pixel gap between frames.
        if (unit.getY() > unit.target.getY()) {
          int i2 = anchor.getY() + n + i1 + 10;
          if ((unit.isPassable(anchor.getX(), i2)) && (unit.checkCollision(anchor.getX(), i2))) {
            this.offsetX = anchor.getX();
            this.offsetY = i2;
            return true;
          }
        } else if (unit.getY() <= unit.target.getY()) {
          int i3 = anchor.getY() - n - i1 - 10;
          if ((unit.isPassable(anchor.getX(), i3)) && (unit.checkCollision(anchor.getX(), i3))) {
            this.offsetX = anchor.getX();
            this.offsetY = i3;
            return true;
          }
        }
      } else {
        // Mirror case: the same two spots on the anchor's right side.
        int k = anchor.getX() + i + j + 15;
        int m = anchor.getX() + (i << 1) + j + 15;
        if ((unit.isPassable(k, anchor.getY())) && (unit.checkCollision(k, anchor.getY()))) {
          this.offsetX = k;
          this.offsetY = anchor.getY();
          return true;
        }
        if ((unit.isPassable(m, anchor.getY())) && (unit.checkCollision(m, anchor.getY()))) {
          this.offsetX = m;
          this.offsetY = anchor.getY();
          return true;
        }
        int n = anchor.sprite.createCurrentFrame().height() >> 1;
        int i1 = unit.sprite.createCurrentFrame().height() >> 1;
        if (unit.getY() > unit.target.getY()) {
          int i2 = anchor.getY() + n + i1 + 10;
          if ((unit.isPassable(anchor.getX(), i2)) && (unit.checkCollision(anchor.getX(), i2))) {
            this.offsetX = anchor.getX();
            this.offsetY = i2;
            return true;
          }
        } else if (unit.getY() <= unit.target.getY()) {
          int i3 = anchor.getY() - n - i1 - 10;
          if ((unit.isPassable(anchor.getX(), i3)) && (unit.checkCollision(anchor.getX(), i3))) {
            this.offsetX = anchor.getX();
            this.offsetY = i3;
            return true;
          }
        }
      }
      // No candidate fits, and offsetX and offsetY keep their earlier values.
      return false;
    default:
      return true;
    }
  }
}
