/*
 * Keeps the card and the kernel as static state, and its readers look in the transaction map
 * before the card. In EMV the card returns the cryptogram and CID in answer to GENERATE AC. Here,
 * instead, ProcessTrans fills 9F26 with the first eight bytes of a SHA-256 over 9F02, 9F37, 9F36
 * and 9A, and sets 9F27 from the floor limit alone. Issuer script commands change the card map
 * directly rather than being sent to a card.
 */
package kernelstub;

import android.os.Bundle;

import com.gardatia.App;
import com.gardatia.Base16EnDecoder;
import com.gardatia.CoreLogic;
import com.gardatia.OnTransactionEvent;

import com.utils.SaveTLVOBJCallback;
import com.utils.TLVUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's native EMV kernel (libCrypto, libJniUtils, libEMV_PBOC_Kernel, libEMVLib)
 * and for the card in the reader, neither of which can be had here. It is a Robolectric shadow of
 * CoreLogic, kept outside the instrumented package com.gardatia: its static initializer replaces
 * the library loads and each @Implementation replaces a native member that the jobs call. No card
 * cryptography or issuer MAC is checked.
 *
 * The card is a text file put into the reader with insertCard: one data object a line as TAG=VALUE
 * in hex; a log record as a line TX_LOG or LOAD_LOG followed by KEY=VALUE pairs under CoreLogic's
 * log keys, newest first; a line BLOCKED for a blocked application; # starts a comment.
 */
@Implements(CoreLogic.class)
public class ShadowCoreLogic {

	private static final String[][] LOGGED_TAGS = {
		{CoreLogic.AUTH_AMT, "9F02"}, {CoreLogic.OTHER_AMT, "9F03"}, {CoreLogic.TX_CURRENCYCODE, "5F2A"},
		{CoreLogic.TX_DATE, "9A"}, {CoreLogic.TX_TYPE, "9C"}, {CoreLogic.TX_TIME, "9F21"},
		{CoreLogic.TERMINAL_COUNTRY_CODE, "9F1A"}, {CoreLogic.MERCHANT_NAME, "9F4E"}, {CoreLogic.ATC, "9F36"}};

	private static final SecureRandom RANDOM = new SecureRandom();

	// the card in the reader: null when the reader is empty
	private static Map<Integer, byte[]> card;
	private static boolean blocked;
	private static List<Map<String, String>> txLog;
	private static List<Map<String, String>> loadLog;

	// the kernel
	private static final List<App> apps = new ArrayList<>();
	private static Map<Integer, byte[]> transaction = new HashMap<>();
	private static App selected;

