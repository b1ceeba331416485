package com.mivorio.dev546104.app985079;

/**
 * Marks a listener of the audio cache; status changes of its items come through StatusCallback.
 */
public interface CacheListener
{
	interface StatusCallback
	{
		/**
		 * Called with the item's key each time that item's state changes.
		 */
		void onStatusChanged( String key, CacheItem.ItemState state );
	}
}
