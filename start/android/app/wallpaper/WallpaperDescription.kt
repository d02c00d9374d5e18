/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which Robolectric's
 * wallpaper shadow names but android-all 15 lacks; only its presence is needed.
 */
package android.app.wallpaper

class WallpaperDescription
