/*
 * Robolectric tests drive MainActivity from end to end. Each test writes a UserCustom.ini under
 * the emulated external storage at the game's saved-data path, changes the screen's choices and
 * clicks the confirm button. It then checks the file contents, the latest toast, the latest dialog
 * and any started intent. The helpers file, writeConfig and read all resolve the same config
 * location. Config bodies are built from a header line, a marker entry with a hex value suffix,
 * and a trailing entry.
 */
package com.renmenia.quality.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GAME = "com.tencent.tmgp.pubgmhd";
    private static final String SAVED = "/Android/data/" + GAME + "/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/";
    private static final String MARKER = "+CVars=0B5734161B10151C3A16170D1C170D2A1A18151C3F181A0D160B44";
    private static final String HEAD = "[UserCustom DeviceProfile]\n";
    private static final String TAIL = "+CVars=0B57291C0D1A0C1A110B1C2A0C1B0D1C161B112C1B1C44\n";

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh activity.
     * setup() runs it through create, start and resume so its views can be looked up.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Only the parent directories are created, never the file itself, so a test that skips
     * writeConfig sees no config at all.
     */
    private File file(String name) {
        File f = new File(Environment.getExternalStorageDirectory(), SAVED + name);
        f.getParentFile().mkdirs();
        return f;
    }

    private File writeConfig(String text) throws Exception {
        File config = file("Config/Android/UserCustom.ini");
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void confirm() {
        activity.findViewById(R.id.sureButton).performClick();
    }

    private String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.getWindow().findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void screenShowsChoicesWithLowPreselected() {
        RadioGroup group = activity.findViewById(R.id.choiceRadioGroup);
        assertEquals(R.id.lowCheckBox, group.getCheckedRadioButtonId());
        assertTrue(activity.findViewById(R.id.middleCheckBox).isShown());
        assertTrue(activity.findViewById(R.id.highCheckBox).isShown());
        assertFalse(((CheckBox) activity.findViewById(R.id.frameChoice)).isChecked());
        assertTrue(activity.findViewById(R.id.sureButton).isShown());
    }

    @Test
    public void qualityRewritesMarkerEntryThenOpensDialog() throws Exception {
        // The marker entry starts with the suffix 48574C. Choosing the middle option must replace
        // that whole suffix with 4B and leave the header and tail lines unchanged.
        File config = writeConfig(HEAD + MARKER + "48574C\n" + TAIL);
        ((RadioGroup) activity.findViewById(R.id.choiceRadioGroup)).check(R.id.middleCheckBox);
        confirm();
        assertEquals(HEAD + MARKER + "4B\n" + TAIL, read(config));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void qualityRewritesOnlyMarkerLineWhenNoEntryFollowsInWindow() throws Exception {
        // With the default low choice the suffix becomes 48, even when a blank line and another
        // section follow the marker. The second write puts the marker last with no newline, and
        // the rewritten file still ends with one.
        String rest = "\n[Backup DeviceProfile]\n" + TAIL;
        File config = writeConfig(HEAD + MARKER + "48574C\n" + rest);
        confirm();
        assertEquals(HEAD + MARKER + "48\n" + rest, read(config));

        writeConfig(HEAD + TAIL + MARKER + "48574C");
        confirm();
        assertEquals(HEAD + TAIL + MARKER + "48\n", read(config));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void highFrameRateCopiesBundledSave() throws Exception {
        // The existing save is longer than the bundled asset, so any leftover bytes from an
        // untruncated overwrite would make the array comparison fail.
        writeConfig(HEAD + MARKER + "48\n" + TAIL);
        File save = file("SaveGames/Active.sav");
        Files.write(save.toPath(), "the game's old save, longer than the bundled one".getBytes(StandardCharsets.UTF_8));
        ((CheckBox) activity.findViewById(R.id.frameChoice)).setChecked(true);
        confirm();
        byte[] expected;
        try (InputStream in = activity.getAssets().open("Active.sav")) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void nothingChosenWritesNothing() throws Exception {
        // clearCheck removes the preselected low option, and the frame checkbox stays unchecked,
        // so nothing is chosen. The activity must show a toast, leave the file untouched and open
        // no dialog.
        File config = writeConfig(HEAD + MARKER + "48574C\n" + TAIL);
        ((RadioGroup) activity.findViewById(R.id.choiceRadioGroup)).clearCheck();
        confirm();
        assertEquals("设置失败，请选择画质或高帧率", ShadowToast.getTextOfLatestToast());
        assertEquals(HEAD + MARKER + "48574C\n" + TAIL, read(config));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingConfigAsksToRetry() {
        // No config is written here, so confirm only shows the retry toast and opens no dialog.
        confirm();
        assertEquals("未安装应用或应用不是最新版本，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void configWithoutMarkerIsLeftAsItWas() throws Exception {
        // With no marker present, the file stays the same but the dialog still opens, so a missing
        // marker is not treated as a failure.
        File config = writeConfig(HEAD + TAIL + TAIL);
        confirm();
        assertEquals(HEAD + TAIL + TAIL, read(config));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startDialogStartsGameOrCloses() throws Exception {
        // No matching process is running, so the dialog shows the start title. Cancelling
        // dismisses it without starting anything. A second confirm opens a new dialog whose sure
        // button launches the splash activity in the game's package.
        writeConfig(HEAD + MARKER + "4B\n" + TAIL);
        confirm();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("启动刺激战场", dialogTitle(dialog));
        dialog.getWindow().findViewById(R.id.cancelTextView).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        confirm();
        dialog = ShadowDialog.getLatestDialog();
        dialog.getWindow().findViewById(R.id.sureTextView).performClick();
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME, started.getComponent().getPackageName());
        assertEquals("com.epicgames.ue4.SplashActivity", started.getComponent().getClassName());
    }

    @Test
    public void restartDialogStopsRunningGameAndStartsItAgain() throws Exception {
        writeConfig(HEAD + MARKER + "4B\n" + TAIL);
        // exec -a renames the sleep process so its /proc cmdline begins with the package name. The
        // activity then treats the game as running and shows the restart title.
        Process game = new ProcessBuilder("bash", "-c", "exec -a " + GAME + " sleep 60").start();
        try {
            File cmdline = new File("/proc/" + game.pid() + "/cmdline");
            // Polls at most 100 times at 50 ms, about five seconds, because bash may not have
            // exec'd yet when start returns.
            for (int i = 0; i < 100 && !read(cmdline).startsWith(GAME); i++) {
                Thread.sleep(50);
            }
            confirm();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("重启刺激战场", dialogTitle(dialog));
            dialog.getWindow().findViewById(R.id.sureTextView).performClick();
            // Clicking sure must end the process within ten seconds and then start the splash
            // activity.
            assertTrue(game.waitFor(10, TimeUnit.SECONDS));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.epicgames.ue4.SplashActivity", started.getComponent().getClassName());
        } finally {
            // Running this in finally means the sleep process cannot outlive a failed assertion.
            game.destroyForcibly();
        }
    }
}
