/*
 * Holds one process-wide set of environment values (hosts, brand, URLs and feature flags) that
 * loadProperties derives from a ConfigProvider's Properties. getInstance creates the instance on
 * first use and fills it from DefaultConfigProvider; initialize with another provider reloads into
 * the same instance. loadProperties builds a host and API base from protocol, server type and
 * domains, switches to the production domain unless the test flag is set, then writes the results
 * through the setters. Readiness flags, cache key, pending, last and redirect URLs go through
 * synchronized methods.
 */
package com.obbevio.plugins.commonplugin;

import android.content.res.Resources;

import com.obbevio.mobileapp.session.OAuthManager;
import com.obbevio.plugins.urlutil.Logger;

import java.util.Locale;
import java.util.Properties;

/**
 * EnvironmentData.
 * Singleton holding the application's environment (hosts, brand, URLs and feature flags),
 * loaded from a {@link ConfigProvider}.
 *
 * ex: when creating menu-model:
 *              EnvironmentData envData = EnvironmentData.getInstance();
 *              if (envData.isBridgeApp())
 *
 */
public class EnvironmentData {

	/**
	 * Tag passed to every tagged Logger call in this class.
	 */
	private static final String TAG = "MdiApp: EnvironmentData";

	private String appName = "";
	private String apiBase = "";
	private String lastUrl = "";
	private String brand = "";
	private String brandStr = "";
	private String apiHost = "";
	private String appToken = "";
	private String baseHost = "";
	private String baseName = "";
	private String basePrefix = "";
	private String cuBaseUrl = "";
	private String classicPrefix = "";
	private String mdContent = "";
	private String mdiDomain = "";
	private String prodDomain = "";
	private String name = "";
	private String proto = "";
	private String redirectUrl = "";
	private String serverHomeUrl = "";
	private String serverType = "";
	private String targetUrl = "";
	private String appTestUrl = "";
	/**
	 * These two start as null, unlike the empty strings above, and change only through their
	 * synchronized setters.
	 */
	private String cacheKey;
	private String pendingUrl;
	private String uploadChequePath = "";

	private boolean oauthEnabled = false;
	private boolean testEnvironment = false;
	private boolean supportsFrench = false;
	private boolean bridgeApp = false;
	private boolean mdClassic = false;
	private boolean urlsReady = false;
	private boolean ready = false;
	
	/**
	 * loadProperties sets launchToTransfer but leaves the other four at false; of those,
	 * paymentsEnabled, cuEnabled and transferEnabled have setters.
	 */
	private boolean launchToTransfer = false;
	private boolean paymentsEnabled = false;
	private boolean subbrandEnabled = false;
	private boolean cuEnabled = false;
	private boolean transferEnabled = false;

	/**
	 * Created lazily by initialize, which getInstance calls while this is still null.
	 */
	private static EnvironmentData instance = null;

	/*============================================= CONFIGURATION ========================================= */

	private EnvironmentData() {}

	/**
	 * initialize
	 * - creates the instance if needed and loads the given configuration into it
	 *
	 * @param props - the configuration source; nothing is loaded when null
	 * @return - the instance
	 */
	public static EnvironmentData initialize(ConfigProvider props) {
		// Created only once; later calls reuse the instance, so fields loadProperties does not
		// write (lastUrl, cacheKey, paymentsEnabled and others) keep their values across reloads.
		if (instance == null) {
			instance = new EnvironmentData();
		}
		if (props != null) {
			instance.loadProperties(props);
		}
		return instance;
	}
	/**
	 * Returns the existing instance without reloading; only a call made before any initialization
	 * loads DefaultConfigProvider, so another configuration takes effect only through initialize.
	 */
	public static EnvironmentData getInstance() {
		if (instance!=null) {
			return instance;
		}
		return EnvironmentData.initialize(new DefaultConfigProvider());
	}

