/*
 * Plays game sound effects: short clips from a SoundPool loaded by name from the sfx assets, a
 * throttled engine rev whose volume and rate come from an intensity, two looping engine streams
 * mixed by speed, and a siren looped through a separate MediaPlayer. SoundPool loads
 * asynchronously, so the engine loops start only when they are wanted and both samples are ready,
 * and every load completion retries them. User volume, duck mode and siren state all feed
 * applyEngineMix and the siren volume, so changing any of them reapplies the mix. A failure in
 * loading or playback is swallowed, and that sound stays silent.
 */
package com.fenvivio.esaaf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.fenvivio.esaaf.engine.EngineMix;

import java.util.HashMap;

/** مؤثرات صوتية بتتحمل من ملفات sfx في الـ assets. */
public class Sfx {
    private final Context ctx;
    private final SoundPool pool;
    /**
     * Maps short names to SoundPool sample ids; a name whose asset failed to open is absent, so
     * its lookup returns null and the sound is skipped.
     */
    private final HashMap<String, Integer> ids = new HashMap<>();
    private MediaPlayer sirenLoop;
    private float userVol = 1f;
    private boolean sirenOn = false;
    /**
     * 2 ducks the siren to 0.25, 1 ducks it to 0.6, and any other value leaves it at full volume;
     * EngineMix turns the same mode into the engine factor.
     */
    private int duckMode = 0;
    /**
     * A value of 0 means no stream is tracked; idleStream and driveStream follow the same rule.
     */
    private int revStream = 0;
    private long lastRevAt = 0;

    private int idleStream = 0, driveStream = 0;
    private boolean engineWanted = false;
    /**
     * Set only when pauseAll actually paused a playing siren, so resumeAll restarts only that
     * case.
     */
    private boolean sirenPaused = false;


    private double lastKmh = 0, lastTop = 100;

    /**
     * Clamps, then scales: 150 becomes 1.0 and 40 becomes 0.4. Streams already playing keep their
     * volume until the next play or mix.
     */
    public void setUserVolume(int pct) { userVol = Math.max(0, Math.min(100, pct)) / 100f; }
    public Sfx(Context c) {
        ctx = c;
        pool = new SoundPool.Builder().setMaxStreams(6)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        String[] names = {"horn","crash","ok","bad","warn","cue","radio","arrive","door","win","jam","rev","engine_idle","engine_drive","siren_start","siren_on","siren_off"};
        for (String n : names) {
            try (AssetFileDescriptor afd = c.getAssets().openFd("sfx/" + n + ".ogg")) { ids.put(n, pool.load(afd, 1)); }
            catch (Exception e) { /* ملف مفقود: نسكت بدل ما نقع */ }
        }
        // Registered after the loads are queued; each completed sample retries the engine loops,
        // which have to wait for both engine samples.
        pool.setOnLoadCompleteListener((sp, sid, st) -> tryStartLoops());
    }
    // ===== تشغيل المؤثرات =====



    /** تشغيل مؤثر بالاسم. "rev:x" (x من 0 لـ 1) بيشغل صوت المحرك بحدة x، ومن غير رقم الحدة 0.5. */
    public void play(String name) {
        // Siren names go to the MediaPlayer loop, not to the pool.
        if ("siren_start".equals(name) || "siren_on".equals(name)) { startSiren(); return; }
        if ("siren_off".equals(name)) { stopSiren(); return; }
        if (name.startsWith("rev")) {
     
            // ci > 0 accepts a colon anywhere after the first character; "rev" alone or a name
            // with no colon uses 0.5.
            int ci = name.indexOf(':');
            float intensity;
            if (ci > 0) {
                try { intensity = Float.parseFloat(name.substring(ci + 1)); }
                catch (Exception e) { intensity = 0.5f; }
            } else {
                intensity = 0.5f;
            }
            // "rev:1.7" becomes 1.0 and "rev:abc" falls back to 0.5.
            intensity = Math.max(0f, Math.min(1f, intensity));
            long now = System.currentTimeMillis();

            // A rev within 300 ms of the last accepted one is dropped; lastRevAt moves only when a
            // rev is accepted.
            if (now - lastRevAt < 300) return;
            lastRevAt = now;
            // Stops the previous rev so at most one rev stream plays.
            if (revStream != 0) {
                try { pool.stop(revStream); } catch (Exception e) {}
                revStream = 0;
            }
            Integer id = ids.get("rev");
            float v = EngineMix.revVol(intensity) * userVol;
            float rate = EngineMix.revRate(intensity);
            if (id != null) {
                // Priority 5 outranks the one-shot clips at priority 1 when the six streams are
                // full.
                revStream = pool.play(id, v, v, 5, 0, rate);
            }
            return;
        }
        Integer id = ids.get(name);
        if (id != null) pool.play(id, userVol, userVol, 1, 0, 1f);
    }

