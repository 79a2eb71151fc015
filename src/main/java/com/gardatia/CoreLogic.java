/*
 * Wraps a set of native EMV and qPBOC kernel libraries, loaded in the static block, and exposes
 * their entry points as static native methods together with result codes, bundle keys and option
 * bytes. The Java helpers below all follow the same call order. They register one application with
 * AppendApp, choose the action with SetAction, call LaunchTransaction and then StartTransaction.
 * After that they either read card tags, build an online request with ProcessTrans and
 * GetDE55TlvMsg, feed an issuer response to CompleteTrans, or read stored logs with
 * ReadTransactionRecord. Each helper returns a String array with a return code at index 0 and data
 * after it. The static fields issuerdata and sBuffer are shared by every caller and are rebuilt on
 * each ARPCExcScripts call.
 */
package com.gardatia;

import android.os.Bundle;
import android.util.Log;

import com.utils.SaveTLVOBJCallback;
import com.utils.TLVUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * EMV kernel
 */
public class CoreLogic {

	/**
	 * Log tag used by the Log.e calls in the helpers; most other diagnostics go to System.out
	 * instead.
	 */
	private static final String TAG = "CoreLogic";
	
	static{
		// The libraries load in the listed order when the class is first used. A missing library
		// throws UnsatisfiedLinkError during class initialization, and after that the class cannot
		// be used at all.
		System.loadLibrary("Crypto");
		System.loadLibrary("JniUtils");
		System.loadLibrary("EMV_PBOC_Kernel");
		System.loadLibrary("EMVLib");
	}
	//native methods
	//config function 
	public static final native int SetConfig(Config config);
	/**
	 * GetConfig takes a caller-supplied Config object for the native side to work on, and returns
	 * an int result code like the other natives.
	 */
	public static final native int GetConfig(Config config);
	/**
	 * Every helper in this class passes QPBOC as the kernel type, a clock-based date-time string,
	 * the caller's slot as the channel, and a null event callback. A negative return is treated as
	 * failure.
	 */
	public static final native int LaunchTransaction(int kernelType, String specifyDateTime, byte channel, OnTransactionEvent ontranscallback);
	/**
	 * HandleTransaction takes a Bundle and an event callback in a single call. The step-by-step
	 * helpers below use LaunchTransaction and StartTransaction instead.
	 */
	public static final native int HandleTransaction(android.os.Bundle bundle, OnTransactionEvent event);

	//transaction function 
	public static final native int GetCandidateAppList(byte[] dataBuf);
	/**
	 * Same byte values as CHANNEL_CONTACT and CHANNEL_CONTACTLESS further down, so either pair can
	 * be passed where a channel byte is expected.
	 */
	public static final byte INTERFACE_ICC  = (byte)0x00;
	public static final byte INTERFACE_PICC = (byte)0x01;
	/**
	 * The helpers call this with CHANNEL_CONTACT and a bitmap of 0. GetICCArqc passes the
	 * transaction type parsed as hex, and the other helpers pass 0.
	 */
	public static final native int StartTransaction(byte channel, int transType, int bitmap);
	/**
	 * Returns one of the INFO codes or a negative error. GetICCArqc only treats INFO_GO_ONLINE and
	 * INFO_GOOD_OFFINE_APPROVED as success.
	 */
	public static final native int ProcessTrans();
	/**
	 * Takes a Bundle keyed by the ONLINE_RESULT group of constants. ARPCExcScripts fills only
	 * AUTH_DATA and SCRIPTS.
	 */
	public static final native int CompleteTrans(android.os.Bundle bundle);
	public static final native int FinalSelection(byte channel);

	/**
	 * The methods from here to TerminalAndCardActionAnalysis are separate kernel steps. The
	 * helpers in this class rely on ProcessTrans and do not call these steps one by one.
	 */
	public static final native int GetProcessingOption();
	public static final native int ReadApplicationData();
	public static final native int OfflineDataAuthentication();
	public static final native void ProcessingRestrictions();
	public static final native int TerminalRiskManagement();
	public static final native int ConsultCVMAction();
	public static final native int SetPerformCVMActionResult(int i,int j);
	public static final native int TerminalAndCardActionAnalysis();
	
	/**
	 * Kernel type values for the first argument of LaunchTransaction.
	 */
	public final static int EMV_PBOC = 0;
	public final static int QPBOC = 1;
	/**
	 * Negative like the error codes, but far from both the -1..-43 and -200..-213 ranges, so it
	 * cannot be mistaken for either.
	 */
	public final static int ACTION_NOT_SUPPORT = -100;
	//impl results
	public  final static int ERR_INVALID_PARAMETER = -1;
	public  final static int ERR_PARSE_TAG = -2;
	public  final static int ERR_PARSE_LENGTH = -3;
	public  final static int ERR_MEMALLOC_VALUE = -4;
	public  final static int ERR_SAVEDATA_FAIL = -5;
	public  final static int ERR_CONVERT_TYPE = -6;
	public  final static int ERR_TAG_MISSING = -7;
	public  final static int ERR_MEM_OVERFLOW = -8;
	public  final static int ERR_PARSE_VALUE = -9; 
	public  final static int ERR_CAPK_NOT_FOUND = -10;
	public  final static int ERR_RECOVER_ISSUER_PK = -11;
	public  final static int ERR_INVALID_ISSUER_PKCERT = -12;
	public  final static int ERR_RECOVER_ICC_PK = -13;
	public  final static int ERR_INVALID_ICC_PKCERT = -14;
	public  final static int ERR_INVALID_ICC_DATA = -15;
	public  final static int ERR_SDA_FAILED = -16;
	public  final static int ERR_INTERNAL_AUTH_FAILED = -17;
	public  final static int ERR_DDA_FAILED = -18;
	public  final static int ERR_RECOVER_PIN_PK = -19;
	public  final static int ERR_TLVOBJ_NOT_FOUND = -20;
	public  final static int ERR_TAG_NOT_IN_DICT = -21;
	public  final static int ERR_CARD_ACTION_HIGHER_THAN_TERM = -22;
	public  final static int ERR_SERVICE_NOT_ALLOWED = -23;
	public  final static int ERR_OFFLINE_DECLINED = -24;
	public  final static int ERR_GEN_PINBLOCK = -25;
	public  final static int ERR_ENTER_PIN_CANCEL = -26;
	public  final static int ERR_ISSUER_AUTH_FAILED = -27;
	public  final static int ERR_INVALID_SCRIPT_DATA = -28;
	public  final static int ERR_NO_APP = -29;
	public  final static int ERR_READ_LASTRECORD_FAILED = -30;
	public  final static int ERR_INPUTAMTFIRST = -31;
	public  final static int ERR_TRY_OTHERINTERFACE = -32;
	public  final static int ERR_WRONGAPDU_RSP = -33;
	public  final static int ERR_TAG_DUPLECATED = -34;
	public  final static int ERR_CA_REVOKED = -35;
	public  final static int ERR_CARD_IN_BLACKLIST = -36;
	public  final static int ERR_TERMINATED = -37;
	public  final static int ERR_APP_EXPIRED = -38;
	public  final static int ERR_OPEN_FILE_FAILED = -39;
	public  final static int ERR_WRITE_FILE_FAILED = -40;
	public  final static int ERR_READ_FILE_FAILED = -41;
	public  final static int ERR_SEEK_FILE_FAILED = -42;
	public  final static int ERR_CHECKSUM_NOT_MATCH = -43;
	
