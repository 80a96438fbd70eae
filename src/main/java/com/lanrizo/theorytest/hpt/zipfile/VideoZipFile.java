/*
 * Indexes the entries of one or more zip files by name, reading only each file's central
 * directory. The first step finds the end-of-central-directory record near the tail of the file,
 * then walks the directory and stores each entry's file, local header offset, size and stored flag
 * in the shared map. openFile later reads the entry's local header to find where its data starts,
 * and returns a descriptor over that byte range of the zip itself. Because addZipFile uses
 * HashMap.put, a zip read later replaces same-named entries from an earlier one.
 */
package com.lanrizo.theorytest.hpt.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Opens the downloaded video zips (combined.zip, cgiExtraVideos.zip) and hands out descriptors
 * for their entries. The clips must be stored in the zip uncompressed: a descriptor is a window
 * (offset, length) onto the zip file itself. A zip added later overrides entries of the same
 * name from an earlier one.
 */
public class VideoZipFile {

    /**
     * Where one entry lives, enough to compute its data range without reading it.
     */
    private static class Entry {
        File zipFile;
        long localHeaderOffset;
        long length;
        boolean stored;
    }

    private final HashMap<String, Entry> entries = new HashMap<>();

    public VideoZipFile(String zipPath) throws IOException {
        addZipFile(zipPath);
    }

    /**
     * Reads the central directory of the zip (end record within the last 64 KiB + 22 bytes).
     */
    public void addZipFile(String zipPath) throws IOException {

        File file = new File(zipPath);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long fileLength = raf.length();
            // The end record is 22 fixed bytes plus a comment of up to 0xFFFF bytes, so its start
            // lies within this tail. For a 100-byte file the tail is the whole file, read from
            // offset 0.
            int tailLength = (int) Math.min(fileLength, 0xFFFF + 22);
            byte[] tail = new byte[tailLength];
            raf.seek(fileLength - tailLength);
            raf.readFully(tail);
            ByteBuffer tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);

            int endRecord = -1;
            // Scans backward from the last position a 22-byte record could start, so the match
            // nearest the end of the file wins.
            for (int i = tailLength - 22; i >= 0; i--) {
                if (tailBuffer.getInt(i) == 0x06054b50) {
                    endRecord = i;
                    break;
                }
            }
            if (endRecord < 0) {
                throw new IOException("not a zip file: " + zipPath);
            }

            // The entry count, directory size and directory offset are read as unsigned
            // little-endian values from the end record.
            int entryCount = tailBuffer.getShort(endRecord + 10) & 0xFFFF;
            long directorySize = tailBuffer.getInt(endRecord + 12) & 0xFFFFFFFFL;
            long directoryOffset = tailBuffer.getInt(endRecord + 16) & 0xFFFFFFFFL;

            byte[] directory = new byte[(int) directorySize];
            raf.seek(directoryOffset);
            raf.readFully(directory);
            ByteBuffer buffer = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);

            int position = 0;
            for (int i = 0; i < entryCount; i++) {
                // Every directory header must start with the central-directory signature. A
                // mismatch means the count or the sizes are out of step with the data.
                if (buffer.getInt(position) != 0x02014b50) {
                    throw new IOException("bad central directory: " + zipPath);
                }
                Entry entry = new Entry();
                entry.zipFile = file;
                // Compression method 0 means stored. Only stored entries can be served as a raw
                // byte window.
                entry.stored = buffer.getShort(position + 10) == 0;
                // The uncompressed size. For a stored entry it equals the number of data bytes on
                // disk.
                entry.length = buffer.getInt(position + 24) & 0xFFFFFFFFL;
                int nameLength = buffer.getShort(position + 28) & 0xFFFF;
                int extraLength = buffer.getShort(position + 30) & 0xFFFF;
                int commentLength = buffer.getShort(position + 32) & 0xFFFF;
                entry.localHeaderOffset = buffer.getInt(position + 42) & 0xFFFFFFFFL;
                String name = new String(directory, position + 46, nameLength, "UTF-8");
                entries.put(name, entry);
                // Each header is 46 fixed bytes followed by the name, extra field and comment.
                // Skipping all three lands on the next header.
                position += 46 + nameLength + extraLength + commentLength;
            }
        } finally {
            raf.close();
        }
    }

    /**
     * Returns null when the entry is missing or compressed.
     */
    public AssetFileDescriptor openFile(String entryName) {

        Entry entry = entries.get(entryName);
        if (entry == null || !entry.stored) {
            return null;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(entry.zipFile, "r");
            // The local header has 30 fixed bytes. Its name and extra lengths can differ from
            // those in the central directory, so the data offset must be taken from here.
            byte[] header = new byte[30];
            try {
                raf.seek(entry.localHeaderOffset);
                raf.readFully(header);
            } finally {
                raf.close();
            }
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // Example: a header at 0 with a 9-byte name and no extra field puts the data at 39.
            long dataOffset = entry.localHeaderOffset + 30
                    + (buffer.getShort(26) & 0xFFFF) + (buffer.getShort(28) & 0xFFFF);
            // A new descriptor over the whole zip is opened on each call. The AssetFileDescriptor
            // limits it to dataOffset and length, and belongs to the caller.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, dataOffset, entry.length);
        } catch (IOException e) {
            // I/O failures are reported the same way as a missing entry, by returning null.
            e.printStackTrace();
            return null;
        }
    }
}
