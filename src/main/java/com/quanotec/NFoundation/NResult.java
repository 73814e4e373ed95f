/*
 * Defines the shared integer result codes as public static final int constants, grouped by name
 * prefix and by numeric band, with OK as zero and every other constant negative. The class has no
 * methods and no instance state; callers compare a returned int against these names with == or in
 * a switch. Each value is a compile-time constant, so the compiler copies it into every class that
 * reads it, and a changed value only takes effect in code recompiled against this class. No two
 * constants here share a value, so each code maps back to one name.
 */
package com.quanotec.NFoundation;

public class NResult {
    /**
     * Zero is the only non-negative value in this class, so a test such as result < 0 is true for
     * every other name here, including RFBClient_AuthContinue, RDP_LogonWarning and the WebSocket
     * frame codes; tell those apart by exact comparison.
     */
    public static final int OK              =       0;
    /**
     * The generic codes fill -1 to -16 without gaps but are not declared in numeric order:
     * InvalidArgs (-5) and ImportFailed (-11) appear in the block below, so check both blocks
     * before choosing a new value.
     */
    public static final int Fail            =      -1;
    public static final int Timeout         =      -2;
    public static final int Cancelled       =      -3;
    public static final int Overflow        =      -4;
    /**
     * Terminate sits at -50, outside the -1 to -16 run used by its neighbours; -5 is held by
     * InvalidArgs further down.
     */
    public static final int Terminate       =     -50;
    public static final int Incomplete      =      -6;
    public static final int NotImpl         =      -7;
    public static final int NoPermission    =      -8;
    public static final int NotFound        =      -9;
    public static final int InsufficientData=     -10;

    /**
     * This block continues the generic codes in mixed order (-5, -14, -12, -13, -11, -15, -16),
     * then Buffer_Full, EOF and NotReady, which take values in the -100s where the socket codes
     * live.
     */
    public static final int InvalidArgs     =      -5;
    public static final int BadHandle       =     -14;
    public static final int Corrupted       =     -12;
    public static final int AuthRestriction =     -13;
    public static final int ImportFailed    =     -11;
    public static final int SharingViolation=     -15;
    /**
     * Buffer_Full (-110) lies between Socket_BrokenPipe (-109) and Socket_NetworkIsDown (-111), so
     * a range test over -100 to -114 for socket codes also matches it.
     */
    public static final int Buffer_Full     =    -110;
    public static final int WrongPassword   =     -16;
    /**
     * EOF takes -103, a slot inside the socket band between Socket_Empty (-102) and
     * Socket_ConnectionRefused (-104).
     */
    public static final int EOF             =    -103;
    /**
     * NotReady (-120) is below every socket code and above ZLibError (-130).
     */
    public static final int NotReady        =    -120;

    /**
     * The socket codes fill -100 to -114 except -103 and -110, which EOF and Buffer_Full hold, and
     * they are declared in no numeric order. For example, the first value below the band, -115, is
     * not used by any constant here.
     */
    public static final int Socket_Empty                    =    -102;
    public static final int Socket_InProgress               =    -101;
    public static final int Socket_HostIsDown               =    -107;
    public static final int Socket_NotConnected             =    -108;
    public static final int Socket_HostUnreachable          =    -105;
    public static final int Socket_ConnectionRefused        =    -104;
    public static final int Socket_AddressInUse             =    -100;
    public static final int Socket_ConnectionResetByPeer    =    -106;
    public static final int Socket_BrokenPipe               =    -109;
    public static final int Socket_NetworkIsDown            =    -111;
    public static final int Socket_NetworkIsUnreachable     =    -112;
    public static final int Socket_AddrNotAvail             =    -113;
    public static final int Socket_OperationNotSupported    =    -114;

    /**
     * File codes occupy -500 to -510 in declaration order, so the next unused value after
     * File_BadName is -511.
     */
    public static final int File_IOError                    =    -500;
    public static final int File_AccessDenied               =    -501;
    public static final int File_Busy                       =    -502;
    public static final int File_Exists                     =    -503;
    public static final int File_ReadOnlyFS                 =    -504;
    public static final int File_InsufficientPermissions    =    -505;
    public static final int File_NoEntry                    =    -506;
    public static final int File_QuotaExceeded              =    -507;
    public static final int File_TooBig                     =    -508;
    public static final int File_NoFreeSpace                =    -509;
    public static final int File_BadName                    =    -510;

