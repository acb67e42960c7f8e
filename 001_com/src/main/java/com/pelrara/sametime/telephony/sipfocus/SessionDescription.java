package com.pelrara.sametime.telephony.sipfocus;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * SDP session description, held as the list of its lines
 */
public final class SessionDescription extends ArrayList {
    private static final long serialVersionUID = 1L;
    
    /**
     * SDP field type letters
     */
    public static final char type[] = {
        'v', 'o', 's', 'i', 'u',
        'e', 'p', 'c', 'b', 'z', 'k', 'a',
        't', 'r',
        'm', 'i', 'c', 'b', 'k', 'a'
        };

    /**
     * Defines session parameters
     */
    public static final String VERSION = "0";
    public static final String VERSION_FIELD = "v=";
    public static final String ORIGIN_FIELD = "o=";
    public static final String SESSION_NAME_FIELD = "s=";
    public static final String INFORMATION_FIELD = "i=";
    public static final String URI_FIELD = "u=";
    public static final String EMAIL_FIELD = "e=";
    public static final String PHONE_FIELD = "p=";
    public static final String CONNECTION_DATA_FIELD = "c=";
    public static final String BANDWIDTH_FIELD = "b=";
    // time fields
    public static final String TIME_FIELD = "t=";
    public static final String REPEAT_FIELD = "r=";
    public static final String TIME_ZONES = "z=";
    public static final String KEY_FIELD = "k=";
    public static final String ATTRIBUTE_FIELD = "a=";
	public static final String MEDIA_FIELD = "m=";

    /**
     * Defines media subfields
     */
	public static final int MEDIA_SUBFIELD = 0;
    public static final int PORT_SUBFIELD = 1;
    public static final int TRANSPORT_SUBFIELD = 2;
    public static final int FMT_LIST_SUBFIELD = 3;

    /**
     * Defines connection subfields
     */
    public static final int NETWORK_TYPE_SUBFIELD = 0;
    public static final int ADDRESS_TYPE_SUBFIELD = 1;
    public static final int CONNECTION_ADDRESS = 2;

    /**
     * Defines origin subfields
     */
    public static final int USERNAME_SUBFIELD = 2;
    public static final int SESSION_ID_SUBFIELD = 3;
    public static final int VERSION_SUBFIELD = 4;
    public static final int ADDRESS_SUBFIELD = 5;

    public static final String[] HEADERS = { "v=", "o=", "s=", "i=", "u=", "e=", "p=", "c=", "b=", "t=", "r=", "z=", "k=",
			"a=", "m=" };

    /**
     * crypto attribute subfields
     */
    public static final int CRYPTO_TAG_SUBFIELD = 0;
    public static final int CRYPTO_SUITE_SUBFIELD = 1;
    public static final int CRYPTO_KEY_PARAMS_SUBFIELD = 2;
    public static final int CRYPTO_SESSION_PARAMS_SUBFIELD = 3;

    public static final String MIME_TYPE = "application/sdp";

    public static final String CRLF = "\r\n";

    /**
     * Defines RTP payload types
     **/
    public static final int PCMU_RTP_PAYLOAD = 0;
    public static final int GSM_RTP_PAYLOAD = 3;
    public static final int G723_RTP_PAYLOAD = 4;
    public static final int PCMA_RTP_PAYLOAD = 8;
    public static final int G722_RTP_PAYLOAD = 9;
    public static final int G728_RTP_PAYLOAD = 15;
    public static final int G729_RTP_PAYLOAD = 18;
    public static final int G7221_16_RTP_PAYLOAD = 108; //ITU-T Rec. G.722.1 Annex C
    													//16000bps
    public static final int G7221_24_RTP_PAYLOAD = 109; //ITU-T Rec. G.722.1 Annex C 
    													//24000bps
    public static final int G7221_32_RTP_PAYLOAD = 110; //ITU-T Rec. G.722.1 Annex C 
    													//32000bps
	public static final int H263_RTP_PAYLOAD = 34;
	public static final int H264_RTP_PAYLOAD = 126;	//dynamic payload type
	
    public static final int TELEPHONE_EVENT_RTP_PAYLOAD = 101;
    public static final int COMFORT_NOISE_RTP_PAYLOAD_8K = 13;
    public static final int COMFORT_NOISE_RTP_PAYLOAD_16K = 105;
    public static final int ISAC_RTP_PAYLOAD = 103;
    public static final int ILBC_RTP_PAYLOAD = 102;
    public static final int IPCMWB_RTP_PAYLOAD = 97;

    /**
     * Payload numbers that getRTPMap(int) can resolve without an rtpmap line. H264 is included
     * with its dynamic number 126.
     */
    public static final int[] DEFINED_RTP_PAYLOADS = new int[] { PCMU_RTP_PAYLOAD, GSM_RTP_PAYLOAD,
			G723_RTP_PAYLOAD, PCMA_RTP_PAYLOAD, G722_RTP_PAYLOAD,
            G728_RTP_PAYLOAD, G729_RTP_PAYLOAD,
            H263_RTP_PAYLOAD, H264_RTP_PAYLOAD };

    /**
     * Defines various select strings
     */
    public static final String RTPMAP_ATTR = "a=rtpmap:";

    public static final String RTPMAP_PCMU = "a=rtpmap:" + PCMU_RTP_PAYLOAD + " PCMU/8000";
    public static final String RTPMAP_GSM = "a=rtpmap:" + GSM_RTP_PAYLOAD + " GSM/8000";
    public static final String RTPMAP_G723 = "a=rtpmap:" + G723_RTP_PAYLOAD + " G723/8000";
    public static final String RTPMAP_PCMA = "a=rtpmap:" + PCMA_RTP_PAYLOAD + " PCMA/8000";
    public static final String RTPMAP_G722 = "a=rtpmap:" + G722_RTP_PAYLOAD + " G722/16000";
    public static final String RTPMAP_G728 = "a=rtpmap:" + G728_RTP_PAYLOAD + " G728/8000";
    public static final String RTPMAP_G729 = "a=rtpmap:" + G729_RTP_PAYLOAD + " G729/8000";
	public static final String RTPMAP_H263 = "a=rtpmap:" + H263_RTP_PAYLOAD + " H263/90000";
	
	/**
	 * FMTP
	 */
	public static final String FMTP_ATTR = "a=fmtp:";
	public static final String FMTP_G729 = "a=fmtp:" + G729_RTP_PAYLOAD + " annexb=no";
	public static final String FMTP_H263 = "a=fmtp:" + H263_RTP_PAYLOAD;
	public static final String FMTP_H264 = "a=fmtp:" + H264_RTP_PAYLOAD;
	public static final String FMTP_G7221_16 = "a=fmtp:" + G7221_16_RTP_PAYLOAD + " bitrate=16000";
	public static final String FMTP_G7221_24= "a=fmtp:" + G7221_24_RTP_PAYLOAD + " bitrate=24000";
	public static final String FMTP_G7221_32 = "a=fmtp:" + G7221_32_RTP_PAYLOAD + " bitrate=32000";
	public static final String FMTP_TELEPHONE_EVENT = "a=fmtp:" + TELEPHONE_EVENT_RTP_PAYLOAD + " 0-15";
    /**
     * Bandwidth
     */
    public static final String BANDWIDTH_AS = "b=AS:";
    public static final String BANDWIDTH_TIAS = "b=TIAS:";
    
    public static final String COMFORT_NOISE_ENCODING = "CN";

    public static final String RTPMAP_TELEPHONE_EVENT = "a=rtpmap:" + TELEPHONE_EVENT_RTP_PAYLOAD + " " + "telephone-event/8000";
    public static final String RTPMAP_COMFORT_NOISE_8K = "a=rtpmap:" + COMFORT_NOISE_RTP_PAYLOAD_8K + " " + COMFORT_NOISE_ENCODING + "/8000";
    public static final String RTPMAP_COMFORT_NOISE_16K = "a=rtpmap:" + COMFORT_NOISE_RTP_PAYLOAD_16K + " " + COMFORT_NOISE_ENCODING + "/16000";
    public static final String RTPMAP_ISAC = "a=rtpmap:" + ISAC_RTP_PAYLOAD + " " + "ISAC/16000";
    public static final String RTPMAP_ILBC = "a=rtpmap:" + ILBC_RTP_PAYLOAD + " " + "iLBC/8000";
    public static final String RTPMAP_IPCMWB = "a=rtpmap:" + IPCMWB_RTP_PAYLOAD + " " + "IPCMWB/16000";

    //ITU-T Rec. G.722.1 Annex C, 16000bps
    public static final String RTPMAP_G7221_16 = "a=rtpmap:" + G7221_16_RTP_PAYLOAD
    		+ " " + "G7221/16000";
    //ITU-T Rec. G.722.1 Annex C, 24000bps
    public static final String RTPMAP_G7221_24 = "a=rtpmap:" + G7221_24_RTP_PAYLOAD
    		+ " " + "G7221/16000";
    //ITU-T Rec. G.722.1 Annex C, 32000bps
    public static final String RTPMAP_G7221_32 = "a=rtpmap:" + G7221_32_RTP_PAYLOAD
			+ " " + "G7221/16000";
    public static final String RTPMAP_H264 = "a=rtpmap:" + H264_RTP_PAYLOAD
			+ " " + "H264/90000";
    
    
    public static final String ISAC_ENCODING = "ISAC";
    public static final String ILBC_ENCODING = "iLBC";
    public static final String IPCMWB_ENCODING = "IPCMWB";
    public static final String PCMU_ENCODING = "PCMU";
    public static final String GSM_ENCODING = "GSM";
    public static final String G723_ENCODING = "G723";
    public static final String PCMA_ENCODING = "PCMA";
    public static final String G722_ENCODING = "G722";
    public static final String G728_ENCODING = "G728";
    public static final String G729_ENCODING = "G729";
    public static final String G7221_16_ENCODING = "G7221-16";
    public static final String G7221_24_ENCODING = "G7221-24";
    public static final String G7221_32_ENCODING = "G7221-32";
    public static final String G7221_16000_ENCODING = "G7221-16000";
    public static final String G7221_24000_ENCODING = "G7221-24000";
    public static final String G7221_32000_ENCODING = "G7221-32000";
    public static final String TELEPHONE_EVENT_ENCODING = "telephone-event";
    public static final String BITRATE = "bitrate";

	public static final String H263_ENCODING= "H263";
	public static final String H264_ENCODING = "H264";
    /**
     * VIDEO related constants, screen sizes and formats
     */
	public static final String SQCIF_FORMAT = "SQCIF";
	public static final String QCIF_FORMAT = "QCIF";
	public static final String QVGA_FORMAT = "QVGA";
	public static final String CIF_FORMAT = "CIF";
	public static final String VGA_FORMAT = "VGA";
	public static final String FOURCIF_FORMAT = "4CIF";
	public static final String SIXTEENCIF_VIDEO_FORMAT = "16CIF";
	public static final String HD_FORMAT = "HD";
	public static final String XGA_FORMAT = "XGA";
	public static final String FULL_HD_FORMAT = "FULL HD";
	public static final String WFULL_HD_FORMAT = "WFULL HD";
	public static final int[] SQCIF_VIDEO_RESOLUTION = { 128, 96 };
	public static final int[] QCIF_VIDEO_RESOLUTION ={ 176, 144 };
	public static final int[] QVGA_VIDEO_RESOLUTION ={ 320, 240 };
	public static final int[] CIF_VIDEO_RESOLUTION = { 352, 288 };
	public static final int[] VGA_VIDEO_RESOLUTION = { 640, 480 };

	public static final int[] FOURCIF_VIDEO_RESOLUTION = { 704, 576 };
	public static final int[] SIXTEENCIF_VIDEO_RESOLUTION = { 1408, 1408 };

	public static final int[] HD_VIDEO_RESOLUTION = { 960, 720 };
	public static final int[] XGA_VIDEO_RESOLUTION = { 1024, 768 };
	public static final int[] FULL_HD_VIDEO_RESOLUTION = { 1440, 1080 };
	public static final int[] WFULL_HD_VIDEO_RESOLUTION = { 1920, 1080 };
	
	/**
     * Defined profile level id parameters for H264
     */
	public static final String PROFILE_LEVEL_ID = "profile-level-id";
	public static final String MAX_MBPS = "max-mbps"; // indicates the maximum macroblock
														// processing rate(in MB/s).
	public static final String MAX_FS = "max-fs"; //Maximum picture size (in macroblocks).
	public static final String MAX_CPB = "max-cpb"; //bit rate MaxBr *cpb_srx_vcl_factor*1000
													//(in bits)
	public static final String MAX_DPB = "max-dpb"; //Maximum video decoded picture buffer 
													//size, it is 	MaxDpb * 1024 (in bytes).
	public static final String MAX_BR = "max-br"; //MaxBR*cpb_srx_bitrate/cpb_br_factor*1000,
													//	it is (in bits/s).
	public static final String MAXBR = "MaxBr"; //bit rate (in kb/s).	
	
