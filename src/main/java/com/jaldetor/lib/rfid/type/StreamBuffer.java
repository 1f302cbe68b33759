package com.jaldetor.lib.rfid.type;

/**
 * Class to be used as buffer for stream data input/output
 */
public class StreamBuffer {

	/** class name */
	private final String name;

	/** flag to show whether closed by user */
	private final boolean closed;

	/** storage for data */
        private byte buffer[] = null;
        
        /** capacity of byte array */
        private int capacity = 0;

	/** index to write byte */
	private int writeIndex = 0;

	/** byte size saved in buffer */
	private int size = 0;

	/**
	 * Constructor that assigns the class name as the name
	 *
	 * @param capacity size of buffer to create
	 */
	public StreamBuffer(int capacity) {
		// The buffer is fixed at the given capacity and never grows. Unread data always ends just
		// before writeIndex and may wrap past the end of the array.
		this.name = "StreamBuffer";
		this.closed = false;
		this.capacity = capacity;
		this.buffer = new byte[capacity];
	}

	/**
	 * Get the size of information saved in the buffer
	 *
	 * @return written size of byte array
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * Get {@code buffer.length} bytes of data from the buffer without area information update.
	 *
	 * @param save byte array to contain data read from the buffer
     *
     * @return written size of byte array
	 */
	public int peek(final byte[] save) {
		return this.peek(save, save.length);
	}

	/**
	 * Get {@code max} bytes of data from the buffer without area information update.<br>
	 * If the data is less than the size specified by parameter,<br>
	 * maximum as much as the data will be read.
	 *
	 * @param save byte array to contain data read from the buffer
	 * @param max max bytes to read from the buffer
         * 
         * @return written size of byte array
	 */
	public int peek(final byte[] save, int max) {
                // When size ≤ writeIndex the unread data is one contiguous run ending at
                // writeIndex. Otherwise it wraps, starting capacity - (size - writeIndex) bytes
                // in. For example, with capacity 10, writeIndex 3 and size 5, reading starts at 8,
                // takes 8–9 and then 0–2.
                if (this.size <= this.writeIndex) {
			int readIndex =this.writeIndex - this.size;
			int rest = Math.min(this.size, max) + readIndex;
			int index = 0;

			while (readIndex < rest) {
				save[index++] = this.buffer[readIndex++];
		}

                return index;
        } else {
			int readIndex =this.writeIndex - this.size + this.capacity;
            
			if (max <= this.capacity - readIndex) {
				for (int i = 0; i < max; i++) {
					save[i] = this.buffer[readIndex++];
                }
                
                return max;
            } else {
				int index = 0;

				while (readIndex < this.capacity) {
					save[index++] = this.buffer[readIndex++];
                }
                
                // Second run from the start of the array, capped by what was written there and by
                // what is still requested.
                int rest = Math.min(this.writeIndex, max - index);

				for (int i = 0; i < rest; i++) {
					save[index++] = this.buffer[i];
                }

                return index;
            }
        }
    }

	/**
	 * Discard the size of information from the buffer.<br>
	 * To be considered removed internally by that much.
	 *
	 * @param size size to discard
	 */
	public void discard(int size) {
		// Only the unread count changes. No bounds check is made, so discarding more than
		// getSize() makes the size negative.
		this.size -= size;
	}
        
