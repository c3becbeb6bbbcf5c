/*
 * Stand-in for the device's text recognizer. It hands the frame's picture to Debian's Tesseract
 * (package tesseract-ocr; the system property tesseract.command names another program) and returns
 * Tesseract's text blocks. b_2.a builds it.
 */
package c.a.a.a.j.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the frame's picture as a lossless PNG temp file in the app cache directory, runs the
 * command on it with tab-separated output, and joins each block's word rows, with a space within
 * one line and a newline between lines. Blocks are keyed 0, 1, 2 in first-seen order; the temp
 * file's deletion is attempted even on failure, and a nonzero exit throws IOException.
 */
public class b_2 {
    private final File cacheDir;

    b_2(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    private static String command() {
        return System.getProperty("tesseract.command", "tesseract");
    }

    /** True when Tesseract runs here. */
    public boolean b() {
        try {
            Process process = new ProcessBuilder(command(), "--version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** The text blocks that Tesseract finds in the frame, keyed in reading order. */
    public SparseArray<c.a.a.a.j.d.a> a(c.a.a.a.j.b_2 frame) throws IOException, InterruptedException {
        File png = File.createTempFile("frame", ".png", cacheDir);
        Map<Integer, StringBuilder> blocks = new LinkedHashMap<>();
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                frame.c().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(command(), png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Columns: level page block paragraph line word left top width height conf text.
            // Level 5 rows are words.
            try (BufferedReader tsv = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String lastLine = null;
                for (String row = tsv.readLine(); row != null; row = tsv.readLine()) {
                    String[] cells = row.split("\t", -1);
                    if (cells.length < 12 || !cells[0].equals("5") || cells[11].trim().isEmpty()) {
                        continue;
                    }
                    int block = Integer.parseInt(cells[2]);
                    String line = cells[2] + "." + cells[3] + "." + cells[4];
                    StringBuilder text = blocks.get(block);
                    if (text == null) {
                        blocks.put(block, text = new StringBuilder());
                    } else {
                        text.append(line.equals(lastLine) ? " " : "\n");
                    }
                    text.append(cells[11].trim());
                    lastLine = line;
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("Tesseract failed on " + png);
            }
        } finally {
            png.delete();
        }
        SparseArray<c.a.a.a.j.d.a> items = new SparseArray<>();
        for (StringBuilder text : blocks.values()) {
            items.put(items.size(), new c.a.a.a.j.d.a(text.toString()));
        }
        return items;
    }

    public static class a {
        private final Context context;

        public a(Context context) {
            this.context = context;
        }

        public b_2 a() {
            return new b_2(context.getCacheDir());
        }
    }
}
