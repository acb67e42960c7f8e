package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STObject;

/**
 * An attribute request (1 change, 2 remove) or its answer (3 changed, 4 change failed, 5 removed,
 * 6 remove failed) for the attributes of an owner object.
 */
public class AttributeEvent extends STEvent {

	private Integer m_requestId;
	private STObject m_attrOwner;
	private STAttribute m_attr;
	private int m_key;
	private int m_reason;

	/**
	 * attr must not be null, because its key is read here; getKey() then works the same for both
	 * forms.
	 */
	public AttributeEvent(Object source, int id, Integer requestId, STObject attrOwner, STAttribute attr) {
		super(source, id);
		m_requestId = requestId;
		m_attrOwner = attrOwner;
		m_attr = attr;
		m_key = attr.getKey();
	}

	/**
	 * The reason stays 0 unless one of the reason constructors is used.
	 */
	public AttributeEvent(Object source, int id, Integer requestId, STObject attrOwner, STAttribute attr, int reason) {
		this(source, id, requestId, attrOwner, attr);
		m_reason = reason;
	}

	/**
	 * Key-only form: getAttr() returns null for events built this way.
	 */
	public AttributeEvent(Object source, int id, Integer requestId, STObject attrOwner, int key) {
		super(source, id);
		m_requestId = requestId;
		m_attrOwner = attrOwner;
		m_key = key;
	}

	public AttributeEvent(Object source, int id, Integer requestId, STObject attrOwner, int key, int reason) {
		this(source, id, requestId, attrOwner, key);
		m_reason = reason;
	}

	public Integer getRequestId() {
		return m_requestId;
	}

	public STObject getAttrOwner() {
		return m_attrOwner;
	}

	public STAttribute getAttr() {
		return m_attr;
	}

	public int getKey() {
		return m_key;
	}
}
