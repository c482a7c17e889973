/*
 * Marks a world position with a label, an animation and a ten-slot item array; checkHit tests the
 * player's current frame against it in screen space using fixed box sizes.
 */
package tortatro;

public final class CollisionTrigger {
    String label;
    int x,y;// 在游戏世界中的位置坐标
    AnimationPlayer animator;
    Ability[] items = null;
    public CollisionTrigger(int x, int y, String label, AnimationPlayer animator){
        this.x = x;
        this.y = y;
        this.label = label;// 设置对象名称用于显示
        this.animator = animator;
        this.items = null;
        items = new Ability[10];// 创建包含10个元素的数组
    }
    
   
    //检测主角是否与该物体碰撞，碰撞时播放序列2
    public final boolean checkHit(){
        int heroLeft = GameManager.playerSprite.sprite.createCurrentFrame().left;
        int heroTop = GameManager.playerSprite.sprite.createCurrentFrame().top;
        int viewLeft = GameManager.viewLeft;
        int viewTop = GameManager.viewTop;
        int posX = this.x;
        int posY = this.y;
        int screenX = posX - viewLeft;
        int screenY = posY - viewTop;
        int heroWidth = 30;//主角宽度
        int heroHeight = 30;//主角高度
        int targetWidth = 50;//物体宽度
        int targetHeight = 50;//物体高度
        if(!GameUtil.inHitBox(heroLeft - viewLeft,heroTop - viewTop,screenX,screenY,heroWidth,heroHeight,targetWidth,targetHeight)){
            return false;
        }else{
            // A repeat count of -1 never reaches zero in AnimationPlayer.update, so sequence 2
            // loops until another sequence is played.
            this.animator.playSequence(2,-1);
            return true;
        }
    }
    
}
