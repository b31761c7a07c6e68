/*
 * Keeps a fixed-size in-memory byte buffer that one side fills with WriteData and the other drains
 * with ReadData. Two views share the same bytes. wBuffer_ is the writable view, and its position
 * marks the end of written data; rBuffer_ is a read-only view whose limit is moved to that
 * position after every write. Init must succeed first, because while bInitSuc_ is false every
 * method returns 0 or returns early. Reading never frees space; only Clear or ClearWrite rewinds
 * the write side, and all public methods lock on the instance.
 */
package com.quadarix.middleware.agent.cache;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 
 * @Package com.quadarix.middleware.agent.cache.SmallFileBuffer.java
 * @description  简单文件缓冲区，使用范围应该在小型文件
 * 
 */
public class SmallFileBuffer {

	private static final String TAG = "SmallFileBuffer";

	// 8MByte,TS的大小，采取缓存一个TS的大小
	public static final int DefaultCapacity = 8388608;

	// 设置容量
	int capacity_ = 0;

	// 是否初始化成功
	boolean bInitSuc_ = false;

	// 写缓冲
	ByteBuffer wBuffer_ = null;

	// 读缓冲
	ByteBuffer rBuffer_ = null;

	/**
	 * 构造函数
	 */
	public SmallFileBuffer() {
	}

	/**
	 * 初始化一个字节数组
	 * 
	 * @param array
	 * @return
	 */
	public synchronized boolean Init(byte[] array) {
		// Uses the whole array, so with start 0 the readable view begins empty.
		return Init(array, 0, array.length);
	}

	/**
	 * 使用一个字节数组初始化，这种初始化方式需要再指定数组的开始和长度
	 * 
	 * @param array
	 *            字节数组
	 * @param start
	 *            开始位置
	 * @param byteCount
	 *            长度
	 * @return
	 */
	public synchronized boolean Init(byte[] array, int start, int byteCount) {
		Log.i(TAG, this + ",Init -------- " + array.length);
		if (array.length > 0) {
			// capacity_ is the whole array length, not byteCount, and Clear later uses it as the
			// write limit, so after Clear writes may run past start + byteCount up to the end of
			// the array.
			capacity_ = array.length;
			wBuffer_ = ByteBuffer.wrap(array, start, byteCount);
			if (null != wBuffer_) {
				rBuffer_ = wBuffer_.asReadOnlyBuffer();
				// flip sets the read limit to the write position and rewinds to 0, so with start 0
				// nothing is readable, while with start 4 bytes 0 to 3 count as already readable.
				rBuffer_.flip();
				bInitSuc_ = true;
			}
		}
		Log.i(TAG, this + ",Init end -------- " + bInitSuc_);
		return bInitSuc_;
	}

	/**
	 * 这种初始化方式采用系统默认缓冲区大小进行初始化
	 * 
	 * @return
	 */
	public synchronized boolean Init() {
		return Init(DefaultCapacity);
	}

	/**
	 * 使用指定大小缓冲区进行初始化
	 * 
	 * @param capacity
	 *            文件缓冲区大小
	 * @return
	 */
	public synchronized boolean Init(int capacity) {
		Log.i(TAG, this + ",Init -------- " + capacity);
		// A zero or negative request falls back to DefaultCapacity, and 16 bytes are added next,
		// so Init(0) allocates 8388624 bytes and Capacity() reports that value.
		capacity_ = (capacity <= 0) ? DefaultCapacity : capacity;
		capacity_ += 16;
		wBuffer_ = ByteBuffer.allocate(capacity_);
		if (null != wBuffer_) {
			rBuffer_ = wBuffer_.asReadOnlyBuffer();
			// On a freshly allocated buffer the position is 0, so flip leaves the read view with
			// limit 0 and nothing is readable until the first write.
			rBuffer_.flip();
			bInitSuc_ = true;
		}
		Log.i(TAG, this + ",Init end -------- " + bInitSuc_);
		return bInitSuc_;
	}

	/**
	 * 注销对象
	 */
	public synchronized void UnInit() {
		// Dropping both views releases the storage; Init must be called again before the buffer
		// does anything.
		bInitSuc_ = false;
		capacity_ = 0;
		wBuffer_ = null;
		rBuffer_ = null;
	}

	/**
	 * 当前缓冲区大小
	 * 
	 * @return
	 */
	public synchronized int Capacity() {
		return !bInitSuc_ ? 0 : wBuffer_.capacity();
	}

	/**
	 * 获取缓冲区中的总读取的数据大小
	 * 
	 * @return
	 */
	public synchronized int DataSize() {
		// The read limit equals the write position, so this counts every byte written since the
		// last Clear, whether read or not.
		return !bInitSuc_ ? 0 : rBuffer_.limit();
	}

	/**
	 * 获取缓冲区中总可用数据大小
	 * 
	 * @return
	 */
	public synchronized int AvailableSize() {
		// Bytes written but not yet read.
		return !bInitSuc_ ? 0 : (rBuffer_.limit() - rBuffer_.position());
	}

	/**
	 * 获取缓冲区中可用空闲数据大小
	 * 
	 * @return
	 */
	public synchronized int FreeSize() {
		// Remaining write space; it does not grow as data is read, only after a clear of the write
		// side.
		return !bInitSuc_ ? 0 : (wBuffer_.limit() - wBuffer_.position());
	}

