/*
 * Checks that FileRecord keeps string keys and values in a file chosen by loadRecord under
 * recordBaseDir, shows only the entries of the file loaded last, and removes single entries or all
 * of them. The post key contains '=', '&', ':' and a newline, so the test also shows such
 * characters survive a reload.
 */
package com.zenravio.sdk.caui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // recordBaseDir is static, so it is reset after each test to keep this temporary folder
        // from leaking into other tests.
        FileRecord.recordBaseDir = null;
    }

    @Test
    public void recordsSurviveReloadUnderTheBaseDirAndCanBeDeletedOrCleared() {
        FileRecord.recordBaseDir = tmp.getRoot().getPath();
        // A tracking post is stored as key (the form body) -> value (the url it failed on).
        String post = "game=1&dt=17=0:x\nline two";
        FileRecord.loadRecord("weapdata", "weapon.bin");
        FileRecord.saveFileRecord(post, "http://127.0.0.1:1/log/common/sdkreg");
        FileRecord.saveFileRecord("acc", "u1,p1");
        // The file lands at recordBaseDir/weapdata/weapon.bin, so the first argument of loadRecord
        // is a folder under the base directory.
        assertTrue(new File(tmp.getRoot(), "weapdata/weapon.bin").isFile());

        FileRecord.loadRecord("other", "x.bin");
        // After switching to another file, entries of the previous one are no longer visible.
        assertNull(FileRecord.readFileRecord("acc"));

        FileRecord.loadRecord("weapdata", "weapon.bin");
        Map<String, String> all = FileRecord.readFileRecordMap();
        assertEquals(2, all.size());
        assertEquals("http://127.0.0.1:1/log/common/sdkreg", all.get(post));
        assertEquals("u1,p1", FileRecord.readFileRecord("acc"));

        FileRecord.deleteFileRecord(post);
        // Reloading after the delete shows the removal reached the file, not only memory.
        FileRecord.loadRecord("weapdata", "weapon.bin");
        assertNull(FileRecord.readFileRecord(post));
        assertEquals("u1,p1", FileRecord.readFileRecord("acc"));

        FileRecord.clearFileRecord();
        FileRecord.loadRecord("weapdata", "weapon.bin");
        assertTrue(FileRecord.readFileRecordMap().isEmpty());
    }
}
