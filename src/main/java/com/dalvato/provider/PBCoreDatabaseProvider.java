/*
 * Subclass of CoreDatabaseProvider that adds or overrides nothing.
 */
package com.dalvato.provider;

import com.dalvato.service.CoreDatabaseProvider;

public class PBCoreDatabaseProvider extends CoreDatabaseProvider {

}
