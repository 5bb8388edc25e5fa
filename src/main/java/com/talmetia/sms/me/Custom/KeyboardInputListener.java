package com.talmetia.sms.me.Custom;

/**
 * Holds the screen edges a swipe can start from (BaseActivity.setSwipeEdge).
 */
public class KeyboardInputListener {
    public enum Edge {
        LEFT
    }
}
