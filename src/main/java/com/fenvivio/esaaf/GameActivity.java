/*
 * Runs the game screen. onCreate loads six asset data files into a GameEngine, copies the saved
 * upgrades into it and builds a column of large buttons with spoken descriptions. Each control
 * button calls one engine action and then pump, which speaks the engine's queued lines, plays its
 * queued sound keys, sets ducking and engine sound, and relabels the main button for the phase. A
 * Handler loop runs from onResume to onPause, ticking the engine and pumping every 500 ms. Rewards
 * go into the PlayerState shared through MainActivity.loadState and saveState, and each accepted
 * mission pays once.
 */
package com.fenvivio.esaaf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.esaaf.engine.EgyptDb;
import com.fenvivio.esaaf.engine.GameEngine;
import com.fenvivio.esaaf.engine.PlayerState;

/** The driving game screen, built in code with big, described buttons. */
public class GameActivity extends Activity {

    /**
     * Created on the main thread, so the tick loop and all click handlers run on that one thread
     * and never overlap.
     */
    private final Handler handler = new Handler();
    /**
     * Built at the end of onCreate and posted only from onResume.
     */
    private Runnable loop;

    private GameEngine engine;
    private Announcer  announcer;
    private Sfx        sfx;

    private TextView status;
    private Button   btnContext, btnFaster, btnRight, btnLeft,
                     btnSlower, btnBrake, btnSiren, btnHorn;

    /**
     * Cleared in onPause and onDestroy; the loop checks it first and stops reposting itself once
     * it is false.
     */
    private boolean running = false;
    /**
     * Set when a mission is accepted and cleared on decline or once paid. It guards applyReward,
     * which both pump and onContext call while the phase is RESULT, so one mission is never
     * credited twice.
     */
    private boolean rewardPending = false;

    /**
     * Buttons span the full width with a 130 px minimum height, and their description is what a
     * screen reader speaks.
     */
    private Button mk(String t, String desc) {
        Button b = new Button(this);
        b.setText(t); b.setTextSize(22);
        b.setContentDescription(desc);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 8, 10, 8);
        b.setMinHeight(130);
        b.setLayoutParams(lp);
        return b;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        App.ctx = this;

