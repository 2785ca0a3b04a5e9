// Stand-in for the com.baoyz.swipemenulistview library, written for this project.
package com.baoyz.swipemenulistview;

/** Fills the swipe menu of a row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
