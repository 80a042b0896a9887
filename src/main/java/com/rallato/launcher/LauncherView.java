/*
 * Builds the launcher screen with absolute positioning: an account card holding the auth
 * component, an installation card with the caller's labels and progress bar, a row of tool
 * buttons, and a text column with the play button, all placed by doLayout from the current size.
 * paintComponent draws the backdrop clipped to a rounded area on the right with a slow zoom, two
 * shading gradients, the logo and fixed decorations. Both methods use the same margin and
 * panel-width formulas, so the art lines up with the text column. The images are loaded once in
 * the constructor, and a layer whose image failed to load is skipped.
 */
package com.rallato.launcher;

import com.rallato.ui.ResonanceSwing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

final class LauncherView extends ResonanceSwing.Cosmos {
    private final ResonanceSwing.Surface account = new ResonanceSwing.Surface();
    private final ResonanceSwing.Surface installation = new ResonanceSwing.Surface();
    private final JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    /**
     * Kept so doLayout can size the account card from its visible children.
     */
    private final JComponent auth;
    private final JButton play;
    private final JLabel eyebrow = label("RALLATO  /  RESONANCE", 11, false);
    private final JLabel headline = label("Entrez en résonance.", 36, true);
    private final JLabel copy = label("Rencontrez. Explorez. Résonnez.", 15, false);
    /**
     * Null when loading failed, in which case paintComponent skips that layer.
     */
    private BufferedImage art;
    private BufferedImage logo;

    LauncherView(JComponent auth, JLabel installed, JLabel status, JLabel transfer,
                 JProgressBar progress, JButton play, JButton[] toolButtons) {
        // With a null layout, children get their positions only from doLayout.
        this.auth = auth; this.play = play; setLayout(null);
        try {
            // Both reads share one try, so a failure on the backdrop also leaves the logo unread;
            // a missing resource makes getResource return null, which ImageIO.read rejects.
            art = ImageIO.read(LauncherView.class.getResource("/backdrop.png"));
            logo = ImageIO.read(LauncherView.class.getResource("/logo.png"));
        } catch (Exception ignored) {}
        account.setLayout(new BorderLayout());
        account.setBorder(new EmptyBorder(16, 24, 16, 24));
        account.add(auth); add(account);
        installation.setLayout(new BoxLayout(installation, BoxLayout.Y_AXIS));
        installation.setBorder(new EmptyBorder(20, 24, 20, 24));
        installation.add(label("RALLATO RESONANCE", 11, true));
        installation.add(Box.createVerticalStrut(12));
        // Restyles the caller's labels in place: muted colour, plain 12-point font, left
        // alignment.
        for (JLabel line : new JLabel[] { installed, status, transfer }) {
            line.setAlignmentX(LEFT_ALIGNMENT); line.setForeground(ResonanceSwing.MUTED);
            line.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
        installation.add(installed); installation.add(Box.createVerticalStrut(8));
        installation.add(status); installation.add(Box.createVerticalStrut(14));
        progress.setForeground(ResonanceSwing.CYAN); progress.setBackground(ResonanceSwing.NIGHT);
        // The 5-pixel maximum height stops BoxLayout from stretching the bar vertically.
        progress.setBorderPainted(false); progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        progress.setAlignmentX(LEFT_ALIGNMENT); installation.add(progress);
        installation.add(Box.createVerticalStrut(8)); installation.add(transfer); add(installation);
        tools.setOpaque(false); for (JButton button : toolButtons) tools.add(button); add(tools); add(play);
        add(eyebrow); add(headline); add(copy);
    }

    private static JLabel label(String text, int size, boolean strong) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", strong ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(strong ? ResonanceSwing.TEXT : ResonanceSwing.MUTED);
        label.setAlignmentX(LEFT_ALIGNMENT); return label;
    }

