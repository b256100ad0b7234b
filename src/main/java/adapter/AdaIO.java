/*
 * Locates and reads game resources from several sources in priority order: a local patch
 * directory, versioned files cached under an external base directory, APK assets (optionally
 * renamed through a remap table), and packed blobs inside "resource.out" and "update.out".
 * initialize must run first. It fixes the base directory and then loads the version table, the
 * packed outlines and the remap table in that order, because the outline loader consults the
 * version data. All state is held in static fields that every lookup method reads. Lookups compare
 * a file's listed version with localVersion to decide whether the bundled asset is current or a
 * downloaded copy must be used.
 */
package adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.HashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AdaIO
{
    public static final String PatchDirectory = "patch";
    public static final String ResourceFile = "resource.out";
    public static final String UpdateFile = "update.out";

    /**
     * In-memory pack. The index holds triples of (name hash, offset, length) that point into one
     * shared byte blob.
     */
    public static class Outline
    {
        public int[] index;
        public byte[] data;

        public Outline(DataInputStream is) throws IOException
        {
            // The stream starts with an entry count, followed by three ints per entry. Everything
            // after the index is read as the data blob.
            index = new int[is.readInt() * 3];
            for (int i = 0; i < index.length; i++)
                index[i] = is.readInt();

            data = new byte[is.available()];
            is.readFully(data);
        }

        /**
         * Binary search over the triples, which must be sorted by ascending hash. It matches on
         * String.hashCode alone and returns the position of the entry's offset slot, or -1 when
         * absent. For example, with two entries and the hash equal to the second one, m=0 moves l
         * to 1, then m=1 matches at t=3, and the method returns 4.
         */
        public int find(String name)
        {
            int hash = name.hashCode();

            int l = 0,r = index.length / 3 - 1;

            while (l <= r)
            {
                int m = l + ((r - l) >> 1);
                int t = m * 3;
                int h = index[t];

                if (hash == h)
                    return t + 1;

                if (hash > h)
                    l = m + 1;
                else
                    r = m - 1;
            }
            return -1;
        }

        public InputStream getData(String name)
        {
            int i = find(name);
            if (i >= 0)
            {
                int l = index[i + 0];
                int r = index[i + 1];
                // The third argument is the entry length, so the stream covers exactly
                // data[offset, offset+length).
                return new ByteArrayInputStream(data, l, r);
            }
            return null;
        }
    }

    public static Context context;
    public static AssetManager manager;
    /**
     * Maps a resource name to the asset name actually stored. It is null when the "remap" asset is
     * missing or unreadable, and lookups then use the name unchanged.
     */
    public static HashMap fileRemap;

    public static Outline updateOutline;
    public static Outline resourceOutline;
    public static String baseDirectory;
    /**
     * Maps file names to the version that last changed them. A name absent from the map is treated
     * as version 1000 throughout.
     */
    public static HashMap versionMap = new HashMap();
    public static int localVersion = 1000;

    public static String imageDirectory = "rgba/";
    public static boolean patchEnabled;

    public static void initialize(Context ct)
    {
        context = ct;
        manager = context.getAssets();

        int ver = ct.getApplicationInfo().targetSdkVersion;

        // The folder name comes from the "app_name_en" string resource. Apps targeting below
        // Android M use the root of external storage, and later targets use the app-specific
        // external files directory.
        String name = ct.getString(ct.getResources().getIdentifier("app_name_en", "string", ct.getPackageName()));
        if (ver < Build.VERSION_CODES.M)
            baseDirectory = Environment.getExternalStorageDirectory() + "/" + name + "/";
        else
            baseDirectory = ct.getExternalFilesDir(name).getAbsolutePath() + "/";

        File baseDir = new File(baseDirectory);
        baseDir.mkdirs();

        File patchDir = new File(baseDirectory + PatchDirectory);
        patchDir.mkdirs();

        // Order matters here: loadOutline picks downloaded or bundled packs from versionMap and
        // localVersion, so those must be loaded first.
        loadVersion();
        loadOutline();
        loadFileRemap();
    }

    public static void setImageFormat(String format)
    {
        imageDirectory = format + "/";
    }

    public static void loadFileRemap()
    {
        try
        {
            // The format is an int count followed by that many pairs of modified-UTF-8 strings,
            // key then value.
            DataInputStream is = new DataInputStream(manager.open("remap"));

            fileRemap = new HashMap(10240);

            int number = is.readInt();
            for (int i = 0; i < number; i++)
            {
                String k = is.readUTF();
                String v = is.readUTF();
                fileRemap.put(k, v);
            }
            is.close();
        }
        catch (Exception e)
        {
            fileRemap = null;
        }
    }

    public static void loadOutline()
    {
        try
        {
            InputStream is;

            Integer ver = (Integer)versionMap.get(ResourceFile);
            // A pack listed with a version newer than the bundled one is read from the download
            // cache. For example, version 1005 with localVersion 1000 gives
            // "out/1005/resource.out" under the base directory. A missing file makes
            // getFileContent return null, which fails here and leaves the outline null.
            if (ver != null && ver.intValue() > localVersion)
                is = getFileContent("out/" + ver + "/" + ResourceFile);
            else
                is = manager.open(ResourceFile);

            resourceOutline = new Outline(new DataInputStream(new BufferedInputStream(is)));
            is.close();
        }
        catch (Exception e)
        {
            resourceOutline = null;
        }

        try
        {
            InputStream is;

            Integer ver = (Integer)versionMap.get(UpdateFile);
            if (ver != null && ver.intValue() > localVersion)
                is = getFileContent("out/" + ver + "/" + UpdateFile);
            else
                is = manager.open(UpdateFile);

            updateOutline = new Outline(new DataInputStream(new BufferedInputStream(is)));
            is.close();
        }
        catch (Exception e)
        {
            updateOutline = null;
        }
    }

    public static void loadVersion()
    {
        try
        {
            Gson gson = new Gson();
            // version.json in the base directory is an object whose keys, other than "version",
            // are version numbers and whose values are arrays of file names. For example, "1005":
            // ["a.png"] maps a.png to 1005.
            InputStream is = getFileContent("version.json");
            JsonObject base;
            try
            {
                base = gson.fromJson(new InputStreamReader(is, "UTF-8"), JsonObject.class);
            }
            finally
            {
                is.close();
            }

            for (Map.Entry<String, JsonElement> entry : base.entrySet())
            {
                String key = entry.getKey();
                if (key.equals("version"))
                    continue;

                JsonArray arr = (JsonArray)entry.getValue();

                Integer tag = new Integer(key);
                for (int i = 0; i < arr.size(); i++)
                {
                    JsonElement obj = arr.get(i);
                    versionMap.put(obj.getAsString(), tag);
                }
            }
        }
        catch (Exception e)
        {
            // On any parse error the whole map is emptied, so a partly read table is never used.
            versionMap.clear();
        }

        try
        {
            // The bundled "version" asset holds the APK's own version as plain text. If it cannot
            // be read, the previous value stays, which is 1000 by default.
            InputStream is = manager.open("version");

            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String value = new String(buffer).trim();
            localVersion = Integer.parseInt(value);
        }
        catch (Exception m)
        {

        }
    }

    /**
     * Checks sources in the same order as getResourceContent. assumeCached lets a name that only
     * appears in a pack count as present without checking for its cached file.
     */
    public static boolean resourceIsExist(String name, boolean assumeCached)
    {
        if (patchEnabled && fileIsExist(PatchDirectory + "/" + name))
            return true;

        Integer ver = (Integer)versionMap.get(name);
        // A bundled asset is only trusted when the file's version is not newer than the APK. With
        // no entry and localVersion 1000, 1000 <= 1000 passes.
        if (((ver == null) ? 1000 : ver.intValue()) <= localVersion)
        {
            try
            {
                String remapped = (fileRemap != null) ? (String)fileRemap.get(name) : null;
                InputStream is = manager.open(remapped == null ? name : remapped);
                is.close();
                return true;
            }
            catch (Exception e)
            {

            }
        }

        return isInOutline(name) && (assumeCached || fileIsExist(cachedPath(name)));
    }

    public static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public static boolean isInOutline(String name)
    {
        if (resourceOutline != null && resourceOutline.find(name) >= 0)
            return true;

        if (updateOutline != null && updateOutline.find(name) >= 0)
            return true;

        return false;
    }

    public static String cachedPath(String name)
    {
        // Cache folders are chosen by extension: ".out" files go under "out/", ".ie" images under
        // the current image format folder, and all others under "comm/". For example, "x.ie" at
        // version 1005 with the default format maps to "rgba/1005/x.ie".
        String category = (name.endsWith(".out")) ? "out/" : (name.endsWith(".ie") ? imageDirectory : "comm/");

        Integer ver = (Integer)versionMap.get(name);
        ver= (ver == null) ? 1000 : ver;

        return category + ver + "/" + name;
    }

    /**
     * Returns a stream from the first source that has the name: patch file, cached download for
     * names listed in a pack, bundled asset when current, then the pack's embedded bytes with
     * update.out preferred. The result is null when none match.
     */
    public static InputStream getResourceContent(String name)
    {
        if (patchEnabled)
        {
            String path = AdaIO.PatchDirectory + "/" + name;
            if (fileIsExist(path))
                return getFileContent(path);
        }

        if (isInOutline(name))
        {
            InputStream is = getFileContent(cachedPath(name));
            if (is != null)
                return is;
        }

        InputStream raw = null;

        try
        {
            Integer ver = (Integer)versionMap.get(name);
            if (((ver == null) ? 1000 : ver.intValue()) <= localVersion)
            {
                String remapped = (fileRemap != null) ? (String)fileRemap.get(name) : null;
                // A missing asset throws, and the catch lets the lookup fall through to the
                // embedded pack data.
                return manager.open(remapped == null ? name : remapped);
            }
        }
        catch (Exception e)
        {

        }

        if (updateOutline != null)
            raw = updateOutline.getData(name);
        if (raw == null && resourceOutline != null)
            raw = resourceOutline.getData(name);

        InputStream result = null;

        try
        {
            // Embedded entries with these extensions are stored gzip-compressed and are fully
            // inflated into memory. Other entries are returned raw.
            boolean isCompressed = (name.endsWith(".csv") || name.endsWith(".ce") || name.endsWith(".ee") || name.endsWith(".te") || name.endsWith(".cs"));
            if (raw != null && isCompressed)
            {
                InputStream is = new GZIPInputStream(raw);
                byte[] buffer = new byte[64 * 1024];
                int nTotal = 0;
                while (true)
                {
                    if (nTotal == buffer.length)
                        buffer = java.util.Arrays.copyOf(buffer, nTotal * 2);
                    int nReaded = is.read(buffer, nTotal, buffer.length - nTotal);
                    if (nReaded < 0)
                        break;

                    nTotal += nReaded;
                }
                return new ByteArrayInputStream(buffer, 0, nTotal);
            }
            // Reached only when no decompression was needed. If inflation throws, result stays
            // null.
            result = raw;
        }
        catch (Exception e)
        {

        }

        return result;
    }

    public static void setLocalVersion(int ver)
    {
        localVersion = ver;
    }

    /**
     * Paths are relative to the base directory, and missing parent folders are created first.
     * Synchronized so concurrent writers do not interleave, and errors are printed rather than
     * thrown.
     */
    public static synchronized void setFileContent(String filepath, byte[] content)
    {
        try
        {
            int index = filepath.lastIndexOf("/");
            if (index >= 0)
            {
                File dir = new File(baseDirectory + filepath.substring(0, index));
                if (!dir.exists())
                    dir.mkdirs();
            }

            OutputStream os = new FileOutputStream(baseDirectory + filepath);
            try
            {
                os.write(content);
            }
            finally
            {
                os.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }

    public static String getBaseDirectory()
    {
        return baseDirectory;
    }

    public static Context getContext()
    {
        return context;
    }

    /**
     * Deletes everything under the folder and recreates it empty. A path naming a regular file is
     * left alone.
     */
    public static void clearDirectory(String filepath)
    {
        File baseDir = new File(baseDirectory + filepath);
        if (baseDir.isFile())
            return;
        deleteRecursive(baseDir);
        baseDir.mkdirs();
    }

    public static void deleteFile(String filepath)
    {
        new File(baseDirectory + filepath).delete();
    }

    public static boolean fileIsExist(String filepath)
    {
        File checkFile = new File(baseDirectory + filepath);
        return checkFile.exists();
    }

    public static String[] getFileList(String filepath)
    {
        return new File(baseDirectory + filepath).list();
    }

    public static InputStream getFileContent(String filepath)
    {
        try
        {
            return new FileInputStream(baseDirectory + filepath);
        }
        catch (Exception e) {}
        return null;
    }

    public static void usePatch(boolean use)
    {
        patchEnabled = use;
    }

    public static long getFreeSpace()
    {
        // Measures the primary external storage root, which may differ from the app-specific base
        // directory.
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long freeSize = fs.getFreeBytes();
        return freeSize;
    }
}