    /**
     * Service codes -550 to -553 sit between the file and HTTP bands without overlapping either.
     */
    public static final int Service_Exists                  =    -550;
    public static final int Service_MarkedForDelete         =    -551;
    public static final int Service_DoesNotExist            =    -552;
    public static final int Service_AlreadyRunning          =    -553;

    /**
     * HTTP codes run contiguously from -600 to -605.
     */
    public static final int HTTP_Fail                       =    -600;
    public static final int HTTP_ServerError                =    -601;
    public static final int HTTP_RequestURITooLong          =    -602;
    public static final int HTTP_BadRequest                 =    -603;
    public static final int HTTP_Unauthorized               =    -604;
    public static final int HTTP_NoInternetConnection       =    -605;

    /**
     * Proxy codes run contiguously from -700 to -702.
     */
    public static final int Proxy_Error                     =    -700;
    public static final int Proxy_AuthFail                  =    -701;
    public static final int Proxy_NoValidAuth               =    -702;

    /**
     * Framebuffer codes take -1000 to -1003, below every code from zero down to -702.
     */
    public static final int Framebuffer_UnsupportedColorDepth        =             -1000;
    public static final int Framebuffer_InvalidMessageFormat         =             -1001;
    public static final int Framebuffer_DecoderInternalError         =             -1002;
    public static final int Framebuffer_InvalidUpdatingRegion        =             -1003;

    /**
     * Connection-stage codes use -1500 to -1504, apart from the protocol and authentication codes
     * of the same prefix that start at -2000.
     */
    public static final int RFBClient_AddressResolveError     =    -1500;
    public static final int RFBClient_ConnectionTimeoutError  =    -1501;
    public static final int RFBClient_ConnectionError         =    -1502;
    public static final int RFBClient_ConnectingToItself      =    -1503;
    public static final int RFBClient_InReconnect             =    -1504;

    /**
     * This band runs -2000 to -2010 with no constant at -2005; the authentication outcomes restart
     * at -2050 and run to -2062, and RFBClient_ReconnectFailed stands alone at -2070. A value of
     * -2055, for example, falls in the -2050 to -2062 part and matches
     * RFBClient_AuthAMTAuditLogFailure.
     */
    public static final int RFBClient_ProtocolVersionStringInvalid       =      -2000;
    public static final int RFBClient_ProtocolVersionUnsupported         =      -2001;
    public static final int RFBClient_ManagementApplicationIsOpen        =      -2002;
    public static final int RFBClient_ExtendedSecurityError              =      -2003;
    public static final int RFBClient_OnlyInFullVersion                  =      -2004;
    public static final int RFBClient_ConnectionClosedByRemoteUser       =      -2006;
    public static final int RFBClient_InvalidServerData                  =      -2007;
    public static final int RFBClient_BadSignature                       =      -2008;
    public static final int RFBClient_NoSupportedConnections             =      -2009;
    public static final int RFBClient_AuthRequired                       =      -2010;
    public static final int RFBClient_AuthFailed                         =      -2050;
    public static final int RFBClient_AuthTooMany                        =      -2051;
    public static final int RFBClient_AuthWrongAuthType                  =      -2052;
    public static final int RFBClient_AuthAppleAskDenied                 =      -2053;
    public static final int RFBClient_AuthAppleConnectItself             =      -2054;
    /**
     * These three names share wording with AMTAuthAuditLogFailure, AMTAuthClientBusy and
     * AMTAuthUnsupported further down, but the values differ (-2055 against -2201, and so on), so
     * a check against one name never matches the other.
     */
    public static final int RFBClient_AuthAMTAuditLogFailure             =      -2055;
    public static final int RFBClient_AuthAMTClientBusy                  =      -2056;
    public static final int RFBClient_AuthAMTUnsupported                 =      -2057;
    /**
     * RFBClient_AuthContinue is negative like the failures around it, so a test that treats any
     * negative result as an error also catches it unless this value is compared first.
     */
    public static final int RFBClient_AuthContinue                       =      -2058;
    public static final int RFBClient_AuthUnsupportedVeNCryptVersion     =      -2059;
    public static final int RFBClient_AuthUnsupportedVeNCryptAuthScheme  =      -2060;
    public static final int RFBClient_CommonCredentialMismatch           =      -2061;
    public static final int RFBClient_CommonCredential_AuthFailed        =      -2062;
    public static final int RFBClient_ReconnectFailed                    =      -2070;

