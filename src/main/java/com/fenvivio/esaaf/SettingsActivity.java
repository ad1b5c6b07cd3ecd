/*
 * Lets the player change the sound-effect volume in steps of ten and cycle through three in-game
 * voice modes. Each button writes to the PlayerState loaded at start, saves it through
 * MainActivity, redraws the labels with refresh and announces the new value to accessibility
 * services. onCreate builds the whole layout in code and then calls refresh once, so the labels
 * get their first text only after both exist.
 */
package com.fenvivio.esaaf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.esaaf.engine.PlayerState;

public class SettingsActivity extends Activity {
    private PlayerState state;
    private TextView volLabel, voiceLabel;
    private LinearLayout root;

    /**
     * Rebuilds both labels and their spoken descriptions from state; appVoice 0 is always on, 1 is
     * screen reader always, and every other value falls through to the automatic text.
     */
    private void refresh() {
        volLabel.setText("مستوى المؤثرات الصوتية: " + state.sfxVol + "%");
        volLabel.setContentDescription("مستوى المؤثرات الصوتية الحالي " + state.sfxVol + " في المية");
        String mode = state.appVoice == 0 ? "شغال دايمًا" : state.appVoice == 1 ? "قارئ الشاشة دايمًا" : "تلقائي - قارئ الشاشة لما يكون شغال";
        voiceLabel.setText("صوت اللعبة الداخلي: " + mode);
        voiceLabel.setContentDescription("صوت اللعبة الداخلي " + mode);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        App.ctx = this;
        // Loaded before any view is built because refresh and every click listener read it.
        state = MainActivity.loadState(this);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 40, 16, 16);

        volLabel = new TextView(this);
        volLabel.setTextSize(22);
        volLabel.setGravity(Gravity.CENTER);
        root.addView(volLabel);

        LinearLayout volRow = new LinearLayout(this);
        Button up = MainActivity.big("ارفع الصوت", "زر ارفع مستوى المؤثرات الصوتية");
        Button down = MainActivity.big("اخفض الصوت", "زر اخفض مستوى المؤثرات الصوتية");
        up.setOnClickListener(v -> {
            // Clamped at the top: a volume of 95 would become 105 and is held at 100.
            state.sfxVol = Math.min(100, state.sfxVol + 10);
            MainActivity.saveState(this);
            refresh();
            root.announceForAccessibility(state.sfxVol == 0 ? "المؤثرات مقفولة" : "مستوى الصوت " + state.sfxVol + " في المية");
        });
        down.setOnClickListener(v -> {
            // Clamped at zero: 5 minus 10 gives -5, stored as 0, and the announcement then says
            // the effects are off.
            state.sfxVol = Math.max(0, state.sfxVol - 10);
            MainActivity.saveState(this);
            refresh();
            root.announceForAccessibility(state.sfxVol == 0 ? "المؤثرات مقفولة" : "مستوى الصوت " + state.sfxVol + " في المية");
        });
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        volRow.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        volRow.addView(down, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(volRow);

        voiceLabel = new TextView(this);
        voiceLabel.setTextSize(22);
        voiceLabel.setGravity(Gravity.CENTER);
        root.addView(voiceLabel);
        Button swap = MainActivity.big("بدل صوت اللعبة", "زر تبديل صوت اللعبة الداخلي");
        swap.setOnClickListener(v -> {
            // Cycles 0 → 1 → 2 → 0; a stored value outside the range, such as 4, wraps to 1.
            state.appVoice = (state.appVoice + 1) % 3;
            MainActivity.saveState(this);
            refresh();
            String say = state.appVoice == 0 ? "صوت اللعبة شغال دايمًا" : state.appVoice == 1 ? "قارئ الشاشة دايمًا" : "تلقائي، قارئ الشاشة لما يكون شغال";
            root.announceForAccessibility(say);
        });
        root.addView(swap);

        TextView note = new TextView(this);
        note.setTextSize(18);
        note.setGravity(Gravity.CENTER);
        note.setText("ملحوظة: في الوضع التلقائي، لما قارئ الشاشة شغال اللعبة بتسكت صوتها الداخلي وكل التنبيهات والتعليمات بتيجي من قارئ الشاشة بتاعك. تقدر تثبت أي وضع من الزر فوق.");
        // Copies the shown text so a screen reader reads the whole note.
        note.setContentDescription(note.getText());
        root.addView(note);

        Button back = MainActivity.big("رجوع", "زر رجوع للقائمة");
        back.setOnClickListener(v -> finish());
        root.addView(back);

        setContentView(root);
        // The first fill of the labels; until this runs they are empty.
        refresh();
    }
}
