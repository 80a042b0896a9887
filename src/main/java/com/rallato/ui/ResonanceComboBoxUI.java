/*
 * Replaces the combo box's default arrow button with a flat, transparent 26-pixel square that
 * draws only a small chevron, cyan when enabled and muted otherwise; createUI hands Swing a new
 * instance for each component.
 */
package com.rallato.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class ResonanceComboBoxUI extends BasicComboBoxUI {
    public static ComponentUI createUI(JComponent component) {
        return new ResonanceComboBoxUI();
    }

    @Override protected JButton createArrowButton() {
        JButton button = new JButton() {
            @Override protected void paintComponent(Graphics graphics) {
                // Painting on a copy and disposing it keeps the colour, stroke and quality
                // settings from leaking into the caller's Graphics.
                Graphics2D g = (Graphics2D) graphics.create();
                ResonanceSwing.quality(g);
                g.setColor(isEnabled() ? ResonanceSwing.CYAN : ResonanceSwing.MUTED);
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int x = getWidth() / 2;
                int y = getHeight() / 2;
                // The two lines form a downward V, 8 pixels wide and 4 tall, centred on the
                // button.
                g.drawLine(x - 4, y - 2, x, y + 2);
                g.drawLine(x, y + 2, x + 4, y - 2);
                g.dispose();
            }
        };
        button.setPreferredSize(new Dimension(26, 26));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setOpaque(false);
        return button;
    }
}