	/**
	 * Card-side failures run from -200 to -213. The helpers map ERR_APP_BLOCKED and
	 * ERR_CARD_BLOCKED to "-10", ERR_TRANSMIT_DATA together with ERR_NO_APP to "-2", and anything
	 * else to "20".
	 */
	public  final static int ERR_TRANSMIT_DATA = -200; /*<! failed transmit*/
	public  final static int ERR_INVALIDED_ICCDATA = -201; /* <! invalidated data */
	public  final static int ERR_APP_BLOCKED = -202; /* <! blocked app */     
	public  final static int ERR_AUTH_FAILED = -203; /* <! auth failed */         
	public  final static int ERR_REF_DATA_INVALIDATED = -204; /* <! invalidated data */    
	public  final static int ERR_CON_NOT_SATISFIED = -205; /* <! condition isn't satisfied */
	public  final static int ERR_CARD_BLOCKED = -206; /* <! blocked card */         
	public  final static int ERR_FILE_NOT_FOUND = -207; /* <! file not found */
	public  final static int ERR_RECORD_NOT_FOUND = -208; /* <! record not found */
	public  final static int ERR_DATABBJ_NOT_FOUND = -209; /* <! TLV data object not found */
	public  final static int ERR_PIN_RETRY_LIMIT = -210; /* <! over pin try limit */
	public  final static int ERR_PIN_TRY_REMAIN = -211; /* <! remain pin try times */
	public  final static int ERR_AUTH_METHOD_BLOCK = -212; /* <! blocked auth method */
	public  final static int ERR_NOT_RECONISED = -213; /* <! not recognised by card */
	/**
	 * Informational results are positive, so callers that test ret < 0 treat them as non-failures.
	 * GetICCTRXDetails tests ret != 0 instead and rejects them.
	 */
	public  final static int INFO_NO_CONFIRMATION = 2;
	public  final static int INFO_NEED_CONFIRMATION = 3;
	public  final static int INFO_TRY_NEXT_AID = 4;
	public  final static int INFO_OFFLINE_DATA_AUTH_NOT_PERFORM = 10;
	public  final static int INFO_OFFLINE_DATA_AUTH_FAILED = 11;
	public  final static int INFO_DECLINED = 12;
	public  final static int INFO_APPROVED = 13;
	public  final static int INFO_ONLINEFAILED = 14;
	
	/**
	 * These are 168 and 169 in decimal. They are the ProcessTrans outcomes that GetICCArqc
	 * switches on.
	 */
	public final static int INFO_GOOD_OFFINE_APPROVED = 0xa8;
	public final static int INFO_GO_ONLINE = 0xa9;
	
	//transaction failed due to error 
	public  final static int STATUS_FAILED = 200;
	
	/** 
	 * online result<br/>
	 * <li>ONLINE_FAILED = 0;<br/></li>
	 * <li>ONLINE_APPROVED = 1;<br/></li>
	 * <li>ONLINE_DECLINED = 2;<br/></li>
	 * <li>ONLINE_REFFERAL = 3;<br/></li>
	 */
	public static final byte ONLINE_FAILED = 0;
	/**
	 * Byte codes in the ONLINE_RESULT group listed above. None of the helpers below sets
	 * ONLINE_RESULT.
	 */
	public static final byte ONLINE_APPROVED = 1;
	public static final byte ONLINE_DECLINED = 2;
	public static final byte ONLINE_REFFERAL = 3;
	/**
	 * key of bundle<br>
	 * <li>ONLINE_RESULT = "ONLINE_RESULT"</li>
	 * <li>RESPONSE_CODE = "RESPONSE_CODE"</li>
	 * <li>AUTH_CODE = "AUTH_CODE"</li>
	 * <li>AUTH_DATA  = "AUTH_DATA"</li>
	 * <li>SCRIPTS = "SCRIPTS"</li> 
	 */
	public static final String ONLINE_RESULT = "ONLINE_RESULT";
	/**
	 * Bundle keys passed to CompleteTrans. ARPCExcScripts writes AUTH_DATA as hex text and SCRIPTS
	 * as concatenated script TLVs in hex.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String AUTH_CODE = "AUTH_CODE";
	public static final String AUTH_DATA = "AUTH_DATA";
	public static final String SCRIPTS = "SCRIPTS";

	/**
	 * Channel byte values. StartTransaction in every helper is given CHANNEL_CONTACT.
	 */
	public static final byte CHANNEL_CONTACT = 0x00;
	public static final byte CHANNEL_CONTACTLESS = 0x01;
	
	/**
	 * These keys contain spaces, unlike the upper-case keys used for the CompleteTrans and log
	 * bundles.
	 */
	public static final String AMOUNT = "amount";
	public static final String OTHERAMOUNT = "other amount";
	public static final String DATETIME = "datetime";
	public static final String VOUCHERNO = "voucher no";
	public static final String CHANNEL = "channel";
	public static final String KERNELTYPE = "kernel type";
	
	public native static final void SetStoragePath(String Path);
	
	/**
	 * flow
	 * StartTransaction() -> ReadTransactionRecord()
	 */
	public final static byte TX_LOG = 0x00;
	/**
	 * reqType values for ReadTransactionRecord. GetICCTRXDetails reads TX_LOG and
	 * GetICCLoadDetails reads LOAD_LOG.
	 */
	public final static byte LOAD_LOG = 0x01;
	/**
	 * Fills the given bundle using the log-detail keys below and returns 0 on success. The helpers
	 * call it only after StartTransaction has returned 0, and they number records from 1.
	 */
	public native static final int ReadTransactionRecord(byte iNo, byte reqType, android.os.Bundle bundle);
	/** 
	 * log details<br/>
	 */
	public static final String AUTH_AMT = "AUTH_AMT";
	/**
	 * Keys read from each record bundle. When a key is absent the helpers fall back to twelve
	 * zeros for the amounts, "0156" for the currency code, and an empty string for the rest.
	 */
	public static final String OTHER_AMT = "OTHER_AMT";
	public static final String TX_CURRENCYCODE = "TX_CURRENCYCODE";
	public static final String TX_DATE = "TX_DATE";
	public static final String TX_TYPE = "TX_TYPE";
	public static final String TX_TIME = "TX_TIME";
	public static final String TERMINAL_COUNTRY_CODE = "TERMINAL_COUNTRY_CODE";
	public static final String MERCHANT_NAME = "MERCHANT_NAME";
	public static final String ATC = "ATC";

	/**
	 * append new app
	 * @param app
	 * @return error code
	 */
	public static final native int AppendApp(App app);
	/**
	 * Overload taking an already serialized application; the helpers always build an App object
	 * instead.
	 */
	public static final native int AppendApp(byte[] appBytes);
	public static final native int ClearAllApps();

	/**
	 * append new capk
	 * @param capk
	 * @return error code
	 */
	public static final native int AppendCapk(Capk capk);
	/**
	 * Byte-array overload of AppendCapk, mirroring AppendApp above; its parameter is named
	 * appBytes.
	 */
	public static final native int AppendCapk(byte[] appBytes);
	public static final native int ClearCapks();

