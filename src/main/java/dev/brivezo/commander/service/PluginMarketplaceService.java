/*
 * Logs each quick-view plugin search query at info level and does nothing else.
 */
package dev.brivezo.commander.service;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class PluginMarketplaceService {
	
	public void searchQuickViewPlugins(String query){
		log.info("Searching for quick view plugins with query: {}", query);
	}

}
