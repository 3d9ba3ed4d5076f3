/*
 * Draws the game's effects above an 8-column grid: the outline and score shown after a click, and
 * bomb and thunder animations taken from a fixed pool of 32 MotionObject instances. A worker
 * thread ticks every 40 ms. On each tick it starts one queued bomb or thunder task in a free pool
 * slot, advances the click frames and each live object's frames, and asks for a repaint. onDraw on
 * the UI thread draws the click state and then every live object. An object's first draw clears
 * board cells in GameActivity, adds score and schedules further explosions for bomb or thunder
 * pieces it reaches, so chains return to the worker through mTaskQueue. mMotionCount counts
 * motions that have been drawn and have not yet finished; when it falls back to zero the
 * activity's handler gets MSG_UPDATE_SCORE.
 */
package com.dm.XmasGrabber;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MotionView extends View implements Runnable {
	private final String DEBUG_TAG = "MotionView";
	
	private Thread mThread = null;
	private volatile boolean mThreadEnable = true;
	
	/**
	 * Bit values, so several can be combined in mMotionType; only MOTION_CLICK is set and tested
	 * as a flag there, while bomb and thunder are used as task and object types.
	 */
	public final static int MOTION_IDLE = 0x0000;
	public final static int MOTION_BOMB = 0x0001;
	public final static int MOTION_THUNDER = 0x0002;
	public final static int MOTION_CLICK = 0x0004;
	
	private int mMotionType = MOTION_IDLE;
	
	public final int BOMB_MAX_FRAME = 6;
	public final int THUNDER_MAX_FRAME = 12;
	private final int CLICK_MAX_FRAME = 16;
	
	private int mClickScore = 0;
	private int mClickRow = 0;
	private int mClickCol = 0;
	private int mClickFrameCount = 0;
	private int mClickObjectCount = 0;
	
	/**
	 * Increasing counter given to each started object; sorting the pool by it keeps live objects
	 * in start order, so newer ones are drawn on top.
	 */
	int mOrder = 0;
	/**
	 * Motions whose first draw has happened and whose last frame has not passed; the score
	 * formulas use it as a chain multiplier.
	 */
	int mMotionCount = 0;
	int mAliveMotionObjectNum = 0;
	
	private final int MAX_MOTION_OBJECT = 32;
	
	public GameActivity mActivity;
	
	public final int SCREEN_HEIGHT;
    public final int SCREEN_WIDTH;
    
    public Bitmap mBombBm;
    public int mBombBmHeight, mBombBmWidth;
    
    public Bitmap mThunderBmH;
    public int mThunderBmHeightH, mThunderBmWidthH;
    
    public Bitmap mThunderBmV;
    
    /**
     * Top-left pixel corner of each highlighted cell, indexed [cell][x or y]; holds at most 4
     * cells.
     */
    private int[][] mClickSquares;
    
    /**
     * Connector line for each highlighted cell, indexed [cell][start or end][x or y].
     */
    private int[][][] mClickLines;
    
    public final int SIDELENGTH;
    
    private Rect mRectTmp;
    
    Paint mPaint;
    
    private MotionObject[] mMotionObjectPool;
    
    /**
     * Holds {type, row, col} triples.
     */
    private Queue<int[]> mTaskQueue;
    
    public MotionView(Context context) {
        super(context);
        
        mActivity = (GameActivity)context;
        
        System.out.println( "Creating MotionView ..." ); 

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Taken from the default display's metrics, not from this view's laid-out size.
        SCREEN_HEIGHT = dm.heightPixels;
        SCREEN_WIDTH = dm.widthPixels;

        
        Resources res =  mActivity.getResources();
        
        mBombBm = BitmapFactory.decodeResource(res, R.drawable.bomb);
        mBombBmHeight = mBombBm.getHeight();
        mBombBmWidth = mBombBm.getWidth();
        
        mThunderBmH = BitmapFactory.decodeResource(res, R.drawable.thunder_h);
        mThunderBmHeightH = mThunderBmH.getHeight();
        mThunderBmWidthH = mThunderBmH.getWidth();
        
        mThunderBmV = BitmapFactory.decodeResource(res, R.drawable.thunder_v);
        
        System.out.println( "Load bitmap complete." );
        
        mClickSquares = new int[4][2];
        
        mClickLines = new int[4][2][2];
        
        // the screen width holds 8 grid cells
        SIDELENGTH = SCREEN_WIDTH/8;
        
        mRectTmp = new Rect(0, 0, 0, 0);
        
        mPaint = new Paint();
        
        mMotionObjectPool = new MotionObject[MAX_MOTION_OBJECT];
        // Every object starts free, with order Integer.MAX_VALUE, so sorting keeps free slots at
        // the end.
        for(int i=0;i<MAX_MOTION_OBJECT;i++)
        	mMotionObjectPool[i] = new MotionObject(this);
        
        System.out.println( "Load Motion object complete." );
        
        // Filled on the UI thread while drawing and polled by the worker thread.
        mTaskQueue = new ConcurrentLinkedQueue<int[]>();
        
        // The worker starts here, so the view must not outlive destroy(), which stops it.
        mThreadEnable = true;
     	mThread = new Thread(this);
     	mThread.start();
     	
     	System.out.println( "Start game . . ." );
     }
	
	public void run() {
		int motionDelay = 0;
		while(mThreadEnable) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			boolean needUpdate = false;
			
			if (!mTaskQueue.isEmpty()) {
				
				// With motions running or more than one task queued, a task waits until
				// motionDelay has counted from 0 to 4. It is started on the fifth tick, about 200
				// ms after the previous one. A single task with nothing running starts at once.
				if ((motionDelay < 4) &&
					((mMotionCount != 0) ||
					 (mTaskQueue.size() != 1) )) { //check delay or last motion task
					if (motionDelay < 4)
						motionDelay++;
				}
				else {
					motionDelay = 0;
				
					// object is null when reset() on the UI thread emptied the queue after the check.
					int[] object = mTaskQueue.poll();
				
					if (object != null && object[0] == MOTION_BOMB)
						addBombMotion(object[1], object[2]);
					else if (object != null && object[0] == MOTION_THUNDER)
						addThunderMotion(object[1], object[2]);
				}
			}
			
			// The click state lasts 16 ticks, about 640 ms, and then clears its flag.
			if ((mMotionType & MOTION_CLICK) != 0) {
				needUpdate = true;
				mClickFrameCount++;
				if (mClickFrameCount >= CLICK_MAX_FRAME) {
					mMotionType &= ~MOTION_CLICK;
					mClickFrameCount = 0;
				}
			}
		
			// needUpdate stays true while any object is alive and past its prepare cycle, so
			// repaints stop once all motions have ended.
			for(int i=0;i<MAX_MOTION_OBJECT;i++) {
				if (mMotionObjectPool[i].mIsAlive)
					needUpdate |= mMotionObjectPool[i].reflash();
			}
			
			if (needUpdate)
				postInvalidate();
		}
	}
	
	/**
	 * position[i] holds {column, row} and pos_count must not exceed 4, the size of the arrays.
	 * Each line runs from the centre of the clicked cell to the near edge of the matched cell.
	 * With SIDELENGTH 60, a click at row 2, column 3 and a match at column 3, row 5 gives a
	 * vertical line from (210,150) to (210,300). A match in another column is drawn as lying on
	 * the clicked row.
	 */
	public void startClickMotion(int curRow, int curCol, int[][] position, int pos_count, int score) {	
		mClickObjectCount = pos_count;
		mClickRow = curRow;
		mClickCol = curCol;
		mClickScore = score;
		
		for(int i=0;i<pos_count;i++) {
			mClickSquares[i][0] = position[i][0]*SIDELENGTH;
			mClickSquares[i][1] = position[i][1]*SIDELENGTH;
			
			if (position[i][0] == curCol) {
				mClickLines[i][0][0] = curCol*SIDELENGTH + SIDELENGTH/2;
				mClickLines[i][1][0] = curCol*SIDELENGTH + SIDELENGTH/2;
				if (position[i][1] > curRow) {
					mClickLines[i][0][1] = curRow*SIDELENGTH + SIDELENGTH/2;
					mClickLines[i][1][1] = position[i][1]*SIDELENGTH;
				}
				else {
					mClickLines[i][0][1] = position[i][1]*SIDELENGTH + SIDELENGTH;
					mClickLines[i][1][1] = curRow*SIDELENGTH + SIDELENGTH/2;
				}
			}
			else {
				mClickLines[i][0][1] = curRow*SIDELENGTH + SIDELENGTH/2;
				mClickLines[i][1][1] = curRow*SIDELENGTH + SIDELENGTH/2;
				if (position[i][0] > curCol) {
					mClickLines[i][0][0] = curCol*SIDELENGTH + SIDELENGTH/2;
					mClickLines[i][1][0] = position[i][0]*SIDELENGTH;
				}
				else {
					mClickLines[i][0][0] = position[i][0]*SIDELENGTH + SIDELENGTH;
					mClickLines[i][1][0] = curCol*SIDELENGTH + SIDELENGTH/2;
				}
			}
		}
	
		// Restarts the 16-tick countdown that the worker advances.
		mClickFrameCount = 0;
		mMotionType |= MOTION_CLICK;
		invalidate();
	}
	
	/**
	 * Called from the worker thread. Only the last slot is checked; after sorting it holds the
	 * highest order, and free objects carry Integer.MAX_VALUE. The slot is filled and the pool is
	 * sorted again under the same lock onDraw holds while drawing.
	 */
	public void addBombMotion(int row, int col) {
		for(int i=MAX_MOTION_OBJECT-1;i>=0;i--)
			if (!mMotionObjectPool[MAX_MOTION_OBJECT-1].mIsAlive) {
				synchronized (mMotionObjectPool) {
					mMotionObjectPool[MAX_MOTION_OBJECT-1].set(MOTION_BOMB, row, col, mOrder++);
					Arrays.sort(mMotionObjectPool);
				}
				return;
			}
		
		System.out.println("MotionView: No Motion Object availabe in pool!!");
	}

	/**
	 * Only enqueues the task, so callers such as a MotionObject's draw can chain explosions
	 * without touching the pool while it is being iterated.
	 */
	public void scheduleBombMotion(int row, int col) {
		int[] object = {MOTION_BOMB, row, col};
		mTaskQueue.offer(object);
	}
	private void addThunderMotion(int row, int col) {
		for(int i=MAX_MOTION_OBJECT-1;i>=0;i--)
			if (!mMotionObjectPool[MAX_MOTION_OBJECT-1].mIsAlive) {
				synchronized (mMotionObjectPool) {
					mMotionObjectPool[MAX_MOTION_OBJECT-1].set(MOTION_THUNDER, row, col, mOrder++);
					Arrays.sort(mMotionObjectPool);
				}
				return;
			}
		
		System.out.println("MotionView: No Motion Object availabe in pool!!");
	}
	
	public void scheduleThunderMotion(int row, int col) {
		int[] object = {MOTION_THUNDER, row, col};
		mTaskQueue.offer(object);
	}
	
	/**
	 * Runs on the UI thread.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((mMotionType & MOTION_CLICK) != 0) {
			// With 16 frames, the outline and lines are drawn on frames 0–9 (16*2/3 is 10) and the
			// score on frames 0–14. On frame 15 nothing is drawn and another repaint is requested,
			// so the old drawing is cleared.
			if (mClickFrameCount < CLICK_MAX_FRAME - 1) {
				if (mClickFrameCount < CLICK_MAX_FRAME*2/3) {
					mPaint.setColor(Color.rgb(255, 255, 0));
					mPaint.setAlpha(255);
					mPaint.setStyle(Paint.Style.STROKE);		
					mPaint.setStrokeWidth(1);

					for(int i=0;i<mClickObjectCount;i++) {
						canvas.drawRect(mClickSquares[i][0],					
								mClickSquares[i][1], 
								mClickSquares[i][0]+SIDELENGTH, 
								mClickSquares[i][1]+SIDELENGTH, 
								mPaint);
						canvas.drawLine(mClickLines[i][0][0],
								mClickLines[i][0][1],
								mClickLines[i][1][0],
								mClickLines[i][1][1], 
								mPaint);
					}
				}
				mPaint.setColor(Color.rgb(255, 180, 0));
				mPaint.setAlpha(255);
				mPaint.setStyle(Paint.Style.FILL); 		
				mPaint.setTextSize(23);
				// The baseline is half a cell down from the clicked cell's top-left corner.
				canvas.drawText("+"+mClickScore, 
								mClickCol*SIDELENGTH,
								mClickRow*SIDELENGTH+SIDELENGTH/2, 
								mPaint);
			}
			else
				invalidate();
		}
		
		// The worker thread sorts the pool when it adds a motion.
		synchronized (mMotionObjectPool) {
			for(int i=0;i<MAX_MOTION_OBJECT;i++) {
				if (mMotionObjectPool[i].mIsAlive)
					mMotionObjectPool[i].draw(canvas, mPaint, mRectTmp);
			}
		}

	}
	
	/**
	 * Cancels pending tasks and frees live objects without sending MSG_UPDATE_SCORE, and sets the
	 * count to zero directly.
	 */
	public void reset() {
		mTaskQueue.clear();
		
		synchronized (mMotionObjectPool) {
			for(int i=0;i<MAX_MOTION_OBJECT;i++) {
				if (mMotionObjectPool[i].mIsAlive)
					mMotionObjectPool[i].reset();
			}
		}
		
		mMotionCount = 0;
	}
	
	public void destroy() {
		// Marks every object dead first, so the worker's next tick neither advances nor draws any
		// of them.
		for(int i=0;i<MAX_MOTION_OBJECT;i++) {
			mMotionObjectPool[i].mIsAlive = false;
		}
		
		if (mBombBm != null) {
			mBombBm.recycle();
			mBombBm = null;
		}

		if (mThunderBmH != null) {
			mThunderBmH.recycle();
			mThunderBmH = null;
		}

		if (mThunderBmV != null) {
			mThunderBmV.recycle();
			mThunderBmV = null;
		}
		
		// The worker sees the flag after at most one 40 ms sleep, so join returns soon after.
		mThreadEnable = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One pooled animation. set() arms it. The worker's reflash() and the UI thread's draw() then
	 * alternate through mIsNew: reflash advances a frame only after draw has shown the current
	 * one. reset() returns it to the pool.
	 */
	class MotionObject implements Comparable<MotionObject> {
		private MotionView mMotionView;
		private final int mPrepareCycleResetValue = 1;
		/**
		 * A new object skips one worker tick before it can be drawn or advanced.
		 */
		private int mPrepareCycle = mPrepareCycleResetValue;
		private int mType, mMaxFrame, mFrameCount, mFrameDelay, mFrameDelayCount;
		private int mCol, mRow;
		private int mDeltaScore;
		private Rect mRect1, mRect2;
		public int mOrder;
		private boolean mIsFirstDraw;
		public boolean mIsAlive;
		public boolean mIsNew;
		
		public MotionObject(MotionView view) {
			this.mMotionView = view;
			mPrepareCycle = mPrepareCycleResetValue;
			mType = MOTION_IDLE;
			mMaxFrame = 1;
			mFrameCount = 1;
			mFrameDelay = 0;
			mFrameDelayCount = 0;
			mCol = 0;
			mRow = 0;
			mOrder = Integer.MAX_VALUE;
			mIsFirstDraw = true;
			mIsAlive = false;
			mIsNew = true;
			mRect1 = new Rect();
			mRect2 = new Rect();
			mRectTmp = new Rect();
		}
		
		public void reset() {
			mPrepareCycle = mPrepareCycleResetValue;
			mType = MOTION_IDLE;
			mMaxFrame = 1;
			mFrameCount = 1;
			mFrameDelay = 0;
			mFrameDelayCount = 0;
			mCol = 0;
			mRow = 0;
			mOrder = Integer.MAX_VALUE;
			mIsAlive = false;
			mIsNew = true;
			mIsFirstDraw = true;
		}
		
		/**
		 * Order is filled in by the caller from the view's counter.
		 */
		public void set(int type, int row, int col, int order) {
			mPrepareCycle = mPrepareCycleResetValue;
			mType = type;
			mRow = row;
			mCol = col;
			mOrder = order;
			mIsFirstDraw = true;
			mIsAlive = true;
			mIsNew = true;
			mFrameDelayCount = 0;
			
			if (mType == MOTION_BOMB) {
				mMaxFrame = mMotionView.BOMB_MAX_FRAME;
				mFrameCount = 0;
				mFrameDelay = 2;
				// A square four cells wide, centred on the hit cell. With SIDELENGTH 60 and column
				// 3, it runs from x 90 to 330, centred on 210.
				mRect1.set((int)((col-1.5)*mMotionView.SIDELENGTH), 
						   (int)((row-1.5)*mMotionView.SIDELENGTH),
						   (int)((col+2.5)*mMotionView.SIDELENGTH), 
						   (int)((row+2.5)*mMotionView.SIDELENGTH));
			}
			else if (mType == MOTION_THUNDER) {
				mMaxFrame = mMotionView.THUNDER_MAX_FRAME;
				mFrameCount = 0;
				mFrameDelay = 2;
				// mRect1 is the full-width strip of the row. mRect2 is the column strip, running
				// down SCREEN_WIDTH pixels because the board is square.
				mRect1.set(0, row*mMotionView.SIDELENGTH,
						mMotionView.SCREEN_WIDTH, (row+1)*mMotionView.SIDELENGTH);
				mRect2.set(col*mMotionView.SIDELENGTH, 0,
						(col+1)*mMotionView.SIDELENGTH, mMotionView.SCREEN_WIDTH);
			}
			else {
				System.out.println("Unkown motion type!!");
				mIsAlive = false;
				mMaxFrame = 1;
				mFrameCount = 1;
				mFrameDelay = 0;
			}
		}

		/**
		 * Ascending by mOrder, so free objects with Integer.MAX_VALUE sort last.
		 */
		public int compareTo(MotionObject another) {
			return (mOrder - another.mOrder);
		}
		
		/**
		 * Worker-thread step. It returns whether the object is still alive, which tells run() to
		 * repaint.
		 */
		public boolean reflash() {
			synchronized (this) {	
				if (mIsAlive) {
					if (mPrepareCycle > 0) {
						mPrepareCycle--;
						return false;
					}
					else if (!mIsNew) {
						// Past the last frame the object goes back to the pool. When the last
						// running motion ends, MSG_UPDATE_SCORE goes to the activity's handler and
						// the view repaints once more.
						if (mFrameCount >= mMaxFrame) {
							reset();
							System.out.println("curMotionCount<0>: " + mMotionCount);
							// draw raises the count on the UI thread.
							synchronized (mMotionView) {
								if (mMotionCount > 0)
									mMotionCount--;
								if (mMotionCount == 0) {
									mActivity.mMsgHandler.sendEmptyMessage(GameActivity.MSG_UPDATE_SCORE);
									System.out.println("update score: " + mActivity.mScore);
									mMotionView.postInvalidate();
								}
							}
							System.out.println("curMotionCount<1>: " + mMotionCount);
						}
						else {
							// The first advance after a draw happens at once. Later ones wait
							// while mFrameDelayCount falls from 2 to 0, so a frame takes three
							// ticks, about 120 ms, plus the wait for its draw.
							if (mFrameDelayCount == 0) {
								mFrameDelayCount = mFrameDelay;
								mFrameCount++;
								mIsNew = true;
							}
							else
								mFrameDelayCount--;
						}
					}
				}
			}
			return mIsAlive;
		}
		
		/**
		 * Skipped until reflash has spent the prepare cycle, so the first draw comes after at
		 * least one worker tick.
		 */
		public void draw(Canvas canvas, Paint paint, Rect rectTmp) {
			if (mPrepareCycle > 0)
				return;
			
			synchronized (this) {
				int curScore = 0;
				// The hit cell itself is cleared and loses its picture id on the first draw,
				// before any neighbours are examined.
				if (mIsFirstDraw) {
					curScore = mActivity.mScore;
					mActivity.mBlockItems[mRow][mCol].mView.setBackgroundColor(Color.TRANSPARENT);
					mActivity.mBlockItems[mRow][mCol].mView.setText(" ");
					mActivity.mBlockItems[mRow][mCol].mPicId = 0;
				}

				switch (mType) {
				case MOTION_BOMB:
					if (mIsFirstDraw) {
						long[] pattern = {0, 200};
						if (mActivity.mMusicOn) {
							mActivity.mSoundPool.play(mActivity.mSoundBomb,
									mActivity.mVolume, mActivity.mVolume,
									1, 0, 1f);
						}
						if (mActivity.mVibrateOn) {
							mActivity.mVibrator.vibrate(pattern, -1);
						}
					}
					// The bomb bitmap is a horizontal strip of 6 frames; frame n spans x from
					// n*w/6 to (n+1)*w/6.
					rectTmp.set(mFrameCount*mMotionView.mBombBmWidth/mMotionView.BOMB_MAX_FRAME,
							0,
							(mFrameCount+1)*mMotionView.mBombBmWidth/mMotionView.BOMB_MAX_FRAME, 
							mMotionView.mBombBmHeight);
			
					canvas.drawBitmap(mMotionView.mBombBm, rectTmp, mRect1, null);
					
					if (mIsFirstDraw) {
						synchronized (mActivity.mBlockItems) {
							int startRow, endRow, startCol, endCol;
							// The 3x3 block around the hit cell is clamped to rows and columns
							// 0–7.
							startRow = ((mRow-1)>=0) ? (mRow-1) : 0;
							endRow = ((mRow+1)<=7) ? (mRow+1) : 7;
							startCol = ((mCol-1)>=0) ? (mCol-1) : 0;
							endCol = ((mCol+1)<=7) ? (mCol+1) : 7;
							
						
							for(int i=startRow;i<=endRow;i++)
								for(int j=startCol;j<=endCol;j++) {
									if (mActivity.mBlockItems[i][j].mPicId == R.drawable.pic_bomb) {
										// The picture id is cleared before scheduling, so a piece
										// reached by two explosions is scheduled only once.
										mActivity.mBlockItems[i][j].mPicId = 0;
										mMotionView.scheduleBombMotion(i, j);
									}
									else if (mActivity.mBlockItems[i][j].mPicId == R.drawable.pic_thunder) {
										mActivity.mBlockItems[i][j].mPicId = 0;
										mMotionView.scheduleThunderMotion(i, j);
									}
									
									if (!mActivity.mBlockItems[i][j].mValid) {
										mActivity.mBlockItems[i][j].mValid = true;
										mActivity.mBlockItems[i][j].mView.setBackgroundColor(Color.TRANSPARENT);
										mActivity.mBlockItems[i][j].mView.setText(" ");
										mActivity.mBlockItems[i][j].mView.setEnabled(true);
										mActivity.mBlockItems[i][j].mView.setClickable(true);
										// Each re-enabled cell is worth 15 times (motions already
										// running + 1). With two running, a cell gives 45 and the
										// bonus below gives 90.
										mActivity.mScore += (mMotionCount + 1) * 15;
									}
								}
							
							mActivity.mScore += (mMotionCount + 1) * 30;
							// mDeltaScore keeps this motion's gain for the label drawn on later
							// frames.
							mDeltaScore = mActivity.mScore - curScore;
						}
					}
					
					drawScore(canvas, "+"+mDeltaScore, paint,
							(mRect1.left+mRect1.right)/2,
							(mRect1.top+mRect1.bottom)/2);
					break;
				case MOTION_THUNDER:
					if (mIsFirstDraw) {
						if (mActivity.mMusicOn) {
							mActivity.mSoundPool.play(mActivity.mSoundThunder,
									mActivity.mVolume, mActivity.mVolume,
									1, 0, 1f);
						}
					}
					// The horizontal bitmap holds 12 frames stacked vertically. The vertical one
					// is sliced with the same width and height swapped, so it relies on thunder_v
					// being thunder_h turned a quarter.
					rectTmp.set(0,
							   mFrameCount*mThunderBmHeightH/THUNDER_MAX_FRAME,
							   mThunderBmWidthH,
							   (mFrameCount+1)*mThunderBmHeightH/THUNDER_MAX_FRAME);
					canvas.drawBitmap(mThunderBmH, rectTmp, mRect1, null);
					
					rectTmp.set(mFrameCount*mThunderBmHeightH/THUNDER_MAX_FRAME,
							0,
							(mFrameCount+1)*mThunderBmHeightH/THUNDER_MAX_FRAME, 
							mThunderBmWidthH);
					canvas.drawBitmap(mThunderBmV, rectTmp, mRect2, null);
					
					if (mIsFirstDraw) {
						int j;
						synchronized (mActivity.mBlockItems) {
							// j walks the row mRow and the column mCol at once
							for(j=0;j<8;j++) {				
								if (mActivity.mBlockItems[mRow][j].mPicId == R.drawable.pic_bomb) {
									mActivity.mBlockItems[mRow][j].mPicId = 0;
									mMotionView.scheduleBombMotion(mRow, j);
								}
								else if (mActivity.mBlockItems[mRow][j].mPicId == R.drawable.pic_thunder) {
									mActivity.mBlockItems[mRow][j].mPicId = 0;
									mMotionView.scheduleThunderMotion(mRow, j);
								}

								if (mActivity.mBlockItems[j][mCol].mPicId == R.drawable.pic_bomb) {
									mActivity.mBlockItems[j][mCol].mPicId = 0;
									mMotionView.scheduleBombMotion(j, mCol);
								}
								else if (mActivity.mBlockItems[j][mCol].mPicId == R.drawable.pic_thunder) {
									mActivity.mBlockItems[j][mCol].mPicId = 0;
									mMotionView.scheduleThunderMotion(j, mCol);
								}
								
								// The crossing cell is reached both in the row pass and in the
								// column pass; once its mValid is set true, the second visit gives
								// no score.
								if (!mActivity.mBlockItems[mRow][j].mValid) {
									mActivity.mBlockItems[mRow][j].mValid = true;
									mActivity.mBlockItems[mRow][j].mView.startAnimation(
											AnimationUtils.loadAnimation(mActivity, R.anim.item_disappear));
									mActivity.mBlockItems[mRow][j].mView.setEnabled(true);
									mActivity.mBlockItems[mRow][j].mView.setClickable(true);
									mActivity.mScore += (mMotionCount + 1) * 55;
								}
								if (!mActivity.mBlockItems[j][mCol].mValid) {
									mActivity.mBlockItems[j][mCol].mValid = true;
									mActivity.mBlockItems[j][mCol].mView.startAnimation(
											AnimationUtils.loadAnimation(mActivity, R.anim.item_disappear));
									mActivity.mBlockItems[j][mCol].mView.setEnabled(true);
									mActivity.mBlockItems[j][mCol].mView.setClickable(true);
									mActivity.mScore += (mMotionCount + 1) * 25;
								}
							}
							// Row cells are worth 55 and column cells 25, times the multiplier,
							// plus a flat 50 times the multiplier.
							mActivity.mScore += (mMotionCount + 1) * 50;
							mDeltaScore = mActivity.mScore - curScore;
						}
					}
					// The label sits at the bottom-right corner of the crossing cell.
					drawScore(canvas, "+"+mDeltaScore, paint,
							mRect2.left+SIDELENGTH,
							mRect1.top+SIDELENGTH);
					break;
				default:
					break;
				}

				// Bookkeeping for the first draw only: the progress bar, the score text and the
				// running-motion count. Raising the count lets reflash report MSG_UPDATE_SCORE
				// when it returns to zero.
				if (mIsFirstDraw) {	
					if (mActivity.mGameMode == GameActivity.GAME_MODE_QUICK) {
						// In quick mode each motion adds one to mTimeCount, capped at mMaxTime.
						mActivity.mTimeCount = (mActivity.mTimeCount<mActivity.mMaxTime)? (mActivity.mTimeCount+1):(mActivity.mMaxTime);
						mActivity.mMainProgressBar.setProgress(mActivity.mTimeCount);
					}
					else {
						// Outside quick mode the bar shows the score above the level's bottom, or
						// the full margin once the score reaches the level top.
						mActivity.mMainProgressBar.setProgress((mActivity.mScore>=mActivity.mCurLevelTop)?
								mActivity.mCurLevelMargin:
									(mActivity.mScore-mActivity.mCurLevelBottom));
					}
					mIsFirstDraw = false;
					DecimalFormat df = new DecimalFormat("00000000");
					mActivity.mScoreDisplay.setText(df.format(mActivity.mScore));
					synchronized (mMotionView) {
						mMotionView.mMotionCount++;
					}
				}
				// Lets reflash advance to the next frame.
				mIsNew = false;
			}
		} 
		
		/**
		 * Keeps the text on screen: x and y are raised to 0 if negative, and x is moved left so
		 * the measured width fits SCREEN_WIDTH. y is the text baseline.
		 */
		private final void drawScore(Canvas canvas, String tips, Paint paint, int x, int y) {
			paint.setTextSize(40);
			int ptLength = (int)paint.measureText(tips);
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			if ((x+ptLength) > SCREEN_WIDTH)
				x = SCREEN_WIDTH-ptLength;
			
	    	paint.setColor(Color.rgb(255, 200, 0));
	        paint.setAlpha(255);
	        paint.setStyle(Paint.Style.FILL); 		
			canvas.drawText(tips, x, y, paint); 
		}
	}
}