	/**
	 * Non-static inner class, but its constants are compile-time static finals, so they are read
	 * as CoreLogic.PinType.OFFLINE_PLAINTEXT and so on without an instance.
	 */
	public class PinType{
		/**
		 * pin type<br/>
		 * <li>OFFLINE_PLAINTEXT = 0;<br/></li>
		 * <li>OFFLINE_ENCIPHERED = 1;<br/></li>
		 * <li>ONLINE_ENCIPHERED = 2;<br/></li>
		 */
		public static final int OFFLINE_PLAINTEXT = 0x00;
		public static final int OFFLINE_ENCIPHERED = 0x01;
		public static final int ONLINE_ENCIPHERED = 0x02;
	}

	/**
	 * The helpers treat the return value as the number of bytes written into value, with a value
	 * greater than 0 meaning the tag is present. The caller supplies the buffer: 256 bytes in
	 * GetICCInfo and 128 in GetICCArqc.
	 */
	public static final native int GetTLVElement(final int tag, final byte[] value);
	public static final native int SetTLVElement(final int tag, final byte[] value);
	/**
	 * Writes the TLV objects for the given tags into tlvMsg, one after another, and returns their
	 * total length. GetICCArqc hex-encodes exactly that many bytes.
	 */
	public static final native int GetDE55TlvMsg(final int[] tags, final byte[] tlvMsg);
	public static final native int QPBOC_Preprocess(int trans_type);

	/**
	 * Each helper calls this before LaunchTransaction. It uses ACTION_FINANCIAL_TX for card info
	 * and ARQC, and ACTION_INQUERY_TX for log reads.
	 */
	public static final native void SetAction(byte action);
	public static final native int GetBalance(byte[] amountAuthorised);

	public final static byte ACTION_FINANCIAL_TX = 0x00;
	public final static byte ACTION_INQUERY_TX = 0x01;
	public final static byte ACTION_EC_TX = 0x02;

	/**
	 * Static so the anonymous TLV callback in ARPCExcScripts can reach it. Each call replaces it
	 * with a new Bundle, so it only ever holds the most recent issuer response.
	 */
	static android.os.Bundle issuerdata;
	/**
	 * Collects the script TLVs in hex while the issuer response is parsed. It is reset at every
	 * ARPCExcScripts call, so scripts from one call never carry into the next.
	 */
	private static StringBuilder sBuffer;

