/*
 * Extracts five zip archives bundled as app assets into the app's data directory on a thread pool,
 * and skips the work when an earlier run finished for the same app version name and code.
 * ExtractData compares the installed version with the values saved in a private SharedPreferences
 * file. It then removes files/assetpacks, submits one ZipExtractor per archive and waits up to 900
 * seconds. Each ZipExtractor streams entries into the parent of the files directory and sets the
 * shared volatile failed flag on an IOException. The extracted flag and the version info are
 * written only when every task ends in time and none has failed.
 */
package com.android.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataExtractor {

    static String TAG = "MOD_MENU_EXTRACTION";

    /** Set by any extraction task whose archive did not extract fully. */
    private volatile boolean failed;

    /**
     * Blocks the calling thread until all extraction tasks end or the 900-second wait expires.
     * Calling it on the main thread therefore holds that thread for the whole extraction.
     */
    public void ExtractData(final Context context) {
        // Fetch the current app version info
        String appVer = null;
        String appCode = null;

        try {
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // On NameNotFoundException both values stay null. Objects.equals treats two nulls as
            // equal, so the skip check then depends on the saved values also being null.
            appCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get version info: " + e);
        }

        // Fetch the saved app version info
        String prevAppVer = getVersionName(context);
        String prevAppCode = getVersionCode(context);

        // Check if data is already extracted and version matches
        if (getExtracted(context) && Objects.equals(appVer, prevAppVer) && Objects.equals(appCode, prevAppCode)) {
            Log.d(TAG, "Data is already extracted and up to date.");
            return;
        }

        // Delete the assetpacks directory if it exists
        File assetpacksDir = new File(context.getFilesDir().getAbsolutePath() + "/assetpacks");
        // When the directory does not exist, listFiles returns null and delete returns false, so
        // nothing happens.
        deleteDirectory(assetpacksDir);

        // Use an ExecutorService with max threads of 8
        ExecutorService executor = Executors.newFixedThreadPool(8);
        // Entry paths are resolved against the app's data root, not its files directory. An entry
        // named files/x therefore lands in the files directory.
        String extractPath = context.getFilesDir().getParentFile().getAbsolutePath(); // Data/data/com.package.name

        String[] zipFiles = {"assetpack1", "assetpack2", "assetpack3", "assetpack4", "assetpack5"};
        for (String zipFile : zipFiles) {
            // ZipExtractor is an inner class, so every task shares this instance's failed flag.
            executor.submit(() -> new ZipExtractor(context, zipFile, extractPath).extractZip());
        }

        // shutdown accepts no new tasks but lets the queued ones run. awaitTermination can only
        // return true after it.
        executor.shutdown();
        try {
            // This returns true once every task has ended; the version info is saved only when
            // every archive extracted fully, so a failed one is extracted again on the next call.
            boolean finished = executor.awaitTermination(900L, TimeUnit.SECONDS); // Wait for 15 minutes
            if (!finished) {
                // Nothing is saved on a timeout, so the next call deletes assetpacks and extracts
                // all archives again.
                executor.shutdownNow();
                Log.e(TAG, "Executor did not terminate in the specified time.");
            } else if (!failed) {
                // Save the extracted state and version info
                setExtracted(context);
                setVersionName(context);
                setVersionCode(context);
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. Failed deletes are
     * ignored, so a file that cannot be removed leaves its parent directories in place. When the
     * path is a plain file, listFiles returns null and only the final delete runs.
     */
    public static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * The private preferences file is named after the package plus "_dataprefs" and is opened
     * through the application context.
     */
    public static SharedPreferences sharedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_dataprefs",
                Context.MODE_PRIVATE);
    }

    public static void setExtracted(Context context) {
        // apply updates the in-memory value at once and writes to disk in the background.
        sharedPrefs(context).edit().putBoolean("extracted", true).apply();
    }

    public static boolean getExtracted(Context context) {
        return sharedPrefs(context).getBoolean("extracted", false);
    }

    public static void setVersionName(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "setVersionName: " + e);
        }
        // A null version is stored when the lookup fails. Storing null through putString removes
        // the key, so getVersionName then returns its null default.
        sharedPrefs(context).edit().putString("version", version).apply();
    }

    public static void setVersionCode(Context context) {
        String versionCode = null;
        try {
            // The int versionCode is turned into text, e.g. 42 becomes "42", to match the string
            // form used by getVersionCode and ExtractData.
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "setVersionCode: " + e);
        }
        sharedPrefs(context).edit().putString("code", versionCode).apply();
    }

    public static String getVersionName(Context context) {
        return sharedPrefs(context).getString("version", null);
    }

    public static String getVersionCode(Context context) {
        return sharedPrefs(context).getString("code", null);
    }

    /**
     * One instance handles one asset archive and runs on a pool thread. Being non-static lets it
     * set the outer failed flag.
     */
    class ZipExtractor {
        private static final String TAG = "MOD_MENU_ZIPEXTRACTION";
        private static final int BUFFER_SIZE = 16 * 1024 * 1024; // 16MB buffer size

        private Context context;
        private String zipFileName;
        private String outputDirectory;

        public ZipExtractor(Context context, String zipFileName, String outputDirectory) {
            this.context = context;
            this.zipFileName = zipFileName;
            this.outputDirectory = outputDirectory;
        }

        /**
         * Reads the named asset as a zip stream and writes each entry under outputDirectory,
         * keeping its relative path. Any IOException stops this archive and sets failed. Entries
         * written before the error stay on disk.
         */
        public void extractZip() {
            Log.d(TAG, this.outputDirectory);
            AssetManager assetManager = context.getAssets();
            ZipInputStream zipInputStream = null;
            try {
                // open throws IOException when no asset has this name, which ends up in the catch
                // below and marks the run as failed.
                InputStream assetInputStream = assetManager.open(zipFileName);
                zipInputStream = new ZipInputStream(new BufferedInputStream(assetInputStream));
                ZipEntry zipEntry;
                byte[] buffer = new byte[BUFFER_SIZE / 4]; // 4MB buffer for each read operation

                File outputDir = new File(outputDirectory);
                outputDir.mkdirs();

                // getNextEntry moves to the start of the next entry's data. read then returns -1
                // at the end of that entry, not at the end of the archive, so the inner loop
                // copies exactly one entry.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String zipEntryName = zipEntry.getName();
                    File file = new File(outputDir, zipEntryName);

                    if (zipEntry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // The parent is created here because an archive may list file entries
                        // without listing their directories first.
                        file.getParentFile().mkdirs();
                        // The output buffer is as large as the 4 MB read buffer, so each task
                        // holds about 8 MB while copying; five tasks hold about 40 MB.
                        // try-with-resources flushes and closes each file even when a write
                        // throws.
                        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file), buffer.length)) {
                            int bytesRead;
                            while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                    zipInputStream.closeEntry();
                }
            } catch (IOException e) {
                // The exception is not logged. ExtractData reads the volatile flag after
                // awaitTermination, which makes the write visible to it.
                failed = true;
            } finally {
                if (zipInputStream != null) {
                    try {
                        // A failure while closing is ignored and does not set failed.
                        zipInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
