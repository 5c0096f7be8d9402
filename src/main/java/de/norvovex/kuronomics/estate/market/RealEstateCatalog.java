/*
 * Caches filtered and sorted views of the active real-estate listings, one cache per server, kept
 * in a WeakHashMap. view() first discards every cached view when the store returns a different
 * list instance or 40 ticks have passed. It then looks the view up by normalized query, sort code
 * and seller filter, and builds and stores it on a miss.
 */
package de.norvovex.kuronomics.estate.market;

import de.norvovex.kuronomics.util.PlayerNames;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

final class RealEstateCatalog {
	/**
	 * Holds the query stripped and lowercased, so "  Villa " and "villa" share one view.
	 */
	private record Key(String query, int sort, UUID seller) {}
	private static final Map<MinecraftServer, RealEstateCatalog> caches = new WeakHashMap<>();
	private List<RealEstateListing> source;
	/**
	 * Server tick of the last reset; tick 100 here means a call at tick 140 clears the views.
	 */
	private int refreshed;
	/**
	 * The access-order flag makes get() move an entry to the end, so iteration starts at the least
	 * recently read view.
	 */
	private final LinkedHashMap<Key, List<RealEstateListing>> views = new LinkedHashMap<>(16, .75F, true);

	static List<RealEstateListing> view(net.minecraft.server.MinecraftServer server, RealEstateMarketStore store,
			String rawQuery, int sort, UUID soldBy) {
		RealEstateCatalog cache = caches.computeIfAbsent(server, ignored -> new RealEstateCatalog());
		List<RealEstateListing> current = store.activeListings();
		int tick = server.getTickCount();
		// Compares list identity, not contents, so it relies on the store returning a new list
		// when listings change.
		if (cache.source != current || tick - cache.refreshed >= 40) {
			// Drop cached views when the store hands out a different list or after 40 ticks.
			cache.source = current;
			cache.views.clear();
			cache.refreshed = tick;
		}
		Key key = new Key(rawQuery.strip().toLowerCase(Locale.ROOT), sort, soldBy);
		List<RealEstateListing> hit = cache.views.get(key);
		if (hit != null) return hit;

		// An empty query yields no terms, which skips the text filter entirely.
		String[] terms = key.query().isEmpty() ? new String[0] : key.query().split("\\s+");
		Comparator<RealEstateListing> newest = Comparator.comparingLong(RealEstateListing::createdAt).reversed()
				.thenComparing(RealEstateListing::id);
		// Codes 1 and 2 order by price ascending and descending, 3 and 4 by area, and every tie
		// falls back to newest first, then id.
		Comparator<RealEstateListing> order = switch (sort) {
			case 1 -> Comparator.comparingLong(RealEstateListing::price).thenComparing(newest);
			case 2 -> Comparator.comparingLong(RealEstateListing::price).reversed().thenComparing(newest);
			case 3 -> Comparator.comparingLong(RealEstateListing::area).thenComparing(newest);
			case 4 -> Comparator.comparingLong(RealEstateListing::area).reversed().thenComparing(newest);
			default -> newest;
		};
		Stream<RealEstateListing> matches = current.stream()
				.filter(listing -> soldBy == null || listing.sellerId().equals(soldBy));
		if (terms.length != 0) {
			matches = matches.filter(listing -> {
				// Every term must occur somewhere in the joined fields or the seller's name;
				// "north villa" needs both words.
				String haystack = String.join(" ", listing.listingName(), listing.location(), listing.description(),
								listing.propertyName(), listing.dimension(), PlayerNames.get(server, listing.sellerId()))
						.toLowerCase(Locale.ROOT);
				for (String term : terms) if (!haystack.contains(term)) return false;
				return true;
			});
		}
		// Sort 0 keeps the store's own order, while other unknown codes use the newest-first
		// comparator.
		List<RealEstateListing> built = (sort == 0 ? matches : matches.sorted(order)).toList();
		// Evict the least recently used view once the cache is full.
		if (cache.views.size() >= 32) cache.views.remove(cache.views.keySet().iterator().next());
		cache.views.put(key, built);
		return built;
	}
}
