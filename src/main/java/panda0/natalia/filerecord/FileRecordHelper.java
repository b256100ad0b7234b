package panda0.natalia.filerecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import platform.Platform;

/**
 * The one payment still to be confirmed with the game server (its sn and order id), kept in a file so that it
 * survives a restart. baseDir is where the file goes; unset, Platform.getFilePath().
 */
public class FileRecordHelper {
    public static final String FILE = "paymessage.dat";
    public static String baseDir = null;

    private static File file() {
        return new File(baseDir != null ? baseDir : Platform.getFilePath(), FILE);
    }

    /** Replaces the kept payment. */
    public static synchronized void savePayMessage(String sn, String orderid) throws IOException {
        Properties p = new Properties();
        p.setProperty("sn", sn);
        p.setProperty("orderid", orderid);
        File f = file();
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    /** [sn, orderid] of the kept payment; throws FileNotFoundException when none is kept. */
    public static synchronized Object[] readPayMesssage() throws IOException {
        File f = file();
        if (!f.isFile()) {
            throw new FileNotFoundException("no pay message: " + f);
        }
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return new Object[] { p.getProperty("sn"), p.getProperty("orderid") };
    }

    public static synchronized void deletePayMessage() throws IOException {
        File f = file();
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }
}
