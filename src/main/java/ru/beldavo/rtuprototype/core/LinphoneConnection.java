/*
 * Creates, configures and drives one Linphone SIP core for the service. init must run first: it
 * builds file paths under the app's private files directory and copies bundled raw resources
 * there. It then calls start, which creates the core and applies audio, video, echo, network, DTMF
 * and presence settings. The core reference mLc is shared by every other method, so nearly all of
 * them need init to have completed and destroy not to have run. Codec choices are kept in
 * audioCodecs, videoCodecs and mCodecSelection for later queries, while the register and iterator
 * methods handle SIP account registration and how fast the core is polled.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.OnlineStatus;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import ru.beldavo.rtuprototype.LcIterator;
import ru.beldavo.rtuprototype.R;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.misc.DtmfProcessor;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * A class contains linphone-specific code
 */
public class LinphoneConnection {
    /**
     * Created in start and set to null by destroy; every method that dereferences it assumes init
     * has run.
     */
    private LinphoneCore mLc;
    /**
     * Index, within the array from retrieveCameras, of the camera chosen in startCamera; it is 0
     * when no camera is front-facing or none exists.
     */
    private int mCameraNumber;
    public boolean isLinphoneStarted() {
        return mIsLinphoneStarted;
    }

    /**
     * MIME names from the last selectPayloads call; it starts empty, so
     * isPayloadInAutomaticSelection returns false until a selection is made.
     */
    private String[] mCodecSelection = new String[0];

    /**
     * Whether the Linphone core has been started
     */
    private boolean mIsLinphoneStarted;

    /**
     * Audio payload types enabled by the latest codec selection; each selection clears and refills
     * it.
     */
    private ArrayList<PayloadType> audioCodecs = new ArrayList<PayloadType>();
    /**
     * Video payload types enabled by the latest refreshVideoCodecs call; hasVideoCodecs reports
     * whether it is non-empty.
     */
    private ArrayList<PayloadType> videoCodecs = new ArrayList<PayloadType>();

    private Context mServiceContext;
    private LcIterator mLcIterator;
    private String mBasePath;
    private Resources mR;
    private String mLinphoneRootCaFile;
    private String mLinphoneInitialConfigFile;
    private String mLinphoneConfigFile;
    private String mRingSoundFile;
    private String mRingbackSoundFile;
    private String mPauseSoundFile;

    /**
     * Picture for camera shuts
     */
    private String mNoWebCamFile;

    private SoftphoneManager mSoftphoneManager;
    private DtmfProcessor mDtmfProcessor;

    public LinphoneConnection() {
    }

    public void init(SoftphoneManager softphoneManager, LinphoneCoreListener linphoneCoreListener) {
        mSoftphoneManager = softphoneManager;
        mServiceContext = mSoftphoneManager.getContext();

        // Every path below is built from this directory. copyFromPackage passes only a file name
        // to openFileOutput, which writes into the same directory, so the copied files land
        // exactly at these paths.
        mBasePath = mServiceContext.getFilesDir().getAbsolutePath();
        mLinphoneInitialConfigFile = mBasePath + "/linphonerc";
        mLinphoneConfigFile = mBasePath + "/.linphonerc";
        mLinphoneRootCaFile = mBasePath + "/rootca.pem";
        mRingSoundFile = mBasePath + "/oldphone_mono.wav";
        mRingbackSoundFile = mBasePath + "/ringback.wav";
        mPauseSoundFile = mBasePath + "/toy_mono.wav";
        mNoWebCamFile = mBasePath + "/nowebcam_cif3.jpg";

        mR = mServiceContext.getResources();

        //copy assets
        try {
            // The files must exist before start, because the core is created from the initial
            // config file and then given the root CA, pause sound and static picture paths.
            // Checked failures in either step are rethrown unchecked, without the original cause
            // attached.
            copyAssetsFromPackage();
        } catch (IOException ioe) {
            throw new RuntimeException("IO Exception");
        }
        //create linphone core
        try {
            start(linphoneCoreListener);
        } catch (LinphoneCoreException lce) {
            throw new RuntimeException("Linphone error");
        }
    }

