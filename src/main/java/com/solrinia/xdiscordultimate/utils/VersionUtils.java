/*
 * Reads the server's Bukkit version once, when the class loads, and splits it into major and minor
 * numbers that every check here uses. isVersion does the "at least" comparison that the feature
 * and shorthand checks call. Sound lookups try a name and, for two names, fall back to an older
 * name.
 */
package com.solrinia.xdiscordultimate.utils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;

public class VersionUtils {
    
    private static final int MAJOR_VERSION;
    private static final int MINOR_VERSION;
    private static final String VERSION_STRING;
    
    private static final int MIN_SUPPORTED = 16;
    private static final int MAX_SUPPORTED = 21;
    
    static {
        String version = Bukkit.getBukkitVersion();
        VERSION_STRING = version;
        
        // The suffix after the first dash is dropped before splitting on dots, so
        // "1.20.4-R0.1-SNAPSHOT" gives parts 1, 20, 4. The patch number is ignored.
        String[] parts = version.split("-")[0].split("\\.");
        // A part that is not a number throws here, which fails class loading.
        MAJOR_VERSION = Integer.parseInt(parts[0]);
        MINOR_VERSION = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }
    
    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }
    
    public static int getMinorVersion() {
        return MINOR_VERSION;
    }
    
    public static String getVersionString() {
        return VERSION_STRING;
    }
    
    /**
     * The check passes at or above the given version. On 1.20, (1,17) is true and (1,21) is false.
     */
    public static boolean isVersion(int major, int minor) {
        if (MAJOR_VERSION > major) return true;
        if (MAJOR_VERSION == major && MINOR_VERSION >= minor) return true;
        return false;
    }
    
    public static boolean is1_17OrNewer() {
        return isVersion(1, 17);
    }
    
    public static boolean is1_18OrNewer() {
        return isVersion(1, 18);
    }
    
    public static boolean is1_19OrNewer() {
        return isVersion(1, 19);
    }
    
    public static boolean is1_20OrNewer() {
        return isVersion(1, 20);
    }
    
    public static boolean is1_21OrNewer() {
        return isVersion(1, 21);
    }
    
    /**
     * Returns null when neither the name nor its older fallback exists, so callers must check for
     * null.
     */
    public static Sound getSound(String soundName) {
        try {
            return Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            // Fallback to legacy sound names
            switch (soundName) {
                case "BLOCK_NOTE_BLOCK_PLING":
                    try { return Sound.valueOf("NOTE_PLING"); } catch (IllegalArgumentException ignored) {}
                    break;
                case "ENTITY_EXPERIENCE_ORB_PICKUP":
                    try { return Sound.valueOf("ORB_PICKUP"); } catch (IllegalArgumentException ignored) {}
                    break;
            }
            return null;
        }
    }
    
    public static Sound getNotificationSound() {
        Sound sound = getSound("ENTITY_EXPERIENCE_ORB_PICKUP");
        if (sound == null) {
            // The level-up sound can also be missing, so the result may still be null.
            sound = getSound("ENTITY_PLAYER_LEVELUP");
        }
        return sound;
    }
    
    public static boolean supportsComponents() {
        return isVersion(1, 16);
    }
    
    public static boolean supportsRGBColors() {
        return isVersion(1, 16);
    }
    
    public static String getSupportedVersions() {
        return "1.16.5 - 1.21.x";
    }
    
    /**
     * Only minor versions 16 to 21 count as supported, so 1.22 is false even though is1_21OrNewer
     * is true.
     */
    public static boolean isSupported() {
        return MAJOR_VERSION == 1 && MINOR_VERSION >= MIN_SUPPORTED && MINOR_VERSION <= MAX_SUPPORTED;
    }
}
