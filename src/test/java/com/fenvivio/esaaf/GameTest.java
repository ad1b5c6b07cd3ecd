/*
 * Runs GameActivity inside the Robolectric phone from Play, reading its private fields engine,
 * btnContext, status and sfx by reflection to check what the buttons, speech and sound do as the
 * looper's clock moves on in half-second ticks. Each test starts on the home screen with the
 * screen reader on and voice mode 0, which sends speech to TextToSpeech and shows it as "say:"
 * lines. Mode 2 sends it to the screen reader instead, as "talkback:" lines. The state field is
 * the same object as MainActivity.state, so upgrades, stars or the tutorial flag set before
 * tapping into the game change what the game reads.
 */
package com.fenvivio.esaaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.fenvivio.esaaf.engine.GameEngine;
import com.fenvivio.esaaf.engine.GameEngine.Phase;
import com.fenvivio.esaaf.engine.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game screen as the app joins it: its buttons, its half-second ticks, its speech. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The opening words of the six tutorial lines, in the order they must be spoken. The seventh
     * utterance must be a call.
     */
    private static final String[] TUTORIAL_STARTS = {"أهلا بيك", "لما تسمع يمين", "الصافرة بتفتحلك",
            "لو سمعت تحذير", "في الموقع", "جاهز؟"};
    private Play phone;
    private PlayerState state;

    @Before public void home() throws Exception {
        MainActivity.state = null;
        phone = new Play(true);
        phone.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        state = MainActivity.state;
        // Mode 0 forces speech through TextToSpeech even though the screen reader is on, so "say:"
        // lines are expected unless a test changes the mode.
        state.appVoice = 0;
    }

    /**
     * Reads GameActivity's private engine, so it only works while the game is the top screen.
     */
    private GameEngine engine() { return ReflectionHelpers.getField(phone.top(), "engine"); }

    private String mainButton() {
        TextView b = ReflectionHelpers.getField(phone.top(), "btnContext");
        // Adds a disabled marker so that one string comparison checks both the label and whether
        // the button can be tapped.
        return b.getText() + (b.isEnabled() ? "" : " (disabled)");
    }

    /**
     * Any of the three call openings counts, because the test does not fix which mission type is
     * drawn.
     */
    private static boolean isCall(String line) {
        return line.equals("say: نداء من غرفة العمليات!") || line.equals("say: نداء نقل طبي!")
                || line.equals("say: تكليف تغطية واستعداد!");
    }

    @Test public void gameTakesUpgradesAndSpeaksTheTutorialOnceBeforeTheFirstCall() throws Exception {
        state.upMotor = 2;
        state.upBrakes = 1;
        phone.step("tap:ابدأ المناوبة");
        // With motor level 2 and brakes level 1, the engine reports a top speed of 114 and an
        // event window of 9.5 seconds. These values pin how upgrades feed into GameEngine.
        assertEquals(114.0, engine().topSpeed(), 0);
        assertEquals(9.5, engine().evWindow(), 0);
        phone.step("wait:1");
        List<String> said = phone.heard();
        for (int i = 0; i < TUTORIAL_STARTS.length; i++)
            assertTrue(said.get(i), said.get(i).startsWith("say: " + TUTORIAL_STARTS[i]));
        assertTrue(isCall(said.get(6)));
        // The flag is set on the shared state, so the second shift below skips the tutorial and
        // its first utterance is already a call.
        assertEquals(1, state.tutorialShown);

        phone.step("back");
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        said = phone.heard();
        assertTrue(said.toString(), isCall(said.get(0)));

        // The same first run with the screen reader speaking (voice mode تلقائي).
        phone.step("back");
        // Resetting the flag and choosing mode 2 repeats the first run through the screen reader.
        // The 60-second wait is long enough for the whole tutorial and the first call to be
        // announced before heard() is read.
        state.tutorialShown = 0;
        state.appVoice = 2;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:60");
        said = phone.heard();
        for (int i = 0; i < TUTORIAL_STARTS.length; i++)
            assertTrue(said.toString(), said.get(i).startsWith("talkback: " + TUTORIAL_STARTS[i]));
        // A pattern is used here, accepting any call or assignment opening that ends in an
        // exclamation mark.
        assertTrue(said.toString(), said.get(6).matches("talkback: (نداء|تكليف).*!"));
    }

    @Test public void aDeclinedCallIsFollowedByAnotherThatCanBeTaken() throws Exception {
        state.tutorialShown = 1;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        assertTrue(isCall(phone.heard().get(0)));
        // The long press declines this offer. The engine answers with one line, and the main
        // button turns into a disabled placeholder.
        phone.step("long:قبول المهمة");
        assertEquals("[say: تمام، مستنيين النداء الجاي.]", phone.heard().toString());
        assertEquals("... (disabled)", mainButton());
        // A quick pause and resume keeps one half-second tick: the call still waits its 10 s.
        phone.stack.peek().pause().resume();
        phone.step("wait:6");
        assertEquals("... (disabled)", mainButton());
        phone.step("wait:5");
        assertTrue(isCall(phone.heard().get(0)));
        assertEquals("قبول المهمة", mainButton());
        phone.step("tap:قبول المهمة");
        // A plain tap accepts, which moves the engine straight to the drive to the scene and
        // disables the main button again.
        assertEquals(Phase.TO_SCENE, engine().phase);
        assertTrue(phone.heard().contains("say: استلمت يا بطل. انطلق بحذر وسرعة!"));
        assertEquals("... (disabled)", mainButton());
    }

    @Test public void aWholeMissionIsDrivenToItsResultAndPaysOnce() throws Exception {
        state.tutorialShown = 1;
        // Starting at 9 stars lets this mission's stars lift the total into a new rank, which the
        // promotion announcement below checks.
        state.totalStars = 9;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        GameEngine e = engine();
        List<String> said = new ArrayList<>();
        boolean heardStatus = false;
        // A simple driver. Each half-second it answers whatever the engine is waiting for, in this
        // order: the offer (standby offers get a long press, others a tap), a scene step, a
        // pending turn, an unresolved non-jam event, then speeding up below 60 km/h. It asks for
        // the status once on the way to hospital. The cap of 4000 ticks bounds the loop if the
        // mission never ends.
        for (int i = 0; i < 4000 && e.phase != Phase.RESULT; i++) {
            if (e.phase == Phase.OFFER) {
                phone.step(e.missionType.equals("standby") ? "long:قبول المهمة" : "tap:قبول المهمة");
            } else if (e.phase == Phase.AT_SCENE) {
                phone.step("tap:تنفيذ الخطوة");
            } else if (e.pendingTurn != GameEngine.Act.NONE) {
                phone.step(e.pendingTurn == GameEngine.Act.LEFT ? "tap:شمال" : "tap:يمين");
            } else if (e.event != null && !e.event.resolved && e.event.type != GameEngine.EvType.JAM) {
                phone.step(e.event.type == GameEngine.EvType.PEDESTRIAN ? "tap:البوري" : "tap:فرامل");
            } else if (e.speedKmh < 60) {
                phone.step("tap:تسريع");
            } else if (e.phase == Phase.TO_HOSPITAL && !heardStatus) {
                // Speech so far is saved first, so that the status tap's own speech can be checked
                // on its own right after.
                said.addAll(phone.heard());
                phone.step("tap:اسمع الحالة");
                String status = ((TextView) ReflectionHelpers.getField(phone.top(), "status")).getText().toString();
                // The status line holds the speed, what is left toward where, and the patient's
                // percentage, and it must be spoken word for word.
                assertTrue(status, status.matches("السرعة \\d+ \\| باقي .+ على .+ \\| المريض \\d+%"));
                assertTrue(phone.heard().contains("say: " + status));
                heardStatus = true;
            }
            phone.step("wait:0.5");
            said.addAll(phone.heard());
        }
        assertTrue(heardStatus);
        assertTrue(said.contains("say: أحسنت. الخطوة التانية: جهز النقالة."));
        assertTrue(said.contains("say: المريض في الأمان على النقالة. يلا بينا!"));
        assertTrue(said.contains("say: " + e.lastSummary));
        assertTrue(e.lastStars >= 1);
        assertTrue(said.contains("say: مبروك! اترقيت لرتبة جديدة!"));
        assertEquals("المهمة التالية", mainButton());

        // The reload proves the result was written once: money equals this mission's pay, stars
        // add to the starting 9, and one mission is counted. Tapping the next mission afterwards
        // must not pay a second time.
        MainActivity.state = null;
        PlayerState saved = MainActivity.loadState(phone.top());
        assertEquals(e.lastMoney, saved.money);
        assertEquals(9 + e.lastStars, saved.totalStars);
        assertEquals(1, saved.missionsDone);
        phone.step("tap:المهمة التالية");
        assertEquals(Phase.OFFER, e.phase);
        assertEquals(e.lastMoney, MainActivity.loadState(phone.top()).money);
        assertEquals(1, MainActivity.state.missionsDone);
    }

    @Test public void theVoiceModeSendsSpeechToTheScreenReader() throws Exception {
        state.tutorialShown = 1;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        List<String> said = phone.heard();
        assertTrue(said.toString(), isCall(said.get(0)));
        phone.step("back");

        state.appVoice = 2;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        said = phone.heard();
        assertFalse(said.isEmpty());
        // Every line, not only the first, must go to the screen reader in mode 2. None may reach
        // TextToSpeech.
        for (String s : said) assertTrue(s, s.startsWith("talkback: "));
        assertTrue(said.get(0).matches("talkback: (نداء|تكليف).*!"));
    }

    @Test public void promptsCutInQuickAlertsMayBeDroppedTheRestWait() {
        Activity a = phone.top();
        // The Announcer is built directly on the home screen, and the engine's ready callback is
        // fired by hand, because Play only readies engines it finds while settling after a step.
        Announcer voice = new Announcer(a, a.getWindow().getDecorView());
        voice.setVoiceMode(0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // In this batch, a "~" line that is followed by another "~" line before it is spoken is
        // dropped, leaving only the second one without its mark. Plain lines wait their turn.
        for (String s : new String[]{"واحد", "~تنبيه أول", "~تنبيه تاني", "اتنين"}) voice.say(s);
        // Idling lets the first batch finish before the second is queued, so the cut-in below can
        // only affect lines from the second batch.
        shadowOf(Looper.getMainLooper()).idle();
        voice.say("تلاتة");
        voice.say("أربعة");
        // The "»" line cuts in. The plain line queued just before it is never spoken, while the
        // one already speaking is kept.
        voice.say("»قف!");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("واحد", "تنبيه تاني", "اتنين", "تلاتة", "قف!"), shadowOf(tts).getSpokenTextList());
    }

    @Test public void soundFollowsTheDriveAtTheSettingsVolumeDuckedWhileSpeaking() throws Exception {
        state.tutorialShown = 1;
        state.sfxVol = 40;
        phone.step("tap:ابدأ المناوبة");
        phone.step("wait:1");
        Sfx sfx = ReflectionHelpers.getField(phone.top(), "sfx");
        // The settings volume of 40 reaches Sfx as the fraction 0.4.
        assertEquals(0.4f, (float) ReflectionHelpers.getField(sfx, "userVol"), 0);
        phone.step("tap:قبول المهمة");
        assertTrue(ReflectionHelpers.getField(sfx, "engineWanted"));
        // Just after accepting, while the acceptance line is spoken, the duck mode is 2. One tick
        // of driving later it is back to 0, and the engine sound follows the engine's current
        // speed.
        assertEquals(2, (int) ReflectionHelpers.getField(sfx, "duckMode"));
        phone.step("tap:تسريع");
        phone.step("wait:0.5");
        assertEquals(0, (int) ReflectionHelpers.getField(sfx, "duckMode"));
        assertEquals(engine().speedKmh, ReflectionHelpers.getField(sfx, "lastKmh"), 0);
        // A duck mode set by hand survives playing a one-shot sound, so play leaves it unchanged.
        sfx.setDuckMode(1);
        sfx.play("siren_off");
        assertEquals(1, (int) ReflectionHelpers.getField(sfx, "duckMode"));
    }
}
