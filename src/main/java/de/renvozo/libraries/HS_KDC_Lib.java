/*
 * Connects to a bonded Bluetooth scanner whose name starts with "KDC", sends it text commands and
 * turns its byte replies into messages for the caller's Handler. Public methods only append
 * commands to a queue. CommandThread drains that queue one command at a time, and sends the next
 * only after HandleInputData has seen a reply and cleared commandIsActive, or after a timeout.
 * Connection events and received bytes arrive in myMessageHandler, which feeds each byte to
 * HandleInputData. That parser works by byte position and handles both streamed barcode records
 * and short command replies; some replies queue further commands, as in the synchronize chain.
 * Nearly all state is static, so every instance shares one connection, one queue and one parse
 * state.
 */
package de.renvozo.libraries;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

public class HS_KDC_Lib 
{
	private static final String TAG = "HS_KDC_Lib";
	/**
	 * Codes sent as Message.what to the caller's Handler. arg1 and arg2 are -1, except for
	 * MESSAGE_BARCODE_AVAILABLE, which carries the byte count in arg1 and the byte array in obj.
	 * MESSAGE_BARCODE_AVAILABLE is also the internal message from SendBarcodeData to
	 * myMessageHandler.
	 */
	public static final int MESSAGE_NO_BLUETOOTH_AVAILABLE=200;
	public static final int MESSAGE_NO_PAIRED_DEVICE      =201;
	public static final int MESSAGE_DEVICE_NOT_CONNECTED  =202;
	public static final int MESSAGE_SCANNER_INIT_COMPLETE =203;
	public static final int MESSAGE_UNABLE_TO_CONNECT     =204;
	public static final int MESSAGE_CONNECTION_LOST       =205;
	public static final int MESSAGE_BARCODE_AVAILABLE     =206;
	public static final int MESSAGE_ALARM                 =207;
	public static final int MESSAGE_ACTIVE_SCAN_OK        =208;
	public static final int MESSAGE_INIT_COMPLETE         =209;
	
	/**
	 * Sent to the caller after a battery reply has updated BatteryValue and BatteryTimestamp.
	 */
	public static final int MESSAGE_BATTERY_DISPLAY       =108;
	
	/**
	 * commandIsActive is true from the moment a command is written until HandleInputData sees its
	 * reply or the command thread gives up waiting; while it is true no further queued command is
	 * sent.
	 */
	private static boolean      commandIsActive,
	                            initIsRunning=false,
	                            bIsCommandDone,
	                            bIsSLEDConnected = false,
	                            iswedge;
	/**
	 * writePtr is the index in RxBuffer of the next received byte and drives the whole parse in
	 * HandleInputData; state and oldState are only saved and restored by InitialVariables.
	 */
	private static int          state,
	                            oldState,
	                            total,
	                            writePtr;
	private static String       ScannerAddress,
	                            displayMessage;
	private static AES          mAES;
	/**
	 * Read by InitialVariables and by the barcode branch of myMessageHandler, which skips the
	 * battery query while it is set.
	 */
	private static boolean      bIsSynchronizeOn = false;
	/**
	 * Set by CopyFWVersion from the firmware string. bIsKDC300 selects BarcodeType300 and the
	 * 6-bit type mask, and bIsTwoBytesCount makes DetermineBarcodeLength read a two-byte length.
	 */
	public  static boolean      bIsKDC300 = false;
	public  static boolean      bIsTwoBytesCount = false;
	public static boolean       debug;
	public static boolean       AttachQuantity;
	private static boolean      bIsGPSSupported = false,
	                            processing_active,
	                            EraseMemory,
	                            AttachType,
	                            AttachTimestamp,
	                            AttachSerialNumber,
	                            LockUnlock,
	                            SyncNonCompliant = true;
	
	/**
	 * volatile because callers write it while loops on the command thread and the wake-up thread
	 * read it; setting it ends both loops.
	 */
	private static volatile boolean stopCommandThread = false;
	
	/**
	 * DataDelimiter and RecordDelimiter select the separator bytes appended by GetDataDelimiter
	 * and GetRecordDelimiter. rbuffer_offset and bbuffer_offset are the read and write cursors
	 * into RxBuffer and BarcodeBuffer while a record is converted.
	 */
	private static int          LongNumbers,
								LongNumbersEx,
								DataDelimiter,
								RecordDelimiter,
								StringLength,
								storedBarcodeCount,
								barcode_length,
								rbuffer_offset,
								bbuffer_offset,
								BarcodeType;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static, so every instance shares one connection; shutdownAndExit nulls it so that the next
	 * connectToKDC builds a new one.
	 */
	private static BluetoothChatService mChatService;
	private static BluetoothDevice      connectedDevice;
	/**
	 * Receives connection events and raw reads from mChatService, plus the internal barcode
	 * message.
	 */
	private myMessageHandler            mHandler;
	/**
	 * RxBuffer holds the bytes of the current reply at positions 0..writePtr, and barcode collects
	 * the text of a wedge record. BarcodeBuffer holds the record forwarded to the caller; the
	 * wedge path replaces it with a new array.
	 */
	private static byte[]       RxBuffer = new byte[4096],
								barcode  = new byte[65535],
	                            BarcodeBuffer = new byte[4096],
	                            StringData = new byte[256],
	                            displayBuf = new byte[256];
	/**
	 * SerialNumber is replaced by StringData when a serial-number reply arrives, so both names
	 * then refer to the same array.
	 */
	public static byte[]        SerialNumber = new byte[15],
	                            FWVersion  = new byte[15],
	                            MACAddress = new byte[15],
	                            BTVersion  = new byte[15],
	                            FWBuild    = new byte[15],
	                            DateTime   = new byte[10];
	
	/**
	 * Passed as arg1 along with BarcodeBuffer; in the wedge path it is the byte length of
	 * "barcode<TAB>timestamp".
	 */
	private static int          BarcodeBufferSize;
	/**
	 * Created lazily by StartCommandThread and set back to null by the thread itself when it
	 * stops.
	 */
	private static CommandThread _command_thread;
	/**
	 * lastCommand is the command the command thread wrote most recently; HandleInputData uses it
	 * to decide what a reply means and what to queue next.
	 */
	private static String       lastCommand = "",
	                            barcodeString = "",
	                            barcodeTimestamp = "";
	/**
	 * wedgeMode is true while a record that began with 0x03 is being read; lesefehler marks a
	 * failed checksum so that the record is not forwarded.
	 */
	private static boolean      wedgeMode,
	                            lesefehler;
	