    @Override public void doLayout() {
        // The margin is 28 below a width of 1100 and 42 otherwise.
        int width = getWidth(), height = getHeight(), margin = width < 1100 ? 28 : 42;
        // At a width of 1280: margin is 42, panelWidth is min(370, 577) = 370, textX is 448 and
        // textWidth is 790.
        int panelWidth = Math.min(370, (width - margin * 3) / 2), textX = margin + panelWidth + 36;
        int textWidth = width - textX - margin;
        int authHeight = 120;
        // The last visible auth child decides the account card height.
        for (Component child : auth.getComponents()) {
            if (child.isVisible())
                authHeight = Math.max(120, child.getPreferredSize().height + 52);
        }
        // Caps the card at height − 354 but never below 120; at a height of 720 the cap is 366.
        authHeight = Math.min(authHeight, Math.max(120, height - 354));
        account.setBounds(margin, 90, panelWidth, authHeight);
        // The installation card is anchored to the bottom, 160 tall and ending 80 pixels above it,
        // with the tools row below it at height − 64.
        installation.setBounds(margin, height - 240, panelWidth, 160);
        tools.setBounds(margin, height - 64, panelWidth + 80, 46);
        eyebrow.setBounds(textX, height - 248, textWidth, 22);
        // The headline size is textWidth / 16 clamped to 22–36: 790 gives 36, 480 gives 30 and 300
        // gives 22.
        int size = Math.max(22, Math.min(36, textWidth / 16));
        headline.setFont(headline.getFont().deriveFont((float) size));
        headline.setBounds(textX, height - 218, textWidth, 50);
        copy.setBounds(textX, height - 159, textWidth, 28);
        // The play button is at most 310 wide and shares its left edge with the text column.
        play.setBounds(textX, height - 83, Math.min(textWidth, 310), 54);
    }

    @Override protected void paintComponent(Graphics g0) {
        // Works on a copy, so the quality hints and clip changes do not reach the caller's
        // Graphics; the copy is disposed at the end.
        super.paintComponent(g0); Graphics2D g = (Graphics2D) g0.create(); ResonanceSwing.quality(g);
        int width = getWidth(), height = getHeight(), margin = width < 1100 ? 28 : 42;
        // x sits 12 pixels right of the panel column, which places the art 24 pixels left of the
        // text column at textX.
        int panelWidth = Math.min(370, (width - margin * 3) / 2), x = margin + panelWidth + 12;
        if (art != null) {
            Shape old = g.getClip();
            g.clip(new RoundRectangle2D.Double(x, 26, width - x - 22, height - 112, 32, 32));
            // Since sine stays within ±1, the zoom stays between 0.992 and 1.008.
            double zoom = 1.0 + Math.sin(time() * 0.08) * 0.008;
            // Cover scaling: the larger ratio makes the image fill width − x by height − 80, then
            // it is centred and the clip trims the overflow.
            double scale = Math.max((double) (width - x) / art.getWidth(),
                    (double) (height - 80) / art.getHeight()) * zoom;
            int imageW = (int) (art.getWidth() * scale), imageH = (int) (art.getHeight() * scale);
            g.drawImage(art, x + (width - x - imageW) / 2, 26 + (height - 80 - imageH) / 2,
                    imageW, imageH, null);
            // A horizontal gradient darkens the art's left edge next to the cards and fades toward
            // the right.
            g.setPaint(new GradientPaint(x, 0, new Color(10, 10, 29, 170),
                    width, 0, new Color(7, 13, 26, 15)));
            g.fillRect(x, 26, width - x, height);
            // A vertical gradient runs from transparent at 37% of the height to nearly opaque at
            // height − 105, darkening the area behind the headline and play button.
            g.setPaint(new GradientPaint(0, height * 0.37f, new Color(8, 10, 25, 0),
                    0, height - 105, new Color(8, 10, 25, 245)));
            // Restores the clip so the logo and decorations are not cut to the rounded area.
            g.fillRect(x, 26, width - x, height); g.setClip(old);
        }
        if (logo != null) {
            // The logo keeps its aspect ratio while fitting within width − x − 70 and 180 pixels,
            // is centred over the art and drawn with its top at y = 65.
            double scale = Math.min((double) (width - x - 70) / logo.getWidth(), 180d / logo.getHeight());
            int w = (int) (logo.getWidth() * scale), h = (int) (logo.getHeight() * scale);
            g.drawImage(logo, x + (width - x - w) / 2, 65, w, h, null);
        }
        // The header rule and spaced caption use fixed coordinates that do not follow the margin.
        g.setColor(new Color(153, 136, 204, 70)); g.drawLine(42, 50, 68, 50);
        g.setFont(new Font("SansSerif", Font.BOLD, 11)); g.setColor(ResonanceSwing.MUTED);
        g.drawString("R E S O N A N C E   /   L A U N C H E R", 80, 54);
        // A faint divider 99 pixels above the bottom spans the width, inset 42 pixels on each
        // side.
        g.setColor(new Color(156, 137, 210, 28)); g.drawLine(42, height - 99, width - 42, height - 99);
        g.dispose();
    }
}
