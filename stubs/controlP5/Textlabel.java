// Stand-in for ControlP5's Textlabel: one line of text in its font.
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public class Textlabel extends Controller<Textlabel> {

  String text = "";
  PFont font;

  Textlabel(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Textlabel setText(String text) {
    this.text = text;
    return this;
  }

  public Textlabel setFont(PFont font) {
    this.font = font;
    return this;
  }

  void draw(PApplet app) {
    app.fill(255);
    app.textFont((font != null) ? font : cp5.font);
    app.textAlign(PApplet.LEFT, PApplet.TOP);
    app.text(text, x, y);
  }
}
