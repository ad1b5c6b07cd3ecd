/*
 * Runs an ambulance-dispatch game as a state machine over Phase, driven by repeated tick(dt) calls
 * and by player actions. newOffer draws a mission, and accept builds a route of legs. tick then
 * moves the car along the legs, cues leg turns and random timed turns, spawns and expires driving
 * events, and drains patient stability. Arriving leads to scene duties, a standby wait or scoring
 * in finishMission. Player methods and tick all read and write the same public fields, and every
 * output goes only into sayQ and sfxQ for the caller to drain. Route, mission and event randomness
 * all comes from the one Random seeded in the constructor.
 */
package com.fenvivio.esaaf.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;

/**
 * Pure game simulation — no Android dependencies.
 *
 * Holds all game state and logic: dispatch offers, route construction,
 * driving physics, events, scene duties, transport, patient stability,
 * and scoring. Callers advance it with tick(dt), forward user actions to
 * the public methods below, read state for rendering, pop spoken lines
 * from {@link #sayQ}, and pop sound cues from {@link #sfxQ}.
 *
 * Game-minute conversion: 12 game minutes = 60 real seconds.
 */
public class GameEngine {

    // ===================== Pacing constants =====================
    /** Straight-line → road distance multiplier. */
    public static final double ROAD_FACTOR = 1.3;
    /** Game minutes per 60 real seconds. */
    public static final double TIME_SCALE = 12.0;

    // ===================== Enums & data structs =====================
    public enum Act { NONE, LEFT, RIGHT, STRAIGHT }
    public enum EvType { NONE, SLOW_CAR, RED_LIGHT, PEDESTRIAN, JAM }
    /**
     * tick handles only TO_SCENE, TO_HOSPITAL, AT_SCENE, STANDBY and IDLE, so OFFER waits for
     * accept or decline, and RESULT stays put until newOffer is called.
     */
    public enum Phase { IDLE, OFFER, TO_SCENE, AT_SCENE, TO_HOSPITAL, STANDBY, RESULT }

    /** A segment of the simplified route: drive `km` on street `road`, then perform `act`. */
    public static class Leg {
        /**
         * Spoken by legIntro and shown in statusLine; set from a place name, a database street or
         * the destination name.
         */
        public String road;
        /**
         * Can grow during the drive, because wrongTurn and a missed turn in tick add detour km to
         * the current leg.
         */
        public double km;
        /**
         * Action due at the end of this leg; buildRoute always gives the final leg STRAIGHT, so
         * reaching its end ends the route.
         */
        public Act act;
        Leg(String road, double km, Act act) { this.road = road; this.km = km; this.act = act; }
    }

    /** A live driving event requiring the player's reaction. */
    public static class Event {
        public EvType type;
        /**
         * Counted down in seconds by tick; JAM events start at 100 and drain at a siren-dependent
         * rate instead of one per second.
         */
        public double windowLeft = 0;   // seconds to react
        /**
         * Once true the event no longer blocks new spawns or timed turns; ok records whether the
         * player handled it in time.
         */
        public boolean resolved = false;
        public boolean ok = false;
    }

    // ===================== Dependencies =====================
    public final EgyptDb db;
    public final Random rnd;

    // ===================== Mission / scoring state =====================
    public Phase phase = Phase.IDLE;
    /**
     * Set by newOffer to one of these three strings and tested with equals throughout.
     */
    public String missionType = "";   // emergency | transfer | standby
    public String caseDesc = "";
    /**
     * Ranges 1..3; it picks the spoken label and the stability decay multiplier.
     */
    public int severity = 1;
    /**
     * hospital is null for standby missions, which never reach startTransport.
     */
    public Place origin, scene, hospital;
    /**
     * Only lowered inside tick and by collisions, with a floor of 5, which is also the failure
     * threshold.
     */
    public double stability = 100;    // patient condition 0..100
    public boolean patientAboard = false;

    // Score tracking
    public int collisions = 0, violations = 0, missedTurns = 0;
    /**
     * parMin is set once per offer; gameMin advances 0.2 game minutes per real second while
     * driving, plus 2 for each scene-step timeout.
     */
    public double parMin = 0, gameMin = 0;

    // ===================== Run (movement leg) state =====================
    public List<Leg> route = new ArrayList<>();
    public int legIdx = 0;
    /**
     * Km driven on the current leg; reset to 0 whenever legIdx changes.
     */
    public double legDoneKm = 0;
    public double speedKmh = 0, topSpeed = 90;
    /**
     * Seconds during which tick caps movement speed at 15 km/h without touching speedKmh.
     */
    public double jamSlow = 0;
    public boolean siren = false, hazard = false;

    /**
     * Stays as the last (possibly resolved) object; null only before the first spawn and after
     * accept.
     */
    public Event event = null;
    /**
     * Seconds until the next event may spawn; it only counts down while no unresolved event
     * exists.
     */
    public double eventCooldown = 4;

