/*
 * Streams analog-output samples to the device's bulk OUT endpoint through a pool of 32 reusable
 * USB requests. A setScanInfo overload picks the source: doubles that are calibrated or scaled
 * into clamped counts, or raw longs sent as-is. initializeTransfers fills and queues the first
 * batch. RequestCompletionRoutine then refills and requeues each finished request while more data
 * is needed and resubmission is still allowed. Every request shares one channel/sample read
 * cursor, so channels stay interleaved across requests. Stop or stopResubmitingRequests clears
 * mResubmit, after which completions only count down the pending total.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * AO-USB transfer class:
 */
class UsbTransferOut implements RequestCompletion {
	/**
	 * Upper bound for the request pool; the constructor allocates this many requests, and
	 * setMaxNumRequests accepts values from MIN_REQUEST_COUNT up to this.
	 */
	private final int MAX_REQUEST_COUNT = 32;
	private final int MIN_REQUEST_COUNT = 4;
	private UsbDaqDevice mUsbDaqDevice = null;
	
    /**
     * Source for the double path, indexed [channel][sample].
     */
    private double[][] mDataBuffer;
    private long[][] mDataBuffer_Long;

    private boolean mRecycle;
    private boolean mScaleData;
    private boolean mCalibrate;
    /**
     * Largest count the DAC accepts, (1 << bitness) - 1; 16 bits gives 65535. Converted values are
     * clamped to 0..mFullScale.
     */
    private int mFullScale;

    private int mSampleBitness;
    private int mChanCount;
    private int mSamplePerChanCount;
    private int mSampleSize;

    /**
     * Read cursor shared by every request: the next channel and sample to send, advanced
     * channel-first so samples go out interleaved.
     */
    private int mCurrentReadLocationSample;
    private int mCurrentReadLocationChan;
    private int mTotalSamplePerChanTransfered;
    private int mCurrentIndex;
    
    /**
     * Requests still to be queued beyond the initial batch; in recycle mode it stays at the pool
     * size, so requeueing continues until resubmission is turned off.
     */
    private int mNumOfRequestsNeeded; 
    private int mNumOfRequestsPending;
    
    private boolean mLongDataType = false;
    
    private int mStageSize;
    /**
     * Byte size of the final partial request in a finite scan; it equals mStageSize when the total
     * divides evenly.
     */
    private int mLastStageSize;
    
    private int mTransferStatus;
    private int mMaxNumRequests;
    private CalCoef[] mCalCoefs;
    private McUsbRequest[] mRequests = null;
    
    private boolean mRetrieveScanStatus;
    private boolean mResubmit;
    
    UsbTransferOut(UsbDaqDevice usbDaqDevice) {
    	mUsbDaqDevice = usbDaqDevice;
    	mRequests = new McUsbRequest[MAX_REQUEST_COUNT];
    	mTransferStatus = 0;
    	
        for (int i = 0 ; i < MAX_REQUEST_COUNT ; ++i) {
            // Each request is bound to the bulk OUT endpoint and tagged with this object, so
            // completions come back to RequestCompletionRoutine.
            mRequests[i] = new McUsbRequest();
            mRequests[i].initialize(mUsbDaqDevice.getUsbDeviceConnection(), mUsbDaqDevice.getBulkOutEndpoint());
            mRequests[i].setClientData(this);
            mRequests[i].setIndex(i);
        }
        
        mMaxNumRequests = MAX_REQUEST_COUNT;
        mLongDataType = false;
    }
    
    void setScanInfo(int chanCount, int samplePerChanCount, int sampleSize, int sampleBitness, 
    		EnumSet<AoScanOption> scanOptions, CalCoef[] calCoefs, AoUnit unit,
                     double[][] dataBuffer) {
    	ULLog.d("Xfer Out", "setScanInfo  <------");
    	mChanCount = chanCount;
        mSamplePerChanCount = samplePerChanCount;
        mSampleSize = sampleSize;
        mSampleBitness = sampleBitness;
        mCalCoefs = calCoefs;
        mDataBuffer = dataBuffer;
        mLongDataType = false;

        mRecycle = scanOptions.contains(AoScanOption.CONTINUOUS);
        mScaleData = (unit == AoUnit.VOLTS);
        mCalibrate = !scanOptions.contains(AoScanOption.NOCALIBRATEDATA);
        // Only the double path sets this, because only copyOutputData clamps.
        mFullScale = (1 << mSampleBitness) - 1;
        ULLog.d("Xfer Out", "setScanInfo  ------->");
    }

    void setScanInfo(int chanCount, int samplePerChanCount, int sampleSize, boolean recycle, long[][] dataBuffer) {
    	ULLog.d("Xfer Out", "setScanInfo  <------");
    	mChanCount = chanCount;
        mSamplePerChanCount = samplePerChanCount;
        mSampleSize = sampleSize;
        mDataBuffer_Long = dataBuffer;
        mLongDataType = true;

        mRecycle = recycle;
        mScaleData = false;
        mCalibrate = false;
        ULLog.d("Xfer Out", "setScanInfo  ------->");
    }

