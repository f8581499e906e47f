/*
 * Stand-in for the SwipeDeck card stack (com.daprlabs.cardstack.SwipeDeck): a FrameLayout that shows the
 * first cards of its adapter (position 0 on top), lets the top card be dragged and thrown left or right,
 * and reports swipes to a SwipeEventCallback. It keeps no cards of its own: it always redraws from the
 * adapter (the app removes a swiped card from its list, or puts a rewound one back at index 0).
 */
package com.daprlabs.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeDeck extends FrameLayout {

    private static final int MAX_VISIBLE = 3;
    private static final int THROW_DURATION = 200;
    private static final int RETURN_DURATION = 200;
    private static final float MAX_ROTATION = 15f;

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }

    private Adapter adapter;
    private SwipeEventCallback callback;
    private View topCard;
    private final int touchSlop;

    private boolean tracking;       // a touch went down on the deck with a card on it
    private boolean dragging;       // that touch moves the top card
    private boolean swiping;        // the top card is flying out
    private boolean redrawPending;  // the adapter changed while dragging or swiping
    private boolean redrawn;
    private float downX, downY, cardX, cardY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestRedraw();
        }

        @Override
        public void onInvalidated() {
            requestRedraw();
        }
    };

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        requestRedraw();
    }

    public void setEventCallback(SwipeEventCallback callback) {
        this.callback = callback;
    }

    public void swipeTopCardLeft(int duration) {
        throwTopCard(false, duration);
    }

    public void swipeTopCardRight(int duration) {
        throwTopCard(true, duration);
    }

    // The liked card is (or will be) back in the app's list: show it again, coming in from the right.
    public void rewindLastLiked() {
        bringBackTopCard(1);
    }

    // The previous card is back at index 0 of the app's list: show it again, coming in from the left.
    public void rewindToPreviousCard() {
        bringBackTopCard(-1);
    }

    private void bringBackTopCard(int side) {
        if (swiping || dragging) {
            redrawPending = true;
            return;
        }
        redraw();
        if (topCard != null) {
            topCard.setTranslationX(side * offScreenDistance());
            topCard.setRotation(side * MAX_ROTATION);
            topCard.animate().translationX(0).translationY(0).rotation(0).setDuration(RETURN_DURATION);
        }
    }

    private void requestRedraw() {
        if (swiping || dragging) {
            redrawPending = true;
        } else {
            redraw();
        }
    }

    private void redraw() {
        redrawPending = false;
        redrawn = true;
        if (topCard != null) {
            topCard.animate().cancel();
        }
        removeAllViews();
        topCard = null;

        int count = adapter == null ? 0 : Math.min(adapter.getCount(), MAX_VISIBLE);
        // The last card added is drawn on top, so add from the deepest one up to position 0
        for (int i = count - 1; i >= 0; i--) {
            View card = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = card.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            addView(card, params);
            if (i == 0) {
                topCard = card;
            }
        }
    }

    private void throwTopCard(final boolean right, int duration) {
        if (swiping || topCard == null) return;
        swiping = true;
        final View card = topCard;
        float distance = offScreenDistance();
        card.animate()
                .translationX(right ? distance : -distance)
                .rotation(right ? 2 * MAX_ROTATION : -2 * MAX_ROTATION)
                .setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finishSwipe(card, right);
                    }
                });
    }

    private void finishSwipe(View card, boolean right) {
        swiping = false;
        removeView(card);
        if (topCard == card) {
            topCard = null;
        }
        // The app removes the card from its list and notifies the adapter in the callback
        redrawn = false;
        if (callback != null) {
            if (right) {
                callback.cardSwipedRight(0);
            } else {
                callback.cardSwipedLeft(0);
            }
        }
        if (!redrawn && !dragging) {
            redraw();
        }
        if (callback != null && (adapter == null || adapter.getCount() == 0)) {
            callback.cardsDepleted();
        }
    }

    private float offScreenDistance() {
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width * 1.5f;
    }

    // Touches: the deck only takes over once the finger has moved past the touch slop, so a tap still
    // reaches the card's own click listener.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging && pastSlop(ev)) {
                    startDrag();
                    moveCard(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                if (!dragging && pastSlop(ev)) {
                    startDrag();
                }
                if (dragging) {
                    moveCard(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) return false;
                if (dragging) {
                    moveCard(ev);
                    releaseCard();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) return false;
                if (dragging) {
                    springBack();
                }
                endTouch();
                return true;
        }
        return tracking;
    }

    private void startTouch(MotionEvent ev) {
        tracking = false;
        dragging = false;
        if (swiping || topCard == null) return;
        tracking = true;
        downX = ev.getX();
        downY = ev.getY();
        topCard.animate().cancel();
        cardX = topCard.getTranslationX();
        cardY = topCard.getTranslationY();
        if (callback != null) {
            callback.cardActionDown();
        }
    }

    private boolean pastSlop(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return dx * dx + dy * dy > touchSlop * touchSlop;
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void moveCard(MotionEvent ev) {
        if (topCard == null) return;
        float x = cardX + ev.getX() - downX;
        topCard.setTranslationX(x);
        topCard.setTranslationY(cardY + ev.getY() - downY);
        int width = getWidth() > 0 ? getWidth() : 1;
        topCard.setRotation(Math.max(-1f, Math.min(1f, x / width)) * MAX_ROTATION);
    }

    private void releaseCard() {
        if (topCard == null) return;
        float x = topCard.getTranslationX();
        float threshold = getWidth() > 0 ? getWidth() / 3f : offScreenDistance() / 4.5f;
        if (Math.abs(x) > threshold) {
            throwTopCard(x > 0, THROW_DURATION);
        } else {
            springBack();
        }
    }

    private void springBack() {
        if (topCard == null) return;
        topCard.animate().translationX(0).translationY(0).rotation(0).setDuration(RETURN_DURATION);
    }

    private void endTouch() {
        boolean wasTracking = tracking;
        tracking = false;
        dragging = false;
        if (wasTracking && callback != null) {
            callback.cardActionUp();
        }
        if (redrawPending && !swiping) {
            redraw();
        }
    }
}
