/*
 * Upgrade shop with one button per TRACKS row. A press buys a level of that track through
 * PlayerState.buy, saves the state, redraws every label and announces whether the purchase went
 * through. refresh shows the balance and each track's level out of 3 with its price, where a
 * negative price marks a finished track.
 */
package com.fenvivio.esaaf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.esaaf.engine.PlayerState;

import java.util.HashMap;

public class ShopActivity extends Activity {
    private PlayerState state;
    private TextView money;
    /**
     * Keyed by the TRACKS id; refresh looks each button up here, so every row has to be added in
     * onCreate before refresh runs.
     */
    private final HashMap<String, Button> trackBtns = new HashMap<>();
    // مسار: ID + الاسم + الشرح
    private static final String[][] TRACKS = {
        {"motor", "موتور أقوى", "يرفع السرعة القصوى"},
        {"brakes", "فرامل أفضل", "يديك وقت أطول ترد فيه على المخاطر"},
        {"siren", "صافرة أقوى", "تفتح الزحمة أسرع"},
        {"equip", "معدات طبية أفضل", "حالة المريض بتستقر أطول"}
    };

    private void refresh() {
        money.setText("رصيدك: " + state.money + " جنيه");
        money.setContentDescription(money.getText());
        for (String[] t : TRACKS) {
            Button b = trackBtns.get(t[0]);
            int lv = state.level(t[0]), pr = state.price(t[0]);
            // Level 2 with price 500 shows "(level 2/3) - 500 pounds"; a negative price shows
            // complete in place of a price.
            String txt = t[1] + " (مستوى " + lv + "/3) - " + (pr < 0 ? "مكتمل" : pr + " جنيه");
            b.setText(txt);
            b.setContentDescription("زر ترقية " + t[1] + ". " + t[2] + ". " + txt);
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        App.ctx = this;
        state = MainActivity.loadState(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 40, 16, 16);

        money = new TextView(this);
        money.setTextSize(24);
        money.setGravity(Gravity.CENTER);
        root.addView(money);

        for (String[] t : TRACKS) {
            // Created with empty text; refresh at the end of onCreate fills it in.
            Button bb = MainActivity.big("", ""); // النص بيتحط في refresh
            bb.setOnClickListener(v -> {
                boolean bought = state.buy(t[0]);
                // Saves whether the purchase succeeded or not.
                MainActivity.saveState(ShopActivity.this);
                refresh();
                // buy returns only a boolean, so one failure message covers both too little money
                // and a finished track.
                root.announceForAccessibility(bought ? "اترقى " + t[1] : "مش كفاية فلوس أو مكتمل");
            });
            trackBtns.put(t[0], bb);
            root.addView(bb);
        }

        Button back = MainActivity.big("رجوع", "زر رجوع للقائمة");
        back.setOnClickListener(v -> finish());
        root.addView(back);

        setContentView(root);
        refresh();
    }
}
