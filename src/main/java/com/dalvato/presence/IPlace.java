package com.dalvato.presence;

/**
 * PEP location item wrapping an OnPlaceBean.
 */
public interface IPlace extends IPEPItem {
	
	/**
	 * 
	 * @return a {@link OnPlaceBean} object
	 * @see OnPlaceBean
	 */
	public OnPlaceBean getPlaceBean();
	
}
