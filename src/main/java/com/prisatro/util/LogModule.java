/*
 * Defines the integer module tokens that Log's d/e/i/v/w overloads and native log calls take as
 * moduleId. The values run from 0 to 234, one apart, so no two names share a value. Log extends
 * this class, so every token can be read through either class name. The value passed in reaches
 * the native logger unchanged. On the Android system log path it shows up only as a number after
 * "moduleId:", and this table is where that number gets matched back to a name.
 */
package com.prisatro.util;

/**
 * Holds only constants; any token added here is inherited by Log without further changes there.
 */
public class LogModule {
    /**
     * Numbering starts at 0 and goes up by exactly one per constant. Changing an existing value
     * changes what is sent to the native logger and printed in system log lines for that module,
     * so new tokens should take a new value rather than shift old ones.
     */
    public static final int testing = 0;
    public static final int testing_notice = 1;
    public static final int test = 2;
    public static final int testing_client = 3;
    /**
     * From here to 26 the names start with an uppercase letter; the four entries above them are
     * not in name order.
     */
    public static final int AudioProcessor = 4;
    public static final int AudioUnitWrapper = 5;
    public static final int BufferChain = 6;
    public static final int FrameAllocator = 7;
    public static final int FramePresenter = 8;
    public static final int H264Decoder = 9;
    public static final int H264Encoder = 10;
    public static final int HandleTable = 11;
    public static final int JitterBuffer = 12;
    public static final int LowBandwidthTrigger = 13;
    public static final int PacketDrop = 14;
    public static final int RTPDepacketizer = 15;
    public static final int RTPPacket = 16;
    public static final int RTPPacketizer = 17;
    public static final int RTSPServer = 18;
    public static final int Renderer = 19;
    public static final int ScreenManager = 20;
    public static final int VideoBitRate = 21;
    public static final int VideoCapture = 22;
    public static final int VideoCaptureData = 23;
    public static final int VideoPlayPipeline = 24;
    public static final int VideoPresenter = 25;
    public static final int VideoRateController = 26;
    /**
     * From 27 onward the names are mostly in lowercase alphabetical order, which helps when
     * searching, but several entries further down break that order.
     */
    public static final int acapture = 27;
    public static final int acme = 28;
    public static final int advertisement = 29;
    public static final int aec_controller = 30;
    public static final int android = 31;
    public static final int android_jni = 32;
    public static final int aplay = 33;
    public static final int app_state = 34;
    public static final int appengine = 35;
    public static final int aroute = 36;
    public static final int assets = 37;
    public static final int atm = 38;
    public static final int audioAECAlignedInputFarEndDump = 39;
    public static final int audioAECAlignedInputNearEndDump = 40;
    public static final int audioAECInputFarEndDump = 41;
    public static final int audioAECInputNearEndDump = 42;
    public static final int audioAECOutputDump = 43;
    public static final int audioAGCOutputDump = 44;
    public static final int audioDecoderOutputDump = 45;
    public static final int audioHPFInputDump = 46;
    public static final int audioHPFOutputDump = 47;
    public static final int audioNSOutputDump = 48;
    public static final int audioRcvPipelineOut = 49;
    public static final int audioTxPipelineIn = 50;
    public static final int audio_engine = 51;
    public static final int audio_pipeline = 52;
    public static final int audio_play = 53;
    public static final int audio_rec = 54;
    public static final int audio_track = 55;
    public static final int audiomode = 56;
    public static final int auth_http = 57;
    public static final int auth_token = 58;
    public static final int automator = 59;
    public static final int avi = 60;
    public static final int avplay = 61;
    public static final int avrec = 62;
    public static final int bi_events_logging = 63;
    public static final int cafe = 64;
    public static final int call_state = 65;
    public static final int camera_mgr = 66;
    public static final int channels = 67;
    public static final int circ = 68;
    public static final int connectivity = 69;
    public static final int contacts = 70;
    public static final int cpu_ctrl = 71;
    public static final int crypto = 72;
    public static final int d3d = 73;
    public static final int demuxer = 74;
    public static final int dispatcher_thread = 75;
    public static final int dns_resolver = 76;
    public static final int driver = 77;
    public static final int dynamic_cfg = 78;
    public static final int engine_capture = 79;
    public static final int engine_render = 80;
    public static final int externalapp_info = 81;
    public static final int facade = 82;
    public static final int fb = 83;
    public static final int file_transfer = 84;
    public static final int force_idr = 85;
    public static final int game = 86;
    public static final int game_invite = 87;
    public static final int game_service = 88;
    public static final int global_config = 89;
    public static final int h264InDump = 90;
    public static final int h264OutDump = 91;
    public static final int h264_capture = 92;
    public static final int h264_renderer = 93;
    public static final int http = 94;
    public static final int http_details = 95;
    public static final int http_mock = 96;
    public static final int http_request_test = 97;
    public static final int http_stats_collector = 98;
    public static final int httpme = 99;
    public static final int init = 100;
    public static final int instrument = 101;
    public static final int instrument_abort = 102;
    public static final int ios_run_loop_observer = 103;
    public static final int ipc_comm = 104;
    public static final int iphone = 105;
    public static final int jingle = 106;
    public static final int local_storage = 107;
    public static final int logA = 108;
    public static final int logB = 109;
    public static final int logInternal = 110;
    public static final int log_reporter = 111;
    public static final int lua = 112;
    public static final int lua_gl = 113;
    public static final int lua_script = 114;
    public static final int media_cache = 115;
    public static final int messaging = 116;
    public static final int moai = 117;
    public static final int mp4_demuxer = 118;
    public static final int mp4_muxer = 119;
    public static final int muxer = 120;
    public static final int native_thread_priority = 121;
    public static final int nativecalllog = 122;
    public static final int network = 123;
    public static final int p2p = 124;
    public static final int performance = 125;
    public static final int performance_ui = 126;
    public static final int phone_formatter = 127;
    public static final int pipeline = 128;
    public static final int pj = 129;
    public static final int player_info = 130;
    public static final int player_mini_profile = 131;
    public static final int postcall = 132;
    public static final int pr = 133;
    public static final int product = 134;
    public static final int profile_encoder = 135;
    public static final int profile_packetizer = 136;
    public static final int profile_rotation = 137;
    public static final int property_tree = 138;
    public static final int protobuf = 139;
    public static final int python_bindings = 140;
    public static final int python_client = 141;
    public static final int python_system = 142;
    public static final int qosctrl = 143;
    public static final int recommend = 144;
    public static final int rtp2h264 = 145;
    public static final int rtp2tiff = 146;
    public static final int rtpplay = 147;
    public static final int s1 = 148;
    public static final int scream = 149;
    public static final int sdk_adobe = 150;
    public static final int sdk_feed = 151;
    public static final int sdk_gifting = 152;
    public static final int sdk_http_cmd = 153;
    public static final int sdk_impl = 154;
    public static final int sdk_logger = 155;
    public static final int sdk_message_send = 156;
    public static final int sdk_op = 157;
    public static final int sdk_session = 158;
    public static final int sdk_support = 159;
    public static final int sdk_support_sm = 160;
    public static final int sdk_testing_client = 161;
    public static final int sdk_token_fetcher = 162;
    public static final int sdk_upload = 163;
    public static final int server_owned_config = 164;
    public static final int server_owned_impl_selector = 165;
    /**
     * This value and the next come after the server_owned entries instead of with the other sdk_
     * names, so a token cannot be located reliably by expecting it in sorted position.
     */
    public static final int sdk_stats_collector = 166;
    public static final int sdk_dispatcher_thread = 167;
    public static final int sns = 168;
    public static final int soundeff = 169;
    public static final int spotify = 170;
    public static final int state_machine = 171;
    public static final int stats = 172;
    public static final int stats_collector = 173;
    public static final int stopwatch = 174;
    public static final int store = 175;
    public static final int stress_test = 176;
    public static final int swift_call_state = 177;
    public static final int swift_client = 178;
    public static final int swift_common = 179;
    public static final int swift_ctrl_packet = 180;
    public static final int swift_data_packet = 181;
    public static final int swift_server = 182;
    public static final int swift_server_list_mgr = 183;
    public static final int swift_server_locator = 184;
    public static final int swift_server_locator_network = 185;
    public static final int swift_server_routing_table = 186;
    public static final int swift_state_machine = 187;
    /**
     * The String-tag overloads in Log always log under this token (188), so messages from those
     * overloads show "moduleId: 188" on the system log.
     */
    public static final int tango_client = 188;
    public static final int tango_media_state = 189;
    public static final int tango_push = 190;
    public static final int tango_testing_client = 191;
    public static final int tc = 192;
    public static final int telephony = 193;
    public static final int thread_pool = 194;
    public static final int thread_post = 195;
    public static final int thread_prio = 196;
    public static final int thread_priority = 197;
    public static final int tiff = 198;
    public static final int tngaccessor = 199;
    public static final int tngdump = 200;
    public static final int tngparser = 201;
    public static final int transcoder = 202;
    public static final int trigger_crash = 203;
    public static final int two_way_view = 204;
    public static final int udp_sender = 205;
    public static final int ui_state = 206;
    public static final int ui_thread_dispatcher = 207;
    public static final int unity_jni = 208;
    public static final int util = 209;
    public static final int vcapture = 210;
    public static final int vgood = 211;
    public static final int video_pipeline = 212;
    public static final int video_pipeline_capture = 213;
    public static final int video_pipeline_render = 214;
    public static final int video_playback = 215;
    public static final int video_ringback = 216;
    public static final int video_track = 217;
    public static final int videophone = 218;
    public static final int videoprep = 219;
    public static final int vmail = 220;
    public static final int voip_background = 221;
    public static final int voip_socket = 222;
    public static final int vplay = 223;
    public static final int webRTC = 224;
    public static final int webrtcApmDebugRecording = 225;
    public static final int webrtcRtpDump = 226;
    public static final int welcome = 227;
    public static final int widget = 228;
    public static final int win_engine = 229;
    public static final int win_msg = 230;
    public static final int win_phone = 231;
    public static final int win_ui = 232;
    public static final int xmitter = 233;
    /**
     * This is the highest value and sits after xmitter out of name order; the next unused value is
     * 235.
     */
    public static final int membership = 234;
}