	/**
	 * Last battery reading and when it was taken; BatteryTimestamp stays null until the first
	 * reply, which forces a query on the next barcode.
	 */
	public static int           BatteryValue = 100;
	public static Date          BatteryTimestamp;
	
	/**
	 * minimum number of seconds between two battery queries
	 */
	public static int           kdcBatteryTime = 60;
	/**
	 * checksum is the running sum of the signed record bytes after the 0x03. wedgeLength,
	 * barcodeLength and barcodeType are read from the record header, and barcodePtr is the fill
	 * index of barcode.
	 */
	private static int          checksum,
								wedgeLength,
								barcodePtr,
								barcodeLength,
	                            barcodeType;
	/**
	 * kdcSerialnumber is filled from the scanner's reply to "M"; s2DeviceName is the local adapter
	 * name as read before renaming.
	 */
	public static String        kdcSerialnumber = "",
								s2DeviceName = "";
	
	/**
	 * Barcode-types
	 */
	public static String BarcodeTypeName[]={"EAN 13","EAN 8","UPCA","UPCE","Code 39",
														"ITF-14","Code 128","I2of5","CodaBar",
														  "UCC/EAN-128","Code 93","Code 35","Unknown",
														  "Unknown","Bookland EAN","Unknown"};
	
	// KDC300 Barcode Encoded Number
	public static String BarcodeType300[]={"Code 32","Trioptic","Korea Post","Aus. Post","British Post",
															 "Canada Post","EAN-8","UPC-E","UCC/EAN-128","Japan Post",
															 "KIX Post","Planet Code","OCR","Postnet",
															 "China Post","Micro PDF417","TLC 39","PosiCode","Codabar",
															 "Code 39","UPC-A","EAN-13","I2of5","IATA","MSI",
															 "Code 11","Code 93","Code 128","Code 49","Matrix2of5",
															 "Plessey","Code 16K","Codablock F","PDF417","QR/Micro QR",
															 "Telepen","VeriCode","Data Matrix","MaxiCode",
															 "EAN/UCC","RSS","Aztec Code","No Read","HanXin Code",
															 "Unknown"};
	/**
	 * Local adapter name this device should carry: getDeviceName(), an underscore, then
	 * getDeviceSerial().
	 */
	private String wantedDeviceName;
	private Context  appContext = null;
	private Handler  callerHandler = null;
	private Set<BluetoothDevice> pairedDevices = null;
	private String bluetoothMacAddress = "";
	
	/**
	 * Sets the export defaults (timestamp attached, tab between fields, no record delimiter),
	 * brings up the adapter, renames it and starts connecting. myMessageHandler uses Handler's
	 * no-argument constructor, which binds it to the calling thread's Looper, so this must run on
	 * a thread that has one; all replies are then processed on that thread.
	 */
	public HS_KDC_Lib(Handler h, Context ctx, boolean debugflag)
	{
		debug = debugflag;
		appContext = ctx;
		callerHandler = h;
		
		AttachType = false;
		AttachTimestamp = true;
		AttachSerialNumber = false;
		DataDelimiter = 1;
		RecordDelimiter = 0;
		EraseMemory = true;
		initIsRunning = true;
		mHandler = new myMessageHandler ();
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the caller only gets MESSAGE_NO_BLUETOOTH_AVAILABLE and no connection
		// is attempted.
		if (mBluetoothAdapter == null)
		{
			callerHandler.obtainMessage(MESSAGE_NO_BLUETOOTH_AVAILABLE, -1, -1).sendToTarget();
			return;
		}
		else
		{
			if (!mBluetoothAdapter.isEnabled())
			{
				mBluetoothAdapter.enable();
				// enable() only starts switching on: wait for it before the paired devices are read
				for (int i = 0; i < 50 && !mBluetoothAdapter.isEnabled(); i++) Sleep(100);
			}
		}
		
		// Versuche Bluethooth MAC-Adress zu ermitteln
		bluetoothMacAddress = mBluetoothAdapter.getAddress();
		
		// For manufacturer "ABC", model "X1" and serial "123" the wanted name is "ABC_X1_123".
		wantedDeviceName = getDeviceName()+"_"+getDeviceSerial();
    	
		s2DeviceName = mBluetoothAdapter.getName();
		// setName is only called when the current name differs, so a restart on the same device
		// leaves the name alone.
		if(!s2DeviceName.equals(wantedDeviceName))
		{
			mBluetoothAdapter.setName(wantedDeviceName);
		}

		// trying to connect
		connectToKDC();
	}

	/**
 	 * returns the serial number of this device
 	 * @return	device serial number
 	 */
	public String getDeviceSerial()
	{
		// from my Utils-Lib
		return MyUtils.getDeviceSerial();
	}
	
	/**
 	 * returns the device Manufacturer and Modelnumber
 	 * @return	Manufacturer and Device Modelnumber
 	 */
	public static String getDeviceName()
	{
		// Only the manufacturer is upper-cased, so a model that already begins with it is used
		// alone. For manufacturer "abc" and model "ABC Pad 7" the result is "ABC_Pad_7". For model
		// "Pad 7" it is built as "ABC" + "_" + model and also ends as "ABC_Pad_7" once spaces
		// become underscores.
		String Manufacturer = Build.MANUFACTURER.toUpperCase();
		String Model = Build.MODEL;
		  
		if (Model.startsWith(Manufacturer))
		{
	  		Manufacturer = Model;
		}
		else
		{
	  		Manufacturer = Manufacturer+"_"+Model;
	   	}
		return Manufacturer.replace(" ", "_");
	}
	
	/**
	 * retrieve the actual BluetoothMacAddress
	 * @return	MacAddress
	 */
	public String getBluetoothMacAddress()
	{
		return bluetoothMacAddress;
	}
	
