/*
 * Talks to a license key server over a TCP socket and checks serial keys locally. The full
 * constructor connects, and startConn starts a background reader thread and sends an RC4-encrypted
 * greeting. The server's 'list' reply supplies the session key that Register, unRegister and
 * FindMyKey use to encrypt their requests. Each request is framed as head|length|payload|, and the
 * calling thread polls a flag every 100 ms for up to ten seconds until dispatchData, on the reader
 * thread, clears it. Results come back through the shared fields Ret and mes, so only one request
 * may be pending at a time.
 */
package com.telverel.receiverutil;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;

public class KeyClient {
	/**
	 * Keeps the reader loop running; close clears it to end the thread.
	 */
	boolean keep = false;
	NetWorkThread netThread = null;
    
    String OSType = "";
	String RC4Key = "";
	String PType = "";
	
	/**
	 * Session key, decrypted from the 'list' reply with RC4Key; it stays empty until startConn
	 * receives that reply, and every later request and reply is encrypted with it.
	 */
	String key = "";
	String mail = "noemail@vendor.example";
	String UUID = "";
	String companyID = "";
	byte[] serialNumber = null;
	
	/**
	 * Both flags are set by the requesting thread before it waits and cleared by dispatchData when
	 * the matching reply arrives; close also clears them so a waiting caller stops.
	 */
	boolean registerFlag = true;
	boolean checkRanKeyFlag = true;
	
	//	 connect/register/verifyKey
	int Ret = 0;
	/**
	 * Text for the most recent failure, set together with Ret 1 or 2.
	 */
	String mes;
	
	String LogTag = Define.szLog; 
	String host;
	int port;
	Socket sc;
	BufferedOutputStream os;
	BufferedInputStream is;
	/**
	 * Limits both the socket connect and each reply wait loop.
	 */
	private static final int timeoutInMs = 10000;
	
	private static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
	private static final String KEY_CLIENT_OS_TYPE = "AD";
	private static final String AWIND_KEY_SERVER_IP = "203.0.113.10";
	private static final int AWIND_KEY_SERVER_PORT = 8000;
	
	// The key server's address is a setting; unset, it is this machine.
	public static String getDefaultKeyServerIP() {
		return System.getProperty("keyclient.host", "127.0.0.1");
	}
	public static int getDefaultKeyServerPort() {
		// Integer.getInteger falls back to the port constant when the property is unset or is not
		// a valid integer.
		return Integer.getInteger("keyclient.port", AWIND_KEY_SERVER_PORT);
	}
	public static String getDefaultRC4Key() {
		return KEY_CLIENT_RC4_KEY;
	}
	public static String getDefaultOSType() {
		return KEY_CLIENT_OS_TYPE;
	}
	
	/**
	 * Opens no socket and leaves host, mail and UUID at their defaults, so only local checks such
	 * as verifyKey can run on this instance.
	 */
	public KeyClient(String SN, String OSType, String RC4Key, String PType, String CID) {
		serialNumber = SN.getBytes();
        this.OSType = OSType;
        this.RC4Key = RC4Key;
        this.PType = PType;
        this.companyID = CID;
	}
	
	public KeyClient(String host, int port, String SN, String mail, String UUID, String OSType, String RC4Key, String PType) throws IOException {
		// Passes an empty company ID, which checkPOC then compares against the key's customer
		// code.
		this(host, port, SN, mail, UUID, OSType, RC4Key, PType, "");
	}

	public KeyClient(String host, int port, String SN, String mail, String UUID, String OSType, String RC4Key, String PType, String CID)  throws IOException {
		Log.v(LogTag, "KeyClient keyserver = " + host + ":" + port + " mail = " + mail + " UUID = " + UUID);
		this.host = host;
        this.port = port;
		this.serialNumber = SN.getBytes();
		this.UUID =UUID;
		this.mail = mail;
        this.OSType = OSType;
        this.RC4Key = RC4Key;
        this.PType = PType;
        this.companyID = CID;

		sc = new Socket();
        // Blocks for up to ten seconds and throws IOException on failure, so a constructed
        // instance always has both streams open.
        sc.connect(new InetSocketAddress(this.host, this.port), timeoutInMs);
        os = new BufferedOutputStream(sc.getOutputStream());
        is = new BufferedInputStream(sc.getInputStream());
    }

