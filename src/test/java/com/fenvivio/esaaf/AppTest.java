/*
 * Drives the home screen and its four sub-screens through Play, a Robolectric phone that taps
 * buttons by their text and reports each screen's texts and speech. Each test clears the static
 * MainActivity.state first, so MainActivity rebuilds it from save.txt in the app's files
 * directory. Tests that change state.money, or that null the state and call loadState, rely on
 * that one static object being shared by the screens and the test. Saved progress is read from
 * key=value lines, and the tests check both a well-formed save and broken ones.
 */
package com.fenvivio.esaaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenvivio.esaaf.engine.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The home, saved progress, about, settings and upgrades screens, driven as a phone would. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Set by start. screen() reads from it, so start must run before any screen() call.
     */
    private Play phone;

    /**
     * MainActivity.state is static and outlives a test in the same JVM. Clearing it makes each
     * test load from disk instead of inheriting the last test's money or settings.
     */
    @Before public void restart() { MainActivity.state = null; }

    /**
     * talkback turns on the emulated screen reader. Tests that expect "talkback:" lines in the
     * report pass true.
     */
    private Play start(boolean talkback) throws Exception {
        phone = new Play(talkback);
        phone.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        return phone;
    }

    /**
     * report also drains heard(), so a second screen() call no longer shows speech that the first
     * one already returned.
     */
    private String screen() { return phone.report(); }

    @Test public void homeShowsProgressAndOpensEachScreen() throws Exception {
        // Written before start so that MainActivity's first load reads it. The header line then
        // shows 250 and 12 from this file.
        File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.txt");
        try (FileOutputStream os = new FileOutputStream(save)) { os.write("money=250\ntotalStars=12\n".getBytes("UTF-8")); }
        start(false);
        assertTrue(screen().contains("قائد الإسعاف\n  الرتبة: سائق | الرصيد: 250 جنيه | النجوم: 12"));
        // Pairs of a button label and the simple name of the activity it must open.
        String[][] buttons = {{"ابدأ المناوبة", "GameActivity"}, {"الترقيات", "ShopActivity"},
                {"الإعدادات", "SettingsActivity"}, {"حول اللعبة", "AboutActivity"}};
        for (String[] b : buttons) {
            phone.step("tap:" + b[0]);
            assertEquals(b[1], phone.top().getClass().getSimpleName());
            // Going back after each button checks that the stack returns to MainActivity, so the
            // next tap lands on the home screen again.
            phone.step("back");
            assertEquals("MainActivity", phone.top().getClass().getSimpleName());
        }
    }

    @Test public void progressOutlivesRestartAndBadFilesGiveDefaults() throws Exception {
        start(false);
        phone.step("tap:الإعدادات");
        phone.step("tap:اخفض الصوت");
        phone.step("tap:بدل صوت اللعبة");
        // Clearing the static forces loadState to read save.txt, which proves the settings taps
        // were written to disk and not only kept in memory. One lower from the default 80 gives
        // 70, and one voice change from the default mode 2 wraps to 0.
        MainActivity.state = null;
        PlayerState s = MainActivity.loadState(phone.top());
        assertEquals(70, s.sfxVol);
        assertEquals(0, s.appVoice);

        File save = new File(phone.top().getFilesDir(), "save.txt");
        // An empty file, then one with a non-numeric value, a key with no '=', a line with no key
        // and an unknown key. Either way loadState must fall back to money 0, volume 80 and voice
        // mode 2.
        for (String bad : new String[]{"", "money=x\nsfxVol\n=3\nfoo=1\n"}) {
            try (FileOutputStream os = new FileOutputStream(save)) { os.write(bad.getBytes("UTF-8")); }
            MainActivity.state = null;
            s = MainActivity.loadState(phone.top());
            assertEquals(0, s.money);
            assertEquals(80, s.sfxVol);
            assertEquals(2, s.appVoice);
        }
    }

    @Test public void aboutShowsTextAndBackCloses() throws Exception {
        start(false);
        phone.step("tap:حول اللعبة");
        assertTrue(screen().contains("تطوير كريم منصور"));
        phone.step("tap:رجوع");
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
    }

    @Test public void settingsStepVolumeWithinBoundsAndCycleVoice() throws Exception {
        start(true);
        phone.step("tap:الإعدادات");
        // Three raises of 10 from 80 would pass 100. The last announcement and the screen both
        // read 100, so the volume is clamped there.
        for (int i = 0; i < 3; i++) phone.step("tap:ارفع الصوت");
        List<String> said = phone.heard();
        assertEquals("talkback: مستوى الصوت 100 في المية", said.get(said.size() - 1));
        assertTrue(screen().contains("مستوى المؤثرات الصوتية: 100%"));
        // Ten lowers from 100 reach 0, which is announced with its own wording. The extra lower
        // below checks that the level stays at 0, and the trailing newline pins the shown value to
        // exactly 0%.
        for (int i = 0; i < 10; i++) phone.step("tap:اخفض الصوت");
        said = phone.heard();
        assertEquals("talkback: المؤثرات مقفولة", said.get(said.size() - 1));
        phone.step("tap:اخفض الصوت");
        assertTrue(screen().contains("مستوى المؤثرات الصوتية: 0%\n"));
        assertEquals(0, MainActivity.loadState(phone.top()).sfxVol);

        // Display names for voice modes 0, 1 and 2 in that order. From the default 2, the first
        // tap wraps to 0, and three taps come back to 2, which loadState then reads.
        String[] modes = {"شغال دايمًا", "قارئ الشاشة دايمًا", "تلقائي - قارئ الشاشة لما يكون شغال"};
        for (int m = 0; m < 3; m++) {
            phone.step("tap:بدل صوت اللعبة");
            assertTrue(screen().contains("صوت اللعبة الداخلي: " + modes[m] + "\n"));
        }
        assertEquals(2, MainActivity.loadState(phone.top()).appVoice);
        phone.step("tap:رجوع");
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
    }

    @Test public void upgradesBuyWhilePaidForAndRefuseOtherwise() throws Exception {
        start(true);
        // Set directly on the shared static after MainActivity loaded it. The shop works on the
        // same object, so 3200 minus the three motor levels leaves the 100 checked below.
        MainActivity.state.money = 3200;
        phone.step("tap:الترقيات");
        phone.step("tap:موتور أقوى");
        phone.step("tap:موتور أقوى");
        phone.step("tap:موتور أقوى");
        String s = screen();
        assertTrue(s.contains("رصيدك: 100 جنيه"));
        assertTrue(s.contains("[موتور أقوى (مستوى 3/3) - مكتمل]"));
        assertTrue(s.contains("talkback: اترقى موتور أقوى"));
        // A fourth motor tap at the 3/3 maximum and a brakes tap costing 400 with only 100 left
        // both fail with the same announcement, and neither one changes the balance.
        phone.step("tap:موتور أقوى");
        phone.step("tap:فرامل أفضل");
        s = screen();
        assertTrue(s.contains("رصيدك: 100 جنيه"));
        assertTrue(s.contains("[فرامل أفضل (مستوى 0/3) - 400 جنيه]"));
        assertTrue(s.contains("talkback: مش كفاية فلوس أو مكتمل\n  talkback: مش كفاية فلوس أو مكتمل"));
        phone.step("tap:رجوع");
        // Back on the home screen, the header shows the spent balance without a reload, because
        // both screens share the static state.
        assertTrue(screen().contains("الرتبة: مبتدئ | الرصيد: 100 جنيه | النجوم: 0"));
        // Reloading from disk confirms that the upgrade level and the balance were saved, not only
        // held in memory.
        MainActivity.state = null;
        assertEquals(3, MainActivity.loadState(phone.top()).upMotor);
        assertEquals(100, MainActivity.state.money);
    }
}
