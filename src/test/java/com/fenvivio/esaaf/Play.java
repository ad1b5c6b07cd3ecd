package com.fenvivio.esaaf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's start: Robolectric is the phone, and this class does the phone's part and no more.
 * It launches MainActivity, carries out steps (tap:TEXT, long:TEXT, wait:SECONDS, back) from
 * -Dsteps="a;b;c" or from standard input, one a line, and prints after each step the current
 * screen's texts and what the app said since the last step. The tests drive the app through it
 * too. Named so that the normal test run leaves it out; run it with -Dtest=Play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Each TextToSpeech the app made, after the phone's engine reported ready, and how much of it was heard. */
    private final Map<TextToSpeech, Integer> engines = new LinkedHashMap<>();
    private final AccessibilityManager am = (AccessibilityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    private int announced;

    /** A phone with an Arabic speech engine; talkback turns a screen reader on. */
    Play(boolean talkback) {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        shadowOf(am).setEnabled(talkback);
        shadowOf(am).setTouchExplorationEnabled(talkback);
    }

    public Play() { this(false); }

    @Test public void play() throws Exception {
        Play p = new Play("on".equals(System.getProperty("talkback")));
        // The phone's wall clock, which the game seeds its calls from; it then moves with the looper.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        p.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        System.out.print(p.report());
        String steps = System.getProperty("steps");
        BufferedReader in = steps != null ? null
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String[] list = steps != null ? steps.split(";") : new String[0];
        for (int i = 0; !p.stack.isEmpty(); i++) {
            String s = in != null ? in.readLine() : i < list.length ? list[i] : null;
            if (s == null) break;
            if (s.trim().isEmpty()) continue;
            System.out.println("> " + s.trim());
            p.step(s.trim());
            System.out.print(p.report());
        }
    }

    Activity top() { return stack.peek().get(); }

    /** Starts a screen as the phone does, pausing and stopping the one below. */
    void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        @SuppressWarnings("unchecked") Class<? extends Activity> c =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
        stack.push(ctl);
        ctl.create();
        if (!ctl.get().isFinishing()) ctl.start().postCreate(null).resume().visible();
        settle();
    }

    /** Carries out one step; a text that isn't on the screen is said so. */
    void step(String s) throws Exception {
        String arg = s.substring(s.indexOf(':') + 1);
        if (s.startsWith("wait:")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
        } else if (s.equals("back")) {
            top().onBackPressed();
        } else if (s.startsWith("tap:") || s.startsWith("long:")) {
            Button b = find(top().getWindow().getDecorView(), arg);
            if (b == null) System.out.println("(no \"" + arg + "\" on this screen)");
            else if (!b.isEnabled()) System.out.println("(\"" + arg + "\" is disabled)");
            else if (s.startsWith("tap:")) b.performClick();
            else b.performLongClick();
        } else {
            System.out.println("(unknown step: " + s + ")");
        }
        settle();
    }

    /** The button showing this text, or else the first whose text holds it. */
    private static Button find(View v, String text) {
        List<Button> all = new ArrayList<>();
        for (View b : views(v, new ArrayList<>())) if (b instanceof Button) all.add((Button) b);
        for (Button b : all) if (b.getText().toString().equals(text)) return b;
        for (Button b : all) if (b.getText().toString().contains(text)) return b;
        return null;
    }

    /** Every view under v, in screen order. */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Runs what is due, follows started and finished screens, and readies a new speech engine. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return;
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) { open(next); return; }
        if (top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            if (done.get().getWindow().getDecorView().getParent() != null) done.pause().stop();
            done.destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
            settle();
            return;
        }
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t != null && !engines.containsKey(t) && !shadowOf(t).isShutdown()) {
            engines.put(t, 0);
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the app said since the last call: TextToSpeech, then the screen reader. */
    List<String> heard() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<TextToSpeech, Integer> e : engines.entrySet()) {
            List<String> said = shadowOf(e.getKey()).getSpokenTextList();
            for (String s : said.subList(e.getValue(), said.size())) out.add("say: " + s);
            e.setValue(said.size());
        }
        List<AccessibilityEvent> sent = shadowOf(am).getSentAccessibilityEvents();
        for (AccessibilityEvent ev : sent.subList(announced, sent.size()))
            if (ev.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) out.add("talkback: " + ev.getText().get(0));
        announced = sent.size();
        return out;
    }

    /** The current screen's texts in order, a disabled button marked, then what was heard. */
    String report() {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) return "== the app is closed ==\n";
        sb.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        for (View v : views(top().getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof Button)
                sb.append("  [").append(((Button) v).getText()).append(v.isEnabled() ? "]\n" : "] (disabled)\n");
            else if (v instanceof TextView) sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        for (String h : heard()) sb.append("  ").append(h).append('\n');
        return sb.toString();
    }
}
