/*
 * Builds the bytes of a .te data table in memory for tests. Strings are given once to the
 * constructor, each group declares its field types, and each row supplies one value array per
 * group. bytes then writes the string table, the group type lists, an id and offset pair per row,
 * and the joined row records. Each record holds the byte lengths of its groups followed by their
 * data.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes a .te: rows are given per group as plain values, strings by text. */
public final class TeFile {
  /**
   * Field type codes as bytes writes them; any code other than the first four is written as one
   * byte.
   */
  public static final short STR = 0, FLOAT = 1, INT = 2, SHORT = 3, BYTE = 4;

  final List<String> strings;
  final List<short[]> groups = new ArrayList<>();
  final List<Object[][]> rows = new ArrayList<>();

  public TeFile(String... strings) {
    this.strings = Arrays.asList(strings);
  }

  public TeFile group(short... fieldTypes) {
    groups.add(fieldTypes);
    return this;
  }

  public TeFile row(Object[]... valuesPerGroup) {
    rows.add(valuesPerGroup);
    return this;
  }

  public byte[] bytes() throws IOException {
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    // Two ints per row: its id counted from 1, and the offset of its record within the record
    // block.
    int[] offsets = new int[rows.size() * 2];
    for (int r = 0; r < rows.size(); r++) {
      offsets[r * 2] = r + 1;
      offsets[r * 2 + 1] = records.size();
      // Wraps the shared records buffer directly, so what it writes lands there with no buffering
      // of its own.
      DataOutputStream rec = new DataOutputStream(records);
      byte[][] groupBytes = new byte[groups.size()][];
      for (int g = 0; g < groups.size(); g++) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        Object[] values = rows.get(r)[g];
        short[] types = groups.get(g);
        for (int i = 0; i < values.length; i++) {
          // Types repeat when a group has more values than types: a group with only SHORT takes 5,
          // 6, 7 as three shorts.
          switch (types[i % types.length]) {
            // A string is stored as its index in the constructor's list; a value not in the list
            // gives indexOf -1.
            case STR: d.writeShort(strings.indexOf(values[i])); break;
            case FLOAT: d.writeFloat((Float) values[i]); break;
            case INT: d.writeInt((Integer) values[i]); break;
            case SHORT: d.writeShort((Integer) values[i]); break;
            default: d.writeByte((Integer) values[i]);
          }
        }
        groupBytes[g] = b.toByteArray();
        // All of a record's group lengths come before any group data, so only the lengths are
        // written here and the data after the loop.
        rec.writeShort(groupBytes[g].length);
      }
      for (byte[] g : groupBytes) rec.write(g);
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    out.writeInt(strings.size());
    for (String s : strings) {
      // Each string is its char count followed by UTF-16 chars of two bytes each, not the writeUTF
      // format.
      out.writeShort(s.length());
      out.writeChars(s);
    }
    out.writeInt(groups.size());
    for (short[] g : groups) {
      out.writeShort(g.length);
      for (short t : g) out.writeShort(t);
    }
    // The count is of ints, which is twice the row count.
    out.writeInt(offsets.length);
    for (int o : offsets) out.writeInt(o);
    out.writeInt(records.size());
    records.writeTo(out);
    return file.toByteArray();
  }
}
