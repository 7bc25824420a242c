package com.dalvato.service;

import java.util.List;

/**
 * A component that brings tables into the core database.
 */
public interface IDatabaseProviderComponent {
	/**
	 * @return the IDatabaseComponent list of this component, or null
	 */
	List getDatabaseComponents();
}
