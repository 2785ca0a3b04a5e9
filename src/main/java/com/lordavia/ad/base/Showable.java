/*
 * Contract for anything that draws itself into a given RelativeLayout.
 */
package com.lordavia.ad.base;

import android.widget.RelativeLayout;

public interface Showable {
    void show(RelativeLayout mainContent);
}
