/*
 * Shows the home screen: a title, a status line and four large buttons, each opening another
 * screen above this one. It also owns the player's saved progress. loadState reads save.txt once
 * into a static PlayerState that every screen then shares, and saveState writes that object back
 * over the file. onResume refreshes the rank, money and stars line, so changes made on other
 * screens show on return.
 */
package com.fenvivio.esaaf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivio.esaaf.engine.PlayerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Home screen: rank + wallet, save/load. */
public class MainActivity extends Activity {
    private TextView info;

    /**
     * Null until the first loadState. After that the same object is returned to every caller for
     * the rest of the process.
     */
    public static PlayerState state;

    /**
     * Reads the whole file and parses it through PlayerState.load. A missing file, or any
     * exception while reading or parsing, yields a fresh PlayerState, so unreadable progress
     * starts over.
     */
    public static PlayerState loadState(Context c) {
        if (state != null) return state;
        try {
            File f = new File(c.getFilesDir(), "save.txt");
            if (f.exists()) {
                // The buffer is sized to the file length. Math.max keeps a -1 from read out of the
                // String length.
                byte[] buf = new byte[(int) f.length()];
                int n;
                try (FileInputStream is = new FileInputStream(f)) { n = is.read(buf); }
                state = PlayerState.load(new String(buf, 0, Math.max(0, n), "UTF-8"));
            } else {
                state = new PlayerState();
            }
        } catch (Exception e) { state = new PlayerState(); }
        return state;
    }

    /**
     * Needs loadState to have run first, since it writes state. A failed write is told to the
     * player, so it is not taken for saved progress.
     */
    public static void saveState(Context c) {
        // Each call overwrites the whole file with the current state.
        try (FileOutputStream os = new FileOutputStream(new File(c.getFilesDir(), "save.txt"))) {
            os.write(state.save().getBytes("UTF-8"));
        } catch (Exception e) { Toast.makeText(c, "مقدرناش نحفظ التقدم", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Builds the button with App.ctx, so an activity must set ctx before this is called.
     */
    static Button big(String t, String desc) {
        Button b = new Button(App.ctx);
        b.setText(t); b.setTextSize(24);
        b.setContentDescription(desc);
        b.setMinHeight(140);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 12, 16, 12);
        b.setLayoutParams(lp);
        return b;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set here because the big calls below build their buttons with App.ctx.
        App.ctx = this;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(16, 40, 16, 16);

        TextView title = new TextView(this);
        title.setText("قائد الإسعاف");
        title.setTextSize(34); title.setGravity(Gravity.CENTER);
        title.setContentDescription("لعبة قائد الإسعاف");
        root.addView(title);

        info = new TextView(this);
        info.setTextSize(20); info.setGravity(Gravity.CENTER);
        root.addView(info);

        Button play = big("ابدأ المناوبة", "زر ابدأ المناوبة، ابدأ اللعب");
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        root.addView(play);

        Button shop = big("الترقيات", "زر الترقيات، طور سيارة الإسعاف");
        shop.setOnClickListener(v -> startActivity(new Intent(this, ShopActivity.class)));
        root.addView(shop);

        Button settings = big("الإعدادات", "زر الإعدادات، الصوت وطريقة التشغيل");
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        root.addView(settings);

        Button about = big("حول اللعبة", "زر حول اللعبة، الشرح والحقوق");
        about.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        root.addView(about);

        setContentView(root);
    }

    /** The line is set each time home comes into view, so what other screens changed shows. */
    @Override protected void onResume() {
        super.onResume();
        PlayerState ps = loadState(this);
        info.setText("الرتبة: " + ps.rank() + " | الرصيد: " + ps.money
                + " جنيه | النجوم: " + ps.totalStars);
        // The description copies the visible line, so a screen reader speaks the rank, money and
        // stars together.
        info.setContentDescription(info.getText().toString());
    }
}
