/*
 * The default popup factory. Error and admin-message popups take their text from the commui bundle
 * and show in a UbqDialog. Ambiguous lookups open a ResolveFrame that reports to the given
 * listener.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.util.StringTokenizer;

public class CommUIFactoryImpl
	implements CommUIFactory
{
	public CommUIFactoryImpl()
	{
	}

	public void showErrorMessage(STSession session, int reason, String msgs[])
	{
		ResourceLoaderService res = (ResourceLoaderService)session.getCompApi("Resource loader");
		STBundle b = res.getBundle("properties/commui");
		// Each popup gets its own new Frame as owner.
		UbqDialog dlg = new UbqDialog(new Frame());
		dlg.resetDialog(b.getString("ERROR_POPUP_TITLE"), msgs, b.formatStringArray("BTN_LBL_OK"), false, "");
		dlg.setImage(res.getImage("images/alert.gif"));
		dlg.setVisible(true);
	}

	public void openResolveDialog(STSession session, ResolveViewListener al, STUser users[], String name)
	{
		ResolveFrame dlg = new ResolveFrame(al, session, users, name);
		dlg.show();
	}

	public void showAdminMessage(STSession session, String msg)
	{
		ResourceLoaderService res = (ResourceLoaderService)session.getCompApi("Resource loader");
		STBundle b = res.getBundle("properties/commui");
		// CR and LF are each a delimiter and empty tokens are skipped, so blank lines vanish. For
		// example, "a\r\nb" yields two tokens, and msgs becomes the intro followed by a and b.
		StringTokenizer st = new StringTokenizer(msg, "\r\n");
		String msgs[] = new String[st.countTokens() + 1];
		msgs[0] = b.getString("ADMIN_MSG_INTRO");
		for(int i = 1; st.hasMoreTokens(); i++)
		{
			msgs[i] = st.nextToken();
		}

		UbqDialog dlg = new UbqDialog(new Frame());
		dlg.resetDialog(b.getString("ADMIN_POPUP_TITLE"), msgs, b.formatStringArray("BTN_LBL_OK"), false, "");
		dlg.setVisible(true);
	}
}
