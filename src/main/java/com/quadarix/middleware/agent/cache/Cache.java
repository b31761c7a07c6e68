/*
 * Buffers bytes as a FIFO built from fixed-size CacheItem blocks that move between two queues.
 * initData splits the capacity into blocks and puts them all on freeList_. PushData fills the head
 * of freeList_ and moves a block to readyList_ once it is full or flushed. PopData drains
 * readyList_ in order and returns each block that has been read to its end, reset, to the tail of
 * freeList_.
 */
package com.quadarix.middleware.agent.cache;

import java.util.LinkedList;

public class Cache {
	final static String TAG = "Cache";

	// 队列，先进先出.
	LinkedList<CacheItem> freeList_ = new LinkedList<CacheItem>(); // 空闲队列
	LinkedList<CacheItem> readyList_ = new LinkedList<CacheItem>(); // 非空队列

	// 缓存总容量
	private int capacity_ = 0;
	/**
	 * Number of blocks built by initData. It stays 0 for a cache made with the no-argument
	 * constructor until Reset runs, so IsFull is false while there are no blocks.
	 */
	private int fixItemCount_ = 0;

	// /大缓存
	final static public int DefaultCapacity = 8192 * 1024;// 8M;
	// /最小下载量
	final static public int DefaultFirstItemCapacity = 5 * 1024;
	// /缺省下载量
	final static public int DefaultItemCapacity = 10 * 1024;
	
	public Cache() {
	}

	public Cache(int Capacity) {
		Reset(Capacity);
	}

	/**
	 * Capacities below DefaultFirstItemCapacity are raised to it, so a cache holds at least one
	 * 5120-byte block; Reset() on a default-constructed cache, where capacity_ is 0, ends up at
	 * 5120.
	 */
	synchronized public void Reset(int Capacity) {

		if (Capacity < DefaultFirstItemCapacity) {
			this.capacity_ = DefaultFirstItemCapacity;
		} else {
			this.capacity_ = Capacity;
		}

		initData();
	}

	synchronized public void Reset() {
		Reset(this.capacity_);
	}

	/**
	 * The first block gets 5120 bytes and each later one 10240, with the last block taking what
	 * remains; the 8 MB default gives 5120, then 818 blocks of 10240, then 7168, for 820 blocks.
	 */
	private void initData() {
		freeList_.clear();
		readyList_.clear();

		int itemCapacity = 0;
		for (int curCapacity = this.capacity_; curCapacity > 0;) {
			if (curCapacity == this.capacity_) {
				itemCapacity = DefaultFirstItemCapacity;
			} else {
				itemCapacity = DefaultItemCapacity;
			}

			if (itemCapacity > curCapacity) {
				itemCapacity = curCapacity;
			}

			CacheItem item = new CacheItem(itemCapacity);

			freeList_.add(item);

			curCapacity -= itemCapacity;
		}

		this.fixItemCount_ = freeList_.size();
	}

	/** 重置空闲数据 */
	public void ResetFreeData() {
		int size = freeList_.size();
		for (int i = 0; i < size; i++) {
			CacheItem item = freeList_.get(i);

			item.Reset();
		}
	}

	/** 重置可读数据 */
	public void ResetReadyData() {

		int size = readyList_.size();
		for (int i = 0; i < size; i++) {
			CacheItem item = readyList_.get(i);
			item.Reset();
		}
	}

	/** 取得缓存容量 */
	synchronized public int Capacity() {
		return capacity_;
	}

	/** 取得缓存的可读数据大小 */
	synchronized public int Available() {
		// Only ready blocks count, so bytes in a partly written head of freeList_ stay unreadable
		// until that block fills or is flushed.
		int ret = 0;
		for (int i = 0, size = readyList_.size(); i < size; i++) {
			CacheItem item = readyList_.get(i);
			ret += item.Available();
		}

		return ret;
	}

	/** 取得缓存可写的空间大小 */
	synchronized public int FreeSize() {
		int ret = 0;
		for (int i = 0, size = freeList_.size(); i < size; i++) {
			CacheItem item = freeList_.get(i);
			ret += item.FreeSize();
		}

		return ret;
	}

	/** 是否已满 */
	synchronized public boolean IsFull() {
		// True once every block has moved to readyList_.
		return (fixItemCount_ > 0) && (freeList_.size() == 0);
	}

	/** 是否为空 */
	synchronized public boolean IsEmpty() {
		return readyList_.size() == 0;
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
	synchronized public int PushData(byte[] buffer, int size) {
		// A positive size fills free blocks from the head, reading buffer at offset size -
		// pushSize. For example, 12000 bytes put 5120 into the first block, which moves to
		// readyList_, and 6880 into the next, which stays free. A size of zero or less writes
		// nothing, flushes a non-empty head block and returns 0.
		int pushSize = size;

		if (pushSize > 0) {
			while (pushSize > 0 && !freeList_.isEmpty()) {
				CacheItem item = freeList_.getFirst();

				int itemWriteDataSize = item.PushData(buffer, size - pushSize,
						pushSize);

				pushSize -= itemWriteDataSize;
				if (item.IsFull()) {
					readyList_.add(item);
					freeList_.removeFirst();
				}
			}
		} else { // <=0
			if (!freeList_.isEmpty()) {
				CacheItem item = freeList_.getFirst();

				if (!item.IsEmpty()) {
					readyList_.add(item);
					freeList_.removeFirst();
				}
			}
		}

		return size - pushSize;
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
	synchronized public int PopData(byte[] buffer, int size) {
		return PopData(buffer, 0, size);
	}

	/** 从缓存中取出数据,写入buffer的offset处 */
	synchronized public int PopData(byte[] buffer, int offset, int size) {
		int popSize = size;

		while (popSize > 0 && !readyList_.isEmpty()) {
			CacheItem item = readyList_.getFirst();

			popSize -= item.PopData(buffer, offset + size - popSize, popSize);

			// A block read to its end is reset, which drops its array, and is queued on freeList_
			// for reuse.
			if (item.IsReadEnd()) {
				item.Reset();

				freeList_.add(item);
				readyList_.removeFirst();
			}
		}

		return size - popSize; // 已读出数据的大小
	}

	/**
	 * 从缓存中取出数据,只提取,不删除,反复提取数据
	 * 
	 * @param buffer
	 *            缓存数据
	 * @param size
	 *            数据大小
	 * @return 被读出的数据大小
	 */
	synchronized public int CloneData(byte[] buffer, int size) {
		return CloneData(buffer, 0, size);
	}

	/** 从缓存中取出数据,写入buffer的offset处,只提取,不删除 */
	synchronized public int CloneData(byte[] buffer, int offset, int size) {
		int popSize = size;

		// Read positions are left unchanged, so repeated calls return the same bytes.
		int numReadyChunk = readyList_.size();
		for (int i = 0; i < numReadyChunk; ++i) {
			CacheItem item = readyList_.get(i);

			int cloneSize = item.CloneData(buffer, offset + size - popSize, popSize);
			popSize -= cloneSize;

			if (popSize <= 0) {
				break;
			}
		}

		return size - popSize; // 已读出数据的大小
	}
}
