/*
 * Defers loading of per-row details in a list until scrolling stops, using a background worker
 * thread that polls shared volatile flags. When the list goes idle (scroll state, onFinishDrawing
 * or a D-pad key), endScroll collects each visible child's tag as an ItemCache, waits for any
 * running pass to end and sets mStart so the worker runs loadDetails over those items. The worker
 * loads each unloaded item, then posts showDetails to the Handler's thread, waiting on mComputed
 * so normally one posted item is pending at a time. Starting a scroll sets mStopDetails and waits
 * for mDetailsStopped; stop() ends the worker, and the next endScroll starts a fresh thread.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.dalvato.app.AppConfig;

/**
 * Each visible child's tag is cast to ItemCache in endScroll, so a tag of any other type throws
 * ClassCastException there; a null tag is kept and skipped in loadDetails.
 */
public class ScrollListManager implements AbsListView.OnScrollListener, MyListView.Listener, Runnable {
	
    public interface ItemCache {
        public boolean loadDetails(Context a_Context);
        public boolean detailsLoaded();
        public void showDetails(Context a_Context);
    }

    public interface BaseAdapter {
        public void setLoading(boolean a_IsLoading);
        public boolean isLoading();
    }

    private final Context mContext;
    private final BaseAdapter mAdapter;
    private final AbsListView mListView;
    
    /**
     * mStartDetails marks a pass handed to the worker, mStopDetails asks it to abandon the pass,
     * mDetailsStopped is set by the worker when the pass ends, and mComputed says the last posted
     * item has been shown.
     */
    private volatile boolean     mStartDetails;
    private volatile boolean     mStopDetails;
    private volatile boolean     mDetailsStopped;
    private volatile boolean     mStop;
    private volatile boolean     mBusy;
    private volatile boolean     mScrolling;
    private volatile boolean     mStart;
    private volatile boolean     mComputed;
    
