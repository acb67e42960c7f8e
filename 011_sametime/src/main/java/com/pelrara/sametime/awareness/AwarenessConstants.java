package com.pelrara.sametime.awareness;

public class AwarenessConstants
{
   /**
    * The device flags use small values 1 to 4.
    */
   public static final int CAMERA_EXIST            = 4;                        //there is a camera available
   public static final int SPEAKER_EXIST           = 3;                        //there is a speaker available
   public static final int MIC_EXIST               = 2;                        //there is a microphone available
   public static final int AV_ATTRIBUTES_EXIST     = 1;                        //audio or video attributes exist

   /**
    * The service flags sit in 0x2329 (9001) to 0x2332 (9010); 0x232D and 0x2331 are not defined
    * here.
    */
   public static final int SSL_ENABLED             = 0x00002332;               //SSL is enabled.
   public static final int APPSHARE_DRIVE_ENABLED  = 0x00002330;               //Appshare drive is available.
   public static final int APPSHARE_HOST_ENABLED   = 0x0000232F;               //Appshare host is available.
   public static final int APPSHARE_VIEWER_ENABLED = 0x0000232E;               //Appshare viewer is available.
   public static final int BROWSE_ENABLED          = 0x0000232C;               //Browsing is available.
   public static final int VIDEO_ENABLED           = 0x0000232B;               //Video is available.
   public static final int AUDIO_ENABLED           = 0x0000232A;               //Audio is available.
   public static final int MEETING_SERVICES_ENABLED= 0x00002329;               //Meeting services are available.
}
