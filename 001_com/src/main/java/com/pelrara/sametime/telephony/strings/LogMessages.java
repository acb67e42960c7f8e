/*
 * Holds the log message texts used by the telephony and conference code as public static String
 * fields, filled in by Eclipse NLS when the class loads. The static initializer passes BUNDLE_NAME
 * and this class to NLS.initializeMessages. NLS then reads the properties bundle and assigns each
 * value to the field whose name matches its key. Code reads the fields directly, and they are set
 * as soon as the class is initialized. Each field name is also its bundle key, so adding a message
 * needs both a field here and an entry in the properties file.
 */
package com.pelrara.sametime.telephony.strings;

import org.eclipse.osgi.util.NLS;

public final class LogMessages extends NLS{

    /**
     * Base name of the properties bundle, resolved through this class's loader. NLS looks for
     * locale-specific variants of this name before it falls back to the default file.
     */
    private static final String BUNDLE_NAME = "com.pelrara.sametime.telephony.strings.logmessages";

    /**
     * NLS matches fields to keys by exact name. Renaming a field without renaming its key leaves
     * that field holding an NLS placeholder text instead of the intended message.
     */
    public static String info_placeid_for_conference;
    public static String info_communityid_for_conference;
    public static String info_cf_contact_addr;
    public static String info_end_due_to_moderator_bye;
    public static String info_end_due_to_bye_and_noone_left;
    public static String info_leave_due_to_bye;
    public static String info_point_to_point;
    public static String info_end_due_to_moderator_invite_fail;
    public static String info_end_due_to_callee_invite_fail;
    public static String info_end_due_to_inactivity;
    public static String info_user_declined;
    public static String info_session_expiry;
    public static String info_add_channel;
    public static String info_external_provider_urls;
    public static String info_leave_due_to_cancel;
    public static String info_external_conference_end_due_to_inactivity;
    public static String info_server_logged_in;
    public static String info_proxy_heartbeat_response;
    public static String warn_user_not_found;
    public static String warn_mcu_context_not_found;
    public static String warn_subscribe_event_not_found;
    public static String warn_no_subscribe_event;
    public static String warn_subscriber_not_in_conf;
    public static String warn_notify_rsp_not_in_conf;
    public static String warn_moderator_not_set;
    public static String warn_moderator_cleared;
    public static String warn_no_context_for_update_response;
    public static String warn_err_resp_from_pr_non_ibm;
    public static String warn_already_a_default_service;
    public static String warn_for_sip_trunking_server_not_fully_qualified;
    public static String warn_no_user_locale;
    public static String warn_server_logged_out;
    public static String warn_end_completely_due_to_inactivity;
    public static String warn_conference_service_name_missing;
    /**
     * Field order has no effect on loading, because NLS binds each field by name and not by
     * position.
     */
    public static String err_cannot_gen_own_addresses;
    public static String warn_unexpected_sip_request;
    public static String warn_unexpected_sip_response;
    public static String err_endpoint_not_sip;
    public static String err_unexpected_sip_reg_rsp;
    public static String err_unexpected_sip_reg_req;
    public static String err_unexpected_sip_invite_rsp;
    public static String err_unexpected_sip_tel_invite_rsp;
    public static String err_unexpected_empty_invite_rsp;
    public static String err_unexpected_content_type_in_invite_rsp;
    public static String err_unable_to_register_conf;
    public static String err_unexpected_reregister_except;
    public static String err_unexpected_hosted_state;
    public static String err_insuff_info_for_message;
    public static String err_no_mcu_uri_for_invite;
    public static String err_no_client_context;
    public static String err_no_hosting_offer;
    public static String err_tcspi_reg_failed;
    public static String err_timeout_to_update_request;
    public static String err_error_rsp_to_update_request;
    public static String err_error_no_place_master_channel;
    public static String err_error_invite_no_user;
    public static String err_no_proxy_heartbeat_response;
    public static String err_error_proxy_heartbeat_response;
    public static String err_missing_external_conference_template;
    public static String err_ext_place_creation_failed;
    public static String err_ext_activity_addition_failed;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
    }
}
