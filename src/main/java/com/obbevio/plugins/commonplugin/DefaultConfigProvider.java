/*
 * Supplies the fixed configuration that EnvironmentData.getInstance loads when no instance exists
 * yet. Each getProperties call builds a new Properties object from the static defaults and literal
 * values, keyed by the names EnvironmentData.loadProperties reads. Flags are the strings "1" or
 * "0", since loadProperties treats an absent key as false and any other value than "0" as true.
 */
package com.obbevio.plugins.commonplugin;

import java.util.Properties;

/**
 * DefaultConfigProvider.
 * - Built-in default configuration, used when no other provider is supplied.
 */
public class DefaultConfigProvider implements ConfigProvider {

    /**
     * Static and shared, so changing one of these defaults affects every later getProperties call.
     */
    static String oauthEnabledFlag = "1";
    static String appNameDefault = "Demo Banking App";
    static String supportsFrenchDefault = "1";
    static String mdClassicDefault = "1";
    static String bridgeDefault = "0";
    static String testEnvironmentDefault = "0";
    static String cuBaseAppDefault = "/app";

    public DefaultConfigProvider() {
    }

    @Override
    public Properties getProperties() {

        Properties props = new Properties();

        props.setProperty("APP_NAME",appNameDefault);
        props.setProperty("IS_TESTENV",String.valueOf(testEnvironmentDefault));
        props.setProperty("IS_MD_CLASSIC",String.valueOf(mdClassicDefault));
        props.setProperty("IS_BRIDGE",String.valueOf(bridgeDefault));
        props.setProperty("SUPPORTS_FRENCH",String.valueOf(supportsFrenchDefault));
        // "0" makes launchToTransfer false, so loadProperties leaves urlsReady cleared.
        props.setProperty("LAUNCH_TO_TRANSFER",String.valueOf(0));

        props.setProperty("PROTO","https://");
        props.setProperty("SERVER_TYPE","prod");
        props.setProperty("MDI_DOMAIN","onlinebanking.example");
        props.setProperty("PROD_DOMAIN","www6.onlinebanking.example");

        props.setProperty("BRAND","at_713");
        props.setProperty("SUBBRAND","");
        // Used when IS_MD_CLASSIC is not "1"; the classic prefix on the next line is used
        // otherwise.
        props.setProperty("CU_BASE_PREFIX","/host/");
        props.setProperty("CU_CLASSIC_PREFIX","/brand/");
        props.setProperty("CU_BASE_APP",cuBaseAppDefault);

        props.setProperty("MD_CONTENT","/MDContent");
        props.setProperty("UPLOAD_CHEQUE_PATH", "/MDContent/deposit/uploadCheque");

        props.setProperty("CU_BASE_NAME","at_713");

        props.setProperty("OAUTH_ENABLED",String.valueOf(oauthEnabledFlag));

        return props;
    }

}