    /**
     * SSH codes use -2105 to -2115, between the RFB client bands and the AMT band at -2200.
     */
    public static final int SSHFail                         =     -2105;
    public static final int SSHNegotiationFail              =     -2106;
    public static final int SSHPublicKeyUnverified          =     -2107;
    public static final int SSHAuthenticationFailed         =     -2108;
    public static final int SSHPasswordExpired              =     -2109;
    public static final int SSHUnsupportedAuthScheme        =     -2110;
    public static final int SSHFileNotFound                 =     -2111;
    public static final int SSHChannelFail                  =     -2112;
    public static final int SSHChannelRequestDenied         =     -2113;
    public static final int SSHKEXFail                      =     -2114;
    public static final int SSHNoPrivateKey                 =     -2115;

    /**
     * SSL codes use -12000 to -12004, below the RXP band and above the location codes at -13000.
     */
    public static final int SSLFail                   =       -12000;
    public static final int SSLInvalidCertificateChain=       -12001;
    public static final int SSLInvalidCommonName      =       -12002;
    public static final int SSLZeroDepthSelfSigned    =       -12003;
    public static final int SSLInvalidAltName         =       -12004;

    /**
     * These are declared here but take -130 and -131, next to NotReady (-120) and the WebSocket
     * codes (-150, -151), not next to the SSL band above them in the file.
     */
    public static final int ZLibBufError                           = -131;
    public static final int ZLibError                              = -130;

    /**
     * RDP session and logon codes run contiguously from -3000 to -3026; the gateway codes declared
     * later take -3030 to -3036, which leaves -3027 to -3029 unused between them.
     */
    public static final int RDPNeedReconnect                       = -3000;
    public static final int RDPInitiatedDisconnect                 = -3001;
    public static final int RDPInitiatedLogOff                     = -3002;
    public static final int RDPIdleTimeout                         = -3003;
    public static final int RDPLogonTimeout                        = -3004;
    public static final int RDPDisconnectedByOtherConnection       = -3005;
    public static final int RDPServerDeniedConnection              = -3006;
    public static final int RDPServerInsufficientPrivileges        = -3007;
    public static final int RDPServerFreshCredentialsRequired      = -3008;
    public static final int RDPInitiatedDisconnectByUser           = -3009;
    public static final int RDPLogoffByUser                        = -3010;
    public static final int RDPLicensingFailed                     = -3011;
    public static final int RDP_Auth_PasswordMustChange            = -3012;
    public static final int RDP_TLSConnectError                    = -3013;
    public static final int RDP_Auth_NoLogonServers                = -3014;
    public static final int RDP_LogonFailedBadPassword             = -3015;
    public static final int RDP_LogonFailedUpdatePassword          = -3016;
    public static final int RDP_LogonFailedOther                   = -3017;
    /**
     * RDP_LogonWarning and the RDP_LogonMsg codes after it are negative too, so they fall under
     * any result < 0 test along with the logon failures.
     */
    public static final int RDP_LogonWarning                       = -3018;
    public static final int RDP_LogonMsgBumpOptions                = -3019;
    public static final int RDP_LogonMsgSessionContinue            = -3020;
    public static final int RDP_LogonMsgSessionTerminate           = -3021;
    public static final int RDP_LogonMsgNoPermission               = -3022;
    public static final int RDP_LogonMsgDisconnectRefused          = -3023;
    public static final int RDP_LogonMsgReconnectOptions           = -3024;
    public static final int RDP_LogonGenericError                  = -3025;
    public static final int RDP_LogonFailure                       = -3026;