	//*####### connect or reconnect to KDC Scanner
	public void connectToKDC()
	{
		// On the first call the scanner is looked up among the bonded devices; later calls reuse
		// the existing service and the device chosen before, and only ask it to connect again.
		if(mChatService == null)
		{
			pairedDevices = mBluetoothAdapter.getBondedDevices();
			
			if(pairedDevices.size() > 0)
			{
				// Every bonded device whose name starts with "KDC" overwrites ScannerAddress, so
				// with several such devices the last one in the set's iteration order wins.
				for(BluetoothDevice device : pairedDevices)
				{
					if (device.getName().startsWith("KDC"))
					{
						ScannerAddress = device.getAddress();
					}
				}
			}
			
			if(ScannerAddress == null)
			{
				// no paired Scanner found!
				callerHandler.obtainMessage(MESSAGE_NO_PAIRED_DEVICE, -1, -1).sendToTarget();
			}
			else
			{
				// now we have our MAC-Address, that we want to connect to...
				connectedDevice = mBluetoothAdapter.getRemoteDevice(ScannerAddress);
			}
			
			// If connectedDevice was never set because no scanner was found, the caller receives
			// MESSAGE_NO_PAIRED_DEVICE followed by MESSAGE_DEVICE_NOT_CONNECTED.
			if(connectedDevice == null)
			{
				MyUtils.myLog("ONCREATE", "connectedDevice ist NULL!!!!");
				
				callerHandler.obtainMessage(MESSAGE_DEVICE_NOT_CONNECTED, -1, -1).sendToTarget();
				return;
			}

			MyUtils.myLog("ONCREATE", "connectedDevice="+connectedDevice);
		
			// now create the bluetooth-Connection
			mChatService = new BluetoothChatService(mHandler, debug);
			
			mChatService.connect(connectedDevice);
		}
		else
		{
			// check status
			mChatService.getState();
			
			mChatService.connect(connectedDevice);
		}
	}
	
	public void shutdownAndExit()
	{
		// Stops the command and wake-up loops, and the command thread clears _command_thread when
		// it sees the flag. StartCommandThread clears the flag again, so later commands start a
		// fresh thread.
		stopCommandThread = true;
		if(mChatService != null)
		{
			MyUtils.myLog("stopAllAndExit", "stopping mChatService");
			
			// then stop all Connections
			mChatService.stop();
			mChatService = null;
		}
	}

	/**
	 * Sends "W" every 100 ms on a separate thread while commandIsActive stays true, and queues cmd
	 * behind it. Because commandIsActive is set first, the command thread holds cmd until a reply
	 * clears the flag or its wait limit of about 3.3 s cancels it; clearing the flag also ends the
	 * "W" loop.
	 */
	private void wakeupAndDoCommand(String cmd)
	{
		commandIsActive = true;
		Thread background	= new Thread(new Runnable() 
		{
			public void run() 
			{
				while (commandIsActive && !stopCommandThread) 
				{
					writeData("W", 1);
					Sleep(100);
				}
			}
		});
		
		background.start();
		StartCommandThread(255, cmd);
	}

	public void beginActiveMode()
	{
		wakeupAndDoCommand("GNS0");
	}

	public void endActiveMode()
	{
		wakeupAndDoCommand("GNS1");
	}

	public void scanbuttonPressed()
	{
		wakeupAndDoCommand("D");
	}

	/**
	 * Each LED, beep and display call only queues a command, which is sent when the command thread
	 * reaches it and no earlier command is still waiting for a reply.
	 */
	public void green_LED_on()
	{
		MyUtils.myLog("green_LED", "on...");
		StartCommandThread(255, "GML1#");
	}

	public void green_LED_off()
	{
		MyUtils.myLog("green_LED", "off...");
		StartCommandThread(255, "GML0#");
	}

	public void red_LED_on()
	{
		MyUtils.myLog("red_LED", "on...");
		StartCommandThread(255, "GML3#");
	}

	public void red_LED_off()
	{
		MyUtils.myLog("red_LED", "off...");
		StartCommandThread(255, "GML2#");
	}

	public void both_LED_on()
	{
		MyUtils.myLog("both_LED", "on...");
		StartCommandThread(255, "GML5#");
	}

	public void both_LED_off()
	{
		MyUtils.myLog("both_LED", "off...");
		StartCommandThread(255, "GML4#");
	}

	public void displayMessage(String msg)
	{
		MyUtils.myLog("displayMessage", msg);
		// The text is sent as given, followed by a carriage return.
		StartCommandThread(255, "GMT" + msg + '\r');
	}

	public void clearScreen()
	{
		MyUtils.myLog("clearScreen", "clear");
		StartCommandThread(255, "GMC0");
	}

	public void lockScanButton()
	{
		MyUtils.myLog("lockScanButton", "Locking Scanbutton...");
		StartCommandThread(255, "GNS0");
	}

	public void error_beep()
	{
		MyUtils.myLog("error_beep", "Scanner beeping...");
		StartCommandThread(255, "GMB0");
	}

	public void success_beep()
	{
		MyUtils.myLog("success_beep", "Scanner beeping...");
		StartCommandThread(255, "GMB1");
	}

	public void unLockScanButton()
	{
		MyUtils.myLog("unLockScanButton", "Unlocking Scanbutton...");
		StartCommandThread(255, "GNS1");
	}
	
	public void myGetKDCBattery()
	{
		// The 4-byte battery reply is parsed in HandleInputData when lastCommand is "B".
		StartCommandThread(1, "B");
	}