    /**
     * Must follow setScanInfo, because it sizes requests from the channel, sample and byte counts
     * stored there.
     */
    void initializeTransfers(int stageSize) {
    	ULLog.d("Xfer Out", "initializeTransfers  <------");
    	mStageSize = stageSize;
    	mCurrentReadLocationChan = 0;
        mCurrentReadLocationSample = 0;
        mTotalSamplePerChanTransfered = 0;
        mCurrentIndex = -1;
        mResubmit = true;
        mRetrieveScanStatus = true;
        mTransferStatus = 1;
        int numOfRequests;
        // A stage is capped at 16384 bytes, the size each request buffer is filled and queued
        // with.
        if (mStageSize > 16384) {
        	mStageSize = 16384;
        }
        mLastStageSize = mStageSize;
        // compute number of requests
        if (mRecycle) {
            numOfRequests = mMaxNumRequests;
            mNumOfRequestsNeeded = mMaxNumRequests;
        } else {
        	// Example: 2 channels x 1000 samples x 2 bytes = 4000 bytes with a 1024-byte stage
        	// gives 3 full requests plus a remainder of 928, so 4 requests, the last carrying 928
        	// bytes.
        	numOfRequests = mChanCount * mSamplePerChanCount * mSampleSize / mStageSize;
            if (mChanCount * mSamplePerChanCount * mSampleSize % mStageSize != 0) {
                ++numOfRequests; // partial requests possible
                mLastStageSize = (mChanCount * mSamplePerChanCount * mSampleSize % mStageSize);
            }
            // Only the pool size is queued now; the excess is counted in mNumOfRequestsNeeded and
            // filled later from completions.
            if (numOfRequests > mMaxNumRequests) {
                mNumOfRequestsNeeded = numOfRequests - mMaxNumRequests;
                numOfRequests = mMaxNumRequests;
            } else {
                mNumOfRequestsNeeded = 0;
            }
        }
        int acctualStageSize = mStageSize;
       
        synchronized (this) {      	       	
        	for (int i = 0; i < numOfRequests; i++) {
        		// The short last stage applies here only when the whole scan fits in the initial
        		// batch; otherwise the completion routine sends it.
        		if (mNumOfRequestsNeeded == 0) {
	           		if (i == numOfRequests - 1) {
	           			acctualStageSize = mLastStageSize;
	           		}
	           	}
        		
        		if(mLongDataType) {
            		copyOutputData_Long(mRequests[i], acctualStageSize);
            	} else {
            		copyOutputData(mRequests[i], acctualStageSize);
            	}
        		mRequests[i].queue(mRequests[i].getBuffer(), acctualStageSize);
        		++mNumOfRequestsPending;
            }    
        }
        ULLog.d("Xfer Out", "initializeTransfers  ------->");
    }
    
    /**
     * Converts stageSize / mSampleSize samples and writes each one into the request buffer as a
     * 2-byte short.
     */
    void copyOutputData(McUsbRequest request, int stageSize) {
    	long count = 0;
    	double data = 0.0;
    	int totalsample = stageSize / mSampleSize;
    	int count_samples = 0;
    	ByteBuffer buffer = request.getBuffer();
    	
    	if (mResubmit) {
    		// The buffer is rewound before filling so it is written from the start, and again
    		// afterwards so the queued transfer reads from position 0.
    		request.getBuffer().rewind();
    		// transfer data into output buffer
    		while (count_samples < totalsample) {
            	// convert and put data value in buffer
    			data = mDataBuffer[mCurrentReadLocationChan][mCurrentReadLocationSample];
    			if (mCalibrate || mScaleData) {
                    // The added .5 rounds to the nearest count for non-negative results before the
                    // cast truncates.
                    count = (long)(data * mCalCoefs[mCurrentReadLocationChan].slope
                            + mCalCoefs[mCurrentReadLocationChan].offset + .5);
                } else {
                    count = ((long)data);
                }

    			if(count > mFullScale){
    				count = mFullScale;
    			} else if(count < 0){
    				count = 0;
    			}
                
    			buffer.putShort((short)count);
    			++count_samples;
            
                // A full row (one sample for every channel) is done, so the per-channel count
                // rises and mCurrentIndex records the row just sent. With 2 channels the order is
                // (ch0,s0),(ch1,s0),(ch0,s1).
                if (mCurrentReadLocationChan == mChanCount - 1) {
	                mCurrentReadLocationChan = 0;
	                ++mTotalSamplePerChanTransfered;
	                mCurrentIndex = mCurrentReadLocationSample;
	                
	            	if (mCurrentReadLocationSample == (mSamplePerChanCount - 1)) {
	            		// Without recycle the cursor stays on the last sample instead of wrapping
	            		// back to sample 0.
	            		if(mRecycle) {
	            			mCurrentReadLocationSample = 0; // wrap
	            		}
	            	} else {
	            		++mCurrentReadLocationSample;
	            	}
                
                } else {
                	++mCurrentReadLocationChan;
                }
        	}
    		request.getBuffer().rewind();
        }
    }

