/*
 * Holds the player's money, stars, mission counts, upgrade levels and settings. It also prices and
 * buys upgrades and converts the state to and from key=value text. price, level and buy all select
 * an upgrade by the keys "motor", "brakes", "siren" and "equip". save writes every field, and load
 * reads them back, keeping defaults for anything missing.
 */
package com.fenvivio.esaaf.engine;

/** حالة اللاعب: الفلوس والنجوم والترقيات. 4 أنواع ترقية بـ3 مستويات. */
public class PlayerState {
    /**
     * Indexed by the current level, so a level-0 upgrade costs 400 and a level-2 one costs 1800.
     * Maxing out one upgrade costs 3100 in total.
     */
    public static final int[] PRICES = {400, 900, 1800}; // تكلفة المستوى 1،2،3
    public int money = 0;          // الرصيد الحالي (يُنفق في الترقيات)
    public int totalStars = 0;     // مجموع النجوم (يحدد الرتبة)
    public int missionsDone = 0;
    public int missions3Star = 0;
    public int upMotor = 0;        // قوة المحرك
    public int upBrakes = 0;       // الفرامل
    public int upSiren = 0;        // الأجهزة الصوتية
    public int upEquip = 0;        // تجهيزات الإنقاذ
    public int tutorialShown = 0;
    public int sfxVol = 80;        // مستوى صوت الإشارات والأصوات
    public int appVoice = 2;       // صوت التطبيق

    /** الرتبة تُحسب من المجموع الكلي للنجوم. */
    public String rank() {
        // Thresholds are checked from highest to lowest, so the first match wins; for example, 75
        // stars gives the second tier.
        if (totalStars >= 150) return "قائد الإسعاف";
        if (totalStars >= 70)  return "خبير";
        if (totalStars >= 30)  return "محترف";
        if (totalStars >= 10)  return "سائق";
        return "مبتدئ";
    }

    /** سعر ترقية معيّنة وفق مستواها الحالي؛ -1 إذا بلغت الحد (Max). */
    public int price(String what) {
        int lvl = level(what);
        if (lvl >= 3) return -1;
        return PRICES[lvl];
    }

    public int level(String what) {
        switch (what) {
            case "motor": return upMotor;
            case "brakes": return upBrakes;
            case "siren": return upSiren;
            case "equip": return upEquip;
            // Any unrecognised key reports level 0.
            default: return 0;
        }
    }

    /** يحاول شراء ترقية؛ يخصم الفلوس ويرفع المستوى. يعيد true نجاحاً. */
    public boolean buy(String what) {
        int p = price(what);
        // For example, with 1000 money and motor at level 1, the price is 900: money drops to 100
        // and upMotor becomes 2.
        if (p < 0 || money < p) return false;
        money -= p;
        switch (what) {
            case "motor":  upMotor++; break;
            case "brakes": upBrakes++; break;
            case "siren":  upSiren++; break;
            case "equip":  upEquip++; break;
        }
        return true;
    }

    public String save() {
        // Writes one newline-terminated pair per field, in the same key spellings that load
        // matches.
        return "money=" + money + "\ntotalStars=" + totalStars + "\nmissionsDone=" + missionsDone
                + "\nmissions3Star=" + missions3Star + "\nupMotor=" + upMotor + "\nupBrakes=" + upBrakes
                + "\nupSiren=" + upSiren + "\nupEquip=" + upEquip
                + "\ntutorialShown=" + tutorialShown + "\nsfxVol=" + sfxVol + "\nappVoice=" + appVoice + "\n";
    }

    public static PlayerState load(String text) {
        PlayerState s = new PlayerState();
        // A null input yields the default state.
        if (text == null) return s;
        for (String line : text.split("\n")) {
            String[] kv = line.split("=");
            // Lines without exactly one '=' are skipped, including "key=" with no value, since
            // split drops the trailing empty field.
            if (kv.length != 2) continue;
            try {
                // Non-integer values and unknown keys are ignored, leaving the defaults in place.
                // Values are stored without any range check.
                int v = Integer.parseInt(kv[1].trim());
                switch (kv[0].trim()) {
                    case "money": s.money = v; break;
                    case "totalStars": s.totalStars = v; break;
                    case "missionsDone": s.missionsDone = v; break;
                    case "missions3Star": s.missions3Star = v; break;
                    case "upMotor": s.upMotor = v; break;
                    case "upBrakes": s.upBrakes = v; break;
                    case "upSiren": s.upSiren = v; break;
                    case "upEquip": s.upEquip = v; break;
                    case "tutorialShown": s.tutorialShown = v; break;
                    case "sfxVol": s.sfxVol = v; break;
                    case "appVoice": s.appVoice = v; break;
                }
            } catch (NumberFormatException e) { /* تجاهل */ }
        }
        return s;
    }
}
