/*
 * Part of the stand-in for the android-pdf-viewer library (not served by any registry here):
 * reads the number of pages of a PDF file from its page tree.
 */
package com.github.barteksc.pdfviewer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfPageCounter {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z0-9])");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z0-9])");
    private static final Pattern FLATE = Pattern.compile("/FlateDecode(?![A-Za-z0-9])");
    private static final Pattern N = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");

    private PdfPageCounter() {
    }

    /**
     * The /Count of the page tree's root: the largest count among the page-tree nodes, each
     * object taken in its latest version, looking into compressed object streams too. A file
     * without a readable page tree counts its page objects; one that is no PDF has 0 pages.
     */
    static int count(byte[] data) {
        String text = new String(data, LATIN_1);
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        Matcher object = OBJECT.matcher(text);
        int from = 0;
        while (object.find(from)) {
            int number = Integer.parseInt(object.group(1));
            int start = object.end();
            int endObj = indexOrEnd(text, "endobj", start);
            int stream = text.indexOf("stream", start);
            from = endObj;
            if (stream < 0 || stream > endObj) {
                putPages(counts, number, text.substring(start, endObj));
                continue;
            }
            String dictionary = text.substring(start, stream);
            int dataStart = stream + "stream".length();
            if (dataStart < text.length() && text.charAt(dataStart) == '\r') {
                dataStart++;
            }
            if (dataStart < text.length() && text.charAt(dataStart) == '\n') {
                dataStart++;
            }
            int dataEnd = indexOrEnd(text, "endstream", dataStart);
            from = indexOrEnd(text, "endobj", dataEnd);
            if (OBJECT_STREAM.matcher(dictionary).find()) {
                byte[] content = new byte[dataEnd - dataStart];
                System.arraycopy(data, dataStart, content, 0, content.length);
                if (FLATE.matcher(dictionary).find()) {
                    content = inflate(content);
                }
                if (content != null) {
                    readObjectStream(counts, dictionary, new String(content, LATIN_1));
                }
            }
        }
        int pages = 0;
        for (int count : counts.values()) {
            pages = Math.max(pages, count);
        }
        if (pages == 0) {
            Matcher page = PAGE.matcher(text);
            while (page.find()) {
                pages++;
            }
        }
        return pages;
    }

    private static int indexOrEnd(String text, String word, int from) {
        int index = text.indexOf(word, from);
        return index < 0 ? text.length() : index;
    }

    private static void putPages(Map<Integer, Integer> counts, int number, String dictionary) {
        if (PAGES.matcher(dictionary).find()) {
            Matcher count = COUNT.matcher(dictionary);
            if (count.find()) {
                counts.remove(number);
                counts.put(number, Integer.parseInt(count.group(1)));
            }
        }
    }

    /**
     * An object stream starts with N pairs "object number, offset", the offsets counted from
     * /First.
     */
    private static void readObjectStream(Map<Integer, Integer> counts, String dictionary, String content) {
        Matcher n = N.matcher(dictionary);
        Matcher first = FIRST.matcher(dictionary);
        if (!n.find() || !first.find()) {
            return;
        }
        int size = Integer.parseInt(n.group(1));
        int firstOffset = Integer.parseInt(first.group(1));
        if (firstOffset > content.length()) {
            return;
        }
        String[] header = content.substring(0, firstOffset).trim().split("\\s+");
        if (header.length < 2 * size) {
            return;
        }
        try {
            for (int i = 0; i < size; i++) {
                int number = Integer.parseInt(header[2 * i]);
                int start = firstOffset + Integer.parseInt(header[2 * i + 1]);
                int end = i + 1 < size ? firstOffset + Integer.parseInt(header[2 * i + 3]) : content.length();
                if (start <= end && end <= content.length()) {
                    putPages(counts, number, content.substring(start, end));
                }
            }
        } catch (NumberFormatException e) {
            // Not an object stream header after all.
        }
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