	public static final String REDUNDANT_PIC_CAP = "redundant-pic-cap"; // Indicates 
															//whether the decoder is 
															//capable of decoding redundant
															//pictures in the RTP stream,
															//if value of this parameter=1
															//The decoder understands the
															//syntax and semantics of the 
															//redundant_pic_cnt field and
															//handles both primary and 
															//redundant coded slices
	public static final String SPROP_PARAMETER_SETS = "sprop-parameter-sets"; 
									//sprop-parameter-sets = paramSet-1 *( comma paramSet-1 )
									//paramSet-1 = base64-nal
									//base64-nal = base64-nal (Section 7.3.2.1 of [ISO14496-10]),
									//base64-pps = base64-pps (Section 7.3.2.2 of [ISO14496-10]),
									//Note that the encoded parameter sets must 
									//be cropped according to frame cropping information
									//,the cropped parameter sets contain the encoded VCL
									//data of receiver's terminal window size.
	public static final String PARAMETER_ADD = "parameter-add"; 
									//Signs that no more than one parameter set may be included
									//in	the bitstream for a picture.if 0, no more than the 
									//signaled parameter sets may be used for a picture.
	public static final String PACKETIZATION_MODE = "packetization-mode";
									//Packetization mode
	public static final String SPROP_INTERLEAVING_DEPTH = "sprop-interleaving-depth";
									//Interleaving depth
	public static final String SPROP_DEINT_BUF_REQ = "sprop-deint-buf-req";
									//De-interleaving buffer size which is the maximum number 
									//of NAL units,in decoding order, that precede a NAL unit
									//in the NAL unit stream
	public static final String DEINT_BUG_CAP = "deint-buf-cap";     
									//Decoder's de-interleaving buffer,
									//in bytes, needed for jitter and timestamp compensation.
									//The usage of this parameter is identical to sprop-deint-buf-req.
	public static final String SPROP_INIT_BUF_TIME = "sprop-init-buf-time";
	public static final String SPROP_MAX_DON_DIFF = "sprop-max-don-diff";
	public static final String MAX_RCMD_NALU_SIZE = "max-rcmd-nalu-size";
											//Recommended maximum NAL unit size
											//the recommeded maximum size of a NAL unit
											//size,if the receiver includes this SDP 
											//parameter in the advertisement.
	
	public static final int PROFILE_LEVEL_ID_PROFILE_IDC_SUBFIELD = 0;
	public static final int PROFILE_LEVEL_ID_PROFILE_IOP_SUBFIELD = 1;
	public static final int PROFILE_LEVEL_ID_LEVEL_IDC_SUBFIELD = 2;
    
    /**
     * Defines various transports
     */
    public static final String TRANSPORT_RTP_AVP = "RTP/AVP";
    public static final String TRANSPORT_TCP_RTP_AVP = "TCP/RTP/AVP";
    public static final String TRANSPORT_RTP_SAVP = "RTP/SAVP";
    // secure transport
    public static final String CRYPTO_ATTR = "a=crypto:";

    /**
     * Direction of the streams
     */
    public static final String SENDRECV_DIRECTION = "sendrecv";
    public static final String RECVONLY_DIRECTION = "recvonly";
    public static final String SENDONLY_DIRECTION = "sendonly";
    public static final String INACTIVE_DIRECTION = "inactive";
    public static final String SENDRECV_ATTR = "a=" + SENDRECV_DIRECTION;
    public static final String RECVONLY_ATTR = "a=" + RECVONLY_DIRECTION;
    public static final String SENDONLY_ATTR = "a=" + SENDONLY_DIRECTION;
    public static final String INACTIVE_ATTR = "a=" + INACTIVE_DIRECTION;

    /**
     * Defines network address types
     */
    public static final String NETWORK_ADDRESS_IN_IP4 = "IN IP4";
    public static final String NETWORK_ADDRESS_IN_IP6 = "IN IP6";

    /**
     * Defines various media types
     */
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";

	
    /**
     * URI parameters
     */
    public static final String CODEC_URI_PARAM = "codec";
    public static final String TRANSPORT_URI_PARAM = "transport";
    public static final String MEDIA_URI_PARAM = "media";
    public static final String ENCODING_URI_PARAM = "encoding";
    public static final String DIRECTION_URI_PARAM = "direction";
    public static final String DTMF_URI_PARAM = "dtmf";
    public static final String CN_URI_PARAM = "cn";
    public static final String CRYPTOTAG_URI_PARAM = "cryptotag";
    public static final String CRYPTOSUITE_URI_PARAM = "cryptosuite";
	public static final String RTCP_URI_PARAM = "rtcp";
	public static final String RTCP_ATTR = "a=rtcp:";
	public static final String RTCP_FB_ATTR = "a=rtcp-fb:";
	public static final String RTCP_FB_NACK = " nack";
	public static final String RTCP_FB_PLI = " pli";
	public static final String RTCP_FB_NACK_PLI = " nack pli";
	public static final String RTCP_FB_CCM_TMMBR = " ccm tmmbr";

	/**
     * Bandwidth manager session attribute
     */
    public static final String BWM = "bwmsessionid";

    /**
     * A single random source shared by all instances, used only for origin ids in create(host,
     * port, codecs).
     */
    static final Random random = new Random();

    /**
     * Field members
     */
    ArrayList mediaDescriptions;

    String session_connection_data;
    String origin;
    String session_name;
    String session_bandwidth_manager;

    /**
     * SessionDescription constructor
     */
    public SessionDescription() {
		mediaDescriptions = new ArrayList();

        session_connection_data = null;
        origin = null;
        session_name = null;
        session_bandwidth_manager = null;
    }

    /**
     * Creates a SessionDescription object.
     * 
     * @param sdp
     *            byte array containing an SDP description
     * @return SessionDescription object representing <code>sdp</code>
     */
    public static SessionDescription create(byte[] sdp) {
        SessionDescription sd = new SessionDescription();

        sd.parse(sdp);

        return sd;
    }
    
    /**
     * Creates a session description based on a RD uri
     * @param uri
     * @return
     */
    public static SessionDescription create(String uri){
    	// Host, port and query come straight from the URI. A port of -1 is written as it stands
    	// when the URI has none.
    	URI u = URI.create(uri);
    	return  create(u.getHost(),u.getPort(),u.getQuery());
    }

    /**
     * Creates a session description based on a uri address;codec id; rtcp
     * @param host
     * @param port
     * @param codecs
     * @return
     */
    public static SessionDescription create(String host, int port, String codecs){
        SessionDescription sd = new SessionDescription();
        
        String codec = null;
    	String cn = null;
    	String dtmf = null;
    	
    	// The query is split on '&' and only codec=, cn= and dtmf= are read. If a key repeats, the
    	// last one wins. A null query makes the StringTokenizer constructor throw
    	// NullPointerException.
    	for(StringTokenizer tk = new StringTokenizer(codecs,"&"); tk.hasMoreTokens();) {
    		String s = tk.nextToken();
    		if (s.startsWith(CODEC_URI_PARAM+"="))
    			codec = s.substring(CODEC_URI_PARAM.length()+1);
    		else if (s.startsWith(CN_URI_PARAM+"="))
      			cn = s.substring(CN_URI_PARAM.length()+1);
    		else if (s.startsWith(DTMF_URI_PARAM+"="))
      			dtmf = s.substring(DTMF_URI_PARAM.length()+1);
    		
    	}
    	
        StringBuffer desc = new StringBuffer();

        desc.append(VERSION_FIELD).append(VERSION).append(CRLF);

        // Keeps the low 16 bits and then clears bit 0, so the session id is an even number from 0
        // to 65534. For example, random low bits 0x1235 give 0x1234 = 4660. The same value is used
        // as both session id and version.
        long nid = ((random.nextLong() & 0xFFFF) & 0xfffe);
        desc.append(ORIGIN_FIELD).append('-').append(' ').append(nid).append(' ')
                .append(nid).append(' ').append(NETWORK_ADDRESS_IN_IP4).append(' ').append(host).append(CRLF);
        desc.append(SESSION_NAME_FIELD).append('-');
        desc.append(CRLF);

        desc.append(CONNECTION_DATA_FIELD).append(NETWORK_ADDRESS_IN_IP4).append(' ').append(host).append(CRLF);

        desc.append(TIME_FIELD).append("0 0".intern());
        desc.append(CRLF);
        
        // The payload order on the m= line is codec, then comfort noise, then DTMF. The rtpmap
        // lines below are written only for DTMF and CN, so the codec is expected to be a static
        // payload number.
        desc.append(MEDIA_FIELD).append(AUDIO).append(' ').append(port).append(' ')
        	.append(TRANSPORT_RTP_AVP).append(' ').append(codec);
        
        if (cn!=null)
        	desc.append(' ').append(cn);
        
        if (dtmf!=null)
        	desc.append(' ').append(dtmf);
        
        desc.append(CRLF);
        
        if (dtmf!=null){
        	desc.append(RTPMAP_ATTR+dtmf+" "+TELEPHONE_EVENT_ENCODING + "/8000").append(CRLF);
        	// This fmtp advertises DTMF events 0 to 11 and event 16. That is a different range
        	// from FMTP_TELEPHONE_EVENT, which uses 0-15.
        	desc.append(ATTRIBUTE_FIELD).append("fmtp:").append(dtmf).append(" 0-11,16".intern()).append(CRLF);
        }
        	
        if (cn!=null)
        	desc.append(RTPMAP_ATTR+cn + " CN/8000").append(CRLF);
        
        // Builds the text first and then parses it, so that the line list and the media grouping
        // come from a single code path.
        sd.parse(desc.toString().getBytes());
        return sd;
    	
    }
    
    public static SessionDescription create(String userName, String sessionName, InetAddress address) {
        SessionDescription sd = new SessionDescription();
        String nettype;
        // The address family decides the c= and o= network type. Any non-IPv6 address is written
        // as IN IP4.
        if (address instanceof Inet6Address) {
            nettype = NETWORK_ADDRESS_IN_IP6;
        }
        else {
            nettype = NETWORK_ADDRESS_IN_IP4;
        }
        String addrstr = address.getHostAddress();

        StringBuffer desc = new StringBuffer();

        desc.append(VERSION_FIELD).append(VERSION).append(CRLF);

        // The wall-clock time in milliseconds serves as both session id and initial version.
        // incrementOriginVersionValue later adds 1 to the version.
        long nid = System.currentTimeMillis();
        desc.append(ORIGIN_FIELD).append(userName).append(' ').append(nid).append(' ').append(nid)
                .append(' ').append(nettype).append(' ').append(addrstr).append(CRLF);
        desc.append(SESSION_NAME_FIELD).append(sessionName);
        desc.append(CRLF);

        desc.append(CONNECTION_DATA_FIELD).append(nettype).append(' ').append(addrstr).append(CRLF);

        desc.append(TIME_FIELD).append("0 0");
        desc.append(CRLF);

        sd.parse(desc.toString().getBytes());
        return sd;
    }

