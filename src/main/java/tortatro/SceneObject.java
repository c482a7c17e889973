/*
 * Decorates an actor with an animated sprite that follows it. create builds the sprite from
 * GameManager.spriteSheet and records kind, flags, label and level. updatePosition then moves the
 * sprite onto owner, which must be set by the caller.
 */
package tortatro;

public final class SceneObject {

    int kind;
    private static AnimationData sheet;
    public AnimationPlayer sprite;
    public Actor owner;
    public String label;
    public short level;
    public int hp;
    public int maxHp;
    public byte flags;
    public int count;

    /**
     * The sheet is copied into a static on each construction. Without a sheet, sprite stays null
     * and create returns null.
     */
    private SceneObject() {
        if ((sheet = GameManager.spriteSheet) != null) {
            this.sprite = sheet.createState();
        }
    }

    public static SceneObject create(int kind, int animId, byte flags, String label, short level) {
        SceneObject obj = new SceneObject();
        if (obj.sprite != null) {
            // animId -1 hides the sprite. Any other id the sheet lacks falls back to sequence 0,
            // which is played with repeatCount -1.
            if (animId != -1) {
                obj.sprite.reset();
                obj.sprite.setFrameIndex(0);
                obj.sprite.setAnimation(
                        obj.sprite.containsSequence(animId) ? animId : 0);
                (obj.sprite).repeatCount = -1;
                obj.sprite.play();
            } else {
                obj.sprite.visible = false;
            }
            obj.kind = kind;
            obj.flags = flags;
            obj.label = label;
            obj.level = level;
            return obj;
        }
        return null;
    }

    public final void updatePosition() {
        if (this.owner == null) {
            return;
        }
        int[] center;
        Rect frame;
        // Uses the centre of the owner's default frame, else a point 20 pixels above its position;
        // an owner at (100, 200) with no frame gives (100, 180).
        if ((frame = this.owner.getDefaultFrame()) != null) {
            center = frame.center();
        } else {
            center = new int[]{this.owner.getX(), this.owner.getY() - 20};
        }
        // A casting tower or player shifts y by the top of overlaySprite's first frame.
        if ((this.owner.isTower() || this.owner.isPlayer()) && this.owner.isCasting) {
            center[1] += this.owner.overlaySprite.createFrame(0).top;
        }
        (this.sprite).x = center[0];
        (this.sprite).y = center[1];
    }
}
