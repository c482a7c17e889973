/*
 * Drives one animation over an AnimationData. setAnimation or playSequence picks a sequence by id
 * through the indices table, play starts timing, and each update call advances frameIndex once the
 * current frame's delay has passed, counting completed loops against repeatCount. draw passes the
 * selected sequence and frame to AnimationData.render along with the images that setImage caches
 * per frame id. The create* methods place stored boxes by anchor, scale and position. The listener
 * is checked in several places, but notifyMask is only ever set to 0x80, so only the pre-draw
 * callback can fire.
 */
package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Plays one action of a AnimationData: keeps the current sequence, frame index and timing, and fires
 * listener callbacks selected by notifyMask bits.
 */
public final class AnimationPlayer {
    /**
     * Parallel to images: setImage stores each image at the index where its id appears here.
     */
    short[] frameIds;
    AnimationData animData;      // 动画数据
    AnimationListener listener;           // 状态监听器
    int x, y;                       // 屏幕位置
    int anchor;                  // 锚点
    int scaleX=10000;                   // X缩放比例
    int scaleY=10000;                   // Y缩放比例
    boolean visible;                     // 是否可见
    int animIndex;                   // 当前动画序列索引
    /**
     * startTime is reset whenever a frame advances, so update measures each frame's delay from the
     * previous advance, not from play.
     */
    private int frameIndex, startTime;   // 当前帧索引和起始时间
    /**
     * A positive count is decremented once per full loop and reset() runs when it hits zero;
     * negative values never reach zero, so they loop without end.
     */
    int repeatCount = 1;             //重复次数
    boolean playing;                       // 播放状态标志
    private boolean paused;                      // 暂停标记
    private int loopMode;                // 循环模式
    private int lastFrame;               // 一轮播放结束时的帧
    private int pausedTime;              // 暂停时已播放的时间
    private int notifyMask;                  // 通知事件掩码
    Image[] images;         // 已加载的图片缓存
    Actor cache;
    AnimationPlayer() {
        visible = true;
    }
    
    // 根据帧ID设置对应的图片
    public final void setImage(int frameId,Image image) {
        int found=-1;
        int index = 0;
        while(true){
            if(index < this.frameIds.length ){
                if(this.frameIds[index] == frameId){
                    found = index;
                    break;             
                }          
                ++index;       
            }else{
                break;       
            }      
        }
        // Ids absent from frameIds are ignored and do not allocate the cache.
        index = found;
        if(found == -1){
        }else{
            if(index >= 0 && index < this.frameIds.length){
                // Allocated lazily on the first matching id, at the length of frameIds so indexes
                // line up.
                if(this.images == null){	
                    this.images = new Image[frameIds.length];
                }
                this.images[index] = image;
            }
        }
    }
    /**
     * Scans from the end and replaces only the last matching entry; an image cached at that index
     * stays there under the new id.
     */
    public final void replaceFrame(short from,short to) //替换帧ID
    {
        int i = frameIds.length;
        while (--i >= 0) {
            if(frameIds[i] == from)
            {
                frameIds[i] = to;
                break;
            }
        }
    }
    // 设置监听器，通知掩码固定为绘制前事件
    public final void setListener(AnimationListener listener,int eventMask) {
        this.listener = listener;
        notifyMask = 0x80;
    }
    
    /**
     * 返回当前帧的ID
     * */
    public final int getFrameId() {
        // getCurrentFrameIndex maps any invalid state to 0, so in that case this reads patch 0.
        int index = getCurrentFrameIndex();
        if(index == -1)
            return 0;
        else
            return animData.patches[getCurrentFrameIndex()].count;
    }
    
    /**
     * 切换到指定的动画序列
     * */
    public final void setAnimation(int sequenceId)
    {
        // An unknown id leaves animIndex unchanged, so the previous sequence stays selected;
        // frameIndex is not reset here.
        int index = indexOfSequence(sequenceId);
        if(index == -1)
        {
            return;
        }
        animIndex = index;
    }
    
    /**
     * Maps a sequence position back to its id through the same indices table that indexOfSequence
     * searches; positions out of range give -1.
     */
    public final int getSequenceId(int index) {
            if(index < 0 || index >= animData.indices.length)
            {
                return -1;
            }
            return animData.indices[index];
    }
    