	/**
	 * 写入文件数据
	 * 
	 * @param buffer
	 *            取得数据的引用
	 * @param size
	 *            取得数据的大小
	 * @return 填充数据大小
	 */
	public synchronized int WriteData(byte[] buffer, int size) {

		int wSize = 0;

		if (!bInitSuc_) {
			Log.i(TAG, this + ",WriteData not bInitSuc_ then return=======>");
			return wSize;
		}

		// 获取空闲数据
		int freeSize = wBuffer_.limit() - wBuffer_.position();

		wSize = size;

		// Writes are clamped to the free space: with 10 bytes free and size 25, only the first 10
		// bytes of buffer are copied and 10 is returned, so the caller must resend the rest.
		if (wSize > freeSize) {
			wSize = freeSize;
		}

		if (wSize > 0) {
			wBuffer_.put(buffer, 0, wSize);
			// Publishing the new write position as the read limit is what makes the just-written
			// bytes visible to ReadData.
			rBuffer_.limit(wBuffer_.position());
		}

		Log.i(TAG, "WriteData end=======>" + wSize + "/" + wBuffer_.position()
				+ "/" + capacity_);
		return wSize;
	}

	/**
	 * 写入文件数据
	 * 
	 * @param buffer
	 *            取得数据的引用
	 * @param byteOffset
	 *            偏移量
	 * @param byteCount
	 *            取得数据的大小
	 * @return 填充数据大小
	 */
	public synchronized int WriteData(byte[] buffer, int byteOffset,
			int byteCount) {

		int wSize = 0;

		if (!bInitSuc_) {
			Log.i(TAG, this + ",WriteData not bInitSuc_ then return=======>");
			return wSize;
		}

		// 获取空闲大小
		int freeSize = wBuffer_.limit() - wBuffer_.position();

		wSize = byteCount;

		if (wSize > freeSize) {
			wSize = freeSize;
		}

		if (wSize > 0) {
			// Copies starting at byteOffset in the source; the clamp above limits only the count.
			wBuffer_.put(buffer, byteOffset, wSize);
			rBuffer_.limit(wBuffer_.position());
		}

		return wSize;
	}

	/**
	 * 读取数据
	 * 
	 * @param buffer
	 *            获取到的读取数据
	 * @param size
	 *            要读取的大小
	 * @return 读取到的大小
	 */
	public synchronized int ReadData(byte[] buffer, int size) {

		int rSize = 0;

		if (!bInitSuc_) {
			return rSize;
		}

		// 获取可用数据大小
		int dataSize = rBuffer_.limit() - rBuffer_.position();

		rSize = size;

		// Reads are clamped to unread data: with 6 bytes unread and size 20, 6 bytes land at the
		// start of buffer and 6 is returned; 0 means nothing is pending.
		if (rSize > dataSize) {
			rSize = dataSize;
		}

		if (rSize > 0) {
			rBuffer_.get(buffer, 0, rSize);
		}

		return rSize;
	}

	/**
	 * 读取数据
	 * 
	 * @param buffer
	 *            获取到的读取数据
	 * @param byteOffset
	 *                  数据偏移量 
	 * @param byteCount
	 *            要读取的大小
	 * @return 读取到的大小
	 */
	public synchronized int ReadData(byte[] buffer, int byteOffset,
			int byteCount) {
		int rSize = 0;

		if (!bInitSuc_) {
			return rSize;
		}

		// 获取可用数据大小
		int dataSize = rBuffer_.limit() - rBuffer_.position();

		rSize = byteCount;

		if (rSize > dataSize) {
			rSize = dataSize;
		}

		if (rSize > 0) {
			rBuffer_.get(buffer, byteOffset, rSize);
		}

		return rSize;
	}

	/**
	 * 重置位置大小
	 */
	public synchronized void Clear() {

		if (!bInitSuc_) {
			return;
		}

		// Rewinds both views together so the read limit stays equal to the write position, with
		// capacity_ as the write limit.
		wBuffer_.position(0).limit(capacity_);

		rBuffer_.position(0).limit(0);

		return;
	}

	/**
	 * 写缓冲，重置位置大小
	 */
	public synchronized void ClearWrite() {
		if (!bInitSuc_) {
			return;
		}
		// Only the write side is rewound; the read limit keeps its old value until the next write
		// moves it to the new, smaller write position.
		wBuffer_.position(0).limit(capacity_);
		return;
	}

	/**
	 * 读缓冲，重置位置大小
	 */
	public synchronized void ClearRead() {
		if (!bInitSuc_) {
			return;
		}
		// With limit 0 nothing is readable; the next write sets the limit again and reading
		// restarts at offset 0, so earlier bytes are returned again.
		rBuffer_.position(0).limit(0);
		return;
	}

	/**
	 * 设置读取标记
	 */
	public synchronized void MarkRead() {
		if (!bInitSuc_) {
			return;
		}
		rBuffer_.mark();
		return;
	}

	/**
	 * 重置读取标记
	 */
	public synchronized void ResetRead() {
		if (!bInitSuc_) {
			return;
		}
		// Buffer.reset throws InvalidMarkException if no mark is set, for example when MarkRead
		// was never called.
		rBuffer_.reset();
		return;
	}
}
