/*
 * Starts the sketch, draws five frames, and checks three things: no failure was recorded, the
 * chart object exists, and enough pixels differ from the background colour sampled at x = 2,
 * mid-height. At least 50 must differ in the window's middle third, and at least 20 across the
 * top-left buttons.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest
{
  @Test
  void startDrawsChartAndButtons() throws Exception
  {
    SunPathProjections sketch = SketchHarness.start();
    SketchHarness.frames(5);
    assertNull(SketchHarness.failure);
    assertNotNull(sketch.gui.SunPath);
    int background = SketchHarness.run(() -> sketch.get(2, sketch.height / 2));
    int w = sketch.width, h = sketch.height;
    assertTrue(SketchHarness.countDiffering(w / 3, h / 3, 2 * w / 3, 2 * h / 3, background) > 50, "the chart is drawn");
    SunPathProjections.ajmGui gui = sketch.gui;
    assertTrue(SketchHarness.countDiffering(gui.buttonOptions.Extents.Left, gui.buttonOptions.Extents.Top,
      gui.buttonDiagram.Extents.Right, gui.buttonDiagram.Extents.Bottom, background) > 20, "the top-left buttons are drawn");
  }
}
