package com.dalvato.app;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * In place of Robolectric's AsyncQueryHandler shadow, which runs each query and its onQueryComplete
 * at once on the calling thread: with no method of its own, this lets the real class run, so that
 * results reach the handler's thread (the main thread of a screen) as on a device, even when the query
 * is started by a content observer on a service thread. Named in robolectric.properties (shadows=).
 */
@Implements(AsyncQueryHandler.class)
public class ShadowDeviceAsyncQueryHandler {
}
