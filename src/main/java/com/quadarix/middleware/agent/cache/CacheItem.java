/*
 * Holds one fixed-capacity byte block with a write position and a read position behind it. Writes
 * append at writePos_, and reads advance readPos_ up to writePos_ without wrapping, so a block
 * takes new data only after Reset. The array is allocated on the first PushData and dropped on
 * Reset, and every method locks the item.
 */
package com.quadarix.middleware.agent.cache;

public class CacheItem {
	final static String TAG = "CacheItem";

	static final int DefaultCapacity = 512 * 1024;// 512kByte;

	private byte[] buffer_ = null;
	private int capacity_ = 0;
	private int readPos_ = 0;
	private int writePos_ = 0;

	public CacheItem() {
		Reset(DefaultCapacity);
	}

	public CacheItem(int capacity) {
		Reset(capacity);
	}

	/**
	 * Dropping buffer_ frees the array; the next PushData allocates a fresh one of this capacity.
	 */
	synchronized public void Reset(int capacity) {
		this.capacity_ = capacity;
		this.readPos_ = 0;
		this.writePos_ = 0;
		this.buffer_ = null;
	}

	synchronized public void Reset() {
		Reset(this.capacity_);
	}

	/** 取得缓存容量 */
	synchronized public int Capacity() {
		return capacity_;
	}

	/** 取得缓存的可读数据大小 */
	synchronized public int Available() {
		return writePos_ - readPos_;
	}

	/** 取得缓存可写的空间大小 */
	synchronized public int FreeSize() {
		return capacity_ - writePos_;
	}

	/** 是否已满 */
	synchronized public boolean IsFull() {
		return (writePos_ > 0) && (capacity_ == writePos_);
	}

	/** 是否为空 */
	synchronized public boolean IsEmpty() {
		return (writePos_ == 0);
	}

	/** 数据是否被读完,只对已完成写入的块有效 */
	synchronized public boolean IsReadEnd() {
		// Requiring writePos_ > 0 keeps a never-written block from counting as read out.
		return (writePos_ > 0) && (readPos_ == writePos_);
	}

	/**
	 * 把数据推入缓存
	 * 
	 * @param buffer
	 *            待推入数据
	 * @param size
	 *            数据大小
	 * @return 被写入的数据大小
	 */
	synchronized public int PushData(byte[] buffer, int offset, int size) {
		if (buffer_ == null) { // 不要在构造函数中分配内存
			buffer_ = new byte[capacity_];
		}

		// Writes are clipped to the room left; with capacity 5120, writePos_ 5000 and size 300,
		// only 120 bytes are copied.
		int pushSize = size;
		if (pushSize > capacity_ - writePos_) {
			pushSize = capacity_ - writePos_;
		}

		if (pushSize > 0) {
			System.arraycopy(buffer, offset, buffer_, writePos_, pushSize);
			writePos_ += pushSize;
		}

		return pushSize;
	}

	/**
	 * 从缓存中取出数据
	 * 
	 * @param buffer
	 *            缓存数据
	 * @param size
	 *            数据大小
	 * @return 被读出的数据大小
	 */
	synchronized public int PopData(byte[] buffer, int offset, int size) {
		if (buffer_ == null) { // 不要在构造函数中分配内存
			return 0;
		}

		int popSize = size;
		if (popSize > writePos_ - readPos_) {
			popSize = writePos_ - readPos_;
		}

		if (popSize > 0) {
			System.arraycopy(buffer_, readPos_, buffer, offset, popSize);
			readPos_ += popSize;
		}

		return popSize;
	}

	/**
	 * 从缓存中取出数据,只提取,不删除.
	 * 
	 * @param buffer
	 *            缓存数据
	 * @param size
	 *            数据大小
	 * @return 被读出的数据大小
	 */
	synchronized public int CloneData(byte[] buffer, int offset, int size) {
		// Same as PopData but readPos_ is not advanced.
		if (buffer_ == null) { // 不要在构造函数中分配内存
			return 0;
		}

		int popSize = size;
		if (popSize > writePos_ - readPos_) {
			popSize = writePos_ - readPos_;
		}

		if (popSize > 0) {
			System.arraycopy(buffer_, readPos_, buffer, offset, popSize);
		}

		return popSize;
	}
}
