/*
 * Concrete animator that slides a toolbar view vertically between y 0 and minus its own height,
 * and animates any bottom-bar actions. It also supplies a RecyclerView listener that feeds
 * vertical scroll into the shared scroll logic. getInstance picks this class on API 16 and above,
 * and on older releases picks the stub variant, which keeps the toolbar still.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class ToolBarAnimatorImpl extends ToolBarAnimator {

    private final View mToolbarLayout;

    protected ToolBarAnimatorImpl(View rootView, View toolbarLayout, int animationDuration) {
        super(rootView, animationDuration);
        this.mToolbarLayout = toolbarLayout;
        // The toolbar slide is registered at construction, so every instance carries it as a
        // top-bar action, the stub included.
        addTopBarViewAction(new ToolbarLayoutAction());
    }

    public static boolean supportHideToolBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static ToolBarAnimator getInstance(View rootView, View toolbarLayout, int animationDuration) {
        return supportHideToolBar() ?
                new ToolBarAnimatorImpl(rootView, toolbarLayout, animationDuration) :
                new StubToolbarAnimator(rootView, toolbarLayout, animationDuration);
    }

    @Override
    protected boolean canPlayAnimation() {
        // Also requiring a toolbar height keeps the full distance that is passed as move to
        // getYAnimation non-zero.
        return super.canPlayAnimation() && mToolbarLayout.getHeight() != 0;
    }

    @Override
    public int getActionBarVisibleHeight() {
        // This is the measured height; it is not reduced while the toolbar is slid away.
        return mToolbarLayout.getMeasuredHeight();
    }

    @Override
    protected boolean useTopBarAnimation() {
        return true;
    }

    @Override
    protected boolean useBottomBarAnimation() {
        return true;
    }

    private class ToolbarLayoutAction implements ToolBarAnimator.ViewAction {

        @Override
        @NotNull
        public Animator show(int animationDuration) {
            return getYAnimation(mToolbarLayout, getShowY(), getFullDistance(), animationDuration);
        }

        @Override
        @NotNull
        public Animator hide(int animationDuration) {
            return getYAnimation(mToolbarLayout, getHideY(), getFullDistance(), animationDuration);
        }

        private float getShowY() {
            return 0;
        }

        /**
         * Hidden means shifted up by its own height, so the toolbar sits just above its parent's
         * top edge.
         */
        private float getHideY() {
            return -mToolbarLayout.getHeight();
        }

        private float getFullDistance() {
            return getShowY() - getHideY();
        }

    }

    public static class RecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {

        private final InnerScrollListener mOnScrollListener;

        public RecyclerViewOnScrollListener(Context context, InnerScrollListenerDelegate innerScrollListenerDelegate) {
            mOnScrollListener = new InnerScrollListener(context, innerScrollListenerDelegate);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only vertical movement matters; dx is ignored.
            mOnScrollListener.onScrolled(dy);
        }

    }

}
