// Stand-in for the com.ebanx.swipebtn library, which no package registry serves.
// Only the members this app calls are provided.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
