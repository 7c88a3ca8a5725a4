// Stand-in for the ControlP5 library, which no package registry serves: only what the sketch calls.
// After each draw() of the sketch it draws every controller, and a click on a button calls the
// sketch's public method of the button's name.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {

  PApplet app;
  PFont font;
  ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();

  public ControlP5(PApplet app) {
    this.app = app;
    app.registerMethod("draw", this);
    app.registerMethod("mouseEvent", this);
  }

  public void setFont(PFont font) {
    this.font = font;
  }

  public Textlabel addTextlabel(String name) {
    return add(new Textlabel(this, name));
  }

  public Textarea addTextarea(String name) {
    return add(new Textarea(this, name));
  }

  public Button addButton(String name) {
    return add(new Button(this, name));
  }

  <T extends Controller<T>> T add(T controller) {
    controllers.add(controller);
    return controller;
  }

  // Called by Processing after the sketch's draw()
  public void draw() {
    for (Controller<?> controller : controllers) {
      controller.draw(app);
    }
  }

  // Called by Processing for each mouse event
  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.CLICK) {
      for (Controller<?> controller : controllers) {
        if (controller.inside(e.getX(), e.getY()))
          controller.clicked();
      }
    }
  }
}