    /**
     * Returns a media description using respective to a negotation and
     * preferences.
     * 
     * @param mediaStream
     *            local RD stream.
     * @param mediaDescription
     *            media description to negotiate against
     * @param preferMediaDescription
     *            if true, direction and crypto attributes of the media
     *            description are kept
     * @return media description values
     * @throws UnknownHostException
     */
	public String[] getNegotiatedMediaDescription(URI mediaStream, String[] mediaDescription,
			boolean preferMediaDescription) throws UnknownHostException {
        ArrayList negotiatedMediaDescription = new ArrayList();

        // get the stream parameters
        Map streamValues = getStreamParams(mediaStream);
        String link_encoding = (String) streamValues.get(ENCODING_URI_PARAM);
        String link_direction = (String) streamValues.get(DIRECTION_URI_PARAM);
        String link_crypto_tag = (String) streamValues.get(CRYPTOTAG_URI_PARAM);

        // get the stream parameters from the negotiation
        String negotationURI = getMediaURI(mediaDescription, link_encoding);
        Map negotiationValues = getStreamParams(URI.create(negotationURI));

        // only negotiated payload types are included in the SDP
        ArrayList payloads = new ArrayList(3);
        if (streamValues.containsKey(CODEC_URI_PARAM) && negotiationValues.containsKey(CODEC_URI_PARAM))
            payloads.add(negotiationValues.get(CODEC_URI_PARAM));
        if (streamValues.containsKey(DTMF_URI_PARAM) && negotiationValues.containsKey(DTMF_URI_PARAM))
            payloads.add(negotiationValues.get(DTMF_URI_PARAM));
        if (streamValues.containsKey(CN_URI_PARAM) && negotiationValues.containsKey(CN_URI_PARAM)) {
            // The comfort noise payload is chosen by the clock rate of the negotiated encoding, so
            // a CN entry at 8000 or 16000 is picked to match the codec.
            String cnRate = link_encoding;
            String cnPayload = getCNPayload(cnRate, mediaDescription);
            payloads.add(cnPayload);
        }

        // make sure the m line is changed accordingly :
        String m_line = null;
        // Walks the offered description once. It keeps rtpmap, fmtp and rtcp-fb lines only for
        // negotiated payloads and rewrites direction and crypto attributes. All other lines are
        // copied unchanged, including the trailing connection line added by parse.
        for (int k = 0; k < mediaDescription.length; k++) {
            String line = mediaDescription[k];
            if (line.startsWith(MEDIA_FIELD)) {
                m_line = line;
            }
            else if (line.startsWith(RTPMAP_ATTR) || line.startsWith(FMTP_ATTR) || line.startsWith(RTCP_FB_ATTR)) {
                // filter the rtpmap attributes
                int fromIndex = line.indexOf(':') + 1;
                // The payload is the text between the first ':' and the next space. For example,
                // "a=rtpmap:101 telephone-event/8000" gives "101". A line with no space after the
                // colon throws StringIndexOutOfBoundsException.
                String payload = line.substring(fromIndex, line.indexOf(' ', fromIndex));
                if (payloads.indexOf(payload) != -1)
                    negotiatedMediaDescription.add(line);
            }
            else if (line.startsWith(SENDRECV_ATTR) || line.startsWith(RECVONLY_ATTR) || line.startsWith(INACTIVE_ATTR)
                    || line.startsWith(SENDONLY_ATTR)) {
                // filter the direction attributes to match the stream value
                String pdir = line.substring(line.indexOf("a=") + "a=".length());
                // When preferMediaDescription is true, or when the local stream states no
                // direction, the offered direction is kept. Otherwise the local direction replaces
                // it.
                if (preferMediaDescription || link_direction == null || link_direction.equalsIgnoreCase(pdir))
                    negotiatedMediaDescription.add(line);
                else
                    negotiatedMediaDescription.add("a=" + link_direction);
            }
            // process crypto attribute
            else if (line.startsWith(CRYPTO_ATTR)) {
                int ate = line.indexOf(" ");
                // This substring starts at the first space, so it keeps the leading space followed
                // by the suite and key parameters. The rewritten line reuses this tail with the
                // local crypto tag in front of it.
                String crypto_tag = line.substring(ate);
                if (preferMediaDescription || link_crypto_tag == null || link_crypto_tag.equals(crypto_tag)) {
                    negotiatedMediaDescription.add(line);
                }
                else {
                    negotiatedMediaDescription.add(CRYPTO_ATTR + link_crypto_tag
					+ line.substring(ate));
                }

            }
            else {
                negotiatedMediaDescription.add(line);
            }
        }

        // rebuild the m line to keep the right order
        StringBuffer new_m_line = new StringBuffer();
        // m_line must have been found. If the description has no m= line, getMediaDescriptionValue
        // receives null and throws.
        new_m_line.append(MEDIA_FIELD).append(getMediaDescriptionValue(m_line, MEDIA_SUBFIELD)).append(' ').append(
                getMediaDescriptionValue(m_line, PORT_SUBFIELD)).append(' ').append(
                getMediaDescriptionValue(m_line, TRANSPORT_SUBFIELD));
        for (int j = 0; j < payloads.size(); j++)
            new_m_line.append(' ').append(payloads.get(j));

        // add a modified m line
        negotiatedMediaDescription.add(0, new_m_line.toString());

		return (String[]) negotiatedMediaDescription
				.toArray(new String[negotiatedMediaDescription.size()]);
    }

    /**
     * @param mediaDesc
     * @return
     */
    public String[] getDeclinedMediaDescription(String[] mediaDesc) {
        String mline = mediaDesc[0];

        String media = getMediaDescriptionValue(mline, MEDIA_SUBFIELD);
        String transport = getMediaDescriptionValue(mline, TRANSPORT_SUBFIELD);
        String fmt_list = getMediaDescriptionValue(mline, FMT_LIST_SUBFIELD);

        // A declined stream is shown by port 0, and this is exactly what
        // isMediaDescriptionDeclined checks for. Media type, transport and format list are copied
        // so that the answer still matches the offer.
        StringBuffer fmtp = new StringBuffer();
        fmtp.append(MEDIA_FIELD).append(media);
        fmtp.append(' ').append(0);
        fmtp.append(' ').append(transport);
        fmtp.append(' ').append(fmt_list);

        // The result holds only the m= line. It has no attributes and no connection line.
        return new String[] { fmtp.toString() };
    }

    /**
     * Returns a map of the specified codec parameters
     * 
     * @param encoding
     * @param mediaDescription
     * @return a mapped list of parameters
     * @throws UnknownHostException
     */
    public Map getStreamParams(String encoding, String[] mediaDescription) throws UnknownHostException {
        URI media = URI.create(getMediaURI(mediaDescription, encoding));
        return getStreamParams(media);
    }

    /**
     * Returns the list of stream parameters encapsulated in the media
     * description URI
     * 
     * @param media
     *            a media description URI
     * @return the list of stream parameters encapsulated in the media
     *         description URI
     */
    public static Map getStreamParams(URI media) {
        // The query is split on '&' and each pair is cut at its first '=', so a value may itself
        // contain '='. A leading '&', as getMediaURI produces, yields no empty token and is
        // harmless. A pair without '=' throws StringIndexOutOfBoundsException. A URI without a
        // query makes the tokenizer throw NullPointerException.
        Map params = new HashMap(3);
        String query = media.getQuery();
    	for(StringTokenizer tk = new StringTokenizer(query,"&".intern()); tk.hasMoreTokens();) {
    		String pair = tk.nextToken();
    		int eq = pair.indexOf('=');
    		String key = pair.substring(0, eq);
    		String value = pair.substring(eq + 1);
    		
    		if (key.equals(CODEC_URI_PARAM))
                params.put(CODEC_URI_PARAM, value);
            else if (key.equals(TRANSPORT_URI_PARAM))
                params.put(TRANSPORT_URI_PARAM, value);
            else if (key.equals(MEDIA_URI_PARAM))
                params.put(MEDIA_URI_PARAM, value);
            else if (key.equals(ENCODING_URI_PARAM))
                params.put(ENCODING_URI_PARAM, value);
            else if (key.equals(DIRECTION_URI_PARAM))
                params.put(DIRECTION_URI_PARAM, value);
            else if (key.equals(DTMF_URI_PARAM))
                params.put(DTMF_URI_PARAM, value);
            else if (key.equals(CN_URI_PARAM))
            	params.put(CN_URI_PARAM, value);
            else if (key.equals(CRYPTOTAG_URI_PARAM))
            	params.put(CRYPTOTAG_URI_PARAM, value);
            else if (key.equals(CRYPTOSUITE_URI_PARAM))
            	params.put(CRYPTOSUITE_URI_PARAM, value);
            else {
                // Unknown keys are kept as they are, so fmtp parameters such as profile-level-id
                // or packetization-mode are also readable from the map.
                params.put(key, value);
            }
    	}
        return params;
    }

    /**
     * Returns a subset of the current session description. The following lines
     * are merged to the new object: <LI>connection data lines were they appear
     * first</LI> <LI>negotiated media descriptions</LI>
     * 
     * @param negotiatedMediaSet
     *            list of negotiated media descriptions which must be part of
     *            the subset
     * @return a subset of the current session description
     * @todo consider other lines such as direction, payload list, etc ...
     */
    public SessionDescription subSet(ArrayList negotiatedMediaSet) {
        SessionDescription subSet = new SessionDescription();
        StringBuffer buffer = new StringBuffer();
        String ct = "";
        // Copies the session-scope lines up to the first m= line, remembering the last session c=
        // line on the way.
        for (int l = 0; l < size(); l++) {
            String line = (String) get(l);
            if (line.startsWith(CONNECTION_DATA_FIELD)) {
                ct = line;
            }
            else if (line.startsWith(MEDIA_FIELD))
                break;
            buffer.append(line).append(CRLF);
        }

        for (int i = 0; i < negotiatedMediaSet.size(); i++) {
            String[] media_i = (String[]) negotiatedMediaSet.get(i);
            for (int j = 0; j < media_i.length; j++) {
                String m = media_i[j];
                // Skips media lines equal to the session c= line. These are normally the copies
                // that parse appended to each media array, and writing them out would turn them
                // into embedded per-media connection lines on reparse.
                if (!m.equalsIgnoreCase(ct))
                	buffer.append(m).append(CRLF);
            }
        }

        subSet.parse(buffer.toString().getBytes());
        return subSet;
    }

    /**
     * Merges an attribute line with the session scope attributes
     * 
     * @param line
     *            attribute line, formated as "a=\<name\>:\<value\>"
     */
    public void addHeader(String line) {
        int index = 0;
        // The insertion point is after the last s= or c= line anywhere in the list, which can be a
        // media-level c= line. When neither exists, index stays 0 and the line goes in at position
        // 1, right after v=.
        for (int i = 0; i < size(); i++) {
            String field = (String) get(i);
			if (field.startsWith(SESSION_NAME_FIELD)
					|| field.startsWith(CONNECTION_DATA_FIELD)) {
                index = i;
            }
        }
        add(++index, line);
        parse(toString().getBytes());
    }

    /**
     * Merges an attribute line with the media description attributes
     * 
     * @param media_descr
     *            media description
     * @param line
     *            attribute line, formated as "a=\<name\>:\<value\>"
     */
    public void addHeader(String[] media_descr, String line) {
        int index = 0;

        String media = getMediaDescription(media_descr);
        // The line goes directly after the first list entry equal to this m= line. If two media
        // share an identical m= line, the first one receives it.
        index = indexOf(media);
        add(++index, line);
        parse(toString().getBytes());
    }

    /**
     * Creates and adds an RTP/AVP audio media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param encoding
     *            space separated list of audio encodings
     * @return the added media description
     */
    public String[] addAudioMediaDescription(int port, int rtcpPort, String encoding) {

        return addAudioMediaDescription(port, rtcpPort, TRANSPORT_RTP_AVP, encoding, null, null, null);
    }

    /**
     * Creates and adds an RTP/SAVP audio media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param encoding
     *            space separated list of audio encodings
     * @return the added media description
     */
    public String[] addAudioMediaDescription(int port, int rtcpPort, String encoding, String cryptoSuite,
            String cryptoKeyParams, String cryptoSessionParams) {

        return addAudioMediaDescription(port, rtcpPort, TRANSPORT_RTP_SAVP, encoding, cryptoSuite, cryptoKeyParams,
                cryptoSessionParams);
    }

    /**
     * Creates and adds an audio media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param transport
     *            media transport
     * @param encoding
     *            space separated list of audio encodings
     * @return the added media description
     */
    public String[] addAudioMediaDescription(int port, int rtcpPort, String transport, String encoding,
            String cryptoSuite, String cryptoKeyParams, String cryptoSessionParams) {

        String descr = createAudioMediaDescription(port, rtcpPort, transport, encoding, cryptoSuite, cryptoKeyParams,
                cryptoSessionParams);

        parse(descr.getBytes());
        // The new block is found again by media type, port, transport and crypto key. If an
        // existing block has the same port and transport, that one may be returned instead.
        return getMediaDescription(AUDIO, String.valueOf(port), transport, cryptoSuite, cryptoKeyParams);
    }

