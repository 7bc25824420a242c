package com.dalvato.service.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * <code>NetworkInfoTools</code> is the tool class to store data inside
 * network info table.
 * </p>
 */
public class NetworkInfoTools 
{

	private static final String TAG = "NetworkInfoTools - ";
	
	/**
	 * Index of each field in PROJECTION (network info)
	 */
	public static final int NETWORKINFO_ID_COLUMN_INDEX = 0;
	/**
	 * These indexes must match the positions in NETWORKINFO_PROJECTION. Reordering one without the
	 * other makes getPlaceSignature read the wrong columns.
	 */
	public static final int NETWORKINFO_WIFIMAC_COLUMN_INDEX = 1;
	public static final int NETWORKINFO_CELLID_COLUMN_INDEX = 2;
	public static final int NETWORKINFO_LAC_COLUMN_INDEX = 3;
	public static final int NETWORKINFO_MNC_COLUMN_INDEX = 4;
	public static final int NETWORKINFO_MCC_COLUMN_INDEX = 5;
	public static final int NETWORKINFO_STRENGTH_COLUMN_INDEX = 6;

	/**
	 * Projection array used to present network info
	 */
	public static final String[] NETWORKINFO_PROJECTION = new String[] {
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo._ID, // 0
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.ROUTER_MAC, // 1
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.CELL_ID, // 2
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.LAC, // 3
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.MNC, // 4
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.MCC, // 5
		NetWorkInfo.DATABASE_TABLE + "." + NetWorkInfo.STRENGTH, // 6
	};

