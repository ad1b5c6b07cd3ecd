/*
 * Builds the about screen entirely in code. A vertical layout holds a scrolling Arabic text block,
 * covering gameplay, disclaimers and sound-licence credits, above a back button that closes the
 * activity.
 */
package com.fenvivio.esaaf;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        App.ctx = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp, so the visible margins change with screen
        // density.
        root.setPadding(24, 40, 24, 24);

        TextView info = new TextView(this);
        // The single-argument setTextSize uses sp units, so the text also scales with the user's
        // font-size setting.
        info.setTextSize(19);
        // There is no ScrollView wrapper, so this movement method is what lets the TextView scroll
        // text that overflows its weighted height.
        info.setMovementMethod(new ScrollingMovementMethod());
        String txt =
            "لعبة قائد الإسعاف\n\n" +
            "قد سيارة إسعاف في أنحاء مصر: استقبل نداءات من غرفة العمليات، " +
            "انطلق بالصافرة في مناطق حقيقية، واوصل المصابين إلى مستشفيات " +
            "حقيقية بأسمائها.\n\n" +
            "طريقة اللعب: كل التحكم بأزرار على الشاشة ومناسب لقارئ الشاشة. " +
            "اسمع التعليمات، لف يمين أو شمال في وقتها، وازن سرعتك، " +
            "واستخدم الصافرة والبوري بحكمة. في الموقع نفذ خطوات الاستلام، " +
            "وبعدها انقل المريض للمستشفى بسرعة وأمان. كل مهمة بتتقيم بالنجوم " +
            "وبتكسب فلوس تطور بيها عربيتك.\n\n" +
            "ملاحظات مهمة:\n" +
            "- اللعبة خيال للتسلية: المسافات تقريبية وليست مسافات طرق حقيقية، " +
            "والمستشفيات تظهر بأسمائها الحقيقية للأجواء فقط وليس تأكيدًا لخدماتها.\n" +
            "- اللعبة لا تقدم أي إرشاد طبي.\n" +
            "- قاعدة المناطق من مصادر عامة (ويكي داتا وويكيبيديا العربية) " +
            "وتغطي آلاف المناطق الحقيقية وليست كل شوارع مصر.\n\n" +
            "الأصوات: مؤثرات صوتية حقيقية مرخصة (CC0 / CC BY 3.0 / CC BY 4.0 / " +
            "CC BY-SA 4.0) من ويكيميديا كومنز و OpenGameArt، منها صافرة الإسعاف " +
            "للفنان SoundArtist01 (CC BY-SA 4.0). التفاصيل الكاملة في ملف " +
            "LICENSE-SFX داخل اللعبة. أصوات غرفة العمليات والكابتن مولدة خصيصًا " +
            "لهذه اللعبة.\n\n" +
            "تطوير كريم منصور\n";
        info.setText(txt);
        // TalkBack reads the content description, which is set to the same string so the whole
        // block is announced as one item.
        info.setContentDescription(txt);
        // Height 0 with weight 1 lets the text take all space left above the back button.
        root.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button back = MainActivity.big("رجوع", "زر رجوع للقائمة");
        // finish() only closes this activity and returns to whichever screen launched it; nothing
        // is saved here.
        back.setOnClickListener(v -> finish());
        root.addView(back);
        setContentView(root);
    }
}
