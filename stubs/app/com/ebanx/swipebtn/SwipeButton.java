// Stand-in for the com.ebanx.swipebtn library, which no package registry serves.
// Only the members this app calls are provided: a dark track with a centred
// label and a handle the user drags to the right end to activate it.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeButton extends RelativeLayout {

    private static final float ACTIVATE_FRACTION = 0.9f;

    private TextView label;
    private View handle;
    private OnStateChangeListener listener;
    private boolean dragging;
    private boolean active;
    private float downX;
    private float startTranslation;

    public SwipeButton(Context context) {
        super(context);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub ignores attrs, so the label text and colours stay fixed in init, whereas the
        // library's SwipeButton reads its own styled attributes, such as the inner text and button
        // colours, from the layout.
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.parseColor("#37474F"));

        label = new TextView(context);
        label.setText("Swipe to unlock");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setGravity(Gravity.CENTER);
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(label, labelParams);

        handle = new View(context);
        handle.setBackgroundColor(Color.parseColor("#4CAF50"));
        int handleWidth = (int) (56 * context.getResources().getDisplayMetrics().density + 0.5f);
        LayoutParams handleParams = new LayoutParams(handleWidth, LayoutParams.MATCH_PARENT);
        handleParams.addRule(ALIGN_PARENT_LEFT);
        addView(handle, handleParams);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    private float travel() {
        return Math.max(0, getWidth() - handle.getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float left = handle.getLeft() + handle.getTranslationX();
                float right = handle.getRight() + handle.getTranslationX();
                if (event.getX() < left || event.getX() > right) {
                    return false;
                }
                handle.animate().cancel();
                dragging = true;
                downX = event.getX();
                startTranslation = handle.getTranslationX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return false;
                }
                float t = startTranslation + event.getX() - downX;
                t = Math.max(0, Math.min(travel(), t));
                handle.setTranslationX(t);
                label.setAlpha(travel() > 0 ? 1f - t / travel() : 1f);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) {
                    return false;
                }
                dragging = false;
                float travel = travel();
                if (travel > 0 && handle.getTranslationX() >= travel * ACTIVATE_FRACTION) {
                    handle.setTranslationX(travel);
                    label.setAlpha(0f);
                    active = true;
                    if (listener != null) {
                        listener.onStateChange(true);
                    }
                } else {
                    handle.animate().translationX(0).setDuration(200).start();
                    label.animate().alpha(1f).setDuration(200).start();
                }
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }
}
