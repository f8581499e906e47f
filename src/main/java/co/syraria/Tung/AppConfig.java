/*
 * Holds app-wide feature switches and limits as public static fields that are not final, so any
 * class reads them directly and any code can change them at runtime. The like limit is two values
 * read together: a count of likes and a window length in seconds.
 */
package co.syraria.Tung;

/**
 * This file contains the settings to configure Sparker.
 *
 *
 * # Limit Likes
 *
 * Set `shouldLimitLikes` to `true` to disable unlimited swiping. You can decide how many swipes your users can have in a given period of time.
 *
 * Change `likeLimit` to set the permitted number of likes per period of time, and `likeLimitTime` to set that period in seconds. The default setting offers 25 likes per 12 hour period.
 *
 *
 * # Enable Rewind
 *
 * `rewindEnabled` allows a user to undo the last swipe they made.
 * To make this a premium feature, set `rewindIsPremium` to `true`.
 *
 *
 * # Enable Passport
 *
 * The `passportEnabled` variable lets you allow/disallow your users to change their location.
 * To make this feature premium-only, set `passportIsPremium` to `true`.
 *
 */

public class AppConfig {

    /// If `shouldLimitLikes` is set to `true`, users are given a certain number of likes for a certain period of time.
    public static boolean shouldLimitLikes = false;
    /**
     * Paired with likeLimitTime, the defaults allow 25 likes per 43200-second window, which
     * averages one like every 1728 seconds (25 × 1728 = 43200).
     */
    public static int likeLimit = 25; // default
    public static int likeLimitTime = 43200; // default (12 hours in seconds)

    /// If rewind is enabled, then users may undo swipes.
    public static boolean rewindEnabled = true;
    /// If rewindIsPremium is `true`, only premium users can undo swipes
    public static boolean rewindIsPremium = false;

    /// If passport is enabled, then users may set their location manually.
    public static boolean passportEnabled = true;
    /// If passportIsPremium is `true`, only premium users can set their location manually.
    public static boolean passportIsPremium = false;

    /// If `enableCredits` is `true`, credits are enabled.
    public static boolean enableCredits = false;
}
