/*
 * Single callback that AnimationPlayer invokes on masked state events.
 */
package tortatro;

//动画监听器接口，定义动画播放状态变化回调
public interface AnimationListener {
        void onChanged();
}
