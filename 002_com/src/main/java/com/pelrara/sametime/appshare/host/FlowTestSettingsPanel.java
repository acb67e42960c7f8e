/*
 * Builds an AWT form that shows sixteen FlowControlParameters values as labelled text fields, with
 * Apply and Restore Defaults buttons below. The constructor fills each field from the settings it
 * is given and keeps a second FlowControlParameters built from them as defaults. ApplyAction
 * writes the field text back into the live settings object, and RestoreAction writes the defaults
 * back into the fields; both reach the private fields through the static accessors. Settings only
 * change when Apply is pressed; typing alone does nothing.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.gdk.ButtonAction;
import com.pelrara.sametime.gdk.SelectableComponent;
import com.pelrara.sametime.gdk.BaseCanvas;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;

public class FlowTestSettingsPanel extends BaseCanvas {
    /**
     * The fields named subKeyboard, primaryKeyboard, subLanguage and primaryLanguage hold
     * retryLimit, minFlowInterval, ackTimeout and minBytesPerFlowtest. The constructor,
     * ApplyAction and RestoreAction all use that pairing, so a change to one must be made in all
     * three.
     */
    private TextField subKeyboard;
    private TextField primaryKeyboard;
    private TextField subLanguage;
    private TextField primaryLanguage;
    private TextField maxHungTimeout;
    private TextField waitFlowResponseTimeout;
    private TextField waitWindowDataTimeout;
    private TextField waitMembersTimeout;
    private TextField maxBytesPerFlowtest; 
    private TextField maxOutstandingBytes;
    private TextField maxHungWarnings; 
    private TextField maxSpeedWarnings;
    private TextField poolingTimerInterval;
    private TextField warningExpireTime;
    private TextField maxAdjacentRatio;
    private TextField maxAdjacentDifference;
    /**
     * defaults feeds RestoreAction. settings is the object ApplyAction writes into and is the same
     * reference passed to the constructor, so its changes are visible to the caller.
     */
    private FlowControlParameters defaults = null;
    private FlowControlParameters settings = null;
    /**
     * Width in columns of every text field.
     */
    public static final int textColumns = 6;
    public static final String restoreLabel = new String("Restore Defaults");
    public static final String applyLabel = new String("Apply");

    /**
     * These package-level static accessors let ApplyAction and RestoreAction, in the same package,
     * reach the private fields. Each returns the field object itself, so setText and getText act
     * on the live form.
     */
    static TextField getSubKeyboard(FlowTestSettingsPanel panel) {
        return panel.subKeyboard;
    }

    static TextField getPrimaryKeyboard(FlowTestSettingsPanel panel) {
        return panel.primaryKeyboard;
    }

    static TextField getSubLanguage(FlowTestSettingsPanel panel) {
        return panel.subLanguage;
    }

    static TextField getPrimaryLanguage(FlowTestSettingsPanel panel) {
        return panel.primaryLanguage;
    }

    static TextField getMaxHungTimeout(FlowTestSettingsPanel panel) {
        return panel.maxHungTimeout;
    }

    static TextField getWaitFlowResponseTimeout(FlowTestSettingsPanel panel) {
        return panel.waitFlowResponseTimeout;
    }

    static TextField getWaitWindowDataTimeout(FlowTestSettingsPanel panel) {
        return panel.waitWindowDataTimeout;
    }

    static TextField getWaitMembersTimeout(FlowTestSettingsPanel panel) {
        return panel.waitMembersTimeout;
    }

    static TextField getMaxBytesPerFlowtest(FlowTestSettingsPanel panel) {
        return panel.maxBytesPerFlowtest;
    }

    static TextField getMaxOutstandingBytes(FlowTestSettingsPanel panel) {
        return panel.maxOutstandingBytes;
    }

    static TextField getMaxHungWarnings(FlowTestSettingsPanel panel) {
        return panel.maxHungWarnings;
    }

    static TextField getMaxSpeedWarnings(FlowTestSettingsPanel panel) {
        return panel.maxSpeedWarnings;
    }

    static TextField getPoolingTimerInterval(FlowTestSettingsPanel panel) {
        return panel.poolingTimerInterval;
    }

    static TextField getWarningExpireTime(FlowTestSettingsPanel panel) {
        return panel.warningExpireTime;
    }

    static TextField getMaxAdjacentRatio(FlowTestSettingsPanel panel) {
        return panel.maxAdjacentRatio;
    }

    static TextField getMaxAdjacentDifference(FlowTestSettingsPanel panel) {
        return panel.maxAdjacentDifference;
    }

    /**
     * Replacing defaults changes what Restore Defaults writes back, but not the text already shown
     * in the fields.
     */
    public void setDefaults(FlowControlParameters defaults) {
        this.defaults = defaults;
    }

    public FlowControlParameters getDefaults() {
        return this.defaults;
    }

    /**
     * Replacing settings redirects later Apply presses; the fields still show the values they were
     * built from.
     */
    public void setSettings(FlowControlParameters settings) {
        this.settings = settings;
    }

    public FlowControlParameters getSettings() {
        return this.settings;
    }

    public FlowTestSettingsPanel(FlowControlParameters settings) {
        maxAdjacentDifference = maxAdjacentRatio = warningExpireTime = poolingTimerInterval = maxSpeedWarnings = maxHungWarnings = maxOutstandingBytes = maxBytesPerFlowtest = waitMembersTimeout = waitWindowDataTimeout = waitFlowResponseTimeout = maxHungTimeout = primaryLanguage = subLanguage = primaryKeyboard = subKeyboard = null;
        BaseCanvas okPanel = new BaseCanvas();
        BaseCanvas labelPanel = new BaseCanvas();
        BaseCanvas fieldPanel = new BaseCanvas();
        BaseCanvas buttonPanel = new BaseCanvas();
        // Keep a copy of the initial values for "Restore Defaults"
        setDefaults(new FlowControlParameters(settings));
        setSettings(settings);
        setLayout(new BorderLayout());
        okPanel.setLayout(new FlowLayout());
        // Both grids have exactly 16 rows, one per label and field. Adding a setting means raising
        // both counts and adding its label and field at the same position.
        labelPanel.setLayout(new GridLayout(16, 1));
        fieldPanel.setLayout(new GridLayout(16, 1));
        buttonPanel.setLayout(new FlowLayout());
        setBackground(SystemColor.control);
        okPanel.setBackground(SystemColor.control);
        labelPanel.setBackground(SystemColor.control);
        fieldPanel.setBackground(SystemColor.control);
        buttonPanel.setBackground(SystemColor.control);
        // Each field starts with the decimal text of the matching setting, such as "500" for 500,
        // which ApplyAction later parses back with Integer.parseInt.
        maxAdjacentDifference = new TextField(Integer.toString(settings.getMaxAdjacentDifference()), textColumns);
        maxAdjacentRatio = new TextField(Integer.toString(settings.getMaxAdjacentRatio()), textColumns);
        warningExpireTime = new TextField(Integer.toString(settings.getWarningExpTime()), textColumns);
        poolingTimerInterval = new TextField(Integer.toString(settings.getPoolingTimerInterval()), textColumns);
        maxSpeedWarnings = new TextField(Integer.toString(settings.getMaxSpeedWarnings()), textColumns);
        maxHungWarnings = new TextField(Integer.toString(settings.getMaxHungWarnings()), textColumns);
        maxOutstandingBytes = new TextField(Integer.toString(settings.getMaxOutstandingBytes()), textColumns);
        maxBytesPerFlowtest = new TextField(Integer.toString(settings.getMaxBytesPerFlowtest()), textColumns);
        waitMembersTimeout = new TextField(Integer.toString(settings.getWaitForMembersTimeout()), textColumns);
        waitWindowDataTimeout = new TextField(Integer.toString(settings.getWaitForWindowDataTimeout()), textColumns);
        waitFlowResponseTimeout = new TextField(Integer.toString(settings.getWaitForFlowResponseTimeout()), textColumns);
        maxHungTimeout = new TextField(Integer.toString(settings.getMaxHungTimeout()), textColumns);
        primaryLanguage = new TextField(Integer.toString(settings.getMinBytesPerFlowtest()), textColumns);
        subLanguage = new TextField(Integer.toString(settings.getAckTimeout()), textColumns);
        primaryKeyboard = new TextField(Integer.toString(settings.getMinFlowInterval()), textColumns);
        subKeyboard = new TextField(Integer.toString(settings.getRetryLimit()), textColumns);
        
        // Labels and fields are added in step, so row n of labelPanel names row n of fieldPanel;
        // the order here is also the order on screen.
        labelPanel.add(new Label("Maximum Adjacent Difference"));
        fieldPanel.add(maxAdjacentDifference);
        
        labelPanel.add(new Label("Maximum Adjacent Ratio"));
        fieldPanel.add(maxAdjacentRatio);
        
        labelPanel.add(new Label("Warning Expire Time"));
        fieldPanel.add(warningExpireTime);
        
        labelPanel.add(new Label("Pooling Timer Interval"));
        fieldPanel.add(poolingTimerInterval);
        
        labelPanel.add(new Label("Maximum Speed Warnings"));
        fieldPanel.add(maxSpeedWarnings);
        
        labelPanel.add(new Label("Maximum Hung Warnings"));
        fieldPanel.add(maxHungWarnings);
        
        labelPanel.add(new Label("Maximum Outstanding Bytes"));
        fieldPanel.add(maxOutstandingBytes);
        
        labelPanel.add(new Label("Maximum Bytes Per Flowtest"));
        fieldPanel.add(maxBytesPerFlowtest);
        
        labelPanel.add(new Label("Wait For Members Timeout"));
        fieldPanel.add(waitMembersTimeout);
        
        labelPanel.add(new Label("Wait For Window Data Timeout"));
        fieldPanel.add(waitWindowDataTimeout);
        
        labelPanel.add(new Label("Wait For Flow Response Timeout"));
        fieldPanel.add(waitFlowResponseTimeout);
        
        labelPanel.add(new Label("Maximum Hung Timeout"));
        fieldPanel.add(maxHungTimeout);
        
        labelPanel.add(new Label("Primary Language"));
        fieldPanel.add(primaryLanguage);
        
        labelPanel.add(new Label("Sub Language"));
        fieldPanel.add(subLanguage);
        
        labelPanel.add(new Label("Primary Keyboard"));
        fieldPanel.add(primaryKeyboard);
        
        labelPanel.add(new Label("Sub Keyboard"));
        fieldPanel.add(subKeyboard);
        
        // okPanel places the label column and the field column side by side with FlowLayout.
        okPanel.add(labelPanel);
        okPanel.add(fieldPanel);

        // Each action holds this panel and acts only on events whose source is a
        // SelectableComponent, which is what these two buttons are.
        ButtonAction acApply = new ApplyAction(this);
        acApply.putValue(ButtonAction.LABEL, applyLabel);
        ButtonAction acRestore = new RestoreAction(this);
        acRestore.putValue(ButtonAction.LABEL, restoreLabel);
        SelectableComponent apply = new SelectableComponent(acApply);
        SelectableComponent restore = new SelectableComponent(acRestore);
        apply.setVisualStyle(0);
        restore.setVisualStyle(0);
        buttonPanel.add(apply);
        buttonPanel.add(restore);
        // BorderLayout keeps the form in the centre and the buttons along the bottom edge.
        add(okPanel, "Center");
        add(buttonPanel, "South");
    }
}
