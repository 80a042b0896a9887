package com.rallato.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/** Flat toggle buttons in the Deep Resonance palette, such as the file chooser's view buttons. */
public final class ResonanceToggleUI extends BasicToggleButtonUI {
    public static ComponentUI createUI(JComponent component) {
        return new ResonanceToggleUI();
    }

    /**
     * A selected or pressed toggle gets a raised fill and a cyan outline; an idle one only a faint
     * outline, so the icon stays readable on the dark panel.
     */
    @Override public void paint(Graphics graphics, JComponent c) {
        AbstractButton button = (AbstractButton) c;
        boolean on = button.getModel().isSelected() || button.getModel().isPressed();
        Graphics2D g = (Graphics2D) graphics.create();
        ResonanceSwing.quality(g);
        g.setColor(on ? new Color(58, 66, 112) : ResonanceSwing.PANEL);
        g.fillRoundRect(1, 1, c.getWidth() - 2, c.getHeight() - 2, 8, 8);
        g.setColor(on ? ResonanceSwing.CYAN : new Color(46, 63, 88));
        g.drawRoundRect(1, 1, c.getWidth() - 3, c.getHeight() - 3, 8, 8);
        g.dispose();
        super.paint(graphics, c);
    }
}
