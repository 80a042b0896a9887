/*
 * Gives Swing a dark palette, UI defaults and custom painting. installDefaults fills UIManager
 * with colors, fonts and UI delegate class names. themeTree walks an existing component tree and
 * restyles buttons, labels, sliders, text fields, scroll panes and progress bars directly. Buttons
 * get a painted gradient face whose hover glow a per-button timer eases and stores in client
 * properties, plus sounds on hover and press. The button timer, the Cosmos background and the
 * settings panel share one reduced-motion flag, which is kept in user Preferences and read again
 * on each call.
 */
package com.rallato.ui;

import com.rallato.audio.UiSound;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/** Shared visual identity for Swing. */
public final class ResonanceSwing {
  /** Deep Resonance palette. */
  public static final Color NIGHT = new Color(8, 10, 25), PANEL = new Color(18, 20, 43), TEXT = new Color(235, 238, 249),
      MUTED = new Color(161, 172, 199), VIOLET = new Color(166, 115, 246), CYAN = new Color(92, 210, 246), GOLD = new Color(179,207,255);
  private ResonanceSwing() {}
  /**
   * The preference is not cached, so a change made by the audioSettings checkbox reaches running
   * timers on their next tick. It defaults to false when the key is absent.
   */
  public static boolean reduced() { return Preferences.userRoot().node("com/rallato/ui").getBoolean("reducedMotion", false); }
  /** Enables high-quality rendering hints. */
  public static void quality(Graphics2D g) {
    // Callers here pass a create() copy and dispose it afterwards, so these hints do not leak into
    // the caller's Graphics.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }
  /** Apply a reusable Resonance button style with hover animation and interface sounds. */
  public static void button(JButton b, boolean primary) {
    b.setUI(new javax.swing.plaf.basic.BasicButtonUI() {
      @Override public void paint(Graphics graphics, JComponent c) {
        Graphics2D g = (Graphics2D) graphics.create(); quality(g);
        // Keyboard focus counts as hover, so focused buttons glow like rolled-over ones.
        boolean hover = b.getModel().isRollover() || b.hasFocus(), down = b.getModel().isPressed();
        // glow is the 0..1 value written by the animate timer; before the first tick the property
        // is absent and number yields 0.
        int w = c.getWidth(), h = c.getHeight(); float glow = number(b.getClientProperty("resonance-hover"));
        // With glow 0.5 the primary top colour is blend((101,81,204),(125,106,239)) =
        // (113,93,221), each channel truncated.
        Color topColor = primary ? blend(new Color(101,81,204), new Color(125,106,239), glow) : blend(new Color(25,37,60), new Color(44,65,96), glow),
              bottomColor = primary ? new Color(50,91,166) : new Color(15,24,42); if (down) { topColor = topColor.darker(); bottomColor = bottomColor.darker(); }
        // Disabled buttons are painted at 45% opacity, including the label that super.paint draws.
        g.setComposite(AlphaComposite.SrcOver.derive(b.isEnabled() ? 1f : .45f));
        // The translucent halo fills the full bounds, while the face below is inset by 2 pixels,
        // so the halo shows as a rim.
        if (hover) { g.setColor(new Color(135,103,224,38)); g.fillRoundRect(0,0,w,h,16,16); }
        g.setPaint(new GradientPaint(0, 0, topColor, w, h, bottomColor)); g.fillRoundRect(2, 2, w - 4, h - 4, 12, 12);
        g.setColor(primary ? new Color(169,200,255,180) : new Color(130,184,235,hover ? 200 : 65));
        // The outline uses w-5 and h-5 because drawRoundRect covers one pixel more than its size,
        // so it ends inside the face.
        g.drawRoundRect(2, 2, w - 5, h - 5, 12, 12); g.setColor(new Color(255,255,255,primary ? 60 : 18)); g.drawLine(10, 3, w - 10, 3);
        super.paint(g, c); g.dispose();
      }
    });
    b.setOpaque(false); b.setContentAreaFilled(false); b.setFocusPainted(false); b.setRolloverEnabled(true);
    // Horizontal padding is 8 for a null or empty text, 10 when the "compact" client property is
    // TRUE, and 18 otherwise. It is fixed at call time, so later text changes keep the old
    // padding.
    b.setBorder(new EmptyBorder(12, b.getText()==null||b.getText().isEmpty() ? 8 : Boolean.TRUE.equals(b.getClientProperty("compact")) ? 10 : 18, 12, b.getText()==null||b.getText().isEmpty() ? 8 : Boolean.TRUE.equals(b.getClientProperty("compact")) ? 10 : 18));
    b.setForeground(TEXT); b.setFont(new Font("SansSerif", Font.BOLD, 13)); b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); animate(b);
    // The "resonance-sound" marker keeps repeated button() calls from adding duplicate listeners.
    // "resonance-pressed" holds the previous pressed state, so the click sound plays only on the
    // not-pressed to pressed transition, not on every model change.
    if (b.getClientProperty("resonance-sound") == null) { b.putClientProperty("resonance-sound", true); b.addChangeListener(e -> { boolean down=b.getModel().isPressed(), before=Boolean.TRUE.equals(b.getClientProperty("resonance-pressed")); b.putClientProperty("resonance-pressed", down); if (down && !before && b.isEnabled()) UiSound.play(false); });
      // Plays on every mouse entry while the button is enabled.
      b.addMouseListener(new MouseAdapter() { @Override public void mouseEntered(MouseEvent e) { if (b.isEnabled()) UiSound.play(true); } }); }
  }
  /**
   * null or any non-Number value reads as 0.
   */
  private static float number(Object value) { return value instanceof Number ? ((Number) value).floatValue() : 0f; }
  /**
   * Interpolates each channel linearly and truncates; alpha is dropped, so the result is opaque. t
   * = 0 returns from's RGB and t = 1 returns to's.
   */
  private static Color blend(Color from, Color to, float t) { return new Color((int)(from.getRed()+(to.getRed()-from.getRed())*t), (int)(from.getGreen()+(to.getGreen()-from.getGreen())*t), (int)(from.getBlue()+(to.getBlue()-from.getBlue())*t)); }
  private static void animate(JButton b) {
    // One timer per button; repeated styling reuses the first one.
    if (b.getClientProperty("resonance-timer") != null) return;
    // At 16 ms per tick, each tick moves the glow 24% of the remaining distance. Going from 0
    // toward 1, the remainder 0.76^n falls below 0.01 at n = 17, about 272 ms, and then the value
    // snaps to the target and the timer stops. With reduced motion it jumps in a single tick.
    Timer timer = new Timer(16, null); timer.addActionListener(e -> { float target = b.getModel().isRollover() || b.hasFocus() ? 1f : 0f, old = number(b.getClientProperty("resonance-hover")),
      next = reduced() ? target : old + (target - old) * .24f; if (Math.abs(target - next) < .01f) { next = target; timer.stop(); } b.putClientProperty("resonance-hover", next); b.repaint(); });
    // Model and focus changes restart the timer, and only while the button is showing.
    b.putClientProperty("resonance-timer", timer); b.addChangeListener(e -> { if (b.isShowing()) timer.start(); });
    // Both gaining and losing focus restart the timer, because the target depends on hasFocus.
    b.addFocusListener(new FocusAdapter() { @Override public void focusGained(FocusEvent e) { if (b.isShowing()) timer.start(); } @Override public void focusLost(FocusEvent e) { if (b.isShowing()) timer.start(); } });
    // Stops repainting once the button leaves the visible hierarchy.
    b.addHierarchyListener(e -> { if (!b.isShowing()) timer.stop(); });
  }

