/*
 * Resets the sixteen text fields of a FlowTestSettingsPanel to the panel's stored defaults when
 * the Restore Defaults button fires. It writes only the fields; the live settings keep their
 * current values until ApplyAction copies the restored text into them.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.gdk.ObservableComponent;
import com.pelrara.sametime.gdk.SelectableComponent;

import java.awt.event.ActionEvent;

class RestoreAction extends ObservableComponent {
    private final FlowTestSettingsPanel panel;

    public void actionPerformed(ActionEvent ev) {
        // Events from any other source are ignored.
        if (ev.getSource() instanceof SelectableComponent) {
            // defaults is whatever the panel holds at the moment of the click, so a later
            // setDefaults on the panel changes what is restored.
            FlowControlParameters defaults = panel.getDefaults();
            // Each value is written as decimal text, the form ApplyAction parses back. The rows
            // named for language and keyboard receive minBytesPerFlowtest, ackTimeout,
            // minFlowInterval and retryLimit, matching the panel constructor.
            FlowTestSettingsPanel.getMaxAdjacentDifference(panel).setText(Integer.toString(defaults.getMaxAdjacentDifference()));
            FlowTestSettingsPanel.getMaxAdjacentRatio(panel).setText(Integer.toString(defaults.getMaxAdjacentRatio()));
            FlowTestSettingsPanel.getWarningExpireTime(panel).setText(Integer.toString(defaults.getWarningExpTime()));
            FlowTestSettingsPanel.getPoolingTimerInterval(panel).setText(Integer.toString(defaults.getPoolingTimerInterval()));
            FlowTestSettingsPanel.getMaxSpeedWarnings(panel).setText(Integer.toString(defaults.getMaxSpeedWarnings()));
            FlowTestSettingsPanel.getMaxHungWarnings(panel).setText(Integer.toString(defaults.getMaxHungWarnings()));
            FlowTestSettingsPanel.getMaxOutstandingBytes(panel).setText(Integer.toString(defaults.getMaxOutstandingBytes()));
            FlowTestSettingsPanel.getMaxBytesPerFlowtest(panel).setText(Integer.toString(defaults.getMaxBytesPerFlowtest()));
            FlowTestSettingsPanel.getWaitMembersTimeout(panel).setText(Integer.toString(defaults.getWaitForMembersTimeout()));
            FlowTestSettingsPanel.getWaitWindowDataTimeout(panel).setText(Integer.toString(defaults.getWaitForWindowDataTimeout()));
            FlowTestSettingsPanel.getWaitFlowResponseTimeout(panel).setText(Integer.toString(defaults.getWaitForFlowResponseTimeout()));
            FlowTestSettingsPanel.getMaxHungTimeout(panel).setText(Integer.toString(defaults.getMaxHungTimeout()));
            FlowTestSettingsPanel.getPrimaryLanguage(panel).setText(Integer.toString(defaults.getMinBytesPerFlowtest()));
            FlowTestSettingsPanel.getSubLanguage(panel).setText(Integer.toString(defaults.getAckTimeout()));
            FlowTestSettingsPanel.getPrimaryKeyboard(panel).setText(Integer.toString(defaults.getMinFlowInterval()));
            FlowTestSettingsPanel.getSubKeyboard(panel).setText(Integer.toString(defaults.getRetryLimit()));
        }
    }

    /**
     * Keeps the panel whose fields and defaults are read on each click.
     */
    RestoreAction(FlowTestSettingsPanel panel) {
        this.panel = panel;
    }
}
