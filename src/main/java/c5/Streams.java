/*
 * Connects Gson's streaming reader and writer to JsonElement trees. parse reads one value through
 * Gson's built-in JsonElement adapter and turns I/O and parse exceptions into Gson's unchecked
 * JsonSyntaxException or JsonIOException. write sends a tree back out through the same adapter.
 * writerForAppendable lets any Appendable serve as a java.io.Writer by wrapping it in
 * AppendableWriter when it is not already one.
 */
package c5;

import com.google.gson.JsonElement;

import com.google.gson.JsonIOException;

import com.google.gson.JsonNull;

import com.google.gson.JsonSyntaxException;

import com.google.gson.internal.bind.TypeAdapters;

import com.google.gson.stream.JsonReader;

import com.google.gson.stream.JsonWriter;

import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

public final class Streams {
    public static JsonElement parse(JsonReader jsonReader) {
        boolean isEmpty = true;
        try {
            // peek throws EOFException on an input with no content; isEmpty turns false only after
            // peek succeeds, so an EOFException from the read that follows counts as a truncated
            // document.
            jsonReader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(jsonReader);
        } catch (EOFException e) {
            // An empty document reads as JsonNull; a truncated one is a syntax error
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e2) {
            throw new JsonSyntaxException(e2);
        } catch (IOException e3) {
            throw new JsonIOException(e3);
        } catch (NumberFormatException e4) {
            throw new JsonSyntaxException(e4);
        }
    }

    public static void write(JsonElement jsonElement, JsonWriter jsonWriter) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(jsonWriter, jsonElement);
    }

    /**
     * An Appendable that is already a Writer is returned as the same object, so no wrapper is
     * added.
     */
    public static Writer writerForAppendable(Appendable appendable) {
        return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
    }

    /**
     * Forwards writes to the Appendable; flush and close do nothing, so the Appendable is never
     * flushed or closed through this writer.
     */
    private static final class AppendableWriter extends Writer {
        private final Appendable appendable;
        /**
         * One CharSequence holder is reused for every array write, so no characters are copied
         * before append.
         */
        private final CurrentWrite buffer = new CurrentWrite();

        AppendableWriter(Appendable appendable) {
            this.appendable = appendable;
        }

        @Override // java.io.Writer, java.io.Flushable
        public void flush() {
        }

        @Override // java.io.Writer, java.io.Closeable, java.lang.AutoCloseable
        public void close() {
        }

        /**
         * append takes an end index, not a count; with offset 2 and length 3 the call is
         * append(buffer, 2, 5).
         */
        @Override // java.io.Writer
        public void write(char[] chars, int offset, int length) throws IOException {
            this.buffer.chars = chars;
            this.appendable.append(this.buffer, offset, length + offset);
        }

        /**
         * The cast keeps only the low 16 bits of the int.
         */
        @Override // java.io.Writer
        public void write(int i) throws IOException {
            this.appendable.append((char) i);
        }

        // Exposes the char array being written as a CharSequence
        static class CurrentWrite implements CharSequence {
            char[] chars;

            CurrentWrite() {
            }

            /**
             * Reports the whole array's length, not the written slice; append is limited by the
             * start and end it receives.
             */
            @Override // java.lang.CharSequence
            public int length() {
                return this.chars.length;
            }

            @Override // java.lang.CharSequence
            public char charAt(int index) {
                return this.chars[index];
            }

            /**
             * Copies the requested range into a new String.
             */
            @Override // java.lang.CharSequence
            public CharSequence subSequence(int start, int end) {
                return new String(this.chars, start, end - start);
            }
        }
    }
}