    /**
     * Rail codes use -3100 and -3102 to -3104; no constant holds -3101.
     */
    public static final int RDPRailNotInAllowList                  = -3100;
    public static final int RDPRailFileNotFound                    = -3102;
    public static final int RDPRailSessionLocked                   = -3103;
    public static final int RDPRailFail                            = -3104;

    /**
     * Although declared after the rail block, the gateway codes -3030 to -3036 fall numerically
     * between the RDP logon codes and the rail codes.
     */
    public static final int RDPGateway_ConnectError                  = -3030;
    public static final int RDPGateway_AuthenticationFailed          = -3031;
    public static final int RDPGateway_RAPAccessDenied               = -3032;
    public static final int RDPGateway_NAPAccessDenied               = -3033;
    public static final int RDPGateway_RPCError                      = -3034;
    public static final int RDPGateway_TSConnectFailed               = -3035;
    public static final int RDPGateway_TSInternalError               = -3036;

    /**
     * These codes take -3200 to -3210, with no constant at -3205.
     */
    public static final int MSRDP_NoComponent                      = -3200;
    public static final int MSRDP_OldComponent                     = -3201;
    public static final int MSRDP_NLARequired                      = -3202;
    public static final int MSRDP_ExtendedError                    = -3203;
    public static final int MSRDP_FatalError                       = -3204;
    public static final int MSRDP_AccountDisabled                  = -3206;
    public static final int MSRDP_AccountLocked                    = -3207;
    public static final int MSRDP_AccountRestriction               = -3208;
    public static final int MSRDP_PasswordExpired                  = -3209;
    public static final int MSRDP_PasswordMustChange               = -3210;

    /**
     * RXP codes cover -10100 to -10144 apart from -10105; RXP_WrongAuthMethod (-10107) is declared
     * before RXP_ServerError (-10106), so declaration order is not numeric order here.
     */
    public static final int RXP_RelayStartFail                   = -10100;
    public static final int RXP_ChannelError                     = -10101;
    public static final int RXP_NoPermission                     = -10102;
    public static final int RXP_UnexpectedMessage                = -10103;
    public static final int RXP_BrokenMessage                    = -10104;
    public static final int RXP_WrongAuthMethod                  = -10107;
    public static final int RXP_ServerError                      = -10106;
    public static final int RXP_GracefulClose                    = -10108;
    public static final int RXP_AskAuthTimeout                   = -10109;
    public static final int RXP_VideoEncoderFail                 = -10110;
    public static final int RXP_VideoDecoderFail                 = -10111;
    public static final int RXP_VideoDecoderInvalidSession       = -10112;
    public static final int RXP_SoundNoDriver                    = -10113;
    public static final int RXP_SoundDefaultDeviceSetupFail      = -10114;
    public static final int RXP_NVSOpenCLFail                    = -10115;
    public static final int RXP_VideoInFail                      = -10116;
    public static final int RXP_AgentTooOld                      = -10117;
    public static final int RXP_SessionChange                    = -10118;
    public static final int RXP_NoConsoleSession                 = -10119;
    public static final int RXP_VideoDecoderNotFound             = -10120;
    public static final int RXP_ConsoleLocked                    = -10121;
    public static final int RXP_NoAuthTypes                      = -10122;
    public static final int RXP_SoundReinit                      = -10123;
    public static final int RXP_FTRequestDenied                  = -10124;
    public static final int RXP_DisplayIsCaptured                = -10125;
    public static final int RXP_RecordedReconnect                = -10126;
    public static final int RXP_IncompatibleVersion              = -10127;
    public static final int RXP_SessionFinished                  = -10128;
    public static final int RXP_TimeBan                          = -10129;
    public static final int RXP_NoMediaFoundation                = -10130;
    public static final int RXP_NoUserSession                    = -10131;
    public static final int RXP_FailedToCreateSession            = -10132;
    public static final int RXP_DisplayStreamNoPermission        = -10133;
    public static final int RXP_SessionExpired                   = -10134;
    public static final int RXP_UserInitiatedDisconnect          = -10135;
    public static final int RXP_NoProxy                          = -10136;
    public static final int RXP_NoXOrWayland                     = -10137;
    public static final int RXP_SessionLimitReached              = -10138;
    public static final int RXP_BadDisplayInfo                   = -10139;
    public static final int RXP_WaylandInLogon                   = -10140;
    public static final int RXP_ForceReconnect                   = -10141;
    public static final int RXP_LogonServerUnavalable            = -10142;
    public static final int RXP_BadPlaybackInfo                  = -10143;
    public static final int RXP_RecordingIsEmpty                 = -10144;