    /** لوبين للمحرك: idle و drive، و EngineMix بيوزن بينهم حسب السرعة. */
    public void startEngine() {
        // stopEngine clears engineWanted, so the flag has to be set after it.
        stopEngine();
        engineWanted = true;
        lastKmh = 0;
        tryStartLoops();
    }


    private void tryStartLoops() {
        if (!engineWanted) return;
        // Stops repeated load callbacks from starting duplicate loops.
        if (idleStream != 0 || driveStream != 0) return;
        Integer idle = ids.get("engine_idle");
        Integer drive = ids.get("engine_drive");
        if (idle == null || drive == null) return;
        // Both loops start silent and loop forever (-1); applyEngineMix then sets their real
        // volumes and the drive rate.
        int ii = pool.play(idle, 0f, 0f, 10, -1, 1f);
        int di = pool.play(drive, 0f, 0f, 10, -1, 1f);
        if (ii != 0 && di != 0) {
            idleStream = ii; driveStream = di;
            applyEngineMix();
        } else { // جزئي: نظف وجرّب بعدين
            if (ii != 0) try { pool.stop(ii); } catch (Exception e) {}
            if (di != 0) try { pool.stop(di); } catch (Exception e) {}
        }
    }

    /** تحديث السرعة وإعادة حساب مزج المحرك. */
    public void engineSpeed(double kmh, double topKmh) {
        lastKmh = kmh; lastTop = topKmh;
        applyEngineMix();
    }


    private void applyEngineMix() {
        float duck = EngineMix.duckFactor(duckMode, sirenOn);
        // For example, a duck factor of 0.5 with userVol 0.8 scales both engine gains by 0.4.
        float m = duck * userVol;
        if (idleStream != 0) {
            float v = EngineMix.idleGain(lastKmh, lastTop) * m;
            try { pool.setVolume(idleStream, v, v); } catch (Exception e) {}
        }
        if (driveStream != 0) {
            float v = EngineMix.driveGain(lastKmh, lastTop) * m;
            try {
                pool.setVolume(driveStream, v, v);
                pool.setRate(driveStream, EngineMix.driveRate(lastKmh, lastTop));
            } catch (Exception e) {}
        }
    }


    
    /**
     * true selects the strongest ducking (mode 2); false removes it (mode 0).
     */
    public void duckEngine(boolean b) { setDuckMode(b ? 2 : 0); }


    public void setDuckMode(int mode) {
        duckMode = mode;
        applyEngineMix();
        // With mode 1 and userVol 0.5, the siren volume is 0.6 × 0.5 = 0.3.
        float f = mode == 2 ? 0.25f : (mode == 1 ? 0.6f : 1.0f);
        if (sirenLoop != null) {
            try { float sv = f * userVol; sirenLoop.setVolume(sv, sv); } catch (Exception e) {}
        }
    }

    public void stopEngine() {
        engineWanted = false;
        if (idleStream != 0) { try { pool.stop(idleStream); } catch (Exception e) {} idleStream = 0; }
        if (driveStream != 0) { try { pool.stop(driveStream); } catch (Exception e) {} driveStream = 0; }
    }

    /** إيقاف كل الأصوات مؤقتًا؛ بتتكمل بـ resumeAll. */
    public void pauseAll() {
        try { pool.autoPause(); } catch (Exception e) {}
        if (sirenLoop != null) {
            try { if (sirenLoop.isPlaying()) { sirenLoop.pause(); sirenPaused = true; } } catch (Exception e) {}
        }
    }

    /** كمل الأصوات اللي كانت شغالة وأعد حساب مزج المحرك. */
    public void resumeAll() {
        try { pool.autoResume(); } catch (Exception e) {}
        if (sirenPaused && sirenLoop != null) {
            try { sirenLoop.start(); } catch (Exception e) {}
        }
        sirenPaused = false;
        applyEngineMix();
    }


    // ===== الصافرة =====
    private void startSiren() {
        // Only one siren loop exists at a time; a repeated start is ignored.
        if (sirenLoop != null) return;
        sirenOn = true;
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd("sfx/siren.ogg");
            sirenLoop = new MediaPlayer();
            sirenLoop.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            sirenLoop.setLooping(true);
            sirenLoop.setVolume(userVol, userVol);
            // Sets the ducked siren volume and reruns the engine mix now that sirenOn is true.
            setDuckMode(duckMode);
            sirenLoop.prepare();
            sirenLoop.start();
        } catch (Exception e) { /* بدون صافرة لو الملف مفقود */ }
    }

    private void stopSiren() {
        sirenOn = false;
        if (sirenLoop != null) {
            try { sirenLoop.stop(); } catch (Exception e) {}
            sirenLoop.release();
            sirenLoop = null;
        }
        // Reapplies the engine mix with sirenOn false, even when no siren was playing.
        setDuckMode(duckMode);
    }

    /**
     * Loops are stopped first, then the pool is released, since the stops rely on the pool.
     */
    public void release() {
        stopEngine();
        stopSiren();
        pool.release();
    }
}
