package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: turns a readable listing into a script file as ScriptBlock reads it.
 *
 * <pre>
 * function Main_0          starts a function (the last digit of its name is its argument count)
 * loop:                    a label
 *   int 5 | float 1.5 | str "x" | bool true | null      push a constant
 *   load n | ref n | store n | set n                    locals (ops 5, 20, 7, 22)
 *   get S | getref S | put S | putop S                  paths, S = global | scope | local slot
 *   oplocal n | append n | mapput n                     ops 11, 23, 28
 *   add sub mul div mod gt lt eq le ge ne or and bor band shl shr | neg not
 *   pop | call Name_n | builtin HASH ARGC [SHIFT] | ret | jump L | jumpf L | jumpt_keep L | jumpf_keep L | case L | debugskip n
 * </pre>
 * '#' starts a comment. Built-ins are called by names from {@link #nameWithHash}.
 */
public final class ScriptAssembler {
  private static final Map<String, Integer> OPERATORS = new HashMap<>();

  static {
    String[] names = {"gt", "lt", "eq", "le", "ge", "ne", "or", "and", null, "add", "sub", "mul",
        "div", null, "mod", "bor", "band", "shl", "shr"};
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null) OPERATORS.put(names[i], i + 2);
    }
  }

  private static final class Function {
    final String name;
    final List<String> strings = new ArrayList<>();
    final List<Float> floats = new ArrayList<>();
    final List<Integer> ints = new ArrayList<>();
    final List<Integer> code = new ArrayList<>();
    final Map<String, Integer> labels = new HashMap<>();
    final Map<Integer, String> fixups = new HashMap<>();

    Function(String name) {
      this.name = name;
    }

    int constant(List<?> list, Object value) {
      @SuppressWarnings("unchecked") List<Object> l = (List<Object>) list;
      int i = l.indexOf(value);
      if (i < 0) {
        l.add(value);
        i = l.size() - 1;
      }
      return i;
    }

    void emit(int op, int operand) {
      if (operand < -1024 || operand > 1023) throw new IllegalArgumentException("operand " + operand);
      code.add(((operand + 1024) << 5) | op);
    }

    void jump(int op, String label) {
      fixups.put(code.size(), label);
      code.add(op);
    }
  }

  /** Assembles the listing into a whole script file (length, then the payload). */
  public static byte[] assemble(String listing) {
    Map<String, Function> functions = new LinkedHashMap<>();
    Function f = null;
    for (String raw : listing.split("\n")) {
      String line = raw.replaceAll("#.*", "").trim();
      if (line.isEmpty()) continue;
      String[] w = line.split("\\s+", 2);
      String op = w[0];
      String arg = w.length > 1 ? w[1].trim() : null;
      if (op.equals("function")) {
        f = new Function(arg);
        functions.put(arg, f);
      } else if (op.endsWith(":")) {
        f.labels.put(op.substring(0, op.length() - 1), f.code.size());
      } else {
        instruction(f, op, arg);
      }
    }
    for (Function fn : functions.values()) {
      for (Map.Entry<Integer, String> e : fn.fixups.entrySet()) {
        Integer target = fn.labels.get(e.getValue());
        if (target == null) throw new IllegalArgumentException("no label " + e.getValue());
        fn.code.set(e.getKey(), (target << 5) | fn.code.get(e.getKey()));
      }
    }
    return write(new ArrayList<>(functions.values()));
  }

  private static void instruction(Function f, String op, String arg) {
    Integer operator = OPERATORS.get(op);
    if (operator != null) {
      f.emit(19, operator);
      return;
    }
    switch (op) {
      case "int": {
        int v = Integer.parseInt(arg);
        if (v >= -1024 && v <= 1023) f.emit(2, v);
        else f.emit(3, f.constant(f.ints, v));
        break;
      }
      case "float": f.emit(27, f.constant(f.floats, Float.parseFloat(arg))); break;
      case "str": f.emit(4, f.constant(f.strings, arg.substring(1, arg.length() - 1))); break;
      case "bool": f.emit(1, Boolean.parseBoolean(arg) ? 1 : 0); break;
      case "null": f.emit(10, 0); break;
      case "load": f.emit(5, Integer.parseInt(arg)); break;
      case "ref": f.emit(20, Integer.parseInt(arg)); break;
      case "store": f.emit(7, Integer.parseInt(arg)); break;
      case "set": f.emit(22, Integer.parseInt(arg)); break;
      case "get": f.emit(6, slot(arg)); break;
      case "getref": f.emit(21, slot(arg)); break;
      case "put": f.emit(8, slot(arg)); break;
      case "putop": f.emit(12, slot(arg)); break;
      case "oplocal": f.emit(11, Integer.parseInt(arg)); break;
      case "append": f.emit(23, Integer.parseInt(arg)); break;
      case "mapput": f.emit(28, Integer.parseInt(arg)); break;
      case "neg": f.emit(18, 15); break;
      case "not": f.emit(18, 10); break;
      case "pop": f.emit(9, 0); break;
      case "call": f.emit(13, f.constant(f.strings, arg)); break;
      case "builtin": { // builtin HASH ARGC [SHIFT]: calls a built-in by a made-up name with that hash
        String[] a = arg.split("\\s+");
        f.emit(2, a.length > 2 ? Integer.parseInt(a[2]) : 0);
        f.emit(13, f.constant(f.strings, nameWithHash(Integer.parseInt(a[0]), Integer.parseInt(a[1]))));
        break;
      }
      case "ret": f.emit(14, 0); break;
      case "debugskip": f.emit(26, Integer.parseInt(arg)); break;
      case "jump": f.jump(16, arg); break;
      case "jumpf": f.jump(15, arg); break;
      case "jumpt_keep": f.jump(24, arg); break;
      case "jumpf_keep": f.jump(25, arg); break;
      case "case": f.jump(17, arg); break;
      default: throw new IllegalArgumentException("unknown " + op);
    }
  }

  private static int slot(String arg) {
    if (arg.equals("global")) return -2;
    if (arg.equals("scope")) return -1;
    return Integer.parseInt(arg);
  }

  private static byte[] write(List<Function> functions) {
    try {
      List<String> table = new ArrayList<>();
      for (Function f : functions) index(table, f.name);
      for (Function f : functions) for (String s : f.strings) index(table, s);
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(payload);
      d.writeShort(table.size());
      for (String s : table) d.writeUTF(s);
      d.writeShort(functions.size());
      for (Function f : functions) d.writeShort(table.indexOf(f.name));
      d.writeShort(functions.size());
      for (Function f : functions) {
        d.writeShort(f.strings.size());
        for (String s : f.strings) d.writeShort(table.indexOf(s));
      }
      d.writeShort(functions.size());
      for (Function f : functions) {
        d.writeShort(f.floats.size());
        for (float v : f.floats) d.writeFloat(v);
      }
      d.writeShort(functions.size());
      for (Function f : functions) {
        d.writeShort(f.ints.size());
        for (int v : f.ints) d.writeInt(v);
      }
      d.writeShort(functions.size());
      for (Function f : functions) {
        d.writeShort(f.code.size());
        for (int w : f.code) d.writeShort(w);
      }
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(file);
      out.writeInt(payload.size());
      payload.writeTo(out);
      return file.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void index(List<String> table, String s) {
    if (!table.contains(s)) table.add(s);
  }

  /**
   * A made-up function name of the given argument count whose String.hashCode is hash: seven
   * letters chosen so the hash comes out right, then "_" and the count.
   */
  public static String nameWithHash(int hash, int argCount) {
    String suffix = "_" + argCount;
    int want = (hash - suffix.hashCode()) * inverse(31 * 31);
    int base = 0;
    for (int i = 0; i < 7; i++) base = base * 31 + 'A';
    long rest = Integer.toUnsignedLong(want - base);
    char[] c = new char[7];
    for (int i = 6; i >= 0; i--) {
      c[i] = (char) ('A' + rest % 31);
      rest /= 31;
    }
    String name = new String(c) + suffix;
    if (name.hashCode() != hash) throw new IllegalStateException(name);
    return name;
  }

  private static int inverse(int odd) {
    int x = odd;
    for (int i = 0; i < 5; i++) x *= 2 - odd * x;
    return x;
  }
}
