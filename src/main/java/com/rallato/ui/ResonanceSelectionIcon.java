/*
 * Paints an 18-pixel check box or radio mark, chosen once by the radio flag, as a filled shape
 * with an outline. When the owning button is selected it adds a centred dot or a tick in the text
 * colour. Implementing UIResource marks the icon as supplied by the look and feel.
 */
package com.rallato.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public final class ResonanceSelectionIcon implements Icon, UIResource {
    private final boolean radio;

    public ResonanceSelectionIcon(boolean radio) {
        this.radio = radio;
    }

    @Override public int getIconWidth() {
        return 18;
    }

    @Override public int getIconHeight() {
        return 18;
    }

    @Override public void paintIcon(Component component, Graphics graphics, int originX, int originY) {
        Graphics2D g = (Graphics2D) graphics.create();
        ResonanceSwing.quality(g);
        g.translate(originX, originY);
        // Only an AbstractButton can show the selected state; any other component gets the
        // unselected colours.
        boolean selected = component instanceof AbstractButton button && button.isSelected();
        g.setColor(selected ? new Color(77, 94, 151) : new Color(20, 31, 49));
        if (radio) {
            g.fillOval(2, 2, 13, 13);
        } else {
            g.fillRoundRect(2, 2, 13, 13, 4, 4);
        }
        g.setColor(selected ? ResonanceSwing.CYAN : new Color(112, 135, 173));
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (radio) {
            g.drawOval(2, 2, 13, 13);
            if (selected) {
                g.setColor(ResonanceSwing.TEXT);
                // The 5-pixel dot at (6, 6) shares the circle's centre, 8.5 on each axis.
                g.fillOval(6, 6, 5, 5);
            }
        } else {
            g.drawRoundRect(2, 2, 13, 13, 4, 4);
            if (selected) {
                g.setColor(ResonanceSwing.TEXT);
                // The tick runs down from (5, 9) to (8, 12), then up to (13, 6).
                g.drawLine(5, 9, 8, 12);
                g.drawLine(8, 12, 13, 6);
            }
        }
        g.dispose();
    }
}
