package com.dalvato.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most a given number of entries: past it, the least recently used entry is dropped.
 */
public class MapCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int mMaxSize;

	public MapCache(int a_MaxSize)
	{
		super(16, 0.75f, true);
		mMaxSize = a_MaxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> a_Eldest)
	{
		return size() > mMaxSize;
	}
}
