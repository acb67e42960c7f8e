/*
 * Holds toolkit package names as string constants for components to use as property or logger
 * names. Every value other than STTK_PACKAGE_BASE starts with that base followed by a dot. Many
 * values extend another constant by one segment, for example chat to chat.history, so the names
 * form a tree under the base.
 */
package com.pelrara.sametime.core.logging;

/**
 * LoggingProps houses predefined property name strings for use by
 * STTK components.
 */
public class LoggingProps {
    /**
     * Because these are static final String constants with literal values, the compiler copies
     * each value into the classes that read it, so an edited value reaches them only after they
     * are recompiled. When a value serves as a java.util.logging logger name, a level set on a
     * dotted name is inherited by loggers whose names extend it. A level on this base therefore
     * reaches every name below, but not the "st.chat.msg" loggers in ChatLogUtils.
     */
    public final static String STTK_PACKAGE_BASE = "com.pelrara.sametime";
    public final static String STTK_PACKAGE_ANNOUNCEMENT = "com.pelrara.sametime.announcement";
    public final static String STTK_PACKAGE_ANNOUNCEMENTUI = "com.pelrara.sametime.announcementui";
    public final static String STTK_PACKAGE_AWARENESS = "com.pelrara.sametime.awareness";
    public final static String STTK_PACKAGE_AWARENESSUI = "com.pelrara.sametime.awarenessui";
    public final static String STTK_PACKAGE_AWARENESSUI_PLACELIST = "com.pelrara.sametime.awarenessui.placelist";
    public final static String STTK_PACKAGE_AWARENESSUI_TREE = "com.pelrara.sametime.awarenessui.tree";
    public final static String STTK_PACKAGE_BUDDYLIST = "com.pelrara.sametime.buddylist";
    public final static String STTK_PACKAGE_BUDDYLIST_XML = "com.pelrara.sametime.buddylist.xml";
    public final static String STTK_PACKAGE_CAPABILITY = "com.pelrara.sametime.capability";
    public final static String STTK_PACKAGE_CHATUI = "com.pelrara.sametime.chatui";
    public final static String STTK_PACKAGE_CHATUI_CONF = "com.pelrara.sametime.chatui.conf";
    public final static String STTK_PACKAGE_CHATUI_IM = "com.pelrara.sametime.chatui.im";
    public final static String STTK_PACKAGE_CHATUI_INVITATION = "com.pelrara.sametime.chatui.invitation";
    public final static String STTK_PACKAGE_COMMUI = "com.pelrara.sametime.commui";
    public final static String STTK_PACKAGE_COMMUNITY = "com.pelrara.sametime.community";
    public final static  String STTK_PACKAGE_COMMUNITY_KERNEL = "com.pelrara.sametime.community.kernel";
    public final static String STTK_PACKAGE_COMMUNITY_KERNEL_CONNHANDLER = "com.pelrara.sametime.community.kernel.connhandler";
    public final static String STTK_PACKAGE_COMMUNITY_KERNEL_ENC = "com.pelrara.sametime.community.kernel.enc";
    /**
     * This name sits three levels under community: community, community.kernel and
     * community.kernel.enc are all prefixes of it ending at a dot, so each of them is its ancestor
     * in a dotted hierarchy.
     */
    public final static String STTK_PACKAGE_COMMUNITY_KERNEL_ENC_RC2_40 = "com.pelrara.sametime.community.kernel.enc.rc2_40";
    public final static String STTK_PACKAGE_COMMUNITYEVENTS = "com.pelrara.sametime.communityevents";
    public final static String STTK_PACKAGE_CONF = "com.pelrara.sametime.conf";
    public final static String STTK_PACKAGE_CONFIGURATION = "com.pelrara.sametime.configuration";
    public final static String STTK_PACKAGE_CORE = "com.pelrara.sametime.core";
    public final static String STTK_PACKAGE_CORE_COMPARCH = "com.pelrara.sametime.core.comparch";
    public final static String STTK_PACKAGE_CORE_LOGGING = "com.pelrara.sametime.core.logging";
    public final static String STTK_PACKAGE_CORE_TYPES = "com.pelrara.sametime.core.types";
    public final static String STTK_PACKAGE_CORE_UTIL = "com.pelrara.sametime.core.util";
    /**
     * The connection and enc names extend core.util, which in turn extends core, so core is an
     * ancestor of both.
     */
    public final static String STTK_PACKAGE_CORE_UTIL_CONNECTION = "com.pelrara.sametime.core.util.connection";
    public final static String STTK_PACKAGE_CORE_UTIL_ENC = "com.pelrara.sametime.core.util.enc";
    public final static String STTK_PACKAGE_DIRECTORY = "com.pelrara.sametime.directory";
    public final static String STTK_PACKAGE_DIRECTORYUI = "com.pelrara.sametime.directoryui";
    public final static String STTK_PACKAGE_FILETRANSFER = "com.pelrara.sametime.filetransfer";
    public final static String STTK_PACKAGE_FILETRANSFERUI = "com.pelrara.sametime.filetransferui";
    public final static String STTK_PACKAGE_GENERALAWARENESS = "com.pelrara.sametime.generalawareness";
    public final static String STTK_PACKAGE_GUIUTILS_ACCESSIBILITY = "com.pelrara.sametime.guiutils.accessibility";
    public final static String STTK_PACKAGE_GUIUTILS_CHAT = "com.pelrara.sametime.guiutils.chat";
    public final static String STTK_PACKAGE_GUIUTILS_MISC = "com.pelrara.sametime.guiutils.misc";
    public final static String STTK_PACKAGE_GUIUTILS_TREE = "com.pelrara.sametime.guiutils.tree";
    public final static String STTK_PACKAGE_IM = "com.pelrara.sametime.im";
    public final static String STTK_PACKAGE_LOCATION = "com.pelrara.sametime.location";
    public final static String STTK_PACKAGE_LOGINATTRIBUTE = "com.pelrara.sametime.loginattribute";
    public final static String STTK_PACKAGE_LOGINATTRIBUTE_SHARED = "com.pelrara.sametime.loginattribute.shared";
    public final static String STTK_PACKAGE_LOOKUP = "com.pelrara.sametime.lookup";
    public final static String STTK_PACKAGE_LOOKUPSA = "com.pelrara.sametime.lookupsa";
    public final static String STTK_PACKAGE_NAMES = "com.pelrara.sametime.names";
    public final static String STTK_PACKAGE_ONLINEDIRECTORY = "com.pelrara.sametime.onlinedirectory";
    public final static String STTK_PACKAGE_PLACES = "com.pelrara.sametime.places";
    public final static String STTK_PACKAGE_PLACESSA = "com.pelrara.sametime.placessa";
    public final static String STTK_PACKAGE_POLICY = "com.pelrara.sametime.policy";
    public final static String STTK_PACKAGE_POST = "com.pelrara.sametime.post";
    public final static String STTK_PACKAGE_REFLECTOR = "com.pelrara.sametime.reflector";
    public final static String STTK_PACKAGE_RESOURCELOADER = "com.pelrara.sametime.resourceloader";
    public final static String STTK_PACKAGE_SELECTIVESTATUS = "com.pelrara.sametime.selectivestatus";
    public final static String STTK_PACKAGE_STATISTIC = "com.pelrara.sametime.statistic";
    public final static String STTK_PACKAGE_STORAGE = "com.pelrara.sametime.storage";
    public final static String STTK_PACKAGE_STORAGESA = "com.pelrara.sametime.storagesa";
    public final static String STTK_PACKAGE_THROWABLE = "com.pelrara.sametime.throwable";
    public final static String STTK_PACKAGE_TOKEN = "com.pelrara.sametime.token";
    public final static String STTK_PACKAGE_USERINFO = "com.pelrara.sametime.userinfo";
    /**
     * The value ends in userattributesa while the field is named STTK_PACKAGE_USERATTIBSA, so
     * trace uses by the field name. Entries from here down no longer follow the alphabetical order
     * of the values above, and nothing here stops two constants from sharing a value, so check the
     * whole list before adding a name.
     */
    public final static String STTK_PACKAGE_USERATTIBSA = "com.pelrara.sametime.userattributesa";
    public final static String STTK_PACKAGE_GROUPSA = "com.pelrara.sametime.groupsa";
    public final static String STTK_PACKAGE_USERS = "com.pelrara.sametime.users";
    public final static String STTK_PACKAGE_CHAT = "com.pelrara.sametime.chat";

    /**
     * chat.history extends chat, but the chatui names above do not: "com.pelrara.sametime.chatui"
     * starts with "com.pelrara.sametime.chat" only as text, not with that name plus a dot, so in a
     * dotted hierarchy chatui is not a child of chat.
     */
    public final static String STTK_PACKAGE_CHAT_HISTORY = "com.pelrara.sametime.chat.history";
}
