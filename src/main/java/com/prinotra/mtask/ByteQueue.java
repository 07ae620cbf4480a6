package com.prinotra.mtask;

/**
 * A fixed-size byte FIFO shared by threads. write waits while the queue is full and read waits
 * until the bytes it asks for have arrived, so a read of no more than getBytesAvailable() bytes
 * returns at once.
 */
public class ByteQueue
{
	private final byte[] mBuffer;
	private int mHead = 0;		// index of the oldest byte
	private int mCount = 0;		// bytes held

	public ByteQueue(int capacity)
	{
		mBuffer = new byte[capacity];
	}

	public synchronized int getBytesAvailable()
	{
		return mCount;
	}

	public synchronized void write(byte[] buffer, int offset, int length) throws InterruptedException
	{
		for (int i = 0; i < length; i++)
		{
			while (mCount == mBuffer.length)
			{
				wait();
			}
			mBuffer[(mHead + mCount) % mBuffer.length] = buffer[offset + i];
			mCount++;
			notifyAll();
		}
	}

	public synchronized void read(byte[] buffer, int offset, int length) throws InterruptedException
	{
		for (int i = 0; i < length; i++)
		{
			while (mCount == 0)
			{
				wait();
			}
			buffer[offset + i] = mBuffer[mHead];
			mHead = (mHead + 1) % mBuffer.length;
			mCount--;
			notifyAll();
		}
	}
}
