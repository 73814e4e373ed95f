package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * The scan thread for network devices.
 */
class Ai_NetScanThread extends Thread
{
	private static final String TAG = "UL->" + Ai_BthScanThread.class.getSimpleName();

	//Status definitions
	private static final byte STATUS_DATAOVERRUN = 0x04;

	//The DAQ device
	private NetDaqDevice mNetDaqDevice = null;
	private NetTcpDataSocket mScanDataSocket = null;

	//Scan parameters
	private int mChanCount;					//Number of channels
	private int mSamplePerChanCount;		//Number of samples per channel
	private int mSampleSize;				//Size of a single sample transfered from the device
	private int mSampleBitness;				//Number of bits of a sample
	private double mSampleRate;				//Overall sample rate
	private boolean mRecycle;
	private boolean mCalibrate;
	private EnumSet<AiScanOption> mScanOptions;
	private CalCoef[] mCalCoefs;
	private double[][] mDataBuffer;
	private AiUnit mUnit;

	//Scan state
	private boolean mReadyToTransfer = false;
	private volatile boolean mStartTransfer = false;
	private volatile boolean mTerminateTransfer = false;
	private int mTransferStatus;
	private ErrorInfo mErrorInfo;

	//Transfer information
	private int mCurrentWriteLocationChan;
	private int mCurrentWriteLocationSample;
	private int mTotalSamplePerChanTransfered;
	private int mCurrentIndex = -1;
	private TransferMode mTransferMode;
	private int mFullScale;


	Ai_NetScanThread(NetDaqDevice daqDevice)
	{
		super();

		mNetDaqDevice = daqDevice;
		mTransferStatus = 0;	//Idle
		mErrorInfo = ErrorInfo.NOERROR;
	}