    // Turn-timing state
    public boolean announced400 = false, announced150 = false;
    /**
     * Seconds spent past the end of the leg with a leg turn pending; compared with grace in tick.
     */
    public double turnWindow = 0;
    /**
     * Non-NONE means turn() will be judged; it is set either by a leg cue or by a due timed turn.
     */
    public Act pendingTurn = Act.NONE;

    // Random timed turns system
    public double sinceTurn = 0;          // sec since last turn
    public double nextTurnDue = 75;       // randomized interval
    public Act timedTurnAct = Act.NONE;   // act queued by timed system
    public double timedTurnStage = 0;     // sec until the turn cue
    /**
     * Compared with timedGrace in tick; when exceeded the timed turn counts as missed.
     */
    public double timedTurnGrace = 0;     // sec since the turn cue

    // Scene duties
    public int sceneStep = 0;
    public double sceneStepWindow = 0;

    // Standby / idle timers
    public double standbyLeft = 0;

    // ===================== End-of-mission summary =====================
    public int lastStars = 0, lastMoney = 0;
    public String lastSummary = "";

    // ===================== Garage upgrades =====================
    public int upMotor = 0, upBrakes = 0, upSiren = 0, upEquip = 0;

    // ===================== Out-queues =====================
    /** Spoken lines. Prefix convention:
        plain = normal, "»" = prompt, "~" = driving dialogue,
        "‼" + id|text = tagged line. */
    public final Queue<String> sayQ = new ArrayDeque<>();
    /** Sound cue IDs. */
    public final Queue<String> sfxQ = new ArrayDeque<>();

    /**
     * say adds plain text, sayP prefixes "»" and sayD prefixes "~", following the prefix
     * convention on sayQ.
     */
    private void say(String s) { sayQ.add(s); }
    private void sayP(String s) { sayQ.add("»" + s); }
    private void sayD(String s) { sayQ.add("~" + s); }

    // Engine rev intensity
    private long lastFasterAt = 0;

    // ===================== Construction =====================
    public GameEngine(EgyptDb db, long seed) {
        this.db = db;
        this.rnd = new Random(seed);
    }

    // ===================== Derived stats =====================

    public double topSpeed() {
        // Each motor level adds 12 km/h and level 3 or higher adds a 14 bonus; for example, level
        // 3 gives 90 + 36 + 14 = 140.
        return 90 + upMotor * 12 + (upMotor >= 3 ? 14 : 0);
    }

    public double evWindow() {
        // Seconds to react to a non-jam event; for example, upBrakes 2 gives 8 + 3 = 11.
        return 8 + upBrakes * 1.5;
    }

    public double stabilityDecayPerGameMin() {
        // Scaled so that at severity 2 with no equipment a patient loses 40 points over parMin
        // game minutes. For example, parMin 20, severity 3 and upEquip 1 give 2 × 1.4 × 0.85 =
        // 2.38 per game minute. Math.max keeps the base finite when parMin is 0.
        double base = 40.0 / Math.max(parMin, 1);
        double sev = severity == 3 ? 1.4 : (severity == 2 ? 1.0 : 0.6);
        double equip = 1.0 - upEquip * 0.15;
        return base * sev * equip;
    }

    // ===================== Utility =====================

    public static String fmtKm(double km) {
        // Casts truncate rather than round: 0.456 reads as 456 metres, 3.27 as "3.3" and 12.8 as
        // "12".
        if (km < 1.0) return (int) (km * 1000) + " متر";
        return (km < 10 ? String.format(Locale.US, "%.1f", km) : String.valueOf((int) km)) + " كيلومتر تقريبًا";
    }

    // ===================== Dispatch =====================

