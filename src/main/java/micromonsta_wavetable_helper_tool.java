/*
 * Runs a Processing window where the user fills 15 wavetable slots, numbered 16 to 30, either one
 * at a time through a file dialog or by scanning a folder, and then sends them all to the device
 * over USB DFU. Every candidate file is checked with Minim before it is stored in wtPath and shown
 * in wtArea at the same index. The send runs on its own thread: sendAll calls convert for each
 * slot, then assemble to build one raw bank, then dfuSend, and each step runs tools through
 * runExternalCommand, which sets the shared failed flag. While that thread runs, the processing
 * flag blocks every other button, and updating makes draw print progress dots during the transfer.
 */
import controlP5.ControlP5;
import controlP5.Textarea;
import controlP5.Textlabel;

import ddf.minim.Minim;
import ddf.minim.MultiChannelBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class micromonsta_wavetable_helper_tool extends PApplet {

  /**
   * Loads candidate files in checkValidWavetable; it is created in setup, so no check can run
   * before setup.
   */
  Minim minim;
  
  /**
   * Appended to the window title in setup.
   */
  String appVersion = "0.1.4";

  // Use: LINUX, WINDOWS, MAC
  enum Platform {LINUX, WINDOWS, MAC};
  /**
   * Fixed at build time; it chooses the sox and dfu-util paths, the tmp folder commands and
   * whether dfuSend adds a library path, so it must match the system the build runs on.
   */
  private static final Platform platform = Platform.LINUX;
  private static final boolean debug = false;

  /**
   * Milliseconds between the progress dots that draw prints.
   */
  int refreshInterval = 200;
  /**
   * Time of the last dot; draw resets it on each dot, so with a 200 ms interval dots appear at
   * most about five times a second.
   */
  int time = millis(); // Timer
  /**
   * Set to 1 by sendWavetables before the send thread starts and set back to 0 at the end of
   * sendAll; every button handler and dialog callback checks that it is 0, so the slots and folder
   * cannot change mid-send. It is volatile because it is written and read on different threads.
   */
  volatile int processing; // Flag (while processing)
  /**
   * Set only around dfuSend, so dots show during the transfer and not during conversion.
   */
  volatile int updating = 0; // Flag (not reset at the same time as processing)
  /**
   * Sticky: runExternalCommand sets it on any failure and only sendAll clears it.
   */
  int failed = 0; // Flag (an external command failed during a send)

  /**
   * Ends with a separator, because commands build file names by plain concatenation.
   */
  String tmpDir;
  String outDir;
  String soxExe;
  String dfuUtilExe;

  ControlP5 cp5;
  PFont titleFont;
  PFont textFont;

  Textlabel appTitle;

  Textarea folder;
  Textarea explanation;
  Textarea console;

  /**
   * Index 0 to 14 stands for slot 16 to 30; a slot with no file holds a single space, which has no
   * .wav extension.
   */
  String wtPath[];       // Path of each wavetable
  Textarea wtArea[];    // Field containing wt filename
  Textlabel wtLabel[];

  String path;
  /**
   * Slot index chosen by the last loadWt method, read later by loadWtCallback when the dialog
   * returns.
   */
  int wtId = 16;

  /**
   * Names from the last folder scan, in the order File.list returns them, which is not sorted.
   */
  String[] filenames;

  /**
   * Sets the tool paths before loadGUI, so they are ready before any send can start.
   */
  public void setup() {

    minim = new Minim(this);

    PImage titlebaricon = loadImage("icon-256.png");
    surface.setIcon(titlebaricon);

    surface.setTitle("Acmesynth Micromonsta Wavetable Helper Tool v" + appVersion);
    background(0);

    // Paths for sox & dfu-util depending on platform
    switch (platform) {
    case LINUX:
      soxExe = "/usr/bin/sox";
      dfuUtilExe = "/usr/bin/dfu-util";
      tmpDir = sketchPath("") + "tmp/";
      outDir = sketchPath("") + "out/";
      break;
    case WINDOWS:
      soxExe = sketchPath("") + "bin-win\\sox.exe";
      dfuUtilExe = sketchPath("") + "bin-win\\dfu-util.exe";
      tmpDir = sketchPath("") + "tmp\\";
      outDir = sketchPath("") + "out\\";
      break;
    case MAC:
      soxExe = sketchPath("") + "bin-mac/sox";
      dfuUtilExe = sketchPath("") + "bin-mac/dfu-util";
      tmpDir = sketchPath("") + "tmp/";
      outDir = sketchPath("") + "out/";
      break;
    }

    loadGUI();
  }

  /**
   * Clears the background each frame; ControlP5 draws its controls after draw returns.
   */
  public void draw() {

    // Progress dots in the console while sending to the Micromonsta
    if (updating != 0) {
      // With refreshInterval 200, a frame 205 ms after the last dot adds a dot, while a frame at
      // 150 ms does not.
      int duration = millis() - time;
      if (duration > refreshInterval) {
        time = millis();
        console.append(". ");
      }
    }

    background(0);
  }


  /**
   * Builds every control once; ControlP5 links each button to the public method with the same
   * name, so renaming either one breaks that click.
   */
  public void loadGUI() { 

    // Filled with a single space rather than null, so sendAll can call methods on every entry.
    wtPath = new String[15];    
    for (int i = 0; i < 15; i++) {
      wtPath[i] = " ";
    }
    wtArea = new Textarea[15];
    wtLabel = new Textlabel[15];

    // Fonts
    titleFont = createFont("Arial", 20);
    textFont = createFont("Arial", 11);

    cp5 = new ControlP5(this);
    cp5.setFont(textFont);

    appTitle = cp5.addTextlabel("appTitle")
      .setText("Acmesynth Micromonsta Wavetable Helper Tool ")
      .setPosition(10, 10)
      .setFont(titleFont);

    // Default folder that scanFolder reads until setFolder picks another.
    path = sketchPath("") + "wavetables";

    // A width of 940 − 120 = 820 leaves room for the 100-pixel button at x 830 to 930 plus a
    // 10-pixel margin.
    folder = cp5.addTextarea("folder")
      .setText(path)
      .setSize(width - 20 - 100, 40)
      .setPosition(10, 50)
      .setColorBackground(0xff222222);

    cp5.addButton("setFolder")
      .setLabel("Select Folder")
      .setSize(100, 40)
      .setPosition((width - 10 - 100), 50);

    cp5.addButton("scanFolder")
      .setLabel("Scan folder for wavetables")
      .setSize((width - 20), 20)
      .setPosition(10, 100);
      
    // First row
    int hPos = 130;
    int vPos = 10;
    
    wtLabel[0] = cp5.addTextlabel("slot16")
              .setText("SLOT 16:")
              .setPosition(vPos, hPos+2);

    // Each cell is a label, a 180-pixel name field at x + 60 and a 60-pixel LOAD button at x +
    // 240, 300 pixels in all.
    wtArea[0] = cp5.addTextarea("wt16")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt16")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
    
    // The next column starts 310 pixels to the right, so x = 10, 320, 630.
    vPos += 300;
    vPos += 10;

    wtLabel[5] = cp5.addTextlabel("slot21")
              .setText("SLOT 21:")
              .setPosition(vPos, hPos+2);
 
    wtArea[5] = cp5.addTextarea("wt21")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt21")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    vPos += 300;
    vPos += 10;

    wtLabel[10] = cp5.addTextlabel("slot26")
              .setText("SLOT 26:")
              .setPosition(vPos, hPos+2);
 
    wtArea[10] = cp5.addTextarea("wt26")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt26")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    // Next row, 30 pixels lower, so y = 130, 160, 190, 220, 250.
    hPos += 30;
    vPos = 10;

    wtLabel[1] = cp5.addTextlabel("slot17")
              .setText("SLOT 17:")
              .setPosition(vPos, hPos+2);

    wtArea[1] = cp5.addTextarea("wt17")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt17")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);

    vPos += 300;
    vPos += 10;
 
    wtLabel[6] = cp5.addTextlabel("slot22")
              .setText("SLOT 22:")
              .setPosition(vPos, hPos+2);

    wtArea[6] = cp5.addTextarea("wt22")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt22")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    vPos += 300;
    vPos += 10;

    wtLabel[11] = cp5.addTextlabel("slot27")
              .setText("SLOT 27:")
              .setPosition(vPos, hPos+2);
 
    wtArea[11] = cp5.addTextarea("wt27")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt27")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    hPos += 30;
    vPos = 10;

    wtLabel[2] = cp5.addTextlabel("slot18")
              .setText("SLOT 18:")
              .setPosition(vPos, hPos+2);
 
    wtArea[2] = cp5.addTextarea("wt18")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt18")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    vPos += 300;
    vPos += 10;

    wtLabel[7] = cp5.addTextlabel("slot23")
              .setText("SLOT 23:")
              .setPosition(vPos, hPos+2);
 
    wtArea[7] = cp5.addTextarea("wt23")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt23")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);

    vPos += 300;
    vPos += 10;

    wtLabel[12] = cp5.addTextlabel("slot28")
              .setText("SLOT 28:")
              .setPosition(vPos, hPos+2);
 
    wtArea[12] = cp5.addTextarea("wt28")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt28")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    hPos += 30;
    vPos = 10;

    wtLabel[3] = cp5.addTextlabel("slot19")
              .setText("SLOT 19:")
              .setPosition(vPos, hPos+2);
 
    wtArea[3] = cp5.addTextarea("wt19")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt19")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    vPos += 300;
    vPos += 10;

    wtLabel[8] = cp5.addTextlabel("slot24")
              .setText("SLOT 24:")
              .setPosition(vPos, hPos+2);
 
    wtArea[8] = cp5.addTextarea("wt24")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt24")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);

    vPos += 300;
    vPos += 10;
 
    wtLabel[13] = cp5.addTextlabel("slot29")
              .setText("SLOT 29:")
              .setPosition(vPos, hPos+2);
 
    wtArea[13] = cp5.addTextarea("wt29")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt29")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
   
    hPos += 30;
    vPos = 10;

    wtLabel[4] = cp5.addTextlabel("slot20")
              .setText("SLOT 20:")
              .setPosition(vPos, hPos+2);
 
    wtArea[4] = cp5.addTextarea("wt20")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt20")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);
 
    vPos += 300;
    vPos += 10;

    wtLabel[9] = cp5.addTextlabel("slot25")
              .setText("SLOT 25:")
              .setPosition(vPos, hPos+2);
 
    wtArea[9] = cp5.addTextarea("wt25")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt25")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);

    vPos += 300;
    vPos += 10;

    wtLabel[14] = cp5.addTextlabel("slot30")
              .setText("SLOT 30:")
              .setPosition(vPos, hPos+2);
  
    wtArea[14] = cp5.addTextarea("wt30")
      .setSize(180, 20)
      .setPosition(vPos+60, hPos)
      .setColorBackground(0xff222222)
      .hideScrollbar();

    cp5.addButton("loadWt30")
      .setLabel("LOAD")
      .setSize(60, 20)
      .setPosition(vPos+60+180, hPos);

    // Bottom row at y 280; with a height of 130 it ends at 410, inside the 420-pixel window.
    hPos += 30;
    vPos = 10;

    explanation = cp5.addTextarea("exp")
      .setSize(300, 130)
      .setPosition(vPos, hPos)
      .hideScrollbar()
      .setText("Once your wavetable selection is made, put your Micromonsta in update mode:\n\n1- Connect your Micromonsta USB port to your computer and power it on\n\n2- Press shift + system 2 times\n\n3- Press and hold encoder button 6 for 2 seconds\n\nWhen done, click the big button >>")
      ;

    vPos += 300;
    vPos += 10;

    cp5.addButton("sendWavetables")
      .setLabel("Send wavetables to Micromonsta")
      .setSize(300, 130)
      .setPosition(vPos, hPos);

    vPos += 300;
    vPos += 10;

    // Receives progress lines from sendAll and dots from draw.
    console = cp5.addTextarea("console")
      .setSize(300, 130)
      .setPosition(vPos, hPos)
      .setColorBackground(0xff222222)
      .scroll(1)
      ;
  }


  /**
   * The dialog returns later through setFolderCallback, which checks processing again because a
   * send may have started in the meantime.
   */
  public void setFolder() {
    if (processing == 0)
      selectFolder("Select your wavetable folder", "setFolderCallback");
  }


  /**
   * A cancelled dialog gives null and leaves the path unchanged; otherwise the new folder is
   * scanned at once.
   */
  public void setFolderCallback(File selection) {
    if ((processing == 0) && (selection != null)) {
      path = selection.getAbsolutePath();
      folder.setText(path);
      scanFolder();
    }
  }


  /**
   * Each loadWt method stores the slot index, which is the slot number minus 16, before opening
   * the dialog, because loadWtCallback receives only the file.
   */
  public void loadWt16() {
    if (processing == 0) {
      wtId = 0;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt17() {
    if (processing == 0) {
      wtId = 1;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt18() {
    if (processing == 0) {
      wtId = 2;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt19() {
    if (processing == 0) {
      wtId = 3;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt20() {
    if (processing == 0) {
      wtId = 4;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt21() {
    if (processing == 0) {
      wtId = 5;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt22() {
    if (processing == 0) {
      wtId = 6;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt23() {
    if (processing == 0) {
      wtId = 7;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt24() {
    if (processing == 0) {
      wtId = 8;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt25() {
    if (processing == 0) {
      wtId = 9;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt26() {
    if (processing == 0) {
      wtId = 10;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt27() {
    if (processing == 0) {
      wtId = 11;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt28() {
    if (processing == 0) {
      wtId = 12;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt29() {
    if (processing == 0) {
      wtId = 13;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }

  public void loadWt30() {
    if (processing == 0) {
      wtId = 14;
      selectInput("Select wavetable", "loadWtCallback");
    }
  }


  /**
   * An invalid file is ignored without a message, so the slot keeps its previous file.
   */
  public void loadWtCallback(File selection) {
    if ((processing == 0) && (selection != null)) {
      if (checkValidWavetable(selection.getAbsolutePath())) {
        wtPath[wtId] = selection.getAbsolutePath();
        wtArea[wtId].setText(selection.getName());
      }
    }
  }


  /**
   * Fills slots from index 0 with the valid files found, up to 15; slots beyond the number found
   * keep their earlier files. For example, three valid files fill slots 16 to 18 only.
   */
  public void scanFolder() {
    if (processing == 0) {
      File dir = new File(path);
      filenames = dir.list();
      // A folder that is not there lists no files
      if (filenames == null)
        filenames = new String[0];

      int index = 0;
      for (int i = 0; i < filenames.length; i++) {
        // Each entry goes through checkValidWavetable, so files that are not .wav are skipped
        // before any loading.
        if (checkValidWavetable(path + System.getProperty("file.separator") + filenames[i])) {
          wtPath[index] = path + System.getProperty("file.separator") + filenames[i];
          wtArea[index].setText(filenames[i]);

          index++;
          if (index >= 15)
            break;
        }
      }
    }
  }


  /**
   * Sets processing before starting the thread, so a second click in the meantime is ignored;
   * Processing's thread method calls sendAll by name on a new thread.
   */
  public void sendWavetables() {
    if (processing == 0) {
      processing = 1;
      thread("sendAll");
    }
  }


  /**
   * The steps run in a fixed order, because each one reads the files the previous step wrote in
   * tmpDir.
   */
  public void sendAll() {

    processing = 1;

    // Create tmp folder
    createTmpFolder();

    console.clear();
    // mkdir fails when a tmp folder is left from an earlier send, which is no error
    failed = 0;
    
    // Convert wavetables to required format
    int numberOfWt = 0;
    for (int i = 0; i < 15; i++) {
      // Slots are sent in order up to the first one whose path is not a .wav, so a gap ends the
      // list. With slots 16, 17 and 19 filled, only two are sent, as wt_0 and wt_1.
      if (wtPath[i].equals(null) || !checkFileExtension(wtPath[i], "wav"))
        break;

      // Counted before convert, so wt_0 to wt_(numberOfWt − 1) are exactly the files assemble
      // expects.
      numberOfWt++;

      console.append("Processing wavetable " + (i+1) + "\n");

      // Slot i becomes wt_i.wav, so the bank keeps the slot order.
      convert(wtPath[i], i);
      // A wavetable that could not be converted stops the send, so no other one takes its place
      if (failed != 0)
        break;
    }

    if ((numberOfWt > 0) && (failed == 0)) {

      // Assemble all the wavetables into one bank file
      console.append("Assembling wavetables\n");

      assemble(numberOfWt);

      // Send binary bank to micromonsta
      // A bank that could not be made is not sent, and a failed transfer is not reported as ended
      if (failed == 0) {
        console.append("Sending to Micromonsta\n");

        updating = 1;
        dfuSend();
        updating = 0;
      }

      if (failed == 0)
        console.append("\n\nEND OF PROCESS");
    }

    // Delete tmp folder
    deleteTmpFolder();

    // Reset even after a failure, so the buttons work again.
    processing = 0;
  }


  /**
   * Makes four copies of the file at half volume: one unchanged, and three resampled down by 2, 4
   * and 8 times and back up to 44.1 kHz, which drops their higher frequencies. The names tmp0 to
   * tmp3 are reused for every wavetable; this works because each command finishes before the next
   * one starts.
   */
  public void convert(String file, int index) {

    // Convert
    String[] command = {soxExe, "-V3", "-v0.5", file, tmpDir + "tmp0.wav"};
    runExternalCommand(command, null);

    command = new String[]{soxExe, "-V3", "-v0.5", file, tmpDir + "tmp1.wav", "rate", "22.05k", "rate", "44.1k"};    // Downsampled by 1 octave
    runExternalCommand(command, null);

    command = new String[]{soxExe, "-V3", "-v0.5", file, tmpDir + "tmp2.wav", "rate", "11.025k", "rate", "44.1k"};   // Downsampled by 2 octaves
    runExternalCommand(command, null);

    command = new String[]{soxExe, "-V3", "-v0.5", file, tmpDir + "tmp3.wav", "rate", "5.5125k", "rate", "44.1k"};   // Downsampled by 3 octaves
    runExternalCommand(command, null);

    // Join
    command = new String[]{soxExe, "-V3", tmpDir + "tmp0.wav", tmpDir + "tmp1.wav", tmpDir + "tmp2.wav", tmpDir + "tmp3.wav", tmpDir + "wt_" + index + ".wav"};
    runExternalCommand(command, null);
  }


  /**
   * number must equal the count of wt_ files that convert wrote, numbered from 0 without gaps.
   */
  public void assemble(int number) {

    ArrayList<String> command = new ArrayList<String>();
    String[] com;

    // 1st: assemble all wavetables to single wav file
    command.add(soxExe);
    command.add("-V3");
    // Files are joined in slot order, so slot 16 comes first in the bank.
    for (int i = 0; i < number; i++) {
      command.add(tmpDir + "wt_" + i + ".wav");
    }
    command.add(tmpDir + "bank.wav");

    com = new String[command.size()];
    command.toArray(com);
    runExternalCommand(com, null);

    // 2nd: convert wav to normalized raw signed 8-bit
    command = new ArrayList<String>();
    command.add(soxExe);
    command.add("-V3");
    // --norm scales the whole bank to full range once, after the half-volume conversion; sox takes
    // the raw signed 8-bit output type from the .s8 extension.
    command.add("--norm");
    command.add(tmpDir + "bank.wav");                       // Input is previously assembled wav file
    command.add(tmpDir + "bank.s8");

    com = new String[command.size()];
    command.toArray(com);
    runExternalCommand(com, null);
  }


  /**
   * Writes bank.s8 to the device with the given USB ID, alt setting and DfuSe address; the :leave
   * suffix makes dfu-util tell the device to leave DFU mode after the download.
   */
  public void dfuSend() {
    String[] command = new String[]{dfuUtilExe, "-d", "0483:df11", "-a", "0", "-v", "--dfuse-address", "0x080C0000:leave", "-D", tmpDir + "bank.s8"};

    if (platform == Platform.MAC) {
      // On Mac, the bundled dfu-util starts with DYLD_LIBRARY_PATH set to lib-mac, so the dynamic
      // loader searches that folder.
      String libDir = sketchPath("") + "lib-mac";
      String[] environmentAddon = {"DYLD_LIBRARY_PATH", libDir};

      runExternalCommand(command, environmentAddon);
    } else {
      runExternalCommand(command, null);
    }
  }


  /**
   * addToEnv is either null or a name and value pair added to the copy of the current environment
   * that ProcessBuilder holds. No shell is used, so each array entry is one argument and paths
   * with spaces need no quoting.
   */
  public void runExternalCommand(String[] command, String[] addToEnv) {
    try {
      Process p;

      if (addToEnv == null) {                                 // No extra environment
        p = new ProcessBuilder(command).start();
      } else {                                                // With one extra environment variable
        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = pb.environment();

        // Only the first two entries are read.
        env.put(addToEnv[0], addToEnv[1]);

        p = pb.start();
      }

      // Read the output to its end, and wait for the command to finish before going on
      InputStream is = p.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line;

      // Lines are discarded; reading to the end of the stream keeps the process from blocking on a
      // full output pipe.
      while ((line = br.readLine()) != null) {
      }

      // A non-zero exit code marks the whole send as failed and writes the program name,
      // command[0], to the console.
      if (p.waitFor() != 0) {
        failed = 1;
        console.append("Error running " + command[0] + "\n");
        println("Error running command! Exit code " + p.exitValue());
      }

      br.close();
      p.getErrorStream().close();
      p.getOutputStream().close();
    }
    catch (Exception e) {
      failed = 1;
      console.setText("Exception error, contact support");
      println("Error running command!");
      println(e);
    }
  }


  /**
   * The extension counts only if the last dot comes after the last slash or backslash.
   * "C:\wt\saw.WAV" gives "WAV", which matches "wav" when case is ignored, while "dir.v2/saw"
   * gives i = 3 < p = 6 and an empty extension. A name with no dot gives i = −1, so it never
   * matches a non-empty extension.
   */
  public boolean checkFileExtension(String fileName, String extension) {
    String ext = "";

    int i = fileName.lastIndexOf('.');
    int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

    if (i > p) {
      ext = fileName.substring(i+1);
    }

    return extension.equalsIgnoreCase(ext);
  }


  /**
   * Returns true only for a .wav file that Minim can load and that is mono and exactly 4224
   * samples long. The load resizes the buffer to fit the file, so the starting 1 × 1024 size does
   * not limit it; a returned sample rate of 0 means the load failed.
   */
  public boolean checkValidWavetable(String fileName) {
    if (checkFileExtension(fileName, "wav")) {
      MultiChannelBuffer sampleBuffer = new MultiChannelBuffer(1, 1024);
      float sampleRate = minim.loadFileIntoBuffer(fileName, sampleBuffer);
      if (sampleRate > 0) {
        int channels = sampleBuffer.getChannelCount();
        int samplesize = sampleBuffer.getBufferSize();
        if ((channels == 1) && (samplesize == 4224)) {                          // Mono, 4224 samples long
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Mac and Linux both take the Unix branch; on Windows, MKDIR is a cmd built-in, so it runs
   * through cmd /C. An existing folder makes mkdir fail and set failed, which sendAll clears right
   * after.
   */
  public void createTmpFolder() {
    boolean isUnix = true;

    if (platform == Platform.WINDOWS) {
      isUnix = false;
    }

    String[] command;

    if (isUnix)
      command = new String[]{"mkdir", tmpDir};
    else
      command = new String[]{"cmd", "/C", "MKDIR", tmpDir};

    runExternalCommand(command, null);
  }


  /**
   * Removes tmpDir and everything in it after each send, failed or not; a failure here sets
   * failed, which the next send clears before reading it.
   */
  public void deleteTmpFolder() {
    boolean isUnix = true;

    if (platform == Platform.WINDOWS) {
      isUnix = false;
    }

    String[] command;

    if (isUnix)
      command = new String[]{"rm", "-rf", tmpDir};
    else
      command = new String[]{"cmd", "/C", "RMDIR", "/S", "/Q", tmpDir};

    runExternalCommand(command, null);
  }


  /**
   * Processing calls this before setup; the width and height used in loadGUI come from this size,
   * so the layout assumes 940 by 420.
   */
  public void settings() {
    size(940, 420);
  }


  /**
   * Starts the sketch by class name, passing any command-line arguments after it to PApplet.main.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "micromonsta_wavetable_helper_tool" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