	public int startConn() throws IOException{
		Log.v(LogTag, "KeyClient startConn ");
		// The reader must be running before the greeting goes out, or the reply would not be read;
		// each call starts another thread.
		netThread = new NetWorkThread();
		netThread.start();
		String helloawind = "helloawind";
		byte[] helloencode = RC4(helloawind.getBytes(), RC4Key);
		Ret = 0;
		String command = "conn|" + helloawind.getBytes().length + "|";
        // 19 bytes is "conn|10|" (8) plus 10 encrypted bytes (RC4 keeps the length) plus the
        // closing "|" (1).
        ByteBuffer bb = ByteBuffer.allocate(19);
        bb.put((command).getBytes());
        bb.put(helloencode);
        bb.put("|".getBytes());
        try {
			os.write(bb.array());
			os.flush();
			checkRanKeyFlag = true;
			long start = System.currentTimeMillis();
			// Ret stays 0 unless the timeout fires or the list handler sets it; if the write or
			// the sleep throws, the exception is printed and the current Ret is returned.
			while(checkRanKeyFlag)
			{
				long time_past = System.currentTimeMillis() - start;
		        if (time_past > timeoutInMs) {
		        	mes = "Timeout when connction.";
					Ret = 1;
		        	break;
		        }
				Thread.sleep(100);
			}
		} catch (Exception e) {
			System.out.println("Wrtie Data Error " + e);
		}
        
		return Ret;
	}
	
	public static String base64Decode(String DecodeStr){
		return new String(HBase64.decode(DecodeStr));
	}

	/**
	 * Each close is null-guarded and the references are then nulled, so repeated calls do nothing
	 * more; clearing all three flags ends the reader loop and any wait loop.
	 */
	public void close(){
		System.out.println("KeyClient Close");
		try{
			if(sc != null) sc.close();
		}catch(IOException e){}
		try{
			if(is != null) is.close();
		}catch(IOException e){}
		try{
			if(os != null) os.close();
		}catch(IOException e){}
		sc = null;
		is = null;
		os = null;
		keep = false;
		registerFlag = false;
		checkRanKeyFlag = false;
	}

