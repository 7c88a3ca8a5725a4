// Stand-in for ControlP5's Button: a box with its label. A click calls the sketch's public method
// of the button's name.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {

  String label;

  Button(ControlP5 cp5, String name) {
    super(cp5, name);
    label = name;
  }

  public Button setLabel(String label) {
    this.label = label;
    return this;
  }

  void clicked() {
    cp5.app.method(name);
  }

  void draw(PApplet app) {
    app.noStroke();
    app.fill(0xff00457a);
    app.rect(x, y, w, h);
    app.fill(255);
    app.textFont(cp5.font);
    app.textAlign(PApplet.CENTER, PApplet.CENTER);
    app.text(label, x + w / 2, y + h / 2);
  }
}
