/*
 * Records a radio snapshot (serving GSM cell, neighbouring cells and the connected Wi-Fi access
 * point) and scores how alike two snapshots are. getCurrentSignature reads TelephonyManager and
 * WifiManager and passes the raw platform objects to a private constructor that converts them into
 * CellInfo and WifiInfo values. compare adds a Wi-Fi score, a serving-cell score and a score for
 * each neighbour pair taken by list position. Parceling writes a presence flag or count before
 * each part, and the Parcel constructor must read in the same order.
 */
package com.dalvato.service.location;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class PlaceSignature implements Parcelable
{
	private static final String TAG = "PlaceSignature - ";
	private List<CellInfo> mNeighboringCells = new ArrayList<CellInfo>();
	private CellInfo mCurrentCell;
	private WifiInfo mWifiInfo; 

	public static class CellInfo
	{
		public int CID;
		public int LAC;
		public int RSSI;
		public int MCC;
		public int MNC;
		
		public CellInfo(int CID, int LAC, int RSSI, int MCC, int MNC)
		{
			this.CID = CID;
			this.LAC = LAC;
			this.RSSI = RSSI;
			this.MCC = MCC;
			this.MNC = MNC;
		}
		
		@Override
		public String toString()
		{
			return "CID="+CID+" LAC="+LAC+" RSSI="+RSSI+" MCC="+MCC+" MNC="+MNC;
		}
		
		/**
		 * Returns 0 unless CID, LAC, MCC and MNC all match, else 1000 plus the other cell's
		 * strength as a percentage of this one's, capped at 100. With RSSI 20 and 10 the result is
		 * 1000 + 50 = 1050; with -60 and -80 the ratio 133 is capped, giving 1100; integer
		 * division truncates.
		 */
		public int compare(CellInfo cell2)
		{
			int similarity = 0;
			if(cell2 != null)
			{
				if(CID==cell2.CID && LAC==cell2.LAC && MCC==cell2.MCC && MNC==cell2.MNC) //100% similar
				{
					similarity+=1000;
					// Avoids division by zero; a zero own strength scores exactly 1000.
					if(RSSI==0)
					{
						similarity=1000;
					}
					else
					{
						int rssipercent = (cell2.RSSI*100)/RSSI;
						if(rssipercent>100) rssipercent=100;
						similarity = 1000 + rssipercent ;
					}
				}
			}
			return similarity;
		}
	}
	
	public static class WifiInfo
	{
		public String MAC;
		public int RSSI;
		
		public WifiInfo(String mac, int rssi)
		{
			this.MAC = mac;
			this.RSSI = rssi;
		}
		
		@Override
		public String toString()
		{
			return "MAC="+MAC+" RSSI="+RSSI;
		}
	}
	
	private PlaceSignature(GsmCellLocation cell, String carriername, List<NeighboringCellInfo> neighboringcells, android.net.wifi.WifiInfo wifiinfo)
	{
		int mcc=0;
		int mnc=0;
		// The network operator string is split after three digits, so "310260" gives mcc 310 and
		// mnc 260; null or strings of four or fewer characters leave both 0, and non-digits make
		// parseInt throw.
		if(carriername!=null && carriername.length()>4)
		{
			mcc = Integer.parseInt(carriername.substring(0, 3));
			mnc = Integer.parseInt(carriername.substring(3));
		}
		if(cell!=null)
		{
			// the current cell gets a default signal strength of 99
			mCurrentCell = new CellInfo(cell.getCid(),cell.getLac(),99,mcc,mnc);
		}
		if(neighboringcells!=null)
		{
			for(int i=0; i<neighboringcells.size(); i++)
			{
				// Neighbours carry -1 for LAC, MCC and MNC, so two neighbour entries match on CID
				// alone.
				mNeighboringCells.add(new CellInfo(neighboringcells.get(i).getCid(),-1,neighboringcells.get(i).getRssi(),-1,-1));
			}
		}

		String MAC = null;
		int RSSI = 0;
		if(wifiinfo!=null)
		{
			MAC = wifiinfo.getBSSID();
			RSSI = wifiinfo.getRssi();
		}
		// A WifiInfo is always created; with no connection it holds a null MAC and RSSI 0, and
		// compare skips a null MAC.
		mWifiInfo = new WifiInfo(MAC, RSSI);
	}
	
	/**
	 * The list is stored as passed and may be null; the getters and writeToParcel treat null as no
	 * neighbours.
	 */
	public PlaceSignature(PlaceSignature.CellInfo currCell, List<PlaceSignature.CellInfo> neighboringCells, PlaceSignature.WifiInfo wifiinfo)
	{
		mCurrentCell = currCell;
		mNeighboringCells = neighboringCells;
		mWifiInfo = wifiinfo;
	}
	
	public static PlaceSignature getCurrentSignature(Context context)
	{
		GsmCellLocation cell = null;
		List<NeighboringCellInfo> neighboringcells = null;
		String carriername = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Non-GSM phones leave cell, neighbours and carrier null, but Wi-Fi is still read.
		if(mTelephonyMgr.getPhoneType()== TelephonyManager.PHONE_TYPE_GSM)
		{
			cell = (GsmCellLocation)mTelephonyMgr.getCellLocation ();
			neighboringcells = mTelephonyMgr.getNeighboringCellInfo();
			carriername = mTelephonyMgr.getNetworkOperator();
		}
		else
		{
			if(AppConfig.DEBUG){
				Log.e("PHONEBOOK", TAG + " we only support GSM");
			}
		}
		WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo wifiinfo = wifimgr.getConnectionInfo(); 

		return new PlaceSignature(cell, carriername, neighboringcells, wifiinfo);
	}
	
	public WifiInfo getWifiInfo()
	{
		return mWifiInfo;
	}

	public String getWifiMac()
	{
		return (mWifiInfo==null?null:mWifiInfo.MAC);
	}
	
	public int getWifiSignalStrength()
	{
		return (mWifiInfo==null?-1:mWifiInfo.RSSI);
	}
	
	public CellInfo getCurrentCell()
	{
		return mCurrentCell;
	}
	
	public int getCurrentCellId() {
		return (mCurrentCell==null?-1:mCurrentCell.CID);
	}

	public int getCurrentLAC() {
		return (mCurrentCell==null?-1:mCurrentCell.LAC);
	}

	public int getCurrentMCC() {
		return (mCurrentCell==null?-1:mCurrentCell.MCC);
	}

	public int getCurrentMNC() {
		return (mCurrentCell==null?-1:mCurrentCell.MNC);
	}

	public List<CellInfo> getNeighboringCells()
	{
		return mNeighboringCells;
	}
	
	public int getNeighboringCellCount()
	{
		return (mNeighboringCells==null?0:mNeighboringCells.size());
	}
	
	public int getNeighboringCellId(int idx)
	{
		// -1 is returned only for a missing list; an index outside the list throws.
		return (mNeighboringCells==null?-1:mNeighboringCells.get(idx).CID);
	}
	
	public int getNeighboringCellSignalStrength(int idx)
	{
		return (mNeighboringCells==null?-1:mNeighboringCells.get(idx).RSSI);
	}
	
	public String toString()
	{
		String rslt = "";
		
		if(mCurrentCell!=null)
		{
			rslt += "current cell: " + mCurrentCell.toString() + " ";
		}
		
		if(mNeighboringCells!=null)
		{
			rslt += "neighboring cells:";
			for(int i=0; i<mNeighboringCells.size(); i++)
			{
				rslt += " " + mNeighboringCells.get(i).toString();
			}
		}
		
		if(mWifiInfo!=null)
		{
			rslt += "wifi: " + mWifiInfo.toString() + " ";
		}
		
		return rslt;
	}
	
	public static final Parcelable.Creator<PlaceSignature> CREATOR
    	= new Parcelable.Creator<PlaceSignature>()
    	{
        	public PlaceSignature createFromParcel(Parcel in)
        	{
            	return new PlaceSignature(in);
        	}

        	public PlaceSignature[] newArray(int size)
        	{
            	return new PlaceSignature[size];
        	}
    	};
    
	private PlaceSignature(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel writes them; a flag above 0 means the
		// part is present.
		if(in.readInt()>0)
		{
			mCurrentCell = new CellInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}
		int count = in.readInt();
		for(int i=0; i<count; i++)
		{
			mNeighboringCells.add(new CellInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
		}
		if(in.readInt()>0)
		{
			mWifiInfo = new WifiInfo(in.readString(), in.readInt());
		}
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		if(mCurrentCell!=null)
		{
			out.writeInt(1);
			out.writeInt(mCurrentCell.CID);
			out.writeInt(mCurrentCell.LAC);
			out.writeInt(mCurrentCell.RSSI);
			out.writeInt(mCurrentCell.MCC);
			out.writeInt(mCurrentCell.MNC);
		}
		else
		{
			out.writeInt(0);
		}
		
		// A null neighbour list is written as count 0 and reads back as an empty list.
		out.writeInt(getNeighboringCellCount());
		for(int i=0; i<getNeighboringCellCount(); i++)
		{
			out.writeInt(mNeighboringCells.get(i).CID);
			out.writeInt(mNeighboringCells.get(i).LAC);
			out.writeInt(mNeighboringCells.get(i).RSSI);
			out.writeInt(mNeighboringCells.get(i).MCC);
			out.writeInt(mNeighboringCells.get(i).MNC);
		}
		
		if(mWifiInfo!=null)
		{
			out.writeInt(1);
			out.writeString(mWifiInfo.MAC);
			out.writeInt(mWifiInfo.RSSI);
		}
		else
		{
			out.writeInt(0);
		}
	}
	
	/**
	 * Totals range from 0 up to 1100 for Wi-Fi, plus 1100 for the serving cell, plus 1100 for each
	 * neighbour pair.
	 */
	public int compare(PlaceSignature other)
	{
		int similarity = 0;
		
		if(other!=null)
		{
			String selfMac = getWifiMac();
			String otherMac = other.getWifiMac();
			if(selfMac!=null && otherMac!=null)
			{
				if(selfMac.compareTo(otherMac)==0)
				{
					similarity+=1000;
					int selfrssi = getWifiSignalStrength();
					// Wi-Fi strengths are compared as negative values; a non-negative own value
					// scores a flat 1000. With own -50, other -75 gives 150, capped to 1100 in
					// total; other -25 gives 1050.
					if(selfrssi>=0)
					{
						similarity=1000;
					}
					else
					{
						int otherrssi = other.getWifiSignalStrength();
						int rssipercent = (otherrssi*100)/selfrssi;
						if(rssipercent>100) rssipercent=100;
						similarity = 1000 + rssipercent ;
					}
				}
			}

			CellInfo selfCell = getCurrentCell();
			CellInfo otherCell = other.getCurrentCell();
			if(selfCell!=null)
			{
				// Only runs when this snapshot has a serving cell; a null other cell adds 0.
				similarity += selfCell.compare(otherCell);
			}

			List<PlaceSignature.CellInfo> selfNeighboringCells = getNeighboringCells();
			List<PlaceSignature.CellInfo> otherNeighboringCells = other.getNeighboringCells();
			if(selfNeighboringCells!=null && otherNeighboringCells!=null)
			{
				int maxcount = selfNeighboringCells.size();
				if(maxcount>otherNeighboringCells.size()) maxcount = otherNeighboringCells.size();
				// Neighbours are paired by position up to the shorter list, so the same cells in a
				// different order score 0.
				for(int i=0; i<maxcount; i++)
				{
					similarity += selfNeighboringCells.get(i).compare(otherNeighboringCells.get(i));
				}
			}
		}
		
		return similarity;
	}
}