	public void loadProperties(ConfigProvider props) {
		// Called before the try, so an exception thrown by the provider itself reaches the caller
		// unlogged.
		Properties configProps = props.getProperties();
		String msg = "Missing mdi.properties file in res/raw";

		try {
			Logger.logDebugTagged(TAG, "EnvironmentData.initProperties() from: " + props.getClass().getName());

			setAppName(configProps.getProperty("APP_NAME"));

			// Any default-locale language code containing "fr" later adds "/lang/fr" to the API
			// base.
			String lang = Locale.getDefault().getLanguage();

			// These locals shadow the fields of the same names, so the fields change only through
			// the setters at the end, except appToken, mdContent and classicPrefix, which are also
			// written directly here.
			String proto = configProps.getProperty("PROTO");
			String serverType = configProps.getProperty("SERVER_TYPE");
			String mdiDomain = configProps.getProperty("MDI_DOMAIN");
			String prodDomain = configProps.getProperty("PROD_DOMAIN");

			String brand = configProps.getProperty("BRAND");
			String brandStr = brand + ".com";
			String subbrand = configProps.getProperty("SUBBRAND");
			String basePrefix = configProps.getProperty("CU_BASE_PREFIX");
			String appToken = configProps.getProperty("CU_BASE_APP");
			this.appToken = configProps.getProperty("CU_BASE_APP");

			String baseHost = proto + serverType + "." + mdiDomain;

			String appName = configProps.getProperty("APP_NAME");
			this.mdContent = configProps.getProperty("MD_CONTENT");

			String classicPrefix = configProps.getProperty("CU_CLASSIC_PREFIX");
			this.classicPrefix = classicPrefix;

			// Exact match on "1", whereas the mdClassic field below is true for any value but "0";
			// a value such as "2" builds this first API base from CU_BASE_PREFIX and brandStr yet
			// still takes the classic branch later.
			boolean isMdClassic = configProps.getProperty("IS_MD_CLASSIC").equals("1");

			String baseName = null;
			String apiBase;
			if (isMdClassic) {
				apiBase = baseHost + classicPrefix;
				baseName = configProps.getProperty("CU_BASE_NAME");
			} else {
				apiBase = baseHost + basePrefix;
				baseName = brandStr;
			}
			apiBase = apiBase + baseName;
			// An absent or blank subbrand adds nothing; otherwise the trimmed value goes after
			// "/subbrand/".
			if (subbrand != null && !subbrand.trim().isEmpty()) {
				apiBase = apiBase + "/subbrand/" + subbrand.trim();
			}
			if (lang.contains("fr")) {
				apiBase = apiBase + "/lang/fr";
			}

			String appTestUrl = apiBase + appToken;

			// An absent key reads as false and any present value other than "0" as true, so "1"
			// and "yes" both enable the flag.
			this.oauthEnabled = configProps.getProperty("OAUTH_ENABLED") == null ? false : !"0".equals(configProps.getProperty("OAUTH_ENABLED"));
			this.testEnvironment = (configProps.getProperty("IS_TESTENV") == null) ? false : !"0".equals(configProps.getProperty("IS_TESTENV"));
			this.bridgeApp = (configProps.getProperty("IS_BRIDGE") == null) ? false : !"0".equals(configProps.getProperty("IS_BRIDGE"));
			this.mdClassic = (configProps.getProperty("IS_MD_CLASSIC") == null) ? false : !"0".equals(configProps.getProperty("IS_MD_CLASSIC"));
			this.supportsFrench = (configProps.getProperty("SUPPORTS_FRENCH") == null) ? false : !"0".equals(configProps.getProperty("SUPPORTS_FRENCH"));
			this.launchToTransfer = (configProps.getProperty("LAUNCH_TO_TRANSFER") == null) ? false : !"0".equals(configProps.getProperty("LAUNCH_TO_TRANSFER"));

			if (!isTestEnvironment()) {
				baseHost = proto + prodDomain;
				appTestUrl = proto + prodDomain + appToken;
				apiBase = proto + prodDomain;

				if (lang.contains("fr")) {
					apiBase = proto + prodDomain + "/lang/fr";
				}
			}
			// ================
			// URL set/init
			// ================
			setUrlsReady(false);

			// URLs count as ready when launching straight to transfer
			setReady(false);
			// Both flags are cleared on every load just above, so readiness set before a reload is
			// lost unless LAUNCH_TO_TRANSFER restores urlsReady.
			if (this.isLaunchToTransfer()) {
				setUrlsReady(true);
			}
			// Makes the stored token end in "/": the default "/app" becomes "/app/". The local
			// appToken keeps "/app", and that local is what the URL concatenations below and the
			// non-classic setAppToken use.
			if (!getTokenValue().endsWith("/")) {
				this.appToken = getTokenValue() + "/";
			}

			if (this.isBridgeApp()) {
				setName(this.isMdClassic() ? "Bridge+MDClassic" : this.isTestEnvironment() ? "Bridge+Test" : "Bridge+Prod:NOT_VALID");
			} else {
				if (this.isMdClassic()) {
					this.cuBaseUrl = baseHost + classicPrefix + baseName;
					this.redirectUrl = baseHost + classicPrefix + baseName + appToken;
					appTestUrl = baseHost + classicPrefix + baseName + appToken;
					apiBase = baseHost + classicPrefix + baseName;
					if (lang.contains("fr")) {
						apiBase = baseHost + classicPrefix + baseName + "/lang/fr";
					}
					setName("ConfiguredMDClassic");
				} else {
					if (this.isTestEnvironment()) {
						this.cuBaseUrl = baseHost + basePrefix + baseName;
						this.redirectUrl = baseHost + basePrefix + baseName + appToken;
						setName("ConfiguredTest");
						Logger.logDebugTagged(TAG, "Set Configured + Test base url: " + this.cuBaseUrl);
					} else {
						// Production non-classic URLs rest on the production host alone, with no
						// prefix or base name.
						this.cuBaseUrl = baseHost;
						this.redirectUrl = baseHost + appToken;
						setName("Production App");
						Logger.logDebugTagged(TAG, "Set Configured + Prod base url: " + this.cuBaseUrl);
					}
				}
				// Adds the trailing slash only on the non-bridge path; the setters below replace
				// this value again.
				if (!this.redirectUrl.endsWith("/")) {
					this.redirectUrl = this.redirectUrl + "/";
				}
			}

			setAppName(appName);
			setApiBase(apiBase);
			setBrand(brand);
			// brandStr receives baseName, so in classic mode it holds CU_BASE_NAME rather than
			// brand + ".com".
			setBrandStr(baseName);
			// In classic mode the field keeps the slash-terminated token from above; otherwise it
			// reverts to the raw CU_BASE_APP value, for example "/app" without the slash.
			if (!isMdClassic()) {
				setAppToken(appToken);
			}
			setBaseHost(baseHost);
			setBaseName(baseName);
			setBasePrefix(basePrefix);
			setCuBaseUrl(appTestUrl);
			setMdiDomain(mdiDomain);
			setProdDomain(prodDomain);
			setName(brand);
			setProto(proto);
			setRedirectUrl(appTestUrl);
			setServerHomeUrl(appTestUrl);
			setServerType(serverType);
			setTargetUrl(appTestUrl);
			setAppTestUrl(appTestUrl);
			setUploadChequePath(configProps.getProperty("UPLOAD_CHEQUE_PATH"));

			Logger.logDebugTagged(TAG, "=============================================================");
			Logger.logDebugTagged(TAG, "is TEST environment?:  " + this.isTestEnvironment());
			Logger.logDebugTagged(TAG, "is BRIDGE app? :       " + this.isBridgeApp());
			Logger.logDebugTagged(TAG, "is md classic app? :   " + this.isMdClassic());
			Logger.logDebugTagged(TAG, "is payments enabled? : " + this.isPaymentsEnabled());
			Logger.logDebugTagged(TAG, "is supports french? :  " + this.isSupportsFrench());
			Logger.logDebugTagged(TAG, "=============================================================");
			Logger.logDebugTagged(TAG, "API Base:              " + this.getApiBase());
			Logger.logDebugTagged(TAG, "App LastUrlStr:        " + this.getLastUrl());
			Logger.logDebugTagged(TAG, "App Name:              " + this.getAppName());
			Logger.logDebugTagged(TAG, "Brand:                 " + this.getBrand());
			Logger.logDebugTagged(TAG, "Brand Str:             " + this.getBrandStr());
			Logger.logDebugTagged(TAG, "App Token:             " + this.getTokenValue());
			Logger.logDebugTagged(TAG, "Base Host:             " + this.getBaseHost());
			Logger.logDebugTagged(TAG, "Base Name:             " + this.getBaseName());
			Logger.logDebugTagged(TAG, "Base Prefix:           " + this.getBasePrefix());
			Logger.logDebugTagged(TAG, "CU Base Url:           " + this.getCuBaseUrl());
			Logger.logDebugTagged(TAG, "Classic Prefix:        " + this.getClassicPrefix());
			Logger.logDebugTagged(TAG, "mdContent:             " + this.getMdContent());
			Logger.logDebugTagged(TAG, "mdiDomain:             " + this.getMdiDomain());
			Logger.logDebugTagged(TAG, "Name:                  " + this.getName());
			Logger.logDebugTagged(TAG, "Proto:                 " + this.getProto());
			Logger.logDebugTagged(TAG, "Redirect Url:          " + this.getRedirectUrl());
			Logger.logDebugTagged(TAG, "Server Home Url:       " + this.getServerHomeUrl());
			Logger.logDebugTagged(TAG, "Server Type:           " + this.getServerType());
			Logger.logDebugTagged(TAG, "Target Url:            " + this.getTargetUrl());
			Logger.logDebugTagged(TAG, "App Test Url:          " + this.getAppTestUrl());
			Logger.logDebugTagged(TAG, "uploadChequePath:      " + this.getUploadChequePath());
			Logger.logDebugTagged(TAG, "=============================================================");
			// Returning here means the error log below runs only after a caught exception.
			return;

		} catch (Resources.NotFoundException e) {
			// Replaces the default message so the log names the missing resource.
			msg = "mdi.properties file in res/raw not found";
		} catch (Error e) {
			// Error subclasses are logged with their text instead of propagating to the caller.
			msg = "Failed to load the properties: " + e;
		}
		Logger.logErrorTagged(TAG, msg);
	}

