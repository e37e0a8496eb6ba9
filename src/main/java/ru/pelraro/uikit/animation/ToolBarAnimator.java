/*
 * Drives show and hide animations for a top bar and a bottom bar from scroll input. Callers
 * register ViewAction objects for each bar. showTopAndBottomBar records the requested visibility
 * and plays the matching show or hide animator of each action for that bar together in one
 * AnimatorSet, replacing any set already running. InnerScrollListener turns vertical scroll deltas
 * into those requests through a delegate whose ShowRule set can veto hiding. Subclasses decide
 * whether each bar animates and whether the views are laid out enough to animate.
 */
package ru.pelraro.uikit.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class ToolBarAnimator {

    private final View mRootView;
    private final int mAnimationDuration;

    /**
     * The set of animators now playing; it is cancelled before being replaced, so the old and new
     * animators don't both move the same views.
     */
    private AnimatorSet animationSet;
    /**
     * Actions are kept in hash sets, so adding an equal action twice has no effect and the play
     * order isn't defined.
     */
    private Set<ViewAction> mTopBarViewActions = new HashSet<>();
    private Set<ViewAction> mBottomBarViewActions = new HashSet<>();

    /**
     * Last applied visibility. It starts as shown and changes only when an animation can actually
     * be played.
     */
    private boolean mToolBarShow = true;
    private boolean mBottomBarShow = true;

    protected ToolBarAnimator(final View rootView, int animationDuration) {
        this.mRootView = rootView;
        this.mAnimationDuration = animationDuration;
    }

    protected void cancelAnimation() {
        if (animationSet != null) {
            animationSet.cancel();
        }
    }

    /**
     * Runs once, on the next pre-draw of the whole hierarchy when views have sizes, and applies
     * the given state with zero duration even if it matches the stored flags. The listener removes
     * itself first so it doesn't fire on every frame.
     */
    public void resetLayoutListener(final boolean toolBarShow, final boolean bottomBarShow) {
        final View rootView = mRootView.getRootView();
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                showTopAndBottomBar(toolBarShow, bottomBarShow, true);
                return true;
            }
        });
    }

    public final void addTopBarViewAction(ViewAction viewAction) {
        this.mTopBarViewActions.add(viewAction);
    }

    public final void addBottomBarViewAction(ViewAction viewAction) {
        this.mBottomBarViewActions.add(viewAction);
    }

    public final void removeViewAction(ViewAction viewAction) {
        this.mTopBarViewActions.remove(viewAction);
        this.mBottomBarViewActions.remove(viewAction);
    }

    public void showTopAndBottomBar(boolean toolBarShow, boolean bottomBarShow) {
        showTopAndBottomBar(toolBarShow, bottomBarShow, false);
    }

    /**
     * Does nothing unless the views have a size and either the state differs or force is set. A
     * request made before layout is dropped without updating the flags. Each animator starts from
     * the view's current y, so cancelling mid-way and reversing continues from where the view
     * stopped.
     */
    private void showTopAndBottomBar(boolean toolBarShow, boolean bottomBarShow, boolean force) {
        boolean flagChanged = (mToolBarShow != toolBarShow) || (mBottomBarShow != bottomBarShow);
        if (canPlayAnimation() && (flagChanged || force)) {
            mToolBarShow = toolBarShow;
            mBottomBarShow = bottomBarShow;
            cancelAnimation();
            animationSet = new AnimatorSet();
            List<Animator> list = new ArrayList<>();
            // Forced updates jump straight to the target by using a zero duration.
            final int fullDuration = force ? 0 : mAnimationDuration;

            if (useTopBarAnimation()) {
                for (ViewAction action : mTopBarViewActions) {
                    list.add(mToolBarShow ? action.show(fullDuration) : action.hide(fullDuration));
                }
            }

            if (useBottomBarAnimation()) {
                for (ViewAction action : mBottomBarViewActions) {
                    list.add(mBottomBarShow ? action.show(fullDuration) : action.hide(fullDuration));
                }
            }

            // With no actions registered, the new empty set is left unstarted.
            if (list.size() > 0) {
                animationSet.playTogether(list.toArray(new Animator[list.size()]));
                animationSet.start();
            }
        }
    }

    public boolean isToolBarShow() {
        return mToolBarShow;
    }

    public boolean isBottomBarShow() {
        return mBottomBarShow;
    }

    /**
     * Keeps a constant speed of move pixels per fullDuration ms, so a partial trip takes
     * proportionally less time. Example: a toolbar 100 px high is at y -40 and is shown to 0 with
     * fullDuration 300, giving a speed of 1/3, a distance of 40 and a duration of 120 ms. A zero
     * fullDuration with a positive move gives infinite speed and a zero duration.
     */
    public static ObjectAnimator getYAnimation(View target, float y, float move, float fullDuration) {
        float translation = target.getY();
        float distance = Math.abs(y - translation);
        float speed = move / fullDuration;
        int duration = (int) (distance / speed);
        ObjectAnimator toolbarAnimation = ObjectAnimator.ofFloat(target, "y", translation, y);
        toolbarAnimation.setDuration(duration);
        return toolbarAnimation;
    }

    public abstract int getActionBarVisibleHeight();

    protected abstract boolean useTopBarAnimation();

    protected abstract boolean useBottomBarAnimation();

    /**
     * A zero root height means layout hasn't happened yet, and requests are then skipped entirely.
     */
    protected boolean canPlayAnimation() {
        return mRootView.getHeight() != 0;
    }

    public interface ShowRule{
        boolean canHide();
    }

    public interface InnerScrollListenerDelegate {
        void showTopAndBottomBar(boolean show);
        boolean canHide();
        void addRule(ShowRule rule);
        void removeRule(ShowRule rule);
    }

    public static abstract class InnerScrollListenerDelegateImpl implements InnerScrollListenerDelegate {
        private Set<ShowRule> mRules = new HashSet<>();

        @Override
        public void addRule(ShowRule rule) {
            mRules.add(rule);
        }

        @Override
        public void removeRule(ShowRule rule){
            mRules.remove(rule);
        }

        protected Set<ShowRule> getRules() {
            return mRules;
        }

        /**
         * Hiding is allowed only when every rule agrees; an empty rule set allows it.
         */
        @Override
        public boolean canHide() {
            for (ShowRule rule : getRules()) {
                if (!rule.canHide()) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class InnerScrollListener {

        private final InnerScrollListenerDelegate mScrollListenerDelegate;
        private final int mScrollSlop;
        private int prevDy = 0;

        public InnerScrollListener(Context context, InnerScrollListenerDelegate scrollListenerDelegate) {
            this.mScrollListenerDelegate = scrollListenerDelegate;
            ViewConfiguration config = ViewConfiguration.get(context);
            this.mScrollSlop = config.getScaledTouchSlop();
        }

        /**
         * If any rule forbids hiding, the bars are shown right away and the accumulated distance
         * is left untouched.
         */
        public void onScrolled(int dy) {
            if (!mScrollListenerDelegate.canHide()) {
                mScrollListenerDelegate.showTopAndBottomBar(true);
                return;
            }
            // Distance accumulates while the direction stays the same and restarts from dy when it
            // flips, so only a sustained scroll past the touch slop toggles the bars. Example with
            // a slop of 8: dy 5 then 5 gives 10 and hides; a following dy -3 restarts at -3 and
            // changes nothing. Once past the slop, each further scroll in the same direction
            // repeats the request.
            if (scrollDirectionChanged(dy)) {
                prevDy = dy;
            } else {
                prevDy += dy;
            }
            if (prevDy > mScrollSlop) {
                mScrollListenerDelegate.showTopAndBottomBar(false);
            } else if (prevDy < -mScrollSlop) {
                mScrollListenerDelegate.showTopAndBottomBar(true);
            }
        }

        private boolean scrollDirectionChanged(int dy) {
            // A zero prevDy never counts as a change, so the first delta simply accumulates.
            return (prevDy > 0 && dy < 0) || (prevDy < 0 && dy > 0);
        }
    }

    public interface ViewAction {
        @NotNull
        Animator show(int animationDuration);

        @NotNull
        Animator hide(int animationDuration);
    }

}