	/**
	 * Blocks the calling thread for time milliseconds by waiting on this object's monitor, and
	 * interruptions are swallowed. The loop waits again for the remaining time because wait can
	 * return early. When called on the handler thread it also holds up message processing.
	 */
	private void Sleep(int time)
	{
		long stop = System.currentTimeMillis() + time;
		while (System.currentTimeMillis() < stop)
		{
			synchronized (this)
			{
				try
				{
					this.wait(stop - System.currentTimeMillis());
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Sends the string's bytes in the platform default charset; nothing is sent while there is no
	 * connection service.
	 */
	private void writeData(String msg, int datalen)
	{
		byte buffer[] = msg.getBytes();
		if (mChatService != null)
		{
			mChatService.write(buffer);
		}
	}

	/**
	 * Appends CMD to the command thread's circular queue, starting the thread first if none is
	 * running. The append happens under cmdArray's lock, which the thread also takes when it
	 * rewinds both pointers to zero, so the rewind cannot interleave with an append. isCommand is
	 * stored alongside the command in stateArray.
	 */
	private void StartCommandThread(int isCommand, String CMD)
	{
		stopCommandThread = false;
		if (_command_thread == null)
		{
			_command_thread = new CommandThread();
			MyUtils.myLog("StartCommandThread","_command_tread erzeugt.");
			_command_thread.wPtr = 0;
			_command_thread.rPtr = 0;
			_command_thread.start();
			Sleep(300); // 300ms
		}
		MyUtils.myLog("StartCommandThread","Command: "+CMD);
		synchronized (_command_thread.cmdArray)
		{
			_command_thread.cmdArray[_command_thread.wPtr] = CMD;
			_command_thread.stateArray[_command_thread.wPtr] = isCommand;
			_command_thread.wPtr++;
		}
	}

	/**
	 * Reads len bytes of RxBuffer from ptr as an unsigned big-endian number: bytes 0x01 0x02 with
	 * len 2 give 0x0102 = 258. With len 4, a leading byte of 0x80 or more yields a negative int.
	 */
	private int MakeInteger(int ptr, int len)
	{
		int result = 0;
		int value;

		for (int i = 0; i < len; i++)
		{
			value = uByteToInt(RxBuffer[i + ptr]);
			result += (value << (8 * (len - i - 1)));
			MyUtils.myLog("Makeinteger", "Value: " + Integer.toString(i + ptr));
		}

		return result;
	}

	private void GetDataDelimiter()
	{
		// Values 1 to 4 give tab, space, comma or semicolon; any other value appends nothing.
		switch (DataDelimiter)
		{
			case 1:
				// ascii 9
				// tab
				BarcodeBuffer[bbuffer_offset++] = '\t';
				break;
			case 2:
				// ascii 32
				// space
				BarcodeBuffer[bbuffer_offset++] = ' ';
				break;
			case 3:
				// ascii 44
				// comma
				BarcodeBuffer[bbuffer_offset++] = ',';
				break;
			case 4:
				// semicollon
				BarcodeBuffer[bbuffer_offset++] = ';';
				break;
		}
	}
	
	/**
	 * get TimeStamp from KDC
	 * 
	 * @param idx
	 * @return Formated Time
	 */
    @SuppressLint("DefaultLocale") private String GetBarcodeTimeStamp(int idx)
	{
		int year,month,day,hour,mins,secs;
		int dateVal,timeVal;
		String Datetime = "";
		
		// The four bytes at idx form two big-endian words. The date word holds the year offset
		// from 2000 in bits 15–10, the month in bits 9–6, the day in bits 5–1, and in bit 0 a flag
		// that adds 12 to the hour. The time word holds hour, minute and second in bits 15–12,
		// 11–6 and 5–0. A time word of 0x3A45 with the flag set gives 15:41:05.
		dateVal = MakeInteger(idx,2);
		timeVal = MakeInteger(idx+2,2);
		
		month = (dateVal & 0x3c0)>>6;
		day   = (dateVal & 0x3e)>>1;
		hour  = (timeVal & 0xf000)>>12;
		if ((dateVal&1)!=0) { hour+=12; }
		mins  = (timeVal & 0xfc0 )>> 6;
		secs  = (timeVal & 0x3f);
		year  = ((dateVal & 0xfc00)>>10)+2000;
		
		// Laid out as year:month:day/hour:minute:second, with every field after the year padded to
		// two digits.
		Datetime = String.format("%d:%02d:%02d/%02d:%02d:%02d",year,month,day,hour,mins,secs);
		
		return Datetime;
	}

	private void GetRecordDelimiter()
	{
		// ascii 10
		// new line
		// ascii 13
		// carriage return
		// tab
		// cr/nl
		switch (RecordDelimiter)
		{
			case 1:
				BarcodeBuffer[bbuffer_offset++] = '\n';
				break;
			case 2:
				BarcodeBuffer[bbuffer_offset++] = '\r';
				break;
			case 3:
				BarcodeBuffer[bbuffer_offset++] = '\t';
				break;
			case 4:
				BarcodeBuffer[bbuffer_offset++] = '\r';
				BarcodeBuffer[bbuffer_offset++] = '\n';
				break;
		}
	}

	private int mod(int x, int y)
	{
		// Java's % keeps the sign of x, so a negative remainder is shifted up: mod(-3, 256) = 253.
		// The wedge checksum sums signed bytes and can be negative, which is why it is reduced
		// here.
		int result = x % y;
		return result < 0? result + y : result;
	}

	private void SynchronizeRecordByRecord(int noofrecord)
	{
		MyUtils.myLog("SynchronizeRecordByRecord", "starting...");
		MyUtils.myLog("SynchronizeRecordByRecord", "noofrecord: " + noofrecord);

		// Queues one request per stored record, numbered from 0 in hex, so record 26 becomes
		// "p1a#", and then queues "GS0". The replies arrive as wedge records, one at a time
		// because the queue waits for each. The GS0 acknowledgement later causes "E" to be queued.
		bIsSynchronizeOn = true;
		for (int i = 0; i < noofrecord; i++)
		{
			// generate the index
			String number = "p" + Integer.toHexString(i) + "#";
			MyUtils.myLog("SynchronizeRecordByRecord", "command: " + number);
			StartCommandThread(20, number);
		}

		bIsSynchronizeOn = false;

		MyUtils.myLog("SynchronizeRecordByRecord", "finished.");

		StartCommandThread(255, "GS0");
	}

	/**
	 * rerieve data from scanner
	 */
	public void NormalSynchronize()
	{
		// The chain continues in HandleInputData. The "N" reply stores the record count, the "GS1"
		// acknowledgement queues the per-record requests, the "GS0" acknowledgement queues "E",
		// and the "E" acknowledgement sends MESSAGE_INIT_COMPLETE. Commands go out one at a time,
		// so the count is known before GS1 is answered.
		initIsRunning = true;

		MyUtils.myLog("NormalSynchronize", "starting...");

		StartCommandThread(255, "W");
		StartCommandThread(1, "N");
		StartCommandThread(255, "GS1");
	}

	private void SendBarcodeData()
	{
		MyUtils.myLog("SendBarcodeData", "Starting...");

		// Posts to the internal handler rather than to the caller, so the forwarding and the
		// battery check run on mHandler's thread.
		mHandler.obtainMessage(MESSAGE_BARCODE_AVAILABLE, BarcodeBufferSize, -1, BarcodeBuffer).sendToTarget();
	}

	private void mySyncClock()
	{
		MyUtils.myLog("mySyncClock", "Syncing Time...");

		String command = "C";

		// get the current date and time.
		final Calendar c = Calendar.getInstance();

		// Each field follows "C" as a raw byte value: year minus 2000, month 1–12 (Calendar months
		// start at 0), day, hour 0–23, minute and second. Each value below 128 becomes one ASCII
		// character.
		DateTime[0] = (byte) (c.get(Calendar.YEAR) - 2000);
		DateTime[1] = (byte) (c.get(Calendar.MONTH) + 1);
		DateTime[2] = (byte) c.get(Calendar.DAY_OF_MONTH);
		DateTime[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		DateTime[4] = (byte) c.get(Calendar.MINUTE);
		DateTime[5] = (byte) c.get(Calendar.SECOND);

		for (int i = 0; i < 6; i++)
		{
			command += EncodingUtils.getAsciiString(new byte[]
			{ DateTime[i] });
		}

		StartCommandThread(255, command);
	}

	private void CopySerialNumber()
	{
		int i;

		// Copies the first ten bytes of the last string reply and ends them with a zero at index
		// 10; trim() then strips that zero along with any spaces.
		for (i = 0; i < 10; i++)
		{
			SerialNumber[i] = StringData[i];
		}

		SerialNumber[i] = 0;

		kdcSerialnumber = new String(SerialNumber).trim();
	}

	private void CopyFWVersion()
	{
		int i;

		MyUtils.myLog("CopyFWVersion", "CopyFWVersion");

		for (i = 0; i < 10; i++)
		{
			FWVersion[i] = StringData[i];
			MyUtils.myLog("CopyFWVersion", "Stringdata[" + i + "]:"+StringData[i]);
		}
		FWVersion[i] = 0;

		// The flags are recomputed from fixed positions in the firmware string. A '3' at byte 5
		// marks a KDC300, and '2' followed by '5' marks GPS support. A '4' marks an attached sled
		// and, with a '2' at byte 6, also the KDC300 protocol. LockUnlock is set here but not
		// cleared by this method.
		bIsKDC300 = false;
		bIsTwoBytesCount = false;
		if (FWVersion[5] == 0x33)//KDC300
		{
			MyUtils.myLog("CopyFWVersion", "KDC300 erkannt!");
			bIsKDC300 = true;
			bIsTwoBytesCount = true;
		}
		bIsGPSSupported = false;
		if (FWVersion[5] == 0x32 && FWVersion[6] == 0x35)//KDC250=GPS
		{
			bIsGPSSupported = true;
		}
		bIsSLEDConnected = false;
		if (FWVersion[5] == 0x34)
		{
			bIsSLEDConnected = true;
			if(FWVersion[6] == 0x32)
			{
				bIsKDC300 = true;
				bIsTwoBytesCount = true;
			}
		}
		if (FWVersion[8] == 0x48 || FWVersion[8] == 0x4a) // LockUnlock
		{
			LockUnlock = true;
		}
		if (FWVersion[8] == 0x43 && FWVersion[9] == 0x4a)
		{
			LockUnlock = true;
		}
	}

	private void InitialVariables()
	{
		MyUtils.myLog("InitialVariables", "Start...");

		// After a wedge record the saved state is restored, otherwise the state returns to 0;
		// writePtr goes back to 0 so that the next byte starts a new reply.
		if (iswedge)
		{
			state = oldState;
		}
		else
		{
			state = 0;
		}
		iswedge = false;
		writePtr = 0;
		bIsCommandDone = true;
		if (!bIsSynchronizeOn)
		{
			processing_active = false;
		}

		MyUtils.myLog("InitialVariables", "done.");
	}

	private void GetNumbersEx()
	{
		// Two big-endian 4-byte values from the start of RxBuffer.
		LongNumbers = MakeInteger(0, 4);
		LongNumbersEx = MakeInteger(4, 4);

		InitialVariables();
	}

	private void GetNumbers()
	{
		LongNumbers = MakeInteger(0, 4);
		
		MyUtils.myLog("GetNumbers", "Value:" + LongNumbers);

		InitialVariables();
	}

	private void GetString()
	{
		int count = 0;
		// Copies the bytes received so far. In the serial-number reply writePtr is 10, so bytes
		// 0–9 are taken and the 0x40 terminator is left out. StringData is zero-terminated, and
		// StringLength does not count the terminator.
		for (int i = 0; i < writePtr; i++)
		{
			StringData[count] = RxBuffer[i];

			MyUtils.myLog("Getstrings", "Value: " + Integer.toString(i));
			count++;
		}
		StringData[count] = 0;
		
		StringLength = count;
	}

	private void DetermineBarcodeLength()
	{
		// The count includes framing: a one-byte count of 18 gives 13 data bytes, and a two-byte
		// count of 20 also gives 13. Either way rbuffer_offset moves past the count.
		if(!bIsTwoBytesCount)
		{
			barcode_length = MakeInteger(rbuffer_offset, 1) - 5;
			// one more chars
			rbuffer_offset++;
		}
		else
		{
			barcode_length = MakeInteger(rbuffer_offset, 2) - 7;
			// readjust offset
			rbuffer_offset += 2;
		}
		
		MyUtils.myLog("DetermineBarcodeLength", "Value: " + barcode_length);
	}

	/**
	 * get the correct barcode type for KDC300 or other Models
	 * @see		BarcodeTypeName
	 * @see		BarcodeType300
	 */
	private void DetermineBarcodeType()
	{
		MyUtils.myLog("DetermineBarcodeType", "Value: " + rbuffer_offset);
		// KDC300 types use the low 6 bits as an index into BarcodeType300; others use the low 5
		// bits as an index into BarcodeTypeName, with 20 and 21 folded onto 10 and 11.
		if(bIsKDC300)
		{
			BarcodeType = RxBuffer[rbuffer_offset++] & 0x3f;
		}
		else
		{
			BarcodeType = RxBuffer[rbuffer_offset++] & 0x1f;
	
			if (BarcodeType == 20 || BarcodeType == 21)
			{
				BarcodeType -= 10;
			}
		}
	}

	private void GetBarcodeData()
	{
		MyUtils.myLog("GetBarcodeData", "Value: " + barcode_length);

		// Copies barcode_length bytes from the read cursor to the write cursor, advancing both.
		for (int i = 0; i < barcode_length; i++)
		{
			MyUtils.myLog("GetBarcodeData", "rbuffer_offset: " + rbuffer_offset);
			BarcodeBuffer[bbuffer_offset++] = RxBuffer[rbuffer_offset++];
		}
	}

	public void SynchronizeMSRData()
	{
		byte mode;

		MyUtils.myLog("SynchronizeMSRData", "rbuffer_offset: " + rbuffer_offset);

		// The first byte after the length is a mode byte. 0xFE marks data that is passed to
		// mAES.DecryptData together with the current fill length, and its return value becomes the
		// new length.
		mode = RxBuffer[rbuffer_offset++];

		GetBarcodeData();
		
		BarcodeBuffer[bbuffer_offset] = 0;

		if (mode == (byte) 0xFE)
		{
			bbuffer_offset = mAES.DecryptData(bbuffer_offset, BarcodeBuffer);
		}

		GetRecordDelimiter();
		SendBarcodeData();
		InitialVariables();
	}

	private void GetSerialNumber(boolean attach)
	{
		if (attach)
		{
			// Ten serial bytes are copied; the delimiter is added only when AttachSerialNumber is
			// set, which in SynchronizeData is the same flag that is passed as attach.
			for (int i = 0; i < 10; i++)
			{
				BarcodeBuffer[bbuffer_offset++] = SerialNumber[i];
			}

			if (AttachSerialNumber)
			{
				GetDataDelimiter();
			}
		}
	}

	private void GetBarcodeTypeString(boolean AttachBarcodeType)
	{
		byte symName[];

		if (AttachBarcodeType)
		{
			// The field is written as "[name]" followed by the data delimiter, for example "[EAN
			// 13]" and a tab with the defaults.
			if(bIsKDC300)
			{
				symName = BarcodeType300[BarcodeType].getBytes();
			}
			else
			{
				symName = BarcodeTypeName[BarcodeType].getBytes();
			}

			BarcodeBuffer[bbuffer_offset++] = (byte) '[';

			for (int i = 0; i < symName.length; i++)
			{
				BarcodeBuffer[bbuffer_offset++] = symName[i];
			}
			BarcodeBuffer[bbuffer_offset++] = (byte) ']';

			GetDataDelimiter();
		}
	}

	@SuppressLint("DefaultLocale") private void GetQuantity()
	{
		byte quantity[];

		MyUtils.myLog("GetQuantity", "total-3: " + (total - 3));

		// A 0xFF three bytes before the end of the reply marks a quantity; the low 7 bits of the
		// next byte are written as decimal text, so 0x85 becomes "5".
		if (RxBuffer[total - 3] == (byte) 0xFF)
		{
			GetDataDelimiter();
			MyUtils.myLog("GetQuantity", "total-2: " + (total - 2));
			quantity = String.format("%d", RxBuffer[total - 2] & 0x7F).getBytes();
			for (int i = 0; i < quantity.length; i++)
			{
				BarcodeBuffer[bbuffer_offset++] = quantity[i];
			}
		}
	}

	private void wakeupkdc()
	{
		StartCommandThread(255, "W");
	}

	public void GetKdcSerialNumber()
	{
		StartCommandThread(2, "M");
	}

	public void getFWVersion()
	{
		StartCommandThread(2, "V");  // query fw version #
	}

	private void getDateTime()
	{
		StartCommandThread(2, "c");//query date/time;
	}

	public void beepAlert()
	{
		StartCommandThread(255, "GMB0"); // beep
	}

	private void SynchronizeData()
	{
		// The length field sits at offset 3, after the header bytes, and the output buffer is
		// filled from its start.
		rbuffer_offset = 3;
		bbuffer_offset = 0;

		MyUtils.myLog("SynchronizeData", "starting...");

		DetermineBarcodeLength();

		// A '~' after the length, ignoring the top bit, sends the reply down the card-data path,
		// which finishes and posts the record itself.
		if ((byte) (RxBuffer[rbuffer_offset] & 0x7f) == '~')	// is an MSR Card
		{
			MyUtils.myLog(TAG,"SynchronizeData: " + rbuffer_offset);
			SynchronizeMSRData();
			return;
		}

		// ------------mark - is there an additional GS1 Application Identifier
		// (AI) elements
		if (RxBuffer[total - 3] == (byte) 0xFF)
		{
			MyUtils.myLog("SynchronizeData", "Application data");

			// The two trailing quantity bytes are not barcode data, so they are taken off the copy
			// length. With SyncNonCompliant false, a quantity byte with its top bit set drops the
			// whole record.
			barcode_length -= 2;
			if (!SyncNonCompliant && ((RxBuffer[total-2] & ~0x7f) != 0))
			{
				MyUtils.myLog("SynchronizeData", "Non compliant application data");
				return;
			}			
		}

		// This call order fixes the record layout: serial number, type in brackets, barcode data,
		// quantity, then the record delimiter.
		DetermineBarcodeType();
		GetSerialNumber(AttachSerialNumber);
		GetBarcodeTypeString(AttachType);
		GetBarcodeData();
		if (AttachQuantity)
		{
			GetQuantity();
		}
		GetRecordDelimiter();
		SendBarcodeData();
		InitialVariables();
	}

	// a bit of state machine
	private synchronized void HandleInputData(byte data)
	{
		// Handles one received byte: it is stored at writePtr and then classified by its position.
		// A 0x03 at position 0 starts a wedge record. Otherwise a 0x40 or 0x21 at position 0, or a
		// 0x40 at position 4 or 10, ends a reply carrying 0, 4 or 10 data bytes.
		byte[] test = new byte[1];
		test[0] = data;

		// A writePtr outside RxBuffer would throw on the store below, so the parse restarts
		// instead.
		if (writePtr < 0 || writePtr >= RxBuffer.length)
		{
			MyUtils.myLog("HandleInputData", "****ERROR****");
			writePtr=0;
			wedgeMode=false;
			barcodePtr=0;
		}

		RxBuffer[writePtr] = data;

		MyUtils.myLog("HandleInputData", "Zeichen: "+data+"("+EncodingUtils.getAsciiString(test)+") writePtr:"+writePtr);

		// check for the start of data-transfer
		if(writePtr==0 && data==0x03)
		{
			wedgeMode     = true;
			lesefehler    = false;
			checksum      = 0;
			
			MyUtils.myLog("HandleInputData", "WedgeMode detected.");
		}
		
		// The checksum covers every byte after the 0x03 up to the check position; a valid record
		// makes the sum divisible by 256.
		if(wedgeMode&&(writePtr>0))
		{
			checksum += data;
		}
		
		// Wedge-Modus, length
		if (wedgeMode&&(writePtr==3))
		{
			// Bytes 1–3 are the record length and bytes 4–5 the barcode length, both big-endian
			// and read once their last byte has arrived; byte 6 is the type.
			wedgeLength = MakeInteger(1, 3);
			MyUtils.myLog("HandleInputData", "Wedgelength: "+wedgeLength);
		}
		
		// barcodelength
		if (wedgeMode&&(writePtr==5))
		{
			barcodeLength = MakeInteger(4,2);
			MyUtils.myLog("HandleInputData", "barcodelength: "+barcodeLength);
		}
		
		// BarcodeType
		if (wedgeMode&&(writePtr==6))
		{
			barcodeType = MakeInteger(6,1);
			MyUtils.myLog("HandleInputData", "BarcodeType: "+barcodeType);
			barcodePtr=0;
		}

		// hole den Barcode
		if (wedgeMode&&(writePtr>6) && writePtr < barcodeLength && barcodePtr >= 0 && barcodePtr < barcode.length)
		{
			barcode[barcodePtr]=data;
			barcodeString = new String(barcode,0,barcodePtr+1);
			MyUtils.myLog("HandleInputData", "Barcode: "+barcodeString);
			barcodePtr++;
		}
		
		// hole Barcode-Timestamp
		if (wedgeMode&&(writePtr==barcodeLength+4)&&(barcodeLength>0))
		{
			barcodeTimestamp = GetBarcodeTimeStamp((writePtr-4));
			MyUtils.myLog("HandleInputData", "Barcodetimestamp: "+barcodeTimestamp);
			MyUtils.myLog("HandleInputData", "writePtr: "+writePtr);
			MyUtils.myLog("HandleInputData", "barcodeLength: "+barcodeLength);
		}
		
		if (wedgeMode&&(writePtr==barcodeLength+4)&&(barcodeLength>0))
		{
			MyUtils.myLog("HandleInputData", "CHECKSUM: "+checksum+" mod 256 = "+mod(checksum,256));
			
			// A failed check alerts the caller at once and keeps this record from being forwarded.
			if(mod(checksum,256)!=0)
			{
				callerHandler.obtainMessage(MESSAGE_ALARM, -1, -1).sendToTarget();
				lesefehler=true;
				MyUtils.myLog("HandleInputData", "-------------->LESEFEHLER!!!!<----------------");
			}
			
			MyUtils.myLog("HandleInputData", "Barcodetimestamp: "+barcodeTimestamp);
			MyUtils.myLog("HandleInputData", "writePtr: "+writePtr);
			MyUtils.myLog("HandleInputData", "barcodeLength: "+barcodeLength);
		}
		
		// A 0x40 past the record length ends the record: text and timestamp are joined with a tab
		// into a new BarcodeBuffer and the parse is reset. commandIsActive is only cleared here
		// when lastCommand is empty or is a record request starting with "p".
		if (wedgeMode&&(writePtr>wedgeLength)&&(wedgeLength>0)&&(data==0x40))
		{
			MyUtils.myLog("HandleInputData", "lastcommand: "+lastCommand);
			MyUtils.myLog("HandleInputData", "Barcode: "+barcodeString+ " "+ barcodeTimestamp);
			
			String s = barcodeString+"\t"+barcodeTimestamp;
			BarcodeBuffer = s.getBytes();
			BarcodeBufferSize = BarcodeBuffer.length;
			
			MyUtils.myLog("HandleInputData", "Barcode: "+barcodeString+ " "+ barcodeTimestamp+" s.length: "+s.length()+" Size: "+BarcodeBufferSize);
			
			checksum = 0;
			wedgeMode=false;
			writePtr=0;
			barcodePtr=0;
			
			MyUtils.myLog("HandleInputData", "lastcommand: "+lastCommand+" anfang: "+lastCommand.substring(0,Math.min(1,lastCommand.length())));
			
			if((lastCommand.length()<=0) || (lastCommand.substring(0,1).equals("p")))
			{
				commandIsActive = false;
			}
			if(!lesefehler)
			{
				MyUtils.myLog("HANDLEINPUTDATA", "de.renvozo.scanbutton_color: GREEN");
				
				callerHandler.obtainMessage(MESSAGE_ACTIVE_SCAN_OK, -1, -1).sendToTarget();
				SendBarcodeData();
			}
			
			lesefehler = false;
		}
		
		// An acknowledgement (0x40) or rejection (0x21) as the first byte ends the active command,
		// and the last command decides the next step of the synchronize chain. writePtr stays 0
		// because this branch skips the increment.
		if((!wedgeMode) && (writePtr==0) &&(data==0x40 || data==0x21))
		{
			commandIsActive = false;
			if(lastCommand == "GS1")
			{
				SynchronizeRecordByRecord(storedBarcodeCount);
			}
			
			if(lastCommand == "GS0")
			{
				StartCommandThread(255, "E"); // ende
			}
			if(lastCommand == "E")
			{
				try
				{
					myData.lastCommandLock.lock();
					// Replacing lastCommand stops further bare acknowledgements from completing
					// the chain again before another command is sent.
					lastCommand = "XXX";
				}
				finally
				{
					myData.lastCommandLock.unlock();
				}
				
				MyUtils.myLog("HandleInputData", "Timer scheduled.");
				
				if(initIsRunning)
				{
					initIsRunning = false;
				}
				callerHandler.obtainMessage(MESSAGE_INIT_COMPLETE, -1, -1).sendToTarget();
			}
		}
		else if ((!wedgeMode) && (writePtr == 4 && data == 0x40))
		{
			// A 0x40 at position 4 follows a 4-byte big-endian value in positions 0–3, which is
			// read according to the command that asked for it.
			if(lastCommand == "bTO0")
			{
				MyUtils.myLog("HandleInputData",
							"Bluetooth-Timeout: " + MakeInteger(0, 4));
			}
			if(lastCommand == "B")
			{
				BatteryValue = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData",
							"BatteryValue: " + BatteryValue);
				BatteryTimestamp = new Date();
				callerHandler.obtainMessage(MESSAGE_BATTERY_DISPLAY, -1, -1).sendToTarget();
			}
			if(lastCommand == "N")
			{
				storedBarcodeCount = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData",
						"StoredBarcodeCount: " + storedBarcodeCount);
			}
			writePtr = 0;
			commandIsActive = false;
		}
		else if((!wedgeMode) && (writePtr == 10 && data == 0x40))
		{
			if(lastCommand == "M")
			{
				GetString();
				// SerialNumber now shares the StringData array, so later string replies change it
				// too.
				SerialNumber = StringData;
				kdcSerialnumber = new String(StringData,0,StringLength);
				
				MyUtils.myLog("HandleInputData",
								"Serialnumber: " + kdcSerialnumber);
			}
			if(lastCommand == "N")
			{
				storedBarcodeCount = MakeInteger(0, 4);
				MyUtils.myLog("HandleInputData",
							"StoredBarcodeCount: " + storedBarcodeCount);
			}
			writePtr = 0;
			commandIsActive = false;
		}
		else
		{
			// Any other byte just advances the position.
			writePtr++;
		}
		
		
		// A wedge record that runs more than two bytes past its stated length without a 0x40 is
		// dropped, and parsing restarts.
		if((wedgeMode)&&(writePtr>wedgeLength+2)&&(wedgeLength>0))
		{
			MyUtils.myLog("HandleInputData", "****ERROR****");
			writePtr=0;
			wedgeMode=false;
			barcodePtr=0;
		}
	}

	private int uByteToInt(byte b)
	{
		// Masks off sign extension, so the byte 0xFF becomes 255 rather than -1.
		return b & 0xFF;
	}

	/**
	 * The only consumer of the command queue. It sends the entry at rPtr only when no command is
	 * awaiting a reply and no wedge record is being read, then waits for HandleInputData to clear
	 * commandIsActive. The pointers are chars, so incrementing past 65535 wraps them to 0.
	 */
	private class CommandThread extends Thread
	{
		private String cmd = "";
		
		// pointers for the command Queue
	    private char wPtr = 0, rPtr = 0;
	    // one slot for each value of the char pointers, which wrap at 65536
	    private String[] cmdArray = new String[65536];
	    private int[] stateArray = new int[65536];
	    
	    /**
	     * Counts 300 ms polls while a reply is awaited, and is reset on each send.
	     */
	    private int waitCount;
		
		public void run()
		{
			while(!stopCommandThread)
			{
				if (wPtr != rPtr)
				{
					if ((commandIsActive == false)&&(wedgeMode == false))
					{
						cmd = cmdArray[rPtr];
						
						try
						{
							myData.lastCommandLock.lock();
							lastCommand = cmd;
						}
						finally
						{
							myData.lastCommandLock.unlock();
						}
						
						commandIsActive = true;
						waitCount = 0;
						MyUtils.myLog("CommandThread.run", "command: " + cmd + " State: " + state);
						
						writeData(cmd, cmd.length()); // write command to device
						rPtr++;
					}
					else if(wedgeMode == true)
					{
						MyUtils.myLog("CommandThread.run", "wedgeMode...");
						Sleep(300);
					}
					else if(commandIsActive)
					{
						MyUtils.myLog("CommandThread.run", "command is active....");
						waitCount++;
						Sleep(300);
						// After more than ten polls, about 3.3 s, the reply is given up so that
						// the queue keeps moving.
						if(waitCount > 10)
						{
							// cancel current command...
							commandIsActive = false;
							MyUtils.myLog("CommandThread.run", "command: cancelled");
						}
					}
				}
				else
				{
					// An empty queue is rewound to slot 0 under the lock StartCommandThread uses.
					// The check is repeated inside the lock because an append may have happened in
					// between.
					synchronized (cmdArray)
					{
						if (wPtr == rPtr)
						{
							rPtr = 0;
							wPtr = 0;
						}
					}
					Sleep(500);
				}
			}
			// Clearing the shared reference lets StartCommandThread create a new thread after a
			// stop.
			_command_thread = null;
		}
	}
	
	/**
	 * @description MessageHandler
	 * for interactions from device to app
	 */
	private class myMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Runs on the Looper thread of the constructor's caller, so byte parsing and the
			// queueing of follow-up commands happen there.
			switch(message.what)
			{
				case BluetoothChatService.MESSAGE_STATE_CHANGE:
					switch (message.arg1)
					{
						case BluetoothChatService.STATE_CONNECTED:
							// Once connected, the setup commands are queued in order: button
							// locked, two configuration commands, serial number, clock sync,
							// battery, button unlocked. The scanner is therefore set up before
							// scanning is allowed again. MESSAGE_SCANNER_INIT_COMPLETE is posted
							// as soon as they are queued, before any of them has been answered.
							Sleep(500);
							lockScanButton();
							// schedule some commands...............
							StartCommandThread(255, "w1#");
							StartCommandThread(255, "U4#");
							GetKdcSerialNumber();
							mySyncClock();
							myGetKDCBattery();
							unLockScanButton();
							StartCommandThread(255, "bTS0");
							callerHandler.obtainMessage(MESSAGE_SCANNER_INIT_COMPLETE, -1, -1).sendToTarget();
							initIsRunning = false;
							break;
					}
					break;
				case BluetoothChatService.MESSAGE_READ:
					MyUtils.myLog("handleMessage", "message_read");
					// arg1 is the number of valid bytes in the buffer, and each byte is fed to the
					// parser in order.
					for(int i = 0; i < message.arg1; i++)
					{
						HandleInputData(((byte[])message.obj)[i]);
					}
					break;
				case BluetoothChatService.MESSAGE_CONNECTION_FAILED:
					callerHandler.obtainMessage(MESSAGE_UNABLE_TO_CONNECT, -1, -1).sendToTarget();
					break;
				case BluetoothChatService.MESSAGE_CONNECTION_LOST:
					callerHandler.obtainMessage(MESSAGE_CONNECTION_LOST, -1, -1).sendToTarget();
					break;
				case MESSAGE_BARCODE_AVAILABLE:
					// The first arg1 bytes are decoded with the platform charset into
					// displayMessage, and the same array is forwarded to the caller.
					displayBuf = (byte[]) message.obj;
					displayMessage = new String(displayBuf, 0, message.arg1);
					callerHandler.obtainMessage(MESSAGE_BARCODE_AVAILABLE, message.arg1, -1, message.obj).sendToTarget();
					
					// hole Batterie in gewissen abständen
					if(!bIsSynchronizeOn)
					{
						if(BatteryTimestamp == null)
						{
							myGetKDCBattery();
						}
						else
						{
							Date systemDate = new Date();
							// The absolute difference also covers a clock set backwards; with the
							// default of 60, a barcode more than 60 s after the last reading
							// triggers a new query.
							long elapsedSeconds = Math.abs(BatteryTimestamp.getTime()-systemDate.getTime())/1000;
							if(elapsedSeconds > kdcBatteryTime)
							{
								myGetKDCBattery();
							}
						}
					}
					break;
			}
		}
	}

}
