/*
 * Loads binary data tables from resource files, keeps them in a memory-accounted cache keyed by
 * table code, and decodes single entries into nested ScriptObj arrays. A table file holds a string
 * pool, per-group lists of field type codes, an offset array and a block of packed record bytes.
 * getTable loads a table on a cache miss. loadItem then seeks to an entry's bytes, reads one size
 * per group, and decodes each wanted group by repeating its field types until that group's byte
 * size is used up. The shared stream is rewound after each entry, so the next read starts from the
 * beginning again.
 */
package engine;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;
import common.Translator;
import common.Toolkit;

import core.NumObj;
import core.ObjVector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataTable implements MemoryC {

	/**
	 * Cache registered with GsMMC; discarded tables are rebuilt by getTable on their next access.
	 */
	public static MemoryBuffer tableCache;
	/**
	 * Ring buffers of reusable ScriptObj instances; values taken from them are overwritten once
	 * the index wraps, after 512 or 64 further requests.
	 */
	public static ScriptObj[] objPool, tempPool;
	public static int objPoolIndex, tempPoolIndex;

	/**
	 * Scratch array shared by every table, filled with one group size per group for the entry
	 * being read.
	 */
	public static short[] rowSizes;
	/**
	 * Reused lookup key so a cache query does not allocate; equals accepts a NumObj and compares
	 * its value with code.
	 */
	public static NumObj keyHolder;

	static {
		tableCache = new MemoryBuffer("table", 2097152, 4194304);
		GsMMC.appendBuffer(tableCache);

		objPool = new ScriptObj[512];
		objPoolIndex = 0;
		for (int i = 0; i < objPool.length; i++) {
			objPool[i] = new ScriptObj();
		}
		tempPool = new ScriptObj[64];
		tempPoolIndex = 0;
		for (int i = 0; i < tempPool.length; i++) {
			tempPool[i] = new ScriptObj();
		}
		rowSizes = new short[64];
		keyHolder = new NumObj(0);
	}

	/* row count */
	public static int getRowCount(int code) {
		DataTable table = getTable(code);
		// The offsets array holds two ints per row, so its length halved is the row count.
		return table.offsets.length / 2;
	}

	/* next object from the shared temporary pool */
	public static ScriptObj getTempObj() {
		// Round-robin over 64 slots: the 65th call returns the same object as the first.
		ScriptObj item = tempPool[tempPoolIndex++];
		if (tempPoolIndex == tempPool.length) {
			tempPoolIndex = 0;
		}
		return item;
	}

	/* table data */
	public String[] strings;
	/**
	 * One array per group listing the field type codes that readField decodes, repeated in order
	 * to fill the group.
	 */
	public short[][] groups;
	/**
	 * Read in pairs per row; the loaders use only the odd slot, as a byte offset into bytes.
	 */
	public int[] offsets;
	public byte[] bytes;

	public ByteArrayInputStream byteStream;
	public DataInputStream dataStream;

	/**
	 * memory is an estimate in bytes reported to GsMMC; code is the table number used for equality
	 * and hashing.
	 */
	public int memory, code;

	public DataTable(int table) {
		try {
			String url = Toolkit.transName(table, ".te");
			InputStream fis = AdaIO.getResourceContent(url);
			DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));

			// The file is read in order: string count and strings, group count and groups, offset
			// count and offsets, byte count and bytes.
			strings = new String[dis.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = Translator.translate(readString(dis));
				// Estimate per string is two bytes per char plus 64, so a 10-char string counts as
				// 84.
				memory += strings[i].length() * 2 + 64;
			}

			groups = new short[dis.readInt()][];
			for (int i = 0; i < groups.length; i++) {
				int size = dis.readShort();
				short[] sary = new short[size];
				memory += size * 2 + 16;
				for (int j = 0; j < size; j++) {
					sary[j] = dis.readShort();
				}
				groups[i] = sary;
			}

			int size = dis.readInt();
			offsets = new int[size];
			memory += size * 4;
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
			}

			size = dis.readInt();
			bytes = new byte[size];
			memory += size;
			dis.readFully(bytes);

			// The stream starts at position 0, which is where reset later rewinds to after each
			// entry.
			byteStream = new ByteArrayInputStream(bytes);
			dataStream = new DataInputStream(byteStream);

			dis.close();

			this.code = table;
			GsMMC.applyMemory(memory);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Any read or parse failure is logged and rethrown as EngineException naming the
			// table.
			throw new EngineException("Don't load table " + table);
		}
	}

	/* destroy */
	@Override
	public void dispose() {
		strings = null;
		groups = null;
		offsets = null;
		bytes = null;

		byteStream = null;
		dataStream = null;

		// Zeroing memory after freeing means a second dispose releases nothing more.
		GsMMC.freeMemory(memory);
		memory = 0;
	}

	@Override
	public boolean isDiscardable() {
		return true;
	}

	@Override
	public int getMemory() {
		return memory;
	}

	@Override
	public boolean equals(Object test) {
		// Accepts a DataTable or a NumObj, the latter being how the cache is queried by code.
		int code = test instanceof DataTable ? ((DataTable) test).code : ((NumObj) test).value;
		return this.code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	/* read field data */
	public final int readField(int type, ObjVector ary, boolean gi) throws IOException {
		ScriptObj item;

		// With gi set each field gets a fresh object, otherwise one is borrowed from the 512-slot
		// pool.
		if (gi) {
			item = new ScriptObj();
		} else {
			item = objPool[objPoolIndex++];
			if (objPoolIndex == objPool.length) {
				objPoolIndex = 0;
			}
		}

		// Returns the number of bytes consumed: a pooled string index (2), float (4), int (4),
		// short (2) or byte (1); an unknown type yields a cleared item and consumes nothing.
		switch (type) {
		case 0:
			item.setStr(strings[dataStream.readShort()]);
			ary.append(item);
			return 2;
		case 1:
			item.setDec(dataStream.readFloat());
			ary.append(item);
			return 4;
		case 2:
			item.setNum(dataStream.readInt());
			ary.append(item);
			return 4;
		case 3:
			item.setNum(dataStream.readShort());
			ary.append(item);
			return 2;
		case 4:
			item.setNum(dataStream.readByte());
			ary.append(item);
			return 1;
		default:
			item.clear();
			ary.append(item);
			return 0;
		}
	}

	public final String readString(DataInputStream dis) throws IOException {
		// Length-prefixed UTF-16 text: a short count, then that many chars; a count of zero gives
		// an empty string.
		short length = dis.readShort();
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = dis.readChar();
		}
		return String.valueOf(chars);
	}

	/* load record */
	public void loadMatching(int index, ObjVector ary, ObjVector sary, boolean gi) throws IOException {
		// Entries are addressed as offsets[index*2-1]; for index 1 this is offsets[1].
		dataStream.skipBytes(offsets[index * 2 - 1]);
		ary.clear();

		for (int i = 0; i < groups.length; i++) {
			// Every group's size is read up front, even for groups that will be skipped.
			rowSizes[i] = dataStream.readShort();
		}

		// sary lists wanted group numbers in ascending order, and its last element bounds the
		// loop; visitor points at the next wanted number.
		int last = ((ScriptObj) sary.get(sary.size() - 1)).getNum();
		for (int i = 0, visitor = 0; i <= last; i++) {
			if (((ScriptObj) sary.get(visitor)).getNum() == i) {
				ScriptObj item;
				if (gi) {
					item = new ScriptObj();
				} else {
					item = getTempObj();
				}
				ObjVector ans = item.getAry();
				ans.clear();

				short[] group = groups[i];
				// Each pass decodes every field type of the group once and adds their byte counts;
				// for types {0,3} and a size of 8, two passes read four fields.
				for (int j = 0; j < rowSizes[i];) {
					for (int k = 0; k < group.length; k++) {
						j += readField(group[k], ans, gi);
					}
				}

				ary.append(item);
				visitor++;
			} else {
				// Unwanted groups are stepped over by their byte size so the stream stays aligned
				// with the next group.
				dataStream.skipBytes(rowSizes[i]);
			}
		}

		// Rewinds to the start of bytes; without this the next entry's skip would be measured from
		// the wrong position.
		dataStream.reset();
	}

	public void loadAll(int index, ObjVector ary, boolean gi) throws IOException {
		dataStream.skipBytes(offsets[index * 2 - 1]);
		ary.clear();
		
		for (int i = 0; i < groups.length; i++) {
			rowSizes[i] = dataStream.readShort();
		}
		
		// Unlike loadMatching, every group is decoded, giving one array item per group in group
		// order.
		for (int i = 0; i < groups.length; i++) {
			ScriptObj item;
			if (gi) {
				item = new ScriptObj();
			} else {
				item = getTempObj();
			}
			ObjVector ans = item.getAry();
			ans.clear();
			
			short[] group = groups[i];
			for (int j = 0; j < rowSizes[i];) {
				for (int k = 0; k < group.length; k++) {
					j += readField(group[k], ans, gi);
				}
			}
			
			ary.append(item);
		}

		dataStream.reset();
	}

	/* static method */
	public static ScriptObj loadItem(int table, int entry, ObjVector ary, boolean gi) {
		ScriptObj item;
		if (gi) {
			item = new ScriptObj();
		} else {
			item = getTempObj();
		}

		DataTable subject = getTable(table);

		try {
			// The returned item's array receives one element per group listed in ary; failures
			// become EngineException naming table and entry.
			subject.loadMatching(entry, item.getAry(), ary, gi);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException("Don't load item " + table + ":" + entry);
		}
		return item;
	}

	public static ScriptObj loadItem(int table, int entry, boolean gi) {
		ScriptObj item;
		if (gi) {
			item = new ScriptObj();
		} else {
			item = getTempObj();
		}
		
		DataTable subject = getTable(table);

		try {
			// Same as above but decodes all groups of the entry.
			subject.loadAll(entry, item.getAry(), gi);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException("Don't load item " + table + ":" + entry);
		}
		return item;
	}
	
	public static DataTable getTable(int table) {
		// Cache lookup by code; on a miss the table is read from its resource and stored.
		DataTable subject = (DataTable) tableCache.get(keyHolder.setValue(table));
		if (subject == null) {
			subject = new DataTable(table);
			tableCache.put(subject);
		}
		return subject;
	}
}
