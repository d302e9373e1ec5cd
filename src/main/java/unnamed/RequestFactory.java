/*
 * Builds a ServiceRequest for one call to url and passes the listener t to its constructor. It
 * fills the request with application, server, crypto, device, language, media and display settings
 * read from AppConfig, AppConfig2 and DeviceInfo.
 */
package unnamed;

/**
 * API 호출에 사용할 ServiceRequest 객체를 생성한다.
 *
 */
public final class RequestFactory {

	public static ServiceRequest createRequest(TaskListener t, String url) {
		ServiceRequest req = new ServiceRequest(t);
		req.setApplicationId(AppConfig.buildCacheKey());
		String headerUserAgent = null;
		Resources r = AppConfig.getResources();
		// The custom header is built only when this resource flag is false; otherwise null goes to
		// setUserAgentHeader. The header reads model/version (cache key) configuration profiles.
		if (!r.getBoolean((short) 1795)) {
			StringBuffer b = new StringBuffer();
			b.append(DeviceInfo.getDeviceModel()).append("/")
			.append(DeviceInfo.getSoftwareVersion()).append(" (")
			.append(AppConfig.buildCacheKey()).append(") ")
			.append(System.getProperty("microedition.configuration"))
			.append(" ")
			.append(System.getProperty("microedition.profiles"));
			headerUserAgent = b.toString();
		}

		req.setUserAgentHeader(headerUserAgent);
		req.setUserAgent(DeviceInfo.getUserAgent());
		req.setBaseUrl(AppConfig.getServerUrl());

		req.setServiceOverride(AppConfig.getVersion());
		req.setCryptToken(AppConfig.getCryptToken());
		req.setCipherKey(ByteCodec.toBytes(AppConfig.getCipherKey()));
		req.setDefaultService(AppConfig2.getServiceName());
		req.setDeviceId(AppConfig2.getDeviceId());
		req.setDeviceModel(AppConfig2.getModelName());
		req.setLanguage(DeviceInfo.getLocaleUnderscored());
		req.setImei(DeviceInfo.getImei());
		req.setImsi(DeviceInfo.getImsiPrefix());
		req.setSampleType(AudioFormat.getSupportedTypes());
		req.setArtSizes(AppConfig.getScreenWidth(), AppConfig.getScreenHeight());
		req.setAddonIconSize(AppConfig.getLogoWidth());
		req.setFrameSize(AppConfig.getFrameWidth(), AppConfig.getFrameHeight());
		req.setResolvedUrl(url);
		return req;
	}

	public RequestFactory() {
	}
}
