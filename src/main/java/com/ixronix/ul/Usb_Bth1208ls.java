/*
 * Sets up the USB-BTH1208LS device: command codes, a 40 MHz clock, its analog, digital and counter
 * modules, the events it supports, and its memory regions. On connect it also records the radio
 * firmware version. It exposes battery voltage and the pairing code through device commands.
 * Auto-shutdown and charging are each one byte in the SETTINGS EEPROM region: 0 means disabled,
 * and any nonzero value means enabled.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * USB-BTH1208LS specific class:
 */
class Usb_Bth1208ls extends UsbDaqDevice
{
    private static final String TAG = "UL->" + Usb_Bth1208ls.class.getSimpleName();
    
	private static final byte CMD_RADIO_FIRMWARE_VER = 0x49;
	private static final byte CMD_BTH_PIN = 0x46;
	private static final byte CMD_BATTERY_VOLTAGE = 0x47;
	
	/**
	 * One-byte EEPROM slot holding the auto-shutdown delay; 0 means disabled.
	 */
	private static final byte POWER_SETTINGS_ADDR  = 0x0D;
	/**
	 * One-byte EEPROM slot holding the charging flag (1 enabled, 0 disabled).
	 */
	private static final byte CHARGE_SETTINGS_ADDR = 0x0E;
	
    private static final int MAX_PAIRING_CODE_LEN = 16;

