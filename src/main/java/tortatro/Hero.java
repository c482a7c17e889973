package tortatro;

/**
 * Hero record holding display texts, an animation player, rarity, level and its abilities.
 */
public final class Hero{
		int id; //ID
        String title; //名称
        String subtitle;
        AnimationPlayer player; //动画播放器 
        byte rarity; //品质
        String text1;
        String text2;
        String text3;
        String text4;
        int level; //等级
        int count; //数量
        int cost; //售价
        /**
         * Fixed twelve ability slots.
         */
        Ability[] items = new Ability[12];
        int[] slots;                //槽位
}