    /** Create a new random mission offer. Sets phase to OFFER, says the intro. */
    public void newOffer() {
        phase = Phase.OFFER;
        // Uniform 1..3.
        severity = rnd.nextInt(3) + 1;
        // 0..5 gives emergency (60%), 6..8 gives transfer (30%) and 9 gives standby (10%).
        int pick = rnd.nextInt(10);
        origin = db.randomPlace(rnd, true);

        if (pick < 6) {
            missionType = "emergency";
            scene = db.randomPlace(rnd, true);
            // Reference comparison with a single redraw.
            if (scene == origin) scene = db.randomPlace(rnd, true);
            hospital = db.nearestHospital(scene, rnd);
            caseDesc = new String[]{"حادثة تصادم", "حالة إغماء", "أزمة قلبية",
                    "إصابة حريق", "حالة ولادة", "إصابة عمل"}[rnd.nextInt(6)];
        } else if (pick < 9) {
            missionType = "transfer";
            // Transfers start at a hospital pickup and deliver to another hospital drawn from the
            // same list.
            scene = db.hospitals.get(rnd.nextInt(db.hospitals.size()));
            hospital = db.hospitals.get(rnd.nextInt(db.hospitals.size()));
            if (hospital == scene)
                hospital = db.hospitals.get(rnd.nextInt(db.hospitals.size()));
            caseDesc = "نقل مريض بين مستشفيات";
        } else {
            missionType = "standby";
            scene = db.randomPlace(rnd, true);
            hospital = null;
            caseDesc = "تغطية واستعداد في فعالية";
        }

        // Par time estimate
        double d1 = legDist(origin, scene);
        // Standby has no hospital, so its estimate uses the trip back to origin even though no
        // return drive happens.
        double d2 = hospital != null ? legDist(scene, hospital) : legDist(scene, origin);
        // The /60 and *60 cancel, so par is total road km × 1.4 + 3; for example, 10 + 15 km gives
        // 25 × 1.4 + 3 = 38 game minutes.
        parMin = (d1 + d2) / 60.0 * 60.0 * 1.4 + 3;
        stability = 100;
        patientAboard = false;
        missedTurns = violations = collisions = 0;
        gameMin = 0;

        String sev = severity == 3 ? "حالة حرجة" : (severity == 2 ? "حالة متوسطة" : "حالة مستقرة");
        if (missionType.equals("emergency")) {
            // Tagged form "‼id|text" lets the caller map the id to a recorded clip.
            say("‼dispatch_alert|نداء من غرفة العمليات!");
            say(caseDesc + " في " + scene.name + ". " + sev +
                ". المطلوب: الوصول ونقل المصاب إلى " + hospital.name +
                ". اضغط قبول للانطلاق.");
        } else if (missionType.equals("transfer")) {
            say("‼dispatch_transfer|نداء نقل طبي!");
            say(caseDesc + " من " + scene.name + " إلى " + hospital.name +
                ". " + sev + ". اضغط قبول للانطلاق.");
        } else {
            say("‼dispatch_standby|تكليف تغطية واستعداد!");
            say("استعداد بسيارة الإسعاف في " + scene.name +
                " أثناء فعالية. اضغط قبول للانطلاق.");
        }
        sfxQ.add("radio");
    }

    private double legDist(Place a, Place b) {
        // With coordinates on both ends: straight distance × 1.3, at least 1 km, so 4 km gives
        // 5.2. Otherwise it draws 5..29 km from rnd, so repeated calls for the same pair can
        // differ.
        if (a.hasCoord && b.hasCoord) return Math.max(1, Place.distKm(a, b) * ROAD_FACTOR);
        return 5 + rnd.nextInt(25);
    }

    /** Accept the current offer → start the drive to scene. */
    public void accept() {
        // Ignored outside OFFER, so a repeated press cannot rebuild a route mid-drive.
        if (phase != Phase.OFFER) return;
        route = buildRoute(origin, scene);
        legIdx = 0;
        legDoneKm = 0;
        speedKmh = 0;
        event = null;
        eventCooldown = 4;
        announced150 = announced400 = false;
        turnWindow = 0;
        pendingTurn = Act.NONE;
        sinceTurn = 0;
        // The first timed turn becomes due after 60..120 s of driving above 20 km/h.
        nextTurnDue = 60 + rnd.nextDouble() * 60;
        timedTurnAct = Act.NONE;
        timedTurnStage = 0;
        timedTurnGrace = 0;
        phase = Phase.TO_SCENE;
        siren = true;
        say("‼accept_ack|استلمت يا بطل. انطلق بحذر وسرعة!");
        say(legIntro());
        sfxQ.add("siren_start");
    }

    /** Decline the current offer → back to IDLE until the next call, after a short wait. */
    public void decline() {
        // Clears the offer; standbyLeft = 10 makes the IDLE branch of tick call newOffer after 10
        // real seconds.
        if (phase != Phase.OFFER) return;
        say("‼decline_ack|تمام، مستنيين النداء الجاي.");
        phase = Phase.IDLE;
        standbyLeft = 10;
    }

    // ===================== Route building =====================