    /**
     * Write 1byte data to the buffer.
     *
     * @param value a byte value
     * @return whether the data was written.
     */       
    public boolean write(byte value) {
		if (this.size < this.capacity) {
			// A lazy wrap: writeIndex may sit at capacity after a write and is only reset to 0 by
			// the next write.
			if (this.writeIndex >= this.capacity) {
                this.writeIndex = 0;
			}

			this.buffer[this.writeIndex] = value;

			this.writeIndex++;
			this.size++;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Write {@code buffer.length} bytes to the buffer.
	 *
	 * @param data Byte array to write to the buffer
     *
     * @return number of data written
	 */
	public int write(final byte[] data) {
		return this.write(data, data.length);
	}

	/**
	 * Write up to {@code max} bytes to the buffer, limited by the free space.
	 *
	 * @param data Byte array to write to the buffer
	 * @param max max bytes to write to the buffer
	 *
	 * @return number of data written
	 */
	public int write(final byte[] data, final int max) {
		int index = 0;

		// The free space may be split into the tail after writeIndex and the head before the
		// oldest unread byte.
		if (this.writeIndex > this.size) {
			if (max <= this.capacity - this.writeIndex) {
				for (int i = 0; i < max; i++) {
					this.buffer[this.writeIndex++] = data[index++];
				}

				this.size += index;
				return max;
			} else {
				while (this.writeIndex < this.capacity) {
					this.buffer[this.writeIndex++] = data[index++];
				}

				this.writeIndex = 0;

				// Writing after the wrap is capped by the remaining request and by free space less
				// what the tail already took.
				int rest = Math.min(max - index, this.capacity - this.size - index);

				while (this.writeIndex < rest) {
					this.buffer[this.writeIndex++] = data[index++];
				}

				this.size += index;

				return index;
			}
		} else {
			// In this branch the free space is contiguous from writeIndex.
			int rest = this.capacity - this.size + this.writeIndex;

			while ((this.writeIndex < rest) && (index != max)) {
				this.buffer[this.writeIndex++] = data[index++];
			}

			this.size += index;

			return index;
		}
	}

	/**
	 * Remove all data from the buffer and reset area information.
	 */
	public void clear() {
        // Leaves writeIndex where it is; reset() also sets it back to 0.
        this.discard(this.getSize());
	}

	/**
	 * Get 1byte data from the buffer without area information update.
	 *
	 * @return the data at the location specified by read area information
	 */
	public byte peekByte() {
		if (this.size == 0) {
			return 0;
		}

		// The oldest unread byte sits size positions before writeIndex, wrapping to the end of the
		// array when negative.
		int index = this.writeIndex - this.size;

		if (index < 0) {
			index = this.capacity + index;
		}

		return this.buffer[index];
	}

	/**
	 * Get {@code buffer.length} bytes of data from the buffer.
	 *
	 * @param save byte array to contain data read from the buffer
     *
     * @return written size of byte array
	 */
	public int read(final byte[] save) {
		return this.read(save, save.length);
	}

	/**
	 * Get {@code max} bytes of data from the buffer.<br>
	 * If the data is less than the size specified by parameter,<br>
	 * maximum as much as the data will be read
	 *
	 * @param save byte array to contain data read from the buffer
	 * @param max max bytes to read from the buffer
     *
     * @return written size of byte array
	 */
	public int read(final byte[] save, int max) {
        // Same layout as peek, but the bytes read are also removed from size.
        if (this.size <= this.writeIndex) {
			int readIndex = this.writeIndex - this.size;

			int rest = Math.min(this.size, max) + readIndex;

			int index = 0;

			while (readIndex < rest) {
				save[index++] = this.buffer[readIndex++];
			}

			this.size -= index;

			return index;
		} else {
			int readIndex = this.writeIndex - this.size + this.capacity;

			if (max <= this.capacity - readIndex) {
				for (int i = 0; i < max; i++) {
					save[i] = this.buffer[readIndex++];
                }

				this.size -= max;

				return max;
			} else {
				int index = 0;

				while (readIndex < this.capacity) {
					save[index++] = this.buffer[readIndex++];
                }

                int rest = Math.min(this.writeIndex, max - index);

				for (int i = 0; i < rest; i++) {
					save[index++] = this.buffer[i];
                }

				this.size -= index;

                return index;
            }
        }
	}

	/**
	 * Get free space in the buffer.
	 *
	 * @return free space of the buffer.
	 */
	public int getFreeSpace() {
		return this.capacity - this.size;
	}

	/**
	 * Reset buffer.
	 */
	public void reset() {
		this.writeIndex = 0;
		this.size = 0;
	}

	/**
	 * Get 1byte data from the buffer.
	 *
	 * @return the byte read from the buffer
	 */
	public byte readByte() {
		// An empty buffer returns 0, which cannot be told apart from a stored zero byte; check
		// getSize() first.
		if (this.size == 0) {
			return 0;
		}

		int index = this.writeIndex - this.size;

		if (index < 0) {
			index = this.capacity + index;
		}

		this.size--;

		return this.buffer[index];
	}
}
