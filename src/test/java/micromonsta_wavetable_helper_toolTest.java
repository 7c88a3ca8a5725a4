/*
 * Tests the wavetable sketch without a window: setUp() builds it with off-screen graphics, a no-op
 * file dialog and tool paths, then calls loadGUI() so the slot labels, folder label and console
 * exist. The tests then drive it through its public methods and callbacks. They check file checks,
 * folder scans, slot loading and the send, which reads the bank from the file named by the
 * MICROMONSTA_MEMORY environment variable.
 */
import static org.junit.Assert.*;

import ddf.minim.Minim;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.awt.PGraphicsJava2D;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class micromonsta_wavetable_helper_toolTest {

  /**
   * JUnit makes a fresh folder for each test and deletes it afterwards, so wav files and tmpDir
   * never carry over between tests.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  micromonsta_wavetable_helper_tool sketch;

  // Set up as setup() sets it up, drawing off screen instead of in a window
  @Before
  public void setUp() {
    // With selectInput() empty, no dialog opens, and each test calls loadWtCallback() or
    // setFolderCallback() itself as the chosen answer.
    sketch = new micromonsta_wavetable_helper_tool() {
      // The file dialog is answered by the test, through loadWtCallback()
      public void selectInput(String prompt, String callback) {
      }
    };
    // loadGUI() draws into g, so it needs a graphics object with its parent set.
    sketch.g = new PGraphicsJava2D();
    sketch.g.setParent(sketch);
    sketch.minim = new Minim(sketch);
    sketch.soxExe = "/usr/bin/sox";
    // The path is resolved against the working directory, so the tests must run from the project
    // root.
    sketch.dfuUtilExe = new File("stubs/dfu-util").getAbsolutePath();
    // The trailing slash matters if the sketch joins file names onto tmpDir; the send tests expect
    // this folder to be gone afterwards.
    sketch.tmpDir = temp.getRoot() + "/tmp/";
    sketch.loadGUI();
  }

  // A 16-bit 44.1 kHz wav file, a saw wave
  File wav(File dir, String name, int channels, int samples) throws Exception {
    // Two bytes per sample per channel, e.g. 4224 mono samples give 8448 bytes.
    byte[] data = new byte[samples * channels * 2];
    // Only the high byte of each little-endian word is set, so the k-th word is (k % 100 − 50) ×
    // 256, a ramp from −12800 to 12544.
    for (int i = 0; i < data.length; i += 2) {
      data[i + 1] = (byte) ((i / 2) % 100 - 50);
    }
    AudioFormat format = new AudioFormat(44100, 16, channels, true, false);
    File file = new File(dir, name);
    // The stream length is given in frames, so the header holds exactly `samples` frames.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, samples), AudioFileFormat.Type.WAVE, file);
    return file;
  }

  /**
   * Index 0 is slot 16, so slot n is index n − 16, e.g. loadWt25() fills index 9.
   */
  String slot(int index) {
    return sketch.wtArea[index].getText();
  }

  @Test
  public void extensionIgnoresCaseAndFolderDots() {
    assertTrue(sketch.checkFileExtension("/a/X.WAV", "wav"));
    // Only the text after the last / or \ counts, and a bare name equal to the extension has no
    // extension.
    assertFalse(sketch.checkFileExtension("/a.wav/file", "wav"));
    assertFalse(sketch.checkFileExtension("a.wav\\file", "wav"));
    assertFalse(sketch.checkFileExtension("wav", "wav"));
    assertFalse(sketch.checkFileExtension("/a/b.wave", "wav"));
  }

  @Test
  public void onlyMonoWavOf4224SamplesIsValid() throws Exception {
    File dir = temp.getRoot();
    File text = new File(dir, "text.wav");
    Files.writeString(text.toPath(), "no audio here");
    // The content is WAVE but the name ends in .aif, so it is rejected by name alone.
    File aiff = wav(dir, "mono.aif", 1, 4224);

    assertTrue(sketch.checkValidWavetable(wav(dir, "mono.wav", 1, 4224).getPath()));
    assertFalse(sketch.checkValidWavetable(wav(dir, "stereo.wav", 2, 4224).getPath()));
    // One sample short of 4224 already fails.
    assertFalse(sketch.checkValidWavetable(wav(dir, "short.wav", 1, 4223).getPath()));
    assertFalse(sketch.checkValidWavetable(aiff.getPath()));
    assertFalse(sketch.checkValidWavetable(text.getPath()));
  }

  @Test
  public void scanFillsSlotsFrom16WithValidFilesOnly() throws Exception {
    File dir = temp.newFolder("wavetables");
    wav(dir, "a.wav", 1, 4224);
    wav(dir, "b.wav", 1, 4224);
    wav(dir, "stereo.wav", 2, 4224);
    // Two valid files fill only indices 0 and 1, so this later slot must keep its path.
    sketch.wtPath[2] = "/earlier/c.wav";
    sketch.path = dir.getPath();

    sketch.scanFolder();

    // The directory listing order is not fixed, so the names are compared as a set.
    assertEquals(new HashSet<String>(Arrays.asList("a.wav", "b.wav")), new HashSet<String>(Arrays.asList(slot(0), slot(1))));
    assertEquals(dir + File.separator + slot(0), sketch.wtPath[0]);
    assertEquals("/earlier/c.wav", sketch.wtPath[2]);
  }

  @Test
  public void scanTakesNoMoreThan15() throws Exception {
    File dir = temp.newFolder("many");
    // Sixteen valid files for fifteen slots: the scan must fill indices 0 to 14 and not overrun.
    for (int i = 0; i < 16; i++) {
      wav(dir, "w" + i + ".wav", 1, 4224);
    }
    sketch.path = dir.getPath();

    sketch.scanFolder();

    for (int i = 0; i < 15; i++) {
      assertTrue(sketch.wtPath[i].startsWith(dir.getPath()));
    }
  }

  @Test
  public void loadPutsAValidFileIntoTheChosenSlot() throws Exception {
    File valid = wav(temp.getRoot(), "valid.wav", 1, 4224);
    File stereo = wav(temp.getRoot(), "stereo.wav", 2, 4224);

    sketch.loadWt25();
    sketch.loadWtCallback(valid);
    assertEquals(valid.getAbsolutePath(), sketch.wtPath[9]);
    assertEquals("valid.wav", slot(9));

    // A stereo file is rejected, and the slot keeps the earlier valid file.
    sketch.loadWt25();
    sketch.loadWtCallback(stereo);
    assertEquals(valid.getAbsolutePath(), sketch.wtPath[9]);
    assertEquals("valid.wav", slot(9));
  }

  @Test
  public void nothingChangesWhileASendRuns() throws Exception {
    File valid = wav(temp.getRoot(), "valid.wav", 1, 4224);
    sketch.loadWt16();
    // A non-zero value marks a send in progress, so both callbacks must change nothing; the
    // asserts are the startup values.
    sketch.processing = 1;

    sketch.loadWtCallback(valid);
    sketch.setFolderCallback(temp.getRoot());

    assertEquals(" ", sketch.wtPath[0]);
    assertEquals("", slot(0));
    assertEquals(sketch.sketchPath("") + "wavetables", sketch.folder.getText());
  }

  @Test
  public void chosenFolderIsShownAndScanned() throws Exception {
    File dir = temp.newFolder("chosen");
    wav(dir, "a.wav", 1, 4224);
    String shown = sketch.folder.getText();

    // A null answer means the dialog was cancelled, and the shown folder stays.
    sketch.setFolderCallback(null);
    assertEquals(shown, sketch.folder.getText());

    sketch.setFolderCallback(dir);
    assertEquals(dir.getAbsolutePath(), sketch.folder.getText());
    assertEquals("a.wav", slot(0));
  }

  @Test
  public void sendWritesTheNormalizedBankIntoTheSynth() throws Exception {
    // new File(null) throws, so this variable must be set for the send tests.
    File memory = new File(System.getenv("MICROMONSTA_MEMORY"));
    memory.delete();
    sketch.wtPath[0] = wav(temp.getRoot(), "a.wav", 1, 4224).getPath();
    sketch.wtPath[1] = wav(temp.getRoot(), "b.wav", 1, 4224).getPath();

    sketch.sendAll();

    byte[] bank = Files.readAllBytes(memory.toPath());
    // Two wavetables × 4 bytes × 4224 samples gives 33792 bytes.
    assertEquals(2 * 4 * 4224, bank.length);
    int peak = 0;
    for (byte b : bank) {
      // The ramp's largest high byte is 50, so a peak of at least 127 shows the bank was scaled up
      // to full range.
      peak = Math.max(peak, Math.abs(b));
    }
    assertTrue(peak >= 127);
    assertTrue(sketch.console.getText().endsWith("END OF PROCESS"));
    assertFalse(new File(sketch.tmpDir).exists());
    assertEquals(0, sketch.processing);
  }

  @Test
  public void sendStopsAtAWavetableThatCannotBeConverted() throws Exception {
    File memory = new File(System.getenv("MICROMONSTA_MEMORY"));
    memory.delete();
    sketch.wtPath[0] = wav(temp.getRoot(), "a.wav", 1, 4224).getPath();
    // Taken into slot 17, then moved away before the send
    sketch.wtPath[1] = temp.getRoot() + "/moved.wav";

    sketch.sendAll();

    assertFalse(memory.exists());
    assertFalse(sketch.console.getText().contains("END OF PROCESS"));
    assertFalse(new File(sketch.tmpDir).exists());
    assertEquals(0, sketch.processing);
  }

  @Test
  public void sendWithSlot16EmptySendsNothing() throws Exception {
    File memory = new File(System.getenv("MICROMONSTA_MEMORY"));
    memory.delete();
    // With index 0 (slot 16) empty, even a valid slot 17 must not be sent.
    sketch.wtPath[1] = wav(temp.getRoot(), "b.wav", 1, 4224).getPath();

    sketch.sendAll();

    assertFalse(memory.exists());
    assertFalse(sketch.console.getText().contains("END OF PROCESS"));
    assertEquals(0, sketch.processing);
  }
}