	void setScanInfo(int chanCount, int samplePerChanCount, double scanRate, int sampleSize, int bitness,
					EnumSet<AiScanOption> scanOptions, CalCoef[] calCoefs, double[][] dataBuffer, AiUnit unit)
	{
		mChanCount = chanCount;
		mSamplePerChanCount = samplePerChanCount;
		mSampleSize = sampleSize;
		mSampleBitness = bitness;
		mScanOptions = scanOptions;
		mCalCoefs = calCoefs;
		mDataBuffer = dataBuffer;
		// Overall rate is the per-channel scan rate times the channel count; e.g. 4 channels at
		// 1000 Hz give 4000.
		mSampleRate = chanCount * scanRate;
		mUnit = unit;

		if (mScanOptions.contains(AiScanOption.CONTINUOUS))
			mRecycle = true;
		else
			mRecycle = false;

		if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA))
			mCalibrate = false;
		else
			mCalibrate = true;

		// Highest code for the bit width, used as the clamp ceiling for COUNTS; e.g. 16 bits give
		// 65535.
		mFullScale = (1 << mSampleBitness) - 1;
	}

	/**
	 * Returns true when the thread connected with device and ready to accept start command
	 *
	 * @return ready
	 */
	public boolean readyToTransfer()
	{
		return mReadyToTransfer;
	}

	/**
	 * Signal the thread to start to transfer data
	 */
	public void startTransfer()
	{
		mStartTransfer = true;
	}

	/**
	 * Signal the thread to stop transferring data and terminate.
	 */
	public void terminateTransfer()
	{
		// The flag is set before reading is stopped, so the loop sees it as soon as readData
		// returns.
		mTerminateTransfer = true;
		if (mScanDataSocket != null)
		{
			mScanDataSocket.stopReading();

			//If the scan data socket has not been released, close it
			mScanDataSocket.release();				
		}		
	}

	/**
	 * Connects the data socket, reports ready, waits for startTransfer, then reads until done or
	 * terminated. If connect fails it returns with status 0, readyToTransfer false and
	 * DATASOCKETCONNECTIONFAILED.
	 */
	@Override
	public void run()
	{
		ErrorInfo errorInfo = ErrorInfo.NOERROR;

		NetDiscoveryInfo discoveryInfo = mNetDaqDevice.getDiscoveryInfo();
		// Stays 1 if the connection timeout cannot be read.
		int connTimeout = 1;
		try
		{
			connTimeout = mNetDaqDevice.getConnectionTimeout();
		} catch (ULException e1)
		{
			e1.printStackTrace();
		}

		mScanDataSocket = new NetTcpDataSocket(mNetDaqDevice, discoveryInfo.ifcAddr, discoveryInfo.ipAddr,
				mNetDaqDevice.getDataInPort(), connTimeout);
		if (!mScanDataSocket.connect())
		{
			mErrorInfo = ErrorInfo.DATASOCKETCONNECTIONFAILED;
			return;
		}

		//Now the scan is ready (running)
		mTransferStatus = 1;
		mReadyToTransfer = true;

		// Holds at most 5120 two-byte samples per read.
		ByteBuffer rcvBuffer = DaqDevice.createByteBuffer(10240);

		//Initialize transfer related variables
		mCurrentWriteLocationChan = 0;
		mCurrentWriteLocationSample = 0;
		mTotalSamplePerChanTransfered = 0;
		mCurrentIndex = -1;

		boolean scanComplete = false;

		//Event handling
		Event_Module eventModule = mNetDaqDevice.getEventModule();
		EnumSet<DaqEventType> enabledEvents = null;
		final EnumSet<DaqEventType> interestedEventTypes = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
			DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR);
		int lastEventIter = 0;
		int nextEventIter = 0;
		int dataAvailableCount = 0;

		//Clear all historical data
		eventModule.resetCurrentEvent(interestedEventTypes);
		enabledEvents = eventModule.getEnabledEvents();

		//Setup initial value for the data available checking
		if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE))
		{
			// The first ON_DATA_AVAILABLE milestone is reached after this many samples per
			// channel.
			dataAvailableCount = ((Number) eventModule.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();

			//Starting condition
			nextEventIter = dataAvailableCount;
		}

		//Wait until the start transfer command has been set.
		while (mStartTransfer == false && mTerminateTransfer == false)
		{
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		//Adjust the socket timeout proportional to the rate
		int readSocketTimeout = 1000;
		// Adds one overall sample period in ms to the 1000 ms base; e.g. 4000 Hz adds 0 and 0.5 Hz
		// adds 2000.
		readSocketTimeout += (int)(1000.00/mSampleRate);
		mScanDataSocket.setSocketTimeout(readSocketTimeout);

		while (scanComplete == false && mTerminateTransfer == false)
		{
			//Read the channels first
			((Buffer) rcvBuffer).rewind();
			errorInfo = mScanDataSocket.readData(rcvBuffer);

			if (errorInfo == ErrorInfo.NOERROR && mTerminateTransfer == false)
			{
				int sampleCopied = 0;
				// The byte count received gives the sample count; an odd trailing byte is not
				// read.
				int sampleToBeCopied = rcvBuffer.position() / 2;

				((Buffer) rcvBuffer).rewind();

				while (sampleCopied<sampleToBeCopied)
				{
					// Masked to an unsigned 16-bit value, 0..65535.
					long rawValue = ((long) rcvBuffer.getShort()) & 0xFFFF;
					double sampleValue;

					// Raw codes are stored only when calibration is off and the unit is COUNTS.
					// Every other case applies slope and offset.
					if (mCalibrate == false && mUnit == AiUnit.COUNTS)
						sampleValue = rawValue;
					else
					{
						//Calibration
						sampleValue = mCalCoefs[mCurrentWriteLocationChan].slope * rawValue +
								mCalCoefs[mCurrentWriteLocationChan].offset;

						//bit could be floating point at this point. Round off first before typecasting it to integer
						if (mUnit == AiUnit.COUNTS)
						{
							// Adding 0.5 then truncating rounds; e.g. 65535.7 becomes 65536.2,
							// which clamps to 65535.
							sampleValue += 0.5;

							//The calibration could have caused sample value to drift out of the sample range.
							if (sampleValue > mFullScale)
								sampleValue = mFullScale;
							else if (sampleValue < 0)
								sampleValue = 0;
							sampleValue = (long)sampleValue;
						}
					}

					//Assign the sample value to the data buffer.
					mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = sampleValue;

					++sampleCopied;

					//The last channel's sample has been counted.
					if (mCurrentWriteLocationChan == mChanCount - 1)
					{
						// Samples arrive interleaved by channel; writing the last channel
						// completes one scan.
						mCurrentWriteLocationChan = 0;
						++mTotalSamplePerChanTransfered;
						// Index of the last fully written scan row.
						mCurrentIndex = mCurrentWriteLocationSample;

						//Check the sample count.
						if (mCurrentWriteLocationSample == mSamplePerChanCount - 1)
						{
							if (mRecycle == false) //The last sample
							{
								// A finite scan stops mid-batch and drops the rest of the batch.
								// Continuous mode wraps to row 0 and overwrites.
								scanComplete = true;
								break;
							}
							else
								mCurrentWriteLocationSample = 0;
						}
						else
							++mCurrentWriteLocationSample;
					}
					else
					{
						++mCurrentWriteLocationChan;
					}
				}

				//With this batch, do we hit a milestone?
				if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE))
				{
					if (isDataAvailable(mTotalSamplePerChanTransfered, lastEventIter, nextEventIter) == true)
					{
						lastEventIter = mTotalSamplePerChanTransfered;
						nextEventIter = mTotalSamplePerChanTransfered + dataAvailableCount;

						//Fire the event here since we hit the milestone
						eventModule.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE,
								lastEventIter&0x7FFFFFFF, ErrorInfo.NOERROR);
					}
				}
			}
			else
			{
				// A timeout alone does not end the scan. Only status -1 or the overrun bit does.
				if (errorInfo == ErrorInfo.NETTIMEOUT)
				{
					//Query the latest status from the status register
					int status = mNetDaqDevice.readStatus();
					ULLog.d(TAG, "Scan Status: " + status);
					if (status == -1 || ((status & STATUS_DATAOVERRUN) != 0))
					{
						//Device in error condition
						if (status == -1)
						{
							ULLog.d(TAG, "#### Unable to read scan status!!!");
							mErrorInfo = ErrorInfo.NETCONNECTIONFAILED;
						}
						else if ((status & STATUS_DATAOVERRUN) != 0)
						{
							ULLog.d(TAG, "#### overrun occured!!!");
							mErrorInfo = ErrorInfo.OVERRUN;
						}

						scanComplete = true;
					}
				}
				else
				{
					//Transfer Error
					if(mTerminateTransfer == false)
					{
						ULLog.d(TAG, "#### unknown error occured!!!");
						mErrorInfo = errorInfo;
					}
					// Any other read error ends the scan; it is logged only when not terminating.
					scanComplete = true;
				}
			}
		} //The end of the loop

		//The transfer has ended. Transfer no longer running.
		mTransferStatus = 0;

		//Fire the on error event
		if (mErrorInfo != ErrorInfo.NOERROR && enabledEvents.contains(DaqEventType.ON_INPUT_SCAN_ERROR))
		{
			eventModule.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR,
				(mTotalSamplePerChanTransfered&0x7FFFFFFF), mErrorInfo);
		}

		// Not fired when the loop exits through terminateTransfer without completing.
		if (enabledEvents.contains(DaqEventType.ON_END_OF_INPUT_SCAN) && scanComplete)
		{
			eventModule.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN,
				(mTotalSamplePerChanTransfered&0x7FFFFFFF), mErrorInfo);
		}

		//If the scan data socket has not been released, close it
		mScanDataSocket.release();
	}

	/**
	 * Milestone test on 31-bit counters with wrap. Example: last 100, next 200, current 250 is
	 * true. After a wrap, last 0x7FFFFF00, next 0x40, current 0x50 is also true.
	 */
	boolean isDataAvailable(int currentEventIter, int lastEventIter, int nextEventIter)
	{
		boolean dataAvailable = false;

		//Checks whether the transferred count has reached the next milestone,
		//taking wrap-around of the 31-bit counters into account.

		currentEventIter = currentEventIter&0x7FFFFFFF;
		lastEventIter = lastEventIter&0x7FFFFFFF;
		nextEventIter = nextEventIter&0x7FFFFFFF;

		if (currentEventIter == nextEventIter)
		{
			dataAvailable = true;
		}
		else if (currentEventIter > nextEventIter)
		{
			if (nextEventIter > lastEventIter)
			{
				dataAvailable = true;
			}
			else if (nextEventIter < lastEventIter)
			{
				if (currentEventIter < lastEventIter)
				{
					dataAvailable = true;
				}
			}
		}
		else
		{
			if (currentEventIter < lastEventIter && currentEventIter < nextEventIter)
			{
				if (nextEventIter>lastEventIter)
				{
					dataAvailable = true;
				}
			}
		}
		return dataAvailable;
	}

	Status getStatus()
	{
		Status status = new Status();
		status.currentStatus = mTransferStatus;
		status.currentIndex = mCurrentIndex;
		// Masked so the count stays non-negative after int overflow.
		status.currentCount = mTotalSamplePerChanTransfered&0x7FFFFFFF;
		status.errorInfo = mErrorInfo;

		return status;
	}
}
