/*
 * Detects device models and ROM build types once, when the class is first loaded. A few flags
 * compare Build.DEVICE with fixed names, and the rest are copied from static boolean fields of the
 * ROM class miui.os.Build, read by reflection. Each read is guarded on its own, so a missing class
 * or field leaves the matching flag at its default and no Exception leaves the static block. The
 * flags are public static fields, read directly with no setup call.
 */
package miui.globalbrowser.common.system;

import android.os.Build;

import miui.globalbrowser.common.reflect.ReflectUtil;

public class DeviceFlags {
    /**
     * Exact, case-sensitive matches against Build.DEVICE, fixed for the life of the process.
     */
    public static final boolean isLatte;
    public static final boolean isPisces;
    /**
     * Starts true; nothing in this class changes it.
     */
    public static boolean enabled = true;
    /**
     * Build-type flags stay false unless the matching reflected field is readable and true.
     */
    public static boolean isAlphaBuild = false;
    public static boolean isDevelopmentVersion = false;
    public static boolean isStableVersion = false;
    /**
     * Model and customization flags default to false and are set only from the reflected class.
     */
    public static boolean isCmCustomization;
    public static boolean isCuCustomization;
    public static boolean isCuCustomizationTest;
    public static boolean isMiThree;
    public static boolean isMiFour;
    public static boolean isMiFive;
    public static boolean isHongmiThree;
    public static boolean isHongmiTwoS;
    public static boolean isHongmiTwoSTddlteLc;
    public static boolean isHongmiThreeLte;
    public static boolean isHongmi;
    public static boolean isHongmiTwoX;
    public static boolean isHongmiTwoxLc;
    public static boolean isHongmiThreeX;
    public static boolean isMinine;

    static {
        "hermes".equals(Build.DEVICE);
        isLatte = "latte".equals(Build.DEVICE);
        if (!"cappu".equals(Build.DEVICE)) {
            "cappu".equals(Build.PRODUCT);
        }
        isPisces = "pisces".equals(Build.DEVICE);
        Class clazz = null;
        // A lookup failure is swallowed and clazz stays null, so every reflected flag below keeps
        // its default.
        try {
            clazz = ReflectUtil.findClass("miui.os.Build");
        } catch (Exception e) {
        }
        if (clazz != null) {
            // getBoolean(null) reads a static field; a missing field, or one of another type,
            // throws, and only this one flag keeps its default.
            try {
                isCmCustomization = ReflectUtil.getField(clazz, "IS_CM_CUSTOMIZATION").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isCuCustomization = ReflectUtil.getField(clazz, "IS_CU_CUSTOMIZATION").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isCuCustomizationTest = ReflectUtil.getField(clazz, "IS_CU_CUSTOMIZATION_TEST").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isMiThree = ReflectUtil.getField(clazz, "IS_MITHREE").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isMiFour = ReflectUtil.getField(clazz, "IS_MIFOUR").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isMiFive = ReflectUtil.getField(clazz, "IS_MIFIVE").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiThree = ReflectUtil.getField(clazz, "IS_HONGMI_THREE").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiTwoS = ReflectUtil.getField(clazz, "IS_HONGMI_TWO_S").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiTwoSTddlteLc = ReflectUtil.getField(clazz, "IS_HONGMI_TWO_S_TDDLTE_LC").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiThreeLte = ReflectUtil.getField(clazz, "IS_HONGMI_THREE_LTE").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmi = ReflectUtil.getField(clazz, "IS_HONGMI").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                ReflectUtil.getField(clazz, "IS_XIAOMI").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiTwoX = ReflectUtil.getField(clazz, "IS_HONGMI_TWO_X").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiTwoxLc = ReflectUtil.getField(clazz, "IS_HONGMI_TWOX_LC").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isHongmiThreeX = ReflectUtil.getField(clazz, "IS_HONGMI_THREEX").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isMinine = ReflectUtil.getField(clazz, "IS_MININE").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isAlphaBuild = ReflectUtil.getField(clazz, "IS_ALPHA_BUILD").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isDevelopmentVersion = ReflectUtil.getField(clazz, "IS_DEVELOPMENT_VERSION").getBoolean(null);
            } catch (Exception e) {
            }
            try {
                isStableVersion = ReflectUtil.getField(clazz, "IS_STABLE_VERSION").getBoolean(null);
            } catch (Exception e) {
            }
        }
    }
}
