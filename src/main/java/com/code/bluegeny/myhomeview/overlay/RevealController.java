/*
 * Tracks one optional RevealPanel. It reports false when no panel is held, and it drops the panel
 * after hiding it so a repeated hide does nothing.
 */
package com.code.bluegeny.myhomeview.overlay;

public class RevealController {
    private RevealPanel panel;

    public boolean isVisible() {
        return this.panel == null ? false : this.panel.isVisible();
    }

    public void hide() {
        if (this.panel != null) {
            this.panel.hide();
            this.panel = null;
        }
    }

}
