package com.melnovik.config;

/**
 * Every setting is a mutable public static shared across the process. A change made anywhere is
 * seen by every reader, and nothing here saves it.
 */
public class WidgetConfig {
    /**
     * Ids of the profile and of its trigger that the first start creates.
     */
    public static long defaultProfileId = 1L;
 
    public static long defaultTriggerId = 1L;
    public static int maxSelectedApps = 40;
    public static int folderIconSize = 128;
    public static int homescreenMargin = 3;
    public static String prerenderDirName = "caf_prerender";
    public static String folderKeyPrefix = "folder_";
    public static String triggerFolderKeyPrefix = "trigger_folder_";
    public static boolean enableFolderPreview = true;
    public static int defaultExpandTextColor = 0xff787878;
    /**
     * This value marks "unset", so a real stored value must never equal it.
     */
    public static int noValueSentinel = -99999999;
    /**
     * Entries are full package names, so each variant of an app is listed on its own (for example
     * com.rhapsody and com.rhapsody.napster).
     */
    public static String[] musicPlayerPackages = new String[]{"com.amazon.mp3",
            "com.apple.android.music",
            "com.audible.application",
            "com.sfx.beatport",
            "com.mixvibes.crossdjfree",
            "deezer.android.app",
            "com.mixcloud.player",
            "com.musixmatch.android.lyrify", // Lyrify
            "com.rhapsody.napster", //Napster
            "com.google.android.music",//Google Music
            "com.maxmpz.audioplayer.unlock", //PowerAmp
            "com.rhapsody",
            "com.shazam.android",
            "com.shazam.encore.android",
            "com.soundcloud.android",
            "com.spotify.music",
            "com.aspiro.tidal",
            "tunein.player",
            "radiotime.player",
            "com.vevo",
            "com.google.android.apps.youtube.music",
            "com.asus.music",//ASUS default music player
            "com.andrew.apollo",
            "com.cyanogenmod.eleven", //CM Eleven
            "com.htc.allplay",//HTC AllPlay
            "com.htc.fm",//HTC FM Radio
            "com.htc.music",//HTC Music
            "com.lge.media.musicflow", //LG Music Flow
            "com.lge.music",//LG Music Player
            "com.lge.fmradio", //LG original FM Radio
            "com.motorola.fmplayer",//Motorola FM Radio
            "com.samsung.music",
            "com.samsung.mdl.radio",
            "com.sec.android.app.music",//Samsung MusicPlayer
            "com.sec.android.app.fm",
            "com.sonyericsson.music",//SE Timescape MusicPlayer
            "com.sonyericsson.fmradio",//SE Timescape FM Radio

    };
    public static int defaultAppLayoutType = 0;
    /**
     * Rows differ in length, from one to three values, so a reader must not assume a fixed width.
     */
    public static int[][] defaultAppLayoutConfigs = new int[][]{
            {0},//default all samsung
            {0x99ffffff, 0xffffffff}, //samsung 1-page
            {0, 0}, //huawei just full
            {0x50, 0x32, 0x03}, //solid color
            {0x99000000, 0x32}, //2-page
            {0, 0, 85}
    };
    public static int defaultBackgroundType = 0;
    /**
     * One row per background type; the row comments repeat those of defaultAppLayoutConfigs.
     * Two rows are empty, so reading index 0 of them throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[][] defaultBackgroundConfigs = new int[][]{
            {0xffffffff, 100, 0, 0xffffffff},//default all samsung
            {0xffffffff, 30},//samsung 1-page
            {},//huawei just full, preset
            {},//solid color, preset
            {0xffffffff, 50},//2-page
            {0xffffffff}//just full
    };
    public static float[] expandAnimationSpeedFactors = new float[]{1.5f, 1f, 0.8f};
    public static int homescreenPaddingTop = 10;
    public static int folderPreviewSize = 80;
    public static int homescreenPaddingSide = 4;
    public static int homescreenPaddingTopLandscape = 7;

	
	public static int homescreenPaddingBottomLandscape = 4;
    public static int homescreenPaddingLeftLandscape = 4;
	
	public static int homescreenPaddingRightLandscape = 80;
	public static float labelTextSize = 14f;
	public static float labelPaddingTop = 4.0f;
	
	public static float widgetPaddingTop = 0f;
	public static float widgetPaddingBottom = 0f;
	public static float labelTextSizeLandscape = 12f;
	public static float labelPaddingTopLandscape = 0f;
	public static float widgetPaddingTopLandscape = 0f;
	public static float widgetPaddingBottomLandscape = 0f;
	public static int labelPaddingOffset = 3;
    public static int labelPaddingOffsetLandscape = 1;

}
