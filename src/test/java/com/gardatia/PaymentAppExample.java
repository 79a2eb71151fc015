/*
 * Inserts one card file and runs the five jobs in payment order, so each call sees the kernel
 * state the call before it left. The ARQC opens the online transaction, ARPCExcScripts completes
 * and logs it, and the detail readers then show that log.
 */
package com.gardatia;

import kernelstub.ShadowCoreLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's example, not a test: plays the payment app's part on the card file named by -Dcard
 * (stubs/card.txt when none is named), calling each of the five jobs once and printing its result.
 * mvn -q test -Dtest=PaymentAppExample -Dcard=stubs/card.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppExample {

	private static final String AID = "A000000333";
	// 2000.00 CNY, above the floor limit, so the card asks to go online
	private static final String TX_DATA = "P012000000200000Q012000000000000R0040156T00200V002商户";

	private static void print(String job, String[] result) {
		System.out.println(">>> " + job + ": " + Arrays.toString(result));
	}

	@Test
	public void run() throws Exception {
		// Falls back to stubs/card.txt, resolved against the working directory, when -Dcard is not
		// set.
		ShadowCoreLogic.insertCard(System.getProperty("card", "stubs/card.txt"));
		print("GetICCInfo", CoreLogic.GetICCInfo((byte) 0, AID, "ABCDEFGHIJKL", "60"));
		print("GetICCArqc", CoreLogic.GetICCArqc((byte) 0, TX_DATA, AID, "60"));
		// the issuer's ARPC with response code 00, so the card approves and logs the purchase
		String arpc = "910A11223344556677883030";
		print("ARPCExcScripts", CoreLogic.ARPCExcScripts((byte) 0, TX_DATA, arpc, "60"));
		// Record number 0 asks for the whole log rather than a single record.
		print("GetICCTRXDetails", CoreLogic.GetICCTRXDetails((byte) 0, 0, "60"));
		print("GetICCLoadDetails", CoreLogic.GetICCLoadDetails((byte) 0, 0, AID, "60"));
	}
}
