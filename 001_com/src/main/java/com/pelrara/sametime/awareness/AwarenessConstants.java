/*
 * Defines integer identifiers, mostly for enabled features, URLs and services, in a block from
 * 9001 upward, plus one at 12000, two at 40000 and 40001, and a low group from 1 to 7.
 */
package com.pelrara.sametime.awareness;

public class AwarenessConstants {
        /**
         * All values in this class are distinct, and as static final int constants they are
         * compiled into the classes that use them, so a changed value reaches only code recompiled
         * against it.
         */
        public static final int MEETING_SERVICES_ENABLED    = 9001;
        public static final int AUDIO_ENABLED               = 9002;
        public static final int VIDEO_ENABLED               = 9003;
        public static final int BROWSE_ENABLED              = 9004;
        public static final int APPSHARE_VIEWER_ENABLED     = 9006;
        public static final int APPSHARE_HOST_ENABLED       = 9007;
        public static final int APPSHARE_DRIVE_ENABLED      = 9008;
        public static final int FILE_TRANSFER_MAX_FILE_SIZE = 9009;
        public static final int SSL_ENABLED                 = 9010;

        public static final int URL_ATTEND_MEETING          = 9011;
        public static final int URL_SCHEDULE_MEETING        = 9012;
        public static final int URL_TEST_MEETING            = 9013;

        public static final int ANNOUNCEMENT_ENABLED        = 9014;
        public static final int SIP_GATEWAY_ENABLED         = 9015;

        public static final int URL_PUSH_ENABLED            = 9019;
        public static final int APPSHARE_ENABLED            = 9024;
        public static final int WB_ENABLED                  = 9025; // support whiteboard
        /**
         * Declared out of numeric order: 9018 comes after 9025 here, so source order does not
         * match the order of the values.
         */
        public static final int QUESTION_AND_ANSWER_ENABLED = 9018; //support Question & Answer
        
        /**
         * These two are the only values at or above 40000.
         */
        public static final int STEP_ENABLED   			    = 40000; //support STeP
        public static final int STEP_CONFIG_URL   		    = 40001; //support STeP
        public static final int ANONYMOUS_BROWSE_DISABLED   = 9022; //support Anonymous
        public static final int ANONYMOUS_RESOLVE_DISABLED  = 9023; //support Anonymous
        
        public static final int URL_CONNECT_HELP            = 9026;
        public static final int AWARENESS_EXTERNAL_NEED_PERMISSION  = 9035;
        
        public static final int ST_FIXED_CHAT_SUPPORTED     = 9040;
        public static final int URL_AV_TROUBLESHOOTING      = 9027; // support the Audio and Video Troubleshooting Guide
        public static final int URL_MEETING      			= 9028; // support new Meeting Services url for smart page
        public static final int AUDIOBRIDGE_ENABLED         = 9029;
        
        public static final int STS_ATTR_TELEPHONY_PLUG_IN  	= 9060;
        public static final int TCSPI_SVC_AVAILABLE 			= 9061; // TCSPI service available
        public static final int TCSPI_SIP_SVC_AVAILABLE 			= 9062; // SIP TCSPI service available

        public static final int USERINFO_URL          = 12000;

// Real time information about the user.
        public static final int AV_ATTRIBUTES_EXIST = 1;
        /**
         * This group starts at 1, below every other value in the class, so it cannot collide with
         * the 9000 range.
         */
        public static final int MIC_EXIST = 2;
        public static final int SPEAKER_EXIST = 3;
        public static final int CAMERA_EXIST = 4;
        
        /**
         * Value 5 is left unused between CAMERA_EXIST and this constant.
         */
        public static final int FILE_TRANSFER_SUPPORTED = 6;
        public static final int CHAT_PERMISSIONS = 7;

}