    /**
     * Same cursor walk as copyOutputData, but values are written as raw shorts with no calibration
     * or clamping.
     */
    void copyOutputData_Long(McUsbRequest request, int stageSize) {
    	ByteBuffer buffer = request.getBuffer();
    	long data = 0;
    	int totalsample = stageSize / mSampleSize;
    	int count_samples = 0;

    	if (mResubmit) {
    		request.getBuffer().rewind();
    		// transfer data into output buffer
    		while (count_samples < totalsample) {
            	// put data value in buffer
    			data = mDataBuffer_Long[mCurrentReadLocationChan][mCurrentReadLocationSample];               
    			buffer.putShort((short)data);
    			++count_samples;
           
                if (mCurrentReadLocationChan == mChanCount - 1) {
	                mCurrentReadLocationChan = 0;
	                ++mTotalSamplePerChanTransfered;
	                mCurrentIndex = mCurrentReadLocationSample;
	                
	            	if (mCurrentReadLocationSample == (mSamplePerChanCount - 1)) {
	            		if(mRecycle) {
	            			mCurrentReadLocationSample = 0; // wrap
	            		}
	            	} else {
	            		++mCurrentReadLocationSample;
	            	}
                
                } else {
                	++mCurrentReadLocationChan;
                }
        	}
    		request.getBuffer().rewind();
        }
    }
    
	@Override
	public synchronized void RequestCompletionRoutine(McUsbRequest request) {
		mRetrieveScanStatus = false;
		
		if((mNumOfRequestsNeeded > 0) && mResubmit) {
			if(!mRecycle) {
				// Only a finite scan counts down. When the count reaches 0, this refill is the
				// last one and uses mLastStageSize.
				--mNumOfRequestsNeeded;
			}
			int numBytesTransfered = mStageSize;
			if (mNumOfRequestsNeeded == 0) {
        		numBytesTransfered = mLastStageSize;
        	}
			if(mLongDataType) {
        		copyOutputData_Long(request, numBytesTransfered);
        	} else {
        		copyOutputData(request, numBytesTransfered);
        	}
			
			request.queue(request.getBuffer(), numBytesTransfered); 										
		} else {
			// Requests that are not requeued are retired. The pending count falls to 0 once every
			// outstanding request has finished.
			--mNumOfRequestsPending;
			ULLog.d("Xfer Out",  "mNumOfRequestsPending = " + mNumOfRequestsPending);
		}
	}
    
	Status  getStatus(){
        Status status  = new Status();
        status.currentStatus = mTransferStatus;
        status.currentIndex = mCurrentIndex;
        // Masking the sign bit keeps the reported count non-negative after the int wraps.
        int count = (mTotalSamplePerChanTransfered & 0x7FFFFFFF);
        status.currentCount = count;
        return status;
	}
	
	void CancelAndCloseRequests() {
		ULLog.d("!!!!!",  "CancelAndCloseRequests");
		// Covers all 32 pooled requests, regardless of mMaxNumRequests.
		for(int i = 0; i < MAX_REQUEST_COUNT; i++) {
			mRequests[i].cancel();
			mRequests[i].close();
		}
	}
	
	synchronized void Stop() {
		ULLog.d("Xfer Out",  "Stop() --->");
		// Clearing mResubmit first makes later completions skip copying, so dropping the buffers
		// below leaves no further reads of them.
		mResubmit = false;
		
		mDataBuffer = null;
		mDataBuffer_Long = null; 
		
		mTransferStatus = 0;
		ULLog.d("Xfer Out",  "Stop() <---");
	}
	
	public int getTotalSamplePerChanTransfered() {
        return mTotalSamplePerChanTransfered;
    }
	
    public int getCurrentIndex() {
        return mCurrentIndex;
    }
    
    public int getNumberOfRequestsPending() {
        return mNumOfRequestsPending;
    }
    
    public void RetrieveScanStatus(boolean flag) {
    	mRetrieveScanStatus = flag;
    }
    
    public boolean RetrieveScanStatus() {
    	return mRetrieveScanStatus;
    }
    
    public void stopResubmitingRequests() {
    	mResubmit = false;
    }
        
    public boolean recycleMode() {
        return mRecycle;
    }
    
    /**
     * Accepted range is 4 to 32. The value takes effect the next time initializeTransfers is
     * called.
     */
    void setMaxNumRequests(int numRequest) throws ULException {
    	if ((numRequest < MIN_REQUEST_COUNT) || (numRequest > MAX_REQUEST_COUNT))
    		throw new ULException(this.mUsbDaqDevice.getAppContext(), ErrorInfo.BADARG);
    		        
        mMaxNumRequests = numRequest;
    }
    
    int getMaxNumRequests() {
        return mMaxNumRequests;
    }
}
