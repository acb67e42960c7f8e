/*
 * Holds a 16-byte nonce value and an optional salt. hash replaces the value with MD5(value +
 * salt), so repeated calls advance a chain of values. Arrays are copied on the way in and out, and
 * toString and compareTo use uppercase hex.
 */
package com.pelrara.sametime.tsocket.misc;

public class Nonce implements Comparable {

	public static final int NONCE_SIZE = 16;

	private byte[] nonce = null;
	private MessageDigest  mdInstance = null;	
	private byte[] salt = null;

	public Nonce(byte[] salt) {
		this(null, salt);
	}
	
	/**
	 * With a null nonce the value starts as 16 zero bytes.
	 */
	public Nonce(byte[] nonce, byte[] salt) {
		this.nonce = new byte[Nonce.NONCE_SIZE];
		this.salt = dupe(salt);
		if (nonce != null) setBytes(nonce);
	}

	/**
	 * The digest instance is not shared; the copy creates its own on first hash.
	 */
	public Nonce(Nonce other) {
		nonce = dupe(other.nonce);
		salt = dupe(other.salt);
	}

	public String toString() {
		StringBuffer nonceStr = new StringBuffer(Nonce.NONCE_SIZE * 2);
		byte[] bytes = getBytes();
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				int value = bytes[i] & 0x00FF;
				// Two hex digits per byte, so 0x0A prints as "0A" and not "A".
				if ( value < 16 ) nonceStr.append("0");
				nonceStr.append( Integer.toHexString(value) );
			}
		}
		return nonceStr.toString().toUpperCase();
	}

	private byte[] dupe(byte[] Data) {
		byte[] newData = null;
		if (Data != null) {
			newData = new byte[Data.length];
			System.arraycopy(Data, 0, newData, 0, Data.length);
		}	
		return newData;
	}

	public synchronized byte[] getBytes() {
		return dupe(nonce);
	}

	public synchronized void setBytes(byte[] nonce) {
		setBytes(nonce, 0, nonce.length);
	}

	public synchronized void setBytes(byte[] nonce, int offset, int length) {
		// Longer input is accepted and only its first 16 bytes are taken; shorter input is
		// rejected.
		if (length < this.nonce.length) throw new IllegalArgumentException("invalid nonce size");
		System.arraycopy(nonce, offset, this.nonce, 0, this.nonce.length);
	} 
	
	/**
	 * The 16-byte digest becomes the new value and is also returned.
	 */
	public synchronized byte[] hash() {
		byte[] hash = hash( getBytes() );
		setBytes(hash);
		return hash;
	}
	
	private synchronized byte[] hash(byte[] data) {
		if (mdInstance == null) {
            mdInstance = MessageDigest.getInstance(MessageDigest.MD5_ALGORITHM);
		}
		mdInstance.update(data);
		if (salt != null) {
			mdInstance.update(salt);
		}
		// digest resets the instance, so the cached one starts clean on the next call.
		return mdInstance.digest();
	}

	/**
	 * Throws ClassCastException for a non-Nonce. Because every string has equal length, the hex
	 * order matches unsigned byte order.
	 */
	public int compareTo(Object other) {
		return toString().compareTo( ( ( Nonce ) other ).toString() );
	}

}
