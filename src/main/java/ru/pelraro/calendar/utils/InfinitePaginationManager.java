/*
 * Maps a pager position and a move direction onto one of three recycled pages and tells the
 * listener which page must move where. With a null listener, process does nothing. The cycle
 * repeats every three positions in both signs of position.
 */
package ru.pelraro.calendar.utils;

import ru.pelraro.calendar.enums.MoveDirection;
import ru.pelraro.calendar.listeners.OnInfinitePaginationListener;

public class InfinitePaginationManager {

    private static final int COUNT_PAGES = 3;
    private OnInfinitePaginationListener mListener;

    public InfinitePaginationManager(OnInfinitePaginationListener listener) {
        mListener = listener;
    }

    public void process(int position, MoveDirection direction) {
        if (mListener != null) {
            // The absolute value gives 0 to 2. For negative positions, cases 1 and 2 swap their
            // calls so that the result matches true modulo. For example, NEXT at 4 gives 1 and
            // nextMiddleToBottom, while NEXT at -4 gives 1 but calls nextBottomToTop, which is the
            // same call position 2 makes.
            int pageNumber = Math.abs(position) % COUNT_PAGES;
            switch (direction) {
                case NEXT:
                    switch (pageNumber) {
                        case 0:
                            mListener.nextTopToMiddle();
                            break;
                        case 1:
                            if (position > 0) {
                                mListener.nextMiddleToBottom();
                            } else {
                                mListener.nextBottomToTop();
                            }
                            break;
                        case 2:
                            if (position > 0) {
                                mListener.nextBottomToTop();
                            } else {
                                mListener.nextMiddleToBottom();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case PREV:
                    // PREV mirrors NEXT, with the same swap of cases 1 and 2 for negative
                    // positions.
                    switch (pageNumber) {
                        case 0:
                            mListener.prevBottomToMiddle();
                            break;
                        case 1:
                            if (position > 0) {
                                mListener.prevTopToBottom();
                            } else {
                                mListener.prevMiddleToTop();
                            }
                            break;
                        case 2:
                            if (position > 0) {
                                mListener.prevMiddleToTop();
                            } else {
                                mListener.prevTopToBottom();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