    Usb_Bth1208ls(DaqDeviceDescriptor descriptor, Context context) {
    	super(descriptor, context);

        setCmd_BlinkLED(0x41);
        setCmd_ResetDev(0x42);
        setCmd_Status(0x44);
        setClockFreq(40.0e6d);
                
        setAiModule(new Ai_UsbBth1208ls(this));
        setAoModule(new Ao_UsbBth1208ls(this, 2));
        setDioModule(new Dio_UsbBth1208ls(this));
        setCioModule(new Cio_Usb1208hs(this, 1));

        setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE,
                DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR,
                DaqEventType.ON_OUTPUT_SCAN_ERROR, DaqEventType.ON_END_OF_OUTPUT_SCAN));

        setMultiCmdMem(true);

        addMemRegion(MemoryRegion.USER, 0x00L, 0x100L, MemAccessType.READ_WRITE);
        addMemRegion(MemoryRegion.CAL, 0x00L, 0x300L, MemAccessType.READ);
        addMemRegion(MemoryRegion.SETTINGS, 0x00L, 0x400L, MemAccessType.READ);
    }
	
	@Override
    public void connect() throws ULException {
        super.connect();
        // The radio version is queried only when the base connect succeeded, and it is stored
        // under the RADIO module.
        if (isConnected()) {
	        float ver = getRadioFirmwareVersion();
	        setFirmwareVersion(FirmwareModule.RADIO, ver);
        }
    }
	
	float getRadioFirmwareVersion() {
		float ver = 0f;
		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		// The query's returned status is not examined; the two bytes are read as they stand.
		super.query(CMD_RADIO_FIRMWARE_VER, 0, 0, buffer.array(), buffer.limit(), 1000);
		int fpgaVer = buffer.getShort() & 0xFFFF;
		
		try {			
			// version is BCD coded
			String hexString = Integer.toHexString(fpgaVer);
			fpgaVer = Integer.parseInt(hexString);
			ver = (float)((double)fpgaVer/100.0);
		} catch(Exception e) {
			ULLog.d(TAG, "Invalid radio firmware version!!!");
			e.printStackTrace();
		}
		return ver;
	}
	
	@Override
	double readBatteryVoltage() throws ULException {
		double voltage = 0.0;
		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = query(CMD_BATTERY_VOLTAGE, 0, 0, buffer.array(), buffer.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
		// The buffer is rewound so getShort reads from the first byte.
		buffer.rewind();
		voltage = buffer.getShort();
		
		// convert to volts
		voltage = (double) (voltage / 1000.0);
		return voltage;
	}
	
	@Override
	void setPairingCode(String paringCode) throws ULException {
	    // The length limit counts characters, not encoded bytes. An empty string passes and sends
	    // zero bytes.
	    if(paringCode == null || paringCode.length() > MAX_PAIRING_CODE_LEN) {
	        throw new ULException(getAppContext(), ErrorInfo.BADPAIRINGCODE);
	    }
	    
	    byte[] data = paringCode.getBytes();
	    ErrorInfo errInfo = send(CMD_BTH_PIN, 0, 0, data, data.length, 1000);
	    if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);

	}
	
	@Override
	String getPairingCode() throws ULException {
	    byte[] data = new byte[MAX_PAIRING_CODE_LEN];
	    ErrorInfo errInfo = query(CMD_BTH_PIN, 0, 0, data, data.length, 1000);
	    if (errInfo != ErrorInfo.NOERROR)
	        throw new ULException(getAppContext(), errInfo);

	    // The string is built from all 16 bytes, so a shorter code returns with trailing
	    // characters from the unfilled bytes.
	    return new String(data);
	}
	
	@Override
	public void enableAutoShutdown(AutoShutdownCriteria criteria, int delay) throws ULException {
	    checkConnection();
	     
	    // BLUETOOTH_CONNECTION_LOST is the only criterion accepted by this and the other
	    // auto-shutdown methods.
	    if (criteria != AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	    
	    // The delay must fit one unsigned byte. 0 is excluded because it is the value
	    // disableAutoShutdown stores.
	    if(delay < 1 || delay > 255) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	        
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    buffer.put((byte) delay);
	    
	    // After the single put, position() is 1, so exactly one byte is written.
	    memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, POWER_SETTINGS_ADDR, buffer, buffer.position());
	}

	@Override
	public void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException {
	    checkConnection();
	    if (criteria != AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	        
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    buffer.put((byte)0);
	    memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, POWER_SETTINGS_ADDR, buffer, buffer.position());
	}
	
	@Override
	boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException {
	    checkConnection();
	    boolean enabled = false;
	    if (criteria != AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, POWER_SETTINGS_ADDR, buffer, buffer.capacity());
	    // Any nonzero delay byte counts as enabled.
	    if(buffer.get(0) != 0) {
	        enabled = true;
	    }
	    
	    return enabled;
	}
	
	@Override
	int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException {
	    checkConnection();
	    
	    if (criteria != AutoShutdownCriteria.BLUETOOTH_CONNECTION_LOST) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, POWER_SETTINGS_ADDR, buffer, buffer.capacity());
	    // The mask reads the byte as unsigned, so a stored 200 returns 200 rather than -56. A
	    // disabled setting returns 0.
	    int delay = buffer.get(0) & 0xFF;
	    
	    return delay;
	}
	
	@Override
	void disableCharging(ChargingCriteria criteria) throws ULException {
	    checkConnection();
	    
	    // BLUETOOTH_CONNECTED is the only criterion accepted by this and the other charging
	    // methods.
	    if (criteria != ChargingCriteria.BLUETOOTH_CONNECTED) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	        
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    buffer.put((byte) 0);
	    memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, CHARGE_SETTINGS_ADDR, buffer, buffer.position());
	}
	
	@Override
	void enableCharging(ChargingCriteria criteria) throws ULException {
	    checkConnection();
	    
	    if (criteria != ChargingCriteria.BLUETOOTH_CONNECTED) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	        
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    buffer.put((byte)1);
	    memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, CHARGE_SETTINGS_ADDR, buffer, buffer.position());
	}

	@Override
	boolean isChargingEnabled(ChargingCriteria criteria) throws ULException {
	    checkConnection();
	    boolean enabled = false;
	    if(criteria != ChargingCriteria.BLUETOOTH_CONNECTED) {
	        throw new ULException(getAppContext(), ErrorInfo.BADARG);
	    }
	    ByteBuffer buffer = DaqDevice.createByteBuffer(1);
	    memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, CHARGE_SETTINGS_ADDR, buffer, buffer.capacity());
	    
	    // Any nonzero byte counts as enabled, not just the 1 that enableCharging writes.
	    if(buffer.get(0) != 0){
	        enabled = true;
	    }
	    
	    return enabled;
	}
}
