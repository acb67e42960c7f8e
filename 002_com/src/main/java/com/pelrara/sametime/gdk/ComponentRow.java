package com.pelrara.sametime.gdk;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A row of up to two components, the leading one first, laid out with the given gaps and
 * alignment (a FlowLayout alignment) inside its margin and padding.
 */
public class ComponentRow extends Panel {
	/**
	 * Sum of margin and padding, fixed at construction; getInsets returns this same object, so the
	 * FlowLayout keeps the components inside both.
	 */
	private final Insets insets;

	public Insets getInsets() {
		return insets;
	}

	public ComponentRow(int hgap, int vgap, int alignment, Insets margin, Insets padding, Component leading,
			Component trailing) {
		super(new FlowLayout(alignment, hgap, vgap));
		insets = new Insets(margin.top + padding.top, margin.left + padding.left, margin.bottom + padding.bottom,
				margin.right + padding.right);
		// Either component may be null and is then skipped, so the row can hold one component or
		// none.
		if (leading != null) {
			add(leading);
		}
		if (trailing != null) {
			add(trailing);
		}
	}
}
