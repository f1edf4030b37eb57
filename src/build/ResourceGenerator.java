/*
 * Builds the binary resource files the game reads from the classpath root out of the readable
 * sources in src/res. Run with the JDK (not on the phone):
 *
 *   java src/build/ResourceGenerator.java src/res <outputDir>
 *
 * Sources (every line: fields separated by blanks, '#' starts a comment):
 *   resources.txt  one packed entry per line: <id> <kind> <arguments>. The id is rF:E (file F,
 *                  entry E; the game's number is F << 16 | E). Kinds:
 *                    png <w>x<h> [rrggbb]        an image of one flat colour (hex RGB)
 *                    midi                        a silent Standard MIDI File of about 2 s
 *                    data <hex bytes>            the bytes as written (none: an empty entry)
 *                    sprite <w>x<h> [options]    frame data for Sprite.loadFrames (layout in
 *                                                Sprite.java); its image goes to the image file
 *                    levels <file>               the level file, see levels.txt
 *                    table <file>                the sprite id table, see sprites.txt
 *                  and the line "images <F>": the file that takes the sprite images.
 *                  Sprite options: frames=<n> (1), time=<ms per frame> (100), colour=rrggbb,
 *                  anchor=c|tl|tc|bl|bc (centre, top left, top centre, bottom left, bottom
 *                  centre; c).
 *   sprites.txt    the sprite id table: <index> <id> [<w>x<h> [options]]. A size defines the
 *                  sprite; without one the id must be a sprite of resources.txt.
 *   levels.txt     the level file (format in that file).
 *   texts.txt      <id>=<text>: file l0_0, one writeUTF entry per id from 0 to the highest.
 *   p.txt          <id>=<value>: file p, records (byte id, writeUTF value).
 *
 * Packed file "r<F>": int total length, int entry count n, n ints with the absolute start of
 * each entry, then the entries. Entries that no line names are left empty.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class ResourceGenerator {

    private final File sourceDir;
    /** File number -> (entry -> bytes). */
    private final Map<Integer, TreeMap<Integer, byte[]>> files = new TreeMap<>();
    /** Sprites defined so far, by resource id. */
    private final Map<Integer, String> sprites = new TreeMap<>();
    private int imageFile = -1;
    private int nextImage = 0;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java src/build/ResourceGenerator.java <sourceDir> <outputDir>");
            System.exit(2);
        }
        ResourceGenerator generator = new ResourceGenerator(new File(args[0]));
        generator.run(new File(args[1]));
    }

    ResourceGenerator(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    void run(File outDir) throws IOException {
        outDir.mkdirs();
        String tableFile = null;
        int tableId = -1;
        for (String[] f : lines("resources.txt")) {
            if (f[0].equals("images")) {
                imageFile = Integer.parseInt(f[1]);
                continue;
            }
            int id = parseId(f[0]);
            switch (f[1]) {
                case "png": {
                    int[] size = parseSize(f[2]);
                    put(id, png(size[0], size[1], f.length > 3 ? parseColour(f[3]) : colourFor(id)));
                    break;
                }
                case "midi":
                    put(id, midi());
                    break;
                case "data": {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 2; i < f.length; i++) {
                        hex.append(f[i]);
                    }
                    put(id, hex(hex.toString()));
                    break;
                }
                case "sprite":
                    sprite(id, f, 2);
                    break;
                case "levels":
                    put(id, levels(f[2]));
                    break;
                case "table":
                    tableFile = f[2];
                    tableId = id;
                    break;
                default:
                    throw new IOException("resources.txt: unknown kind " + f[1]);
            }
        }
        if (tableFile != null) {
            put(tableId, table(tableFile));
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> file : files.entrySet()) {
            write(new File(outDir, "r" + file.getKey()), pack(file.getValue()));
        }
        write(new File(outDir, "l0_0"), texts("texts.txt"));
        write(new File(outDir, "p"), packagerSettings("p.txt"));
    }

    // ---------------------------------------------------------------- sources

    /** Non-empty lines of a source file, split into fields, comments removed. */
    private List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(sourceDir, name).toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (!line.isEmpty()) {
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }

    /** "<id>=<text>" lines; the text is kept as written (a "\n" stays a backslash and an n). */
    private TreeMap<Integer, String> pairs(String name) throws IOException {
        TreeMap<Integer, String> result = new TreeMap<>();
        for (String line : Files.readAllLines(new File(sourceDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            if (result.put(id, line.substring(eq + 1)) != null) {
                throw new IOException(name + ": id " + id + " twice");
            }
        }
        return result;
    }

    private static int parseId(String s) {
        if (s.startsWith("r")) {
            int colon = s.indexOf(':');
            return Integer.parseInt(s.substring(1, colon)) << 16 | Integer.parseInt(s.substring(colon + 1));
        }
        return Integer.parseInt(s);
    }

    private static int[] parseSize(String s) {
        int x = s.indexOf('x');
        return new int[] {Integer.parseInt(s.substring(0, x)), Integer.parseInt(s.substring(x + 1))};
    }

    private static int parseColour(String s) {
        return Integer.parseInt(s, 16);
    }

    /** A colour that differs from one id to the next, neither too dark nor too light. */
    private static int colourFor(int id) {
        int h = id * 0x9E3779B1;
        h ^= h >>> 15;
        return 0x404040 + (h & 0x7F7F7F);
    }

    private void put(int id, byte[] data) throws IOException {
        TreeMap<Integer, byte[]> file = files.computeIfAbsent(id >>> 16, k -> new TreeMap<>());
        if (file.put(id & 0xFFFF, data) != null) {
            throw new IOException("entry r" + (id >>> 16) + ":" + (id & 0xFFFF) + " defined twice");
        }
    }

    // ---------------------------------------------------------------- entries

    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Format 0, one track: a tempo of 120 bpm and the end of the track 384 ticks (2 s) later. */
    private static byte[] midi() {
        return hex("4D546864 00000006 0000 0001 0060"
                + "4D54726B 0000000C 00FF5103 07A120 8300FF2F00");
    }

    private static byte[] hex(String s) {
        s = s.replaceAll("\\s+", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Frame data (and its image) for "<w>x<h> [options]" at f[from..]. */
    private void sprite(int id, String[] f, int from) throws IOException {
        if (imageFile < 0) {
            throw new IOException("resources.txt: \"images <F>\" must come before the first sprite");
        }
        int[] size = parseSize(f[from]);
        int w = size[0];
        int h = size[1];
        int frames = 1;
        int time = 100;
        int colour = colourFor(id);
        String anchor = "c";
        for (int i = from + 1; i < f.length; i++) {
            String[] kv = f[i].split("=");
            switch (kv[0]) {
                case "frames": frames = Integer.parseInt(kv[1]); break;
                case "time": time = Integer.parseInt(kv[1]); break;
                case "colour": colour = parseColour(kv[1]); break;
                case "anchor": anchor = kv[1]; break;
                default: throw new IOException("unknown sprite option " + f[i]);
            }
        }
        int x;
        int y;
        switch (anchor) {
            case "c": x = -(w / 2); y = -(h / 2); break;
            case "tl": x = 0; y = 0; break;
            case "bl": x = 0; y = -h; break;
            case "bc": x = -(w / 2); y = -h; break;
            case "tc": x = -(w / 2); y = 0; break;
            default: throw new IOException("unknown anchor " + anchor);
        }
        int imageId = imageFile << 16 | nextImage++;
        put(imageId, png(w, h, colour));

        // Header: one image, n frames of (record offset, time); then one record per frame with
        // one box (the frame's bounds) and one part (the whole image).
        short[] record = {1, 0, (short) x, (short) y, (short) w, (short) h,
                1, 0, 0, 0, (short) x, (short) y, (short) w, (short) h};
        int header = 4 + 2 * frames;
        short[] data = new short[header + frames * record.length];
        data[0] = 1;
        data[1] = (short) (imageId >>> 16);
        data[2] = (short) imageId;
        data[3] = (short) frames;
        for (int i = 0; i < frames; i++) {
            int offset = header + i * record.length;
            data[4 + 2 * i] = (short) offset;
            data[5 + 2 * i] = (short) time;
            System.arraycopy(record, 0, data, offset, record.length);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(data.length);
        for (short s : data) {
            out.writeShort(s);
        }
        put(id, bytes.toByteArray());
        sprites.put(id, f[from]);
    }

    /** The sprite id table: one int per index from 1 to the highest index. */
    private byte[] table(String name) throws IOException {
        TreeMap<Integer, Integer> ids = new TreeMap<>();
        for (String[] f : lines(name)) {
            int index = Integer.parseInt(f[0]);
            int id = parseId(f[1]);
            if (f.length > 2) {
                sprite(id, f, 2);
            } else if (!sprites.containsKey(id)) {
                throw new IOException(name + ": index " + index + " names " + f[1] + ", which is no sprite");
            }
            ids.put(index, id);
        }
        int last = ids.lastKey();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int index = 1; index <= last; index++) {
            if (!ids.containsKey(index)) {
                throw new IOException(name + ": index " + index + " missing");
            }
            out.writeInt(ids.get(index));
        }
        return bytes.toByteArray();
    }

    /**
     * The level file (read by GameCanvas.loadLevel): one byte (the number of levels), one int per
     * level that is the distance from the end of that int to the level, then the levels. A level
     * is: byte columns, byte rows, columns*rows tile bytes, short record count, records. Record
     * 0 (type byte, start column, start row, flags, mode, short music, short n, one byte,
     * n shorts of level values) comes first; record 18 is a region (index, column, row, kind,
     * group, value, one unused byte, links up, right, down, left).
     */
    private byte[] levels(String name) throws IOException {
        int count = 0;
        String[] blank = null;
        Map<Integer, String[]> heads = new LinkedHashMap<>();
        Map<Integer, List<String[]>> regions = new TreeMap<>();
        // the row, start, music, vars and record lines of each level
        Map<Integer, List<String[]>> extras = new TreeMap<>();
        int values = 0;
        int current = -1;
        for (String[] f : lines(name)) {
            switch (f[0]) {
                case "levels": count = Integer.parseInt(f[1]); break;
                case "values": values = Integer.parseInt(f[1]); break;
                case "default": blank = f; break;
                case "level":
                    current = Integer.parseInt(f[1]);
                    heads.put(current, f);
                    regions.put(current, new ArrayList<>());
                    extras.put(current, new ArrayList<>());
                    break;
                case "region": regions.get(current).add(f); break;
                case "row": case "start": case "music": case "vars": case "record":
                    extras.get(current).add(f);
                    break;
                case "also":
                    // the level above is written again at each of these level numbers
                    for (int i = 1; i < f.length; i++) {
                        int n = Integer.parseInt(f[i]);
                        heads.put(n, heads.get(current));
                        regions.put(n, regions.get(current));
                        extras.put(n, extras.get(current));
                    }
                    break;
                default: throw new IOException(name + ": unknown line " + f[0]);
            }
        }
        byte[][] data = new byte[count][];
        for (int level = 0; level < count; level++) {
            String[] head = heads.get(level);
            // "default <cols> <rows> <mode>" and "level <n> <cols> <rows> <mode>"
            int base = head != null ? 2 : 1;
            String[] h = head != null ? head : blank;
            int cols = Integer.parseInt(h[base]);
            int rows = Integer.parseInt(h[base + 1]);
            int mode = Integer.parseInt(h[base + 2]);
            List<String[]> rs = head != null ? regions.get(level) : new ArrayList<>();
            byte[] tiles = new byte[cols * rows];
            int[] start = new int[3];
            int music = 0;
            short[] vars = new short[values];
            List<String[]> records = new ArrayList<>();
            int row = 0;
            for (String[] x : head != null ? extras.get(level) : new ArrayList<String[]>()) {
                switch (x[0]) {
                    case "row":
                        for (int c = 0; c < cols && c + 1 < x.length; c++) {
                            tiles[row * cols + c] = (byte) Integer.parseInt(x[c + 1]);
                        }
                        row++;
                        break;
                    case "start":
                        for (int i = 0; i < 3; i++) {
                            start[i] = Integer.parseInt(x[i + 1]);
                        }
                        break;
                    case "music": music = Integer.parseInt(x[1]); break;
                    case "vars":
                        for (int i = 1; i < x.length; i++) {
                            vars[i - 1] = (short) Integer.parseInt(x[i]);
                        }
                        break;
                    default: records.add(x); break;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(cols);
            out.writeByte(rows);
            out.write(tiles);
            out.writeShort(1 + rs.size() + records.size());
            out.writeByte(0);
            out.writeByte(start[0]);
            out.writeByte(start[1]);
            out.writeByte(start[2]);
            out.writeByte(mode);
            out.writeShort(music);
            out.writeShort(values);
            out.writeByte(0);
            for (int i = 0; i < values; i++) {
                out.writeShort(vars[i]);
            }
            // "record <type> <field> ...": a field is a byte, or a short when written s<n>
            for (String[] r : records) {
                for (int i = 1; i < r.length; i++) {
                    if (r[i].startsWith("s")) {
                        out.writeShort(Integer.parseInt(r[i].substring(1)));
                    } else {
                        out.writeByte(Integer.parseInt(r[i]));
                    }
                }
            }
            for (String[] r : rs) {
                out.writeByte(18);
                int[] v = new int[10];
                for (int i = 0; i < 10; i++) {
                    v[i] = Integer.parseInt(r[1 + i]);
                }
                // index, column, row, kind, group, value, (unused), up, right, down, left
                out.write(new byte[] {(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4],
                        (byte) v[5], 0, (byte) v[6], (byte) v[7], (byte) v[8], (byte) v[9]});
            }
            data[level] = bytes.toByteArray();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(count);
        int distance = 4 * (count - 1);
        for (int level = 0; level < count; level++) {
            out.writeInt(distance);
            distance += data[level].length - 4;
        }
        for (byte[] level : data) {
            out.write(level);
        }
        return bytes.toByteArray();
    }

    private byte[] texts(String name) throws IOException {
        TreeMap<Integer, String> texts = pairs(name);
        int last = texts.lastKey();
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int id = 0; id <= last; id++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(texts.getOrDefault(id, ""));
            entries.put(id, bytes.toByteArray());
        }
        return pack(entries);
    }

    private byte[] packagerSettings(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<Integer, String> e : pairs(name).entrySet()) {
            out.writeByte(e.getKey());
            out.writeUTF(e.getValue().trim());
        }
        return bytes.toByteArray();
    }

    /** Entries 0 .. highest; entries not given are empty. */
    private static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
        int n = entries.lastKey() + 1;
        int offset = 8 + 4 * n;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int total = offset;
        for (int i = 0; i < n; i++) {
            total += entries.getOrDefault(i, new byte[0]).length;
        }
        out.writeInt(total);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(offset);
            byte[] e = entries.getOrDefault(i, new byte[0]);
            body.write(e);
            offset += e.length;
        }
        out.write(body.toByteArray());
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