    /**
     * Returns this session description followed by a new audio media
     * description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param transport
     *            media transport
     * @param encoding
     *            space separated list of audio encodings
     * @return the session description text including the new audio media
     */
    public String createAudioMediaDescription(int port, int rtcpPort, String transport, String encoding,
            String cryptoSuite, String cryptoKeyParams, String cryptoSessionParams) {
        StringBuffer sdp = new StringBuffer();
        StringBuffer formats = new StringBuffer();

        // Encoding names are matched case-insensitively, and names that are not listed are skipped
        // without error. For example, "PCMU telephone-event" gives the format list " 0 101", plus
        // one rtpmap and one fmtp line for 101.
        for (StringTokenizer tk = new StringTokenizer(encoding); tk.hasMoreTokens();) {
            String codec = tk.nextToken();
            if (codec.equalsIgnoreCase(PCMU_ENCODING)) {
                formats.append(' ').append(PCMU_RTP_PAYLOAD);
                sdp.append(RTPMAP_PCMU).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(GSM_ENCODING)) {
                formats.append(' ').append(GSM_RTP_PAYLOAD);
                sdp.append(RTPMAP_GSM).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G723_ENCODING)) {
                formats.append(' ').append(G723_RTP_PAYLOAD);
                sdp.append(RTPMAP_G723).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(PCMA_ENCODING)) {
                formats.append(' ').append(PCMA_RTP_PAYLOAD);
                sdp.append(RTPMAP_PCMA).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G722_ENCODING)) {
                formats.append(' ').append(G722_RTP_PAYLOAD);
                sdp.append(RTPMAP_G722).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G7221_16_ENCODING)) {
            	formats.append(' ').append(G7221_16_RTP_PAYLOAD);
            	sdp.append(RTPMAP_G7221_16).append(CRLF);
            	sdp.append(FMTP_G7221_16).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G7221_24_ENCODING)) {
            	formats.append(' ').append(G7221_24_RTP_PAYLOAD);
            	sdp.append(RTPMAP_G7221_24).append(CRLF);
            	sdp.append(FMTP_G7221_24).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G7221_32_ENCODING)) {
            	formats.append(' ').append(G7221_32_RTP_PAYLOAD);
            	sdp.append(RTPMAP_G7221_32).append(CRLF);
            	sdp.append(FMTP_G7221_32).append(CRLF);
            }
            
            else if (codec.equalsIgnoreCase(G728_ENCODING)) {
                formats.append(' ').append(G728_RTP_PAYLOAD);
                sdp.append(RTPMAP_G728).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(G729_ENCODING)) {
                formats.append(' ').append(G729_RTP_PAYLOAD);
                sdp.append(RTPMAP_G729).append(CRLF);
                sdp.append(FMTP_G729).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(ISAC_ENCODING)) {
                formats.append(' ').append(ISAC_RTP_PAYLOAD);
                sdp.append(RTPMAP_ISAC).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(ILBC_ENCODING)) {
                formats.append(' ').append(ILBC_RTP_PAYLOAD);
                sdp.append(RTPMAP_ILBC).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(IPCMWB_ENCODING)) {
                formats.append(' ').append(IPCMWB_RTP_PAYLOAD);
                sdp.append(RTPMAP_IPCMWB).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(TELEPHONE_EVENT_ENCODING)) {
                formats.append(' ').append(TELEPHONE_EVENT_RTP_PAYLOAD);
                sdp.append(RTPMAP_TELEPHONE_EVENT).append(CRLF);
                sdp.append(FMTP_TELEPHONE_EVENT).append(CRLF);
            }
            else if (codec.equalsIgnoreCase(COMFORT_NOISE_ENCODING)) {
            	// Comfort noise is offered at both clock rates, payload 13 for 8000 Hz and payload
            	// 105 for 16000 Hz, so either rate can match the negotiated codec.
            	formats.append(' ').append(COMFORT_NOISE_RTP_PAYLOAD_8K);
            	sdp.append(RTPMAP_COMFORT_NOISE_8K).append(CRLF);
            	
                formats.append(' ').append(COMFORT_NOISE_RTP_PAYLOAD_16K);
            	sdp.append(RTPMAP_COMFORT_NOISE_16K).append(CRLF);
            }
            
        }

        // A negative rtcpPort omits the a=rtcp line.
        if (rtcpPort >= 0)
            sdp.append(RTCP_ATTR).append(rtcpPort).append(CRLF);

        sdp.append(SENDRECV_ATTR).append(CRLF);

        StringBuffer m_line = new StringBuffer();
        m_line.append(MEDIA_FIELD).append(AUDIO).append(' ').append(port).append(' ').append(transport).append(formats)
                .append(CRLF);

        // Append the crypto attribute to the Media descriptions;
		if (cryptoSuite != null && cryptoKeyParams != null) {
			// The crypto line uses tag 1, and it is written right after the m= line and before the
			// rtpmap lines. It is only written when both suite and key parameters are given.
			m_line.append(CRYPTO_ATTR).append(1)
					.append(' ').append(cryptoSuite).append(' ').append(
							cryptoKeyParams);
            if (cryptoSessionParams != null)
                m_line.append(' ').append(cryptoSessionParams);
			m_line.append(CRLF).toString();
        }

        // The final order is the existing session text, then the new m= line with its optional
        // crypto line, then the rtpmap, fmtp, rtcp and direction lines. The caller parses this
        // whole text, which replaces the current content.
        sdp.insert(0, m_line);
        sdp.insert(0, toString());

        return sdp.toString();
    }

    /**
     * Creates and adds an RTP/AVP video media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param encoding
     *            space separated list of video encodings
     * @param fmtpValues
     *            fmtp values, one per encoding
     * @return the added media description
     */
    public String[] addVideoMediaDescription(int port, int rtcpPort, String encoding, String fmtpValues[]) {

        return addVideoMediaDescription(port, rtcpPort, TRANSPORT_RTP_AVP, encoding, fmtpValues, null, null, null);
    }

    /**
     * Creates and adds an RTP/SAVP video media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param encoding
     *            space separated list of video encodings
     * @param fmtpValues
     *            fmtp values, one per encoding
     * @return the added media description
     */
    public String[] addVideoMediaDescription(int port, int rtcpPort, String encoding, String fmtpValues[],
            String cryptoSuite, String cryptoKeyParams, String cryptoSessionParams) {

        return addVideoMediaDescription(port, rtcpPort, TRANSPORT_RTP_SAVP, encoding, fmtpValues, cryptoSuite,
                cryptoKeyParams, cryptoSessionParams);
    }

    /**
     * Creates and adds a video media description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param transport
     *            media transport
     * @param encoding
     *            space separated list of video encodings
     * @param fmtpValues
     *            fmtp values, one per encoding
     * @return the added media description
     */
    public String[] addVideoMediaDescription(int port, int rtcpPort, String transport, String encoding,
            String fmtpValues[], String cryptoSuite, String cryptoKeyParams, String cryptoSessionParams) {

        String descr = createVideoMediaDescription(port, rtcpPort, transport, encoding, fmtpValues, cryptoSuite,
                cryptoKeyParams, cryptoSessionParams);

        parse(descr.getBytes());
        return getMediaDescription(VIDEO, String.valueOf(port), transport, cryptoSuite, cryptoKeyParams);
    }

    /**
     * Returns this session description followed by a new video media
     * description
     * 
     * @param port
     *            RTP port
     * @param rtcpPort
     *            RTCP port, omitted if negative
     * @param transport
     *            media transport
     * @param encoding
     *            space separated list of video encodings
     * @param fmtpValues
     *            fmtp values, one per encoding
     * @return the session description text including the new video media
     */
    public String createVideoMediaDescription(int port, int rtcpPort, String transport, String encoding,
            String[] fmtpValues, String cryptoSuite, String cryptoKeyParams, String cryptoSessionParams) {
        StringBuffer sdp = new StringBuffer();
        StringBuffer formats = new StringBuffer();

        // fmtpValues is indexed by the position of each name in encoding, split on single spaces.
        // It must be at least as long as that split, because a shorter array throws
        // ArrayIndexOutOfBoundsException. A null entry leaves the fmtp line with only a trailing
        // space after the payload number.
        String[] codecs = encoding.split(" ");
        for (int index = 0; index < codecs.length; index++) {
            String codec = codecs[index];
			if (H263_ENCODING.equalsIgnoreCase(codec)) {
				formats.append(' ').append(H263_RTP_PAYLOAD);
				// For video the fmtp line is written before the rtpmap line. This differs from the
				// audio order, and getAttribute still finds it because it searches by prefix.
				sdp.append(FMTP_H263).append(' ').append(
						(fmtpValues[index] != null) ? fmtpValues[index] : "")
						.append(CRLF);
				sdp.append(RTPMAP_H263).append(CRLF);
				
				// RTCP feedback lines for picture loss and TMMBR are added only when an RTCP port
				// is given.
				if (rtcpPort >= 0) {
					// RTCP feedback: picture loss indication and bitrate requests
					sdp.append(RTCP_FB_ATTR)
							.append(H263_RTP_PAYLOAD).append(RTCP_FB_PLI).append(
									CRLF);
					sdp.append(RTCP_FB_ATTR).append(H263_RTP_PAYLOAD).append(
							RTCP_FB_CCM_TMMBR).append(CRLF);
				}
				
			} else if (H264_ENCODING.equalsIgnoreCase(codec)) {
                formats.append(' ').append(H264_RTP_PAYLOAD);
                sdp.append(FMTP_H264).append(' ').append(
						(fmtpValues[index] != null) ? fmtpValues[index] : "")
						.append(CRLF);

                sdp.append(RTPMAP_H264).append(CRLF);

  				if (rtcpPort >= 0) {
  					sdp.append(RTCP_FB_ATTR)
							.append(H264_RTP_PAYLOAD).append(RTCP_FB_PLI).append(
									CRLF);
					sdp.append(RTCP_FB_ATTR).append(H264_RTP_PAYLOAD).append(
							RTCP_FB_CCM_TMMBR).append(CRLF);
  				}

            }
        }

        if (rtcpPort >= 0)
            sdp.append(RTCP_ATTR).append(rtcpPort).append(CRLF);

        sdp.append(SENDRECV_ATTR).append(CRLF);

        StringBuffer m_line = new StringBuffer();
        m_line.append(MEDIA_FIELD).append(VIDEO).append(' ').append(port).append(' ').append(transport).append(formats)
                .append(CRLF);

        // Append the crypto attribute to the Media descriptions;
		if (cryptoSuite != null && cryptoKeyParams != null) {
			m_line.append(CRYPTO_ATTR).append(1)
					.append(' ').append(cryptoSuite).append(' ').append(
							cryptoKeyParams);
            if (cryptoSessionParams != null)
                m_line.append(' ').append(cryptoSessionParams);
			m_line.append(CRLF).toString();
        }

        sdp.insert(0, m_line);
        sdp.insert(0, toString());
        

        return sdp.toString();
    }
    
    /**
     * Removes the media description
     * 
     * @param mediaDescription
     *            a media description
     */
    public void removeMediaDescription(String[] mediaDescription) {
        String media_m = getMediaDescription(mediaDescription);
        int removeRangeBegin = indexOf(media_m);
        // The range runs from the m= line across all entries of the array, minus the connection
        // line that parse appended. For example, an array of m=, a=, a=, c= removes three list
        // lines.
        int removeRangeEnd = removeRangeBegin + mediaDescription.length;
        if (mediaDescription[mediaDescription.length-1].startsWith(CONNECTION_DATA_FIELD))
            removeRangeEnd--;
        
        // removeRange is the protected ArrayList method, which is reachable here because this
        // class extends ArrayList.
        removeRange(removeRangeBegin, removeRangeEnd);
        parse(toString().getBytes());
    }

    public static int getRTPPayload(String encoding) {
    	int payload = -1;
    	if (encoding.equalsIgnoreCase(PCMU_ENCODING))
    		payload = PCMU_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(GSM_ENCODING))
    		payload = GSM_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G723_ENCODING))
    		payload = G723_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(PCMA_ENCODING))
    		payload = PCMA_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G722_ENCODING))
    		payload = G722_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G7221_16_ENCODING) || encoding.equalsIgnoreCase(G7221_16000_ENCODING))
        	payload = G7221_16_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G7221_24_ENCODING) || encoding.equalsIgnoreCase(G7221_24000_ENCODING))
        	payload = G7221_24_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G7221_32_ENCODING) || encoding.equalsIgnoreCase(G7221_32000_ENCODING))
        	payload = G7221_32_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G728_ENCODING))
    		payload = G728_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(G729_ENCODING))
    		payload = G729_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(ISAC_ENCODING))
    		payload = ISAC_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(ILBC_ENCODING))
    		payload = ILBC_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(IPCMWB_ENCODING))
    		payload = IPCMWB_RTP_PAYLOAD;
        else if (encoding.equalsIgnoreCase(TELEPHONE_EVENT_ENCODING))
        	payload = TELEPHONE_EVENT_RTP_PAYLOAD;
    	return payload;
    }
    
    public static String getMediaURI(String address, String port, String[] params) throws UnknownHostException {
        // The address goes through InetAddress.getByName, which may do a name lookup. A null
        // address resolves to the loopback address.
        StringBuffer mediaURI  = new StringBuffer("rtp://").append(InetAddress.getByName(address).getHostAddress()).append(':')
        		.append(port);
        if (params!= null && params.length > 0) {
            mediaURI.append('?');
            // params holds key and value pairs, so its length must be even or params[i+1] throws.
            // Pairs with a null member are skipped.
            for (int i=0; i < params.length; i+=2) {
            	String paramKey = params[i];
            	String paramValue = params[i+1];
            	if (paramKey!= null && paramValue!=null) {
            		mediaURI.append('&').append(paramKey).append('=').append(paramValue);
            	}
            }
        }
        return mediaURI.toString();
    }    

    /**
     * Rebuilds every derived field from scratch: the line list, the grouped media descriptions,
     * origin, session name, session connection data and the bandwidth manager line. Every method
     * that edits the line list calls parse(toString().getBytes()) afterwards so that
     * mediaDescriptions stays in step with the lines. Any new editing method must do the same.
     */
    synchronized void parse(byte[] sdp) {
        clear();

        mediaDescriptions.clear();
        session_connection_data = null;
        origin = null;
        session_name = null;
        session_bandwidth_manager = null;

        // CRLF is used as a set of delimiter characters, not as one sequence. So "\r", "\n" and
        // "\r\n" all end a line, and empty lines are dropped. Methods that insert a line which
        // already ends in CRLF rely on this, because the extra blank line disappears on the next
        // parse.
        StringTokenizer tk = new StringTokenizer(new String(sdp), CRLF);
        if (tk.countTokens() <= 0)
            return;

        // temporary associate media
        ArrayList media = new ArrayList();
        boolean embedded_ct = false;

        while (tk.hasMoreTokens()) {
            String line = tk.nextToken();
            add(line);

            if (line.startsWith(ORIGIN_FIELD)) {
                origin = line;
            }
            else if (line.startsWith(SESSION_NAME_FIELD)) {
                session_name = line;
            }
            else if (line.startsWith(CONNECTION_DATA_FIELD)) {
                // A c= line counts as session scope only while no m= line has been seen. Once a
                // media block is open, the c= line belongs to that block.
                if (media.size() == 0) {
                    session_connection_data = line;
                }
                else {
                    media.add(line);
                    embedded_ct = true;
                }
            }
            else if (line.startsWith("a=" + BWM)) {
                session_bandwidth_manager = line;
            }
            else if (line.startsWith(MEDIA_FIELD)) {
                if (media.size() > 0) {
                    // add currently filled up media
                    if (!embedded_ct) {
                        // Every media array ends with a connection line. It is the embedded one if
                        // the block had one, otherwise the session c= line. The session line is
                        // null when the SDP has none. removeMediaDescription and
                        // setMediaDescriptionDirection subtract this trailing entry when they map
                        // an array back onto the line list.
                        media.add(session_connection_data);
                    }
                    else {
                        embedded_ct = false;
                    }
                    mediaDescriptions.add(media.toArray(new String[media.size()]));
                    media.clear();
                }
                media.add(line);
            }
            else if (line.startsWith("i=") && media.size() > 0) {
                media.add(line);
            }
            else if ((line.startsWith("b=") || line.startsWith("k=") || line.startsWith("a=")) && media.size() > 0) {
                media.add(line);
            }
        }

        // don't forget last media if any
        if (media.size() > 0) {
            if (!embedded_ct) {
                media.add(session_connection_data);
            }
            mediaDescriptions.add(media.toArray(new String[media.size()]));
        }
    }

    /**
     * Returns the session scope connection data (<code>c=</code> line)
     * 
     * @return the session scope connection data
     */
    public String getConnectionData() {
        return session_connection_data;
    }

    /**
     * Returns the stream scope connection data (<code>c=</code> line)
     * 
     * @return the stream scope connection data
     * @todo review , there are cases where the mediaDescription is embbeded
     *       in a new line
     */

    public String getConnectionData(String[] mediaDescription) {
        String mediaConnectionData = null;

		for (int i = 0; i < mediaDescription.length; i++) {
			String line = mediaDescription[i];

			if (line.startsWith(CONNECTION_DATA_FIELD)) {
				mediaConnectionData = line;
				break;
			}
		}

		return mediaConnectionData;
    }

    /**
     * Returns <code>o=</code> line
     * 
     * @return <code>o=</code> line
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Returns <code>a=bwmsessionid</code> line
     * 
     * @return <code>a=bwmsessionid</code> line
     */
    public String getBandwidthManager() {
        return session_bandwidth_manager;
    }

    /**
     * Returns list of media descriptions. Each media description is formated as
     * an array of <code>String</code>.
     * 
     * @return list of media descriptions, each formated as an array of
     *         <code>String</code>
     */
    public ArrayList getMediaDescriptions() {
        return mediaDescriptions;
    }

    /**
     * Returns the <code>m=</code> line within a media description
     * 
     * @param mediaDescription
     *            media description formated as an array of <code>String</code>
     * @return <code>m=</code> line within a media description
     */
    public String getMediaDescription(String[] mediaDescription) {
        String mediaLine = null;

        for (int i = 0; i < mediaDescription.length; i++) {
            String line = mediaDescription[i];

            if (line.startsWith(MEDIA_FIELD)) {
                mediaLine = line;
                break;
            }
        }

        return mediaLine;
    }

    /**
     * Returns a media description with <code>m=</code> line and all lines up
     * to next <code>m=</code> line.
     * 
     * @param inetaddr
     *            InetAddress of media stream
     * @return indicated media description
     */
    public String[] getMediaDescription(InetAddress inetaddr) throws UnknownHostException {
        String media[] = null;
        String hostaddr = inetaddr.getHostAddress();

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            media = (String[]) mediaDescriptions.get(i);
            // Returns null when no description matches. The numeric host address is compared
            // with the address in the media URI.
            String uri = getMediaURI(media);
            if (uri.indexOf(hostaddr) != -1)
                break;
            media = null;
        }

        return media;
    }

    /**
     * Returns a media description with <code>m=</code> line and all lines up
     * to next <code>m=</code> line.
     * 
     * @param mediaType
     *            <code>audio</code> or <code>video</code>
     * @return media description with <code>m=</code> line and all lines up
     *         to next <code>m=</code> line
     */
    public String[] getMediaDescription(String mediaType) {
        String media[] = null;

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String desc[] = (String[]) mediaDescriptions.get(i);
            String type = getMediaDescriptionValue(desc[0], MEDIA_SUBFIELD);
            if (type.equalsIgnoreCase(mediaType)) {
                media = desc;
                break;
            }
        }

        return media;
    }

    /**
     * Returns a media descriptions with <code>m=</code> line and all lines up
     * to next <code>m=</code> line for a given type and transport.
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return media description with <code>m=</code> line and all lines up
     *         to next <code>m=</code> line
     */
    public List<String[]> getMediaDescriptions(String mediaType, String transport) {
        ArrayList<String[]> list = new ArrayList<String[]>();

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String desc[] = (String[]) mediaDescriptions.get(i);
            String mline = desc[0];
            String type = getMediaDescriptionValue(mline, MEDIA_SUBFIELD);
            String trns = getMediaDescriptionValue(mline, TRANSPORT_SUBFIELD);

            if (type.equalsIgnoreCase(mediaType) && trns.equalsIgnoreCase(transport)) {
                list.add(desc);
            }
        }

        return list;
    }

    /**
     * Returns a media description with <code>m=</code> line and all lines up
     * to next <code>m=</code> line for a given type and transport.
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return media description with <code>m=</code> line and all lines up
     *         to next <code>m=</code> line
     */
    public String[] getMediaDescription(String mediaType, String transport) {
        String media[] = null;

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String desc[] = (String[]) mediaDescriptions.get(i);
            String mline = desc[0];
            String type = getMediaDescriptionValue(mline, MEDIA_SUBFIELD);
            String trns = getMediaDescriptionValue(mline, TRANSPORT_SUBFIELD);

            if (type.equalsIgnoreCase(mediaType) && trns.equalsIgnoreCase(transport)) {
                media = desc;
                break;
            }
        }

        return media;
    }

    /**
     * Returns a media description with <code>m=</code> line and all lines up
     * to next <code>m=</code> line for a given type, port, transport and
     * crypto
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return media description with <code>m=</code> line and all lines up
     *         to next <code>m=</code> line
     */
    public String[] getMediaDescription(String mediaType, String port, String transport, String cryptoSuite,
            String cryptoKeyParams) {
        String media[] = null;

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String desc[] = (String[]) mediaDescriptions.get(i);
            String mline = desc[0];
            String type = getMediaDescriptionValue(mline, MEDIA_SUBFIELD);
            String _port = getMediaDescriptionValue(mline, PORT_SUBFIELD);
            String trns = getMediaDescriptionValue(mline, TRANSPORT_SUBFIELD);

            if (type.equalsIgnoreCase(mediaType) && _port.equalsIgnoreCase(port) && trns.equalsIgnoreCase(transport)) {
                if (cryptoSuite != null && cryptoKeyParams != null) {
                    String crypto_line = getAttribute(cryptoSuite, desc);
                    if (crypto_line != null) {
                        String crypto_value = getCryptoAttributeValue(crypto_line, CRYPTO_KEY_PARAMS_SUBFIELD);
						if (crypto_value.contains(cryptoKeyParams)) {
                            media = desc;
                            break;
                        }
                    }
                }
                else {
                    media = desc;
                    break;
                }
            }
        }

        return media;
    }

    /**
     * Returns the media direction
     * 
     * @param mediaDescription
     *            media description
     * @return returns the stream direction; one of
     *         <code>SENDRECV_DIRECTION</code>,
     *         <code>SENDONLY_DIRECTION</code>,
     *         <code>RECVONLY_DIRECTION</code> or
     *         <code>INACTIVE_DIRECTION</code>
     */
    public String getMediaDescriptionDirection(String[] mediaDescription) {
        String direction = SENDRECV_DIRECTION;
        for (int j = 0; j < mediaDescription.length; j++) {
            String p_att = mediaDescription[j];
            if (p_att.startsWith(SENDRECV_ATTR) || p_att.startsWith(RECVONLY_ATTR) || p_att.startsWith(INACTIVE_ATTR)
                    || p_att.startsWith(SENDONLY_ATTR)) {
                direction = p_att.substring(p_att.indexOf("a=") + "a=".length());
                break;
            }
        }
        return direction;
    }

    /**
	 * Returns the media description's crypto attribute parameters One crypto
	 * attribute with an unique tag is expected
	 * 
	 * @param mediaDescription
	 *            media description
	 * @return an array of 3 elements: crypto suite, key params and session
	 *         params, or Null if missing
	 */
	public String[] getCryptoParams(String[] mediaDescription1, String[] mediaDescription) {
		String[] cryptoParams = null;
		for (int i = 0; i < mediaDescription1.length; i++) {
			String crypto_tag = mediaDescription1[i];
			String attribute = getAttribute(crypto_tag, mediaDescription);
			if (attribute != null) {
				cryptoParams = new String[3];
				cryptoParams[0] = getCryptoAttributeValue(attribute,
						CRYPTO_SUITE_SUBFIELD);
				cryptoParams[1] = getCryptoAttributeValue(attribute,
						CRYPTO_KEY_PARAMS_SUBFIELD);
				cryptoParams[2] = getCryptoAttributeValue(attribute,
						CRYPTO_SESSION_PARAMS_SUBFIELD);
				break;
			}
		}
		return cryptoParams;
	}

    /**
     * Returns the attribute line containing a key matching the specified
     * pattern
     * 
     * @param pattern
     *            name of the attribute tag
     * @param mediaDescription
     *            media description
     * @return the attribute line containing a key matching the specified
     *         pattern or null if missing
     */
    public String getAttribute(String pattern, String[] mediaDescription) {
        String attribute_line = null;

        if (pattern != null) {
            for (int i = 0; i < mediaDescription.length; i++) {
                String line = mediaDescription[i];
                if (line.startsWith("a=") && line.indexOf(pattern) != -1) {
                    attribute_line = line;
                    break;
                }
            }
        }

        return attribute_line;
    }

    /**
     * Returns media description represented in an URI fashion; Media
     * description are encoded within the actual URI
     * 
     * @param mediaDescription
     *            media description
     * @return mediaDescription represented in an URI fashion
     * @throws UnknownHostException
     */
    public String getMediaURI(String[] mediaDescription) throws UnknownHostException {
        return getMediaURI(mediaDescription, null);
    }

    /**
     * Returns media description represented in an URI fashion; Media
     * description are encoded within the actual URI
     * 
     * @param mediaDescription
     *            media description
     * @return mediaDescription represented in an URI fashion
     * @throws UnknownHostException
     */
    public String getMediaURI(String[] mediaDescription, String mediaEncoding) throws UnknownHostException {
        String URI = null;
        String address = null;
        String port = null;
        ArrayList params = new ArrayList();
        String payload = null;
        String encoding = mediaEncoding;
        for (int i = 0; i < mediaDescription.length; i++) {
            String line = mediaDescription[i];

            // c line
            if (line.startsWith(CONNECTION_DATA_FIELD)) {
                // The address comes from the last c= line in the array, which is normally the one
                // parse appended. If that entry is null, startsWith throws NullPointerException.
                address = getConnectionDataValue(line, CONNECTION_ADDRESS);
            }
            // m line
            else if (line.startsWith(MEDIA_FIELD)) {
                String media = getMediaDescriptionValue(line, MEDIA_SUBFIELD);

                params.add(MEDIA_URI_PARAM);
                params.add(media);

                if (media.equalsIgnoreCase(AUDIO) || media.equalsIgnoreCase(VIDEO)) {
                    port = getMediaDescriptionValue(line, PORT_SUBFIELD);
                    String transport = getMediaDescriptionValue(line, TRANSPORT_SUBFIELD);
                    params.add(TRANSPORT_URI_PARAM);
                    params.add(transport);
                    String format = getMediaDescriptionValue(line, FMT_LIST_SUBFIELD);

                    // Without a requested encoding, the first payload on the m= line is used. Its
                    // name comes from the media's own rtpmap and otherwise from the static table.
                    // The payload must be numeric for parseInt.
                    if (encoding == null) {
                        payload = getDefaultMediaFormat(format);
                        String rtpMap = getRTPMap(Integer.parseInt(payload), mediaDescription);
                        if (rtpMap == null)
                            rtpMap = getRTPMap(Integer.parseInt(payload));
                        encoding = getEncodingName(rtpMap);
                    }
                    else {
                        // Translate the encoding identifier into a payload
                        payload = getRTPMapPayload(encoding, mediaDescription);
                    }

                    params.add(ENCODING_URI_PARAM);
                    params.add(encoding);
                    params.add(CODEC_URI_PARAM);
                    params.add(payload);
                }
            }
            else if (line.startsWith(RTPMAP_ATTR)) {
                int indexParam = line.indexOf(RTPMAP_ATTR) + RTPMAP_ATTR.length();
                // Any rtpmap containing "CN" is taken as comfort noise and any containing
                // "telephone-event" as DTMF. These checks come before the codec match, so those
                // payloads are never reported as the codec.
                if (line.indexOf("CN") != -1) {
                    String cn = line.substring(indexParam, line.indexOf(' ', indexParam));
                    params.add(CN_URI_PARAM);
                    params.add(cn);
                }
                else if (line.indexOf(TELEPHONE_EVENT_ENCODING) != -1) {
                    String dtmf = line.substring(indexParam, line.indexOf(' ', indexParam));
                    params.add(DTMF_URI_PARAM);
                    params.add(dtmf);
                }
                else if (line.indexOf(RTPMAP_ATTR+payload+" ") != -1) {
					// rtpmap found to the respective codec description
					String fmtp_attr = FMTP_ATTR
							+ line.substring(indexParam, line.indexOf(' ',
									indexParam)) + " ";
					String fmtpAttributeValue = getAttribute(fmtp_attr, mediaDescription);
					if (fmtpAttributeValue != null) {
						// Now check the attribute value to retrive a param
						// map not used by the URI
						fmtpAttributeValue = fmtpAttributeValue.substring(fmtp_attr.length());
						// fmtp parameters are split on ';' and space, and each is cut at its first
						// '=', so values may contain '='. For example,
						// "profile-level-id=42e01f;packetization-mode=1" adds two URI
						// parameters. A name with no value is dropped.
						for (StringTokenizer tk = new StringTokenizer(fmtpAttributeValue, "; "); tk.hasMoreTokens();) {
							String param = tk.nextToken();
							int eq = param.indexOf('=');
							String paramName = (eq > 0) ? param.substring(0, eq) : null;
							String paramValue = (eq > 0) ? param.substring(eq + 1) : null;
							if ((paramName != null) && (paramValue != null)) {
								params.add(paramName);
								params.add(paramValue);
							}
						}
					}
				}
            }
            // process crypto attribute
            else if (line.startsWith(CRYPTO_ATTR)) {
                String crypto_tag = getCryptoAttributeValue(line, CRYPTO_TAG_SUBFIELD);
                params.add(CRYPTOTAG_URI_PARAM);
                params.add(crypto_tag);
                String crypto_suite = getCryptoAttributeValue(line, CRYPTO_SUITE_SUBFIELD);
                params.add(CRYPTOSUITE_URI_PARAM);
                params.add(crypto_suite);
            }
            // process a direction attribute
            else if (line.startsWith(SENDRECV_ATTR) || line.startsWith(RECVONLY_ATTR) || line.startsWith(INACTIVE_ATTR)
                    || line.startsWith(SENDONLY_ATTR)) {
                // is a direction attribute
                String direction = line.substring(line.indexOf("a=") + "a=".length());
                params.add(DIRECTION_URI_PARAM);
                params.add(direction);
            }
            // process rtcp
            else if (line.startsWith(RTCP_ATTR)) {
                // is a RTCP attribute
                String rtcp = line.substring(line.indexOf(RTCP_ATTR) + RTCP_ATTR.length());
                params.add(RTCP_URI_PARAM);
                params.add(rtcp);
            }

        }

        // A media description without a direction attribute is reported as sendrecv, which matches
        // getMediaDescriptionDirection.
        if (!params.contains(DIRECTION_URI_PARAM)) {
            // sendrecv as default direction
            params.add(DIRECTION_URI_PARAM);
            params.add(SENDRECV_DIRECTION);
        }

        URI = getMediaURI(address, port, (String[]) params.toArray(new String[params.size()]));
        return URI;
    }

    /**
     * Returns media description represented in an URI fashion; Media
     * description are encoded within the actual URI
     * 
     * @param inetaddr
     *            InetAddress of media stream
     * @return mediaDescription represented in an URI fashion
     * @throws UnknownHostException
     */
    public String getMediaURI(String inetaddr) throws UnknownHostException {
        String URI = null;

        InetAddress inetaddress = InetAddress.getByName(inetaddr);
        String hostaddr = inetaddress.getHostAddress();
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaLines[] = (String[]) mediaDescriptions.get(i);
            URI = getMediaURI(mediaLines);
            // A match is a substring test on the whole URI, so an address that is a prefix of
            // another, or that appears in a parameter value, also matches.
            if (URI.indexOf(hostaddr) != -1)
                break;
            else
                URI = null;
        }

        return URI;
    }

    /**
     * Returns <code>media</code>, <code>port</code>, <code>transport</code>
     * or <code>fmt_list</code> subfield within <code>m=</code> line
     * 
     * @param arg_line
     *            <code>m=</code> line to examine
     * @param arg_cfield_number
     *            subfield to return
     * @return specified <code>m=</code> subfield
     */
    public String getMediaDescriptionValue(String arg_line, int arg_cfield_number) {
        String value = null;

        // media port transport fmt_list
        StringTokenizer tokens = new StringTokenizer(arg_line);

        // The line must have at least three whitespace-separated tokens, otherwise
        // NoSuchElementException is thrown.
        String media = tokens.nextToken().substring(MEDIA_FIELD.length()); // eat
        // m=
        String port = tokens.nextToken();
        String transport = tokens.nextToken();

        switch (arg_cfield_number) {
        case MEDIA_SUBFIELD:
            value = media;
            break;

        case PORT_SUBFIELD:
            value = port;
            break;

        case TRANSPORT_SUBFIELD:
            value = transport;
            break;

        case FMT_LIST_SUBFIELD:
            // The format list is everything after the first occurrence of the transport text,
            // trimmed. For example, "m=audio 5004 RTP/AVP 0 8 101" gives "0 8 101". It is an empty
            // string when there are no formats.
            value = arg_line.substring(arg_line.indexOf(transport) + transport.length()).trim();
            break;
        default: ;
		}

        return value;
    }

    /**
     * Returns <code>network</code>, <code>address_type</code>, or
     * <code>connection_address</code> subfield within <code>c=</code> line
     * 
     * @param arg_line
     *            <code>c=</code> line to examine
     * @param arg_cfield_number
     *            subfield to return
     * @return specified<code>c=</code> subfield
     */
    public String getConnectionDataValue(String arg_line, int arg_cfield_number) {
        String value = null;
        StringTokenizer tokens = new StringTokenizer(arg_line);

        String network = tokens.nextToken().substring(CONNECTION_DATA_FIELD.length());
        String address = tokens.nextToken();
        String connection = tokens.nextToken();

        switch (arg_cfield_number) {
        case NETWORK_TYPE_SUBFIELD:
            value = network;
            break;

        case ADDRESS_TYPE_SUBFIELD:
            value = address;
            break;

        case CONNECTION_ADDRESS:
            value = connection;
            break;

        default: ;
		}

        return value;
    }

    /**
     * Returns crypto subfields 
	 * 
     * @param arg_line
     *            <code>a=crypto</code> line to examine
     * @param arg_cfield_number
     *            subfield to return
     * @return specified<code>a=crypto</code> subfield if any
     */
    public String getCryptoAttributeValue(String arg_line, int arg_cfield_number) {
        String value = null;
        StringTokenizer tokens = new StringTokenizer(arg_line);

        // Requires at least tag, suite and key parameters. Only the first token after the key
        // parameters is returned as session parameters, and any further tokens are ignored.
        String crypto_tag = tokens.nextToken().substring(CRYPTO_ATTR.length());
        String crypto_suite = tokens.nextToken();
        String crypto_key_params = tokens.nextToken();
        String crypto_session_params = (tokens.hasMoreTokens()) ? tokens.nextToken() : null;

        switch (arg_cfield_number) {
        case CRYPTO_TAG_SUBFIELD:
            value = crypto_tag;
            break;

        case CRYPTO_SUITE_SUBFIELD:
            value = crypto_suite;
            break;

        case CRYPTO_KEY_PARAMS_SUBFIELD:
            value = crypto_key_params;
            break;

        case CRYPTO_SESSION_PARAMS_SUBFIELD:
            value = crypto_session_params;
            break;

        default: ;
		}

        return value;
    }

    /**
     * Returns stream session name
     * 
     * @return stream session name if avaialble, null otherwise
     */
    public synchronized String getSessionName() {
        return (session_name != null) ? session_name
                .substring(SESSION_NAME_FIELD.length()) : null;
    }

    /**
     * Returns origin subfields
     * 
     * @param arg_cfield_number
     *            subfield to return
     * @return specified<code>o=</code> subfield
     */
    public String getOriginValue(int arg_cfield_number) {
        String value = null;

        String origin_value = origin;
        // origin must have been set by parse and must hold six tokens. NETWORK_TYPE_SUBFIELD (0)
        // and ADDRESS_TYPE_SUBFIELD (1) are shared with the c= subfields, and they do not collide
        // with the origin indexes 2 to 5.
        if (origin_value.startsWith(ORIGIN_FIELD))
            origin_value = origin_value.substring(ORIGIN_FIELD.length());

        StringTokenizer tokens = new StringTokenizer(origin_value);

        String username = tokens.nextToken();
        String session_id = tokens.nextToken();
        String session_version = tokens.nextToken();
        String network_type = tokens.nextToken();
        String address_type = tokens.nextToken();
        String connection_address = tokens.nextToken();

        switch (arg_cfield_number) {
        case USERNAME_SUBFIELD:
            value = username;
            break;

        case SESSION_ID_SUBFIELD:
            value = session_id;
            break;

        case VERSION_SUBFIELD:
            value = session_version;
            break;

        case NETWORK_TYPE_SUBFIELD:
            value = network_type;
            break;

        case ADDRESS_TYPE_SUBFIELD:
            value = address_type;
            break;

        case ADDRESS_SUBFIELD:
            value = connection_address;
            break;

        default: ;
		}

        return value;
    }

    /**
     * Sets origin subfields
     * 
     * @param arg_cfield_number
     *            subfield to set
     * @param value
     *            value to set to subfield
     */
    public void setOriginValue(int arg_cfield_number, String value) {
        String origin_value = origin;
        if (origin_value.startsWith(ORIGIN_FIELD))
            origin_value = origin_value.substring(ORIGIN_FIELD.length());

        // Edits the line list in place, without reparsing. The rebuilt o= line goes back to the
        // same index and origin is updated by hand, so the two stay equal for later indexOf calls.
        int index = indexOf(origin);
        remove(index);

        StringTokenizer tokens = new StringTokenizer(origin_value);

        String username = tokens.nextToken();
        String session_id = tokens.nextToken();
        String session_version = tokens.nextToken();
        String network_type = tokens.nextToken();
        String address_type = tokens.nextToken();
        String connection_address = tokens.nextToken();

        switch (arg_cfield_number) {
        case USERNAME_SUBFIELD:
            username = value;
            break;

        case SESSION_ID_SUBFIELD:
            session_id = value;
            break;

        case VERSION_SUBFIELD:
            session_version = value;
            break;

        case NETWORK_TYPE_SUBFIELD:
            network_type = value;
            break;

        case ADDRESS_TYPE_SUBFIELD:
            address_type = value;
            break;

        case ADDRESS_SUBFIELD:
            connection_address = value;
            break;

        default: ;
		}

        // rebuild the o line according to it's subfields
        StringBuffer updatedOrigin = new StringBuffer(ORIGIN_FIELD);
        updatedOrigin.append(username).append(' ');
        updatedOrigin.append(session_id).append(' ');
        updatedOrigin.append(session_version).append(' ');
        updatedOrigin.append(network_type).append(' ');
        updatedOrigin.append(address_type).append(' ');
        updatedOrigin.append(connection_address);

        origin = updatedOrigin.toString();
        add(index, origin);
    }

    /**
     * Increments SDP origin version.
     * 
     * @return new SDP origin version
     */
    public long incrementOriginVersionValue() {
        // The version must be numeric. An origin version of 4660 becomes 4661.
        long _version = getOriginVersion() + 1;
        setOriginValue(VERSION_SUBFIELD, String.valueOf(_version));
        return _version;
    }

    /**
     * Sets the SDP origin session id and version to the given version plus one.
     * 
     * @return new SDP origin version
     */
    public long incrementOriginVersionValue(String session_id, long version) {
        long _version = version + 1;
        // Each setOriginValue call finds the o= line by the current origin value, so the two
        // updates must run in sequence as shown.
        setOriginValue(SESSION_ID_SUBFIELD, session_id);
        setOriginValue(VERSION_SUBFIELD, String.valueOf(_version));
        return _version;
    }

    /**
     * Returns SDP session id
     * 
     * @return SDP session id
     */
    public String getOriginSessionId() {
        return getOriginValue(SESSION_ID_SUBFIELD);
    }

    /**
     * Returns SDP origin version
     * 
     * @return SDP origin version
     */
    public long getOriginVersion() {
        return Long.parseLong(getOriginValue(VERSION_SUBFIELD));
    }

    /**
     * Sets the connection address of the local outgoing connection
     * 
     * @param address
     *            address of the local outgoing connection
     */
    public void setMediaDescriptionsAddress(InetAddress address) {
        String type = NETWORK_ADDRESS_IN_IP4;
        if (address instanceof Inet6Address) {
            type = NETWORK_ADDRESS_IN_IP6;
        }
        // The new line ends in CRLF. The blank line this adds in toString() is dropped by the
        // parse tokenizer.
        String line = new StringBuffer(CONNECTION_DATA_FIELD).append(type).append(' ')
                .append(address.getHostAddress()).append(CRLF).toString();
        // replace line
        for (int i = 0; i < size(); i++)
            if (((String) get(i)).startsWith(CONNECTION_DATA_FIELD)) {
                remove(i);
                add(i, line);
            }
        parse(toString().getBytes());
    }

    /**
     * Sets direction of all media to <code>sendrecv</code>
     */
    public void setMediaDescriptionsActive() {
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            setMediaDescriptionDirection(mediaDescription, SENDRECV_DIRECTION);
        }
    }

    /**
     * Sets direction of all media to <code>inactive</code>
     */
    public void setMediaDescriptionsInactive() {
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            setMediaDescriptionDirection(mediaDescription, INACTIVE_DIRECTION);
        }
    }

    /**
     * Sets media direction to one of <code>sendrecv</code>,
     * <code>recvonly</code>, <code>sendonly</code> and
     * <code>inactive</code>
     * 
     * @param direction
     *            new media direction
     */
    public void setMediaDescriptionDirection(String[] mediaDescription, String direction) {
        String mline = getMediaDescription(mediaDescription);
        int p_index = indexOf(mline);

        boolean directionFound = false;
        int mdBegin = p_index;
        // The scan covers the media block in the list, excluding the connection entry that parse
        // appended to the array.
        int mdEnd = mdBegin + (mediaDescription.length - 1);
        for (int j = mdBegin; j < size(); j++) {
            if (j >= mdEnd)
                break;

            String param = (String) get(j);
            if (param.startsWith(SENDRECV_ATTR) || param.startsWith(RECVONLY_ATTR) || param.startsWith(INACTIVE_ATTR)
                    || param.startsWith(SENDONLY_ATTR)) {
                // found existing direction
                remove(j);
                if (direction != null) {
                    add(j, "a=" + direction);
                    directionFound = true;
                }
                break;
            }
        }

        // Add the direction to the media set
        if (!directionFound) {
            // When the block has no direction attribute, the new one is inserted directly after
            // the m= line.
            add(p_index + 1, "a=" + direction);
        }
        parse(toString().getBytes());
    }

    /**
     * Returns media transport
     * 
     * @param mediaDescription
     *            media description
     * @return media transport
     */
    public String getTransport(String[] mediaDescription) {
        String m_transport = getMediaDescriptionValue(mediaDescription[0], TRANSPORT_SUBFIELD);
        return m_transport;
    }

    /**
     * Whether the session is inactive, i.e. its connection address is
     * <code>0.0.0.0</code> or a session scope <code>a=inactive</code> is found
     * 
     * @return true if the session is inactive, false otherwise
     */
    public boolean isInactive() {
        boolean s_inactive = false;

        if (session_connection_data.indexOf("0.0.0.0") == -1) {
            for (int l = 0; l < size(); l++) {
                String line = (String) get(l);
				if (line.startsWith(INACTIVE_ATTR)) {
                    s_inactive = true;
                    break;
                }
                else if (line.startsWith(MEDIA_FIELD))
                    break;
            }
        }
        else {
            s_inactive = true;
        }

        return s_inactive;
    }

    /**
     * Returns true is media description is secure <br>
     * i.e., transport is <code>RTP/SAVP</code> and a crypto attribute
     * <code>a=crypto</code> is found
     * 
     * @param mediaDescription
     *            media description formated as an array of <code>String</code>
     * @return true is media description is secure, false otherwise
     */
    public boolean isMediaDescriptionSecure(String[] mediaDescription) {
		return (getTransport(mediaDescription).equalsIgnoreCase(TRANSPORT_RTP_SAVP)
				&& getAttribute(CRYPTO_ATTR, mediaDescription) != null)
                ? true
                : false;
    }

    /**
     * Returns true is media description is inactive <br>
     * i.e., if <code>a=inactive</code> if found
     * 
     * @param mediaDescription
     *            media description formated as an array of <code>String</code>
     * @return true is media description is inactive, false otherwise
     */
    public boolean isMediaDescriptionInactive(String[] mediaDescription) {
        boolean inactive = false;
        for (int i = 0; i < mediaDescription.length; i++) {
            String line = mediaDescription[i];
			if (line.startsWith(INACTIVE_ATTR)
					|| (line.startsWith(CONNECTION_DATA_FIELD) && line
                            .indexOf("0.0.0.0") != -1)) {
                inactive = true;
                break;
            }
        }

        return inactive;
    }

    /**
     * Whether this media description is declined by SDP negotiation
     * 
     * @param mediaDescription
     *            the media description
     * @return true if media is declined by negociation, false otherwise
     */
    public boolean isMediaDescriptionDeclined(String[] mediaDescription) {

        boolean declined = false;

        String media = getMediaDescription(mediaDescription);
        String streamport = getMediaDescriptionValue(media, PORT_SUBFIELD);
        // Port "0" exactly means declined. A value such as "00" does not.
        declined = streamport.equals("0");

        return declined;
    }

    /**
     * Pauses/resumes the specified media description
     * 
     * @param enable
     *            if true, pauses the media stream; resumes the media stream
     *            otherwise
     */
    public void pauseMediaDescription(String[] mediaDescription, boolean enable) {
        if (enable)
            setMediaDescriptionDirection(mediaDescription, INACTIVE_DIRECTION);
        else
            setMediaDescriptionDirection(mediaDescription, SENDRECV_DIRECTION);
    }

    /**
     * Pauses/resumes the media descriptions of the given type
     * 
     * @param enable
     *            if true, pauses the media stream; resumes the media stream
     *            otherwise
     */
    public void pauseMediaDescriptions(String mediaType, boolean enable) {
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            String mediaValue = getMediaDescriptionValue(mediaDescription[0], MEDIA_SUBFIELD);
            if (mediaValue.equalsIgnoreCase(mediaType))
                pauseMediaDescription(mediaDescription, enable);
        }
    }

    /**
     * Returns the default media format (<i>ie </i> payload value)
     * 
     * @param fmt_list
     *            media description fmt list
     * @return default media format
     */
    public String getDefaultMediaFormat(String fmt_list) {
        String default_media_format = null;
        StringTokenizer tokens = new StringTokenizer(fmt_list);

        // Get default encoding
        default_media_format = (tokens.countTokens() > 0) ? tokens.nextToken() : fmt_list;
        return default_media_format;
    }

    /**
     * Returns rtpmap lines defined for this session
     * 
     * @return rtpmap lines defined for this session
     */
    public ArrayList getRTPMapAttributes() {
        ArrayList rtpmapAttrs = new ArrayList();
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String[] mediaDescription = (String[]) mediaDescriptions.get(i);
            // TODO Should depend on the type of media
            String mediaFormat = getMediaDescriptionValue(getMediaDescription(mediaDescription),
                    FMT_LIST_SUBFIELD);
            StringTokenizer tokens = new StringTokenizer(mediaFormat);
            if (tokens.countTokens() > 0) {
                while (tokens.hasMoreTokens()) {
                    String payload = tokens.nextToken();
                    String rtpMap = getRTPMap(Integer.parseInt(payload), mediaDescription);
                    if (rtpMap != null)
                        rtpmapAttrs.add(rtpMap.toLowerCase());
                }
            }
            else {
                String rtpMap = getRTPMap(Integer.parseInt(mediaFormat), mediaDescription);
                if (rtpMap != null)
                    rtpmapAttrs.add(rtpMap.toLowerCase());
            }
        }
        return rtpmapAttrs;
    }

    /**
     * Returns rtpmap lines defined for this media
     * 
     * @return rtpmap lines defined for this media
     */
    public ArrayList getRTPMapAttributes(String[] mediaDescription) {
        ArrayList rtpmapAttrs = new ArrayList();
        // TODO Should depend on the type of media
        String mediaFormat = getMediaDescriptionValue(getMediaDescription(mediaDescription),
                FMT_LIST_SUBFIELD);
        StringTokenizer tokens = new StringTokenizer(mediaFormat);
        if (tokens.countTokens() > 0) {
            while (tokens.hasMoreTokens()) {
                String payload = tokens.nextToken();
                String rtpMap = getRTPMap(Integer.parseInt(payload), mediaDescription);
                if (rtpMap != null)
                    rtpmapAttrs.add(rtpMap.toLowerCase());
            }
        }
        else {
            String rtpMap = getRTPMap(Integer.parseInt(mediaFormat), mediaDescription);
            if (rtpMap != null)
                rtpmapAttrs.add(rtpMap.toLowerCase());
        }
        return rtpmapAttrs;
    }

    /**
     * Returns the RTPMap line related to the given payload
     * 
     * @param payload
     *            payload
     * @return RTPMap line related to the given payload
     */
    String getRTPMap(int payload) {
        // Only static payloads and H264 are known here. Any other payload returns null.
        String rtpMap = null;

        switch (payload) {
        case PCMU_RTP_PAYLOAD:
            rtpMap = RTPMAP_PCMU;
            break;

        case GSM_RTP_PAYLOAD:
            rtpMap = RTPMAP_GSM;
            break;

        case G723_RTP_PAYLOAD:
            rtpMap = RTPMAP_G723;
            break;

        case PCMA_RTP_PAYLOAD:
            rtpMap = RTPMAP_PCMA;
            break;

        case G722_RTP_PAYLOAD:
            rtpMap = RTPMAP_G722;
            break;

        case G728_RTP_PAYLOAD:
            rtpMap = RTPMAP_G728;
            break;

        case G729_RTP_PAYLOAD:
            rtpMap = RTPMAP_G729;
            break;
        case H263_RTP_PAYLOAD:
            rtpMap = RTPMAP_H263;
            break;
        case H264_RTP_PAYLOAD:
            rtpMap = RTPMAP_H264;
            break;
        }

        return rtpMap;
    }

    /**
     * Returns the RTPMap line related to the given payload and media
     * 
     * @param payload
     *            payload
     * @return RTPMap line related to the given payload
     */
    String getRTPMap(int payload, String[] mediaDescription) {
        // The rtpmap is found by its payload number followed by a space, so "a=rtpmap:1 " does not
        // match "a=rtpmap:101". The first line that matches wins, and the static table is the
        // fallback.
        String attributeValue = getAttribute(RTPMAP_ATTR + payload + " ", mediaDescription);
        return (attributeValue != null) ? attributeValue : getRTPMap(payload);
    }

    /**
     * Returns the RTPMap line related to the given encoding
     * 
     * @param encoding
     *            encoding related to RTPMap line
     * @return RTPMap line related to given encoding
     */
    String getRTPMap(String encoding, String[] mediaDescription) {
        String rtpMap = null;
        for (int iter = 0; iter < mediaDescription.length && rtpMap == null; iter++) {
            String current = mediaDescription[iter];
            // The name before '/' must equal the encoding, ignoring case, and at least one '/'
            // must follow it. This keeps "G722" from matching "G7221/16000".
            if (current.startsWith(RTPMAP_ATTR) && current.toUpperCase().indexOf(encoding.toUpperCase()) != -1) {
                int _index = current.indexOf(' ');
                String _encoding[] = current.substring(_index + 1).split("/");
                if ((_encoding.length >= 2) && _encoding[0].equalsIgnoreCase(encoding)) {
                    rtpMap = current;
                }
            }
        }
        return rtpMap;
    }

    /**
     * Returns the payload related to the given encoding
     * 
     * @param encoding
     *            encoding related to the audio stream
     * @param mediaDescription
     *            media description
     * @return payload related to the given encoding
     */
    public String getRTPMapPayload(String encoding, String[] mediaDescription) {
        String payload = null;
        int i = 0;
        while (i < mediaDescription.length && payload == null) {
            String attribute = mediaDescription[i];
            // Matching is by substring, so the first rtpmap whose text contains the name wins. The
            // order of rtpmap lines therefore decides between names that contain one another.
            if (attribute.startsWith(RTPMAP_ATTR) && attribute.toLowerCase().indexOf(encoding.toLowerCase()) != -1) {
                int index = attribute.indexOf(RTPMAP_ATTR) + RTPMAP_ATTR.length();
                payload = attribute.substring(index, attribute.indexOf(' ', index));
            }
            i++;
        }

        // If no rtpmap matches the encoding, use the static payload types
        if (payload == null) {
            if (encoding.equalsIgnoreCase(PCMU_ENCODING))
                payload = String.valueOf(PCMU_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(GSM_ENCODING))
                payload = String.valueOf(GSM_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(G723_ENCODING))
                payload = String.valueOf(G723_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(PCMA_ENCODING))
                payload = String.valueOf(PCMA_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(G722_ENCODING))
                payload = String.valueOf(G722_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(G728_ENCODING))
                payload = String.valueOf(G728_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(G729_ENCODING))
                payload = String.valueOf(G729_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(H263_ENCODING))
                payload = String.valueOf(H263_RTP_PAYLOAD);
            else if (encoding.equalsIgnoreCase(H264_ENCODING))
                payload = String.valueOf(H264_RTP_PAYLOAD);
        }
        return payload;
    }

    /**
     * Returns the comfort noise payload matching the clock rate of the given
     * encoding
     */
    public String getCNPayload(String encoding, String[] mediaDescription) {
        String payload = null;
        String encodingRate = null;
        int i = 0;
        while (i < mediaDescription.length && payload == null) {
            String attribute = mediaDescription[i];
            if (attribute.startsWith(RTPMAP_ATTR)) {
                String upperAttributeValue = attribute.toUpperCase();

				// This depends on order. The codec's rtpmap must come before the CN rtpmap,
				// because its clock rate is read first. For example, "a=rtpmap:0 PCMU/8000"
				// followed by "a=rtpmap:13 CN/8000" gives "13".
				if (upperAttributeValue.indexOf(encoding.toUpperCase()) != -1) {
                    String _encoding[] = upperAttributeValue.split("/");
                    if ((_encoding.length >= 2)) {
                        encodingRate = _encoding[1];
                    }
                }
                else if ((encodingRate != null) && (upperAttributeValue.indexOf("CN") != -1)
                        && (upperAttributeValue.indexOf(encodingRate) != -1)) {
                    int from = RTPMAP_ATTR.length();
                    int to = upperAttributeValue.indexOf(' ');
                    payload = upperAttributeValue.substring(from, to);
                }
            }
            i++;
        }

        // If no comfort noise rtpmap was found, fall back to the comfort
        // noise payload for the sampling rate of the encoding
        if (payload == null) {
			// With no matching CN rtpmap, the result is this class's comfort noise payload for
			// 8000 or 16000 Hz. Other encodings return null.
			if (encoding.equalsIgnoreCase(PCMU_ENCODING)
					|| encoding.equalsIgnoreCase(GSM_ENCODING)
					|| encoding.equalsIgnoreCase(G723_ENCODING)
					|| encoding.equalsIgnoreCase(PCMA_ENCODING)
					|| encoding.equalsIgnoreCase(G728_ENCODING)
					|| encoding.equalsIgnoreCase(ILBC_ENCODING))
				payload = String.valueOf(COMFORT_NOISE_RTP_PAYLOAD_8K);
			else if (encoding.equalsIgnoreCase(G722_ENCODING)
					|| encoding.equalsIgnoreCase(ISAC_ENCODING)
					|| encoding.equalsIgnoreCase(IPCMWB_ENCODING))
				payload = String.valueOf(COMFORT_NOISE_RTP_PAYLOAD_16K);
        }

        return payload;
    }

    /**
     * Returns the payload encoding name
     * 
     * @param rtpMap
     *            a RTPMAp line
     * @return the payload encoding name
     */
    public String getEncodingName(String rtpMap) {
        String encoding = null;
        if (rtpMap != null) {
            // Splits on space and '/', and takes the second token. For example, "a=rtpmap:0
            // PCMU/8000" gives "PCMU".
            StringTokenizer tokenizer = new StringTokenizer(rtpMap, " /");
            tokenizer.nextToken();
            encoding = tokenizer.nextToken();
        }
        return encoding;
    }

    /**
     * Returns true if the media type of the media description ends with the
     * given type
     * 
     * @param mediaType
     *            (audio, video, application)
     * @param media
     *            media description formated as an array of <code>String</code>
     * @return true if the media description is of the given type, false otherwise
     */
    public boolean hasMediaType(String mediaType, String[] media) {
        boolean has = false;

        String type = getMediaDescriptionValue(media[0], MEDIA_SUBFIELD);
        // This is a suffix test that ignores case, so "audio" also matches any media type ending
        // in "audio".
        if (type.toLowerCase().endsWith(mediaType.toLowerCase())) {
            has = true;
        }

        return has;
    }

    /**
     * Removes all media descriptions of a given type
     * 
     * @param mediaType
     *            (audio, video, application)
     */
    public void removeMediaType(String mediaType) {
        // The loop works on a copy, because each removal reparses and replaces the contents of
        // mediaDescriptions.
        Object[] medias = mediaDescriptions.toArray();
        for (int i = 0; i < medias.length; i++) {
            String[] media = (String[]) medias[i];
            if (hasMediaType(mediaType, media)) {
                removeMediaDescription(media);
            }
        }
    }

    /**
     * Returns true is media description of a given type is active <br>
     * i.e. <code>a=inactive</code> is not found
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return true is media description is active, false otherwise
     */
    public boolean hasActiveMediaType(String mediaType) {
        boolean has = false;

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            if (hasMediaType(mediaType, mediaDescription)
                    && !isMediaDescriptionInactive(mediaDescription)
                    && !isMediaDescriptionDeclined(mediaDescription)) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * Returns true is media description of a given type is active <br>
     * i.e. <code>a=inactive</code> is not found
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return true is media description is active, false otherwise
     */
	public boolean hasActiveMediaType(String mediaType, String transport,
			String[] crypto_tags) {
        boolean has = false;

        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            String m_line = mediaDescription[0];
            String type = getMediaDescriptionValue(m_line, MEDIA_SUBFIELD);
            String trns = getMediaDescriptionValue(m_line, TRANSPORT_SUBFIELD);
			// crypto_tags is a list of pattern lines. The first one found as an attribute in this
			// media supplies the crypto parameters. With null, crypto is not checked.
			String[] cryptoParams = (crypto_tags != null) ? getCryptoParams(crypto_tags,
					mediaDescription) : null;

			if (type.equalsIgnoreCase(mediaType)
					&& trns.equalsIgnoreCase(transport)
					&& (crypto_tags == null || (crypto_tags != null && cryptoParams != null))
					&& !isMediaDescriptionInactive(mediaDescription)
                    && !isMediaDescriptionDeclined(mediaDescription)) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * Returns true if the session has a media of a given type <br>
     * i.e. <code>m=audio</code>
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return true if a media of the given type is found, false otherwise
     */
    public boolean hasMediaType(String mediaType) {
        boolean has = false;
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            if (hasMediaType(mediaType, mediaDescription)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Returns true if the session has a media of a given type, transport and
     * crypto tags <br>
     * i.e. <code>m=audio</code>
     * 
     * @param mediaType
     *            (audio, video, application)
     * @return true if such a media is found, false otherwise
     */
	public boolean hasMediaType(String mediaType, String transport,
			String[] crypto_tags) {
        boolean has = false;
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            String m_line = mediaDescription[0];
            String type = getMediaDescriptionValue(m_line, MEDIA_SUBFIELD);
            String trns = getMediaDescriptionValue(m_line, TRANSPORT_SUBFIELD);
			String[] cryptoParams = (crypto_tags != null) ? getCryptoParams(crypto_tags,
					mediaDescription) : null;

			if (type.equalsIgnoreCase(mediaType)
					&& trns.equalsIgnoreCase(transport)
					&& (crypto_tags == null || (crypto_tags != null && cryptoParams != null))) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Returns true if this SDP is comparable to the given one <br>
     * i.e. for each media, the media type, transport and formats are identical
     * 
     * @param sd
     *            a given SDP description
     * @return true is SDP is comparable, false otherwise.
     */
	public boolean hasComparableMedia(SessionDescription sd) {
        boolean has = false;
        int found = 0;
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            String mediaDescription[] = (String[]) mediaDescriptions.get(i);
            String m_line = getMediaDescription(mediaDescription);

            String type = getMediaDescriptionValue(m_line, MEDIA_SUBFIELD);
            String trsp = getMediaDescriptionValue(m_line, TRANSPORT_SUBFIELD);
            String fmts = getMediaDescriptionValue(m_line, FMT_LIST_SUBFIELD);
            String[] otherMedia = sd.getMediaDescription(type, trsp);
            if (otherMedia != null) {
                m_line = sd.getMediaDescriptionValue(sd.getMediaDescription(otherMedia),
                        FMT_LIST_SUBFIELD);
                // Each format of this media must appear, as a substring, in the format list of the
                // first other media with the same type and transport. The result is true only when
                // every media here has such a match, and it is also true when there are no media
                // at all.
                StringTokenizer fmtz = new StringTokenizer(fmts);
                int fmtcpt = fmtz.countTokens();
                int cfmt = 0;
                while (fmtz.hasMoreTokens()) {
                    String fmt = fmtz.nextToken();
                    if (m_line.contains(fmt))
                        cfmt++;
                    else
                        break;
                }

                if (cfmt == fmtcpt) {
                    found++;
                }
            }
        }

        if (found == mediaDescriptions.size()) {
            has = true;
        }
        return has;
    }

    /**
     * Sets or replaces the crypto attribute for this SDP description
     * 
     * @param cryptosuite
     * @param keyparams
     * @param crypto_tags
     */
	public void setCryptoAttribute(String cryptosuite, String keyparams,
			String[] crypto_tags) {
        setCryptoAttribute(1, cryptosuite, keyparams, null, crypto_tags);
    }

    /**
     * Sets or replaces the crypto attribute for this SDP description
     * 
     * @param tag
     * @param cryptosuite
     * @param keyparams
     * @param sessionparams
     * @param crypto_tags
     */
	public void setCryptoAttribute(int tag, String cryptosuite, String keyparams,
			String sessionparams, String[] crypto_tags) {
        // crypto_tags is a media description, and its first entry must be the m= line exactly as
        // it appears in the list.
        String m_line = crypto_tags[0];
        int mdBegin = indexOf(m_line);
        int mdEnd = mdBegin + (crypto_tags.length - 1);

        if (getMediaDescriptionValue(m_line, TRANSPORT_SUBFIELD).equalsIgnoreCase(TRANSPORT_RTP_AVP)) {
            // Switches RTP/AVP to RTP/SAVP. The replacement text does not contain "RTP/AVP", so
            // the m= line is not changed twice.
            String updated_m = m_line.replace(TRANSPORT_RTP_AVP, TRANSPORT_RTP_SAVP);
            remove(mdBegin);
            add(mdBegin, updated_m);
        }

        StringBuffer add = new StringBuffer();
		add.append(CRYPTO_ATTR).append(tag).append(' ').append(cryptosuite)
				.append(' ').append(keyparams);
        if (sessionparams != null)
            add.append(' ').append(sessionparams);
        add.append(CRLF);
        String _crypto_attr = add.toString();
		// Only an existing crypto line is replaced, and only the first one in the block. When
		// there is none, only the transport changes.
		if (getAttribute(CRYPTO_ATTR, crypto_tags) != null) {
            for (int i = mdBegin; i < size(); i++) {
                if (i >= mdEnd)
                    break;
                String line = (String) get(i);
				if (line.startsWith(CRYPTO_ATTR)) {
                    remove(i);
                    add(i, _crypto_attr);
                    break;
                }
            }

        }

        parse(toString().getBytes());
    }

	/**
	 * Returns the H264 profile-level-id hex value at a given index
	 * @param mediaDescription
	 * @param index
	 * @return
	 */
	public static int getProfileLevelIdValue(URI mediaDescription, int index) {
		int value = -1;
		
		Map params = getStreamParams(mediaDescription);
		if (params!= null) {
	        String codec = (String) params.get(PROFILE_LEVEL_ID);
	    	if (codec!= null) {
	    		switch (index) {
		    		case PROFILE_LEVEL_ID_PROFILE_IDC_SUBFIELD:
		    	        // profile-level-id is six hex digits taken in pairs. For example, "42e01f"
		    	        // gives profile_idc 0x42 = 66, the constraint byte 0xe0 = 224 and
		    	        // level_idc 0x1f = 31. Any other index returns -1.
		    	        value = Integer.parseInt(codec.substring(0,2),16);
		    			break;
		    		case PROFILE_LEVEL_ID_PROFILE_IOP_SUBFIELD:
		    	        value = Integer.parseInt(codec.substring(2,4),16);
		    			break;
		    		case PROFILE_LEVEL_ID_LEVEL_IDC_SUBFIELD:
		    	        value = Integer.parseInt(codec.substring(4),16);
		    			break;
		    	} 
	    	}
			
		}
		return value;
	}
	
	/**
	 * Returns the H264 packetization-mode value
	 * @param mediaDescription
	 * @return
	 */
	public static int getPacketizationMode(URI mediaDescription) {
		// Packetization mode defaults to 0 when the URI does not carry it.
		int pmode = 0;
		
		Map params = getStreamParams(mediaDescription);
		if (params!= null) {
	        String mode = (String) params.get(PACKETIZATION_MODE);
	    	if (mode!= null) {
	    		pmode = Integer.parseInt(mode);
	    	}
    	} 
		return pmode;
	}
	
	
	/**
	 * Returns the H264 sprop-parameter-sets Base64 String
	 * @param mediaDescription
	 * @return
	 */
	public static String getSpropParameterSets(URI mediaDescription) {
		String parameterSets = null;
		
		Map params = getStreamParams(mediaDescription);
		if (params!= null) {
			parameterSets = (String) params.get(SPROP_PARAMETER_SETS);
    	} 
		return parameterSets;
	}
	
    @Override
    public String toString() {
        // Each line is followed by CRLF, so the text round-trips through parse.
        StringBuffer descriptions = new StringBuffer();
        Object[] a = this.toArray();
        for (int i = 0; i < a.length; i++) {
            descriptions.append(a[i]);
            descriptions.append(CRLF);
        }
        return descriptions.toString();
    }

}
