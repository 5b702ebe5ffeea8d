/*
 * Drives a started Device from a text script read in full from the file named by the "script"
 * system property. Each line is trimmed, split on whitespace and dispatched on its first word to
 * the matching Device call. Only shot and state produce output, printed to standard output after
 * the command's name. Unknown words fall to the default and are skipped, and so do blank lines,
 * since an empty trimmed line splits to a single empty word.
 */
package com.abc.game.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game on a 480x800 screen and plays the script named by -Dscript, one command a line:
 * wait MS, tap X Y, press X Y, move X Y, release, back, shot NAME, state. Left out of the normal
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class DeviceRun {
    @Test
    public void run() throws Exception {
        Device device = Device.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // A command missing its numbers throws on w[1] or w[2], and a word that is not a
            // number throws from the parse call, ending the run. Extra words after the arguments
            // are ignored.
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "wait":
                    device.waitMs(Long.parseLong(w[1]));
                    break;
                case "tap":
                    device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "press":
                    device.press(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "move":
                    device.move(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "release":
                    device.release();
                    break;
                case "back":
                    device.back();
                    break;
                case "shot":
                    System.out.println("shot " + device.shot(w[1]));
                    break;
                case "state":
                    System.out.println("state " + device.state());
                    break;
                default:
                    break;
            }
        }
    }
}
