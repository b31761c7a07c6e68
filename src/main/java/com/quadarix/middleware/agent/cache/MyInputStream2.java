package com.quadarix.middleware.agent.cache;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Same design as MyInputStream, but backed by SmallFileBuffer. Observers receive the DataStatus
 * object itself.
 */
public class MyInputStream2 extends InputStream {
	private static final String TAG = "MyInputStream2";

	private Thread dataThread_ = null;
	private Thread timerThread_ = null;

	private volatile boolean isRunning_ = true;
	private volatile boolean isErr_ = false;

	public class DataStatus extends Observable {
		public double downSpeed_ = -1.0f;
		public double readSpeed_ = -1.0f;
		public boolean isDownEnd_ = false;
		public long numDown_ = 0;
		public long numReaded_ = 0;

		/**
		 * Observers get the whole status, so they can read both speeds and both totals.
		 */
		public void NotifyChange() {
			setChanged();
			notifyObservers(this);
		}
	};

	DataStatus dataStatus_ = new DataStatus();

	private int capacity_ = 0;
	private SmallFileBuffer localCache_ = new SmallFileBuffer();

	public InputStream netStream_ = null;

	public void Open(InputStream ins, int bufferSize) {
		netStream_ = ins;

		capacity_ = bufferSize + 16;
		localCache_.Init(capacity_);

		startDataThread();
	}

	public void AddObserver(Observer o) {
		dataStatus_.addObserver(o);
	}

	public void DelObserver(Observer o) {
		dataStatus_.deleteObserver(o);
	}

	@Override
	public void close() throws IOException {
		Log.i(TAG, this + "close");

		// Only the first close stops the threads. Both threads are joined before the buffer is
		// dropped.
		if (isRunning_) // 重复关闭没有意义
		{
			dataStatus_.deleteObservers();

			synchronized (this) {
				isRunning_ = false;
			}

			Log.i(TAG, this + "before stopDataThread");
			stopDataThread();

			localCache_ = null;
			Log.i(TAG, this + "after stopDataThread");
		}

		Log.i(TAG, this + "close end");
	}

	@Override
	public int available() throws IOException {
		synchronized (this) {
			if (isRunning_) {
				return localCache_.AvailableSize();
			} else {
				return 0;
			}
		}
	}

	/** 读取一个字节,无数据时等待,结束时返回-1 */
	@Override
	public int read() throws IOException {
		Log.i(TAG, "read()");

		byte[] b = new byte[2];
		// Waits while nothing is buffered, as 0 is a byte value. & 0xFF maps the byte to 0..255.
		int rlen = read(b, 0, 1);
		while (rlen == 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rlen = read(b, 0, 1);
		}
		if (rlen > 0) {
			rlen = b[0] & 0xFF;
		}
		return rlen;
	}

