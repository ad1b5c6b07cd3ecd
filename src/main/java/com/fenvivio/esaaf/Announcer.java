package com.fenvivio.esaaf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

/**
 * Speaks one queued item at a time. It uses a voice clip or TTS, or hands the text to the screen
 * reader. All queue state is guarded by this object's lock.
 */
public class Announcer implements TextToSpeech.OnInitListener {
    private final Context ctx;
    private final View anchor;
    private final AccessibilityManager am;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private boolean ttsLangOk = false;
    private boolean initDone = false; // الطابور يستنى لحد ما onInit ييجي
    /**
     * Mode 1 always routes text to the screen reader. Mode 2 does so only while touch exploration
     * is on. Any other value uses clips or TTS.
     */
    private int voiceMode = 2;
    private long srPaceUntil = 0;
    private long srDuckUntil = 0; // دَك صافرة TalkBack أثناء نطق التعليمة
    private static class Item { final String clipId, text; final boolean prio, droppable;
        Item(String c, String t, boolean p, boolean d){clipId=c;text=t;prio=p;droppable=d;} }
    private final Queue<Item> q = new ArrayDeque<>();
    private MediaPlayer clip;
    private volatile boolean busy = false;
    private Item playing = null;
    private TextView fallbackView;

    public Announcer(Context c, View anchorView) {
        ctx = c.getApplicationContext();
        anchor = anchorView;
        am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        tts = new TextToSpeech(ctx, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String u) {}
            @Override public void onDone(String u) {
                synchronized (Announcer.this) { busy = false; playing = null; next(); }
            }
            @Override public void onError(String u) {
                synchronized (Announcer.this) { busy = false; playing = null; next(); }
            }
        });
    }

    public void setVoiceMode(int mode) { voiceMode = mode; }

    @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int r = tts.setLanguage(new Locale("ar"));
            ttsLangOk = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
            // وضوح/تمييز طبيعي — بدون تصعيب السرعة ولا مبالغة في الحدة
            tts.setSpeechRate(1.0f);
            tts.setPitch(1.0f);
            ttsReady = true;
        }
        // This runs even when init fails, so pending items drain through speakText's not-ready
        // branch instead of hanging.
        synchronized (this) { initDone = true; next(); } // نبدأ الطابور لو فيه كلام مأجل
    }

    public void setFallbackView(TextView tv) { fallbackView = tv; }

    /** يقرأ جملة: مقطع صوتي شخصية الكابتن إن وُجد، وإلا نطق TTS أو Live Region. */
    public void say(String text) {
        boolean prio = false;
        boolean droppable = false;
        // ترميز البادئات:
        //  »  = أولوية عالية (يمسح الكلام المأجل ويقطع الحالي)
        //  ~  = قابل للإسقاط (تنبيهات سريعة)
        while (true) {
            if (text.startsWith("»")) { prio = true; text = text.substring(1); continue; }
            if (text.startsWith("~")) { droppable = true; text = text.substring(1); continue; }
            break;
        }
        // بادئة `‼<اسم مقطع>|` تختار مقطع صوتي عربي مخصص كشخصية الكابتن
        // (مثلًا ‼red_light|قف قف) — مع نص بديل ينطقه TTS لو المقطع غير موجود.
        String clipId = null;
        if (text.startsWith("‼")) {
            int bar = text.indexOf('|');
            // A bar at index 1 or later is required. "‼|x" has no name, so the text keeps its
            // marker.
            if (bar > 1) { clipId = text.substring(1, bar); text = text.substring(bar + 1); }
        }
        // TTS شغال لو جاهز واللغة العربية مدعومة
        boolean useTts = (ttsReady && ttsLangOk);
        // لو قارئ الشاشة شغال (أو الوضع 1) نسيب النطق له
        boolean srOn = am != null && am.isTouchExplorationEnabled();
        boolean wantSr = voiceMode == 1 || (voiceMode == 2 && srOn);
        final String spoken = text;
        if (wantSr) {
            long now = System.currentTimeMillis();
            if (prio) {           // عالي: فوري ويدق الصافرة
                srAnnounce(spoken, false);
            } else if (droppable) { // تنبيهات: تُتجاهَل لو اللي قبلها لسه بيتقال
                if (now >= srPaceUntil) srAnnounce(spoken, true);
            } else {              // باقي الأحداث: تتأخر لحد ما اللي قبلها يخلص
                long wait = srPaceUntil - now;
                // The item is retried later through say() with its prefixes already stripped.
                // Pacing is checked again then. With no anchor it is announced at once.
                if (wait > 0 && anchor != null) anchor.postDelayed(() -> say(spoken), wait);
                else srAnnounce(spoken, false);
            }
            return;
        }
        // ننطق بالمقطع أو المحرك، ونعلن للإتاحة لو مفيش قارئ شاشة أو المحرك مش جاهز
        if (anchor != null && (!srOn || !useTts))
            anchor.announceForAccessibility(spoken);
        if (!useTts && clipId == null && fallbackView != null && anchor != null)
            anchor.post(() -> fallbackView.setText(spoken));

        synchronized (this) {
            if (droppable) {
                // نشيل التنبيهات القابلة للإسقاط اللي لسه في الطابور
                q.removeIf(i -> i.droppable);
            }
            if (prio) {
                // تنبيه (عالي): يمحو الكلام المأجل ويقطع الحالي.
                // ما يستبدلش تنبيه تاني — المختصر (اليمين!) ميمسحش تحذير (قف! ضوء أحمر).
                q.removeIf(i -> !i.prio);
                if (playing != null && !playing.prio) stopCurrent();
            }
            q.add(new Item(clipId, spoken, prio, droppable));
            next();
        }
    }

    /** نطق عبر TalkBack بإيقاع مهذب — صوت واحد فقط، بلا تكديس يطمس غيره. */
    private void srAnnounce(String text, boolean droppable) {
        if (anchor != null) anchor.announceForAccessibility(text);
        // وقت النطق الفعلي للعربي ≈ 12 حرف/ث + هامش
        long speech = (long) (text.length() * 1300.0 / 12.0) + 1000;
        srPaceUntil = System.currentTimeMillis() + speech;
        // التنبيهات القابلة للإسقاط دَك قصير، والباقي حسب طول الكلام بحد 4 ثواني
        long duck = droppable ? 1200 : Math.min(4000, (long) (text.length() * 1000.0 / 12.0) + 800);
        srDuckUntil = System.currentTimeMillis() + duck;
    }

    /** هل لازم نخفض الصافرة دلوقتي عشان TalkBack بيتكلم؟ */
    public boolean srDucking() { return System.currentTimeMillis() < srDuckUntil; }

    private void stopCurrent() {
        if (clip != null) {
            try { clip.stop(); } catch (Exception ignored) {}
            releaseClip();
        }
        if (ttsReady) tts.stop();
        busy = false;
        playing = null;
    }

    private void next() {
        if (busy || q.isEmpty() || !initDone) return;
        Item it = q.poll();
        busy = true;
        playing = it;
        if (it.clipId != null) {
            try {
                // Clips are loaded from assets as voice/<id>.ogg. Any failure here falls through
                // to TTS with the same text.
                AssetFileDescriptor afd = ctx.getAssets().openFd("voice/" + it.clipId + ".ogg");
                clip = new MediaPlayer();
                clip.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                clip.setVolume(1f, 1f);
                final String fb = it.text;
                clip.setOnCompletionListener(mp -> {
                    releaseClip();
                    synchronized (Announcer.this) { busy = false; playing = null; next(); }
                });
                clip.setOnErrorListener((mp, w, e) -> {
                    releaseClip();
                    speakText(fb); // المقطع بايظ → نقوله بالمحرك العربي
                    // Returning true means the completion listener is not also called. busy stays
                    // set until the TTS callback clears it.
                    return true;
                });
                clip.prepare();
                clip.start();
                return;
            } catch (Exception ignored) {
                releaseClip();
            }
        }
        speakText(it.text);
    }

    private void speakText(String text) {
        if (ttsReady) {
            // Flushing is fine because ordering is kept by this class's queue. The unique ID makes
            // the progress listener fire.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "esaaf" + System.nanoTime());
        } else {
            synchronized (this) { busy = false; next(); } // المحرك ميت → ميعلقش الطابور
        }
    }

    private void releaseClip() {
        if (clip != null) {
            try { clip.release(); } catch (Exception ignored) {}
            clip = null;
        }
    }

    public boolean isSpeaking() { return busy || (ttsReady && tts.isSpeaking()); }

    public void shutdown() {
        synchronized (this) { q.clear(); }
        releaseClip();
        if (tts != null) { tts.stop(); tts.shutdown(); }
    }
}
