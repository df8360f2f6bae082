/*
 * Animates an indeterminate progress bar. start() launches a thread that advances a step counter
 * roughly every activityThresholdDelay milliseconds and asks for a repaint, and paintComponent
 * draws one filled segment per step, wrapping to zero once the segments pass the inner width.
 * stop() only clears the thread reference, and the thread then exits and resets the step to -1.
 * The step and the thread are shared by the runner and the paint thread, so they go through
 * synchronized accessors.
 */
package com.brinorix.cli;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class ActivityBar extends JComponent implements AncestorListener {
 class ActivityRunner implements Runnable {
  public final void run() {
   setCurrentStep(0);
   // A runner that stop() replaced, even by a new one, ends.
   while (getActivityRunner() == Thread.currentThread()) {
    long now = System.currentTimeMillis();
    long deadline = now + getActivityThresholdDelay();
    // Waiting goes on until the full delay has passed, so an early wake-up from wait does not
    // advance the bar sooner.
    while (now < deadline) {
     synchronized (this) {
      try {
       wait(getActivityThresholdDelay());
      } catch (InterruptedException interruptedexception) {
      }
     }
     now = System.currentTimeMillis();
    }
    setCurrentStep(getCurrentStep() + 1);
    ActivityBar.this.repaint();
   }
   // A step of -1 is drawn as an empty bar by paintComponent.
   setCurrentStep(-1);
   ActivityBar.this.repaint();
  }
 }

 private static final long serialVersionUID = 5751324707327917021L;
 private static final int stepWidth = 5;
 private static final int stepGap = 2;
 private Color borderColor;
 private Color backgroundColor;
 private Color barColor;
 private int currentStep;

 private int activityThresholdDelay;

 private Thread activityRunner;

 ActivityBar() {
  setCurrentStep(-1);
  activityThresholdDelay = 50;
  borderColor = Color.BLACK;
  backgroundColor = Color.LIGHT_GRAY;
  barColor = Color.RED;
  setBorder(BorderFactory.createLoweredBevelBorder());
  activityRunner = null;
  addAncestorListener(this);
 }

 @Override
public void paintComponent(Graphics g) {
  int width = getWidth();
  int height = getHeight();
  g.setColor(borderColor);
  g.draw3DRect(0, 0, width, height, false);
  width -= 2;
  height -= 2;
  g.setColor(backgroundColor);
  g.fillRect(1, 1, width, height);
  // each step advances by one segment width plus the gap between segments
  int stride = stepWidth + stepGap;
  // Example: step 2 gives 14, raised to 15 below, so segments start at x = 1, 8 and 15; step -1
  // gives -6, and no segment is drawn.
  int barEnd = currentStep * stride;
  // Once the bar would pass the inner width, it restarts from a single segment.
  if (barEnd > width) {
   barEnd = 0;
   setCurrentStep(0);
  }
  barEnd++;
  g.setColor(barColor);
  for (int x = 1; x <= barEnd; x += stride)
   g.fillRect(x, 1, stepWidth, height);
 }

 public synchronized void start() {
  if (activityRunner == null) {
   activityRunner = new Thread(new ActivityRunner());
   activityRunner.start();
  }
 }

 public synchronized void stop() {
  // The runner is not interrupted; it sees the cleared reference after its current wait and ends.
  activityRunner = null;
 }

 synchronized Thread getActivityRunner() {
  return activityRunner;
 }

 synchronized int getActivityThresholdDelay() {
  return activityThresholdDelay;
 }

 synchronized int getCurrentStep() {
  return currentStep;
 }

 synchronized void setCurrentStep(int step) {
  currentStep = step;
 }

public void ancestorAdded(AncestorEvent ancestorevent) {
  // Takes the parent's background so that the unfilled area blends in; a parent must exist when
  // the event fires.
  backgroundColor = getParent().getBackground();
  repaint();
 }

public void ancestorMoved(AncestorEvent ancestorevent) {
 }

 public void ancestorRemoved(AncestorEvent ancestorevent) {
 }
}
