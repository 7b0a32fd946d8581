package it.drabevan.gogojobo.data;

import android.support.v4.util.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of the app.
 */
public class AppConfig {

    // Packages of the apps used for sharing and contacts
    public static final String FB_PACKAGE = "com.facebook.katana";
    public static final String TW_PACKAGE = "com.twitter.android";
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * (stored code, label shown).
     */
    public static final List<Pair<String, String>> GENDERS = Arrays.asList(
            new Pair<String, String>("M", "Uomo"),
            new Pair<String, String>("F", "Donna")
    );

    public static final String DATE_FORMAT = "dd/MM/yyyy";

    public static final int PWD_MIN_LENGTH = 6;

    /**
     * The seekbar goes up to this value minus one km; the value itself means any distance.
     */
    public static final int MAX_DISTANCE_RADIUS_KM_PLUS_ONE = 101;
    public static final int DEFAULT_DISTANCE = 50;

    /**
     * Images assets/tutorial/01.png .. 0N.png.
     */
    public static final int TUTORIAL_LENGTH = 3;

    public interface FragmentBackListener {
        void onBack();
    }

    /**
     * Never null: an unknown or missing code gives a pair with that code (or "") as code and
     * label.
     */
    public static Pair<String, String> getGender(String code) {
        for (Pair<String, String> gender : GENDERS) {
            if (gender.first.equals(code))
                return gender;
        }
        String unknown = code != null ? code : "";
        return new Pair<String, String>(unknown, unknown);
    }
}
