package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STObject;

/**
 * The lookup service's answer for one name: a status code, the name and the objects it matched.
 */
class ResolveResponse
{
	int m_statusCode;
	String m_resolveString;
	/**
	 * Every object the name matched.
	 */
	STObject[] m_matches;
}