	@Override
	synchronized public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// Non-blocking. Returns 0 while the download is running with nothing ready. Returns -1
		// after close, or once the download has ended or failed and a second read also finds
		// nothing. Data starts at byteOffset.
		int ret = -1;
		if (isRunning_) {
			ret = localCache_.ReadData(buffer, byteOffset, byteCount);
			if (ret == 0) {
				if (isErr_ || dataStatus_.isDownEnd_) {
					ret = localCache_.ReadData(buffer, byteOffset, byteCount);
					if (ret == 0) {
						ret = -1;
					} else {
						dataStatus_.numReaded_ += ret;
					}
				}
			} else {
				dataStatus_.numReaded_ += ret;
			}
		}
		return ret;
	}

	public int cloneData(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		synchronized (this) {
			if (isRunning_) {
				// ReadData runs between MarkRead and ResetRead. The result is not added to
				// numReaded_.
				localCache_.MarkRead();
				int ret = localCache_.ReadData(buffer, byteOffset, byteCount);
				localCache_.ResetRead();

				return ret;
			} else {
				return 0;
			}
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		Log.i(TAG, "skip(byteCount[" + byteCount + "])");
		// Reads and drops up to byteCount of the buffered bytes without waiting, like read, and
		// returns their number.
		byte[] b = new byte[(int) Math.max(0, Math.min(byteCount, available()))];
		return Math.max(0, read(b, 0, b.length));
	}

	public long GetWritedSize() {
		return dataStatus_.numDown_;
	}

	public long GetReadedSize() {
		return dataStatus_.numReaded_;
	}

	public boolean IsReadEnd() {
		boolean ret = false;
		// After an error, reading ends once all downloaded bytes are read. Otherwise the download
		// must also have ended.
		if (isErr_) {
			if (dataStatus_.numDown_ == dataStatus_.numReaded_) {
				ret = true;
			}
		} else {
			if (dataStatus_.numDown_ == dataStatus_.numReaded_
					&& dataStatus_.isDownEnd_) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean IsDownEnd() {
		return dataStatus_.isDownEnd_;
	}

	private void startDataThread() {
		// 读数据线程
		dataThread_ = new Thread(new Runnable() {
			public void run() {
				dataThread_run();
			}
		}, "dataThread_run");
		dataThread_.start();

		// 速度计算线程
		timerThread_ = new Thread(new Runnable() {
			public void run() {
				timerThread_run();
			}
		}, "timerThead");
		timerThread_.start();
	}

	private void stopDataThread() {
		Log.i(TAG, this + "stopDataThread start");

		if (isRunning_) {
			isRunning_ = false;
		}

		if (timerThread_ != null) {
			try {
				timerThread_.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			timerThread_ = null;
		}

		if (dataThread_ != null) {
			try {
				dataThread_.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataThread_ = null;
		}

		Log.i(TAG, this + "stopDataThread end");
	}

	public void dataThread_run() {
		Log.i(TAG, this + "thread_run start");

		int bufferSize = 512 * 1024;
		// For small buffers the chunk is tied to capacity_. For example, Open with 1000 gives
		// capacity_ 1016 and a chunk of 1032.
		if (bufferSize > capacity_) {
			bufferSize = capacity_ + 16;
		}
		byte[] buffer = new byte[bufferSize];

		isErr_ = false;
		byte[] tmpt = new byte[0];
		while (!isErr_) {
			if (!isRunning_) // 已退出
			{
				break;
			}

			if (dataStatus_.isDownEnd_) {
				break;
			}

			try {
				Thread.sleep(1); // 作点让步,否则线程会独霸资源.
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				if (netStream_.read(tmpt) == -1) {
					dataStatus_.isDownEnd_ = true;
					Log.i(TAG, "thread_run ====> break0 : isReadEnd_ = true");
					break;
				}
			} catch (IOException e2) {
				Log.i(TAG, "thread_run ====> break0 : isErr_ = true");
				isErr_ = true;
				// 读错误了...,先退出吧.
				e2.printStackTrace();
				break;
			}

			if (!isRunning_) // 已退出
			{
				break;
			}

			if (dataStatus_.isDownEnd_) // 客户端可能主动read(-1)了.
			{
				break;
			}

			// A chunk never exceeds the free buffer space. Read bytes never free space, so once the
			// buffer is full the rest of the stream has no room and the download ends as failed.
			int free = localCache_.FreeSize();
			if (free == 0) {
				isErr_ = true;
				break;
			}

			int leftBytes = 0;
			try {
				leftBytes = netStream_.available();
			} catch (IOException e) {
				leftBytes = 0;
				e.printStackTrace();
			}

			// Chunk size is the smallest of bufferSize, the bytes the network reports and the free
			// buffer space.
			int recvBufferSize = bufferSize;
			if (recvBufferSize > leftBytes) // 有剩余
			{
				recvBufferSize = leftBytes;
			}

			if (recvBufferSize > free) // 不能超过剩余存储空间
			{
				recvBufferSize = free;
			}

			// Requests under 7 bytes are raised to 1 KB, within the free buffer space. With nothing
			// reported this read waits for data or returns -1 at the end, which a zero-length read
			// does not show on a network stream.
			if (recvBufferSize < 7) {
				recvBufferSize = Math.min(1 * 1024, free);
			}

			{
				try {
					int readed = netStream_.read(buffer, 0,
							recvBufferSize);

					if (readed > 0) {
						localCache_.WriteData(buffer, readed);
						dataStatus_.numDown_ += readed;
					} else if (readed < 0)
					{
						dataStatus_.isDownEnd_ = true;
						Log.i(TAG,
								"thread_run ====> break : isDownEnd_ = true");
					}
				} catch (IOException e) {
					Log.i(TAG, "thread_run ====> break : isErr_ = true");
					e.printStackTrace();
					isErr_ = true;

					break;
				}
			}
		} // while(!isErr_)

		Log.i(TAG, this + "thread_run  end : isErr[" + isErr_ + "],isRunning_["
				+ isRunning_ + "],isDownEnd_[" + dataStatus_.isDownEnd_ + "]");
	}

	public void timerThread_run() {
		Log.i(TAG, this + "timerThread_run start");

		long timerSleep = 500;
		long countTime = System.currentTimeMillis();
		long countDown = dataStatus_.numDown_;
		long countRead = dataStatus_.numReaded_;
		while (isRunning_) {
			// Stops once all downloaded data is read and the download has ended, or on close.
			if (IsReadEnd()) {
				if (IsDownEnd()) {
					break;
				}
			}

			try {
				Thread.sleep(timerSleep);
				long nowTime = System.currentTimeMillis();
				long downRange = dataStatus_.numDown_ - countDown;
				// KB/s averaged since the thread started. For example, 1048576 bytes after 2000 ms
				// gives 512.
				dataStatus_.downSpeed_ = (downRange * 1000)
						/ (nowTime - countTime) / (1024);

				long readRange = dataStatus_.numReaded_ - countRead;
				dataStatus_.readSpeed_ = (readRange * 1000)
						/ (nowTime - countTime) / (1024);

				dataStatus_.NotifyChange();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} // 单位:KByte
		Log.i(TAG, this + "timerThread_run end ====> downSpeed["
				+ dataStatus_.downSpeed_ + "],readSpeed["
				+ dataStatus_.readSpeed_ + "]");
	}
}
