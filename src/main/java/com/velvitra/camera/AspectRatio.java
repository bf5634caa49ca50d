package com.velvitra.camera;

/**
 * The aspect ratios the camera screen offers, in the order the ratio button cycles them.
 */
public enum AspectRatio {
    RATIO_16_9("16:9"), RATIO_4_3("4:3"), RATIO_1_1("1:1");

    private final String label;

    AspectRatio(String label) {
        this.label = label;
    }

    public static String[] getNames() {
        AspectRatio[] ratios = values();
        String[] names = new String[ratios.length];
        for (int i = 0; i < ratios.length; i++) {
            names[i] = ratios[i].label;
        }
        return names;
    }

    /**
     * Returns the ratio with the given name, or null when there is none.
     */
    public static AspectRatio parse(String name) {
        for (AspectRatio ratio : values()) {
            if (ratio.label.equals(name)) {
                return ratio;
            }
        }
        return null;
    }
}
