// Stand-in for ControlP5's Textarea: a box in its background colour with its text wrapped inside.
// The sketch writes it from its send thread while the window draws, so the text is synchronized.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class Textarea extends Controller<Textarea> {

  StringBuilder text = new StringBuilder();
  int colorBackground;
  float scroll;

  Textarea(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public synchronized Textarea setText(String text) {
    this.text.setLength(0);
    this.text.append(text);
    return this;
  }

  public synchronized Textarea append(String text) {
    this.text.append(text);
    return this;
  }

  public synchronized Textarea clear() {
    text.setLength(0);
    return this;
  }

  public synchronized String getText() {
    return text.toString();
  }

  public Textarea setColorBackground(int color) {
    colorBackground = color;
    return this;
  }

  // The stand-in draws no scroll bar
  public Textarea hideScrollbar() {
    return this;
  }

  // 0 keeps the first lines in view, 1 the newest
  public Textarea scroll(float position) {
    scroll = position;
    return this;
  }

  void draw(PApplet app) {
    app.noStroke();
    app.fill(colorBackground);
    app.rect(x, y, w, h);
    app.fill(255);
    app.textFont(cp5.font);
    app.textAlign(PApplet.LEFT, PApplet.TOP);

    // Wrap each paragraph at the last space that fits, or inside a word longer than the box
    ArrayList<String> lines = new ArrayList<String>();
    for (String rest : getText().split("\n", -1)) {
      while (app.textWidth(rest) > w - 8) {
        int end = 1;
        while ((end < rest.length() - 1) && (app.textWidth(rest.substring(0, end + 1)) <= w - 8))
          end++;
        int space = rest.lastIndexOf(' ', end);
        if (space > 0)
          end = space;
        lines.add(rest.substring(0, end));
        rest = rest.substring(end).stripLeading();
      }
      lines.add(rest);
    }

    float lineHeight = app.g.textSize;
    int shown = PApplet.max(1, (int) (h / lineHeight));
    int first = PApplet.round(scroll * PApplet.max(0, lines.size() - shown));
    for (int i = first; i < PApplet.min(lines.size(), first + shown); i++) {
      app.text(lines.get(i), x + 4, y + 2 + (i - first) * lineHeight);
    }
  }
}
