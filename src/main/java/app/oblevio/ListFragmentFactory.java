package app.oblevio;

import com.melvovio.app.utils.Attendee;

/**
 * Builds the favourites list page of a tab for the conference bag or the NorteTix program.
 */
public class ListFragmentFactory {

	public enum Source {ConferenceBag, NorteTix}

	public static FavoritesFragment createListFragment(Attendee.FilterableAdapter adapter, FavoritesFragment.ItemType type, Source source) {
		return FavoritesFragment.newInstance(adapter, type,
				source == Source.NorteTix ? FavoritesFragment.ListMode.NorteTix : FavoritesFragment.ListMode.ConferenceBag);
	}
}
