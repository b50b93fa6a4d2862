/*
 * Runs the real sketch subclass under JUnit and advances it one frame at a time so that each test
 * can check the game's state between frames. start() launches the sketch and waits for frame 2,
 * and noLoop() then holds it so that only step()'s redraw calls move it forward. Tests write the
 * mouse and key fields directly, because postEvent drops real events, and then check the launcher,
 * targets, shots, explosion and level. until() steps until a condition holds and gives up after
 * 1000 frames.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.core.PApplet;

// Each test runs the real sketch in its window under Xvfb, one frame at a time, and sets the
// input fields that the game reads.
public class projectileTest {
  static class Game extends projectile {
    float startA;

    public void setup(){
      super.setup();
      // Captured right after setup, so the test sees the launcher angle before any draw has read
      // the mouse.
      startA = l.a;
      // Without this, draw would run freely and step() could no longer count the frames exactly.
      noLoop();
    }

    // The pointer of the X server would set mouseButton too: the test is the only input.
    public void postEvent(processing.event.Event e){
    }
  }

  Game g;

  @Before
  public void start() throws Exception {
    g = new Game();
    // The sketch runs on its own thread, so the test has to poll frameCount to know when it has
    // drawn.
    PApplet.runSketch(new String[] { "projectile" }, g);
    // setup() and the one draw() that follows it
    await(2);
  }

  @After
  public void stop(){
    g.dispose();
    g.getSurface().setVisible(false);
  }

  void await(int frame) throws InterruptedException {
    while (g.frameCount < frame){
      // Fails at once if the sketch has died, rather than polling forever.
      assertFalse("the sketch stopped", g.getSurface().isStopped());
      Thread.sleep(1);
    }
  }

  void step(int n) throws InterruptedException {
    for (int i=0; i<n; i++){
      // The target is read before redraw, so the wait covers one new frame: from frameCount 2 it
      // waits for 3.
      int f = g.frameCount + 1;
      g.redraw();
      await(f);
    }
  }

  void until(BooleanSupplier done) throws InterruptedException {
    // The condition is checked before each step, so nothing is stepped if it already holds.
    for (int i=0; !done.getAsBoolean(); i++){
      assertTrue("not reached in 1000 frames", i < 1000);
      step(1);
    }
  }

  void mouse(int x, int y, boolean pressed, int button){
    g.mouseX = x;
    g.mouseY = y;
    g.mousePressed = pressed;
    g.mouseButton = button;
  }

  void key(boolean pressed, char k){
    g.keyPressed = pressed;
    g.key = k;
  }

  // A shot from (500, 0) aimed at (370, 420) comes down on the first target, one aimed at
  // (630, 420) on the second.
  void fire(int x) throws InterruptedException {
    mouse(x, 420, true, PApplet.LEFT);
    step(1);
    // A held left button fires one shot every frame, so the button is released after a single
    // frame.
    g.mousePressed = false;
  }

  @Test
  public void startsAtLevelOneWithTwoTargets(){
    assertEquals(1000, g.width);
    assertEquals(1000, g.height);
    assertArrayEquals(new int[] { 500, 0 }, new int[] { g.l.x, g.l.y });
    assertEquals(PApplet.HALF_PI, g.startA, 1e-6);
    assertEquals(1, g.level);
    assertEquals(2, g.ts.tn);
    projectile.Target a = g.ts.t[0], b = g.ts.t[1];
    assertArrayEquals(new int[] { 100, 700, 80, 820, 700, 80 }, new int[] { a.x, a.y, a.s, b.x, b.y, b.s });
    assertEquals(100, g.fly.length);
  }

  @Test
  public void launcherFollowsMouse() throws Exception {
    mouse(700, 400, false, 0);
    step(1);
    // The launcher is at (500, 0) and the mouse at (700, 400), which gives 200 across and 1000 −
    // 400 = 600 up.
    assertEquals(Math.atan2(600, 200), g.l.a, 1e-5);
    assertEquals(0.2 * Math.hypot(200, 600), g.l.s, 1e-3);
  }

  @Test
  public void leftButtonFiresOneShotAFrameUpToHundred() throws Exception {
    mouse(700, 400, true, PApplet.RIGHT);
    step(1);
    assertEquals(0, g.flyi);
    mouse(700, 400, true, PApplet.LEFT);
    step(1);
    assertEquals(1, g.flyi);
    // Fired at 40 across and 120 up, then one step of 0.1 under gravity.
    projectile.Projectile p = g.fly[0];
    // 500 + 40 × 0.1 = 504, and 120 − 9.81 × 0.1 = 119.019.
    assertEquals(504, p.x, 1e-3);
    assertEquals(119.019, p.vV, 1e-3);
    step(1);
    assertEquals(2, g.flyi);
    mouse(500, 0, true, PApplet.LEFT);
    // Asks for 110 more shots; the count stays capped at the array length of 100.
    step(110);
    assertEquals(100, g.flyi);
  }

  @Test
  public void aRaisesAndZLowersLauncher() throws Exception {
    key(true, 'a');
    step(3);
    assertEquals(3, g.l.y);
    key(true, 'z');
    step(5);
    // Three frames of 'a' raise the launcher to 3, then five frames of 'z' lower it to 3 − 5 = −2.
    assertEquals(-2, g.l.y);
    key(false, 'z');
    mouse(700, 400, false, 0);
    step(1);
    assertEquals(Math.atan2(602, 200), g.l.a, 1e-5);
  }

  @Test
  public void hitDownsTargetAndExplodes() throws Exception {
    fire(370);
    until(() -> g.ts.ti == 1);
    projectile.Explosion e = g.ts.e;
    assertArrayEquals(new int[] { 400, 100, 700 }, new int[] { e.n, e.x, e.y });
    fire(370);
    assertEquals(1, g.flyi);
    until(() -> g.ts.e == null);
  }

  @Test
  public void clearedSetRaisesLevel() throws Exception {
    // Starting at level 4 shows that a cleared set produces one more target: 3 at level 5.
    g.level = 4;
    fire(370);
    fire(630);
    until(() -> g.ts.ti == 2);
    // The level waits until the explosion has finished before rising.
    assertEquals(4, g.level);
    until(() -> g.level == 5);
    assertEquals(3, g.ts.tn);
    for (projectile.Target t : g.ts.t){
      assertTrue(t.s >= 56 && t.s <= 167);
      assertTrue(t.x >= 10 && t.x < 990 && t.y >= 10 && t.y < 990);
    }
  }

  @Test
  public void missedSetResets() throws Exception {
    fire(370);
    until(() -> g.ts.ti == 1);
    until(() -> g.ts.ti == 0);
    assertEquals(1, g.level);
    fire(370);
    assertEquals(1, g.flyi);
  }

  @Test
  public void qPrintsSpeedRangeAndSkipsFrame() throws Exception {
    // At 40 across and 120 up the shot is slowest, at 40, at the top of its flight.
    mouse(700, 400, true, PApplet.LEFT);
    step(1);
    g.mousePressed = false;
    step(150);
    float y = g.fly[0].y;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Captures stdout to read the printed speeds; the finally block restores it even if the step
    // fails.
    System.setOut(new PrintStream(buf, true));
    key(true, 'q');
    try {
      step(1);
    } finally {
      System.setOut(out);
    }
    // A delta of 0, because the frame with 'q' must not move the shot at all.
    assertEquals(y, g.fly[0].y, 0);
    String[] v = buf.toString().trim().split(" ");
    float vMin = Float.parseFloat(v[0]), vMax = Float.parseFloat(v[1]);
    // Printed speeds are divided by 400: the slowest is 40 at the top of the flight, and the
    // fastest is hypot(40, 120) ≈ 126.5 at launch.
    assertEquals(40 / 400.0, vMin, 1e-4);
    assertEquals(Math.hypot(40, 120) / 400, vMax, 1e-4);
  }

  @Test
  public void colorScaleFoldsSpeedsOverOne(){
    assertEquals(g.color(255, 127.5f, 128), g.colorScale(0.5f));
    assertEquals(g.color(255, 127.5f, 128), g.colorScale(2));
  }

  @Test
  public void squareCollidesUpToItsEdges(){
    projectile.Target t = g.new Target(100, 700, 80);
    int[][] in = { { 100, 700 }, { 180, 620 } };
    // The square at (100, 700) with side 80 covers x 100 to 180 and y 620 to 700 inclusive; each
    // outside point lies one unit past an edge.
    int[][] out = { { 99, 700 }, { 181, 660 }, { 140, 701 }, { 140, 619 } };
    for (int[] p : in){
      assertTrue(t.isCollision(g.new Projectile(0, 0, p[0], p[1], 1)));
    }
    for (int[] p : out){
      assertFalse(t.isCollision(g.new Projectile(0, 0, p[0], p[1], 1)));
    }
  }

  @Test
  public void shotsAndParticlesStepUnderGravity(){
    projectile.Projectile up = g.new Projectile(PApplet.HALF_PI, 10, 0, 0, 1);
    up.advance(0.1f);
    assertEquals(9.019, up.vV, 1e-4);
    // 10 × 0.1 − ½ × 9.81 × 0.01 = 0.951.
    assertEquals(0.951, up.y, 1e-4);
    // An explosion keeps its particles while they are above y = 0.
    projectile.Explosion e = g.new Explosion(500, 1, 18, 0.001f);
    assertTrue(e.advance(0.1f));
    assertEquals(18, e.n);
    // After 0.5 more, the slow particles have dropped below y = 0, so advance reports that the
    // explosion is over.
    assertFalse(e.advance(0.5f));
  }

  @Test
  public void droppedShotsCompactInOrder() throws Exception {
    // The first shot barely rises and falls below y = 0 within a few frames.
    mouse(900, 990, true, PApplet.LEFT);
    step(1);
    mouse(500, 0, true, PApplet.LEFT);
    step(1);
    g.mousePressed = false;
    projectile.Projectile high = g.fly[1];
    until(() -> g.flyi == 1);
    // Removing the dropped shot moves the later shot down into slot 0 as the same object.
    assertSame(high, g.fly[0]);
  }
}
