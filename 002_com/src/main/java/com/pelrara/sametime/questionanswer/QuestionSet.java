/*
 * Wraps one shared-object property record as a question set, reading and writing its description,
 * order, state, URL and id under fixed keys. It listens to the record and re-fires each property
 * change to its own listeners with the set as the source. Missing values read as defaults: id
 * UNSET_ID, state STATE_INITIAL, and order 0. Writes are shared once save commits the record, and
 * openSet passes the state change to the owning QuestionManager.
 */
package com.pelrara.sametime.questionanswer;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

public class QuestionSet implements PropertyChangeListener {

    private Vector listeners;
    private SharedObjectProperties properties = null;
    /**
     * Set by QuestionManager when the set is created or added; openSet needs it.
     */
    private QuestionManager manager = null;
    public static final int STATE_CLOSED = 2;
    public static final int STATE_OPEN = 1;
    public static final int STATE_INITIAL = 0;
    public static final int UNSET_INDEX = -1;
    public static final int UNSET_ID = -1;
    public static final String ORDER_KEY = new String("Order");
    public static final String DESCRIPTION_KEY = new String("SetDescription");
    public static final String ID_KEY = new String("SetId");
    public static final String STATE_KEY = new String("AssessmentState");
    public static final String URL_KEY = new String("AssessmentURL");
    /* special default set */
    public static final String DEFAULT_SET_TYPE = new String("DefaultQuestionSet");
    public static final String SET_TYPE = new String("QuestionSet");
    public static final String CLASS_NAME = new String("com.pelrara.sametime.questionanswer.QuestionSet");
    private static Diagnostic log = Diagnostic.getDiagnostic("QuestionSet");


    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer()
                .append("QuestionSet Id: ").append(getId()).append("\n")
                .append("\t\tText: ").append(getDescription()).append("\n")
                .append("\t\tOrder: ").append(getOrder()).append("\n")
                .append("\t\tObjectType: ").append(properties.getType()).append("\n")
                .append("\t\tObjectName: ").append(properties.getName()).toString());

        return buffer.toString();
    }

    private void firePropertyChange(PropertyChangeEvent event) {
        // Iterates a copy, so a listener may unregister while events are being delivered.
        for (Enumeration clones = ((Vector) listeners.clone()).elements(); clones.hasMoreElements();) {
            ((PropertyChangeListener) clones.nextElement()).propertyChange(event);
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        Object object = null;
        object = null;
        // Keeps the property name and both values and swaps in this set as the event source.
        firePropertyChange(new PropertyChangeEvent(this, event.getPropertyName(), event.getOldValue(), event.getNewValue()));
    }

    /**
     * Removes the listener, so a listener passed here no longer receives events.
     */
    public void removeListener(PropertyChangeListener listener) {
        listeners.removeElement(listener);
    }

    public void addListener(PropertyChangeListener listener) {
        listeners.addElement(listener);
    }

    /** 
     * Question set descriptor
     */
    public String getDescription() {
        return (properties.getProperty(DESCRIPTION_KEY));
    }

    public void setDescription(String description) {
        properties.setProperty(DESCRIPTION_KEY, description);
    }

    /** 
     * Question set order
     */
    public void setOrder(int order) {
        properties.setIntProperty(ORDER_KEY, order);
    }

    public int getOrder() {
        return (properties.getIntProperty(ORDER_KEY, 0));
    }

    /** 
     * Question set opening (moderator only)
     */
    public void openSet() throws Exception {

        // Throws for a non-moderator before any state changes; for a moderator, the manager closes
        // the previously open set and opens this one.
        if (true != manager.isModerator()) {
            throw new Exception("Not the meeting moderator");
        } else {
            //update state
            manager.openQuestionSet2(this);
        }
    }

    /** 
     * Question set state
     */
    public int getState() {
        return (properties.getIntProperty(STATE_KEY, STATE_INITIAL));
    }

    protected void setState(int set_state) {
        // Writes only to the wrapped record; other members see it after save or the manager's
        // persistSet commits it.
        properties.setIntProperty(STATE_KEY, set_state);
    }

    /** 
     * Question set URL
     */
    public void setUrl(String url) {
        properties.setProperty(URL_KEY, url);
    }

    public String getUrl() {
        return (properties.getProperty(URL_KEY));
    }

    public void setId(int id) {
        properties.setIntProperty(ID_KEY, id);
    }

    public int getId() {
        return (properties.getIntProperty(ID_KEY, UNSET_ID));
    }

    public void save() {
        // Commits every pending property write on the record to the shared object.
        properties.commit();
    }

    protected void setManager(QuestionManager _manager) {
        manager = _manager;
    }

    public String getObjectName() {
        return (properties.getName());
    }

    public QuestionSet(SharedObjectProperties props_to_wrap) {
        properties = null;
        listeners = new Vector();
        properties = props_to_wrap;
        // props_to_wrap must be non-null; the set registers itself there, so changes to the record
        // reach this set's listeners.
        properties.addPropertyChangeListener(this);
    }

}
