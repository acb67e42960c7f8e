/*
 * A community UI component that resolves names through the lookup service and reports each outcome
 * to CommUIListeners as CommUIEvents. An ambiguous lookup opens a chooser through the factory. The
 * chooser's ResolveViewEvents return through onResolveViewSucceeded and onResolveViewFailed and
 * are forwarded as the same events. The same factory turns login errors and admin messages from
 * the community service into popups. The constructor registers the component and its listeners,
 * start loads the message bundle that getLoginErrorMessages reads, and stop detaches the community
 * listeners.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.AdminMsgEvent;
import com.pelrara.sametime.community.AdminMsgListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.util.Enumeration;
import java.util.Vector;

public class CommUIComp
	extends STComp
	implements CommUI
{
	private AdminMsgListener adminMsgListener;
	private LoginListener loginListener;
	private ResolveListener resolveListener;
	private ResolveViewListener resolveViewListener;
	private STBundle bundle;
	/**
	 * Changed in place by add and remove, and enumerated directly by both fire methods.
	 */
	private Vector listeners;
	/**
	 * Holds the implementation loaded by name in the constructor. It is null if that load failed
	 * and setFactory was never called.
	 */
	private CommUIFactory factory;
	private LookupService lookupService;
	private CommunityService communityService;

	public void resolve(String userName)
	{
		resolve(userName, false, true);
	}

	public void setFactory(CommUIFactory factory)
	{
		this.factory = factory;
	}

	protected void createListeners()
	{
		resolveViewListener = new STCommUI_resolveViewListener(this);
		resolveListener = new STCommUI_resolveListener(this);
		loginListener = new STCommUI_loginListener(this);
		adminMsgListener = new STCommUI_admListener(this);
	}

	/**
	 * Maps a login failure reason to a bundle key, and unlisted reasons fall to CONNECT_DEFAULT.
	 * The key's lines are then formatted with the masked code as argument 0 and the community name
	 * as argument 1.
	 */
	protected String[] getLoginErrorMessages(int reason, String community)
	{
		String localizedBundleKey = null;

		switch(reason)
		{
			case -2147483130:
			case -2147483129:
				localizedBundleKey = "CONNECT_HOST_ERROR";
				break;
			case -2147483128:
			case -2147483127:
			case -2147483123:
			case -2147483121:
				localizedBundleKey = "CONNECT_ERROR";
				break;
			case -2147483126:
				localizedBundleKey = "CONNECT_PROXY_ERROR;";
				break;
			case -2147483124:
				localizedBundleKey = "CONNECT_SERVER_NOT_RESPONDING";
				break;
			case -2147483125:
				localizedBundleKey = "CONNECT_SERVER_IS_FULL";
				break;
			case -2147483103:
				localizedBundleKey = "CONNECT_BROKEN";
				break;
			case -2147483100:
				localizedBundleKey = "CONNECT_RESET";
				break;
			case -2147483099:
				localizedBundleKey = "CONNECT_TIMEOUT";
				break;
			case -2147483136:
				localizedBundleKey = "CONNECT_VERSION_MISMATCH";
				break;
			case -2147483131:
				localizedBundleKey = "CONNECT_NET_DOWN";
				break;
			case -2147483119:
				localizedBundleKey = "CONNECT_BAD_LOGIN";
				break;
			case -2147483097:
			case -2147483096:
				localizedBundleKey = "FORCE_LOGOUT_MULTI_SERVERS";
				break;
			case -2147483094:
				localizedBundleKey = "FORCE_LOGOUT_OLDER_IP_WINNER";
				break;
			case -2147483095:
				localizedBundleKey = "FORCE_LOGOUT_NEWER_IP_WINNER";
				break;
			case -2147483116:
				localizedBundleKey = "CONNECT_CANNOT_VERIFY";
				break;
			case -2147483091:
				// no message is shown for this reason
				return null;
			case -2147483092:
				localizedBundleKey = "CONNECT_HOME_SERVER_TOO_OLD";
				break;
			case -2147483093:
				localizedBundleKey = "NO_HOME_SERVER";
				break;
			case -2147483104:
				localizedBundleKey = "CONNECT_SERVER_NAME_NOT_FOUND";
				break;
			default:
				localizedBundleKey = "CONNECT_DEFAULT";
				break;
		}

		// error code shown without its high bit
		int errorCode = reason & 0x7fffffff;
		Object[] arguments = new Object[] {
			new Integer(errorCode), community
		};
		String[] messages = bundle.formatStringArray(localizedBundleKey, arguments);

		return messages;
	}

	public void addCommUIListener(CommUIListener l)
	{
		listeners.addElement(l);
	}

	/**
	 * getLoginErrorMessages reads the bundle loaded here, so it needs start to have run.
	 */
	protected void start()
	{
		Debug.println(this + " Started");

		Debug.assert_(communityService != null);

		ResourceLoaderService rls = (ResourceLoaderService)getSession().getCompApi("Resource loader");
		Debug.assert_(rls != null);
		bundle = rls.getBundle("properties/commui");
	}

	/**
	 * Each candidate is cast to STUser. The chooser reports back through resolveViewListener, not
	 * to CommUIListeners directly.
	 */
	protected void onResolveAmbiguous(ResolveEvent evt)
	{
		STObject[] objs = evt.getResolvedList();
		STUser[] candidates = new STUser[objs.length];
		for(int i = 0; i < objs.length; i++)
		{
			candidates[i] = (STUser)objs[i];
		}
		factory.openResolveDialog(getSession(), resolveViewListener, candidates, evt.getName());
	}

	/**
	 * Builds one event and hands that same object to each listener in registration order.
	 */
	private void fireResolveFailed(String name, int reason)
	{
		Enumeration e = listeners.elements();
		CommUIEvent evt = new CommUIEvent(this, CommUIEvent.RESOLVE_FAILURE, name, reason);
		while(e.hasMoreElements())
		{
			((CommUIListener)e.nextElement()).resolveFailed(evt);
		}
	}

	public void removeCommUIListener(CommUIListener l)
	{
		listeners.removeElement(l);
	}

	private void fireResolved(String name, STUser resolvedUser)
	{
		Enumeration e = listeners.elements();
		CommUIEvent evt = new CommUIEvent(this, CommUIEvent.RESOLVE_SUCCESS, name, resolvedUser);
		while(e.hasMoreElements())
		{
			((CommUIListener)e.nextElement()).resolved(evt);
		}
	}

	protected void onLogin(LoginEvent evt)
	{
	}

	protected void onResolveViewFailed(ResolveViewEvent evt)
	{
		fireResolveFailed(evt.getResolvedName(), evt.getReason());
	}

	protected void onResolveViewSucceeded(ResolveViewEvent evt)
	{
		fireResolved(evt.getResolvedName(), evt.getUser());
	}

	protected void onAdminMessage(AdminMsgEvent evt)
	{
		factory.showAdminMessage(getSession(), evt.getMsgText());
	}

	/**
	 * Only the first failed name is reported, and the assertion expects exactly one.
	 */
	protected void onResolveFailed(ResolveEvent evt)
	{
		String[] names = evt.getFailedNames();
		Debug.assert_(names.length == 1);
		fireResolveFailed(names[0], evt.getReason());
	}

	/**
	 * The resolved object is cast to STUser, so a non-user result fails here.
	 */
	protected void onResolved(ResolveEvent evt)
	{
		fireResolved(evt.getName(), (STUser)evt.getResolved());
	}

	/**
	 * Any of the three reflective load failures is only logged and leaves factory null. Without a
	 * community service, no login or admin listener is attached. The lookup service is fetched
	 * once here and asserted in resolve.
	 */
	public CommUIComp(STSession session)
		throws DuplicateObjectException
	{
		super(CommUI.COMP_NAME, session);
		listeners = new Vector();
		try
		{
			factory = (CommUIFactory)Class.forName("com.pelrara.sametime.commui.CommUIFactoryImpl").newInstance();
		}
		catch(ClassNotFoundException e)
		{
			Debug.println("Failed to load class for default commui factory");
		}
		catch(InstantiationException e)
		{
			Debug.println("Failed instantiate default commui factory");
		}
		catch(IllegalAccessException e)
		{
			Debug.println("Failed instantiate default commui factory");
		}

		session.registerComponent(getName(), this);

		createListeners();

		communityService = (CommunityService)session.getCompApi("STBase");
		if(communityService != null)
		{
			communityService.addLoginListener(loginListener);
			communityService.addAdminMsgListener(adminMsgListener);
		}

		lookupService = (LookupService)session.getCompApi("Lookup");
	}

	/**
	 * Reason 0 shows nothing. So does any reason for which getLoginErrorMessages returns null.
	 */
	protected void onLoginError(LoginEvent evt)
	{
		int reason = evt.getReason();

		if(reason != 0)
		{
			String msgs[] = getLoginErrorMessages(reason, evt.getCommunity());

			if(msgs == null)
			{
				return;
			}

			factory.showErrorMessage(getSession(), reason, msgs);
		}
	}

	protected void stop()
	{
		Debug.println(this + " Stopped");

		communityService.removeLoginListener(loginListener);
		communityService.removeAdminMsgListener(adminMsgListener);
	}

	/**
	 * Creates a new resolver on every call and attaches the one shared listener, so replies from
	 * several lookups all arrive at the same handlers.
	 */
	public void resolve(String name, boolean resolveGuests, boolean compress)
	{
		Debug.assert_(lookupService != null);

		Resolver resolver = lookupService.createResolver(resolveGuests, compress, true, false);
		resolver.addResolveListener(resolveListener);
		resolver.resolve(name);
	}
}
