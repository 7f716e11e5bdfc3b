package com.obbevio.mobileapp.fba.database;

import android.content.Context;

import com.obbevio.mobileapp.fba.util.PrefsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the timestamp, ETag and URL in the "database_status" preferences, and tracks listeners by
 * weak reference.
 */
public class DatabaseStatus {

	public interface StatusListener {
		/**
		 * Provides an indication of an updating status of the database.
		 * NOTE: This is not a one-time event.
		 *
		 * @param status - DatabaseStatus object
		 */
		void onStatusChanged( DatabaseStatus status );
	}

	private final Object lock = new Object();

	private final PrefsStore prefs;

	/**
	 * This flag is kept in memory only and resets when the process restarts.
	 */
	private boolean updating;

	/**
	 * Listeners are held weakly, so being listed does not keep them alive. Cleared entries are
	 * removed in notifyListeners.
	 */
	private final ArrayList<WeakReference<StatusListener>> listeners = new ArrayList<>();


	public DatabaseStatus( Context context ) {
		this.prefs = new PrefsStore( context, "database_status" );
	}


	/**
	 * Resets the current status, including timestamp of last update on the database and the ETag.
	 */
	public void clear() {
		prefs.clear();
	}

	public void setLastUpdate( long lastUpdate ) {
		prefs.putLong( "last_update", lastUpdate );
	}

	public void setLastEtag( String etag ) {
		prefs.putString( "last_etag", etag );
	}

	public void setUpdating( boolean flag ) {
		this.updating = flag;
	}

	public String getLastEtag() {
		return prefs.getString( "last_etag", null );
	}

	public void setLastPlacesDownloadUrl( String locale ) {
		prefs.putString( "last_places_download_url", locale );
	}

	public String getLastPlacesDownloadUrl() {
		return prefs.getString( "last_places_download_url", null );
	}

	public long getLastUpdate() {
		return prefs.getLong( "last_update", 0 );
	}

	// StatusListener interface - Adding and notifying listeners

	public void addListener( StatusListener listener ) {
		synchronized ( this.lock ) {
			this.listeners.add( new WeakReference<>( listener ) );
		}
	}

	public void notifyListeners() {
		synchronized ( this.lock ) {
			// Listeners receive the manager's status object, not necessarily this one. This
			// requires DatabaseManager.init to have run.
			DatabaseStatus status = DatabaseManager.getInstance().getStatus();

			// traversing the list backwards to allow removing untracked listeners in this loop
			for ( int i = this.listeners.size(); i > 0; ) {
				WeakReference<StatusListener> weakRef = this.listeners.get( --i );
				StatusListener listener = weakRef.get();
				if ( listener == null ) {
					this.listeners.remove( i );
				} else {
					// Listeners are called while the lock is held and from the caller's thread.
					listener.onStatusChanged( status );
				}
			}
		}
	}



}