  /**
   * UIManager defaults and delegate names affect components created, or updated, after this runs,
   * so call it before building the UI.
   */
  public static void installDefaults() {
    UIManager.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    UIManager.put(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140);
    UIManager.put("CheckBox.icon", new ResonanceSelectionIcon(false)); UIManager.put("RadioButton.icon", new ResonanceSelectionIcon(true));
    // These strings are class names that UIManager loads by reflection, calling the class's static
    // createUI.
    UIManager.put("SplitPaneUI", "com.rallato.ui.ResonanceSplitPaneUI");
    UIManager.put("TabbedPaneUI", "com.rallato.ui.ResonanceTabsUI");
    UIManager.put("Tree.textBackground", NIGHT); UIManager.put("Tree.textForeground", TEXT);
    UIManager.put("ComboBox.selectionBackground", new Color(49, 66, 103)); UIManager.put("ComboBox.selectionForeground", TEXT);
    UIManager.put("ComboBox.disabledBackground", PANEL); UIManager.put("ComboBox.disabledForeground", MUTED);
    UIManager.put("TitledBorder.titleColor", MUTED); UIManager.put("TitledBorder.border", BorderFactory.createLineBorder(new Color(46,63,88)));
    UIManager.put("SplitPane.border", BorderFactory.createEmptyBorder()); UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
    UIManager.put("MenuBar.border", BorderFactory.createMatteBorder(0,0,1,0,new Color(46,63,88)));
    UIManager.put("control", PANEL); UIManager.put("controlHighlight", new Color(46,63,88)); UIManager.put("controlShadow", NIGHT);
    UIManager.put("controlDkShadow", NIGHT); UIManager.put("controlLtHighlight", new Color(46,63,88));

    // Keep the Swing skeleton in Deep Resonance colors.
    for (String key : new String[]{"Panel.background", "Viewport.background", "OptionPane.background", "ScrollPane.background", "TabbedPane.background", "MenuBar.background", "Menu.background", "PopupMenu.background", "CheckBox.background", "Tree.background"}) UIManager.put(key, NIGHT);
    for (String key : new String[]{"Button.background", "ToggleButton.background", "TextField.background", "PasswordField.background", "TextArea.background", "TextPane.background", "ComboBox.background", "Spinner.background", "List.background", "MenuItem.background"}) UIManager.put(key, PANEL);
    for (String key : new String[]{"Label.foreground", "Button.foreground", "ToggleButton.foreground", "TextField.foreground", "PasswordField.foreground", "TextArea.foreground", "ComboBox.foreground", "List.foreground", "Tree.foreground", "CheckBox.foreground", "TabbedPane.foreground", "OptionPane.messageForeground", "Menu.foreground", "MenuItem.foreground", "ToolTip.foreground"}) UIManager.put(key, TEXT);
    // FontUIResource marks the font as a UI default, so an explicit setFont on a component is not
    // overwritten by a look-and-feel update.
    for (String key : new String[]{"Button.font", "ToggleButton.font", "Label.font", "TextField.font", "PasswordField.font", "TextArea.font", "TextPane.font", "ComboBox.font", "List.font", "Tree.font", "CheckBox.font", "TabbedPane.font", "Menu.font", "MenuItem.font", "ToolTip.font", "Table.font", "TableHeader.font"}) UIManager.put(key, new javax.swing.plaf.FontUIResource("SansSerif", Font.PLAIN, 13));
    for (String key : new String[]{"Tree.selectionBackground", "List.selectionBackground", "TextField.selectionBackground", "TextArea.selectionBackground", "Menu.selectionBackground", "MenuItem.selectionBackground", "ToggleButton.select", "TabbedPane.selected"}) UIManager.put(key, new Color(58, 66, 112));
    for (String key : new String[]{"Tree.selectionForeground", "List.selectionForeground", "Menu.selectionForeground", "MenuItem.selectionForeground", "TextField.caretForeground", "PasswordField.caretForeground", "TextArea.caretForeground"}) UIManager.put(key, TEXT);
    UIManager.put("ToggleButtonUI", "com.rallato.ui.ResonanceToggleUI");
    UIManager.put("ComboBoxUI", "com.rallato.ui.ResonanceComboBoxUI");
    UIManager.put("ScrollBarUI", "com.rallato.ui.ResonanceScrollBarUI");
    UIManager.put("TabbedPane.contentAreaColor", PANEL); UIManager.put("TabbedPane.focus", CYAN); UIManager.put("TabbedPane.tabInsets", new Insets(10,16,10,16));
    UIManager.put("SplitPane.background", NIGHT); UIManager.put("SplitPane.dividerSize", 7);
    UIManager.put("ToolTip.background", PANEL); UIManager.put("ScrollBar.width", 11); UIManager.put("Tree.hash", new Color(48,64,94));
  }

