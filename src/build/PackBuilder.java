import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's packs from their readable sources: java PackBuilder.java SOURCE_DIR OUT_DIR.
 * SOURCE_DIR/NAME.pack and SOURCE_DIR/NAME.text become OUT_DIR/NAME, the pack that the game opens
 * as "/NAME". The formats are described in the README ("Packs").
 */
public class PackBuilder {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : new File(args[0]).listFiles()) {
            String name = f.getName();
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            List<byte[]> entries;
            if (name.endsWith(".text")) {
                entries = texts(lines);
            } else if (name.endsWith(".pack")) {
                entries = entries(lines);
            } else {
                continue;
            }
            try (FileOutputStream o = new FileOutputStream(new File(out, name.substring(0, name.lastIndexOf('.'))))) {
                o.write(pack(entries));
            }
        }
    }

    /** int count, count + 1 int offsets from the pack start, the entries; little-endian. */
    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int at = 4 + 4 * (entries.size() + 1);
        put(o, entries.size(), 4);
        for (byte[] e : entries) {
            put(o, at, 4);
            at += e == null ? 0 : e.length;
        }
        put(o, at, 4);
        for (byte[] e : entries) {
            if (e != null) {
                o.writeBytes(e);
            }
        }
        return o.toByteArray();
    }

    /**
     * Lines "ID TAB text" (or "FROM-TO TAB text", the same text for each id), taken as they are;
     * entry n holds ids n * 1024 .. n * 1024 + 1023 (eight entries).
     */
    static List<byte[]> texts(List<String> lines) {
        List<ByteArrayOutputStream> chunks = new ArrayList<>();
        int[] counts = new int[8];
        for (int i = 0; i < 8; i++) {
            chunks.add(new ByteArrayOutputStream());
        }
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab < 0 || line.startsWith("//")) {
                continue;
            }
            String[] range = line.substring(0, tab).trim().split("-");
            byte[] b = line.substring(tab + 1).getBytes(StandardCharsets.UTF_8);
            for (int id = Integer.parseInt(range[0]); id <= Integer.parseInt(range[range.length - 1]); id++) {
                put(chunks.get(id >> 10), id & 1023, 2);
                put(chunks.get(id >> 10), b.length, 2);
                chunks.get(id >> 10).writeBytes(b);
                counts[id >> 10]++;
            }
        }
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            put(o, counts[i], 2);
            o.writeBytes(chunks.get(i).toByteArray());
            entries.add(o.toByteArray());
        }
        return entries;
    }

    /**
     * Lines "@N KIND" (or "@N-M KIND", the same content for each entry N..M) start an entry; the
     * lines after it, numbers split by white space, are its content ("N* numbers": the numbers N
     * times in one row). "#" starts a comment. Entries not given are empty.
     */
    static List<byte[]> entries(List<String> lines) {
        List<byte[]> entries = new ArrayList<>();
        int from = 0;
        int to = -1;
        String kind = null;
        List<int[]> rows = new ArrayList<>();
        for (int n = 0; n <= lines.size(); n++) {
            String line = n < lines.size() ? lines.get(n) : "@";
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.startsWith("@")) {
                if (kind != null) {
                    byte[] e = entry(kind, rows);
                    for (int i = from; i <= to; i++) {
                        while (entries.size() <= i) {
                            entries.add(null);
                        }
                        entries.set(i, e);
                    }
                }
                if (line.length() == 1) {
                    break;
                }
                String[] w = line.substring(1).split("\\s+");
                String[] range = w[0].split("-");
                from = Integer.parseInt(range[0]);
                to = Integer.parseInt(range[range.length - 1]);
                kind = w.length > 2 ? w[1] + " " + w[2] : w.length > 1 ? w[1] : "empty";
                rows = new ArrayList<>();
            } else if (!line.isEmpty()) {
                int times = 1;
                if (line.matches("\\d+\\*.*")) {
                    times = Integer.parseInt(line.substring(0, line.indexOf('*')));
                    line = line.substring(line.indexOf('*') + 1).trim();
                }
                String[] w = line.split("\\s+");
                int[] row = new int[w.length * times];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Integer.decode(w[i % w.length]);
                }
                rows.add(row);
            }
        }
        return entries;
    }

    /**
     * bytes, shorts, ints: the numbers in that size. table: int row count, then per row an int
     * length and its ints. records2, records4: per row a short id, a byte count and the other
     * numbers in 2 or 4 bytes. rows K: a short row count, then per row K shorts (missing ones 0).
     * empty: no bytes.
     */
    static byte[] entry(String kind, List<int[]> rows) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (kind.equals("table")) {
            put(o, rows.size(), 4);
        }
        if (kind.startsWith("rows ")) {
            int width = Integer.parseInt(kind.substring(5));
            put(o, rows.size(), 2);
            for (int[] row : rows) {
                for (int i = 0; i < width; i++) {
                    put(o, i < row.length ? row[i] : 0, 2);
                }
            }
            return o.toByteArray();
        }
        for (int[] row : rows) {
            switch (kind) {
                case "bytes":
                case "shorts":
                case "ints":
                    for (int v : row) {
                        put(o, v, kind.equals("bytes") ? 1 : kind.equals("shorts") ? 2 : 4);
                    }
                    break;
                case "table":
                    put(o, row.length, 4);
                    for (int v : row) {
                        put(o, v, 4);
                    }
                    break;
                case "records2":
                case "records4":
                    put(o, row[0], 2);
                    put(o, row.length - 1, 1);
                    for (int i = 1; i < row.length; i++) {
                        put(o, row[i], kind.equals("records2") ? 2 : 4);
                    }
                    break;
                case "empty":
                    break;
                default:
                    throw new IllegalArgumentException("unknown entry kind " + kind);
            }
        }
        return o.toByteArray();
    }

    static void put(ByteArrayOutputStream o, int v, int size) {
        for (int i = 0; i < size; i++) {
            o.write(v >> (8 * i));
        }
    }
}