    public final boolean containsSequence(int id) {
        int i = animData.indices.length;
        while (--i >= 0) {
            if(animData.indices[i] == id)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first position holding id, so a duplicate id resolves to the earliest entry.
     */
    public final int indexOfSequence(int id) {
        int length = animData.indices.length;
        for(int i=0; i<length; i++)
        {
            short _id = animData.indices[i];
            if(_id == id)
            {
                return i;
            }
        }
        return -1;
    }
    
    // 获取当前动画序列的帧数
    private int getFrameCount() {
        // The frames of the selected action are its pixelData entries, each a patch index read by
        // getCurrentFrameIndex.
        int c = animData.actions[animIndex].pixelData.length;
        return c;
    }
    
    /**
     * 返回当前帧对应的数据索引，无效时返回0
     * */
    private int getCurrentFrameIndex() {
        try {
            int result;
            if((animData == null) || (animData.actions == null) || (animIndex < 0) || (animIndex >= animData.actions.length) || (animData.actions[animIndex].pixelData == null) || (frameIndex < 0))
            {
                result = 0;
            }
            else
            {
                if(frameIndex >= animData.actions[animIndex].pixelData.length)
                {
                    result = 0;
                }
                else
                {
                    result = animData.actions[animIndex].pixelData[frameIndex];
                }
             }
            return result;
        } catch(Exception e) {
            MenuForm.logException("----------------\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u0438: ID \u041e\u0448\u0438\u0431\u043a\u0430-------------------------",null);
        }
        return 0;
    }
    
    public final void setFrameIndex(int frame)
    {
        // Out-of-range frames are ignored, not clamped; the bound comes from the currently
        // selected action, so when switching sequences this must run after setAnimation.
        if(frame < 0 || frame >= animData.actions[animIndex].pixelData.length)
        {
            return;
        }
        frameIndex = frame;
    }
    // 绘制动画帧到缓冲区
    public final void draw(RegionDrawer graphics) {
        draw(graphics, x, y);
    }

    // 带坐标偏移的绘制 - 核心渲染逻辑
    public final void draw(RegionDrawer graphics,int px, int py) {
    	// This pre-draw callback runs even while the player is hidden, because the visibility
    	// check comes after it.
    	if( listener != null && ( notifyMask & 0x80 ) != 0 )  {
                listener.onChanged();
        }
    	
        if( !visible )
        {
            return;
        }
        // Renders at px, py rather than the stored x, y, so only the one-argument overload follows
        // setPosition.
        animData.render(this, graphics, images, px, py, animIndex, frameIndex);
        if( listener != null && ( notifyMask & 0x100 ) != 0 ) {
            listener.onChanged();
        }
    }
    
    /**
     * 设置是否可见
     * */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if( listener != null && ( notifyMask & 0x40 ) != 0 ) {
            listener.onChanged();
        }
    }
    
    public final void setPosition(int x,int y) {
        this.x=x;
        this.y=y;
        if( listener != null && ( notifyMask & 0x20 ) != 0 ) {
            listener.onChanged();
        }
    }
    
    /**
     * When not paused, starts from frame 0 with loop mode 5 (bit 1: step forward; bit 4: land on
     * the last frame when stopping); it does nothing while already playing, with repeatCount 0, or
     * with no frames.
     */
    public final void play() {
        int loopFlag = 5;
        if( paused )
        {
            if( playing )
            {
                int currentTime = StreamUtil.currentTimeMillis();

                if( paused )
                {
                    pausedTime = currentTime - startTime;
                }
                else
                {
                    startTime = currentTime + pausedTime;
                }

                // 切换暂停状态
                paused = !paused;
                if( listener != null && ( notifyMask & 2 ) != 0 )
                {
                    listener.onChanged();
                }
            }
        }
        else
        {
            if( repeatCount == 0 || getFrameCount() <= 0 )
            {
                return;
            }
            if( playing )
            {
                return;
            }

            // 设置播放参数
            setFrameIndex( 0 );
            lastFrame = 0;
            loopMode = loopFlag;
            startTime = StreamUtil.currentTimeMillis();
            playing = true;
            if( listener != null && ( notifyMask & 1 ) != 0 )
            {
                listener.onChanged();
            }
        }
    }
    
    /**
     * 停止播放并重置状态
     * */
    public final void reset() {
        playing = false;
        paused = false;
        repeatCount = 1;
        if( listener != null && ( notifyMask & 4 ) != 0 ) {
            listener.onChanged();
        }
    }
    
    // 更新动画状态
    public final void update() {
        // The time is read before the state check but only used while playing and not paused.
        int currentTime = StreamUtil.currentTimeMillis();
        if( !playing || paused ) {
            return;
        }
        int elapsed = currentTime - startTime;
        // 获取当前帧动作数据
        FrameData frameData = animData.actions[animIndex];

        // 计算当前帧的延迟
        int loopDelay = 0;
        // Only actions with frameCount 1 use per-frame delays from offsets; for any other action
        // loopDelay stays 0 and every update advances one frame.
        if( frameData.frameCount == 1 ) {
            // 按帧延迟计时
            loopDelay += frameData.offsets[ frameIndex ];
        }

        // 帧时间已到，切换帧
        if( elapsed >= loopDelay ) {
            // Bit 1 steps forward with wrap-around and bit 2 steps backward. Example with 3 frames
            // going forward: frame 2 becomes (2+1)%3 = 0.
            if((loopMode & 1) != 0) {
                if( listener != null && ( notifyMask & 0x10 ) != 0 ) {
                    listener.onChanged();
                }
                frameIndex = (frameIndex + 1) % getFrameCount();
            }  else if( (loopMode & 2) != 0 ) {
                 if( frameIndex == 0 ) {
                    frameIndex = getFrameCount() - 1;
                 } else {
                    frameIndex--;
                 }
                 if( listener != null && ( notifyMask & 8 ) != 0 ) {
                    listener.onChanged();
                 }
            }
            // 播放完成检查
            if( frameIndex == lastFrame ) {
                if( repeatCount > 0 ) {
                    repeatCount--;
                }
                if( repeatCount == 0 ) {
                    reset();
                }
            }
            startTime = currentTime;
        }
        
        // After that stop, mode 5 has bit 4 set, so the example ends showing frame 2, the last
        // one; bit 8 would return to lastFrame and bit 16 would hide the player.
        if( !playing ) {
            if((loopMode & 8) != 0 ) {
                setFrameIndex( lastFrame );
            } else if( (loopMode & 4) != 0 ) {
                setFrameIndex( getFrameCount() - 1 );
            }
            if( (loopMode & 16) != 0 ) {
                setVisible( false );
            }
         }
    }
    
    /**
     * 当前帧包含的区域数量
     * */
    public final int getSequenceLength() {
        // Counts the boxes in the current frame's patch; createFrame accepts only indexes below
        // this number.
        return this.animData.patches[getCurrentFrameIndex()].boxes.length;
    }
    
    /**
     * Places the index-th box of the current frame on screen: anchor transform, then scale by
     * scaleX and scaleY, then move by x, y. Indexes out of range give null.
     */
    public final Rect createFrame(int index) {
        if(index >= 0 && index < this.getSequenceLength()){
            Rect region = new Rect(this.animData.patches[getCurrentFrameIndex()].boxes[index]);
            region.transform(this.anchor);
            region.scale(this.scaleX, this.scaleY);
            region.translate(this.x, this.y);
            return region;
        }else{
            return null;
        }
    }
    
    /**
     * Same placement steps as createFrame, but applied to the selected action's overall bounds
     * instead of one frame box.
     */
    public final Rect createCurrentFrame() {
        FrameData frameMap = this.animData.actions[this.animIndex];
        Rect region = new Rect(frameMap.bounds);
        region.transform(this.anchor);
        region.scale(this.scaleX, this.scaleY);
        region.translate(this.x, this.y);
        return region;
    }
    
    /**
     * Like createCurrentFrame but for any action found by id through AnimationData.getAction,
     * without changing the selection.
     */
    public final Rect createSpriteFor(int actionId) {
        FrameData frameMap = this.animData.getAction(actionId);
        Rect region = new Rect(frameMap.bounds);
        region.transform(this.anchor);
        region.scale(this.scaleX, this.scaleY);
        region.translate(this.x, this.y);
        return region;
    }
    
    /**
     * 播放指定序列并设置重复次数
     * */
    public final void playSequence(int sequenceId,int repeat) {
        // A sequenceId of -1 is ignored. Asking for the sequence already selected keeps any
        // running playback and only changes the repeat count; a different sequence is reset and
        // restarted from frame 0.
        if(sequenceId != -1){
            if(sequenceId == this.getSequenceId(this.animIndex)){
                if(!this.playing){
                    this.setFrameIndex(0);
                    this.repeatCount = repeat;
                    this.play();
                }else{
                    this.repeatCount = repeat;
                }
            }else{
                // This setFrameIndex(0) is checked against the old sequence's length; play() sets
                // frame 0 again after the switch.
                this.setFrameIndex(0);
                this.setAnimation(sequenceId);
                this.reset();
                this.repeatCount = repeat;
                this.play();
            }
        }
    }
}
