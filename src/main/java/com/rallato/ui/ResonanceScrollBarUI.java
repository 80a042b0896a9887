package com.rallato.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/** Slim scroll bars: a rounded thumb on a night track, without arrow buttons. */
public final class ResonanceScrollBarUI extends BasicScrollBarUI {
    public static ComponentUI createUI(JComponent component) {
        return new ResonanceScrollBarUI();
    }

    @Override protected JButton createDecreaseButton(int orientation) {
        return hidden();
    }

    @Override protected JButton createIncreaseButton(int orientation) {
        return hidden();
    }

    /** A zero-size button, so the track takes the whole bar. */
    private static JButton hidden() {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        return button;
    }

    @Override protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
        g.setColor(ResonanceSwing.NIGHT);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** The thumb is inset 2 pixels on each side and turns cyan while dragged. */
    @Override protected void paintThumb(Graphics graphics, JComponent c, Rectangle bounds) {
        if (bounds.isEmpty() || !scrollbar.isEnabled()) return;
        Graphics2D g = (Graphics2D) graphics.create();
        ResonanceSwing.quality(g);
        g.setColor(isDragging ? ResonanceSwing.CYAN : ResonanceSwing.MUTED.darker());
        g.fillRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 8, 8);
        g.dispose();
    }
}
