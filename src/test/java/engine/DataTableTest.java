package engine;

import static org.junit.Assert.assertEquals;

import adapter.PatchFiles;
import common.ScriptObj;
import core.ObjVector;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTableTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final short STR = 0, FLOAT = 1, INT = 2, SHORT = 3, BYTE = 4;

  /** Writes a .te: rows are given per group as plain values, strings by text. */
  static final class TeFile {
    final List<String> strings;
    final List<short[]> groups = new ArrayList<>();
    final List<Object[][]> rows = new ArrayList<>();

    TeFile(String... strings) {
      this.strings = Arrays.asList(strings);
    }

    TeFile group(short... fieldTypes) {
      groups.add(fieldTypes);
      return this;
    }

    TeFile row(Object[]... valuesPerGroup) {
      rows.add(valuesPerGroup);
      return this;
    }

    byte[] bytes() throws IOException {
      ByteArrayOutputStream records = new ByteArrayOutputStream();
      int[] offsets = new int[rows.size() * 2];
      for (int r = 0; r < rows.size(); r++) {
        offsets[r * 2] = r + 1;
        offsets[r * 2 + 1] = records.size();
        DataOutputStream rec = new DataOutputStream(records);
        byte[][] groupBytes = new byte[groups.size()][];
        for (int g = 0; g < groups.size(); g++) {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataOutputStream d = new DataOutputStream(b);
          Object[] values = rows.get(r)[g];
          short[] types = groups.get(g);
          for (int i = 0; i < values.length; i++) {
            switch (types[i % types.length]) {
              case STR: d.writeShort(strings.indexOf(values[i])); break;
              case FLOAT: d.writeFloat((Float) values[i]); break;
              case INT: d.writeInt((Integer) values[i]); break;
              case SHORT: d.writeShort((Integer) values[i]); break;
              default: d.writeByte((Integer) values[i]);
            }
          }
          groupBytes[g] = b.toByteArray();
          rec.writeShort(groupBytes[g].length);
        }
        for (byte[] g : groupBytes) rec.write(g);
      }
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);
      out.writeInt(strings.size());
      for (String s : strings) {
        out.writeShort(s.length());
        out.writeChars(s);
      }
      out.writeInt(groups.size());
      for (short[] g : groups) {
        out.writeShort(g.length);
        for (short t : g) out.writeShort(t);
      }
      out.writeInt(offsets.length);
      for (int o : offsets) out.writeInt(o);
      out.writeInt(records.size());
      records.writeTo(out);
      return file.toByteArray();
    }
  }

  static Object[] g(Object... values) {
    return values;
  }

  static String show(ScriptObj row) {
    StringBuilder sb = new StringBuilder();
    ObjVector groups = row.getAry();
    for (int i = 0; i < groups.size(); i++) {
      ObjVector fields = ((ScriptObj) groups.get(i)).getAry();
      sb.append('[');
      for (int j = 0; j < fields.size(); j++) {
        ScriptObj f = (ScriptObj) fields.get(j);
        sb.append(j == 0 ? "" : ",").append(f.value instanceof String ? f.getStr() : String.valueOf(f.getDec()));
      }
      sb.append(']');
    }
    return sb.toString();
  }

  @Test
  public void rowsComeBackPerGroupWithRepeatingFields() throws IOException {
    byte[] te = new TeFile("sword", "shield")
        .group(STR, INT, FLOAT).group(SHORT)
        .row(g("sword", 120, 1.5f), g(5, 6, 7))
        .row(g("shield", 80, 0.25f), g(9))
        .bytes();
    PatchFiles.put(tmp.getRoot(), "0007.te", te);

    assertEquals(2, DataTable.getRowCount(7));
    assertEquals("[sword,120.0,1.5][5.0,6.0,7.0]", show(DataTable.loadItem(7, 1, true)));
    assertEquals("[shield,80.0,0.25][9.0]", show(DataTable.loadItem(7, 2, true)));
    // only the listed groups, and the stream is rewound after each load
    ObjVector wanted = new ObjVector();
    wanted.append(new ScriptObj(1));
    assertEquals("[5.0,6.0,7.0]", show(DataTable.loadItem(7, 1, wanted, true)));
    assertEquals("[9.0]", show(DataTable.loadItem(7, 2, wanted, true)));
  }

  @Test(expected = EngineException.class)
  public void aMissingTableIsALoadError() {
    DataTable.getTable(9999);
  }
}
