package com.obbevio.plugins.commonplugin;

import java.util.Properties;

/**
 * The interface for providing a configuration.
 */
public interface ConfigProvider {
	/**
	 * Must contain IS_MD_CLASSIC and CU_BASE_APP; loadProperties dereferences both directly.
	 */
	public Properties getProperties();
}