    private List<Leg> buildRoute(Place a, Place b) {
        List<Leg> r = new ArrayList<>();
        double totalKm = legDist(a, b);
        // Up to three places between a and b; these name the first legs.
        List<Place> names = db.between(a, b, 3);
        // Leg count is km/6 + 2 clamped to 3..8; for example, 20 km gives 5 legs and 50 km gives
        // 8.
        int n = Math.max(3, Math.min(8, (int) (totalKm / 6) + 2));
        Act[] acts = {Act.STRAIGHT, Act.LEFT, Act.RIGHT, Act.STRAIGHT,
                      Act.RIGHT, Act.LEFT, Act.STRAIGHT, Act.RIGHT};
        double remaining = totalKm;
        for (int i = 0; i < n; i++) {
            double km;
            if (i == n - 1) {
                km = remaining;
            } else {
                // Each non-final leg takes the average of what remains times a random 0.7..1.3,
                // with a 0.7 km floor. For example, 20 km over 5 legs starts with 2.8..5.2 km. The
                // final leg gets the remainder.
                km = Math.max(0.7, (remaining / (n - i)) * (0.7 + rnd.nextDouble() * 0.6));
            }
            remaining -= km;
            String road;
            // Naming order: places from between first, then a random database street 45% of the
            // time, else the road toward the destination.
            if (i < names.size()) {
                road = "الطريق إلى " + names.get(i).name;
            } else if (!db.streets.isEmpty() && rnd.nextInt(100) < 45) {
                road = db.streets.get(rnd.nextInt(db.streets.size()));
            } else {
                road = "الطريق نحو " + b.name;
            }
            // STRAIGHT fills 3 of the 8 slots, so non-final legs go straight at a 3/8 chance.
            r.add(new Leg(road, km, i == n - 1 ? Act.STRAIGHT : acts[rnd.nextInt(acts.length)]));
        }
        return r;
    }

    // ===================== Voice helpers =====================

    private String legIntro() {
        // Reads route.get(legIdx), so callers use it only when legIdx is inside the route.
        Leg l = route.get(legIdx);
        return "أنت الآن على " + l.road + ". المسافة " + fmtKm(l.km) + ".";
    }

    private String actText(Act a) {
        return a == Act.LEFT ? "هتلف شمال" :
               a == Act.RIGHT ? "هتلف يمين" : "هتكمل على طول";
    }

    // ===================== Driving actions =====================

    /** Gas pedal: accelerate. */
    public void faster() {
        // Raises speed by 10 km/h, capped at topSpeed(); at the cap the speed is still spoken but
        // no rev cue is queued.
        double prev = speedKmh;
        speedKmh = Math.min(topSpeed(), speedKmh + 10);
        if (speedKmh > prev) {
            long now = System.currentTimeMillis();
            double dt = lastFasterAt == 0 ? 1.5 : Math.max(0.15, (now - lastFasterAt) / 1000.0);
            lastFasterAt = now;
            // Intensity is km/h gained per second of press gap ÷ 30, clamped to 0.3..1. Presses
            // 0.5 s apart give 10 / 0.5 / 30 = 0.67. The first press uses 1.5 s, giving 0.22,
            // clamped to 0.3. Gaps under 0.15 s count as 0.15, which lands at 1.0.
            double accel = (speedKmh - prev) / dt / 30.0;
            accel = Math.max(0.3, Math.min(1.0, accel));
            sfxQ.add("rev:" + String.format(Locale.US, "%.2f", accel));
        }
        sayD("السرعة " + (int) speedKmh + " كيلومتر في الساعة.");
    }

    /** Brake pedal: decelerate. */
    public void slower() {
        speedKmh = Math.max(0, speedKmh - 10);
        sayD("السرعة " + (int) speedKmh + ".");
    }

    /** Hard brake. Resolves some events instantly. */
    public void brake() {
        // Drops 40 km/h and clears an active slow car, pedestrian or red light; jams are
        // unaffected.
        speedKmh = Math.max(0, speedKmh - 40);
        if (event != null && !event.resolved
                && (event.type == EvType.SLOW_CAR
                    || event.type == EvType.PEDESTRIAN
                    || event.type == EvType.RED_LIGHT)) {
            event.resolved = true; event.ok = true;
            say("كويس، اتجنبت الخطر.");
            sfxQ.add("ok");
        } else {
            sayD("فراملت. السرعة " + (int) speedKmh + ".");
        }
    }

    public void horn() {
        sfxQ.add("horn");
        // Only pedestrians yield to the horn; otherwise it is just a sound.
        if (event != null && !event.resolved && event.type == EvType.PEDESTRIAN) {
            event.resolved = true; event.ok = true;
            say("المشاة بعدوا بأمان.");
        } else {
            say("بوري!");
        }
    }

    /** Toggle siren. Affects jam and red-light handling. */
    public void toggleSiren() {
        // tick reads siren to drain jams faster and to clear red lights automatically.
        siren = !siren;
        sfxQ.add(siren ? "siren_on" : "siren_off");
        say(siren ? "الصافرة شغالة. الطريق بيفتح." : "الصافرة اتقفلت.");
    }

    /** Execute a turn.
        @param a the turn action from UI (LEFT/RIGHT/STRAIGHT). */
    public void turn(Act a) {
        // A matching press on a leg turn advances the leg. A matching timed turn keeps the car on
        // its leg, since timed turns are not part of the route. A wrong press adds a detour. Every
        // judged press then clears both turn systems and schedules the next timed turn 60..120 s
        // away.
        if (pendingTurn != Act.NONE) {
            if (a == pendingTurn) {
                say("لفيت صح.");
                sfxQ.add("ok");
                if (timedTurnAct == Act.NONE) {
                    advanceLeg();
                }
            } else {
                wrongTurn();
            }
            pendingTurn = Act.NONE;
            timedTurnAct = Act.NONE;
            turnWindow = 0;
            timedTurnGrace = 0;
            sinceTurn = 0;
            nextTurnDue = 60 + rnd.nextDouble() * 60;
        } else {
            say("مفيش لفة دلوقتي. ركز في التعليمات.");
        }
    }