  /** Recursively apply the Resonance style to a component tree. */
  public static void themeTree(Component c) {
    // Sets text antialiasing per component through client properties, in addition to the global
    // defaults.
    if (c instanceof JComponent) { ((JComponent) c).putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); ((JComponent) c).putClientProperty(RenderingHints.KEY_TEXT_LCD_CONTRAST, 140); }
    // The "primary" client property must be set before themeTree runs. Otherwise the button is
    // styled as secondary.
    if (c instanceof JButton) { JButton b = (JButton) c; button(b, Boolean.TRUE.equals(b.getClientProperty("primary"))); }
    // Labels below 22 points switch to SansSerif but keep their style and size. Larger labels keep
    // their own font.
    if (c instanceof JLabel) { c.setForeground(TEXT); if (c.getFont() != null && c.getFont().getSize() < 22) c.setFont(new Font("SansSerif", c.getFont().getStyle(), c.getFont().getSize())); }
    if (c instanceof JSlider) slider((JSlider) c);
    if (c instanceof JProgressBar) { JProgressBar bar = (JProgressBar) c; bar.setForeground(CYAN); bar.setBackground(NIGHT); bar.setBorderPainted(false); }
    if (c instanceof JTextComponent) { ((JComponent) c).setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(58, 77, 105)), new EmptyBorder(7, 10, 7, 10))); c.setBackground(new Color(12,19,34)); c.setForeground(TEXT); ((JTextComponent) c).setCaretColor(CYAN); ((JTextComponent) c).setSelectionColor(new Color(72,66,126)); }
    if (c instanceof JToggleButton) { c.setForeground(TEXT); c.setBackground(PANEL); }
    if (c instanceof JScrollPane) { ((JScrollPane) c).setBorder(BorderFactory.createEmptyBorder()); ((JScrollPane) c).getViewport().setBackground(PANEL); }
    // Recurses into every Container, so a scroll pane's viewport view and a button's children are
    // themed too. Running it again reinstalls button and slider UIs, but the listeners guarded by
    // client properties are not duplicated.
    if (c instanceof Container) for (Component child : ((Container) c).getComponents()) themeTree(child);
  }

  public static void slider(JSlider slider) {
    slider.setOpaque(false); slider.setUI(new javax.swing.plaf.basic.BasicSliderUI(slider) {
      @Override protected Dimension getThumbSize() { return new Dimension(16, 20); }
      @Override public void paintTrack(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create(); quality(g); int y = trackRect.y + trackRect.height / 2;
        g.setColor(new Color(34,46,69)); g.fillRoundRect(trackRect.x, y - 3, trackRect.width, 6, 6, 6);
        g.setPaint(new GradientPaint(trackRect.x, 0, VIOLET, trackRect.x + trackRect.width, 0, CYAN));
        // The gradient fills from the track start to the thumb centre. For example, track x 10 and
        // thumb x 50, width 16, give a fill width of 48. Math.max keeps the width non-negative.
        g.fillRoundRect(trackRect.x, y - 3, Math.max(0, thumbRect.x + thumbRect.width / 2 - trackRect.x), 6, 6, 6); g.dispose();
      }
      @Override public void paintThumb(Graphics graphics) {
        // Both ovals fit inside the 16×20 thumb size declared above.
        Graphics2D g = (Graphics2D) graphics.create(); quality(g); g.setColor(new Color(94,210,246,35)); g.fillOval(thumbRect.x, thumbRect.y + 2, 16, 16); g.setColor(TEXT); g.fillOval(thumbRect.x + 3, thumbRect.y + 5, 10, 10); g.dispose(); }
      // No focus rectangle is drawn.
      @Override public void paintFocus(Graphics g) {}
    });
  }

  /** Rounded panel surface with a gradient fill and accent line. */
  public static class Surface extends JPanel {
    /**
     * super.paint paints the children through g as well, so the hints reach the whole subtree.
     */
    @Override public void paint(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      quality(g);
      super.paint(g);
      g.dispose();
    }
    /**
     * Non-opaque, so the parent shows around the rounded corners. The 24/26 insets keep children
     * inside the rim.
     */
    public Surface() { setOpaque(false); setBorder(new EmptyBorder(24, 26, 24, 26)); }
    @Override protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create(); quality(g); int w = getWidth(), h = getHeight();
      // The shadow is offset 2 pixels right and 5 down, and the face below stops 5 pixels short of
      // the bottom so that the shadow shows.
      g.setColor(new Color(0,0,0,45)); g.fillRoundRect(2, 5, w - 3, h - 5, 24, 24);
      g.setPaint(new GradientPaint(0,0, new Color(25,37,61,242), w,h, new Color(11,18,34,248)));
      g.fillRoundRect(0, 0, w - 2, h - 5, 22, 22);
      // Setting the "selected" client property changes only the next paint. Nothing here repaints
      // when it changes.
      g.setColor(Boolean.TRUE.equals(getClientProperty("selected")) ? new Color(105,209,246,210) : new Color(141,179,226,55));
      g.drawRoundRect(0, 0, w - 3, h - 6, 22, 22);
      // The 1-pixel accent is inset 25 pixels at each end. Math.max gives zero width when the
      // panel is narrower than 50.
      g.setPaint(new GradientPaint(25,0,new Color(163,132,255,150), w - 25,0,new Color(82,214,244,140))); g.fillRect(25, 0, Math.max(0, w - 50), 1); g.dispose();
    }
  }

  /** Animated background; it pauses with its component and honors reduced motion. */
  public static class Cosmos extends JPanel {
    @Override public void paint(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      quality(g);
      super.paint(g);
      g.dispose();
    }
    private final long started = System.nanoTime();
    /**
     * Ticks about 30 times per second, but repaints only while the panel is showing and motion is
     * not reduced.
     */
    private final Timer timer = new Timer(33, e -> { if (isShowing() && !reduced()) repaint(); });
    public Cosmos() { setBackground(NIGHT); }
    /**
     * The timer runs only between addNotify and removeNotify, while the component is part of a
     * displayable hierarchy.
     */
    @Override public void addNotify() { super.addNotify(); timer.start(); }
    @Override public void removeNotify() { timer.stop(); super.removeNotify(); }
    /** Seconds since creation, frozen at zero in reduced motion. */
    protected double time() { return reduced() ? 0 : (System.nanoTime() - started) / 1e9; }
    @Override protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics); Graphics2D g = (Graphics2D) graphics.create(); quality(g); int w = getWidth(), h = getHeight(); double t = time();
      g.setPaint(new GradientPaint(0,0,new Color(20,14,42), w,h,new Color(5,15,29))); g.fillRect(0,0,w,h);
      halo(g, w * .18, h * .48, Math.max(w,h) * .6, new Color(104,49,160,48)); halo(g, w * .86, h * .35, Math.max(w,h) * .55, new Color(14,152,199,42));
      g.setStroke(new BasicStroke(1));
      // Each ring is rotated and then rotated back by the same angle about the same pivot, so
      // later drawing is unrotated. The angle sways ±0.025 rad at a slow sine rate.
      for (int i = 0; i < 3; i++) { g.setColor(new Color(126,139,224,19)); g.rotate(-.17 + i * .12 + Math.sin(t * .06) * .025, w * .58, h * .48); g.draw(new Ellipse2D.Double(w * .15, h * .12 + i * 20, w * .8, h * .64)); g.rotate(-(-.17 + i * .12 + Math.sin(t * .06) * .025), w * .58, h * .48); }
      // Drifting, twinkling star particles.
      for (int i = 0; i < 55; i++) {
        // x is fixed per index, and y drifts downward at 2 to 4 px/s depending on i % 3, wrapping
        // by the height. Math.max(1, …) keeps the modulus nonzero for a panel with no size. Alpha
        // cycles between 40 and 110.
        double x = (i * 179.37) % Math.max(1,w), y = (i * 91.7 + t * (2 + i % 3)) % Math.max(1,h); int alpha = 40 + (int)(35 * (1 + Math.sin(t * .7 + i)));
        // Every third star takes cyan's red and green channels, the rest take violet's, and blue
        // is fixed at 246.
        g.setColor(new Color(i % 3 == 0 ? CYAN.getRed() : VIOLET.getRed(), i % 3 == 0 ? CYAN.getGreen() : VIOLET.getGreen(), 246, alpha));
        // Every seventh star is drawn at 3 pixels instead of 1.5.
        g.fill(new Ellipse2D.Double(x, y, i % 7 == 0 ? 3 : 1.5, i % 7 == 0 ? 3 : 1.5));
      }
      g.dispose();
    }
  }

  public static void halo(Graphics2D g, double x, double y, double r, Color color) {
    // Fades from color at the centre to the same RGB at zero alpha at radius r. The radius passed
    // to the paint is clamped to at least 1, because RadialGradientPaint rejects a non-positive
    // radius.
    g.setPaint(new RadialGradientPaint(new Point2D.Double(x,y), (float) Math.max(1,r), new float[]{0,1}, new Color[]{color, new Color(color.getRed(),color.getGreen(),color.getBlue(),0)})); g.fill(new Ellipse2D.Double(x-r,y-r,r*2,r*2));
  }

  /** Volume sliders for the master level and each audio bus, plus a reduced-motion preference. */
  public static JPanel audioSettings(com.rallato.audio.AudioDirector audio) {
    // The two-column grid pairs each label with its slider, row by row.
    JPanel p = new Surface(); p.setLayout(new GridLayout(0, 2, 14, 12)); p.add(new JLabel("Volume général"));
    // The 0..1 volume maps to 0..100 (0.75 becomes 75). The listener also fires during a drag, so
    // audio gets each intermediate value.
    JSlider master = new JSlider(0,100,Math.round(audio.master()*100)); master.setOpaque(false); master.addChangeListener(e -> audio.master(master.getValue()/100f)); p.add(master);
    String[] names = {"Musique", "Ambiance", "Météo", "Effets", "Interface"}; int i = 0;
    // names is indexed in Bus.values() order, so it needs one entry per Bus constant.
    for (com.rallato.audio.AudioDirector.Bus bus : com.rallato.audio.AudioDirector.Bus.values()) { p.add(new JLabel(names[i++])); JSlider slider = new JSlider(0,100,Math.round(audio.volume(bus)*100)); slider.setOpaque(false); slider.addChangeListener(e -> audio.volume(bus, slider.getValue()/100f)); p.add(slider); }
    // The checkbox writes the preference that reduced() reads. The final themeTree gives the
    // labels their colour and replaces each slider's UI through slider().
    javax.swing.JCheckBox motion = new javax.swing.JCheckBox("Réduire les animations", reduced()); motion.setOpaque(false); motion.setForeground(TEXT); motion.addActionListener(e -> Preferences.userRoot().node("com/rallato/ui").putBoolean("reducedMotion", motion.isSelected())); p.add(motion); themeTree(p); return p;
  }
}