	/*-----
	 * properties
	 */

	public String getMdiDomain() {
		return mdiDomain;
	}
	public String getBrand() {
		return brand;
	}
	/**
	 * Delegates to the OAuthManager singleton; configuration loading has no effect on this value.
	 */
	public String getMobileAppName() {
		return OAuthManager.getInstance().getNickName();
	}
	/**
	 * Reports OAuthManager's enabled state, not the testEnvironment flag read from IS_TESTENV.
	 */
	public boolean isMobileAppTestMode() {
		return OAuthManager.getInstance().isEnabled();
	}
	public String getApiHost() {
		return apiHost;
	}
	public String getBaseName() {return baseName;}
	public String getBaseHost() {return baseHost;}
	/**
	 * Returns the same field as getTokenValue.
	 */
	public String getAppToken() {
		return appToken;
	}
	public String getMdContent() {
		return mdContent;
	}
	public String getBasePrefix() {
		return basePrefix;
	}
	public String getClassicPrefix() {
		return classicPrefix;
	}
	public String getUploadChequePath() {
		return uploadChequePath;
	}

	/**
	 * Returns the same field as isFrenchSupported.
	 */
	public boolean isSupportsFrench() {
		return supportsFrench;
	}
	/**
	 * loadProperties does not read this; MainActivity sets it from the setting's PAYMENTS_ENABLED.
	 */
	public boolean isPaymentsEnabled() {
		return paymentsEnabled;
	}
	public boolean isCuEnabled() {
		return cuEnabled;
	}
	public boolean isSubbrandEnabled() {
		return subbrandEnabled;
	}
	public boolean isTransferEnabled() {
		return transferEnabled;
	}

