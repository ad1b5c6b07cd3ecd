/*
 * Tests GameEngine without Android, by building an EgyptDb from tab-separated text streams and
 * calling the engine's tick, action methods and fields directly. The setup fixes one accepted
 * emergency mission with a two-leg route and speed 60. Random events and timed turns are pushed
 * out of reach and the speech queue is emptied. Each test then adds only the event, turn or phase
 * it checks and reads the queued lines from sayQ. Time moves only through tick, in 0.5-second
 * steps.
 */
package com.fenvivio.esaaf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fenvivio.esaaf.engine.GameEngine.Act;
import com.fenvivio.esaaf.engine.GameEngine.EvType;
import com.fenvivio.esaaf.engine.GameEngine.Leg;
import com.fenvivio.esaaf.engine.GameEngine.Phase;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** The rules the game's jobs rest on: road events, turns, the scene, scoring, and the places data. */
public class EngineTest {
    private EgyptDb db;
    private GameEngine e;

    private static InputStream in(String s) { return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)); }

    @Before public void drive() throws Exception {
        // Place lines are a name, two coordinates and a number. The third place has coordinates
        // 0,0 and the fourth lacks the last column, and the final test shows how each is sorted.
        // The second hospital line is a bare name.
        db = EgyptDb.load(
                in("الدقي\t30.0385\t31.2120\t80000\nالمعادي\t29.9602\t31.2569\t90000\nمكان\t0\t0\t500\nناقص\t30.1\t31.1\n"),
                in("مستشفى قصر العيني\t30.0310\t31.2290\tالقاهرة\nمستشفى بلا عنوان\n"),
                in("شارع التحرير\n"), in("المنيل\n"), in("ميدان التحرير\n"), in("القاهرة\n"));
        e = new GameEngine(db, 7);
        // The drawn offer's type, severity, scene and hospital are overwritten before accept, so
        // accept works from fixed values. The route is replaced after accept.
        e.newOffer();
        e.missionType = "emergency";
        e.severity = 1;
        e.scene = db.places.get(0);
        e.hospital = db.hospitals.get(0);
        e.accept();
        e.route = new ArrayList<>(Arrays.asList(new Leg("شارع التحرير", 1.0, Act.LEFT), new Leg("كورنيش النيل", 1.0, Act.STRAIGHT)));
        e.speedKmh = 60;
        e.eventCooldown = 1e9;   // no random events
        e.nextTurnDue = 1e9;     // no timed turns
        e.sayQ.clear();
    }

    /**
     * Counts in whole half-seconds: tick(1) runs two ticks and tick(0.5) runs one.
     */
    private void tick(double seconds) { for (double t = 0; t < seconds; t += 0.5) e.tick(0.5); }

    private void event(EvType type) {
        e.event = new GameEngine.Event();
        e.event.type = type;
        // Jams get a fixed 100-second window, and every other event gets the engine's own window.
        e.event.windowLeft = type == EvType.JAM ? 100 : e.evWindow();
    }

    @Test public void roadEventsClearOnTheRightAnswerAndCostOtherwise() {
        // Braking while stopped still counts as the right answer to a slow car.
        e.speedKmh = 0;
        event(EvType.SLOW_CAR);
        e.brake();
        assertTrue(e.event.ok);
        assertTrue(e.sayQ.contains("كويس، اتجنبت الخطر."));

        event(EvType.PEDESTRIAN);
        e.horn();
        assertTrue(e.event.ok);
        event(EvType.JAM);
        e.brake();
        assertFalse(e.event.resolved);

        // With the patient aboard, an unanswered pedestrian costs one collision, and stability
        // drops to 92.
        e.patientAboard = true;
        event(EvType.PEDESTRIAN);
        tick(e.evWindow() + 0.5);
        assertFalse(e.event.ok);
        assertEquals(1, e.collisions);
        assertEquals(92, e.stability, 0);

        // A red light passes untouched while the siren is on from acceptance. After toggleSiren
        // turns it off, letting the window run out counts a violation and queues a cut-in warning.
        event(EvType.RED_LIGHT);
        tick(0.5);
        assertTrue(e.event.ok);
        e.toggleSiren();
        event(EvType.RED_LIGHT);
        tick(e.evWindow() + 0.5);
        assertEquals(1, e.violations);
        assertTrue(e.sayQ.contains("»عديت الإشارة من غير صافرة! مخالفة."));

        // In a jam, two ticks add exactly 0.05 km to the leg despite the speed of 60. Stopped, the
        // jam holds through 100 seconds and clears only once the siren is back on.
        event(EvType.JAM);
        e.speedKmh = 60;
        tick(0.5);
        double at = e.legDoneKm;
        tick(1);
        assertEquals(0.05, e.legDoneKm - at, 1e-9);
        e.speedKmh = 0;
        tick(100);
        assertFalse(e.event.resolved);
        e.toggleSiren();
        tick(100);
        assertTrue(e.event.ok);
    }

    @Test public void aClearedEventIsFollowedByAnotherAfterTheCooldown() {
        // After a cleared event with a 0.5-second cooldown, one tick draws a new, unresolved event
        // in its place.
        event(EvType.SLOW_CAR);
        e.brake();
        e.speedKmh = 60;
        e.eventCooldown = 0.5;
        GameEngine.Event first = e.event;
        tick(0.5);
        assertNotSame(first, e.event);
        assertFalse(e.event.resolved);
    }

    @Test public void turnCuesTakeTheRightTurnAndCostAWrongOrMissedOne() {
        tick(0.5);
        // The first tick queues the advance notice and then the cut-in "now" cue for the left
        // turn, in that order.
        assertEquals(Arrays.asList("بعد شوية هتلف شمال. استعد.", "»دلوقتي! هتلف شمال!"), new ArrayList<>(e.sayQ));
        e.turn(Act.LEFT);
        assertEquals(1, e.legIdx);
        assertTrue(e.sayQ.contains("لفيت صح."));

        // Resetting the leg and both announcement flags replays the approach. A wrong turn counts
        // a miss, keeps the leg index and stretches the leg to at least 2.5 km.
        e.legIdx = 0;
        e.legDoneKm = 0;
        e.announced150 = e.announced400 = false;
        tick(0.5);
        e.turn(Act.RIGHT);
        assertEquals(1, e.missedTurns);
        assertEquals(0, e.legIdx);
        assertTrue(e.route.get(0).km >= 2.5);

        // A turn with none pending only draws a reminder. Reaching the leg's end sets the left
        // turn pending, and 4 seconds without an answer count a second miss and clear it. The turn
        // comes back only once the extra distance is driven.
        e.sayQ.clear();
        e.turn(Act.LEFT);
        assertTrue(e.sayQ.contains("مفيش لفة دلوقتي. ركز في التعليمات."));
        e.legDoneKm = e.route.get(0).km;
        tick(0.5);
        assertEquals(Act.LEFT, e.pendingTurn);
        tick(4);
        assertEquals(2, e.missedTurns);
        assertTrue(e.sayQ.stream().anyMatch(s -> s.startsWith("فاتتك اللفة")));
        // The missed turn's detour is driven before the turn comes round again.
        assertEquals(Act.NONE, e.pendingTurn);
        tick(1);
        assertEquals(Act.NONE, e.pendingTurn);
        e.legDoneKm = e.route.get(0).km;
        tick(0.5);
        assertEquals(Act.LEFT, e.pendingTurn);
        assertTrue(e.sayQ.contains("»اللفة هنا! هتلف شمال دلوقتي!"));
    }

    @Test public void aTimedTurnAtTheEndOfALegKeepsItsOwnGrace() {
        e.legIdx = 1;
        e.legDoneKm = 1.0;
        e.speedKmh = 30;
        e.timedTurnAct = e.pendingTurn = Act.RIGHT;
        // At 30 km/h with a timed right turn pending at the last leg's end, 8.5 seconds is still
        // inside the grace and the ninth second counts the miss. The next timed turn, answered
        // after 4 seconds, adds no miss and the arrival moves to the scene.
        tick(8.5);
        assertEquals(0, e.missedTurns);
        tick(0.5);
        assertEquals(1, e.missedTurns);
        assertEquals(Phase.TO_SCENE, e.phase);
        e.legDoneKm = e.route.get(1).km;
        e.timedTurnAct = e.pendingTurn = Act.LEFT;
        tick(4);
        e.turn(Act.LEFT);
        tick(0.5);
        assertEquals(1, e.missedTurns);
        assertEquals(Phase.AT_SCENE, e.phase);
    }

    @Test public void theSceneTakesThreeDutiesAndRemindsWhenSlow() {
        e.legIdx = 1;
        e.legDoneKm = 1.0;
        tick(0.5);
        assertEquals(Phase.AT_SCENE, e.phase);
        e.sayQ.clear();
        // After 10 seconds at the scene the engine reminds about the first duty. By then the game
        // clock has reached at least 2 minutes, and three sceneAction calls load the patient:
        // after two of them the status reads step 3 of 3.
        tick(10);
        assertTrue(e.sayQ.contains("لسه مستنيين: شغل أضواء التحذير. اضغط زر الإجراء."));
        double late = e.gameMin;
        e.sceneAction();
        e.sceneAction();
        assertEquals("في مكان البلاغ - خطوة 3 من 3", e.statusLine());
        e.sceneAction();
        assertEquals(Phase.TO_HOSPITAL, e.phase);
        assertTrue(e.patientAboard);
        assertTrue(late >= 2);
        assertTrue(e.statusLine().endsWith("| المريض 100%"));
    }

    @Test public void arrivalScoresStarsAndMoney() {
        e.phase = Phase.TO_HOSPITAL;
        e.patientAboard = true;
        // A last leg of 0.05 km ends in one tick at 60. With one collision, one violation, 4.9
        // minutes over the 40-minute par and stability 60, the result is 1 star and 179 money, and
        // the summary is queued.
        e.route = new ArrayList<>(Arrays.asList(new Leg("شارع التحرير", 0.05, Act.STRAIGHT)));
        e.legIdx = 0;
        e.collisions = 1;
        e.violations = 1;
        e.parMin = 40;
        e.gameMin = 44.9;
        e.stability = 60;
        tick(0.5);
        assertEquals(Phase.RESULT, e.phase);
        assertEquals(1, e.lastStars);
        assertEquals(179, e.lastMoney);
        assertTrue(e.sayQ.contains(e.lastSummary));
    }

    @Test public void aStandbyEndsAfterItsWaitWithFullMarks() {
        e.missionType = "standby";
        e.legIdx = 1;
        e.legDoneKm = 1.0;
        // Arriving on a standby starts a wait. At 29.5 seconds more it is still standing by, and
        // on the next tick it ends with 3 stars and 540 money.
        tick(0.5);
        assertEquals(Phase.STANDBY, e.phase);
        tick(29.5);
        assertEquals(Phase.STANDBY, e.phase);
        tick(0.5);
        assertEquals(Phase.RESULT, e.phase);
        assertEquals(3, e.lastStars);
        assertEquals(360 + 100 + 80, e.lastMoney);
    }

    @Test public void aPatientFallingToFiveFailsTheMission() {
        // At severity 3 with stability 5.5, one tick brings stability to exactly 5. The mission
        // fails at once with no stars and no money.
        e.severity = 3;
        e.parMin = 5;
        e.stability = 5.5;
        tick(0.5);
        assertEquals(Phase.RESULT, e.phase);
        assertEquals(5, e.stability, 0);
        assertEquals(0, e.lastStars + e.lastMoney);
        assertTrue(e.lastSummary.contains("المهمة فشلت"));
    }

    @Test public void placesWithoutCoordinatesAndHospitalsWithoutGovernorate() {
        // Only places with a nonzero position and all four columns land in places. The 0,0 place
        // goes to placesNoCoord, and the three-column line goes to neither list. A hospital's
        // governorate is appended after " - ", and the bare-name hospital keeps its name with
        // hasCoord false.
        assertEquals(2, db.places.size());
        assertEquals("مكان", db.placesNoCoord.get(0).name);
        assertEquals(1, db.placesNoCoord.size());
        assertEquals("مستشفى قصر العيني - القاهرة", db.hospitals.get(0).name);
        assertEquals("مستشفى بلا عنوان", db.hospitals.get(1).name);
        assertFalse(db.hospitals.get(1).hasCoord);
        assertEquals(db.hospitals.get(0), db.nearestHospital(db.places.get(1), new Random(1)));
    }
}
