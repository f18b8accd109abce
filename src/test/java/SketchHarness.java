/*
 * Drives the sketch from a test thread. start launches the sketch with PApplet.runSketch, waits
 * for it to draw, and registers a harness instance so Processing calls draw() after each frame.
 * run queues a step on the shared queue and blocks on a future that the animation thread
 * completes, so every GUI read and change happens on that thread between frames. The input helpers
 * post Processing events and then wait two frames, so a test's next line sees the effect.
 */
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch once per JVM (Surefire forks one per test class) and runs test steps on
 * its animation thread, after the sketch's own draw().
 */
public final class SketchHarness
{
  private static SunPathProjections sketch = null;
  /**
   * Static and shared by all sketches: whichever registered harness draws next takes the queued
   * steps.
   */
  private static final ConcurrentLinkedQueue<Runnable> steps = new ConcurrentLinkedQueue<Runnable>();
  /**
   * Set by the default uncaught exception handler; start stops waiting once it is set, and tests
   * assert it stays null.
   */
  static volatile Throwable failure = null;

  /** The saved settings' node, cleared before the first start so no test class sees another's. */
  static final String NODE = "/performativedesign/javatools/sunpath_projections";

  public static synchronized SunPathProjections start() throws Exception
  {
    // Returns the running sketch when there is one, so the test classes in one JVM share a single
    // program.
    return (sketch == null) ? start(new SunPathProjections()) : sketch;
  }

  /** Starts the given sketch as a user starts the program (again): a running one is stopped and hidden first. */
  public static synchronized SunPathProjections start(SunPathProjections next) throws Exception
  {
    if (sketch == null) {
      // Only the first start installs the handler and removes the stored settings, so a later
      // start reads what earlier steps saved.
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure = e);
      Preferences.userRoot().node(NODE).removeNode();
    }
    else {
      SunPathProjections old = sketch;
      // The old sketch stops looping and hides its window from its own animation thread before the
      // new one starts.
      run(() -> { old.noLoop(); old.getSurface().setVisible(false); });
    }
    sketch = next;
    PApplet.runSketch(new String[] { "SunPathProjections" }, sketch);
    long end = System.currentTimeMillis() + 60000;
    // Waits up to 60 s for gui to exist and three frames to be drawn, giving up early once a
    // thread has failed.
    while ((sketch.gui == null || sketch.frameCount < 3) && System.currentTimeMillis() < end && failure == null) {
      Thread.sleep(50);
    }
    if (sketch.gui == null) {
      throw new IllegalStateException("the sketch did not start", failure);
    }
    // From here on Processing calls draw() below after each frame of the sketch.
    sketch.registerMethod("draw", new SketchHarness());
    frames(2);
    return sketch;
  }

  public void draw()
  {
    // only the steps queued before this frame: a step queued meanwhile waits for the next frame
    for (int n = steps.size(); n > 0; n--) {
      Runnable step = steps.poll();
      if (step == null) {
        break;
      }
      // Steps come from run, which catches every Throwable, so a failing step never ends the loop.
      step.run();
    }
  }

  /** Runs the call on the animation thread after the next frame is drawn. */
  public static <T> T run(Callable<T> call) throws Exception
  {
    CompletableFuture<T> result = new CompletableFuture<T>();
    steps.add(() -> {
      try {
        // The value or the exception reaches the waiting thread through the future; get wraps an
        // exception in an ExecutionException.
        result.complete(call.call());
      }
      catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    // Times out after 30 s if no frame takes the step; a step that itself calls run waits for a
    // frame that cannot come while it runs, so it ends this way.
    return result.get(30, TimeUnit.SECONDS);
  }

  public static void run(Runnable call) throws Exception
  {
    run(() -> { call.run(); return null; });
  }

  /** Waits until the sketch has drawn the given number of further frames. */
  public static void frames(int count) throws Exception
  {
    for (int i = 0; i < count; i++) {
      // Each run waits for one draw() pass, so count steps span count frames.
      run(() -> { sketch.gui.redraw(0); });
    }
  }

  public static void post(Event event) throws Exception
  {
    sketch.postEvent(event);
    // Two frames give the sketch time to handle the event and draw the result before the caller
    // reads anything.
    frames(2);
  }

  public static void key(int keyCode, char key, int modifiers) throws Exception
  {
    long now = System.currentTimeMillis();
    // The press is posted without waiting, and the release goes through post, so both are handled
    // before key returns.
    sketch.postEvent(new KeyEvent(null, now, KeyEvent.PRESS, modifiers, key, keyCode, false));
    post(new KeyEvent(null, now, KeyEvent.RELEASE, modifiers, key, keyCode, false));
  }

  public static void mouse(int action, int x, int y, int button, int count) throws Exception
  {
    post(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, count));
  }

  public static void click(int x, int y, int count) throws Exception
  {
    // A move before the press lets the sketch see the pointer over the point first.
    mouse(MouseEvent.MOVE, x, y, 0, 0);
    mouse(MouseEvent.PRESS, x, y, PApplet.LEFT, count);
    mouse(MouseEvent.RELEASE, x, y, PApplet.LEFT, count);
    mouse(MouseEvent.CLICK, x, y, PApplet.LEFT, count);
  }

  public static void click(int x, int y) throws Exception
  {
    click(x, y, 1);
  }

  public static void click(libGui.GExtents e) throws Exception
  {
    click(e.getCenterX(), e.getCenterY(), 1);
  }

  /** Opens the menu with its button and clicks the item whose caption starts with the text. */
  public static void choose(libGui.GButton button, libGui.GMenu menu, String caption) throws Exception
  {
    click(button.Extents);
    for (int i = 0; i < menu.getItemCount(); i++) {
      if (menu.getItem(i).m_sCaption.startsWith(caption)) {
        click(menu.getItemExtents(i));
        return;
      }
    }
    throw new AssertionError("no item " + caption);
  }

  /** Counts the pixels of the rectangle that differ from the colour. */
  public static int countDiffering(int left, int top, int right, int bottom, int color) throws Exception
  {
    return run(() -> {
      int count = 0;
      // Samples every second pixel in each direction, so a 100 by 100 rectangle gives 2500
      // samples; right and bottom are exclusive, and alpha is masked off so only RGB is compared.
      for (int y = top; y < bottom; y += 2) {
        for (int x = left; x < right; x += 2) {
          if ((sketch.get(x, y) & 0xffffff) != (color & 0xffffff)) {
            count++;
          }
        }
      }
      return count;
    });
  }
}
