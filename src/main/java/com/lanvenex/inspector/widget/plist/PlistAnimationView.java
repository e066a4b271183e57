/*
 * Plays a frame animation whose frames native code decodes from a plist file and a bitmap path.
 * Each frame is drawn into one shared ARGB bitmap that is scaled to the view's size. The work runs
 * on a per-view executor obtained from PlistTaskManager under a random UUID. An init runnable
 * loads the native handle, frame count and frame bitmap; a loop runnable renders frames and posts
 * redraws to the UI thread; a release runnable drops the native handle. The loop and onDraw hand
 * off through renderFinished, and stopAnimationFlag, isInitFinished and plistHandlerNativePtr
 * carry state across threads. Construction only queues initialisation, so startAnimation must be
 * called for playback.
 */
package com.lanvenex.inspector.widget.plist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvenex.inspector.R;
import com.lanvenex.inspector.utils.InspectLog;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class PlistAnimationView extends View {
	
	private static final String TAG = "PlistAnimationView";
    private Handler myHandler;
    /**
     * Native handle returned by nativeLoadPlistFile, where 0 means none. The init and release
     * runnables write it on the executor thread, and the loop reads it to detect that the native
     * data was released.
     */
    private volatile long plistHandlerNativePtr;
    /**
     * Target draw size, which onSizeChanged overwrites once the view is laid out.
     */
    private int mNWidth, mNHeight;
    private String myBitmapPath;
    private String plistFilePath;
    private Matrix matrixForBitmap;
    private DrawFilter drawFilter;
    private Paint paint;
    private Bitmap frameBitmap;
    
    private String uuid = "";
    /**
     * Total time in milliseconds for one pass over all frames; initPlistFile divides it by the
     * frame count to get interval.
     */
    private volatile int duration = 2000;
    /**
     * Milliseconds per frame, which the loop uses for its sleeps.
     */
    private int interval;
    private int framesAmount = 0;
    /**
     * Index of the next frame the loop will render; it wraps to 0 after the last frame.
     */
    private int indexFrameNow = 0;

    //动画开关标志
    private volatile boolean stopAnimationFlag = true;
    
    /**
     * Set only after the plist and bitmap both load. onDraw and the loop wait on it, and the
     * release runnable clears it.
     */
    private volatile boolean isInitFinished = false;
    /**
     * Handshake with the loop: onDraw sets it after each draw, and the loop clears it before
     * rendering the next frame, so frames are not produced faster than they are shown.
     */
    private volatile boolean renderFinished = false;
    /**
     * onDraw draws nothing until the first onSizeChanged has supplied a real size.
     */
    private boolean isSizeGet = false;
    
    /**
     * Number of passes to play; -1 means unlimited, and setLoopRepeatCount only accepts positive
     * values.
     */
    private int loopRepeatCount = -1;
    
    private PlistTaskExecutorService mThreadPool;
    
    /**
     * Sets up like a layout without attributes, so setAnimationResource can load the frames.
     */
    public PlistAnimationView(Context context) {
        this(context, null);
    }

    public PlistAnimationView(Context context, int height, int width, String bitmapPath, String plistPath, int duration) {
    	super(context);

    	// The UUID keys this view's executor in PlistTaskManager, and the init and release
    	// runnables look the executor up by it.
    	uuid = UUID.randomUUID().toString();
        mNHeight = height;
        mNWidth = width;
        myHandler = new Handler();
        matrixForBitmap = new Matrix();
        paint = new Paint();

        //拿取一个任务执行器
        mThreadPool = PlistTaskManager.getInstance().addTaskExecutor(uuid);
        if(mThreadPool == null)
        {
            InspectLog.e(TAG, "PlistAnimationView mThreadPool is null");
            // Without an executor no initialisation is queued, so isInitFinished stays false and
            // nothing is drawn.
            return;
        }
        
        //启动初始化任务
        mThreadPool.submit(new MyInitRunnable(this, bitmapPath, plistPath, duration));
    }
    
    public PlistAnimationView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlistAnimationView,defStyle, 0);
        int n = typedArray.getIndexCount();
        // Stays at the default of 2000 unless the duration attribute is present in the layout.
        int durationTemp = 2000;
        String bitmapPath = "";
        String plistFilePath = "";
        for(int i=0;i<n; i++) {
            int attr = typedArray.getIndex(i);
            switch(attr){
                case R.styleable.PlistAnimationView_animDuration:
                    durationTemp = typedArray.getInt(attr, 2000);
                    break;
                case R.styleable.PlistAnimationView_bitmapPath:
                    bitmapPath = typedArray.getString(attr);
                    break;
                case R.styleable.PlistAnimationView_plistPath:
                    plistFilePath = typedArray.getString(attr);
                    break;
                default:break;
            }
        }
        typedArray.recycle();
        
        uuid = UUID.randomUUID().toString();
        myHandler = new Handler();
        matrixForBitmap = new Matrix();
        paint = new Paint();

        mThreadPool = PlistTaskManager.getInstance().addTaskExecutor(uuid);
        if(mThreadPool == null)
        {
            InspectLog.e(TAG, "PlistAnimationView mThreadPool is null");
            return;
        }

        mThreadPool.submit(new MyInitRunnable(this, bitmapPath, plistFilePath, durationTemp));
    }
    
    public PlistAnimationView(Context context, AttributeSet attrs) {
        // Delegates to the styled constructor with a default style of 0.
        this(context, attrs, 0);
    }
    
    public void setAnimationResource(String bitmapPath, String plistPath, int duration)
    {
        InspectLog.i(TAG, "devuser debug plist setAnimationResource start");
        // Stops the running animation and queues release of the current native data. It then
        // queues initialisation with the new resources and asks for a restart; stopAnimation
        // inside recycle sets the flag that lets startAnimation submit a new loop.
        mThreadPool.ignoreRedundanceTask();

        recycle();

        mThreadPool.submit(new MyInitRunnable(this, bitmapPath, plistPath, duration));

        startAnimation();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInitFinished && !stopAnimationFlag && isSizeGet && frameBitmap != null && !frameBitmap.isRecycled()) {
            // A null drawFilter marks that the layer and scale matrix still need setting up. The
            // init runnable nulls it, so the first draw after each initialisation recomputes the
            // scale from the current frame bitmap.
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                canvas.setDrawFilter(drawFilter);
                canvas.drawColor(0);
                canvas.saveLayer(0, 0, mNWidth, mNHeight, null, Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG ); // 裁剪所要保存的图层
                // Example: a 200x100 view with a 100x50 frame bitmap gives a scale of 2 on both
                // axes.
                matrixForBitmap.setScale((float)mNWidth / (float)frameBitmap.getWidth(), (float)mNHeight / (float)frameBitmap.getHeight());
            }
            canvas.drawBitmap(frameBitmap, matrixForBitmap, paint);
        } else {
            Log.d(TAG, "Init Not Finished Yet or stopAnimationFlag true or bitmap already null or be recycled");
        }
        // Set even when nothing was drawn, so a loop waiting on a pending draw is released.
        renderFinished = true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
	    super.onSizeChanged(w, h, oldw, oldh);

	    mNWidth = w;
	    mNHeight = h;

	    // Recomputes the scale only after the first size is known and a frame bitmap exists;
	    // otherwise onDraw sets it up on its first draw.
	    if(isSizeGet && matrixForBitmap != null && frameBitmap != null)
	    {
	        matrixForBitmap.setScale((float)w / (float)frameBitmap.getWidth(), (float)mNHeight / (float)frameBitmap.getHeight());
	    }

	    isSizeGet = true;

	    InspectLog.i(TAG, "frame size get width:" + mNWidth + " height:" + mNHeight);
    }

	public void startAnimation() {
		InspectLog.i(TAG, "devuser debug plist startAnimation start " + toString());
		// The view is made visible even when a loop is already running.
		this.setVisibility(View.VISIBLE);
		//在没停掉前，不能resume动画
		if(!stopAnimationFlag) return;

		InspectLog.i(TAG, "devuser debug plist startAnimation submit MyLoopRunnable");
		// Submits a loop only when stopped. The loop itself clears stopAnimationFlag, so a second
		// call made before the first loop starts submits a loop that returns at once.
		if(mThreadPool != null)
		{
			mThreadPool.submit(new MyLoopRunnable(this));
		}
	}
	
	public void stopAnimation()
    {
		this.setVisibility(View.INVISIBLE);
		// The loop checks this flag on each pass and returns, and onDraw stops drawing frames.
		stopAnimationFlag = true;
	}

	public void setLoopRepeatCount(int count)
    {
	    if(count <= 0) return;

	    loopRepeatCount = count;
    }

    /**
     * Stops playback, then queues release of the handle held at this moment. The release runs on
     * the executor, not immediately.
     */
    private void recycle()
    {
        stopAnimation();

        if(mThreadPool != null)
        {
            mThreadPool.submit(new MyReleaseResourceRunnable(this, uuid, plistHandlerNativePtr));
        }
    }
    
    //初始化序列帧动画bitmap
    private boolean initFrameBitmap() {
        if(plistHandlerNativePtr != 0) {
            // Width and height come packed in one value as width * 10000 + height; for example,
            // 19201080 splits into 1920 and 1080. A result of 0 counts as failure.
            long releaseValue = nativeGetFrameSize(plistHandlerNativePtr);
            if(releaseValue == 0) {
                return false;
            }
            int frameWidth = (int) (releaseValue / 10000);
            int frameHeight = (int) (releaseValue % 10000);

            InspectLog.i(TAG, "initFrameBitmap frameWidth:" + frameWidth + " frameHeight:" + frameHeight);

            //初始化bitmap
            frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        }
        else {
            InspectLog.e(TAG, "plistHandler null can't create bitmap");
            return false;
        }

        return true;
    }
    
    //初始化序列帧plist仓库
    private boolean initPlistFile() {
        // On success it stores the native handle. A handle of 0 or a frame count of 0 makes the
        // method return false, and the init runnable then leaves isInitFinished false.
        plistHandlerNativePtr = nativeLoadPlistFile(plistFilePath, myBitmapPath);
        if (plistHandlerNativePtr == 0) {
            InspectLog.e(TAG, "LoadPlistFile failed");
            return false;
        }

        InspectLog.i(TAG, "LoadPlistFile ptr not null");
        if ((framesAmount = nativeGetFrameCount(plistHandlerNativePtr)) == 0) {
            InspectLog.e(TAG, "framesamout zero something must be wrong");
            return false;
        }
        // Example: a duration of 2000 ms with 40 frames gives 50 ms per frame.
        interval = duration / framesAmount;

        InspectLog.i(TAG, "DURATION : " + duration + " framesAmount : " + framesAmount);
        return true;
    }

    //调用native函数生成序列帧图片.需要注意调用native时会阻塞线程
    public static class MyInitRunnable extends TagRunnable
    {
        private WeakReference<PlistAnimationView> wRefInInitRunnable;
        private String bitmapPathForInit;
        private String plistPathForInit;
        private int durationForInit;

        /**
         * Holds the view weakly, so a queued init does not keep a discarded view alive, and run
         * returns quietly if the view has been collected.
         */
        public MyInitRunnable(PlistAnimationView ref, String bitmapPath, String plistPath, int duration)
        {
            super();
            setTag(TagRunnable.TAG_INIT);
            bitmapPathForInit = bitmapPath;
            plistPathForInit = plistPath;
            durationForInit =  duration;
            wRefInInitRunnable = new WeakReference<PlistAnimationView>(ref);
        }

        @Override
        public void run() {
            super.run();

            try {
                PlistAnimationView ref = wRefInInitRunnable.get();
                if (ref == null) {
                    return;
                }
                ref.myBitmapPath = bitmapPathForInit;
                ref.plistFilePath = plistPathForInit;
                ref.duration = durationForInit;

                InspectLog.i(TAG, "Init bitmapPath : " + bitmapPathForInit
                        + "plistFilePath : " + plistPathForInit + "duration : " + durationForInit);
                // Nulling the filter makes the next onDraw rebuild the layer and scale for the new
                // bitmap.
                ref.drawFilter = null;
                boolean successFlag = ref.initPlistFile() && ref.initFrameBitmap();
                if (successFlag) {
                    ref.isInitFinished = true;
                    PlistTaskExecutorService tempExecutor = PlistTaskManager.getInstance().getTaskExecutor(ref.uuid);
                    if(tempExecutor != null)
                    {
                        // Clearing the recycle sign re-arms the release runnable, so the newly
                        // loaded native data can be freed once.
                        tempExecutor.setRecycleSign(false);
                    }
                }
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }
    
    //循环runable,控制动画前进
    private static class MyLoopRunnable extends TagRunnable
    {
        private final WeakReference<PlistAnimationView> wRefInLoopRunnable;
        private final long trivalTimeAllowedRender = 10000; //ms
        private final long trivalTimeAllowedInit = 1000;//ms
        private long trivalLoopCountAllowedRender;
        private long trivalLoopCountAllowedInit;
        private long countRender = 0;
        private long countInit = 0;
        private int repeatCount = -1;
        private boolean isRepeatLimit = false;
        public MyLoopRunnable(PlistAnimationView ref)
        {
            super();
            setTag(TagRunnable.TAG_LOOP);
            wRefInLoopRunnable = new WeakReference<PlistAnimationView>(ref);
            // Snapshots the repeat count when the loop is created; later setLoopRepeatCount calls
            // affect only new loops.
            repeatCount = ref.loopRepeatCount;
            isRepeatLimit = repeatCount > 0;
        }

        @Override
        public void run()
        {
            super.run();

            InspectLog.i(TAG, "plist Loop runable start Thread; " +  Thread.currentThread().getId());
            PlistAnimationView ref = wRefInLoopRunnable.get();
            if(ref != null)
            {
                // Example with interval 50: the render wait limit is 10000 * 20 / 50 = 4000 checks
                // at 50 / 20 = 2 ms each, about 8 s; below 20 ms a check sleeps 1 ms. The init wait
                // limit is 1000 / 100 = 10 checks of 100 ms, about 1 s.
                trivalLoopCountAllowedRender =  trivalTimeAllowedRender * 20 / ref.interval;
                trivalLoopCountAllowedInit = trivalTimeAllowedInit / 100;
                //停止标志为true 不打开 则return,打开则设置标志为false,index清零.
                if (ref.stopAnimationFlag) {
                    ref.stopAnimationFlag = false;
                    ref.indexFrameNow = 0;
                } else return;
            }

            try {
                while (true) {
                    final PlistAnimationView refTemp = wRefInLoopRunnable.get();
                    // Re-reads the weak reference on each pass, so the loop ends once the view is
                    // collected or stopped.
                    if (refTemp == null || refTemp.stopAnimationFlag) return;

                    //如果还没初始化 则循环休眠-动态.
                    if (!refTemp.isInitFinished) {
                        if(countInit >= trivalLoopCountAllowedInit)
                        {
                            InspectLog.e(TAG, "init too long loop exit");
                            // stopAnimation changes visibility, so it is posted to the UI thread
                            // rather than called from the executor thread.
                            refTemp.myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refTemp.stopAnimation();
                                }
                            });
                            return;
                        }
                        else {
                            countInit++;
                        }
                        Thread.sleep(100);
                        continue;
                    }
                    else {
                        countInit = 0;
                    }

                    //如果上一帧没画完，要等待,留一段时间给手机刷新.
                    if (!refTemp.renderFinished) {
                        if(countRender >= trivalLoopCountAllowedRender)
                        {
                            InspectLog.e(TAG, "render too long loop exit");
                            refTemp.myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refTemp.stopAnimation();
                                }
                            });
                            return;
                        }
                        else {
                            countRender++;
                        }
                        Thread.sleep(Math.max(refTemp.interval / 20, 1));
                        continue;
                    }
                    else {
                        countRender = 0;
                    }
                    refTemp.renderFinished = false;
                    // Sleeps most of a frame interval, for example 45 ms when interval is 50,
                    // before rendering the next frame.
                    Thread.sleep(refTemp.interval * 9 / 10);

                    //在主线程post刷屏消息 会出现navtive标志已经被消除 但是主线程还在onDraw里面
                    if(refTemp.plistHandlerNativePtr == 0)
                    {
                        InspectLog.e(TAG, "native memory already freed exit");
                        return;
                    }
                    //画帧
                    if(refTemp.frameBitmap == null || refTemp.frameBitmap.isRecycled())
                    {
                        InspectLog.e(TAG, "bitmap already be null or be recycled");
                        return;
                    }

                    // Each wrap to frame 0 uses up one pass. Example: a count of 3 plays three
                    // full passes, and the loop returns at the fourth wrap.
                    if(isRepeatLimit && refTemp.indexFrameNow == 0)
                    {
                        if(repeatCount == 0)
                        {
                            // Stopped, so that startAnimation can play it again.
                            refTemp.stopAnimationFlag = true;
                            return;
                        }
                        repeatCount--;
                    }

                    // Native code writes the frame pixels straight into the shared bitmap on this
                    // thread; the UI thread only draws it.
                    refTemp.nativeDrawFrameOnBitmap(refTemp.indexFrameNow, refTemp.plistHandlerNativePtr, refTemp.frameBitmap);
                    refTemp.indexFrameNow = (refTemp.indexFrameNow + 1) % refTemp.framesAmount;
                    //刷新屏幕
                    refTemp.myHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            refTemp.invalidate();
                            // The redraw runs on the UI thread through the handler created with
                            // the view.
                            refTemp.requestLayout();
                        }
                    });
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void finalize() throws Throwable 
    {
	//删除序列帧(销毁动画)
	recycle();
    PlistTaskManager.getInstance().removeTaskExecutorAsync(uuid);
	super.finalize();
    }

    public static class MyReleaseResourceRunnable extends TagRunnable
    {
        /**
         * The handle value captured at submit time, so the native data that was live then is what
         * gets freed, even if the view has been collected.
         */
        private long nativePtr;
        private WeakReference<PlistAnimationView> wRefInReleaseRunnable;
        private String uuid;

        public MyReleaseResourceRunnable(PlistAnimationView refRecycle, String uuid, long nativePtr)
        {
            super();
            setTag(TagRunnable.TAG_RECYCLE);
            wRefInReleaseRunnable = new WeakReference<PlistAnimationView>(refRecycle);
            this.uuid = uuid;
            this.nativePtr = nativePtr;
        }

        @Override
        public void run()
        {
            super.run();
            PlistAnimationView refRecycle = wRefInReleaseRunnable.get();
            if(refRecycle != null)
            {
                // A 0 handle means a release already ran for this view. Zeroing it and clearing
                // isInitFinished makes the loop and onDraw stop using the native data.
                if(refRecycle.plistHandlerNativePtr == 0) return;
                refRecycle.plistHandlerNativePtr = 0;
                refRecycle.isInitFinished = false;
            }

            PlistTaskExecutorService tempExecutor = PlistTaskManager.getInstance().getTaskExecutor(uuid);
            // The executor's recycle sign makes the native free happen at most once per successful
            // init; the init runnable clears it again.
            if(nativePtr != 0 && tempExecutor != null && !tempExecutor.isRecycleSign())
            {
                nativeRecycleResource(nativePtr);
                tempExecutor.setRecycleSign(true);
            }
        }
    }

    /**
     * Returns 0 when loading fails, which initPlistFile treats as failure. The second argument
     * receives the bitmap path.
     */
    private native long    nativeLoadPlistFile(String plistPath,String assertPath);

    //获取总帧数
    private native int     nativeGetFrameCount(long ptr);
    //获取每帧宽高
    private native long    nativeGetFrameSize(long ptr);
    //示在Bitmap上
    private native void    nativeDrawFrameOnBitmap(int nIndex, long ptr, Bitmap bitmap);
    //销毁
    private static native void nativeRecycleResource(long ptr);
}