        // If any asset fails to open or parse, the screen closes before any view, announcer, Sfx
        // or loop exists, so those fields stay null.
        try {
            engine = new GameEngine(EgyptDb.load(
                    getAssets().open("db/places.tsv"),
                    getAssets().open("db/hospitals.tsv"),
                    getAssets().open("db/streets.txt"),
                    getAssets().open("db/districts.txt"),
                    getAssets().open("db/squares.txt"),
                    getAssets().open("db/govs.txt")),
                    System.currentTimeMillis());
        } catch (Exception e) { finish(); return; }
        // loadState returns the cached shared PlayerState. The upgrades are copied only here, so
        // upgrades bought while this screen exists reach the engine only when a new game screen is
        // created.
        PlayerState ps = MainActivity.loadState(this);
        engine.upMotor = ps.upMotor; engine.upBrakes = ps.upBrakes;
        engine.upSiren = ps.upSiren; engine.upEquip  = ps.upEquip;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 24, 12, 12);
        // Keeps the display awake during play.
        root.setKeepScreenOn(true);

        status = new TextView(this);
        status.setTextSize(20); status.setGravity(Gravity.CENTER);
        status.setText("جاري تجهيز النداء...");
        root.addView(status);

        btnContext = mk("قبول المهمة", "زر الإجراء الرئيسي");
        btnContext.setOnClickListener(v -> onContext());
        // A long press declines the offer and clears rewardPending, so nothing is credited for it.
        // Returning true consumes the press, so the normal click (accept) does not also fire.
        btnContext.setOnLongClickListener(v -> { engine.decline(); rewardPending = false; pump(); return true; });
        root.addView(btnContext);
        btnFaster = mk("تسريع", "زر تسريع");
        btnFaster.setOnClickListener(v -> { engine.faster(); pump(); });
        root.addView(btnFaster);

        LinearLayout lr = new LinearLayout(this);
        btnRight = mk("يمين", "زر اللف يمين");
        btnLeft  = mk("شمال", "زر اللف شمال");
        btnRight.setOnClickListener(v -> { engine.turn(GameEngine.Act.RIGHT); pump(); });
        btnLeft .setOnClickListener(v -> { engine.turn(GameEngine.Act.LEFT); pump(); });
        // Zero width with weight 1 splits the row evenly between the two buttons.
        lr.addView(btnRight, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        lr.addView(btnLeft,  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(lr);

        btnSlower = mk("تخفيف", "زر تخفيف السرعة");
        btnSlower.setOnClickListener(v -> { engine.slower(); pump(); });
        root.addView(btnSlower);
        btnBrake = mk("فرامل", "زر الفرامل");
        btnBrake.setOnClickListener(v -> { engine.brake(); pump(); });
        root.addView(btnBrake);

        LinearLayout sh = new LinearLayout(this);
        btnSiren = mk("الصافرة", "زر صافرة الإسعاف");
        btnHorn  = mk("البوري", "زر بوري السيارة");
        btnSiren.setOnClickListener(v -> { engine.toggleSiren(); pump(); });
        btnHorn.setOnClickListener(v -> { engine.horn(); pump(); });
        sh.addView(btnSiren, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        sh.addView(btnHorn,  new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(sh);

        Button repeat = mk("اسمع الحالة", "زر سماع الحالة الحالية");
        // Speaks the status text again without calling pump, so no engine queue is drained and no
        // state changes.
        repeat.setOnClickListener(v -> announcer.say(status.getText().toString()));
        root.addView(repeat);

        setContentView(root);

        // Created after setContentView, so it gets the view tree that is already on screen. The
        // status view is given as its fallback.
        announcer = new Announcer(this, root);
        announcer.setFallbackView(status);
        announcer.setVoiceMode(ps.appVoice);
        sfx = new Sfx(this);
        sfx.setUserVolume(ps.sfxVol);

        // First-run tutorial narration, played once.
        if (ps.tutorialShown == 0) {
            // The flag is saved before any line is spoken, so the tutorial will not replay even if
            // the player leaves partway through it.
            ps.tutorialShown = 1; MainActivity.saveState(this);
            // Each entry pairs a key with its fallback text. They are joined below into the same
            // "‼key|text" form that applyReward uses for the rank-up line.
            String[][] tut = {
                {"tutorial_1", "أهلا بيك في قائد الإسعاف! اسمع تعليمات الطريق، وخد وقتك في التحكم."},
                {"tutorial_2", "لما تسمع يمين، دوس زر يمين. ولما تسمع شمال، دوس زر شمال."},
                {"tutorial_3", "الصافرة بتفتحلك الطريق في الزحمة وعند الإشارات. شغلها وقت الطوارئ."},
                {"tutorial_4", "لو سمعت تحذير، دوس فرامل أو بوري حسب الموقف."},
                {"tutorial_5", "في الموقع، نفذ الخطوات اللي هقولها بالترتيب."},
                {"tutorial_6", "جاهز؟ يلا نبدأ أول مناوبة!"},
            };
            // Said once the screen is attached to its window: a screen reader's announcement from
            // a view with no window goes nowhere.
            root.post(() -> { for (String[] t : tut) announcer.say("‼" + t[0] + "|" + t[1]); });
        }

        // Anything this queues waits for the first pump. That comes from the first tick, about 500
        // ms after onResume, or from an earlier button press.
        engine.newOffer();

        // Each run advances the engine by 0.5 and then reposts after 500 ms, so engine time keeps
        // pace with wall time while the handler is on schedule.
        loop = new Runnable() { @Override public void run() {
            if (!running) return;
            engine.tick(0.5);
            pump();
            handler.postDelayed(this, 500);
        }};
    }

    /**
     * Driving phases fall to the default case and do nothing. pump keeps the button disabled in
     * those phases anyway.
     */
    private void onContext() {
        switch (engine.phase) {
            case OFFER:
                engine.accept();
                sfx.startEngine();
                rewardPending = true;
                break;
            case AT_SCENE:
                engine.sceneAction();
                break;
            case RESULT:
                // The credit comes before newOffer, while the phase is still RESULT. Usually pump
                // has already paid, and this call returns at once.
                applyReward();
                engine.newOffer();
                break;
            default: break;
        }
        pump();
    }

    /**
     * Adds money and stars, counts the mission, and saves the shared state. The flag is cleared
     * before anything is added, so a later call for the same mission does nothing.
     */
    private void applyReward() {
        if (!rewardPending) return;
        rewardPending = false;
        PlayerState ps = MainActivity.loadState(this);
        String before = ps.rank();
        ps.money += engine.lastMoney;
        ps.totalStars += engine.lastStars;
        ps.missionsDone += 1;
        // Only a full three-star result counts here.
        if (engine.lastStars == 3) ps.missions3Star += 1;
        MainActivity.saveState(this);
        // Rank is compared as text before and after the credit. A level-up is announced once, with
        // the new rank name read out.
        if (!ps.rank().equals(before)) {
            announcer.say("‼rank_up|مبروك! اترقيت لرتبة جديدة!");
            announcer.say("رتبتك الجديدة: " + ps.rank());
        }
    }

    /** Drain the engine's side-effect queues into speech + sounds.
     *  Also sets sound ducking and the engine tone from the current phase. */
    private void pump() {
        // Both queues are drained to empty on every call, so each queued line and sound plays
        // once.
        String s;
        while ((s = engine.sayQ.poll()) != null) announcer.say(s);
        String k;
        while ((k = engine.sfxQ.poll()) != null) sfx.play(k);
        // Full ducking while speaking, lighter ducking otherwise if requested.
        sfx.setDuckMode(announcer.isSpeaking() ? 2 : (announcer.srDucking() ? 1 : 0));
        // Engine sound runs while driving or at the scene; speed only counts while driving.
        boolean driving = engine.phase == GameEngine.Phase.TO_SCENE
                || engine.phase == GameEngine.Phase.TO_HOSPITAL;
        // At the scene the engine sound keeps running at speed 0, like an idle engine. In any
        // other phase it is stopped.
        if (driving || engine.phase == GameEngine.Phase.AT_SCENE) {
            sfx.engineSpeed(driving ? engine.speedKmh : 0.0, engine.topSpeed());
        } else {
            sfx.stopEngine();
        }
        String line = engine.statusLine();
        // An empty engine line keeps the previous status text, so the display never goes blank.
        if (line.isEmpty()) line = status.getText().toString();

        switch (engine.phase) {
            case OFFER:
                btnContext.setText("قبول المهمة");
                btnContext.setContentDescription("زر قبول المهمة");
                btnContext.setEnabled(true);
                // In OFFER the engine's line is replaced by a fixed prompt.
                line = "نداء جديد - اضغط قبول للانطلاق أو تجاهل واستنى";
                break;
            case AT_SCENE:
                btnContext.setText("تنفيذ الخطوة");
                btnContext.setContentDescription("زر تنفيذ خطوة الموقع");
                btnContext.setEnabled(true);
                break;
            case RESULT:
                btnContext.setText("المهمة التالية");
                btnContext.setContentDescription("زر المهمة التالية");
                btnContext.setEnabled(true);
                break;
            // In every other phase, including driving, the main button is disabled and shows
            // "...".
            default:
                btnContext.setText("...");
                btnContext.setContentDescription("زر الإجراء الرئيسي، غير متاح أثناء القيادة");
                btnContext.setEnabled(false);
        }
        // Skipping setText when nothing changed spares the view a reset on every 500 ms tick.
        if (!line.equals(status.getText().toString())) status.setText(line);

        // This runs on every pump in RESULT, so the reward is credited as soon as the mission
        // ends, even without a button press.
        if (engine.phase == GameEngine.Phase.RESULT) applyReward();
    }

    /**
     * Volume and voice mode are read again here because the settings screen may have changed them.
     * The null checks cover an onCreate that returned early.
     */
    @Override protected void onResume() {
        super.onResume();
        PlayerState ps = MainActivity.loadState(this);
        if (sfx != null) sfx.setUserVolume(ps.sfxVol);
        if (announcer != null) announcer.setVoiceMode(ps.appVoice);
        running = true;
        handler.postDelayed(loop, 500);
        if (sfx != null) sfx.resumeAll();
    }

    @Override protected void onPause() {
        super.onPause();
        running = false;
        // A repost still pending is dropped, so a quick resume does not run two loops.
        handler.removeCallbacks(loop);
        // Ducking is cleared before the sounds pause.
        sfx.setDuckMode(0);
        sfx.pauseAll();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        running = false;
        if (announcer != null) announcer.shutdown();
        if (sfx != null) sfx.release();
    }
}
