/*
 * Keeps bytes in a fixed-size circular buffer. Writes go in at writeIndex, and the oldest byte is
 * found by stepping count places back from writeIndex, wrapping past the start when needed. No
 * read index is stored, so read, readByte, discard and discardAll free space only by lowering
 * count, while peek and peekByte copy without changing it. Writes stop when the buffer is full
 * rather than overwriting old bytes, and nothing here is synchronized.
 */
package com.jaldetor.lib.remote.type;

public class StreamBuffer {
    private final String TAG = "StreamBuffer";
    private final boolean DEBUG_ENABLED = false;
    private byte[] buffer = null;
    private int capacity = 0;
    /**
     * Next slot to write; it may equal capacity until the next single-byte write wraps it to 0.
     */
    private int writeIndex = 0;
    private int count = 0;

    /**
     * A negative capacity throws NegativeArraySizeException; with 0, every write stores nothing.
     */
    public StreamBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[this.capacity];
    }

    public int getCount() {
        return this.count;
    }

    public int peek(byte[] destination) {
        return this.peek(destination, destination.length);
    }

    /**
     * Copies up to length of the oldest bytes into destination without consuming them and returns
     * min(length, count). Example with capacity 8, writeIndex 2 and count 5: the data wraps and
     * starts at 8 - 5 + 2 = 5, so a peek of 4 bytes copies slots 5, 6 and 7, then slot 0.
     */
    public int peek(byte[] destination, int length) {
        int copied;
        if (this.count <= this.writeIndex) {
            copied = 0;
            int start = this.writeIndex - this.count;
            int end = start + Math.min(this.count, length);

            for (int index = start; index < end; ++index) {
                destination[copied] = this.buffer[index];
                ++copied;
            }
        } else {
            copied = 0;
            int start = this.capacity - this.count + this.writeIndex;
            if (length <= this.capacity - start) {
                int index = start;

                for (int position = 0; position < length; ++position) {
                    destination[position] = this.buffer[index];
                    ++index;
                }

                copied = length;
            } else {
                for (int index = start; index < this.capacity; ++index) {
                    destination[copied] = this.buffer[index];
                    ++copied;
                }

                // the remaining bytes wrap around to the start of the buffer
                int wrapEnd = Math.min(this.writeIndex, length - copied);

                for (int index = 0; index < wrapEnd; ++index) {
                    destination[copied] = this.buffer[index];
                    ++copied;
                }
            }
        }

        return copied;
    }

    public void discard(int length) {
        // Nothing checks the bound: callers must pass a value from 0 to getCount(), or count
        // leaves its range and later reads use wrong positions.
        this.count -= length;
    }

    public boolean write(byte value) {
        // A full buffer rejects the byte instead of overwriting the oldest one.
        if (this.count >= this.capacity) {
            return false;
        } else {
            // writeIndex wraps here, just before use, which is why it can equal capacity between
            // calls.
            if (this.writeIndex >= this.capacity) {
                this.writeIndex = 0;
            }

            this.buffer[this.writeIndex] = value;
            ++this.writeIndex;
            ++this.count;
            return true;
        }
    }

    public int write(byte[] source) {
        return this.write(source, source.length);
    }

    /**
     * Stores as many of the first length bytes as fit and returns that number, which is less than
     * length when the buffer fills.
     */
    public int write(byte[] source, int length) {
        int written;
        // When writeIndex <= count, the free slots run from writeIndex up to the oldest byte at
        // capacity - count + writeIndex, so no wrap is needed; for an empty buffer that limit is
        // the whole array.
        if (this.writeIndex <= this.count) {
            int limit = this.capacity - this.count + this.writeIndex;
            written = 0;

            while (this.writeIndex < limit && written < length) {
                this.buffer[this.writeIndex] = source[written];
                ++this.writeIndex;
                ++written;
                if (written == length) {
                    break;
                }
            }

            this.count += written;
        } else if (length <= this.capacity - this.writeIndex) {
            for (written = 0; written < length; ++written) {
                this.buffer[this.writeIndex++] = source[written];
            }

            this.count += written;
            written = length;
        } else {
            written = 0;

            while (this.writeIndex < this.capacity) {
                this.buffer[this.writeIndex] = source[written];
                ++this.writeIndex;
                ++written;
            }

            // Example with capacity 8, writeIndex 6, count 3 and 5 input bytes: slots 6 and 7 are
            // filled, then wrapEnd = min(5 - 2, 8 - 3 - 2) = 3 fills slots 0 to 2, leaving count
            // at 8.
            this.writeIndex = 0;
            // continue at the start of the buffer, limited by the remaining input and free space
            int wrapEnd = Math.min(length - written, this.capacity - this.count - written);

            while (this.writeIndex < wrapEnd) {
                this.buffer[this.writeIndex] = source[written];
                ++this.writeIndex;
                ++written;
            }

            this.count += written;
        }

        return written;
    }

    public void discardAll() {
        this.discard(this.getCount());
    }

    public byte peekByte() {
        // An empty buffer returns 0, the same as a stored zero byte, so check getCount() first
        // when the difference matters.
        if (this.count == 0) {
            return 0;
        } else {
            int readIndex = this.writeIndex - this.count;
            if (readIndex < 0) {
                readIndex += this.capacity;
            }

            return this.buffer[readIndex];
        }
    }

    public int read(byte[] destination) {
        return this.read(destination, destination.length);
    }

    /**
     * Copies the same bytes as peek, but each path lowers count by the bytes copied; writeIndex
     * does not change, so those slots become free for write.
     */
    public int read(byte[] destination, int length) {
        int copied;
        if (this.count <= this.writeIndex) {
            copied = 0;
            int start = this.writeIndex - this.count;
            int end = start + Math.min(this.count, length);

            for (int index = start; index < end; ++index) {
                destination[copied] = this.buffer[index];
                ++copied;
            }

            this.count -= copied;
        } else {
            copied = 0;
            int start = this.capacity - this.count + this.writeIndex;
            if (length <= this.capacity - start) {
                int index = start;

                for (int position = 0; position < length; ++position) {
                    destination[position] = this.buffer[index];
                    ++index;
                }

                this.count -= length;
                copied = length;
            } else {
                for (int index = start; index < this.capacity; ++index) {
                    destination[copied] = this.buffer[index];
                    ++copied;
                }

                // the remaining bytes wrap around to the start of the buffer
                int wrapEnd = Math.min(this.writeIndex, length - copied);

                for (int index = 0; index < wrapEnd; ++index) {
                    destination[copied] = this.buffer[index];
                    ++copied;
                }

                this.count -= copied;
            }
        }

        return copied;
    }

    public int getFreeSpace() {
        return this.capacity - this.count;
    }

    public void reset() {
        // The stored bytes are not cleared, only forgotten.
        this.writeIndex = 0;
        this.count = 0;
    }

    public byte readByte() {
        if (this.count == 0) {
            return 0;
        } else {
            int readIndex = this.writeIndex - this.count;
            if (readIndex < 0) {
                readIndex += this.capacity;
            }

            --this.count;
            return this.buffer[readIndex];
        }
    }
}