	/**
	 * Needs a serial that passes verifyKey and a session key from startConn; returns 0 on success,
	 * 2 when the server answers 'confirm', and 1 on a bad serial, a refusal or a timeout.
	 */
	public int Register(boolean bForce) throws IOException
	{
		Log.v(LogTag, "KeyClient register " + bForce);
		byte[] RC4Data;
		String registerInformation = "";
		String command = "";
		Ret = 0;
		if(verifyKey() == true)
		{
			String szAct = "FALSE";
			if (bForce) {
			szAct = "TRUE";
			}
			// Fields are serial, mail, UUID, an empty field, then TRUE or FALSE from bForce.
			registerInformation = new String(serialNumber) + "," + mail + "," + UUID + ",," + szAct;
			RC4Data = RC4(registerInformation.getBytes(), key);
			
			int len = RC4Data.length;
			// 12 bytes covers "private|", up to three length digits and "|", plus one byte for the
			// trailing "|"; for example, a 45-byte payload gives an 11-byte header "private|45|".
			ByteBuffer bb = ByteBuffer.allocate(len + 12 + 1);

			command = "private|" + len + "|";
			bb.put((command).getBytes());
			bb.put(RC4Data);
			bb.put("|".getBytes());
			String str = "";
			str = command + RC4Data;
			os.write(bb.array());
			os.flush();
			// Set before waiting; dispatchData clears it once a 'private' or 'deac' reply has set
			// Ret.
			registerFlag = true;
			long start = System.currentTimeMillis();
			while(registerFlag)
			{
				long time_past = System.currentTimeMillis() - start;
		        if (time_past > timeoutInMs) {
		        	mes = "Timeout when register.";
					Ret = 1;
		        	break;
		        }
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Ret = 1;
		}
		return Ret;
	}

	/**
	 * Sends a 'deac' request with serial, mail and UUID under the session key; the return codes
	 * are the same as Register's, except there is no 'confirm' case.
	 */
	public int unRegister() throws IOException
	{
		Log.v(LogTag, "KeyClient unregister ");
		byte[] RC4Data;
		String registerInformation = "";
		String command = "";
		Ret = 0;
		if(verifyKey() == true)
		{
			registerInformation = new String(serialNumber) + "," + mail + "," + UUID;
			RC4Data = RC4(registerInformation.getBytes(), key);
			
			int len = RC4Data.length;
			// 9 covers "deac|", up to three length digits and "|".
			ByteBuffer bb = ByteBuffer.allocate(len + 9 + 1);

			command = "deac|" + len + "|";
			bb.put((command).getBytes());
			bb.put(RC4Data);
			bb.put("|".getBytes());
			os.write(bb.array());
			os.flush();
			registerFlag = true;
			long start = System.currentTimeMillis();
			while(registerFlag)
			{
				long time_past = System.currentTimeMillis() - start;
		        if (time_past > timeoutInMs) {
		        	mes = "Timeout when deregister.";
					Ret = 1;
		        	break;
		        }
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Ret = 1;
		}
		return Ret;
	}

	//find key
	public int FindMyKey() throws IOException
	{
		// Skips verifyKey and sends a 'private' request in which only the mail field is filled and
		// the flag is FALSE; it still needs the session key from startConn.
		Log.v(LogTag, "KeyClient FindMyKey");
		byte[] RC4Data;
		String registerInformation = "";
		String command = "";

		Ret = 0;
		
		String szAct = "FALSE";
		// Has the same five comma-separated fields as a Register payload: empty serial, mail,
		// empty UUID, empty, FALSE.
		registerInformation = "" + "," + mail + "," + "" + "," + "" + "," + szAct;
		RC4Data = RC4(registerInformation.getBytes(), key);
		
		int len = RC4Data.length;
		ByteBuffer bb = ByteBuffer.allocate(len + 12 + 1);

		command = "private|" + len + "|";
		bb.put((command).getBytes());
		bb.put(RC4Data);
		bb.put("|".getBytes());
		String str = "";
		str = command + RC4Data;
		os.write(bb.array());
		os.flush();
		registerFlag = true;
		long start = System.currentTimeMillis();
		while(registerFlag)
		{
			long time_past = System.currentTimeMillis() - start;
	        if (time_past > timeoutInMs) {
	        	mes = "Timeout when find key.";
				Ret = 1;
	        	break;
	        }
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return Ret;
	}

	public String getMessage()
	{
		return mes;
	}

    /**
     * Runs on the reader thread and treats each read as one complete head|length|content| message.
     */
    protected void dispatchData(byte[] recData, int len)
    {
		// Fewer than three '|'-terminated fields, or a non-numeric length, throws here; the reader
		// loop catches that and closes the client.
		Vector temp = splittoByte(recData, len, '|');
		Log.v(LogTag, "KeyClient receive command!");
		String head = new String((byte[])temp.firstElement());
		temp.removeElementAt(0);
	    int length= Integer.valueOf(new String((byte[])temp.firstElement()));
	    temp.removeElementAt(0);
		byte[] content = (byte[])temp.get(0);
		temp.removeElementAt(0);
		Log.v(LogTag, "head = " + head + " length = " + length + " content = " + content);

    	if (head.equals("list"))//first contact server
    	{
    		Log.v(LogTag, "KeyClient get list head");
	      try
	      {
	        // If decryption throws, checkRanKeyFlag is never cleared, so startConn waits out its
	        // timeout and reports the timeout message.
	        key = new String(RC4(content, RC4Key));
	        if(checkSum(key.getBytes()) == true){Ret = 0;}
	        else{Ret = 1; mes = "Failed in initial authentication.";}
	        checkRanKeyFlag = false;
	      }
	      catch (Exception e)
	      {
	        System.out.println("KeyClient decode Error " + e);
	      }
    	}
    	//get private
    	else if (head.equals("private"))
    	{
    		Log.v(LogTag, "KeyClient get private head");
    		// Decrypted with the session key, then matched against the fixed reply words below.
    		String s = new String(RC4(content, key));
    		
    		Log.v(LogTag, "KeyClient get private head content = " + content);
			if(s.equals("success"))
			{
				Ret = 0;
			}
			else if (s.equals("confirm"))
			{
				Ret = 2;
				mes = "server return confirm.";
			}
			//fail
			else if (s.equals("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			//key full
			else if (s.equals("three"))
			{
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}
			//key invalid
			else if (s.equals("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != s.length())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			// Cleared only after Ret and mes are set, so the waiting caller reads the final
			// values.
			registerFlag = false;
    	}
    	else if (head.equals("deac"))
    	{
    		String s = new String(RC4(content, key));
			if(s.equals("success"))
			{
				Ret = 0;
			}
			//fail
			else if (s.equals("fail"))
			{
				Ret = 1;
				mes = "Failed in authentication.";
			}
			//key full
			else if (s.equals("three"))
			{
				Ret = 1;
				mes = "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in.";
			}
			//key invalid
			else if (s.equals("invalid"))
			{
				Ret = 1;
				mes = "Invalid key.";
			}
			else if (length != s.length())
			{
				Ret = 1;
				mes = "Response is not correct, please try again.";
			}
			else
			{
				Ret = 1;
				mes = "Other error.";
			}
			registerFlag = false;
    	}
    	else //when get nuKnow
    	{
    		// An unknown head leaves every flag set, so any waiting request ends by timeout.
    		Log.e(LogTag, "KeyClient get nuKnow head");
    	}
		Log.v(Define.szLog, "dispatchData::me = " + mes);
    }
	
	/**
	 * Each blocking read takes up to 256 bytes; a result of 0 or -1 (end of stream) sleeps 10 ms
	 * and retries; any exception calls close, which clears keep and ends the loop.
	 */
	protected void netWorkThreadFun()
	{
		byte[] recData = new byte[256];
		int len;
		keep = true;
		while(keep)
		{
			try {
				if ((len= is.read(recData)) > 0){
					dispatchData(recData, len);
				}else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
        		Log.e(LogTag, "KeyClient netWorkThread Error " + e);
        		close();
			}
		}
	}
    
	/**
	 * Expects 31 bytes with '-' at offsets 4, 9, 14 and 19, which gives four 4-character groups
	 * and then 11 characters; it runs checkPOC, then checkSum over groups two to four joined into
	 * 12 bytes. A checksum failure leaves mes unchanged.
	 */
	public boolean verifyKey()
	{
		boolean result = false;
		Log.v(LogTag, "KeyClient verifyKey ");
		byte[] tempVerify = new byte[12];
		if (serialNumber.length != 31)
		{
			mes = "The key length is not correct.";
			Log.v(LogTag, "KeyClient verifyKey mes = " + mes);
		}
		// groups are separated by '-'
		else if (serialNumber[4] == '-' && serialNumber[9] == '-' && serialNumber[14] == '-' && serialNumber[19] == '-')
		{
			if (checkPOC() == true)
			{
				int sum = 0;
				System.arraycopy(serialNumber,5,tempVerify,sum,4);
				sum += 4;
				System.arraycopy(serialNumber,10,tempVerify,sum,4);
				sum += 4;
				System.arraycopy(serialNumber,15,tempVerify,sum,4);
				sum += 4;
				if (checkSum(tempVerify) == true) result = true;
			}
		}
		else
		{
			mes = "The key format is not correct.";
			Log.v(LogTag, "KeyClient verifyKey mes = " + mes);
		}
		return result;
	}
	
	/**
	 * Joins the first four and last four serial characters (offsets 0–3 and 27–30), decodes them
	 * with base64Decode, and compares the three 2-character codes in turn with PType, OSType and
	 * companyID, stopping at the first mismatch; a decoded result shorter than six characters
	 * throws.
	 */
	protected boolean checkPOC()
	{
		boolean result = false;
		byte[] temp = new byte[8]; 
		String PID = "";
		String OSID = "";
		String CUSID = "";
		String DecodeStr = "";
		
		System.arraycopy(serialNumber,0,temp,0,4);
		System.arraycopy(serialNumber,27,temp,4,4);
		DecodeStr = base64Decode(new String(temp));

		PID = DecodeStr.substring(0,2);
		OSID = DecodeStr.substring(2,4);
		CUSID = DecodeStr.substring(4,6);

		if (PID.equals(PType) == false)
		{
			mes = "The key is not correct. (PID)";
			Log.v(LogTag, "PID is not correct");
		}
		else if(OSID.equals(OSType) == false)
		{
			mes = "The key is not correct. (OSID)";
			Log.v(LogTag, "OSID is not correct");
		}
		else if (CUSID.equals(companyID) == false)
		{
			mes = "The key is not correct. (CUSID)";
			Log.v(LogTag, "CUSID is not correct");
		}
		else
		{
			result = true;
		}
		return result;
	}

	protected boolean checkSerialNum()
	{
		return true;
	}

	/**
	 * A digit byte adds its value 0–9 and any other byte adds its signed byte value; the check
	 * passes when the total is divisible by 88 (an empty array passes). Example: "888888888880"
	 * sums to 88 and passes; "888888888881" sums to 89 and fails.
	 */
	protected boolean checkSum(byte[] keybyte)
	{
		boolean result = true;
		int count=0;
		for (int i=0; i<keybyte.length; i++)
		{
			if (keybyte[i] == 0x30 || keybyte[i] == 0x31 || keybyte[i] == 0x32 || keybyte[i] == 0x33 || keybyte[i] == 0x34 || keybyte[i] == 0x35 || keybyte[i] == 0x36 || keybyte[i] == 0x37 || keybyte[i] == 0x38 || keybyte[i] == 0x39)
				count += Integer.valueOf(new String(keybyte,i,1));
			else
				count += keybyte[i];
		}
		if (count % 88 != 0) result = false;
		return result;
	}

	/**
	 * Cuts at byte 124 ('|') and keeps the pieces before each one; for example, "a||b|" gives "a",
	 * "" and "b", and any bytes after the last '|' are dropped.
	 */
	protected Vector splittoByte(byte[] data, int len, char token)
	{
		int index1 = 0;
		int index2 = 0;
		Vector vec_byte = new Vector();
		for (int i=0; i<len; i++)
		{
			if(data[i] == 124) //compare with |
			{
				index2 = i;
				byte[] temp = new byte[index2-index1];
				System.arraycopy(data,index1,temp,0,index2-index1);
				index1 = index2+1;
				vec_byte.add(temp);
			}
		}
		return vec_byte;
	}

	/**
	 * Empty pieces between tokens are kept, but a trailing empty piece is not; for example,
	 * "a,,b," with "," gives "a", "" and "b". Each cut skips only one character past the match.
	 */
	protected Vector split(String str, String token)
	{
		int index = 0;
		Vector vec_str = new Vector();
		String splitStr = str;
		while (index <= splitStr.length())
		{
			index = splitStr.indexOf(token);
    	    if (index < 0)
    	    {
	            if (!splitStr.isEmpty()) vec_str.addElement(splitStr);
	            break;
    	    }
        	vec_str.addElement(splitStr.substring(0, index));
        	splitStr = splitStr.substring(index+1);
    	}
    	return vec_str;
	}
	
	class NetWorkThread extends Thread{
		@Override
		public void run(){
			netWorkThreadFun();
		}
	}
	
	/**
	 * Starts from the identity permutation 0..kLen-1 and swaps each slot with one picked from the
	 * running sum of slot values and password bytes, as in RC4 key setup.
	 */
	private byte[] GetKey(byte[] pass,int kLen){
	    byte[] mBox = new byte[kLen];
	    for(int i = 0; i < kLen; i++){
	    	mBox[i] = (byte)i;
	    }
	    int j = 0;
	    for(int i = 0; i < kLen; i++){
	    	j = ((j + ((int)mBox[i] + 256) % 256 + pass[i % pass.length]) % kLen);
	    	byte temp = mBox[i];
		    mBox[i] = mBox[j];
		    mBox[j] = temp;
	      }
	    return mBox;
	}
	
    /**
     * Rebuilds the permutation on every call, so each message starts the keystream fresh and the
     * same call both encrypts and decrypts; the output length equals the input length, and a null
     * input or pass gives null.
     */
    public byte[] RC4(byte[] input, String pass){
      if (input == null || pass == null) return null;
      byte[] output = new byte[input.length];
      byte[] mBox = GetKey(pass.getBytes(), 256);
      int i=0;
      int j=0;
      for (int offset = 0; offset < input.length; offset++){
    	i=(i+1)%mBox.length;
    	j=(j+((int)mBox[i]+256)%256)%mBox.length;
    	byte temp = mBox[i];
        mBox[i] = mBox[j];
        mBox[j] = temp;
        byte a = input[offset];
        // toInt keeps both indices and the XOR operand in the range 0–255.
        byte b = mBox[(toInt(mBox[i])+toInt(mBox[j]))%mBox.length];
        output[offset] = (byte)((int)a^toInt(b));               
      }
      return output;
    }

    private int toInt(byte b){
      // Maps a signed byte to an unsigned value; for example, -1 becomes 255 and 127 stays 127.
      return  (b+256)%256;
    }

	
}