    /** Scene duties — progresses through 3 steps at the scene. */
    public void sceneAction() {
        if (phase != Phase.AT_SCENE) return;
        // tick refills the window to 10 as soon as it reaches 0, so in practice presses count
        // throughout AT_SCENE; the third one starts transport.
        if (sceneStepWindow > 0) {
            sceneStep++;
            sfxQ.add("ok");
            if (sceneStep == 1) {
                say("أحسنت. الخطوة التانية: جهز النقالة.");
                sceneStepWindow = 10;
            } else if (sceneStep == 2) {
                say("تمام. الخطوة الأخيرة: حمل المريض بهدوء واقفل الباب.");
                sceneStepWindow = 10;
                sfxQ.add("door");
            } else {
                startTransport();
            }
        }
    }

    // ===================== Internal logic =====================

    private void wrongTurn() {
        // Adds 1.5..3.5 km to the current leg instead of leaving it. With pendingTurn cleared and
        // announced150 still true, tick re-cues the same turn only at the new leg end.
        missedTurns++;
        double extra = 1.5 + rnd.nextDouble() * 2;
        sayP("لفة غلط! هناخد تحويلة، زيادة " + fmtKm(extra) + ".");
        sfxQ.add("bad");
        route.get(legIdx).km += extra;
    }

    /**
     * Moving past the final leg hands off to arrive, which changes phase.
     */
    private void advanceLeg() {
        legIdx++;
        legDoneKm = 0;
        announced150 = announced400 = false;
        if (legIdx >= route.size()) {
            arrive();
        } else {
            say(legIntro());
        }
    }

    /**
     * Arriving at a standby site starts a 30 s wait; any other scene starts the three duties with
     * a 10 s step window. Arriving at the hospital scores the mission.
     */
    private void arrive() {
        speedKmh = 0;
        siren = false;
        sfxQ.add("siren_off");
        if (phase == Phase.TO_SCENE) {
            if (missionType.equals("standby")) {
                phase = Phase.STANDBY;
                standbyLeft = 30;
                say("وصلت موقع التغطية.");
                say("‼standby_wait|استنى في مكانك بالسيارة. أضواء التحذير شغالة.");
            } else {
                phase = Phase.AT_SCENE;
                sceneStep = 0;
                sceneStepWindow = 10;
                say("‼arrive_scene|وصلنا مكان البلاغ.");
                if (missionType.equals("transfer")) {
                    say("وصلت " + scene.name + ". الخطوة الأولى: شغل أضواء التحذير ووقف في مكان الاستلام.");
                } else {
                    say("وصلنا " + scene.name + ". الخطوة الأولى: شغل أضواء التحذير.");
                }
                sfxQ.add("arrive");
            }
        } else if (phase == Phase.TO_HOSPITAL) {
            phase = Phase.RESULT;
            finishMission();
        }
    }

    /**
     * Replaces the route with scene to hospital and restarts leg and timed-turn state. Speed is 0
     * from arrive, and event and eventCooldown carry over from the first drive.
     */
    private void startTransport() {
        patientAboard = true;
        hazard = false;
        route = buildRoute(scene, hospital);
        // Reset timed turns for the new leg
        sinceTurn = 0;
        nextTurnDue = 60 + rnd.nextDouble() * 60;
        timedTurnAct = Act.NONE;
        timedTurnStage = 0;
        timedTurnGrace = 0;
        legIdx = 0;
        legDoneKm = 0;
        announced150 = announced400 = false;
        phase = Phase.TO_HOSPITAL;
        say("‼patient_loaded|المريض في الأمان على النقالة. يلا بينا!");
        say("اتجه إلى " + hospital.name + " بسرعة وحذر. " + legIntro());
        sfxQ.add("siren_start");
        siren = true;
    }

    // ===================== Mission completion & scoring =====================

