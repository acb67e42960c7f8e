/*
 * A tree node for one watched user that also keeps the user's status type and description, a raw
 * name and a table of extended attributes read by the model's column providers. The status type
 * stored by setStatus drives the look: type 0 counts as offline, and any other type draws the node
 * in bold green, with white text on green when selected. getDescription builds a status line from
 * the same fields, using messages from the resource bundle.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Vector;

public class AwarenessNode extends ModelNode {
	protected STBundle bundle;
	/**
	 * Starts empty in every constructor; getAttributes hands out this same table, so entries put
	 * through it feed the model's column data.
	 */
	private Hashtable attributes;
	/**
	 * Raw user name; null when the four-argument constructor is used.
	 */
	private String name;
	private String statusDescription;
	private short statusType;
	/**
	 * Bold face at the tree's default size, used for online nodes.
	 */
	private static final Font onlineFont  = new Font(TreeNode.defaultFont.toString(), Font.BOLD, TreeNode.defaultFont.getSize());

	private static final Color whiteColor = Color.white;
	private static final Color onlineColor = new Color(0, 128, 0);
	private static final Color selectedTextColor = whiteColor;
	/**
	 * Selected online nodes use the green as background and white as text, the inverse of the
	 * unselected online look.
	 */
	private static final Color selectedOnlineColor = onlineColor;
	public AwarenessNode(Object property1, String s, Image nodeIcon, STBundle bundle) {
		super(property1, s, nodeIcon);
		attributes = new Hashtable();
		name = null;
		this.bundle = bundle;
	}

	public AwarenessNode(Object property1, String s, String name, Image nodeIcon, STBundle bundle) {
		super(property1, s, nodeIcon);
		attributes = new Hashtable();
		this.name = name;

		this.bundle = bundle;
	}
	public AwarenessNode(Object key, String displayName, String rawName, Image image, Vector leftData, Vector rightData, STBundle bundle) {
		super(key, displayName, image, leftData, rightData);
		attributes = new Hashtable();
		name = rawName;

		this.bundle = bundle;
	}
	protected Color getBackgroundColor() {
		Color c = null;

		if (isOnline()) {
			if (isSelected()) {
				c = selectedOnlineColor;
			} else {
				c = whiteColor;
			}
		} else {
			c = super.getBackgroundColor();
		}

		return c;
	}
	protected Color getTextColor() {
		Color c = null;

		if (isOnline()) {
			if (isSelected()) {
				c = selectedTextColor;
			} else {
				c = onlineColor;
			}
		} else {
			c = super.getTextColor();
		}

		return c;
	}


	protected Font getTextFont() {
		Font f = null;

		if (isOnline()) {
			f = onlineFont;
		}
		else {
			f = super.getTextFont();
		}

		return f;
	}
	
	public Hashtable getAttributes() {
		return attributes;
	}


	/**
	 * A non-blank description wins and is prefixed with the raw name, or with the node's value
	 * when there is no name. Otherwise the status type picks a bundle message formatted with the
	 * raw name; types 32 and 544 share one message, and any unlisted type returns null.
	 */
	public String getDescription() {
		String msg = null;
		if (statusDescription != null && statusDescription.trim().length() != 0) {
			String nodeName = name != null ? name : value;
			msg = nodeName + ": " + statusDescription;
		} else {
			switch (statusType) {
				case 32 :
				case 544 :
					msg = bundle.formatString("IS_NOW_ACTIVE", name);
					break;
				case 0 :
					msg = bundle.formatString("IS_NOW_OFFLINE", name);
					break;
				case 96 :
					msg = bundle.formatString("IS_NOW_AWAY", name);
					break;
				case 64 :
					msg = bundle.formatString("IS_NOT_USING", name);
					break;
				case 128 :
					msg = bundle.formatString("ASKED_NOT_TO_BE_DISTURBED", name);
					break;
				default :
					break;
			}
		}
		return msg;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only status type 0 counts as offline.
	 */
	public boolean isOnline() {
		return statusType == 0 ? false : true;
	}

	/**
	 * Only the type and description are kept, not the status object.
	 */
	public void setStatus(STUserStatus status) {
		statusType = status.getStatusType();
		statusDescription = status.getStatusDescription();
	}
}
