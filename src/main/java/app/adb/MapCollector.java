/*
 * Stores each builder's text under its key in map; a repeated key replaces the value but keeps its
 * first insertion position.
 */
package app.adb;

import java.util.LinkedHashMap;
import java.util.function.BiConsumer;

public final class MapCollector implements BiConsumer<String,StringBuilder> {

	public LinkedHashMap<String,String> map;
	
	@Override
	public final void accept(final String key, final StringBuilder value) {
		final LinkedHashMap<String,String> map = this.map;

		map.put(key,value.toString());
	}
}
