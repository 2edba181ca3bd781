// Stand-in for CircleMenu (not served): a FrameLayout whose CircleMenuButton children are laid out on a
// circle around its centre, shown by toggle() and hidden again on toggle() or a button click.
package com.imangazaliev.circlemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CircleMenu extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(CircleMenuButton menuButton);
    }

    public interface EventListener {
        void onMenuOpenAnimationStart();
        void onMenuOpenAnimationEnd();
        void onMenuCloseAnimationStart();
        void onMenuCloseAnimationEnd();
        void onButtonClickAnimationStart(CircleMenuButton menuButton);
        void onButtonClickAnimationEnd(CircleMenuButton menuButton);
    }

    private OnItemClickListener itemClickListener;
    private EventListener eventListener;
    private boolean open;

    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CircleMenuButton) {
                child.setVisibility(GONE);
                child.setOnClickListener(v -> onButtonClick((CircleMenuButton) v));
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * No animation here, unlike the library: visibility switches at once, so each Start callback
     * is followed straight away by its End callback within this call.
     */
    public void toggle() {
        if (eventListener != null) {
            if (open) eventListener.onMenuCloseAnimationStart(); else eventListener.onMenuOpenAnimationStart();
        }
        open = !open;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CircleMenuButton) getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
        if (eventListener != null) {
            if (open) eventListener.onMenuOpenAnimationEnd(); else eventListener.onMenuCloseAnimationEnd();
        }
    }

    /**
     * Unlike the library, no click animation plays: the menu closes, then both click callbacks and
     * the item listener run at once, in this order.
     */
    private void onButtonClick(CircleMenuButton button) {
        if (eventListener != null) eventListener.onButtonClickAnimationStart(button);
        toggle();
        if (eventListener != null) eventListener.onButtonClickAnimationEnd(button);
        if (itemClickListener != null) itemClickListener.onItemClick(button);
    }

    /** Room for the buttons on a circle: four button sizes across. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = 0;
        for (int i = 0; i < getChildCount(); i++) {
            size = Math.max(size, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
        }
        setMeasuredDimension(resolveSize(size * 4, widthMeasureSpec), resolveSize(size * 4, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) instanceof CircleMenuButton) count++;
        int cx = (right - left) / 2, cy = (bottom - top) / 2, n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (!(child instanceof CircleMenuButton)) {
                child.layout(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
                continue;
            }
            // first button at the top, the others clockwise
            double angle = -Math.PI / 2 + 2 * Math.PI * n++ / count;
            int radius = Math.min(cx, cy) - Math.max(w, h) / 2;
            int x = cx + (int) (radius * Math.cos(angle)), y = cy + (int) (radius * Math.sin(angle));
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }
}
