/*
 * Copies the sixteen text fields of a FlowTestSettingsPanel into that panel's
 * FlowControlParameters when the Apply button fires. Each field is read through the panel's static
 * accessors, parsed with Integer.parseInt and passed to its setter, so the values go straight into
 * the settings object the panel was built with.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.gdk.ObservableComponent;
import com.pelrara.sametime.gdk.SelectableComponent;

import java.awt.event.ActionEvent;

class ApplyAction extends ObservableComponent {
    private final FlowTestSettingsPanel panel;

    public void actionPerformed(ActionEvent ev) {
        // Events from any other source are ignored.
        if (ev.getSource() instanceof SelectableComponent) {
            FlowControlParameters settings = panel.getSettings();
            // All sixteen parses share one try with an empty catch. If a field holds non-integer
            // text such as "12a", the setters before it have already applied and every later one
            // is skipped, so those later settings keep their old values.
            try {
                settings.setMaxAdjacentDifference(Integer.parseInt(FlowTestSettingsPanel.getMaxAdjacentDifference(panel).getText()));
                settings.setMaxAdjacentRatio(Integer.parseInt(FlowTestSettingsPanel.getMaxAdjacentRatio(panel).getText()));
                settings.setWarningExpTime(Integer.parseInt(FlowTestSettingsPanel.getWarningExpireTime(panel).getText()));
                settings.setPoolingTimerInterval(Integer.parseInt(FlowTestSettingsPanel.getPoolingTimerInterval(panel).getText()));
                settings.setMaxSpeedWarnings(Integer.parseInt(FlowTestSettingsPanel.getMaxSpeedWarnings(panel).getText()));
                settings.setMaxHungWarnings(Integer.parseInt(FlowTestSettingsPanel.getMaxHungWarnings(panel).getText()));
                settings.setMaxOutstandingBytes(Integer.parseInt(FlowTestSettingsPanel.getMaxOutstandingBytes(panel).getText()));
                settings.setMaxBytesPerFlowtest(Integer.parseInt(FlowTestSettingsPanel.getMaxBytesPerFlowtest(panel).getText()));
                settings.setWaitForMembersTimeout(Integer.parseInt(FlowTestSettingsPanel.getWaitMembersTimeout(panel).getText()));
                settings.setWaitForWindowDataTimeout(Integer.parseInt(FlowTestSettingsPanel.getWaitWindowDataTimeout(panel).getText()));
                settings.setWaitForFlowResponseTimeout(Integer.parseInt(FlowTestSettingsPanel.getWaitFlowResponseTimeout(panel).getText()));
                settings.setMaxHungTimeout(Integer.parseInt(FlowTestSettingsPanel.getMaxHungTimeout(panel).getText()));
                // The fields named for language and keyboard feed minBytesPerFlowtest, ackTimeout,
                // minFlowInterval and retryLimit, the same pairing that RestoreAction and the
                // panel constructor use.
                settings.setMinBytesPerFlowtest(Integer.parseInt(FlowTestSettingsPanel.getPrimaryLanguage(panel).getText()));
                settings.setAckTimeout(Integer.parseInt(FlowTestSettingsPanel.getSubLanguage(panel).getText()));
                settings.setMinFlowInterval(Integer.parseInt(FlowTestSettingsPanel.getPrimaryKeyboard(panel).getText()));
                settings.setRetryLimit(Integer.parseInt(FlowTestSettingsPanel.getSubKeyboard(panel).getText()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps the panel whose fields and settings are read on each click.
     */
    ApplyAction(FlowTestSettingsPanel panel) {
        this.panel = panel;
    }
}
