package ru.pelraro.util.log;

/**
 * Автоматически сгенерированный класс. Не изменяйте его.
 */
public final class R {
    public static final class attr {
        public static final int closedSlideVisibilityOffset=0x7f010075;
        public static final int multipleClosedSlideVisibilityOffset=0x7f010076;
        public static final int shadow=0x7f010077;
        public static final int shadowRight=0x7f010078;
        public static final int rightOverScrollInFling=0x7f010079;
        public static final int leftOverScrollInFling=0x7f01007a;
        public static final int lastSlideTransition=0x7f01007b;
        public static final int drawShadowForLastSlide=0x7f01007c;
        public static final int drawShadowForFirstSlide=0x7f01007d;
        public static final int touchExtension=0x7f01007e;
    }
    public static final class id {
        public static final int slide_stack_view_info=0x7f0e0011;
    }
    public static final class styleable {
        public static final int[] SlideStackView = { 0x7f010075, 0x7f010076, 0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e };
        public static final int SlideStackView_closedSlideVisibilityOffset = 0;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 1;
        public static final int SlideStackView_shadow = 2;
        public static final int SlideStackView_shadowRight = 3;
        public static final int SlideStackView_rightOverScrollInFling = 4;
        public static final int SlideStackView_leftOverScrollInFling = 5;
        public static final int SlideStackView_lastSlideTransition = 6;
        public static final int SlideStackView_drawShadowForLastSlide = 7;
        /**
           <p>This symbol is the offset of the <code>drawShadowForFirstSlide</code>
           attribute's value.
           @see #SlideStackView_drawShadowForFirstSlide
           @attr name ru.pelraro.util.log:drawShadowForFirstSlide
        */
        public static final int SlideStackView_drawShadowForFirstSlide = 8;
        /**
           <p>This symbol is the offset of the <code>touchExtension</code>
           attribute's value.
           @see #SlideStackView_touchExtension
           @attr name ru.pelraro.util.log:touchExtension
        */
        public static final int SlideStackView_touchExtension = 9;
    };
}
