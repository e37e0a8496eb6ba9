/*
 * Plays the envelope intro on views found inside one layout. Every step goes through
 * startViewAnimation, and AnimEntry records that step's animation resource in mCurrentAnimId. When
 * any step ends, the shared listener reads that id to start the next one: move the content, open
 * the flap in two parts, then slide the input block out. goEnd sets the final layout at once,
 * without animating.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.pelraro.Authenticator.R;

public class EnvelopAnimator {

    private Context mContext;
    private View mLayout;

    public EnvelopAnimator(Context ctx, View layout) {
        mContext = ctx;
        mLayout = layout;
    }

    /**
     * Holds the animation most recently started, not the one that just ended, so one step must
     * finish before the next begins or the chain picks the wrong step.
     */
    int mCurrentAnimId;

    // Chains the envelope animation steps: move, open (two parts), then slide out the paper
    Animation.AnimationListener m_listener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mCurrentAnimId == R.anim.envelope_move) {
                // After the move, the closed flap and back are shown and stacked back, front, then
                // flap, so the flap draws on top as it opens.
                View v = mLayout.findViewById(R.id.envelope_closed_top);
                v.setVisibility(View.VISIBLE);
                View back = mLayout.findViewById(R.id.envelope_back);
                back.setVisibility(View.VISIBLE);
                back.bringToFront();
                mLayout.findViewById(R.id.envelope_front).bringToFront();
                v.bringToFront();
                startViewAnimation(R.id.envelope_closed_top, R.anim.envelope_open_anim_part1);
            } else if (mCurrentAnimId == R.anim.envelope_open_anim_part1) {
                // Halfway through opening, the closed flap is swapped for the open flap, which
                // plays the second half.
                mLayout.findViewById(R.id.envelope_closed_top).setVisibility(View.INVISIBLE);
                mLayout.findViewById(R.id.envelope_open_top).setVisibility(View.VISIBLE);

                startViewAnimation(R.id.envelope_open_top, R.anim.envelope_open_anim_part2);

            } else if (mCurrentAnimId == R.anim.envelope_open_anim_part2) {
                // The input block is raised above the back and then the front is raised over it,
                // so the paper appears to come out from inside the envelope.
                View ib = mLayout.findViewById(R.id.input_block);
                ib.setVisibility(View.VISIBLE);
                ib.bringToFront();
                mLayout.findViewById(R.id.envelope_front).bringToFront();
                startViewAnimation(R.id.input_block, R.anim.envelope_paper_anim);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public void start() {
        mLayout.findViewById(R.id.envelope_closed_top).bringToFront();
        mLayout.findViewById(R.id.content_view).setDrawingCacheEnabled(true);
        startViewAnimation(R.id.content_view, R.anim.envelope_move);

    }

    public void goEnd() {
        // Sets the same back, input block and front stacking that the last animation step leaves.
        View back = mLayout.findViewById(R.id.envelope_back);
        back.setVisibility(View.VISIBLE);
        View ib = mLayout.findViewById(R.id.input_block);
        ib.setVisibility(View.VISIBLE);
        ib.bringToFront();
        mLayout.findViewById(R.id.envelope_front).bringToFront();
    }

    public void startViewAnimation(int id, int animationId) {
        View v = mLayout.findViewById(id);
        // A missing view skips the step, and because no animation then ends, the chain stops
        // there.
        if (v != null) {
            new AnimEntry(mContext, animationId).start(v);
        }
    }

    public class AnimEntry {
        public int animId;
        Animation anim;

        public AnimEntry(Context context, int id) {
            animId = id;
            anim = AnimationUtils.loadAnimation(context, id);
            // Every entry shares m_listener, so all steps report to the same sequencing logic.
            anim.setAnimationListener(m_listener);
        }

        public AnimEntry start(View v) {
            mCurrentAnimId = animId;
            v.startAnimation(anim);
            return this;
        }
    }
}