    private void finishMission() {
        // Each game minute over par costs 2 points. For example, 1 collision, 2 missed turns and 5
        // minutes late give 100 − 12 − 8 − 10 = 70. With the patient aboard at stability 60 this
        // becomes 70 × 0.8 = 56, one star.
        double late = Math.max(0, gameMin - parMin);
        int s = 100 - collisions * 12 - violations * 8 - missedTurns * 4
                - (int) (late * 2);
        if (patientAboard) s = (int) (s * (0.5 + stability / 200.0));
        s = Math.min(100, s);
        s = Math.max(0, s);

        if (s >= 85) lastStars = 3;
        else if (s >= 65) lastStars = 2;
        else if (s >= 45) lastStars = 1;
        else lastStars = 0;

        // Stars × 120 plus stability plus 80 for arriving on time; the example above pays 120 + 60
        // = 180. Standby keeps stability at 100, so it adds 100.
        lastMoney = lastStars * 120 + (int) Math.max(0, stability) + (late <= 0 ? 80 : 0);

        String pat = patientAboard ? " حالة المريض عند التسليم " + (int) stability + " في المية." : "";
        lastSummary = "انتهت المهمة! النجوم: " + lastStars + " من 3. " +
                "المكافأة: " + lastMoney + " جنيه." + pat + " " +
                "اصطدامات: " + collisions + ". مخالفات: " + violations + ". " +
                "لفات فاتتك: " + missedTurns + ".";

        if (lastStars >= 2) {
            say(new String[]{"‼win_1|عمل بطولي! مهمة متكاملة!",
                "‼win_2|ممتاز يا قائد! تسلم إيدك!",
                "‼win_3|إسعاف محترم! المريض وصل بسلامة."}[rnd.nextInt(3)]);
        } else {
            say(rnd.nextInt(2) == 0
                ? "‼fail_1|المهمة ما تمتش. متزعلش، هنعوضها."
                : "‼fail_2|وصلنا متأخر المرة دي. المرة الجاية أسرع!");
        }
        say(lastSummary);
        sfxQ.add(lastStars >= 2 ? "win" : "bad");
        phase = Phase.RESULT;
    }

    // ===================== Tick (game loop) =====================

