// Stands in for the MAMA library: a data dictionary, from a file or from a dictionary subscription.
//
// Dictionary file format (plain text, UTF-8), one field a line:
//     <fid> <name> <typeCode>
// separated by spaces or tabs: fid is an integer, name has no spaces, typeCode is the field type
// number (1 message, 3 or 26 time, 7 opaque, 8 string, 9 bool, 10 char, 14 i8, 15 u8, 16 i16,
// 17 u16, 18 i32, 19 u32, 20 i64, 21 u64, 24 f32, 25 f64, 27 price, 34-41 arrays of i8, u8, i16,
// u16, i32, u32, i64, u64, 44 array of f32, 45 of f64, 46 of string, 47 of message).
// '#' starts a comment that runs to the end of the line; blank lines are ignored. Example:
//     # fid name       type
//     1     MdMsgType  15
//     22    wBidPrice  27
package com.wombat.mama;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MamaDictionary {
    /** The symbol that a dictionary is requested and served on. */
    static final String SYMBOL = "DATA_DICT";
    /** The fid of the string array that carries the dictionary's lines in a reply. */
    static final int LINES_FID = 0;

    private final TreeMap<Integer, MamaFieldDescriptor> byFid = new TreeMap<>();
    private final Map<String, MamaFieldDescriptor> byName = new HashMap<>();
    private List<MamaFieldDescriptor> byIndex = new ArrayList<>();

    public void populateFromFile(String path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new MamaException("cannot read dictionary file " + path + ": " + e); }
        load(lines.toArray(new String[0]), path);
    }

    /** Adds the fields of lines in the file format; a later line for a fid replaces an earlier one. */
    synchronized void load(String[] lines, String where) {
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+");
            MamaFieldDescriptor fd;
            try {
                if (parts.length != 3) throw new NumberFormatException();
                fd = new MamaFieldDescriptor(Integer.parseInt(parts[0]), Short.parseShort(parts[2]), parts[1]);
            } catch (NumberFormatException e) {
                throw new MamaException(where + " line " + (i + 1) + ": expected '<fid> <name> <typeCode>': " + lines[i]);
            }
            MamaFieldDescriptor old = byFid.put(fd.getFid(), fd);
            if (old != null) {
                byName.remove(old.getName());
            }
            byName.put(fd.getName(), fd);
        }
        byIndex = new ArrayList<>(byFid.values());
    }

    /** The fields in the file format, in fid order. */
    synchronized String[] lines() {
        String[] lines = new String[byIndex.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = byIndex.get(i).toString();
        }
        return lines;
    }

    synchronized MamaFieldDescriptor getFieldByFid(int fid) { return byFid.get(fid); }

    public synchronized MamaFieldDescriptor getFieldByName(String name) { return byName.get(name); }

    /** Fields are indexed in fid order, from 0 to getSize() - 1. */
    public synchronized MamaFieldDescriptor getFieldByIndex(int index) { return byIndex.get(index); }

    public synchronized int getSize() { return byIndex.size(); }
}