	// keeps only the last four characters of card data for logging
	private static String mask(String data)
	{
		// Any input of four characters or fewer, including null, comes back as exactly four
		// asterisks, so nothing of a short value is shown.
		if (data == null || data.length() <= 4) {
			return "****";
		}
		StringBuilder masked = new StringBuilder();
		// Writes one asterisk for each character before the last four. For example
		// "1234567890123456" becomes twelve asterisks followed by "3456".
		for (int k = 0; k < data.length() - 4; k++) {
			masked.append('*');
		}
		return masked.append(data.substring(data.length() - 4)).toString();
	}
	
/**
 * get icc basic info.
 * @param iSlot       card slot
 * @param appAID      AID of the application to add
 * @param tagList,    tag list to get specific value.
 * @param timeout     not used
 * @return   
 * String[0]    :return code, "0" success; "-120" failed to add the application; null when the kernel fails
 * String[1]    :icc basic infomation.  format is tag(1 char)+ len(3 digits)+value
 * 
 */
	public static final String[] GetICCInfo(byte iSlot,String appAID,String tagList,String timeout)
 	{
	     // Scratch buffer for GetTLVElement; it is reallocated for each requested tag so a shorter
	     // value cannot pick up bytes left from the previous one.
	     byte[] value = new byte[256];
	     String svalue=""; 
	     int  len = 0, ret = 0;
	     // Both entries stay null on every early return except AppendApp failure, so callers must
	     // expect a null return code.
	     String[] arrRet = new String[2];
	  
	    //add App
	  	App app =new App();
	  	// The AID arrives as hex text. (length+1)/2 turns it into a byte count, so "A000000333"
	  	// (10 characters) gives 5, and an odd 9-character string also gives 5.
	  	app.setAid(Base16EnDecoder.Decode(appAID));  //set Aid
		app.setAidLen((byte)((appAID.length()+1)/2));
		app.setAppVersion(Base16EnDecoder.Decode("0030"));  //set App Version
		// The floor limit set here is 150000, a figure shared by every helper in this class.
		app.setFloorlimit(15000*10);  //set Floor limit 
		app.setDtacExist((byte)1);
		app.setDTAC(Base16EnDecoder.Decode("0000000000"));  //set DTAC
		app.setOtacExist((byte)1);
		app.setOTAC(Base16EnDecoder.Decode("0000000000"));  //set OTAC
		app.setNtacExist((byte)1);
	    app.setNTAC(Base16EnDecoder.Decode("0000000000")); //set NTAC
	  	app.setDdolExist((byte)1);
	    app.setDDOL(Base16EnDecoder.Decode("039F3704"));		
		// The same fixed application set-up appears in every helper. A nonzero return stops the
		// method with "-120" before any card access.
		ret   = AppendApp(app);
		if (ret != 0) {
			Log.e(TAG,  "AppendApp failed"+ret );
			arrRet[0] = "-120";
			arrRet[1] = "其它错误";
			return arrRet;
		}   
				
		// The pattern yields a 14-digit local-time string, which is passed to LaunchTransaction.
		SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String  transdate = simpleDateFormat.format(new Date());
	
	    CoreLogic.SetAction(CoreLogic.ACTION_FINANCIAL_TX);
		ret = LaunchTransaction(CoreLogic.QPBOC, transdate, iSlot,   null);
	    // A negative launch result returns the array with both entries still null.
	    if(ret<0){
	    	return arrRet;
	    }
	    
	    //start transaction
	    ret=StartTransaction(CoreLogic.CHANNEL_CONTACT, 0, 0);
	    if(ret==0){
	    	//1.按TAGS获取TLV表达的icc数据	
	    	StringBuffer  tlvdata = new StringBuffer();
	    	// Upper-casing lets lower-case letters select the same fields. Each character is one
	    	// field, so "AB" asks for PAN then cardholder name, and a repeated letter emits its
	    	// field again.
	    	char[] taglist = tagList.toUpperCase().toCharArray();
	    	for (int i = 0; i < taglist.length; i++) 
	    	{
	    		//初始化TLV表达中本域项的内容	    		
	    		value = new byte[256];
	    		svalue= "";  //Tag对应的值,为空表示未获取到这个tag  
	    		len   = 0;   //错误时返回0.
	    		// The letter is written before its value is fetched, so a letter outside A to L
	    		// still produces a field. It falls through the switch with len 0 and comes out as
	    		// the letter followed by "000".
	    		tlvdata.append(taglist[i]);
	    		switch(taglist[i])
	    		{
	    		    case 'A': //card PAN
	    		        len = GetTLVElement(0x005a, value);
	    		        if (len > 0) 
	    		        { // f is padded
	    		        	// The PAN is hex-encoded and every F nibble is removed, which strips
	    		        	// the padding of an odd-length PAN. len becomes the digit count, so a
	    		        	// 10-byte PAN holding 19 digits is written as 019 followed by 19 digits.
	    		        	svalue  = Base16EnDecoder.Encode(value, 0, len).replace("F", ""); 
	    		        	System.out.println("Pan is:"+mask(svalue));
	    		        	len = svalue.length();
	    		        }
	    		        else
	    		        {
	    		        	System.out.println("pan is null");
	    		        	// Fallback when 0x5A is absent: the PAN is taken from the track 2
	    		        	// equivalent data instead.
	    		        	len = GetTLVElement(0x0057, value); //get track2 data.
	    		            if (len > 0) 
	    		            { 
	    		            	String t2 = Base16EnDecoder.Encode(value, 0, len).replace("F", ""); //f has padded
	    		            	 // After the F padding is removed, the PAN is the text before the
	    		            	 // first 'D' separator. For example "1234567890123456D25..." gives
	    		            	 // "1234567890123456", and len becomes 16.
	    		            	 String[] track2Parts =t2.split("D");
	    		                 
	    		                 svalue = track2Parts[0];
	    		                 System.out.println("Track2 is:"+mask(t2));
	    		                 len = svalue.length();
	    		            }
	    		            else
	    		            {
	    		            	svalue = "";
	    		            	len   = 0;
	    		            }	    		        	
	    		        }
	    		    break;
	    			//卡片持卡人姓名
	    			case 'B': 
	    				// The cardholder name is decoded as GBK text rather than hex-encoded like
	    				// the other fields.
	    				len = GetTLVElement(0x5F20, value);
	    				
	    				if (len > 0) 
    		        	{

    		        		try {
								// If GBK decoding throws, svalue stays "", so only the letter and
								// the length prefix are appended.
								svalue  = new String(value, 0, len, "GBK");
								 System.out.println("TAG_CARDHOLDER_NAME:" + mask(svalue));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} 
    		                 
    		                
    		        	}
    		        	else
    		        	{
    		        		System.out.println("pan is null");
    		        		len = 0;
    		        		svalue = "";
    		        	}
	    			break;
	    			//卡片持卡人证件类型
	    			case 'C': 
	    				// For C through L the value is hex-encoded but len stays the byte count
	    				// from the kernel. A 2-byte value is therefore written as the letter,
	    				// "002" and four hex characters.
	    				len = GetTLVElement(0x9F62, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_CARDHOLDER_ID_TYPE:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//持卡人证件号码
	    			case 'D': 
	    				len = GetTLVElement(0x9F61, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_CARDHOLDER_ID:" + mask(svalue));
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//电子现金余额
	    			case 'E': 
	    				len = GetTLVElement(0x9F79, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_EC_BALANCE:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//电子现金余额上限
	    			case 'F': 
	    				len = GetTLVElement(0x9F77, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_EC_BALANCE_LIMIT:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//电子现金单笔上限
	    			case 'G': 
	    				len = GetTLVElement(0x9F78, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_EC_SIGNLE_TRANS_LIMIT:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//卡片交易货币代码
	    			case 'H': 
	    				len = GetTLVElement(0x9F42, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_APP_CURRENCY_CODE:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//卡片有效期
	    			case 'I': 
	    				len = GetTLVElement(0x5F24, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_APP_EXPIRATION_DATE:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//卡片序列号
	    			case 'J': 
	    				len = GetTLVElement(0x5F34, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_EC_BALANCE_LIMIT:" + svalue);
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//二磁道等效数据
	    			case 'K': 
	    				// Unlike case A, the whole track 2 value is written as hex with its
	    				// padding and separator kept, and len stays the byte count.
	    				len = GetTLVElement(0x0057, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_EC_BALANCE_LIMIT:" + mask(svalue));
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    			//一磁道数据
	    			case 'L': 
	    				len = GetTLVElement(0x9f1f, value);
	    				
	    				if (len > 0) 
    		        	{ 
    		        		svalue  = Base16EnDecoder.Encode(value, 0, len);
    		        		System.out.println("TAG_TRACK1:" + mask(svalue));
    		        	}
    		            else
    		            {
    		            	len   = 0;
    		            	svalue = "";
    		        		System.out.println("pan is null");
    		            }  
	    			break;
	    		}
	    		
	    		 // A negative kernel result is clamped to 0. Without this, %03d of -1 would write
	    		 // "-01" into the length field.
	    		 if(len<0){
	    	     	len=0;
	    	     }
	    	    
	    		// The length is zero-padded to three digits. A length of 1000 or more would widen
	    		// the field past three characters.
	    		tlvdata.append(String.format("%03d", len));
	    	    // When no value was read only the letter and "000" are kept, so the field count
	    	    // still matches the letters requested.
	    	    if(svalue.length()>0)  //如果取到这个TAG对应的值则保存，否则不保存。
	    	    {
	    	        tlvdata.append( svalue);	
	    	    }	    		 
			}	    	
	    	
	    	// This point is reached only when StartTransaction returned 0, even if every
	    	// individual tag came back empty.
	    	arrRet[0]= "0";
	    	arrRet[1]= tlvdata.toString();
	    	return arrRet;
	    }else {
	    	return arrRet;
	    }				
 	}
	
	/**
	 * get ICC Arqc
	 * @param iSlot
	 * @param TxData     TAG is exists,and parse the data in a TAG according to type, Numbers fill "0" left 
	            "P": amount authorised                      data type  N
	            "Q": other amount                           data type  N
	   			"S": Transaction Date  data type YYMMDD
	   			"U": Transaction time  data type HHMMSS
	   			"V": merchant name   Tag 0x9F4E
	   			"T": TYPE    Tag  0x9C ,type N: default :00
				"R": currency code Tag 0x5F2A,Datatype  N.   default:0156
				
	 * @param AidList
	 * @param strTimeout  not used
	 * @return
	 * String[0]: return  code ,0:success   ohters : fail  //{"-120","-10","-2","20"}
	 *         1: DE55 tag data
	 *         2: CDOL2 (tag 0x8D)
	 */
	public static final String[] GetICCArqc(byte iSlot,String TxData, String AidList, String strTimeout)
	{
			int ret;

			// The three entries are the return code, the DE55 hex or an error text, and the tag
			// 0x8D hex. Entries that no branch sets stay null.
			String[] arrRet = new String[3];
	    	//add App
		  	App app =new App();
		  	app.setAid(Base16EnDecoder.Decode(AidList));  //set Aid
			app.setAidLen((byte)((AidList.length()+1)/2));
			app.setAppVersion(Base16EnDecoder.Decode("0030"));  //set App Version
			app.setFloorlimit(15000*10);  //set Floor limit 
			app.setDtacExist((byte)1);
			app.setDTAC(Base16EnDecoder.Decode("0000000000"));  //set DTAC
			app.setOtacExist((byte)1);
			app.setOTAC(Base16EnDecoder.Decode("0000000000"));  //set OTAC
			app.setNtacExist((byte)1);
		    app.setNTAC(Base16EnDecoder.Decode("0000000000")); //set NTAC
		  	app.setDdolExist((byte)1);
		    app.setDDOL(Base16EnDecoder.Decode("039F3704"));		

		    
		    System.out.println("slot:"+iSlot);
		    System.out.println("txdata:"+TxData);
		    System.out.println("aidlist:"+AidList);
		    System.out.println("strTimeout:"+strTimeout);
		    
			ret = AppendApp(app);
			if (ret != 0) {
				Log.e(TAG,  "AppendApp failed" +ret );
				arrRet[0] = "-120";
				arrRet[1] = "其它错误";
				return arrRet;
			}
	   
	          // Defaults used when TxData leaves a field out: transaction type "00", currency
	          // "0156" and merchant "test merchant". Date and time are filled from the clock
	          // below.
	          String tx_date = null;
	          String tx_time = null;
	          int authamt = 0;
	          int otheramt = 0;
	          String transtype = "00";
	          String merchantname = "test merchant";
	          String currencyCode = "0156";
	         
	          int i = 0;
	          // TxData is a run of fields, each made of one letter, a three-digit decimal length
	          // and that many characters. For example "P012000000001000" sets authamt to 1000. A
	          // short or non-numeric length throws StringIndexOutOfBoundsException or
	          // NumberFormatException.
	          while(i < TxData.length())
	          {
	        	  char tag = TxData.charAt(i++);
	        	  
	        	  int len = Integer.parseInt(TxData.substring(i, i + 3)); i += 3;
	        	
	        	  String value = TxData.substring(i, i + len); i += len;
	        	
	        	  System.out.println("Tag:"+tag+"-"+"Value:"+value);
	        	
	        	  switch(tag)
	        	  {
	        	    // The amounts are parsed into an int, so an amount above 2147483647 throws
	        	    // NumberFormatException.
	        	    case 'P': authamt = Integer.parseInt(value); break;
	        	    case 'Q': otheramt = Integer.parseInt(value); break;
	        	    case 'R': currencyCode = value; break;
	        	    case 'S': tx_date = value;break;
	        	    case 'T': transtype = value; break;
	        	    case 'U': tx_time = value; break;
	        	    case 'V': merchantname = value; break;
	        	    // An unknown letter is skipped, but its value has already been consumed, so
	        	    // parsing stays aligned on the next field.
	        	    default: ;
	        	  }
	          }
	          
	          
	          // Defaults to a yyMMdd date and an HHmmss time. Joined together they give the
	          // 12-digit string passed to LaunchTransaction, unlike the 14-digit string used by
	          // the other helpers.
	          if(tx_date == null)
	          {
	        	  SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyMMdd");
	        	  tx_date = simpleDateFormat.format(new Date());
	          }
	          if(tx_time == null)
	          {
	        	  SimpleDateFormat  formatter = new SimpleDateFormat("HHmmss");
	        	  tx_time = formatter.format(new Date());
	          }

	          //StartEMV
	          CoreLogic.SetAction(CoreLogic.ACTION_FINANCIAL_TX);
	          
	          ret = LaunchTransaction(CoreLogic.QPBOC, tx_date + tx_time, iSlot,
	            		  null);
	          if( ret < 0 )
	          {   	  
	        	  System.out.println("LaunchTransaction failed:"+ret);
	        	  // Gives the error codes shown in the method's javadoc. The same mapping is
	        	  // repeated after StartTransaction.
	        	  switch(ret)
	        	  {
	        	  case CoreLogic.ERR_APP_BLOCKED:
	        	  case CoreLogic.ERR_CARD_BLOCKED:
	        		{
	        			  arrRet[0] = "-10";
	        			  arrRet[1] = "IC 卡已被锁定";	
	        		}
	        		break;	
	        	  case CoreLogic.ERR_NO_APP:
	        	  case CoreLogic.ERR_TRANSMIT_DATA:
	        		{
	        			  arrRet[0] = "-2";
	        			  arrRet[1] = "没有读取到卡片";	
	        		}
	        		break;	       		  
	        	  default:
	        		  {	       
	        			  arrRet[0] = "20";
	        			  arrRet[1] = "内核出错：" + ret;	
	        		  }
	        	  }   	  
	        	  return arrRet;  
	          }

	          // These tags are stored after the launch and before StartTransaction, which is where
	          // this method sets the transaction data. Each result is overwritten by the next
	          // call.
	          ret=CoreLogic.SetTLVElement(0x009c, Base16EnDecoder.Decode(transtype));
	          ret=CoreLogic.SetTLVElement(0x5f2a, Base16EnDecoder.Decode(currencyCode));
	          // The merchant name is stored as GBK bytes, so Chinese names take two bytes per
	          // character.
	          ret=CoreLogic.SetTLVElement(0x9f4e, merchantname.getBytes(Charset.forName("GBK")));
	          // Amounts are padded to 12 decimal digits and then hex-decoded into 6 bytes. For
	          // example 1000 becomes "000000001000" and then bytes 00 00 00 00 10 00.
	          ret=CoreLogic.SetTLVElement(0x9f02, Base16EnDecoder.Decode(String.format("%012d", authamt)));
	          ret=CoreLogic.SetTLVElement(0x9f03, Base16EnDecoder.Decode(String.format("%012d", otheramt)));
	          
	          // The type text is read as hex, so "00" gives 0 and "31" gives 49. A non-hex type
	          // throws NumberFormatException.
	          ret = StartTransaction(CoreLogic.CHANNEL_CONTACT, Integer.parseInt(transtype, 16), 0);

	          if(ret < 0)
	          {	       
	        	  System.out.println("StartTransaction failed:"+ret); 
	        	  switch(ret)
	        	  {
	        	  case CoreLogic.ERR_APP_BLOCKED:
	        	  case CoreLogic.ERR_CARD_BLOCKED:
	        		{
	        			  arrRet[0] = "-10";
	        			  arrRet[1] = "IC 卡已被锁定";	
	        		}
	        		break;	
	        	  case CoreLogic.ERR_NO_APP:
	        	  case CoreLogic.ERR_TRANSMIT_DATA:
	        		{
	        			  arrRet[0] = "-2";
	        			  arrRet[1] = "没有读取到卡片";	
	        		}
	        		break;	       		  
	        	  default:
	        		  {	       
	        			  arrRet[0] = "20";
	        			  arrRet[1] = "内核出错：" + ret;	
	        		  }
	        	  } 
	        	  
	        	  return arrRet;	
	          }

	          ret = ProcessTrans();
	          System.out.println("ProcessTrans return:"+ret); 
	          switch(ret)
	          {
	            case CoreLogic.INFO_GO_ONLINE: 
	            {
	            	// The tags whose TLVs are gathered, in this order, into the online request
	            	// data.
	            	int[] tagList = {0x9F26, 0x9F27, 0x9F10, 
	            		    0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33,
	            		    0x9F74, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41};
	            		    
	            		    byte[] de55 = new byte[1024];
	            		    ret = CoreLogic.GetDE55TlvMsg(tagList, de55);
	            // A non-positive length leaves arrRet[0] null, even though the kernel asked to go
	            // online.
	            if(ret > 0)
	            {
	                arrRet[0] = "0";
	                arrRet[1] = Base16EnDecoder.Encode(de55, 0, ret);
	                
	                byte[] value = new byte[128];
	                // A separate 128-byte buffer is used, and the returned length decides how many
	                // bytes of it are encoded into the third entry.
	                ret = GetTLVElement(0x008D, value);
	                arrRet[2] = Base16EnDecoder.Encode(value, 0, ret);
	            }
	              
	            //to do：send transaction  and get remote auth data 
	            }
	            break;     
	            // An offline approval returns "0" with no DE55 data or CDOL2, as there is nothing to send.
	            case CoreLogic.INFO_GOOD_OFFINE_APPROVED :
	            arrRet[0] = "0";
	            break;	    
	            // Every other ProcessTrans result, declines included, is reported as "20" with the
	            // raw code appended to the message.
	            default:
	            {
	            	arrRet[0] = "20";	        			  
		        	arrRet[1] = "内核出错：" + ret;	
	            }
	            break;
	          }
	          
	          return arrRet;
	}

	/**
	 * complete the transaction with the issuer response
	 * @param slot
	 * @param TxData     same format as in GetICCArqc
	 * @param ARPC       issuer response TLV data in hex (0x91 auth data, 0x71/0x72 scripts)
	 * @param timeout    not used
	 * @return
	 * array of three entries, left unset
	 */
       public static final String[] ARPCExcScripts(byte slot, String TxData, String ARPC, String timeout)
       {
			int ret;

			// The same three-entry layout as GetICCArqc.
			String[] arrRet = new String[3];
			
			String tx_date = null;
	          String tx_time = null;
	          int authamt = 0;
	          int otheramt = 0;
	          String transtype = "00";
	          String merchantname = "test merchant";
	          String currencyCode = "0156";
	         
	          int i = 0;
	          // Same letter, length and value parsing as GetICCArqc. A malformed TxData throws
	          // before the issuer data is touched.
	          while(i < TxData.length())
	          {
	        	  char tag = TxData.charAt(i++);
	        	  
	        	  int len = Integer.parseInt(TxData.substring(i, i + 3)); i += 3;
	        	
	        	  String value = TxData.substring(i, i + len); i += len;
	        	  
	        	  switch(tag)
	        	  {
	        	    case 'P': authamt = Integer.parseInt(value); break;
	        	    case 'Q': otheramt = Integer.parseInt(value); break;
	        	    case 'R': currencyCode = value; break;
	        	    case 'S': tx_date = value;break;
	        	    case 'T': transtype = value; break;
	        	    case 'U': tx_time = value; break;
	        	    case 'V': merchantname = value; break;
	        	    default: ;
	        	  }
	          }
	          
	          if(tx_date == null)
	          {
	        	  SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyMMdd");
	        	  tx_date = simpleDateFormat.format(new Date());
	          }
	          if(tx_time == null)
	          {
	        	  SimpleDateFormat  formatter = new SimpleDateFormat("HHmmss");
	        	  tx_time = formatter.format(new Date());
	          }

	          // A new bundle and buffer are created for each call, before parsing starts.
	          issuerdata = new Bundle();
			  sBuffer = new StringBuilder();

			  // With a null ARPC, CompleteTrans receives a bundle that holds only an empty SCRIPTS
			  // string.
			  if(ARPC != null){
		    	  byte tlvmsg[] = Base16EnDecoder.Decode(ARPC);
	        	  // The issuer response is hex-decoded and walked TLV by TLV. The callback sorts
	        	  // each object by its tag.
	        	  TLVUtils.parseTLVString(tlvmsg, tlvmsg.length, false, new SaveTLVOBJCallback(){
	        		  public void saveTLVOBJ(short tag, int len, byte[] sValue) {
	        			  switch(tag){
			        		// Tags 71 and 72 are written back as tag, length and value in hex. A
			        		// length above 0x7F gets the 81 long-form prefix, so 144 bytes become
			        		// "718190" followed by the value, while 32 bytes become "7120".
			        		case 0x71: sBuffer.append("71"); if(len > 0x7f) sBuffer.append("81");
			        		sBuffer.append(String.format("%02X",len)); sBuffer.append(Base16EnDecoder.Encode(sValue, 0, len)); 
			        		break;
			        		case 0x72: sBuffer.append("72"); if(len > 0x7f) sBuffer.append("81");
				        		sBuffer.append(String.format("%02X",len)); sBuffer.append(Base16EnDecoder.Encode(sValue, 0, len)); 
				        		break;

			        		case 0x91: 
			        		{
			        			// The issuer authentication data is stored as hex under AUTH_DATA.
			        			// A second 0x91 in the response would overwrite the first.
			        			CoreLogic.issuerdata.putString(AUTH_DATA, Base16EnDecoder.Encode(sValue)); 
			        		}
			        		break;
			        		default: break;
	        			  }
	        		  }
	        	  });
			  } 		  
	          // The scripts are stored only after parsing ends, so SCRIPTS holds every 71 and 72
	          // object in the order they arrived.
	          issuerdata.putString(SCRIPTS, sBuffer.toString());

	          // The result is only printed; the returned array never carries it.
	          ret = CompleteTrans(issuerdata);	             
	          
	          System.out.println("CompleteTrans return:"+ret); 
	          return arrRet;
       }
       
	/**
	 * get ICC details  (maximum of 10 records)
	 * @param slot
	 * @param nolog trade number     00 include all notes; other is specified logs number. eg: 03
	 * @param strtimeout  not used
	 * 
	 * @return
	 * String[0]  return  code ,0:success   ohters : fail 
	 *        [1]  trade details, for all notes each is len(3 digits) + tlv, eg: len1+tlv1 len2+tlv2
	 *        
	 */
	public static final String[] GetICCTRXDetails(byte slot, int nolog, String strtimeout)
	{
	     String[] arrRet = new String[2];
	    int ret = 0;
	    StringBuffer  sblog = new StringBuffer();
	    //add App
	  	App app =new App();
	  	// This helper uses a fixed 5-byte AID instead of one taken from the caller.
	  	app.setAid(Base16EnDecoder.Decode("A000000333"));  //set Aid
		app.setAidLen((byte)5);
		app.setAppVersion(Base16EnDecoder.Decode("0030"));  //set App Version
		app.setFloorlimit(15000*10);  //set Floor limit 
		app.setDtacExist((byte)1);
		app.setDTAC(Base16EnDecoder.Decode("0000000000"));  //set DTAC
		app.setOtacExist((byte)1);
		app.setOTAC(Base16EnDecoder.Decode("0000000000"));  //set OTAC
		app.setNtacExist((byte)1);
	    app.setNTAC(Base16EnDecoder.Decode("0000000000")); //set NTAC
	  	app.setDdolExist((byte)1);
	    app.setDDOL(Base16EnDecoder.Decode("039F3704"));	
	    
	    
		ret   = AppendApp(app);
		if (ret != 0) {
			Log.e(TAG,  "AppendApp failed" +ret);
			arrRet[0] = "-120";
			arrRet[1] = "其它错误";
			return arrRet;
		}
		
	    // The inquiry action is chosen for log reading, unlike the financial action used by
	    // GetICCInfo and GetICCArqc.
	    CoreLogic.SetAction(CoreLogic.ACTION_INQUERY_TX);
		SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    ret = LaunchTransaction(CoreLogic.QPBOC, simpleDateFormat.format(new Date()), slot,
	    		 null);
	    if( ret < 0 ){   
	      System.out.println("LaunchTransaction failed:"+ret);
	      switch(ret)
    	  {
    	  case CoreLogic.ERR_APP_BLOCKED:
    	  case CoreLogic.ERR_CARD_BLOCKED:
    		{
    			  arrRet[0] = "-10";
    			  arrRet[1] = "IC 卡已被锁定";	
    		}
    		break;	
    	  case CoreLogic.ERR_NO_APP:
    	  case CoreLogic.ERR_TRANSMIT_DATA:
    		{
    			  arrRet[0] = "-2";
    			  arrRet[1] = "没有读取到卡片";	
    		}
    		break;	       		  
    	  default:
    		  {	       
    			  arrRet[0] = "20";
    			  arrRet[1] = "内核出错：" + ret;	
    		  }
    	  } 
    	  return arrRet;
	    }
	
	   // Any nonzero result is rejected here, including positive INFO codes. For example a result
	   // of 2 reaches the default branch and gives "20".
	   ret=StartTransaction(CoreLogic.CHANNEL_CONTACT, 0, 0);
	   if( ret !=0 ){   
	      System.out.println("StartTransaction failed:"+ret);
	      switch(ret)
    	  {
    	  case CoreLogic.ERR_APP_BLOCKED:
    	  case CoreLogic.ERR_CARD_BLOCKED:
    		{
    			  arrRet[0] = "-10";
    			  arrRet[1] = "IC 卡已被锁定";	
    		}
    		break;	
    	  case CoreLogic.ERR_NO_APP:
    	  case CoreLogic.ERR_TRANSMIT_DATA:
    		{
    			  arrRet[0] = "-2";
    			  arrRet[1] = "没有读取到卡片";	
    		}
    		break;	       		  
    	  default:
    		  {	       
    			  arrRet[0] = "20";
    			  arrRet[1] = "内核出错：" + ret;	
    		  }
    	  } 
    	  return arrRet;
	    }

	   // One Bundle is reused for every record read.
	   Bundle record = new Bundle();
	   StringBuilder log;
	   
	// A nolog of 0 reads records 1 to 10. Any other value reads that single record, cast to a
	// byte, so 3 reads record 3 and 200 wraps to -56.
	switch (nolog) {
		case 0:
			for (int j = 0; j < 10; j++) {
				log = new StringBuilder();
				ret = CoreLogic.ReadTransactionRecord((byte)(j+1), CoreLogic.TX_LOG, record);
				// When a read fails the record's text stays empty, and it still takes a slot in
				// the output as "000".
				if (ret == 0) {

					Log.d(TAG, "record bundle:"
							+ record.toString());
						// The P and Q prefixes are fixed at 012 whatever the stored string's
						// length. The fallback of twelve zeros keeps them consistent when the key
						// is missing.
						log.append("P012");
						log.append(record.getString(CoreLogic.AUTH_AMT, "000000000000"));

						log.append("Q012");
						log.append(record.getString(CoreLogic.OTHER_AMT, "000000000000"));

						log.append("R");
						// With no stored currency code the field becomes "R0040156".
						String currencyCode = record.getString(CoreLogic.TX_CURRENCYCODE, "0156");
						log.append(String.format("%03d", currencyCode.length()));
						log.append(currencyCode);
						
						String txdate = record.getString(CoreLogic.TX_DATE, "");
						log.append("S");
						log.append(String.format("%03d", txdate.length()));
						log.append(txdate);
						
						String txtype = record.getString(CoreLogic.TX_TYPE, "");
						log.append("T");
						log.append(String.format("%03d", txtype.length()));
						log.append(txtype);

						String txTime = record.getString(CoreLogic.TX_TIME, "");
						log.append("U");
						log.append(String.format("%03d", txTime.length()));
						log.append(txTime);

						// In this layout V carries the terminal country code and W the merchant
						// name. In GetICCArqc's TxData, V is the merchant name.
						String countrycode = record.getString(CoreLogic.TERMINAL_COUNTRY_CODE, "");
						log.append("V");
						log.append(String.format("%03d", countrycode.length()));
						log.append(countrycode);		
						String merchantname = record.getString(CoreLogic.MERCHANT_NAME, "");
						System.out.println("merchantnams is:"+merchantname);
						String merchantNameText="";
						// The merchant name is stored as hex and decoded as GBK text, so W's
						// length prefix counts characters of the decoded text, not bytes.
						byte[] merchantNameBytes=Base16EnDecoder.Decode(merchantname);
						if (merchantNameBytes!=null)
						{
							try {
								merchantNameText= new String(merchantNameBytes,"GBK");
								System.out.println("merchant name is:"+merchantNameText);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
						}
						log.append("W");
						log.append(String.format("%03d", merchantNameText.length()));
						log.append(merchantNameText);
						
						String atc = record.getString(CoreLogic.ATC,"");
						log.append("X");
						log.append(String.format("%03d", atc.length()));
						log.append(atc);						
				} 
				
 				// In the all-records case every record is prefixed with its length as three
 				// digits, so ten records always produce ten entries, for example "000" for an
 				// unreadable one.
 				sblog.append(String.format("%03d", log.length()));
	     	    sblog.append(log);
			}
				
			break;
			
		default:
			log = new StringBuilder();
			// Single-record mode builds the same field layout as the loop above.
			ret = CoreLogic.ReadTransactionRecord((byte)nolog, CoreLogic.TX_LOG, record);
			if (ret == 0) {
				log.append("P012");
				log.append(record.getString(CoreLogic.AUTH_AMT, "000000000000"));

				log.append("Q012");
				log.append(record.getString(CoreLogic.OTHER_AMT, "000000000000"));

				log.append("R");
				String currencyCode = record.getString(CoreLogic.TX_CURRENCYCODE, "0156");
				log.append(String.format("%03d", currencyCode.length()));
				log.append(currencyCode);

				String txdate = record.getString(CoreLogic.TX_DATE, "");
				log.append("S");
				log.append(String.format("%03d", txdate.length()));
				log.append(txdate);

				String txtype = record.getString(CoreLogic.TX_TYPE, "");
				log.append("T");
				log.append(String.format("%03d", txtype.length()));
				log.append(txtype);

				String txTime = record.getString(CoreLogic.TX_TIME, "");
				log.append("U");
				log.append(String.format("%03d", txTime.length()));
				log.append(txTime);

				String countrycode = record.getString(CoreLogic.TERMINAL_COUNTRY_CODE, "");
				log.append("V");
				log.append(String.format("%03d", countrycode.length()));
				log.append(countrycode);	
				
				String merchantname = record.getString(CoreLogic.MERCHANT_NAME, "");
				System.out.println("merchantnams is:"+merchantname);
				String merchantNameText="";
				byte[] merchantNameBytes=Base16EnDecoder.Decode(merchantname);
				if (merchantNameBytes!=null)
				{
					try {
						merchantNameText= new String(merchantNameBytes,"GBK");
						System.out.println("merchant name is:"+merchantNameText);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}
				log.append("W");
				log.append(String.format("%03d", merchantNameText.length()));
				log.append(merchantNameText);
				
				String atc = record.getString(CoreLogic.ATC,"");
				log.append("X");
				log.append(String.format("%03d", atc.length()));
				log.append(atc);						
			}

			// A single record is appended without a length prefix, unlike the all-records case.
			sblog.append(log);
			
			break;
	}
	
	// The return code is "0" whenever both start-up calls succeeded, even if no record could be
	// read.
	arrRet[0]= "0";
	arrRet[1]= sblog.toString();
	return arrRet;
	}

	/**
	 * get ICC load details  (maximum of 10 records)
	 * @param slot
	 * @param loadnumber    trade number     00 include all notes; other is specified logs number. eg: 03
	 * @param AidList
	 * @param strtimeout    not used
	 * @return
	 * String[0]  return  code ,0:success   ohters : fail 
	 *        [1]  load details, same format as in GetICCTRXDetails
	 */
	public static final String[] GetICCLoadDetails(byte slot, int loadnumber,String AidList, String strtimeout)
	{
	     String[] arrRet = new String[2];
	    int ret = 0;
	    StringBuffer  sblog = new StringBuffer();	
	    
	    
	    //add App
  	  	App app =new App();
  	  	// Unlike GetICCTRXDetails, the AID here comes from the caller, with the same (length+1)/2
  	  	// byte count used in GetICCInfo.
  	  	app.setAid(Base16EnDecoder.Decode(AidList));  //set Aid
		app.setAidLen((byte)((AidList.length()+1)/2));
		app.setAppVersion(Base16EnDecoder.Decode("0030"));  //set App Version
		app.setFloorlimit(15000*10);  //set Floor limit 
		app.setDtacExist((byte)1);
		app.setDTAC(Base16EnDecoder.Decode("0000000000"));  //set DTAC
		app.setOtacExist((byte)1);
		app.setOTAC(Base16EnDecoder.Decode("0000000000"));  //set OTAC
		app.setNtacExist((byte)1);
	    app.setNTAC(Base16EnDecoder.Decode("0000000000")); //set NTAC
	  	app.setDdolExist((byte)1);
	    app.setDDOL(Base16EnDecoder.Decode("039F3704")); //set DDOL	

		ret   = AppendApp(app);
		if (ret != 0) {
			Log.e(TAG, "AppendApp failed" +ret);
			arrRet[0] = "-120";
			arrRet[1] = "其它错误";
			return arrRet;
		}
	    
	    // Uses the inquiry action and the 14-digit clock string, the same as the transaction-log
	    // reader.
	    CoreLogic.SetAction(CoreLogic.ACTION_INQUERY_TX);
		SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    ret = LaunchTransaction(CoreLogic.QPBOC, simpleDateFormat.format(new Date()), slot,
	    		null);
	    // A failed launch or start returns both entries null, with no mapped error code, unlike
	    // GetICCTRXDetails.
	    if( ret < 0 ){   
	    	return arrRet;
	    }
	    
	    ret=StartTransaction(CoreLogic.CHANNEL_CONTACT, 0, 0);
	    if( ret!=0 ){   
	    	return arrRet;
	    }
	    
	    Bundle record = new Bundle();
	    StringBuilder log;
    switch (loadnumber) {
	case 0x00:
		for (int j = 0; j <10 ; j++) {
			log = new StringBuilder();
			// LOAD_LOG selects the load records. The field layout and defaults match the
			// transaction log above.
			ret = CoreLogic.ReadTransactionRecord((byte)(j+1), CoreLogic.LOAD_LOG, record);
			if (ret == 0) {
				log.append("P012");
				log.append(record.getString(CoreLogic.AUTH_AMT, "000000000000"));

				log.append("Q012");
				log.append(record.getString(CoreLogic.OTHER_AMT, "000000000000"));


				log.append("R");
				String currencyCode = record.getString(CoreLogic.TX_CURRENCYCODE, "0156");
				log.append(String.format("%03d", currencyCode.length()));
				log.append(currencyCode);

				String txdate = record.getString(CoreLogic.TX_DATE, "");
				log.append("S");
				log.append(String.format("%03d", txdate.length()));
				log.append(txdate);

				String txtype = record.getString(CoreLogic.TX_TYPE, "");
				log.append("T");
				log.append(String.format("%03d", txtype.length()));
				log.append(txtype);

				String txTime = record.getString(CoreLogic.TX_TIME, "");
				log.append("U");
				log.append(String.format("%03d", txTime.length()));
				log.append(txTime);

				String countrycode = record.getString(CoreLogic.TERMINAL_COUNTRY_CODE, "");
				log.append("V");
				log.append(String.format("%03d", countrycode.length()));
				log.append(countrycode);
				String merchantname = record.getString(CoreLogic.MERCHANT_NAME, "");
				System.out.println("merchantnams is:"+merchantname);
				String merchantNameText="";
				byte[] merchantNameBytes=Base16EnDecoder.Decode(merchantname);
				if (merchantNameBytes!=null)
				{
					try {
						merchantNameText= new String(merchantNameBytes,"GBK");
						System.out.println("merchant name is:"+merchantNameText);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}
				log.append("W");
				log.append(String.format("%03d", merchantNameText.length()));
				log.append(merchantNameText);
				
				String atc = record.getString(CoreLogic.ATC,"");
				log.append("X");
				log.append(String.format("%03d", atc.length()));
				log.append(atc);				
			}
			
			// Each of the ten slots gets a three-digit length prefix, even when its read failed
			// and the text is empty.
			sblog.append(String.format("%03d", log.length()));
    	    sblog.append(log);
		}
		break;

		
	   default:
		    
		    log = new StringBuilder();
			// A loadnumber above 127 wraps to a negative record number in the byte cast.
			ret = CoreLogic.ReadTransactionRecord((byte)loadnumber, CoreLogic.LOAD_LOG, record);
			if (ret == 0) 
			{
				log.append("P012");
				log.append(record.getString(CoreLogic.AUTH_AMT, "000000000000"));

				log.append("Q012");
				log.append(record.getString(CoreLogic.OTHER_AMT, "000000000000"));


				log.append("R");
				String currencyCode = record.getString(CoreLogic.TX_CURRENCYCODE, "0156");
				log.append(String.format("%03d", currencyCode.length()));
				log.append(currencyCode);

				String txdate = record.getString(CoreLogic.TX_DATE, "");
				log.append("S");
				log.append(String.format("%03d", txdate.length()));
				log.append(txdate);

				String txtype = record.getString(CoreLogic.TX_TYPE, "");
				log.append("T");
				log.append(String.format("%03d", txtype.length()));
				log.append(txtype);

				String txTime = record.getString(CoreLogic.TX_TIME, "");
				log.append("U");
				log.append(String.format("%03d", txTime.length()));
				log.append(txTime);

				String countrycode = record.getString(CoreLogic.TERMINAL_COUNTRY_CODE, "");
				log.append("V");
				log.append(String.format("%03d", countrycode.length()));
				log.append(countrycode);						
				String merchantname = record.getString(CoreLogic.MERCHANT_NAME, "");
				System.out.println("merchantnams is:"+merchantname);
				String merchantNameText="";
				byte[] merchantNameBytes=Base16EnDecoder.Decode(merchantname);
				if (merchantNameBytes!=null)
				{
					try {
						merchantNameText= new String(merchantNameBytes,"GBK");
						System.out.println("merchant name is:"+merchantNameText);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}
				log.append("W");
				log.append(String.format("%03d", merchantNameText.length()));
				log.append(merchantNameText);
				
				String atc = record.getString(CoreLogic.ATC,"");
				log.append("X");
				log.append(String.format("%03d", atc.length()));
				log.append(atc);						
			}
			// As in GetICCTRXDetails, a single record carries no length prefix.
			sblog.append(log);
		    break;
	}
	
	// "0" is returned whenever launch and start succeeded, regardless of how many records were
	// read.
	arrRet[0]= "0";
	arrRet[1]= sblog.toString();
	
	return arrRet;
	}

}
