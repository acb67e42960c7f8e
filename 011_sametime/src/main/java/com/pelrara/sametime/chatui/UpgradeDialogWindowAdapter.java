/*
 * Disposes the UpgradeDialog when its window is closed, with the same result as its close button.
 */
package com.pelrara.sametime.chatui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

	class UpgradeDialogWindowAdapter extends WindowAdapter {
		final UpgradeDialog dialog;

		public void windowClosing(WindowEvent windoweventParam) {
			dialog.dispose();
		}

		UpgradeDialogWindowAdapter( UpgradeDialog upgradedialog ) {
			super();
			dialog = upgradedialog;
		}
	}
