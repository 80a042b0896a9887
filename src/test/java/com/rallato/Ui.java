package com.rallato;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Test helper: finds and drives components of the open windows on the EDT. */
public final class Ui {
  private Ui() {}

  /** Calls probe on the EDT every 100 ms until it gives a value other than null or false. */
  public static <T> T await(String what, Callable<T> probe) throws Exception {
    long end = System.nanoTime() + 40_000_000_000L;
    while (System.nanoTime() < end) {
      T value = edt(probe);
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  public static <T> T edt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** The components of every displayable window, hidden cards included. Call on the EDT. */
  public static <T extends Component> List<T> all(Class<T> type, Predicate<T> match) {
    List<T> out = new ArrayList<>();
    for (Window window : Window.getWindows()) if (window.isDisplayable()) collect(window, type, match, out);
    return out;
  }

  private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> out) {
    if (type.isInstance(c) && match.test(type.cast(c))) out.add(type.cast(c));
    if (c instanceof Container container) for (Component child : container.getComponents()) collect(child, type, match, out);
  }

  public static <T extends Component> T find(Class<T> type, Predicate<T> match) {
    List<T> found = all(type, match);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  /** Waits for an enabled button with this text and clicks it. */
  public static void click(String text) throws Exception {
    AbstractButton button = await(text, () -> find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
    SwingUtilities.invokeLater(button::doClick);
  }

  /** Waits for a label whose text starts with prefix and returns its text. */
  public static String label(String prefix) throws Exception {
    return await("label " + prefix, () -> {
      JLabel label = find(JLabel.class, l -> l.getText() != null && l.getText().startsWith(prefix));
      return label == null ? null : label.getText();
    });
  }

  /** Waits for the text field beside the label with this text, then types into it. */
  public static void type(String label, String text) throws Exception {
    javax.swing.JTextField field = await("field " + label, () -> {
      JLabel l = find(JLabel.class, x -> label.equals(x.getText()) && x.getParent().getComponentCount() == 2);
      return l == null ? null : (javax.swing.JTextField) l.getParent().getComponent(1);
    });
    edt(() -> {
      field.setText(text);
      return null;
    });
  }

  /** Fills the login form and clicks SE CONNECTER. */
  public static void signIn(String identifier, String password) throws Exception {
    type("Identifiant", identifier);
    type("Mot de passe", password);
    click("SE CONNECTER");
  }

  /**
   * Runs action, calling look on the EDT as each window turns visible, before the code that shows
   * it goes on: a window up for only a moment is seen all the same.
   */
  public static void whileShown(java.util.function.Consumer<Window> look, Callable<?> action) throws Exception {
    java.awt.event.AWTEventListener shown = e -> {
      if (e.getSource() instanceof Window window && e instanceof java.awt.event.HierarchyEvent h
          && (h.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && window.isShowing()) look.accept(window);
    };
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(shown, java.awt.AWTEvent.HIERARCHY_EVENT_MASK);
    try {
      action.call();
    } finally {
      java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(shown);
    }
  }

  public static void closeAll() throws Exception {
    edt(() -> {
      for (Window window : Window.getWindows()) window.dispose();
      return null;
    });
  }
}
