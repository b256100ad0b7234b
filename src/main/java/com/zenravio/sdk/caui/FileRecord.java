/*
 * Keeps one key-value record in memory as a Properties table, backed by the file that the latest
 * loadRecord call chose. Loading clears the table and the chosen file first, so after a load with
 * no file name, later changes stay in memory only. Each change rewrites the whole table as UTF-8
 * properties text into a temporary file, which is then renamed over the old file. Every public
 * method locks on the class, so all threads share one table.
 */
package com.zenravio.sdk.caui;

import com.zenravio.sdk.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A key-to-value record file (accounts, unsent tracking posts). loadRecord picks the file
 * (dir/file, dir taken under recordBaseDir unless absolute) and reads it; the other calls work on
 * the file loaded last and write every change back at once. Keys and values may hold any text.
 */
public class FileRecord {
    /** Base directory of relative record dirs; null means dirs are used as given. */
    public static String recordBaseDir = null;

    private static File current = null;
    private static final Properties records = new Properties();

    public static synchronized void loadRecord(String dir, String file) {
        records.clear();
        // Reset before the name is checked: a null file name leaves current null, and write() then
        // declines to save.
        current = null;
        if (file == null) {
            LogUtil.info(Http_CA.TAG, "FileRecord: no file name, dir " + dir);
            return;
        }
        File d;
        if (dir == null) {
            d = recordBaseDir == null ? null : new File(recordBaseDir);
        } else if (recordBaseDir == null || new File(dir).isAbsolute()) {
            d = new File(dir);
        } else {
            d = new File(recordBaseDir, dir);
        }
        current = d == null ? new File(file) : new File(d, file);
        if (current.isFile()) {
            // A read failure is only logged. current still names the file, so the next change
            // rewrites it from whatever the table holds.
            try (Reader r = new InputStreamReader(new FileInputStream(current), StandardCharsets.UTF_8)) {
                records.load(r);
            } catch (IOException e) {
                LogUtil.info(Http_CA.TAG, "FileRecord: cannot read " + current + " " + e);
            }
        }
    }

    public static synchronized String readFileRecord(String key) {
        return records.getProperty(key);
    }

    public static synchronized Map<String, String> readFileRecordMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String k : records.stringPropertyNames()) {
            map.put(k, records.getProperty(k));
        }
        return map;
    }

    public static synchronized void saveFileRecord(String key, String value) {
        records.setProperty(key, value);
        write();
    }

    public static synchronized void deleteFileRecord(String key) {
        // Writes only when the key was present, so deleting a missing key leaves the file
        // untouched.
        if (records.remove(key) != null) {
            write();
        }
    }

    public static synchronized void clearFileRecord() {
        records.clear();
        write();
    }

    private static void write() {
        if (current == null) {
            LogUtil.info(Http_CA.TAG, "FileRecord: no record loaded, change not saved");
            return;
        }
        // getAbsoluteFile gives a bare file name a real parent, the working directory, instead of
        // null.
        File parent = current.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LogUtil.info(Http_CA.TAG, "FileRecord: cannot make " + parent);
            return;
        }
        File tmp = new File(current.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            records.store(w, null);
        } catch (IOException e) {
            LogUtil.info(Http_CA.TAG, "FileRecord: cannot write " + tmp + " " + e);
            return;
        }
        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename tried once more. If that also fails, the new contents remain only in the .tmp
        // file.
        if (!tmp.renameTo(current)) {
            current.delete();
            tmp.renameTo(current);
        }
    }
}
