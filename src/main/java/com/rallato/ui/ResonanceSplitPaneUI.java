/*
 * Gives split panes a divider that fills itself with the night colour and draws three small grip
 * marks across its middle, then paints its child components on top.
 */
package com.rallato.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public final class ResonanceSplitPaneUI extends BasicSplitPaneUI {
    public static ComponentUI createUI(JComponent component) {
        return new ResonanceSplitPaneUI();
    }

    @Override public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
            @Override public void paint(Graphics graphics) {
                graphics.setColor(ResonanceSwing.NIGHT);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(new Color(57, 76, 105));
                // A divider taller than it is wide stacks the marks vertically at y - 5, y and y +
                // 5; otherwise they run side by side, 5 pixels apart.
                if (getWidth() < getHeight()) {
                    int y = getHeight() / 2;
                    for (int offset = -1; offset <= 1; offset++) {
                        graphics.fillRect(getWidth() / 2, y + offset * 5, 1, 2);
                    }
                } else {
                    int x = getWidth() / 2;
                    for (int offset = -1; offset <= 1; offset++) {
                        graphics.fillRect(x + offset * 5, getHeight() / 2, 2, 1);
                    }
                }
                // Children are painted last so they sit above the fill and the grip marks.
                paintComponents(graphics);
            }
        };
    }
}