	/**
	 * These synchronized methods lock on the singleton instance, so they serialize with each other
	 * and with the other synchronized accessors.
	 */
	public synchronized void setPendingUrl(String pendingUrl) {this.pendingUrl = pendingUrl;}
	public synchronized void setUrlsReady(boolean urlsReady) {this.urlsReady = urlsReady;}

	/** getChequeUploadUrl
	 *
	 * @return the API base followed by the upload cheque path
	 */
	public String getChequeUploadUrl() {
		String url = this.apiBase + uploadChequePath;
		Logger.logDebug("Cheque upload url is :"+ url);
		return url;
	}

	public synchronized void setCacheKey(String aKey) {
		this.cacheKey = aKey;
	}

	public synchronized void setReady(boolean ready) {
		this.ready = ready;
	}
	public synchronized String getCacheKey() { return cacheKey; }

	public void setApiBase(String apiBase) {
	    this.apiBase = apiBase;
	}
	public void setPaymentsEnabled(boolean paymentsEnabled) {
	    this.paymentsEnabled = paymentsEnabled;
    }
    public void setName(String name) {
	    this.name = name;
    }
    public void setCuEnabled(boolean cuEnabled) {
	    this.cuEnabled = cuEnabled;
    }

    public boolean isOauthEnabled() {
	    return oauthEnabled;
    }


    public String getApiBase() {
        return apiBase;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTransferEnabled(boolean transferEnabled) {
        this.transferEnabled = transferEnabled;
    }

    public String getAppTestUrl() {
        return appTestUrl;
    }

    public synchronized void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
    }

    public String getName() {
        return name;
    }

