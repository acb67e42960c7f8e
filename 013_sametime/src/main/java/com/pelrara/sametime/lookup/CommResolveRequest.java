package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A resolve request as sent to the lookup service (message type 2).
 */
class CommResolveRequest
{
	Integer m_resolveId;
	String[] m_names;
	boolean m_onlyUnique;
	boolean m_exhaustiveLookup;
	boolean m_resolveUsers;
	boolean m_resolveGroups;

	CommResolveRequest(Integer resolveId, String[] names, boolean onlyUnique, boolean exhaustiveLookup,
					   boolean resolveUsers, boolean resolveGroups) {
		m_resolveId = resolveId;
		m_names = names;
		m_onlyUnique = onlyUnique;
		m_exhaustiveLookup = exhaustiveLookup;
		m_resolveUsers = resolveUsers;
		m_resolveGroups = resolveGroups;
	}

	/**
	 * Layout, in one marked block: the request id, the only-unique and exhaustive flags, which
	 * kinds to match (1 users, 2 groups, 3 both), the number of names and each name.
	 */
	void dump(NdrOutputStream out) throws IOException {
		// The id must not be null, since it is unboxed here.
		out.startMark();
		out.writeInt(m_resolveId.intValue());
		out.writeBoolean(m_onlyUnique);
		out.writeBoolean(m_exhaustiveLookup);
		// Both flags set gives 1 | 2 = 3; neither gives 0.
		out.writeInt((m_resolveUsers ? 1 : 0) | (m_resolveGroups ? 2 : 0));
		out.writeInt(m_names.length);
		for (int i = 0; i < m_names.length; i++) {
			out.writeUTF(m_names[i]);
		}
		// Ends the block begun by startMark above.
		out.dumpMarks();
	}
}
