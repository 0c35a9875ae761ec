/*
 * Static helpers that convert between overlay alpha, a brightness level and a percentage, plus
 * left padding with spaces.
 */
package pl.fenvovan.nightmodeforhtc2.brightness;

public class BrightnessConverter {
    public static float alphaFromLevel(int level) {
        // Inverse of levelFromAlpha: level 30 gives 1 - 50/100 = 0.5, and alpha 0.5 maps back to
        // 80 - 50 = 30.
        return 1.0f - (level + 20) / 100.0f;
    }

    public static int levelFromAlpha(float alpha) {
        return 80 - Math.round(alpha * 100);
    }

    public static String padLeft(String str, int length) {
        while (str.length() < length) {
            str = " " + str;
        }
        return str;
    }

    public static int percentFromAlpha(float alpha) {
        return 100 - Math.round(alpha * 100);
    }
}
