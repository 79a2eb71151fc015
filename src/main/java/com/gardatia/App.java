/*
 * Holds one application's parameters as plain fields: each setter keeps the reference or value
 * exactly as given, and only aid and floorlimit are ever read back. ShadowCoreLogic.AppendApp
 * accepts an App only when its aid has 5 to 16 bytes. StartTransaction then selects the first App
 * whose aid, written as hex, begins the card's 4F.
 */
package com.gardatia;

/**
 * EMV application parameters handed to the kernel with AppendApp.
 */
public class App {

	private byte[] aid;
	private byte aidLen;
	private byte[] appVersion;
	/**
	 * The amount is compared against this as the digits of 9F02 read as a decimal number. An
	 * amount of 000000200000 is 200000, which exceeds 150000 and goes online; an amount of exactly
	 * 150000 is approved offline.
	 */
	private int floorlimit;
	private byte dtacExist;
	private byte otacExist;
	private byte ntacExist;
	private byte ddolExist;
	private byte[] dtac;
	private byte[] otac;
	private byte[] ntac;
	private byte[] ddol;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public void setAidLen(byte aidLen) {
		this.aidLen = aidLen;
	}

	public void setAppVersion(byte[] appVersion) {
		this.appVersion = appVersion;
	}

	public int getFloorlimit() {
		return floorlimit;
	}

	public void setFloorlimit(int floorlimit) {
		this.floorlimit = floorlimit;
	}

	public void setDtacExist(byte dtacExist) {
		this.dtacExist = dtacExist;
	}

	public void setOtacExist(byte otacExist) {
		this.otacExist = otacExist;
	}

	public void setNtacExist(byte ntacExist) {
		this.ntacExist = ntacExist;
	}

	public void setDdolExist(byte ddolExist) {
		this.ddolExist = ddolExist;
	}

	public void setDTAC(byte[] dtac) {
		this.dtac = dtac;
	}

	public void setOTAC(byte[] otac) {
		this.otac = otac;
	}

	public void setNTAC(byte[] ntac) {
		this.ntac = ntac;
	}

	public void setDDOL(byte[] ddol) {
		this.ddol = ddol;
	}
}