	/** Puts the card described by the file into the reader. */
	public static void insertCard(String path) throws IOException {
		Map<Integer, byte[]> data = new HashMap<>();
		List<Map<String, String>> tx = new ArrayList<>();
		List<Map<String, String>> load = new ArrayList<>();
		boolean isBlocked = false;
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+");
			if (words[0].equals("BLOCKED")) {
				isBlocked = true;
			} else if (words[0].equals("TX_LOG") || words[0].equals("LOAD_LOG")) {
				Map<String, String> record = new LinkedHashMap<>();
				for (int i = 1; i < words.length; i++) {
					String[] pair = words[i].split("=", 2);
					record.put(pair[0], pair[1]);
				}
				(words[0].equals("TX_LOG") ? tx : load).add(record);
			} else {
				String[] pair = line.split("=", 2);
				data.put(Integer.parseInt(pair[0].trim(), 16), Base16EnDecoder.Decode(pair[1].trim()));
			}
		}
		card = data;
		blocked = isBlocked;
		txLog = tx;
		loadLog = load;
	}

	/** Empties the reader. */
	public static void removeCard() {
		card = null;
	}

	@Resetter
	public static void reset() {
		removeCard();
		apps.clear();
		transaction = new HashMap<>();
		selected = null;
	}

	@Implementation
	protected static void __staticInitializer__() {
		// the native libraries are not loaded: this class stands in for them
	}

	@Implementation
	protected static int AppendApp(App app) {
		byte[] aid = app.getAid();
		if (aid == null || aid.length < 5 || aid.length > 16) {
			return CoreLogic.ERR_INVALID_PARAMETER;
		}
		apps.add(app);
		return 0;
	}

	@Implementation
	protected static void SetAction(byte action) {
		// every action runs the same flow here
	}

	@Implementation
	protected static int LaunchTransaction(int kernelType, String specifyDateTime, byte channel,
			OnTransactionEvent ontranscallback) {
		if (card == null) {
			return CoreLogic.ERR_TRANSMIT_DATA;
		}
		if (specifyDateTime == null || specifyDateTime.length() < 12) {
			return CoreLogic.ERR_INVALID_PARAMETER;
		}
		// YYMMDDhhmmss are the last twelve digits, with or without the century before them
		String dateTime = specifyDateTime.substring(specifyDateTime.length() - 12);
		transaction = new HashMap<>();
		selected = null;
		transaction.put(0x9A, Base16EnDecoder.Decode(dateTime.substring(0, 6)));
		transaction.put(0x9F21, Base16EnDecoder.Decode(dateTime.substring(6)));
		byte[] unpredictable = new byte[4];
		RANDOM.nextBytes(unpredictable);
		transaction.put(0x9F37, unpredictable);
		return 0;
	}

	@Implementation
	protected static int StartTransaction(byte channel, int transType, int bitmap) {
		if (card == null) {
			return CoreLogic.ERR_TRANSMIT_DATA;
		}
		String cardAid = card.containsKey(0x4F) ? Base16EnDecoder.Encode(card.get(0x4F)) : "";
		for (App app : apps) {
			if (cardAid.startsWith(Base16EnDecoder.Encode(app.getAid()))) {
				selected = app;
				break;
			}
		}
		if (selected == null) {
			return CoreLogic.ERR_NO_APP;
		}
		if (blocked) {
			return CoreLogic.ERR_APP_BLOCKED;
		}
		transaction.put(0x84, card.get(0x4F));
		return 0;
	}

	private static byte[] find(int tag) {
		byte[] value = transaction.get(tag);
		return value != null || card == null ? value : card.get(tag);
	}

	@Implementation
	protected static int GetTLVElement(int tag, byte[] value) {
		if (value == null) {
			return CoreLogic.ERR_INVALID_PARAMETER;
		}
		byte[] found = find(tag);
		if (found == null) {
			return CoreLogic.ERR_TLVOBJ_NOT_FOUND;
		}
		System.arraycopy(found, 0, value, 0, found.length);
		return found.length;
	}

	@Implementation
	protected static int SetTLVElement(int tag, byte[] value) {
		if (value == null) {
			return CoreLogic.ERR_INVALID_PARAMETER;
		}
		transaction.put(tag, value);
		return 0;
	}

	@Implementation
	protected static int ProcessTrans() {
		byte[] expiry = card.get(0x5F24);
		String date = Base16EnDecoder.Encode(transaction.get(0x9A));
		if (expiry != null && Base16EnDecoder.Encode(expiry).compareTo(date) < 0) {
			return CoreLogic.ERR_APP_EXPIRED;
		}
		byte[] atc = card.get(0x9F36);
		int next = (atc == null ? 0 : new BigInteger(1, atc).intValue()) + 1;
		card.put(0x9F36, new byte[] {(byte) (next >> 8), (byte) next});

		long amount = Long.parseLong(Base16EnDecoder.Encode(transaction.get(0x9F02)));
		boolean online = amount > selected.getFloorlimit();
		// TVR byte 4, bit 8: transaction exceeds floor limit
		transaction.put(0x95, new byte[] {0, 0, 0, (byte) (online ? 0x80 : 0), 0});
		transaction.put(0x9F26, cryptogram());
		if (online) {
			transaction.put(0x9F27, new byte[] {(byte) 0x80});
			return CoreLogic.INFO_GO_ONLINE;
		}
		transaction.put(0x9F27, new byte[] {0x40});
		logTransaction();
		return CoreLogic.INFO_GOOD_OFFINE_APPROVED;
	}

	private static byte[] cryptogram() {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (int tag : new int[] {0x9F02, 0x9F37, 0x9F36, 0x9A}) {
				sha.update(find(tag));
			}
			byte[] mac = new byte[8];
			System.arraycopy(sha.digest(), 0, mac, 0, 8);
			return mac;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void logTransaction() {
		Map<String, String> record = new LinkedHashMap<>();
		for (String[] keyTag : LOGGED_TAGS) {
			byte[] value = find(Integer.parseInt(keyTag[1], 16));
			if (value != null) {
				record.put(keyTag[0], Base16EnDecoder.Encode(value));
			}
		}
		txLog.add(0, record);
	}

	@Implementation
	protected static int GetDE55TlvMsg(int[] tags, byte[] tlvMsg) {
		int pos = 0;
		for (int tag : tags) {
			byte[] value = find(tag);
			if (value == null) {
				continue;
			}
			if (tag > 0xFF) {
				tlvMsg[pos++] = (byte) (tag >> 8);
			}
			tlvMsg[pos++] = (byte) tag;
			if (value.length > 0x7F) {
				tlvMsg[pos++] = (byte) 0x81;
			}
			tlvMsg[pos++] = (byte) value.length;
			System.arraycopy(value, 0, tlvMsg, pos, value.length);
			pos += value.length;
		}
		return pos;
	}

	@Implementation
	protected static int CompleteTrans(Bundle bundle) {
		String authData = bundle.getString(CoreLogic.AUTH_DATA);
		if (authData == null) {
			return CoreLogic.INFO_ONLINEFAILED;
		}
		byte[] scripts = Base16EnDecoder.Decode(bundle.getString(CoreLogic.SCRIPTS, ""));
		// 71 scripts run before the second GENERATE AC, 72 scripts after it
		List<byte[]> before = new ArrayList<>();
		List<byte[]> after = new ArrayList<>();
		boolean[] invalid = {false};
		if (scripts == null || TLVUtils.parseTLVString(scripts, scripts.length, false, new SaveTLVOBJCallback() {
			public void saveTLVOBJ(short tag, int len, byte[] template) {
				List<byte[]> phase = tag == 0x71 ? before : after;
				invalid[0] |= TLVUtils.parseTLVString(template, len, false, new SaveTLVOBJCallback() {
					public void saveTLVOBJ(short tag, int len, byte[] command) {
						if (tag == 0x86) {
							// CLA INS P1 P2 Lc, then Lc bytes of data
							invalid[0] |= command.length < 5 || command.length != 5 + (command[4] & 0xFF);
							phase.add(command);
						}
					}
				}) != 0;
			}
		}) != 0 || invalid[0]) {
			return CoreLogic.ERR_INVALID_SCRIPT_DATA;
		}
		runScripts(before);
		// the second GENERATE AC: a TC when the issuer answered 00 and the application is not blocked
		boolean approved = authData.endsWith("3030") && !blocked;
		transaction.put(0x9F27, new byte[] {(byte) (approved ? 0x40 : 0)});
		if (approved) {
			logTransaction();
		}
		runScripts(after);
		return approved ? CoreLogic.INFO_APPROVED : CoreLogic.INFO_DECLINED;
	}

	private static void runScripts(List<byte[]> commands) {
		for (byte[] command : commands) {
			// PUT DATA: P1 P2 name the data object, the data is its new value and then a 4-byte MAC
			if ((command[1] & 0xFF) == 0xDA && command.length >= 9) {
				byte[] value = new byte[command.length - 9];
				System.arraycopy(command, 5, value, 0, value.length);
				card.put(((command[2] & 0xFF) << 8) | (command[3] & 0xFF), value);
			}
			// APPLICATION BLOCK
			if ((command[1] & 0xFF) == 0x1E) {
				blocked = true;
			}
		}
	}

	@Implementation
	protected static int ReadTransactionRecord(byte iNo, byte reqType, Bundle bundle) {
		List<Map<String, String>> log = reqType == CoreLogic.TX_LOG ? txLog : loadLog;
		if (card == null || iNo < 1 || iNo > log.size()) {
			return CoreLogic.ERR_RECORD_NOT_FOUND;
		}
		bundle.clear();
		for (Map.Entry<String, String> entry : log.get(iNo - 1).entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		return 0;
	}
}