    /**
     * RXA codes -15000 and -15001 are below the location band at -13000 and above
     * GS_LongpollTimeout (-30000).
     */
    public static final int RXA_NoGuiSession                     = -15000;
    public static final int RXA_TaskAlreadyStarted               = -15001;

    /**
     * AMT codes use -2200 to -2203, directly below the SSH band.
     */
    public static final int AMTAuthFailed                           = -2200;
    public static final int AMTAuthAuditLogFailure                  = -2201;
    public static final int AMTAuthClientBusy                       = -2202;
    public static final int AMTAuthUnsupported                      = -2203;

    /**
     * The frame codes are -151 and -150, just below ZLibBufError (-131); both are negative, so a
     * caller telling a frame type apart from an error must compare exact values.
     */
    public static final int WebSocket_TextFrame                     = -151;
    public static final int WebSocket_ControlFrame                  = -150;

    /**
     * GS codes are spread over several bands: -99999, -10001 to -10014 without -10005, -10051 to
     * -10057, -30000 and -30001, and -40001 and -40002. The -10001 band sits just above RXP's
     * -10100 start, so a test for RXP codes must bound both ends, for example -10144 <= code &&
     * code <= -10100, not only code <= -10100.
     */
    public static final int GS_UnknownError                 =  -99999;
    public static final int GS_WrongMachineUID              =  -10001;
    public static final int GS_TargetMachineOffline         =  -10002;
    public static final int GS_NoTunnelsFromServer          =  -10003;
    public static final int GS_WrongRequest                 =  -10004;
    public static final int GS_WrongLogin                   =  -10006;
    public static final int GS_AccessCodeRequired           =  -10007;
    public static final int GS_WrongAccessCode              =  -10008;
    public static final int GS_UpgradeRequired              =  -10009;
    public static final int GS_WrongComputerIDOrAccessCode  =  -10010;
    public static final int GS_TooManyConnects              =  -10011;
    public static final int GS_AuthFailed                   =  -10012;
    public static final int GS_UnhandledRequest             =  -10013;
    public static final int GS_OneTimeTokenExpired          =  -10014;
    public static final int GS_OlderHyperConnection         =  -10052;
    public static final int GS_NewerHyperConnection         =  -10053;
    public static final int GS_StorageFileNotFound          =  -40001;
    public static final int GS_StorageCursorNotFound        =  -40002;
    public static final int GS_NoInternet                   =  -10054;
    public static final int GS_NoLocationManager            =  -10056;
    public static final int GS_NoPermission                 =  -10057;

    /**
     * GS_NoTunnelsCanBeConnected (-10055) fills the gap between GS_NoInternet (-10054) and
     * GS_NoLocationManager (-10056) declared above, which makes -10051 to -10057 contiguous.
     */
    public static final int GS_NoTunnelsCanBeConnected      =  -10055;
    public static final int GS_NotLoggedIn                  =  -30001;
    public static final int GS_LongpollTimeout              =  -30000;
    public static final int GS_ServerError                  =  -10051;

    /**
     * DX codes use -4000 to -4003; the media code after them takes -4100.
     */
    public static final int DX_DeviceRemoved                =  -4000;
    public static final int DX_DeviceReset                  =  -4001;
    public static final int DX_DeviceLost                   =  -4002;
    public static final int DX_DeviceOccluded               =  -4003;

    //Media
    public static final int Media_MediaTypeChange               = -4100;


    /**
     * Location codes use -13000 to -13002.
     */
    public static final int Location_Unknown               = -13000;
    public static final int Location_Denied                = -13001;
    public static final int Location_NoProvidersInstalled  = -13002;

    /**
     * -999999 is the lowest value declared here, and every other constant is greater than it; the
     * nearest is GS_UnknownError at -99999.
     */
    public static final int UserResultStart =       -999999;

}
