// Stand-in for ControlP5: what its text labels, text areas and buttons share.
package controlP5;

import processing.core.PApplet;

public abstract class Controller<T extends Controller<T>> {

  ControlP5 cp5;
  String name;
  int x, y, w, h;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public T setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return (T) this;
  }

  boolean inside(int mx, int my) {
    return (mx >= x) && (mx < x + w) && (my >= y) && (my < y + h);
  }

  void clicked() {
  }

  abstract void draw(PApplet app);
}
