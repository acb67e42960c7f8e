package com.pelrara.sametime.im;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of a conversation (Im): opened, failed, closed, text or data received, sending
 * failed, or (to the IM service's listeners) a conversation received.
 */
public class ImEvent extends STEvent {

	/**
	 * Fields that the chosen constructor does not set read as 0, false or null.
	 */
	public static final int IM_OPENED = 1;
	public static final int IM_OPEN_FAILED = 2;
	public static final int IM_CLOSED = 3;
	public static final int IM_TEXT_RECEIVED = 4;
	public static final int IM_DATA_RECEIVED = 5;
	public static final int IM_RECEIVED = 6;
	public static final int IM_SEND_TEXT_FAILED = 7;
	public static final int IM_SEND_DATA_FAILED = 8;

	private int m_reason;
	private boolean m_encrypted;
	private String m_text;
	private int m_dataType;
	private int m_dataSubType;
	private byte[] m_data;

	public ImEvent(Im source, int id) {
		super(source, id);
	}

	public ImEvent(Im source, int id, int reason, byte[] data) {
		super(source, id);
		m_reason = reason;
		m_data = data;
	}

	public ImEvent(Im source, int id, boolean encrypted, String text) {
		super(source, id);
		m_encrypted = encrypted;
		m_text = text;
	}

	/**
	 * The delegate leaves the reason at 0, so it is set afterwards.
	 */
	public ImEvent(Im source, int id, int reason, boolean encrypted, String text) {
		this(source, id, encrypted, text);
		m_reason = reason;
	}

	public ImEvent(Im source, int id, boolean encrypted, int dataType, int dataSubType, byte[] data) {
		super(source, id);
		m_encrypted = encrypted;
		m_dataType = dataType;
		m_dataSubType = dataSubType;
		m_data = data;
	}

	public ImEvent(Im source, int id, boolean encrypted, int dataType, int dataSubType, byte[] data, int reason) {
		this(source, id, encrypted, dataType, dataSubType, data);
		m_reason = reason;
	}

	public Im getIm() {
		// Every constructor takes an Im as the source, so the cast holds for events built here.
		return (Im) getSource();
	}

	public int getReason() {
		return m_reason;
	}

	public boolean isEncrypted() {
		return m_encrypted;
	}

	public String getText() {
		return m_text;
	}

	public int getDataType() {
		return m_dataType;
	}

	public int getDataSubType() {
		return m_dataSubType;
	}

	public byte[] getData() {
		return m_data;
	}
}