    private void copyAssetsFromPackage() throws IOException {
        copyIfNotExist(R.raw.oldphone_mono, mRingSoundFile);
        copyIfNotExist(R.raw.ringback, mRingbackSoundFile);
        copyIfNotExist(R.raw.toy_mono, mPauseSoundFile);
        // Unlike the other resources, the initial config is copied on every init, so the bundled
        // version replaces any earlier copy; the others are kept once present.
        copyFromPackage(R.raw.linphonerc, new File(mLinphoneInitialConfigFile).getName());
        copyIfNotExist(R.raw.rootca, mLinphoneRootCaFile);
        copyIfNotExist(R.raw.nowebcam_cif3, mNoWebCamFile);
    }


    /**
     * Do not overwrite existing files
     */
    private void copyIfNotExist(int ressourceId, String target) throws IOException {
        // Only the file name is passed on; copyFromPackage resolves it against the private files
        // directory, which is the same directory as mBasePath.
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(ressourceId, lFileToCopy.getName());
        }
    }

    private void copyFromPackage(int ressourceId, String target) throws IOException {
        // Mode 0 opens the file privately and truncates existing content. The stream is opened
        // before the try, so a failure to open leaves nothing to close.
        FileOutputStream lOutputStream = mServiceContext.openFileOutput(target, 0);
        InputStream lInputStream = null;
        try {
            lInputStream = mR.openRawResource(ressourceId);
            int readByte;
            byte[] buff = new byte[8048];
            // read returns how many bytes it filled, so only that many are written; -1 marks the
            // end of the resource.
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
        } finally {
            // The nested finally closes the input stream even if closing the output stream throws.
            try {
                lOutputStream.close();
            } finally {
                if (lInputStream != null) {
                    lInputStream.close();
                }
            }
        }
    }

    /**
     * Init and start Linphone Core
     *
     * @param linphoneCoreListener a listener for Linphone
     */
    private void start(LinphoneCoreListener linphoneCoreListener) throws LinphoneCoreException {
        // The first path is the writable config that holds runtime changes; the second is the
        // bundled initial config copied during init.
        mLc = LinphoneCoreFactory.instance().
                createLinphoneCore(linphoneCoreListener, mLinphoneConfigFile, mLinphoneInitialConfigFile, null, mServiceContext);
        mLc.setContext(mServiceContext);
        startLogging();

        //Force IPv4
        mLc.enableIpv6(false);
        mLc.setZrtpSecretsCache(mBasePath + "/zrtp_secrets");

        mLc.setPlaybackGain(3);
        mLc.setRing(null); // don't play ring sound
        mLc.setRootCA(mLinphoneRootCaFile);
        // sound played while the call is paused
        mLc.setPlayFile(mPauseSoundFile);

        // The video setting from preferences is applied through enableVideo, which passes the same
        // value to both arguments of the policy and enable calls.
        boolean enableVideo = mSoftphoneManager.getSettings().getEnableVideo();
        enableVideo(enableVideo);

        // The core is told how many processors the device reports.
        int availableCores = Runtime.getRuntime().availableProcessors();
        mLc.setCpuCount(availableCores);

        // Get log file for diagnostic
        startLogging();
        startCamera();

        Utils.logNetworkState(mServiceContext);
        // Reachability is set once here from the connectivity state at startup.
        if (Utils.isNetworkConnected(mServiceContext)) {
            mLc.setNetworkReachable(true);
        } else {
            mLc.setNetworkReachable(false);
        }

        enableAEC();

        // The iterator is created here and then started in fast mode when a call is active,
        // otherwise in slow mode.
        mLcIterator = new LcIterator(mServiceContext);
        startIterator();

        mLc.setPresenceInfo(0, null, OnlineStatus.Online);

        // The flag is set before the codec refreshes, so it is already true if refreshVideoCodecs
        // throws and start fails.
        mIsLinphoneStarted = true;
        refreshAudioCodecs();
        refreshVideoCodecs();

        mLc.setStaticPicture(mNoWebCamFile);
        // linphoneCore.refreshRegisters() will call from register() of this class

        // switch DTMF to SIP Info instead of RFC
        mLc.setUseSipInfoForDtmfs(true);
        // DTMF goes out only as SIP INFO, with RFC 2833 events turned off.
        mLc.setUseRfc2833ForDtmfs(false);
        // The core accepts at most one call at a time.
        mLc.setMaxCalls(1);

        mLc.setUserAgent("RTUClient", mSoftphoneManager.getVersion());
        mDtmfProcessor = new DtmfProcessor(mServiceContext);
    }

    private void refreshVideoCodecs() throws LinphoneCoreException {
        refreshVideoCodecs(0);
    }

    /**
     * Each video type the core offers is enabled only if its MIME matches an allowed codec and
     * video is enabled in the config; otherwise it is disabled. The inner loop may disable a type
     * before it reaches the matching entry, but the later enable and break leave it on. Example:
     * with allowed {VP8, H264}, type H264 is disabled at VP8, then enabled at H264.
     */
    private void refreshVideoCodecs(int videoLevel) throws LinphoneCoreException {
        videoCodecs.clear();
        String[] allowedVideoCodecs = mServiceContext.getResources().getStringArray(R.array.allowed_video_codecs);
        for (PayloadType pt : mLc.getVideoCodecs()) {
            for (String videoCodec : allowedVideoCodecs) {
                if (pt.getMime().equals(videoCodec) && Utils.isVideoEnabledInConfig(mServiceContext)) {
                    RtuLog.i("LinphoneConnection: selected payload type " + pt.getMime());
                    updateFmtp(pt, videoLevel);
                    mLc.enablePayloadType(pt, true);
                    videoCodecs.add(pt);
                    break;
                } else {
                    mLc.enablePayloadType(pt, false);
                }
            }
        }
    }

    /**
     * Only H264 gets a receive fmtp here; other types are left as the core set them.
     */
    private void updateFmtp(PayloadType pt, int videoLevel) {
        if (pt.getMime().equals("H264")) {
            pt.setRecvFmtp("profile-level-id=42C014");
        }
    }

    /**
     * Chooses automatic or manual selection from settings; a LinphoneCoreException is logged, not
     * propagated.
     */
    public void refreshAudioCodecs() {
        try {
            // 1000 is the automatic codec selection mode
            if (mSoftphoneManager.getSettings().getCodecSelectionMode() == Constants.CODEC_SELECTION_MODE_AUTO) {
                automaticCodecSelection();
            } else {
                manualAudioCodecSelection();
            }
        } catch(LinphoneCoreException e) {
            RtuLog.e("Codec selection error", e);
        }
    }

    /**
     * First every audio type is disabled. Then each type is enabled only if its MIME is in the
     * allowed list and the settings enable it, so types outside the list stay off whatever the
     * settings say.
     */
    public void manualAudioCodecSelection() throws LinphoneCoreException {
        String[] allowedAudioCodecs = mServiceContext.getResources().getStringArray(R.array.allowed_audio_codecs);
        disableAllAudioCodecs();

        boolean isEnabled;
        audioCodecs.clear();
        RtuLog.i("LinphoneConnection: manual codec selection");
        for (final PayloadType pt : mLc.getAudioCodecs()) {
            isEnabled = false;
            for (String audioCodec : allowedAudioCodecs) {
                if (pt.getMime().equals(audioCodec)) {
                    isEnabled = mSoftphoneManager.getSettings().isEnableCodec(pt);
                }
            }
            if (isEnabled) {
                RtuLog.i("LinphoneConnection: selected payload type " + pt.getMime());
                audioCodecs.add(pt);
            }
            mLc.enablePayloadType(pt, isEnabled);
        }
    }

    private void disableAllAudioCodecs() throws LinphoneCoreException {
        for (final PayloadType pt : mLc.getAudioCodecs()) {
            mLc.enablePayloadType(pt, false);
        }
    }

    /**
     * Disables all audio types, then enables PCMA and PCMU through selectPayloads, which also
     * stores them as mCodecSelection.
     */
    public void automaticCodecSelection() throws LinphoneCoreException {
        Utils.getNetWorkInfo(mServiceContext);
        RtuLog.i("LinphoneManager: automatic codec selection");

        disableAllAudioCodecs();
        RtuLog.i("LinphoneConnection: select iLBC by RC-1782");
        String[] selection = {"PCMA", "PCMU"};
        selectPayloads(selection);
    }

    /**
     * Enables each offered type whose MIME exactly matches a name in selection (case-sensitive)
     * and records it. Types that do not match are left as they were, so callers disable the others
     * first, as automaticCodecSelection does. Example: selection {PCMA, PCMU} with offered PCMU,
     * GSM, PCMA enables PCMU and PCMA, and audioCodecs holds them in the core's order.
     */
    public void selectPayloads(String[] selection) throws LinphoneCoreException {
        audioCodecs.clear();
        for (final PayloadType pt : mLc.getAudioCodecs()) {
            for (String codec : selection) {
                if (pt.getMime().equals(codec)) {
                    RtuLog.i("LinphoneConnection: selected payload type " + pt.getMime());
                    mLc.enablePayloadType(pt, true);
                    audioCodecs.add(pt);
                }
            }
        }
        // The caller's array reference is stored as is.
        mCodecSelection = selection;
    }

    /**
     * Matches case-insensitively, unlike selectPayloads, against the names stored by the last
     * selectPayloads call.
     */
    public boolean isPayloadInAutomaticSelection(PayloadType pt) {
        for (String codec : mCodecSelection) {
            if (codec.equalsIgnoreCase(pt.getMime())) {
                RtuLog.d("return true for " + pt.getMime());
                return true;
            }
        }
        RtuLog.d("return false for " + pt.getMime());
        return false;
    }

    /**
     * Configures echo limiter and echo cancellation on linphone core.
     */
    private void enableAEC() {
        // Echo cancellation stays off in both branches; only the echo limiter varies, following
        // settings when no hardware AEC is reported.
        if (Utils.isHwAecAvailable()) {
            // Hardware AEC
            mLc.enableEchoLimiter(false);
            mLc.enableEchoCancellation(false);
        } else {
            // If software
            mLc.enableEchoLimiter(mSoftphoneManager.getSettings().getEchoLimiterEnabled());
            mLc.enableEchoCancellation(false);
        }
    }

    private void startCamera() {
        // The first camera is the default, and the loop overwrites it with each front-facing
        // camera, so the last front-facing one wins. Example: cameras [back id 0, front id 1] give
        // camId 1 and mCameraNumber 1. With no cameras the core's video device is left unset.
        mCameraNumber = 0;
        AndroidCameraConfiguration.AndroidCamera cams[] = AndroidCameraConfiguration.retrieveCameras();
        if (cams.length == 0) {
            return;
        }
        int camId = cams[0].id;
        //check front id
        for (int i = 0; i < cams.length; i++) {
            AndroidCameraConfiguration.AndroidCamera androidCamera = cams[i];
            if (androidCamera.frontFacing) {
                camId = androidCamera.id;
                mCameraNumber = i;
            }
        }
        mLc.setVideoDevice(camId);
    }

    public void enableVideo(boolean val) {
        mLc.setVideoPolicy(val, val);
        mLc.enableVideo(val, val);
    }

    private void clearRegistration() {
        RtuLog.i("UPDATE REGISTRATION - clear old registration");
        // Removes all auth infos and proxy configs, not only the default ones; the null guard lets
        // this run after destroy.
        if (mLc != null) {
            mLc.clearAuthInfos();
            mLc.clearProxyConfigs();
        }
    }

    public LinphoneCore getLC() {
        return mLc;
    }


    /**
     * Update linphone core call settings on the basis of a new profile data
     *
     * @param profile contains the settings for currently selected account
     */
    @Deprecated
    public void register(RtuProfile profile) {
        // Deprecated variant taking RtuProfile, with the same steps as register(RtuProfileData).
        // If the default proxy and the first auth info already match identity, proxy URI, auth
        // name, SIP ID and password, it only re-sends REGISTER; otherwise it drops all
        // registrations and builds new ones. A live core is required.
        String sIdentify = Utils.createSipUri(null, getDomainPart(profile), null, profile.getSipId());
        String sProxy = Utils.createSipUri(profile.getSipTransport(), profile.getSipServer(), profile.getSipServerPort(), null);
        LinphoneProxyConfig curProxyConfig = mLc.getDefaultProxyConfig();
        LinphoneAuthInfo[] authInfoList = mLc.getAuthInfosList();
        if (curProxyConfig != null && authInfoList.length != 0) {
            LinphoneAuthInfo curAuthInfo = authInfoList[0];
            if (curProxyConfig.getIdentity().equals(sIdentify) && curProxyConfig.getProxy().equals(sProxy)
                    && curAuthInfo.getUsername().equals(profile.getAuthName())
                    && curAuthInfo.getUserId().equals(profile.getSipId())
                    && curAuthInfo.getPassword().equals(profile.getAuthPassword())) {
                RtuLog.i("LinphoneConnection: refresh current register");
                refreshRegisters();
                return;
            }
        }

        // Replacement path: clear everything, add an auth info whose domain is the SIP server,
        // then create a proxy config with registration on and the expiry from settings, and make
        // it the default.
        clearRegistration();

        // set authinfo for default
        LinphoneAuthInfo auth = LinphoneCoreFactory.instance().createAuthInfo(
                profile.getAuthName(),
                profile.getSipId(),
                profile.getAuthPassword(),
                null, null, profile.getSipServer());

        RtuLog.i("LinphoneConnection: setProfile with AuthInfo {" + profile.getSipId() + ", " + profile.getAuthName() + ", *****}");
        if (mLc != null) {
            mLc.addAuthInfo(auth);
            try {
                RtuLog.i("LinphoneConnection: setProfile with identify = " + sIdentify);
                RtuLog.i("LinphoneConnection: setProfile with proxy = " + sProxy);
                LinphoneProxyConfig linphoneProfile = mLc.createProxyConfig(sIdentify,
                        sProxy,
                        null,
                        true);
                linphoneProfile.setExpires(mSoftphoneManager.getSettings().getRegistrationTimeout());
                linphoneProfile.enableRegister(true);
                mLc.addProxyConfig(linphoneProfile);
                mLc.setDefaultProxyConfig(linphoneProfile);
                // The iterator switches to fast mode once the new registration is configured.
                startFastIterator();

            } catch (LinphoneCoreException e) {
                // A rejected identity or proxy URI is only logged, and the auth info added above
                // stays in the core.
                RtuLog.i("LinphoneConnection: incorrect SIP profile");
                RtuLog.i(profile.getAccountInfo().source);
            }
        }
    }

    public void register(RtuProfileData profile) {
        // The identity URI combines the SIP ID with the auth node's domain, or ROOT when that
        // domain is empty; the proxy URI combines transport, server and the port resolved through
        // the context.
        String sIdentify = Utils.createSipUri(null, getDomainPart(profile), null, profile.getSipId());
        String sProxy = Utils.createSipUri(profile.getSipTransport(), profile.getSipServer(), profile.getSipServerPort(mServiceContext), null);
        LinphoneProxyConfig curProxyConfig = mLc.getDefaultProxyConfig();
        LinphoneAuthInfo[] authInfoList = mLc.getAuthInfosList();
        if (curProxyConfig != null && authInfoList.length != 0) {
            LinphoneAuthInfo curAuthInfo = authInfoList[0];
            if (curProxyConfig.getIdentity().equals(sIdentify) && curProxyConfig.getProxy().equals(sProxy)
                    && curAuthInfo.getUsername().equals(profile.getAuthName())
                    && curAuthInfo.getUserId().equals(profile.getSipId())
                    && curAuthInfo.getPassword().equals(profile.getAuthPassword())) {
                RtuLog.i("LinphoneConnection: refresh current register");
                // Nothing in the registration changed, so the existing registration is only
                // refreshed.
                refreshRegisters();
                return;
            }
        }

        clearRegistration();

        // set authinfo for default
        LinphoneAuthInfo auth = LinphoneCoreFactory.instance().createAuthInfo(
                profile.getAuthName(),
                profile.getSipId(),
                profile.getAuthPassword(),
                null, null, profile.getSipServer());

        RtuLog.i("LinphoneConnection: setProfile with AuthInfo {" + profile.getSipId() + ", " + profile.getAuthName() + ", *****}");
        if (mLc != null) {
            mLc.addAuthInfo(auth);
            try {
                RtuLog.i("LinphoneConnection: setProfile with identify = " + sIdentify);
                RtuLog.i("LinphoneConnection: setProfile with proxy = " + sProxy);
                LinphoneProxyConfig linphoneProfile = mLc.createProxyConfig(sIdentify,
                        sProxy,
                        null,
                        true);
                linphoneProfile.setExpires(mSoftphoneManager.getSettings().getRegistrationTimeout());
                linphoneProfile.enableRegister(true);
                mLc.addProxyConfig(linphoneProfile);
                mLc.setDefaultProxyConfig(linphoneProfile);
                startFastIterator();

            } catch (LinphoneCoreException e) {
                RtuLog.i("LinphoneConnection: incorrect SIP profile");
                RtuLog.i(profile.getAccountInfo().getSource());
            }
        }
    }

    // Send SIP REGISTER message
    public void refreshRegisters() {
        // Registration is re-enabled on the default proxy, which disableRegister may have turned
        // off, before the core is asked to refresh.
        if (getLC().getDefaultProxyConfig() != null) {
            getLC().getDefaultProxyConfig().enableRegister(true);
        }
        getLC().refreshRegisters();
    }

    public void startIterator() {
        // The iterator polls fast during a call and slowly otherwise.
        if (mLc.isIncall()) {
            startFastIterator();
        } else {
            RtuLog.d("dbg", "LinphoneIteratorControl: start iterator");
            mLcIterator.startHandler(false);
        }
    }

    public void startFastIterator() {
        RtuLog.d("dbg", "LinphoneIteratorControl: start fast iterator");
        mLcIterator.startHandler(true);
    }

    public void stopIterator(boolean useGcm) {
        RtuLog.d("dbg", "LinphoneIteratorControl: stop iterator " + useGcm);
        // true stops iteration entirely; false keeps it running in slow mode instead of stopping
        // it.
        if (useGcm) {
            mLcIterator.stopHandler();
        } else {
            mLcIterator.startHandler(false);
        }
    }

    @Deprecated
    private String getDomainPart(RtuProfile profile) {
        // An empty domain is replaced by the literal ROOT; any other domain is used unchanged.
        return profile.authNode.getDomain().isEmpty() ? "ROOT" : profile.authNode.getDomain();
    }

    /**
     * Same rule as the deprecated overload, reading the auth node through its getter.
     */
    private String getDomainPart(RtuProfileData profile) {
        return profile.getAuthNode().getDomain().isEmpty() ? "ROOT" : profile.getAuthNode().getDomain();
    }

    public void sendDtmf(String dtmf) {
        // Delegates to the processor created at the end of start, so init must have run.
        mDtmfProcessor.sendDtmf(dtmf);
    }

    public void startAlarmIterator() {

    }

    /**
     * Create a logging file
     */
    public void startLogging() {
        // Only when diagnostics are enabled does the core write its debug log, at the path
        // ReportManager builds.
        if (mSoftphoneManager.getSettings().getEnableDiagnostic()) {
            String linphoneLogFile = ReportManager.getLinphoneLogFilePath(mSoftphoneManager.getContext());
            RtuLog.i("LinphoneConnection: write linphone log file to " + linphoneLogFile);
            LinphoneCoreFactory.instance().setDebugModeWithFile(true, linphoneLogFile);
        }
    }

    public void destroy() {
        // After this getLC returns null, and the methods that use the core fail until init runs
        // again.
        mLc.destroy();
        mLc = null;
    }

    public boolean hasVideoCodecs() {
        return !videoCodecs.isEmpty();
    }

    public List<PayloadType> getVideoCodecs() {
        // The field itself is returned, so later video refreshes clear and refill the caller's
        // list.
        return videoCodecs;
    }

    public LinphoneProxyConfig getReferProxyConfig() {
        // The current default proxy config, or null if none is set.
        return mLc.getDefaultProxyConfig();
    }

    public void refreshVideoConfig(int selection) {
        // Maps the selection to a size and a bandwidth: 0 gives qvga at 128, 1 gives qvga at 256,
        // 2 gives vga at 512 and 3 gives vga at 928. Any other value changes nothing.
        if (selection == 0) {
            int bw = 128;
            String preferredVideoSize = "qvga";
            setVideoConfig(preferredVideoSize, bw);
        } else if (selection == 1) {
            int bw = 256;
            String preferredVideoSize = "qvga";
            setVideoConfig(preferredVideoSize, bw);
        } else if (selection == 2) {
            int bw = 512;
            String preferredVideoSize = "vga";
            setVideoConfig(preferredVideoSize, bw);
        } else if (selection == 3) {
            int bw = 928;
            String preferredVideoSize = "vga";
            setVideoConfig(preferredVideoSize, bw);
        }

    }

    private void setVideoConfig(String preferredVideoSize, int bw) {
        // The same bandwidth is applied to upload and download.
        getLC().setPreferredVideoSizeByName(preferredVideoSize);
        getLC().setUploadBandwidth(bw);
        getLC().setDownloadBandwidth(bw);
    }

    public void refreshVideoFmtpLevel(int selection) {
        try {
            // The selection is passed on as the video level, and errors are only logged.
            refreshVideoCodecs(selection);
        } catch (LinphoneCoreException e) {
            RtuLog.e("refreshVideoFmtpLevel: ", e);
        }
    }

    public void disableRegister() {
        // Turns off registration on every proxy config but keeps them in the core;
        // refreshRegisters turns it back on only for the default one.
        for (LinphoneProxyConfig proxy : mLc.getProxyConfigList()) {
            proxy.enableRegister(false);
        }
    }

}