    /** Advance simulation by dt real-seconds.
        Game-time advances at TIME_SCALE ratio (12 game-sec per real-sec). */
    public void tick(double dt) {
        // Only the branch for the current phase runs; phase changes made here take effect on the
        // next call.
        if (phase == Phase.TO_SCENE || phase == Phase.TO_HOSPITAL) {
            // --- Driving ---
            gameMin += dt * TIME_SCALE / 60.0;
            // Severity 2–3 emergencies lose stability already on the way to the scene; transfers
            // and other trips lose it only with the patient aboard.
            boolean transport = (phase == Phase.TO_SCENE && severity >= 2
                    && missionType.equals("emergency")) || (phase == Phase.TO_HOSPITAL && patientAboard);
            if (transport) {
                stability -= stabilityDecayPerGameMin() * dt * TIME_SCALE / 60.0;
                // Hitting 5 ends the mission as failed without finishMission, with zero stars and
                // money.
                if (stability <= 5) {
                    stability = 5;
                    phase = Phase.RESULT;
                    lastStars = 0; lastMoney = 0;
                    lastSummary = "وصلنا متأخر جدًا. الحالة اتدهورت واتحولت لأقرب نقطة إسعاف تانية. " +
                        "المهمة فشلت. جرب تاني وابقى أسرع.";
                    say("‼fail_1|المهمة ما تمتش. متزعلش، هنعوضها.");
                    say(lastSummary);
                    sfxQ.add("bad");
                    return;
                }
            }

            double v = speedKmh;
            // Caps movement only; the ETA below still uses the uncapped speedKmh.
            if (jamSlow > 0) { jamSlow -= dt; v = Math.min(v, 15); }

            // Real seconds × 12 gives game seconds; for example, 60 km/h over dt 0.1 moves 60 /
            // 3600 × 0.1 × 12 = 0.02 km.
            double moved = (v / 3600.0) * dt * TIME_SCALE; // km moved this frame
            legDoneKm += moved;
            Leg L = route.get(legIdx);
            double distToTurn = L.km - legDoneKm;
            double kmPerSec = speedKmh / 3600.0 * TIME_SCALE;
            // kmPerSec is the same per-second distance used for movement above, so this ETA is in
            // dt seconds. For example, 60 km/h covers 0.2 km per second, so 2 km left gives 10
            // seconds. Below 0.005 km per second (1.5 km/h) the ETA is infinite, so no turn is
            // announced while nearly stopped.
            double etaSec = kmPerSec > 0.005 ? distToTurn / kmPerSec : Double.MAX_VALUE;

            // Turn easing windows
            double announce400 = 10 + upBrakes;
            // All windows are seconds of ETA or elapsed time, widened by upBrakes: warning at 10,
            // cue at 5.5, leg grace 3, timed-turn grace 8.5 at level 0.
            double announce150 = 5.5 + upBrakes * 0.5;
            double grace = 3 + upBrakes * 0.5;
            double timedGrace = 8.5 + upBrakes;
            // Leg cues are skipped while any turn is pending, on the final leg and for STRAIGHT
            // legs.
            if (pendingTurn == Act.NONE && timedTurnAct == Act.NONE
                    && legIdx < route.size() - 1 && L.act != Act.STRAIGHT) {
                if (!announced400 && etaSec <= announce400) {
                    announced400 = true;
                    say("بعد شوية " + actText(L.act) + ". استعد.");
                }
                if (!announced150 && etaSec <= announce150) {
                    announced150 = true;
                    // Setting pendingTurn before the leg ends lets an early correct press advance
                    // the leg and skip its remaining km.
                    pendingTurn = L.act;
                    sayP("دلوقتي! " + actText(L.act) + "!");
                    sfxQ.add("cue");
                }
            }

            // Timed turns system
            if (speedKmh > 20) sinceTurn += dt;
            // A timed turn needs a free turn slot, more than 20 km/h, no active event and enough
            // driving time since the last turn.
            if (pendingTurn == Act.NONE && timedTurnAct == Act.NONE
                    && speedKmh > 20 && (event == null || event.resolved)
                    && sinceTurn >= nextTurnDue) {
                // Holds back when a real leg turn is near: within 8.5 + 10 + 10 = 28.5 s of ETA at
                // upBrakes 0. sinceTurn is not reset then, so the check repeats every tick.
                boolean hasLegTurn = legIdx < route.size() - 1 && L.act != Act.STRAIGHT
                        && etaSec <= timedGrace + announce400 + announce400;
                if (!hasLegTurn) {
                    timedTurnAct = rnd.nextInt(2) == 0 ? Act.LEFT : Act.RIGHT;
                    // The timed turn is first warned, then cued once announce400 seconds have
                    // counted down.
                    timedTurnStage = announce400;
                    say("بعد شوية " + actText(timedTurnAct) + ". استعد.");
                    sinceTurn = 0;
                }
            }
            if (timedTurnAct != Act.NONE && pendingTurn == Act.NONE) {
                timedTurnStage -= dt;
                if (timedTurnStage <= 0) {
                    pendingTurn = timedTurnAct;
                    sayP("دلوقتي! " + actText(timedTurnAct) + "!");
                    sfxQ.add("cue");
                }
            }
            // Once a timed turn is cued, the player has timedGrace seconds, and after that the
            // detour is added to the current leg.
            if (timedTurnAct != Act.NONE && pendingTurn != Act.NONE) {
                timedTurnGrace += dt;
                if (timedTurnGrace > timedGrace) {
                    missedTurns++;
                    double extra = 1.0 + rnd.nextDouble() * 2;
                    route.get(legIdx).km += extra;
                    // Keeps distToTurn in step with the lengthened leg so the checks below see the
                    // detour within the same tick.
                    distToTurn += extra;
                    say("فاتتك اللفة، تحويلة زيادة " + fmtKm(extra) + ".");
                    sfxQ.add("bad");
                    pendingTurn = Act.NONE;
                    timedTurnAct = Act.NONE;
                    timedTurnGrace = 0;
                    sinceTurn = 0;
                    nextTurnDue = 60 + rnd.nextDouble() * 60;
                }
            }

            // A timed turn keeps its own grace above, even past the end of the leg.
            if (pendingTurn != Act.NONE && timedTurnAct == Act.NONE) {
                // Grace counts only once the car has passed the leg end.
                if (distToTurn <= 0) turnWindow += dt;
                if (distToTurn <= 0 && turnWindow > grace) {
                    missedTurns++;
                    double extra = 1.0 + rnd.nextDouble() * 2;
                    L.km += extra;
                    distToTurn += extra;
                    say("فاتتك اللفة، تحويلة زيادة " + fmtKm(extra) + ".");
                    sfxQ.add("bad");
                    pendingTurn = Act.NONE;
                    turnWindow = 0;
                    timedTurnAct = Act.NONE;
                    timedTurnGrace = 0;
                    sinceTurn = 0;
                    nextTurnDue = 60 + rnd.nextDouble() * 60;
                }
            }

            // Reaching the end with nothing pending advances STRAIGHT and final legs. Otherwise a
            // late cue is given when the earlier cue never fired, as happens with an infinite ETA
            // or while a timed turn occupied the slot.
            if (distToTurn <= 0 && pendingTurn == Act.NONE) {
                if (L.act == Act.STRAIGHT || legIdx == route.size() - 1) {
                    advanceLeg();
                } else {
                    pendingTurn = L.act;
                    turnWindow = 0;
                    // Setting announced150 keeps the early cue from firing again on this leg.
                    announced150 = true;
                    sayP("اللفة هنا! " + actText(L.act) + " دلوقتي!");
                    sfxQ.add("cue");
                }
            }

            // Driving events
            if (event == null || event.resolved) {
                // The next spawn comes after 9..18 s; types are drawn 30% slow car, 25% red light,
                // 20% pedestrian and 25% jam.
                eventCooldown -= dt;
                if (eventCooldown <= 0 && speedKmh > 20) {
                    eventCooldown = 9 + rnd.nextInt(10);
                    double s = rnd.nextDouble();
                    if (s < 0.30) spawnEvent(EvType.SLOW_CAR);
                    else if (s < 0.55) spawnEvent(EvType.RED_LIGHT);
                    else if (s < 0.75) spawnEvent(EvType.PEDESTRIAN);
                    else spawnEvent(EvType.JAM);
                }
            } else {
                if (event.type == EvType.JAM) {
                    // The jam clears much faster with the siren on
                    double rate = 3.0 - upSiren * 0.7;
                    // With the siren on, the drain is 1 per second while rate is positive and 3
                    // once upSiren ≥ 5; without it, 0.35. A 100-point jam thus lasts 100 s with
                    // the siren, or about 286 s without.
                    event.windowLeft -= (siren ? (rate > 0 ? 1 : 3) : 0.35) * dt;
                    if (event.windowLeft <= 0) {
                        event.resolved = true; event.ok = true;
                        say("الزحمة فتحت. كمل.");
                    } else {
                        // jamSlow gets this tick's dt, so the next tick uses it up and the cap
                        // lasts only while the jam keeps renewing it.
                        jamSlow = dt; // the jam holds the car to 15 km/h until it clears
                    }
                } else if (event.type == EvType.RED_LIGHT && siren) {
                    event.resolved = true; event.ok = true;
                    say("عديت الإشارة بالصافرة، الطريق أمان.");
                    sfxQ.add("ok");
                } else {
                    event.windowLeft -= dt;
                    if (event.windowLeft <= 0) {
                        // An unhandled red light counts as a violation; an unhandled slow car or
                        // pedestrian counts as a collision, costing 8 stability with the patient
                        // aboard, floored at 5.
                        event.resolved = true; event.ok = false;
                        if (event.type == EvType.RED_LIGHT) {
                            violations++;
                            sayP("عديت الإشارة من غير صافرة! مخالفة.");
                            sfxQ.add("bad");
                        } else {
                            collisions++;
                            stability = Math.max(5,
                                stability - (patientAboard ? 8 : 0));
                            sayP("احتكاك! خد بالك. عدل مسارك وكمل.");
                            sfxQ.add("crash");
                        }
                    }
                }
            }
        } else if (phase == Phase.AT_SCENE) {
            sceneStepWindow -= dt;
            // Each 10 s without a scene action costs 2 game minutes and repeats the pending step
            // name.
            if (sceneStepWindow <= 0) {
                gameMin += 2;
                sceneStepWindow = 10;
                String[] names = {"شغل أضواء التحذير", "جهز النقالة", "حمل المريض"};
                say("لسه مستنيين: " + names[sceneStep] + ". اضغط زر الإجراء.");
            }
        } else if (phase == Phase.STANDBY) {
            standbyLeft -= dt;
            if (standbyLeft <= 0) {
                phase = Phase.RESULT;
                finishMission();
            }
        } else if (phase == Phase.IDLE) {
            // Reuses standbyLeft as the countdown to the next offer.
            standbyLeft -= dt;
            if (standbyLeft <= 0) newOffer();
        }
    }

