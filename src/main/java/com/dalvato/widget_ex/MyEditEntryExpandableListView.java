package com.dalvato.widget_ex;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ExpandableListView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * Custom expandable list view
 */
public class MyEditEntryExpandableListView extends ExpandableListView {

	private static final String TAG = "MyEditEntryExpandableListView - ";
	// Offset used for the right bound of the group indicator
	private final int OFFSET_RIGHT = 80;

	public MyEditEntryExpandableListView(Context a_Context) {
		super(a_Context);
		init();
	}

	public MyEditEntryExpandableListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init();
	}

	public MyEditEntryExpandableListView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init();
	}

	public void init() {
		// Set the image for the group indicator
		setGroupIndicator(getResources().getDrawable(R.drawable.expander_ic_expandablelistview));

		// The color of the cache Hint
		setCacheColorHint(0);

        DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// Set the bounds of the indicator
		setIndicatorBounds(0, dm.widthPixels - OFFSET_RIGHT);
		mIcountDrawChildren = 0;
	}

	/**
	 * Listener interface
	 */
    public interface ListenerExpandableListView{
        // When the drawing finished
    	void onFinishDrawing();
    }
    
    // When the drawing finished
    public void onFinishDrawing() {
    	mIcountDrawChildren++;
    	if (mIcountDrawChildren == getChildCount()){
    		mIcountDrawChildren = 0;
			if (mListenerExpandableListView != null) {
				mListenerExpandableListView.onFinishDrawing();
				if(AppConfig.DEBUG){
					Log.w("PHONEBOOK", TAG + "MyEditEntryExpandableListView onFinishDrawing");
				}
			}
    	}
    }

    /**
     * Here the listener is notified after every draw pass, whatever the per-child count says.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if(AppConfig.DEBUG){
			Log.w("PHONEBOOK", TAG + "dispatchDraw");
		}
    	super.dispatchDraw(canvas);
		if (mListenerExpandableListView != null) {
			mListenerExpandableListView.onFinishDrawing();
		}
    }
    
	/**
	 * The object that implement interface {@link ListenerExpandableListView}
	 */
	private ListenerExpandableListView mListenerExpandableListView;

	private int mIcountDrawChildren = 0;
	
    /**
     * @param a_Listener the object that implement interface {@link ListenerExpandableListView}
     */
	public void setListener(ListenerExpandableListView a_Listener) {
		mListenerExpandableListView = a_Listener;
	}
}
