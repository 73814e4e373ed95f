/*
 * Network-device analog input module: it reports scan status from the active scan thread, or an
 * idle default when none exists. It stops a background scan by signalling the thread, waiting up
 * to a second for it to end, then sending a stop command over the command socket and closing the
 * data socket. It also reads calibration coefficients and the calibration date from the device's
 * EEPROM calibration region. Coefficients are refreshed only while the scan state is idle.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Analog input class represent the analog input subsystem on a DAQ device.
 */
class Ai_NetModule extends Ai_Module
{
	private static final String TAG = "UL->" + Ai_NetModule.class.getSimpleName();
	/**
	 * The six bytes hold year, month, day, hours, minutes and seconds, in that order.
	 */
	protected static final int CAL_DATE_SIZE = 6;
	static final int CAL_COEF_SIZE = 8;

	private static final byte CMD_AINSTOP = 0x13;

	/**
	 * A null thread means no scan has been started, and getStatus then reports idle with count 0
	 * and index -1.
	 */
	protected Ai_NetScanThread mAInScanThread = null;
	protected ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

	Ai_NetModule(NetDaqDevice parent)
	{
		super(parent);
	}

	@Override
	NetDaqDevice daqDev()
	{
		return (NetDaqDevice)mDaqDevice;
	}

	@Override
	public Status getStatus() throws ULException
	{
		Status status = null;

		if (mAInScanThread != null)
			status = mAInScanThread.getStatus();
		else
		{
			//Idle
			status = new Status();
			status.currentStatus = 0;
			status.currentCount = 0;
			status.currentIndex = -1;
			status.errorInfo = ErrorInfo.NOERROR;
		}

		return status;
	}

	@Override
	void stopBackground() throws ULException
	{
		ULLog.d(TAG, "stopBackground<-----");

		ErrorInfo errorInfo = ErrorInfo.NOERROR;

		if (mAInScanThread != null)
		{
			mAInScanThread.terminateTransfer();

			if (mAInScanThread.isAlive())
			{
				ULLog.d(TAG, "Waiting for scan thread to die");
				try
				{
					mAInScanThread.join(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// If the thread outlives the one-second wait, the command socket is closed and the
				// thread interrupted, so the later isCmdSocketConnected check decides whether the
				// stop command is still sent.
				if (mAInScanThread.isAlive())
				{
					ULLog.d(TAG, "Scan thread did not die!!!!");
					daqDev().closeTcpCmdSocket(); //Abort sending stop command
					mAInScanThread.interrupt();
				}
				else
					ULLog.d(TAG, "Scan thread died");
			}
		}

		//Send the stop command to the device
		if (daqDev().isCmdSocketConnected())
		{
			ULLog.d(TAG, "Sending ain stop command");
			// A failure here is thrown only at the end, after the scan state has already been
			// reset to idle.
			errorInfo = daqDev().tcpQuery(CMD_AINSTOP, null, null, null);

			if (errorInfo == ErrorInfo.NOERROR)
			{
				boolean closeDataSocket = true;
				// The connection is checked up to five times, and the data socket is closed only
				// if every check still reports it connected.
				for (int index = 0; index < 5; ++index)
				{
					if (!daqDev().isDataSocketConnected())
					{
						closeDataSocket = false;
						break;
					}
				}

				if (closeDataSocket)
				{
					//Close the data socket
					daqDev().closeDataSocketFromDevice();

					//Poll the connection status
					for (int i = 0; i < 2; ++i)
					{
						if (daqDev().isDataSocketConnected() == false)
							break;
					}
				}
			}
		}

		//Set the scan state to be idle
		setScanState(0);

		ULLog.d(TAG, "stopBackground----->");

		//Error occurred
		if (errorInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errorInfo);
	}

	@Override
	void loadAdcCoefficients() throws ULException
	{
		ULLog.d(TAG, "loadADCCoefficients<-----");

		//Only while the scan is idle
		if (getScanState() == 0)
		{
			//Allocate space for the calibration coefficient array
			if (mCalCoefs == null)
				mCalCoefs = new ArrayList<CalCoef>();
			else
				mCalCoefs.clear();

			//Load the coefficients from device
			int bytesToAllocate  = 8 * getCalCoefCount();
			// Each coefficient takes 8 bytes, a float slope followed by a float offset, read in
			// that order below; for example, 4 coefficients need 32 bytes.
			ByteBuffer coefAsBytes = DaqDevice.createByteBuffer(bytesToAllocate);

			daqDev().memRead(	MemoryType.EEPROM, MemoryRegion.CAL,
								getCalCoefsStartAddr(), coefAsBytes, bytesToAllocate);

			((Buffer) coefAsBytes).rewind();

			//Store the coefficients into the local array
			for (int index = 0; index < getCalCoefCount(); ++index)
			{
				CalCoef calCoef = new CalCoef();
				calCoef.slope = coefAsBytes.getFloat();
				calCoef.offset = coefAsBytes.getFloat();
				mCalCoefs.add(calCoef);
			}
		}

		ULLog.d(TAG, "loadADCCoefficients----->");
	}

	@Override
	Date getCalDate() throws ULException
	{
		ByteBuffer calDateAsBytes = DaqDevice.createByteBuffer(CAL_DATE_SIZE);

		daqDev().memRead(	MemoryType.EEPROM,
							MemoryRegion.CAL,
							getCalDateAddr(),
							calDateAsBytes,
							CAL_DATE_SIZE);
		((Buffer) calDateAsBytes).rewind();

		// The year byte is masked to 0..255 as an offset from 2000, while the other fields are
		// read as signed bytes.
		int year = ((int)calDateAsBytes.get())&0xFF;
		int month = calDateAsBytes.get();
		int days = calDateAsBytes.get();
		int hours = calDateAsBytes.get();
		int minutes = calDateAsBytes.get();
		int seconds = calDateAsBytes.get();

		if (Utility.isCalDateValid(year+2000, month, days, hours, minutes, seconds) == false)
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
		// Date counts years from 1900 and months from zero, so year+100 equals (year+2000)-1900,
		// and month-1 converts the stored month.
		return new Date(year+100, month-1, days, hours, minutes, seconds);
	}
}
