/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

/** How the property editor shows a property. */
public class UIHints {
    public String tab;
    public boolean maskStringDisplay;

    public static UIHints create() {
        return new UIHints();
    }

    public UIHints setTab(String tab) {
        this.tab = tab;
        return this;
    }

    public UIHints setMaskStringDisplay(boolean mask) {
        this.maskStringDisplay = mask;
        return this;
    }
}
