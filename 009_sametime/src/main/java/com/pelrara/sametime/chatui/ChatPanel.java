/*
 * A Panel that shows either an ImPanel or a ConfPanel for one ChatModel, and forwards sending,
 * editing, selection and listener calls to it. The cast used is chosen by m_isInConfMode. It
 * registers itself as a ChatModelListener, so when the model switches to conference,
 * switchToConference replaces the IM panel with a ConfPanel on the same model. The text modifier,
 * the edit listeners and the remembered chat area listeners carry over, and arrange() relays the
 * view out. m_isInConfMode must match the real class of m_panel, or the casts throw
 * ClassCastException.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfPanel;
import com.pelrara.sametime.chatui.im.ImPanel;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.util.Vector;

public class ChatPanel extends Panel implements ChatModelListener
   {
   private Panel         m_panel          = null;
   private boolean       m_isInConfMode   = false;
   private ChatModel     m_model;
   private Vector        m_chatAreaListeners = new Vector();
   /**
    * Kept so that it can be applied to the ConfPanel created when the model switches to
    * conference.
    */
   private TextModifier  m_textModifier;

   public ChatPanel(ChatModel model)
      {
      // The one-argument constructor starts in conference mode, and the three-argument one starts
      // in IM mode.
      m_isInConfMode = true;
      m_panel = new ConfPanel(model);
      m_model  = model;
      m_model.addChatModelListener(ChatPanel.this);
      arrange();
      }
   
   public ChatPanel(ChatModel model, boolean isTyping, String text)
      {
      m_isInConfMode = false;
      m_panel = new ImPanel(model, isTyping, text);
      m_model  = model;
      m_model.addChatModelListener(ChatPanel.this);
      arrange();
      }

   // -------------------------------------------------------------------
   // Begin implementation of ChatModelListener
   // -------------------------------------------------------------------
      
   public void switchToConference()
      {
      // Edit listeners are read from the old ImPanel before m_panel is replaced. The cast requires
      // that the panel is still the IM one, which holds when switching from IM mode.
      Vector editList = ((ImPanel)m_panel).getChatEditListeners();
      // The flag is set before the edit listeners are re-added, so that addChatEditListener routes
      // them to the new ConfPanel.
      m_isInConfMode = true;
      m_panel = new ConfPanel(m_model);
      ((ConfPanel)m_panel).setTextModifier(m_textModifier);
      
      for (int i=0; i<editList.size(); i++){
         addChatEditListener((ChatEditListener)editList.elementAt(i));
      }
      // Chat area listeners come from this panel's own record instead of the old panel, because
      // addChatAreaListener stores each one.
      for (int i=0; i<m_chatAreaListeners.size(); i++){
         ChatAreaListener listener = (ChatAreaListener)m_chatAreaListeners.elementAt(i);
         ((ConfPanel)m_panel).addChatAreaListener(listener);
      }
      // arrange removes the old ImPanel and puts the ConfPanel in its place.
      arrange();
      }
   
   /**
    * A meeting switch leaves this panel unchanged.
    */
   public void switchToMeeting(MeetingInfo meetingInfo)
      {
      }

   public void requestFocus()
      {
      // Focus goes to the inner panel, so the shown IM or conference view receives it.
      m_panel.requestFocus();
      }

   public void sendAllText()
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).sendAllText();
      }
      else{
         ((ImPanel)m_panel).sendAllText();
      }
      }
   
   public void setTextModifier(TextModifier textModifier)
      {
      m_textModifier = textModifier;
      if (m_isInConfMode){
         ((ConfPanel)m_panel).setTextModifier(textModifier);
      }
      else{
         ((ImPanel)m_panel).setTextModifier(textModifier);
      }
      }
   
   public ChatSendField getChatSendField()
      {
      if (m_isInConfMode){
         return ((ConfPanel)m_panel).getChatSendField();
      }
      else{
         return ((ImPanel)m_panel).getChatSendField();
      }
      }

   public void setVisible(boolean visible)
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).setVisible(visible);
      }
      else{
         ((ImPanel)m_panel).setVisible(visible);
      }
      }

   public STUser[] getSelectedUsers() {
      // Keeps external users; the flag object is created only to satisfy the call and is then
      // discarded.
      return getSelectedUsers(false, new STBoolean(false));
   }
   
   /**
    * For example, in conference mode with selection [U1 internal, X external] and excludeExtUsers
    * true, the result is [U1] and excludedExtUsers is set to true. The flag is never reset to
    * false here. In IM mode the result is always a one-element array holding the model's partner.
    */
   public STUser[] getSelectedUsers(boolean excludeExtUsers, STBoolean excludedExtUsers)
      {
      if (m_isInConfMode){
         STUser[] users = ((ConfPanel)m_panel).getSelectedUsers();
         if (excludeExtUsers) {
            Vector newList = new Vector();
            for (int i=0; i<users.length; i++) {
               if ( ! users[i].isExternalUser()) {
                  newList.addElement(users[i]);
               }
               else {
                  excludedExtUsers.setValue(true);
               }
            }
            STUser[] selectedUsers = new STUser[newList.size()];
            newList.copyInto(selectedUsers);
            return selectedUsers;
         }
         return users;
      }
      else{
         STUser[] users = new STUser[1];
         users[0] = m_model.getPartner();
         return users;
      }
      }
   
   public void addChatEditListener(ChatEditListener listener)
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).addChatEditListener(listener);
      }
      else{
         ((ImPanel)m_panel).addChatEditListener(listener);
      }
      }

   public void removeChatEditListener(ChatEditListener listener)
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).removeChatEditListener(listener);
      }
      else{
         ((ImPanel)m_panel).removeChatEditListener(listener);
      }
      }

   public void addChatAreaListener(ChatAreaListener listener)
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).addChatAreaListener(listener);
      }
      else{
         ((ImPanel)m_panel).addChatAreaListener(listener);
      }
      // Remember the listeners so they can be re-added after switching to conference.
      m_chatAreaListeners.addElement(listener);
      }

   public void removeChatAreaListener(ChatAreaListener listener)
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).removeChatAreaListener(listener);
      }
      else{
         ((ImPanel)m_panel).removeChatAreaListener(listener);
      }
      // Also forgotten here, so that a removed listener is not re-added to a later ConfPanel.
      m_chatAreaListeners.removeElement(listener);
      }

   public void cut()
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).cut();
      }
      else{
         ((ImPanel)m_panel).cut();
      }
      }

   public void copy()
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).copy();
      }
      else{
         ((ImPanel)m_panel).copy();
      }
      }

   public void paste()
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).paste();
      }
      else{
         ((ImPanel)m_panel).paste();
      }
      }

   public void clearAll()
      {
      if (m_isInConfMode){
         ((ConfPanel)m_panel).clearAll();
      }
      else{
         ((ImPanel)m_panel).clearAll();
      }
      }

   
   // -------------------------------------------------------------------
   // Utility methods
   // -------------------------------------------------------------------

   private void arrange()
      {
      // Clears any previous inner panel first, so that after a switch only the current one is
      // shown, filling the centre of a BorderLayout; validate then lays it out.
      removeAll();
      setLayout(new BorderLayout());
      add(m_panel, BorderLayout.CENTER);
      validate();
      }
   }
