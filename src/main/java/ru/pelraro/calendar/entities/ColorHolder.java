/*
 * An immutable set of four color ints (normal, alpha, clicked and darker) is assembled through the
 * nested ColorHolderBuilder and read back through getters. The builder's setters chain, and build
 * copies their current values, so any variant left unset is 0. The builder can be reused, and each
 * build gives an independent holder.
 */
package ru.pelraro.calendar.entities;

public class ColorHolder {
    private final int mNormal;
    private final int mAlpha;
    private final int mClicked;
    private final int mDarker;

    private ColorHolder(ColorHolderBuilder builder){
        mNormal = builder.normal;
        mAlpha = builder.alpha;
        mClicked = builder.clicked;
        mDarker = builder.darker;
    }

    public int getNormal() {
        return mNormal;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public int getClicked() {
        return mClicked;
    }

    public int getDarker() {
        return mDarker;
    }

    /**
     * Names the four variants a caller can choose between; the holder itself does not refer to it.
     */
    public enum ColorState{
        NORMAL, CLICKED, ALPHA, DARKER
    }

    public static class ColorHolderBuilder{
        private int normal;
        private int alpha;
        private int clicked;
        private int darker;

        public ColorHolderBuilder setNormal(int aNormal) {
            normal = aNormal;
            return this;
        }

        public ColorHolderBuilder setAlpha(int aAlpha) {
            alpha = aAlpha;
            return this;
        }

        public ColorHolderBuilder setClicked(int aClicked) {
            clicked = aClicked;
            return this;
        }

        public ColorHolderBuilder setDarker(int aDarker) {
            darker = aDarker;
            return this;
        }

        public ColorHolder build() {
            return new ColorHolder(this);
        }
    }
}
