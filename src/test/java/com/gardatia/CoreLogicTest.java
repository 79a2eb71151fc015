/*
 * Runs CoreLogic's jobs end to end under Robolectric, with ShadowCoreLogic serving the native
 * members and holding the card and kernel state. Each test writes a card file through insertCard
 * and calls a job. It then checks the job's String[], whose first element is the status code, and,
 * through kernelTag, what the kernel still holds afterwards. The shadow is reset between tests, so
 * each test starts with an empty reader and no appended applications.
 */
package com.gardatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.utils.TLVUtils;

import kernelstub.ShadowCoreLogic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreLogicTest {

	private static final String AID = "A000000333";
	/**
	 * A single transaction-log line in the card-file form that ShadowCoreLogic.insertCard reads;
	 * each KEY=VALUE pair becomes one entry of a log record.
	 */
	private static final String TX_RECORD = "TX_LOG AUTH_AMT=000000001000 OTHER_AMT=000000000000"
			+ " TX_CURRENCYCODE=0156 TX_DATE=261215 TX_TYPE=00 TX_TIME=101500"
			+ " TERMINAL_COUNTRY_CODE=0250 MERCHANT_NAME=C9CCBBA7 ATC=000F";
	// the same record in the form GetICCTRXDetails and GetICCLoadDetails give it
	private static final String TX_DETAILS = "P012000000001000Q012000000000000R0040156S006261215"
			+ "T00200U006101500V0040250W002商户X004000F";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the base card plus any extra lines to a temporary file. A later line replaces an
	 * earlier one for the same tag, so "5F24=200101" overrides the expiry 991231. An added TX_LOG
	 * or LOAD_LOG line adds one more log record.
	 */
	private void insertCard(String... extra) throws Exception {
		String[] base = {"4F=A000000333010101", "5A=6225881234567890123F", "5F20=D5C5C8FD", "5F24=991231",
				"5F34=01", "9F79=000000010000", "9F36=0010", "9F10=07010103A00000010A010000000000",
				"8D=8A029F0206", TX_RECORD};
		String[] lines = Arrays.copyOf(base, base.length + extra.length);
		System.arraycopy(extra, 0, lines, base.length, extra.length);
		File card = folder.newFile();
		Files.write(card.toPath(), Arrays.asList(lines));
		ShadowCoreLogic.insertCard(card.getPath());
	}

	/**
	 * Masks each short tag with 0xFFFF so that two-byte tags are keyed as, for example, 0x9F02
	 * rather than as a negative number.
	 */
	private static Map<Integer, String> parse(String tlv) {
		Map<Integer, String> objects = new HashMap<>();
		byte[] data = Base16EnDecoder.Decode(tlv);
		TLVUtils.parseTLVString(data, data.length, false,
				(tag, len, value) -> objects.put(tag & 0xFFFF, Base16EnDecoder.Encode(value)));
		return objects;
	}

	// a data object that the kernel holds after a job
	private static String kernelTag(int tag) {
		byte[] value = new byte[256];
		// GetTLVElement returns the value's length, and that length limits how much of the
		// 256-byte buffer Encode turns into hex.
		return Base16EnDecoder.Encode(value, 0, CoreLogic.GetTLVElement(tag, value));
	}

	private static String today() {
		return new SimpleDateFormat("yyMMdd").format(new Date());
	}

	@Test
	public void getICCInfoGivesEachLetterWithItsLength() throws Exception {
		insertCard();
		String[] info = CoreLogic.GetICCInfo((byte) 0, AID, "abj", "0");
		// Each item is its letter, a three-digit length, then the value. For example, A019 is
		// followed by the 19 digits of 5A with its padding F dropped. The lower-case request is
		// answered with upper-case letters.
		assertArrayEquals(new String[] {"0", "A0196225881234567890123B004张三J00101"}, info);
		// The job dates the kernel's transaction, so 9A holds today's date as yyMMdd.
		assertEquals(today(), kernelTag(0x9A));
	}

	@Test
	public void getICCArqcGivesDE55WithTodayAndCdol2() throws Exception {
		insertCard();
		String[] arqc = CoreLogic.GetICCArqc((byte) 0, "P012000000200000Q012000000000500", AID, "0");
		assertEquals("0", arqc[0]);
		Map<Integer, String> de55 = parse(arqc[1]);
		assertEquals(today(), de55.get(0x9A));
		assertEquals("000000200000", de55.get(0x9F02));
		assertEquals("000000000500", de55.get(0x9F03));
		// 200000 exceeds the floor limit of 150000, so ProcessTrans goes online. 9F27 is therefore
		// 80, and the card's ATC has been raised from 0010 to 0011.
		assertEquals("80", de55.get(0x9F27));
		assertEquals("0011", de55.get(0x9F36));
		assertEquals("A000000333010101", de55.get(0x84));
		assertEquals("8A029F0206", arqc[2]);
	}

	@Test
	public void arpcExcScriptsApprovesLogsAndRunsPutDataScripts() throws Exception {
		insertCard();
		String txData = "P012000000200000R0040156S006261216U006120000V002商户";
		assertEquals("0", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);
		// 91: ARPC and response code 30 30; 72: a script that puts 9F79 = 000000020000, then its MAC
		String arpc = "910A112233445566778830307218"
				+ "9F180400000001860F04DA9F790A00000002000011223344";
		// An all-null result. The issuer's 3030 approves the purchase. The 86 command's Lc of 0A
		// matches its 15 bytes, so the PUT DATA writes 9F79 into the card.
		assertArrayEquals(new String[3], CoreLogic.ARPCExcScripts((byte) 0, txData, arpc, "0"));
		assertEquals("E006000000020000", CoreLogic.GetICCInfo((byte) 0, AID, "E", "0")[1]);
		assertEquals("P012000000200000Q012000000000000R0040156S006261216T00200U006120000V000W002商户X0040011",
				CoreLogic.GetICCTRXDetails((byte) 0, 1, "0")[1]);

		// a 72 script runs after the second GENERATE AC, so blocking the application there leaves
		// this purchase approved and stops the next one
		assertEquals("0", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);
		// 72 12 holds a script ID and the 9-byte command 84 1E 00 00 04 followed by four data
		// bytes; INS 1E is the application block.
		arpc = "910A11223344556677883030" + "72129F180400000002" + "8609841E00000411223344";
		CoreLogic.ARPCExcScripts((byte) 0, txData, arpc, "0");
		assertEquals("40", kernelTag(0x9F27));
		assertEquals("-10", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);
	}

	@Test
	public void getICCTRXDetailsGivesTheRecord() throws Exception {
		insertCard();
		assertArrayEquals(new String[] {"0", TX_DETAILS}, CoreLogic.GetICCTRXDetails((byte) 0, 1, "0"));
		assertEquals(today(), kernelTag(0x9A));
	}

	@Test
	public void getICCLoadDetailsGivesTheLoadRecord() throws Exception {
		insertCard(TX_RECORD.replace("TX_LOG", "LOAD_LOG").replace("0250", "0840"));
		assertArrayEquals(new String[] {"0", TX_DETAILS.replace("0250", "0840")},
				CoreLogic.GetICCLoadDetails((byte) 0, 1, AID, "0"));
	}

	@Test
	public void getICCArqcMapsKernelErrorsAndApprovesOffline() throws Exception {
		String txData = "P012000000200000";
		// A four-byte AID, under AppendApp's five-byte minimum, with no card in the reader yet.
		assertEquals("-120", CoreLogic.GetICCArqc((byte) 0, txData, "A0000003", "0")[0]);
		insertCard();
		// A000000004 does not begin the card's 4F, so no application is selected; an empty reader
		// below maps to the same -2.
		assertEquals("-2", CoreLogic.GetICCArqc((byte) 0, txData, "A000000004", "0")[0]);
		ShadowCoreLogic.removeCard();
		assertEquals("-2", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);
		insertCard("5F24=200101");
		// The expiry 200101 sorts before today's yyMMdd, so ProcessTrans stops with
		// ERR_APP_EXPIRED.
		assertEquals("20", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);
		insertCard("BLOCKED");
		assertEquals("-10", CoreLogic.GetICCArqc((byte) 0, txData, AID, "0")[0]);

		// at or below the floor limit of 150000 the card approves offline and logs the transaction
		insertCard();
		// 150000 does not exceed the floor limit, so ProcessTrans approves offline and logs the
		// purchase. The DE55 and CDOL2 places come back null.
		assertArrayEquals(new String[] {"0", null, null}, CoreLogic.GetICCArqc((byte) 0, "P012000000150000", AID, "0"));
		assertEquals("P012000000150000", CoreLogic.GetICCTRXDetails((byte) 0, 1, "0")[1].substring(0, 16));
	}

	@Test
	public void getICCInfoFallsBackToTrack2AndKeepsUnknownLettersInPlace() throws Exception {
		File card = folder.newFile();
		Files.write(card.toPath(), Arrays.asList("4F=A000000333010101", "57=6225881234567890D28122010F"));
		ShadowCoreLogic.insertCard(card.getPath());
		// Without 5A, A is taken from 57 up to its D separator, which gives 16 digits. Z names no
		// item, yet it still gets an empty Z000 in its place.
		assertEquals("A0166225881234567890Z000K0136225881234567890D28122010F",
				CoreLogic.GetICCInfo((byte) 0, AID, "AZK", "0")[1]);
	}

	@Test
	public void logDetailsGiveTenPrefixedEntriesOrOneBareRecord() throws Exception {
		insertCard();
		String all = CoreLogic.GetICCTRXDetails((byte) 0, 0, "0")[1];
		String entry = String.format("%03d", TX_DETAILS.length()) + TX_DETAILS;
		// Record 1 with its three-digit length in front, then 000 for each of the nine empty
		// places up to ten.
		assertEquals(entry + "000000000000000000000000000", all);
		// Record 2 is not on the card, so the data part is empty.
		assertEquals("", CoreLogic.GetICCTRXDetails((byte) 0, 2, "0")[1]);
	}
}
