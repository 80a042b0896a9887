/*
 * Registered under the "TabbedPaneUI" key by installDefaults, this delegate paints each tab as a
 * rounded fill. The selected tab gets a lighter fill and a cyan underline. Tab borders and the
 * focus indicator are suppressed, and a single separator line replaces the content border.
 */
package com.rallato.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/** Flat tabs in the Deep Resonance palette. */
public final class ResonanceTabsUI extends BasicTabbedPaneUI {
  /**
   * UIManager calls this static factory, and each tabbed pane gets its own instance.
   */
  public static javax.swing.plaf.ComponentUI createUI(JComponent c) { return new ResonanceTabsUI(); }
  @Override protected void paintTabBackground(Graphics graphics, int placement, int index, int x, int y, int w, int h, boolean selected) {
    Graphics2D g = (Graphics2D) graphics.create(); ResonanceSwing.quality(g);
    g.setColor(selected ? new Color(37,52,82) : ResonanceSwing.NIGHT); g.fillRoundRect(x + 1, y + 2, w - 2, h - 2, 8, 8);
    if (selected) { g.setColor(ResonanceSwing.CYAN); g.fillRect(x + 10, y + h - 2, Math.max(0, w - 20), 2); }
    g.dispose();
  }
  @Override protected void paintTabBorder(Graphics g, int placement, int tabIndex, int x, int y, int w, int h, boolean selected) {}
  @Override protected void paintFocusIndicator(Graphics g, int placement, java.awt.Rectangle[] rects, int tabIndex, java.awt.Rectangle icon, java.awt.Rectangle text, boolean selected) {}
  /**
   * The separator is drawn at the computed tab-area height and spans the full pane width.
   */
  @Override protected void paintContentBorder(Graphics g, int placement, int selectedIndex) { g.setColor(new Color(46, 63, 88)); int y=calculateTabAreaHeight(placement,runCount,maxTabHeight); g.drawLine(0,y,tabPane.getWidth(),y); }
}
