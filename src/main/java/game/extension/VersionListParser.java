/*
 * Turns a binary version list into JSON text. parseVersionList checks the "ELV" magic and a zero
 * format byte, reads a four-byte key, and skips a header string and two ints. For each resource
 * group it then reads name, variant, load type, sizes and hashes, followed by asset names, each
 * with its own list of dependency names. Every string is a one-byte length followed by bytes XORed
 * with a repeating key. Groups and dependencies go into two separate buffers that are joined at
 * the end. The other static helpers convert between ints and little- or big-endian bytes.
 */
package game.extension;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class VersionListParser {


    public static String bytesToString(byte[] bytes, int offset, int length) throws Exception {
        if (bytes == null) {
            throw new Exception("Value is invalid.");
        } else {
            return decodeUtf8(bytes);
        }
    }

    /**
     * Reads an unsigned length of 0..255, then that many bytes, XORs them in place and decodes
     * them as UTF-8; a zero length yields null, not an empty string.
     */
    private static String readXorString(DataInputStream stream, byte[] code) throws Exception {
        int bLen = stream.readUnsignedByte();
        if (bLen > 0) {
            byte[] bytes = new byte[bLen];
            for (int i = 0; i < bLen; i++) {
                bytes[i] = stream.readByte();
            }

            xorDecryptPrefix(bytes, code, bLen);
            return bytesToString(bytes, 0, bLen);
        }
        return null;
    }


    public static String parseVersionList(byte[] data) throws Exception {
        StringBuffer jsResourceNameList = new StringBuffer();
        StringBuffer jsDependencyAssetNames = new StringBuffer();
        StringBuffer jsResourceGroup = new StringBuffer();

        // Empty input is rejected before any stream is opened, so later reads always have a first
        // byte.
        if (data == null || data.length == 0) throw new Exception("byte is null");

        ByteArrayInputStream stream = null;
        DataInputStream dataInputStream = null;
        try {
            stream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(stream);

            char[] header = new char[3];
            header[0] = (char) dataInputStream.readByte();
            header[1] = (char) dataInputStream.readByte();
            header[2] = (char) dataInputStream.readByte();
            char[] header_magic = new char[]{'E', 'L', 'V'};
            if (header[0] != header_magic[0] || header[1] != header_magic[1] || header[2] != header_magic[2])
                throw new Exception("Version list header is invalid.");

            // The byte after the magic is a format version, and only 0 is accepted.
            if (0 != dataInputStream.readByte()) throw new Exception("Version list version is invalid.");

            // This key decodes the header string and each group's name and variant; asset and
            // dependency names use the group's own key instead.
            byte[] code = readBytes(dataInputStream, 4);

            // header fields that are read but not used
            readXorString(dataInputStream, code);
            readIntLE(dataInputStream);
            readIntLE(dataInputStream);

            // Counts are signed little-endian ints; a negative count makes the loop run zero
            // times.
            int groupCount = readIntLE(dataInputStream);

            for (int m = 0; m < groupCount; m++) {
                String jsName = readXorString(dataInputStream, code);
                String jsVariant = readXorString(dataInputStream, code);
                byte jsLoadType = dataInputStream.readByte();
                int jsLength = readIntLE(dataInputStream);
                int jsHashCode = readIntLE(dataInputStream);
                // The group hash, as little-endian bytes, becomes the key for its asset and
                // dependency names: hash 0x04030201 gives key {1, 2, 3, 4}.
                byte[] assetName_code = intToBytes(jsHashCode);
                int jsZipLength = readIntLE(dataInputStream);
                int jsZipHashCode = readIntLE(dataInputStream);

                int assetNamesCount = readIntLE(dataInputStream);

                if (jsResourceNameList.length() > 0) jsResourceNameList.append(",");
                jsResourceNameList.append("{\"name\":\"").append(jsName).append("\",");
                // A zero-length variant comes back as null and is written as an empty string.
                jsResourceNameList.append("\"variant\":\"").append(jsVariant == null ? "" : jsVariant).append("\",");
                // The load type is emitted as a quoted string of its signed byte value, while the
                // numeric fields that follow are unquoted.
                jsResourceNameList.append("\"loadType\":\"").append(jsLoadType).append("\",");
                jsResourceNameList.append("\"length\":").append(jsLength).append(",");
                jsResourceNameList.append("\"hashCode\":").append(jsHashCode).append(",");
                jsResourceNameList.append("\"zipLength\":").append(jsZipLength).append(",");
                jsResourceNameList.append("\"zipHashCode\":").append(jsZipHashCode).append(",");
                jsResourceNameList.append("\"assetNamesCount\":").append(assetNamesCount).append(",");

                jsResourceNameList.append("\"assetNames\":[");

                // Each asset name goes into the group's assetNames array and also opens an entry
                // keyed by that name in the dependency map, so the same name in two groups
                // produces two entries.
                for (int i = 0; i < assetNamesCount; i++) {
                    String asset_name = readXorString(dataInputStream, assetName_code);
                    if (i > 0) jsResourceNameList.append(",");
                    jsResourceNameList.append("\"").append(asset_name).append("\"");
                    if (jsDependencyAssetNames.length() > 0) jsDependencyAssetNames.append(",");
                    jsDependencyAssetNames.append("\"").append(asset_name).append("\":[");

                    // The stream order for each asset is name, dependency count, then the
                    // dependency names, so these reads must stay interleaved with the asset loop.
                    int depCount = readIntLE(dataInputStream);
                    for (int j = 0; j < depCount; j++) {
                        String dep_name = readXorString(dataInputStream, assetName_code);
                        if (j > 0) jsDependencyAssetNames.append(",");
                        jsDependencyAssetNames.append("\"").append(dep_name).append("\"");
                    }
                    jsDependencyAssetNames.append("]");
                }
                jsResourceNameList.append("]}");
            }

        } catch (Exception e) {
            // Any failure, including an end-of-stream on truncated data, is rethrown as a single
            // exception that keeps only the original message text.
            throw new Exception("Parse version list exception:" + e.getMessage());
        } finally {
            // Closing the DataInputStream also closes the byte stream beneath it; closing a
            // ByteArrayInputStream has no effect anyway.
            if (dataInputStream != null) dataInputStream.close();
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        StringBuffer jsBuffer = new StringBuffer();

        // The result has the shape
        // {"ResourceNameList":[...],"dependencyAssetNames":{...},"resourceGroup":[...]}.
        jsBuffer.append("{\"ResourceNameList\":[").append(jsResourceNameList).append("],");
        jsBuffer.append("\"dependencyAssetNames\":{").append(jsDependencyAssetNames).append("},");
        jsBuffer.append("\"resourceGroup\":[").append(jsResourceGroup).append("]}");

        return jsBuffer.toString();
    }

    /**
     * Builds the int from the low byte upward: bytes 01 00 00 80 give 0x80000001, which is
     * negative.
     */
    public static int readIntLE(DataInputStream stream) throws IOException {
        int ret = 0;
        ret |= stream.readUnsignedByte() << 0;
        ret |= stream.readUnsignedByte() << 8;
        ret |= stream.readUnsignedByte() << 16;
        ret |= stream.readUnsignedByte() << 24;
        return ret;
    }

    public static short readShortLE(DataInputStream stream) throws IOException {
        short ret = 0;
        // Each shifted value is an int, and the compound |= narrows it back to short: bytes FF 7F
        // give 32767.
        ret |= stream.readUnsignedByte() << 0;
        ret |= stream.readUnsignedByte() << 8;
        return ret;
    }


    /**
     * Throws EOFException if fewer than length bytes remain.
     */
    public static byte[] readBytes(DataInputStream dataInputStream, int length) throws IOException {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = dataInputStream.readByte();
        }
        return value;
    }

    public static byte[] intToBytes(int value) {
        return toLittleEndianBytes(value);
    }

    public static byte[] xorDecrypt(byte[] value, byte[] code) throws Exception {
        return xorDecryptPrefix(value, code, -1);
    }

    /**
     * XORs in place and returns the same array. A prefix length below zero or past the end means
     * the whole array. The key repeats, so with a four-byte key the fifth byte uses code[0] again.
     */
    public static byte[] xorDecryptPrefix(byte[] value, byte[] code, int prefixLength) throws Exception {
        if (value == null)
            return null;

        if (code == null)
            throw new Exception("Code is invalid.");

        int codeLength = code.length;
        if (codeLength <= 0)
            throw new Exception("Code length is invalid.");

        int valueLength = value.length;

        if (prefixLength < 0 || prefixLength > valueLength)
            prefixLength = valueLength;

        for (int i = 0, j = 0; i < prefixLength; ++i) {
            value[i] ^= code[j];
            j = (j + 1) % codeLength;
        }

        return value;
    }

    public static byte[] encodeIntLE(int value) {
        return toLittleEndianBytes(value);
    }

    /**
     * 大端int
     */
    public static int bytesToIntBE(byte[] value) {
        // value[0] is the most significant byte, and the array needs at least four elements.
        return (((value[3] & 0xff) << 0) |
                ((value[2] & 0xff) << 8) |
                ((value[1] & 0xff) << 16) |
                ((value[0] & 0xff) << 24));
    }

    /**
     * utf-8 to string
     */
    public static String decodeUtf8(byte[] value) throws Exception {
        if (value == null)
            throw new Exception("Value is invalid.");
        return new String(value, "UTF-8");
    }

    /**
     * int to big-endian bytes
     */
    public static byte[] toBigEndianBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 0xff);
        bytes[1] = (byte) ((value >> 16) & 0xff);
        bytes[2] = (byte) ((value >> 8) & 0xff);
        bytes[3] = (byte) (value & 0xff);
        return bytes;
    }

    /**
     * int to little-endian bytes
     */
    public static byte[] toLittleEndianBytes(int value) {
        // Lays out bytes in the order readIntLE reads them, so the two round-trip.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >> 8) & 0xff);
        bytes[2] = (byte) ((value >> 16) & 0xff);
        bytes[3] = (byte) ((value >> 24) & 0xff);
        return bytes;
    }
}