	/**
	 * Remove place signature.
	 * 
	 * @param a_Context
	 *            Current context.
	 * @param a_PlaceId
	 *            Place id to remove.
	 * @return number of NetworkInfo records deleted
	 */
	public static int removePlaceSignature(Context a_Context, long a_PlaceId) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", NetworkInfoTools.TAG
					+ "removePlaceSignature placeId=" + a_PlaceId);

		// Remove network info
		int lRemoved = a_Context.getContentResolver().delete(
				NetWorkInfo.CONTENT_URI, NetWorkInfo.LINK_ID + "="
						+ Long.toString(a_PlaceId), null);

		// The count covers WiFi, current-cell and neighboring-cell rows together. It is 0 when the
		// place had no signature.
		return lRemoved;
	}

	/**
	 * Used to save signature inside a place.
	 * 
	 * @param a_Context
	 *            Current context.
	 * @param a_PlaceId
	 *            Place to update with signature.
	 * @param a_PlaceSignature
	 *            Place signature.
	 * @return number of NetworkInfo records create
	 */
	public static int savePlaceSignature(Context a_Context, long a_PlaceId,
			PlaceSignature a_PlaceSignature) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", NetworkInfoTools.TAG
					+ "savePlaceSignature placeId=" + a_PlaceId);

		int lCreated = 0;
		ContentValues values;

		// Save WiFi mac address
		values = new ContentValues();
		// A WiFi row is written only for a non-empty MAC. It carries no cell ID, LAC, MCC or MNC.
		if (a_PlaceSignature.getWifiMac() != null
				&& a_PlaceSignature.getWifiMac().length() > 0) {
			values.put(NetWorkInfo.ROUTER_MAC, a_PlaceSignature
					.getWifiMac());
			values.put(NetWorkInfo.STRENGTH, a_PlaceSignature
					.getWifiSignalStrength());
			values.put(NetWorkInfo.LINK_ID, a_PlaceId);
			// A failed insert returns null and is not counted, so the result can be lower than the
			// rows attempted. Earlier inserts are not undone.
			if (a_Context.getContentResolver().insert(
					NetWorkInfo.CONTENT_URI, values) != null) {
				lCreated++;
			}
		}

		// Save current cell Id info
		if (a_PlaceSignature.getCurrentCellId() != -1) {
			// -1 means no current cell. This is the only row written with MCC, and
			// getPlaceSignature relies on that to pick out the current cell.
			values.clear();
			values.put(NetWorkInfo.CELL_ID, a_PlaceSignature
					.getCurrentCellId());
			values.put(NetWorkInfo.LAC, a_PlaceSignature.getCurrentLAC());
			values.put(NetWorkInfo.MCC, a_PlaceSignature.getCurrentMCC());
			values.put(NetWorkInfo.MNC, a_PlaceSignature.getCurrentMNC());
			values.put(NetWorkInfo.LINK_ID, a_PlaceId);
			if (a_Context.getContentResolver().insert(
					NetWorkInfo.CONTENT_URI, values) != null) {
				lCreated++;
			}
		}

		// Neighboring cells
		for (int i = 0; i < a_PlaceSignature.getNeighboringCellCount(); i++) {

			// Neighbor entries with ID -1 are skipped. The others are stored without LAC, MCC or
			// MNC.
			if (a_PlaceSignature.getNeighboringCellId(i) != -1) {
				values.clear();

				values.put(NetWorkInfo.CELL_ID, a_PlaceSignature
						.getNeighboringCellId(i));
				values.put(NetWorkInfo.STRENGTH, a_PlaceSignature
						.getNeighboringCellSignalStrength(i));
				values.put(NetWorkInfo.LINK_ID, a_PlaceId);
				if (a_Context.getContentResolver().insert(
						NetWorkInfo.CONTENT_URI, values) != null) {
					lCreated++;
				}
			}
		}

		return lCreated;
	}

	/**
	 * Get the place signature which contains informations used to
	 * automatically locate back phone to the same place
	 *           
	 * @param a_Context - 
	 * @param a_PlaceID - Identifier of the place whose signature is looked for
	 * @return the place signature, or null if none was found
	 */
	public static PlaceSignature getPlaceSignature(Context a_Context,
			long a_PlaceID) {

		PlaceSignature lSignature = null;

		// Build the URI filtering network info on the place
		Uri lUri = Uri.withAppendedPath(
				NetWorkInfo.CONTENT_FILTER_PLACE_URI, Long
						.toString(a_PlaceID));

		final Cursor lCursor = a_Context.getContentResolver().query(lUri,
				NETWORKINFO_PROJECTION, null, null, null);

		// A null cursor gives a null signature, the same as no rows.
		if (lCursor != null) {

			PlaceSignature.CellInfo lCell;
			List<PlaceSignature.CellInfo> lNeighboringCells = new ArrayList<PlaceSignature.CellInfo>();
			PlaceSignature.CellInfo lCurrentCell = null;
			PlaceSignature.WifiInfo lWifi = null;

			// Read each network info row
			while (lCursor.moveToNext()) {
				String lRouterMac = lCursor
						.getString(NETWORKINFO_WIFIMAC_COLUMN_INDEX);
				// A row with a non-empty MAC is WiFi. If several exist, only the last one read is
				// kept.
				if (lRouterMac != null && lRouterMac.length() > 0) {
					lWifi = new PlaceSignature.WifiInfo(lRouterMac,
							lCursor.getInt(NETWORKINFO_STRENGTH_COLUMN_INDEX));
				} else {
					lCell = new PlaceSignature.CellInfo(lCursor
							.getInt(NETWORKINFO_CELLID_COLUMN_INDEX),
							lCursor.getInt(NETWORKINFO_LAC_COLUMN_INDEX),
							lCursor.getInt(NETWORKINFO_STRENGTH_COLUMN_INDEX),
							lCursor.getInt(NETWORKINFO_MCC_COLUMN_INDEX),
							lCursor.getInt(NETWORKINFO_MNC_COLUMN_INDEX));

					// Only the current-cell row is saved with MCC, so a positive MCC identifies
					// it. If several such rows exist, the last one read wins.
					if (lCell.MCC > 0) {
						// When we collected signature the MCC was know : it
						// means it's the current cell
						lCurrentCell = lCell;
					} else {
						// Else it's a neighboring Cell
						lNeighboringCells.add(lCell);
					}
				}
			}

			// Close the cursor
			lCursor.close();

			// The signature doesn't exist if no information was found
			if (lCurrentCell != null || lNeighboringCells.size() != 0
					|| lWifi != null) {
				lSignature = new PlaceSignature(lCurrentCell, lNeighboringCells,
						lWifi);
			}
		}
		return lSignature;
	}
}
