/*
 * A byte buffer for building and parsing text messages without String copies. Its content is the
 * window arr[offset, offset+length): appends write just past that window and grow arr when needed,
 * while forward() moves the window's start to consume parsed bytes. The search and extract methods
 * find a key inside the window and append what follows it into another ByteArray, so results
 * accumulate onto whatever the output already holds.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// A growable byte buffer whose content is arr[offset, offset + length).
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are public and set directly; every method relies on offset + length never
     * exceeding arr.length.
     */
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(2000);
    }

    /**
     * Sets capacity only; the buffer starts empty with length 0.
     */
    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        arr = s.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public ByteArray(byte[] b, int off, int len) {
        arr = Arrays.copyOfRange(b, off, off + len);
        length = len;
    }

    public ByteArray(ByteArray src) {
        // The capacity is what src's array holds from its offset on, which is at least its content
        // length, so the append below never has to grow the buffer.
        this(src.arr.length - src.offset);
        append(src);
    }

    private void ensureCapacity(int n) {
        int need = offset + length + n;
        if (need > arr.length) {
            // Grows to the larger of the need and double the old size; e.g. arr 16, offset 4,
            // length 10, appending 5 needs 19 and gets 32. Bytes before offset are kept, not
            // reclaimed.
            arr = Arrays.copyOf(arr, Math.max(need, arr.length * 2));
        }
    }

    public ByteArray append(byte[] b, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(b, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(byte[] b) {
        return append(b, 0, b.length);
    }

    public ByteArray append(String s) {
        return s == null ? this : append(s.getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray append(ByteArray b) {
        return b == null ? this : append(b.arr, b.offset, b.length);
    }

    // Appends the first n bytes of b's content; nothing when n < 0.
    public ByteArray append(ByteArray b, int n) {
        if (b == null || n <= 0) return this;
        return append(b.arr, b.offset, Math.min(n, b.length));
    }

    public ByteArray append(char c) {
        return appendByte(c);
    }

    public ByteArray append(char a, char b, char c) {
        return appendByte(a).appendByte(b).appendByte(c);
    }

    public ByteArray append(int v) {
        return append(Integer.toString(v));
    }

    public ByteArray append(long v) {
        return append(Long.toString(v));
    }

    public ByteArray appendByte(int v) {
        ensureCapacity(1);
        arr[offset + length++] = (byte) v;
        return this;
    }

    public void prepend(ByteArray h) {
        ensureCapacity(h.length);
        // Moves the content right by h's length and then writes h in front; System.arraycopy
        // handles the overlapping move.
        System.arraycopy(arr, offset, arr, offset + h.length, length);
        System.arraycopy(h.arr, h.offset, arr, offset, h.length);
        length += h.length;
    }

    public void copy(ByteArray src) {
        // reset also puts offset back to 0, so the copy starts at the front of arr while the array
        // itself is kept.
        reset();
        append(src);
    }

    public void copy(byte[] b) {
        reset();
        append(b);
    }

    public void copy(String s) {
        reset();
        append(s);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    // Shares arr; moving its window leaves this one alone.
    public ByteArray readOnlyCopy() {
        ByteArray view = new ByteArray(0);
        view.arr = arr;
        view.offset = offset;
        view.length = length;
        return view;
    }

    public void forward(int n) {
        if (n < 0) return;
        // A negative n is ignored and n is capped at length, so forward never moves past the end.
        n = Math.min(n, length);
        offset += n;
        length -= n;
    }

    public void increment() {
        forward(1);
    }

    public byte getCharacterAt(int i) {
        // Out-of-range positions give 0 instead of throwing, so endCharacter of an empty buffer is
        // 0.
        return i < 0 || i >= length ? 0 : arr[offset + i];
    }

    public byte startCharacter() {
        return getCharacterAt(0);
    }

    public byte endCharacter() {
        return getCharacterAt(length - 1);
    }

    public boolean startsWith(byte[] prefix) {
        // The length check comes first because matchesAt itself reads without any bounds check.
        return prefix.length <= length && matchesAt(prefix, 0);
    }

    public boolean startsWith(String prefix) {
        return startsWith(prefix.getBytes(StandardCharsets.UTF_8));
    }

    private boolean matchesAt(byte[] needle, int i) {
        for (int j = 0; j < needle.length; j++) {
            if (arr[offset + i + j] != needle[j]) return false;
        }
        return true;
    }

    // Index of the first occurrence in the content, relative to offset; -1 if absent.
    private int indexOf(byte[] needle) {
        // An empty needle matches at 0.
        for (int i = 0; i <= length - needle.length; i++) {
            if (matchesAt(needle, i)) return i;
        }
        return -1;
    }

    public int iTelStrstr(String needle) {
        return indexOf(needle.getBytes(StandardCharsets.UTF_8));
    }

    public int iTelStrstr(ByteArray needle) {
        return indexOf(needle.getBytes());
    }

    // Appends at most max bytes of content from start up to '\r', '\n' (or also ' ' when atSpace) or the end.
    private void appendLine(ByteArray out, int start, int max, boolean atSpace) {
        int end = start;
        // Stops at the first line end, at max bytes, or at the end of the content; e.g. for
        // REG2U=1001 followed by CR LF, start 6 and max 20 copy 1001.
        while (end < length && end - start < max) {
            byte c = arr[offset + end];
            if (c == '\r' || c == '\n' || (atSpace && c == ' ')) break;
            end++;
        }
        out.append(arr, offset + start, end - start);
    }

    public boolean getStrValueUptoSlashR(ByteArray key, ByteArray out, int max) {
        int pos = indexOf(key.getBytes());
        if (pos < 0) return false;
        // Copies the value after the key; getStrUptoSlashR below copies from the key itself, so
        // the key is included there.
        appendLine(out, pos + key.length, max, false);
        return true;
    }

    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        return getStrValueUptoSlashR(new ByteArray(key), out, max);
    }

    public boolean getStrUptoSlashR(ByteArray key, ByteArray out, int max) {
        int pos = indexOf(key.getBytes());
        if (pos < 0) return false;
        appendLine(out, pos, max, false);
        return true;
    }

    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        return getStrUptoSlashR(new ByteArray(key), out, max);
    }

    public boolean getStrUptoSpace(ByteArray key, ByteArray out, int max) {
        int pos = indexOf(key.getBytes());
        if (pos < 0) return false;
        // Works like getStrUptoSlashR, but a space also ends the copy.
        appendLine(out, pos, max, true);
        return true;
    }

    // The balance block runs over several lines: copies from after the key to the end, at most max bytes.
    public boolean getStrValueUptoSlashRFromBalance(ByteArray key, ByteArray out, int max) {
        int pos = indexOf(key.getBytes());
        if (pos < 0) return false;
        int start = pos + key.length;
        out.append(arr, offset + start, Math.min(max, length - start));
        return true;
    }

    public int toInteger() {
        // Skips leading spaces, then reads decimal digits up to the first non-digit; no sign is
        // read, so "  42ms" gives 42 and "-5" gives 0.
        int i = 0;
        while (i < length && arr[offset + i] == ' ') i++;
        int value = 0;
        for (; i < length && arr[offset + i] >= '0' && arr[offset + i] <= '9'; i++) {
            value = value * 10 + arr[offset + i] - '0';
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteArray)) return false;
        ByteArray b = (ByteArray) o;
        // Equal means the same length and the same content bytes; offsets and capacities do not
        // matter, which matches hashCode, since it also covers only the content.
        return b.length == length && b.startsWith(getBytes());
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < length; i++) h = 31 * h + arr[offset + i];
        return h;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
