/*
 * Installs the app's bundled theme files under external storage and records that theme as active.
 * activateTheme drives the sequence: ensureThemeRoot makes sure the themes root exists,
 * getThemeFolder creates the theme's own folder, and copyReaderToFile and copyThemeImage copy the
 * JSON asset and the image into it. Then config.json is rewritten to name the active theme. Each
 * path helper picks the external storage directory, either because its state is MEDIA_MOUNTED or,
 * failing that, because the directory exists. isPackageInstalled is a separate query against the
 * package manager.
 */
package com.dallelor.traintheme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class ThemeStorage {

    /**
     * Relative path of the themes root; helpers join it as <storage>/rocket-locker/themes, and
     * append the slug for a theme's folder.
     */
    public static String themesDir = "rocket-locker/themes";
    public static String defaultTheme = "themedefault";

    /**
     * The assets are copied only when the theme folder exists, and getThemeFolder creates it
     * first. A failed copy is logged and the method returns before touching the config, as it does
     * if no storage root is found or any other exception occurs. Returns true only when config.json
     * was written.
     */
    public static boolean activateTheme(Context context, String theme) {
        try {
            BufferedReader reader;
            // Returns false early when no storage location is usable; otherwise the root exists or
            // its creation was at least attempted.
            if (!ensureThemeRoot()) {
                return false;
            }
            File themeFolder = getThemeFolder(theme);
            // If mkdirs failed, the folder is absent, the copy is skipped, and execution still
            // falls through to writing config.json.
            if (themeFolder.exists()) {
                try {
                    // Copy json
                    reader = new BufferedReader(new InputStreamReader(
                            context.getAssets().open(theme + ".json")));
                    // Asset and target names both come from the slug, so theme "abc" copies
                    // assets/abc.json to <storage>/rocket-locker/themes/abc/abc.json;
                    // copyReaderToFile closes the reader.
                    copyReaderToFile(reader, new File(themeFolder, theme + ".json"));
                    // Copy image.
                    copyThemeImage(context, theme, themeFolder);

                } catch (Exception e) {
                    Log.e(ThemeStorage.class.getName(), "Error copying theme " + theme + " onSdCard. " + e.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // now, update config file
        try {
            // The config is written only when the storage state is MEDIA_MOUNTED, not through the
            // getStorageRoot fallback.
            if (isStorageMounted()) {
                // FileWriter opens the file without append mode, so any earlier config is
                // replaced; for theme "abc" the file ends up holding {"external-active":"abc"}.
                File configFile = new File(Environment.getExternalStorageDirectory() + "/" + ThemeStorage.themesDir, "config.json");
                FileWriter configWriter = new FileWriter(configFile);
                JSONObject config = new JSONObject();
                config.put("external-active", theme);
                configWriter.append(config.toString());
                configWriter.flush();
                configWriter.close();
                return true;
            }
        } catch (Exception e) {
            Log.e(ThemeStorage.class.getName(), "Error writing config for theme " + theme + ". " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns true whenever a storage location is found, even if createThemeRoot fails, because
     * that method logs and swallows its own errors.
     */
    private static boolean ensureThemeRoot() {
        try {
            if (isStorageMounted()) {
                // If we don't have the root themes folder, build it.
                File themeRoot = new File(Environment.getExternalStorageDirectory() + "/" + ThemeStorage.themesDir);
                if (!themeRoot.exists()) {
                    createThemeRoot();
                }
                return true;
            } else if (ThemeStorage.getStorageRoot() != null) {
                // If we don't have the root themes folder, build it.
                File path = ThemeStorage.getStorageRoot();
                // Fallback for when the state is not MEDIA_MOUNTED but getStorageRoot still finds
                // the external directory; it resolves to the same path as the first branch.
                File themeRoot = new File(path + "/" + ThemeStorage.themesDir);
                if (!themeRoot.exists()) {
                    createThemeRoot();
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(ThemeStorage.class.getName(), "Error retrieving main theme folder." + e.getMessage());
        }
        return false;
    }

    /**
     * Repeats the location check itself and builds the root only when it is absent, leaving
     * existing content untouched.
     */
    private static void createThemeRoot() {
        try {
            if (isStorageMounted()) {
                // If we don't have the root themes folder, build it.
                File themeRoot = new File(Environment.getExternalStorageDirectory() + "/" + ThemeStorage.themesDir);
                if (!themeRoot.exists()) {
                    themeRoot.mkdirs();
                    // An empty .nomedia file tells the Android media scanner not to index the
                    // theme images stored below this folder.
                    File nomedia = new File(themeRoot, ".nomedia");
                    if (!nomedia.exists()) {
                        nomedia.createNewFile();
                    }
                }

            } else if (ThemeStorage.getStorageRoot() != null) {
                // If we don't have the root themes folder, build it.
                File path = ThemeStorage.getStorageRoot();
                File themeRoot = new File(path + "/" + ThemeStorage.themesDir);
                if (!themeRoot.exists()) {
                    themeRoot.mkdirs();
                    File nomedia = new File(themeRoot, ".nomedia");
                    if (!nomedia.exists()) {
                        nomedia.createNewFile();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(ThemeStorage.class.getName(), "Error creating main theme folder." + e.getMessage());
        }
    }

    /**
     * Returns null when neither location is available; otherwise it returns the folder whether or
     * not mkdirs succeeded, leaving the caller to check exists().
     */
    private static File getThemeFolder(String slug) {
        File theme = null;
        if (isStorageMounted()) {
            try {
                theme = new File(Environment.getExternalStorageDirectory()
                        + "/" + ThemeStorage.themesDir + "/" + slug);
                if (!theme.exists()) {
                    theme.mkdirs();
                }
            } catch (Exception e) {
                Log.e(ThemeStorage.class.getName(), "Error creating folder theme: " + e.getMessage());
            }
        } else if (ThemeStorage.getStorageRoot() != null) {
            File path = ThemeStorage.getStorageRoot();
            try {
                theme = new File(path + "/" + ThemeStorage.themesDir + "/" + slug);
                // Logs only when the path is not a directory and either already exists as a file
                // or mkdirs fails; an existing directory passes silently.
                if (!theme.isDirectory() && (theme.exists() || !theme.mkdirs())) {
                    Log.e(ThemeStorage.class.getName(), "Unable to create " + theme);
                }
            } catch (Exception e) {
                Log.e(ThemeStorage.class.getName(), "Error creating folder theme: " + e.getMessage());
            }
        }
        return theme;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Yields the external directory only if it is non-null and an existing directory, so callers
     * can treat null as no storage.
     */
    private static File getStorageRoot() {
        File sdDir = Environment.getExternalStorageDirectory();
        return sdDir != null && sdDir.isDirectory() ? sdDir : null;
    }

    /**
     * Takes ownership of the reader: the writer and the reader are both closed in finally even if
     * a read or write throws, and the IOException then propagates.
     */
    private static void copyReaderToFile(BufferedReader from, File to) throws IOException {
        BufferedWriter copier = null;
        try {
            copier = new BufferedWriter(new FileWriter(to));
            int ch;
            // Copies one character at a time, with the BufferedWriter batching the writes; read
            // returns -1 at end of stream.
            while ((ch = from.read()) != -1) {
                copier.write(ch);
            }
        } finally {
            if (copier != null) {
                copier.close();
            }
            from.close();
        }
    }

    /**
     * Writes the same raw resource whatever the slug, naming it <slug>.jpg; an IOException reaches
     * activateTheme's inner catch and makes it return false.
     */
    private static void copyThemeImage(Context context, String slug, File themeFolder) throws IOException {
        // Catching OutOfMemoryError lets activateTheme go on to the config step even when the
        // image was not fully copied.
        try {
            Resources resources = context.getResources();
            InputStream in = resources.openRawResource(R.drawable.traintheme);
            File outFile = new File(themeFolder, slug + ".jpg");
            OutputStream out = null;
            try {
                out = new FileOutputStream(outFile);
                byte[] buf = new byte[1024];
                int len;
                // Stops when read returns -1; a 2500-byte image is written in chunks of 1024, 1024
                // and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        } catch (OutOfMemoryError error) {
            // If we can't copy the image, we'll silently suppress it.
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false; the
     * returned info is discarded.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