    // ===================== Event spawning =====================

    private void spawnEvent(EvType type) {
        event = new Event();
        event.type = type;
        // Non-jam events get evWindow() seconds; jams override this with 100 points, which tick
        // drains at its own rate.
        event.windowLeft = evWindow();
        switch (type) {
            case SLOW_CAR: sayP("انتبه! دوس فرامل!"); sfxQ.add("warn"); break;
            case RED_LIGHT: sayP("إشارة حمرا! صافرة أو فرامل!"); sfxQ.add("warn"); break;
            case PEDESTRIAN: sayP("مشاة! بوري أو فرامل!"); sfxQ.add("warn"); break;
            case JAM: event.windowLeft = 100; sayP("زحمة! شغل الصافرة!"); sfxQ.add("jam"); break;
        }
    }

    // ===================== Status line =====================

    /** Status line text for the current phase. */
    public String statusLine() {
        if (phase == Phase.TO_SCENE || phase == Phase.TO_HOSPITAL) {
            // Index clamped to the last leg before reading the route.
            Leg L = route.get(Math.min(legIdx, route.size() - 1));
            double left = Math.max(0, L.km - legDoneKm);
            return "السرعة " + (int) speedKmh + " | باقي " + fmtKm(left) + " على " + L.road +
                (patientAboard ? " | المريض " + (int) stability + "%" : "");
        } else if (phase == Phase.AT_SCENE) {
            // sceneStep is 0-based, so it is shown plus one.
            return "في مكان البلاغ - خطوة " + (sceneStep + 1) + " من 3";
        } else if (phase == Phase.STANDBY) {
            return "استعداد في الموقع";
        }
        // Empty for IDLE, OFFER and RESULT.
        return "";
    }
}
