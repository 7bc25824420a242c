/*
 * Builds a header bar from the navbar layout, with a left button, a right button, a center title
 * and an optional progress spinner, all configured by XML attributes. Button clicks go to one
 * OnNavBarButtonClickListener, tagged BUTTON_LEFT or BUTTON_RIGHT. The spinner shares the right
 * side with the right button: startAnimation swaps the button out for the spinner and
 * stopAnimation swaps it back. Both, like hasAnimation, do nothing unless the animation attribute
 * was true when the bar was created.
 */
package com.dalvato.phonebook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook2.R;

/**
 * The navigation bar displayed on some screen.
 */
public class BNavBar extends LinearLayout implements View.OnClickListener {

    /**
     * Position codes handed to the listener; the left button is 1 and the right is 0.
     */
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_RIGHT = 0;

    private ProgressBar _waitImage;
    private Button _buttonRight;
    private Button _buttonLeft;
    private TextView _textCenter;

    private OnNavBarButtonClickListener _listener;

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public BNavBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor.
     * 
     * @param context The context.
     */
    public BNavBar(final Context context) {
        super(context);
        init(null);
    }

    /**
     * Set the listener for the buttons.
     * 
     * @param listener The listener.
     */
    public void setListener(final OnNavBarButtonClickListener listener) {
        _listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view) {
        // Clicks that arrive before setListener is called, or from any view other than the two
        // buttons, are ignored.
        if (_listener != null) {
            if (_buttonLeft == view) {
                _listener.onNavBarButtonClick(view, BUTTON_LEFT);
            } else if (_buttonRight == view) {
                _listener.onNavBarButtonClick(view, BUTTON_RIGHT);
            }
        }
    }

    private void init(final AttributeSet attrs) {
        final LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this bar as parent and attached, so the layout's views become children and
        // the findViewById calls below can find them.
        inflate.cloneInContext(getContext()).inflate(R.layout.navbar, this, true);

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResProxy.styleable_BNavBar);

        // Attributes are read by index within AppResProxy.styleable_BNavBar: 0 left text, 1 right
        // text, 2 center text, 3 animation flag; -1 marks a text that was not set.
        final int textLeftId = typedArray.getResourceId(0, -1);
        final int textRightId = typedArray.getResourceId(1, -1);
        final int textCenterId = typedArray.getResourceId(2, -1);
        final boolean animation = typedArray.getBoolean(3, false);

        // Recycled once all four values are copied out, because a TypedArray must not be used
        // after recycle.
        typedArray.recycle();

        _buttonLeft = (Button) findViewById(R.id.button_left);
        _buttonLeft.setOnClickListener(this);

        _buttonRight = (Button) findViewById(R.id.button_right);
        _buttonRight.setOnClickListener(this);

        // Without the flag, _waitImage stays null, and that is what turns the animation methods
        // into no-ops.
        if (animation) {
            _waitImage = (ProgressBar) findViewById(R.id.wait_anim);
            _waitImage.setVisibility(View.INVISIBLE);
        }

        // A missing right text leaves the button INVISIBLE, keeping its space; a missing left text
        // below makes that button GONE, removing it from the layout.
        if (textRightId != -1) {
            _buttonRight.setText(textRightId);
        } else {
            _buttonRight.setVisibility(View.INVISIBLE);
        }
        if (textLeftId != -1) {
            _buttonLeft.setText(textLeftId);
        } else {
            _buttonLeft.setVisibility(View.GONE);
        }

        _textCenter = (TextView) findViewById(R.id.text_center);
        if (textCenterId != -1) {
            _textCenter.setText(textCenterId);
        } else {
            _textCenter.setVisibility(View.INVISIBLE);
        }

        final View header = findViewById(R.id.header);
        final ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        // In a layout editor the bitmap is not decoded, so the header gets the bare shape
        // drawable; at run time the background image is tiled in both directions.
        if (!isInEditMode()) {
            drawable.getPaint().setShader(
                    new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.header_bar_bckg),
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        header.setBackgroundDrawable(drawable);
    }

    /**
     * Check if the wait animation is active or not.
     * 
     * @return <code>true</code> if the wait animation is active, <code>false</code> otherwise.
     */
    public boolean hasAnimation() {
        return (_waitImage != null && _waitImage.getVisibility() == View.VISIBLE);
    }

    /**
     * Start the wait animation.
     */
    public void startAnimation() {
        if (_waitImage != null) {
            setButtonRightVisibility(View.GONE);
            _waitImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop the wait animation.
     */
    public void stopAnimation() {
        if (_waitImage != null) {
            // Makes the right button VISIBLE whatever its state before startAnimation, including
            // when it was hidden because no right text was set.
            setButtonRightVisibility(View.VISIBLE);
            _waitImage.setVisibility(View.GONE);
        }
    }

    public void setButtonRightVisibility(final int visibility) {
        if (_buttonRight != null) {
            _buttonRight.setVisibility(visibility);
        }
    }

    public void setButtonLeftVisibility(final int visibility) {
        if (_buttonLeft != null) {
            _buttonLeft.setVisibility(visibility);
        }
    }

    public void setButtonRightText(final int resId) {
        if (_buttonRight != null) {
            _buttonRight.setText(resId);
        }
    }

    public void setButtonRightText(final String text) {
        if (_buttonRight != null) {
            _buttonRight.setText(text);
        }
    }

    public void setButtonLeftText(final String text) {
        if (_buttonLeft != null) {
            _buttonLeft.setText(text);
        }
    }

    public void setButtonLeftText(final int resId) {
        if (_buttonLeft != null) {
            _buttonLeft.setText(resId);
        }
    }

    public void setTextCenter(final String text) {
        if (_textCenter != null) {
            // Made visible first, because init hides the center text when no text attribute is
            // given.
            _textCenter.setVisibility(View.VISIBLE);
            _textCenter.setText(text);
        }
    }

    /**
     * This listener is active when the user click on a button of the bar.
     */
    public interface OnNavBarButtonClickListener {

        /**
         * Called when the user click on a button.
         * 
         * @param view The view clicked.
         * @param position The button clicked: BUTTON_LEFT or BUTTON_RIGHT.
         */
        void onNavBarButtonClick(View view, int position);
    }
}