    public synchronized void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
    }
    public String getAppName() {
		return appName;
	}

    public void setTargetUrl(String targetUrl) {
	    this.targetUrl = targetUrl;
    }

    public synchronized void setCuBaseUrl(String cuBaseUrl) {
		this.cuBaseUrl = cuBaseUrl;
    }

    public boolean isTestEnvironment() {
	    return testEnvironment;
    }

    public void setServerHomeUrl(String serverHomeUrl) {
	    this.serverHomeUrl = serverHomeUrl;
    }

    public boolean isBridgeApp() {
	    return bridgeApp;
    }

    public void setBaseHost(String baseHost) {
	    this.baseHost = baseHost;
    }

    public boolean isMdClassic() {
		return mdClassic;
	}

    public String getCuBaseUrl() {
	    return cuBaseUrl;
    }

    public void setBaseName(String baseName) {
	    this.baseName = baseName;
    }

    public synchronized String getRedirectUrl() {
	    return redirectUrl;
    }

    public void setAppTestUrl(String appTestUrl) {
	    this.appTestUrl = appTestUrl;
    }

    public synchronized String getLastUrl() {
		return lastUrl;
	}

    public void setAppToken(String appToken) {
	    this.appToken = appToken;
    }

    /**
     * Same field as getAppToken; loadProperties reads it through this method for its
     * trailing-slash check.
     */
    public String getTokenValue() {
		return appToken;
	}

    public void setUploadChequePath(String uploadChequePath) {
	    this.uploadChequePath = uploadChequePath;
    }

    /**
     * Returns the same field as getMdContent.
     */
    public String getMdContentRoot() {
		return mdContent;
	}

    public void setBasePrefix(String basePrefix) {
	    this.basePrefix = basePrefix;
    }

    /**
     * Returns the same field as isSupportsFrench.
     */
    public boolean isFrenchSupported() {
		return supportsFrench;
	}

    public void setBrandStr(String brandStr) {
	    this.brandStr = brandStr;
    }

    public String getTargetUrl() {
		return targetUrl;
	}

    public void setProto(String proto) {
	    this.proto = proto;
    }

    public synchronized boolean isUrlsReady() {
		return urlsReady;
	}

    public void setServerType(String serverType) {
	    this.serverType = serverType;
    }

	public synchronized boolean isReady() { return ready; }

    public void setProdDomain(String prodDomain) {
	    this.prodDomain = prodDomain;
    }

    public boolean isLaunchToTransfer() {
	    return launchToTransfer;
    }

    public void setMdiDomain(String mdiDomain) {
	    this.mdiDomain = mdiDomain;
    }

    public String getServerHomeUrl() {
	    return serverHomeUrl;
    }

    public void setBrand(String brand) {
	    this.brand = brand;
    }

	public String getBrandStr() {
        return brandStr;
    }

    public String getProto() {
        return proto;
    }

    public String getServerType() {
        return serverType;
    }

    public String getProdDomain() {
        return prodDomain;
    }

	/**
	 * Repeats the debug block logged at the end of loadProperties, reading each value through its
	 * getter, so the synchronized getters take the instance lock here.
	 */
	@Override
	public String toString() {
		return  "=============================================================\n" +
				" is TEST environment?:  " + isTestEnvironment() + "\n" +
				" is BRIDGE app? :       " + isBridgeApp() + "\n" +
				" is md classic app? :   " + isMdClassic() + "\n" +
				" is payments enabled? : " + isPaymentsEnabled() + "\n" +
				" is supports french? :  " + isSupportsFrench() + "\n" +
				" =============================================================\n" +
				" API Base:              " + getApiBase() + "\n" +
				" App LastUrlStr:        " + getLastUrl() + "\n" +
				" App Name:              " + getAppName() + "\n" +
				" Brand:                 " + getBrand() + "\n" +
				" Brand Str:             " + getBrandStr() + "\n" +
				" App Token:             " + getTokenValue() + "\n" +
				" Base Host:             " + getBaseHost() + "\n" +
				" Base Name:             " + getBaseName() + "\n" +
				" Base Prefix:           " + getBasePrefix() + "\n" +
				" CU Base Url:           " + getCuBaseUrl() + "\n" +
				" Classic Prefix:        " + getClassicPrefix() + "\n" +
				" mdContent:             " + getMdContent() + "\n" +
				" mdiDomain:             " + getMdiDomain() + "\n" +
				" Name:                  " + getName() + "\n" +
				" Proto:                 " + getProto() + "\n" +
				" Redirect Url:          " + getRedirectUrl() + "\n" +
				" Server Home Url:       " + getServerHomeUrl() + "\n" +
				" Server Type:           " + getServerType() + "\n" +
				" Target Url:            " + getTargetUrl() + "\n" +
				" App Test Url:          " + getAppTestUrl() + "\n" +
				" uploadChequePath:      " + getUploadChequePath() + "\n" +
				" =============================================================";
	}

}
