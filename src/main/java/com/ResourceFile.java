package com;

public final class ResourceFile {

    /**
     * Degrees clockwise from up in screen axes (y grows downward): up 0, right 90, down 180,
     * left 270.
     */
    public static int angle(int dx, int dy) {
        int degrees = (int)Math.toDegrees(Math.atan2(dx, -dy));
        return degrees < 0 ? degrees + 360 : degrees;
    }
}
