/*
 * Connects analog-input operations to a Bluetooth DAQ device. Status and stopping go through an
 * optional scan thread: getStatus reads that thread's counters when one is present, and
 * stopBackground signals it, waits for it, then sends the stop command. Calibration coefficients
 * and the calibration date are read from the CAL region of EEPROM into byte buffers and decoded
 * field by field. Coefficient loading is skipped while a scan is active.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
class Ai_BthModule extends Ai_Module {

    private static final String TAG = "UL->" + Ai_BthModule.class.getSimpleName();

    static final int CAL_COEF_SIZE = 8; //offset and slope are floats, 4 bytes each
    private final static int CAL_DATE_SIZE = 6;

    //Message tags
    private final static byte CMD_AINSTOP = 0x13;

    protected Ai_BthScanThread mAInScanThread = null;
    protected ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

    Ai_BthModule(BthDaqDevice device) {
        super(device);
    }

    @Override
    BthDaqDevice daqDev() {
        return (BthDaqDevice) mDaqDevice;
    }

    @Override
    public Status getStatus() throws ULException {

        Status status = null;
        if (mAInScanThread != null) {
            //used by threaded method
            status = mAInScanThread.getStatus();
        } else {
            // With no scan thread, this reports idle and nothing transferred, and index -1 means
            // no sample has been written.
            status = new Status();
            status.currentStatus = 0;
            status.currentCount = 0;
            status.currentIndex = -1;
            status.errorInfo = ErrorInfo.NOERROR;

        }
        return status;
    }

    @Override
    void stopBackground() throws ULException {
        if (mAInScanThread != null) {
            mAInScanThread.terminateTransfer();

            // The thread checks the terminate flag only between device queries, so it may need
            // time to exit; the code waits up to 1000 ms, then interrupts the thread if it is
            // still alive.
            if (mAInScanThread.isAlive()) {
                ULLog.d(TAG, "Waiting for scan thread to die");
                try {
                    mAInScanThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mAInScanThread.isAlive()) {
                    ULLog.d(TAG, "Scan thread did not die!!!!");
                    mAInScanThread.interrupt();
                } else {
                    ULLog.d(TAG, "Scan thread died");
                }
            }
        }

        // The stop command is sent even when no thread exists, and the scan state is reset before
        // the error check, so a failed stop still leaves the module idle.
        ErrorInfo errInfo = ((BthDaqDevice)daqDev()).query_async(CMD_AINSTOP, null, null, null, 1000, (byte) 0);
        setScanState(0);
        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }

    @Override
    void loadAdcCoefficients() throws ULException{

        ULLog.d(TAG, "loadADCCoefficients<-----");

        // Skipped while scanning, so the coefficients a running scan uses are not replaced
        // mid-transfer.
        if (getScanState() == 0) {

            if (mCalCoefs == null) {
                mCalCoefs = new ArrayList<>();
            } else {
                mCalCoefs.clear();
            }

            // Each coefficient takes 8 bytes, so 4 coefficients read 32 bytes from the coefficient
            // start address.
            int size = getCalCoefCount() * CAL_COEF_SIZE;
            ByteBuffer bb = DaqDevice.createByteBuffer(size);

            ((BthDaqDevice)daqDev()).memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), bb, size);

            ((Buffer) bb).rewind();
            for (int i = 0; i < getCalCoefCount(); i++) {
                CalCoef calCoef = new CalCoef();
                calCoef.slope = bb.getFloat();
                calCoef.offset = bb.getFloat();
                mCalCoefs.add(calCoef);
            }
        }
        ULLog.d(TAG, "loadADCCoefficients----->");
    }

    @Override
    Date getCalDate() throws ULException{

        ByteBuffer bb = DaqDevice.createByteBuffer(CAL_DATE_SIZE);

        ((BthDaqDevice)daqDev()).memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalDateAddr(), bb, CAL_DATE_SIZE);

        ((Buffer) bb).rewind();

        //year is stored as an offset from 2000
        int year = bb.get() & 0xFF;
        year += 2000;
        int month = bb.get();
        int day = bb.get();

        int hour = bb.get();
        int min = bb.get();
        int sec = bb.get();

        if( !Utility.isCalDateValid(year, month, day, hour, min, sec) )
        {
            throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
        }

        // Date counts years from 1900 and months from 0: stored bytes 23, 5, 14 give year 2023 and
        // Date(123, 4, 14, ...), which is 14 May 2023.
        return new Date(year-1900, month-1, day, hour, min, sec);
    }
}