    private volatile ItemCache[] mItems;
    private volatile ItemCache   mItemCache;
    private Thread      mThread;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so updateResultsInUi runs
     * on that thread and the manager must be built on a thread with a Looper.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
        
    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter) {
        this(a_Context, a_ListView, a_Adapter, true);
    }
    
    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter, boolean bInstallKeyEventListener) {
        mContext = a_Context;
        mAdapter = a_Adapter;
        mListView = a_ListView;
        // The worker starts at once and sleeps in 50 ms steps until mStart or mStop is set.
        mThread = new Thread(this);
        mThread.start();
        if(bInstallKeyEventListener) {
        	installOnKeyListener();
        }
    }
    
    public void start(boolean a_ForceLoading) {
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - start");
        if(a_ForceLoading) {
            mAdapter.setLoading(true);
        }
        // mBusy lets the next onFinishDrawing call endScroll, as long as no scroll is active and
        // the adapter is not loading.
        mBusy = true;
    }
    
    public void stop() {
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - stop");
        mStop = true;
        if(mStartDetails) {
            mStopDetails = true;
            // Blocks the caller, polling every 50 ms, until the worker leaves loadDetails and sets
            // mDetailsStopped, or until the worker has ended.
            while(!mDetailsStopped && mThread.isAlive()) {
                yield();
            }
            mStartDetails = false;
        }
        mItems = null;
    }
    
    private void endScroll(AbsListView a_View) {
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - endScroll");
        mBusy = false;
        mScrolling = false;
        int count = a_View.getChildCount();
        ItemCache items[] = new ItemCache[count];
        for(int i = 0; i < count; i++) {
            View v = a_View.getChildAt(i);
            ItemCache tag = (ItemCache) v.getTag();
            items[i] = tag;
        }
        // Waits for the running pass to report mDetailsStopped before replacing mItems, so the
        // worker never switches arrays in the middle of a pass.
        if(!mStop && mStartDetails) {
            mStopDetails = true;
            while(!mDetailsStopped) {
                yield();
            }
        }
        // Setting mComputed lets the first item of the new pass post without waiting on an earlier
        // showDetails.
        mComputed = true;
        mDetailsStopped = false;
        mStopDetails = false;
        mStartDetails = true;
        mItems = items;
        // After stop() the worker leaves its loop; once it has ended, a new thread is started here.
        if(mStop) {
            while(mThread.isAlive()) {
                yield();
            }
            mStop = false;
            mThread = new Thread(this);
            mThread.start();
        }
        // mStart is set last so that mItems and the reset flags are already written when the
        // worker picks up the pass.
        mStart = true;
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - endScroll - start");
    }
    
    private void startScroll() {
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - startScroll");
        mScrolling = true;
        mBusy = true;
        // After stop() no worker pass is running, so waiting for mDetailsStopped here could loop
        // forever.
        if(!mStop) {
            if(mStartDetails) {
                mStopDetails = true;
                while(!mDetailsStopped) {
                    yield();
                }
                mStartDetails = false;
            }
        }
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - end startScroll");
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView a_View, int a_ScrollState) {
        switch(a_ScrollState) {
        case(AbsListView.OnScrollListener.SCROLL_STATE_IDLE) :
            // when scroll stopped
            endScroll(a_View);
            break;
            
        case(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) :
        case(AbsListView.OnScrollListener.SCROLL_STATE_FLING) :
            // when begin to scroll
            startScroll();
            break;

        default :
            break;
        }
    }

    /**
     * Skips showDetails when a stop was requested but always sets mComputed, so a worker waiting
     * on it can go on.
     */
    private void updateResultsInUi() {
        if(!mStopDetails) {
            if(mItemCache != null) {
                mItemCache.showDetails(mContext);
            }
        }
        mItemCache = null;
        mComputed = true;
    }

    public void run() { 
        while(!mStop) {
            while( !mStart && !mStop) {
                yield();
            }

            if(mStart) {
                if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - run");
                // Cleared before loading so an endScroll during this pass can queue the next one.
                mStart = false;
                if(!mStop) {
                    loadDetails(mItems);
                }
            }
        }   
    }
    
    public void onFinishDrawing() {
        if (AppConfig.VERBOSE)  Log.v("PHONEBOOK", "ScrollListManager - onFinishDrawing, busy = " + mBusy);
        if(!mScrolling && !mAdapter.isLoading() && mBusy) {
            endScroll(mListView);
        }
    }
    
    /**
     * Example: with three visible rows where row 2 is already loaded, rows 1 and 3 are loaded and
     * shown in order, each waiting for the previous showDetails. A stop request breaks the loop;
     * on every path mDetailsStopped is set, which releases the waits in stop, startScroll and
     * endScroll.
     */
    private void loadDetails(ItemCache[] a_Items) {
        if(a_Items != null) {
            for(int i = 0; i < a_Items.length; i++) {
                if(a_Items[i] != null) {
                    if(!a_Items[i].detailsLoaded()) {
                        a_Items[i].loadDetails(mContext);
                        // wait computer ok
                        while( !mStopDetails && !mComputed) {
                            yield();
                        }
                        if(mStopDetails) {
                            break;
                        }
                        mComputed = false;
                        mItemCache = a_Items[i];
                        mHandler.post(mUpdateResults);
                    }
                }
            }
            // wait computer ok
            while( !mStopDetails && !mComputed) {
                yield();
            }

            mItemCache = null;
            mDetailsStopped = true;
        } else {
            mItemCache = null;
            mDetailsStopped = true;
        }
    }

    public void forceRedraw() {
        endScroll(mListView);
    }

    public View.OnKeyListener installOnKeyListener() {
        View.OnKeyListener listener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // To force ListView to draw next items details after
                // selection changed caused by Key
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                         (keyCode == KeyEvent.KEYCODE_DPAD_UP))) {
                    forceRedraw();
                }
                /*
                 * We don't consume event (return true) so in the case of the D-pad,
                 * the list view handles the event to update the selector position.
                 */
                return false; // false => propagate others
            }
        };
        
        // Replaces any key listener already set on the list view.
        mListView.setOnKeyListener(listener);
        return listener;
    }

    /**
     * Sleeps 50 ms per call and ignores interruption, so the polling loops end only through their
     * flags.
     */
    private static void yield() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // do nothing
        }
    }
}
