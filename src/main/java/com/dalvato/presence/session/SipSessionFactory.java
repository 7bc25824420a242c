/*
 * Declares an empty interface that names a type but requires no methods.
 */
package com.dalvato.presence.session;

public interface SipSessionFactory {
}
